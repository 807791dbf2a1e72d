/*
 * Shows a media set's sub-sets as a grid of slots drawn on a GL root pane, and lets the user open
 * them, select them, and on the people page create, edit or merge people groups. onCreate builds
 * the reloader, selection manager, menu executor, and a SlotView with its AlbumSetSlotRenderer,
 * all sharing mMediaSet. When resumed, the reloader calls loadEntries and passes its list to
 * onEntriesLoaded, which feeds the renderer and the slot count. Taps come through the SlotView
 * listener into onSingleTapUp and onLongTap, and selection callbacks refresh the title and menu.
 * mIsActive, true between onResume and onPause, gates the header height, single taps and
 * sync-driven reloads.
 */
package com.teltario.gallery.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.content.ContentValues;

import com.teltario.gallery.R;
import com.teltario.gallery.data.MediaItem;
import com.teltario.gallery.fab.PhotoWallFABController;
import com.teltario.gallery.util.AsusThemeUtility;
import com.teltario.gallery.util.EPhotoUtils;
import com.teltario.gallery.data.MediaSet;
import com.teltario.gallery.data.Path;
import com.teltario.gallery.data.SmartAlbum;
import com.teltario.gallery.data.SmartAlbumSet;
import com.teltario.gallery.provider.SmartGroupProviderHelper;
import com.teltario.gallery.provider.SmartLabelProviderHelper;
import com.teltario.gallery.util.MergeUndoSnackBar;
import com.teltario.gallery.glrenderer.GLCanvas;
import com.teltario.gallery.ui.AlbumSetSlotRenderer;
import com.teltario.gallery.ui.AlbumSetSlotRenderer.AlbumSetEntry;
import com.teltario.gallery.ui.GLView;
import com.teltario.gallery.ui.MenuExecutor;
import com.teltario.gallery.ui.SelectionManager;
import com.teltario.gallery.ui.SlotView;
import com.teltario.gallery.ui.SmartGroupScrollView;
import com.teltario.gallery.ui.SynchronizedHandler;

import java.util.ArrayList;

/**
 * The launcher's first page: the device's albums, each with its cover, name and count. A tap
 * opens the album; a long tap starts selecting albums to share or delete.
 */
