/*
 * Hands Picasso's loaded bitmap to a BackgroundManager. A failed load shows the error drawable
 * only if one was given, and the placeholder is ignored, so the old background stays until a
 * result arrives. Targets wrapping the same manager are equal and hash alike.
 */
package com.x3.angolotesti.lyricsmaniatv;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.leanback.app.BackgroundManager;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * Picasso target that puts the loaded image behind the screen.
 */
public class BackgroundTarget implements Target {

    private final BackgroundManager backgroundManager;

    public BackgroundTarget(BackgroundManager backgroundManager) {
        this.backgroundManager = backgroundManager;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        backgroundManager.setBitmap(bitmap);
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
        if (errorDrawable != null) {
            backgroundManager.setDrawable(errorDrawable);
        }
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
    }

    /**
     * Equality and hash both follow the wrapped manager, which keeps them consistent with each
     * other.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof BackgroundTarget && ((BackgroundTarget) other).backgroundManager.equals(backgroundManager);
    }

    @Override
    public int hashCode() {
        return backgroundManager.hashCode();
    }
}
