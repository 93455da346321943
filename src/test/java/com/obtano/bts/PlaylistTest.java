/*
 * Tests Playlist built through PlaylistExpander. One test steps a six-track list with next and
 * previous, in shuffled and in list order. The other serves M3U text from a local HttpServer and
 * checks two things: that a playlist entry is expanded into its tracks, with relative entries
 * resolved against the list's URL, and that cancelling a build while it is still reading makes
 * build return null.
 */
package com.obtano.bts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Each name is passed as all three string arrays alike, and its type comes from the suffix:
     * "mix.m3u" becomes "playlist" and "local.wav" becomes "track".
     */
    private static Playlist.PlaylistExpander expander(String... files) {
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++)
            types[i] = files[i].endsWith(".m3u") ? "playlist" : "track";
        return new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication())
            .addTracks(files, files, files, types);
    }

    @Test
    public void shuffledOrderPlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist list = expander("a", "b", "c", "d", "e", "f").build();
        // An identical list that is never shuffled, so the test can expect the shuffled list to no
        // longer share its order; null is expected to share no order at all.
        Playlist copy = expander("a", "b", "c", "d", "e", "f").build();
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The current index is set before shuffle because the shuffled order must begin at the
        // current track, which is why played starts with 3.
        list.setCurrentIndex(3);
        list.shuffle();
        assertFalse(list.sharesOrderWith(copy));
        assertFalse(copy.sharesOrderWith(null));

        List<Integer> played = new ArrayList<>(List.of(3));
        // The loop runs until next reports on track end that it cannot advance; six entries that
        // are all distinct mean every track played exactly once, the starting one included.
        while (list.next(Playlist.AdvanceCause.TRACK_ENDED))
            played.add(list.getCurrentIndex());
        assertEquals(6, played.size());
        assertEquals(6, played.stream().distinct().count());
        // After the loop the current track is played.get(5); previous must step back along the
        // shuffled order to played.get(4), not to the index below.
        list.previous();
        assertEquals(played.get(4).intValue(), list.getCurrentIndex());

        // In list order a manual next wraps even with repeat off.
        list.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        // Index 5 is the last of six, so the manual next wraps to 0 and previous from 0 wraps back
        // to 5.
        list.setCurrentIndex(5);
        assertTrue(list.next(Playlist.AdvanceCause.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        list.previous();
        assertEquals(5, list.getCurrentIndex());
    }

    @Test
    public void expandsAPlaylistFileFromAUrlAndStopsWhenCancelled() throws Exception {
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, which is read back when building base.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler writes and flushes the first entry so the client can read it. For slow.m3u
        // it then signals and blocks until released, which keeps the build stuck halfway through
        // the download.
        server.createContext("/lists/", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write("#EXTM3U\n#EXTINF:3,First\nfirst.wav\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
            if (exchange.getRequestURI().getPath().endsWith("slow.m3u")) {
                requested.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // An absolute URL is expected to stay as written, while the relative first.wav is
            // expected to be resolved against base.
            out.write("https://example.org/second.wav\n".getBytes(StandardCharsets.UTF_8));
            out.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/lists/";
            Playlist list = expander("local.wav", base + "mix.m3u").build();
            // local.wav plus the two entries of mix.m3u gives 3; item 1 takes its title from the
            // #EXTINF line.
            assertEquals(3, list.size());
            assertEquals(base + "first.wav", list.getItem(1).uri);
            assertEquals("First", list.getItem(1).title);
            assertEquals("https://example.org/second.wav", list.getItem(2).uri);

            Playlist.PlaylistExpander slow = expander(base + "slow.m3u");
            assertTrue(slow.isStarted());
            Future<Playlist> result = Executors.newSingleThreadExecutor().submit(slow::build);
            // Waits until the partial body has been sent, so the cancel lands while build is still
            // reading.
            requested.await();
            assertTrue(slow.isRunning());
            slow.cancel();
            // Releasing only after cancel lets the handler finish and the build notice the cancel
            // before it completes.
            release.countDown();
            assertNull(result.get());
            assertTrue(slow.isCancelled());
            assertFalse(slow.isRunning());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
