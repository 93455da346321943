/*
 * Shows one audio playlist as a list with a player bar, and drives playback through a bound
 * AudioService: row taps, context-menu entries and the bar's buttons send intents to the service,
 * and AudioServiceReceiver turns the service's local broadcasts back into seek bar, time, title
 * and button updates. The playlist is either built at once from resource arrays or, when
 * expandable, loaded, expanded and saved by Audio366292_PlaylistManager. The manager passes the
 * list through its static current playlist and replies through PlaylistManagerReceiver. onStart
 * binds the service and registers the receivers, and onStop saves, unbinds and unregisters them,
 * so updates arrive only between those two calls. Shuffle and repeat modes live in a private
 * preferences file and are applied to both this activity's playlist and the service's, while
 * setting a track as a system sound first gets write-settings access, then storage permission,
 * carrying the request across dialogs in two fields.
 */
package com.obtano.bts;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the player bar buttons and as the item-click and context-menu
 * listener that refreshAdapter passes into AudioListAdapter, so row taps arrive at onTrackSelected
 * and long presses at populateContextMenu.
 */
public class Audio366292 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Registered on the local broadcast manager in onStart for five service actions and
     * unregistered in onStop, so it only sees events while the activity is visible. Every
     * broadcast is dropped unless this activity's playlist is the one the bound service is
     * playing, which keeps playback of another playlist from changing these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaybackOfPlaylist()) {
                return;
            }
            if ("com.obtano.bts.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra carries an AudioService.State name; each case sets the
                // play/pause buttons, the time blink, the seek bar and the title for that state,
                // and the whole list is redrawn after the switch.
                String sState = intent.getStringExtra("com.obtano.bts.extra.STATE");
                intent.getIntExtra("com.obtano.bts.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws on a null or unknown name, so the STATE extra must be an
                // exact State name.
                switch (AudioService.State.valueOf(sState)) {
                    case Paused:
                        // Passing false shows the play button and hides pause; the current time
                        // then blinks until a later state calls stopTimeBlink.
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    case Stopped:
                        // seekBar is nulled in onStop and only reassigned by updatePlayerUi, so it
                        // is looked up again here before being reset to zero.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // statusText holds the last title written by setTrackTitle; a stop clears
                        // a real title to an empty string but leaves the no_track placeholder in
                        // place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        // Preparing shows the pause button at once, since true is passed, and
                        // zeroes the position before the track has a duration; the title comes
                        // from the service's now-playing text.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // updatePlayerUi reads duration and position from the service and posts
                        // progressRunnable, which keeps the seek bar moving once a second while
                        // playing.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    default:
                        break;
                }
                // Redrawing every row lets each row show the new state; recyclerView is assigned
                // in onCreate, before onStart registers this receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.obtano.bts.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same units as the seek bar's maximum, which
                    // updatePlayerUi sets from getDuration, and TimeFormat turns it into the
                    // current-time text; the update is skipped while seekBar is null, for example
                    // after onStop.
                    int newPosition = intent.getIntExtra("com.obtano.bts.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTime(TimeFormat.format(newPosition));
                }
            } else if ("com.obtano.bts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String sNowPlaying = intent.getStringExtra("com.obtano.bts.extra.NOW_PLAYING_TEXT");
                // Missing or empty text becomes the no_track placeholder. Non-empty text is
                // replaced by an empty string when the service is stopped and the title already
                // shows something other than the placeholder, matching the Stopped case, so a late
                // text broadcast does not bring back a stopped track's title.
                if (sNowPlaying == null || sNowPlaying.length() == 0) {
                    sNowPlaying = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.State.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    sNowPlaying = "";
                }
                setTrackTitle(sNowPlaying);
            } else if ("com.obtano.bts.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.obtano.bts.broadcast.ERROR".equals(action)) {
                String sMessage = intent.getStringExtra("com.obtano.bts.extra.ERROR_MESSAGE");
                // A null message leaves the current title in place; otherwise the error text
                // replaces the track title and is also recorded in statusText.
                if (sMessage != null) {
                    setTrackTitle(sMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obtano.bts.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.obtano.bts.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles replies from Audio366292_PlaylistManager to load, expand and save requests. The new
     * playlist itself is read from Audio366292_PlaylistManager.getCurrentPlaylist(), not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The manager has loaded the saved playlist file. isPlayback is worked out first,
            // against the old playlist, because the field is replaced a few lines later; it is
            // also true when the service holds no playlist at all, so a fresh service adopts the
            // loaded list.
            if ("com.obtano.bts.Audio366292.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isPlayback = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // The shuffle and repeat modes come from this activity's preferences rather than
                // the loaded file, so the user's last choice overrides whatever modes the file
                // carried.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedPlaylistMode = getPlaylistMode();
                Playlist newPlaylist = Audio366292_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedPlaylistMode;
                    // Syncing before refreshAdapter gives the new playlist the service's current
                    // index and player state, so the adapter draws the playing row correctly from
                    // the first frame.
                    syncWithBoundPlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    // The freshly loaded playlist is written back through the manager, which also
                    // makes it the manager's current playlist via setCurrentPlaylist.
                    savePlaylist();
                    if (isPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();
                    // After reloading a paused playlist, the blink that marks a paused track is
                    // started again.
                    if (audioService != null && isPlaybackOfPlaylist() &&
                            audioService.getState() == AudioService.State.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.obtano.bts.Audio366292.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is expanded from the resource arrays
                // instead; the manager answers with PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.obtano.bts.Audio366292.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED except there is no save here, since expandPlaylist
                // already asks the manager to save after expanding, and no updatePlayerUi call;
                // the refresh spinner stops even when getCurrentPlaylist returns null.
                boolean isPlayback = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedPlaylistMode = getPlaylistMode();
                Playlist newPlaylist = Audio366292_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedPlaylistMode;
                    syncWithBoundPlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    if (isPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.obtano.bts.Audio366292.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.obtano.bts.Audio366292.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PlaylistStatus.valueOf throws on an unknown name, so the STATUS extra must be an
                // exact status name; only ERROR_EXPANDING stops the spinner, other errors leave it
                // as it is.
                String sStatus = intent.getStringExtra("com.obtano.bts.PlaylistManager.extra.STATUS");
                if (sStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(sStatus);
                    if (status == PlaylistStatus.ERROR_EXPANDING) {
                        stopRefreshSpinner();
                    }
                }
            }
        }
    }

    /**
     * Reconciles each playlist entry's cache record with the files on disk and with the player's
     * state, off the main thread. owner supplies the playlist, the cache and audio services and
     * cachedFileExists, and must be set before execute. The result is a Boolean saying whether any
     * record changed, and onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio366292 owner;

        @Override
        protected final Object doInBackground(Object[] objArr) {
            Playlist currPlaylist = owner.playlist;
            boolean changed = false;
            // With no playlist or no bound cache service nothing is checked and the task returns
            // false.
            if (currPlaylist != null && owner.cacheService != null) {
                // cacheReadable comes from canReadCache(); when it is false, every check below
                // treats the cached file as absent. canDownload comes from canDownload() and only
                // gates starting QUEUED downloads.
                boolean cacheReadable = ConnectivityChecker.canReadCache();
                boolean canDownload = ConnectivityChecker.canDownload();
                // Two paths: with a bound player the loop also writes the current track's play
                // state and stops stale PLAYING or STREAMING records; without one it only fixes
                // the saved and downloaded flags.
                if (owner.audioService != null) {
                    // currItem is the service's current track only when the service plays this
                    // same playlist; otherwise it is AudioItem.empty(), and isPlayback being false
                    // keeps the current-track branch below from running.
                    boolean isPlayback = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currItem = isPlayback ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = owner.playlist.size();
                    // The loop also checks isCancelled, so onStop's cancel(true) ends the walk
                    // between items instead of after the whole list.
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String cacheKey = item.uri;
                            boolean isCurrent = item.matches(currItem);
                            // Items with no cache record skip the reconciliation but can still
                            // receive a play state further down if they are the current track.
                            if (owner.cacheService.isAvailable(cacheKey)) {
                                CacheItem cacheItem = owner.cacheService.getItem(cacheKey);
                                boolean saved = cacheItem.cached;
                                // A saved record whose file is gone, and every saved record while
                                // cacheReadable is false, is marked unsaved.
                                if (saved) {
                                    boolean fileExists = cacheReadable && owner.cachedFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        owner.cacheService.setDownloaded(cacheKey, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A record in DOWNLOADED state not yet flagged as saved is
                                    // promoted to saved when its file can be read and exists, and
                                    // is otherwise reset to NONE; either outcome counts as a
                                    // change.
                                    if (cacheReadable && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.cacheService.setDownloaded(cacheKey, true);
                                    } else {
                                        owner.cacheService.setStatus(cacheKey, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start only while downloading is allowed, and
                                // only for downloadable items that are not live streams.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        owner.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!isPlayback || !isCurrent)) {
                                    // A record still marked PLAYING or STREAMING that is not the
                                    // service's current item, or whose playlist is not the one
                                    // playing, is set to STOPPED so no row keeps showing it as
                                    // active.
                                    owner.cacheService.setStatus(cacheKey, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // For the current track the record mirrors the service: playing and
                            // streaming gives STREAMING, playing from a file gives PLAYING, paused
                            // gives PAUSED. Any other service state, such as stopped, reaches
                            // continue and leaves the record's play state as it was.
                            if (isPlayback && isCurrent) {
                                CacheItem.CacheState newState;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                owner.cacheService.setStatus(cacheKey, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player only the flags are fixed. Examples: saved with its
                    // file present, continue and no change; saved but file gone, marked unsaved;
                    // in DOWNLOADED state, promoted or reset to NONE as above; any other record,
                    // continue. Each case that writes reaches changed = true.
                    int numItems = owner.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String cacheKey = item.uri;
                            if (owner.cacheService.isAvailable(cacheKey)) {
                                CacheItem cacheItem = owner.cacheService.getItem(cacheKey);
                                boolean saved = cacheItem.cached;
                                if (saved) {
                                    boolean fileExists = cacheReadable && owner.cachedFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        owner.cacheService.setDownloaded(cacheKey, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheReadable && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.cacheService.setDownloaded(cacheKey, true);
                                    } else {
                                        owner.cacheService.setStatus(cacheKey, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // AsyncTask is used here with raw types, so the flag travels as an Object and is cast
            // back in onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean changed = (Boolean)obj;
            // onPostExecute runs on the main thread; nothing is redrawn after a cancel or when no
            // record changed.
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private static boolean sEnabled = true;
    /**
     * Static navigator shared by all instances, created in the static initializer below and
     * consulted by isParentReachable.
     */
    private static AndromoActivity.ActivityNavigator parentChecker;

    /**
     * -1 means the app label resource is not resolved yet; onCreate fills it from AppLabelHelper,
     * and both share paths fall back to that label when they have no track text.
     */
    int appLabelResId = -1;

    /**
     * Sound type 1, 2 or 3 awaiting a permission or settings grant, and the row it is for; -1 in
     * both means nothing is pending. They must survive the asynchronous dialogs, the permission
     * callback and the write-settings screen, and the exit paths reset them.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Set by onToolbarSwatchReady and used as the background colour of the inflated player bar.
     */
    private int toolbarColor;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The list shown by the adapter. When the bound service already plays the same playlist,
     * onServiceConnected replaces this with the service's own object, so index and shuffle changes
     * made here then act on the service's playlist directly.
     */
    private Playlist playlist;
    /**
     * Filled by playerConnection. serviceBinding is set when bindService is called and
     * serviceBound once the connection arrives; onStart binds only when both are false and onStop
     * unbinds when either is true, so a bind still in flight is released too.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Filled by cacheConnection; the cache task, cachedFileExists and the download, rewind and
     * delete menu actions use it when non-null, and the download and delete actions fall back to
     * starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private CacheBinding cacheBinding;
    private boolean cacheBound;
    /**
     * Each receiver field is non-null exactly while registered, from onStart to onStop; the null
     * checks in onStart prevent a second registration.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The running cache reconciliation task, cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Switches for the context-menu sound and share entries and the toolbar share action; the
     * entry switches are checked both when the menu is built and again when an entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Whether the track arrays must be expanded by the playlist manager rather than built
     * directly. It picks the load path in onCreate, enables the reload in onRestart and the save
     * in onStop, and is kept across recreation in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * autoPlayTrack is the row index from the launching intent's AutoPlayTrack extra, -1 for none,
     * and autoPlayPending asks for row 0; both are consumed once the playlist and the service are
     * both present, in refreshAdapter or onServiceConnected, and cleared there.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    /**
     * Phase of the paused-time blink; the blink runnable shows the time when true, hides it when
     * false, then flips the flag.
     */
    private boolean blinkVisible = false;
    /**
     * View references looked up lazily; onStop and playTrack null some of them, so the setters
     * look them up again before each use.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Created with the activity on the main thread, so runnables posted from the metadata
     * callbacks run on the UI thread where dialogs may be changed.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Tints for the controls: active for play, pause, previous, next, title and times, inactive
     * for shuffle and repeat when off. Both start at the same value and are replaced by
     * applyColors.
     */
    private int inactiveColor = -536870913;
    private int activeColor = -536870913;

    /**
     * The last text given to setTrackTitle, saved and restored across recreation; comparisons with
     * the no_track string tell the placeholder apart from a real title.
     */
    private String statusText;

    /**
     * refreshItem is the toolbar refresh action, null while there is no menu or no refresh action;
     * refreshing records that the spinner is wanted but could not be shown yet; needRefreshAction
     * keeps the refresh action in the menu. The last two are saved across recreation.
     */
    private MenuItem refreshItem;
    private boolean refreshing;
    private boolean needRefreshAction;

    /**
     * Track-info dialog state: showingTrackInfo while the info dialog is up, pendingItem while its
     * metadata is being fetched, and the track strings and scroll offset it displays. All of these
     * go into onSaveInstanceState so the dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    AudioItem pendingItem;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The running metadata lookup; the progress dialog's cancel listener cancels it, and
     * showTrackInfo clears it once a result arrives.
     */
    MetadataTask trackInfoTask;
    /**
     * Compared with an item's uri by isNewHtml to decide whether a live-stream lookup is started;
     * volatile makes a write on one thread visible to reads on another.
     */
    volatile String lastBadHtml;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;

    /**
     * One Toast reused by showToast, so quick repeated taps replace the shown text instead of
     * queueing several toasts.
     */
    private Toast toast = null;

    static {
        parentChecker = new AndromoActivity.ActivityNavigator();
    }

    /**
     * Yields audio_event: the lowercased type name followed by _event.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A named private preferences file holding PLAYLIST_MODE and REPEAT_MODE; it is separate from
     * the activity's own getPreferences file, which holds the list position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.obtano.bts.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name defaults to SEQUENTIAL, so whenever preferences are available the result is
     * never null; valueOf throws if the stored text is not a ShuffleMode name. The fallback chain,
     * playlist, then service, then SEQUENTIAL, runs only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String sMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(sMode);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same scheme as getPlaylistMode for repeat: default OFF, valueOf throws on an unknown stored
     * name, and the playlist, service, then OFF fallback runs only without preferences.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String sMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(sMode);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, so refreshAdapter can
     * scroll back to it, plus the player state name and current index. commit writes
     * synchronously. Called from onPause and before a manual refresh replaces the list.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Creates the adapter on first use with this activity as both listeners, or hands the current
     * playlist to the existing one, then scrolls to the saved row. A pending autoplay runs here
     * only when the service is stopped, or paused on another playlist, so an active session is not
     * interrupted; the request is cleared either way.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(Audio366292.this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio366292));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // Example: launched with AutoPlayTrack 3 while the service is stopped plays row 3; if
            // the service is already playing anything, nothing starts and autoPlayTrack still
            // drops to -1.
            if (autoPlayTrack >= 0) {
                boolean isPlayback = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayback)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isPlayback = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayback)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Like setTotalTime, looks the view up on first use and silently does nothing when the layout
     * has no such view.
     */
    private void setCurrentTime(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
                currentTimeView.setText(text);
        }
    }

    private void setTotalTime(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is not found, so later placeholder checks see the
     * latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException, so callers must pass one of them. The label fills the
     * unable_to_set messages.
     */
    private String getSoundTypeLabel(int ringtoneType) {
        int resId = -1;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    private boolean canWriteSettings() {
        // Before API 23 changing system settings needs no runtime grant; from API 23 on,
        // Settings.System.canWrite reports whether the user allowed it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.System.canWrite(this);
    }

    private boolean hasPhoneService() {
        // Returns true when there is no TelephonyManager or its phone type is anything but
        // PHONE_TYPE_NONE; only a device reporting PHONE_TYPE_NONE counts as lacking phone
        // service, which hides and blocks the ringtone option.
        boolean b = false;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            b = true;
        } else {
            if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                b = true;
            }
        }
        return b;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons use the same listener, which tells them apart by the which argument;
        // dismissing with back or outside goes to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * type is 1, 2 or 3 (ringtone, notification, alarm) and doubles as the permission request
     * code, which onRequestPermissionsResult maps back to a sound type. position is kept in
     * pendingTrackIndex so the grant callback knows which track to use.
     */
    private void requestSoundPermission(int type, int position) {
        // Stored before anything else, so the asynchronous paths, the rationale dialog, the
        // permission result and the settings return, all know which sound and row to use.
        permissionRequestCode = type;
        pendingTrackIndex = position;
        // With storage access already granted the sound is set at once and the pending values
        // cleared; a type outside 1 to 3 sets nothing.
        if (ContextCompat.checkSelfPermission(Audio366292.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (type) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio366292.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user asynchronously; the permission is
                // requested once the user has accepted it.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads the field rather than the type parameter because
                                        // this click arrives later; the grant then comes back to
                                        // onRequestPermissionsResult with this request code.
                                        ActivityCompat.requestPermissions(Audio366292.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audio366292.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
    }

    /**
     * Used when system settings cannot be written yet. On OK it opens the system screen for this
     * package with request code 50; onActivityResult then checks again and continues with
     * requestSoundPermission using the stored type and row. Cancel or back clears the pending
     * request.
     */
    private void requestWriteSettings(int type, int position) {
        permissionRequestCode = type;
        pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.obtano.bts"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Checks in order: external storage mounted, playlist present, index valid, item present, item
     * not a live stream, and phone service when a ringtone is asked for; each failure shows a long
     * toast. Otherwise SetRingtoneService receives the item, the playlist folder and the type, and
     * does the work.
     */
    private void setAsSound(int position, int ringtoneType) {
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            if (playlist != null) {
                AudioItem item = null;
                boolean valid = playlist.isValidIndex(position);
                if (valid) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.obtano.bts.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.obtano.bts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.obtano.bts.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True only when both the service and a playlist exist and the service is playing this same
     * playlist as judged by isSamePlaylist; most UI updates here are gated on it.
     */
    private boolean isPlaybackOfPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean cachedFileExists(String fileName) {
        // False for an unbound cache or a null or empty name; otherwise checks for the file at the
        // cache service's local path. CacheSyncTask calls it from its background thread.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getLocalPath(fileName)).exists();
    }

    // Brings the new playlist in line with the playlist the bound service is playing.
    private void syncWithBoundPlaylist(Playlist newPlaylist) {
        // With no bound service or no new playlist nothing happens; when the service holds no
        // playlist, the new one is still handed over at the end.
        if (audioService != null && newPlaylist != null) {
            Playlist boundPlaylist = audioService.getPlaylist();
            if (boundPlaylist != null) {
                Playlist.sync();
                // Index copying runs only when the service holds a different object than this
                // activity's playlist; callers assign the new playlist to the field before
                // calling, so a service already sharing that object skips it. A service playing
                // another playlist returns early and is left untouched.
                if (!boundPlaylist.isSameObject(playlist)) {
                    if (!boundPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int boundIndex = boundPlaylist.getCurrentIndex();
                    // Example: the service's index is 4 but item 4 is no longer its current item,
                    // so the current item is searched in the new list, first by indexOf and then
                    // by uri, and found at 2 gives index 2. If it is not found, -1 fails
                    // isValidIndex and the new playlist keeps its own index.
                    if (boundIndex == -1 || !AudioItem.areSame(boundPlaylist.getItem(boundIndex), audioService.getCurrentItem())) {
                        AudioItem boundItem = audioService.getCurrentItem();
                        if (boundItem != null) {
                            boundIndex = newPlaylist.indexOf(boundItem);
                            if (boundIndex == -1) {
                                boundIndex = newPlaylist.indexOfUri(boundItem.uri);
                            }
                        } else {
                            boundIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(boundIndex)) {
                        newPlaylist.setCurrentIndex(boundIndex);
                    }
                }
                // The new playlist takes the service's player state so the rows show the right
                // marker, then replaces the service's playlist with startPosition reset.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getPlaylistMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Selects the row on the local playlist, fetches the item through the adapter, so recyclerView
     * must already be set, and asks the service to play that index. startService keeps playback
     * running beyond the binding. Nothing happens when the adapter has no item or the service is
     * not connected yet.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                // The service always gets this activity's playlist before a play request, with
                // startPosition reset and stop-after-current off.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setStopAfterCurrent(false);
                Intent startIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                startIntent.putExtra("com.obtano.bts.extra.TRACK_INDEX", index);
                startService(startIntent);
                // Dropping the cached title view forces the next setTrackTitle to look it up
                // again.
                trackTitleView = null;
                // If the connection was lost, the same play intent is used to bind again and
                // onServiceConnected refreshes the controls; otherwise they are refreshed now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(startIntent,
                            playerConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the row position and its group id the action, which
        // onContextItemSelected decodes. Entries appear only for a valid index, the track-info
        // entry only for a non-null item, and the ringtone entry only on a device with phone
        // service.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds the share text for one item. Example: title "Song", album "A", artist "B" and no
     * year give "Song (A, B)", followed by a space and the uri when the item has a link.
     * Without a title the uri alone is used. The result goes into the listening_to format string.
     */
    private String nowPlayingText(AudioItem item) {
        String sNowPlaying = "";
        if (item != null) {
            sNowPlaying = item.title;
            if (sNowPlaying != null && sNowPlaying.length() > 0) {
                String sAlbum = item.album;
                String sArtist = item.artist;
                String sYear = item.year;
                boolean hasAlbum = sAlbum != null && sAlbum.length() > 0;
                boolean hasArtist = sArtist != null && sArtist.length() > 0;
                boolean hasYear = sYear != null && sYear.length() > 0;
                // Examples with title Song: only year 1999 gives Song (1999); album A and year
                // 1999 without artist give Song (A, 1999); no album, artist or year leaves Song
                // alone.
                if (hasAlbum || hasArtist || hasYear) {
                    sNowPlaying += " (";
                    if (hasAlbum) {
                        sNowPlaying += sAlbum;
                        if (hasArtist) {
                            sNowPlaying += ", " + sArtist;
                        }
                        if (hasYear) {
                            sNowPlaying += ", " + sYear;
                        }
                    } else if (hasArtist) {
                        sNowPlaying += sArtist;
                        if (hasYear) {
                            sNowPlaying += ", " + sYear;
                        }
                    } else if (hasYear) {
                        sNowPlaying += sYear;
                    }
                    sNowPlaying += ")";
                }
                if (item.isWebLink()) {
                    if (sNowPlaying.length() > 0) {
                        sNowPlaying += " ";
                    }
                    sNowPlaying += item.uri;
                }
            } else {
                sNowPlaying = "";
                String sUri = item.uri;
                if (sUri != null && sUri.length() > 0) {
                    sNowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, sNowPlaying);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the row position set by populateContextMenu; -1 marks an entry not
        // built there, which goes to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        AudioItem listItem = null;
        boolean valid = false;
        switch (group) {
            case MENU_GROUP_TRACK_INFO:
                // pendingItem must be set before showDialog, because onPrepareDialog for
                // DIALOG_GETTING_TRACK_INFO starts the metadata lookup for it.
                if (playlist != null) {
                    listItem = playlist.getItem(position);
                    if (listItem != null) {
                        listItem.trackType.isLiveStream();
                        pendingItem = listItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case MENU_GROUP_START:
            case MENU_GROUP_PLAY:
                // Start and Play both go through playTrack, which hands this playlist to the
                // service before the play request.
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case MENU_GROUP_PAUSE:
                valid = false;
                // Pause, Stop and Rewind act on the service only when the row is the current track
                // of the playlist the service is playing; otherwise pause and stop do nothing.
                if (audioService != null && playlist != null) {
                    Playlist boundPlaylist = audioService.getPlaylist();
                    valid = playlist.isSamePlaylist(boundPlaylist) && playlist.isCurrentIndex(position);
                    if (valid) {
                        audioService.startPosition = 0;
                        audioService.setStopAfterCurrent(false);
                        Intent startIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(startIntent);
                    }
                }
                break;
            case MENU_GROUP_STOP:
                valid = false;
                if (audioService != null && playlist != null) {
                    Playlist p = audioService.getPlaylist();
                    valid = playlist.isSamePlaylist(p) && playlist.isCurrentIndex(position);
                    if (valid) {
                        audioService.startPosition = 0;
                        audioService.setStopAfterCurrent(false);
                        Intent startIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(startIntent);
                    }
                }
                break;
            case MENU_GROUP_REWIND:
                valid = false;
                if (audioService != null && playlist != null) {
                    Playlist p = audioService.getPlaylist();
                    valid = playlist.isSamePlaylist(p) && playlist.isCurrentIndex(position);
                    if (valid) {
                        audioService.startPosition = 0;
                        audioService.setStopAfterCurrent(false);
                        // Rewind on the playing row seeks to 0 and clears the cached resume
                        // position; on any other row only the cached position is cleared, which
                        // needs a bound cache service. The list is redrawn whenever something was
                        // reset.
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getTrackKey(position), 0);
                        }
                    } else if (cacheService != null) {
                        cacheService.setPosition(playlist.getTrackKey(position), 0);
                        valid = true;
                    }
                    if (valid) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case MENU_GROUP_DOWNLOAD:
                // Download needs a downloadable item that is not a live stream; without a bound
                // cache service the request goes to AudioCacheService as a DOWNLOAD intent with
                // AUTOPLAY false.
                if (playlist != null) {
                    listItem = playlist.getItem(position);
                    valid = listItem != null &&
                            listItem.isDownloadable() &&
                            !listItem.trackType.isLiveStream();
                    if (valid) {
                        if (cacheService != null) {
                            cacheService.download(listItem.uri);
                        } else {
                            Intent intent = new Intent("com.obtano.bts.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.obtano.bts.extra.FROM_URI", listItem.uri);
                            intent.putExtra("com.obtano.bts.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case MENU_GROUP_DOWNLOAD_AND_START:
                valid = false;
                if (playlist != null) {
                    listItem = playlist.getItem(position);
                    valid = listItem != null &&
                            listItem.isDownloadable() &&
                            !listItem.trackType.isLiveStream();
                    if (valid) {
                        // Builds a PendingIntent that plays this row through AudioService once the
                        // download finishes, carrying the track index, playlist id, the manager's
                        // action prefix, the title and a nested PendingIntent that reloads the
                        // saved playlist file. Each PendingIntent gets its own request code from
                        // RequestCodes.next, so one does not replace the other.
                        int requestCode = RequestCodes.next();
                        String title = listItem.title;
                        Intent appIntent = new Intent("com.obtano.bts.audio.action.PLAY",
                                null,
                                this, AudioService.class);
                        appIntent.putExtra("com.obtano.bts.extra.TRACK_INDEX", position);
                        appIntent.putExtra("com.obtano.bts.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            appIntent.putExtra("com.obtano.bts.extra.PLAYLIST_ID", playlist.id);
                        }
                        appIntent.putExtra("com.obtano.bts.extra.PLAYLIST_MANAGER_PREFIX", Audio366292_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            appIntent.putExtra("com.obtano.bts.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio366292_PlaylistManager.createLoadIntent(this, "Audio366292_playlist.json");
                        appIntent.putExtra("com.obtano.bts.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, appIntent, 0);
                        // Without a PendingIntent an error toast is shown and the item still
                        // counts as handled.
                        if (playIntent != null) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(listItem.uri, false, true, playIntent);
                            } else {
                                Intent intent = new Intent("com.obtano.bts.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obtano.bts.extra.FROM_URI", listItem.uri);
                                intent.putExtra("com.obtano.bts.extra.AUTOPLAY", true);
                                intent.putExtra("com.obtano.bts.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    } else {
                        return true;
                    }
                } else {
                    return true;
                }
                break;
            case MENU_GROUP_REMOVE_DOWNLOAD:
                valid = false;
                // Cancels a download in progress; this only works with a bound cache service.
                if (playlist != null && cacheService != null) {
                    listItem = playlist.getItem(position);
                    if (listItem != null) {
                        String sourceUri = listItem.uri;
                        cacheService.cancelDownload(sourceUri);
                    }
                }
                break;
            case MENU_GROUP_REMOVE_FILE:
                if (playlist != null) {
                    listItem = playlist.getItem(position);
                    if (listItem != null) {
                        // Deletes the cached copy, directly or through a DELETE intent to
                        // AudioCacheService when the cache service is not bound.
                        if (cacheService != null) {
                            cacheService.deleteCached(listItem.uri);
                        } else {
                            Intent intent = new Intent("com.obtano.bts.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.obtano.bts.extra.FROM_URI", listItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            case MENU_GROUP_RINGTONE:
                // The sound actions pass two gates: system write-settings access first, then
                // storage permission inside requestSoundPermission. 1, 2 and 3 name ringtone,
                // notification and alarm, and come back as the permission request code.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            case MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            case MENU_GROUP_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            case MENU_GROUP_SHARE:
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            // The share text comes from nowPlayingText; the app-label text is used
                            // only if that comes back empty.
                            String sText = nowPlayingText(trackItem);
                            if (sText.length() == 0) {
                                sText = getString(R.string.listening_to, AppLabelHelper.getLabel(this, appLabelResId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, sText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The static parentChecker decides whether a parent screen can be reached; the material
        // key is passed through as given.
        return parentChecker.canNavigateToParent(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // After a delayed load the ad is placed in contentAdLayout again.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio366292_activity_title);
    }

    @Override
    protected void onToolbarSwatchReady(final int color, final int darkColor) {
        // -1 means no swatch colour, so the player bar keeps its background; darkColor still goes
        // to applyColors, where -1 falls back to the theme.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(darkColor);
    }

    private void applyColors(int themeColor) {
        // The active colour is the given colour, or the toolbar theme's foreground when -1 is
        // passed and the theme attribute resolves. The inactive colour starts equal to it and is
        // dimmed from the theme when possible.
        if (themeColor == -1) {
            int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                this.activeColor = ThemeUtils.getForegroundColor(ThemeUtils.obtainTheme(this, attr));
            }
        } else {
            this.activeColor = themeColor;
        }

        this.inactiveColor = this.activeColor;

        int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            this.inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.obtainTheme(this, attr), activeColor);
        }

        // Play, pause, previous, next, title and both times get the active colour; shuffle and
        // repeat start with the inactive one until updateShuffleIcon and updateRepeatIcon apply
        // their mode.
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: the player bar stub is inflated before the buttons are looked up,
        // and the list is set up before any playlist path calls refreshAdapter.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio366292_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own root id; a null inflate result hides the stub.
            stub.setInflatedId(View.NO_ID);
            View stubReturn = stub.inflate();
            if (stubReturn == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // recyclerView is used without further checks in playTrack, the receivers and onClick, so
        // the layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelResId == -1) {
            appLabelResId = AppLabelHelper.getLabelResId(this);
        }

        boolean savedShowingTrackInfo = false;
        if (savedInstanceState != null) {
            // Restores the dialog and title state written by onSaveInstanceState; each key string
            // must match the one used there.
            showingTrackInfo = savedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pendingItem means the progress dialog was up, so it also counts as track
            // info being shown when choosing the playlist's maximum age below.
            if (pendingItem != null) {
                savedShowingTrackInfo = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // refreshing restores a spinner that must restart once the options menu exists.
            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no autoplay; autoPlayPending is cleared, so only an explicit index from the
            // intent starts playback.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Three paths: an expandable playlist loads asynchronously and arrives through
        // PlaylistManagerReceiver, a fixed one is built from resource arrays at once, and one the
        // manager is loading or expanding is not rebuilt here.
        if (!Audio366292_PlaylistManager.isLoadingOrExpanding(this)) {
            // The manager is idle, so the playlist is prepared here: an expandable playlist is
            // loaded from the saved file and arrives through PlaylistManagerReceiver, a fixed one
            // is built at once.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio366292_track_types,
                    R.array.Audio366292_track_files);
            if (playlistExpandable) {
                // needRefreshAction keeps the refresh action in the menu for expandable playlists.
                // Example for the age limit: with no track info being restored, the saved file may
                // be up to DateUtils.DAY_IN_MILLIS, 86400000 ms, old.
                needRefreshAction = true;
                // The maximum age is one day, or 0 while track info is being restored.
                loadPlaylist(showingTrackInfo || savedShowingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // A fixed playlist is built from four parallel resource arrays, given the fixed
                // id, AUTOMATIC source, the stored modes and this class name as owner, and shown
                // at once; autoplay waits for the service connection.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio366292/playlist_776606_702461_366292";
                Playlist.PlaylistExpander loaded = builder.addTracks(this,
                        R.array.Audio366292_track_files,
                        R.array.Audio366292_track_titles,
                        R.array.Audio366292_track_descriptions,
                        R.array.Audio366292_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshAdapter();
            }
        } else {
            // The manager is busy, so its reply arrives through the receiver registered in
            // onStart. Only a fresh start recomputes whether the playlist is expandable; after
            // recreation the saved value stands.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio366292_track_types,
                        R.array.Audio366292_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio366292_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys then change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(Audio366292.this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Theme colours are used until onToolbarSwatchReady supplies the swatch colour.
        applyColors(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem is saved only while a lookup is running; onCreate reads its presence as the
        // progress dialog having been open.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown; otherwise no
        // offset is written and onCreate restores 0.
        if (showingTrackInfo &&
                trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshing);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read again each time the activity becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with a START intent; BIND_AUTO_CREATE creates the service if needed. The receivers
        // below are registered before the connection arrives, so state broadcasts are handled from
        // now on.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.obtano.bts.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.obtano.bts.extra.PLAYER_TYPE", 0);
            bindService(startIntent,
                    playerConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obtano.bts.broadcast.STATE_CHANGED");
            filter.addAction("com.obtano.bts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obtano.bts.broadcast.POSITION_CHANGED");
            filter.addAction("com.obtano.bts.broadcast.TRACK_CHANGED");
            filter.addAction("com.obtano.bts.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obtano.bts.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obtano.bts.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obtano.bts.Audio366292.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obtano.bts.Audio366292.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obtano.bts.Audio366292.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obtano.bts.Audio366292.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obtano.bts.Audio366292.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // Drawn with whatever service reference is held now; onServiceConnected redraws when the
        // connection comes in.
        updatePlayerUi();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            // Start (play)
            if (audioService != null) {
                // Play hands this playlist to the service and plays its current index, or 0
                // without a playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent startIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                startIntent.putExtra("com.obtano.bts.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                startIntent.putExtra("com.obtano.bts.extra.PLAYER_TYPE", 0);
                startService(startIntent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // Pause
            if (audioService != null) {
                // Pause and stop go to the service whatever playlist it is playing.
                Intent startIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(startIntent);
            }
        } else if (id == R.id.stop) {
            // Stop
            if (audioService != null) {
                Intent startIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(startIntent);
            }
        } else if (id == R.id.prev) {
            // Previous
            if (isPlaybackOfPlaylist()) {
                // When the service plays this playlist the command goes to it; otherwise only the
                // local selection moves and the list is redrawn, without starting playback.
                Intent startIntent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(startIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Next
            if (isPlaybackOfPlaylist()) {
                Intent startIntent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(startIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceCause.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle button
            Playlist.ShuffleMode mode = getPlaylistMode();
            // The toggle reads the stored mode: SEQUENTIAL turns shuffle on, any other mode turns
            // it off, and a toast confirms the change.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat button
            Playlist.RepeatMode mode = getRepeatMode();
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast naming the
            // new mode.
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only when playing and this playlist is the one the service plays;
        // otherwise play is shown, so exactly one of the two is visible when both views exist.
        boolean showPlaying = isPlaying && isPlaybackOfPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void stopTimeBlink() {
        // Needs both the blink controller and the current-time view; forcing the time visible
        // matters because the blink may have stopped in its hidden phase.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef; once it is stored, the controls
            // are redrawn and the blink restarted if this playlist is paused.
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            if (audioService != null && isPlaybackOfPlaylist() &&
                    audioService.getState() == AudioService.State.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }
            // A non-empty service playlist that matches this one replaces the local object, so
            // both sides share one instance; a non-empty different one is left alone; an empty or
            // missing one is replaced by this activity's playlist.
            if (playlist != null && audioService != null) {
                Playlist boundPlaylist = audioService.getPlaylist();
                if (boundPlaylist != null && boundPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(boundPlaylist)) {
                        playlist = boundPlaylist;
                        audioService.startPosition = 0;
                        audioService.setStopAfterCurrent(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(boundPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setStopAfterCurrent(false);
                }
                // Unlike refreshAdapter, autoplay here starts without looking at the service's
                // current state.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            // Switches the cache service to audio_cache.dat and then calls mergeAndDelete with
            // this activity's own cache file name, in that order.
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.changeFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio366292_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheBinding is dropped together with the bound flag.
            cacheBound = false;
            cacheBinding = null;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the current time between visible and invisible; stopTimeBlink ends
            // the cycle and forces it visible.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Looks up the seek bar on every call and changes nothing when the layout has none. With this
     * playlist playing and a track loaded it sets the maximum to the duration, fills a placeholder
     * title, the position and total times, and posts the ticker while playing; otherwise the
     * controls are reset to the no_track state.
     */
    private void updatePlayerUi() {
        int position = -1;
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaybackOfPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when nothing real is shown yet: no
                    // cached view, no text, or the placeholder.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        String sTitle = audioService.getNowPlayingText();
                        setTrackTitle(sTitle);
                    }
                    position = audioService.getPosition();
                    String sPosition;
                    // -1 from getPosition or getDuration means unknown and is shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        sPosition = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        sPosition = "0:00";
                    }
                    setCurrentTime(sPosition);
                    position = audioService.getDuration();
                    String sDuration;
                    if (position != -1) {
                        sDuration = TimeFormat.format(position);
                    } else {
                        sDuration = "0:00";
                    }
                    setTotalTime(sDuration);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each call; a user drag seeks only while this
                // playlist is still the one playing, and the current time follows the thumb either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaybackOfPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                boolean isPlaying = audioService.isPlaying();

                updatePlayPauseButtons(isPlaying);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void loadPlaylist(long maxAgeMs) {
        // Asks the manager to load the saved playlist file if it is no older than maxAgeMs; the
        // reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED through PlaylistManagerReceiver.
        Intent service = new Intent("com.obtano.bts.Audio366292.PlaylistManager.action.LOAD", null,
                this, Audio366292_PlaylistManager.class);
        service.putExtra("com.obtano.bts.PlaylistManager.extra.FILENAME", "Audio366292_playlist.json");
        service.putExtra("com.obtano.bts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        this.startService(service);
    }

    private void savePlaylist() {
        Intent service = new Intent("com.obtano.bts.Audio366292.PlaylistManager.action.SAVE", null,
                this, Audio366292_PlaylistManager.class);
        service.putExtra("com.obtano.bts.PlaylistManager.extra.FILENAME", "Audio366292_playlist.json");
        // The playlist is handed to the manager through its static setCurrentPlaylist, not through the
        // intent.
        Audio366292_PlaylistManager.setCurrentPlaylist(playlist);
        // The save request carries only the file name; PLAYLIST_SAVED or ERROR comes back through
        // the receiver.
        this.startService(service);
    }

    private void expandPlaylist() {
        Intent service = new Intent("com.obtano.bts.Audio366292.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio366292_PlaylistManager.class);
        // The manager fills this empty playlist, with id, source, stored modes and owner already
        // set, from the four resource arrays whose ids travel in the intent, then saves it; the
        // spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio366292/playlist_776606_702461_366292";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio366292_PlaylistManager.setCurrentPlaylist(builder.build());
        service.putExtra("com.obtano.bts.PlaylistManager.extra.FILES_RES_ID", R.array.Audio366292_track_files);
        service.putExtra("com.obtano.bts.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio366292_track_titles);
        service.putExtra("com.obtano.bts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio366292_track_descriptions);
        service.putExtra("com.obtano.bts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio366292_track_types);
        service.putExtra("com.obtano.bts.PlaylistManager.extra.FILENAME", "Audio366292_playlist.json");
        service.putExtra("com.obtano.bts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(service);
        startRefreshSpinner();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to a stopped activity, an expandable playlist is refreshed from the manager's
        // last status: EXPANDED expands again, SAVED reloads the file with a one-day limit, and
        // any other status does nothing.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus playlistStatus =
                    Audio366292_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving the list position here lets refreshAdapter scroll back to it after the activity
        // returns.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marked before the superclass builds the retained object; onPause resets it.
        retainingConfig = true;
        Object result = super.onRetainCustomNonConfigurationInstance();
        return result;
    }

    @Override
    protected void onStop() {
        // Teardown mirrors onStart: an expandable playlist is saved while the manager is idle,
        // then the cache task is cancelled, the service unbound, the receivers unregistered and
        // the cached views dropped. A null seekBar also ends progressRunnable's reposting.
        super.onStop();
        if (playlistExpandable) {
            // An expandable playlist is written out when the activity stops, unless the manager is busy.
            if (!Audio366292_PlaylistManager.isLoadingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    private void startRefreshSpinner() {
        // If the refresh item exists the spinner shows at once and refreshing stays false;
        // otherwise refreshing is set so onCreateOptionsMenu starts it once the menu is built.
        boolean needsAnimation = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            needsAnimation = false;
        }
        refreshing = needsAnimation;
    }

    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshing = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is shown as a permanent toolbar action when visible, or removed; the refresh
        // action is kept, and its spinner restarted, only when needRefreshAction is set.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshing) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked submenu entries follow the stored modes each time the menu opens: any
        // shuffle mode other than SEQUENTIAL checks on, and repeat maps ONE_TRACK to single,
        // ALL_TRACKS to all and anything else to off.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getPlaylistMode();
                int resId = R.id.shuffle_mode_off;
                if (mode != Playlist.ShuffleMode.SEQUENTIAL) {
                    resId = R.id.shuffle_mode_on;
                }
                item = submenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = submenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here set result; unhandled ids and the two shuffle entries, which leave
        // result false, are also passed to the superclass.
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                result = true;
                // goto_current_track only shows a toast saying there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                result = true;
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(startIntent);
                }
                break;
            case R.id.refresh:
                result = true;
                // The list position is saved before expanding so the list can scroll back after
                // the reload.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                result = true;
                String text = "";
                // Share text priority: with a loaded track, the service's now-playing text plus
                // the uri of a web link; else the local current item through nowPlayingText; else
                // the app-label text. Example: title Song on a web link gives the listening_to
                // text for Song, a space, then the uri.
                if (audioService != null &&
                        audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null &&
                            title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null) {
                        if (trackItem.isWebLink()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            String id = trackItem.uri;
                            text += id;
                        }
                    }
                } else {
                    if (playlist != null &&
                            playlist.getCurrentIndex() != -1) {
                        AudioItem item1 = playlist.getCurrentItem();
                        text = nowPlayingText(item1);
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppLabelHelper.getLabel(this, appLabelResId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat entries apply only with a playlist; without one they fall through to the
                // superclass.
                if (playlist != null) {
                    result = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    result = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    result = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            default:
                break;
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
            return result;
        }
        return result;
    }

    private void showToast(final String message) {
        // Null or empty messages are skipped; the menu paths pass null, so only button taps show a
        // toast.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, final String message) {
        // Turning shuffle on reshuffles the local playlist. The service's playlist is shuffled too
        // unless it already shares this order, for example when onServiceConnected made both the
        // same object, so one list is not shuffled twice. The mode is then stored for
        // getPlaylistMode.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p = audioService != null ? audioService.getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needsShuffle = playlist != null ? !p.sharesOrderWith(playlist) : true;
                if (needsShuffle) {
                    p.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // Only SHUFFLE keeps the current drawable and applies the active tint; SEQUENTIAL and any
        // other mode restore the plain shuffle icon with the inactive tint.
        final ImageButton ibShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ibShuffle != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    ibShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ibShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    ibShuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    ibShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ibShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, final String message) {
        // The service receives the mode through its setter, the local playlist directly, and the
        // preference is stored for getRepeatMode.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // OFF and unknown modes use the plain repeat icon with the inactive tint; ALL_TRACKS uses
        // the plain icon and ONE_TRACK the repeat-one icon, both with the active tint.
        final ImageView ivRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (ivRepeat != null) {
            switch (repeatMode) {
                case OFF:
                    ivRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ivRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    ivRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ivRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    ivRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    ivRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    ivRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    ivRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ivRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Ticks once a second while the service reports playing; it stops when the service is
            // missing, seekBar was dropped in onStop, or playback is no longer active. -1 from
            // getPosition shows 0:00.
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                String sPosition = null;
                int position = audioService.getPosition();
                if (position != -1) {
                    sPosition = TimeFormat.format(position);
                    seekBar.setProgress(position);
                    setCurrentTime(sPosition);
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Context-menu group ids select the action while the item id carries the row. The ringtone,
     * notification and alarm groups have the values 1, 2 and 3, the same type codes passed to
     * requestSoundPermission.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_START = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_REMOVE_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_START = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_REMOVE_FILE = 19;
    /**
     * Dialog ids for showDialog, built by onCreateDialog and filled by onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The info view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset; OK and cancel both clear
                // showingTrackInfo.
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops a running lookup and removes the dialog, so
                // the next request builds a fresh one; without a task the dialog simply closes.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            Audio366292.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }

                    }

                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    private boolean isNewHtml(String html) {
        // True for any non-null html that differs from lastBadHtml; null is never new.
        return html != null && !html.equals(lastBadHtml);
    }

    void showTrackInfo(final AudioItem item,
                               final PlaylistResult result) {
        // Called by the metadata callbacks; the task and pending item are cleared at once, and the
        // dialog work is posted to the main-thread handler.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio366292.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String sShoutcast;
                    // A non-empty result adds its title below the item title after a blank line,
                    // e.g. Song and Live Show give Song, two line breaks, then Live Show, and
                    // fills the stream text with status, listener, peak, maximum and bitrate
                    // lines. An empty result shows only the item title.
                    if (result != null &&
                            result != PlaylistResult.empty()) {
                        String newline = System.getProperty("line.separator");
                        final String sTitle = item.title;
                        if (result.getTitle().length() > 0) {
                            trackTitle = sTitle + newline + newline + result.getTitle();
                        } else {
                            trackTitle = sTitle;
                        }
                        // A nonzero status picks the online text, zero the offline text.
                        sShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        sShoutcast += newline;
                        sShoutcast += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        sShoutcast += newline;
                        sShoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners);
                        sShoutcast += newline;
                        sShoutcast += getString(R.string.metadata_max_listeners, result.maxListeners);
                        sShoutcast += newline;
                        sShoutcast += getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackTitle = item.title;
                        sShoutcast = "";
                    }
                    trackShoutcast = sShoutcast;
                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // sections; the description comes from the item and the scroll starts at the
                    // top.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio366292.this.showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section, artist, album, year, stream info and description, shows its
                // heading, divider and text only when its text is non-empty, and is hidden
                // otherwise.
                if (showingTrackInfo &&
                        trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        String sText;
                        if (trackTitle != null && trackTitle.length() > 0) {
                            sText = trackTitle;
                        } else {
                            sText = getString(R.string.track_has_no_title);
                        }
                        tv.setText(sText);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text is laid out;
                                // trackInfoScrollY is the offset restored from the saved state.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = pendingItem;
                // No pending item, for example after recreation without one: the progress dialog
                // is removed and a toast shown, posted so this happens after this prepare call.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Audio366292_TrackInfoUnavailable(this));
                    }
                } else {
                    // The lookup depends on the item: a live stream queries its uri when isNewHtml
                    // allows it, otherwise shows the item at once with an empty result; an asset
                    // is read through a file descriptor; anything else is read from its uri by
                    // FileInfoTask. Each callback receives this activity and the item.
                    if (item.trackType.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            StreamInfoTask task = new StreamInfoTask(new Audio366292_StreamInfoCallback(this, item));
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, PlaylistResult.empty());
                        }
                    } else {
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(new Audio366292_TrackInfoCallback(this, item));
                            trackInfoTask = task;
                            try {
                                String fileName = item.uri;
                                String path = playlist.folder;
                                // Example: folder audio and uri a.mp3 open audio/a.mp3 from the
                                // assets; a null or empty folder opens the uri alone.
                                if (path != null && !"".equals(path)) {
                                    fileName = path + "/" + fileName;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(fileName);
                                task.execute(fd);
                            } catch (IOException e) {
                                // Opening the asset failed: the lookup is dropped and the dialog
                                // shows the item's own title and description.
                                e.printStackTrace();
                                trackInfoTask = null;
                                this.pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio366292_BasicTrackInfo(this, item));
                                }
                            }
                        } else {
                            FileInfoTask task = new FileInfoTask(new Audio366292_TrackInfoCallback(this, item));
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        // Codes 1 to 3 are the sound types from requestSoundPermission, and a grant sets that
        // sound for pendingTrackIndex; other codes go to the superclass. The pending values are
        // cleared in every case, including denial.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the write-settings screen; with access now
        // granted the stored request continues into the storage permission step, otherwise it is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 &&
                        pendingTrackIndex != -1) {
                    requestSoundPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
