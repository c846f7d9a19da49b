/*
 * Helpers for the TV tests: a bounded poll that drives the main looper until a condition holds,
 * and readers for the leanback ListRow adapters that the TV screens fill.
 */
package com.x3.angolotesti.lyricsmaniatv;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Waits for the TV screens, which load from the stand-in server on background threads. */
final class Tv {

    /**
     * Only static helpers, so there are no instances.
     */
    private Tv() {
    }

    /**
     * Up to 500 rounds of idle plus 20 ms, about 10 seconds. It returns silently even when the
     * condition never holds, so callers assert afterwards.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more idle after the condition holds, so callbacks posted along with the change run
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The items of a row of ListRows. */
    static List<Object> items(ObjectAdapter rows, int index) {
        // Throws ClassCastException if the row at that index is not a ListRow.
        ObjectAdapter row = ((ListRow) rows.get(index)).getAdapter();
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < row.size(); i++) {
            items.add(row.get(i));
        }
        return items;
    }

    static String header(ObjectAdapter rows, int index) {
        return ((ListRow) rows.get(index)).getHeaderItem().getName();
    }
}
