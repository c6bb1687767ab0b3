/*
 * Writes files and directory trees into a caller-supplied ZipOutputStream, keeping each file's
 * last-modified time. write adds each given item at the archive root, and addFile recurses through
 * directories, building every entry path from the base prefix. The caller owns the stream and must
 * finish or close it afterwards.
 */
package com.elsazo.framework.common.tools;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.attribute.FileTime;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipTools {

    private ZipTools() {

    }

    // 递归写入文件或目录，base为条目在压缩包内的路径前缀
    private static void addFile(ZipOutputStream out, File f, String base) throws IOException {
        if (f.isDirectory()) {
            File[] fl = f.listFiles();
            // A trailing "/" marks the entry as a directory. A top-level directory, whose base is
            // empty, gets no entry of its own.
            if (base.length() > 0) {
                ZipEntry entry = new ZipEntry(base + "/");
                FileTime time = FileTime.fromMillis(f.lastModified());
                entry.setLastModifiedTime(time);
                out.putNextEntry(entry);
            }
            // base gains a trailing slash unless empty: a top-level directory docs holding a.txt
            // and sub/b.txt yields entries a.txt, sub/ and sub/b.txt, without docs itself.
            base = base.length() == 0 ? "" : base + "/";
            for (int i = 0; i < fl.length; i++) {
                if (fl[i].isFile()) {
                    addFile(out, fl[i], base);
                } else {
                    addFile(out, fl[i], base + fl[i].getName());
                }
            }
        } else if (f.isFile()) {
            byte[] buf = new byte[8192];
            ZipEntry entry = new ZipEntry(base + f.getName());
            FileTime time = FileTime.fromMillis(f.lastModified());
            entry.setLastModifiedTime(time);
            out.putNextEntry(entry);
            try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(f))) {
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        }
    }

    public static void write(ZipOutputStream zos, File[] readyToZip) throws IOException {

        for (File toZip : readyToZip) {
            addFile(zos, toZip, "");
        }
    }
}
