/*
 * Runs after a failed track info lookup: it closes dialog 3 and shows a long toast saying the
 * track info could not be fetched.
 */
package com.mivorio.dev794332.app991582;

import android.widget.Toast;

final class Audio549073ToastRunnable implements Runnable {

final Audio549073 audio;

Audio549073ToastRunnable(Audio549073 audio) {
    this.audio = audio;
}

@Override
public final void run() {
    // Dialog 3 is removed first so it does not stay open behind the failure toast.
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
