/*
 * Downloads one uri per request on the IntentService worker thread, in order. It checks the status
 * code and content type, streams the body into a temporary file, and moves that file into place.
 * Every step is reported through LocalBroadcastManager, and all broadcasts are built by broadcast
 * so they carry the request's identifying extras. The volatile cancelled flag, set by onDestroy,
 * ends the copy loop early.
 */
package com.quavebex.padang;

import android.app.IntentService;
import android.app.PendingIntent;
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
import java.util.Locale;

/**
 * Downloads FROM_URI into TO_PATH, one request at a time, and reports through local broadcasts
 * that AudioCacheService.FileDownloaderReceiver reads. Each broadcast carries FROM_URI, TO_PATH and
 * AUDIO_CACHE_FILENAME. The file is written beside TO_PATH and moved there once complete, so a
 * failed or cancelled download leaves no file behind.
 */
public class FileDownloader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.quavebex.padang.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.quavebex.padang.extra.";
    // PROGRESS is sent at most this often, and once more when the download is complete
    private static final long PROGRESS_INTERVAL_MS = 500;

    /**
     * Set in onCreate, which runs before any onHandleIntent call.
     */
    private LocalBroadcastManager broadcaster;
    // Set when the service is stopped; the download in progress ends as CANCELLED.
    private volatile boolean cancelled;

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null) return;
        String uri = request.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        // TO_PATH is required; a missing extra makes new File throw NullPointerException.
        File file = new File(request.getStringExtra(EXTRA_PREFIX + "TO_PATH"));

        // An existing file without OVERWRITE is reported as DOWNLOADED at once, with no
        // DOWNLOADING or PROGRESS broadcast and no network use.
        if (!request.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE", false) && file.exists()) {
            sendDownloaded(request);
            return;
        }
        send(broadcast("DOWNLOADING", request));

        // The temporary file lives beside the target so that renameTo can move it within the same
        // folder.
        File part = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = request.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 is an error. For example, 304 / 100 is 3 and 404 / 100
            // is 4, and getResponseCode's -1 gives 0. The finally block still runs after the
            // return.
            if (code / 100 != 2) {
                sendError(request, "HTTP " + code);
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, lowercased and without parameters. "Audio/MPEG;
            // charset=x" becomes "audio/mpeg", so the list entries must be lowercase with no
            // parameters.
            if (contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                sendError(request, contentType);
                return;
            }

            // An unknown length comes back as -1 and is sent as 0 total bytes.
            long total = Math.max(connection.getContentLength(), 0);
            long progress = 0;
            // Starting at 0 makes the first chunk always send PROGRESS.
            long lastProgressTime = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer)) >= 0) {
                    // Checked only after a read returns, so a read that blocks delays cancellation
                    // until data or the end of the stream arrives. The chunk just read is not
                    // written.
                    if (cancelled) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    progress += n;
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MS) {
                        lastProgressTime = now;
                        sendProgress(request, progress, total);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // Cancellation sends CANCELLED, and the finally block deletes the partial file.
            if (cancelled) {
                send(broadcast("CANCELLED", request));
                return;
            }
            // This final PROGRESS is sent regardless of the interval, so receivers see the full
            // byte count before DOWNLOADED.
            sendProgress(request, progress, total);
            if (!part.renameTo(file)) {
                throw new IOException("unable to move " + part + " to " + file);
            }
            sendDownloaded(request);
        } catch (IOException e) {
            // Some IOExceptions have no message, so the exception's own text is used then.
            sendError(request, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            // Runs after every outcome. Once the rename has succeeded, part no longer exists and
            // this does nothing; otherwise it removes the partial file.
            part.delete();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent broadcast(String name, Intent request) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Missing request extras are copied as null, so receivers must tolerate null values.
        for (String extra : new String[] { "FROM_URI", "TO_PATH", "AUDIO_CACHE_FILENAME" }) {
            intent.putExtra(EXTRA_PREFIX + extra, request.getStringExtra(EXTRA_PREFIX + extra));
        }
        return intent;
    }

    private void send(Intent intent) {
        broadcaster.sendBroadcast(intent);
    }

    private void sendDownloaded(Intent request) {
        PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT");
        send(broadcast("DOWNLOADED", request)
                .putExtra(EXTRA_PREFIX + "AUTOPLAY", request.getBooleanExtra(EXTRA_PREFIX + "AUTOPLAY", false))
                .putExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT", autoplayIntent));
    }

    private void sendProgress(Intent request, long progress, long total) {
        send(broadcast("PROGRESS", request)
                .putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", progress)
                .putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total));
    }

    private void sendError(Intent request, String reason) {
        String uri = request.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        // The user-facing message is built from the unable_to_download string resource, filled
        // with the uri and the reason.
        send(broadcast("ERROR", request)
                .putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.unable_to_download, uri, reason)));
    }
}
