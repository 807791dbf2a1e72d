/*
 * Draws a resizable selection over a video timeline: a translucent middle area between left and
 * right drag handles, all inside this RelativeLayout, whose left margin and width mark the range
 * in pixels. Pixels become milliseconds through a pixels-per-second scale, measured from a left
 * offset. That scale and the timeline bounds live in static fields shared by every instance.
 * Construction sizes the children and derives start and duration. Each handle drag then moves one
 * edge, clamps it to the pixel bounds and a three-second minimum, recomputes the times and has the
 * VideoControlPanel draw the frame at that edge; on release the timeline scrolls there.
 */
package com.teltario.microfilm.edit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.teltario.gallery.R;
import com.teltario.microfilm.preview.VideoControlPanel;

public class EditHorizontalScrollView  extends RelativeLayout{
	
	/**
	 * Stores the pixel and time bounds before calling init(), because init() clamps startTime and
	 * DurationTime against Leftboundtime and Rightboundtime. startPos is the pixel position of the
	 * selection's inner left edge and duraPos its width.
	 */
	public  EditHorizontalScrollView(Activity activity,
									ObservableHorizontalScrollView timeLine,VideoControlPanel mcontrolPanel,
									float startPos, float duraPos,float barLeftbound,float barRightbound,float leftBoundTime,float rightBoundTime ) {
		super(activity.getApplicationContext());
		mActivity=activity;
		mTimeLine=timeLine;
		mControlPanel=mcontrolPanel;
		this.barLeftbound=barLeftbound;
		this.barRightbound=barRightbound;
		this.Leftboundtime=leftBoundTime;
		this.Rightboundtime=rightBoundTime;
		init(mActivity,startPos,duraPos);
	}
	
