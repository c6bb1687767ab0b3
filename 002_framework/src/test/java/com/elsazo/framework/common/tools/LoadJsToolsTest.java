/*
 * Checks that LoadJsTools.runJs returns the value of a JavaScript expression or of a script's last
 * statement, and that load runs a classpath script; numeric results are read as Number.
 */
package com.elsazo.framework.common.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class LoadJsToolsTest {

    @Test
    void evaluatesExpressionsAndScripts() throws Exception {
        assertEquals(7, ((Number) LoadJsTools.runJs("1 + 2 * 3")).intValue());
        assertEquals("ab", LoadJsTools.runJs("['a', 'b'].join('')"));
        // A script of several statements yields the value of its last one, here the variable s,
        // and the braces inside the string literal come back unchanged.
        assertEquals("{a}", LoadJsTools.runJs("var s = \"{a}\";\ns"));
        assertEquals(42, ((Number) LoadJsTools.load("/scripts/answer.js")).intValue());
    }
}
