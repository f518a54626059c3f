/*
 * Static helpers that load bundled assets or raw resources into byte arrays, copy an asset to a
 * file path, and read a whole file into memory. AssetToFile and readBinaryFileContent both move
 * data through copyStream, which reads fixed-size chunks until the input ends. No helper throws
 * except copyStream: the others print the stack trace and either return null or leave the
 * destination absent, so callers must check for a null array rather than catch.
 */
package com.zalrafen.utilities;

import android.content.Context;
import android.util.Log;
import android.util.TypedValue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetsUtilities {

    public static final String TAG = "AssetsUtilities";

    /**
     * Convert an asset file to byte array
     * @param context
     * @param filename
     * @return returns bytes or null in case of error
     */
    public static byte[] AssetToBytes(Context context, String filename)
    {
        try
        {
            // The whole asset is sized with available() and read with one read call into an array
            // of that size; any exception (for example, a missing asset name) drops to the catch
            // and the method returns null.
            InputStream assetInputStream = context.getAssets().open(filename);
            int size = assetInputStream.available();
            byte[] bytes = new byte[size];
            assetInputStream.read(bytes);
            assetInputStream.close();

            return bytes;
        }
        catch (final Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Convert a raw resource to byte array
     * @param context
     * @param fileId
     * @return returns bytes or null in case of error
     */
    public static byte[] AssetToBytes(Context context, int fileId)
    {
        try
        {
            //Load asset
            TypedValue value = new TypedValue();
            // The TypedValue receives the resource's type data, but only the returned stream is
            // used afterwards.
            InputStream assetInputStream = context.getResources().openRawResource(fileId, value);

            int size = assetInputStream.available();
            byte[] bytes = new byte[size];

            // When fewer bytes arrive than available() reported, a message goes to Bug.Log, and
            // the array is still returned at its full size with the unread tail left as zeros.
            if (size != assetInputStream.read(bytes))
            {
                Bug.Log("Read less than available from asset?");
            }

            assetInputStream.close();

            return bytes;
        }
        catch (final Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Copies the given asset file to the given destination path.
     */
    public static void AssetToFile(Context context, String srcAssetFileName, String dstFileName)
    {
        // Both streams start as null so the catch and finally blocks can tell which ones were
        // opened before a failure.
        InputStream assetInputStream = null;
        FileOutputStream fileOutputStream = null;

        try
        {
            assetInputStream = context.getAssets().open(srcAssetFileName);

            File file = new File(dstFileName);

            fileOutputStream = new FileOutputStream(file);
            // With an 8192-byte buffer, a 20000-byte asset is written as chunks of 8192, 8192 and
            // 3616 bytes.
            copyStream(assetInputStream, fileOutputStream, 8192);
        }
        catch (Exception e)
        {
            // Failures are logged and swallowed; a partially written file is removed so no
            // incomplete copy remains at the destination.
            Log.e(TAG, "Failed to copy asset file: " + dstFileName, e);
            e.printStackTrace();
            if (fileOutputStream != null)
            {
                new File(dstFileName).delete();
            }
        }
        finally
        {
            // Each close has its own try so that a failure closing the asset stream still lets the
            // file stream be closed.
            if (assetInputStream != null)
            {
                try
                {
                    assetInputStream.close();
                } catch (Exception e1)
                {
                    e1.printStackTrace();
                }
            }

            if (fileOutputStream != null)
            {
                try
                {
                    fileOutputStream.close();
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Copies until read returns -1 at end of input, writing only the l bytes actually read each
     * time; it neither flushes nor closes either stream, so the caller owns both, and any
     * IOException goes straight to the caller. A bufferSize of zero makes the first read return 0,
     * so nothing is copied.
     */
    public static void copyStream(InputStream is, OutputStream os, int bufferSize) throws IOException
    {
        byte[] buffer = new byte[bufferSize];
        int l;
        while ((l = is.read(buffer, 0, buffer.length)) > 0)
        {
            os.write(buffer, 0, l);
        }
    }

    public static byte[] readBinaryFileContent(File file)
    {

        try
        {
            // 512 is both the starting capacity of the in-memory buffer, which grows as needed,
            // and the chunk size passed to copyStream, so a 1300-byte file is read as 512, 512 and
            // 276 bytes.
            int size = 512;
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream(size);
            FileInputStream fileInputStream = new FileInputStream(file);

            copyStream(fileInputStream, outputStream, size);
            fileInputStream.close();
            // A missing or unreadable file makes the constructor or the copy throw, and the method
            // then returns null instead of a partial array.
            return outputStream.toByteArray();
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }
}
