/*
 * Keeps the detected screen shape in static state for the whole process and reports each change to
 * one listener. initShapeWear first sets a guess from the configuration, round only on API 23 and
 * up. It then asks the window to dispatch insets, and the insets callback sets the final shape. A
 * round screen with a bottom inset becomes MOTO_ROUND, a fully round one ROUND. A listener
 * registered after detection gets the current shape at once.
 */
package com.x3.angolotesti.views;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

/**
 * Tells whether the watch screen is round or square, from the configuration and the window insets.
 */
public class ShapeWear {

    public enum ScreenShape {
        ROUND, MOTO_ROUND, RECTANGLE, UNDETECTED
    }

    public interface OnShapeChangeListener {
        void shapeDetected(ScreenShape screenShape);
    }

    private static ScreenShape shape = ScreenShape.UNDETECTED;
    /**
     * Only one listener is held; setting another replaces it.
     */
    private static OnShapeChangeListener onShapeChangeListener;

    public static void initShapeWear(Activity activity) {
        // Final so the insets callback can reuse it: when the configuration says round, the screen
        // counts as round whatever the insets say.
        final boolean round = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.getResources().getConfiguration().isScreenRound();
        setShape(round ? ScreenShape.ROUND : ScreenShape.RECTANGLE);

        View decorView = activity.getWindow().getDecorView();
        decorView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                if (insets.isRound() || round) {
                    // a round screen with a flat bottom (chin) has a bottom inset
                    setShape(insets.getSystemWindowInsetBottom() > 0 ? ScreenShape.MOTO_ROUND : ScreenShape.ROUND);
                } else {
                    setShape(ScreenShape.RECTANGLE);
                }
                // Hands the insets on to the view's default handling.
                return view.onApplyWindowInsets(insets);
            }
        });
        // Forces an insets pass so the callback runs even if insets were already applied.
        decorView.requestApplyInsets();
    }

    public static void setOnShapeChangeListener(OnShapeChangeListener listener) {
        onShapeChangeListener = listener;
        if (shape != ScreenShape.UNDETECTED && listener != null) {
            listener.shapeDetected(shape);
        }
    }

    public static ScreenShape getShape() {
        return shape;
    }

    /**
     * Notifies on every call, even when the shape is unchanged.
     */
    private static void setShape(ScreenShape detected) {
        shape = detected;
        if (onShapeChangeListener != null) {
            onShapeChangeListener.shapeDetected(shape);
        }
    }
}
