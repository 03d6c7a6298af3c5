/*
 * A Timber tree that appends every message above debug priority as a semicolon-separated line to
 * fbnlogger.txt in the app's external files directory. Each log call resolves the file, reopens it
 * in append mode, writes one line and closes it. Any failure is reported to the platform log and
 * swallowed, so logging never throws to the caller.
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
     * Static, so every instance writes through the context of the most recently constructed tree.
     */
    private static Context _context;
    private static final int MAX_LOG_LENGTH = 4000;

    FileLoggingTree(Context ctx){
        super();
        _context = ctx;
    }

    @Override
    protected boolean isLoggable(String tag, int priority) {
        // Timber checks this before calling log, so verbose and debug messages never reach the
        // file.
        return priority != Log.VERBOSE && priority != Log.DEBUG;
    }

    private static File generateFile(String fileName) {
        // getExternalFilesDir can return null when storage is unavailable; the resulting exception
        // is caught below and yields null.
        try {
            //noinspection ConstantConditions
            String path = _context.getExternalFilesDir(null).getPath();
            File root = new File(path);
            // Create root dir if does not exist
            if (!root.exists()) {
                if (!root.mkdirs()) {
                    // A null file makes log skip the write without reporting anything.
                    return null;
                }
            }
            return new File(root, fileName);
        } catch (Exception e) {
            Log.e("FbnLogger", "Error wile creating log file : "+ e);
            return null;
        }
    }

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        try {

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            String currentDateandTime = sdf.format( new Date());
            String fileName = "fbnlogger.txt";

            File file = generateFile(fileName);
            // Warn and assert priorities match neither check below and are written with an empty
            // priority field.
            String priorityString = "";

            if(priority == Log.INFO) {
                priorityString = "info";
            }
            if(priority == Log.ERROR) {
                priorityString = "error";
            }

            if(file != null) {
                try (FileWriter writer = new FileWriter(file, true)) {
                    // Writes lines of the form time;  info;  tag;  message; with the time as
                    // yyyy-MM-dd HH:mm:ss in the default locale, each ending in CRLF.
                    writer.append(currentDateandTime).append(";  ")
                            .append(priorityString).append(";  ")
                            .append(tag).append(";  ")
                            .append(message).append(";")
                            .append("\r\n");
                    writer.flush();
                }
            }

        } catch (Exception e) {
            Log.e("FbnLogger", "Error while logging into file : " + e);
        }
    }
}
