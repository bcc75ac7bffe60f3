/*
 * Tests the Audio549075 screen under Robolectric through ScreenHost and a local HTTP server from
 * ScreenHost.serve(). Each test picks a menu action and a track with host.choose and waits on the
 * screen's pendingTask. The test then checks the views shown, the toast and the screen's fields. A
 * fresh server and screen are created for every test and torn down afterwards.
 */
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
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Track info through Audio549075's own helpers, and "set as ringtone" on it. */
@RunWith(RobolectricTestRunner.class)
public class Audio549075Test {

    private HttpServer server;
    private ScreenHost host;
    private Audio549075 screen;

    @Before
    public void open() throws Exception {
        // The server is started before the screen opens, so its first requests can be answered.
        server = ScreenHost.serve();
        host = new ScreenHost("Audio549075");
        screen = (Audio549075) host.screen;
    }

    @After
    public void stop() {
        server.stop(0);
        // The activity is taken through pause, stop and destroy so no screen outlives the test.
        host.controller.pause().stop().destroy();
    }

    private static String text(int id) {
        return ScreenHost.shown(id).getText().toString();
    }

    @Test
    public void trackInfoShowsStatisticsTagsItemOnlyAndFailure() throws Exception {
        // The chosen station's status page must give 12 current and 9 unique listeners for the
        // expected text.
        host.choose(6, "Local Radio", () -> screen.pendingTask);
        assertEquals("Local Radio\n\nMorning Show", text(R.id.title_text));
        assertTrue(text(R.id.shoutcast_text).contains(screen.getString(R.string.metadata_current_listeners, 12, 9)));

        // Every asset file descriptor is mapped to the key "asset", so the artist added next is
        // returned for the local track Tone E.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        // Tone E is an asset, so its tags come from the media metadata retriever rather than from
        // the server.
        host.choose(6, "Tone E", () -> screen.pendingTask);
        assertEquals("Band", text(R.id.artist_text));

        // The station is gone: its uri is kept as bad, the progress closes with a toast ...
        server.stop(0);
        host.choose(6, "Local Radio", () -> screen.pendingTask);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(screen.pendingItem);
        // The address here must match the stream uri of Local Radio in the served playlist.
        assertEquals("http://127.0.0.1:18069/live", screen.lastBadUri);
        // ... and the next look-up shows the item's own info without fetching.
        host.choose(6, "Local Radio", () -> screen.pendingTask);
        assertEquals("Local Radio", text(R.id.title_text));
        assertEquals("A list from the local server", text(R.id.description_text));
    }

    @Test
    public void setsRingtoneOnceStorageIsGranted() throws Exception {
        // Mounted external storage is needed so the ringtone copy has somewhere to go.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host.choose(1, "Tone E", () -> screen.pendingTask);
        // Choosing the action without permission must first ask for WRITE_EXTERNAL_STORAGE instead
        // of starting the copy.
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is set on the application and also delivered to the screen, which the test
        // does by hand.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // settle lets the started ringtone service run and its result broadcast be delivered
        // before the default is checked.
        host.settle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
    }
}
