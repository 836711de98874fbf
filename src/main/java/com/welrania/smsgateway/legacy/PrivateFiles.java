package com.welrania.smsgateway.legacy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/** Whole-file reads with a size limit, and writes that replace a file only once the new one is on disk. */
final class PrivateFiles {
    static byte[] read(File file, int limit) throws IOException {
        if (file.length() > limit) throw new IOException("file_limit");
        FileInputStream input = new FileInputStream(file);
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                if (output.size() + count > limit) throw new IOException("file_limit");
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        } finally {
            input.close();
        }
    }

    static void write(File file, byte[] data) throws IOException {
        File temporary = new File(file.getPath() + ".tmp");
        FileOutputStream output = new FileOutputStream(temporary);
        try {
            output.write(data);
            output.getFD().sync();
        } finally {
            output.close();
        }
        if (!temporary.renameTo(file)) throw new IOException("rename_failed");
    }
}
