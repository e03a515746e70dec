/*
 * Wraps android.util.Log under one tag, joining varargs pieces into a single message, with an
 * optional copy to a text file on external storage. Output is gated by isLoggable, which passes
 * only the error level, or by enabled; the file copy also needs file to be true. As declared, both
 * flags are false, so only e reaches logcat and none of these methods write to the file.
 */
package com.norvavik.utils;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public final class Log {

    /**
     * Serves both as the logcat tag and as the file name in the external storage root.
     */
    public static final String TAG = "dalratix.txt";
    private static final boolean enabled = false;
    private static final boolean file = false;

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Creates the file if it is absent, then opens it in append mode and writes the message as one
     * line.
     */
    public static void appendLog(final String message) {
        String fileName = Environment.getExternalStorageDirectory() + File.separator + TAG;
        File logFile = new File(fileName);
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
            buf.append(message);
            buf.newLine();
            buf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only for ERROR, so d, v, w and i print only when enabled is true.
     */
    private static boolean isLoggable(int level) {
        return level == android.util.Log.ERROR;
    }
    
    /**
     * Concatenates the pieces with no separator, and StringBuilder writes a null piece as null.
     * For example, ("x=", 3) gives x=3.
     */
    private static String toString(Object... data) {
        StringBuilder msg = new StringBuilder("");
        for (Object piece : data) {
            msg.append(piece);
        }
        return msg.toString();
    }

    public static void clearLog() {
        String fileName = Environment.getExternalStorageDirectory() + File.separator + TAG;
        File logFile = new File(fileName);
        logFile.delete();
    }

    /**
     * Uses the fully qualified android.util.Log because this class's own name Log hides it.
     */
    public static void d(Object... data) {
        if (isLoggable(android.util.Log.DEBUG) || enabled) {
            android.util.Log.d(TAG, toString(data));
            if (file) {
                appendLog(toString(data));
            }
        }
    }

    public static void v(Object... data) {
        if (isLoggable(android.util.Log.VERBOSE) || enabled) {
            android.util.Log.v(TAG, toString(data));
            if (file) {
                appendLog(toString(data));
            }
        }
    }

    public static void e(Object... data) {
        if (isLoggable(android.util.Log.ERROR) || enabled) {
            android.util.Log.e(TAG, toString(data));
            if (file) {
                appendLog(toString(data));
            }
        }
    }

    public static void w(Object... data) {
        if (isLoggable(android.util.Log.WARN) || enabled) {
            android.util.Log.w(TAG, toString(data));
            if (file) {
                appendLog(toString(data));
            }
        }
    }

    public static void i(Object... data) {
        if (isLoggable(android.util.Log.INFO) || enabled) {
            android.util.Log.i(TAG, toString(data));
            if (file) {
                appendLog(toString(data));
            }
        }
    }
}
