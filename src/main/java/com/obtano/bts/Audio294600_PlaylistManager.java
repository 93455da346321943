/*
 * Loads, expands and saves a playlist on the IntentService worker thread and reports each outcome
 * through local broadcasts. Every stage is also written as a status name to SharedPreferences, so
 * other components can query progress through readStatus and the isBusy/isWriting/isExpanding
 * helpers. The current playlist lives in a static field: a load stores it, an expand reads it and
 * replaces it with the expanded result, and a save writes it out. Expanding or saving therefore
 * needs a prior load or setLoadedPlaylist. Cancel requests act on the main thread in
 * onStartCommand: they flag the running loader or expander and stop the service.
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

public class Audio294600_PlaylistManager extends IntentService {
    /**
     * onHandleIntent dispatches on these actions, one intent at a time. ACTION_CANCEL is acted on
     * earlier, in onStartCommand.
     */
    public static final String ACTION_LOAD =
        "com.obtano.bts.Audio294600.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND =
        "com.obtano.bts.Audio294600.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE =
        "com.obtano.bts.Audio294600.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL =
        "com.obtano.bts.Audio294600.PlaylistManager.action.CANCEL";

    /**
     * All broadcasts go through LocalBroadcastManager with CATEGORY_DEFAULT. LOADED carries the
     * filename and playlist id, NOT_LOADED carries the status and filename, and EXPANDED carries
     * the new id.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
        "com.obtano.bts.Audio294600.PlaylistManager.broadcast"
        + ".PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.obtano.bts.Audio294600.PlaylistManager.broadcast"
        + ".PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.obtano.bts.Audio294600.PlaylistManager.broadcast"
        + ".PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
        "com.obtano.bts.Audio294600.PlaylistManager.broadcast"
        + ".PLAYLIST_SAVED";
    /**
     * Always carries the current status name; the filename and playlist id are added only when
     * non-null.
     */
    static final String BROADCAST_ERROR =
        "com.obtano.bts.Audio294600.PlaylistManager.broadcast"
        + ".ERROR";

    static final String EXTRA_FILENAME =
        "com.obtano.bts.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS =
        "com.obtano.bts.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID =
        "com.obtano.bts.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID =
        "com.obtano.bts.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.obtano.bts.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.obtano.bts.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.obtano.bts.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID =
        "com.obtano.bts.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS =
        "com.obtano.bts.PlaylistManager.extra.STATUS";
    /**
     * readStatus parses the stored value with valueOf, which throws for any string that is not a
     * PlaylistStatus constant name.
     */
    private static final String PREFERENCES_NAME =
        "com.obtano.bts.Audio294600.PlaylistManager";
    private static final String PREF_PLAYLIST_MANAGER_STATUS =
        "STATUS";

    /**
     * Static, so it outlives each service instance and is shared with callers through
     * getLoadedPlaylist and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    /**
     * Volatile because they are shared between the worker thread (onHandleIntent) and the main
     * thread (onStartCommand, onDestroy).
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistStorage loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned in onCreate; every broadcast sent by this class goes through it.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio294600_PlaylistManager() {
        // Name of the worker thread
        super("Audio294600_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist. An intent without this extra
     * instead gets a default of one day.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context,
            Audio294600_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when open reports cancelled
     * or failed. In that last case no status is set here, so the caller's LOADING remains. On
     * success, the status becomes FRESH and AudioService is notified before the caller broadcasts.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistStorage();
        if (loader != null)
        {
            try
            {
                // The time is taken before open, so time spent opening does not add to the age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // Example: with a one-day max age and a timestamp 30 hours old, age exceeds
                    // the maximum and the result is STALE. A timestamp in the future gives a
                    // negative age, which also counts as stale.
                    long age = now - loader.timestamp;
                    if (maxAgeMillis > 0
                        && (age < 0 || age > maxAgeMillis)
                        )
                    {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist =
                            loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException fnfx)
            {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException iox)
            {
                iox.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. Because it reads the persisted copy, any
     * component with a context can call it.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(
            PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (settings != null)
            if (settings.contains(PREF_PLAYLIST_MANAGER_STATUS))
                status = PlaylistStatus.valueOf(
                    settings.getString(PREF_PLAYLIST_MANAGER_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    public static String getPreferencesName()
    {
        return PREFERENCES_NAME;
    }

    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the write and reports ERROR_SAVING. A
     * successful write sets SAVED and broadcasts the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null
            || filename == null
            || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistStorage(playlist);
        try
        {
            loader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        }
        catch (IOException iox)
        {
            iox.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the in-memory field used by broadcasts and onDestroy, and the persisted copy. commit
     * writes synchronously, so readStatus in other components sees the new value once this
     * returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(
            PREFERENCES_NAME, MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor settingsEditor = settings.edit();
            if (settingsEditor != null)
            {
                settingsEditor.putString(PREF_PLAYLIST_MANAGER_STATUS,
                    status.name());
                settingsEditor.commit();
            }
        }
    }

    /**
     * Reads the status field, so setStatus must run before each call for receivers to get the
     * right reason.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isBusy(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as writing because an expand may end in a save.
     */
    static boolean isWriting(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING);
    }

    // Called once when this service is created
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called when the service is no longer used and is being destroyed.
     */
    @Override
    public void onDestroy() {
        // A loader that is saving is left to finish its write. A loader still reading is marked
        // CANCELLED, and a started or running expander is cancelled.
        if (status != PlaylistStatus.SAVING)
            if (loader != null
                && (loader.isStarted() || loader.isRunning()))
                loader.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
        if (expander != null)
            if (expander.isStarted() || expander.isRunning())
                expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set first so that isBusy reports true for the whole load. An invalid filename
                // replaces it at once with ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Checked after the load returns, so a playlist that was read is discarded if a
                // cancel arrived. By then loadPlaylist may already have set FRESH and notified
                // AudioService; the status is then overwritten with CANCELLED_LOADING.
                if (cancelled
                    || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())
                    )
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null)
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast so receivers can fetch it with
                    // getLoadedPlaylist.
                    loadedPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                        playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                else
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why the load failed: STALE, NOT_FOUND or
                    // ERROR_LOADING, or LOADING when open failed without throwing.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the static loaded playlist. Without one, the action
                // ends with ERROR_EXPANDING.
                Playlist playlist           = loadedPlaylist;
                String playlistId;

                if (playlist != null)
                    playlistId = playlist.id;
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(/*filename*/null, /*playlistId*/null);
                    return;
                }

                // Each resource id defaults to 0 when its extra is absent; the four arrays are
                // read as parallel track data.
                int filesResId              =
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId             =
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId       =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId         =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename             =
                    intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename disables the save. A null filename with the flag set
                // still reaches savePlaylist, which then ends with ERROR_SAVING.
                boolean saveAfterExpansion  =
                    !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(/*filename*/null, playlistId);
                    return;
                }
                else
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        // Stored in the field before build so that onStartCommand can cancel it
                        // mid-build. Title, creator, annotation, info and owner class are copied
                        // from the source playlist.
                        this.expander = new Playlist.PlaylistExpander(
                            playlist.id, playlist.name);
                        if (expander != null)
                        {
                            expander.title      = playlist.title;
                            expander.creator    = playlist.creator;
                            expander.annotation = playlist.annotation;
                            expander.info       = playlist.info;
                            expander.ownerClassName = playlist.ownerClassName;
                            String[] files        = resources.getStringArray(filesResId);
                            String[] titles       = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes   = resources.getStringArray(trackTypesResId);
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
                                .build();
                        }
                    }
                }

                // A cancel that arrives during build is detected only after build returns.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(/*filename*/null, playlistId);
                    return;
                }
                // Expanded playlist created
                if (expandedPlaylist != null)
                {
                    // AudioService is notified and loadedPlaylist replaced before the broadcast.
                    // Any save runs after the broadcast, so listeners see EXPANDED followed by
                    // SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                        expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    if (saveAfterExpansion)
                        savePlaylist(expandedPlaylist, filename);
                }
                // Expansion failed
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(/*filename*/null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever loadedPlaylist holds at the moment this intent is handled;
                // savePlaylist sets SAVING again.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist   = loadedPlaylist;
                String filename     = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, final int flags,
                              final int startId) {
        if (intent != null
            && ACTION_CANCEL.equals(intent.getAction()))
        {
            // Runs on the main thread while the worker may be inside loadPlaylist or build; the
            // fields are volatile so the worker sees these writes. stopSelf then destroys the
            // service, and onDestroy repeats the cancellation.
            cancelled = true;
            if (loader != null)
                // Tell the loader to stop
                loader.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
            if (expander != null)
            {
                // Tell the expander to stop
                expander.cancel();
            }
            stopSelf();
        }
        // The super call still queues the intent, so ACTION_CANCEL also reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
