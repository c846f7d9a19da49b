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
	    if (isInEditMode()) {
	    	return;
	    }
	    
	    // Index 0 of the styleable holds the typeface asset path
	    TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.TypefacedTextView);
	    String typefaceAssetPath = typedArray.getString(0);
	    typedArray.recycle();

	    if (typefaceAssetPath != null) {
	    	Typeface typeface = Typeface.createFromAsset(context.getAssets(), typefaceAssetPath);
	    	setTypeface(typeface);
	    }
	}
}
