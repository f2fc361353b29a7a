package com.zentania.sdk;

import android.content.Context;
import android.util.Base64;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Keeps the SDK's crash and exception reports. A report is the Base64 of the stack trace, the
 * recorded messages and the recent SDK log; each one is appended as a line
 * "kind fatal report" to the REPORTS_FILE in the app's files directory.
 */
class ReportManager {
    static final String REPORTS_FILE = "zentania_reports";
    private static final int MAX_MESSAGES = 20;
    private static final Object LOCK = new Object();
    private static ReportManager instance;

    private final Context context;
    private final ArrayList<String> messages = new ArrayList<>();

    private ReportManager(Context context) {
        this.context = context.getApplicationContext();
    }

    static ReportManager getInstance(Context context) {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new ReportManager(context);
            }
        }
        return instance;
    }

    String encodeReport(String stackTrace, boolean fatal) {
        StringBuilder report = new StringBuilder(stackTrace);
        synchronized (messages) {
            for (String message : messages) {
                report.append(message).append('\n');
            }
        }
        report.append(LogBuffer.getInstance().readAll());
        return Base64.encodeToString(report.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    void reportCrash(String report, boolean fatal) {
        keep("crash", report, fatal);
    }

    void reportException(String report, boolean fatal) {
        keep("exception", report, fatal);
    }

    void reportNonFatal(String report, boolean fatal) {
        keep("nonfatal", report, fatal);
    }

    /**
     * Keeps the last MAX_MESSAGES messages for the next report.
     */
    void recordMessage(String tag, String data) {
        synchronized (messages) {
            if (messages.size() == MAX_MESSAGES) {
                messages.remove(0);
            }
            messages.add(tag + ": " + data);
        }
    }

    private void keep(String kind, String report, boolean fatal) {
        synchronized (LOCK) {
            try (FileOutputStream out = context.openFileOutput(REPORTS_FILE, Context.MODE_APPEND)) {
                out.write((kind + " " + fatal + " " + report + "\n").getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                // Reporting never throws into the crash path; the report is lost.
            }
        }
    }
}
