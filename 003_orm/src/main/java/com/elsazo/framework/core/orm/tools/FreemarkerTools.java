/*
 * Renders a FreeMarker template against a parameter map and returns the output as a string; render
 * and I/O errors become SQLTemplateException.
 */
package com.elsazo.framework.core.orm.tools;

import com.elsazo.framework.common.exception.SQLTemplateException;

import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

public class FreemarkerTools {

    /**
     * Only static helpers, so no instances.
     */
    private FreemarkerTools() {

    }

    /**
     * 用参数渲染模板,渲染失败时抛出SQLTemplateException
     */
    public static String processTemplate(Template template, Map params) {
        StringWriter writer = new StringWriter();
        try {
            template.process(params, writer);
        } catch (TemplateException | IOException e) {
            // The message joins the template's name and the cause's message.
            throw new SQLTemplateException("template " + template.getName() + " error: " + e.getMessage());
        }
        return writer.toString();
    }
}
