/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched, using the
 * Audio549072 instance as context.
 */
package com.mivorio.dev794332.app991582;

import android.widget.Toast;

final class Audio549072ToastRunnable implements Runnable
{
    private final Audio549072 audio;

    Audio549072ToastRunnable(Audio549072 audio) {
        this.audio = audio;
    }

    @Override
    public void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
