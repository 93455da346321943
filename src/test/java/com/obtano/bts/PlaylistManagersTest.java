/*
 * Runs the three playlist manager IntentServices directly with the intents the screens send. It
 * asserts on the local broadcasts they answer with and on the STATUS string each keeps in shared
 * preferences. The managers hold their playlist in static fields, which are cleared before each
 * test and read back through static getters after a load. expandSaveAndLoad drives the expand,
 * save and load round trip shared by all three managers. The other tests cover fresh, stale,
 * missing and unreadable files, expanding or saving with no list, and cancelling queued work.
 */
package com.obtano.bts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The three playlist managers run LOAD, EXPAND, SAVE and CANCEL as the screens send them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Extra names are shared by every manager; only action and broadcast names carry a manager's
     * own prefix.
     */
    private static final String EXTRA = "com.obtano.bts.PlaylistManager.extra.";
    private static final String M39 = "com.obtano.bts.Audio366239.PlaylistManager.";
    private static final String M92 = "com.obtano.bts.Audio366292.PlaylistManager.";
    private static final String M00 = "com.obtano.bts.Audio294600.PlaylistManager.";
    private static final String FILE = "test_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void listen() {
        // The current playlists are static, so all three are cleared before each test.
        Audio366239_PlaylistManager.setCurrentPlaylist(null);
        Audio366292_PlaylistManager.setCurrentPlaylist(null);
        Audio294600_PlaylistManager.setLoadedPlaylist(null);
        // One receiver per manager, all adding to the same list. run() clears that list first, so
        // its last entry is what the manager just sent.
        for (String prefix : new String[] {M39, M92, M00}) {
            IntentFilter filter = new IntentFilter();
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                    "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
                filter.addAction(prefix + "broadcast." + name);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    received.add(intent);
                }
            }, filter);
        }
    }

    /**
     * Starts the manager with the intent as Android does and returns the broadcast it sent.
     */
    private Intent run(Class<? extends IntentService> manager, Intent intent) {
        received.clear();
        intent.setClass(app, manager);
        // handleIntent runs onHandleIntent on the test thread, and idling the main looper then
        // delivers the broadcasts.
        Robolectric.buildIntentService(manager, intent).create().handleIntent();
        ShadowLooper.idleMainLooper();
        // Throws if the manager sent no broadcast.
        return received.get(received.size() - 1);
    }

    private Intent load(Class<? extends IntentService> manager, String prefix, String file,
                        long maxAge) {
        return run(manager, new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", file)
            .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
    }

    private static String status(Intent broadcast) {
        return broadcast.getStringExtra(EXTRA + "STATUS");
    }

    private String storedStatus(String prefix) {
        // The preferences name is the prefix without its trailing dot, for example
        // com.obtano.bts.Audio366239.PlaylistManager.
        return app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0)
            .getString("STATUS", null);
    }

    /**
     * As a screen refreshes its list: hands the manager the bare list it owns, sends EXPAND with
     * its track arrays and SAVE_AFTER_EXPANDING, then loads the saved file back.
     */
    private Playlist expandSaveAndLoad(Class<? extends IntentService> manager, String prefix,
                                       String id, int[] arrays) {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.playlistId = id;
        // The owner class comes from the id's folder, so Audio366239/playlist_776606_702461_366239
        // gives com.obtano.bts.Audio366239.
        builder.ownerClassName = "com.obtano.bts." + id.substring(0, id.indexOf('/'));
        // A list with no tracks yet, which EXPAND must fill from the resource arrays.
        Playlist bare = builder.build();
        if (prefix.equals(M39))
            Audio366239_PlaylistManager.setCurrentPlaylist(bare);
        else if (prefix.equals(M92))
            Audio366292_PlaylistManager.setCurrentPlaylist(bare);
        else
            Audio294600_PlaylistManager.setLoadedPlaylist(bare);

        received.clear();
        run(manager, new Intent(prefix + "action.EXPAND")
            .putExtra(EXTRA + "FILES_RES_ID", arrays[0]).putExtra(EXTRA + "TITLES_RES_ID", arrays[1])
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrays[2])
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrays[3])
            .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        // SAVE_AFTER_EXPANDING yields exactly two broadcasts, EXPANDED and then SAVED, and leaves
        // the stored status at SAVED.
        assertEquals(2, received.size());
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
        assertEquals(id, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", received.get(1).getAction());
        assertEquals("SAVED", storedStatus(prefix));

        // A max age of 86400000 ms, one day, accepts the file just written, and a successful load
        // changes the stored status to FRESH.
        Intent loaded = load(manager, prefix, FILE, 86400000L);
        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals(id, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("FRESH", storedStatus(prefix));
        Playlist playlist = prefix.equals(M39) ? Audio366239_PlaylistManager.getCurrentPlaylist()
            : prefix.equals(M92) ? Audio366292_PlaylistManager.getCurrentPlaylist()
            : Audio294600_PlaylistManager.getLoadedPlaylist();
        assertEquals(id, playlist.id);
        // The folder is the part of the id before its first slash.
        assertEquals(id.substring(0, id.indexOf('/')), playlist.folder);
        assertEquals(builder.ownerClassName, playlist.ownerClassName);
        return playlist;
    }

    private static final int[] A39_ARRAYS = {R.array.Audio366239_track_files,
        R.array.Audio366239_track_titles, R.array.Audio366239_track_descriptions,
        R.array.Audio366239_track_types};

    @Test
    public void eachManagerExpandsSavesAndLoadsItsPlaylist() {
        Playlist radio = expandSaveAndLoad(Audio366239_PlaylistManager.class, M39,
            "Audio366239/playlist_776606_702461_366239", A39_ARRAYS);
        assertEquals(3, radio.size());
        assertEquals("Evening Chime", radio.getItem(1).title);
        assertTrue(radio.getItem(2).trackType.isLiveStream());
        // For a live stream, the track key is its URL.
        assertEquals("http://radio.example.com:8000/live", radio.getTrackKey(2));

        // The playlist file in the assets gives way to the two tracks it lists.
        assertFalse(Playlist.isExpandable(app, A39_ARRAYS[3], A39_ARRAYS[0]));
        assertTrue(Playlist.isExpandable(app, R.array.Audio366292_track_types,
            R.array.Audio366292_track_files));
        Playlist mix = expandSaveAndLoad(Audio366292_PlaylistManager.class, M92,
            "Audio366292/playlist_776606_702461_366292", new int[] {
                R.array.Audio366292_track_files, R.array.Audio366292_track_titles,
                R.array.Audio366292_track_descriptions, R.array.Audio366292_track_types});
        // Items hold the expansion, with night_train at 2 and Dawn Birds at 3, while files still
        // holds the arrays as given, with ambient_mix.m3u at index 2.
        assertEquals(4, mix.size());
        assertEquals("harbour_fog.wav", mix.getItem(1).uri);
        assertEquals("night_train.wav", mix.getItem(2).uri);
        assertEquals("Night Train", mix.getItem(2).title);
        assertEquals("Dawn Birds", mix.getItem(3).title);
        assertEquals(AudioItem.TrackType.TRACK, mix.getItem(3).trackType);
        assertEquals("ambient_mix.m3u", mix.files[2]);

        Playlist themes = expandSaveAndLoad(Audio294600_PlaylistManager.class, M00,
            "Audio294600/playlist", new int[] {
                R.array.Audio294600_track_files, R.array.Audio294600_track_titles,
                R.array.Audio294600_track_descriptions, R.array.Audio294600_track_types});
        assertEquals(3, themes.size());
        assertEquals("closing_theme.wav", themes.getItem(2).uri);
        assertEquals("Closing Theme", themes.getItem(2).title);
        // The third manager's preferences name is read from its own getter rather than derived
        // from the prefix.
        assertEquals("FRESH", app.getSharedPreferences(
            Audio294600_PlaylistManager.getPreferencesName(), 0).getString("STATUS", null));
    }

    @Test
    public void loadTellsFreshFromStaleMissingAndUnreadableFiles() throws Exception {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app)
            .addTracks(app, A39_ARRAYS[0], A39_ARRAYS[1], A39_ARRAYS[2], A39_ARRAYS[3]);
        builder.playlistId = "Audio366239/list";
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Playlist saved = builder.build();
        saved.setCurrentIndex(2);
        new Playlist.PlaylistStorage(saved).write(app, FILE);

        File file = app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // The writer stamps the file with the current time, which is then set back two days so a
        // one-day max age must reject it.
        assertTrue(Math.abs(System.currentTimeMillis() - json.getLong("timestamp")) < 60000);
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(json.toString());
        }
        Intent stale = load(Audio366239_PlaylistManager.class, M39, FILE, 86400000L);
        assertEquals(M39 + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", status(stale));
        // A stale file is not loaded at all, so the current playlist stays null.
        assertNull(Audio366239_PlaylistManager.getCurrentPlaylist());

        // A max age of 0 takes the file whatever its age, with its modes and current index.
        Intent fresh = load(Audio366239_PlaylistManager.class, M39, FILE, 0L);
        assertEquals(M39 + "broadcast.PLAYLIST_LOADED", fresh.getAction());
        Playlist loaded = Audio366239_PlaylistManager.getCurrentPlaylist();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(2, loaded.getCurrentIndex());
        // Modes and the current index are restored, but the player state comes back as Stopped.
        assertEquals(AudioService.State.Stopped, loaded.playerState);

        Intent missing = load(Audio366239_PlaylistManager.class, M39, "none.json", 0L);
        assertEquals(M39 + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
        // A missing file reports NOT_FOUND both in the broadcast and in the stored status.
        assertEquals("NOT_FOUND", status(missing));
        assertEquals("NOT_FOUND", storedStatus(M39));

        try (FileWriter writer = new FileWriter(file)) {
            // Truncated JSON with an unclosed array gives ERROR_LOADING rather than NOT_FOUND.
            writer.write("{\"timestamp\": 1, \"items\": [");
        }
        Intent unreadable = load(Audio366239_PlaylistManager.class, M39, FILE, 0L);
        assertEquals(M39 + "broadcast.PLAYLIST_NOT_LOADED", unreadable.getAction());
        assertEquals("ERROR_LOADING", status(unreadable));

        Playlist.PlaylistStorage cancelled = new Playlist.PlaylistStorage();
        cancelled.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
        // A storage already marked CANCELLED stays cancelled through open and is not counted as
        // failed.
        cancelled.open(app, FILE);
        assertTrue(cancelled.isCancelled());
        assertFalse(cancelled.hasFailed());
    }

    @Test
    public void failuresAndCancelAreBroadcastWithTheirStatus() {
        // Before this, setUp cleared every current playlist, so EXPAND has no list and answers
        // with an ERROR broadcast.
        Intent noList = run(Audio366239_PlaylistManager.class, new Intent(M39 + "action.EXPAND"));
        assertEquals(M39 + "broadcast.ERROR", noList.getAction());
        assertEquals("ERROR_EXPANDING", status(noList));

        // With nothing loaded, SAVE fails and leaves ERROR_SAVING in both the broadcast and the
        // stored status.
        Intent nothingToSave = run(Audio366239_PlaylistManager.class,
            new Intent(M39 + "action.SAVE").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals("ERROR_SAVING", status(nothingToSave));
        assertEquals("ERROR_SAVING", storedStatus(M39));

        // CANCEL acts in onStartCommand, on the main thread, and reaches the work queued after it.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.playlistId = "Audio366239/list";
        Audio366239_PlaylistManager.setCurrentPlaylist(builder.build());
        for (String action : new String[] {"LOAD", "EXPAND"}) {
            received.clear();
            Intent work = new Intent(M39 + "action." + action, null, app,
                Audio366239_PlaylistManager.class).putExtra(EXTRA + "FILENAME", FILE);
            Audio366239_PlaylistManager manager = Robolectric
                .buildIntentService(Audio366239_PlaylistManager.class).create().get();
            // CANCEL is delivered before the work reaches onHandleIntent, so each action finds
            // itself cancelled: LOAD reports CANCELLED_LOADING and EXPAND reports
            // CANCELLED_EXPANDING.
            manager.onStartCommand(new Intent(M39 + "action.CANCEL", null, app,
                Audio366239_PlaylistManager.class), 0, 1);
            manager.onHandleIntent(work);
            ShadowLooper.idleMainLooper();
            Intent cancelled = received.get(0);
            assertEquals(M39 + "broadcast.ERROR", cancelled.getAction());
            assertEquals("CANCELLED_" + action + "ING", status(cancelled));
        }
        // The cancel broadcast carries the id of the current playlist.
        assertEquals("Audio366239/list", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
    }
}
