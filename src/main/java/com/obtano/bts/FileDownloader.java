/*
 * Each start intent carries a source uri, a target path, a request timestamp and options.
 * onHandleIntent handles these intents in order on one worker thread. Meanwhile onStartCommand, on
 * the main thread, records cancel times in cancelTimes. The worker checks that map before it
 * starts, after each buffer read and once the copy ends. Every broadcast is built from one result
 * intent that carries the cache file name and the uri, so receivers can tell downloads apart. A
 * file left behind by a cancelled or failed download is deleted, and the connection is
 * disconnected on every path.
 */
package com.obtano.bts;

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
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH with an HTTP GET, one request at a time on the IntentService
 * worker thread, and reports DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR as local
 * broadcasts. An answer whose type is in UNACCEPTABLE_MIME_TYPES is refused. CANCEL is acted on in
 * onStartCommand, which runs on the main thread, so it reaches a download already running.
 */
public class FileDownloader extends IntentService {
    /**
     * These action names and extra keys form the intent contract with senders and receivers.
     * Renaming one breaks the matching on the other side.
     */
    private static final String ACTION_CANCEL = "com.obtano.bts.FileDownloader.action.CANCEL";
    private static final String BCAST_CANCELLED = "com.obtano.bts.FileDownloader.broadcast.CANCELLED";
    private static final String BCAST_DOWNLOADED = "com.obtano.bts.FileDownloader.broadcast.DOWNLOADED";
    private static final String BCAST_DOWNLOADING = "com.obtano.bts.FileDownloader.broadcast.DOWNLOADING";
    private static final String BCAST_ERROR = "com.obtano.bts.FileDownloader.broadcast.ERROR";
    private static final String BCAST_PROGRESS = "com.obtano.bts.FileDownloader.broadcast.PROGRESS";
    private static final String EXTRA_ACCEPT_HEADER = "com.obtano.bts.extra.ACCEPT_HEADER";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.obtano.bts.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_AUTOPLAY = "com.obtano.bts.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.obtano.bts.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_ERROR_MESSAGE = "com.obtano.bts.extra.ERROR_MESSAGE";
    private static final String EXTRA_FROM_URI = "com.obtano.bts.extra.FROM_URI";
    private static final String EXTRA_OVERWRITE = "com.obtano.bts.extra.OVERWRITE";
    private static final String EXTRA_PROGRESS_BYTES = "com.obtano.bts.extra.PROGRESS_BYTES";
    private static final String EXTRA_TIMESTAMP = "com.obtano.bts.extra.TIMESTAMP";
    private static final String EXTRA_TO_PATH = "com.obtano.bts.extra.TO_PATH";
    private static final String EXTRA_TOTAL_BYTES = "com.obtano.bts.extra.TOTAL_BYTES";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.obtano.bts.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * The time of the last CANCEL of each uri; it stops the downloads of that uri requested
     * before it. Written on the main thread, read on the worker thread.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel counts only for requests made no later than it. A request stamped 1000 is stopped
     * by a cancel stamped 1000 or 1200, but not by one stamped 900, so a request made after a
     * cancel still runs.
     */
    private boolean isCancelled(String uri, long requestTime) {
        Long cancelTime = cancelTimes.get(uri);
        return cancelTime != null && cancelTime >= requestTime;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL also arrives in this queue after onStartCommand has already recorded it, so
        // nothing is left to do for it here.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        String path = intent.getStringExtra(EXTRA_TO_PATH);
        // A missing timestamp reads as 0, so any cancel ever recorded for this uri with a
        // non-negative time stops the request.
        long requestTime = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(this);
        // Copies made with new Intent(result) carry DOWNLOADING and PROGRESS. The final CANCELLED,
        // DOWNLOADED or ERROR sets its action on result itself, once per request.
        Intent result = new Intent()
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_AUDIO_CACHE_FILENAME, intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME))
                .putExtra(EXTRA_FROM_URI, uri);
        if (isCancelled(uri, requestTime)) {
            broadcaster.sendBroadcast(result.setAction(BCAST_CANCELLED));
            return;
        }
        // DOWNLOADING is sent before the existing-file check, so a refused existing file yields
        // DOWNLOADING and then ERROR.
        broadcaster.sendBroadcast(new Intent(result).setAction(BCAST_DOWNLOADING).putExtra(EXTRA_TO_PATH, path));
        File file = new File(path);
        // written turns true only just before the output stream opens. Failures before that point
        // (an existing file, a bad status, a refused type) therefore delete nothing.
        boolean written = false;
        HttpURLConnection connection = null;
        try {
            // Without OVERWRITE, an existing file at path fails the request, and it ends in ERROR.
            if (file.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
                throw new IOException("File exists: " + path);
            }
            // openConnection does not connect yet. getResponseCode sends the GET, with the
            // optional Accept header already set.
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Only 200 passes. A 206 or a 304 also ends in ERROR, with the status code and message
            // as the text.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            // A type is compared without its parameters: "text/html; charset=utf-8" is text/html.
            String type = connection.getContentType();
            List<String> refused = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // The list is matched as given, so its entries must be lower-case bare types. An
            // answer type of "Text/HTML; charset=UTF-8" becomes "text/html" before the lookup.
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + type);
            }
            // getContentLength gives -1 when the length is unknown. Clamping turns that into 0,
            // and receivers then get TOTAL_BYTES 0.
            long total = Math.max(connection.getContentLength(), 0);
            // PROGRESS goes out at most once a percent, and at least every 64 KiB.
            long step = Math.max(total / 100, 65536);
            long done = 0, reported = 0;
            written = true;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // The loop ends when read returns -1 at the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Checked before each write, so a cancel during the copy stops within one 8
                    // KiB buffer. The file is then deleted below.
                    if (isCancelled(uri, requestTime)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // reported holds the byte count of the last PROGRESS. A new report needs step
                    // more bytes since then, not a multiple of step.
                    if (done - reported >= step) {
                        reported = done;
                        broadcaster.sendBroadcast(new Intent(result).setAction(BCAST_PROGRESS)
                                .putExtra(EXTRA_PROGRESS_BYTES, done)
                                .putExtra(EXTRA_TOTAL_BYTES, total)
                                .putExtra(EXTRA_TO_PATH, path));
                    }
                }
            }
            // A second check after the streams close catches both a break from the loop and a
            // cancel that came after the last read. The partial file is removed before CANCELLED
            // is sent.
            if (isCancelled(uri, requestTime)) {
                file.delete();
                broadcaster.sendBroadcast(result.setAction(BCAST_CANCELLED));
                return;
            }
            result.setAction(BCAST_DOWNLOADED)
                    .putExtra(EXTRA_TO_PATH, path)
                    .putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            // The autoplay PendingIntent is forwarded only when the request carried one. AUTOPLAY
            // itself is always sent, false by default.
            PendingIntent autoplayCommand = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            if (autoplayCommand != null) {
                result.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayCommand);
            }
            broadcaster.sendBroadcast(result);
        } catch (IOException e) {
            // Only a file this download wrote is removed; a part of a file is no use.
            if (written) {
                file.delete();
            }
            // The exception text becomes ERROR_MESSAGE, so messages thrown above, such as "HTTP
            // 404 Not Found", reach receivers.
            broadcaster.sendBroadcast(result.setAction(BCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, e.getMessage()));
        } finally {
            // Runs on every path, including the cancel return inside the try.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A CANCEL without its own TIMESTAMP is stamped with the current time, so it stops
            // every request for that uri stamped up to now. A later CANCEL for the same uri
            // replaces the earlier time.
            cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        // CANCEL is still passed to super, so it is queued too and the service stops only after
        // it, but onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
