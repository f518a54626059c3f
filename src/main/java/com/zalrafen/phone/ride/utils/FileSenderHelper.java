/*
 * Reads a whole file into memory, either as one byte array or as an array of text lines.
 * loadFileBytes catches every error and returns whatever it had built, while loadFileLines lets
 * errors reach the caller.
 */
package com.zalrafen.phone.ride.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class FileSenderHelper {

    public static byte[] loadFileBytes(String filename) {
        byte[] ret = null;
        RandomAccessFile f = null;
        try {
            f = new RandomAccessFile(filename, "r");
            long longlen = f.length();
            // Casting to int wraps sizes of 2^31 bytes or more; for example, 3,000,000,000 becomes
            // negative, so the comparison below fails and raises the IOException.
            int len = (int) longlen;
            if (len != longlen)
                throw new IOException("File size >= 2 GB");
            ret = new byte[len];
            f.readFully(ret);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (f != null) {
                try {
                    f.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }

    public static String[] loadFileLines(File file) throws Exception {
        List<String> strings = new ArrayList<>();
        FileInputStream fis = new FileInputStream(file);
        // No charset is given, so bytes are decoded with the platform default; readLine strips
        // line endings, and an empty file yields an empty array.
        BufferedReader br = new BufferedReader(new InputStreamReader(fis));
        String line = null;
        while ((line = br.readLine()) != null) {
            strings.add(line);
        }
        br.close();
        fis.close();
        return strings.toArray(new String[strings.size()]);
    }

}
