/*
 * Builds a horizontal toolbar of up to six action buttons (rotate, download, micro movie, collage,
 * story, zen circle) for a multiple-selection page and passes each press to a
 * MultipleSelectPageInterface. The constructor decides which buttons exist from its mode flags,
 * the EPhotoUtils SKU checks, collage support and installed packages. It records that in
 * mButtonList and creates a ButtonView only for those indices. Buttons are spread evenly: the
 * width left after all buttons is split into equal margins on both sides of each button, and the
 * constructor, updateLeftMargin and layout each recompute it. The size fields are static, so every
 * instance and every layout pass overwrites the same shared values.
 */
package com.teltario.gallery.ui;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.teltario.gallery.R;
import com.teltario.gallery.anim.AlphaAnimation;
import com.teltario.gallery.app.AlbumPage;
import com.teltario.gallery.app.EPhotoActivity;
import com.teltario.gallery.util.EPhotoUtils;

public class MultipleSelectPageButtonView extends GLView {

    /**
     * These start at 92, but the constructor overwrites both with the detail_buttongroup_width
     * dimension, so they hold the pixel size set by the last instance built.
     */
    public static int BUTTON_WIDTH = 92;
    public static int BUTTON_HEIGHT = 92;
    private static int BUTTON_TOP_MARGIN = 0;
    private int BUTTON_LEFT_MARGIN = 0;
    /**
     * BUTTON_MARGIN is the gap on each side of one button, so two neighbours are 2 * BUTTON_MARGIN
     * apart. TOTAL_BUTTON_WIDTH starts as four buttons plus three margins, but every margin
     * recomputation reassigns it to BUTTON_WIDTH times the visible count.
     */
    public static int BUTTON_MARGIN = 30;    
    public static int TOTAL_BUTTON_WIDTH = BUTTON_WIDTH*4 + BUTTON_MARGIN*3; 

    //button resource id,0-5 mean : rotate,download,micromovie,collage,story,zencircle
    private static int[] RESID_N = new int[]{R.mipmap.photo_detail_toolbar_rotate,R.mipmap.photo_detail_toolbar_download,R.mipmap.photo_detail_toolbar_micromovie,
        R.mipmap.photo_detail_toolbar_collage,R.mipmap.photo_detail_toolbar_story,R.mipmap.photo_detail_toolbar_zen_circle};    
    private static int[] RESID_P = new int[]{R.mipmap.photo_detail_toolbar_rotate_on,R.mipmap.photo_detail_toolbar_download_on,R.mipmap.photo_detail_toolbar_micromovie_on,
        R.mipmap.photo_detail_toolbar_collage_on,R.mipmap.photo_detail_toolbar_story_on,R.mipmap.photo_detail_toolbar_zen_circle_on};
    private static int[] RESID_D = new int[]{R.mipmap.photo_detail_toolbar_rotate_s,R.mipmap.photo_detail_toolbar_download_s,R.mipmap.photo_detail_toolbar_micromovie_s,
        R.mipmap.photo_detail_toolbar_collage_s,R.mipmap.photo_detail_toolbar_story_s,R.mipmap.photo_detail_toolbar_zen_circle_s};
    private static int[] RESID_NAME = new int[]{R.string.main_page_toolbar_rotate,R.string.main_page_toolbar_download,R.string.main_page_toolbar_micromovie,
        R.string.main_page_toolbar_collage,R.string.main_page_toolbar_story,R.string.main_page_toolbar_zen_circle};

    /**
     * One flag per index of the parallel RESID_N, RESID_P, RESID_D and RESID_NAME arrays, which
     * mButtons and mListenerList share. Index i in each belongs to the same button.
     */
    private boolean[] mButtonList = new boolean[]{true,true,true,true,true,true};
    /**
     * Holds a ButtonView only at indices whose flag is true; the other slots stay null.
     */
    private ButtonView[] mButtons = new ButtonView[RESID_N.length];
    private ButtonView mBackground;

    private EPhotoUtils.PhotoCollageInfo mCollageInfo;
    /**
     * Fixed height that onMeasure prefers, whatever the button size.
     */
    private int mHight;
    private EPhotoActivity mActivity;
    private MultipleSelectPageInterface mMultipleSelectPhotoFunc;

