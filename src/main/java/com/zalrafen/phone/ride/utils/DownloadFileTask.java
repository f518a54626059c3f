/*
 * Downloads the URL given as the first argument into a file in a destination folder, on the
 * AsyncTask background thread. The result string is null after a finished or cancelled download
 * and an error message otherwise, so onPostExecute overrides can test it. Progress is published as
 * a percentage only when the server reports a length. Without an explicit file name, the last
 * segment of the decoded URL is used, and the resolved path must stay inside the folder.
 */
package com.zalrafen.phone.ride.utils;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadFileTask extends AsyncTask<String, Integer, String> {
    public Context context;
    public final String mDestFolder;
    public String mDestFilename = null;

    public DownloadFileTask(Context context, String mDestFolder) {
        this.context = context;
        this.mDestFolder = mDestFolder;
    }

    public DownloadFileTask(Context context, String mDestFolder, String mDestFilename) {
        this.context = context;
        this.mDestFolder = mDestFolder;
        this.mDestFilename = mDestFilename;
    }

    /**
     * Only params[0] is read; connecting may take 10 s and each read 5 s. Any exception, including
     * a malformed URL, ends in the catch and its message is returned.
     */
    @Override
    public String doInBackground(String... params) {
        InputStream input = null;
        HttpURLConnection connection = null;
        FileOutputStream output = null;
        try {
            URL url = new URL(params[0]);
            connection = (HttpURLConnection)url.openConnection();
            connection.setReadTimeout(5000);
            connection.setConnectTimeout(10000);
            connection.connect();

            // expect HTTP 200 OK
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
            }


            // might be -1: server did not report the length
            int fileLength = connection.getContentLength();

            // download the file
            input = connection.getInputStream();

            if (mDestFilename == null) {
                // Uri.decode turns escapes into characters before getName keeps the text after the
                // last slash, e.g. .../maps/a%20b.zip gives "a b.zip".
                final String fileName = "" + Uri.decode(params[0]);
                mDestFilename = new File(fileName).getName();
            }
            final File dlDestPath = new File(mDestFolder, mDestFilename);
            // Canonical paths resolve .. segments, so a name that leads out of the folder is
            // refused before any file is created.
            if (!isInsideFolder(mDestFolder, dlDestPath)) {
                return "Invalid file name " + mDestFilename;
            }
            output = new FileOutputStream(dlDestPath);

            byte data[] = new byte[4096];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                // stop if the task was cancelled
                if (isCancelled()) {
                    input.close();
                    return null;
                }
                total += count;
                // publishing the progress....
                if (fileLength > 0) // only if total length is known
                    publishProgress((int) (total * 100 / fileLength));
                output.write(data, 0, count);
            }
        } catch (Exception e) {
            // remove the partially downloaded file
            if (output != null) {
                // The stream is closed before deleting; the finally block closes it again, which
                // has no effect on an already closed stream.
                try {
                    output.close();
                    new File(mDestFolder, mDestFilename).delete();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }
            return e.getMessage();
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) { }

            if (connection != null)
                connection.disconnect();
        }
        return null;
    }

    private static boolean isInsideFolder(String folder, File file) {
        try {
            // Adding the separator stops a sibling folder that shares the prefix, such as
            // /data/maps2 against /data/maps, from passing; a path that cannot be resolved counts
            // as outside.
            String basePath = new File(folder == null ? "" : folder).getCanonicalPath();
            if (!basePath.endsWith(File.separator))
                basePath += File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }
}
