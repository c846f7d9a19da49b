/*
 * Sets a TextView's typeface from a font file in the app's assets, named by the custom font
 * attribute in the layout XML.
 */
package com.x3.angolotesti.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.x3.angolotesti.R;

public class TypefacedTextView extends TextView{


    public TypefacedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The layout preview skips asset loading and keeps the default typeface.
        if (isInEditMode()) {
            return;
        }
        TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.TypefacedTextView);

        String customFont = a.getString(R.styleable.TypefacedTextView_font);

        // The attribute string has already been read, so the TypedArray can be recycled before the
        // font is loaded.
        a.recycle();

        // With no font attribute, the default typeface stays.
        if (customFont != null) {
            Typeface face = Typeface.createFromAsset(context.getAssets(), customFont);
            setTypeface(face);
        }

    }
}
