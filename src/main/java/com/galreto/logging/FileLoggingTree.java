/*
 * A Timber tree that appends each info, warn, error and assert message as one semicolon-separated
 * line to fbnlogger.txt in the app's external files directory. The file is reopened in append mode
 * for every message. Any failure is only reported to logcat, so a log call never throws.
 */
package com.galreto.logging;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

public class FileLoggingTree extends Timber.Tree {

    /**
     * Static, so constructing another tree replaces the context used by every instance.
     */
    private static Context _context;
    private static final int MAX_LOG_LENGTH = 4000;

    FileLoggingTree(Context context){
        _context = context;
    }


    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        try {
            String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                    Locale.getDefault()).format(new Date());
            String fileName = "fbnlogger.txt";

            File file = generateFile(fileName);

            // Only info and error get a label; warn and assert are written with an empty label.
            String priorityString = "";

            if(priority == Log.INFO){
                priorityString = "info";
            }
            if(priority == Log.ERROR){
                priorityString = "error";
            }

            if (file != null) {
                // The true flag opens in append mode, so the file keeps growing across runs and is
                // never truncated here.
                FileWriter fileWriter = new FileWriter(file, true);
                try {
                    // For tag "Audio" and message "start" at info level, this writes "<timestamp>;
                    // info;  Audio;  start;" followed by CRLF.
                    fileWriter.append(timestamp).append(";  ").append(priorityString).append(";  ")
                            .append(tag).append(";  ").append(message).append(";\r\n");
                    fileWriter.flush();
                } finally {
                    fileWriter.close();
                }
            }
        } catch (Exception e) {
            Log.e("FbnLogger", "Error while logging into file : " +  e);
        }

    }

    @Override
    protected boolean isLoggable(String tag, int priority) {
        // verbose and debug events are not logged into files
        if(priority == Log.VERBOSE || priority == Log.DEBUG){
            return false;
        }
        return true;
    }

    private static File generateFile(String fileName) {
        File file = null;
        try {
            // getExternalFilesDir returns null when shared storage is unavailable; the resulting
            // NullPointerException is caught and yields null, so log skips the write.
            String path = _context.getExternalFilesDir(null).getPath();
            File root = new File(path);
            if (!root.exists() && !root.mkdirs()) {
                return null;
            }
            file = new File(root, fileName);
        } catch (Exception e) {
            file = null;
            Log.e("FbnLogger", "Error wile creating log file : " + e);
        }
        return file;
    }

}
