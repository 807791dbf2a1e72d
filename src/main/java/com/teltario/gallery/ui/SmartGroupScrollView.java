/*
 * Drives the people-grouping header shown above an album-set page: a scanning and grouping
 * progress panel while face clustering runs, then a horizontally scrolling row of group tiles
 * loaded from the smart group table through a CursorLoader. Progress arrives as broadcasts from
 * the clustering process, whose receiver routes each action to updateProgress, doClustering,
 * clusterStop, clusterFinish or updateBatteryStatus. Each of these toggles the visibility of the
 * same set of views. State is shared across calls through flags (isFinished, isClustering,
 * isStopped, isExpanded, mIsDebug) and the "cluster_finish" preference, which together pick
 * between the large progress panel and the group row. showSmartGroupScrollView must run before any
 * click or group callback, because it stores the page that receives them.
 * startClusterServiceAndRegisterBroadcast and clearStartScanningHandlerAndUnregisterBroadcast pair
 * up to start and stop listening.
 */
package com.teltario.gallery.ui;

import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.res.Resources.Theme;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.gallery.R;
import com.teltario.gallery.app.AlbumPage;
import com.teltario.gallery.app.AlbumSetPage;
import com.teltario.gallery.app.EPhotoActivity;
import com.teltario.gallery.app.FilterUtils;
import com.teltario.gallery.cluster.ClusterHandler;
import com.teltario.gallery.cluster.ClusterUtils;
import com.teltario.gallery.data.MediaSet;
import com.teltario.gallery.data.SmartAlbumSet;
import com.teltario.gallery.provider.SmartGroupTable;
import com.teltario.gallery.util.EPhotoUtils;
import com.github.ybq.android.spinkit.SpinKitView;

/**
 * Acts as the loader callback for the group cursor and as the adapter's click callback, so both
 * data and tile clicks flow back through this object.
 */
