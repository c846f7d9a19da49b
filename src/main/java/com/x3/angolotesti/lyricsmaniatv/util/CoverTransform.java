/*
 * A Picasso transformation that box-blurs the cover with Utility.fastblur; callers set the public
 * context and radius fields before use.
 */
package com.x3.angolotesti.lyricsmaniatv.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;
import com.x3.utilities.Utility;

/**
 * Blurs an album cover into a background.
 */
public class CoverTransform implements Transformation {

    public Context context;
    public int radius;

    @Override
    public Bitmap transform(Bitmap source) {
        // fastblur returns a copy, so the source is recycled; with radius below 1 the copy is not
        // blurred.
        Bitmap blurred = Utility.fastblur(context, source, radius);
        if (blurred != source) {
            source.recycle();
        }
        return blurred;
    }

    @Override
    public String key() {
        // The radius is part of the key, so a radius of 8 is cached as cover-blur-8, apart from
        // other radii.
        return "cover-blur-" + radius;
    }
}
