package com.x3.angolotesti.lyricsmaniatv.util;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.x3.angolotesti.R;

public class ErrorDialogs {

    /**
     * Tells the user that the server's answer could not be read; nothing when the screen is gone.
     */
    public static void show(Activity activity) {
        // An activity that is finishing can no longer show a window, so the dialog is skipped
        // then, just as it is for null.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.avviso)
                .setMessage(R.string.ops_problema)
                .setPositiveButton(android.R.string.ok, null)
                .create()
                .show();
    }
}
