/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action. Loading reads a stored playlist and rejects it when it is older than a maximum age.
 * Expanding builds a new playlist from the static current playlist and string-array resources.
 * Saving writes the current playlist to a file. Each step records a PlaylistStatus in a field and
 * in private shared preferences, which the static query methods read; cancel requests skip the
 * queue in onStartCommand and flag the running storage or expander.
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

public class Audio366292_PlaylistManager extends IntentService
{
    /**
     * Actions and broadcasts share the prefix from getActionPrefix, so receivers must match these
     * exact strings; CANCEL is acted on in onStartCommand, not onHandleIntent.
     */
    static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    /**
     * LOADED carries the filename and playlist id, while NOT_LOADED carries the filename and the
     * status, such as STALE or NOT_FOUND, that explains why no playlist came back.
     */
    static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() +
            "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() +
            "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() +
            "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() +
            "broadcast.PLAYLIST_SAVED";
    /**
     * Sent by broadcastError for failed or cancelled work, with the status name and whichever of
     * filename and playlist id are known.
     */
    static final String BROADCAST_ERROR = getActionPrefix() +
            "broadcast.ERROR";
    /**
     * Extra keys use a different prefix from the actions; senders and receivers must use these
     * constants rather than the action prefix.
     */
    static final String EXTRA_FILENAME = "com.obtano.bts.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.obtano.bts.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.obtano.bts.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.obtano.bts.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.obtano.bts.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.obtano.bts.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.obtano.bts.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.obtano.bts.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.obtano.bts.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PREFERENCES_NAME = "com.obtano.bts.Audio366292.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    /**
     * Used only when a load intent lacks EXTRA_MAX_AGE_MILLISECS; createLoadIntent always sets 0,
     * which switches the age check off.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
    /**
     * Static, so it outlives a single service instance: set by a successful load or expand and by
     * setCurrentPlaylist, and read as input by the expand and save actions.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * once set it stays true for this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Created on the worker thread during an expand and read by onStartCommand and onDestroy on
     * the main thread so they can cancel it.
     */
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Replaced for each load or save; the main thread sets its state to CANCELLED to stop a
     * running load.
     */
    private volatile Playlist.PlaylistStorage loader;

    /**
     * The status of the latest step, which broadcastError and the NOT_LOADED broadcast copy into
     * their intents.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio366292_PlaylistManager()
    {
        // The name given to the IntentService worker thread.
        super( "Audio366292_PlaylistManager" );
    }

    /**
     * A max age of 0 disables the staleness check, so a file of any age is read.
     */
    static Intent createLoadIntent( Context context, String filename )
    {
        Intent intent = new Intent( ACTION_LOAD, null, context, Audio366292_PlaylistManager.class );

        intent.putExtra( EXTRA_FILENAME, filename );
        intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
        return intent;
    }

