/*
 * Draws a square image cell with an optional colour overlay and a centred count. It also draws
 * divider lines along the bottom edge and, unless the cell is marked as a left-side item, along
 * the left edge. setDisplayNum picks the overlay: below zero shows only the image, zero adds the
 * mask colour, and above zero adds the number on top of the mask. Measuring forces the height to
 * match the measured width.
 */
package com.teltario.photopicker.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.teltario.gallery.R;

import java.util.Locale;

public class PickerItemView extends ImageView {
	private Paint paint = new Paint();
	private Paint borderPaint = new Paint();
	private RectF bounds = new RectF();
	private int maskColor;
	private int textColor;
	private int displayNum = -1;
	private float dividerWidth = 0f;
	private boolean leftSideItem = false;

	public PickerItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		dividerWidth = context.getResources().getDimension(R.dimen.ppk_picker_item_divider);
		maskColor = context.getResources().getColor(R.color.ppk_picker_item_mask_color);
		textColor = context.getResources().getColor(R.color.ppk_action_bar_text_color);
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(context.getResources().getDimension(R.dimen.ppk_picker_item_text_size));
		borderPaint.setColor(context.getResources().getColor(R.color.ppk_picker_item_background));
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(dividerWidth);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float width = canvas.getWidth();
		float height = canvas.getHeight();
		// The bounds rectangle is reset only when the canvas size differs from the last draw.
		if (bounds.width() != width || bounds.height() != height) {
			this.bounds.set(0, 0, width, height);
		}

		if (displayNum >= 0) {
			paint.setColor(maskColor);
			canvas.drawRect(bounds, paint);
		}
		if (displayNum > 0) {
			paint.setColor(textColor);
			// This centres the text vertically. Ascent is negative, so subtracting half of ascent
			// plus descent lowers the baseline. For example, a height of 100 with ascent -30 and
			// descent 8 puts the baseline at 50 + 11 = 61.
			float textY = height / 2 - (paint.ascent() + paint.descent()) / 2;
			canvas.drawText(String.format(Locale.getDefault(), "%d", displayNum), width / 2, textY, paint);
		}
		// The stroke is centred on its line, so the line is inset by half the divider width to
		// keep the whole stroke inside the view.
		float startY = height - dividerWidth/2;
		canvas.drawLine(0, startY, width, startY, borderPaint);
		if(!leftSideItem) {
			canvas.drawLine(dividerWidth/2, 0, dividerWidth/2, height, borderPaint);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The measured width is used for both dimensions, so the cell is always square.
		super.setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
	}
	
	public void setDisplayNum(int num) {
		displayNum = num;
		invalidate();
	}
	
	/**
	 * This does not invalidate the view, so the change only shows on the next redraw.
	 */
	public void setLeftSideItem(boolean leftSide) {
		leftSideItem = leftSide;
	}

}
