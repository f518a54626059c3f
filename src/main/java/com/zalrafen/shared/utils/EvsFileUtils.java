/*
 * Reads a whole file into one byte array sized from the file's length, looping because a single
 * read may return fewer bytes than asked.
 */
package com.zalrafen.shared.utils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * File helpers shared by the phone and the glasses.
 */
public class EvsFileUtils {
    public static final String TAG = "EvsFileUtils";

    /**
     * The whole content of the file, or null when it can't be read.
     */
    public static byte[] readBinaryFileContent(File file) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            // The length is taken once, before any read; an empty file skips the loop and gives an
            // empty array.
            byte[] content = new byte[(int) file.length()];
            int offset = 0;
            while (offset < content.length) {
                int read = in.read(content, offset, content.length - offset);
                // A -1 before the buffer is full means the file shrank after its length was taken;
                // the catch below turns it into a logged null.
                if (read < 0) {
                    throw new IOException("File shorter than its length: " + file);
                }
                offset += read;
            }
            return content;
        } catch (IOException e) {
            Log.e(TAG, "readBinaryFileContent failed: " + file, e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