public class SmartGroupScrollView implements LoaderManager.LoaderCallbacks<Cursor>,
        SmartGroupAdapter.SmartGroupAdapterInterface {

    private static final String TAG = SmartGroupScrollView.class.getSimpleName();

    private RelativeLayout mGLLayout = null;
    private final LayoutInflater mInflater;

    private EPhotoActivity mActivity;

    public int mSmartGroupLayoutHeight;
    /**
     * Minimum height reported by getSmartGroupLayoutHeight: 192dp while expanded and 117dp while
     * collapsed.
     */
    private int mSmartHeight = EPhotoUtils.dpToPixel(192);
    private int mProgressMarginTop;
    /**
     * Cycles 1, 2, 0, 1… on each create-group click and decides the "smart_picker_multiple"
     * preference when the people title is tapped.
     */
    private int mDebugCount = 1;
    /**
     * Smallest remaining-image count taken from scanning broadcasts; 0 means no count is known, so
     * the remaining-count text stays hidden.
     */
    private long mRemain;

    /**
     * Read by the onTouch listener; false makes the horizontal row swallow touches so it cannot
     * scroll.
     */
    private boolean isHorizontalScrollViewTouchable = true;
    private boolean isClustering = false;
    private boolean isFinished = false;
    /**
     * Set by clusterStop so a late "clustering" broadcast does nothing; cleared again only when
     * the service is restarted.
     */
    private boolean isStopped = false;
    /**
     * True shows the tile row at 192dp with the collapse button; false hides the row, shrinks the
     * header to 117dp and shows the expand button.
     */
    private boolean isExpanded = true;
    private boolean mIsReceiverRegistered;
    /**
     * Loaded from the "ui_debug" preference only when the row is expanded; when true, the small
     * remaining-count text replaces the title divider and updateProgress uses per-action strings.
     */
    private boolean mIsDebug = false;

    private SharedPreferences mPrefs;

    private SmartGroupViewListener mSmartGroupViewListener = new SmartGroupViewListener();

    private LinearLayout mSmartGroupLinearLayout;
    private LinearLayout mGroupScrollView;
    private HorizontalScrollView mHorizontalScrollView;
    private ImageView mCreateGroupButton;
    private LinearLayout mAddHintView;

    private final SmartGroupAdapter mAdapter;
    private final SmartGroupListLinearLayout mSmartGroupListItems;

    private LinearLayout mProgressLayout;
    private TextView mProgressTitle;
    private TextView mProgressText;
    private SpinKitView mSpinKitView;
    private TextView mProgressDescription;
    private TextView mProgressChargeHint;
    private ImageView mTitleDivider;
    private TextView mProgressSmallText;

    private LinearLayout mGroupTitleLayout;
    private TextView mGroupTitle;
    private ImageView mGroupDivider;
    private ImageView mGroupExpandedButton;
    private ImageView mGroupCollapsedButton;

    private LinearLayout mPeopleTitleLayout;

    private ClusterHandler mStartScanningHandler;

    private OnSmartGroupViewClickListener mAlbumSetPage;

    /**
     * Implemented by the page hosting the header; doRequestLayout is called whenever the header
     * height may have changed.
     */
    public interface OnSmartGroupViewClickListener {
        void onGroupSelected(int index);
        void onCreateGroupClick();
        void doRequestLayout();
    }

    /**
     * The layout is inflated straight into GLLayout, so every view is looked up from it. Because
     * isFinished starts false and isExpanded starts true, the progress panel starts visible, the
     * title layouts start hidden and the collapse button starts visible.
     */
    public SmartGroupScrollView(EPhotoActivity activity, RelativeLayout GLLayout, boolean isVisible) {
        mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.smart_group_scroll_view, GLLayout);
        mGLLayout = GLLayout;
        mActivity = activity;
        mPrefs = mActivity.getSharedPreferences(
                "FaceClusteringPreferenceFile",
                Context.MODE_PRIVATE);

        mSmartGroupLinearLayout = (LinearLayout) mGLLayout.findViewById(R.id.smart_group_list);
        mSmartGroupLinearLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);

        mGroupScrollView = (LinearLayout) mSmartGroupLinearLayout.findViewById(R.id.group_scroll_view);
        mGroupScrollView.setVisibility(View.VISIBLE);
        mHorizontalScrollView = (HorizontalScrollView) mSmartGroupLinearLayout.findViewById(R.id.horizontal_scrollview);
        mHorizontalScrollView.setOnTouchListener(new onTouch());

        mCreateGroupButton = (ImageView) mHorizontalScrollView.findViewById(R.id.create_group_btn);
        mCreateGroupButton.setBackgroundResource(R.drawable.smart_create_group_btn);

        mAddHintView = (LinearLayout) mSmartGroupLinearLayout.findViewById(R.id.add_hint);

        // The adapter starts with no cursor; onLoadFinished supplies one, and the list layout
        // pulls its tile views from the adapter.
        mAdapter = new SmartGroupAdapter(mActivity, null, true, this);
        mSmartGroupListItems = (SmartGroupListLinearLayout) mSmartGroupLinearLayout.findViewById(R.id.listItems);
        mAdapter.setContainer(mSmartGroupListItems);
        mSmartGroupListItems.setAdapter(mAdapter);

        mProgressLayout = (LinearLayout) mSmartGroupLinearLayout.findViewById(R.id.progress_layout);
        mProgressLayout.setVisibility(isFinished ? View.GONE : View.VISIBLE);

        mProgressTitle = (TextView) mSmartGroupLinearLayout.findViewById(R.id.progress_title);
        mProgressTitle.setVisibility(View.GONE);

        mProgressText = (TextView) mSmartGroupLinearLayout.findViewById(R.id.progress_text);
        mProgressText.setVisibility(View.GONE);

        mSpinKitView = (SpinKitView) mSmartGroupLinearLayout.findViewById(R.id.spin_kit);
        mSpinKitView.setVisibility(View.GONE);

        mProgressDescription = (TextView) mSmartGroupLinearLayout.findViewById(R.id.progress_description);
        mProgressDescription.setVisibility(View.GONE);

        mProgressChargeHint = (TextView) mSmartGroupLinearLayout.findViewById(R.id.progress_charge_hint);
        mProgressChargeHint.setVisibility(View.GONE);

        mTitleDivider = (ImageView) mSmartGroupLinearLayout.findViewById(R.id.title_divider);
        mTitleDivider.setVisibility(View.VISIBLE);

        mProgressSmallText = (TextView) mSmartGroupLinearLayout.findViewById(R.id.progress_small_text);
        mProgressSmallText.setVisibility(View.GONE);

        mGroupTitleLayout = (LinearLayout) mSmartGroupLinearLayout.findViewById(R.id.smart_group_title_layout);
        mGroupTitleLayout.setVisibility(isFinished ? View.VISIBLE : View.GONE);

        mGroupTitle = (TextView) mSmartGroupLinearLayout.findViewById(R.id.smart_group_title);
        mGroupDivider = (ImageView) mSmartGroupLinearLayout.findViewById(R.id.smart_group_title_divider);

        mGroupExpandedButton = (ImageView) mSmartGroupLinearLayout.findViewById(R.id.smart_group_expanded_button);
        mGroupExpandedButton.setImageResource(R.drawable.gallery_expand_less);
        mGroupExpandedButton.setVisibility(isExpanded ? View.VISIBLE : View.GONE);

        mGroupCollapsedButton = (ImageView) mSmartGroupLinearLayout.findViewById(R.id.smart_group_collapsed_button);
        mGroupCollapsedButton.setImageResource(R.drawable.gallery_expand_more);
        mGroupCollapsedButton.setVisibility(isExpanded ? View.GONE : View.VISIBLE);

        mPeopleTitleLayout = (LinearLayout) mSmartGroupLinearLayout.findViewById(R.id.smart_people_title_layout);
        mPeopleTitleLayout.setVisibility(isFinished ? View.VISIBLE : View.GONE);

        // Receives the delayed what=1 message posted by startClusterServiceAndRegisterBroadcast.
        mStartScanningHandler = new ClusterHandler(mActivity);
    }

    /**
     * Stores the page for later callbacks, so it must run before any click, long-click or layout
     * request reaches this object. If neither the "cluster_finish" preference nor isFinished is
     * set, the full progress panel is shown; otherwise the title, people title and group row are
     * shown. Click listeners are reattached on every call.
     */
    public void showSmartGroupScrollView(AlbumSetPage smartPickerPage) {
        mAlbumSetPage = smartPickerPage;
        if (mSmartGroupLinearLayout != null) {
            // While the page is selecting items the group list is not reloaded, so the tiles the
            // selection refers to stay in place.
            if (!smartPickerPage.getSelectionManager().inSelectionMode()) {
                // Loader id 1 is the only id onCreateLoader accepts; forceLoad starts a fresh
                // query even when the loader already exists.
                mActivity.getLoaderManager().initLoader(1, null, this).forceLoad();
            }
            mSmartGroupLinearLayout.setVisibility(View.VISIBLE);

            if (mProgressText != null) {
                mProgressChargeHint.setVisibility(View.GONE);
                mProgressDescription.setVisibility(View.GONE);

                if (!mPrefs.getBoolean("cluster_finish", false) && !isFinished) {
                    mAlbumSetPage.doRequestLayout();

                    DisplayMetrics dm = new DisplayMetrics();
                    WindowManager windowManager = mActivity.getWindowManager();
                    windowManager.getDefaultDisplay().getMetrics(dm);
                    // Pushes the progress panel toward mid-screen: for a 1920px display and a
                    // 168px action bar, 960 - 5*168/2 = 960 - 420 = 540px of top padding.
                    mProgressMarginTop = dm.heightPixels / 2 -
                            5 * EPhotoUtils.getActionBarWithTabHeight(mActivity, false) / 2;
                    mProgressLayout.setPadding(0, mProgressMarginTop, 0, 0);

                    mGroupTitleLayout.setVisibility(View.GONE);
                    mGroupScrollView.setVisibility(View.GONE);
                    mPeopleTitleLayout.setVisibility(View.GONE);

                    mProgressLayout.setVisibility(View.VISIBLE);
                    mProgressTitle.setVisibility(View.VISIBLE);
                    // A zero count means no scanning broadcast has given a number yet, so the
                    // count text keeps its current visibility.
                    long remain = mRemain;
                    if (remain != 0) {
                        if (!isClustering) {
                            mProgressText.setText(
                                    mActivity.getString(R.string.scanning_remain, remain));
                        } else {
                            mProgressTitle.setText(R.string.clustering_title);
                            mProgressText.setText(R.string.clustering_processing);
                        }
                        mProgressText.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Marks clustering finished when only the preference says so, so later calls
                    // and layout sizing take the group branch.
                    isFinished = true;
                    mSmartHeight = EPhotoUtils.dpToPixel(192);

                    mProgressLayout.setVisibility(View.GONE);
                    mProgressTitle.setVisibility(View.GONE);
                    mProgressText.setVisibility(View.GONE);

                    long remain = mRemain;
                    if (remain != 0) {
                        if (!isClustering) {
                            mProgressSmallText.setText(
                                    mActivity.getString(R.string.scanning_remain, remain));
                        } else {
                            mProgressSmallText.setText(R.string.clustering_processing);
                        }
                        if (mIsDebug) {
                            mProgressSmallText.setVisibility(View.VISIBLE);
                            mTitleDivider.setVisibility(View.GONE);
                        } else {
                            mProgressSmallText.setVisibility(View.GONE);
                            mTitleDivider.setVisibility(View.VISIBLE);
                        }
                    } else {
                        mProgressSmallText.setVisibility(View.GONE);
                        mTitleDivider.setVisibility(View.VISIBLE);
                    }


                    mGroupTitleLayout.setVisibility(View.VISIBLE);
                    mPeopleTitleLayout.setVisibility(View.VISIBLE);
                    mGroupScrollView.setVisibility(View.VISIBLE);
                    mSmartGroupListItems.setVisibility(View.VISIBLE);
                    // Reapplies the collapsed state, since the lines above make the group row
                    // visible whatever isExpanded holds.
                    checkGroupViewExpandOrCollapse();
                }
            }
        }
        // Runs on every show, even when clustering is finished, but it changes views only while
        // "cluster_finish" is unset.
        updateBatteryStatus(ClusterUtils.getBatteryLevel(mActivity));
        mCreateGroupButton.setOnClickListener(mSmartGroupViewListener);
        mGroupExpandedButton.setOnClickListener(mSmartGroupViewListener);
        mGroupCollapsedButton.setOnClickListener(mSmartGroupViewListener);
        mPeopleTitleLayout.setOnClickListener(mSmartGroupViewListener);
    }

    public void hideSmartGroupScrollView() {
        if (mSmartGroupLinearLayout != null) {
            mSmartGroupLinearLayout.setVisibility(View.GONE);
            if (mSmartGroupListItems != null) {
                mSmartGroupListItems.setVisibility(View.GONE);
            }
            mGroupScrollView.setVisibility(View.GONE);

            mProgressLayout.setVisibility(View.GONE);
            mProgressTitle.setVisibility(View.GONE);
            mProgressDescription.setVisibility(View.GONE);
            mProgressText.setVisibility(View.GONE);
            mSpinKitView.setVisibility(View.GONE);
        }
    }

    /**
     * Undoes disableSmartGroupScrollView: theme colours come back and the tiles and create button
     * accept input again.
     */
    public void enableSmartGroupScrollView() {
        if (mSmartGroupLinearLayout != null) {
            mGroupTitle.setTextColor(
                    getThemeColor(R.attr.themeSmartGroupTitleColor));
            mGroupDivider.setBackgroundColor(
                    getThemeColor(R.attr.themeSmartGroupTitleDividerColor));
            mCreateGroupButton.setImageResource(R.drawable.asus_gallery_people_ic_add);
            mCreateGroupButton.setEnabled(true);
            if (mSmartGroupListItems != null) {
                setTouchableAndAdapterEnable(true);
                mSmartGroupListItems.setEnabled(true);
            }
        }
    }

    public void enableCreateGroupButton() {
        if (mSmartGroupLinearLayout != null) {
            mCreateGroupButton.setImageResource(R.drawable.asus_gallery_people_ic_add);
            mCreateGroupButton.setEnabled(true);
        }
    }

    /**
     * Greys the title and divider and disables the create button. Tile input is blocked only when
     * the adapter has rows, and then the tiles are redrawn to show the disabled state.
     */
    public void disableSmartGroupScrollView() {
        if (mSmartGroupLinearLayout != null) {
            mGroupTitle.setTextColor(
                    mActivity.getResources().getColor(R.color.smart_title_mask_color));
            mGroupDivider.setBackgroundColor(
                    mActivity.getResources().getColor(R.color.smart_title_mask_color));
            mCreateGroupButton.setImageResource(R.drawable.asus_gallery_people_ic_add_dis);
            mCreateGroupButton.setEnabled(false);
            if (!mAdapter.isEmpty()) {
                setTouchableAndAdapterEnable(false);
                mSmartGroupListItems.refreshViews();
            }
        }
    }

    public void disableCreateGroupButton() {
        if (mSmartGroupLinearLayout != null) {
            mCreateGroupButton.setImageResource(R.drawable.asus_gallery_people_ic_add_dis);
            mCreateGroupButton.setEnabled(false);
        }
    }

    /**
     * Returns the raw data of the resolved theme attribute; for a colour attribute this is the
     * ARGB value. An attribute the theme lacks leaves the default data of a new TypedValue.
     */
    public int getThemeColor(int id) {
        TypedValue typedValue = new TypedValue();
        Theme theme = mActivity.getTheme();
        theme.resolveAttribute(id, typedValue, true);
        return typedValue.data;
    }

    /**
     * Outside debug mode the text is always scanning_remain. In debug mode "fetching_database" and
     * "updating_database" pick their own strings, and any other action keeps scanning_remain.
     * Which panel gets updated depends only on the "cluster_finish" preference.
     */
    public void updateProgress(String action, long remain) {
        int resource;
        resource = R.string.scanning_remain;
        if (mIsDebug) {
            switch (action) {
                case "start_scanning":
                default:
                    break;
                case "fetching_database":
                    resource = R.string.scanning_fetch;
                    break;
                case "updating_database":
                    resource = R.string.scanning_update;
                    break;
            }
        }
        if (mProgressText != null &&
                !mPrefs.getBoolean("cluster_finish", false)) {
            mGroupTitleLayout.setVisibility(View.GONE);
            mPeopleTitleLayout.setVisibility(View.GONE);
            mGroupScrollView.setVisibility(View.GONE);

            mProgressLayout.setVisibility(View.VISIBLE);
            mProgressTitle.setVisibility(View.VISIBLE);
            mProgressDescription.setVisibility(View.VISIBLE);
            // Outside debug mode the count is shown only for "start_scanning". Fetching and
            // updating phases keep just the spinner, as does a zero count.
            if (remain != 0 && (action.equals("start_scanning") || mIsDebug)) {
                mProgressText.setText(mActivity.getString(resource, remain));
                mProgressText.setVisibility(View.VISIBLE);
                mSpinKitView.setVisibility(View.VISIBLE);
            } else {
                mProgressText.setVisibility(View.GONE);
                mSpinKitView.setVisibility(View.VISIBLE);
            }
        } else {
            // After clustering has finished once, progress goes only to the small text, which is
            // visible only in debug mode.
            if (remain != 0) {
                mProgressSmallText.setText(mActivity.getString(resource, remain));
                if (mIsDebug) {
                    mProgressSmallText.setVisibility(View.VISIBLE);
                    mTitleDivider.setVisibility(View.GONE);
                } else {
                    mProgressSmallText.setVisibility(View.GONE);
                    mTitleDivider.setVisibility(View.VISIBLE);
                }
            } else {
                mProgressSmallText.setVisibility(View.GONE);
                mTitleDivider.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * At or below 15 the spinner, count and description are replaced by the charge hint. Nothing
     * changes once the "cluster_finish" preference is set.
     */
    public void updateBatteryStatus(int batteryLevel) {
        if (!mPrefs.getBoolean("cluster_finish", false)) {
            if (batteryLevel <= 15) {
                mProgressText.setVisibility(View.GONE);
                mSpinKitView.setVisibility(View.GONE);
                mProgressDescription.setVisibility(View.GONE);
                mProgressChargeHint.setVisibility(View.VISIBLE);
            } else {
                mProgressText.setVisibility(View.VISIBLE);
                mSpinKitView.setVisibility(View.VISIBLE);
                mProgressDescription.setVisibility(View.VISIBLE);
                mProgressChargeHint.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Switches the panel from counting images to grouping them. isClustering makes a later
     * showSmartGroupScrollView show clustering text instead of the remaining count.
     */
    public void doClustering() {
        Log.v(TAG, "doClustering: " + isStopped);
        if (isStopped) return;

        isClustering = true;
        mProgressTitle.setText(R.string.grouping_photo);
        mProgressText.setVisibility(View.GONE);
        mProgressSmallText.setText(R.string.grouping_photo);
        mProgressDescription.setText(R.string.grouping_notice);
        mSpinKitView.setVisibility(View.VISIBLE);
        if (mIsDebug) {
            mProgressSmallText.setVisibility(View.VISIBLE);
            mTitleDivider.setVisibility(View.GONE);
        } else {
            mProgressSmallText.setVisibility(View.GONE);
            mTitleDivider.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Clears isClustering and sets isFinished, then shows the group row. The collapsed state is
     * reapplied afterwards because the row was just made visible.
     */
    public void clusterFinish() {
        Log.v(TAG, "clusterFinish");
        isClustering = false;
        isFinished = true;
        if (mProgressText != null) {
            mProgressLayout.setVisibility(View.GONE);
            mProgressTitle.setVisibility(View.GONE);
            mProgressText.setVisibility(View.GONE);
            mSpinKitView.setVisibility(View.GONE);
            mProgressDescription.setVisibility(View.GONE);
            mProgressChargeHint.setVisibility(View.GONE);

            mGroupTitleLayout.setVisibility(View.VISIBLE);
            mPeopleTitleLayout.setVisibility(View.VISIBLE);
            mGroupScrollView.setVisibility(View.VISIBLE);
            mSmartGroupListItems.setVisibility(View.VISIBLE);
        }
        mProgressSmallText.setVisibility(View.GONE);
        mTitleDivider.setVisibility(View.VISIBLE);
        checkGroupViewExpandOrCollapse();
    }

    /**
     * If clustering never finished, the progress panel stays but its spinner and count are hidden,
     * and the description text is replaced. Otherwise only the small debug text is hidden.
     */
    public void clusterStop() {
        Log.w(TAG, "cluster stop");
        isStopped = true;
        if (!mPrefs.getBoolean("cluster_finish", false)) {
            mProgressTitle.setVisibility(View.GONE);
            mProgressText.setVisibility(View.GONE);
            mProgressDescription.setText(R.string.empty_group_description);
            mSpinKitView.setVisibility(View.GONE);
        } else {
            mProgressSmallText.setVisibility(View.GONE);
            mTitleDivider.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Also asks the page to lay out again, because the collapsed branch changes the height
     * reported by getSmartGroupLayoutHeight.
     */
    public void checkGroupViewExpandOrCollapse() {
        if (isExpanded) {
            mGroupExpandedButton.setVisibility(View.VISIBLE);
            mGroupCollapsedButton.setVisibility(View.GONE);
        } else {
            // The expanded branch does not make the row visible or restore 192dp; callers show the
            // row themselves before calling this.
            mGroupScrollView.setVisibility(View.GONE);
            mSmartHeight = EPhotoUtils.dpToPixel(117);

            mGroupExpandedButton.setVisibility(View.GONE);
            mGroupCollapsedButton.setVisibility(View.VISIBLE);
        }
        if (mAlbumSetPage != null) {
            mAlbumSetPage.doRequestLayout();
        }
    }

    /**
     * The select-all flag is on only while refreshViews runs and is cleared straight after. With
     * no rows, nothing is refreshed.
     */
    public void selectAll() {
        mAdapter.setmIsSelectAll(true);
        if (!mAdapter.isEmpty()) {
            mSmartGroupListItems.refreshViews();
        }
        mAdapter.setmIsSelectAll(false);
    }

    public SmartGroupAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case 1:
                return new CursorLoader(
                        mActivity, SmartGroupTable.CONTENT_URI,
                        SmartGroupTable.PROJECTION, null, null, null);
            default:
                return null;
        }
    }

    /**
     * Swaps in the new cursor. An empty result shows the add hint in place of the tile list.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.changeCursor(data);
        if (!mAdapter.isEmpty()) {
            mAddHintView.setVisibility(View.GONE);
            mSmartGroupListItems.setVisibility(View.VISIBLE);
            mSmartGroupListItems.refreshViews();
        } else {
            mAddHintView.setVisibility(View.VISIBLE);
            mSmartGroupListItems.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor when the loader resets, so the adapter no longer reads it after the
        // loader closes it.
        mAdapter.changeCursor(null);
    }

    @Override
    public void onGroupLongClicked(int position) {
        mAlbumSetPage.onGroupSelected(position);
    }

    /**
     * The cast assumes the listener given to showSmartGroupScrollView is an AlbumSetPage. Outside
     * selection mode a tap opens the group as an album whose media path ends in the tile position,
     * for example "/smart/group/album/3".
     */
    @Override
    public void onGroupClicked(int position) {
        if (((AlbumSetPage) mAlbumSetPage).getSelectionManager().inSelectionMode()) {
            mAlbumSetPage.onGroupSelected(position);
        } else {
            // The render thread is locked while the state change runs, and finally unlocks it even
            // if startState throws.
            mActivity.getGLRoot().lockRenderThread();
            try {
                Bundle data = new Bundle();
                String smartGroupPath = "/smart/group/album/" + position;
                data.putString("media-path", smartGroupPath);
                mActivity.getStateManager().startState(AlbumPage.class, data);
            } finally {
                mActivity.getGLRoot().unlockRenderThread();
            }
        }
    }

    /**
     * Keeps the row's touch blocking and the adapter's enabled flag in step, so the row can
     * neither scroll nor be tapped.
     */
    public void setTouchableAndAdapterEnable(boolean isEnable) {
        isHorizontalScrollViewTouchable = isEnable;
        mAdapter.setEnable(isEnable);
    }

    // Consumes touch events while the scroll view is disabled.
    private class onTouch implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent e) {
            // Returning true consumes the event, so the scroll view ignores touches while
            // disabled.
            return !isHorizontalScrollViewTouchable;
        }
    }

    /**
     * Caches the last measured height in the public field and never returns less than
     * mSmartHeight. For a 150px measure and a 192dp minimum, the minimum in pixels is returned.
     */
    public int getSmartGroupLayoutHeight() {
        mSmartGroupLayoutHeight = mSmartGroupLinearLayout.getMeasuredHeight();
        if (mSmartGroupLayoutHeight <= mSmartHeight) {
            return mSmartHeight;
        }
        return Math.max(mSmartGroupLayoutHeight, mSmartHeight);
    }

    /**
     * Resetting mRemain lets the next scanning broadcast set the count again instead of being held
     * by the old minimum.
     */
    public void clearStartScanningHandlerAndUnregisterBroadcast() {
        mRemain = 0;
        unregisterClusterBroadcast();
        mStartScanningHandler.removeMessages(1);
    }

    /**
     * The receiver is registered even at low battery, so stop and battery broadcasts still arrive.
     * Pending what=1 messages are removed first, so repeated calls leave at most one queued. At or
     * below 15 the method returns early, leaving isStopped unchanged and no message queued.
     */
    public void startClusterServiceAndRegisterBroadcast() {
        registerClusterBroadcast();

        mStartScanningHandler.removeMessages(1);
        if (ClusterUtils.getBatteryLevel(mActivity) <= 15) {
            return;
        }
        // what=1, arg1=1, arg2=0, delivered to the cluster handler after 5000 ms.
        Message msg = mStartScanningHandler.obtainMessage(1, 1, 0);
        mStartScanningHandler.sendMessageDelayed(msg, 5000L);
        mActivity.
                getSharedPreferences("FaceClusteringPreferenceFile",
                        Context.MODE_PRIVATE).
                edit().
                putBoolean("promote_shown", true).
                apply();
        mActivity.dismissToast();
        // Cleared only after a start is queued, so doClustering reacts again.
        isStopped = false;
    }

    /**
     * The flag keeps a second call from registering the same receiver twice.
     */
    private void registerClusterBroadcast() {
        if (!mIsReceiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("start_scanning");
            filter.addAction("fetching_database");
            filter.addAction("clustering");
            filter.addAction("updating_database");
            filter.addAction("stop_scanning");
            filter.addAction("stop_clustering");
            filter.addAction("finish_scanning");
            filter.addAction("cluster_cancel");
            mActivity.registerReceiver(mClusterBroadcastReceiver, filter);
        }
        mIsReceiverRegistered = true;
    }

    /**
     * Any exception from unregisterReceiver is ignored, and the flag is cleared either way so a
     * later register call can run.
     */
    private void unregisterClusterBroadcast() {
        if (mIsReceiverRegistered) {
            try {
                mActivity.unregisterReceiver(mClusterBroadcastReceiver);
            } catch (Exception e) {
            }
        }
        mIsReceiverRegistered = false;
    }

    private BroadcastReceiver mClusterBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A null action becomes "", which matches no case, so the broadcast is ignored.
            if (action == null) action = "";
            switch (action) {
                case "start_scanning":
                case "fetching_database":
                case "updating_database":
                    // Example of the minimum: with mRemain 0, counts 40, 25 and 30 give 40, 25 and
                    // 25. A count of 0 while mRemain is 40 also sets mRemain to 0.
                    int remain = intent.getIntExtra("image_remained", 0);
                    // Keep the smallest non-zero remaining count seen so far.
                    mRemain = mRemain == 0 ? remain :
                            (mRemain < remain ? mRemain : remain);
                    updateProgress(action, mRemain);
                    break;
                case "clustering":
                    doClustering();
                    break;
                case "stop_clustering":
                case "stop_scanning":
                    // Only status 1 stops the panel. A missing "battery_status" extra gives -1, so
                    // the battery display is left alone.
                    int status = intent.getIntExtra("status", 0);
                    if (status == 1) {
                        clusterStop();
                    }
                    int batteryStatus = intent.getIntExtra("battery_status", -1);
                    if (batteryStatus != -1) {
                        updateBatteryStatus(batteryStatus);
                    }
                    break;
                case "finish_scanning":
                    clusterFinish();
                    // After finishing, the options menu is rebuilt and the people-clustered set of
                    // all local media is told to reload, when that set is a SmartAlbumSet.
                    mActivity.invalidateOptionsMenu();
                    MediaSet set = mActivity.getDataManager().getMediaSet(
                            FilterUtils.newClusterPath("/combo/{/local/all}", FilterUtils.CLUSTER_BY_PEOPLE));
                    if (set instanceof SmartAlbumSet) {
                        ((SmartAlbumSet) set).requestReload(null);
                    }
                    break;
                case "cluster_cancel":
                    if (mActivity != null) {
                        mActivity.onBackPressed();
                    }
                    break;
            }
        }
    };

    /**
     * Handles four views: the create button, people title, collapse button and expand button.
     * Collapsing and expanding write isExpanded and mSmartHeight directly instead of going through
     * checkGroupViewExpandOrCollapse.
     */
    public class SmartGroupViewListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.create_group_btn:
                    // The pre-increment is stored, then the remainder is assigned: from 1 it
                    // becomes 2, then 0, then 1.
                    mDebugCount = ++mDebugCount % 3;
                    mAlbumSetPage.onCreateGroupClick();
                    break;
                case R.id.smart_people_title_layout:
                    // Each tap sets "ui_debug"; collapsing clears it and expanding reads it into
                    // mIsDebug. So collapsing, tapping this title and then expanding turns debug
                    // mode on.
                    mPrefs.edit().putBoolean("ui_debug", true).apply();
                    if (!isExpanded) {
                        mPrefs.edit().putBoolean("promote_smart_picker", false).apply();
                    }
                    // With mDebugCount kept in 0..2, only the value 0 sets "smart_picker_multiple"
                    // to true; for example, two create-button clicks from the start give 0.
                    if (mDebugCount == 3 || mDebugCount % 3 == 0) {
                        mPrefs.edit().putBoolean("smart_picker_multiple", true).apply();
                    } else {
                        mPrefs.edit().putBoolean("smart_picker_multiple", false).apply();
                    }
                    break;
                case R.id.smart_group_expanded_button:
                    isExpanded = false;
                    mPrefs.edit().putBoolean("ui_debug", false).apply();
                    mGroupScrollView.setVisibility(View.GONE);
                    // Shrinks the minimum header height so the page can reclaim the space of the
                    // hidden row once it lays out again.
                    mSmartHeight = EPhotoUtils.dpToPixel(117);

                    mGroupExpandedButton.setVisibility(View.GONE);
                    mGroupCollapsedButton.setVisibility(View.VISIBLE);
                    mAlbumSetPage.doRequestLayout();
                    break;
                case R.id.smart_group_collapsed_button:
                    isExpanded = true;
                    mIsDebug = mPrefs.getBoolean("ui_debug", false);
                    mGroupScrollView.setVisibility(View.VISIBLE);
                    mSmartHeight = EPhotoUtils.dpToPixel(192);

                    mGroupExpandedButton.setVisibility(View.VISIBLE);
                    mGroupCollapsedButton.setVisibility(View.GONE);
                    mAlbumSetPage.doRequestLayout();
                    break;
                default:
                    break;
            }
        }
    }
}
