/*
 * Keeps a text log of app install, update and uninstall events in a private file, one
 * semicolon-separated line per event. PackageUpdatesReceiver maps package broadcasts to an event
 * type and passes each one to the singleton's logEvent. logEvent records the time and network
 * type, then hands off to a background task that looks up the installer and version code and
 * appends a line. readLog parses the file back, and pruneLog rewrites it without entries that the
 * retention policy excludes or that are older than three days. All file access is serialized on
 * one lock object.
 */
package com.opera.max.web;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;

import com.opera.max.BoostApplication;
import com.opera.max.util.IoUtils;
import com.opera.max.util.RetentionPolicy;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;

public class InstallUninstallLogger {

    public static enum EventType {
        UNINSTALL,
        INSTALL,
        UPDATE
    }

    public static class LogEntry {
        public final long timestamp;
        public final String packageName;
        public final EventType eventType;
        public final int connectionType;
        public final String installerPackage;
        public final String versionCode;

        LogEntry(long timestamp, String packageName, EventType eventType, int connectionType, String installerPackage, String versionCode) {
            this.timestamp = timestamp;
            this.packageName = packageName;
            this.eventType = eventType;
            this.connectionType = connectionType;
            this.installerPackage = installerPackage;
            this.versionCode = versionCode;
        }
    }

    private final String kLogFileName = "iu.dat";
    private final String kTempLogFileName = "iu.dat.tmp";

    /**
     * 3 * 86400000 = 259,200,000 ms, which is below Integer.MAX_VALUE, so the int product does not
     * overflow before it is widened to long.
     */
    private final long kMaxEventLogLifeMsecs = 3 * 86400000; // 3 days

    private final Context context;
    private final Object lock;

    public static class PackageUpdatesReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent without EXTRA_REPLACING counts as not replacing.
            EventType eventType = toEventType(intent.getAction(), intent.getBooleanExtra(Intent.EXTRA_REPLACING, false));

