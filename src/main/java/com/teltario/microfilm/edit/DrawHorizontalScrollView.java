/*
 * Draws the subtitle spans as translucent boxes over a scrollable timeline and answers which
 * subtitle, if any, covers a given time. Horizontal position is the time in ms, divided by 1000,
 * times the intrinsic width of the scrubber frame drawable, plus half the width of the timeline
 * control. hasSubtitle or computOrder fill currentOrder and orderforbound for a time, and
 * computbound then turns orderforbound into the free range between neighbouring subtitles in
 * pixels and in ms. The subtitle pool is shared with the caller, and the scans expect its values
 * in ascending start-time order.
 */
package com.teltario.microfilm.edit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.teltario.gallery.R;
import com.teltario.microfilm.preview.VideoControlPanel;
import com.teltario.microfilm.script.SubTitle;

public class DrawHorizontalScrollView extends View {
    private String TAG = "DrawHorizontalScrollView";
    Drawable mDrawable;
    Drawable m9Drawable;
    private Paint paint;
    /**
     * With a 100px frame drawable, 5000 ms total and a 600px control: 100 * 5 + 300 = 800px.
     */
    private float Width = 0;
    private int EditID = -1;
    private int Height;
    private Activity mActivity;
    private VideoControlPanel mControlPanel;
    /**
     * Index in msbtitlePool of the subtitle covering currentTime, or -1 when none covers it.
     */
    private int currentOrder = -1;
    private boolean Editing = false;
    private SparseArray<SubTitle> msbtitlePool;
    /**
     * Index of the covering subtitle, or of the first subtitle starting after the time, or the
     * pool size when none does; computbound reads its neighbours from here.
     */
    private int orderforbound = 0;
    private RelativeLayout mRLInObservableHorizontalScrollView;
    private float currentLeftbound;
    private float currentRightbound;
    private int currentTime = 0;
    private float currentLeftboundTime;
    private float currentRightboundTime;
    /**
     * Half of 1dp in whole pixels, used to inset the boxes; with integer division it is 0 when 1dp
     * is a single pixel.
     */
    private int boundaryline = 1;


    public DrawHorizontalScrollView(Context context, SparseArray<SubTitle> bTitlePools, VideoControlPanel paramVideoControlPanel, RelativeLayout mRL) {
        super(context);
        mActivity = (Activity) context;
        mControlPanel = paramVideoControlPanel;
        msbtitlePool = bTitlePools;
        mRLInObservableHorizontalScrollView = mRL;
        Height = mActivity.getResources().getDrawable(R.drawable.zxc_asus_microfilm_scrubber_movie02).getIntrinsicHeight();
        Width = mActivity.getResources().getDrawable(R.drawable.zxc_asus_microfilm_scrubber_movie02).getIntrinsicWidth() * (mControlPanel.getTotalProgress() / 1000f) + mActivity.findViewById(R.id.micromovie_timeline_control).getWidth() / 2;
        paint = new Paint();
        paint.setColor(Color.argb(100,0,255,0));
        paint.setStyle(Paint.Style.FILL);
        // A subtitle starting at 0 ms already covers the initial time, so it is marked current
        // from the start.
        if(msbtitlePool.size() > 0 &&msbtitlePool.valueAt(0).mTimeShow == 0) {
            currentOrder = 0;
        }
        this.setLayoutParams (new ViewGroup.LayoutParams((int) Width , Height));
        mDrawable = mActivity.getResources().getDrawable(R.drawable.zxc_asus_microfilm_scrubber_movie02);
        m9Drawable = mActivity.getResources().getDrawable(R.drawable.zxc_asus_microfilm_scrubber_add);
        if(m9Drawable != null) {
            // 177 of 255 keeps the subtitle boxes partly see-through over the frames.
            m9Drawable.setAlpha(177);
        }
        boundaryline = (int) AdvEditData.convertDpToPixel(1, mActivity)/2;

    }

    /**
     * Recomputes the view width with the same formula as the constructor. The new layout width
     * takes effect only when layout runs again.
     */
    public void UpdataWidth(){
        Width = mActivity.getResources().getDrawable(R.drawable.zxc_asus_microfilm_scrubber_movie02).getIntrinsicWidth() * (mControlPanel.getTotalProgress() / 1000f) + mActivity.findViewById(R.id.micromovie_timeline_control).getWidth() / 2;
        this.getLayoutParams().width = (int)Width;
    }



