/*
 * A TextView that, when its layout gives a font attribute, loads that asset path as a Typeface and
 * applies it.
 */
package com.x3.angolotesti.lyricsmaniatv.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.x3.angolotesti.R;

public class TypefacedTextView extends TextView {
	public TypefacedTextView(Context context, AttributeSet attributeSet) {
	    super(context, attributeSet);
	    // In layout editor previews, asset loading is skipped and the default typeface stays.
	    if (isInEditMode()) {
	    	return;
	    }
	    
	    TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.TypefacedTextView);
	    String typefaceAssetPath = typedArray.getString(R.styleable.TypefacedTextView_font);
	    // The path is already read into a String, so the attributes can be released here.
	    typedArray.recycle();

	    // With no font attribute, the inherited typeface is kept.
	    if (typefaceAssetPath != null) {
	    	Typeface typeface = Typeface.createFromAsset(context.getAssets(), typefaceAssetPath);
	    	setTypeface(typeface);
	    }
	}
}
