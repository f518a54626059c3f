package com.zalrafen.shared.events.common;

import android.content.Intent;
import android.util.Log;

import com.zalrafen.base.EvsBaseConstants;
import com.zalrafen.shared.utils.EvsFileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;

/**
 * Helper class for holding common static methods.
 */
public class EvsMsg
{
    public static String TAG = "EvsMsg";

    /**
     * Extra field - json data
     */
    public static final String INTENT_EXTRA_JSON_DATA_FROMFILE = "json_data_from_file";

    /**
     * Extra field - binary data
     */
    public static final  String INTENT_EXTRA_DATA_FROMFILE = "data_from_file";

    /**
     * Directory used for inter process communication, in case of large input
     */
    public static String IPC_CACHE_DIR = EvsBaseConstants.EVS_STORAGE_BASE_DIR + "/Other/system/.ipcCache";

    /**
     * Delete all the files in the given folder, if it exists.
     * @param dir The folder to clear
     */
    public static void clearCacheFolder(File dir) {

        Log.d(TAG, "clearCacheFolder");

        if (dir.exists()) {
            File[] fileNames = dir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return true;
                }
            });
            for (File f : fileNames) {
                try {
                    if (!f.delete())
                        Log.e(TAG, "Failed to create IPC_CACHE_MESSAGE");
                }
                catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    public static Intent createInIntent(Intent i) {
        // get the content stored at a file

        String jsonFileName = i.getStringExtra(INTENT_EXTRA_JSON_DATA_FROMFILE);
        String dataFileName = i.getStringExtra(INTENT_EXTRA_DATA_FROMFILE);
        // Intents that carry neither file-name extra are returned as they are, so this is safe to
        // call on every incoming intent.
        if (jsonFileName == null && dataFileName == null) {
            return i;
        }

        // read json file content and delete the file
        if (jsonFileName != null) {
            // Paths from the intent are resolved against the cache dir first; a path outside it
            // yields null and that extra is skipped, so no file outside the cache is read or
            // deleted.
            File ipcF = getIpcCacheFile(jsonFileName);
            if (ipcF != null) {
                // The file content replaces the inline extra under the same key, so getJsonData
                // and getBinData work the same for inline and file-borne data.
                i.putExtra("jsonData", EvsFileUtils.readBinaryFileContent(ipcF));
                try {
                    // Each cache file is read once and then deleted; a failed delete is only
                    // logged and the file stays until the folder is cleared again.
                    if (!ipcF.delete())
                        Log.e(TAG, "Failed to delete ipcF (1)");
                }
                catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        // read binary file content and delete the file
        if (dataFileName != null) {
            File ipcF = getIpcCacheFile(dataFileName);
            if (ipcF != null) {
                i.putExtra("binData", EvsFileUtils.readBinaryFileContent(ipcF));
                try {
                    if (!ipcF.delete())
                        Log.e(TAG, "Failed to delete ipcF (2)");
                }
                catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        return i;
    }

    /**
     * Returns the canonical file only if it lies strictly inside IPC_CACHE_DIR, else null.
     * Canonical paths collapse "..", and the trailing separator means a sibling like
     * ".ipcCache2/x" or the dir itself is rejected.
     */
    private static File getIpcCacheFile(String fileName) {
        try {
            File base = new File(IPC_CACHE_DIR).getCanonicalFile();
            File f = new File(fileName).getCanonicalFile();
            if (f.getPath().startsWith(base.getPath() + File.separator))
                return f;
            Log.e(TAG, "IPC file is outside IPC_CACHE_DIR");
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static void fillIntent(Intent outIntent, byte[] jsonData, byte[] binData, boolean force) {

        // check json size
        if (jsonData != null) {
            // Payloads under 32768 bytes go inline unless force is set; 32768 bytes or more, or
            // force, goes to a cache file whose absolute path is put in the extra.
            if (jsonData.length < 32768 && !force)
                outIntent.putExtra("jsonData", jsonData);
            else {
                // use external file and store the key in the intent
                try {
                    // The file name comes from the current millisecond, so two json payloads
                    // written in the same millisecond share a name and the later one overwrites
                    // the earlier.
                    File ipcFName = new File(EvsMsg.IPC_CACHE_DIR, System.currentTimeMillis() + ".ipc");
                    FileOutputStream fWrite = new FileOutputStream(ipcFName);
                    fWrite.write(jsonData);
                    fWrite.flush();
                    fWrite.close();
                    // put key
                    outIntent.putExtra(INTENT_EXTRA_JSON_DATA_FROMFILE, ipcFName.getAbsolutePath());
                }
                catch(Exception ex) {
                    // On a write failure no extra is put at all, so the receiver sees no json data
                    // rather than partial data.
                    ex.printStackTrace();
                }
            }
        }

        // check bin size
        if (binData != null) {
            if (binData.length < 32768 && !force)
                outIntent.putExtra("binData", binData);
            else {
                // use external file and store the key in the intent
                try {
                    // distinct name so it doesn't overwrite a json file written in the same millisecond
                    File ipcFName = new File(EvsMsg.IPC_CACHE_DIR, System.currentTimeMillis() + "_bin.ipc");
                    FileOutputStream fWrite = new FileOutputStream(ipcFName);
                    fWrite.write(binData);
                    fWrite.flush();
                    fWrite.close();
                    // put key
                    outIntent.putExtra(INTENT_EXTRA_DATA_FROMFILE, ipcFName.getAbsolutePath());
                }
                catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

    }

    /**
     * Get the binary data byte array
     * @param i The received intent
     * @return The binary data byte array
     */
    public static byte[] getBinData(Intent i) {
        // An empty array is treated the same as a missing extra and gives null.
        byte b[] = i.getByteArrayExtra("binData");
        if (b != null && b.length > 0)
            return b;
        return null;
    }

    /**
     *
     * @param i The intent
     * @return The json data byte array
     */
    public static byte[] getJsonData(Intent i) {

        byte b[] = i.getByteArrayExtra("jsonData");
        if (b != null && b.length > 0)
            return b;
        return null;
    }

    public static void setIPCDirectory(File dir) {

        // Set before the folder is made or cleared so later fillIntent and getIpcCacheFile calls
        // use the new location even if mkdirs fails.
        EvsMsg.IPC_CACHE_DIR = dir.getAbsolutePath();

        // create the folder if it doesn't exists, clear it otherwise
        if (!dir.exists()) {
            if (!dir.mkdirs())
                Log.e(TAG, "Failed to create IPC_CACHE_DIR folder");

        }
        else {
            // An existing folder is emptied, which drops any cache files not yet read by a
            // receiver.
            clearCacheFolder(dir);
        }
    }

}