    public MultipleSelectPageButtonView(EPhotoActivity activity,MultipleSelectPageInterface fun,int hight,boolean inOneShotCamera,boolean isPlayForm,EPhotoUtils.PhotoCollageInfo collageInfo){
        mActivity = activity;
        mHight = hight;
        // Overwrites the shared static size for all instances. This must run before the margin
        // math below, which depends on BUTTON_WIDTH.
        BUTTON_WIDTH = BUTTON_HEIGHT = mActivity.getAndroidContext().getResources().getDimensionPixelSize(R.dimen.detail_buttongroup_width);

        // The mode flags are checked in order, so inOneShotCamera wins if both are set. Each
        // branch keeps one button that no later check clears (download in the first two, rotate in
        // the last). So count below is at least 1 and count * 2 is never zero.
        if(inOneShotCamera){
            mButtonList[0] = false;
            mButtonList[4] = false;
            mButtonList[2] = false;
            mButtonList[5] = false;
        }
        else if(isPlayForm){
            mButtonList[0] = false;
            mButtonList[4] = false;
            mButtonList[2] = false;
            mButtonList[3] = false;
            mButtonList[5] = false;
        }
        else{
            mButtonList[1] = false; 
        }

        // Micro movie and collage are dropped for being unavailable only under these SKUs;
        // otherwise they stay unless the mode branch already removed them.
        if(EPhotoUtils.isATTSku() || EPhotoUtils.isVZWSku() ){
            if( !AlbumPage.isMicroFilmAvailable(mActivity) )
                mButtonList[2] = false;

            if( !collageInfo.isSupport )
                mButtonList[3] = false;
        }

        // The story and zen circle buttons appear only if their package is installed, whatever the
        // mode.
        if(!isAppInstalled("com.teltario.story"))
            mButtonList[4] = false;

        if(!isAppInstalled("com.teltario.zencircle"))
            mButtonList[5] = false;

        int count = 0;
        for(int i = 0; i < RESID_N.length; i++){
            if(mButtonList[i])
                count++;
        }    
        TOTAL_BUTTON_WIDTH = BUTTON_WIDTH*count;
        // Example: with 4 visible buttons, BUTTON_WIDTH 144 and a screen width of 1080,
        // TOTAL_BUTTON_WIDTH is 576 and BUTTON_MARGIN is (1080 - 0 - 576) / 8 = 63. Integer
        // division leaves any remainder at the right edge.
        BUTTON_MARGIN = (EPhotoUtils.getScreenWidth()-BUTTON_LEFT_MARGIN*2-TOTAL_BUTTON_WIDTH)/(count * 2);  

        // The background strip is added before the buttons; layout later resizes it to the view's
        // real width.
        mBackground = new ButtonView(activity, mActivity.getResources().getColor(R.color.xxlargearea_background), 0, BUTTON_TOP_MARGIN, this.getWidth(), BUTTON_HEIGHT);
        addComponent(mBackground);

        // Must be set before the loop below, because newButtonView reads mCollageInfo for the
        // collage button.
        mCollageInfo = collageInfo;

        int index = 0;            
        for(int i = 0; i < RESID_N.length; i++){
            if(mButtonList[i]){
                // Each slot is BUTTON_MARGIN + BUTTON_WIDTH + BUTTON_MARGIN wide, and index counts
                // only visible buttons, so hidden ones leave no gap. With the numbers above the
                // lefts are 63, 333, 603 and 873, and the last button ends 63 px before the right
                // edge.
                int left_margin = BUTTON_LEFT_MARGIN + BUTTON_MARGIN + (BUTTON_MARGIN*2 + BUTTON_WIDTH)*index ;
                mButtons[i] = newButtonView(activity, i, left_margin, BUTTON_TOP_MARGIN, BUTTON_WIDTH, BUTTON_HEIGHT);
                addComponent(mButtons[i]); 
                index++;
            }   
        }
        mMultipleSelectPhotoFunc = fun;
    }

    /**
     * Picks the label. The story button uses the installed package's application label, or
     * "(unknown)" if the lookup throws. Micro movie asks EPhotoUtils, and collage uses
     * PhotoCollageInfo.appName when supported. All other buttons use RESID_NAME. mListenerList is
     * filled while fields initialize, before the constructor body runs, so it is ready here.
     */
    private ButtonView newButtonView(EPhotoActivity activity, int i,int left_margin,int top_margin,int width, int height) {
        String name;

        if ( i == 4 ) {
            PackageManager pm = mActivity.getPackageManager();
            ApplicationInfo ai = null;
                try {
                    ai = pm.getApplicationInfo("com.teltario.story", 0);
                } catch (final PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                    ai = null;
            }
            name = (String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)");
        } else if ( i == 2 ) {
            name = EPhotoUtils.getMiniMovieAppName(mActivity);
        } else if ( i == 3) {
            if (mCollageInfo.isSupport)
                name = mCollageInfo.appName;
            else 
                name = activity.getResources().getString(RESID_NAME[i]);
        } else {
            name = activity.getResources().getString(RESID_NAME[i]);
        }

        ButtonView buttonview = new ButtonView(activity, 
                RESID_N[i], 
                RESID_P[i], 
                RESID_D[i],
                left_margin, top_margin, width, height, name);  
        buttonview.setListener(mListenerList[i]);
        return buttonview;
    }

