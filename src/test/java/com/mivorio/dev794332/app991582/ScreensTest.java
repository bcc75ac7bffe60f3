/*
 * Runs the same playback checks against each of five player screens, each opened by ScreenHost
 * with a local HTTP server feeding its remote list. A test opens the screen through open(), acts
 * by clicking views or menu items, then calls host.settle() so queued service and broadcast work
 * finishes before it asserts. The helpers view, adapter, rowView and rowOf read the screen's
 * RecyclerView and its PlaylistAdapter. stopServer stops the server and destroys the screen after
 * every test; open() must come before the helpers, except in the test that opens a screen without
 * the server.
 */
package com.mivorio.dev794332.app991582;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {

    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each row names a screen class; the name also prefixes that screen's string and array
        // resources and becomes the test's display name.
        return Arrays.asList(new Object[][] {{"Audio549069"}, {"Audio549071"}, {"Audio549072"}, {"Audio549073"}, {"Audio549075"}});
    }

    private final String name;
    private HttpServer server;
    private ScreenHost host;

    public ScreensTest(String name) {
        this.name = name;
    }

    private void open() throws Exception {
        // The server starts before the screen so the screen's first load of its remote list can
        // reach it.
        server = ScreenHost.serve();
        host = new ScreenHost(name);
    }

    @After
    public void stopServer() {
        // server stays null in the test that skips open(), so only a started server is stopped.
        if (server != null) {
            server.stop(0);
        }
        // A screen left running would still hear the managers' broadcasts in later tests.
        host.controller.pause().stop().destroy();
    }

    /**
     * The generic return lets callers assign to any view subtype without a cast; a wrong type
     * fails with ClassCastException at the assignment.
     */
    private <T extends View> T view(int id) {
        return host.screen.findViewById(id);
    }

    private PlaylistAdapter adapter() {
        return (PlaylistAdapter) this.<RecyclerView>view(R.id.recycler).getAdapter();
    }

    private View rowView(int position) {
        // Only rows the RecyclerView has laid out have a view holder; for any other position the
        // lookup yields null and this throws NullPointerException.
        return this.<RecyclerView>view(R.id.recycler).findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Linear scan that returns the first row whose title matches, or -1 when none does.
     */
    private int rowOf(String title) {
        for (int i = 0; i < adapter().getItemCount(); i++) {
            if (title.equals(adapter().getItem(i).title)) {
                return i;
            }
        }
        return -1;
    }

    private void click(int id) throws Exception {
        view(id).performClick();
        // Settling after each click lets the player service and the screen's broadcast handling
        // finish before the caller asserts.
        host.settle();
    }

    /**
     * Builds a fresh menu through the screen's own menu creation; prepare also runs
     * onPrepareOptionsMenu, which the shuffle and repeat test needs so the mode items show their
     * checked state.
     */
    private Menu menu(boolean prepare) {
        Menu menu = new MenuBuilder(host.screen);
        assertTrue(host.screen.onCreateOptionsMenu(menu));
        if (prepare) {
            host.screen.onPrepareOptionsMenu(menu);
        }
        return menu;
    }

    @Test
    public void opensWithTitleAndExpandedListAndRefreshes() throws Exception {
        open();
        // The title string is found by the convention <screen>_activity_title, so each parameter
        // checks its own title.
        int titleId = host.screen.getResources().getIdentifier(name + "_activity_title", "string", host.app.getPackageName());
        assertEquals(host.screen.getString(titleId), host.screen.getTitle().toString());
        // The controls take the toolbar theme's colorPrimary once the toolbar's swatch is ready.
        assertEquals(0xFF3F51B5, ((ColorDrawable) view(R.id.music_controls).getBackground()).getColor());
        // The list must hold one row per entry of the screen's <screen>_track_files array plus one
        // more, and both the remote Chime and the live Local Radio rows must be present.
        int entries = host.screen.getResources().getStringArray(
                host.screen.getResources().getIdentifier(name + "_track_files", "array", host.app.getPackageName())).length;
        assertEquals(entries + 1, adapter().getItemCount());
        assertTrue(rowOf("Chime") >= 0 && rowOf("Local Radio") >= 0);

        // The test expects this item to carry an action view while the refresh runs and none after
        // settling, with the row count unchanged, so a refresh replaces rows rather than adding to
        // them.
        MenuItem refresh = menu(false).findItem(R.id.refresh);
        shadowOf(host.screen).clickMenuItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        host.settle();
        assertNull(refresh.getActionView());
        assertEquals(entries + 1, adapter().getItemCount());
    }

    @Test
    public void rowPlaysAndControlsFollow() throws Exception {
        open();
        int row = rowOf("Chime");
        // Tapping a row starts playback through the bound AudioService; the row is then drawn
        // activated, the total time shows the two-second track as 0:02, and play gives way to
        // pause.
        rowView(row).performClick();
        host.settle();
        AudioService player = host.player();
        assertTrue(player.isPlaying());
        assertEquals("Chime", player.getCurrentItem().title);
        assertTrue(rowView(row).isActivated());
        assertEquals("0:02", this.<TextView>view(R.id.time_total).getText().toString());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());

        click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(player.isPlaying());
        // next and prev move one row in list order, so from Chime next plays row + 1 and prev
        // returns to Chime.
        click(R.id.next);
        assertEquals(adapter().getItem(row + 1).title, player.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Chime", player.getCurrentItem().title);

        SeekBar seekBar = view(R.id.seekbar);
        // The drag is replayed by hand on the listener: start tracking, a user-made progress
        // change to 1000, stop tracking; after settling the player's position must be 1000.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seekBar);
        seekBar.setProgress(1000);
        drag.onProgressChanged(seekBar, 1000, true);
        drag.onStopTrackingTouch(seekBar);
        host.settle();
        assertEquals(1000, player.getCurrentPosition());

        shadowOf(host.screen).clickMenuItem(R.id.stop);
        host.settle();
        assertTrue(player.isStopped());
    }

    @Test
    public void refreshWhilePlayingKeepsTheTrackForNext() throws Exception {
        open();
        int row = rowOf("Chime");
        rowView(row).performClick();
        host.settle();
        shadowOf(host.screen).clickMenuItem(R.id.refresh);
        host.settle();
        assertTrue(rowView(row).isActivated());
        click(R.id.pause);
        click(R.id.play);
        assertEquals("Chime", host.player().getCurrentItem().title);
        click(R.id.next);
        assertEquals(adapter().getItem(row + 1).title, host.player().getCurrentItem().title);
    }

    @Test
    public void aScreenWhoseServiceWentAwayUnbindsOnStopAndBindsAgainOnStart() throws Exception {
        open();
        // Simulates the system dropping the service: the first bound connection is told it
        // disconnected, then stopping the screen must unbind it and restarting must bind exactly
        // one new connection.
        shadowOf(host.app).getBoundServiceConnections().get(0)
                .onServiceDisconnected(new ComponentName(host.app, AudioService.class));
        host.controller.pause().stop();
        assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
        host.controller.restart().resume();
        host.settle();
        assertEquals(1, shadowOf(host.app).getBoundServiceConnections().size());
    }

    @Test
    public void afterShuffleATappedRowPlaysTheTrackItShows() throws Exception {
        open();
        String first = adapter().getItem(0).title;
        // Shuffle reorders the shown list; the loop repeats until a different track is in the
        // first row, so the tap below proves the player follows the shown order rather than the
        // earlier one.
        click(R.id.indicator_shuffle);
        while (first.equals(adapter().getItem(0).title)) {
            // The shuffle kept the first track first: off and on again.
            click(R.id.indicator_shuffle);
            click(R.id.indicator_shuffle);
        }
        View row = rowView(0);
        String shown = ((TextView) row.findViewById(R.id.row_title)).getText().toString();
        row.performClick();
        host.settle();
        assertEquals(shown, host.player().getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatCycleAndAreKept() throws Exception {
        open();
        ImageButton shuffle = view(R.id.indicator_shuffle);
        // The shuffle button's color filter marks its state, so it must differ once shuffle is on.
        Object offColor = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals(host.screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertNotEquals(offColor, shuffle.getColorFilter());
        // Each repeat click moves to the next mode, first repeating the current song, then all
        // songs, each announced by a toast.
        click(R.id.indicator_repeat);
        assertEquals(host.screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(host.screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());

        // The first screen is destroyed and a new one created; its prepared options menu must show
        // shuffle on and repeat all checked, so both modes outlive the screen.
        host.controller.pause().stop().destroy();
        host = new ScreenHost(name);
        Menu menu = menu(true);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void sharesTheChosenTrackAndToastsGoto() throws Exception {
        open();
        int row = rowOf("Chime");
        RoboMenu items = new RoboMenu(host.screen);
        // RoboMenu is not a ContextMenu, so a dynamic proxy stands in for one: setHeader calls
        // return the proxy itself, as builder methods do, and every other call is forwarded to the
        // RoboMenu that records the items.
        ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ContextMenu.class},
                (proxy, method, args) -> method.getName().startsWith("setHeader") ? proxy : method.invoke(items, args));
        shadowOf(rowView(row)).getOnCreateContextMenuListener()
                .onCreateContextMenu(menu, null, null);
        MenuItem share = null;
        // The loop keeps the last item in group 4; its item id must equal the row position, so the
        // selection identifies the long-pressed track.
        for (int i = 0; i < items.size(); i++) {
            if (items.getItem(i).getGroupId() == 4) {
                share = items.getItem(i);
            }
        }
        assertEquals(row, share.getItemId());
        host.screen.onContextItemSelected(share);
        // Sharing must start an ACTION_SEND activity whose text names the chosen track.
        Intent sent = shadowOf(host.screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("Chime"));

        // The options-menu share works from the playing track rather than a chosen row.
        rowView(row).performClick();
        host.settle();
        shadowOf(host.screen).clickMenuItem(R.id.share);
        assertTrue(shadowOf(host.screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains("Chime"));

        shadowOf(host.screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(host.screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upGoesToTheFirstScreen() throws Exception {
        open();
        shadowOf(host.screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(host.screen).getNextStartedActivity();
        // The first screen is the up target itself, so up starts nothing there; every other screen
        // starts it and finishes.
        if (name.equals("Audio549069")) {
            assertNull(up);
        } else {
            assertEquals(Audio549069.class.getName(), up.getComponent().getClassName());
            assertTrue(host.screen.isFinishing());
        }
    }

    @Test
    public void withoutPlaylistNextAndPreviousToast() throws Exception {
        // Opened without open() and so without the server, the screen has no playlist, and next
        // and prev must each toast the no-playlist error.
        host = new ScreenHost(name);
        click(R.id.next);
        assertEquals(host.screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        // Reset clears the recorded toasts, so the second check cannot pass on the toast left by
        // next.
        ShadowToast.reset();
        click(R.id.prev);
        assertEquals(host.screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }
}