            if (eventType != null) {
                Uri uri = intent.getData();
                // For a data URI such as package:com.example.app, this yields com.example.app.
                String packageName = uri.getSchemeSpecificPart();
                InstallUninstallLogger updatesLogger = getInstance();
                updatesLogger.logEvent(packageName, eventType);
            }
        }

        /**
         * ADDED with replacing gives UPDATE, and ADDED alone gives INSTALL. REMOVED with replacing
         * gives null, so the removal half of an update is not logged and an update produces one
         * line. Any other action gives null.
         */
        private EventType toEventType(String action, boolean isUpdate) {
            EventType result;
            if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                result = isUpdate ? EventType.UPDATE : EventType.INSTALL;
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                result = isUpdate ? null : EventType.UNINSTALL;
            } else {
                result = null;
            }
            return result;
        }
    }

    private class WriteLogTask extends AsyncTask<Void, Void, Void> {

        private final long timestamp;
        private final String packageName;
        private final EventType eventType;
        private final int connectionType;

        public WriteLogTask(long timestamp, String packageName, EventType eventType, int connectionType) {
            this.timestamp = timestamp;
            this.packageName = packageName;
            this.eventType = eventType;
            this.connectionType = connectionType;
        }

        @Override
        protected Void doInBackground(Void... params) {
            FileWriter fileWriter = null;

            String installerPackage = "";
            String versionCode = "";

            // An uninstalled package can no longer be looked up, so UNINSTALL lines keep empty
            // installer and version fields.
            if (eventType == EventType.INSTALL || eventType == EventType.UPDATE) {
                installerPackage = getInstallerPackage(packageName);
                versionCode = getVersionCode(packageName);
            }

            LogEntry logEntry = new LogEntry(timestamp, packageName, eventType, connectionType, installerPackage, versionCode);
            String logLine = formatLine(logEntry);

            // The package manager lookups run before the lock is taken; only the file write holds
            // it.
            synchronized (lock) {
                try {
                    // true opens the file in append mode, so each event adds a line; the file is
                    // created if it does not exist.
                    fileWriter = new FileWriter(context.getFileStreamPath(kLogFileName), true);
                    fileWriter.write(logLine);
                    fileWriter.close();
                    // Clearing the reference after a successful close keeps the finally block from
                    // closing it twice. On failure, closeQuietly closes the still-open writer.
                    fileWriter = null;
                } catch (Exception e) {
                    // Ignore
                } finally {
                    IoUtils.closeQuietly(fileWriter);
                }
            }

            return null;
        }

        private String getInstallerPackage(String packageName) {
            String result = "";

            try {
                PackageManager packageManager = context.getPackageManager();
                result = packageManager.getInstallerPackageName(packageName);

                // The package manager can report no installer, for example for a sideloaded app,
                // and this turns that into an empty field.
                if (result == null) {
                    result = "";
                }
            } catch (Exception e) {
                // Ignore
            }

            return result;
        }

        private String getVersionCode(String packageName) {
            String result = "";

            try {
                PackageManager packageManager = context.getPackageManager();
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                // If the package cannot be found, for example because it was removed again before
                // the task ran, the field stays empty.
                result = Integer.toString(packageInfo.versionCode);
            } catch (Exception e) {
                // Ignore
            }

            return result;
        }
    }

    private static InstallUninstallLogger instance;

    public static synchronized InstallUninstallLogger getInstance() {
        if (instance == null) {
            instance = new InstallUninstallLogger();
        }
        return instance;
    }

    private InstallUninstallLogger() {
        context = BoostApplication.getAppContext();
        lock = new Object();
    }

    /**
     * The network type is sampled on the caller's thread at event time, not when the background
     * write runs.
     */
    protected void logEvent(String packageName, EventType eventType) {
        long timestamp = System.currentTimeMillis();
        int connectionType = ConnectivityMonitor.getInstance(BoostApplication.getAppContext()).getActiveNetworkType();

        // Package manager lookups and the file write run off the calling thread.
        new WriteLogTask(timestamp, packageName, eventType, connectionType).execute();
    }

    /**
     * Lines that do not parse are skipped. An I/O error part-way through deletes the file and
     * returns the entries read up to that point.
     */
    public ArrayList<LogEntry> readLog() {
        ArrayList<LogEntry> logEntries = new ArrayList<LogEntry>();

        synchronized (lock) {
            File fileName = context.getFileStreamPath(kLogFileName);

            if (fileName.exists()) {

                BufferedReader reader = null;

                try {
                    reader = new BufferedReader(new FileReader(fileName));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        LogEntry logEntry = parseLine(line);
                        if (logEntry != null) {
                            logEntries.add(logEntry);
                        }
                    }
                } catch (Exception e) {
                    fileName.delete(); // Unreadable log file, discard it.
                } finally {
                    IoUtils.closeQuietly(reader);
                }

            }
        }

        return logEntries;
    }

    public void pruneLog(RetentionPolicy retentionPolicy) {
        synchronized (lock) {
            File file = context.getFileStreamPath(kLogFileName);
            // filterExpired calls readLog, which locks the same object again. Java monitors are
            // reentrant, so this does not deadlock.
            ArrayList<LogEntry> logEntries = filterExpired(retentionPolicy);

            // When no entries survive, including when the file is missing or unreadable, the file
            // is removed instead of left empty.
            if (logEntries.isEmpty()) {
                file.delete();
            } else {
                // Entries are written to a temporary file and then renamed over the log, so a
                // failed write leaves the previous log in place.
                File fileTemp = context.getFileStreamPath(kTempLogFileName);
                try {
                    writeLog(logEntries, fileTemp);
                    fileTemp.renameTo(file);
                } catch (Exception e) {
                    fileTemp.delete();
                }
            }
        }
    }

    private ArrayList<LogEntry> filterExpired(RetentionPolicy retentionPolicy) {
        // Anything older than now minus three days is dropped. For example, an entry four days old
        // is removed even if the retention policy keeps it.
        long deleteBefore = System.currentTimeMillis() - kMaxEventLogLifeMsecs;
        ArrayList<LogEntry> logEntries = readLog();

        Iterator<LogEntry> iterator = logEntries.iterator();
        while (iterator.hasNext()) {
            LogEntry logEntry = iterator.next();
            if (retentionPolicy.isExcluded(logEntry.timestamp) || logEntry.timestamp < deleteBefore) {
                iterator.remove();
            }
        }
        return logEntries;
    }

    /**
     * Throws on write failure so pruneLog can discard the temporary file.
     */
    private void writeLog(ArrayList<LogEntry> logEntries, File fileName) throws IOException {
        Writer writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(fileName));
            for (LogEntry logEntry : logEntries) {
                String line = formatLine(logEntry);
                writer.write(line);
            }
            // flush is explicit because closeQuietly swallows errors, and this way a failed final
            // write still throws.
            writer.flush();
        } finally {
            IoUtils.closeQuietly(writer);
        }
    }

    private LogEntry parseLine(String logLine) {
        // A limit of -1 keeps trailing empty strings. For example,
        // "1000;com.example.app;UNINSTALL;1;;" splits into 6 columns; without -1 it would split
        // into 4 and be rejected.
        String[] columns = logLine.split(";", -1);
        // Any other column count, and any number or event name that fails to parse, makes the line
        // return null, so readLog skips it.
        if (columns.length == 6) {
            try {
                long timestamp = Long.parseLong(columns[0]);
                String packageName = columns[1];
                EventType eventType = EventType.valueOf(columns[2]);
                int connectionType = Integer.parseInt(columns[3]);
                String installerPackage = columns[4];
                String versionCode = columns[5];
                return new LogEntry(timestamp, packageName, eventType, connectionType, installerPackage, versionCode);
            } catch (Exception e) {
                // Ignore...
            }
        }

        return null;
    }

    /**
     * Produces the six columns that parseLine expects, ending in a newline. For example:
     * "1000;com.example.app;INSTALL;1;;42\n".
     */
    private String formatLine(LogEntry logEntry) {
        StringBuilder builder = new StringBuilder();
        builder.append(logEntry.timestamp).append(";");
        builder.append(logEntry.packageName).append(";");
        builder.append(logEntry.eventType.name()).append(";");
        builder.append(logEntry.connectionType).append(";");
        builder.append(logEntry.installerPackage).append(";");
        builder.append(logEntry.versionCode).append('\n');
        return builder.toString();
    }
}
