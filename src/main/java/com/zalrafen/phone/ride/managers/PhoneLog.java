/*
 * Mirrors every log call to Android logcat and queues a formatted line in memory, which a
 * background thread writes to rotating text files in the app's logs directory. The static d/i/w/e
 * overloads funnel into log, which appends a LogData to pendingLogsList under that list's lock.
 * The watcher thread started by init drains the list every two seconds through flushPendingRows.
 * Files are named prefix + millisecond timestamp + suffix, so sorting the parsed timestamps orders
 * them by age. init must run before any logging call, because log goes through the static
 * instance.
 */
package com.zalrafen.phone.ride.managers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.zalrafen.phone.ride.utils.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class PhoneLog {
    public static final String TAG = "PhoneLog";
    /**
     * Rotation threshold, compared against writerCounter, the running byte count of the open file.
     */
    public static final int MAX_FILE_SIZE_BYTES = 5 * 1024 * 1024; // 5MB
    public static final int MAX_FILES_COUNT = 10;
    /**
     * Minimum severity that log passes through; with DEBUG, the lowest ordinal, all four
     * severities pass.
     */
    public static final Severity LOG_LEVEL = Severity.DEBUG;
    /**
     * Reset to zero whenever a full file is rotated.
     */
    public static long rowIndex = 0;

    public static PhoneLog instance;
    public boolean running;
    public Thread watcher;
    public FileOutputStream writer = null;
    /**
     * Bytes in the current file: it starts from the file's length on open and grows by each
     * written line plus its newline.
     */
    public long writerCounter = 0;
    public final String logsDir;
    public String filenamePrefix = "logcat_";
    public String filenameSuffix = ".txt";
    public final List<LogData> pendingLogsList = new ArrayList<>();
    public byte[] newLineBytes = "\n".getBytes();
    /**
     * Timestamp used to name the file the writer opens; the watcher thread sets it before its
     * first flush.
     */
    public Long currentTimestamp;

    private static class LogData {
        public final String line;

        public LogData(long row, long timestamp, Severity severity, String tag, String message) {
            // The timestamp is rendered with milliseconds and the time-zone name, then followed by
            // severity, tag and message on one line.
            String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS z").format(new Date(timestamp));

            line = date + " [" + severity + "] " + tag + ": " + message;
        }

        public byte[] getAsBytes() {
            // Uses the platform default charset, as newLineBytes does.
            return line.getBytes();
        }
    }

    public enum Severity {
        DEBUG,
        INFO,
        WARN,
        ERROR,
    }

    /**
     * Resolves the logs directory once and passes it to validateExistDirectory before any file is
     * opened there.
     */
    public PhoneLog(Context context) {
        logsDir = FileUtils.getLogsDir(context);
        FileUtils.validateExistDirectory(logsDir);
    }

    private void add(LogData data) {
        synchronized (pendingLogsList) {
            pendingLogsList.add(data);
        }
    }

    private void createWriterIfNeeded(long time) {
        // Keeps the open writer while its file is under 5 MB.
        if (writer != null && writerCounter < MAX_FILE_SIZE_BYTES) return;

        // Only a file strictly over the limit is rotated: it is flushed and closed, and the
        // replacement is named with the current time, so the caller's timestamp is ignored. When
        // writer is null on the first call, this block is skipped and the file named by time is
        // opened.
        if (writerCounter > MAX_FILE_SIZE_BYTES) {
            try {
                writer.flush();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                rowIndex = 0;
                try {
                    Log.d("AppLifecycle", "closing writer " + "createWriterIfNeeded");
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                time = System.currentTimeMillis();
                writer = null;
            }
        }

        try {
            File currentFile = new File(logsDir + "/" + filenamePrefix + time + filenameSuffix);
            // Append mode means reopening the newest file after a restart continues it, and
            // seeding writerCounter from its length keeps counting its earlier contents toward the
            // limit.
            writer = new FileOutputStream(currentFile, true);
            writerCounter = currentFile.length();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void deleteOldLogFiles(List<Long> fileTimestampsList) {
        // Lists with fewer than MAX_FILES_COUNT entries are left as they are. Otherwise the oldest
        // files are deleted, leaving MAX_FILES_COUNT - 1 with the newest, which the writer resumes.
        if (fileTimestampsList.size() < MAX_FILES_COUNT) return;

        // The list is ascending, so indices 0 through size - MAX_FILES_COUNT are deleted; for
        // example, 12 files delete indices 0, 1 and 2, leaving 9.
        for (int i = 0; i <= fileTimestampsList.size() - MAX_FILES_COUNT; i++) {
            Long timestamp = fileTimestampsList.get(i);
            String path = logsDir + "/" + filenamePrefix + timestamp + filenameSuffix;
            Log.d(TAG, "deleting old log file: " + path);
            new File(path).delete();
        }
    }

    /**
     * Writes each extra in the intent's Bundle to logcat at error level, between start and end
     * markers, and does nothing if the intent has no extras; the TAG parameter shadows the class
     * constant.
     */
    public static void dumpIntent(String TAG, Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            Set<String> keys = bundle.keySet();
            Iterator<String> it = keys.iterator();
            Log.e(TAG,"-----Dumping Intent start-----");
            while (it.hasNext()) {
                String key = it.next();
                Log.e(TAG,"[" + key + "=" + bundle.get(key)+"]");
            }
            Log.e(TAG,"-----Dumping Intent end-----");
        }
    }

    /**
     * Called every two seconds by the watcher thread and once from stop. It opens or rotates the
     * file first, then writes all queued lines and clears the queue while holding the list's lock,
     * so lines added meanwhile by log wait for the next pass.
     */
    private void flushPendingRows() {
        try {
            createWriterIfNeeded(currentTimestamp);
            if (pendingLogsList.size() > 0) {
                synchronized (pendingLogsList) {
                    for (LogData log : pendingLogsList) {
                        byte[] text = log.getAsBytes();
                        if (writer != null) {
                            writer.write(text);
                            writer.write(newLineBytes);
                        }
                        // Bytes are counted per line, but rotation is checked only at the start of
                        // the next pass, so one pass can push a file past 5 MB.
                        writerCounter += (text.length + newLineBytes.length);
                    }

                    if (writer != null) writer.flush();
                    pendingLogsList.clear();
                }
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists the logs directory, keeps names of the form prefix + number + suffix, and returns the
     * numbers sorted ascending, oldest first; for example, "logcat_42.txt" yields 42.
     */
    private List<Long> getAllFilesTimestamps() {
        File file  = new File(logsDir);
        String[] children = file.list();

        List<Long> fileTimestampsList = new ArrayList<>();
        // File.list returns null when the directory cannot be read, and an empty list is returned
        // in that case.
        if (children == null || children.length == 0) return fileTimestampsList;

        for (String filename : children) {
            if (!filename.startsWith(filenamePrefix) || !filename.endsWith(filenameSuffix)) continue;

            // Names whose middle part does not parse as a long are skipped by the catch below.
            String timestampStr = filename.substring(filenamePrefix.length(), filename.indexOf(filenameSuffix));
            try {
                long timestamp = Long.parseLong(timestampStr);
                fileTimestampsList.add(timestamp);
            } catch (NumberFormatException ignored) { }
        }

        Collections.sort(fileTimestampsList);

        return fileTimestampsList;
    }

    /**
     * Returns null until init has run.
     */
    public static PhoneLog getInstance() {
        return instance;
    }

    /**
     * Creates and starts the singleton only on the first call; later calls, with any context, have
     * no effect.
     */
    public static void init(Context context) {
        if (instance  == null) {
            instance = new PhoneLog(context);
            instance.start();
        }
    }

    public static void d(Context context, String message) {
        d(context, "Phone", message, null);
    }

    public static void d(Context context, String TAG, String message) {
        d(context, TAG, message, null);
    }

    public static void d(String TAG, String message) {
        d(null, TAG, message, null);
    }

    /**
     * Only debug messages get the calling thread's name prepended; the other levels pass the
     * message through unchanged.
     */
    public static void d(Context context, String TAG, String message, Throwable t) {
        message = "Thread[" + Thread.currentThread().getName() + "] "+"message: " + message;
        log(context, Severity.DEBUG, TAG, message, t);
    }

    public static void i(Context context, String message) {
        log(context, Severity.INFO, "Phone", message, null);
    }

    public static void i(Context context, String TAG, String message) {
        log(context, Severity.INFO, TAG, message, null);
    }

    public static void i(Context context, String TAG, String message, Throwable t) {
        log(context, Severity.INFO, TAG, message, t);
    }

    public static void w(Context context, String message) {
        log(context, Severity.WARN, "Phone", message, null);
    }

    public static void w(Context context, String TAG, String message) {
        log(context, Severity.WARN, TAG, message, null);
    }

    public static void w(Context context, String TAG, String message, Throwable t) {
        log(context, Severity.WARN, TAG, message, t);
    }

    /**
     * Logs the throwable with an empty message, and enhanceMessage appends its message and stack
     * trace.
     */
    public static void e(Context context, Throwable t) {
        log(context, Severity.ERROR, "Phone", "", t);
    }

    public static void e(Context context, String message) {
        log(context, Severity.ERROR, "Phone", message, null);
    }

    public static void e(Context context, String TAG, String message) {
        log(context, Severity.ERROR, TAG, message, null);
    }

    public static void e(String TAG, String message, Throwable t) {
        log(null, Severity.ERROR, TAG, message, t);
    }

    public static void e(Context context, String TAG, String message, Throwable t) {
        log(context, Severity.ERROR, TAG, message, t);
    }

    /**
     * Returns the message unchanged when t is null; otherwise it appends the throwable's message
     * and full stack trace, so the file line carries the trace that logcat receives through its
     * throwable argument.
     */
    public static String enhanceMessage(String message, Throwable t) {
        if (t != null) {
            message = message + " Exception: " + t.getMessage() + " Stack: " + Log.getStackTraceString(t);
        }

        return message;
    }

    public static void log(Context context, Severity severity, String TAG, String message, Throwable t) {
        // Severities with an ordinal below LOG_LEVEL are neither printed nor queued.
        if (severity.ordinal() < LOG_LEVEL.ordinal()) return;

        switch (severity) {
            case DEBUG:
                // Falls back to the class tag for logcat when TAG is null, while the message text
                // still embeds TAG and the current date.
                Log.d(TAG != null ? TAG : PhoneLog.TAG, new StringBuilder().append("[").append(new Date().toString()).append("]").append(TAG).append(":").append(message).toString(), t);
                break;
            case INFO:
                Log.i(TAG != null ? TAG : PhoneLog.TAG, new StringBuilder().append("[").append(new Date().toString()).append("]").append(TAG).append(":").append(message).toString(), t);
                break;
            case WARN:
                Log.w(TAG != null ? TAG : PhoneLog.TAG, new StringBuilder().append("[").append(new Date().toString()).append("]").append(TAG).append(":").append(message).toString(), t);
                break;
            case ERROR:
                Log.e(TAG != null ? TAG : PhoneLog.TAG, new StringBuilder().append("[").append(new Date().toString()).append("]").append(TAG).append(":").append(message).toString(), t);
                break;
        }

        // The file line takes its own timestamp from the current time, separate from the date
        // string sent to logcat.
        LogData logData = new LogData(rowIndex++, System.currentTimeMillis(), severity, TAG, enhanceMessage(message, t));
        // Requires init to have run, because instance is dereferenced here.
        instance.add(logData);
    }

    private void start() {
        // Returns early while running is set, so a second start does not create another watcher.
        if (running) return;

        if (watcher != null) {
            watcher.interrupt();
            watcher = null;
        }

        running = true;

        watcher = new Thread() {
            @Override
            public void run() {
                // Pruning runs on the watcher thread before any flush. The list still holds the
                // deleted entries, but its last element is the newest file, which is kept and
                // resumed.
                List<Long> fileTimestampsList = getAllFilesTimestamps();
                deleteOldLogFiles(fileTimestampsList);

                currentTimestamp = fileTimestampsList.size() > 0 ? fileTimestampsList.get(fileTimestampsList.size() - 1) : null;
                // With no existing files, the first flush creates a new file named with the
                // current time.
                if (currentTimestamp == null) currentTimestamp = System.currentTimeMillis();

                Log.d(TAG, "Starting app logger: " + currentTimestamp);

                while (running) {
                    try {
                        flushPendingRows();
                        // The two-second sleep sets how often queued lines reach disk; an
                        // interrupt only cuts one sleep short, and the loop ends once running is
                        // false.
                        Thread.sleep(2000);
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        watcher.start();
    }

    /**
     * Flushes on the calling thread, then clears running so the watcher leaves its loop after its
     * current sleep, and closes the writer.
     */
    public void stop() {
        flushPendingRows();
        running = false;

        try {
            Log.d("AppLifecycle", "closing writer " + "onStop");
            if (writer != null) writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
