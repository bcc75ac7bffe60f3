/*
 * Runs the app's metadata tasks under Robolectric against a local HTTP server and against shadowed
 * media tags, then checks what reaches their callbacks. Each test starts a task and calls finish
 * to wait for its result and drain the main looper. It then reads the heard array that the
 * callbacks filled. stop closes the server after every test that started one.
 */
package com.mivorio.dev794332.app991582;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    /**
     * Slot 0 holds a success result and slot 1 a failure; JUnit builds a new test instance for
     * each test, so both slots start null every time.
     */
    private final Object[] heard = new Object[2];

    /** Serves the given page as /7.html and returns a stream uri on that host. */
    private String serve(final String page) throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress when the
        // uri is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // The fixed length is the byte count of the UTF-8 body, not its character count, so a
            // page with multi-byte characters is still sent whole.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The uri names /stream while only /7.html is served, so the tests hold only if Downloader
        // reaches the status page on the same host by itself.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    @After
    public void stop() {
        // Only tests that called serve have a server; the asset test has none.
        if (server != null) {
            // A delay of 0 closes the server at once.
            server.stop(0);
        }
    }

    private void finish(MetadataTask<?> task) throws Exception {
        // Blocks until the background work has a result; idling the main looper afterwards runs
        // what was posted to the main thread, so the callbacks have filled heard before the
        // asserts read it.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An asset's descriptor (64 bytes) whose tags hold key = value. */
    private AssetFileDescriptor asset(int key, String value) throws Exception {
        File file = folder.newFile();
        // The file holds 64 zero bytes so the descriptor below can span 64 bytes.
        Files.write(file.toPath(), new byte[64]);
        AssetFileDescriptor fd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
        // The shadow hands these tags only to a retriever whose data source has this same
        // descriptor, offset 0 and length 64, so the task must pass exactly those values.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(fd.getFileDescriptor(), 0, 64), key, value);
        return fd;
    }

    /** Keeps what the screen's callback hears: statistics in heard[0], a failed page in heard[1]. */
    private MetadataCallbacks recorder() {
        return new MetadataCallbacks() {
            @Override
            public void onStreamInfoDownloaded(StreamInfo streamInfo) {
                heard[0] = streamInfo;
            }

            @Override
            public void onDownloadFailed(byte[] responseBody) {
                heard[1] = responseBody;
            }
        };
    }

    @Test
    public void liveStreamStatisticsComeFromTheStatusPage() throws Exception {
        // Worked split: 12 is current listeners, 1 the status, 40 the peak, 100 the maximum, 9 the
        // unique listeners and 128 the bitrate; everything after the sixth comma, including its
        // own comma, stays the song title.
        String uri = serve("<html><body>12,1,40,100,9,128,Band - Song, live</body></html>");
        Downloader task = new Downloader(recorder());
        task.execute(uri);
        finish(task);

        StreamInfo info = (StreamInfo) heard[0];
        assertEquals(1, info.status);
        assertEquals(12, info.currentListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Band - Song, live", info.getSongTitle());
        // A success must not also report a failure.
        assertNull(heard[1]);
    }

    @Test
    public void pageThatIsNoStatusPageIsReportedAsBad() throws Exception {
        String page = "<html><body>Not here</body></html>";
        final String uri = serve(page);
        // Downloader also takes a DownloadListener, whose error carries the requested uri and a
        // code instead of the page.
        Downloader listened = new Downloader(new Downloader.DownloadListener() {
            @Override
            public void onDownloaded(StreamInfo result) {
                heard[0] = result;
            }

            @Override
            public void onError(String failedUri, int code) {
                heard[1] = failedUri + " " + code;
            }
        });
        listened.execute(uri);
        finish(listened);
        assertNull(heard[0]);
        // A page without the comma list ends in onError with the stream uri and -3, and
        // onDownloaded is never called.
        assertEquals(uri + " -3", heard[1]);

        // The same page through MetadataCallbacks arrives instead as the raw response bytes;
        // heard[0] is still null from the first run.
        Downloader called = new Downloader(recorder());
        called.execute(uri);
        finish(called);
        assertNull(heard[0]);
        assertArrayEquals(page.getBytes(StandardCharsets.UTF_8), (byte[]) heard[1]);
    }

    @Test
    public void dialogCallbackGetsAnAssetsTagsAsTrackInfo() throws Exception {
        AssetFileDescriptor fd = asset(MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        // A second tag on the same data source adds to the first rather than replacing it.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(fd.getFileDescriptor(), 0, 64),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // The cast gives the lambda its target type, choosing the DialogCallback form of the task.
        AssetMetadataTask task = new AssetMetadataTask((DialogCallback) trackInfo -> heard[0] = trackInfo);
        task.execute(fd);
        finish(task);
        TrackInfo trackInfo = (TrackInfo) heard[0];
        // The album was never tagged, so it comes back null, which string concatenation prints as
        // null.
        assertEquals("Band 1999 null", trackInfo.artist + " " + trackInfo.year + " " + trackInfo.album);
    }
}
