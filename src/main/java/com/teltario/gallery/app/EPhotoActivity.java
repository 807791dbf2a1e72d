package com.teltario.gallery.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

import com.teltario.gallery.CMapplock.AppLockBridge;
import com.teltario.gallery.R;
import com.teltario.gallery.cloud.CloudUtils;
import com.teltario.gallery.fab.PhotoWallFABController;
import com.teltario.gallery.ui.SmartGroupAlbumScrollView;
import com.teltario.gallery.ui.SmartGroupScrollView;
import com.teltario.gallery.ui.VirtualAlbumScrollView;
import com.teltario.gallery.util.AsusThemeUtility;

/**
 * The gallery's launcher. It shows the album set, or the page that its caller names with
 * "action_target_state" and "media-path" (places, nearby devices). The drawer switches between
 * the device's photo walls; without the storage permission PermissionSettingActivity asks for it.
 */
public class EPhotoActivity extends AbstractEPhotoActivity {
    private static final String TAG = "EPhotoActivity";

    public static final String KEY_MEDIA_PATH = "media-path";
    public static final String KEY_TARGET_STATE = "action_target_state";
    /** The video editors' picker (BasicVideoEditorActivity.pickVideo): the picked items go back under KEY_PICKED. */
    public static final String ACTION_MULTI_SELECT_PICKER = "ASUS_MULTI_SELECT_PICKER";
    public static final String KEY_PICKED = "multi-select-picker";
    public static final String KEY_SELECTED_CLUSTER = "selected-cluster";

    /** The album sets of the device's pictures and of its videos. */
    public static final String IMAGE_ALBUM_SET_PATH = "/local/image";
    public static final String VIDEO_ALBUM_SET_PATH = "/local/video";
    /** Every picture and video of the device by date (data.TimelineAlbum). */
    public static final String TIMELINE_PATH = "/local/allphotos/timeline";

    private static final int REQUEST_PERMISSION = 1;
    /** The Places screens, whose drawer rows come back as results (1 a device row, 4 a cloud). */
    static final int REQUEST_PLACES = 2;

    public static boolean isKidsMode = false;

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private View mDrawerPane;
    private EPhotoDrawer mDrawer;
    private boolean mPermissionAsked;
    private boolean mDarkTheme;
    private AppLockBridge mAppLockBridge;
    private PhotoWallFABController mFABController;
    private SmartGroupScrollView mSmartGroupScrollView;
    private VirtualAlbumScrollView mVirtualAlbumScrollView;
    private SmartGroupAlbumScrollView mSmartGroupAlbumScrollView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // the settings' dark theme (AsusThemeUtility): the launcher's theme, and the pages' colours
        mDarkTheme = AsusThemeUtility.isDarkThemeEnable(this);
        setTheme(AsusThemeUtility.getInstance(this).getResourceIdByAttribute(
                AsusThemeUtility.ATTR_EPHOTO_ACTIVITY_THEME));
        setContentView(R.layout.ephoto_main);
        initDrawer();
        // the app lock item of the options menu, in AppLockLib's hands
        mAppLockBridge = new AppLockBridge(this);
        // the cloud and social services that the drawers list and the cloud albums sync through
        if (CloudUtils.isCFSAvailable(this) || CloudUtils.isSNSAvailable(this)) {
            ((EPhotoAppImpl) getApplication()).bindCloudService(true, this);
        }

