/*
 * Builds a horizontal strip of virtual album tiles inside a caller's RelativeLayout, one tile for
 * each cluster view of the combined local media path that the DataManager can resolve. It sizes
 * each tile from the screen width and slides the strip in or out by animating its top margin. A
 * tile click posts a message to a GL-root handler, which opens an album page or an album-set page.
 * For a smart album set, it also schedules a clustering-service request on a second handler and
 * relays the service's results to the activity's smart group view. layout must run before the
 * strip is made visible, and before the show and hide animations have real end positions.
 */
package com.teltario.gallery.ui;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.teltario.gallery.R;
import com.teltario.gallery.app.AlbumPage;
import com.teltario.gallery.app.AlbumSetPage;
import com.teltario.gallery.app.EPhotoActivity;
import com.teltario.gallery.app.FilterUtils;
import com.teltario.gallery.cluster.ClusterService;
import com.teltario.gallery.cluster.ClusterUtils;
import com.teltario.gallery.cluster.FaceSDK;
import com.teltario.gallery.data.DataManager;
import com.teltario.gallery.data.LocationAlbumSet;
import com.teltario.gallery.data.MediaSet;
import com.teltario.gallery.data.PeopleAlbumSet;
import com.teltario.gallery.data.SmartAlbumSet;
import com.teltario.gallery.util.EPhotoUtils;

import java.util.ArrayList;

public class VirtualAlbumScrollView {
    private static final String TAG = VirtualAlbumScrollView.class.getSimpleName();
    /**
     * This is the only message code mHandler accepts; any other code throws an AssertionError.
     */
    private static final int MSG_PICK_ALBUM = 1;
    private EPhotoActivity mActivity;
    private Handler mHandler;
    private DataManager mDataManager;
    /**
     * Set by layout. Until then, showVirtualAlbumView rebuilds the tiles but leaves the strip's
     * visibility unchanged.
     */
    private boolean mIsLayout = false;
    private LinearLayout mVirtualAlbumView;
    private HorizontalScrollView mVirtualAlbumScrollView;
    private LinearLayout mVirtualAlbumListLayout;
    private VirtualAlbumScrollAdapter mVirtualAlbumScrollAdapter;
    /**
     * Pixel width of every tile, recomputed by initItemWidth; getTitleLines also uses it as the
     * width for truncating names.
     */
    private int mVirtualAlbumItemWidth;
    /**
     * Last image_remained count from the clustering service, returned by getProgressRemain.
     */
    private int mScanRemain;
    private Animation mShowHideAnimation;
    /**
     * Top margins for the shown and hidden states, both set in layout; the hidden one lies above
     * the shown one.
     */
    private int mShowFinalPos;
    private int mHideFinalPos;
    private StartScanningHandler mStartScanningHandler = new StartScanningHandler();
    /**
     * True while the strip is hidden or sliding to hidden, so repeated show or hide calls do
     * nothing.
     */
    private boolean mHide = false;

