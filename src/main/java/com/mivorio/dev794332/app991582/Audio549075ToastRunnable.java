/*
 * The screen is the only state held here, and it serves both as the dialog owner and as the
 * Context the toast needs.
 */
package com.mivorio.dev794332.app991582;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports the failure with a long toast.
 */
final class Audio549075ToastRunnable implements Runnable {
	final Audio549075 audio;
	
	Audio549075ToastRunnable(Audio549075 audio) {
		this.audio = audio;
	}

	@Override public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
