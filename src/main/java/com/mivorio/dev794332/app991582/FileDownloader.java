/*
 * Downloads one URI at a time to a file or directory on the IntentService worker thread, and
 * reports each stage as a local broadcast that carries the request's extras. Cancel requests skip
 * the queue: onStartCommand handles them on the main thread. It sets volatile flags that the
 * worker reads through ProgressListener, whose onProgress hands the flag back to DownloadWorker.
 * The running download's URI and timestamp are kept in fields so that a cancel can be matched
 * against them. A wifi lock is held while a download runs.
 */
package com.mivorio.dev794332.app991582;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Set on the main thread by a matching cancel or by onDestroy, and read on the worker thread
     * after the download call returns, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * URI and timestamp of the download in progress, written by onHandleIntent and compared by
     * onStartCommand against incoming cancel requests.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Listener of the current download, replaced for each request, so that the main thread can
     * flag that download as cancelled.
     */
    volatile ProgressListener progressListener;

    /**
     * Per-download callback that holds the URI and a copy of the request intent, so every progress
     * broadcast carries that request's extras.
     */
    private final class ProgressListener implements DownloadWorker.ProgressCallback {
        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;
        volatile boolean cancelled;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        final public int getUpdateInterval() {
            // The interval is 5% of the total size, but at least 2 MiB: 100 MiB gives 5 MiB, 10
            // MiB gives 2 MiB, and an unset total of 0 also gives 2 MiB.
            final int min = 2 * 1024 * 1024;
            return Math.max((int)(0.05 * totalBytes), min);
        }

        @Override
        final public void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        final public boolean onProgress(long progressBytes) {
            if (!cancelled) {
                FileDownloader.this.broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }

            // Returning true reports to DownloadWorker that cancellation was requested; once the
            // flag is set, no more progress is broadcast.
            return cancelled;
        }
    }

    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained before any intent is handled; every broadcast method sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the running download, so a download still running on the
        // worker thread sees the cancellation through its listener.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker thread is still busy with a download.
        if (intent != null) {
            String iAction = intent.getAction();
            if (iAction != null && iAction.equals("com.mivorio.dev794332.app991582.FileDownloader.action.CANCEL")) {
                // A null URI here cancels whatever is running, whereas an empty string never
                // matches.
                String iFromUri = intent.getStringExtra("com.mivorio.dev794332.app991582.extra.FROM_URI");
                long iTimestamp = intent.getLongExtra("com.mivorio.dev794332.app991582.extra.TIMESTAMP", 0);
                // A zero timestamp on either side always passes; otherwise the cancel must be no
                // older than the download, e.g. download 500 and cancel 400 gives false, while
                // cancel 500 gives true.
                boolean cancel = iTimestamp == 0 || timestamp == 0 || iTimestamp >= timestamp;

                // A cancel request without a URI always cancels; otherwise it must match the current URI and not predate it.
                if (iFromUri == null || (iFromUri.length() > 0 && iFromUri.equals(fromUri) && cancel)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }

                    // Reports the running download's URI, not the one in the request, together
                    // with the cancel request's extras; with nothing running, that URI may be
                    // null.
                    broadcastCancelled(fromUri, intent);

                    // Without a start id, stopSelf stops the service even if more requests are
                    // queued.
                    stopSelf();
                }
            }
        }

        // The superclass queues the intent for onHandleIntent on the worker thread and returns its
        // start mode.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request was handled in onStartCommand; it is queued only so that the service
        // stops once idle, and is no download request.
        if ("com.mivorio.dev794332.app991582.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Set before the download starts so that a cancel arriving meanwhile can be matched; a
        // request without a timestamp stores 0, which any cancel for this URI matches.
        fromUri = intent.getStringExtra("com.mivorio.dev794332.app991582.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev794332.app991582.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev794332.app991582.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev794332.app991582.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev794332.app991582.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is the default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev794332.app991582.extra.OVERWRITE", true);

        if (fromUri != null && toPath != null) {
            File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // The cancelled check comes first, so a download cancelled part-way reports CANCELLED
            // even if a file was returned; a null file means an error was already broadcast.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (downloadedFile != null) {
                broadcastDownloaded(fromUri, downloadedFile.getAbsolutePath(), intent);
            }
        } else {
            // Reached when the URI or target path extra is missing; fromUri may then be null in
            // the broadcast.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    /**
     * Returns the target file after a download, or when the file already exists and overwrite is
     * false. It returns null after an IOException, which it reports as an error itself; the
     * IllegalArgumentException for an unnamed file is not caught here.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        File result = null;
        if (fromUri != null && toPath != null) {
            File toFile = new File(toPath);
            if (toFile.isDirectory()) {
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }

                toFile = new File(toFile, filename);
            }

            if (overwrite || !toFile.exists()) {
                // "wifi" is the wifi service name, and WIFI_MODE_FULL keeps the wifi radio active
                // during the download.
                WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService("wifi")).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

                try {
                    if (wifiLock != null) {
                        // Not reference counted, so the single release in finally frees the lock
                        // however many times it was acquired.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            // The download continues without the lock.
                            e.printStackTrace();
                        }
                    }

                    broadcastDownloading(fromUri, toFile.getAbsolutePath(), originalIntent);

                    // Stored in the field before downloading so that onStartCommand and onDestroy
                    // can flag this download; the copied intent keeps the listener's extras apart
                    // from the request intent.
                    progressListener = new ProgressListener(fromUri, new Intent(originalIntent));
                    DownloadWorker.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);

                    // Only reached when DownloadWorker.download returns without throwing.
                    result = toFile;
                } catch (IOException ex) {
                    ex.printStackTrace();
                    broadcastError(fromUri, ex.getMessage(), originalIntent);
                } finally {
                    // isHeld covers the case where acquire failed and nothing is held.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            } else {
                // The existing file is kept without downloading; no DOWNLOADING or progress
                // broadcast is sent, but onHandleIntent still reports it as downloaded.
                result = toFile;
            }
        }

        return result;
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev794332.app991582.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory("android.intent.category.DEFAULT");

        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }

        // Extras are copied first, so these values replace any from the request; TO_PATH becomes
        // the resolved file path, including a guessed name.
        intent.putExtra("com.mivorio.dev794332.app991582.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev794332.app991582.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastProgress(String fromUri, long bytes, long totalBytes, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev794332.app991582.FileDownloader.broadcast.PROGRESS");
        intent.addCategory("android.intent.category.DEFAULT");

        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }

        intent.putExtra("com.mivorio.dev794332.app991582.extra.FROM_URI", fromUri);
        // Bytes received so far and the expected total, as last passed to setTotalBytes.
        intent.putExtra("com.mivorio.dev794332.app991582.extra.PROGRESS_BYTES", bytes);
        intent.putExtra("com.mivorio.dev794332.app991582.extra.TOTAL_BYTES", totalBytes);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev794332.app991582.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");

        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }

        intent.putExtra("com.mivorio.dev794332.app991582.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev794332.app991582.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev794332.app991582.FileDownloader.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");

        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }

        intent.putExtra("com.mivorio.dev794332.app991582.extra.FROM_URI", fromUri);
        // The message can be null, for example from an IOException created without one.
        intent.putExtra("com.mivorio.dev794332.app991582.extra.ERROR_MESSAGE", errorMessage);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev794332.app991582.FileDownloader.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");

        if (originalIntent != null) {
            // A cancel request may carry no extras at all, which putExtras(Intent) skips.
            intent.putExtras(originalIntent);
        }

        // Only FROM_URI is overridden; every other extra of the original intent, including its
        // timestamp, passes through.
        intent.putExtra("com.mivorio.dev794332.app991582.extra.FROM_URI", fromUri);

        broadcastManager.sendBroadcast(intent);
    }
}
