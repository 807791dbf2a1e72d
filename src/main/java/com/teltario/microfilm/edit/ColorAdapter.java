/*
 * Shows a ten-swatch color palette in a grid, lets the user pick one swatch, and opens a color-map
 * dialog when the already-selected swatch is chosen again. Colors confirmed in the dialog are
 * written to private SharedPreferences under the swatch position and applied to the AdvEditData
 * passed in. getView and getItem prefer a saved color over the built-in one. The inner colorPicker
 * builds the dialog, tracks the touched color, and moves a marker over the color map. mColorDialog
 * is shared between adapter and picker, so only one dialog is shown at a time.
 */
package com.teltario.microfilm.edit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.teltario.gallery.R;
import com.teltario.microfilm.util.MultiWindowUtils;

public class ColorAdapter extends BaseAdapter {
    private String TAG = "ColorAdapter";

    private Activity mActivity;
    /**
     * Index of the highlighted swatch; -1 means no swatch is highlighted.
     */
    private int currentSelect = -1;
    private AlertDialog mColorDialog = null;
    private colorPicker mColorPicker = null;
    /**
     * Set when the same swatch is selected twice in a row; getView then opens the picker for that
     * cell, and dismissing the dialog clears it again.
     */
    private boolean gotoColorPicker = false;

    /**
     * Stores one int per swatch, keyed by the position written as a string, such as "3". A stored
     * 0 is read as "no saved color".
     */
    private SharedPreferences mSharePrefs;
    /**
     * Working palette; getView overwrites entries with saved colors, so it can differ from
     * defaultItems.
     */
    private int[] items = new int[]{
        Color.rgb(0, 0, 0),
        Color.rgb(0xfb, 0x65, 0x92),
        Color.rgb(0xfe, 0x72, 0x00),
        Color.rgb(0x00, 0x9e, 0x24),
        Color.rgb(0x1c, 0x60, 0xdf),
        Color.rgb(255, 255, 255),
        Color.rgb(0xfc, 0xd5, 0xd6),
        Color.rgb(0xff, 0xd9, 0x79),
        Color.rgb(0xc3, 0xfa, 0x57),
        Color.rgb(0xaf, 0xfa, 0xcf),
    };
    /**
     * Built-in colors that the picker's reset action restores, indexed like items.
     */
    public static final int[] defaultItems = new int[]{
        Color.rgb(0, 0, 0),
        Color.rgb(0xfb, 0x65, 0x92),
        Color.rgb(0xfe, 0x72, 0x00),
        Color.rgb(0x00, 0x9e, 0x24),
        Color.rgb(0x1c, 0x60, 0xdf),
        Color.rgb(255, 255, 255),
        Color.rgb(0xfc, 0xd5, 0xd6),
        Color.rgb(0xff, 0xd9, 0x79),
        Color.rgb(0xc3, 0xfa, 0x57),
        Color.rgb(0xaf, 0xfa, 0xcf),
    };
    private AdvEditData mAdvEditData;

	public ColorAdapter(Activity activity, int selectId) {
		mActivity = activity;
		currentSelect = selectId;

        mSharePrefs = mActivity.getSharedPreferences("colorPrefs" , Context.MODE_PRIVATE);
	}

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    @Override
    public Object getItem(int arg0) {
    	// A saved color wins over the built-in one. Opaque colors from Color.rgb are never 0, so
    	// every saved color passes this test.
    	if(mSharePrefs.getInt(Integer.toString(arg0), 0) != 0){
    		return mSharePrefs.getInt(Integer.toString(arg0), -1);
    	}
    	else{
        	return items[arg0];
    	}
    }

    /**
     * Choosing the current index a second time arms gotoColorPicker, and choosing any other index
     * disarms it. The caller must redraw the grid, because the dialog is opened from getView.
     */
    public void setCurrentSelect(int selectIndex, AdvEditData advEditData){
    	mAdvEditData = advEditData;
		if(currentSelect == selectIndex){
			gotoColorPicker = true;
		}
		else{
			gotoColorPicker = false;
		}
    	currentSelect = selectIndex;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
		ViewHolder vh = null;
        if (view == null) {
            vh = new ViewHolder();
            view = LayoutInflater.from(mActivity).inflate(R.layout.zxc_color_cell, null);
            vh.mColorView = (ImageView) view.findViewById(R.id.adv_color);
            vh.mEditView = (ImageView) view.findViewById(R.id.adv_color_edit);
            view.setTag(vh);
        }
        else {
            vh = (ViewHolder) view.getTag();
        }

        // The cell's own shape drawable is recolored in place; a recycled cell simply gets the
        // color of its new position.
        GradientDrawable colorPattern = (GradientDrawable) vh.mColorView.getDrawable();
        // Also copies the saved color into items, so the palette array catches up with preferences
        // as cells are drawn.
        if(mSharePrefs.getInt(Integer.toString(position), 0) != 0){
            colorPattern.setColor((int) mSharePrefs.getInt(Integer.toString(position), -1));
            items[position] = (int) mSharePrefs.getInt(Integer.toString(position), -1);
        }
        else
        {
            colorPattern.setColor(items[position]);
        }

        if (position == currentSelect) {
        	vh.mColorView.setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.zxc_asus_minimovie_colorpicker_itemselect_background));

