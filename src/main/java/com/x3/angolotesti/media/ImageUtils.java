/*
 * Two bitmap helpers: one tints a bitmap and one draws a drawable resource. Each returns a new
 * ARGB_8888 bitmap and only reads its input.
 */
package com.x3.angolotesti.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

public class ImageUtils {

    /** A copy of the bitmap painted in the color, keeping its shape. */
    public static Bitmap setBitmapColor(Bitmap bitmap, int color) {
        Bitmap tinted = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        // SRC_IN keeps the source's alpha and takes the color from the filter, so transparent
        // pixels stay transparent and opaque ones become the color.
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        new Canvas(tinted).drawBitmap(bitmap, 0, 0, paint);
        return tinted;
    }

    /** Any drawable (vector or bitmap) drawn into a bitmap of its own size. */
    public static Bitmap getVectorBitmap(Context context, int resId) {
        Drawable drawable = ContextCompat.getDrawable(context, resId);
        // A drawable without an intrinsic size reports -1, and createBitmap rejects sizes below 1,
        // so each side is at least one pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The bounds must be set before draw, or the drawable draws into empty bounds.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
