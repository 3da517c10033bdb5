/*
 * Downloads a file named by a queued intent to a path or directory, and reports start, progress,
 * completion, error and cancellation as local broadcasts that repeat the request's extras.
 * onHandleIntent reads the extras and calls downloadFile, which holds a Wi-Fi lock while
 * HttpHelper writes the response into the file through a ProgressReporter. onStartCommand runs on
 * the main thread and matches cancel intents against the fromUri and timestamp of the request
 * being handled, which are shared through volatile fields. A match sets the cancel flags on the
 * service and on the current reporter, and reportProgress hands the reporter's flag back to
 * HttpHelper.
 */
package com.britero.SaludosyBendiciones;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Set to true only by a matching cancel or by onDestroy and never cleared, so once it is set
     * every request handled afterwards ends with a CANCELLED broadcast instead of DOWNLOADED.
     */
    private volatile boolean cancelled;
    /**
     * The fields above and below are written on the worker thread and read by onStartCommand on
     * the main thread.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Replaced for each download, so a cancel reaches only the transfer that is running.
     */
    ProgressReporter currentTask;

    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file after a download, or when an existing file is kept; returns null on
     * null arguments or after an IOException, once ERROR has been broadcast. The
     * IllegalArgumentException for an unknown filename is not caught here.
     */
    private File downloadFile(final String fromUri, String toPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, boolean overwriteFile, Intent originalIntent) {
        if (fromUri == null || toPath == null)
            return null;

        File toFile = new File(toPath);
        // For example, a toPath of "/sdcard/dl" and a URI ending in "/song.mp3" would give
        // "/sdcard/dl/song.mp3".
        if (toFile.isDirectory()) {
            // When we don't know the destination filename.
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null)
                throw new IllegalArgumentException(this.getString(R.string.unable_to_determine_filename));

            toFile = new File(toFile, filename);
        }

        // Skip the download step if the file already exists.
        if (!overwriteFile && toFile.exists())
            return toFile;

        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // Without reference counting, the single release in finally frees the lock however
                // often it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            String toPathToReport = toFile.getAbsolutePath();

            // DOWNLOADING is sent before the connection opens, so listeners hear about the request
            // even if it then fails.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.britero.SaludosyBendiciones.FileDownloader.broadcast.DOWNLOADING");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null)
                broadcastIntent.putExtras(originalIntent.getExtras());
            broadcastIntent.putExtra("com.britero.SaludosyBendiciones.extra.FROM_URI", fromUri);
            broadcastIntent.putExtra("com.britero.SaludosyBendiciones.extra.TO_PATH", toPathToReport);
            this.broadcastManager.sendBroadcast(broadcastIntent);

            // The reporter gets its own copy of the intent for the extras in its PROGRESS
            // broadcasts.
            currentTask = new ProgressReporter(fromUri, new Intent(originalIntent));
            ProgressReporter progressReporter = currentTask;
            if (fromUri == null)
                throw new IllegalArgumentException("spec cannot be null");
            HttpURLConnection connection = HttpHelper.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            // A null connection skips the transfer, yet toFile is still returned and so gets
            // reported as DOWNLOADED.
            if (connection != null) {
                // FileNotFoundException is an IOException, so this ends in the catch below and an
                // ERROR broadcast.
                if (unacceptableMimeTypes != null && HttpHelper.hasUnacceptableContentType(connection, unacceptableMimeTypes))
                    throw new FileNotFoundException("Unacceptable content-type.");
                HttpHelper.downloadToFile(connection, toFile, progressReporter);
            }
            return toFile;
        } catch (IOException e) {
            e.printStackTrace();
            this.broadcastError(fromUri, e.getMessage(), originalIntent);
        } finally {
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }
        return null;
    }

    private void broadcastCancelled(String downloadId, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.britero.SaludosyBendiciones.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
        // The URI doubles as the download id that cancel requests name.
        intent.putExtra("com.britero.SaludosyBendiciones.extra.FROM_URI", downloadId);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.britero.SaludosyBendiciones.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.britero.SaludosyBendiciones.extra.FROM_URI", fromUri);
        intent.putExtra("com.britero.SaludosyBendiciones.extra.ERROR_MESSAGE", errorMessage);
        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Both flags are set so that a transfer still running stops at its next progress report.
        this.cancelled = true;
        if (currentTask != null)
            currentTask.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request was already handled in onStartCommand.
        if ("com.britero.SaludosyBendiciones.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        this.fromUri = intent.getStringExtra("com.britero.SaludosyBendiciones.extra.FROM_URI");
        // A timestamp of 0 means none was given, and then any cancel for this URI matches.
        this.timestamp = intent.getLongExtra("com.britero.SaludosyBendiciones.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.britero.SaludosyBendiciones.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.britero.SaludosyBendiciones.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.britero.SaludosyBendiciones.extra.UNACCEPTABLE_MIME_TYPES");
        // Existing files are overwritten unless the caller passes false.
        boolean overwriteFile = intent.getBooleanExtra("com.britero.SaludosyBendiciones.extra.OVERWRITE", true);

        if (this.fromUri == null || toPath == null) {
            this.broadcastError(this.fromUri, this.getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File toFile = this.downloadFile(this.fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwriteFile, intent);

        // Cancellation wins over the result, even when the file was fully written.
        if (this.cancelled) {
            this.broadcastCancelled(this.fromUri, intent);
            return;
        }

        if (toFile != null) {
            String toPathToReport = toFile.getAbsolutePath();

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.britero.SaludosyBendiciones.FileDownloader.broadcast.DOWNLOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null)
                broadcastIntent.putExtras(intent.getExtras());
            broadcastIntent.putExtra("com.britero.SaludosyBendiciones.extra.FROM_URI", this.fromUri);
            broadcastIntent.putExtra("com.britero.SaludosyBendiciones.extra.TO_PATH", toPathToReport);
            this.broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.britero.SaludosyBendiciones.FileDownloader.action.CANCEL")) {
                String filterDownloadId = intent.getStringExtra("com.britero.SaludosyBendiciones.extra.FROM_URI");
                long filterTimestamp = intent.getLongExtra("com.britero.SaludosyBendiciones.extra.TIMESTAMP", 0);
                // For example, with a current timestamp of 90, a cancel stamped 100 matches, but
                // one stamped 80 does not, so a cancel sent for an earlier request of the same URI
                // leaves a newer one running.
                boolean timestampMatches = (filterTimestamp == 0 || this.timestamp == 0 || filterTimestamp >= this.timestamp);
                // A null id cancels whatever is running, while an empty id never matches.
                if (filterDownloadId == null || (filterDownloadId.length() > 0 && filterDownloadId.equals(this.fromUri) && timestampMatches)) {
                    this.cancelled = true;
                    if (currentTask != null)
                        currentTask.cancelled = true;
                    this.broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }
        // Cancel intents are also passed on and queued, so the service still stops once its queue
        // is done; onHandleIntent skips them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Created per download; it forwards progress as broadcasts and carries the cancel flag back to
     * the download loop.
     */
    final class ProgressReporter implements HttpHelper.ProgressListener {

        volatile boolean cancelled;
        private Intent originalIntent;
        private long totalBytes;
        private String fromUri;

        ProgressReporter(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        /**
         * For example, 100 MB total gives 5 MB, and 10 MB total gives 0.5 MB, which rises to the 2
         * MB floor; before setTotalBytes is called the total is 0, so the result is 2 MB.
         */
        @Override
        public final int getBufferSize() {
            // 5% of the total size, but not less than 2MB.
            return Math.max((int)(this.totalBytes * 0.05), 2  * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean reportProgress(long progressBytes) {
            // Once cancelled, no further PROGRESS broadcasts go out.
            if (!this.cancelled) {
                Intent intent = new Intent();
                intent.setAction("com.britero.SaludosyBendiciones.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (this.originalIntent != null)
                    intent.putExtras(this.originalIntent.getExtras());
                intent.putExtra("com.britero.SaludosyBendiciones.extra.FROM_URI", this.fromUri);
                intent.putExtra("com.britero.SaludosyBendiciones.extra.PROGRESS_BYTES", progressBytes);
                intent.putExtra("com.britero.SaludosyBendiciones.extra.TOTAL_BYTES", this.totalBytes);
                broadcastManager.sendBroadcast(intent);
            }
            // Returns true when the transfer should stop.
            return this.cancelled;
        }
    }
}
