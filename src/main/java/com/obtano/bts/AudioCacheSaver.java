/*
 * Saves one cache to disk for each start request. The request first takes the foreground on the
 * main thread. IntentService then queues the intent, and onHandleIntent runs on its single worker
 * thread, one intent at a time in arrival order. The outcome goes out as a local broadcast whose
 * action says saved, cancelled or failed, with the filename saying which cache. When the queue is
 * empty IntentService stops itself, and onDestroy then removes the notification.
 */
package com.obtano.bts;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService.getCache holds for FILENAME to that file in the app's
 * files folder, on the IntentService worker thread, and broadcasts SAVED, CANCELLED when there is
 * no such map, or ERROR, each with FILENAME. It is started with startForegroundService, so it goes
 * into the foreground at once and leaves it when its work is done.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * These are the outcome actions; exactly one of them is sent for each handled intent.
     */
    private static final String BCAST_CANCELLED = "com.obtano.bts.AudioCacheSaver.broadcast.CANCELLED";
    private static final String BCAST_ERROR = "com.obtano.bts.AudioCacheSaver.broadcast.ERROR";
    private static final String BCAST_SAVED = "com.obtano.bts.AudioCacheSaver.broadcast.SAVED";
    private static final String EXTRA_FILENAME = "com.obtano.bts.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts a service that writes a cache file into the foreground with a small notification on
     * the cache's channel "audio_cache", which is made if it is missing.
     */
    static void startForeground(Service service) {
        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // NotificationChannel exists only from Android O, and NotificationCompat ignores the
        // channel id below that. The lookup keeps an existing channel, with any settings the user
        // changed, from being made again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel("audio_cache") == null) {
            nm.createNotificationChannel(new NotificationChannel("audio_cache",
                    service.getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.status_saving_cache))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setShowWhen(false)
                .build();
        // AudioCacheUpdater calls this too, so both services post under the same notification id
        // and channel.
        service.startForeground(R.id.audio_cache_save_notification, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs here rather than in onHandleIntent because the worker may still be busy with
        // an earlier intent, and a service started with startForegroundService must reach the
        // foreground quickly.
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // CATEGORY_DEFAULT is added, so a receiver's filter must list it too, because
        // LocalBroadcastManager needs every category of the intent to be in the filter.
        Intent result = new Intent()
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FILENAME, filename);
        // No registered map means there is nothing to save, and that is reported as CANCELLED
        // rather than as an error.
        if (map == null) {
            result.setAction(BCAST_CANCELLED);
        } else {
            try {
                // getFileStreamPath resolves the bare name inside the app's files folder. A failed
                // write, whether I/O or JSON, becomes ERROR, and the intent is still answered.
                map.write(getFileStreamPath(filename));
                result.setAction(BCAST_SAVED);
            } catch (IOException | JSONException e) {
                result.setAction(BCAST_ERROR);
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    @Override
    public void onDestroy() {
        // Passing true removes the notification as well.
        stopForeground(true);
        super.onDestroy();
    }
}
