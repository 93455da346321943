/*
 * Runs ScreenJobs' shared screen checks against Audio366239, whose third row is a live stream. The
 * track-info tests point that row at a local status page, or at a port with nothing listening.
 * They then read the dialog that StreamInfoTask's result fills in and the URL the screen keeps
 * after onError. A last test checks that the stream row is refused as a ringtone.
 */
package com.obtano.bts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.sun.net.httpserver.HttpServer;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

public class Audio366239Test extends ScreenJobs<Audio366239> {
    @Override
    Class<Audio366239> screenClass() {
        return Audio366239.class;
    }

    @Override
    String[] titles() {
        return new String[] { "Morning Bell", "Evening Chime", "Example Radio Live" };
    }

    @Override
    String managerPreferences() {
        return "com.obtano.bts.Audio366239.PlaylistManager";
    }

    @Override
    String firstAsset() {
        return "Audio366239/morning_bell.wav";
    }

    /**
     * Points the live stream row at a server of the test's own.
     */
    private void streamFrom(String url) {
        ((AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(2).uri = url;
    }

    @Test
    public void trackInfoOfTheLiveStreamReadsItsStatusPage() throws Exception {
        // Port 0 lets the system pick a free port, read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html is served, the path StreamInfoTask asks for in place of the stream's own
        // path.
        server.createContext("/7.html", exchange -> {
            // Fields in page order: 12 current, 1 status, 30 peak, 100 max, 9 unique, 128 kbit/s,
            // then the title.
            byte[] body = "<html><body>12,1,30,100,9,128,Evening News</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            streamFrom("http://127.0.0.1:" + server.getAddress().getPort() + "/live");
            // Runs while the server is still up; the lookup happens during this call because
            // AndroidHost runs background work inline.
            pick(2, TRACK_INFO);
        } finally {
            // A delay of 0 stops the server at once, without waiting for open exchanges.
            server.stop(0);
        }
        String newline = System.getProperty("line.separator");
        // The row's title and the page's song title, with a blank line between them.
        assertEquals("Example Radio Live" + newline + newline + "Evening News", dialogText(R.id.title_text));
        // Built from the first field (12) and the fifth (9).
        assertTrue(dialogText(R.id.shoutcast_text).contains("Listeners: 12 (9 unique)"));
    }

    /**
     * A server that does not answer still opens the dialog; its URL is kept as a bad one.
     */
    @Test
    public void trackInfoOfASilentStreamShowsTheItem() throws Exception {
        int closedPort;
        // The socket closes at the end of the try block, leaving a port that was just free and now
        // has nothing listening, so the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String url = "http://127.0.0.1:" + closedPort + "/live";
        streamFrom(url);
        pick(2, TRACK_INFO);

        // The refused connection takes the ERROR_NO_ANSWER path, and onError hands the URL to the
        // screen.
        assertEquals(url, screen.lastBadHtml);
        assertEquals("Example Radio Live", dialogText(R.id.title_text));
        // The empty result gives no status text.
        assertEquals("", dialogText(R.id.shoutcast_text));
    }

    @Test
    public void aLiveStreamIsNoRingtone() throws Exception {
        // With the storage permission granted, the refusal can only come from the row being a
        // stream.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pick(2, RINGTONE);
        assertEquals("A live stream cannot be set as ringtone.", ShadowToast.getTextOfLatestToast());
    }
}