    // update BUTTON_MARGIN and the X location of mButtons from the screen width
    public void updateLeftMargin(Activity activity, boolean inOneShotCamera){
        DisplayMetrics dm = new DisplayMetrics();  
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);    

        int count = 0;
        for(int i = 0; i < RESID_N.length; i++){
            if(mButtonList[i])
                count++;
        }    
        TOTAL_BUTTON_WIDTH = BUTTON_WIDTH*count;
        BUTTON_MARGIN = (EPhotoUtils.getScreenWidth()-BUTTON_LEFT_MARGIN*2-TOTAL_BUTTON_WIDTH)/(count * 2);  

        // Same count and margin formula as the constructor, based on EPhotoUtils.getScreenWidth().
        // Only indices whose flag is true are moved, and those are exactly the slots where the
        // constructor created a ButtonView.
        int left_margin = BUTTON_LEFT_MARGIN + BUTTON_MARGIN;
        int i,index;
        for(i = 0,index = 0 ; i < RESID_N.length; i++){
            if(mButtonList[i]){
                int left = left_margin + (BUTTON_MARGIN*2 + BUTTON_WIDTH)*index ;
                mButtons[i].changeLeftMargin(left);

                index++;
            }   
        }
    }

    public int getButtonHeight(){
        return BUTTON_HEIGHT;
    }

    @Override
    public void layout(int left, int top, int right, int bottom) {
        super.layout(left, top, right, bottom); 
        // The background is resized to the laid-out width before the buttons are repositioned.
        mBackground.updateBackgroundLayout(getWidth());

        int count = 0;
        for(int i = 0; i < RESID_N.length; i++){
            if(mButtonList[i])
                count++;
        }    
        TOTAL_BUTTON_WIDTH = BUTTON_WIDTH*count;
        // Unlike the constructor and updateLeftMargin, this uses the laid-out width right - left.
        // Buttons therefore centre within the view even when it is narrower than the screen.
        BUTTON_MARGIN = (right-left-BUTTON_LEFT_MARGIN*2-TOTAL_BUTTON_WIDTH)/(count * 2);  

        int left_margin = BUTTON_LEFT_MARGIN + BUTTON_MARGIN;
        int i,index;
        for(i = 0,index = 0 ; i < RESID_N.length; i++){
            if(mButtonList[i]){
                int l = left_margin + (BUTTON_MARGIN*2 + BUTTON_WIDTH)*index ;
                mButtons[i].changeLeftMargin(l);

                index++; 
            }
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int h;
        // Width follows the parent's spec, and the preferred height is always the mHight given to
        // the constructor.
        int width = View.MeasureSpec.getSize(widthSpec);
        h = mHight;
        MeasureHelper.getInstance(this)
                .setPreferredContentSize(width, h)
                .measure(widthSpec, heightSpec);
    }

    public void show() { 
        // Shows the bar at once with no animation; does nothing if it is already visible.
        if (getVisibility() != GLView.VISIBLE) {
            startAnimation(null);
            setVisibility(VISIBLE); 
        }
    }

    public void hide() {
        // Starts a 300 ms fade from opaque to transparent and marks the view INVISIBLE straight
        // away; does nothing if it is already invisible.
        if (getVisibility() != GLView.INVISIBLE) {
            AlphaAnimation mPanelAnimation = new AlphaAnimation(1f, 0f);

            mPanelAnimation.setDuration(300);
            startAnimation(mPanelAnimation);

            setVisibility(INVISIBLE);
        }
    }

    /**
     * pos is the RESID_* index (0 rotate to 5 zen circle), not the on-screen slot, and a hidden
     * button is ignored. Clearing the listener stops presses from reaching the callbacks.
     * enablebutton restores the same listener from mListenerList.
     */
    public void disablebutton(int pos){
        if(mButtonList[pos]){
            mButtons[pos].setListener(null);
            mButtons[pos].setEnable(false);
        }
    }

    public void enablebutton(int pos){
        if(mButtonList[pos]){
            mButtons[pos].setListener(mListenerList[pos]);
            mButtons[pos].setEnable(true);
        }
    }

    @Override 
    protected boolean onTouch(MotionEvent event) { 
        // Reports every touch as handled, including touches on the gaps between buttons.
        return true;
    }


    //button ClickListener
    private ButtonView.Listener mRotateListener = new ButtonView.SimpleListener(){
        // A single tap and a long press both run the rotate action; the five listeners below
        // follow the same pattern for their own actions.
        @Override  
        public void onSingleTapUp() {
            onRotateClick();
        }
        @Override
        public void onLongPress(){
            onRotateClick();
        }
    }; 
    private ButtonView.Listener mDownloadListener = new ButtonView.SimpleListener(){
        @Override  
        public void onSingleTapUp(){
            onDownloadClick();
        }
        @Override
        public void onLongPress(){
            onDownloadClick();
        }

    };     
    private ButtonView.Listener mMicroMovieListener = new ButtonView.SimpleListener(){
        @Override  
        public void onSingleTapUp() { 
            onMicroMovieClick();
        }
        @Override
        public void onLongPress(){
            onMicroMovieClick();
        }
    }; 
    private ButtonView.Listener mCollageListener = new ButtonView.SimpleListener(){
        @Override  
        public void onSingleTapUp(){
            onCollageClick();
        }
        @Override
        public void onLongPress(){
            onCollageClick();
        }
    };  
    private ButtonView.Listener mStoryListener = new ButtonView.SimpleListener(){
        @Override  
        public void onSingleTapUp() { 
            onStoryClick();
        }
        @Override
        public void onLongPress() { 
            onStoryClick();
        }
    };
    private ButtonView.Listener mZenCircleListener = new ButtonView.SimpleListener(){
        @Override  
        public void onSingleTapUp(){
            onZenCircleClick();
        }
        @Override
        public void onLongPress(){
            onZenCircleClick();
        }
    }; 
    /**
     * The order must match the RESID_* arrays, because newButtonView and enablebutton index this
     * array by button number. Fields initialize in source order, and this array is declared after
     * the listeners, so its entries are non-null.
     */
    private ButtonView.Listener mListenerList[] ={
        mRotateListener,
        mDownloadListener,
        mMicroMovieListener,
        mCollageListener,
        mStoryListener,
        mZenCircleListener
    };

    /**
     * Each handler logs and then calls the interface passed to the constructor.
     */
    private void onRotateClick() { 
        Log.d("MultipleSelectPageButtonView", "onRotateClick");
        mMultipleSelectPhotoFunc._onRotateClick(); 
    }
    private void onDownloadClick() {
        Log.d("MultipleSelectPageButtonView", "onDownloadClick"); 
        mMultipleSelectPhotoFunc._onDownloadClick();
    }

    private void onMicroMovieClick() {
        Log.d("MultipleSelectPageButtonView", "onMicroMovieClick"); 
        mMultipleSelectPhotoFunc._onMicroMovieClick();
    }

    private void onCollageClick() {
        Log.d("MultipleSelectPageButtonView", "onCollageClick"); 
        mMultipleSelectPhotoFunc._onCollageClick();
    }

    private void onStoryClick() {
        Log.d("MultipleSelectPageButtonView", "onStoryClick"); 
        mMultipleSelectPhotoFunc._onStoryClick();
    }

    private void onZenCircleClick() {
        Log.d("MultipleSelectPageButtonView", "onZenCircleClick"); 
        mMultipleSelectPhotoFunc._onZenCircleClick();
    }

    public void recycle(){
        // Hidden slots were never created, so only non-null buttons are released.
        for(int i = 0 ; i < RESID_N.length; i++){ 
            if(mButtons[i] != null)
                mButtons[i].recycle();
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, and that
     * maps to false.
     */
    private boolean isAppInstalled(String uri) {
        PackageManager pm = mActivity.getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }


    /**
     * Callbacks the host implements, one per button; each one runs for both a tap and a long press
     * on its button.
     */
    public interface MultipleSelectPageInterface {
        public abstract void _onRotateClick();
        public abstract void _onDownloadClick();
        public abstract void _onMicroMovieClick();
        public abstract void _onCollageClick();
        public abstract void _onStoryClick();
        public abstract void _onZenCircleClick();
    }
}