    @Override
    @SuppressLint("DrawAllocation")
    protected void onDraw(Canvas canvas) {
        SubTitle k;
        float subTitleWidth = 0;
        int subTitleRelativeStartPoint = 0;
        for (int i = 0 ; i < msbtitlePool.size() ; i++){
            k = msbtitlePool.valueAt(i);
            // Box width is the sum of the subtitle's durations scaled like the timeline; with
            // durations {1000, 500} and a 100px frame it is 150px.
            subTitleWidth = (float)count(k.mDuration)/1000.0f*(float)mDrawable.getIntrinsicWidth();
            // With mTimeShow 2000 and a half-control of 300px, the box starts at 200 + 300 =
            // 500px.
            subTitleRelativeStartPoint = (int)(k.mTimeShow * mDrawable.getIntrinsicWidth()/1000.0f + mActivity.findViewById(R.id.micromovie_timeline_control).getWidth() / 2);
            // Inset on the left and bottom by boundaryline, and as tall as the enclosing
            // RelativeLayout.
            m9Drawable.setBounds(subTitleRelativeStartPoint + boundaryline, 0, (int)subTitleWidth + subTitleRelativeStartPoint , mRLInObservableHorizontalScrollView.getHeight() - boundaryline);
            m9Drawable.draw(canvas);
        }
    }

    /**
     * Total of all duration parts in ms; an empty array gives 0.
     */
    private int count(int[] t) {
        int totalTime = 0;
        for(int k : t){
            totalTime += k;
        }
        return totalTime;
    }

    /**
     * Coverage is inclusive at both ends, so a subtitle at 0 ms lasting 1000 ms covers both 0 and
     * 1000.
     */
    public boolean hasSubtitle(int mCurrentTime) {
        boolean b = false;
        currentTime = mCurrentTime;
        int i = 0;

        // While editing, the last order is kept and true is returned without a scan.
        if(!Editing) {
            while (true) {
                if(i < msbtitlePool.size())
                {
                    SubTitle k = msbtitlePool.valueAt(i);
                    // The scan stops at the first subtitle starting after the time, so an unsorted
                    // pool would end it early.
                    if(k.mTimeShow <= mCurrentTime)
                    {
                        if(count(k.mDuration) + k.mTimeShow >= mCurrentTime)
                        {

                            b = true;
                            currentOrder = i;
                            orderforbound = i;
                            return b;
                        }
                        i++;
                    }
                    else{
                        break;
                    }
                }
                else{
                    break;
                }
            }
            // The time lies in a gap. For subtitles at [0,1000] and [3000,4000] and a time of
            // 2000, orderforbound becomes 1, the subtitle after the gap.
            currentOrder=-1;
            /*outoffor*/
            orderforbound = i;
        }
        else
        {
            b = true;
        }
        return b;
    }

    /**
     * Same scan as hasSubtitle, but it uses the stored currentTime and ignores the editing flag.
     */
    public void computOrder() {
        int i = 0;

        while (true) {
            if(i < msbtitlePool.size())
            {
                SubTitle k = msbtitlePool.valueAt(i);
                if(k.mTimeShow <= currentTime)
                {
                    if(count(k.mDuration) + k.mTimeShow >= currentTime)
                    {

                        currentOrder = i;
                        orderforbound = i;
                        return ;
                    }
                    i++;
                }
                else{
                    break;
                }
            }
            else{
                break;
            }
        }
        currentOrder=-1;
        /*outoffor*/
        orderforbound = i;
    }

    public int getCurrentTime() {
        return currentTime;
    }

    public void setCurrentTime(int time){
        currentTime = time;
    }

