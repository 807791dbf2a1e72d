package com.teltario.gallery.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

import com.teltario.gallery.R;
import com.teltario.gallery.cloud.CloudUtils;
import com.teltario.gallery.fab.PhotoWallFABController;
import com.teltario.gallery.ui.SmartGroupAlbumScrollView;
import com.teltario.gallery.ui.SmartGroupScrollView;
import com.teltario.gallery.ui.VirtualAlbumScrollView;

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

    /**
     * Cluster of each device drawer row: 1 albums, 0 photos, 256 videos (the values
     * CNPlaceActivity and MapActivity send back as "selected-cluster").
     */
    private static final int mDeviceCluster[] = new int[] {
            1, 0, 256
    };

    private static final int REQUEST_PERMISSION = 1;

    public static boolean isKidsMode = false;

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private ListView mDrawerList;
    private boolean mPermissionAsked;
    private PhotoWallFABController mFABController;
    private SmartGroupScrollView mSmartGroupScrollView;
    private VirtualAlbumScrollView mVirtualAlbumScrollView;
    private SmartGroupAlbumScrollView mSmartGroupAlbumScrollView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ephoto_main);
        initDrawer();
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
        mDrawerList = (ListView) findViewById(R.id.drawer_device_list);
        mDrawerList.setAdapter(new ArrayAdapter<String>(this, R.layout.ephoto_drawer_list_item,
                getResources().getStringArray(R.array.ephoto_drawer_device_list)));
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mDrawerLayout.closeDrawers();
                showCluster(mDeviceCluster[position]);
            }
        });
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                R.string.drawer_open, R.string.drawer_close);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /** Opens the albums of a drawer row as the only page. */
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
            default:
                data.putString(KEY_MEDIA_PATH, getDataManager().getTopSetPath());
                break;
        }
        data.putInt(KEY_SELECTED_CLUSTER, cluster);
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
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
            mDrawerLayout.closeDrawer(mDrawerList);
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
    }

    /** The photo wall's floating buttons, when the layout holds them. */
    public PhotoWallFABController getFABController() {
        if (mFABController == null && findViewById(R.id.fab_window_wall_menu) != null) {
            mFABController = new PhotoWallFABController(this);
        }
        return mFABController;
    }
}
