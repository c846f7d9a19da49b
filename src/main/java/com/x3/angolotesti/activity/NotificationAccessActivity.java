/*
 * Marks the prompt as shown as soon as it opens, then offers two buttons that both return to the
 * TV home screen. One button also opens the system's notification-listener settings.
 */
package com.x3.angolotesti.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import com.x3.angolotesti.R;
import com.x3.angolotesti.lyricsmaniatv.MainActivity;

/**
 * Asks, once, for access to the notifications, through which the app follows other music players.
 */
public class NotificationAccessActivity extends PrimateActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_access);

        // Written before any choice is made, so leaving with the back button still counts as
        // shown.
        getSharedPreferences("notify_access", Context.MODE_PRIVATE).edit().putBoolean("isNotifyShown", true).apply();

        findViewById(R.id.notifiche_attiva).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Home is started first so that the settings screen opens above it and back
                // returns there.
                home();
                startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
            }
        });
        findViewById(R.id.notifiche_salta).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                home();
            }
        });
    }

    private void home() {
        Intent starter = new Intent(this, MainActivity.class);
        // CLEAR_TOP reuses a running MainActivity and drops the screens above it.
        starter.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(starter);
        finish();
    }
}
