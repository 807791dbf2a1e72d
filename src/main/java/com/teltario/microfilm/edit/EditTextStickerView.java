/*
 * Shows an editing overlay for one subtitle over a preview: the subtitle's lines are drawn into a
 * bitmap, centred in the overlay, and framed by a border, a delete button, an edit button and a
 * resize handle. Dragging the overlay moves it and writes its centre back to the subtitle as a
 * position from -1 to 1. Dragging the handle scales the text image and the overlay around their
 * centre, and turns the new height into a font size stored in the subtitle. The constructor sets
 * the paint and then calls initText, which calls drawText; updateView redraws after the view size
 * changes, and free undoes the setup. Font sizes move between a view-space size and a stored size
 * through the view-to-output width ratio, the display's scaledDensity and the fixed width 1280.
 */
package com.teltario.microfilm.edit;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.teltario.gallery.R;
import com.teltario.microfilm.item.FontItem;
import com.teltario.microfilm.preview.PreviewContext;
import com.teltario.microfilm.script.UserSubtitle;
import com.teltario.microfilm.script.video.VideoShow;

import java.util.ArrayList;

/**
 * The overlay is placed by the margins of its own RelativeLayout.LayoutParams inside its parent,
 * and it is its own touch listener so that it can be dragged.
 */
public class EditTextStickerView extends RelativeLayout implements View.OnTouchListener {
    private final String TAG = "EditTextStickerView";

    private Activity mActivity = null;
    private float mFontSize;
    private final int RightButtombound = 10000;
    private ImageButton TextEditor, Cancel;
    private ImageView RotationScale;
    /**
     * These defaults are replaced in initText by the intrinsic size of the text-edit drawable,
     * which then sizes every button and pads the text on each side.
     */
    private int iconW = 70, iconH = 60;
    /**
     * Ratio of the rendered text bitmap's height to mFontSize, set in drawText; with a 60 px
     * bitmap at size 20 it is 3, so a resize to 90 px gives setFontSize(30).
     */
    private float TextSize2Pixel = 0;
    private float minTextWidthSize = 0;
    private Paint mTextPaint;
    /**
     * Stays -1 until updateMinFontSize runs.
     */
    private float mMinFontSize = -1;
    private UserSubtitle mUserSubtitle;
    /**
     * Size of the scaled text bitmap; stays -1 until drawText has run with a non-zero view size.
     */
    private int mTextWidth = -1, mTextHeight = -1;
    private ImageView TextImageView, StickerImageView;
    private int mViewWidth = 0, mViewHeight = 0;
    private int mOutputWidth, mOutputHeight;
    private AdvanceEditCallback mAdvanceEditCallback;

    private View Border;

    private int EditTextMode = 1, EditStickerMode = 2;

    private int mEditMode = -1;

    private Bitmap mTextBitmap;

    public EditTextStickerView(Activity activity,
                               AdvanceEditCallback edit,
                               UserSubtitle userData,
                               int viewWidth, int viewHeight) {
        super(activity.getApplicationContext());

        mActivity = activity;

        // Preview touch is turned off while the overlay exists, and free turns it back on.
        if (mActivity instanceof PreviewContext) {
            ((PreviewContext) mActivity).enableTouchEvent(false);
        }

        mOutputWidth = VideoShow.outputVideoWidth;
        mOutputHeight = VideoShow.outputVideoHeight;

        mViewWidth = viewWidth;
        mViewHeight = viewHeight;

        mAdvanceEditCallback = edit;
        mUserSubtitle = userData;

        // mTextPaint has no initializer, so it is always null here; centre alignment makes
        // drawText's x the horizontal middle of each line.
        if (mTextPaint == null) {
            mTextPaint = new Paint();
            mTextPaint.setSubpixelText(true);
            mTextPaint.setAntiAlias(true);
            mTextPaint.setShader(null);
            mTextPaint.setTextAlign(Paint.Align.CENTER);
        }

        // setText calls updateMinTextWidthSize with this paint before any size is set. With a
        // known view width, the stored size is converted to view space and passed through
        // setFontSize, which converts it back and stores it again.
        setText(mUserSubtitle.mUserString);
        setFontColor(mUserSubtitle.mFontColor);
        setFontType(mUserSubtitle.mTypeface);
        if (mViewWidth != 0) {
            setFontSize(ConvertToNormalFontSize(mUserSubtitle.mFontSize));
        } else {
            mTextPaint.setTextSize(mUserSubtitle.mFontSize);
        }

        // Both minimums depend on mViewWidth, so they are recomputed here and in updateView.
        updateMinFontSize();
        updateMinTextWidthSize();
        initText();
    }

