/*
 * Handles one load request per intent, in turn, on the IntentService worker thread. The only
 * answer is a local broadcast, so callers need a LocalBroadcastManager receiver for the LOADED,
 * FILE_NOT_FOUND and ERROR actions.
 */
package com.obtano.bts;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map of FILENAME from the app's files folder on the IntentService worker thread
 * and registers it with AudioCacheService.registerCache before it broadcasts LOADED; a missing
 * file is FILE_NOT_FOUND, an unreadable one ERROR. Every broadcast echoes FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BCAST_ERROR = "com.obtano.bts.AudioCacheLoader.broadcast.ERROR";
    private static final String BCAST_FILE_NOT_FOUND = "com.obtano.bts.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BCAST_LOADED = "com.obtano.bts.AudioCacheLoader.broadcast.LOADED";
    private static final String EXTRA_FILENAME = "com.obtano.bts.extra.FILENAME";
    /**
     * MERGE_AND_DELETE is only copied from the request to the answer here; what it does is up to
     * the receiver.
     */
    private static final String EXTRA_MERGE_AND_DELETE = "com.obtano.bts.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The answer gets both extras before the load and its action afterwards, so every outcome
        // carries the same filename, and the flag defaults to false when absent.
        Intent result = new Intent()
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FILENAME, filename)
                .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        try {
            // registerCache runs only after read returns a whole map, so a failed read registers
            // nothing.
            AudioCacheService.registerCache(filename, AudioCacheMap.read(getFileStreamPath(filename)));
            result.setAction(BCAST_LOADED);
        } catch (FileNotFoundException e) {
            result.setAction(BCAST_FILE_NOT_FOUND);
        } catch (IOException | JSONException e) {
            result.setAction(BCAST_ERROR);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
