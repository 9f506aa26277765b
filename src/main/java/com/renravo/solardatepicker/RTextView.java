/*
 * A TextView that, outside the layout editor, applies a cached font asset and converts its
 * starting text to Persian digits once at construction, so text set later is not converted.
 */
package com.renravo.solardatepicker;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.renravo.util.FarsiTextUtils;
import com.renravo.util.TypefaceCache;

public class RTextView extends TextView {

	public RTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!this.isInEditMode()) {
			this.applyFont(context);
		}
	}
	
	private void applyFont(Context ctx) {
		Typeface tf = TypefaceCache.loadTypeface(this.getContext(), "font/BYEKAN.TTF");
		this.setText(FarsiTextUtils.convertToPersianDigits(this.getText().toString()));
		this.setTypeface(tf);
	}
	
}
