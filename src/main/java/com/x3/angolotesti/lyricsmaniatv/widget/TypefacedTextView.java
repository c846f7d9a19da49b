package com.x3.angolotesti.lyricsmaniatv.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import c.f.a.a_2;

public class TypefacedTextView extends TextView {
	public TypefacedTextView(Context context, AttributeSet attributeSet) {
	    super(context, attributeSet);
	    if (isInEditMode()) {
	    	return;
	    }
	    
	    // Index 0 of the styleable holds the typeface asset path
	    TypedArray typedArray = context.obtainStyledAttributes(attributeSet, a_2.a);
	    String typefaceAssetPath = typedArray.getString(0);
	    typedArray.recycle();

	    if (typefaceAssetPath != null) {
	    	Typeface typeface = Typeface.createFromAsset(context.getAssets(), typefaceAssetPath);
	    	setTypeface(typeface);
	    }
	}
}
