// STAND-IN: takes the place of the ad network's service. It serves no ad, so the screens' ad
// layout (R.id.contentAdLayout) stays empty.
package com.mivorio.dev794332.app991582.stubs;

import android.content.Context;
import android.view.View;

public class AdService {

    /** The banner to show, or null: this stand-in has none. */
    public View requestBanner(Context context) {
        return null;
    }

    public void clear() {
    }
}
