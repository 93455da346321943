/*
 * Loads, expands and saves playlists on an IntentService worker thread. Results go out as local
 * broadcasts, and a status name is persisted in private SharedPreferences so other components can
 * poll progress through the static helpers. Load reads stored data through PlaylistStorage and
 * rejects it when older than a max age. Expand builds a new playlist from the static current
 * playlist plus four string-array resources through PlaylistExpander, then optionally saves it.
 * Load and expand set the static current playlist, and expand and save read it. Cancel intents are
 * handled on the main thread in onStartCommand, which flags the work that the worker checks
 * afterwards.
 */
package com.obtano.bts;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio366239_PlaylistManager extends IntentService {
    private static final String ACTION_CANCEL = "com.obtano.bts.Audio366239.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.obtano.bts.Audio366239.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.obtano.bts.Audio366239.PlaylistManager.action.LOAD";
    /**
     * Common prefix of the action and broadcast names, exposed by getActionPrefix so receivers can
     * match on it.
     */
    private static final String ACTION_PREFIX = "com.obtano.bts.Audio366239.PlaylistManager.";
    private static final String ACTION_SAVE = "com.obtano.bts.Audio366239.PlaylistManager.action.SAVE";
    public static final String BCAST_ERROR = "com.obtano.bts.Audio366239.PlaylistManager.broadcast.ERROR";
    public static final String BCAST_PLAYLIST_EXPANDED = "com.obtano.bts.Audio366239.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BCAST_PLAYLIST_LOADED = "com.obtano.bts.Audio366239.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BCAST_PLAYLIST_NOT_LOADED = "com.obtano.bts.Audio366239.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BCAST_PLAYLIST_SAVED = "com.obtano.bts.Audio366239.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obtano.bts.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.obtano.bts.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.obtano.bts.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.obtano.bts.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.obtano.bts.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obtano.bts.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.obtano.bts.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.obtano.bts.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.obtano.bts.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Preferences file and key shared by readStatus and updateStatus; the value is a
     * PlaylistStatus constant name.
     */
    private static final String PREFERENCES_NAME = "com.obtano.bts.Audio366239.PlaylistManager";
    private static final String STATUS = "STATUS";
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives this service instance: it stays readable after the queue empties and
     * the service is destroyed, for as long as the process lives.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because they are shared between the worker thread (onHandleIntent) and the main
     * thread (onStartCommand, onDestroy).
     */
    private volatile boolean cancelled;
    /**
     * Replaced on each load, save or expand, so the cancel paths only reach the most recently
     * created worker object.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistStorage loader;
    /**
     * Mirrors the last value passed to updateStatus and is copied into error and not-loaded
     * broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * A max age of 0 disables the age check in load, because that check requires maxAgeMillis > 0.
     * An intent without this extra gets a one-day limit instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio366239_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio366239_PlaylistManager() {
        // The name passed to IntentService names its worker thread.
        super("Audio366239_PlaylistManager");
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Missing prefs or a missing key give UNKNOWN; Enum.valueOf throws
        // IllegalArgumentException if the stored string is not a constant name.
        return (prefs == null || !prefs.contains(STATUS)) ? PlaylistStatus.UNKNOWN : PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Replaces the playlist that expand and save read.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio366239_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    private void save(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips the write and falls through to
        // ERROR_SAVING with an error broadcast, as does an IOException from write.
        if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            // Stored in the field so onStartCommand can mark it cancelled; onDestroy leaves it
            // alone while status is SAVING.
            this.loader = new Playlist.PlaylistStorage(playlist);
            try {
                this.loader.write(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                this.broadcaster.sendBroadcast(intent);
                // Returning here keeps a successful save from reaching the error path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // Keeps the status in memory and persists it so that other components can query it.
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                // commit writes synchronously, so a readStatus call made after this returns sees
                // the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status name tells receivers which failure occurred, for example ERROR_SAVING
        // versus CANCELLED_LOADING; filename and playlist id are added only when non-null.
        errorIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(errorIntent);
    }

    // Returns null when the stored playlist is missing, unreadable or older than maxAgeMillis (if positive).
    private Playlist load(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistStorage();
        if (this.loader != null) {
            try {
                // Taken before open, so the age is measured against the moment loading started.
                long now = System.currentTimeMillis();
                this.loader.open(this, filename);
                // Returns without changing status, so the status set by the caller (LOADING)
                // remains; onHandleIntent reports the cancel case itself.
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    return null;
                }
                long age = now - this.loader.timestamp;
                // Example: maxAgeMillis 86,400,000 (one day) and a timestamp two days old give age
                // 172,800,000 > max, so STALE. A timestamp in the future gives a negative age,
                // also STALE; maxAgeMillis of 0 or less skips this check.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    updateStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = this.loader.readPlaylist(this);
                updateStatus(PlaylistStatus.FRESH);
                // AudioService is told before the caller stores the playlist and sends its
                // broadcast.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so any ContextWrapper can query it without binding;
     * they reflect the last status written by any instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this LocalBroadcastManager, so results stay inside the app
        // process.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled; a load is cancelled by setting its state directly.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isStarted() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isStarted() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers queued intents here one at a time on its worker thread.
        if (intent != null) {
            Playlist playlist;
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before validation, so isLoadingOrExpanding reports true for the whole
                // load.
                updateStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = load(filename, maxAgeMillis);
                // Cancellation is checked after load returns and takes precedence over any result,
                // giving CANCELLED_LOADING. The expander check also sees an expander left from an
                // earlier expand on this instance.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before the broadcast, so receivers that call getCurrentPlaylist get the
                    // new playlist.
                    setCurrentPlaylist(playlist);
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    this.broadcaster.sendBroadcast(loadedIntent);
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING, or still
                    // LOADING when the loader reported failure.
                    notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcaster.sendBroadcast(notLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // Expansion needs a current playlist from an earlier load, expand or
                // setCurrentPlaylist.
                Playlist current = getCurrentPlaylist();
                if (current == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Captured up front so the error broadcasts below can name the playlist.
                String playlistId = current.id;
                // Missing resource ids default to 0, and getStringArray throws
                // Resources.NotFoundException for 0, so all four extras must be supplied.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still enables saving when the flag is true, because
                // !"".equals(null) is true; save then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (this.cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    return;
                } else {
                    Resources res = getResources();
                    if (res == null) {
                        playlist = null;
                    } else {
                        // The expander starts from the current id and title, copies the remaining
                        // metadata, and build produces the expanded playlist.
                        this.expander = new Playlist.PlaylistExpander(current.id, current.title);
                        if (this.expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            this.expander.creator = current.creator;
                            this.expander.info = current.info;
                            this.expander.annotation = current.annotation;
                            this.expander.date = current.date;
                            this.expander.ownerClassName = current.ownerClassName;
                            playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                        } else {
                            playlist = null;
                        }
                    }
                }
                // Checked after building, so a cancel that arrives during addTracks discards the
                // result.
                if (this.expander != null && this.expander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (playlist != null) {
                    // Order: status EXPANDED, AudioService notified, current playlist replaced,
                    // broadcast sent, then an optional save that moves status to SAVING and on to
                    // SAVED or ERROR_SAVING.
                    updateStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(BCAST_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(playlist);
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    this.broadcaster.sendBroadcast(expandedIntent);
                    if (saveAfterExpanding) {
                        save(playlist, filename);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // save sets SAVING again and reports ERROR_SAVING if there is no current playlist.
                updateStatus(PlaylistStatus.SAVING);
                playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                save(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect at once
        // instead of waiting behind the running work. The intent is still passed to super and
        // reaches onHandleIntent, which ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Stopping the service leads to onDestroy, which also cancels any loader or expander
            // that is still running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