    public void updateView(int viewWidth, int viewHeight) {
        mViewWidth = viewWidth;
        mViewHeight = viewHeight;

        Log.e(TAG, "mViewWidth:"+mViewWidth+", mViewHeight:"+mViewHeight);
        // Unlike setFontSize, this only recomputes the view-space size from the stored one and
        // does not write to the subtitle.
        mFontSize = ConvertToNormalFontSize(mUserSubtitle.mFontSize);
        updateMinFontSize();
        updateMinTextWidthSize();
        drawText();
    }

    private void initText() {
        mEditMode = EditTextMode;

        // The overlay keeps iconW and iconH as padding, so they must be read before drawText sizes
        // anything.
        Drawable TextEditorIcon = mActivity.getResources().getDrawable(R.drawable.zxc_asus_minimovie_text_edit_n);
        iconW = TextEditorIcon.getIntrinsicWidth();
        iconH = TextEditorIcon.getIntrinsicHeight();

        setOnTouchListener(this);

        // Children added later are drawn on top, so the border covers the text and the buttons
        // cover both.
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(CENTER_VERTICAL);
        lp.addRule(CENTER_HORIZONTAL);

        TextImageView = new ImageView(mActivity);
        TextImageView.setLayoutParams(lp);
        addView(TextImageView);

        Border = new View(mActivity);
        addView(Border);

        // drawText needs only TextImageView and Border, so it can run before the buttons exist.
        drawText();

        // cancel button at right-up corner
        Cancel = new ImageButton(mActivity);
        LayoutParams cancelLP = new LayoutParams(iconW, iconH);
        cancelLP.addRule(ALIGN_PARENT_RIGHT);
        cancelLP.addRule(ALIGN_PARENT_TOP);
        Cancel.setLayoutParams(cancelLP);
        Cancel.setOnClickListener(CancelListener);
        Cancel.setImageResource(R.drawable.zxc_asus_minimovie_adv_delete);
        Cancel.setBackground(null);
        addView(Cancel);

        // rotation scale bar at left-down corner
        RotationScale = new ImageView(mActivity);
        LayoutParams rotationScaleLP = new LayoutParams(iconW, iconH);
        rotationScaleLP.addRule(ALIGN_LEFT);
        rotationScaleLP.addRule(ALIGN_PARENT_BOTTOM);
        RotationScale.setLayoutParams(rotationScaleLP);
        RotationScale.setOnTouchListener(RotationScaleListener);
        RotationScale.setImageResource(R.drawable.zxc_asus_minimovie_adv_size);
        RotationScale.setBackground(null);
        addView(RotationScale);


        TextEditor = new ImageButton(mActivity);
        // This button is square and has no placement rules, so it sits at the overlay's top-left.
        LayoutParams centerLP = new LayoutParams(iconW, iconW);
        TextEditor.setLayoutParams(centerLP);
        TextEditor.setOnClickListener(TextEditorListener);
        TextEditor.setImageResource(R.drawable.zxc_asus_minimovie_adv_edit);
        TextEditor.setBackground(null);
        addView(TextEditor);
    }

