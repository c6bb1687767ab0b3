/*
 * Exposes endpoints under /helper that each exercise inherited BaseController helpers. They read
 * parameters, request attributes and session attributes with defaults, then write JSON, HTML,
 * plain text, a zip archive or an image through the inherited output helpers.
 */
package com.elsazo.example;

import com.elsazo.framework.core.web.controller.BaseController;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * A controller using BaseController's helpers.
 */
@RestController
@RequestMapping("/helper")
public class HelperController extends BaseController {

    @GetMapping("/values")
    public void values() throws IOException {
        setSessionAttr("user", "tom");
        // A LinkedHashMap iterates in insertion order, so the entries keep the order of the puts
        // below.
        Map<String, Object> values = new LinkedHashMap<>();
        // The int default makes getParam's result numeric here, so + 1 is addition and not string
        // concatenation.
        values.put("n", getParam("n", 0) + 1);
        values.put("missing", getParam("missing", "none"));
        values.put("attr", getAttr("a", 1L) * 2);
        values.put("session", getSessionAttr("user"));
        values.put("ip", getClientAddress());
        outJson(values);
    }

    @GetMapping("/html")
    public void html() throws IOException {
        outHtml("<b>中</b>");
    }

    @PostMapping("/body")
    public void body() throws IOException {
        outString(requestBody(getRequest()));
    }

    @GetMapping("/zip")
    public void zip(@RequestParam String dir) throws IOException {
        outZip("files.zip", new File(dir).listFiles());
    }

    @GetMapping("/image")
    public void image() {
        BufferedImage image = new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB);
        // Only pixel (1,0) is set to red; pixel (0,0) keeps a new image's zero value, black.
        image.setRGB(1, 0, 0xFF0000);
        outImage(image, "png");
    }
}
