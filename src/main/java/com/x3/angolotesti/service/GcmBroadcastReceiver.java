package com.x3.angolotesti.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

/**
 * Receives the pushes and hands them to GCMIntentService, keeping the device awake meanwhile.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName service = new ComponentName(context.getPackageName(), GCMIntentService.class.getName());
        // The explicit component targets GCMIntentService. The wake lock taken here lasts until
        // that service calls completeWakefulIntent.
        startWakefulService(context, intent.setComponent(service));
    }
}
