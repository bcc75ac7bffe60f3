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
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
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

/** Track info through Audio549075's own helpers, and "set as ringtone" on it. */
@RunWith(RobolectricTestRunner.class)
public class Audio549075Test {

    private HttpServer server;
    private ScreenHost host;
    private Audio549075 screen;

    @Before
    public void open() throws Exception {
        server = ScreenHost.serve();
        host = new ScreenHost("Audio549075");
        screen = (Audio549075) host.screen;
    }

    @After
    public void stop() {
        server.stop(0);
        host.controller.pause().stop().destroy();
    }

    /** Chooses a context menu entry (group 6 track info, 1 ringtone) on a row. */
    private void choose(int group, String title) throws Exception {
        RecyclerView.Adapter<?> rows = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        int row = 0;
        while (!title.equals(((PlaylistAdapter) rows).getItem(row).title)) {
            row++;
        }
        screen.onContextItemSelected(new RoboMenu(screen).add(group, row, 0, title));
        if (screen.pendingTask != null) {
            screen.pendingTask.get();
        }
        host.settle();
    }

    private String shown(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void trackInfoShowsStatisticsTagsItemOnlyAndFailure() throws Exception {
        choose(6, "Local Radio");
        assertEquals("Local Radio\n\nMorning Show", shown(R.id.title_text));
        assertTrue(shown(R.id.shoutcast_text).contains(screen.getString(R.string.metadata_current_listeners, 12, 9)));

        // Robolectric prepares a dialog only when it creates it; the user's OK leaves it for reuse.
        screen.removeDialog(2);
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        choose(6, "Tone E");
        assertEquals("Band", shown(R.id.artist_text));

        // The station is gone: its uri is kept as bad, the progress closes with a toast ...
        screen.removeDialog(2);
        server.stop(0);
        choose(6, "Local Radio");
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(screen.pendingItem);
        assertEquals("http://127.0.0.1:18069/live", screen.lastBadHtml);
        // ... and the next look-up shows the item's own info without fetching.
        choose(6, "Local Radio");
        assertEquals("Local Radio", shown(R.id.title_text));
        assertEquals("A list from the local server", shown(R.id.description_text));
    }

    @Test
    public void setsRingtoneOnceStorageIsGranted() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        choose(1, "Tone E");
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.settle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
    }
}
