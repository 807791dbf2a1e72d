/*
 * Shrinks the text size just before each draw until the measured text bounds fit within nine
 * tenths of the width inside the padding. This code only ever lowers the size and never raises it
 * again.
 */
package com.teltario.photopicker.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class AutoFitTextView extends TextView {

	public AutoFitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private TextPaint textPaint = new TextPaint();
	private Rect textBounds = new Rect();

	private void fitTextToWidth(int width) {
		if (width == 0) {
			return;
		}
		// This keeps a 10% margin. For example, a 300 px width gives a 270 px target, and text
		// measuring 540 px then gives a ratio of 0.5, which halves the text size.
		width = width * 9 / 10;
		String mTestString = getText().toString();
		textPaint.setTextSize(getTextSize());
		textPaint.getTextBounds(mTestString, 0, mTestString.length(), textBounds);
		if (textBounds.width() > width) {
			float ratio = width * 1.0f / textBounds.width();
			setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize() * ratio);
		}
	}
	@Override
	protected void onDraw(Canvas canvas) {
		fitTextToWidth(canvas.getWidth() - getPaddingLeft() - getPaddingRight());
		super.onDraw(canvas);
	}
}
