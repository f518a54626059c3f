/*
 * Compresses and decompresses whole byte arrays in memory with java.util.zip's gzip streams, so
 * the bytes carry the gzip header and trailer.
 */
package com.zalrafen.shared.utils;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * gzip codec for the compressed parts of glasses messages. Both ends of the link use the gzip
 * format. A failure is logged and gives null.
 */
public class GZip {
    public static final String TAG = "GZip";

    public static byte[] compress(byte[] data) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 32);
            GZIPOutputStream gzip = new GZIPOutputStream(out);
            gzip.write(data);
            // close() must come before toByteArray(): it finishes the deflater and writes the
            // trailer, and without it the output is cut short.
            gzip.close();
            return out.toByteArray();
        } catch (IOException e) {
            Log.e(TAG, "compress failed", e);
            return null;
        }
    }

    public static byte[] decompress(byte[] data) {
        try {
            GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data));
            // This size is only a starting guess; the stream grows as needed.
            ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 4);
            byte[] buffer = new byte[4096];
            int read;
            // read gives -1 at the end of the stream; input that is not gzip fails with an
            // IOException, already in the constructor, which reads the header.
            while ((read = gzip.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            gzip.close();
            return out.toByteArray();
        } catch (IOException e) {
            Log.e(TAG, "decompress failed", e);
            return null;
        }
    }
}
