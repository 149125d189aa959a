/*
 * Downloads one URL to a file per request intent on the IntentService worker thread and reports
 * each stage as a local broadcast named after it. A cancel intent is handled early in
 * onStartCommand, which records a cancel time in cancelTimes. onHandleIntent checks that map
 * through isCancelled before it connects and after every chunk it reads. newBroadcast copies the
 * request's extras into each broadcast so receivers can tell which request it concerns. The
 * connection is always disconnected, and a file that was not fully written is deleted.
 */
package com.briradex.songs.amardig;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * IntentService that downloads FROM_URI to TO_PATH, one intent at a time on its worker thread,
 * and broadcasts DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR. Every broadcast
 * carries the request's extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, the autoplay ones, ...).
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.briradex.songs.amardig.FileDownloader.action.CANCEL";
    private static final String BROADCAST_ = "com.briradex.songs.amardig.FileDownloader.broadcast.";
    private static final String EXTRA_ = "com.briradex.songs.amardig.extra.";

    /**
     * Address to the time of its latest CANCEL. A download whose request is no later than that is
     * cancelled, whether it is still queued or already running. Written on the main thread in
     * onStartCommand, read on the worker thread.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a download that is
     * queued or running. The cancel intent is still queued, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_ + "FROM_URI");
            if (fromUri != null) {
                // A cancel without TIMESTAMP takes the current time, so it stops every request for
                // that address made up to now.
                cancelTimes.put(fromUri,
                    intent.getLongExtra(EXTRA_ + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // Passing the cancel on to the superclass queues it like any other intent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            // Cancelling is done in onStartCommand()
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_ + "FROM_URI");
        String toPath  = intent.getStringExtra(EXTRA_ + "TO_PATH");
        // Returns before the try, so no broadcast is sent and no file is deleted for a malformed
        // request.
        if (fromUri == null || toPath == null) {
            return;
        }
        HttpURLConnection connection = null;
        // Set only after the streams close without an exception; the finally block relies on it to
        // decide whether the file stays.
        boolean downloaded = false;
        try {
            // A download cancelled while it waited in the queue never starts.
            if (isCancelled(intent, fromUri)) {
                broadcast(intent, "CANCELLED");
                return;
            }
            broadcast(intent, "DOWNLOADING");
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String acceptHeader = intent.getStringExtra(EXTRA_ + "ACCEPT_HEADER");
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // Sends the request and waits for the status line; IO failures here fall through to
            // the IOException handler.
            int responseCode = connection.getResponseCode();
            // Any status other than 200 is reported as ERROR with the server's code and message,
            // and nothing is written.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, getString(R.string.download_server_error,
                    responseCode, connection.getResponseMessage()));
                return;
            }
            // "text/html; charset=utf-8" is of the type "text/html".
            String mimeType = connection.getContentType();
            if (mimeType != null) {
                mimeType = mimeType.split(";")[0].trim();
                ArrayList<String> unacceptable =
                    intent.getStringArrayListExtra(EXTRA_ + "UNACCEPTABLE_MIME_TYPES");
                if (unacceptable != null && unacceptable.contains(mimeType)) {
                    broadcastError(intent, getString(R.string.unacceptable_mime_type, mimeType));
                    return;
                }
            }
            // Stays -1 when the server sends no length, so PROGRESS receivers may get a
            // TOTAL_BYTES of -1.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            long lastProgressTime = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(toPath);
            try {
                byte[] buffer = new byte[8192];
                // Reads until end of stream (-1); a zero-length read writes nothing.
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                    // Returning here closes both streams in the inner finally, and the outer
                    // finally then deletes the partial file.
                    if (isCancelled(intent, fromUri)) {
                        broadcast(intent, "CANCELLED");
                        return;
                    }
                    out.write(buffer, 0, n);
                    progressBytes += n;
                    // At most four progress reports a second, the first one at once.
                    long now = System.currentTimeMillis();
                    // lastProgressTime starts at 0, so the first chunk reports at once; chunks
                    // arriving at 100, 200 and 300 ms after it give one more report, at 300.
                    if (now - lastProgressTime >= 250) {
                        lastProgressTime = now;
                        Intent progressIntent = newBroadcast(intent, "PROGRESS");
                        progressIntent.putExtra(EXTRA_ + "PROGRESS_BYTES", progressBytes);
                        progressIntent.putExtra(EXTRA_ + "TOTAL_BYTES", totalBytes);
                        broadcastManager.sendBroadcast(progressIntent);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            downloaded = true;
            broadcast(intent, "DOWNLOADED");
        } catch (IOException e) {
            // The exception's text becomes ERROR_MESSAGE; any partial file is removed in the
            // finally block below.
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // A cancelled or failed download leaves no file behind.
            if (!downloaded) {
                // Also runs after the early returns for cancel, bad status or MIME type, where the
                // file may not exist.
                new File(toPath).delete();
            }
        }
    }

    // isCancelled(intent, fromUri)
    //     Return true if a CANCEL for fromUri came at or after the time of this request.
    private boolean isCancelled(Intent intent, String fromUri) {
        Long cancelTime = cancelTimes.get(fromUri);
        // A request stamped 1000 is cancelled by a cancel stamped 1500, but a later request
        // stamped 2000 for the same address is not; a request without TIMESTAMP counts as 0, so
        // any recorded cancel stops it.
        return cancelTime != null && cancelTime >= intent.getLongExtra(EXTRA_ + "TIMESTAMP", 0);
    }

    // newBroadcast(request, name)
    //     A broadcast of the given name carrying all the extras of the request.
    private Intent newBroadcast(Intent request, String name) {
        Intent intent = new Intent(BROADCAST_ + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every request extra, so the error and progress extras are added alongside the
        // original ones.
        intent.putExtras(request);
        return intent;
    }

    private void broadcast(Intent request, String name) {
        broadcastManager.sendBroadcast(newBroadcast(request, name));
    }

    private void broadcastError(Intent request, String errorMessage) {
        Intent intent = newBroadcast(request, "ERROR");
        intent.putExtra(EXTRA_ + "ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }
}
