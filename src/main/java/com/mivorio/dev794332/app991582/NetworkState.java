/*
 * Static checks that take no Context. isAvailable gets the running Application by reflection and
 * asks ConnectivityManager for the active network. isMediaAvailable asks Environment for the
 * external storage state. Both answer false instead of throwing when something they need is
 * missing.
 */
package com.mivorio.dev794332.app991582;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Static checks of what the cache can reach right now: the network for downloads and the
 * external storage that holds the cache files.
 */
public class NetworkState {
    /**
     * True while a network connection is up.
     */
    public static boolean isAvailable() {
        Context context = getApplication();
        // If the reflective lookup failed, the network is reported as unavailable.
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null manager or no active network counts as offline; isConnected is false for a
        // network that is still connecting.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * True while the external storage holding the cache directory is mounted.
     */
    public static boolean isMediaAvailable() {
        // Only MEDIA_MOUNTED counts, so a read-only mount gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // The checks take no context, so the running application is asked for one.
    private static Application getApplication() {
        try {
            // currentApplication is invoked as a static method with a null receiver. Any failure,
            // such as a missing class or method, yields null.
            return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
