/*
 * Drives AudioService with start commands built by send(). Robolectric's ShadowMediaPlayer gives
 * every source a 3000 ms duration and no preparation delay. Every local broadcast is recorded as
 * its action suffix followed by the values of the known extras. Tests compare that list with an
 * exact expected sequence and clear it between steps. The main looper is idled, or advanced by a
 * set time, so the player can reach its next state. Playlists are built in memory with
 * PlaylistExpander, or written to a file and loaded through Audio366239_PlaylistManager for the
 * load path.
 */
package com.obtano.bts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * AudioService plays, pauses, stops and moves between tracks from the intents the screens send,
 * with MediaPlayer as Robolectric hosts it (every source lasts 3 s).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String BROADCAST = "com.obtano.bts.broadcast.";
    private static final String TRACK_INDEX = "com.obtano.bts.extra.TRACK_INDEX";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> received = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private int startId;

    @Before
    public void startService() {
        // MediaInfo(3000, 0) means 3000 ms long and prepared with no delay, so a play reaches
        // Playing as soon as the main looper is idled.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        AudioService.onPlaylistLoaded(null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "TRACK_CHANGED",
                "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "ERROR"})
            filter.addAction(BROADCAST + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the shared prefix so entries read like "STATE_CHANGED Playing". Each
                // extra present is appended after a space, in the fixed order of the array below.
                String action = intent.getAction().substring(BROADCAST.length());
                for (String extra : new String[] {"STATE", "NOW_PLAYING_TEXT", "SEEK_POSITION",
                        "ERROR_MESSAGE"}) {
                    if (intent.hasExtra("com.obtano.bts.extra." + extra))
                        action += " " + intent.getExtras().get("com.obtano.bts.extra." + extra);
                }
                received.add(action);
            }
        }, filter);
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    private Playlist playlist(String id, String... files) {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.playlistId = id;
        builder.ownerClassName = "com.obtano.bts.Audio366292";
        String[] titles = new String[files.length];
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "Track " + i;
            // A file starting with http is typed as a stream and anything else as a track, which
            // the streaming test relies on.
            types[i] = files[i].startsWith("http") ? "stream" : "track";
        }
        // No descriptions are given, only an empty array.
        return builder.addTracks(files, titles, new String[0], types).build();
    }

    private Playlist twoTracks() {
        Playlist list = playlist("Audio366292/list", "rain_on_glass.wav", "harbour_fog.wav");
        service.setPlaylist(list);
        return list;
    }

    private void send(String action, int index) {
        controller.withIntent(new Intent(action, null, app, AudioService.class)
            .putExtra(TRACK_INDEX, index)).startCommand(0, ++startId);
        // Idling after every command lets the posted prepare callbacks, state changes and
        // broadcasts run before the test asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void playIntentPlaysTheTrackInTheForeground() {
        Playlist list = twoTracks();
        // startPosition is applied when the track starts and then reset to 0, as the two
        // assertions below check.
        service.startPosition = 2000;
        send(service.getPlayAction(), 1);

        assertEquals(2000, service.getPosition());
        assertEquals(0, service.startPosition);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(AudioService.State.Playing, list.playerState);
        assertEquals(1, list.getCurrentIndex());
        assertEquals("harbour_fog.wav", service.getCurrentItem().uri);
        assertEquals("Track 1", service.getNowPlayingText());
        assertEquals(3000, service.getDuration());
        // A track change comes first, then the new now-playing text, then Preparing and Playing in
        // that order.
        assertEquals(List.of("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Track 1",
            "STATE_CHANGED Preparing", "STATE_CHANGED Playing"), received);

        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent)
            .getSavedIntent();
        assertEquals("com.obtano.bts.Audio366292", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        received.clear();
        // A seek broadcasts only POSITION_CHANGED with the new position in milliseconds.
        service.seekTo(1000);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("POSITION_CHANGED 1000"), received);
        assertEquals(1000, service.getPosition());
    }

    @Test
    public void pauseResumesAtItsPositionAndStopEndsTheService() {
        Playlist list = twoTracks();
        send(service.getPlayAction(), 0);
        // Advancing the clock by 1 s while playing produces the 1000 ms position checked after
        // resuming.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        assertEquals(AudioService.State.Paused, list.playerState);
        // Pausing also takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        received.clear();
        send(service.getPlayAction(), -1);
        assertTrue(service.isPlaying());
        assertEquals(1000, service.getPosition());
        assertEquals(List.of("STATE_CHANGED Playing"), received);

        received.clear();
        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertNull(service.getCurrentItem());
        assertEquals(-1, service.getPosition());
        assertEquals(0, list.getCurrentIndex());
        // The trailing space shows the now-playing text was cleared to an empty string. Stopping
        // leaves the playlist cursor on index 0 while the current item becomes null and the
        // position reads -1.
        assertEquals(List.of("NOW_PLAYING_TEXT_CHANGED ", "STATE_CHANGED Stopped"), received);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void endOfTrackMovesOnByTheRepeatMode() {
        Playlist list = twoTracks();
        // Each row gives the repeat mode, stop-after-current, the state expected once the 3 s
        // track ends, and the expected index. Starting on index 1, the last track: OFF stops
        // there, ONE_TRACK replays it, ALL_TRACKS wraps to 0, and stop-after-current stops even
        // under ALL_TRACKS.
        Object[][] cases = {
            {Playlist.RepeatMode.OFF, false, AudioService.State.Stopped, 1},
            {Playlist.RepeatMode.ONE_TRACK, false, AudioService.State.Playing, 1},
            {Playlist.RepeatMode.ALL_TRACKS, false, AudioService.State.Playing, 0},
            {Playlist.RepeatMode.ALL_TRACKS, true, AudioService.State.Stopped, 1},
        };
        for (Object[] c : cases) {
            service.setRepeatMode((Playlist.RepeatMode) c[0]);
            service.setStopAfterCurrent((Boolean) c[1]);
            send(service.getPlayAction(), 1);
            received.clear();
            // Advancing by exactly the 3000 ms duration makes the track complete.
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            assertEquals(c[0] + " " + c[1], c[2], service.getState());
            assertEquals(c[3], list.getCurrentIndex());
            assertEquals(c[2] == AudioService.State.Playing, received.contains("TRACK_CHANGED"));
        }
        // setRepeatMode writes through to the playlist, so the mode from the last row is left on
        // it.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, list.repeatMode);
    }

    @Test
    public void previousAndNextWrapAndOnlyMoveTheCursorWhenStopped() {
        Playlist list = twoTracks();
        send(service.getPlayAction(), 0);
        // From index 0, previous wraps to the last track, index 1, and keeps playing. Next from 1
        // then wraps back to 0.
        send(service.getPreviousAction(), -1);
        assertEquals(1, list.getCurrentIndex());
        assertEquals("harbour_fog.wav", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
        send(service.getNextAction(), -1);
        assertEquals(0, list.getCurrentIndex());
        assertEquals("rain_on_glass.wav", service.getCurrentItem().uri);

        send(service.getStopAction(), -1);
        received.clear();
        // While stopped, next only moves the cursor and reports the track change, and the state
        // stays Stopped.
        send(service.getNextAction(), -1);
        assertEquals(1, list.getCurrentIndex());
        assertTrue(service.isStopped());
        assertEquals(List.of("TRACK_CHANGED", "STATE_CHANGED Stopped"), received);
    }

    /**
     * Sends the PLAY a download's autoplay sends: it names the list and how to load it.
     */
    private void playFromFile(String file) {
        received.clear();
        // The manager's load intent is wrapped in a PendingIntent keyed by the file name's hash,
        // as an autoplay would send it.
        Intent load = Audio366239_PlaylistManager.createLoadIntent(app, file);
        controller.withIntent(new Intent(service.getPlayAction(), null, app, AudioService.class)
            .putExtra(TRACK_INDEX, 1)
            .putExtra("com.obtano.bts.extra.PLAYLIST_ID", "Audio366239/saved")
            .putExtra("com.obtano.bts.extra.PLAYLIST_MANAGER_PREFIX",
                Audio366239_PlaylistManager.getActionPrefix())
            .putExtra("com.obtano.bts.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(app, file.hashCode(), load, PendingIntent.FLAG_IMMUTABLE)))
            .startCommand(0, ++startId);
        // The started service must carry the load intent's action, which shows the service fired
        // the PendingIntent. Running the manager then hands its result back to the service.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), started.getAction());
        Robolectric.buildIntentService(Audio366239_PlaylistManager.class, started).create()
            .handleIntent();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void playWithAPlaylistIdLoadsItThroughItsManagerFirst() throws Exception {
        // A missing file leaves no playlist, so the service stays stopped and its last broadcast
        // is the error.
        playFromFile("missing.json");
        assertTrue(service.isStopped());
        assertNull(service.getPlaylist());
        assertEquals("ERROR There is no playlist.", received.get(received.size() - 1));

        Playlist saved = playlist("Audio366239/saved", "morning_bell.wav", "evening_chime.wav");
        new Playlist.PlaylistStorage(saved).write(app, "saved.json");
        // With the file written, the same PLAY loads the list and plays the index the intent
        // named, 1.
        playFromFile("saved.json");
        assertEquals("Audio366239/saved", service.getPlaylist().id);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("evening_chime.wav", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }

    @Test
    public void playsAStreamByUrlAndReportsWhatItCannotPlay() {
        service.setPlaylist(playlist("Audio366239/list", "http://127.0.0.1/live",
            "missing.wav"));
        send(service.getPlayAction(), 0);
        // An http source counts as streaming, and a stream reports -1 for its duration.
        assertTrue(service.isStreaming());
        assertEquals(-1, service.getDuration());

        received.clear();
        // missing.wav cannot be played, so the service stops and names the track's title in the
        // error.
        send(service.getPlayAction(), 1);
        assertTrue(service.isStopped());
        assertEquals("ERROR Unable to play Track 1", received.get(received.size() - 1));

        // Without a playlist, play only reports an error.
        service.setPlaylist(null);
        send(service.getPlayAction(), 0);
        assertEquals("ERROR There is no playlist.", received.get(received.size() - 1));
    }
}