    public VirtualAlbumScrollView(EPhotoActivity activity, RelativeLayout layout) {
        mActivity = activity;
        mDataManager = mActivity.getDataManager();
        LayoutInflater.from(mActivity).inflate(R.layout.virtual_album_scroll_view, layout);
        // Clicks are routed through this handler, so pickAlbum runs when the message is processed
        // rather than inside the click callback.
        mHandler = new SynchronizedHandler(mActivity.getGLRoot()) {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case MSG_PICK_ALBUM:
                        pickAlbum(message.arg1);
                        break;
                    default:
                        throw new AssertionError(message.what);
                }
            }
        };
        mVirtualAlbumView = (LinearLayout)layout.findViewById(R.id.virtual_album);
        mVirtualAlbumScrollView = (HorizontalScrollView)layout.findViewById(R.id.virtual_album_horizontalScrollView);
        mVirtualAlbumListLayout = (LinearLayout)layout.findViewById(R.id.virtual_album_linearLayoutTop);
        // Computed here so that a tile width exists before any initContent call.
        initItemWidth();
    }

    public void layout(int topMargin){
        mShowFinalPos = topMargin;
        // hide above the shown position by the animation move height
        mHideFinalPos = topMargin - getAnimationMoveHeight();
        // A re-layout while hidden keeps the strip at the hidden margin.
        int viewTopMargin = mHide ? mHideFinalPos : mShowFinalPos;
        EPhotoUtils.setViewTopMargin(mVirtualAlbumView, viewTopMargin);
        initItemWidth();
        mIsLayout = true;
        showVirtualAlbumView();
    }

    /**
     * The width is the screen width in portrait (height in landscape) minus both paddings, divided
     * by 4, but at least 80% of the screen width minus paddings, divided by the set count.
     * Example: width 1080, padding 24, 3 sets gives max(1032/4=258, 816/3=272) = 272. The second
     * term divides by the set count, so at least one set must resolve.
     */
    public void initItemWidth() {
        final int visibleCount = 4;
        int size = getMediaSets().size();
        int hsvPaddingLeft = EPhotoUtils.getDimensionPixelSize(R.dimen.vda_root_padding_left_right);
        int hsvPaddingRight = EPhotoUtils.getDimensionPixelSize(R.dimen.vda_root_padding_left_right);
        mVirtualAlbumItemWidth = (int)((EPhotoUtils.isLandscape() ? EPhotoUtils.getScreenHeight() : EPhotoUtils.getScreenWidth()) * 1.0F)
                                 - hsvPaddingLeft - hsvPaddingRight;
        mVirtualAlbumItemWidth /= visibleCount;
        mVirtualAlbumItemWidth = Math.max(((int)(EPhotoUtils.getScreenWidth() * 0.8F) - hsvPaddingLeft - hsvPaddingRight)
                                 / size, mVirtualAlbumItemWidth);
    }

    /**
     * Rebuilds one fixed-width tile for each media set. All tiles share the title line count from
     * getTitleLines, so every tile gets the same text height.
     */
    public void initContent() {
        LinearLayout.LayoutParams itemLayoutParam = new LinearLayout.LayoutParams(
                mVirtualAlbumItemWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        ArrayList<MediaSet> mediaSet = getMediaSets();
        mVirtualAlbumScrollAdapter = new VirtualAlbumScrollAdapter(mActivity,
                R.layout.virtual_album_scroll_view, mediaSet, getTitleLines(mediaSet));
        // showVirtualAlbumView calls this on every show, so the old tiles are cleared to avoid
        // duplicates.
        mVirtualAlbumListLayout.removeAllViews();
        int size = mVirtualAlbumScrollAdapter.getCount();
        for (int i = 0; i < size; i++) {
            // A null convertView makes the adapter create a fresh view for each tile.
            View view = mVirtualAlbumScrollAdapter.getView(i, null, null);
            // The click message carries this index; pickAlbum uses it to read the same adapter
            // item.
            final int position = i;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mHandler.sendMessage(
                            mHandler.obtainMessage(MSG_PICK_ALBUM, position, 0));
                }
            });
            view.setLayoutParams(itemLayoutParam);
            mVirtualAlbumListLayout.addView(view);
        }
    }

    /**
     * The order is fixed: cluster 8192 (only with smart gallery support), then 4, 1024, 4096, and
     * 2048 (skipped on low-memory devices). Sets that do not resolve are dropped, so a tile index
     * is its position in this filtered list.
     */
    private ArrayList<MediaSet> getMediaSets() {
        ArrayList<MediaSet> mediaSets = new ArrayList<MediaSet>();
        int count = 0;

        if (EPhotoUtils.isSupportSmartGallery()) {
            MediaSet set = getMediaSet(8192);
            if (set != null) {
                mediaSets.add(count++, set);
            }
        }
        MediaSet mediaSet = getMediaSet(4);
        if (mediaSet != null) {
            mediaSets.add(count++, mediaSet);
        }

        mediaSet = getMediaSet(1024);
        if (mediaSet != null) {
            mediaSets.add(count++, mediaSet);
        }

        mediaSet = getMediaSet(4096);
        if (mediaSet != null) {
            mediaSets.add(count++, mediaSet);
        }

        if (!EPhotoUtils.isLowMemoryDevice()) {
            mediaSet = getMediaSet(2048);
            if (mediaSet != null) {
                mediaSets.add(count++, mediaSet);
            }
        }
        return mediaSets;
    }

    /**
     * Rewrites the fixed combo path for the given cluster type and looks it up; a null result is
     * skipped by getMediaSets.
     */
    private MediaSet getMediaSet(int clusterType) {
        String defaultPath = "/combo/{/local/all}";
        String newPath = FilterUtils.switchClusterPath(
                defaultPath, clusterType);
        return mDataManager.getMediaSet(newPath);
    }

    /**
     * The content is always rebuilt, but the strip is made visible only after layout has run.
     */
    public void showVirtualAlbumView() {
        initContent();
        if (mIsLayout && mVirtualAlbumView != null) {
            mVirtualAlbumView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * INVISIBLE keeps the strip's space in the parent layout, unlike GONE.
     */
    public void hideVirtualAlbumView() {
        if (mVirtualAlbumView != null) {
            mVirtualAlbumView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Runs only when hidden. It cancels any running slide and starts from the current top margin,
     * so reversing mid-slide continues from where the strip stopped.
     */
    public void showAnimation() {
        if (mHide) {
            if(mShowHideAnimation != null){
                mShowHideAnimation.cancel();
            }
            mHide = false;
            mShowHideAnimation = new ShowHideAnimation(
                    EPhotoUtils.getViewTopMargin(mVirtualAlbumView), mShowFinalPos);
            mShowHideAnimation.setDuration(400);
            mVirtualAlbumView.startAnimation(mShowHideAnimation);
        }
    }

    /**
     * The mirror of showAnimation: it slides from the current margin to mHideFinalPos over 400 ms.
     */
    public void hideAnimation(){
        if (!mHide) {
            if(mShowHideAnimation != null){
                mShowHideAnimation.cancel();
            }
            mHide = true;
            mShowHideAnimation = new ShowHideAnimation(
                    EPhotoUtils.getViewTopMargin(mVirtualAlbumView), mHideFinalPos);
            mShowHideAnimation.setDuration(400);
            mVirtualAlbumView.startAnimation(mShowHideAnimation);
        }
    }

    /**
     * Only clears the flag without moving the view; the next layout then places the strip at the
     * shown margin.
     */
    public void resetAnimationState(){
        mHide = false;
    }
    
    /**
     * A leaf set opens AlbumPage with its path. Any other set opens AlbumSetPage with its path
     * and, for the three recognised set classes, a selected-cluster value. A smart set also
     * triggers the clustering request before the page starts.
     */
    private void pickAlbum(int index) {
        Bundle data = new Bundle();
        MediaSet selectedMediaSet = mVirtualAlbumScrollAdapter.getItem(index);
        if (selectedMediaSet.isLeafAlbum()) {
            data.putString("media-path", selectedMediaSet.getPath().toString());
            mActivity.getStateManager().startState(AlbumPage.class, data);
        } else {
            data.putString("media-path", selectedMediaSet.getPath().toString());

            if (selectedMediaSet instanceof LocationAlbumSet) {
                data.putInt("selected-cluster", 4);
            } else if (selectedMediaSet instanceof PeopleAlbumSet) {
                data.putInt("selected-cluster", 32);
            } else if (selectedMediaSet instanceof SmartAlbumSet) {
                data.putInt("selected-cluster", 8192);
                // Receives the clustering service's status codes: 0 logs why it stopped, 2 reports
                // remaining images, 3 starts clustering, and 4 finishes and reloads the smart
                // album.
                ResultReceiver receiver = new ResultReceiver(new Handler()) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        switch (resultCode) {
                        case 0:
                            if (resultData != null) {
                                int battery = resultData.getInt("battery_status", -1);
                                if(battery != -1 || resultData.getBoolean("initialization_status", true)){
                                }
                                Log.w(TAG, "service stopped, initial = " 
                                        + resultData.getBoolean("initialization_status", true));
                                Log.w(TAG, "service stopped, battery status = " 
                                        + resultData.getInt("battery_status", 0));
                            }
                            break;
                        case 2:
                            mScanRemain = resultData
                                    .getInt("image_remained");
                            mActivity.getSmartGroupScrollView(false)
                                    .updateProgress("start_scanning", mScanRemain);
                            break;
                        case 3:
                            mActivity.getSmartGroupScrollView(false)
                                    .doClustering();
                            break;
                        case 4:
                            mActivity.getSmartGroupScrollView(false)
                                    .clusterFinish();
                            ClusterUtils.destroy();
                            // request the reload of smart album
                            MediaSet smartAlbum = getMediaSet(8192);
                            if(smartAlbum instanceof SmartAlbumSet)   {
                                ((SmartAlbumSet)smartAlbum).requestReload(null);
                            }
                            break;
                        default:
                            break;
                        }
                    }
                };
                // Cancels service task 7 before scheduling a new task.
                ClusterService.cancel(7);
                // When the face SDK is ready, task 2 is posted after a 3 s delay; otherwise task 1
                // is posted at once. Each removeMessages keeps only one pending request for that
                // task.
                if (FaceSDK.getFaceSDK().isReady()) {
                    mStartScanningHandler.removeMessages(2);
                    mStartScanningHandler.sendMessageDelayed(
                            mStartScanningHandler.obtainMessage(2, receiver),
                            3000L);
                } else {
                    mStartScanningHandler.removeMessages(1);
                    mStartScanningHandler.sendMessage(mStartScanningHandler.obtainMessage(
                            1, receiver));
                }
                // Records that the promotion has been shown, in a private preferences file.
                mActivity.getSharedPreferences(
                        "FaceClusteringPreferenceFile",
                        Context.MODE_PRIVATE).edit()
                        .putBoolean("promote_shown", true)
                        .apply();
                mActivity.dismissToast();
            }
            mActivity.getStateManager().startState(AlbumSetPage.class, data);
        }
    }

    /**
     * Moves the top margin linearly between two positions. Example: layout(100) with a move height
     * of 240 hides at -140; at time 0.5 the margin is 100 + (int)(-240*0.5) = -20.
     */
    private class ShowHideAnimation extends Animation {
        private final int mStartPosition;
        private final int mFinalPosition;

        public ShowHideAnimation(int startPosition, int finalPosition) {
            mStartPosition = startPosition;
            mFinalPosition = finalPosition;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            final int moveHeight = mFinalPosition - mStartPosition;
            final int top = mStartPosition + (int) (moveHeight * interpolatedTime);
            EPhotoUtils.setViewTopMargin(mVirtualAlbumView, top);
        }
    }

    /**
     * Widens the last reported int count to long.
     */
    public long getProgressRemain() {
        return mScanRemain;
    }

    /**
     * Returns 2 as soon as any set's name does not fit the tile width at the title text size;
     * otherwise returns 1. A null name is treated as an empty title.
     */
    private int getTitleLines(ArrayList<MediaSet> mediaSet) {
        int maxLines = 2;       // show two lines when titles are elided
        int minLines = 1;
        for (int i = 0; i < mediaSet.size(); i++) {
            TextPaint textPaint = new TextPaint();
            textPaint.setTextSize(EPhotoUtils.getDimensionPixelSize(R.dimen.vda_scroll_name_width));
            // a set without a name (the edited set's) shows an empty title
            String originalName = TextUtils.isEmpty(mediaSet.get(i).getName()) ? "" : mediaSet.get(i).getName();
            // Truncating the name at the end to the tile width changes the string only when the
            // name is too wide.
            String clippedName = TextUtils.ellipsize(originalName, textPaint, mVirtualAlbumItemWidth, TextUtils.TruncateAt.END).toString();
            if (!originalName.equals(clippedName)){
                return maxLines;
            }
        }
        return minLines;
    }

    /**
     * 1.2 times the strip height, so the hidden position clears the strip fully. Example: height
     * 200 gives 240.
     */
    private int getAnimationMoveHeight() {
        return (int) (1.2 * getHeight());
    }

    /**
     * Sums the top padding, image height, name margin, title line height times the line count, and
     * bottom padding. It re-resolves the media sets on each call.
     */
    public int getHeight() {
        final int padding = EPhotoUtils
                .getDimensionPixelSize(R.dimen.vda_root_padding_top)
                + EPhotoUtils
                        .getDimensionPixelSize(R.dimen.vda_scroll_image_height)
                + EPhotoUtils
                        .getDimensionPixelSize(R.dimen.vda_scroll_name_margin_top)
                + EPhotoUtils
                        .getDimensionPixelSize(R.dimen.vda_scroll_name_width)
                * getTitleLines(getMediaSets())
                + EPhotoUtils
                        .getDimensionPixelSize(R.dimen.vda_root_padding_bottom);
        return padding;
    }

    /**
     * Removes both task codes, 1 and 2, that pickAlbum may have queued.
     */
    public void clearStartScanningHandler() {
        // drop pending scan requests so that clustering is not scheduled twice
        mStartScanningHandler.removeMessages(2);
        mStartScanningHandler.removeMessages(1);
    }

    /**
     * Created by a field initializer, so it uses the looper of the thread that constructs the
     * view. A message's code is the service task and its obj is the ResultReceiver.
     */
    private class StartScanningHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {

            int batteryState = ClusterUtils.getBatteryLevel(mActivity);
            // Requests run only above 15% battery; below that the request is logged and dropped,
            // with no retry.
            if (batteryState > 15) {
                // retry later while the clustering service is still running
                if(isServiceRunning()){
                    Log.w(TAG, "service's running, come back later in 30");
                    // A copy is sent because the looper recycles the original message once
                    // handleMessage returns; it retries every 30 s while the service runs.
                    sendMessageDelayed(Message.obtain(msg), 30000L);
                } else {
                    ClusterService.request();

                    // The service gets the task code, the receiver for status results, and the
                    // triggered flag.
                    Intent intent = new Intent(mActivity, ClusterService.class);
                    intent.putExtra("task",
                            msg.what);
                    intent.putExtra("receiver", (ResultReceiver) msg.obj);
                    intent.putExtra("triggered", 1);
                    mActivity.startService(intent);
                }
            } else {
                Log.e(TAG, "low battery: " + batteryState + "%");
            }
            super.handleMessage(msg);
        }
        
        /**
         * Checks whether ClusterService appears among the running services, matched by class name.
         */
        private boolean isServiceRunning(){
            ActivityManager am = (ActivityManager) mActivity.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : am.getRunningServices(Integer.MAX_VALUE)) {
                if(ClusterService.class.getName().equals(service.service.getClassName())){
                    return true;
                }
            }
            return false;
        }
    }

}
