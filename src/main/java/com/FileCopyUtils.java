/*
 * Copies the file at a source path into a destination file by streaming 8 KB blocks, overwriting
 * what dst held.
 */
package com;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件复制
 */
public class FileCopyUtils {

    public static void copyFileToDst(String src, File dst) throws IOException {
        // The output is opened inside the input's try, so a failure to open dst still closes the
        // input, and each stream is closed even when a read or write throws.
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                out.flush();
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
