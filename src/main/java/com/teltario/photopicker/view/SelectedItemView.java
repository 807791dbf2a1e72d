/*
 * Shows a selected image over an oval background with a delete icon in the top-right corner. Top
 * and right padding shift the image and oval down and to the left, clear of the icon. Every touch
 * is fed to a gesture detector whose single-tap test checks an area around the icon. Each draw
 * refreshes the icon bounds that this test reads.
 */
package com.teltario.photopicker.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.teltario.gallery.R;

public class SelectedItemView extends ImageView implements View.OnTouchListener {

	private Paint backgroundPaint;
	private RectF iconBounds = new RectF();
	/**
	 * The icon is static, so all instances share it. Only the first constructor call decodes it.
	 */
	private static Bitmap deleteIcon;
	private GestureDetector gestureDetector;
	private Object tag = null;

	public SelectedItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		backgroundPaint = new Paint();
		backgroundPaint.setColor(context.getResources().getColor(R.color.ppk_picker_item_background));
		backgroundPaint.setStyle(Paint.Style.FILL);
		backgroundPaint.setAntiAlias(true);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener(){

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// A tap counts when it is no further left than one icon width left of the icon and
				// no lower than one icon height below its bottom. For example, with a 40 px icon
				// whose left edge is at 160, the tap needs x >= 120 and y <= 80.
				return e.getX() >= iconBounds.left - iconBounds.width() &&
					   e.getY() <= iconBounds.bottom + iconBounds.height();
			}
		});
		if (deleteIcon == null) {
			deleteIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.asus_selfiemaster_ic_photo_delete);
		}
		int offset = (int) context.getResources().getDimension(R.dimen.ppk_selected_item_shift);
		// The shift offset goes into the top and right padding, leaving that corner free for the
		// icon.
		super.setPadding(0, offset, offset, 0);
		this.setOnTouchListener(this);
	}

	public void setOnDeleteClickListener(OnDeleteClickListener listener) {

	}

	@Override
	protected void onDraw(Canvas canvas) {
		float width = canvas.getWidth();
		float height = canvas.getHeight();
		// The oval is drawn before super.onDraw, so the image is painted over it. The oval runs
		// from the top padding down to the bottom and stops short of the right padding.
		canvas.drawOval(0, getPaddingTop(), width - getPaddingRight(), height, this.backgroundPaint);
		super.onDraw(canvas);
		// Here the icon occupies the canvas's top-right corner at its native size.
		iconBounds.set(width - deleteIcon.getWidth(), 0, width, deleteIcon.getHeight());
		if (deleteIcon != null) {
			canvas.drawBitmap(deleteIcon, null, iconBounds, null);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		gestureDetector.onTouchEvent(event);
		// Returning true consumes every event, so the view keeps receiving the rest of each
		// gesture.
		return true;
	}

	/**
	 * This is a separate field from View's own tag.
	 */
	public Object getMyTag() {
		return tag;
	}

	public void setMyTag(Object tag) {
		this.tag = tag;
	}

	public interface OnDeleteClickListener {
	}
}
