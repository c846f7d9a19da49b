package com.x3.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.calretro.sdk.analytics.ShinyAnalytics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Utility {

    /** Sends the screen's page view to ShinyStat, setting it up and opening a session when needed. */
    public static void ShinyStatOnStart(String page, String category, String key, Context context) {
        // Sets up only once per process and opens a session only when none is open, so every
        // screen can call this.
        if (!ShinyAnalytics.isInitialized()) {
            ShinyAnalytics.setup(context);
        }
        if (!ShinyAnalytics.isSessionOpened()) {
            ShinyAnalytics.startSession();
        }
        ShinyAnalytics.sendPage(page, category, key);
    }

    /** Closes the ShinyStat session the screen opened. */
    public static void ShinyStatOnStop(Context context) {
        // the SDK queues the stop behind a start still under way
        ShinyAnalytics.stopSession();
    }

    public static String convertStreamToString(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            for (int read; (read = stream.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
        } finally {
            stream.close();
        }
        // Bytes are decoded only after all of them are read, so a multibyte character split across
        // two reads stays whole.
        return out.toString("UTF-8");
    }

    /** Puts the song first among the last listened ones (media store ids, comma separated, most recent first). */
    public static void setArrayLastListening(int idSongDb, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("player_preference", Context.MODE_PRIVATE);
        StringBuilder ascoltate = new StringBuilder(Integer.toString(idSongDb));
        for (String id : prefs.getString("last_listening", "").split(",")) {
            if (!id.isEmpty() && !id.equals(Integer.toString(idSongDb))) {
                ascoltate.append(',').append(id);
            }
        }
        prefs.edit().putString("last_listening", ascoltate.toString()).apply();
    }

    /** A copy of the bitmap with rounded corners. */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // The radius is one eighth of the shorter side, so a 400x300 bitmap gets 37.5 px corners.
        float roundPx = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 8f;
        // The canvas starts transparent, so the cut-off corners stay transparent.
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawRoundRect(new RectF(rect), roundPx, roundPx, paint);
        // SRC_IN draws the bitmap only where the rounded rectangle was painted.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /** A blurred copy of the bitmap: each pixel becomes the mean of the square of the given radius around it. */
    public static Bitmap fastblur(Context context, Bitmap sentBitmap, int radius) {
        // Always works on a mutable ARGB_8888 copy, so the source is never changed. A radius below
        // 1 returns the copy unblurred.
        Bitmap bitmap = sentBitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (radius < 1) {
            return bitmap;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // Rows first, then columns (lines of length h, with step w). Together the two passes give
        // a (2r+1)x(2r+1) mean.
        pixels = boxBlur(pixels, w, h, radius, 1, w);
        pixels = boxBlur(pixels, h, w, radius, w, 1);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /** One pass along lines of the given length: step between pixels of a line, stride between lines. */
    private static int[] boxBlur(int[] in, int length, int lines, int radius, int step, int stride) {
        int[] out = new int[in.length];
        for (int line = 0; line < lines; line++) {
            int start = line * stride;
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                // The window is clamped at the edges, so fewer pixels are averaged there. For
                // example, radius 2 at i = 0 averages pixels 0 to 2, so n = 3.
                for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
                    int p = in[start + k * step];
                    // >>> stops alpha from sign-extending into a negative value.
                    a += p >>> 24;
                    r += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                    n++;
                }
                // Integer division rounds each channel down.
                out[start + i * step] = ((a / n) << 24) | ((r / n) << 16) | ((g / n) << 8) | (b / n);
            }
        }
        return out;
    }
}
