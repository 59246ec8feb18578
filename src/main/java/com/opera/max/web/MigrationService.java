/*
 * Runs a bound Messenger service that answers only the packages listed in MigrationPackages.
 * onCreate turns those names into UIDs, IncomingHandler stamps each incoming message with the
 * caller's UID, and handleRequest drops messages from any other UID. A code 1 request stores its
 * reply Messenger and is answered at once with a failure reply. When onServicesShutdown reports
 * success, the app's other process is killed and a MigrationTask zips the database, files and
 * shared preferences into the cache directory on a worker thread. notifyFileReady then exposes the
 * zip through FileProvider, grants read access and replies with its URI.
 */
package com.opera.max.web;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import androidx.core.content.FileProvider;

import com.opera.max.util.Logger;
import com.opera.max.util.IoUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

// Bound service that answers migration requests from the allowed client packages.

public class MigrationService extends Service implements ShutdownManager.ShutdownListener {
    private Messenger serviceMessenger;
    /**
     * This is the reply target taken from the last accepted request; while it is null, sendReply
     * sends nothing.
     */
    private Messenger clientMessenger;
    private ShutdownManager shutdownHelper;
    private MigrationTask migrationTask;
    /**
     * Filled once in onCreate; packages that are not installed add no UID, so messages from them
     * never pass handleRequest.
     */
    private final Set<Integer> allowedUids = new HashSet<>();

    @Override
    public IBinder onBind(Intent intent) {
        return serviceMessenger.getBinder();
    }

    @Override
    public void onCreate() {
        // Instantiate the handler that will receive messages from the client
        // and wrap it in a Messenger
        serviceMessenger = new Messenger(new IncomingHandler(this));

        shutdownHelper = null;

        // The only packages that are allowed to communicate with this service.
        PackageManager pm = getPackageManager();
        for (String packageName : MigrationPackages.ALLOWED_PACKAGES) {
            try {
                ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
                if (info != null) {
                    allowedUids.add(info.uid);
                }
            } catch (PackageManager.NameNotFoundException e) {
                // package not found
            }
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling with interrupt stops a running zip, and writeZip also polls isCancelled
        // between chunks.
        if (migrationTask != null) {
            migrationTask.cancel(true);
        }

        if (shutdownHelper != null) {
            shutdownHelper.release();
        }
    }

    // Handle incoming messages from clients.
    public void handleRequest(Message msg) {
        // arg2 holds the caller UID written by IncomingHandler.sendMessageAtTime, which overwrites
        // any value the client set.
        if (!allowedUids.contains(msg.arg2)) {
            Logger.d("MigrationService", "Unauthorized access: UID=" + Integer.toString(msg.arg2));
            return;
        }

        // Only code 1 is handled; other codes from allowed callers are ignored without a reply.
        switch (msg.what) {
            case 1:
                clientMessenger = msg.replyTo;

                Logger.d("MigrationService", "Migration is disabled");
                // With no URI, the reply carries arg1 -1 to the messenger just stored.
                sendReply((Uri)null);
                break;
        }
    }

    @Override
    public void onServicesShutdown(boolean success) {
        if (success) {
            // The app's other process is stopped before its data is zipped, and any task already
            // running is cancelled so that only the newest one delivers a result.
            killMainProcess(this);

            if (migrationTask != null)
                migrationTask.cancel(true);

            migrationTask = new MigrationTask(this);
            migrationTask.execute();
        } else {
            // A failed shutdown reaches the client as a failure reply.
            Logger.d("MigrationService", "Services shutdown failed");
            sendReply((Uri)null);
        }
    }

    private static class IncomingHandler extends Handler {
        private final WeakReference<MigrationService> serviceRef;

        public IncomingHandler(MigrationService service) {
            serviceRef = new WeakReference<MigrationService>(service);
        }

        @Override
        public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
            // Override this method to set 'arg2' field to the UID of the package
            // that sent the message. This field is supposed to be used by the service
            // for authorization purposes.
            msg.arg2 = Binder.getCallingUid();
            // Queuing happens on the binder thread that received the remote call, where
            // getCallingUid still names the sender; handleMessage runs later on the looper thread,
            // where it would not.
            return super.sendMessageAtTime(msg, uptimeMillis);
        }

        @Override
        public void handleMessage(Message msg) {
            // The service is held weakly so that queued messages do not keep a destroyed service
            // alive; once the service is collected, they are dropped.
            MigrationService service = serviceRef.get();
            if (service != null) {
                service.handleRequest(msg);
            }
        }
    }

