/*
 * Runs SetRingtoneService synchronously under Robolectric with the extras the screens send and
 * checks its outcome two ways: the local broadcast it sends, RINGTONE_SET or ERROR, and the
 * default sound RingtoneManager reports afterwards. A remote track is served by a local HTTP
 * server so its bytes can be compared with the stored file the new default points to.
 */
package com.mivorio.dev794332.app991582;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Shared by every setAs call in a test and filled in delivery order.
     */
    private final List<String> broadcasts = new ArrayList<>();

    /** Starts the service as the screens do and returns the broadcasts it sent. */
    private List<String> setAs(AudioItem item, int type) {
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        // An intent that carries categories only matches a filter listing all of them, so adding
        // the default category lets broadcasts sent with it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // A new receiver is registered on every call and none is unregistered, so after a second
        // call each broadcast is recorded once per receiver; callers therefore check only the
        // first and last entries.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev794332.app991582.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev794332.app991582.SetRingtoneService.AUDIO_FOLDER", "");
        intent.putExtra("com.mivorio.dev794332.app991582.SetRingtoneService.RINGTONE_TYPE", type);
        // handleIntent runs the service's work on the test thread, and idling the main looper then
        // delivers the local broadcasts, which LocalBroadcastManager posts there, so the list is
        // complete on return.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts;
    }

    @Test
    public void remoteTrackBecomesTheNotificationSound() throws Exception {
        final byte[] track = {1, 2, 3, 4};
        // Port 0 picks a free port, read back below to build the track URI.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, track.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(track);
            }
        });
        server.start();
        try {
            String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/ding.mp3";
            assertEquals(SetRingtoneService.RINGTONE_SET,
                    setAs(new AudioItem(uri, AudioItem.Type.REMOTE, "Ding", null), RingtoneManager.TYPE_NOTIFICATION).get(0));
        } finally {
            server.stop(0);
        }
        Uri set = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        // The buffer is larger than the track so a longer stored file would show as a read count
        // above 4.
        byte[] saved = new byte[8];
        try (InputStream in = context.getContentResolver().openInputStream(set)) {
            assertEquals(track.length, in.read(saved));
        }
        assertArrayEquals(track, Arrays.copyOf(saved, track.length));
        // Only the requested type changes; the alarm default stays unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void liveStreamOrMissingTrackIsAnError() {
        // A live stream cannot become a sound and a missing asset cannot be read; both calls must
        // end in ERROR and leave the alarm default unset.
        setAs(new AudioItem("http://127.0.0.1:1/live", AudioItem.Type.STREAM, "Live", null), RingtoneManager.TYPE_ALARM);
        setAs(new AudioItem("missing.mp3", AudioItem.Type.ASSET, "Missing", null), RingtoneManager.TYPE_ALARM);
        assertEquals(SetRingtoneService.ERROR, broadcasts.get(0));
        assertEquals(SetRingtoneService.ERROR, broadcasts.get(broadcasts.size() - 1));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }
}