        if (!PermissionSettingActivity.hasStoragePermission(this)) {
            mPermissionAsked = true;
            startActivityForResult(new Intent(this, PermissionSettingActivity.class), REQUEST_PERMISSION);
            return;
        }
        startDefaultPage();
        // The image survey's and the edit-enhance card's requests, on the launch pool, once the
        // page above has made the data layer on this thread.
        com.teltario.gallery.imagesurvey.ImageSurveyNewRequestUtils.generateNewSurveysLater(getEPhotoApplication());
        com.teltario.gallery.provider.ImageEnhanceProviderHelper.generateNewSurveysLater(getEPhotoApplication());
    }

    private void initDrawer() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerPane = findViewById(R.id.drawer_pane);
        mDrawer = new EPhotoDrawer(this);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                mDrawer.refresh();
            }
        };
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    void closeDrawer() {
        mDrawerLayout.closeDrawers();
    }

    /**
     * Opens the page of a device drawer row as the only page: 0 all photos, 256 videos, 1 albums,
     * 32 people. The events (64) and trash (512) rows have no page in this version.
     */
    void showCluster(int cluster) {
        Bundle data = new Bundle();
        Class<? extends ActivityState> page = AlbumSetPage.class;
        switch (cluster) {
            case 0:
                // all photos (the drawer's all-photos row): the timeline, grouped by date
                page = AlbumPage.class;
                data.putString(KEY_MEDIA_PATH, TIMELINE_PATH);
                break;
            case 256:
                data.putString(KEY_MEDIA_PATH, VIDEO_ALBUM_SET_PATH);
                break;
            case 32:
                data.putString(KEY_MEDIA_PATH, FilterUtils.newClusterPath("/combo/{/local/all}",
                        FilterUtils.CLUSTER_BY_PEOPLE));
                cluster = FilterUtils.CLUSTER_BY_PEOPLE;
                break;
            case 64:
            case 512:
                Log.w(TAG, "no page for the drawer's cluster " + cluster);
                return;
            default:
                data.putString(KEY_MEDIA_PATH, getDataManager().getTopSetPath());
                break;
        }
        data.putInt(KEY_SELECTED_CLUSTER, cluster);
        showPage(page, data);
    }

    /** Opens an album set (a cloud's, the home box's) as the only page. */
    void showAlbumSet(String path) {
        Bundle data = new Bundle();
        data.putString(KEY_MEDIA_PATH, path);
        showPage(AlbumSetPage.class, data);
    }

    private void showPage(Class<? extends ActivityState> page, Bundle data) {
        getGLRoot().lockRenderThread();
        try {
            StateManager sm = getStateManager();
            while (sm.getStateCount() > 1) {
                sm.finishState(sm.getTopState());
            }
            if (sm.getStateCount() == 1) {
                sm.switchState(sm.getTopState(), page, data);
            } else {
                sm.startState(page, data);
            }
        } finally {
            getGLRoot().unlockRenderThread();
        }
    }

    /**
     * The album set, or the page named by "action_target_state" for the path in "media-path"
     * (set by PlayFromActivity, MapActivity and CNPlaceActivity).
     */
    private void startDefaultPage() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        Bundle data = extras != null ? new Bundle(extras) : new Bundle();
        String target = data.getString(KEY_TARGET_STATE);
        String path = data.getString(KEY_MEDIA_PATH);
        Class<? extends ActivityState> page = AlbumSetPage.class;
        if (target != null && path != null) {
            try {
                page = Class.forName(target).asSubclass(ActivityState.class);
            } catch (ClassNotFoundException | ClassCastException e) {
                Log.w(TAG, "unknown target state " + target, e);
            }
        }
        if (page == AlbumSetPage.class && target == null) {
            data.putString(KEY_MEDIA_PATH, ACTION_MULTI_SELECT_PICKER.equals(intent.getAction())
                    ? VIDEO_ALBUM_SET_PATH : getDataManager().getTopSetPath());
        }
        getStateManager().startState(page, data);
    }

    /** The people page's groups over the page tree, made (shown or not) at the first call. */
    public SmartGroupScrollView getSmartGroupScrollView(boolean isVisible) {
        if (mSmartGroupScrollView == null) {
            mSmartGroupScrollView = new SmartGroupScrollView(this,
                    (RelativeLayout) findViewById(R.id.gallery_overlay), isVisible);
        }
        return mSmartGroupScrollView;
    }

    @Override
    public SmartGroupScrollView getSmartGroupScrollView() {
        return getSmartGroupScrollView(false);
    }

    /** The people of a smart group over the group's album, made at the first call. */
    public SmartGroupAlbumScrollView getSmartGroupAlbumScrollView() {
        if (mSmartGroupAlbumScrollView == null) {
            mSmartGroupAlbumScrollView = new SmartGroupAlbumScrollView(this,
                    (RelativeLayout) findViewById(R.id.gallery_overlay));
        }
        return mSmartGroupAlbumScrollView;
    }

    /** The row of the virtual albums over the album set, made at the first call. */
    public VirtualAlbumScrollView getVirtualAlbumScrollView() {
        if (mVirtualAlbumScrollView == null) {
            mVirtualAlbumScrollView = new VirtualAlbumScrollView(this,
                    (RelativeLayout) findViewById(R.id.gallery_overlay));
        }
        return mVirtualAlbumScrollView;
    }

    /** The people views ask it to close the activity's toast; the launcher of this version shows none. */
    public void dismissToast() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PLACES) {
            // what the Places screen's drawer chose (its back is the device row it came for)
            if (resultCode == 1 && data != null) {
                mDrawer.openDeviceRow(data.getIntExtra("drawer_position", 2));
            } else if (resultCode == 4 && data != null) {
                mDrawer.openCloud(data.getStringExtra("cloud_title"), data.getStringExtra("action_id"));
            }
            return;
        }
        if (requestCode == REQUEST_PERMISSION && mPermissionAsked) {
            mPermissionAsked = false;
            if (PermissionSettingActivity.hasStoragePermission(this)) {
                getGLRoot().lockRenderThread();
                try {
                    startDefaultPage();
                    getStateManager().resume();
                } finally {
                    getGLRoot().unlockRenderThread();
                }
            } else {
                finish();
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        // the drawer belongs to the first page; the pages above it show the up arrow
        mDrawerToggle.setDrawerIndicatorEnabled(getStateManager().getStateCount() <= 1);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // the settings screen finishes once its dark theme switch has changed the theme
        if (mDarkTheme != AsusThemeUtility.isDarkThemeEnable(this)) {
            recreate();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // the album sets' syncs (places, scenes) work in the shown activity's context
        EPhotoAppImpl.activityStarted(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EPhotoAppImpl.activityStopped(this);
    }

    @Override
    public boolean onPrepareOptionsMenu(android.view.Menu menu) {
        mAppLockBridge.updateMenu(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mAppLockBridge.release();
        mDrawer.release();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mDrawerToggle.syncState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // on the first page the home button opens the drawer, on the others it goes back
        if (getStateManager().getStateCount() <= 1 && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == R.id.action_app_lock) {
            mAppLockBridge.setMenuOptionRedPoint(false);
            mAppLockBridge.onLockThis();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(mDrawerPane)) {
            mDrawerLayout.closeDrawer(mDrawerPane);
            return;
        }
        if (getStateManager().getStateCount() == 0) {
            finish();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        mDrawerToggle.onConfigurationChanged(config);
        mAppLockBridge.onConfigurationChanged();
    }

    /** The photo wall's floating buttons, when the layout holds them. */
    public PhotoWallFABController getFABController() {
        if (mFABController == null && findViewById(R.id.fab_window_wall_menu) != null) {
            mFABController = new PhotoWallFABController(this);
        }
        return mFABController;
    }
}
