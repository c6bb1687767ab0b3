/*
 * Gives Spring MVC controllers helpers tied to the current web request. Every accessor gets the
 * request or response from Spring's thread-bound RequestContextHolder, so they work only on a
 * thread that is handling a request. The parameter, attribute and session readers build on
 * getRequest, and the writers build on getResponse. The text, JSON, HTML, zip and image writers
 * close the stream after writing, so one call produces the whole response body. Encoding and image
 * failures are logged; the text and zip writers pass IOException to the caller.
 */
package com.elsazo.framework.core.web.controller;

import com.elsazo.framework.common.tools.IpTools;
import com.elsazo.framework.common.tools.JsonTools;
import com.elsazo.framework.common.tools.StringTools;
import com.elsazo.framework.common.tools.ZipTools;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class BaseController {
    /**
     * Tagged with BaseController even inside subclasses, because the class is fixed here rather
     * than taken from getClass().
     */
    Logger log = LoggerFactory.getLogger(BaseController.class);

    public HttpServletRequest getRequest() {
        // Outside a request the holder returns null, so this cast-and-call ends in a
        // NullPointerException.
        return ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest();
    }

    public HttpSession getSession() {
        // HttpServletRequest.getSession() creates a session when none exists, so any session
        // helper below may start one.
        return getRequest().getSession();
    }

    public HttpServletResponse getResponse() {
        return ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getResponse();
    }

    public Map<String, String[]> getParameterMap() {
        // Each name maps to all its values, e.g. ?a=1&a=2 gives a -> ["1","2"].
        return getRequest().getParameterMap();
    }

    public String getClientAddress() {
        return IpTools.getIpAddr(getRequest());
    }

    /**
     * The servlet container ignores this once parameters or the body have been read, so it must
     * run before getParam or requestBody.
     */
    public void setCharacterEncoding(String characterEncoding) {
        HttpServletRequest request = getRequest();
        try {
            request.setCharacterEncoding(characterEncoding);
        } catch (UnsupportedEncodingException e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * The static type of defaultValue fixes T, e.g. getParam("page", 1) yields an Integer; an
     * absent parameter returns the default without calling coverTo.
     */
    public <T> T getParam(String key, T defaultValue) {
        HttpServletRequest request = getRequest();
        Object value = request.getParameter(key);
        if (value == null) return defaultValue;
        String val = value.toString();
        return StringTools.coverTo(val, defaultValue);
    }

    /**
     * Same as getParam but for request attributes; the attribute's own type is lost because it is
     * turned into text before coverTo.
     */
    public <T> T getAttr(String key, T defaultValue) {
        HttpServletRequest request = getRequest();
        Object value = request.getAttribute(key);
        if (value == null) return defaultValue;
        String val = value.toString();
        return StringTools.coverTo(val, defaultValue);
    }

    @SuppressWarnings("unchecked")
    public <T> T getSessionAttr(String key) {
        // The unchecked cast means a wrong T surfaces as ClassCastException at the caller's
        // assignment, not here.
        if (key != null) return (T) getSession().getAttribute(key);
        return null;
    }

    public void setSessionAttr(String key, Object val) {
        // A null key or value is silently ignored, so this cannot be used to clear an attribute.
        if (key != null && val != null) getSession().setAttribute(key, val);
    }

    public void outJson(Object msg) throws IOException {
        out(JsonTools.beanToJson(msg), "application/json; charset=utf-8");
    }

    public void outString(String str) throws IOException {
        out(str, "text/plain;charset=utf-8");
    }

    public void outHtml(String str) throws IOException {
        out(str, "text/html;charset=utf-8");
    }

    public void out(Object msg, String contentType) throws IOException {
        HttpServletResponse response = getResponse();
        // Encoding and content type must be set before getWriter, because the writer's charset is
        // fixed when it is obtained.
        response.setCharacterEncoding("UTF-8");
        response.setContentType(contentType);
        PrintWriter writer = response.getWriter();
        writer.print(msg);
        writer.flush();
        writer.close();
    }

    public void outZip(String filename, File... files) throws IOException {
        HttpServletResponse response = getResponse();
        OutputStream res = response.getOutputStream();// 取得输出流
        // Clears status, headers and buffered output set before this call; it throws
        // IllegalStateException if the response is already committed.
        getResponse().reset();
        // The filename goes into the header exactly as given, with no quoting or encoding.
        response.setHeader("Content-Disposition", "attachment;filename=" + filename);
        response.setContentType("application/zip");
        ZipOutputStream zos = new ZipOutputStream(res);
        try {
            ZipTools.write(zos, files);
        } finally {
            // Closing the ZipOutputStream writes the zip's central directory and also closes res.
            if (zos != null)
                zos.close();
        }
        if (res != null) {
            res.flush();
            res.close();
        }
    }

    /**
     * imageExt is an ImageIO format name such as "png"; if no writer exists for it, ImageIO.write
     * returns false and nothing is written or logged. No content type is set here.
     */
    public void outImage(BufferedImage buffImg, String imageExt) {
        ServletOutputStream sos = null;
        try {
            sos = getResponse().getOutputStream();
            ImageIO.write(buffImg, imageExt, sos);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        } finally {
            try {
                if (sos != null) {
                    sos.flush();
                    sos.close();
                }
            } catch (IOException e) {
                log.error(e.getMessage(), e);
            }
        }
    }

    public String requestBody(HttpServletRequest request) throws IOException {
        // The request is passed in rather than taken from getRequest; reading consumes the servlet
        // input stream, so a later call gets nothing more.
        BufferedReader br = new BufferedReader(new InputStreamReader(request.getInputStream(), StringTools.UTF8));
        // Read in blocks, so line breaks stay in the body.
        char[] buffer = new char[1024];
        int length;
        StringBuilder sb = new StringBuilder();
        while ((length = br.read(buffer)) != -1) {
            // Only the first length chars are fresh; the rest of the buffer still holds the
            // previous block.
            sb.append(buffer, 0, length);
        }
        return sb.toString();
    }
}
