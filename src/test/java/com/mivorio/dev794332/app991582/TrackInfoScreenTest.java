package com.mivorio.dev794332.app991582;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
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

    /** Chooses a context menu entry (group 6 track info, 1-3 ringtone, notification, alarm) on a row. */
    private void choose(int group, String title) throws Exception {
        RecyclerView.Adapter<?> rows = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        int row = 0;
        while (!title.equals(((PlaylistAdapter) rows).getItem(row).title)) {
            row++;
        }
        screen.onContextItemSelected(new RoboMenu(screen).add(group, row, 0, title));
        if (screen.metadataTask != null) {
            screen.metadataTask.get();
        }
        host.settle();
    }

    private String shown(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void trackInfoShowsStationStatisticsAndAssetAndRemoteTags() throws Exception {
        open();
        choose(6, "Local Radio");
        assertEquals("Local Radio\n\nMorning Show", shown(R.id.title_text));
        assertTrue(shown(R.id.shoutcast_text).contains(screen.getString(R.string.metadata_current_listeners, 12, 9)));

        // Robolectric prepares a dialog only when it creates it; the user's OK leaves it for reuse.
        screen.removeDialog(2);
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        choose(6, "Tone C");
        assertEquals("Tone C", shown(R.id.title_text));
        assertEquals("Band", shown(R.id.artist_text));

        screen.removeDialog(2);
        ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1:18069/Audio549072/chime.wav",
                MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        choose(6, "Chime");
        assertEquals("1999", shown(R.id.year_text));
    }

    @Test
    public void failedStationFetchClosesProgressWithToastAndIsNotAskedAgain() throws Exception {
        statusPage = "busy";
        open();
        choose(6, "Local Radio");
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));

        choose(6, "Local Radio");
        assertEquals(1, statusAsked);
        assertEquals("Local Radio", shown(R.id.title_text));
    }

    @Test
    public void setsAlarmSoundOnceStorageIsGrantedAndRefusesLiveStream() throws Exception {
        open();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        choose(3, "Tone C");
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));

        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.settle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));

        choose(2, "Local Radio");
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
    }
}
