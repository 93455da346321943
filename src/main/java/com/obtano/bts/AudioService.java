/*
 * Keeps one MediaPlayer per track and drives it through the State enum. A PLAY command either
 * plays at once or first waits for the list's manager to load the list; prepare builds a new
 * player, onPrepared starts it, and onCompletion advances through the Playlist or stops. The
 * fields playlist, currentItem and state are the shared picture that the getters, the screens and
 * the list read, and every change of state is copied into playlist.playerState and broadcast. The
 * service is in the foreground only while playing: pause and stop remove the notification, and
 * stop also ends the service unless a screen is still bound.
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
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist's tracks with MediaPlayer for the playlist screens, which bind to it through
 * LocalBinder and start it with the play, pause, stop, previous and next actions. It reports its
 * state and track in local broadcasts and is a foreground service while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * prepare moves Stopped to Preparing, and only onPrepared moves Preparing to Playing. pause
     * and play move between Playing and Paused, and stop or error move any state to Stopped.
     */
    public enum State {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String ACTION_PREFIX = "com.obtano.bts.audio.action.";
    /**
     * The PLAY extras are the track index (-1 or missing means the list's current track), the
     * list's id, the prefix of its manager's broadcasts, and a PendingIntent that makes the
     * manager load the list.
     */
    static final String EXTRA_TRACK_INDEX = "com.obtano.bts.extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = "com.obtano.bts.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.obtano.bts.extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.obtano.bts.extra.PLAYLIST_LOAD_INTENT";
    /**
     * The extra by which the manager's result broadcasts say which list they are about.
     */
    private static final String MANAGER_EXTRA_PLAYLIST_ID = "com.obtano.bts.PlaylistManager.extra.PLAYLIST_ID";
    static final String BROADCAST_STATE_CHANGED = "com.obtano.bts.broadcast.STATE_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.obtano.bts.broadcast.TRACK_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.obtano.bts.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.obtano.bts.broadcast.POSITION_CHANGED";
    static final String BROADCAST_ERROR = "com.obtano.bts.broadcast.ERROR";
    private static final String CHANNEL_ID = "com.obtano.bts.AudioService";
    /**
     * A fixed id, so each startForeground replaces the one player notification.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * The list a manager loaded last, handed over on its worker thread; guarded by Playlist.LOCK.
     */
    private static Playlist loadedPlaylist;

    /**
     * Where the next prepared track starts, in ms; used once.
     */
    public int startPosition;

    /**
     * Hands this instance to bound screens, which call the public methods directly.
     */
    private final LocalBinder<AudioService> binder = new LocalBinder<>(this);
    private LocalBroadcastManager broadcaster;
    private MediaPlayer player;
    /**
     * These fields are volatile so that a read on another thread sees the latest list, track and
     * state. The writes come from commands, player callbacks and the load receiver.
     */
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile State state = State.Stopped;
    /**
     * Read only in onCompletion, and never reset here.
     */
    private boolean stopAfterCurrent;
    /**
     * Non-null only while a PLAY waits for a manager; endLoad unregisters it and clears it.
     */
    private BroadcastReceiver loadReceiver;

    /**
     * A manager has loaded a list; a PLAY that waits for it takes it when the manager's
     * PLAYLIST_LOADED broadcast arrives.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        synchronized (Playlist.LOCK) {
            loadedPlaylist = playlist;
        }
    }

    /**
     * A manager has expanded a list; playlist is the expansion. Nothing here needs it: a screen
     * that shows the expanded list hands it over with setPlaylist, and a waiting PLAY takes only
     * a list the manager has just loaded. Dropping a loaded copy here would race with a
     * PLAYLIST_LOADED still on its way to the main thread.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        // Any new command, pause and stop included, drops a pending load-and-play, so a late
        // PLAYLIST_LOADED cannot start playback after the user has moved on.
        endLoad();
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // Loads only when the PLAY names a list, carries a load intent, and names a list other
            // than the one already held. For example, id "a" while playlist.id is "a" plays
            // straight away from the held list.
            if (id != null && intent.hasExtra(EXTRA_PLAYLIST_LOAD_INTENT)
                && (playlist == null || !id.equals(playlist.id)))
                loadAndPlay(intent, id, index);
            else
                play(index);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            // With an empty or missing list, previous and next do nothing.
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                changeTrack();
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                playlist.next(Playlist.AdvanceCause.MANUAL);
                changeTrack();
            }
        }
        // If the process is killed, the service is not restarted with a null intent; it waits for
        // the next command.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Unregisters a pending load and frees the player, so neither outlives the service.
        endLoad();
        release();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The track being played stays; the list takes on the player state.
     */
    public void setPlaylist(Playlist playlist) {
        // Neither the player nor currentItem changes, so a track from the old list keeps playing.
        this.playlist = playlist;
        if (playlist != null)
            playlist.playerState = state;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isStreaming() {
        AudioItem item = currentItem;
        return state == State.Playing && item != null && item.trackType.isLiveStream();
    }

    /**
     * True while a prepared track is playing or paused.
     */
    public boolean isTrackLoaded() {
        return state == State.Playing || state == State.Paused;
    }

    /**
     * The item in the player, null with none.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The current item's title, its uri when it has none, "" with no track.
     */
    public String getNowPlayingText() {
        AudioItem item = currentItem;
        if (item == null)
            return "";
        return item.title.length() > 0 ? item.title : item.uri;
    }

    /**
     * In ms; -1 with no loaded track.
     */
    public int getPosition() {
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    /**
     * In ms; -1 with no loaded track and for a live stream.
     */
    public int getDuration() {
        // A live stream has no end, so its duration is reported as -1 even while it plays.
        return isTrackLoaded() && !currentItem.trackType.isLiveStream() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        // Ignored while Preparing or Stopped; to start a coming track somewhere other than its
        // beginning, set startPosition instead.
        if (!isTrackLoaded())
            return;
        player.seekTo(position);
        // The broadcast carries the requested position, not a position read back from the player.
        send(new Intent(BROADCAST_POSITION_CHANGED)
            .putExtra("com.obtano.bts.extra.SEEK_POSITION", position));
    }

    /**
     * True stops playback at the end of the current track instead of moving on.
     */
    public void setStopAfterCurrent(boolean stopAfterCurrent) {
        this.stopAfterCurrent = stopAfterCurrent;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // The mode is stored on the list, so this does nothing without a list, and a new list
        // brings its own mode.
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Plays the track at index, -1 for the list's current one (the first when it has none); a
     * paused track at that index resumes.
     */
    private void play(int index) {
        // Reads the volatile field once, so all the checks and the prepare below use the same
        // list.
        Playlist list = playlist;
        if (list == null || list.size() == 0) {
            error(getString(R.string.error_no_playlist));
            return;
        }
        if (index == -1)
            index = Math.max(list.getCurrentIndex(), 0);
        if (!list.isValidIndex(index)) {
            error(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        // Resumes only when paused on the same index, holding the same item. If setPlaylist has
        // swapped lists and a different item sits at that index, that item is prepared from the
        // start instead.
        if (state == State.Paused && list.isCurrentIndex(index)
            && AudioItem.areSame(currentItem, list.getItem(index))) {
            player.start();
            setState(State.Playing);
            // pause dropped the foreground, so it is taken again here with a fresh notification.
            startForeground(NOTIFICATION_ID, buildNotification());
            return;
        }
        // The list's current index moves before preparing, so onCompletion advances from this
        // track.
        list.setCurrentIndex(index);
        prepare(list.getItem(index));
    }

    /**
     * After previous or next: plays the new current track, or while stopped only reports it and
     * the state.
     */
    private void changeTrack() {
        // While stopped, no player is built: the screens get the new track and a repeated Stopped
        // state. From Paused or Preparing, the new track is prepared and starts playing.
        if (state == State.Stopped) {
            send(new Intent(BROADCAST_TRACK_CHANGED));
            setState(State.Stopped);
        } else {
            prepare(playlist.getCurrentItem());
        }
    }

    private void prepare(AudioItem item) {
        // The old player is released first, so its prepared, completion and error callbacks cannot
        // fire for the new track.
        release();
        // Set before the broadcasts, so a receiver that calls getCurrentItem or getNowPlayingText
        // sees the new track.
        currentItem = item;
        send(new Intent(BROADCAST_TRACK_CHANGED));
        sendNowPlayingText();
        setState(State.Preparing);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // The asset uri is resolved against the playlist's folder through
                // Playlist.assetPath. MediaPlayer lets the caller close the descriptor once
                // setDataSource has returned.
                AssetFileDescriptor afd = getAssets().openFd(Playlist.assetPath(playlist.folder, item.uri));
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                // Web links and file paths go straight to MediaPlayer as a string.
                player.setDataSource(item.uri);
            }
            // Preparation runs in the background, and the result arrives as onPrepared or onError.
            player.prepareAsync();
        } catch (IOException e) {
            // error stops the service, so a track that fails to open ends playback rather than
            // moving on.
            error(getString(R.string.unable_to_play, getNowPlayingText()));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A startPosition of 30000 seeks to 30 s before starting, and 0 or less starts at the
        // beginning. The field is cleared either way, so only this track uses it.
        if (startPosition > 0)
            mp.seekTo(startPosition);
        startPosition = 0;
        mp.start();
        setState(State.Playing);
        // The foreground is taken on every start, so the notification title follows the new track.
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    /**
     * Moves on by the repeat and shuffle mode, unless told to stop after this track.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Playlist list = playlist;
        // next with TRACK_ENDED moves the list and returns whether there is a track to play. When
        // it returns false, or when stopAfterCurrent is set, playback stops.
        if (!stopAfterCurrent && list != null && list.next(Playlist.AdvanceCause.TRACK_ENDED))
            prepare(list.getCurrentItem());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        error(getString(R.string.unable_to_play, getNowPlayingText()));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and skip on to another track.
        return true;
    }

    private void pause() {
        // Ignored while Preparing, so a track that is being prepared still starts when it is
        // ready.
        if (state != State.Playing)
            return;
        player.pause();
        setState(State.Paused);
        // The notification goes away while paused; play puts it back when resuming.
        stopForeground(true);
    }

    private void stop() {
        release();
        // Read before clearing, so the now-playing text is sent only when a track actually went
        // away.
        boolean hadTrack = currentItem != null;
        currentItem = null;
        if (hadTrack)
            sendNowPlayingText();
        setState(State.Stopped);
        stopForeground(true);
        // The service ends once no screen is bound.
        stopSelf();
    }

    /**
     * Stops, then reports the message, so the screens show it last.
     */
    private void error(String message) {
        stop();
        send(new Intent(BROADCAST_ERROR).putExtra("com.obtano.bts.extra.ERROR_MESSAGE", message));
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State state) {
        this.state = state;
        Playlist list = playlist;
        // The state is mirrored into the list so it can be read there as well.
        if (list != null)
            list.playerState = state;
        send(new Intent(BROADCAST_STATE_CHANGED)
            .putExtra("com.obtano.bts.extra.STATE", state.name())
            .putExtra("com.obtano.bts.extra.PLAYER_TYPE", 0));
    }

    private void sendNowPlayingText() {
        send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
            .putExtra("com.obtano.bts.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
    }

    private void send(Intent intent) {
        // Every broadcast gets CATEGORY_DEFAULT, so receivers' filters must list it as well.
        broadcaster.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    /**
     * Opens the playlist's screen, or the app when the list names none.
     */
    private Notification buildNotification() {
        // Creating the channel again with the same id leaves the existing channel in place, so
        // this can run on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, getString(R.string.audio_player_notification_channel),
                    NotificationManager.IMPORTANCE_LOW));
        }
        Playlist list = playlist;
        // The owner class is opened with a fromNotification extra. Without an owner, the app's
        // launch intent is used, and when even that is null the notification has no tap action.
        Intent open = list != null && list.ownerClassName != null
            ? new Intent().setClassName(this, list.ownerClassName).putExtra("fromNotification", true)
            : getPackageManager().getLaunchIntentForPackage(getPackageName());
        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(getNowPlayingText())
            .setContentIntent(open == null ? null : PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
            .setOngoing(true)
            .build();
    }

    /**
     * Has the playlist's manager load the list (PLAYLIST_LOAD_INTENT), then plays index in it.
     */
    private void loadAndPlay(Intent intent, final String id, final int index) {
        // prefix belongs to the manager, and all three of its result actions are built from it.
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        final String loadedAction = prefix + "broadcast.PLAYLIST_LOADED";
        loadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent result) {
                String resultId = result.getStringExtra(MANAGER_EXTRA_PLAYLIST_ID);
                // A result for another list is ignored and the wait goes on; a result without an
                // id is treated as this list's.
                if (resultId != null && !resultId.equals(id))
                    return;
                Playlist loaded = null;
                // The list was set on the manager's worker thread, so it is read under the same
                // lock, and only a list with the awaited id is taken.
                synchronized (Playlist.LOCK) {
                    if (loadedPlaylist != null && id.equals(loadedPlaylist.id))
                        loaded = loadedPlaylist;
                }
                // The receiver is unregistered before acting, so only one result is ever handled.
                endLoad();
                // PLAYLIST_NOT_LOADED, ERROR, or a LOADED whose list was not handed over all end
                // in the no-playlist error.
                if (loaded == null || !loadedAction.equals(result.getAction())) {
                    error(getString(R.string.error_no_playlist));
                    return;
                }
                setPlaylist(loaded);
                play(index);
            }
        };
        IntentFilter filter = new IntentFilter(loadedAction);
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load is requested, so a fast result cannot be missed.
        broadcaster.registerReceiver(loadReceiver, filter);
        // A cancelled PendingIntent means no result will come, so the wait ends here with an
        // error.
        try {
            ((PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT)).send();
        } catch (PendingIntent.CanceledException e) {
            endLoad();
            error(getString(R.string.error_no_playlist));
        }
    }

    /**
     * Stops waiting for a list being loaded.
     */
    private void endLoad() {
        // Does nothing when no load is pending, so every command can call it.
        if (loadReceiver != null) {
            broadcaster.unregisterReceiver(loadReceiver);
            loadReceiver = null;
        }
    }
}
