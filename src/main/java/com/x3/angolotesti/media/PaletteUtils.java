package com.x3.angolotesti.media;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.core.content.ContextCompat;
import androidx.palette.graphics.Palette;

import com.x3.angolotesti.R;

/**
 * Colors of the player's notification, taken from the album cover.
 */
public class PaletteUtils {

    public static Palette getPalette(Context context, Bitmap bitmap) {
        // A null bitmap gives a null palette, which getSwatch accepts.
        return bitmap == null ? null : Palette.from(bitmap).generate();
    }

    /** The cover's dominant swatch, or the app's color when there is none. */
    public static Palette.Swatch getSwatch(Context context, Palette palette) {
        Palette.Swatch swatch = palette == null ? null : palette.getDominantSwatch();
        // The fallback swatch has the app's color and population 1, so callers never get null.
        return swatch != null ? swatch : new Palette.Swatch(ContextCompat.getColor(context, R.color.orange_angolo), 1);
    }

    /** A text color readable on the swatch. */
    public static int getTextColor(Context context, Palette palette, Palette.Swatch swatch) {
        // Derived from the swatch's own color, so it also works for the fallback swatch.
        return swatch.getBodyTextColor();
    }
}
