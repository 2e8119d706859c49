/*
 * Sends each entry to logcat under the tag NetX, and appends it with a timestamp to netx.log in
 * the external storage log folder while NetworkScanner.logHidden is null or 0.
 */
package com.tools.netgel.netx;

import android.os.Environment;
import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's log: each entry goes to logcat and, unless the log is hidden, is appended to
 * netx.log in the log folder.
 */
public class AppLogger {

    static synchronized void writeLog(String where, String message) {

        Log.d("NetX", where + ": " + message);
        // Any non-zero value skips the file write; null counts as shown.
        if (NetworkScanner.logHidden != null && NetworkScanner.logHidden != 0) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        // true opens the file for appending, and the writer closes even when write throws.
        try (FileWriter writer = new FileWriter(Environment.getExternalStorageDirectory().getPath() + AppSettings.logPath + "/netx.log", true)) {
            writer.write(time + " " + where + ": " + message + "\n");
        } catch (IOException ignored) {
            // The log folder is made by SplashActivity; before that there is only logcat.
        }
    }
}
