/*
 * Keeps the audio cache map of the current cache file, a per-uri record of download state, and
 * runs its downloads, deletions, loads and saves through helper services. Callers reach it through
 * the binder or through intent actions in onStartCommand, and each call changes cacheMap. Status
 * changes come back through statusListener, which stamps lastChangeTime and rebroadcasts them
 * locally. AudioCacheLoader, AudioCacheSaver, FileDownloader and AudioCacheUpdater report results
 * by local broadcast to four inner receivers that are registered in onCreate and removed in
 * onDestroy. A static registry keyed by file name lets a map be found by name. The savingFile and
 * loadingFile guards block duplicate work, and pendingDownloads with activeDownloads decide when
 * to save and leave the foreground.
 */
package com.obtano.bts;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheBinding {
    /**
     * Process-wide map from cache file name to its AudioCacheMap, created on first registration.
     * ConcurrentHashMap rejects null keys and values, so registerCache removes an entry instead of
     * storing null.
     */
    private static Map<String, AudioCacheMap> registry;

    /**
     * Set in onCreate. All broadcasts this service sends or receives go through it, so they stay
     * inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Name of the cache file whose map is cacheMap, and empty until the first changeFile. It is
     * copied into download intents so results can be matched back to the cache that asked for
     * them.
     */
    private String currentFile = "";
    /**
     * Receives AudioCacheSaver results; its non-null value also marks the saver registration as
     * live for onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the file being saved, or empty when idle. startSaver refuses a second save of the
     * same name, and the saver receiver only handles results for this name.
     */
    private String savingFile;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the file being loaded, or empty when idle. loadFile refuses a repeat of the same
     * name, and the loader receiver compares CANCELLED, FILE_NOT_FOUND and ERROR results against
     * it.
     */
    private String loadingFile;
    /**
     * File to load once the running save reports back. Each saver result branch loads it and
     * clears it, and loadFile clears it when it starts that same file directly.
     */
    private String pendingFile = "";
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Millisecond timestamps; unsaved changes exist when lastChangeTime > lastSaveTime. Example:
     * change at 1000 and SAVED at 1500 gives no changes, then a change at 2000 gives changes
     * again. lastSaveTime is stamped when SAVED arrives, so a change stamped before that moment
     * counts as saved.
     */
    private long lastSaveTime, lastChangeTime;
    /**
     * Uris queued here or reported as downloading, or null when empty. Every removal resets an
     * empty set to null, which is why isPending checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Optional outside listener; statusListener forwards each status to it after sending the
     * STATUS_CHANGE broadcast.
     */
    private CacheBinding.StatusListener listener;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads counted as running in the foreground. enqueueDownload raises it, and
     * finish, cancel or error results lower it. At zero or below it is clamped to 0, the map is
     * saved if changed, and the foreground notification is removed.
     */
    private int activeDownloads;
    /**
     * Turns the map's own delete results into a DELETED broadcast or an ERROR broadcast carrying a
     * readable message; switchCache and the merge branch attach it to any map they make current.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String uri, String path, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(uri, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Map of currentFile. It is replaced by switchCache and by a merge-and-delete load, and set to
     * null in onDestroy, which is why the public methods check it for null first.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    /**
     * Each status change stamps lastChangeTime, so the map counts as unsaved, then broadcasts
     * STATUS_CHANGE with the state's enum name and the uri-like key passed as FILE.
     */
    private CacheBinding.StatusListener statusListener = new CacheBinding.StatusListener() {
        @Override
        public final void setStatus(String file, CacheItem.CacheState status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.localBroadcastManager.sendBroadcast(AudioCacheService.this.newBroadcastIntent("com.obtano.bts.AudioCache.broadcast.STATUS_CHANGE").putExtra("com.obtano.bts.extra.STATUS", status.name()).putExtra("com.obtano.bts.extra.FILE", file));
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.setStatus(file, status);
            }
        }
    };

    /**
     * Null or empty names are ignored. A null cache removes the name, so registerCache("a", null)
     * forgets "a" and getCache("a") then returns null.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0)
            return;
        if (registry == null)
            registry = new ConcurrentHashMap<>();
        if (cache != null)
            registry.put(filename, cache);
        else
            registry.remove(filename);
    }

    /**
     * Returns null for a null or empty name, before any registration, or when the name is not
     * registered.
     */
    public static AudioCacheMap getCache(String filename) {
        return (filename == null || filename.length() <= 0 || registry == null) ? null : registry.get(filename);
    }

    /**
     * Used by onDestroy and whenever activeDownloads reaches zero. It saves cacheMap under
     * currentFile only when a change is newer than the last completed save.
     */
    private void saveIfChanged() {
        if (isChangedSinceSave()) {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Stores a persistent "notfound_<name>" flag in private preferences. mergeAndDelete reads it
     * and skips that name, so a file already merged or missing is not requested again after a
     * restart.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0)
            return;
        SharedPreferences sp = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (sp == null)
            return;
        SharedPreferences.Editor editor = sp.edit();
        if (editor == null)
            return;
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    /**
     * The saver is handed only the file name, so the map is registered under that name first.
     * savingFile holds off a second save of the same file until a SAVED, CANCELLED or ERROR
     * broadcast clears it. On Android O and later, startForegroundService requires the started
     * service to call startForeground promptly.
     */
    private void startSaver(String file, AudioCacheMap map) {
        if (file == null || file.length() <= 0 || map == null || file.equals(savingFile))
            return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(file, map);
        intent.putExtra("com.obtano.bts.extra.FILENAME", file);
        savingFile = file;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Without a registered map, a new map is made current and registered at once, and the file
     * is loaded into it in the background. With a registered map, this service's listeners are
     * reattached, because onDestroy clears them. When merge is set, entries held in the previous
     * current map are merged into the new or registered one so changes made so far are kept.
     */
    private void switchCache(String file, boolean merge) {
        AudioCacheMap map = getCache(file);
        if (map == null) {
            AudioCacheMap previous = cacheMap;
            cacheMap = new AudioCacheMap(mapListener);
            if (merge && previous != null) {
                cacheMap.mergeFrom(previous);
            }
            cacheMap.statusListener = statusListener;
            registerCache(file, cacheMap);
            // loadFile does nothing if this file is already loading, so switching to it twice
            // during one load starts only one load.
            loadFile(file);
        } else {
            map.deleteListener = mapListener;
            map.statusListener = statusListener;
            if (merge && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        // Set last, after the map and listeners are in place, so receivers comparing against
        // currentFile see the new name together with its map.
        currentFile = file;
    }

    /**
     * Every broadcast this service sends is built here with CATEGORY_DEFAULT. An intent matches a
     * filter only if the filter lists all of its categories, so any receiver of these broadcasts
     * must add CATEGORY_DEFAULT, as the four filters in onCreate do.
     */
    private Intent newBroadcastIntent(String action) {
        return new Intent()
                .setAction(action)
                .addCategory(Intent.CATEGORY_DEFAULT);
    }

    private boolean isChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused. Text and progress set by the PROGRESS handler stay on the builder,
     * and enqueueDownload resets only the text. Its channel id must match the channel created in
     * onCreate on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * @param file Filename
     */
    private void saveCache(String file) {
        // Saves whatever map is current under the given name. That name need not be currentFile
        // when a SAVE_CACHE intent names another file.
        startSaver(file, cacheMap);
    }

    /**
     * The set is created on first use, and adding a uri already present leaves it unchanged.
     */
    private void addPending(String file) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(file);
    }

    /**
     * Generic error with an empty FILE extra and no message, used when the failing load, save or
     * download cannot name its item.
     */
    final void broadcastError() {
        localBroadcastManager.sendBroadcast(newBroadcastIntent("com.obtano.bts.AudioCache.broadcast.ERROR")
                .putExtra("com.obtano.bts.extra.FILE", ""));
    }

    /**
     * @param file Filename
     */
    final void loadFile(String file) {
        // Null or empty names and a repeat of the load already running are ignored.
        if (file == null || file.length() <= 0 || file.equals(loadingFile)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.obtano.bts.extra.FILENAME", file);
        // Set before starting the loader so the loader receiver accepts CANCELLED, FILE_NOT_FOUND
        // and ERROR results for this name.
        loadingFile = file;
        startService(intent);
        // Clearing pendingFile here keeps the saver receiver from starting the same load a second
        // time.
        if (file.equals(pendingFile)) {
            pendingFile = "";
        }
    }

    /**
     * @param uri      Uri
     * @param progress Percentage
     */
    public final void setProgress(String uri, int progress) {
        // Every cacheMap delegate here returns quietly when onDestroy has already dropped the map.
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }

    /**
     * @param uri    Uri
     * @param status Status
     */
    public final void setStatus(String uri, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(uri, status);
        }
    }

    final void broadcastDownloaded(String uri, String path) {
        localBroadcastManager.sendBroadcast(newBroadcastIntent("com.obtano.bts.AudioCache.broadcast.DOWNLOADED")
                .putExtra("com.obtano.bts.extra.FROM_URI", uri)
                .putExtra("com.obtano.bts.extra.TO_PATH", path));
    }

    /**
     * @param uri     Uri
     * @param success Whether the item is marked as downloaded
     */
    public final void setDownloaded(String uri, boolean success) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(uri, success);
        }
    }

    /**
     * @param uri             Uri
     * @param force           Whether to force redownload even if exists
     * @param autoplayOnLoad  Whether to play file immediately after download completion
     * @param autoplayCommand PendingIntent to send to start playing the file after download completion
     * @return True if download was enqueued or already downloaded
     */
    public final boolean enqueueDownload(String uri, boolean force, boolean autoplayOnLoad, PendingIntent autoplayCommand) {
        // A uri already pending returns true without any new work, even when force is set.
        if (isPending(uri)) {
            return true;
        }
        if (cacheMap != null && uri != null && uri.length() > 0) {
            // Without force, a uri marked as downloaded counts as cached only if its file still
            // exists. If the file is gone, control falls through and the download is queued again.
            if (!force && cacheMap.isDownloaded(uri)) {
                String path = cacheMap.getPath(uri);
                if (new File(path).exists()) {
                    // An already cached item is marked READY and announced with ALREADY_IN_CACHE.
                    // The download counter and the notification are left alone.
                    cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                    Intent intent = newBroadcastIntent("com.obtano.bts.AudioCache.broadcast.ALREADY_IN_CACHE")
                            .putExtra("com.obtano.bts.extra.FROM_URI", uri)
                            .putExtra("com.obtano.bts.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            // While offline nothing is queued and the method returns false. Only a queued
            // download raises the counter and shows the notification.
            if (ConnectivityChecker.isAvailable()) {
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Raised once for each queued download. The receivers lower it as results arrive,
                // and the foreground notification stays until it returns to zero.
                activeDownloads++;
                // Uses the same notification id as the PROGRESS handler, so later progress updates
                // replace this notification instead of adding another one.
                startForeground(R.id.audio_download_notification, notification);
                cacheMap.setStatus(uri, CacheItem.CacheState.QUEUED);
                // mkdirs also returns false when the folder already exists, so its result is not
                // checked.
                File dir = new File(cacheMap.getDirectory());
                dir.mkdirs();
                // The generated name is stored on the item before the intent is built, because
                // TO_PATH is read back through getPath and must point at it.
                String target = cacheMap.generateFilename(uri);
                cacheMap.setFilename(uri, target);
                Intent intent = new Intent(this, FileDownloader.class)
                        .putExtra("com.obtano.bts.extra.FROM_URI", uri)
                        .putExtra("com.obtano.bts.extra.TO_PATH", cacheMap.getPath(uri))
                        .putExtra("com.obtano.bts.extra.ACCEPT_HEADER", "audio/*")
                        .putExtra("com.obtano.bts.extra.AUTOPLAY", autoplayOnLoad)
                        .putExtra("com.obtano.bts.extra.AUDIO_CACHE_FILENAME", currentFile)
                        .putExtra("com.obtano.bts.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayCommand != null) {
                    intent.putExtra("com.obtano.bts.extra.AUTOPLAY_INTENT", autoplayCommand);
                }
                intent.putExtra("com.obtano.bts.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.obtano.bts.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                // Marked pending only after the downloader is started. From here until a finish,
                // cancel or error result, isPending returns true and repeat requests return early.
                addPending(uri);
                return true;
            }
        }
        return false;
    }

    final void broadcastDeleted(String uri, String path) {
        localBroadcastManager.sendBroadcast(newBroadcastIntent("com.obtano.bts.AudioCache.broadcast.DELETED")
                .putExtra("com.obtano.bts.extra.FROM_URI", uri)
                .putExtra("com.obtano.bts.extra.TO_PATH", path));
    }

    /**
     * @param filename Filename
     *                 Merge cache into current and delete its file
     */
    public final void mergeAndDelete(String filename) {
        // Empty names, names flagged as not found, and the current file itself are skipped. The
        // last must be skipped because its map is the one being merged into.
        if (filename.length() <= 0) {
            return;
        }
        boolean notFound = false;
        SharedPreferences sp = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (sp != null) {
            notFound = sp.getBoolean("notfound_" + filename, false);
        }
        if (notFound || filename.equals(currentFile)) {
            return;
        }
        // loadingFile is not set for this load. Its results are told apart by the MERGE_AND_DELETE
        // extra that the loader sends back, and the loader receiver handles them in separate
        // branches.
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.obtano.bts.extra.FILENAME", filename);
        intent.putExtra("com.obtano.bts.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    final void broadcastErrorMessage(String uri, String message) {
        localBroadcastManager.sendBroadcast(newBroadcastIntent("com.obtano.bts.AudioCache.broadcast.ERROR")
                .putExtra("com.obtano.bts.extra.ERROR_MESSAGE", message)
                .putExtra("com.obtano.bts.extra.FILE", uri));
    }

    /**
     * @param filename Filename
     *                 Change which cache is current
     */
    public final void changeFile(String filename) {
        // Example: with currentFile empty, switchCache(name, true) keeps entries made before any
        // file was chosen. With currentFile "a", switching to "b" saves "a" and then switches
        // without a merge, so "b" gets none of the entries from "a".
        if (filename.length() <= 0) {
            return;
        }
        if (cacheMap != null) {
            if (filename.equals(currentFile)) {
                return;
            }
            if (currentFile == null || currentFile.length() <= 0) {
                switchCache(filename, true);
                return;
            }
            // Registers the outgoing map under its old name so getCache can still return it after
            // cacheMap moves on.
            registerCache(currentFile, cacheMap);
            saveCache(currentFile);
        }
        // When cacheMap is null after onDestroy, there is nothing to save, so control comes
        // straight here.
        switchCache(filename, false);
    }

    final boolean isPending(String uri) {
        // A null uri or an empty set counts as not pending.
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * @param uri Uri
     * @return True if download was enqueued or already downloaded
     */
    public final boolean download(String uri) {
        // A plain download never forces and never autoplays.
        return enqueueDownload(uri, false, false, null);
    }

    /**
     * @param uri Uri
     *            Attempt to cancel downloading
     */
    public final void cancelDownload(String uri) {
        // A cancel request is sent only for QUEUED or DOWNLOADING items. The pending set and the
        // counter change only when the downloader's CANCELLED broadcast comes back.
        if (cacheMap != null && uri != null && uri.length() > 0) {
            CacheItem.CacheState state = cacheMap.getStatus(uri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.obtano.bts.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class)
                        .putExtra("com.obtano.bts.extra.FROM_URI", uri)
                        .putExtra("com.obtano.bts.extra.TIMESTAMP", System.currentTimeMillis())
                        .putExtra("com.obtano.bts.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * @param uri Uri
     * @return True if the item is marked as downloaded and was handled
     */
    public final boolean deleteCached(final String uri) {
        if (this.cacheMap == null) return false;
        if (uri == null || uri.length() <= 0) return false;
        // While offline, nothing is deleted and false is returned, even though the deletion itself
        // is local.
        if (!ConnectivityChecker.isAvailable()) {
            return false;
        }
        if (!this.cacheMap.isDownloaded(uri)) {
            return false;
        }
        final String path = this.cacheMap.getPath(uri);
        // An item marked as downloaded but with no path is reported as handled, and nothing in the
        // map changes.
        if (path == null || path.length() <= 0) return true;
        File file = new File(path);
        // A file that is already gone is simply marked as not downloaded and READY, and no DELETED
        // broadcast is sent.
        if (!file.exists()) {
            this.cacheMap.setDownloaded(uri, false);
            this.cacheMap.setStatus(uri, CacheItem.CacheState.READY);
            return true;
        }
        // The deletion runs asynchronously, and true is returned before it ends. The map changes
        // and the DELETED broadcast happen only in the callback, and only on success.
        new FileDeleteTask(new FileDeleteTask.Callback() {
            @Override
            public final void onDone(boolean success) {
                if (success) {
                    AudioCacheService.this.cacheMap.setDownloaded(uri, false);
                    AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                    AudioCacheService.this.broadcastDeleted(uri, path);
                } else {
                    AudioCacheService.this.broadcastErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                }
            }
        }).execute(path);
        return true;
    }

    /**
     * @param uri Uri
     * @return CacheItem instance
     */
    public final CacheItem getItem(String uri) {
        // Without a map, this returns CacheItem.empty() instead of null, so callers need no null
        // check.
        return cacheMap != null ? cacheMap.getItem(uri) : CacheItem.empty();
    }

    /**
     * @param uri Uri
     */
    public final boolean isAvailable(String uri) {
        return cacheMap != null && cacheMap.contains(uri);
    }

    /**
     * @param uri Uri
     * @return Whether the item is marked as downloaded
     */
    public final boolean isCached(String uri) {
        return cacheMap != null && cacheMap.isDownloaded(uri);
    }

    /**
     * @param uri Uri
     * @return Cached file path
     */
    public final String getPath(String uri) {
        return cacheMap != null ? cacheMap.getPath(uri) : "";
    }

    /**
     * @param fileName Name of a file in the cache folder
     * @return Its path
     */
    public final String getLocalPath(String fileName) {
        // Uses the static folder, so it works even after onDestroy has dropped cacheMap.
        return AudioCacheMap.getDirectory() + "/" + fileName;
    }

    /**
     * @param trackKey Key of the track
     * @param position Playback position in milliseconds, kept on the item
     */
    public final void setPosition(String trackKey, int position) {
        if (cacheMap != null) {
            cacheMap.setPosition(trackKey, position);
        }
    }

    final void broadcastLoaded(String filename) {
        localBroadcastManager.sendBroadcast(newBroadcastIntent("com.obtano.bts.AudioCache.broadcast.LOADED")
                .putExtra("com.obtano.bts.extra.FILENAME", filename));
    }

    final void broadcastCancelled(String filename) {
        localBroadcastManager.sendBroadcast(newBroadcastIntent("com.obtano.bts.AudioCache.broadcast.CANCELLED")
                .putExtra("com.obtano.bts.extra.FILENAME", filename));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a fresh LocalBinder holding this service.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any request can arrive, because enqueueDownload and deleteCached ask
        // ConnectivityChecker about the network.
        ConnectivityChecker.setContext(getApplicationContext());
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only on Android O and later. This one is low importance,
        // hidden on the lock screen, and has no badge, lights or vibration, so download progress
        // stays quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel nc = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            nc.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            nc.setShowBadge(false);
            nc.enableLights(false);
            nc.enableVibration(false);
            notificationManager.createNotificationChannel(nc);
        }
        // The field initializer already built a map. It is replaced here only if it is missing or
        // is the shared EMPTY map, and it then gets statusListener so its changes are broadcast.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = statusListener;
        // Each receiver is registered only when its field is null, so a second onCreate on the
        // same instance does not register it twice.
        if (downloaderReceiver == null) {
            IntentFilter fdFilter = new IntentFilter("com.obtano.bts.FileDownloader.broadcast.DOWNLOADED");
            fdFilter.addAction("com.obtano.bts.FileDownloader.broadcast.DOWNLOADING");
            fdFilter.addAction("com.obtano.bts.FileDownloader.broadcast.PROGRESS");
            fdFilter.addAction("com.obtano.bts.FileDownloader.broadcast.CANCELLED");
            fdFilter.addAction("com.obtano.bts.FileDownloader.broadcast.ERROR");
            fdFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, fdFilter);
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.obtano.bts.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.obtano.bts.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.obtano.bts.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
            // A newly registered saver receiver starts with no save in progress, so the startSaver
            // guard cannot block the first save.
            savingFile = "";
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.obtano.bts.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.obtano.bts.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.obtano.bts.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.obtano.bts.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
            // A newly registered loader receiver starts with no load in progress.
            loadingFile = "";
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.obtano.bts.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.obtano.bts.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.obtano.bts.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are removed before saveIfChanged, so the result of that last save is not
        // handled here. savingFile is cleared before the save, so the startSaver guard lets it
        // through.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            // The map may still sit in the static registry. Removing the listeners stops it from
            // calling back into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action, and unknown actions fall through to the return.
        // START_NOT_STICKY means Android does not recreate the service after killing it unless new
        // start intents are waiting.
        String cmd = intent.getAction();
        if (cmd.equals("com.obtano.bts.AudioCache.action.START")) {
            // Nothing
        } else if (cmd.equals("com.obtano.bts.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.obtano.bts.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFile. If that is empty too,
            // saveCache gets an empty name and startSaver ignores it.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.obtano.bts.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save is skipped unless a change is newer than the last
            // completed save.
            if (!onlyIfChanged || isChangedSinceSave()) {
                saveCache(filename);
            }
        } else if (cmd.equals("com.obtano.bts.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.obtano.bts.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // The same fallback applies here, and loadFile ignores empty names and a repeat of the
            // running load.
            loadFile(filename);
        } else if (cmd.equals("com.obtano.bts.AudioCache.action.SET_ITEM")) {
            // Nothing
        } else if (cmd.equals("com.obtano.bts.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.obtano.bts.extra.FROM_URI");
            boolean force = intent.getBooleanExtra("com.obtano.bts.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.obtano.bts.extra.AUTOPLAY", false);
            PendingIntent autoplayCommand = intent.getParcelableExtra("com.obtano.bts.extra.AUTOPLAY_INTENT");
            enqueueDownload(uri, force, autoplay, autoplayCommand);
        } else if (cmd.equals("com.obtano.bts.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.obtano.bts.extra.FROM_URI");
            deleteCached(uri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind, not onBind, when clients bind again.
        return true;
    }

    /**
     * Handles AudioCacheLoader results for both normal loads and merge-and-delete loads. Merge
     * loads are told apart by the MERGE_AND_DELETE extra.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obtano.bts.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.obtano.bts.extra.FILENAME");
                if (filename == null || filename.length() <= 0) return;
                // A merge load needs the loaded map in the registry under its own name. If the map
                // is missing, or the name has meanwhile become current, the result is dropped.
                if (intent.getBooleanExtra("com.obtano.bts.extra.MERGE_AND_DELETE", false)) {
                    if (filename.equals(currentFile)) return;
                    AudioCacheMap map = AudioCacheService.getCache(filename);
                    if (map == null) return;
                    // Merge the current entries into the loaded cache, make it current, then delete
                    // its file
                    map.deleteListener = mapListener;
                    map.statusListener = statusListener;
                    if (map != cacheMap && cacheMap != null) {
                        map.mergeFrom(cacheMap);
                    }
                    cacheMap = map;
                    // From here on, the merged map is registered under the current name, so
                    // getCache(currentFile) returns it.
                    registerCache(currentFile, map);
                    // getFileStreamPath resolves the name in the app's private files folder. The
                    // result of the deletion is ignored.
                    File file = getFileStreamPath(filename);
                    final String path = file.getAbsolutePath();
                    if (file.exists()) {
                        new FileDeleteTask(new FileDeleteTask.Callback() {
                            @Override
                            public final void onDone(boolean success) {
                                // Do nothing
                            }
                        }).execute(path);
                    }
                    // Flags the name so later mergeAndDelete calls skip it, and drops it from the
                    // registry, because its contents now live in the current map.
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                    if (AudioCacheService.registry != null) {
                        registry.remove(filename);
                    }
                    // Marks the merged map as unsaved so the next saveIfChanged writes it.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    return;
                } else if (filename.equals(currentFile)) {
                    switchCache(filename, true);
                    if (filename.equals(pendingFile)) {
                        pendingFile = "";
                    }
                } else {
                    // Loads of a file that is no longer current are ignored.
                    return;
                }
                lastChangeTime = System.currentTimeMillis();
                broadcastLoaded(filename);
                loadingFile = "";
            } else if ("com.obtano.bts.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.obtano.bts.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.obtano.bts.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.obtano.bts.extra.FILENAME");
                if (intent.getBooleanExtra("com.obtano.bts.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.obtano.bts.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.obtano.bts.extra.FILENAME");
                if (intent.getBooleanExtra("com.obtano.bts.extra.MERGE_AND_DELETE", false)) {
                    // Do nothing
                } else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * All three saver results for the tracked file clear savingFile and then start any load left
     * in pendingFile. Only SAVED stamps lastSaveTime and announces the save. Results for other
     * names are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obtano.bts.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.obtano.bts.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    lastSaveTime = System.currentTimeMillis();
                    localBroadcastManager.sendBroadcast(newBroadcastIntent("com.obtano.bts.AudioCache.broadcast.SAVED")
                            .putExtra("com.obtano.bts.extra.FILENAME", filename));
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        // loadFile has already cleared pendingFile when it matches, so the next
                        // line only covers a load that loadFile refused, which is then dropped.
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.obtano.bts.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.obtano.bts.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.obtano.bts.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.obtano.bts.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results after a download finished for a cache file that was no
     * longer current. Downloads that were counted here are released from the pending set and the
     * counter.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obtano.bts.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.obtano.bts.extra.KEY");
                if (uri == null || uri.length() <= 0) return;
                String path = intent.getStringExtra("com.obtano.bts.extra.PATH");
                // The autoplay extras reach here because the downloader's extras are copied into
                // the updater intent. A PendingIntent that was cancelled meanwhile is skipped.
                boolean autoplayOnLoad = intent.getBooleanExtra("com.obtano.bts.extra.AUTOPLAY", false);
                if (autoplayOnLoad) {
                    PendingIntent autoplayCommand = intent.getParcelableExtra("com.obtano.bts.extra.AUTOPLAY_INTENT");
                    if (autoplayCommand != null) {
                        try {
                            autoplayCommand.send();
                        } catch (PendingIntent.CanceledException e) {
                            // NOP
                        }
                    }
                }
                // Example: the uri was queued while "a" was current, then "b" became current, and
                // "b" lacks the uri. The download was counted but never released, so it is
                // released here. If the count goes from 1 to 0, the map is saved if changed and
                // the foreground ends.
                if (isPending(uri)) {
                    pendingDownloads.remove(uri);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                    broadcastDownloaded(uri, path);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    // A download already released by FileDownloaderReceiver is only announced, so
                    // it is not counted twice.
                    broadcastDownloaded(uri, path);
                }
            } else if ("com.obtano.bts.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancel or error from the updater only releases a pending download; no status
                // or broadcast is sent for it.
                String uri = intent.getStringExtra("com.obtano.bts.extra.KEY");
                if (uri == null || uri.length() <= 0) return;
                if (isPending(uri)) {
                    pendingDownloads.remove(uri);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.obtano.bts.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.obtano.bts.extra.KEY");
                if (uri == null || uri.length() <= 0) return;
                if (isPending(uri)) {
                    pendingDownloads.remove(uri);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader results. A result counts for this service when its
     * AUDIO_CACHE_FILENAME equals currentFile, or when the current map already has the uri.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String intentFile = intent.getStringExtra("com.obtano.bts.extra.AUDIO_CACHE_FILENAME");
            // A null or missing name never matches, so such results depend on cacheMap.contains
            // alone.
            boolean isCurrentFile = intentFile != null && intentFile.equals(currentFile);
            if ("com.obtano.bts.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.obtano.bts.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentFile || cacheMap.contains(uri)) {
                        String path = intent.getStringExtra("com.obtano.bts.extra.TO_PATH");
                        cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
                        // Adds the uri to the pending set even if it was queued by another path,
                        // so later results release it.
                        addPending(uri);
                        localBroadcastManager.sendBroadcast(newBroadcastIntent("com.obtano.bts.AudioCache.broadcast.DOWNLOADING")
                                .putExtra("com.obtano.bts.extra.FROM_URI", uri)
                                .putExtra("com.obtano.bts.extra.TO_PATH", path));
                    }
                }
            }
            // An if, not an else-if, but the actions exclude each other, so at most one branch of
            // the chain runs.
            if ("com.obtano.bts.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.obtano.bts.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentFile || cacheMap.contains(uri)) {
                        String path = intent.getStringExtra("com.obtano.bts.extra.TO_PATH");
                        cacheMap.setDownloaded(uri, true);
                        cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.obtano.bts.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayCommand = intent.getParcelableExtra("com.obtano.bts.extra.AUTOPLAY_INTENT");
                            if (autoplayCommand != null) {
                                try {
                                    autoplayCommand.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // NOP
                                }
                            }
                        }
                        // countedInActiveDownloads must be taken before the uri is removed from
                        // pendingDownloads below, because the removal changes what isPending
                        // reports.
                        boolean countedInActiveDownloads = isCurrentFile || isPending(uri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, path);
                        // Example: with activeDownloads at 2, the first DOWNLOADED brings it to 1
                        // and the notification stays. The second brings it to 0, which saves
                        // changes and ends the foreground.
                        if (countedInActiveDownloads) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs even when the current map took the result above, so a cache file that
                    // is no longer current also records the download through AudioCacheUpdater.
                    if (!isCurrentFile) {
                        String path = intent.getStringExtra("com.obtano.bts.extra.TO_PATH");
                        // The download belongs to another cache file: let the updater record it there
                        if (intentFile != null && !intentFile.isEmpty() && uri != null && !uri.isEmpty() && path != null && !path.isEmpty()) {
                            // All downloader extras are copied, including the autoplay ones, so
                            // the updater's SAVED broadcast can fire autoplay. KEY and PATH are
                            // the names that the updater receiver reads back.
                            Intent serviceIntent = new Intent("com.obtano.bts.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class)
                                    .putExtras(intent.getExtras())
                                    .putExtra("com.obtano.bts.extra.AUDIO_CACHE_FILENAME", intentFile)
                                    .putExtra("com.obtano.bts.extra.KEY", uri)
                                    .putExtra("com.obtano.bts.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            } else if ("com.obtano.bts.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.obtano.bts.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentFile || cacheMap.contains(uri)) {
                        // Sizes arrive as longs and are cast to int for
                        // NotificationCompat.setProgress.
                        long progressBytes = intent.getLongExtra("com.obtano.bts.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.obtano.bts.extra.TOTAL_BYTES", 0L);
                        String path = intent.getStringExtra("com.obtano.bts.extra.TO_PATH");
                        String description = "";
                        if (path != null) {
                            description = path;
                            // The shown text is the part after the last '/', or after the last
                            // '\\' if there is no '/'. Example: "/data/cache/a1.mp3" gives
                            // "a1.mp3", and a path with neither separator is shown whole.
                            int p = path.lastIndexOf('/');
                            if (p < 0) {
                                p = path.lastIndexOf('\\');
                            }
                            if (p >= 0) {
                                description = path.substring(p + 1);
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(description)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Uses the id given to startForeground, so this updates the same
                        // foreground notification.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.obtano.bts.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.obtano.bts.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) return;
                if (isCurrentFile || cacheMap.contains(uri)) {
                    // The item is marked CANCELLED before the counter is checked, so the status
                    // broadcast goes out even for downloads that were not counted.
                    cacheMap.setStatus(uri, CacheItem.CacheState.CANCELLED);
                    // Only downloads of the current file, or ones still pending, lower the
                    // counter.
                    if (isCurrentFile || isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.obtano.bts.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.obtano.bts.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) return;
                if (isCurrentFile || cacheMap.contains(uri)) {
                    // The item is marked ERROR. The downloader's message is passed on when
                    // present, and otherwise the generic error is sent.
                    cacheMap.setStatus(uri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.obtano.bts.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        localBroadcastManager.sendBroadcast(newBroadcastIntent("com.obtano.bts.AudioCache.broadcast.ERROR")
                                .putExtra("com.obtano.bts.extra.ERROR_MESSAGE", errorMessage));
                    } else {
                        broadcastError();
                    }
                    // Same release rule as for a cancel: only downloads of the current file, or
                    // ones still pending, lower the counter.
                    if (isCurrentFile || isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
