package com.zentania.sdk;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Saves thrown exceptions as files in the EXCEPTIONS_DIR folder of the app's files directory, one
 * file per throwable holding its stack trace; the name starts with "fatal" or "error".
 */
class ExceptionStore {
    static final String EXCEPTIONS_DIR = "zentania_exceptions";
    private static final Object LOCK = new Object();
    private static ExceptionStore instance;

    private final File directory;

    private ExceptionStore(Context context) {
        directory = new File(context.getApplicationContext().getFilesDir(), EXCEPTIONS_DIR);
    }

    static ExceptionStore getInstance(Context context) {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new ExceptionStore(context);
            }
        }
        return instance;
    }

    void store(Throwable throwable, boolean fatal) {
        synchronized (LOCK) {
            try {
                directory.mkdirs();
                File file = File.createTempFile(fatal ? "fatal" : "error", ".txt", directory);
                try (PrintWriter writer = new PrintWriter(file, "UTF-8")) {
                    throwable.printStackTrace(writer);
                }
            } catch (IOException e) {
                throw new ZentaniaException("Error saving an exception", e);
            }
        }
    }
}
