/*
 * Picks the client address for a servlet request.
 */
package com.elsazo.framework.common.tools;

import javax.servlet.http.HttpServletRequest;

public class IpTools {

    private IpTools() {

    }

    /**
     * 经过代理时取X-Forwarded-For的第一个地址,否则取远端地址
     */
    public static String getIpAddr(HttpServletRequest request) {
        String forwarded = request.getHeader("X-Forwarded-For");
        if (StringTools.isNotBlank(forwarded)) {
            // Takes the first entry of the header, trimmed; a blank header falls back to the
            // connection's remote address.
            return forwarded.split(StringTools.COMMA)[0].trim();
        }
        return request.getRemoteAddr();
    }
}
