/*
 * Puts a banner from one static AdService into a given layout, replacing whatever the layout held
 * before.
 */
package com.mivorio.dev794332.app991582;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.mivorio.dev794332.app991582.stubs.AdService;

/** Puts the ad service's banner into a screen's ad layout. */
public final class AdHelper {

    private static final AdService adService = new AdService();

    private AdHelper() {
    }

    /**
     * A null layout or a null banner returns with the layout untouched. Removing the old views
     * first leaves only the new banner.
     */
    public static void loadAd(Context context, LinearLayout adLayout) {
        if (adLayout == null) {
            return;
        }
        View banner = adService.requestBanner(context);
        if (banner != null) {
            adLayout.removeAllViews();
            adLayout.addView(banner);
        }
    }

    /** Drops the banner the service holds, so the next load asks for a fresh one. */
    public static void reset() {
        adService.clear();
    }
}
