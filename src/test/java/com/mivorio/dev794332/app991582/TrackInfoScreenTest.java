package com.mivorio.dev794332.app991582;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** Track info and "set as" on Audio549072, whose list holds an asset, a live stream and a server list. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoScreenTest {

    private HttpServer server;
    private ScreenHost host;
    private Audio549072 screen;
    private String statusPage = "<html><body>12,1,40,100,9,128,Morning Show</body></html>";
    private volatile int statusAsked;

    private void open() throws Exception {
        // The machine's server of the screens' lists, with the live stream's status page.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18069), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            statusAsked += "/7.html".equals(path) ? 1 : 0;
            byte[] body = (path.endsWith(".m3u") ? "#EXTM3U\n#EXTINF:2,Chime\nchime.wav\n"
                    : "/7.html".equals(path) ? statusPage
                    : "RIFF").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        host = new ScreenHost("Audio549072");
        screen = (Audio549072) host.screen;
    }

    @After
    public void stop() {
        server.stop(0);
        host.controller.pause().stop().destroy();
    }

    private static String text(int id) {
        return ScreenHost.shown(id).getText().toString();
    }

    @Test
    public void trackInfoShowsStationStatisticsAndAssetAndRemoteTags() throws Exception {
        open();
        host.choose(6, "Local Radio", () -> screen.metadataTask);
        assertEquals("Local Radio\n\nMorning Show", text(R.id.title_text));
        assertTrue(text(R.id.shoutcast_text).contains(screen.getString(R.string.metadata_current_listeners, 12, 9)));

        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        host.choose(6, "Tone C", () -> screen.metadataTask);
        assertEquals("Tone C", text(R.id.title_text));
        assertEquals("Band", text(R.id.artist_text));

        ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1:18069/Audio549072/chime.wav",
                MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        host.choose(6, "Chime", () -> screen.metadataTask);
        assertEquals("1999", text(R.id.year_text));
    }

    @Test
    public void failedStationFetchClosesProgressWithToastAndIsNotAskedAgain() throws Exception {
        statusPage = "busy";
        open();
        host.choose(6, "Local Radio", () -> screen.metadataTask);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));

        host.choose(6, "Local Radio", () -> screen.metadataTask);
        assertEquals(1, statusAsked);
        assertEquals("Local Radio", text(R.id.title_text));
    }

    @Test
    public void setsAlarmSoundOnceStorageIsGrantedAndRefusesLiveStream() throws Exception {
        open();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host.choose(3, "Tone C", () -> screen.metadataTask);
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));

        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.settle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));

        host.choose(2, "Local Radio", () -> screen.metadataTask);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
    }
}
