/*
 * Builds one-line messages tagged DEBUG/ or ERROR/ plus class and method names, and funnels every
 * d and e overload into log. log writes to the Android log under one shared TAG when DEBUG is set,
 * and appends a timestamped line to a hidden file on external storage when WRITE_IN_FILE is set.
 * Both flags are compile-time constants, so switching output needs a rebuild.
 */
package com.bellera.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;

public class Logger {

    private static String TAG = "client_WebSocket";
    public static final boolean DEBUG = false;
    private static final boolean WRITE_IN_FILE = false;
    public static String DEBUG_TAG = "DEBUG/";
    private static String ERROR_TAG = "ERROR/";

    private static final SimpleDateFormat FORMAT = new SimpleDateFormat("dd hh:mm:ss:SSS: ");
    private static File LOG_FILE = new File(android.os.Environment
            .getExternalStorageDirectory(), ".log_file_antitaxi.txt");


    /**
     * Opens the file in append mode on each call and closes it afterwards, so no handle stays open
     * between messages; I/O failures are swallowed, so they never reach the caller.
     */
    public static void writeToFile(String log) {
        try {
            FileWriter writer = new FileWriter(LOG_FILE, true);
            writer.write(convertLongToDateTime() + log + "\n");
            writer.close();
        } catch (IOException ignored) {
        }
    }

    private static String convertLongToDateTime() {
        return FORMAT.format(System.currentTimeMillis());
    }

    public static void deleteLogFile() {
        LOG_FILE.delete();
    }

    public static void d(String nameOfClass, String nameOfMethod) {
        d(nameOfClass, nameOfMethod, "");
    }

    /**
     * With empty parameters the message keeps a trailing space, e.g. d("Main", "onCreate") logs
     * "DEBUG/Main: onCreate ".
     */
    public static void d(String nameOfClass, String nameOfMethod,
                         String parameters) {
        log(Log.DEBUG, DEBUG_TAG + nameOfClass + ": " + nameOfMethod + " " + parameters);
    }

    public static void e(String nameOfClass, String nameOfMethod) {
        e(nameOfClass, nameOfMethod, "");
    }

    public static void e(String nameOfClass, String nameOfMethod, String errorText) {
        log(Log.ERROR, ERROR_TAG + nameOfClass + ": " + nameOfMethod + " " + errorText);
    }

    /**
     * The whole stack trace becomes the error text, so one call can produce a multi-line entry.
     */
    public static void e(String nameOfClass, String nameOfMethod, Throwable throwable) {
        e(nameOfClass, nameOfMethod, Log.getStackTraceString(throwable));
    }

    private static void log(int priority, String text) {
        if (DEBUG) {
            Log.println(priority, TAG, text);
        }
        if (WRITE_IN_FILE) {
            writeToFile(text);
        }
    }

}
