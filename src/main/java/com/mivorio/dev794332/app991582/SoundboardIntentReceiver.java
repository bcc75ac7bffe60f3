/*
 * Broadcast receiver that accepts intents but takes no action on any of them.
 */
package com.mivorio.dev794332.app991582;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
