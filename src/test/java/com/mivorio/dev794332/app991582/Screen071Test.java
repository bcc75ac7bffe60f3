package com.mivorio.dev794332.app991582;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** Audio549071's track info through its own helper classes, and a ringtone from its list. */
@RunWith(RobolectricTestRunner.class)
public class Screen071Test {

    private HttpServer server;
    private ScreenHost host;
    private Audio549071 screen;
    private volatile String statusPage = "12,1,40,100,9,128,Morning Show";

    private void open() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18069), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = (path.endsWith(".m3u") ? "#EXTM3U\n#EXTINF:2,Chime\nchime.wav\n#EXTINF:-1,Local Radio\n/live\n"
                    : "/7.html".equals(path) ? statusPage : "RIFF").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        host = new ScreenHost("Audio549071");
        screen = (Audio549071) host.screen;
    }

    @After
    public void stop() {
        server.stop(0);
        host.controller.pause().stop().destroy();
    }

    @Test
    public void trackInfoShowsStatisticsTagsAndItemOnlyAndToastsAFailedFetch() throws Exception {
        open();
        host.choose(6, "Local Radio", () -> screen.metadataTask);
        assertEquals("Local Radio\n\nMorning Show", ScreenHost.shown(R.id.title_text).getText().toString());
        assertTrue(ScreenHost.shown(R.id.shoutcast_text).getText().toString().contains(screen.getString(R.string.metadata_current_listeners, 12, 9)));

        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        host.choose(6, "Tone B", () -> screen.metadataTask);
        assertEquals("Tone B", ScreenHost.shown(R.id.title_text).getText().toString());
        assertEquals("Band", ScreenHost.shown(R.id.artist_text).getText().toString());

        // Not a status page: the address is kept as bad; the progress dialog closes with a toast.
        statusPage = "offline";
        host.choose(6, "Local Radio", () -> screen.metadataTask);
        assertEquals("http://127.0.0.1:18069/live", screen.lastBadUri);
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

        // A known bad address is not fetched again: the item's own info shows.
        host.choose(6, "Local Radio", () -> screen.metadataTask);
        assertEquals("Local Radio", ScreenHost.shown(R.id.title_text).getText().toString());
        assertEquals(View.GONE, ScreenHost.shown(R.id.shoutcast_text).getVisibility());
        assertEquals("A list from the local server", ScreenHost.shown(R.id.description_text).getText().toString());
    }

    @Test
    public void setsRingtone() throws Exception {
        open();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.choose(1, "Tone B", () -> screen.metadataTask);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
    }
}
