package com.bellera.utils;

import android.os.Environment;

import java.io.File;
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


    public static void wtireToFile(String log) {
    }

    private static String convertLongToDateTime() {
        return FORMAT.format(System.currentTimeMillis());
    }

    public static void deleteLogFile() {
    }

    public static void d(String nameOfClass, String nameOfMethod) {
    }

    public static void d(String nameOfClass, String nameOfMethod,
                         String parameters) {
    }

    public static void e(String nameOfClass, String nameOfMethod) {
    }

    public static void e(String nameOfClass, String nameOfMethod, String errorText) {
    }

    public static void e(String nameOfClass, String nameOfMethod, Throwable throwable) {
    }

}