    /**
     * Returns the playlist only when the file opened, was not cancelled or failed, and passed the
     * age check; every other path returns null with the reason left in status.
     */
    private Playlist loadPlaylist( String filename, long maxAgeInMilliSecs )
    {
        loader = new Playlist.PlaylistStorage();
        Playlist result = null;
        if( loader != null )
        {
            try
            {
                // Taken before open so the time spent opening does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                loader.open( this, filename );
                if( !loader.isCancelled() && !loader.hasFailed() )
                {
                    // With the default day limit, a timestamp 25 hours old gives 90,000,000 >
                    // 86,400,000 and is STALE; a timestamp ahead of now gives a negative age,
                    // which is also STALE.
                    long fileAge = now - loader.timestamp;
                    if( maxAgeInMilliSecs > 0 && ( fileAge < 0 ||
                                                   fileAge > maxAgeInMilliSecs ) )
                    {
                        setStatus( PlaylistStatus.STALE );
                    }
                    else
                    {
                        result = loader.readPlaylist( this );
                        setStatus( PlaylistStatus.FRESH );
                        // AudioService is told about the playlist here, before onHandleIntent
                        // broadcasts LOADED.
                        AudioService.onPlaylistLoaded( result );
                    }
                }
            }
            catch( FileNotFoundException e )
            {
                // A missing file becomes NOT_FOUND, not an error, and onHandleIntent then
                // broadcasts NOT_LOADED with that status.
                setStatus( PlaylistStatus.NOT_FOUND );
            }
            catch( IOException e )
            {
                e.printStackTrace();
                // Any other read failure is recorded as ERROR_LOADING and ends, like NOT_FOUND, in
                // a NOT_LOADED broadcast.
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }
        return result;
    }

    /**
     * Reads the persisted status, so callers outside the service see the latest step; returns
     * UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus( ContextWrapper contextWrapper )
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences( PREFERENCES_NAME,
                Context.MODE_PRIVATE );
        if( sharedPreferences != null && sharedPreferences.contains( KEY_STATUS ) )
        {
            // The stored value is always a constant name written by setStatus, so valueOf maps it
            // back to that constant.
            result =
                    PlaylistStatus.valueOf( sharedPreferences.getString( KEY_STATUS,
                                                                         PlaylistStatus.UNKNOWN.name() ) );
        }
        return result;
    }

    public static String getActionPrefix()
    {
        return "com.obtano.bts.Audio366292.PlaylistManager.";
    }

    /**
     * Lets other components seed the playlist that the expand and save actions work on.
     */
    static void setCurrentPlaylist( Playlist currentPlaylist )
    {
        Audio366292_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * On success it records SAVED and broadcasts SAVED with the filename; a null playlist, a null
     * or empty filename, or an IOException ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist( Playlist playlist, String filename )
    {
        boolean savingFailed = true;
        if( playlist != null && filename != null && !"".equals( filename ) )
        {
            // SAVING is set only for valid input; invalid input goes straight to ERROR_SAVING
            // below.
            setStatus( PlaylistStatus.SAVING );
            loader = new Playlist.PlaylistStorage( playlist );
            if( loader != null )
            {
                try
                {
                    loader.write( this, filename );
                    setStatus( PlaylistStatus.SAVED );
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction( BROADCAST_PLAYLIST_SAVED );
                    broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                    broadcastIntent.putExtra( EXTRA_FILENAME, filename );
                    localBroadcastManager.sendBroadcast( broadcastIntent );
                    // Cleared only after the write and broadcast, so an IOException leaves the
                    // failure path active.
                    savingFailed = false;
                }
                catch( IOException e )
                {
                    e.printStackTrace();
                }
            }
            else
            {
                return;
            }
        }
        if( savingFailed )
        {
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( filename, null );
        }
    }

    /**
     * Persists with commit, which writes synchronously, so a getStatus call right after this
     * returns the new value.
     */
    private void setStatus( PlaylistStatus status )
    {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences( PREFERENCES_NAME,
                                                                    Context.MODE_PRIVATE );
        if( sharedPreferences != null )
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if( editor != null )
            {
                editor.putString( KEY_STATUS, status.name() );
                editor.commit();
            }
        }
    }

    /**
     * Copies the current status field, so callers must call setStatus first for the broadcast to
     * carry the right reason.
     */
    private void broadcastError( String filename, String playlistId )
    {
        Intent intent = new Intent();
        intent.setAction( BROADCAST_ERROR );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( EXTRA_STATUS, status.name() );
        if( filename != null )
        {
            intent.putExtra( EXTRA_FILENAME, filename );
        }
        if( playlistId != null )
        {
            intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
        }
        localBroadcastManager.sendBroadcast( intent );
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These three helpers read the persisted status, so they can be called from any component
     * holding a ContextWrapper.
     */
    static boolean isExpanding( ContextWrapper contextWrapper )
    {
        return getStatus( contextWrapper ) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding( ContextWrapper contextWrapper )
    {
        PlaylistStatus status = getStatus( contextWrapper );
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding( ContextWrapper contextWrapper )
    {
        PlaylistStatus status = getStatus( contextWrapper );
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast in this class uses this instance, so onCreate must run before
        // onHandleIntent sends anything.
        localBroadcastManager = LocalBroadcastManager.getInstance( this );
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left running; only a load that is started or running is marked
        // cancelled.
        if( status != PlaylistStatus.SAVING && loader != null && ( loader.isRunning() || loader.isStarted() ) )
        {
            loader.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
        }
        // An expand that is still active is cancelled, so the worker thread's isCancelled check
        // after build reports CANCELLED_EXPANDING.
        if( expander != null && ( expander.isRunning() || expander.isStarted() ) )
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent( Intent intent )
    {
        if( intent != null )
        {
            String action = intent.getAction();
            if( ACTION_LOAD.equals( action ) )
            {
                // LOADING is persisted before the filename check so isLoadingOrExpanding reports
                // true while this job runs.
                setStatus( PlaylistStatus.LOADING );
                String filename = intent.getStringExtra( EXTRA_FILENAME );
                // An intent without a max age falls back to one day; createLoadIntent passes 0
                // instead.
                long maxAgeInMilliSecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS,
                                                              DEFAULT_MAX_AGE_MILLISECS );
                Playlist result = null;
                if( filename != null && !"".equals( filename ) )
                {
                    result = loadPlaylist( filename, maxAgeInMilliSecs );
                }
                else
                {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( filename, null );
                    return;
                }
                // Cancellation is checked before the result, so a playlist that did load is
                // dropped if a cancel arrived meanwhile.
                if( cancelled ||
                    ( loader != null && loader.isCancelled() ) ||
                    ( expander != null && expander.isCancelled() ) )
                {
                    setStatus( PlaylistStatus.CANCELLED_LOADING );
                    broadcastError( filename, null );
                }
                else if( result != null )
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction( BROADCAST_PLAYLIST_LOADED );
                    broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                    // The loaded playlist becomes the base for later expand and save actions only
                    // on this success path.
                    currentPlaylist = result;
                    broadcastIntent.putExtra( EXTRA_FILENAME, filename );
                    broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, result.id );
                    localBroadcastManager.sendBroadcast( broadcastIntent );
                }
                else
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
                    broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                    broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
                    broadcastIntent.putExtra( EXTRA_FILENAME, filename );
                    localBroadcastManager.sendBroadcast( broadcastIntent );
                }
            }
            else if( ACTION_EXPAND.equals( action ) )
            {
                // Expanding always starts from the static current playlist; without one the branch
                // ends in ERROR_EXPANDING with no id.
                setStatus( PlaylistStatus.EXPANDING );
                Playlist playlist = currentPlaylist;
                String currentPlaylistId = null;
                if( playlist != null )
                {
                    currentPlaylistId = playlist.id;
                    // The four resource ids default to 0 when the intent lacks them; each is
                    // passed to getStringArray as it stands.
                    int filenamesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
                    int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
                    int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
                    int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
                    String filename = intent.getStringExtra( EXTRA_FILENAME );
                    // Saving afterwards needs the flag set and a filename other than the empty
                    // string; a null filename passes this check and then fails inside savePlaylist
                    // as ERROR_SAVING.
                    boolean updateFile =
                            intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false )
                            && !"".equals( filename );
                    Playlist result = null;
                    // A cancel that arrived before the work starts ends the job with the playlist
                    // id in the error broadcast.
                    if( cancelled )
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, playlist.id );
                        return;
                    }
                    else
                    {
                        Resources resources = getResources();
                        if( resources != null )
                        {
                            // The expander starts from the current playlist's id and name, so the
                            // result keeps that id.
                            expander = new Playlist.PlaylistExpander( playlist.id, playlist.name );
                            if( expander != null )
                            {
                                String[] filesArray = resources.getStringArray( filenamesResId );
                                String[] titlesArray = resources.getStringArray( titlesResId );
                                String[] descriptionsArray =
                                        resources.getStringArray( descriptionsResId );
                                String[] trackTypesArray = resources.getStringArray( trackTypesResId );
                                // addTracks replaces these four lists with the resource arrays;
                                // only ownerClassName carries over.
                                expander.files = playlist.files;
                                expander.descriptions = playlist.descriptions;
                                expander.titles = playlist.titles;
                                expander.trackTypes = playlist.trackTypes;
                                expander.ownerClassName = playlist.ownerClassName;
                                result =
                                        expander.addTracks( filesArray,
                                                         titlesArray,
                                                         descriptionsArray,
                                                         trackTypesArray ).build();
                            }
                        }
                    }
                    // Checked after expanding because onStartCommand can cancel the expander while
                    // build is running.
                    if( expander != null && expander.isCancelled() )
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, currentPlaylistId );
                    }
                    else if( result != null )
                    {
                        setStatus( PlaylistStatus.EXPANDED );
                        // AudioService is notified before currentPlaylist is replaced and before
                        // the EXPANDED broadcast.
                        AudioService.onPlaylistExpanded( result );
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
                        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                        currentPlaylist = result;
                        broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, result.id );
                        localBroadcastManager.sendBroadcast( broadcastIntent );
                        // The save runs after the EXPANDED broadcast, so receivers get EXPANDED
                        // first and then SAVED or an error.
                        if( updateFile )
                        {
                            savePlaylist( result, filename );
                        }
                    }
                    else
                    {
                        setStatus( PlaylistStatus.ERROR_EXPANDING );
                        broadcastError( null, currentPlaylistId );
                    }
                }
                else
                {
                    // No current playlist to expand, so the error broadcast carries neither
                    // filename nor id.
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                }
            }
            else if( ACTION_SAVE.equals( action ) )
            {
                // Saves whatever is static current at this moment; a null playlist ends in
                // ERROR_SAVING inside savePlaylist.
                setStatus( PlaylistStatus.SAVING );
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra( EXTRA_FILENAME );
                savePlaylist( playlist, filename );
            }
            else if( ACTION_CANCEL.equals( action ) )
            {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        // Runs on the main thread for each incoming intent, while onHandleIntent may still be busy
        // with an earlier one.
        if( intent != null )
        {
            String action = intent.getAction();
            if( ACTION_CANCEL.equals( action ) )
            {
                // The flag covers work not yet started, and the loader and expander flags stop
                // work already running.
                cancelled = true;
                if( loader != null )
                {
                    loader.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
                }
                if( expander != null )
                {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats the cancel on any loader
                // or expander still active.
                stopSelf();
            }
        }
        // The superclass still queues the intent, including CANCEL, which onHandleIntent later
        // reaches and does nothing with.
        return super.onStartCommand( intent, flags, startId );
    }
}
