/*
 * Converts dp to pixels by screen density, rounded to the nearest pixel: 10 dp at density 1.5
 * gives 15.
 */
package com.x3.angolotesti.lyricsmaniatv;

import android.content.Context;

public class Utils {

    public static int convertDpToPixel(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