    /**
     * Needs computOrder or hasSubtitle to have run first. The left bound is the end of subtitle
     * orderforbound-1, or the timeline start; the right bound is the start of subtitle
     * orderforbound, or the timeline end. For the gap example the bounds are 1000 ms and 3000 ms,
     * which are 400px and 600px with a 100px frame and a 300px offset.
     */
    public void computbound() {
        Drawable mDrawable = mActivity.getResources().getDrawable(R.drawable.zxc_asus_microfilm_scrubber_movie02);
        if(currentOrder != -1){
            // Index 0 has no earlier subtitle, so the gap opens at time 0, at the half-control
            // offset.
            if(orderforbound == 0){
                currentLeftbound = mActivity.findViewById(R.id.micromovie_timeline_control).getWidth() / 2;
                currentLeftboundTime = 0;
            }else{
                SubTitle subTitle = msbtitlePool.valueAt(orderforbound-1);
                currentLeftbound = (int)((float)count(subTitle.mDuration)/1000.0f*(float)mDrawable.getIntrinsicWidth() + (subTitle.mTimeShow * mDrawable.getIntrinsicWidth()/1000.0f + mActivity.findViewById(R.id.micromovie_timeline_control).getWidth() / 2));
                currentLeftboundTime =subTitle.mTimeShow + count(subTitle.mDuration);
            }
            // Past the last subtitle, the gap runs to the total length reported by the control
            // panel.
            if(orderforbound == msbtitlePool.size()){
                currentRightbound = mActivity.getResources().getDrawable(R.drawable.zxc_asus_microfilm_scrubber_movie02).getIntrinsicWidth() * (mControlPanel.getTotalProgress() / 1000f) + mActivity.findViewById(R.id.micromovie_timeline_control).getWidth() / 2;
                currentRightboundTime = mControlPanel.getTotalProgress();
            }else{
                SubTitle subTitle = msbtitlePool.valueAt(orderforbound);
                currentRightbound = subTitle.mTimeShow * mDrawable.getIntrinsicWidth()/1000.0f + mActivity.findViewById(R.id.micromovie_timeline_control).getWidth() / 2;
                currentRightboundTime = subTitle.mTimeShow;
            }

        }else{
            // An empty pool makes the whole timeline free.
            if(msbtitlePool.size() <1){
                currentLeftbound = mActivity.findViewById(R.id.micromovie_timeline_control).getWidth() / 2;
                currentLeftboundTime = 0;
                currentRightbound = mActivity.getResources().getDrawable(R.drawable.zxc_asus_microfilm_scrubber_movie02).getIntrinsicWidth() * (mControlPanel.getTotalProgress() / 1000f) + mActivity.findViewById(R.id.micromovie_timeline_control).getWidth() / 2;
                currentRightboundTime = mControlPanel.getTotalProgress();
            }else{
                if(orderforbound == 0){
                    currentLeftbound = mActivity.findViewById(R.id.micromovie_timeline_control).getWidth() / 2;
                    currentLeftboundTime = 0;
                }else{
                    SubTitle subTitle = msbtitlePool.valueAt(orderforbound-1);
                    currentLeftbound = (int)((float)count(subTitle.mDuration)/1000.0f*(float)mDrawable.getIntrinsicWidth() + (subTitle.mTimeShow * mDrawable.getIntrinsicWidth()/1000.0f + mActivity.findViewById(R.id.micromovie_timeline_control).getWidth() / 2));
                    currentLeftboundTime =subTitle.mTimeShow + count(subTitle.mDuration);
                }
                if(orderforbound == msbtitlePool.size()){
                    currentRightbound = mActivity.getResources().getDrawable(R.drawable.zxc_asus_microfilm_scrubber_movie02).getIntrinsicWidth() * (mControlPanel.getTotalProgress() / 1000f) + mActivity.findViewById(R.id.micromovie_timeline_control).getWidth() / 2;
                    currentRightboundTime = mControlPanel.getTotalProgress();
                }else{
                    SubTitle subTitle = msbtitlePool.valueAt(orderforbound);
                    currentRightbound = subTitle.mTimeShow * mDrawable.getIntrinsicWidth()/1000.0f + mActivity.findViewById(R.id.micromovie_timeline_control).getWidth() / 2;
                    currentRightboundTime = subTitle.mTimeShow;
                }
            }

        }

    }

    public float getcurrentLeftbound() {
        return currentLeftbound;
    }

    public float getcurrentRightbound() {
        return currentRightbound;
    }

    public float getCurrentLeftboundTime() {
        return currentLeftboundTime;
    }

    public float getcurrentRightboundTime() {
        return currentRightboundTime;
    }

    /**
     * Returns the index set by the last scan, or -1; the editing flag leaves it unchanged.
     */
    public int currentOrder() {
        return currentOrder;
    }

    public void setEditing(boolean mEditing){
        Editing=mEditing;
    }

}
