/*
 * A Picasso transformation that replaces the loaded bitmap with a copy whose corner radius is one
 * eighth of the shorter side.
 */
package com.x3.angolotesti.lyricsmaniatv.util;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;
import com.x3.utilities.Utility;

/**
 * Rounds the corners of an album cover.
 */
public class ArtworkTransform implements Transformation {

    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap artwork = Utility.getRoundedCornerBitmap(source);
        if (artwork != source) {
            // Picasso expects the input to be recycled when a new bitmap is returned.
            source.recycle();
        }
        return artwork;
    }

    @Override
    public String key() {
        // Constant, so every result shares this cache key.
        return "artwork";
    }
}
