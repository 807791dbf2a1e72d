/*
 * Shows one media set as a grid of thumbnails: the set is looked up from the bundle's
 * "media-path", and its type picks the slot view and renderer (a date-grouped timeline, an Omlet
 * chat with sort buttons, or a plain grid). A MediaSetReloader reads the items through loadItems
 * and hands them to onItemsLoaded, which fills the renderer and sizes the grid. Taps open
 * SinglePhotoPage or toggle items, and the SelectionManager's callbacks then drive the bottom
 * button bar, the floating menu, the express bar, the title and the options menu together.
 * onCreate must run before onResume; the reloader runs only between onResume and onPause. Under
 * the multi-select picker action the page stays in selection mode and hands the picked content
 * URIs back to its caller.
 */
package com.teltario.gallery.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.teltario.gallery.R;
import com.teltario.gallery.cloud.DownloadWebSource;
import com.teltario.gallery.data.DataManager;
import com.teltario.gallery.data.MediaItem;
import com.teltario.gallery.data.MediaSet;
import com.teltario.gallery.data.Path;
import com.teltario.gallery.data.TimelineAlbum;
import com.teltario.gallery.omlet.OmletChatsAlbum;
import com.teltario.gallery.data.SmartGroupAlbum;
import com.teltario.gallery.fab.PhotoWallFABController;
import com.teltario.gallery.glrenderer.GLCanvas;
import com.teltario.gallery.ui.AlbumSlidingWindow;
import com.teltario.gallery.ui.AlbumSlotRenderer;
import com.teltario.gallery.ui.GroupedPinchableSlotView;
import com.teltario.gallery.ui.GLView;
import com.teltario.gallery.ui.AppNotSupportDialog;
import com.teltario.gallery.ui.ExpressButtonView;
import com.teltario.gallery.ui.MenuExecutor;
import com.teltario.gallery.ui.PinchableSlotView;
import com.teltario.gallery.ui.PinchableSlotViewForOmlet;
import com.teltario.gallery.ui.MultipleSelectPageButtonView;
import com.teltario.gallery.ui.TimelineAllPhotosSlotRenderer;
import com.teltario.gallery.ui.SelectionManager;
import com.teltario.gallery.ui.SlotView;
import com.teltario.gallery.ui.SynchronizedHandler;
import com.teltario.gallery.util.AsusThemeUtility;
import com.teltario.gallery.util.EPhotoUtils;
import com.teltario.gallery.util.MediaSetUtils;
import com.teltario.gallery.util.ThreadPool.Job;
import com.teltario.gallery.util.ThreadPool.JobContext;

import java.util.ArrayList;

/**
 * The grid of one album's photos and videos (or of the items a place or nearby device names in
 * "media-path"). A tap opens the photo page; a long tap starts selecting items.
 */
