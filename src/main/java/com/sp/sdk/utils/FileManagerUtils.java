/*
 * Reads and writes whole text files as UTF-8 at paths the caller builds, usually from
 * BASE_FILE_PATH on external storage. writeFile creates any missing parent directories and then
 * overwrites the file. readFile returns null when the file cannot be opened or read.
 */
package com.sp.sdk.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * SDK在外部存储中的文件
 */
public class FileManagerUtils {
    public static final String BASE_FILE_PATH = Environment.getExternalStorageDirectory().getPath() + "/spsdk";

    public static boolean exists(String path) {
        return new File(path).exists();
    }

    public static void writeFile(String path, String content) {
        File file = new File(path);
        // The result of mkdirs is not checked; if the directory cannot be made, opening the stream
        // fails and the IOException is only printed.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String readFile(String path) {
        // Sizes the buffer from the file length and does a single read; a missing file gives
        // length 0 here, and the open on the next line then throws, so null is returned.
        byte[] bytes = new byte[(int) new File(path).length()];
        try (FileInputStream in = new FileInputStream(path)) {
            int length = in.read(bytes);
            // read returns -1 when the stream is already at its end, and Math.max turns that into
            // an empty string instead of a negative length.
            return new String(bytes, 0, Math.max(length, 0), "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
