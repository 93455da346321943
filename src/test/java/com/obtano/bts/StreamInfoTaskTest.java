/*
 * Tests StreamInfoTask against a local HTTP server that acts like a stream server. The server
 * returns the comma-separated status page only when a client with a browser User-Agent asks for
 * /7.html, and an admin page for any other request. Each test hands the task a stream URL, waits
 * for its background work, then runs the main looper so that the callbacks fire. The callback
 * records each call in order, so the tests check both what came back and the order of onError and
 * onPlaylistResult.
 */
package com.obtano.bts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StreamInfoTaskTest {
    /**
     * The seventh field, the title, itself holds commas, so the parse passes only if everything
     * after the sixth comma is kept as the title rather than split further.
     */
    private static final String STATUS_PAGE =
        "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
        + "<body>12,1,30,100,9,128,Band, The - Song, Part 2</body></html>";
    /**
     * Its body holds no comma list, so parsing it fails; every request other than a browser asking
     * for /7.html gets this page.
     */
    private static final String ADMIN_PAGE =
        "<html><head><title>Stream status</title></head><body><h1>Server Status</h1></body></html>";

    private HttpServer server;
    /**
     * Each callback appends one entry, so an assert on the whole list checks both which callbacks
     * ran and in what order.
     */
    private final List<String> calls = new ArrayList<>();
    private PlaylistResult result;

    private final StreamInfoTask.PlaylistCallback callback = new StreamInfoTask.PlaylistCallback() {
        @Override
        public void onPlaylistResult(PlaylistResult playlistResult) {
            calls.add("result");
            result = playlistResult;
        }

        @Override
        public void onError(String url, int errorCode) {
            calls.add("error " + url + " " + errorCode);
        }
    };

    /** Serves like a stream server: the status page only at /7.html and only to a browser. */
    private String serve(final String statusPage) throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default;
        // binding to loopback keeps the server local.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", (HttpExchange exchange) -> {
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            // A missing User-Agent header counts as not a browser and gets the admin page.
            boolean browser = agent != null && agent.startsWith("Mozilla/");
            String page = browser && "/7.html".equals(exchange.getRequestURI().getPath()) ? statusPage : ADMIN_PAGE;
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    private void lookUp(String url) throws Exception {
        StreamInfoTask task = new StreamInfoTask(callback);
        task.execute(new String[] { url });
        // The 20-second bound makes a hung request fail the test with a TimeoutException instead
        // of blocking it.
        task.get(20, TimeUnit.SECONDS);
        // The task's callbacks are posted to the main looper, which Robolectric runs only when
        // told to; without this step, calls would still be empty when the asserts run.
        ShadowLooper.idleMainLooper();
    }

    @After
    public void stopServer() {
        // A test that fails before serve leaves server null.
        if (server != null)
            server.stop(0);
    }

    @Test
    public void statusPageParsesIntoTheResult() throws Exception {
        lookUp(serve(STATUS_PAGE));

        assertEquals(List.of("result"), calls);
        assertEquals(12, result.currentListeners);
        assertEquals(1, result.status);
        assertEquals(30, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(9, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Band, The - Song, Part 2", result.getTitle());
    }

    @Test
    public void failuresReportTheUrlThenTheEmptyResult() throws Exception {
        String url = serve(ADMIN_PAGE);
        lookUp(url);
        // The error carries the URL exactly as it was passed in. The empty result still follows,
        // and assertSame requires that it is the single shared instance from
        // PlaylistResult.empty().
        assertEquals(List.of("error " + url + " -3", "result"), calls);
        assertSame(PlaylistResult.empty(), result);

        // Too few fields, and a field that is not a number
        for (String page : new String[] { "<body>12,1,30</body>", "<body>12,1,x,100,9,128,Song</body>" }) {
            // Each page gets a fresh server on a new port, and the old one is stopped first,
            // because stopServer stops only the last one.
            server.stop(0);
            url = serve(page);
            calls.clear();
            lookUp(url);
            assertEquals(List.of("error " + url + " -3", "result"), calls);
        }

        // No server listens on a port just given back
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        url = "http://127.0.0.1:" + port + "/stream";
        calls.clear();
        lookUp(url);
        // A refused connection gives code -1, unlike the -3 given when a page arrives but does not
        // parse.
        assertEquals(List.of("error " + url + " -1", "result"), calls);
        assertSame(PlaylistResult.empty(), result);
    }
}
