/*
 * Reads the app's label resource id, and turns a label id into its string so callers can show the
 * app's name.
 */
package com.mivorio.dev794332.app991582;

import android.content.Context;

/** The app's name as the manifest labels it. */
public final class AppUtil {

    private AppUtil() {
    }

    /** The string resource id of the application label. */
    public static int getAppNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int labelResId) {
        return context.getString(labelResId);
    }
}