    /**
     * An inner class, so onPostExecute can call the service's notifyFileReady on the main thread;
     * a cancelled task skips onPostExecute, so cancellation sends no reply.
     */
    private class MigrationTask extends AsyncTask<Void, Void, File> {
        private final Context appContext;

        public MigrationTask(Context context) {
            appContext = context.getApplicationContext();
        }

        @Override
        protected File doInBackground(Void... params) {
            return runMigration(params);
        }

        @Override
        protected void onPostExecute(File result) {
            deliverResult(result);
        }

        protected File runMigration(Void... params) {
            return createZipFile(appContext);
        }

        protected void deliverResult(File resultFile) {
            notifyFileReady(resultFile);
        }

        /**
         * A file to archive; a null entryName means the entry name is derived from the path
         * relative to the data directory.
         */
        private class ZipSource {
            public final String path;
            public final String entryName;

            public ZipSource(String path, String entryName) {
                this.path = path;
                this.entryName = entryName;
            }

            public ZipSource(String path) {
                this.path = path;
                this.entryName = null;
            }
        }

        /**
         * Builds migration.zip in the cache directory, replacing any earlier one, and returns it,
         * or null when writing fails or the task was cancelled.
         */
        private File createZipFile(Context context) {
            File zipFile = new File(context.getCacheDir(), "migration.zip");
            File result = null;

            List<ZipSource> files = new ArrayList<>();

            String dbPath = context.getDatabasePath("boost.db").getAbsolutePath();
            String dataPath = context.getApplicationInfo().dataDir;

            // Add boost.db
            files.add(new ZipSource(dbPath));

            // Add files in filesDir except the excluded ones
            File filesDir = context.getFilesDir();
            String path = filesDir.getPath();
            // Exclusions are matched as exact absolute paths in the collectFiles filter.
            List<String> excluded = Arrays.asList(
                    path + "/gaClientId",
                    path + "/boost.properties");// it will be migrated as zip entry
            // This call is non-recursive, so the subdirectories below are gathered by the separate
            // calls that follow; only cobranding is walked recursively.
            collectFiles(files, path, false, excluded);

            // Add files in filesDir/pass_cache
            collectFiles(files, path + "/pass_cache", false, null);

            // Add files in filesDir/pass_icons
            collectFiles(files, path + "/pass_icons", false, null);

            // Add files in filesDir/cobranding
            collectFiles(files, path + "/cobranding", true, null);

            // Add all shared preferences except preinstall.discovery.xml
            excluded = Arrays.asList(dataPath + "/shared_prefs/preinstall.discovery.xml");
            collectFiles(files, dataPath + "/shared_prefs", false, excluded);

            // Add boost.properties under a .tmp entry name
            File oldPropsFile = new File(filesDir, "boost.properties");
            if (oldPropsFile.exists()) {
                // The explicit entry name places the file at files/boost.properties.tmp when
                // filesDir is named files, without the leading slash that derived names carry.
                files.add(new ZipSource(oldPropsFile.getAbsolutePath(), filesDir.getName() + "/boost.properties.tmp"));
            }

            try {
                // dataPath is the prefix: sources outside it are skipped, and derived names are
                // the rest of the path, so dataDir D and the file D/databases/boost.db give
                // /databases/boost.db.
                writeZip(files, zipFile, dataPath);
            } catch (IOException e) {
                // Delete the broken file
                zipFile.delete();
                Logger.d("MigrationService", "Create zip file exception: " + e.toString());
                return result;
            }

            // A cancelled write returns early from writeZip with a partial file, which stays on
            // disk but is not returned.
            if (!isCancelled()) {
                result = zipFile;
            }

            return result;
        }

