/*
 * Sets up each audio screen in a fixed order. onCreate calls the subclass's setContentView() and
 * then configures the support action bar from isToolbarEnabled and isParentReachable. onPostCreate
 * reads the toolbar theme's colorPrimary and passes it to onToolbarSwatchReady. onResume schedules
 * onDelayedAdLoad one second later and onPause cancels it, so the call fires only if the screen
 * stays resumed that long. Up starts the first declared parent screen with CLEAR_TOP and finishes
 * this one.
 */
package com.mivorio.dev794332.app991582;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens: sets the content view through the setContentView() hook, sets up
 * the toolbar with Up to the parent screen, hands the toolbar's colors to onToolbarSwatchReady
 * once the screen's views exist and calls onDelayedAdLoad a moment after the screen shows.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Milliseconds between onResume and the onDelayedAdLoad call.
     */
    private static final long AD_LOAD_DELAY_MS = 1000;

    /**
     * Created with the activity, so it posts to the looper of the thread that constructs the
     * activity.
     */
    private final Handler handler = new Handler();

    /**
     * A single Runnable instance, so removeCallbacks in onPause matches the post made in onResume.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Sets the screen's layout; called from onCreate before the toolbar is set up. */
    protected abstract void setContentView();

    /**
     * The toolbar's colors are known: backgroundColor for the screen's own bars, foregroundColor
     * for what is drawn on them; -1 where there is none.
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int foregroundColor);

    /** Called a moment after the screen shows, for an ad load that was held back. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout comes before the action bar lookup. getSupportActionBar can return null, and
        // then neither the Up arrow nor hiding is applied.
        setContentView();
        ActionBar toolbar = getSupportActionBar();
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                // The Up arrow shows only when isParentReachable is true; onOptionsItemSelected
                // checks the same flag before navigating.
                toolbar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                toolbar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen's views exist once its onCreate has returned.
        int theme = ThemeHelper.getResourceId(this, R.attr.toolbar_theme);
        // A theme id of 0 means the attribute is unset and gives -1. Otherwise colorPrimary is
        // read through a context wrapped in that theme. The foreground is always passed as -1
        // here.
        int swatch = (theme != 0) ? ThemeHelper.getAttrColor(ThemeHelper.wrap(this, theme), R.attr.colorPrimary) : -1;
        onToolbarSwatchReady(swatch, -1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume posts anew. A pause before the second is up cancels the call, and the next
        // resume starts the full wait again.
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    @Override
    protected void onPause() {
        // Removed before super.onPause, so the delayed call cannot run once the screen is paused.
        handler.removeCallbacks(delayedAdLoad);
        super.onPause();
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /** The screen has inflated its menu into menu; true lets it show. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showSearch) {
        // The answer is the framework's onCreateOptionsMenu(menu) for the already inflated menu.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the action bar's Up button. When the parent is not reachable, the
        // press goes to the default handling.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // Only the first parent class name is used. CLEAR_TOP brings a running instance of
            // that screen forward and removes the screens above it, and finish drops this one.
            startActivity(new Intent().setClassName(this, getParentClassNamesArray()[0])
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Tells whether a screen can go Up: its parent is another screen that the manifest declares. */
    public static class ParentResolver {

        /** The screens pass the flavor "material"; it does not change the answer. */
        public boolean canReach(MivorioActivity activity, String flavor) {
            // The parent must be a different class from this screen and must be declared in the
            // manifest; getActivityInfo throws NameNotFoundException otherwise. An empty array
            // means there is no parent.
            String[] parents = activity.getParentClassNamesArray();
            if (parents.length == 0 || parents[0].equals(activity.getClass().getName())) {
                return false;
            }
            try {
                activity.getPackageManager().getActivityInfo(new ComponentName(activity, parents[0]), 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }
}
