/*
 * Wraps zip4j to extract and create zip archives, reporting success as a boolean. Extraction first
 * checks that every entry resolves inside the target directory, and only then extracts. The zip
 * methods use Deflate at normal level and add AES-256 encryption when the password is non-empty.
 * Exceptions are printed and turned into false.
 */
package com.zalrafen.ziplibrary;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

public class ZipArchive {
    public static String TAG = "EvsZipUtil";

    public static boolean unpackZipToDir(String zipFullPath, String targetDirectory, String password) {
        Log.d(TAG, "unpackZipToDir: zipFullPath: " + zipFullPath + " targetDirectory: " + targetDirectory);
        try {
            ZipFile zipFile = new ZipFile(zipFullPath);
            // Run synchronously, so the returned boolean reflects a finished operation rather than
            // a background task.
            zipFile.setRunInThread(false);
            // The password is applied only when the archive reports encryption.
            if (zipFile.isEncrypted()) {
                zipFile.setPassword(password);
            }
            File targetDir = new File(targetDirectory);
            List headers = zipFile.getFileHeaders();
            if (headers != null) {
                for (Object header : headers) {
                    String entryName = ((FileHeader) header).getFileName();
                    // All entries are checked before extractAll, so one escaping name aborts
                    // before any extraction starts.
                    if (!isEntryInsideDir(targetDir, entryName)) {
                        Log.e(TAG, "unpackZipToDir: entry outside target directory: " + entryName);
                        return false;
                    }
                }
            }
            zipFile.extractAll(targetDirectory);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Canonical paths resolve ".." and links. For example, base /data/out with entry "../x" gives
     * /data/x, which fails the prefix /data/out/. Adding the separator stops /data/output from
     * matching /data/out.
     */
    private static boolean isEntryInsideDir(File baseDir, String entryName) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String entryPath = new File(baseDir, entryName).getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return entryPath.equals(basePath) || entryPath.startsWith(prefix);
    }

    public static boolean zipFileAtPath(String sourcePath, String toLocation, String password) {
        try {
            ZipParameters parameters = new ZipParameters();
            // Deflate at the normal level trades speed against size.
            parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
            parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
            // A null or empty password leaves the archive unencrypted.
            if (password != null && password.length() > 0) {
                parameters.setEncryptFiles(true);
                parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
                parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
                parameters.setPassword(password);
            }
            ZipFile zipFile = new ZipFile(toLocation);
            zipFile.setRunInThread(false);
            File sourceF = new File(sourcePath);
            // A path that is neither a file nor a directory adds nothing, yet the method still
            // returns true.
            if (sourceF.isFile()) {
                zipFile.addFile(sourceF, parameters);
            } else if (sourceF.isDirectory()) {
                zipFile.addFolder(sourceF, parameters);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean zipFilesInDir(List<File> toBeCompress, String toLocation, String password) {
        // A null or empty list returns false before any archive is created.
        if (toBeCompress == null || toBeCompress.size() < 1) {
            return false;
        }
        try {
            ZipParameters parameters = new ZipParameters();
            parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
            parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
            if (password != null && password.length() > 0) {
                parameters.setEncryptFiles(true);
                parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
                parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
                parameters.setPassword(password);
            }
            ZipFile zipFile = new ZipFile(toLocation);
            zipFile.setRunInThread(false);
            // Every item shares the same parameters; items that are neither files nor directories
            // are skipped.
            for (File f : toBeCompress) {
                if (f.isFile()) {
                    zipFile.addFile(f, parameters);
                } else if (f.isDirectory()) {
                    zipFile.addFolder(f, parameters);
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean zipPathsInDir(List<String> toBeCompress, String toLocation, String password) {
        // Converts the paths to File objects and delegates, so the empty-list check and archive
        // settings match zipFilesInDir.
        List<File> toBeCompressFiles = new ArrayList<>(toBeCompress.size());
        for (String entryStr : toBeCompress) {
            toBeCompressFiles.add(new File(entryStr));
        }
        return zipFilesInDir(toBeCompressFiles, toLocation, password);
    }
}
