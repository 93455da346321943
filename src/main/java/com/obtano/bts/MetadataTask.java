/*
 * Gives the lookup tasks a common AsyncTask type plus two static helpers. readTrackInfo collects
 * the tags from an opened retriever, and release frees the retriever.
 */
package com.obtano.bts;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track-info lookups, so a screen keeps whichever one runs in one field and can
 * cancel it. The work runs in the background and the result reaches the callback on the main
 * thread; a cancelled task calls back nothing.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Artist, album and year of the source the retriever has opened, or null when it carries none
     * of them.
     */
    static TrackInfo readTrackInfo(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // A track with only some of the tags still yields a TrackInfo, with null for the missing
        // ones.
        if (artist == null && album == null && year == null)
            return null;
        return new TrackInfo(artist, album, year);
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // release is declared to throw IOException here, so the exception is printed instead
            // of reaching the task.
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
