/*
 * Drives the track info and set-as flows through ScreenHost.choose and ask with a menu choice and
 * a row title, then inspects the shown dialog, the toasts and the default sounds. The station
 * status page comes from the test's own handler, whose reply can be held by the hold latch and
 * replaced through statusPage, so progress, cancellation and failure can be timed. The running
 * task is read back through the parameter's field accessor after each step. The handler runs on
 * the server's threads, so the fields it shares with the test are volatile.
 */
package com.mivorio.dev794332.app991582;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.function.Function;

/**
 * Track info and "set as" on the three screens that hold these flows inline, each in its own
 * copy. Each list holds an asset, and (from the server list) the remote file Chime and the live
 * stream Local Radio.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoScreenTest {

    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each row gives the screen, its asset row title, the description that asset shows, and
        // how to read that screen's running metadata task, whose field is named differently on one
        // screen.
        return Arrays.asList(new Object[][] {
                {"Audio549069", "Tone A", "A short tone", (Function<Activity, MetadataTask<?>>) s -> ((Audio549069) s).metadataTask},
                {"Audio549072", "Tone C", "A low tone", (Function<Activity, MetadataTask<?>>) s -> ((Audio549072) s).metadataTask},
                {"Audio549073", "Tone D", "A short tone", (Function<Activity, MetadataTask<?>>) s -> ((Audio549073) s).pendingTask}});
    }

    private final String name;
    private final String asset;
    private final String assetDescription;
    private final Function<Activity, MetadataTask<?>> runningTask;
    private HttpServer server;
    private ScreenHost host;
    private Activity screen;
    /**
     * The assertions below expect this page to show as 12 and 9 current listeners, a peak of 40, a
     * maximum of 100, a bitrate of 128, and Morning Show under the title.
     */
    private volatile String statusPage = "<html><body>12,1,40,100,9,128,Morning Show</body></html>";
    /**
     * Counts status page requests, so a test can prove a failed station is not asked again.
     */
    private volatile int statusAsked;
    /**
     * A count of zero lets the handler answer at once; tests that swap in a count of one keep the
     * reply, or the tag read, waiting until they count down.
     */
    private volatile CountDownLatch hold = new CountDownLatch(0);

    public TrackInfoScreenTest(String name, String asset, String assetDescription, Function<Activity, MetadataTask<?>> runningTask) {
        this.name = name;
        this.asset = asset;
        this.assetDescription = assetDescription;
        this.runningTask = runningTask;
    }

    @Before
    public void open() throws Exception {
        server = ScreenHost.serve();
        // The station's status page, counted, and answered once hold opens.
        server.createContext("/7.html", exchange -> {
            statusAsked++;
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            byte[] body = statusPage.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        host = new ScreenHost(name);
        screen = host.screen;
    }

    @After
    public void stop() {
        // Releases a handler still waiting on hold before the server and the screen go away.
        hold.countDown();
        server.stop(0);
        host.controller.pause().stop().destroy();
    }

    private MetadataTask<?> task() {
        // Reads through the current screen field, which changes when a test recreates the screen.
        return runningTask.apply(screen);
    }

    /** The text the track info dialog shows in a view; null when the view is hidden. */
    private static String text(int id) {
        TextView view = ScreenHost.shown(id);
        // A view that is gone or invisible counts as hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Checks that the latest dialog asks the question and answers it with OK. */
    private void agree(int question) throws Exception {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(question), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
    }

    @Test
    public void trackInfoShowsStationStatisticsAndFileTags() throws Exception {
        // Choice 6 opens track info; for the station the title gains the now-playing name, and the
        // statistics follow in the order status, current, peak, maximum, bitrate.
        host.choose(6, "Local Radio", this::task);
        assertEquals("Local Radio\n\nMorning Show", text(R.id.title_text));
        assertEquals(String.join("\n", screen.getString(R.string.metadata_status_online),
                screen.getString(R.string.metadata_current_listeners, 12, 9), screen.getString(R.string.metadata_peak_listeners, 40),
                screen.getString(R.string.metadata_max_listeners, 100), screen.getString(R.string.metadata_bitrate, 128)),
                text(R.id.shoutcast_text));

        // Every file descriptor maps to the key asset, so tags added under that key are what the
        // asset row reads; the remote Chime row is read by its URL instead.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        host.choose(6, asset, this::task);
        assertEquals(asset, text(R.id.title_text));
        assertEquals(assetDescription, text(R.id.description_text));
        assertEquals("Band", text(R.id.artist_text));

        ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1:18069/" + name + "/chime.wav",
                MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        host.choose(6, "Chime", this::task);
        assertEquals("Chime", text(R.id.title_text));
        assertEquals("1999", text(R.id.year_text));
    }

    @Test
    public void assetTrackInfoAskedBeforeARotationIsShownWhileTheListStillLoads() throws Exception {
        // The tags are read once hold opens, so the progress shows while the screen turns.
        hold = new CountDownLatch(1);
        // The tag read now waits on hold on the task's thread, so the screen can be recreated
        // while the task is still running.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return "asset";
        });
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        host.ask(6, asset);
        host.controller.recreate();
        // Android prepares the progress dialog again as it restores it.
        screen = host.controller.get();
        screen.showDialog(3);
        hold.countDown();
        // Waits for the task held by the recreated screen, then settling delivers its result
        // there.
        task().get();
        host.settle();
        assertEquals("Band", text(R.id.artist_text));
    }

    @Test
    public void failedStationFetchClosesProgressWithToastAndIsNotAskedAgain() throws Exception {
        // A page that is not in the status format makes the fetch fail: the toast appears and the
        // progress dialog is removed.
        statusPage = "busy";
        host.choose(6, "Local Radio", this::task);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));

        // A second look shows only the plain title and does not request the page again, as the
        // count of one proves.
        host.choose(6, "Local Radio", this::task);
        assertEquals(1, statusAsked);
        assertEquals("Local Radio", text(R.id.title_text));
        assertNull(text(R.id.shoutcast_text));
    }

    @Test
    public void cancellingTheProgressStopsTheFetch() throws Exception {
        // The status reply is held, so the fetch is still running when choose returns and can be
        // cancelled.
        hold = new CountDownLatch(1);
        host.choose(6, "Local Radio", () -> null);
        MetadataTask<?> fetch = task();
        // Cancelling the progress dialog must cancel the task, clear the screen's task field and
        // remove the dialog.
        shadowOf(screen).getDialogById(3).cancel();
        host.settle();
        assertTrue(fetch.isCancelled());
        assertNull(task());
        assertNull(shadowOf(screen).getDialogById(3));

        // The station answers after all (the tasks run one after another): nothing is shown.
        hold.countDown();
        // An empty task on the serial executor runs only after the released fetch has finished, so
        // once it completes any late result has been handled before the check that dialog 2 never
        // appeared.
        FutureTask<Void> after = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(after);
        after.get();
        host.settle();
        assertNull(shadowOf(screen).getDialogById(2));
    }

    @Test
    public void setsAlarmWhenGrantedButNoLiveStreamNorRingtoneWithoutTelephony() throws Exception {
        // With storage mounted and write permission granted, choice 3 must set the alarm default
        // from the asset.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.choose(3, asset, this::task);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));

        // A live stream cannot become the notification sound, and with the phone type set to none
        // choice 1 toasts instead of setting a ringtone.
        host.choose(2, "Local Radio", this::task);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        host.choose(1, asset, this::task);
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void asksForSettingsAndStorageFirstThenSetsRingtone() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager ops = screen.getSystemService(AppOpsManager.class);
        // Write settings are refused through the app op and the storage rationale is due, so the
        // ringtone flow must ask for settings access first, then storage, before it sets anything.
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        host.choose(1, asset, this::task);
        agree(R.string.write_settings_permission_request);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        // Settings access is allowed only now, and the returned result must lead to the storage
        // question.
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        agree(R.string.file_save_permission_request);
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        // Nothing is set while the storage request is still open.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Delivering the grant by hand resumes the flow, and after settling the ringtone default
        // is set.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.settle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
    }
}