        /**
         * Adds the files of one directory. Directories are skipped unless recursive is set, in
         * which case they are descended with the same exclusions. A missing directory yields null
         * from listFiles and adds nothing.
         */
        private void collectFiles(List<ZipSource> files, String path, final boolean recursive, final List<String> excluded) {
            File dir = new File(path);
            File[] dirFiles = dir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return (excluded == null || !excluded.contains(file.getAbsolutePath()))
                            && (recursive || !file.isDirectory());
                }
            });
            if (dirFiles != null) {
                for (File file : dirFiles) {
                    if (recursive && file.isDirectory()) {
                        collectFiles(files, file.getAbsolutePath(), recursive, excluded);
                    } else {
                        files.add(new ZipSource(file.getAbsolutePath(), null));
                    }
                }
            }
        }

        /**
         * Copies each source into its own entry through a 2048-byte buffer, skipping sources
         * outside the prefix or missing on disk. An IOException propagates after the streams are
         * closed, and createZipFile then deletes the file.
         */
        private void writeZip(List<ZipSource> files, File zipFile, String pathPrefix) throws IOException {
            // create byte buffer
            byte[] buffer = new byte[2048];

            FileOutputStream fos = new FileOutputStream(zipFile);
            ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fos));
            try {
                // Iterate over the list of files
                for (ZipSource zipSource : files) {

                    String filePath = zipSource.path;

                    // Check that the filePath starts with the path prefix provided by caller
                    if (!filePath.startsWith(pathPrefix)) {
                        continue;
                    }

                    File file = new File(filePath);

                    // Check that the file exists
                    if (!file.exists()) {
                        continue;
                    }

                    // Use entryName if it was set, and if not compute it from path
                    String entryName =
                            (zipSource.entryName != null) ? zipSource.entryName
                                    : filePath.substring(pathPrefix.length());

                    // Open file for reading
                    BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file), 2048);
                    try {
                        // Add entry to archive
                        zos.putNextEntry(new ZipEntry(entryName));
                        // Write bytes to archive
                        int read;
                        // Cancellation is checked after every chunk; returning here leaves the
                        // entry open, but both finally blocks still close the streams.
                        while ((read = bis.read(buffer, 0, 2048)) != -1) {
                            zos.write(buffer, 0, read);
                            if (isCancelled()) {
                                return;
                            }
                        }
                        zos.closeEntry();
                    } finally {
                        IoUtils.closeQuietly(bis);
                    }
                }
            } finally {
                IoUtils.closeQuietly(zos);
            }
        }
    }

    /**
     * A null file yields a null URI and so a failure reply; otherwise the URI uses the authority
     * packageName.fileprovider, and every allowed package gets read permission on it.
     */
    private void notifyFileReady(File resultFile) {
        Uri uri = null;
        if (resultFile != null) {
            Context context = getApplicationContext();
            String authority = context.getApplicationContext().getPackageName() + ".fileprovider";
            uri = FileProvider.getUriForFile(context, authority, resultFile);
            for (String migrationPackage : MigrationPackages.ALLOWED_PACKAGES) {
                context.grantUriPermission(migrationPackage, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
        sendReply(uri);
    }

    private void sendReply(Uri uri) {
        if (clientMessenger != null) {
            Message reply;
            if (uri != null) {
                // On success, arg1 is 0 and the URI is in obj.
                reply = Message.obtain(null, 1, 0, 0, uri);
            } else {
                // On failure, arg1 is -1 and there is no object.
                reply = Message.obtain(null, 1, -1, 0);
            }
            try {
                clientMessenger.send(reply);
            } catch (RemoteException e) {
                // A dead client is only logged, and the service keeps running.
                Logger.d("MigrationService", "Migration client has died");
            }
        }
    }

    private static void killMainProcess(Context context) {
        int pid = findMainProcessPid(context);
        if (pid != -1) {
            // Only the first matching other process is killed; if none is found, nothing is killed
            // and the migration still proceeds.
            android.os.Process.killProcess(pid);
        } else {
            Logger.d("MigrationService", "Can't get main process id");
        }
    }

    // Look for the running process of the current application which is not this very process.
    private static int findMainProcessPid(Context context) {
        // Any Throwable from the query leaves the list null, which gives -1.
        List<ActivityManager.RunningAppProcessInfo> appProcesses = null;
        try {
            appProcesses = ((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
        } catch (Throwable t) {
            // process list unavailable
        }

        if (appProcesses != null) {
            String mainProcessName = context.getPackageName();
            int myPid = android.os.Process.myPid();
            for(ActivityManager.RunningAppProcessInfo memInfo : appProcesses) {
                if (memInfo.pid != myPid) {
                    // Matches on the packages hosted in a process, not on its process name, and
                    // skips the calling process.
                    for (String processName : memInfo.pkgList) {
                        if (processName.equals(mainProcessName)) {
                            return memInfo.pid;
                        }
                    }
                }
            }
        }
        return  -1;
    }
}