public class AlbumPage extends ActivityState implements SelectionManager.SelectionListener,
        MultipleSelectPageButtonView.MultipleSelectPageInterface {
    private static final String TAG = "AlbumPage";

    /**
     * onCreate looks this path up in the DataManager; the sort type is applied only when a set was
     * found for it.
     */
    public static final String KEY_MEDIA_PATH = "media-path";
    public static final String KEY_SORT_TYPE = "sort-type";

    /**
     * isMicroFilmAvailable asks the package manager for this package.
     */
    private static final String MICROFILM_PACKAGE = "com.teltario.microfilm";

    /** Told by the stylus-hover video preview when it closes or opens the photo page. */
    public interface VideoDialogListener {
        public void onDismiss();
        public void onEnterPhotoPage(int index);
    }

    /**
     * Null when the DataManager has no set for the path; updateTitle and the play-from check allow
     * for that.
     */
    private MediaSet mMediaSet;
    private PinchableSlotView mSlotView;
    private AlbumSlotRenderer mRenderer;
    private SelectionManager mSelectionManager;
    private MenuExecutor mMenuExecutor;
    private Handler mHandler;
    /**
     * Its load calls loadItems and its onLoaded passes the list to onItemsLoaded; onResume,
     * onPause and request drive it.
     */
    private MediaSetReloader<ArrayList<MediaItem>> mReloader;
    /**
     * True only between onResume and onPause; taps, the floating menu and the smart group header
     * all check it.
     */
    private boolean mIsActive;
    /**
     * Set by the first load that arrives and never cleared, so isLoaded stays true through later
     * reloads.
     */
    private boolean mLoaded;
    private int mBackgroundColor;
    /** The selection mode's bottom bar (rotate, micro movie, collage ...); none while picking. */
    private MultipleSelectPageButtonView mSelectButtonView;

    /**
     * The page's content pane, holding the slot view and, outside picking, the selection bar.
     */
    private final GLView mRootPane = new GLView() {
        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // a smart group's album shows the group's people over its items
            int header = mIsActive && mMediaSet instanceof SmartGroupAlbum && mActivity instanceof EPhotoActivity
                    ? ((EPhotoActivity) mActivity).getSmartGroupAlbumScrollView().getSmartGroupAlbumLayoutHeight() : 0;
            // The grid starts below the header and runs to the pane's bottom; e.g. a 1920-pixel
            // pane with a 300-pixel header gives the grid 300 to 1920, and 0 for the header
            // outside a smart group or while inactive.
            mSlotView.layout(0, header, right - left, bottom - top);
            if (mSelectButtonView != null) {
                int h = bottom - top;
                // The bar is pinned to the pane's bottom over the grid; e.g. h 1920 and a
                // 150-pixel button gives 1770 to 1920.
                mSelectButtonView.layout(0, h - mSelectButtonView.getButtonHeight(), right - left, h);
            }
        }

        @Override
        protected void render(GLCanvas canvas) {
            // The fill comes before super.render so the children draw over the themed background.
            canvas.fillRect(0, 0, getWidth(), getHeight(), mBackgroundColor);
            super.render(canvas);
        }
    };

    /** Whether the MicroFilm program is installed, for the movie actions of the photo wall. */
    public static boolean isMicroFilmAvailable(Context context) {
        try {
            // Throws NameNotFoundException when the package is not installed, which becomes false.
            context.getPackageManager().getPackageInfo(MICROFILM_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public SelectionManager getSelectionManager() {
        return mSelectionManager;
    }

    @Override
    protected void onCreate(Bundle data, Bundle restoreState) {
        super.onCreate(data, restoreState);
        // The theme attribute is turned into a color resource id first, so the background follows
        // the current theme.
        mBackgroundColor = mActivity.getResources().getColor(AsusThemeUtility.getInstance(mActivity)
                .getResourceIdByAttribute(AsusThemeUtility.ATTR_ALBUM_PAGE_BACKGROUND));
        // Bound to the GL root; the reloader and the rotate job's completion both post their work
        // through it.
        mHandler = new SynchronizedHandler(mActivity.getGLRoot());
        mMediaSet = mActivity.getDataManager().getMediaSet(data.getString(KEY_MEDIA_PATH));
        if (mMediaSet != null && data.containsKey(KEY_SORT_TYPE)) {
            mMediaSet.setSortType(data.getInt(KEY_SORT_TYPE));
        }
        mReloader = new MediaSetReloader<ArrayList<MediaItem>>("AlbumReload", mHandler, mMediaSet) {
            @Override
            protected ArrayList<MediaItem> load() {
                return loadItems();
            }

            @Override
            protected void onLoaded(ArrayList<MediaItem> result) {
                onItemsLoaded(result);
            }
        };
        // The page listens to its own selection manager, so every toggle and mode change reaches
        // onSelectionChange and onSelectionModeChange.
        mSelectionManager = new SelectionManager(mActivity, false);
        mSelectionManager.setSelectionListener(this);
        mSelectionManager.setSourceMediaSet(mMediaSet);
        // The executor shares the selection manager, so menu actions act on the selected items.
        mMenuExecutor = new MenuExecutor(mActivity, mSelectionManager);

        SlotView.Spec spec = new SlotView.Spec();
        spec.colsPort = mActivity.getResources().getInteger(R.integer.album_cols_port);
        spec.colsLand = mActivity.getResources().getInteger(R.integer.album_cols_land);
        spec.slotGap = mActivity.getResources().getDimensionPixelSize(R.dimen.album_slot_gap);
        if (mMediaSet instanceof TimelineAlbum) {
            // all photos by date: grouped by month or day, with a header and date labels
            final GroupedPinchableSlotView timeline = new GroupedPinchableSlotView(mActivity, spec,
                    ((TimelineAlbum) mMediaSet).getGroupResultMapping());
            mSlotView = timeline;
            mRenderer = new TimelineAllPhotosSlotRenderer(mActivity, timeline, mSelectionManager, 0);
            mRenderer.setDataWindow(new AlbumSlidingWindow(mActivity.getEPhotoApplication(), mMediaSet));
            // The timeline's date labels: an item's date formatted by the view's month or day
            // grouping, or null while that slot has no item yet.
            timeline.setRendererCallback(new AlbumSlotRenderer.SlotViewCallback() {
                @Override
                public String getIndexString(int index) {
                    MediaItem item = mRenderer.get(index);
                    return item == null ? null
                            : timeline.getGroupingCondition().format(item.getDateInMs());
                }
            });
        } else if (mMediaSet instanceof OmletChatsAlbum) {
            // an Omlet chat: its people over the grid; their "shared photos" sorts by sender (26)
            final PinchableSlotViewForOmlet chat = new PinchableSlotViewForOmlet(mActivity, spec, true,
                    (OmletChatsAlbum) mMediaSet);
            // The set and the view both get the new type, so the set's order and what the view
            // shows as its sort agree.
            chat.setSortCallback(new PinchableSlotViewForOmlet.SortCallback() {
                @Override
                public void sortBy(int type) {
                    mMediaSet.setSortType(type);
                    chat.setDataSortType(type);
                    mMediaSet.notifyContentChanged();
                }
            });
            mSlotView = chat;
            mRenderer = new AlbumSlotRenderer(mActivity, mSlotView, mSelectionManager, 0, 0);
        } else {
            mSlotView = new PinchableSlotView(mActivity, spec, false, false);
            mRenderer = new AlbumSlotRenderer(mActivity, mSlotView, mSelectionManager, 0, 0);
        }
        // The renderer must be attached before the listener's callbacks use mRenderer.get.
        mSlotView.setSlotRenderer(mRenderer);
        mSlotView.setListener(new SlotView.SimpleListener() {
            @Override
            public void onDown(int index) {
                // The pressed slot is drawn highlighted until onUp clears it with -1.
                mRenderer.setPressedIndex(index);
                mSlotView.invalidate();
            }

            @Override
            public void onUp(boolean followedByLongPress) {
                mRenderer.setPressedIndex(-1);
                mSlotView.invalidate();
            }

            @Override
            public void onSingleTapUp(int slotIndex) {
                AlbumPage.this.onSingleTapUp(slotIndex);
            }

            @Override
            public void onLongTap(int slotIndex) {
                AlbumPage.this.onLongTap(slotIndex);
            }
        });
        mRootPane.addComponent(mSlotView);
        // A picker starts in selection mode and, with auto-leave off, stays in it however many
        // items are unselected.
        if (isPicking()) {
            mSelectionManager.setAutoLeaveSelectionMode(false);
            mSelectionManager.enterSelectionMode();
        } else {
            boolean playFrom = mMediaSet != null && MediaSetUtils.isPlayFrom(mMediaSet.getPath());
            mSelectButtonView = new MultipleSelectPageButtonView((EPhotoActivity) mActivity, this,
                    PhotoPage.getPhotoPageButtonHeight(), false, playFrom,
                    EPhotoUtils.getPhotoCollageAppInfo());
            // Hidden until onSelectionModeChange shows it on entering selection mode.
            mSelectButtonView.setVisibility(GLView.INVISIBLE);
            mRootPane.addComponent(mSelectButtonView);
        }
    }

    public void onSingleTapUp(int slotIndex) {
        // Taps are ignored while the page is paused, and on slots whose item has not been loaded.
        if (!mIsActive) return;
        MediaItem item = mRenderer.get(slotIndex);
        if (item == null) return;
        if (mSelectionManager.inSelectionMode()) {
            mSelectionManager.toggle(item.getPath());
            mSlotView.invalidate();
            return;
        }
        // The set path, item path and slot index go to SinglePhotoPage; the index is only a hint
        // for finding the item.
        Bundle data = new Bundle();
        data.putString(PhotoPage.KEY_MEDIA_SET_PATH, mMediaSet.getPath().toString());
        data.putString(PhotoPage.KEY_MEDIA_ITEM_PATH, item.getPath().toString());
        data.putInt(PhotoPage.KEY_INDEX_HINT, slotIndex);
        mActivity.getStateManager().startState(SinglePhotoPage.class, data);
    }

    /**
     * Unlike a tap, a long tap is not gated by mIsActive.
     */
    public void onLongTap(int slotIndex) {
        MediaItem item = mRenderer.get(slotIndex);
        if (item == null) return;
        // Auto-leave is set only when selection starts here, so a selection begun from the menu,
        // the picker or the floating menu keeps its own setting.
        if (!mSelectionManager.inSelectionMode()) mSelectionManager.setAutoLeaveSelectionMode(true);
        mSelectionManager.toggle(item.getPath());
        mSlotView.invalidate();
    }

    @Override
    public void onSelectionModeChange(int mode) {
        // expressShown is read before the express bar is hidden, so a selection started from the
        // floating menu does not bring up the bottom bar as well.
        mSlotView.onSelectionModeChange(mode);
        ExpressButtonView express = (ExpressButtonView) mActivity.findViewById(R.id.express_button_view);
        boolean expressShown = express != null && express.getVisibility() == android.view.View.VISIBLE;
        if (expressShown && !mSelectionManager.inSelectionMode()) express.hide();
        updateFloatingMenu();
        if (mSelectButtonView != null) {
            if (mSelectionManager.inSelectionMode()) {
                // the floating menu's express bar stands in for the bar while it picks photos
                if (!expressShown) mSelectButtonView.show();
            } else {
                mSelectButtonView.hide();
            }
        }
        // The options menu is rebuilt because onCreateActionBar picks its menu by the selection
        // mode.
        mActivity.invalidateOptionsMenu();
        updateTitle();
        mSlotView.invalidate();
    }

    @Override
    public void onSelectionChange(Path path, boolean selected) {
        // Both follow every toggle: the title shows the count, and the menu may depend on what is
        // selected.
        updateTitle();
        mActivity.invalidateOptionsMenu();
    }

    private void updateTitle() {
        if (mSelectionManager.inSelectionMode()) {
            // With 3 items selected the plural string is formatted with 3; outside selection the
            // set's name, or none, is the title.
            int count = mSelectionManager.getSelectedCount();
            mActivity.setTitle(mActivity.getResources().getQuantityString(
                    R.plurals.number_of_items_selected, count, count));
        } else {
            mActivity.setTitle(mMediaSet != null ? mMediaSet.getName() : null);
        }
    }

    @Override
    protected void onBackPressed() {
        // The first back press only leaves selection mode; the next finishes the page through the
        // StateManager.
        if (mSelectionManager.inSelectionMode()) {
            mSelectionManager.leaveSelectionMode();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected boolean onCreateActionBar(Menu menu) {
        // The picker menu wins even in selection mode, because a picker is always selecting.
        if (isPicking()) {
            mActivity.getMenuInflater().inflate(R.menu.ephoto_picker, menu);
        } else if (mSelectionManager.inSelectionMode()) {
            mActivity.getMenuInflater().inflate(R.menu.ephoto_selection, menu);
        } else {
            mActivity.getMenuInflater().inflate(R.menu.ephoto_album, menu);
        }
        return true;
    }

    @Override
    protected boolean onItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Checks go in order: page actions first, then the MenuExecutor, and last GalleryMenu for
        // screens to open.
        if (id == R.id.action_select) {
            mSelectionManager.setAutoLeaveSelectionMode(false);
            mSelectionManager.enterSelectionMode();
            return true;
        } else if (id == R.id.action_select_all) {
            // Select all acts as a toggle: a second press unselects everything.
            if (mSelectionManager.inSelectAllMode()) {
                mSelectionManager.deSelectAll();
            } else {
                mSelectionManager.selectAll();
            }
            mSlotView.invalidate();
            return true;
        } else if (id == R.id.action_pick_done) {
            returnPicked();
            return true;
        } else if (mMenuExecutor.onMenuClicked(id, new MenuExecutor.ProgressListener() {
            @Override
            public void onProgressComplete(int result) {
                // Runs once the executor's action finishes: selection ends and the grid is read
                // again.
                mSelectionManager.leaveSelectionMode();
                // read the album again whether or not the media store's change has come in
                mMediaSet.clearMediaStoreDirty();
                mReloader.request();
            }
        })) {
            return true;
        }
        return GalleryMenu.startScreen(mActivity, id);
    }

    @Override
    protected void onResume() {
        // ActivityState.resume has already set the action bar, rebuilt the menu and delivered any
        // pending result before this runs.
        super.onResume();
        mIsActive = true;
        setContentPane(mRootPane);
        // The slot view resumes before the reloader, so a load that arrives at once finds it
        // ready.
        mSlotView.resume();
        updateTitle();
        mReloader.resume();
        PhotoWallFABController fab = getFABController();
        ExpressButtonView express = (ExpressButtonView) mActivity.findViewById(R.id.express_button_view);
        // The express bar is hooked to the floating button only when both exist, and the listener
        // is set again on each resume.
        if (fab != null && express != null) {
            express.setOnExpressListener(mExpressListener);
            fab.setPhotoWallFABClicklistener(express);
        }
        updateFloatingMenu();
        if (mMediaSet instanceof SmartGroupAlbum && mActivity instanceof EPhotoActivity) {
            ((EPhotoActivity) mActivity).getSmartGroupAlbumScrollView()
                    .showSmartGroupAlbumScrollView((SmartGroupAlbum) mMediaSet);
            // Now that mIsActive is true, the new layout gives the grid room below the smart group
            // header.
            mRootPane.requestLayout();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared before updateFloatingMenu so the floating menu hides while another page is on
        // top.
        mIsActive = false;
        mReloader.pause();
        updateFloatingMenu();
        ExpressButtonView express = (ExpressButtonView) mActivity.findViewById(R.id.express_button_view);
        if (express != null) express.hide();
        if (mMediaSet instanceof SmartGroupAlbum && mActivity instanceof EPhotoActivity) {
            ((EPhotoActivity) mActivity).getSmartGroupAlbumScrollView().hideSmartGroupAlbumScrollView();
        }
    }

    @Override
    protected void onDestroy() {
        // super marks the page destroyed, so a load that finishes later is dropped by
        // onItemsLoaded; emptying the renderer lets go of the items.
        super.onDestroy();
        mRenderer.setItems(new ArrayList<MediaItem>());
    }

    private PhotoWallFABController getFABController() {
        // Only an EPhotoActivity has a floating button; any other activity gets null, and the
        // floating menu is skipped.
        return mActivity instanceof EPhotoActivity ? ((EPhotoActivity) mActivity).getFABController() : null;
    }

    /**
     * The wall's floating menu (MicroFilm and Collage, ZenCircle when it is installed): shown
     * while the wall is up and not selecting, when the settings have the floating buttons on.
     */
    private void updateFloatingMenu() {
        PhotoWallFABController fab = getFABController();
        if (fab == null) return;
        // 3 sets both bits, so MicroFilm and Collage show together.
        if (mIsActive && !isPicking() && fab.isFABEnable() && !mSelectionManager.inSelectionMode()) {
            // bit 2: MicroFilm, bit 1: Collage
            fab.updateState(3, false);
        } else {
            // Hidden while paused, picking, selecting or when the settings turn the floating
            // buttons off.
            fab.hideAllChild(false);
        }
    }

    /** A button of the floating menu: the wall picks photos, the express bar's button hands them on. */
    private final ExpressButtonView.OnExpressListener mExpressListener = new ExpressButtonView.OnExpressListener() {
        @Override
        public void onExpressShow(int function) {
            // Showing the express bar puts the wall into selection mode, which stays on until
            // onExpressDone.
            mSelectionManager.setAutoLeaveSelectionMode(false);
            mSelectionManager.enterSelectionMode();
        }

        @Override
        public void onExpressDone(int function) {
            // Function 0 is MicroFilm and 1 is Collage; any other value goes to ZenCircle, and
            // selection mode ends after each.
            if (function == 0) {
                _onMicroMovieClick();
            } else if (function == 1) {
                _onCollageClick();
            } else {
                _onZenCircleClick();
            }
            mSelectionManager.leaveSelectionMode();
        }
    };

    /** Started by the video editors' picker: the items are picked, and done hands them back. */
    private boolean isPicking() {
        // Read from the activity's intent on each call, so the page's mode follows the intent it
        // was started with.
        return EPhotoActivity.ACTION_MULTI_SELECT_PICKER.equals(mActivity.getIntent().getAction());
    }

    private void returnPicked() {
        // An empty selection still returns RESULT_OK with an empty list.
        ArrayList<String> picked = new ArrayList<String>();
        for (Path path : mSelectionManager.getSelected(false)) {
            picked.add(mActivity.getDataManager().getContentUri(path).toString());
        }
        mActivity.setResult(Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(EPhotoActivity.KEY_PICKED, picked));
        // The whole activity finishes, not only this page, so the result reaches the caller.
        mActivity.finish();
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public MultipleSelectPageButtonView getSelectButtonView() {
        return mSelectButtonView;
    }

    // The selection mode's bottom bar calls these.

    @Override
    public void _onRotateClick() {
        // With nothing selected the method returns before selection mode is left.
        final ArrayList<Path> paths = mSelectionManager.getSelected(false);
        if (paths.isEmpty()) return;
        final DataManager manager = mActivity.getDataManager();
        mActivity.getThreadPool().submit(new Job<Void>() {
            @Override
            public Void run(JobContext jc) {
                for (Path path : paths) {
                    // Each selected item is turned 90 degrees in the thread pool, away from the
                    // page's handler.
                    manager.getMediaObject(path).rotate(90);
                }
                return null;
            }
        }, new com.teltario.microfilm.util.FutureListener<Void>() {
            @Override
            public void onFutureDone(com.teltario.microfilm.util.Future<Void> future) {
                // The completion is posted to the page's handler, so the reload request runs on
                // that handler's thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mMediaSet.clearMediaStoreDirty();
                        mReloader.request();
                    }
                });
            }
        });
        // Selection ends right after the job is submitted; the job works on the list taken at the
        // start.
        mSelectionManager.leaveSelectionMode();
    }

    @Override
    public void _onDownloadClick() {
        Log.d(TAG, "download " + mSelectionManager.getSelectedCount() + " items");
        DownloadWebSource download = new DownloadWebSource(mActivity, this);
        // Nothing is downloaded unless the network settings check passes.
        if (download.checkNetworkSettings()) {
            download.setSelectedPhotos(mSelectionManager.getSelected(false));
            download.startDownload();
        }
    }

    @Override
    public void _onMicroMovieClick() {
        // A null listener means the page neither leaves selection mode nor reloads after this
        // action.
        mMenuExecutor.onMenuClicked(R.id.action_microfilm, null);
    }

    @Override
    public void _onCollageClick() {
        // Without a supported collage app a dialog for it is shown and nothing is sent.
        if (!EPhotoUtils.getPhotoCollageAppInfo().isSupport) {
            new AppNotSupportDialog(mActivity, 0, "com.teltario.collage",
                    mActivity.getString(R.string.photo_collage)).show();
            return;
        }
        sendSelectedTo("com.teltario.collage");
    }

    @Override
    public void _onStoryClick() {
        sendSelectedTo("com.teltario.story");
    }

    @Override
    public void _onZenCircleClick() {
        sendSelectedTo("com.teltario.zencircle");
    }

    /** Hands the selected items to the app of the bar's button (its buttons show only when it is installed). */
    private void sendSelectedTo(String packageName) {
        DataManager manager = mActivity.getDataManager();
        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (Path path : mSelectionManager.getSelected(true)) {
            uris.add(manager.getContentUri(path));
        }
        // With nothing selected no intent is sent.
        if (uris.isEmpty()) return;
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setPackage(packageName)
                .setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            mActivity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, packageName + " takes no photos", e);
        }
    }

    public int getItemCount() {
        return mRenderer.size();
    }

    private ArrayList<MediaItem> loadItems() {
        ArrayList<MediaItem> items = new ArrayList<MediaItem>();
        try {
            // The set reloads first so the count and the items read below are current.
            mMediaSet.reload();
            int total = mMediaSet.getMediaItemCount();
            // Items are fetched in batches; with a batch of 500 and 1200 items the calls ask for
            // 500, 500 and 200.
            for (int start = 0; start < total; start += MediaSet.MEDIAITEM_BATCH_FETCH_COUNT) {
                items.addAll(mMediaSet.getMediaItem(start,
                        Math.min(MediaSet.MEDIAITEM_BATCH_FETCH_COUNT, total - start)));
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "failed to read the items of " + mMediaSet.getPath(), e);
        }
        return items;
    }

    private void onItemsLoaded(ArrayList<MediaItem> items) {
        // A result that arrives after onDestroy is dropped.
        if (isDestroyed()) return;
        mLoaded = true;
        mRenderer.setItems(items);
        // The slot count is set before the visible range is passed on, so the range fits the new
        // count.
        mSlotView.setSlotCount(items.size());
        mRenderer.onVisibleRangeChanged(mSlotView.getVisibleStart(), mSlotView.getVisibleEnd());
        mSlotView.invalidate();
    }
}
