/*
 * Runs the same way as AudioCacheSaver: it takes the foreground on each request and does the work
 * on one worker thread, in order. Instead of saving a whole cache, it changes one entry in a
 * stored cache and writes the cache back. Intents with any other action are dropped without an
 * answer.
 */
package com.obtano.bts;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in another cache file than the current one (SET_DOWNLOADED with
 * AUDIO_CACHE_FILENAME, KEY and PATH): the file's map, the registered one or else the one read
 * from the file, marks KEY as downloaded to PATH and is written back. Broadcasts SAVED with KEY
 * and PATH, CANCELLED with KEY when that cache exists neither registered nor as a file, or ERROR
 * with KEY. Like AudioCacheSaver, it runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.obtano.bts.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BCAST_CANCELLED = "com.obtano.bts.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String BCAST_ERROR = "com.obtano.bts.AudioCacheUpdater.broadcast.ERROR";
    private static final String BCAST_SAVED = "com.obtano.bts.AudioCacheUpdater.broadcast.SAVED";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.obtano.bts.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.obtano.bts.extra.KEY";
    private static final String EXTRA_PATH = "com.obtano.bts.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        // The file is resolved before the try, so reading and writing use the same file in the
        // app's files folder.
        File file = getFileStreamPath(filename);
        // AUTOPLAY is not echoed: AudioCacheService has already sent the autoplay command of a
        // track its current map holds, and the track must not play twice.
        Intent result = new Intent()
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_KEY, key);
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                // Falls back to the file when the cache is not registered; a missing file ends in
                // the FileNotFoundException branch below.
                map = AudioCacheMap.read(file);
            }
            // Only the last name segment of PATH is kept, so "/x/y/a.mp3" gives "a.mp3". All three
            // setters run before the single write, so the file receives them together.
            map.setFilename(key, new File(path).getName());
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.write(file);
            // PATH is added only on success; CANCELLED and ERROR carry KEY alone.
            result.setAction(BCAST_SAVED).putExtra(EXTRA_PATH, path);
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so its catch must come first. A
            // missing file means there is no cache, hence CANCELLED.
            result.setAction(BCAST_CANCELLED);
        } catch (IOException | JSONException e) {
            result.setAction(BCAST_ERROR);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    @Override
    public void onDestroy() {
        // Runs after IntentService has handled every queued intent; true removes the shared cache
        // notification.
        stopForeground(true);
        super.onDestroy();
    }
}
