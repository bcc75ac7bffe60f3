/*
 * Drives AudioCacheService, FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater under Robolectric. Intents go in through the shared action and extra strings,
 * and the results are observed as local broadcasts. A loopback HttpServer serves a 3-byte body for
 * every path. err.mp3 returns status 500, .html paths are served as text/html, and slow.mp3
 * announces 4 MiB but stalls after 3 bytes until the release latch opens. Services that the code
 * under test starts are not run by Robolectric, so runNext builds each one from its recorded
 * intent. await polls the collected broadcasts.
 */
package com.mivorio.dev794332.app991582;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The package prefix of every action and extra key. Tests add the component and the name, such
     * as "AudioCache.broadcast.DOWNLOADED".
     */
    private static final String P = "com.mivorio.dev794332.app991582.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every matching broadcast is kept here until an await removes it.
     */
    private final List<Intent> received = new CopyOnWriteArrayList<>();
    /**
     * Holds the slow.mp3 handler after its first 3 bytes until a test or tearDown counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Port 0 makes the system choose a free port, which base then reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean slow = path.equals("/slow.mp3");
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            // The declared length is 4 << 20 = 4194304 bytes for slow.mp3 and 3 bytes otherwise.
            // The 3-byte body is sent even with the 500 status.
            exchange.sendResponseHeaders(path.equals("/err.mp3") ? 500 : 200, slow ? 4 << 20 : 3);
            OutputStream out = exchange.getResponseBody();
            out.write("abc".getBytes());
            if (slow) {
                out.flush();
                try {
                    release.await();
                    // The remaining 4194301 bytes complete the declared length once the latch
                    // opens.
                    out.write(new byte[(4 << 20) - 3]);
                } catch (Exception e) {
                    // the client went away
                }
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // AudioCacheService's result broadcasts are collected for every test. Tests add the
        // broadcasts of the helper services with further listen calls.
        listen("AudioCache.broadcast.", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR",
                "SAVED", "LOADED");
    }

    @After
    public void tearDown() {
        // Releases a slow handler that may still be waiting, so its thread ends before the server
        // stops.
        release.countDown();
        server.stop(0);
    }

    private void listen(String prefix, String... actions) {
        IntentFilter filter = new IntentFilter();
        // Broadcasts carry the DEFAULT category, so the filter must include it or nothing matches.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(P + prefix + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    private ServiceController<AudioCacheService> startCache(String action, String url) {
        Intent intent = new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", url);
        // flags 0 and startId 1. Later commands to the same controller use higher startIds.
        return Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Runs the next service that the code under test started, with the intent it was given.
     */
    private <T extends IntentService> ServiceController<T> runNext(Class<T> type) {
        // Takes the earliest start request the application has recorded and checks that it targets
        // the expected service class, so the requests are consumed in order.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    private Intent await(String action) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about ten seconds. Each round idles the main looper so
        // queued local broadcasts are delivered.
        for (int i = 0; i < 1000; i++) {
            ShadowLooper.idleMainLooper();
            for (Intent intent : received) {
                if (intent.getAction().equals(P + action)) {
                    // The matched intent is removed, so awaiting the same action again needs a new
                    // broadcast, as cancelStopsDownload does twice.
                    received.remove(intent);
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + action);
    }

    /**
     * Downloads one file from the server and returns the cache service once DOWNLOADED has
     * arrived.
     */
    private AudioCacheService download(String name) throws InterruptedException {
        AudioCacheService service = startCache("DOWNLOAD", base + name).get();
        runNext(FileDownloader.class);
        await("AudioCache.broadcast.DOWNLOADED");
        return service;
    }

    @Test
    public void downloadWritesFileAndAutoplays() throws Exception {
        String url = base + "a.mp3";
        // FLAG_IMMUTABLE is needed to create the PendingIntent on recent API levels. The test.PLAY
        // action marks the autoplay broadcast.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        Intent intent = new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url)
                .putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay);
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1).get();
        // The cache service must be in the foreground while the download runs.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        runNext(FileDownloader.class);

        Intent done = await("AudioCache.broadcast.DOWNLOADED");
        String path = done.getStringExtra(P + "extra.TO_PATH");
        // 3 bytes is the length of the "abc" body, so the whole response reached the file.
        assertEquals(3, new File(path).length());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(url).state);
        assertTrue(service.getCacheItem(url).finished);
        // The autoplay PendingIntent is sent after the download completes and is the first
        // broadcast the application records.
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // A second request for a finished URL must answer ALREADY_IN_CACHE with the same path and
        // start no new download.
        service.startDownload(url, false, false, null);
        assertEquals(path, await("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void cachedUrlLeavesForeground() throws Exception {
        AudioCacheService service = download("e.mp3");
        // A request for a URL that is already cached returns true and also stops the foreground.
        assertTrue(service.startDownload(base + "e.mp3", false, false, null));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesFile() throws Exception {
        String url = base + "b.mp3";
        AudioCacheService service = download("b.mp3");
        String path = service.getFilePath(url);
        // DELETE is delivered as a second command to the running service, with startId 2.
        service.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", url), 0, 2);
        assertEquals(path, await("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isInCache(url));
    }

    @Test
    public void cancelStopsDownload() throws Exception {
        String url = base + "slow.mp3";
        listen("FileDownloader.broadcast.", "CANCELLED");
        AudioCacheService service = startCache("DOWNLOAD", url).get();
        ServiceController<FileDownloader> downloader = runNext(FileDownloader.class);
        // DOWNLOADING arrives after the stalled server has sent its first 3 bytes, so the download
        // is in progress when the cancel is sent.
        String path = await("AudioCache.broadcast.DOWNLOADING").getStringExtra(P + "extra.TO_PATH");
        service.cancelDownload(url);
        // The cancel request that cancelDownload started is delivered to the same FileDownloader
        // instance so it reaches the download in progress.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // Unblocks the server so the stalled download can return and report its own cancellation.
        release.countDown();
        // once when asked, once when the download returned
        await("FileDownloader.broadcast.CANCELLED");
        await("FileDownloader.broadcast.CANCELLED");
        assertFalse(new File(path).exists());
        // Neither the final file nor its ".part" file may remain after a cancel.
        assertFalse(new File(path + ".part").exists());
    }

    @Test
    public void cancelWhileIdleIsNoDownloadRequest() throws Exception {
        // An ERROR from FileDownloader would be caught here. The test asserts that none arrives.
        listen("FileDownloader.broadcast.", "ERROR", "DOWNLOADED");
        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", base + "a.mp3");
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, cancel).create().startCommand(0, 1);
        // A cancel that found nothing to cancel must not spoil the next download. The TO_PATH
        // given here points into the cache folder.
        downloader.withIntent(new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", base + "g.mp3")
                .putExtra(P + "extra.TO_PATH", new File(app.getCacheDir(), "g.mp3").getPath())).startCommand(0, 2);
        await("FileDownloader.broadcast.DOWNLOADED");
        for (Intent intent : received) {
            assertFalse(intent.getAction().equals(P + "FileDownloader.broadcast.ERROR"));
        }
    }

    @Test
    public void cancelAllWithoutExtrasIsBroadcast() throws Exception {
        listen("FileDownloader.broadcast.", "CANCELLED");
        // A cancel without FROM_URI still broadcasts CANCELLED.
        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class);
        Robolectric.buildService(FileDownloader.class, cancel).create().startCommand(0, 1);
        await("FileDownloader.broadcast.CANCELLED");
    }

    private void assertDownloadError(String name, String message) throws Exception {
        AudioCacheService service = startCache("DOWNLOAD", base + name).get();
        runNext(FileDownloader.class);
        // The error text must name the cause, either the HTTP status or the rejected content type.
        assertTrue(await("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains(message));
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(base + name).state);
        // A failed download leaves no file at the path the cache would use.
        assertFalse(new File(service.getFilePath(base + name)).exists());
    }

    @Test
    public void serverErrorIsReported() throws Exception {
        assertDownloadError("err.mp3", "500");
    }

    @Test
    public void unacceptableMimeTypeIsReported() throws Exception {
        assertDownloadError("page.html", "text/html");
    }

    @Test
    public void downloaderWithoutPathAnswersInvalidParameters() throws Exception {
        // Without TO_PATH the downloader answers ERROR with the invalid-parameters message, as
        // checked below.
        listen("FileDownloader.broadcast.", "ERROR");
        Intent intent = new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", base + "a.mp3");
        Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
        assertEquals(app.getString(R.string.error_invalid_parameters),
                await("FileDownloader.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void mapIsSavedAndLoaded() throws Exception {
        String url = base + "c.mp3";
        // START with no URL only brings the service up, so its map can be edited directly.
        ServiceController<AudioCacheService> first = startCache("START", null);
        first.get().setStatus(url, CacheItem.CacheState.QUEUED);
        // SAVE_CACHE with a file name starts AudioCacheSaver, and the next line runs it.
        first.withIntent(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", "t.dat")).startCommand(0, 2);
        runNext(AudioCacheSaver.class);
        await("AudioCache.broadcast.SAVED");
        first.destroy();
        // Null is put for t.dat before the second service starts. The state checked below then
        // comes through AudioCacheLoader and its LOADED broadcast.
        AudioCacheService.putCacheMap("t.dat", null);

        AudioCacheService second = startCache("START", null).get();
        second.switchToFile("t.dat");
        runNext(AudioCacheLoader.class);
        await("AudioCache.broadcast.LOADED");
        assertEquals(CacheItem.CacheState.QUEUED, second.getCacheItem(url).state);
    }

    @Test
    public void otherFileCanBeLoadedAgain() throws Exception {
        // The empty map is written straight to l.dat, so the loads below read an existing file.
        AudioCacheSaver.writeMap(app, "l.dat", new AudioCacheMap(null));
        listen("AudioCacheLoader.broadcast.", "LOADED");
        Intent load = new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "l.dat");
        ServiceController<AudioCacheService> cache = startCache("START", null);
        cache.withIntent(load).startCommand(0, 2);
        runNext(AudioCacheLoader.class);
        await("AudioCacheLoader.broadcast.LOADED");
        // The same LOAD_CACHE intent is sent again after the first load has finished.
        cache.withIntent(load).startCommand(0, 3);
        // The second load must start a new service rather than be skipped.
        assertNotNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void deleteEndingAfterDestroyIsReported() throws Exception {
        String url = base + "f.mp3";
        ServiceController<AudioCacheService> cache = startCache("DOWNLOAD", url);
        runNext(FileDownloader.class);
        await("AudioCache.broadcast.DOWNLOADED");
        String path = cache.get().getFilePath(url);
        // The delete is accepted, and the service is destroyed before its DELETED broadcast has
        // arrived.
        assertTrue(cache.get().deleteCachedFile(url));
        cache.destroy();
        // The DELETED broadcast must still arrive after onDestroy, carrying the deleted path.
        assertEquals(path, await("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void updaterSetsItemDownloaded() throws Exception {
        String url = base + "d.mp3";
        Intent intent = new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED", null, app, AudioCacheUpdater.class)
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "u.dat").putExtra(P + "extra.KEY", url)
                .putExtra(P + "extra.PATH", "/cache/d.mp3");
        // Null is put for u.dat before the updater runs.
        AudioCacheService.putCacheMap("u.dat", null);
        listen("AudioCacheUpdater.broadcast.", "SAVED");
        Robolectric.buildService(AudioCacheUpdater.class, intent).create().startCommand(0, 1);
        // SAVED echoes the KEY extra, so a caller can tell which item was updated.
        assertEquals(url, await("AudioCacheUpdater.broadcast.SAVED").getStringExtra(P + "extra.KEY"));

        // The map is read back from u.dat itself. The item is finished, and its file name is the
        // last segment of the PATH extra "/cache/d.mp3".
        CacheItem item = AudioCacheLoader.readMap(app, "u.dat").getCacheItem(url);
        assertTrue(item.finished);
        assertEquals("d.mp3", item.fileName);
    }
}
