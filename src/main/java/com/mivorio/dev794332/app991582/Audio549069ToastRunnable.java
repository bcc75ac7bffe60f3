/*
 * Removes the owner's dialog 3 first, then shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.mivorio.dev794332.app991582;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long failure toast.
 */
final class Audio549069ToastRunnable implements Runnable {

	Audio549069ToastRunnable(Audio549069 audio) {
		owner = audio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio549069 owner;
}