        	vh.mEditView.setVisibility(View.VISIBLE);
        	// getView can run many times for one selection; show() creates a dialog only while
        	// mColorDialog is null, so redraws do not stack dialogs.
        	if(gotoColorPicker){
        		mColorPicker = new colorPicker(position, vh.mColorView, this, mAdvEditData);
        		mColorPicker.show();
        	}
        } else {
            vh.mColorView.setBackgroundColor(Color.TRANSPARENT);
            vh.mEditView.setVisibility(View.INVISIBLE);
        }

        // Top padding is twice the grid padding dimension and bottom padding once it; for a 4px
        // dimension that is 8px on top and 4px below.
        view.setPadding(0, (int)mActivity.getResources().getDimension(R.dimen.adv_color_grid_padding) * 2 , 0, (int)mActivity.getResources().getDimension(R.dimen.adv_color_grid_padding));
        return view;
    }

    private class ViewHolder {
        ImageView mColorView;
        ImageView mEditView;
    }

	/**
	 * Dismisses the dialog only while it is showing; the dismiss listener also clears mColorDialog
	 * and gotoColorPicker.
	 */
	public void releaseDialog(){
		if(mColorDialog != null && mColorDialog.isShowing()){
			mColorDialog.dismiss();
			mColorDialog = null;
		}
	}

    /**
     * One instance per opened dialog, bound to a single swatch position and the ImageView that
     * swatch is drawn in.
     */
    private class colorPicker {
    	int position = -1;
    	ImageView selectView;
    	ColorAdapter colorAdapter;
    	int selectedColor = 0;
    	int defaultColor = 0;
    	int mPadding;
    	LayoutInflater inflater;
    	AlertDialog.Builder builder;
    	View pickerView;
    	ImageView colorPreview;
    	ImageView colorMap;
    	ImageView colorPic;
        LinearLayout resetColor;
    	GradientDrawable colorPreviewPattern;
    	GradientDrawable colorSelectPattern;
    	AdvEditData advEditData;
    	Bitmap bitmap;
    	private colorPicker(int mPosition, ImageView mSelectView, ColorAdapter mColorAdapter, AdvEditData AdvEditData){
    		position = mPosition;
    		selectView = mSelectView;
    		colorAdapter = mColorAdapter;
    		advEditData = AdvEditData;
    		// Reset target is the built-in color for this position, not any color saved earlier.
    		defaultColor = defaultItems[position];
    		initView();
    	}

    	private void initView(){
    		mPadding = (int) (mActivity.getResources().getDisplayMetrics().density * 9f);
            inflater = mActivity.getLayoutInflater();

            //For Multi-window size check
            if (MultiWindowUtils.calculateMultiWindowRatio(mActivity) != 3) {
                // Any multi-window ratio other than 3 uses the alternate picker layout.
                pickerView = inflater.inflate(R.layout.zxc_color_picker_multi_window, null);
            } else {
                pickerView = inflater.inflate(R.layout.zxc_color_picker, null);
            }

    		colorPreview = (ImageView) pickerView.findViewById(R.id.color_view);
    		colorPic = (ImageView) pickerView.findViewById(R.id.color_pic);
            colorPic.bringToFront();
            resetColor = (LinearLayout) pickerView.findViewById(R.id.color_reset);
            colorPreviewPattern = (GradientDrawable) colorPreview.getDrawable();
            colorSelectPattern = (GradientDrawable) selectView.getDrawable();

            builder = new AlertDialog.Builder(mActivity, 0);
            builder.setView(pickerView);
            builder.setTitle(R.string.adv_color_picker);
            // The preview starts with the palette color and is replaced by a saved color if one
            // exists.
            colorPreviewPattern.setColor(items[position]);
            if(mSharePrefs.getInt(Integer.toString(position), 0) != 0){
            	colorPreviewPattern.setColor(mSharePrefs.getInt(Integer.toString(position), 0));
            }

            colorMap = (ImageView) pickerView.findViewById(R.id.color_map);

            // Measuring with unspecified specs gives the map's natural size before layout; the
            // touch clamps below use this size.
            colorMap.measure(0,0);
            final int xBound= colorMap.getMeasuredWidth();
            final int yBound= colorMap.getMeasuredHeight();

            // Reset only changes the pending selection and the preview; nothing is saved until OK
            // is pressed.
            resetColor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	selectedColor = defaultColor;
                    colorPreviewPattern.setColor(selectedColor);
                    colorPic.setVisibility(View.INVISIBLE);
                }
            });

            // Assumes the color map's drawable is a BitmapDrawable, so colors are read straight
            // from its pixels.
            bitmap = ((BitmapDrawable)colorMap.getDrawable()).getBitmap();
            colorMap.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
	            	int x, y;

	            	// ACTION_DOWN has no break, so a touch-down runs its own pixel read and then
	            	// the whole ACTION_MOVE branch on the same point.
	            	switch(event.getAction()){
	            		case MotionEvent.ACTION_DOWN:
	            		colorPic.setVisibility(View.VISIBLE);
	            		x = (int)event.getX();
	            		y = (int)event.getY();

	            		// Keeps the sample point inside the map; with xBound 300, x = -5 becomes 1
	            		// and x = 310 becomes 298.
	            		if (x <=  0) x = 1;
	                    if (x >= xBound) x = xBound - 2;
	                    if (y <=  0) y = 1;
	                    if (y >= yBound) y = yBound - 2;

	                    {
	                    	int pixel = bitmap.getPixel(x , y);
	                    	// Rebuilding with Color.rgb drops the pixel's alpha, so the chosen
	                    	// color is always opaque.
	                    	selectedColor = Color.rgb(Color.red(pixel), Color.green(pixel), Color.blue(pixel));
			            	colorPreviewPattern.setColor(selectedColor);
	                    }

	                    updatePickerPosition(x , y);
	            		case MotionEvent.ACTION_MOVE:
	                		x = (int)event.getX();
	                		y = (int)event.getY();

	                		if (x <=  0) x = 1;
	                        if (x >= xBound) x = xBound - 2;
	                        if (y <=  0) y = 1;
	                        if (y >= yBound) y = yBound - 2;

	                        /*force pickup corner to visual primary colors*/
	                        if (x == 1 && y == 1){
	                        	// The top-left clamp point (1,1) is forced to white and the
	                        	// bottom-right one (xBound-2, yBound-2) to black, rather than
	                        	// reading the bitmap there.
	                        	selectedColor = Color.rgb(255, 255, 255);
				            	colorPreviewPattern.setColor(selectedColor);
	                        }
	                        else if(x == xBound - 2 && y == yBound - 2){
	                        	selectedColor = Color.rgb(0, 0, 0);
				            	colorPreviewPattern.setColor(selectedColor);
	                        }
	                        else{
		                    	int pixel = bitmap.getPixel(x , y);
		                    	selectedColor = Color.rgb(Color.red(pixel), Color.green(pixel), Color.blue(pixel));
		            			colorPreviewPattern.setColor(selectedColor);
	                        }

	                        updatePickerPosition(x , y);
	                        Log.v("color picker", "(" + Color.red(selectedColor) + "," + Color.green(selectedColor) + "," + Color.blue(selectedColor) + ")");

	            		// Every touch action is consumed, so the map keeps receiving the move
	            		// events of a drag.
	            		return true;
	            	}
					return true;
				}
            });

            builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        	// selectedColor stays 0 until the map is touched or reset is pressed,
                        	// so OK without a choice changes nothing.
                        	if(selectedColor != 0){
                        		advEditData.setColor(Color.rgb(Color.red(selectedColor), Color.green(selectedColor), Color.blue(selectedColor)));
                        		// The key matches the one read by getItem and getView, so the new
                        		// color replaces the swatch's color across redraws.
                        		mSharePrefs.edit().putInt(Integer.toString((int)position) , (int) selectedColor).commit();
                        		colorSelectPattern.setColor(Color.rgb(Color.red(selectedColor), Color.green(selectedColor), Color.blue(selectedColor)));
                        		colorAdapter.notifyDataSetChanged();

                        		Log.d(TAG , "Color save: position " + position + " with color: " + "(" + Color.red(selectedColor) + "," + Color.green(selectedColor) + "," + Color.blue(selectedColor) + ")");
                        	}
                        }
                    });

            builder.setNegativeButton(android.R.string.cancel,
            		new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int whatchid) {
                      }
                    });

            // Runs on OK, Cancel and outside dismissal alike, so the next redraw does not reopen
            // the picker.
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    mColorDialog = null;
                    gotoColorPicker = false;
                }
            });
    	}

    	/**
    	 * Places the marker so that its centre follows the touch but stays within half a marker of
    	 * the map edges, and returns that centre. Returns null before the marker has a size. With
    	 * pickerSize 40 and map width 300, x = 290 is clamped to 280.
    	 */
    	private int[] updatePickerPosition(int x, int y) {
            if (colorPic == null) return null;

        	int pickerSize = Math.max(colorPic.getHeight(), colorPic.getWidth());
        	if (pickerSize == 0) return null;

        	if (x <= -pickerSize / 2) {
        	    x = -pickerSize / 2;
        	} else if (x >= (colorMap.getWidth() - pickerSize / 2)){
        	    x = colorMap.getWidth() - pickerSize / 2;
        	}

        	if (y <= -pickerSize / 2) {
        	    y = -pickerSize / 2;
        	} else if (y >= (colorMap.getHeight() - pickerSize / 2)){
        	    y = colorMap.getHeight() - pickerSize / 2;
        	}

            colorPic.setX(x);
            colorPic.setY(y);
        	return new int[]{x + pickerSize / 2, y + pickerSize / 2};
        }

    	private void show(){
            // The dialog is created from the builder only on first show, and mColorDialog is left
            // set until dismissal.
            if (mColorDialog == null) {
				mColorDialog = builder.create();
				mColorDialog.show();
            }
    	}

    }
 }
