/*
 * Draws a fixed-size thumbnail for one template choice. setPolygons paints a normal image and a
 * selected image, then installs them as a state-list background so that focused, pressed or
 * selected states show the selected one. Polygon coordinates are scaled into a frame square
 * centered in the item; a null list shows the free-mode icon instead.
 */
package com.teltario.collage.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.teltario.gallery.R;

import com.teltario.gallery.util.AsusThemeUtility;

import java.util.ArrayList;

public class TemplateView extends ImageView
{
	/**
	 * The theme's accent color fills the circle behind the selected image.
	 */
	private int accentColor = AsusThemeUtility.getColorAttrInStyleHierarchy(getContext(), android.R.attr.colorAccent);
	private int frameColor = getContext().getResources().getColor(R.color.clg_template_item_frame_color);
	private int itemSize, frameSize;
	private float frameWidth;
	
	public TemplateView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		itemSize = (int) context.getResources().getDimension(R.dimen.clg_template_item_size);
		frameSize = (int) context.getResources().getDimension(R.dimen.clg_template_item_frame_size);
		frameWidth = context.getResources().getDimension(R.dimen.clg_template_item_frame_width);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Always measures as an itemSize square, whatever the parent's measure specs allow.
		super.setMeasuredDimension(itemSize, itemSize);
	}
	/**
	 * Each call builds two new bitmaps and replaces the view's background.
	 */
	public void setPolygons(ArrayList<float[]> polygons)
	{
		Paint mainPaint = new Paint();
		mainPaint.setColor(Color.WHITE);
		mainPaint.setAntiAlias(true);
		mainPaint.setStyle(Style.STROKE);
		mainPaint.setStrokeWidth(frameWidth);

		Bitmap selectedImage = Bitmap.createBitmap(itemSize, itemSize, Config.ARGB_8888);
		Canvas selectedCanvas = new Canvas(selectedImage);
		selectedCanvas.drawColor(Color.TRANSPARENT);

		Bitmap normalImage = Bitmap.createBitmap(itemSize, itemSize, Config.ARGB_8888);
		Canvas normalCanvas = new Canvas(normalImage);
		normalCanvas.drawColor(Color.TRANSPARENT);
		
		// Centers the frame square in the item, e.g. an item of 48 and a frame of 32 give an
		// offset of 8.
		int offset = (itemSize - frameSize) / 2;
		mainPaint.setColor(accentColor);
		mainPaint.setStyle(Style.FILL);
		selectedCanvas.drawCircle(selectedImage.getWidth() / 2, selectedImage.getHeight() / 2, itemSize / 2, mainPaint);

		Path path = new Path();
		if (polygons == null)
		{
			Bitmap photo = BitmapFactory.decodeResource(getResources(),
					R.drawable.asus_selfiemaster_collage_ic_free_mode);
			float left = (selectedCanvas.getWidth() - frameSize) / 2;
			float right = left + frameSize;
			RectF rect = new RectF(left, left, right, right);
			// SRC_IN turns the icon's opaque pixels white over the accent circle, while the normal
			// image keeps the icon's own colors.
			mainPaint.setColorFilter(new PorterDuffColorFilter(Color.WHITE, Mode.SRC_IN));
			selectedCanvas.drawBitmap(photo, null, rect, mainPaint);
			normalCanvas.drawBitmap(photo, null, rect, null);
		}
		else
		{
			mainPaint.setStyle(Style.STROKE);
			// Draw polygons on canvas
			for (float[] polygon: polygons)
			{
				int count = polygon.length;
				path.reset();
				// Coordinates come in x,y pairs and are multiplied by frameSize, so 1 spans the
				// frame square; with a frame of 32 and an offset of 8, the point (0.5, 0.5) maps
				// to (24, 24).
				path.moveTo(polygon[0] * frameSize + offset, polygon[1] * frameSize + offset);
				for (int i = 2; i < count; i += 2)
				{
					path.lineTo(polygon[i] * frameSize + offset, polygon[i + 1] * frameSize + offset);
				}
				path.close();
				// White outlines go on the selected image and frameColor outlines on the normal
				// one.
				mainPaint.setColor(Color.WHITE);
				selectedCanvas.drawPath(path, mainPaint);
				mainPaint.setColor(frameColor);
				normalCanvas.drawPath(path, mainPaint);
			}
		}
		// States are matched in the order added, so the empty state set, added last, is the
		// fallback that shows the normal image.
		StateListDrawable bg = new StateListDrawable();
		bg.addState(new int[] { android.R.attr.state_focused, -android.R.attr.state_pressed }, new BitmapDrawable(
				getResources(), selectedImage));
		bg.addState(new int[] { android.R.attr.state_pressed }, new BitmapDrawable(getResources(), selectedImage));
		bg.addState(new int[] { android.R.attr.state_selected }, new BitmapDrawable(getResources(), selectedImage));
		bg.addState(new int[] {}, new BitmapDrawable(getResources(), normalImage));
		setBackground(bg);
	}
}