	public void setScorviewVedioLeftBound(){
		// Half the width of the timeline control; pixel positions are measured from here, so this
		// x is time 0. It reads getWidth(), which is 0 until that view has been laid out.
		ScorviewLeftBound=(mActivity.findViewById(R.id.micromovie_timeline_control).getWidth()/2);
	}
	public void setScorviewVedioRightBound(){
		Drawable uhd = mActivity.getResources().getDrawable(R.drawable.zxc_asus_microfilm_scrubber_movie02);//取得圖
		
		// Pixel position of the video's end: total progress in ms divided by 1000, times pixels
		// per second, plus the left offset and one pixel. For example 10000 ms at 50 px/s with a
		// 200 px offset gives 500 + 200 + 1 = 701.
		ScorviewRightBound=mControlPanel.getTotalProgress()/1000f*uhd.getIntrinsicWidth()+(mActivity.findViewById(R.id.micromovie_timeline_control).getWidth()/2)+1;
	}
	public void setSecLength(){
		Drawable uhd = mActivity.getResources().getDrawable(R.drawable.zxc_asus_microfilm_scrubber_movie02);//取得圖	
		// One width of this drawable stands for one second on the timeline.
		UnitSecToLength=uhd.getIntrinsicWidth();
	}
	private View.OnTouchListener leftbar=new OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			switch(event.getAction()){
			    case MotionEvent.ACTION_DOWN:
			        x = (int) event.getRawX();
		
			        LayoutParams lp2 = (LayoutParams) EditHorizontalScrollView.this.getLayoutParams();	        
			        // Every MOVE is measured from this snapshot and this DOWN's raw X, not from
			        // the previous MOVE.
			        mDrawLeftMargin=lp2.leftMargin;
			        mDrawSize=lp2.width;
			        break;

			    case MotionEvent.ACTION_MOVE:

			        mx = (int) (event.getRawX() - x);
			        // The width shrinks by as much as the left edge moves right, so the right edge
			        // mrightMargin stays put.
			        int nowDrawLeftMargin = mDrawLeftMargin+mx;
			        int nowDrawSize = mDrawSize -mx;
			    	LayoutParams params =(LayoutParams) EditHorizontalScrollView.this.getLayoutParams();
			        
	    		    // The handle may pass barLeftbound by one IconWidth so that the selection's
	    		    // inner edge stops exactly at the bound; the width is then rebuilt from the
	    		    // fixed right edge.
	    		    if(nowDrawLeftMargin<barLeftbound-IconWidth)
	    		    {
	    		    	mleftMargin = params.leftMargin = (int) barLeftbound-IconWidth;			    		    	
			    	    params.width=(int)(mrightMargin-mleftMargin);
			    	    EditHorizontalScrollView.this.selectArea.getLayoutParams().width =params.width-IconWidth*2; //選定區域
	    		    }
	    		    else{
				        params.leftMargin = nowDrawLeftMargin;
			            mleftMargin = nowDrawLeftMargin;
			            params.width=nowDrawSize;
				        EditHorizontalScrollView.this.selectArea.getLayoutParams().width =params.width-IconWidth*2;//選定區域
	    		    }
				    
			        // The selection must stay at least three seconds plus both handles wide, kept
			        // against the right edge. If that would cross the left bound, it is cut back
			        // to start at the left bound instead.
			        if(nowDrawSize <UnitSecToLength*3+IconWidth*2){
			        	int MIN= UnitSecToLength*3+IconWidth*2;
			        	if(mrightMargin-MIN>=barLeftbound-IconWidth)
			        		params.width=MIN;
			        	else
			        		params.width=(int) (mrightMargin-barLeftbound+IconWidth);
				        mleftMargin = params.leftMargin = (int) (mrightMargin-params.width);
				        EditHorizontalScrollView.this.selectArea.getLayoutParams().width =params.width-IconWidth*2;//選定區域
				    }
 
				    //設定佈局
			        EditHorizontalScrollView.this.setLayoutParams(params); 
			        // computeTime reads leftMargin from params and the end from mrightMargin, so
			        // both must be current before this call.
			        computeTime(params);
			        try{
			        	// Previews the frame 100 ms after the new start time.
			        	mControlPanel.drawScreenByTime((int) (((mleftMargin-ScorviewLeftBound+IconWidth)/UnitSecToLength)*1000)+100);
			        }catch (NullPointerException e) {
						// ignored: the panel is gone after free()
			        	}
			        break;

			    case MotionEvent.ACTION_UP:

			    	try{
						 // The offset is the selection's start pixel less ScorviewLeftBound, the
						 // same offset used for its start time; e.g. mleftMargin 280, IconWidth 20
						 // and a 200 left bound give 100.
						 mTimeLine.scrollTo((int)(mleftMargin-ScorviewLeftBound+IconWidth), 0);
				   	}catch (NullPointerException e) {
				   		// ignored: the timeline is gone after free()
				   	}		 
			        break;
		    }
		    return true;	//必须返回真
		}
	};
	
	View.OnTouchListener rightbar=new OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch(event.getAction()){
		    case MotionEvent.ACTION_DOWN:
		        x = (int) event.getRawX();
		    
		        LayoutParams lp2 = (LayoutParams) EditHorizontalScrollView.this.getLayoutParams();
		        // Only the width is saved, because mleftMargin does not change while this handle
		        // drags.
		        mDrawSize=lp2.width;	
		        break;

		    case MotionEvent.ACTION_MOVE:
		        mx = (int) (event.getRawX() - x);
		        LayoutParams params =(LayoutParams) EditHorizontalScrollView.this.getLayoutParams();

		        // nowDrawSize is the new outer right edge, checked against the bound; nowDrawSize2
		        // is the new width, checked against the minimum.
		        int nowDrawSize = (int) (mleftMargin+mDrawSize+mx);
		        
		        int nowDrawSize2 = mDrawSize+mx;
		        // The handle may pass barRightbound by one IconWidth so that the selection's inner
		        // end stops at the bound.
		        if(nowDrawSize>barRightbound+IconWidth){
		        	mrightMargin=(int)barRightbound+IconWidth;
		        	params.width=(int) (mrightMargin-mleftMargin);
		        	EditHorizontalScrollView.this.selectArea.getLayoutParams().width =params.width-IconWidth*2;//選定區域
		        }
		        else
				{
		        	params.width=nowDrawSize2;
		        	mrightMargin=mleftMargin+params.width;	
		        	EditHorizontalScrollView.this.selectArea.getLayoutParams().width =params.width-IconWidth*2;//選定區域
				}
		        // The three-second minimum is kept against the fixed left edge; if it would end
		        // past barRightbound plus a handle, the width is cut to end there.
		        if(nowDrawSize2 <UnitSecToLength*3+IconWidth*2){
		        	int MIN=UnitSecToLength*3+IconWidth*2;
		        	if(mleftMargin+MIN<barRightbound+IconWidth)
		        		params.width=MIN;
		        	else
		        		params.width=(int) (barRightbound-mleftMargin+IconWidth);
			        mrightMargin = mleftMargin+params.width;	        
				    EditHorizontalScrollView.this.selectArea.getLayoutParams().width =params.width-IconWidth*2;//選定區域
				}	
			   
			    //設定佈局
		        EditHorizontalScrollView.this.setLayoutParams(params); 
		        computeTime(params);
		        try{
		        	// Previews the frame 100 ms before the new end time.
		        	mControlPanel.drawScreenByTime((int) (((mrightMargin-ScorviewLeftBound-IconWidth)/UnitSecToLength)*1000)-100);
					}catch (NullPointerException e) {
						// ignored: the panel is gone after free()
						}
		        break;
		    case MotionEvent.ACTION_UP:
		    	try{
		    		 mTimeLine.scrollTo((int) (mrightMargin-ScorviewLeftBound-IconWidth-1), 0);	
					}catch (NullPointerException e) {
						// ignored: the timeline is gone after free()
						}		 
		        break;
		    }

		    // Consuming the DOWN keeps MOVE and UP events of the same gesture coming to this
		    // handle.
		    return true;
		}
	};
	public void setLeftMargin(int  selectMargin){
		// Only the field changes; the layout params and mrightMargin keep their old values until
		// the next drag.
		this.mleftMargin=selectMargin;
	}
	public int getStartTime(){
		return startTime;
	}
	public int getDurationTime(){
		return DurationTime;
	}
	public float getEndPos(){
        // Pixel position of the selection's inner right edge, just inside the right handle.
        return mrightMargin-IconWidth;
	}
	public int getScorviewRightBound()
	{
		return (int)ScorviewRightBound;
	}
	public int getScorviewLeftBound()
	{
		return (int)ScorviewLeftBound;
	}
	public float getStartPos(){
		// Pixel position of the selection's inner left edge, just right of the left handle.
		return mleftMargin+IconWidth;
	}
	
	@SuppressLint("NewApi")
	void init(Activity	activity, float startPos, float duraPos){
		//基礎view設置
		Context context = activity.getApplicationContext();
				
		// These fill the static bounds and scale before runningTimePos and the times are derived;
		// they read views and resources through mActivity.
		setScorviewVedioLeftBound();
		setScorviewVedioRightBound();
		setSecLength();
		
		float runningTimePos=duraPos;
		// Shortens the selection so it ends no later than the video's end pixel.
		if((startPos+duraPos)>ScorviewRightBound)
			runningTimePos=ScorviewRightBound-startPos;
		
		// Measuring with zero (unspecified) specs yields the timeline's natural height, used for
		// every child.
		mTimeLine.measure(0, 0);
	    int Height = mTimeLine.getMeasuredHeight();//取得高
	  
	    Drawable uhd = activity.getResources().getDrawable(R.drawable.zxc_asus_microfilm_scrubber_edit_l);//取得圖
	    // IconWidth takes the left handle drawable's width in place of its default of 20; every
	    // margin below depends on it.
	    IconWidth= uhd.getIntrinsicWidth();
		mleftMargin=startPos-IconWidth;
		mrightMargin=mleftMargin+(int)runningTimePos+IconWidth*2;
	    LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);//建一個layout容器
		// Outer width is the selection plus both handles; the touch handlers cast these params
		// back and change leftMargin and width.
		lp = new LayoutParams((int)runningTimePos+IconWidth*2, Height);
		EditHorizontalScrollView.this.setLayoutParams(lp);
		LayoutParams lp2;
		lp2 = (LayoutParams) EditHorizontalScrollView.this.getLayoutParams();
	    lp2.leftMargin=(int) mleftMargin;
	
	    selectArea = new View(context);
		lp = new LayoutParams((int)runningTimePos, Height);
	    lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
	    selectArea.setLayoutParams(lp);
	    uhd = activity.getResources().getDrawable(R.drawable.zxc_asus_microfilm_scrubber_edit_c);//取得圖
	    // Alpha 177 of 255 lets the timeline show through the selection.
	    uhd.setAlpha(177);
	    selectArea.setBackground(uhd);
	    //左拉把設置
	    lbutton = new View(context);
	    lbutton.setOnTouchListener(leftbar);
	    lp = new LayoutParams(IconWidth, Height);
	    lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	    
	    uhd = activity.getResources().getDrawable(R.drawable.zxc_asus_microfilm_scrubber_edit_l);//取得圖
	    lbutton.setBackground(uhd);
	    lbutton.setLayoutParams(lp);

	    
	    //右拉把設置
	    rbutton = new View(context);
	    lp = new LayoutParams(IconWidth, Height);
	    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

	    uhd = activity.getResources().getDrawable(R.drawable.zxc_asus_microfilm_scrubber_edit_r);//取得圖
	    rbutton.setBackground(uhd);
	    rbutton.setLayoutParams(lp);
	    rbutton.setOnTouchListener(rightbar);

	    //加入view群
	    addView(selectArea);
	    addView(lbutton);
	    addView(rbutton);
	    //換算時間
	    
	    startTime=(int) (((mleftMargin-ScorviewLeftBound+IconWidth)/UnitSecToLength)*1000);
	    DurationTime = (int) (((mrightMargin-ScorviewLeftBound-IconWidth)/UnitSecToLength)*1000)-startTime;
	    // Start is floored to 100 ms and duration rounded up to the next 100 ms: 2050 becomes 2000
	    // and 3210 becomes 3300. Then start is raised to at least Leftboundtime and duration
	    // capped at the span between the time bounds.
	    startTime-=startTime%100;
	    if(DurationTime%100!=0)
	    	DurationTime=DurationTime-DurationTime%100+100;	    
	    if(startTime<Leftboundtime)
	    	startTime=(int) Leftboundtime;
	    if(DurationTime >(Rightboundtime-Leftboundtime))
	    	DurationTime=(int) (Rightboundtime-Leftboundtime);
	}
	/**
	 * Afterwards the instance cannot be reused: its children are gone and mActivity is null, which
	 * the setScorview and setSecLength methods read.
	 */
	public void free(){
		rbutton.setOnTouchListener(null);
		lbutton.setOnTouchListener(null);
		selectArea.setOnTouchListener(null);
		mTimeLine=null;
		mControlPanel=null;
		mActivity=null;
		removeAllViews();
	}
	
	private void computeTime(LayoutParams params){
		float nowDrawLeftMargin = params.leftMargin;

	    // Example with ScorviewLeftBound 200, 50 px/s and IconWidth 20: leftMargin 280 gives (300
	    // - 200) / 50 = 2 s, 2000 ms; mrightMargin 470 gives an end of 250 / 50 = 5 s, so
	    // DurationTime is 3000.
	    startTime=(int)(((nowDrawLeftMargin-ScorviewLeftBound+IconWidth)/UnitSecToLength)*1000);
	    DurationTime = (int) (((mrightMargin-ScorviewLeftBound-IconWidth)/UnitSecToLength)*1000)-startTime;
	    startTime-=startTime%100;
	    if(DurationTime%100!=0)
	    	DurationTime=DurationTime-DurationTime%100+100;
	    if(startTime<Leftboundtime){
	    	startTime=(int) Leftboundtime;
	    }
	    if(DurationTime >(Rightboundtime-Leftboundtime)){
	    	DurationTime=(int) (Rightboundtime-Leftboundtime);
	    }
	}
	
	/**
	 * Shared by all instances and overwritten by each new one; -1 until the first init().
	 */
	static public float ScorviewLeftBound=-1;
	static public float ScorviewRightBound=-1;
	private static int UnitSecToLength;

	private VideoControlPanel mControlPanel;
	private ObservableHorizontalScrollView mTimeLine; 
	private Activity mActivity;

	private float barLeftbound;
	private float barRightbound;
	private float Leftboundtime;
	private float Rightboundtime;
	
	private View selectArea;
	private View lbutton; 
	private View rbutton;
	
	/**
	 * Outer pixel edges of the whole view, handles included; each touch handler updates one and
	 * reads the other.
	 */
	private float mleftMargin;
	private float mrightMargin;
	private int IconWidth=20;
	private int startTime=0;
	private int DurationTime=0;
	/**
	 * Layout snapshot and raw X taken at ACTION_DOWN, with mx the drag distance since then; both
	 * handlers share these fields.
	 */
	private int mDrawLeftMargin;
	private int mDrawSize;
	private int x; 	
	private int mx; 
	private final String TAG = "DrawHorizontalScrollView";
	private final int MinTime =3;
	private final int StoMS=1000;	
}
