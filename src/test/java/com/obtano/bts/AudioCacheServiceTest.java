/*
 * Exercises the audio cache service end to end. Commands arrive as intents through its
 * ServiceController, and each IntentService it starts is built by hand and run on its own worker
 * looper. Broadcasts from the local broadcast manager are collected for the assertions. An
 * embedded HttpServer on a free port serves a fixed 200000-byte body, and the request path chooses
 * either a wrong content type or a response that pauses halfway. AsyncTask work goes to a paused
 * executor, so each test decides when it runs. tearDown releases any blocked response before
 * stopping the server.
 */
package com.obtano.bts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * AudioCacheService through its own intents and its binder. The services it starts are handed
 * their intents as Android would, and their work is awaited; tracks come from a server on
 * 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Random seeded with 1 fills the same bytes on every run, so a byte-for-byte comparison of the
     * cached file with this array proves the whole body arrived.
     */
    private static final byte[] AUDIO = new byte[200000];

    static {
        new Random(1).nextBytes(AUDIO);
    }

    /**
     * Filled on the main thread by the receiver. broadcast() returns the first match, so when an
     * action is broadcast twice, only the earlier one is seen.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Counted down by the /slow handler once its first 64 KiB are flushed, which lets the cancel
     * test act while the download is mid-stream.
     */
    private final CountDownLatch firstPartSent = new CountDownLatch(1);
    /**
     * Holds a /slow response open until counted down. tearDown counts it down too, so a test that
     * fails early does not leave the handler waiting its full ten seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Queued AsyncTask work waits here until a test calls runAll, which is why the delete and
     * overwrite tests call it before checking files.
     */
    private final PausedExecutorService deleter = new PausedExecutorService();
    /**
     * Written on the server's handler thread and read on the test thread, hence volatile. It holds
     * the Accept header of the latest request.
     */
    private volatile String acceptHeader;
    private Application app;
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * Incremented for every startCommand so each command gets its own start id.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system choose a free port, and url() reads the bound port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"DOWNLOADED", "ERROR", "DELETED", "SAVED"}) {
            filter.addAction("com.obtano.bts.AudioCache.broadcast." + name);
        }
        // An intent matches a filter only if all of its categories appear in it, so this admits
        // broadcasts that carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        ShadowPausedAsyncTask.overrideExecutor(deleter);
        service = start();
    }

    @After
    public void tearDown() {
        // Released first so that a handler still blocked on a /slow response can return before the
        // server stops.
        release.countDown();
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    /**
     * Serves AUDIO as audio/wav; a path starting with /page as text/html, and one starting with
     * /slow stops after the first 64 KiB until the test releases it.
     */
    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
        exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/wav");
        // The full length is declared up front even for /slow, so the client receives a short body
        // only if the transfer is cut off.
        exchange.sendResponseHeaders(200, AUDIO.length);
        try (OutputStream out = exchange.getResponseBody()) {
            // The first 65536 bytes always go out and are flushed before any pause, which leaves a
            // partial transfer in progress for the cancel test.
            out.write(AUDIO, 0, 65536);
            out.flush();
            if (path.startsWith("/slow")) {
                firstPartSent.countDown();
                release.await(10, TimeUnit.SECONDS);
            }
            out.write(AUDIO, 65536, AUDIO.length - 65536);
        } catch (IOException | InterruptedException e) {
            // The client has hung up: a cancelled download.
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * A new AudioCacheService, reached as the screens reach it: through its binder.
     */
    @SuppressWarnings("unchecked")
    private AudioCacheService start() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // The instance is taken from the binder's serviceRef, the way the screens reach it, rather
        // than from controller.get().
        return ((LocalBinder<AudioCacheService>) controller.get().onBind(new Intent())).serviceRef.get();
    }

    private void command(String action, String extra, String value) {
        // Every command goes through the same controller, so all commands reach one service
        // instance until start() replaces it.
        controller.withIntent(new Intent("com.obtano.bts.AudioCache.action." + action).putExtra(extra, value))
                .startCommand(0, ++startId);
    }

    /**
     * Hands the next intent the app started to a new instance of its service, through
     * onStartCommand as Android does, so the work runs on the service's worker thread.
     */
    private <T extends IntentService> IntentServiceController<T> startNext(Class<T> serviceClass) {
        // If nothing was started, getComponent on the null intent throws. Otherwise the assertion
        // checks the intent was addressed to the expected class.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        IntentServiceController<T> worker = Robolectric.buildIntentService(serviceClass, intent).create();
        // An IntentService queues the intent to its worker looper in onStartCommand instead of
        // handling it inline, which lets a test slip in a later intent before the work finishes.
        worker.get().onStartCommand(intent, 0, 1);
        return worker;
    }

    /**
     * Waits until the service's worker thread has done all its work, then delivers its broadcasts.
     */
    private void finish(IntentServiceController<?> worker) {
        // mServiceLooper is the IntentService's private worker looper, and idling it runs every
        // queued intent through onHandleIntent.
        Looper looper = ReflectionHelpers.getField(worker.get(), "mServiceLooper");
        shadowOf(looper).idle();
        // Destroying quits the worker. Idling the main looper afterwards delivers the broadcasts
        // that LocalBroadcastManager posted to it.
        worker.destroy();
        ShadowLooper.idleMainLooper();
    }

    private void runNext(Class<? extends IntentService> serviceClass) {
        finish(startNext(serviceClass));
    }

    private String download(String uri) {
        command("DOWNLOAD", "com.obtano.bts.extra.FROM_URI", uri);
        runNext(FileDownloader.class);
        // Returns the path the cache assigns to this URI even when the download failed, which the
        // error test uses to check that no file remains.
        return service.getPath(uri);
    }

    private Intent broadcast(String name) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals("com.obtano.bts.AudioCache.broadcast." + name)) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void downloadEndsWithTheFileCached() throws IOException {
        String uri = url("/track.wav");
        String path = download(uri);

        assertEquals("audio/*", acceptHeader);
        // The file must sit in the app's audio_cache directory and keep the .wav extension of the
        // URL.
        assertTrue(path, path.startsWith(app.getFilesDir() + "/audio_cache/") && path.endsWith(".wav"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        CacheItem item = service.getItem(uri);
        assertTrue(item.cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals(path, service.getLocalPath(item.fileName));
        Intent downloaded = broadcast("DOWNLOADED");
        assertEquals(uri, downloaded.getStringExtra("com.obtano.bts.extra.FROM_URI"));
        assertEquals(path, downloaded.getStringExtra("com.obtano.bts.extra.TO_PATH"));

        // Asked again, the cached file is taken as it is and no download notification stays.
        command("DOWNLOAD", "com.obtano.bts.extra.FROM_URI", uri);
        // With the file already cached, a second DOWNLOAD starts no service at all.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());

        // Naming the cache file keeps what the unnamed cache holds.
        service.changeFile("named_cache.json");
        // changeFile starts a loader, and once it has run the entry from the unnamed cache must
        // still be cached.
        runNext(AudioCacheLoader.class);
        assertTrue(service.isCached(uri));
    }

    @Test
    public void refusedTypeEndsInTheErrorAndOfflineQueuesNothing() {
        // Despite the .wav name, /page is served as text/html, so the download must end in ERROR
        // and leave no file.
        String page = url("/page.wav");
        String path = download(page);

        assertEquals(CacheItem.CacheState.ERROR, service.getItem(page).state);
        assertFalse(service.isCached(page));
        assertFalse(new File(path).exists());
        assertNotNull(broadcast("ERROR"));
        assertNull(broadcast("DOWNLOADED"));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means offline. The download is then neither started nor queued, so
        // the URI stays unavailable.
        shadowOf(cm).setActiveNetworkInfo(null);
        String track = url("/track.wav");
        command("DOWNLOAD", "com.obtano.bts.extra.FROM_URI", track);
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(service.isAvailable(track));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsARunningDownload() throws InterruptedException {
        String uri = url("/slow.wav");
        command("DOWNLOAD", "com.obtano.bts.extra.FROM_URI", uri);
        // Started but not finished: the worker is left blocked on the server's pause while the
        // test cancels it.
        IntentServiceController<FileDownloader> downloader = startNext(FileDownloader.class);
        // Waiting for the first part ensures the download really is in progress when the cancel
        // arrives.
        assertTrue(firstPartSent.await(10, TimeUnit.SECONDS));

        service.cancelDownload(uri);
        Intent cancel = shadowOf(app).getNextStartedService();
        // The cancel intent is handed to the running downloader through onStartCommand, the way
        // Android routes a second start to an IntentService that is still alive.
        downloader.get().onStartCommand(cancel, 0, 2);
        // Releasing the server after the cancel lets the blocked read return, so the worker can
        // see the cancel and remove its partial file.
        release.countDown();
        finish(downloader);

        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(uri).state);
        assertFalse(new File(service.getPath(uri)).exists());
        assertNull(broadcast("DOWNLOADED"));
    }

    @Test
    public void deleteRemovesTheFile() {
        String uri = url("/track.wav");
        String path = download(uri);

        command("DELETE", "com.obtano.bts.extra.FROM_URI", uri);
        // Deletion waits on the paused executor until runAll, and its DELETED broadcast then needs
        // the main looper.
        deleter.runAll();
        ShadowLooper.idleMainLooper();

        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
        // Deleting resets the item to READY rather than removing it, and the broadcast carries the
        // deleted path.
        assertEquals(CacheItem.CacheState.READY, service.getItem(uri).state);
        assertEquals(path, broadcast("DELETED").getStringExtra("com.obtano.bts.extra.TO_PATH"));
    }

    @Test
    public void downloadAgainReplacesTheOldFile() throws IOException {
        String uri = url("/track.wav");
        String oldPath = download(uri);

        controller.withIntent(new Intent("com.obtano.bts.AudioCache.action.DOWNLOAD")
                .putExtra("com.obtano.bts.extra.FROM_URI", uri)
                .putExtra("com.obtano.bts.extra.OVERWRITE", true)).startCommand(0, ++startId);
        // With OVERWRITE, the old file is deleted through the paused executor, so runAll comes
        // before the downloader is run.
        deleter.runAll();
        runNext(FileDownloader.class);

        String path = service.getPath(uri);
        // The new download gets a new path, while the DELETED broadcast names the old one.
        assertFalse(oldPath.equals(path));
        assertFalse(new File(oldPath).exists());
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(uri));
        assertEquals(oldPath, broadcast("DELETED").getStringExtra("com.obtano.bts.extra.TO_PATH"));
    }

    @Test
    public void saveThenLoadInANewServiceBringsTheEntriesBack() {
        String uri = url("/track.wav");
        String path = download(uri);
        // A position of 61000 ms is recorded before saving so that the reload can show positions
        // survive the round trip through the file.
        service.setPosition(uri, 61000);

        command("SAVE_CACHE", "com.obtano.bts.extra.FILENAME", "saved_cache.json");
        runNext(AudioCacheSaver.class);
        assertEquals("saved_cache.json", broadcast("SAVED").getStringExtra("com.obtano.bts.extra.FILENAME"));
        controller.destroy();
        // A new process holds no map: only the file can bring the entries back.
        AudioCacheService.registerCache("saved_cache.json", null);

        service = start();
        command("LOAD_CACHE", "com.obtano.bts.extra.FILENAME", "saved_cache.json");
        runNext(AudioCacheLoader.class);
        // LOAD_CACHE reads the file into the new service first, and changeFile then points the
        // service at it.
        service.changeFile("saved_cache.json");

        CacheItem item = service.getItem(uri);
        assertTrue(item.cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals(61000, item.position);
        assertEquals(path, service.getPath(uri));
    }

    @Test
    public void downloadOfAnotherCacheFileIsRecordedInThatFile() throws Exception {
        String uri = url("/track.wav");
        service.changeFile("first_cache.json");
        runNext(AudioCacheLoader.class);
        command("DOWNLOAD", "com.obtano.bts.extra.FROM_URI", uri);
        // The download is queued under first_cache.json, but the service switches to
        // second_cache.json before it runs. The save, load and update workers that follow are run
        // in the order the service started them.
        service.changeFile("second_cache.json");

        runNext(FileDownloader.class);
        runNext(AudioCacheSaver.class);
        runNext(AudioCacheLoader.class);
        runNext(AudioCacheUpdater.class);

        // The URI is not available in the second cache, while the first cache file on disk records
        // it as cached and its file exists in the cache directory.
        assertFalse(service.isAvailable(uri));
        assertEquals(uri, broadcast("DOWNLOADED").getStringExtra("com.obtano.bts.extra.FROM_URI"));
        CacheItem item = AudioCacheMap.read(app.getFileStreamPath("first_cache.json")).getItem(uri);
        assertTrue(item.cached);
        assertTrue(new File(AudioCacheMap.getDirectory(), item.fileName).exists());
    }
}