public class AlbumSetPage extends ActivityState implements SelectionManager.SelectionListener,
        MediaSet.SyncListener, SmartGroupScrollView.OnSmartGroupViewClickListener {
    private static final String TAG = "AlbumSetPage";

    /**
     * Bundle key for the media set's path; it is the same string as EPhotoActivity.KEY_MEDIA_PATH,
     * so the launcher's data reaches this page unchanged.
     */
    public static final String KEY_MEDIA_PATH = "media-path";

    private MediaSet mMediaSet;
    private SlotView mSlotView;
    private AlbumSetSlotRenderer mRenderer;
    private SelectionManager mSelectionManager;
    private MenuExecutor mMenuExecutor;
    private Handler mHandler;
    private MediaSetReloader<ArrayList<AlbumSetEntry>> mReloader;
    private boolean mIsActive;
    private boolean mLoaded;
    /**
     * -1 means no group is being edited; otherwise it holds the group id from "edit_group", which
     * switches the set to the people cluster and makes the create button update that group instead
     * of inserting a new one.
     */
    private int mEditGroup = -1;
    /**
     * Read from the theme in onCreate and painted under the slots on every frame.
     */
    private int mBackgroundColor;

    private final GLView mRootPane = new GLView() {
        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // Slots start below the header, whose height is 0 while inactive, so a layout before
            // onResume puts them at the top; onResume requests another layout once mIsActive is
            // true.
            mSlotView.layout(0, getHeaderHeight(), right - left, bottom - top);
        }

        @Override
        protected void render(GLCanvas canvas) {
            // The background is filled first because super.render draws the child components over
            // it.
            canvas.fillRect(0, 0, getWidth(), getHeight(), mBackgroundColor);
            super.render(canvas);
        }
    };

    /** The label's height as a share of the slot's width. */
    public static float getLabelRatio(Context context) {
        // The resource is a whole percent, so 25 gives 0.25 and a 200 px wide slot gets a 50 px
        // label.
        return context.getResources().getInteger(R.integer.album_set_label_percent) / 100f;
    }

    /** The people page (the SmartAlbumSet's) shows the groups over its people. */
    private boolean isPeoplePage() {
        return mMediaSet instanceof SmartAlbumSet && mActivity instanceof EPhotoActivity;
    }

    /** The device's album set shows the row of the virtual albums over its albums. */
    private boolean isTopPage() {
        // The bundle's path must equal the data manager's top set path exactly; any other album
        // set gets no virtual album row.
        return mActivity instanceof EPhotoActivity && getData().getString(KEY_MEDIA_PATH, "")
                .equals(mActivity.getDataManager().getTopSetPath());
    }

    /** The height of the views over the albums (the people's groups, or the virtual album row). */
    private int getHeaderHeight() {
        // An inactive page has no header, so layouts made before onResume or after onPause use the
        // full height.
        if (!mIsActive) return 0;
        if (isPeoplePage()) {
            // Passing true makes the group view visible if this call is the first to create it.
            return ((EPhotoActivity) mActivity).getSmartGroupScrollView(true).getSmartGroupLayoutHeight();
        } else if (isTopPage()) {
            return ((EPhotoActivity) mActivity).getVirtualAlbumScrollView().getHeight();
        }
        return 0;
    }

    @Override
    public void onGroupSelected(int index) {
        // Outside selection mode this mirrors onLongTap: auto-leave is switched on before the
        // first toggle.
        if (!mSelectionManager.inSelectionMode()) {
            mSelectionManager.setAutoLeaveSelectionMode(true);
        }
        // Groups share the album selection, keyed by a path built from the group index.
        mSelectionManager.toggle(Path.fromString("/smart/group/album/" + index));
        mSlotView.invalidate();
    }

    /**
     * The create button: in selection mode the selected people become a group (two or more), or
     * the edited group's people; else selection starts, to pick them.
     */
    @Override
    public void onCreateGroupClick() {
        // Labels and a name are gathered only from selected SmartAlbum sets; two selected people
        // named A and B give labels of both and the name "A, B".
        ArrayList<Integer> labels = new ArrayList<Integer>();
        StringBuilder name = new StringBuilder();
        if (mSelectionManager.inSelectionMode()) {
            for (Path path : mSelectionManager.getSelected(false)) {
                MediaSet set = mActivity.getDataManager().getMediaSet(path);
                if (set instanceof SmartAlbum) {
                    labels.add(((SmartAlbum) set).getDisplayedLabel());
                    name.append(name.length() == 0 ? "" : ", ").append(set.getName());
                }
            }
        }
        // Fewer than two people, including the case where selection mode was off and nothing was
        // gathered, writes nothing and starts selection with auto-leave off so the user can pick
        // them.
        if (labels.size() < 2) {
            mSelectionManager.setAutoLeaveSelectionMode(false);
            mSelectionManager.enterSelectionMode();
            return;
        }
        ContentValues values = new ContentValues();
        values.put("label_list", SmartGroupProviderHelper.getGroupListString(labels));
        // In edit mode only the label list is updated, so the group keeps its name; finishing this
        // state returns to the page below.
        if (mEditGroup != -1) {
            // the edited group takes the selected people and goes back to its album
            SmartGroupProviderHelper.update(mActivity.getContentResolver(), mEditGroup, values);
            mActivity.getStateManager().finishState(this);
            return;
        }
        // A new group is named after its people; restarting loader 1 makes the group view read the
        // groups again.
        values.put("group_name", name.toString());
        SmartGroupProviderHelper.insert(mActivity.getContentResolver(), values);
        mSelectionManager.leaveSelectionMode();
        mActivity.getLoaderManager().restartLoader(1, null, mActivity.getSmartGroupScrollView());
    }

    /**
     * Merges the selected people into the first one shown: the labels shown under the others now show
     * under its label, with its name; the snack bar offers the undo.
     */
    private void mergePeople() {
        // Walks the renderer's entries in display order, so the first selected person shown
        // becomes convergent. For each other selected person, every merged label is added to
        // labels and that person's displayed label to previous, keeping both lists aligned; people
        // B with labels 7 and 8 and C with 9 give labels [7, 8, 9] and previous [B, B, C].
        SmartAlbum convergent = null;
        ArrayList<Integer> previous = new ArrayList<Integer>();
        ArrayList<Integer> labels = new ArrayList<Integer>();
        ArrayList<Path> ids = new ArrayList<Path>();
        // in the page's order: the first one shown takes the others
        for (int i = 0; i < mRenderer.size(); i++) {
            Path path = mRenderer.get(i).path;
            MediaSet set = mActivity.getDataManager().getMediaSet(path);
            if (!(set instanceof SmartAlbum) || !mSelectionManager.isItemSelected(path)) continue;
            SmartAlbum album = (SmartAlbum) set;
            ids.add(path);
            if (convergent == null) {
                convergent = album;
                continue;
            }
            String[] merged = SmartLabelProviderHelper.queryMergedLabels(mActivity.getContentResolver(),
                    album.getDisplayedLabel());
            // A person without merged labels still counts in ids, so it is reloaded, but
            // contributes no labels.
            if (merged == null) continue;
            for (String label : merged) {
                previous.add(album.getDisplayedLabel());
                labels.add(Integer.valueOf(label));
            }
        }
        // Selection ends before any write, even when there turns out to be nothing to merge.
        mSelectionManager.leaveSelectionMode();
        // Nothing is written when no selected person was found or the others had no labels.
        if (convergent == null || labels.isEmpty()) return;
        String oldName = convergent.getName();
        SmartLabelProviderHelper.update(mActivity.getContentResolver(), labels, oldName,
                convergent.getDisplayedLabel());
        // The snack bar gets previous and labels in matching order, plus every selected person's
        // path and the convergent person's old name.
        new MergeUndoSnackBar(mActivity, previous, labels, convergent.getDisplayedLabel(), ids, oldName);
        ((SmartAlbumSet) mMediaSet).requestReload(ids);
    }

    @Override
    public void doRequestLayout() {
        // The layout request is posted through the handler built on the GL root rather than made
        // on the calling thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mRootPane.requestLayout();
            }
        });
    }

    public SelectionManager getSelectionManager() {
        return mSelectionManager;
    }

    @Override
    protected void onCreate(Bundle data, Bundle restoreState) {
        super.onCreate(data, restoreState);
        // The colour is read once here, so a theme change shows only once the activity is
        // recreated.
        mBackgroundColor = mActivity.getResources().getColor(AsusThemeUtility.getInstance(mActivity)
                .getResourceIdByAttribute(AsusThemeUtility.ATTR_ALBUM_SET_BACKGROUND));
        mHandler = new SynchronizedHandler(mActivity.getGLRoot());
        // a group's edit (SmartGroupAlbumScrollView): the people, the group's members selected
        mEditGroup = data.getInt("edit_group", -1);
        // In edit mode the bundle's media path is ignored and the people cluster of all local
        // media is used.
        mMediaSet = mActivity.getDataManager().getMediaSet(mEditGroup == -1 ? data.getString(KEY_MEDIA_PATH)
                : FilterUtils.newClusterPath("/combo/{/local/all}", FilterUtils.CLUSTER_BY_PEOPLE));
        // The reloader does no work of its own: load reads the entries and onLoaded applies them
        // to the page.
        mReloader = new MediaSetReloader<ArrayList<AlbumSetEntry>>("AlbumSetReload", mHandler, mMediaSet) {
            @Override
            protected ArrayList<AlbumSetEntry> load() {
                return loadEntries();
            }

            @Override
            protected void onLoaded(ArrayList<AlbumSetEntry> result) {
                onEntriesLoaded(result);
            }
        };
        mSelectionManager = new SelectionManager(mActivity, true);
        mSelectionManager.setSelectionListener(this);
        mSelectionManager.setSourceMediaSet(mMediaSet);
        mMenuExecutor = new MenuExecutor(mActivity, mSelectionManager);

        // Columns come from resources per orientation, and the top and bottom padding equal the
        // slot gap.
        SlotView.Spec spec = new SlotView.Spec();
        spec.colsPort = mActivity.getResources().getInteger(R.integer.album_set_cols_port);
        spec.colsLand = mActivity.getResources().getInteger(R.integer.album_set_cols_land);
        spec.slotGap = mActivity.getResources().getDimensionPixelSize(R.dimen.album_set_slot_gap);
        spec.paddingTop = spec.slotGap;
        spec.paddingBottom = spec.slotGap;
        final float labelRatio = getLabelRatio(mActivity);
        mSlotView = new SlotView(mActivity, spec) {
            @Override
            protected Layout createLayout() {
                return new Layout() {
                    @Override
                    protected void initLayoutParameters() {
                        super.initLayoutParameters();
                        // the label sits below the square cover
                        mSlotHeight = mSlotWidth + Math.round(mSlotWidth * labelRatio);
                        // mRenderer is still null during any layout that runs before it is
                        // assigned below, hence the check.
                        if (mRenderer != null) mRenderer.onSlotSizeChanged(mSlotWidth, mSlotHeight);
                        // Rounds up: 7 slots in 3 columns give 3 rows.
                        int rows = (mSlotCount + mUnitCount - 1) / mUnitCount;
                        // Three rows 250 px high with 8 px gaps and paddings give 8 + 8 + 750 + 16
                        // = 782 px; Math.max keeps the gap term at 0 when there are no rows.
                        mContentLength = mPaddingTop + mPaddingBottom
                                + rows * mSlotHeight + Math.max(0, rows - 1) * mSlotVerticalGap;
                        // The visible range depends on the content length just recomputed, so it
                        // is updated last.
                        updateVisibleSlotRange();
                    }
                };
            }
        };
        mRenderer = new AlbumSetSlotRenderer(mActivity, mSelectionManager, labelRatio);
        mSlotView.setSlotRenderer(mRenderer);
        mSlotView.setListener(new SlotView.SimpleListener() {
            @Override
            public void onDown(int index) {
                // The pressed index only changes how the renderer draws; onUp clears it with -1.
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
                AlbumSetPage.this.onSingleTapUp(slotIndex);
            }

            @Override
            public void onLongTap(int slotIndex) {
                AlbumSetPage.this.onLongTap(slotIndex);
            }
        });
        mRootPane.addComponent(mSlotView);
        // Edit mode starts with the group's current members selected, each by its label's path.
        if (mEditGroup != -1 && data.getIntegerArrayList("edit_group_member") != null) {
            mSelectionManager.enterSelectionMode();
            for (Integer label : data.getIntegerArrayList("edit_group_member")) {
                mSelectionManager.toggle(Path.fromString("/smart/album/" + label));
            }
        }
    }

    public void onSingleTapUp(int slotIndex) {
        // Taps on an inactive page are dropped; a null entry means no entry at that index.
        if (!mIsActive) return;
        AlbumSetEntry entry = mRenderer.get(slotIndex);
        if (entry == null) return;
        // In selection mode a tap only toggles; it never opens the album.
        if (mSelectionManager.inSelectionMode()) {
            mSelectionManager.toggle(entry.path);
            mSlotView.invalidate();
            return;
        }
        // The child gets a copy of this page's data with its own path, minus the target state key.
        Bundle data = new Bundle(getData());
        data.putString(AlbumPage.KEY_MEDIA_PATH, entry.path.toString());
        data.remove(EPhotoActivity.KEY_TARGET_STATE);
        // An album that is not a leaf and has sub-sets opens as another album set; any other entry
        // opens as an album.
        if (entry.album != null && !entry.album.isLeafAlbum() && entry.album.getSubMediaSetCount() > 0) {
            mActivity.getStateManager().startState(AlbumSetPage.class, data);
        } else {
            mActivity.getStateManager().startState(AlbumPage.class, data);
        }
    }

    public void onLongTap(int slotIndex) {
        AlbumSetEntry entry = mRenderer.get(slotIndex);
        if (entry == null) return;
        if (!mSelectionManager.inSelectionMode()) {
            mSelectionManager.setAutoLeaveSelectionMode(true);
        }
        mSelectionManager.toggle(entry.path);
        mSlotView.invalidate();
    }

    @Override
    public void onSelectionModeChange(int mode) {
        // The menu is rebuilt because onCreateActionBar inflates a different menu in each mode.
        mActivity.invalidateOptionsMenu();
        updateTitle();
        mSlotView.invalidate();
    }

    @Override
    public void onSelectionChange(Path path, boolean selected) {
        updateTitle();
        mActivity.invalidateOptionsMenu();
    }

    private void updateTitle() {
        if (mSelectionManager.inSelectionMode()) {
            // The title shows the selected count, such as 3 items, through the plural resource.
            int count = mSelectionManager.getSelectedCount();
            mActivity.setTitle(mActivity.getResources().getQuantityString(
                    R.plurals.number_of_items_selected, count, count));
        } else {
            // In edit mode the title comes from the caller's "set-title"; otherwise it is the
            // set's name, or null before a set exists.
            mActivity.setTitle(mEditGroup != -1 ? getData().getString("set-title")
                    : mMediaSet != null ? mMediaSet.getName() : null);
            // The top set's title is always the albums string, whatever its set name is.
            if (getData().getString(KEY_MEDIA_PATH, "").equals(mActivity.getDataManager().getTopSetPath())) {
                mActivity.setTitle(R.string.albums);
            }
        }
    }

    @Override
    protected void onBackPressed() {
        // Back first leaves selection mode; only outside it does the page close.
        if (mSelectionManager.inSelectionMode()) {
            mSelectionManager.leaveSelectionMode();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected boolean onCreateActionBar(Menu menu) {
        if (mSelectionManager.inSelectionMode()) {
            mActivity.getMenuInflater().inflate(R.menu.ephoto_selection, menu);
            // The merge action appears only on the people page and only in selection mode.
            if (isPeoplePage()) {
                menu.add(Menu.NONE, R.id.action_merge_people, Menu.NONE, R.string.merge_people);
            }
        } else {
            mActivity.getMenuInflater().inflate(R.menu.ephoto_album_set, menu);
        }
        return true;
    }

    @Override
    protected boolean onItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_merge_people) {
            mergePeople();
            return true;
        } else if (id == R.id.action_select) {
            // Auto-leave is off here, so the mode stays on when the last item is deselected.
            mSelectionManager.setAutoLeaveSelectionMode(false);
            mSelectionManager.enterSelectionMode();
            return true;
        } else if (id == R.id.action_select_all) {
            // The same item toggles between selecting and deselecting everything.
            if (mSelectionManager.inSelectAllMode()) {
                mSelectionManager.deSelectAll();
            } else {
                mSelectionManager.selectAll();
                // the people page's groups are drawn selected too
                if (isPeoplePage()) ((EPhotoActivity) mActivity).getSmartGroupScrollView(true).selectAll();
            }
            mSlotView.invalidate();
            return true;
        } else if (mMenuExecutor.onMenuClicked(id, new MenuExecutor.ProgressListener() {
            @Override
            public void onProgressComplete(int result) {
                // Any menu operation that reports completion ends selection and reloads the
                // albums.
                mSelectionManager.leaveSelectionMode();
                // read the albums again, keeping the set's mark of a media store change it has not read yet
                mReloader.request();
            }
        })) {
            return true;
        }
        // Ids no branch handled go to GalleryMenu, whose result is returned.
        return GalleryMenu.startScreen(mActivity, id);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before setContentPane and the layout request so the header height is counted.
        mIsActive = true;
        setContentPane(mRootPane);
        updateTitle();
        // The page's reloader runs only while the page is resumed; onPause pauses it.
        mReloader.resume();
        // a cloud's set fetches its albums from its service (the others answer at once)
        if (mMediaSet != null) mMediaSet.requestSync(this);
        if (isPeoplePage()) {
            // Creates the group view visible if it does not exist yet, then shows it and starts
            // clustering.
            SmartGroupScrollView groups = ((EPhotoActivity) mActivity).getSmartGroupScrollView(true);
            groups.showSmartGroupScrollView(this);
            groups.startClusterServiceAndRegisterBroadcast();
        } else if (isTopPage()) {
            ((EPhotoActivity) mActivity).getVirtualAlbumScrollView().layout(0);
            // The camera button belongs to the top page only.
            showCameraButton(true);
        }
        // Lays out again so the slots move below the header that is now shown.
        mRootPane.requestLayout();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared first, so sync results arriving after this no longer reload.
        mIsActive = false;
        if (isPeoplePage()) {
            // Passing false creates the view hidden if this is its first use.
            SmartGroupScrollView groups = ((EPhotoActivity) mActivity).getSmartGroupScrollView(false);
            groups.hideSmartGroupScrollView();
            groups.clearStartScanningHandlerAndUnregisterBroadcast();
        } else if (isTopPage()) {
            ((EPhotoActivity) mActivity).getVirtualAlbumScrollView().hideVirtualAlbumView();
            showCameraButton(false);
        }
        mReloader.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Emptying the renderer drops the entries, and the covers they hold, when the page goes
        // away.
        mRenderer.setEntries(new ArrayList<AlbumSetEntry>());
    }

    /** The album wall's camera button (PhotoWallFABController), when the settings have the floating buttons on. */
    private void showCameraButton(boolean show) {
        PhotoWallFABController fab = ((EPhotoActivity) mActivity).getFABController();
        // No controller exists when the layout has no floating buttons, so there is nothing to
        // show or hide.
        if (fab == null) return;
        // The click listener is set again on each show; when the buttons are disabled in settings
        // the button is hidden.
        if (show && fab.isFABEnable()) {
            fab.setAlbumWallFABClickListener(new PhotoWallFABController.OnAlbumWallFABClickListener() {
                @Override
                public void onAlbumWallFABClick() {
                    EPhotoUtils.startCameraActivity(mActivity);
                }
            });
            fab.showAlbumWallFAB(false);
        } else {
            fab.hideAlbumWallFAB(false);
        }
    }

    @Override
    public void onSyncDone(MediaSet mediaSet, int resultCode) {
        // Syncs that finish while the page is paused are ignored, but resuming the reloader runs
        // it again.
        if (mIsActive) mReloader.request();
    }

    /** Whether the albums have been read at least once. */
    public boolean isLoaded() {
        // False until the first onEntriesLoaded, even when that load returned no albums.
        return mLoaded;
    }

    public int getAlbumCount() {
        // These accessors read the renderer's entries, so they reflect the last load.
        return mRenderer.size();
    }

    public String getAlbumName(int index) {
        return mRenderer.get(index).name;
    }

    public String getAlbumPath(int index) {
        return mRenderer.get(index).path.toString();
    }

    public int getAlbumItemCount(int index) {
        return mRenderer.get(index).count;
    }

    /**
     * Reloads the set, then each sub-set, and builds one entry per non-null sub-set with its path,
     * name, total count and cover.
     */
    private ArrayList<AlbumSetEntry> loadEntries() {
        ArrayList<AlbumSetEntry> entries = new ArrayList<AlbumSetEntry>();
        try {
            mMediaSet.reload();
            int n = mMediaSet.getSubMediaSetCount();
            for (int i = 0; i < n; i++) {
                MediaSet album = mMediaSet.getSubMediaSet(i);
                // Null sub-sets are skipped, so an entry's index can differ from its sub-set's
                // index.
                if (album == null) continue;
                // Each album is reloaded so its count and cover are current before they are read.
                album.reload();
                AlbumSetEntry entry = new AlbumSetEntry();
                entry.album = album;
                entry.path = album.getPath();
                entry.name = album.getName();
                entry.count = album.getTotalMediaItemCount();
                MediaItem cover = album.getCoverMediaItem();
                entry.cover = cover;
                entries.add(entry);
            }
        } catch (RuntimeException e) {
            // A RuntimeException ends the loop, and the entries read so far are still returned.
            Log.w(TAG, "failed to read the albums of " + mMediaSet.getPath(), e);
        }
        return entries;
    }

    private void onEntriesLoaded(ArrayList<AlbumSetEntry> entries) {
        // Results that arrive after the page is destroyed are dropped.
        if (isDestroyed()) return;
        mLoaded = true;
        mSelectionManager.setSourceMediaSet(mMediaSet);
        mRenderer.setEntries(entries);
        // The slot count sets the layout; the renderer is then told which slots are on screen, so
        // it can draw them.
        mSlotView.setSlotCount(entries.size());
        mRenderer.onVisibleRangeChanged(mSlotView.getVisibleStart(), mSlotView.getVisibleEnd());
        mSlotView.invalidate();
    }
}
