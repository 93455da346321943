/*
 * Runs one metadata lookup on a background thread and hands the result, which may be null, to the
 * callback on the main thread.
 */
package com.obtano.bts;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track given by its path, "file://" uri or http(s) URL.
 */
public class FileInfoTask extends MetadataTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public FileInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        // Only the first argument is used.
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://"))
                retriever.setDataSource(uri, new HashMap<String, String>());
            else
                retriever.setDataSource(uri.startsWith("file://") ? uri.substring(7) : uri);
            return readTrackInfo(retriever);
        } catch (RuntimeException e) {
            // Missing file, no answer or a format the retriever does not know
            return null;
        } finally {
            // Runs on every path, including the null return.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
