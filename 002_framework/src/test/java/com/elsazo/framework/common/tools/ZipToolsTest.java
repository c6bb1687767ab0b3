/*
 * Zips a mix of folders and a loose file with ZipTools.write, then reads the archive back into a
 * name-to-content map. The assertions fix how names are formed: each folder passed in contributes
 * its contents at the archive root, and nested folders keep their relative path.
 */
package com.elsazo.framework.common.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipToolsTest {

    /**
     * Entry name to content of an archive.
     */
    static Map<String, String> entries(byte[] zip) throws Exception {
        Map<String, String> entries = new HashMap<>();
        // Each call to getNextEntry moves to the next entry, and readAllBytes then reads only that
        // entry's data.
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                entries.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }

    @Test
    void writesFilesAndFolders(@TempDir Path dir) throws Exception {
        Path folder = Files.createDirectories(dir.resolve("folder/b"));
        Files.writeString(dir.resolve("folder/x.txt"), "x");
        Files.writeString(folder.resolve("y.txt"), "y");
        Files.writeString(Files.createDirectories(dir.resolve("other")).resolve("z.txt"), "z");
        File top = Files.writeString(dir.resolve("top.txt"), "t").toFile();

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bytes)) {
            // Two folders and one file are passed together; their entries all land in the same
            // archive.
            ZipTools.write(zos, new File[]{dir.resolve("folder").toFile(), dir.resolve("other").toFile(), top});
        }
        Map<String, String> entries = entries(bytes.toByteArray());
        // A file directly inside a folder passed in is stored without the folder's name: x.txt,
        // not folder/x.txt.
        assertEquals("x", entries.get("x.txt"));
        // A nested folder gets its own directory entry, named with a trailing slash.
        assertTrue(entries.containsKey("b/"));
        assertEquals("y", entries.get("b/y.txt"));
        assertEquals("t", entries.get("top.txt"));
        // The contents of both folders share the root, so z.txt from "other" sits beside x.txt.
        assertEquals("z", entries.get("z.txt"));
    }
}