    private OnClickListener TextEditorListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            mAdvanceEditCallback.modifyTextString();
        }
    };

    private OnClickListener CancelListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            mAdvanceEditCallback.delete();
        }
    };

    /**
     * The drag handler and the resize handler share this gesture state: each ACTION_DOWN
     * overwrites the values that the ACTION_MOVE events after it read.
     */
    private float rawx = 0, rawy = 0, centerX = 0, centerY = 0, curdistance = 0, oridistance = 0, oriwidth, oriheight, orileft, oritop, oriTextStickerW, oriTextStickerH, orignalDegree, tempDegree, m1;

    /**
     * Euclidean distance between the two points.
     */
    private float diatance(float x1, float y1, float x2, float y2) {
        float ret = (float) Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
        return ret;
    }

    private OnTouchListener RotationScaleListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            RelativeLayout.LayoutParams mp;

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // Keeps the overlay's size and margins at touch-down, so that every move is
                    // measured against this baseline and not the previous step.
                    mp = (RelativeLayout.LayoutParams) getLayoutParams();
                    oriwidth = mp.width;
                    oriheight = mp.height;
                    orileft = mp.leftMargin;
                    oritop = mp.topMargin;

                    rawx = event.getRawX();
                    rawy = event.getRawY();

                    // Rotation is set to 0 while the screen location is read, then tempDegree is
                    // restored.
                    setRotation(0);
                    if (mEditMode == EditTextMode) {
                        oriTextStickerW = mTextWidth;
                        oriTextStickerH = mTextHeight;
                    } else if (mEditMode == EditStickerMode) {
                        mp = (RelativeLayout.LayoutParams) StickerImageView.getLayoutParams();
                        oriTextStickerW = mp.width;
                        oriTextStickerH = mp.height;
                    }

                    int[] location = new int[2];
                    getLocationOnScreen(location);
                    // Screen-space centre of the overlay; the distance from the finger to it sets
                    // the scale.
                    centerX = ((float) location[0] + oriwidth / 2);
                    centerY = ((float) location[1] + oriheight / 2);
                    oridistance = diatance(rawx, rawy, centerX, centerY);

                    setRotation(tempDegree);
                    orignalDegree = getRotation();
                    m1 = (rawy - centerY) / (rawx - centerX);

                    HideButton(true);
                    break;
                case MotionEvent.ACTION_MOVE:
                    curdistance = diatance(event.getRawX(), event.getRawY(), centerX, centerY);
                    // For example, starting 100 px from the centre and now 150 px away gives a
                    // scale of 1.5.
                    float newScale = curdistance / oridistance;
                    Log.e("EditTextStickerView", "scale" + newScale);
                    RelativeLayout.LayoutParams params = null;
                    if (mEditMode == EditTextMode) {
                        params = (RelativeLayout.LayoutParams) TextImageView.getLayoutParams();
                    } else if (mEditMode == EditStickerMode) {
                        params = (RelativeLayout.LayoutParams) StickerImageView.getLayoutParams();
                    }
                    if (params != null) {
                        // Height is held between 5% and 100% of the view height, and the scale is
                        // recomputed so that the width keeps the same ratio. With mViewHeight
                        // 1000, oriTextStickerH 200 and scale 6, 1200 is cut to 1000 and the scale
                        // becomes 5.
                        float newHeight = oriTextStickerH * newScale;
                        if (newHeight > mViewHeight) {
                            newHeight = mViewHeight;
                            newScale = newHeight / oriTextStickerH;
                        } else if (newHeight < mViewHeight*0.05f) {
                            newHeight = mViewHeight * 0.05f;
                            newScale = newHeight / oriTextStickerH;
                        }
                        params.width = (int) (oriTextStickerW * newScale);
                        params.height = (int) newHeight;
                        if (mEditMode == EditTextMode) {
                            // The new height in pixels is turned into a view-space font size; the
                            // bitmap is only redrawn on ACTION_UP, so until then the old bitmap is
                            // stretched.
                            setFontSize((float)params.height/TextSize2Pixel);
                            TextImageView.setLayoutParams(params);
                        } else if (mEditMode == EditStickerMode) {
                            StickerImageView.setLayoutParams(params);
                        }

                        // The overlay is one icon larger than the content on each side, and the
                        // border half an icon.
                        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) getLayoutParams();
                        params2.width = params.width + iconW * 2;
                        params2.height = params.height + iconH * 2;
                        Border.getLayoutParams().width = params.width + iconW;
                        Border.getLayoutParams().height = params.height + iconH;

                        // The margins move by half the size change so that the centre stays put;
                        // growing from 400 to 500 wide lowers leftMargin by 50.
                        params2.leftMargin = (int) (orileft + (oriwidth - params2.width) / 2);
                        params2.topMargin = (int) (oritop + (oriheight - params2.height) / 2);
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    if (mEditMode == EditTextMode) {
                        // drawText redraws at the new font size and places the overlay from mPosX
                        // and mPosY, which resizing does not change, so the centre is kept.
                        drawText();
                    }
                    HideButton(false);
                    break;
            }
            return true;
        }
    };

    /**
     * Always reports 0, whatever setRotation was given, so orignalDegree is read as 0.
     */
    @Override
    public float getRotation() {
        return 0f;
    }

    /*************************
     * move text sticker
     ************************/

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // v is this overlay; the finger's offset from its touch-down point is added to the margins
        // saved at touch-down.
        RelativeLayout.LayoutParams para = (RelativeLayout.LayoutParams) v.getLayoutParams();
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                rawx = event.getRawX();
                rawy = event.getRawY();
                orileft = para.leftMargin;
                oritop = para.topMargin;
                v.getRotation();
                break;

            case MotionEvent.ACTION_MOVE:
                // Buttons are hidden only once the finger moves, so a tap leaves them shown.
                HideButton(true);
                int x = (int) (event.getRawX() - rawx);
                int y = (int) (event.getRawY() - rawy);
                int mx = (int) (orileft + x);
                int my = (int) (oritop + y);

                para.leftMargin = mx;
                para.topMargin = my;
                posbound(para);

                v.setLayoutParams(para);
                // Uses the margins after posbound has clamped them, so the stored position always
                // matches what is shown.
                Transfer2GLpos(para.leftMargin, para.topMargin, para.width, para.height);

                break;

            case MotionEvent.ACTION_UP:
                HideButton(false);
                break;
        }
        return true;
    }

    /**
     * At most half the overlay may pass any edge, so its centre stays inside the view; a width of
     * 200 in a 1000 px view keeps leftMargin within -100 to 900.
     */
    private RelativeLayout.LayoutParams posbound(RelativeLayout.LayoutParams para) {
        if (para.leftMargin < -(para.width / 2d))
            para.leftMargin = (int) -(para.width / 2d);
        else if (para.leftMargin > mViewWidth - (para.width / 2d))
            para.leftMargin = (int) (mViewWidth - (para.width / 2d));

        if (para.topMargin < -(para.height / 2d))
            para.topMargin = (int) -(para.height / 2d);
        else if (para.topMargin > mViewHeight - (para.height / 2d))
            para.topMargin = (int) (mViewHeight - (para.height / 2d));
        return para;
    }

    /**
     * Turns the overlay's centre into coordinates from -1 to 1 with y pointing up; in a 1000x500
     * view, margins 400 and 100 with size 200x100 give a centre of (500, 350 from the bottom),
     * which becomes (0, 0.4).
     */
    private void Transfer2GLpos(int LeftMargin, int TopMargin, int width, int height) {
        mUserSubtitle.mPosX = ((LeftMargin + (width * 0.5f)) / (float) mViewWidth * 2) - 1;
        mUserSubtitle.mPosY = (((float) mViewHeight - TopMargin - (height * 0.5f)) / (float) mViewHeight * 2) - 1;

    }

    /**
     * true hides the three buttons and the border frame, and false shows them again.
     */
    public void HideButton(boolean b) {
        if (!b) {
            RotationScale.setVisibility(VISIBLE);
            Cancel.setVisibility(VISIBLE);
            TextEditor.setVisibility(VISIBLE);

            Border.setBackgroundResource(R.drawable.adv_edit_background);
        } else {
            RotationScale.setVisibility(INVISIBLE);
            Cancel.setVisibility(INVISIBLE);
            TextEditor.setVisibility(INVISIBLE);

            Border.setBackground(null);
        }
    }

    public void free() {
        if (mActivity instanceof PreviewContext) {
            ((PreviewContext) mActivity).enableTouchEvent(true);
        }
        // Listeners are removed before the children so that no callback reaches a view that has
        // been removed.
        setOnTouchListener(null);
        RotationScale.setOnTouchListener(null);
        Cancel.setOnClickListener(null);
        TextEditor.setOnClickListener(null);
        removeAllViews();

        if (mTextBitmap != null) {
            mTextBitmap.recycle();
            mTextBitmap = null;
        }
    }

    public void setFontColor(int color) {
        // A colour of 0 means no change, so the subtitle keeps its earlier colour.
        if (color != 0) {
            mUserSubtitle.mFontColor = color;
            mTextPaint.setColor(mUserSubtitle.mFontColor);
        }
    }

    public void setText(ArrayList<String> text) {
        // Null is ignored; the new lines are measured with the current paint.
        if (text != null) {
            mUserSubtitle.mUserString = text;
            updateMinTextWidthSize();
        }
    }

    public void setFontSize(float sizeSP) {
        // -1 means no change. The paint is given the stored size and not the view-space one, so
        // drawText draws at the larger size and then scales down by mViewWidth / 1280.
        if (sizeSP != -1) {
            mFontSize = sizeSP;
            Log.e(TAG, "mFontSize:"+mFontSize);
            mUserSubtitle.mFontSize = ConvertToGLFontSize();
            mTextPaint.setTextSize(mUserSubtitle.mFontSize);
        }
    }

    public void setFontType(long type) {
        if (type != -1) {
            if (type != -1) {
                // The activity is cast to PreviewContext here with no check, so it must be one for
                // any typeface other than -1.
                mTextPaint.setTypeface(((PreviewContext) mActivity).mFontManager
                        .getFont(type).getFontTypeface());
            } else {
                FontItem font = null;
                mUserSubtitle.mTypeface = font.getFontID();
            }
        }
    }

    /**
     * Does nothing while either view dimension is 0, so mTextWidth, mTextHeight and TextSize2Pixel
     * keep their earlier values.
     */
    public void drawText() {
        if (mViewWidth != 0 && mViewHeight != 0) {
            float textWidth = 0;
            float textHeight = 0;
            float fontH = -1;
            float linespace = -1;

            Paint.FontMetrics fm = mTextPaint.getFontMetrics();
            // Every line gets the same height, |top| + |bottom| of the font metrics.
            linespace = Math.abs(fm.top) + Math.abs(fm.bottom);
            fontH = linespace;

            textHeight = fontH * mUserSubtitle.mUserString.size();

            float maxTextWidth = 0;

            for (int index = 0; index < mUserSubtitle.mUserString.size(); index++) {
                float temp = mTextPaint.measureText(mUserSubtitle.mUserString.get(index));
                if (maxTextWidth < temp) {
                    maxTextWidth = temp;
                }
            }

            // The widest line is padded by the width of a fixed string measured with the same
            // paint.
            textWidth = maxTextWidth + mTextPaint.measureText("　　");

            float x = 0;
            float y = 0;

            x = textWidth / 2f;
            // Because textHeight is fontH times the line count, this works out to |top|: with top
            // -40, bottom 10 and 3 lines, 25 - 10 + 75 - 50 = 40, so the first line's top edge
            // sits at 0.
            y = (fontH / 2f - Math.abs(fm.bottom)) +
                    textHeight / 2f - fontH * (mUserSubtitle.mUserString.size() - 1) / 2f;

            // The bitmap is detached from the ImageView before it is recycled, so the view never
            // draws a recycled bitmap.
            if (mTextBitmap != null &&
                    !mTextBitmap.isRecycled()) {
                TextImageView.setImageBitmap(null);
                mTextBitmap.recycle();
                mTextBitmap = null;
            }

            // When the padded width is wider than the output width, the canvas is 1280 wide and
            // the lines are centred at 640.
            if (textWidth > mOutputWidth) {
                mTextBitmap = Bitmap.createBitmap(1280, (int) textHeight, Bitmap.Config.ARGB_8888);
                x = 1280 / 2;
            } else {
                mTextBitmap = Bitmap.createBitmap((int) textWidth, (int) textHeight, Bitmap.Config.ARGB_8888);
            }

            Canvas canvs = new Canvas(mTextBitmap);
            canvs.setDrawFilter(new PaintFlagsDrawFilter(0,
                    Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.LINEAR_TEXT_FLAG));
            // Clears the canvas to fully transparent, so only the glyphs show over the preview.
            canvs.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            for (int index = 0; index < mUserSubtitle.mUserString.size(); index++) {
                canvs.drawText(mUserSubtitle.mUserString.get(index), x, y + index * linespace, mTextPaint);
            }

            // A 640 px wide view gives 0.5, so an 800x100 bitmap becomes 400x50.
            float scaleRatio = mViewWidth / 1280f;
            Matrix matrix = new Matrix();

            matrix.setScale(scaleRatio, scaleRatio);
            mTextBitmap = Bitmap.createBitmap(mTextBitmap, 0, 0, mTextBitmap.getWidth(), mTextBitmap.getHeight(), matrix, true);

            mTextWidth = mTextBitmap.getWidth();
            mTextHeight = mTextBitmap.getHeight();

            TextImageView.setImageBitmap(mTextBitmap);
            LayoutParams l = (LayoutParams) TextImageView.getLayoutParams();
            l.width = mTextWidth;
            l.height = mTextHeight;
            TextSize2Pixel = mTextHeight / mFontSize;

            // The overlay is the text plus one icon size on each side, to leave room for the
            // buttons in its corners.
            LayoutParams para = new LayoutParams(mTextWidth + iconW * 2, mTextHeight + iconH * 2);

            para.rightMargin = Integer.MAX_VALUE;
            para.bottomMargin = Integer.MAX_VALUE;
            // This reverses Transfer2GLpos: with mPosX 0, a 1000 px view and a 300 px overlay,
            // leftMargin is 350; with mPosY 0.4, a 500 px view and a 100 px overlay, topMargin is
            // 100.
            para.leftMargin = (int) ((mUserSubtitle.mPosX + 1) * 0.5f * mViewWidth - para.width * 0.5f);
            para.topMargin = (int) (-(((mUserSubtitle.mPosY + 1) * 0.5f) * mViewHeight - mViewHeight + para.height * 0.5f));

            this.setLayoutParams(para);

            // para is the object just given to setLayoutParams, so clamping it changes the
            // overlay's layout.
            posbound(para);

            LayoutParams borderPara = new LayoutParams(mTextWidth + iconW, mTextHeight + iconH);
            borderPara.addRule(RelativeLayout.CENTER_VERTICAL);
            borderPara.addRule(RelativeLayout.CENTER_HORIZONTAL);
            Border.setLayoutParams(borderPara);

            Border.setBackgroundResource(R.drawable.adv_edit_background);
        }
    }

    /**
     * Works out to mFontSize × 1280 × scaledDensity / mViewWidth, cut to an int; 20 in a 640 px
     * view at density 2 gives 80.
     */
    private int ConvertToGLFontSize() {
        DisplayMetrics dm = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        float scaleRatio = mViewWidth / (float) mOutputWidth;
        return  (int) ((mFontSize / scaleRatio * dm.scaledDensity) / (mOutputWidth / 1280f));
    }

    /**
     * The inverse of ConvertToGLFontSize, using the stored size passed in (the parameter hides the
     * field): 80 in a 640 px view at density 2 gives 20.
     */
    private float ConvertToNormalFontSize(int mFontSize) {
        DisplayMetrics dm = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        float scaleRatio = mViewWidth / (float) mOutputWidth;
        return scaleRatio * ((mFontSize * (mOutputWidth / 1280f)) / dm.scaledDensity);
    }

    private void updateMinFontSize() {
        DisplayMetrics dm = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        float scaleRatio = mViewWidth / (float) mOutputWidth;
        // The view-space size of a stored size of 20, cut to an int; in a 640 px view at density 2
        // this is 5.
        mMinFontSize = (int) (scaleRatio * (((mOutputWidth / 1280f) * 20) / dm.scaledDensity));
    }

    private void updateMinTextWidthSize() {
        Paint paint = new Paint();
        paint.setTextSize(mMinFontSize);
        paint.setColor(Color.BLACK);
        paint.setTypeface(paint.getTypeface());
        paint.setTextAlign(Paint.Align.CENTER);

        float maxTextWidth = 0;
        for (int index = 0; index < mUserSubtitle.mUserString.size(); index++) {
            // Lines are measured with mTextPaint at the current font size; only the padding uses
            // the minimum-size paint.
            float temp = mTextPaint.measureText(mUserSubtitle.mUserString.get(index));
            if (maxTextWidth < temp) {
                maxTextWidth = temp;
            }
        }

        minTextWidthSize = maxTextWidth + paint.measureText("　　");
    }
}
