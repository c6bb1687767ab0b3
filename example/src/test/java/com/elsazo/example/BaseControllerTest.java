/*
 * Calls the /helper endpoints through MockMvc, with the book table cleared by ExampleTest. It
 * checks how request parameters, attributes, session values and the client address are read, how
 * text, HTML and body echoes are written with their content types, and that zip and PNG downloads
 * can be decoded.
 */
package com.elsazo.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BaseControllerTest extends ExampleTest {

    @Test
    void readsRequestsAndWritesText() throws Exception {
        // The request gives n = 4, which is returned as 5, and the attribute "21", returned as 42.
        // It expects "none" for a missing parameter and "tom" from the session. The client address
        // is the first entry of X-Forwarded-For, and the strict JSON match allows no extra keys.
        mvc.perform(get("/helper/values").param("n", "4").requestAttr("a", "21").header("X-Forwarded-For", "10.0.0.9, 10.0.0.1"))
                .andExpect(content().contentType("application/json;charset=utf-8"))
                .andExpect(content().json("{\"n\":5,\"missing\":\"none\",\"attr\":42,\"session\":\"tom\",\"ip\":\"10.0.0.9\"}", true));
        mvc.perform(get("/helper/values").param("n", "x")).andExpect(content().json("{\"n\":1,\"attr\":2,\"ip\":\"127.0.0.1\"}"));
        // HTML is sent as UTF-8, so the Chinese character survives.
        mvc.perform(get("/helper/html")).andExpect(content().contentType("text/html;charset=utf-8"))
                .andExpect(content().string("<b>中</b>"));
        // The posted body is echoed as plain text, its line break included.
        mvc.perform(post("/helper/body").content("line1\nline2")).andExpect(content().contentType("text/plain;charset=utf-8"))
                .andExpect(content().string("line1\nline2"));
    }

    @Test
    void writesZipsAndImages(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("sub"));
        Files.writeString(dir.resolve("sub/a.txt"), "a");
        Files.writeString(dir.resolve("b.txt"), "b");
        // The directory path is passed as a parameter, and the response must be an attachment
        // named files.zip.
        byte[] zip = mvc.perform(get("/helper/zip").param("dir", dir.toString()))
                .andExpect(header().string("Content-Disposition", "attachment;filename=files.zip"))
                .andExpect(content().contentType("application/zip")).andReturn().getResponse().getContentAsByteArray();
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                entries.put(entry.getName(), new String(in.readAllBytes()));
            }
        }
        // a.txt, written inside sub, is read at the archive's root.
        assertEquals("a", entries.get("a.txt"));
        assertEquals("b", entries.get("b.txt"));

        byte[] png = mvc.perform(get("/helper/image")).andReturn().getResponse().getContentAsByteArray();
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
        // The pixel at (1, 0) must be pure red; the mask drops the alpha byte that getRGB
        // includes.
        assertEquals(0xFF0000, image.getRGB(1, 0) & 0xFFFFFF);
    }
}
