/*
 * Hosts the place screen inside a navigation drawer and hands the user's choice back to the
 * calling activity through setResult codes. onCreate checks permissions, reads the caller's extras
 * and binds services. It then calls setContentView, whose override finds the drawer views, fills
 * the row lists and queues UPDATE_DEVICE_LIST so that setupListView later creates the device, home
 * cloud, shared and cloud adapters. Background tasks and service callbacks reach the drawer by
 * posting messages or Runnables to mHandler, which rebuilds rows and restores the checked row by
 * title. setUpDrawerHighlight keeps one section highlighted and records it in mDrawerWhichList and
 * mDrawerWhichItem, which go back with each result. A tap on a photo group in the attached
 * CNPlaceFragment opens EPhotoActivity with a place media path.
 */
package com.teltario.gallery.app;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v4.widget.ViewDragHelper;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.gallery.GoogleAnalytics.AsusTracker;
import com.teltario.gallery.cloud.CFS.CFSFunctionProxy;
import com.teltario.gallery.cloud.CloudDataFactory;
import com.teltario.gallery.cloud.CloudUtils;
import com.teltario.gallery.cloud.LogFunction;
import com.teltario.gallery.cloud.LoginListener;
import com.teltario.gallery.cloud.SNS.CommentDialog;
import com.teltario.gallery.cloud.SNS.SNSFunctionProxy;
import com.teltario.gallery.cloud.WaitDataCallback;
import com.teltario.gallery.cloud.WebServiceStub;
import com.teltario.gallery.common.AsyncTaskUtil;
import com.teltario.gallery.data.DataManager;
import com.teltario.gallery.data.MediaItem;
import com.teltario.gallery.data.MediaSet;
import com.teltario.gallery.data.Path;
import com.teltario.gallery.drawer.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import com.teltario.gallery.drawer.SimpleCloudDrawerAdapter;
import com.teltario.gallery.drawer.SimpleDrawerAdapter;
import com.teltario.gallery.drawer.SimpleHomeCloudDrawerAdapter;
import com.teltario.gallery.drawer.SimpleShareDrawerAdapter;
import com.teltario.gallery.face.FaceUtils;
import com.teltario.gallery.omlet.OmletAPI;
import com.teltario.gallery.omlet.OmletIdentitiesThumbnailHolder;
import com.teltario.gallery.omlet.OmletServiceBinder;
import com.teltario.gallery.photos.data.GalleryBitmapPool;
import com.teltario.gallery.place.CNfragment.CNPlaceFragment;
import com.teltario.gallery.place.CNfragment.cache.LruCacheBitmap;
import com.teltario.gallery.util.AsusThemeUtility;
import com.teltario.gallery.util.DebugLog;
import com.teltario.gallery.util.EPhotoUtils;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;

import mobisocial.osm.IOsmService;

public class CNPlaceActivity extends Activity implements CNPlaceFragment.ImageGroupClickListener {
    private static String TAG = CNPlaceActivity.class.getSimpleName();

    public static String EXTRA_FROM_CLUSTER = "from_cluster";
    /**
     * Bundle key under which mAnimated is written in onSaveInstanceState and read back in
     * onRestoreInstanceState.
     */
    public static String KEY_ANIMATED = "key_animated";

    /**
     * Six resource ids, index-aligned with the six values of mDeviceCluster; mDeviceListSelectIcon
     * below is aligned the same way.
     */
    public static  final int mDeviceListIcon[] = new int[] {
            2130837657,
            2130837699,
            2130837655,
            2130837672,
            2130837674,
            2130837772
    };

    public static  final int mDeviceListSelectIcon[] = new int[] {
            2130837658,
            2130837700,
            2130837656,
            2130837673,
            2130837675,
            2130837772
    };

    /**
     * Five-entry variants for when no event entry exists: they drop the fourth id of the six-entry
     * arrays, the same slot that mDeviceClusterNoEvent drops from mDeviceCluster.
     */
    public static  final int mDeviceListIconNoEvent[] = new int[] {
            2130837657,
            2130837699,
            2130837655,
            2130837674,
            2130837772
    };

    public static  final int mDeviceListSelectIconNoEvent[] = new int[] {
            2130837658,
            2130837700,
            2130837656,
            2130837675,
            2130837772
    };


    /**
     * Three resource ids for shared rows; the first id is the same as the first entry of
     * mDeviceListIcon, and mShareListSelectIcon is aligned with it index by index.
     */
    public static  final int mShareListIcon[] = new int[] {
            2130837657,
            2130837691,
            2130837693
    };

    public static  final int mShareListSelectIcon[] = new int[] {
            2130837658,
            2130837692,
            2130837694
    };


    /**
     * Cluster value for each device drawer row, indexed by the clicked row position. The four
     * variants cover the event entry being present or not and FaceUtils.IsSoFileExist() being true
     * or false; the device click handler in setupListView picks one by those two checks and sends
     * an analytics label by value, with 0 handled first and 32 reaching the default "Face
     * detection" branch.
     */
    private static  final int mDeviceCluster[] = new int[] {
            0, 256, 1, 64, 32, 512
    };

    private static  final int mDeviceClusterNoEvent[] = new int[] {
            0, 256, 1, 32, 512
    };

    /**
     * mDeviceClusterNoFace drops the value 32 at index 4, matching initDeviceList removing row 4
     * when the event entry exists and the face check fails; mDeviceClusterNoEventNoFace drops it
     * at index 3, matching the removal of row 3 in the other case.
     */
    private static  final int mDeviceClusterNoFace[] = new int[] {
            0, 256, 1, 64, 512
    };

    private static  final int mDeviceClusterNoEventNoFace[] = new int[] {
            0, 256, 1, 512
    };
    /**
     * Status string written into every home cloud device row while mIsHomeBoxTimeOut is true, in
     * place of the state from WebServiceStub.getHomeBoxDeviceState; it is a numeric string, the
     * same form as the ICON values.
     */
    private final static String  HOME_BOX_TIME_OUT_STATUS = String.valueOf(2130837698);

    private ActionBar mActionBar;
    private AlertDialog mPhonePermissionDialog;
    /**
     * Returns the bitmap cache created in onCreate, sized to one eighth of the memory class; it is
     * null if onCreate returned early because a permission was missing.
     */
    public LruCacheBitmap getLruCache(){
        return mLruCache;
    }
    private LruCacheBitmap mLruCache;
    // Baidu map manager for CN location
    private BMapManager mBMapManager = null;      
    /**
     * Returns the map manager created once in onCreate; it is null if onCreate returned early
     * because a permission was missing.
     */
    public BMapManager getBMapManager(){
        return mBMapManager;
    }

    /**
     * Same action bar as mActionBar, fetched again in onCreate; onCreate sets up list navigation
     * through this field, while setDisplayOptions works through mActionBar.
     */
    private ActionBar actionBar;
    private EPhotoApp mEphotoApp;
    /**
     * Labels for the four modes in spinner order, by time, by time ascending, by name and by
     * location; DropDownListenser maps positions to result codes in this same order.
     */
    private String[] mSpinnerMenuArray = null;
    private AlbumModeAdapter mSpinnerAdapter;

    /**
     * Method called on first creation of the activity.
     *
     * @param Bundle savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is resolved from a theme attribute and set before any view is inflated, so
        // every view created later takes its values from it.
        setTheme(AsusThemeUtility.getInstance(this).getResourceIdByAttribute(AsusThemeUtility.ATTR_EPHOTO_ACTIVITY_THEME));

        // Both storage and phone permissions are required. Calling finish() inside onCreate makes
        // the framework skip onStart and onResume and go straight to onDestroy, so onDestroy has
        // to cope with an activity whose receiver, services and observer were never set up.
        if(!EPhotoUtils.hasStoragePermission(this)
            || !EPhotoUtils.hasPhonePermission(this)){
            finish();
            return;
        }
        
        // Fullscreen					  
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        overridePendingTransition(2131034122, 2131034122);
	     mActionBar = getActionBar();
        // The launching intent must carry extras with a "media-path" string. A path whose text
        // contains "people" marks a people set, which changes how AlbumModeAdapter builds the
        // spinner title.
        Bundle data = getIntent().getExtras();
        Path mMediaSetPath = Path.fromString(data.getString("media-path"));
        mIsFromPeople = mMediaSetPath.toString().contains("people");
        mGetContent = data.getBoolean("get-content");
        // mClusterType defaults to 1 and is only passed on: to EPhotoActivity in
        // onImageGroupClicked and back to the caller in onBackPressed.
        mClusterType = data.getInt("selected-cluster", 1);
        
        // Initial drawer selection from the caller, defaulting to section 1, row 2;
        // setDrawerItemState re-applies this pair, and setUpDrawerHighlight overwrites it whenever
        // the highlight moves.
        mDrawerWhichList = data.getInt("drawer_list", 1);
        mDrawerWhichItem = data.getInt("drawer_position", 2);
        
        // setContentView reads both flags again when it decides which cloud sections to hide, and
        // initCloudList and onResume use them to decide which services to consult.
        isSNSAvailable = CloudUtils.isSNSAvailable(getApplicationContext());
        isCFSAvailable = CloudUtils.isCFSAvailable(getApplicationContext());
        
        // The event wall counts as present in three cases: the event cluster provider exists; the
        // event provider exists and supports events; or the "com.teltario.sitd.whatsnext" package is
        // installed without the event provider. This flag selects the device string array, icons
        // and cluster array, and it is returned with device results.
        if(EPhotoUtils.isAZSPhotoEventClusterExist(getApplicationContext())){
            ifEventWallExist = true;
        }else if(EPhotoUtils.isPhotoEventCotentPrvoiderExist(getApplicationContext()) 
                && EPhotoUtils.isWhatsNextSupportEvent(getApplicationContext())){
            ifEventWallExist = true;
        }else if(EPhotoUtils.checkPakcageExist(getApplicationContext(), "com.teltario.sitd.whatsnext")
                && !EPhotoUtils.isPhotoEventCotentPrvoiderExist(getApplicationContext())){
           ifEventWallExist = true;
        }else{
            ifEventWallExist = false;
        }
        
        // Paired with stopOsmHandler in onDestroy, which is given the same DataManager.
        OmletServiceBinder.startOsmHandler(this, getDataManager());

        // Cloud source descriptors shared by initCloudList, checkCloudAccount and onCloudClick;
        // all three skip the home box entries in it.
        mCloudData = ((EPhotoAppImpl)getApplication()).getCloudDataFactory().getCloudData();
        
        // Bind BatchService
        doBindBatchService();

        
        // Built with mHandler, so onChange is delivered on that handler's thread; it is registered
        // only later, in initSharedList, once an owned identity is found.
        mOmletObserver = new OmletObserver(mHandler);

        
        mProgressDialog = new ProgressDialog(this, 2131624050);
        
        //register NetworkReceiver
        registerReceiver(mNetworkReceiver, mNetWorkFilter);
        
        // The manager is initialised with the application object rather than the activity; both
        // listener callbacks take no action.
        if ( mBMapManager == null ){
            Log.d(TAG,"Jungle: init mBMapManager");
            mBMapManager = new BMapManager(getApplication());
            mBMapManager.init( new MKGeneralListener(){

                @Override
                public void onGetPermissionState (int iError) {
                    // authentication error
                }

                @Override
                public void onGetNetworkState (int iError) {
                    // network error
                }
            });

        }



        // The overridden setContentView below does most of the drawer setup: it finds the drawer
        // views, creates mDrawerToggle, fills the device, home cloud and cloud rows and queues
        // UPDATE_DEVICE_LIST. The rest of onCreate relies on this, because mDrawerToggle and
        // mDrawerLayout are used a few lines further down.
        setContentView(2130968594);
        
        ActivityManager am = ((ActivityManager) getSystemService(ACTIVITY_SERVICE)) ;
        int memClass = am.getMemoryClass() ;

        final int KILOBYTE = 1024 ;
        final int MEGABYTE = KILOBYTE * KILOBYTE ;
        // Cache budget in bytes is one eighth of the memory class, which is given in megabytes: a
        // memory class of 64 gives 64 * 1048576 / 8 = 8388608 bytes, about 8 MB. The product stays
        // within int range for memory classes below 2048.
        int mem = MEGABYTE * memClass / 8 ;
        
        actionBar = getActionBar();
        mLruCache = new LruCacheBitmap(mem);
        
        mEphotoApp = (EPhotoApp) getApplication();
        
        final String sortByTime = getApplicationContext().getString(2131296503);
        final String sortByTimeAsc = getApplicationContext().getString(2131296504);
        final String sortByName = getApplicationContext().getString(2131296833);
        final String sortByLocations = getApplicationContext().getString(2131296505);

        // The order matters: DropDownListenser maps positions 0 to 3 to these labels, and position
        // 3 is selected just below.
        mSpinnerMenuArray = new String[] { sortByTime, sortByTimeAsc, sortByName, sortByLocations };
        
        mSpinnerAdapter = new AlbumModeAdapter(mSpinnerMenuArray);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        actionBar.setListNavigationCallbacks(mSpinnerAdapter, new DropDownListenser());
        // Position 3 is the by-location mode that this screen shows. DropDownListenser treats
        // position 3 as no action, so this selection does not finish the activity.
        actionBar.setSelectedNavigationItem(3);
        actionBar.setBackgroundDrawable(getResources().getDrawable(
                AsusThemeUtility.getInstance(this).getResourceIdByAttribute(AsusThemeUtility.ATTR_MAIN_ACTIONBAR_BACKGROUND)));
        actionBar.setIcon(new ColorDrawable(getResources().getColor(
                android.R.color.transparent)));
        // mIsFromAllPhoto is set only in onAttachFragment. It decides whether the home icon shows
        // the drawer indicator here, and in onOptionsItemSelected whether the home button toggles
        // the drawer or acts as back.
        if (mIsFromAllPhoto) {
            mDrawerToggle.setDrawerIndicatorEnabled(true);
        } else {
            mDrawerToggle.setDrawerIndicatorEnabled(false);
        }
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setHomeAsUpIndicator(AsusThemeUtility.getInstance(this).getResourceIdByAttribute(AsusThemeUtility.ATTR_MAIN_ACTIONBAR_BACK_DRAWABLE));
        
        // Lock mode 0 is DrawerLayout.LOCK_MODE_UNLOCKED, so the drawer can be opened and closed
        // by swiping.
        mDrawerLayout.setDrawerLockMode(0);
        
    }
    
    /**
     * Selected drawer section (1 device, 2 home cloud, 3 shared, 4 cloud, as used by
     * setUpDrawerHighlight) and its row. Both are saved in onSaveInstanceState and sent with
     * results and with the EPhotoActivity launch.
     */
    private int mDrawerWhichList = 1;
    private int mDrawerWhichItem = 0;
    private CNPlaceFragment mPlaceFragment;
    private Menu mMenu;
    
    /**
     * True while the drawer is open; onPrepareOptionsMenu then hides every menu item.
     */
    private boolean mSetActionBarItemGone =false;
    
    /**
     * Chooses the device string array, the cluster array variant and which row is removed when the
     * face check fails; it is returned to the caller as "drawer_event_exist".
     */
    private boolean ifEventWallExist = true;

    @Override
    protected void onStart() {
        super.onStart();
        // activityStarted here is paired with activityStopped in onStop.
        EPhotoAppImpl.activityStarted(this);
        AsusTracker.sendView(EPhotoAppImpl.getAppContext(), "/PlaceActivity");
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is only kept, not inflated, so this activity adds no items of its own.
        mMenu = menu;
        return true;
    }

    /**
     * Overridden so the drawer is built right after the layout is inflated. Adapters are created
     * only in setupListView, reached through the UPDATE_DEVICE_LIST message queued at the end.
     * That message is handled after onCreate has returned, so until then every drawer adapter is
     * null.
     */
    @Override
    public void setContentView(int resId) {
        super.setContentView(resId);

        // The single placeholder row matters: elsewhere a shared list of size 1 means no shared
        // albums are loaded, and tapping that row opens the package named by OMLET_PACKAGE_NAME or
        // a store link for it.
        mSharedList = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> hmShard = new HashMap<String, Object>();
        hmShard.put(ICON, String.valueOf(2130837676));
        Formatter formatter = new Formatter();
        hmShard.put(TITLE, formatter.format(getString(2131296489), getString(2131296825)).toString());
        formatter.close();
        hmShard.put(STATUS, "");
        mSharedList.add(hmShard);

        AsyncTaskUtil.executeInParallel(new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // initSharedList queries a content provider, so it runs off the main thread. It
                // reports back by posting UPDATE_SHARED_LIST or UPDATE_LOCAL_SHARE_LIST to
                // mHandler.
                initSharedList();
                return null;
            }
        }, new Void[0]);

        isSNSAvailable = CloudUtils.isSNSAvailable(getApplicationContext());
        isCFSAvailable = CloudUtils.isCFSAvailable(getApplicationContext());

        mDrawerLayout = (DrawerLayout) findViewById(2131492993);
        mDrawerViewLayout = (LinearLayout) findViewById(2131492995);
        mDeviceListView = (ListView) findViewById(2131493228);
        mHomeCloudListView = (ListView) findViewById(2131493225);
        mSharedListView = (ListView) findViewById(2131493239);
        mCloudListView = (ListView) findViewById(2131493221);
        mDeviceDotView = findViewById(2131493227);
        mHomeCloudDotView = findViewById(2131493224);
        mSharedDotView = findViewById(2131493238);
        mCloudDotView = findViewById(2131493220);
        mAddCloudLayout = (LinearLayout) findViewById(2131493222);
        mHomeCloudDrawerLayout = (LinearLayout) findViewById(2131493223);
        mCloudDrawerLayout = (LinearLayout) findViewById(2131493219);

        // The home cloud section needs CFS; the cloud section is hidden only when neither CFS nor
        // SNS is available.
        if (!isCFSAvailable) {
            mHomeCloudDrawerLayout.setVisibility(View.GONE);
            if (!isSNSAvailable) {
                mCloudDrawerLayout.setVisibility(View.GONE);
            }
        }

        // Hide the shared section when Omlet is not installed
        PackageManager packageManager = getPackageManager();
        try {
            // Used only as an existence check: a NameNotFoundException hides the whole container
            // of the shared section.
            packageManager.getPackageInfo(OMLET_PACKAGE_NAME, 0);
        } catch (PackageManager.NameNotFoundException e) {
            ((LinearLayout) findViewById(2131493237)).setVisibility(View.GONE);
        }

        SharedPreferences sp = getSharedPreferences("trash_pref", MODE_PRIVATE);
        int drawer_id;
        // The red-dot drawer icon is used while the feature hint is on and "drawer_notice_pref" in
        // "trash_pref" is true or unset. Tapping the trash row in the device list writes false and
        // switches the toggle back to the plain drawer icon.
        if (EPhotoUtils.hasNewFeatureHint() && sp.getBoolean("drawer_notice_pref", true)) {
            drawer_id = AsusThemeUtility.getInstance(this).getResourceIdByAttribute(AsusThemeUtility.ATTR_MAIN_ACTIONBAR_DRAWER_REDDOT_DRAWABLE);
        } else {
            drawer_id = AsusThemeUtility.getInstance(this).getResourceIdByAttribute(AsusThemeUtility.ATTR_MAIN_ACTIONBAR_DRAWER_DRAWABLE);
        }

        // The callbacks switch the action bar between list navigation without a title (closed) and
        // standard navigation with the title string (opened). They keep mSetActionBarItemGone in
        // step and call invalidateOptionsMenu so that onPrepareOptionsMenu runs again.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, drawer_id, 2131296533, 2131296534) {
            @Override
            public void onDrawerClosed(View view) {
                CNPlaceActivity.this.mSetActionBarItemGone = false;
                getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
                setDisplayOptions(true, false);
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                setDisplayOptions(true, true);
                getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                getActionBar().setTitle(getString(2131296924));

                CNPlaceActivity.this.mSetActionBarItemGone = true;

                // Null until setupListView has run, which happens only when the queued
                // UPDATE_DEVICE_LIST message is handled.
                if(mDeviceListAdapter != null){
                    mDeviceListAdapter.checkNewTrash();
                }
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // On every slide step the drawer is moved to the front of the DrawerLayout's
                // children and a new layout is requested.
                mDrawerLayout.bringChildToFront(drawerView);
                mDrawerLayout.requestLayout();
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        mDrawerLayout.setDrawerShadow(2130837996, Gravity.START);

        // Access the drawer's edge drag size through reflection
        try {
            // Reads DrawerLayout's private mLeftDragger and the ViewDragHelper's private mEdgeSize
            // by reflection. If a field is missing or not accessible, the stack trace is printed
            // and the drawer keeps its default behaviour.
            mDragger = mDrawerLayout.getClass().getDeclaredField("mLeftDragger");
            mDragger.setAccessible(true);
            ViewDragHelper draggerObj = (ViewDragHelper) mDragger.get(mDrawerLayout);
            Field mEdgeSize = draggerObj.getClass().getDeclaredField("mEdgeSize");
            mEdgeSize.setAccessible(true);
            try {
                int edge = mEdgeSize.getInt(draggerObj);
                mEdgeSize.setInt(draggerObj, edge * 1);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        // setDisplayOptions with a single flag replaces every display option, so the up indicator
        // and home button are enabled again on the next lines.
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME);
        getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);

        // Called on the main thread, runOnUiThread runs the Runnable at once, so the three row
        // lists are filled before setContentView returns; only setupListView is deferred through
        // the message.
        runOnUiThread(new Runnable() {
            public void run() {
                initDeviceList();
                initHomeCloudList();
                initCloudList();
                mHandler.sendEmptyMessage(UPDATE_DEVICE_LIST);
            }
        });
    }
    
    /**
     * Adapter for the action bar's list navigation. The closed view shows the set title with the
     * current item count in parentheses, above the label of the selected mode; the drop-down shows
     * only the mode labels from mSpinnerMenuArray.
     */
    private class AlbumModeAdapter extends BaseAdapter {
        private String[] mList;
        private int mMediaSetCount = 0 ;

        public AlbumModeAdapter(String[] pList) {
            this.mList = pList;
        }

        /**
         * Called through updateActionBarTitle; notifyDataSetChanged redraws the closed view so
         * that the new count appears.
         */
        public void setMediaSetCount(int count) {
            mMediaSetCount = count ;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mList.length;
        }

        @Override
        public Object getItem(int position) {
            return mList[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /*
         * (non-Javadoc)
         * @see android.widget.Adapter#getView(int, android.view.View,
         * android.view.ViewGroup)
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(
                        AsusThemeUtility.getInstance(getApplicationContext()).getResourceIdByAttribute(
                        		18), parent, false);
            }

            // Extras are read again on each call; "set-title" supplies the title text.
            Bundle data = getIntent().getExtras();

            final String str;
            // For a people set, "set-title" holds a contact id. If it parses, the contact's
            // display name is used; if parsing throws, mContactID stays -1 and the raw title is
            // used. Example: set-title "42" with count 7 gives contact 42's display name followed
            // by " (7)", while set-title "abc" gives "abc (7)".
            if (mIsFromPeople) {
                String contactID = data.getString("set-title");
                long mContactID = -1;
                try {
                    mContactID = Long.parseLong(contactID);
                } catch (Exception e) {
                }
                if (mContactID != -1) {
                    str = FaceUtils.getDisplayNameByContactID(mEphotoApp.getAndroidContext(),
                            mContactID)
                            + " (" + mMediaSetCount + ")";
                } else {
                    str = data.getString("set-title") + " (" + mMediaSetCount + ")";
                }
            } else {
                str = data.getString("set-title") + " (" + mMediaSetCount + ")";
            }
            LinearLayout view = (LinearLayout) convertView;
            ((TextView) view.findViewById(2131492923)).setText(str);
            ((TextView) view.findViewById(2131492924))
                    .setText((CharSequence) getItem(position));

            return view;
        }

        /*
         * (non-Javadoc)
         * @see android.widget.SpinnerAdapter#getDropDownView(int,
         * android.view.View, android.view.ViewGroup)
         */
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(2130968576, parent,
                        false);
            }
            TextView view = (TextView) convertView;
            view.setText((CharSequence) getItem(position));
            return convertView;
        }
    }
    
    /**
     * Every position other than 3 finishes this activity with a result code for the chosen mode: 0
     * (by time) gives 21, 1 (by time ascending) gives 22 and 2 (by name) gives 20. Position 3 (by
     * location) is this screen's own mode and does nothing. overridePendingTransition(0, 0) turns
     * off the exit animation.
     */
    class DropDownListenser implements ActionBar.OnNavigationListener {
        public boolean onNavigationItemSelected(int itemPosition, long itemId) {
            switch (itemPosition) {
                case 0: {
                    setResult(21, null);
                    CNPlaceActivity.this.finish();
                    overridePendingTransition(0, 0);
                    break;
                }
                case 1: {
                    setResult(22, null);
                    CNPlaceActivity.this.finish();
                    overridePendingTransition(0, 0);
                    break;
                }
                case 2: {
                    setResult(20, null);
                    CNPlaceActivity.this.finish();
                    overridePendingTransition(0, 0);
                    break;
                }
                case 3:
                default: {
                    break;
                }
            }
            return true;
        }
    }

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private LinearLayout mDrawerViewLayout;
    private ListView mDeviceListView;
    /**
     * Rows built by initDeviceList, one map per device entry with ICON and TITLE keys; the cluster
     * arrays are indexed by the same positions.
     */
    private List<HashMap<String, Object>> mDeviceList;
    private LinearLayout mCloudDrawerLayout;
    private LinearLayout mHomeCloudDrawerLayout;

    private ListView mHomeCloudListView;
    /**
     * Cleared and refilled in place by initHomeCloudList, then handed to the adapter again through
     * swipeHomeCloudList in rescanHomeCloudList.
     */
    private volatile List<HashMap<String, String>> mHomeCloudList;

    private ListView mSharedListView;
    /**
     * The size carries meaning: one row is the placeholder or local title row, while more than one
     * row means shared album rows from the string array. UPDATE_SHARED_LIST, rescanSharedList and
     * the shared click handler all branch on size 1 versus larger.
     */
    private volatile List<HashMap<String, Object>> mSharedList;

    private ListView mCloudListView;
    /**
     * Rebuilt in place by initCloudList after its first creation, and the cloud adapter is built
     * on this same list object, so notifyDataSetChanged is enough after a rebuild.
     */
    private List<HashMap<String, String>> mCloudList;

    /**
     * One marker per drawer section; setUpDrawerHighlight makes the selected section's marker
     * visible and the other three invisible.
     */
    private View mDeviceDotView;
    private View mHomeCloudDotView;
    private View mSharedDotView;
    private View mCloudDotView;

    private CommentDialog mCommentText;
    
    /**
     * Keys of the row maps shared by all drawer lists and their adapters; refreshCheckedItemIfNeed
     * matches rows by TITLE and, where present, by ACTIONID. The literal "status" used in some
     * rows is the same key as STATUS.
     */
    private final String TITLE = "title";
    private final String ICON = "icon";
    private final String STATUS = "status";
    private final String ACCOUNT = "account";
    private final String ACTIONID = "actionid";
    private final String CLOUDNAME = "cloudname";
    
    private ArrayList<CloudDataFactory.CloudDataBase> mCloudData;
    private boolean isSNSAvailable = false;
    private boolean isCFSAvailable = false;
    
    
    /**
     * All four adapters are created in setupListView and are null before that, which is why
     * handler cases and highlight code check them.
     */
    private SimpleDrawerAdapter mDeviceListAdapter;
    private SimpleCloudDrawerAdapter mCloudListAdapter;
    private SimpleHomeCloudDrawerAdapter mHomeCloudListAdapter;
    private SimpleShareDrawerAdapter mSharedListAdapter;

    /**
     * Created while the activity object is constructed on the main thread, so messages and
     * Runnables posted here run there. onStop removes everything still queued, including delayed
     * result-and-finish Runnables and timeout tasks.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Queued once from setContentView; setupListView creates every drawer adapter.
                case UPDATE_DEVICE_LIST:
                    runOnUiThread(new Runnable(){
                        public void run() {
                            setupListView();
                        }});
                    break;
                    
                // Sent when an owned identity exists. A list that already has more than one row is
                // left as it is; otherwise the single placeholder is dropped and one row is added
                // per string-array entry. Rebinding the adapter loses the checked state, so the
                // checked title is read first and checked again afterwards under section 3.
                case UPDATE_SHARED_LIST:
                    if(mSharedList != null) {
                        if(mSharedList.size() > 1){
                            break;
                        }else{
                            mSharedList.clear();
                        }
                    }else{
                        mSharedList = new ArrayList<HashMap<String, Object>>();
                    }
                    
                    String sharedAlbumStrings[] = getResources().getStringArray(2131689474);
                    for (int i = 0; i < sharedAlbumStrings.length; i++) {
                        HashMap<String, Object> hmShard = new HashMap<String, Object>();
                        hmShard.put(ICON, "");
                        hmShard.put(TITLE, sharedAlbumStrings[i]);
                        hmShard.put(STATUS, "");
                        mSharedList.add(hmShard);
                    }

                    if (mSharedListAdapter != null) {
                        mSharedListAdapter.dataHasUpdated(mSharedList);
                        String title = getItemTitleIfNeed(mSharedListView);
                        mSharedListView.setAdapter(mSharedListAdapter);
                        AbstractEPhotoActivity.Utility.setListViewHeightBasedOnChildren(mSharedListView, getApplicationContext());
                        if(title != null){
                            refreshCheckedItemIfNeed(mSharedListView, title, null, 3);
                        }
                    }
                    break;
                // Replaces the shared list with exactly one row whose title is the string resource
                // in msg.arg1, formatted with a second string. initSharedList chooses arg1 by
                // whether the package is missing, too old or has no owned identity.
                case UPDATE_LOCAL_SHARE_LIST:
                    if(mSharedList != null) {
                        mSharedList.clear();
                    }else{
                        mSharedList = new ArrayList<HashMap<String, Object>>();
                    }
                    HashMap<String, Object> hmShard = new HashMap<String, Object>();
                    hmShard.put(ICON, String.valueOf(2130837676));
                    Formatter formatter = new Formatter();
                    hmShard.put(TITLE, formatter.format(getString(msg.arg1), getString(2131296825)).toString());

                    formatter.close();
                    hmShard.put(STATUS, "");
                    mSharedList.add(hmShard);

                    if (mSharedListAdapter != null) {
                        mSharedListAdapter.dataHasUpdated(mSharedList);
                        String title = getItemTitleIfNeed(mSharedListView);
                        mSharedListView.setAdapter(mSharedListAdapter);
                        AbstractEPhotoActivity.Utility.setListViewHeightBasedOnChildren(mSharedListView, getApplicationContext());
                        if(title != null){
                            refreshCheckedItemIfNeed(mSharedListView, title, null, 3);
                        }
                    }
                    break;
                    
                // rescanAddSource shows or hides the add-cloud row according to checkCloudAccount.
                case UPDATE_CLOUD_TAB: {
                    runOnUiThread(new Runnable(){
                        public void run() {
                            rescanAddSource();
                        }});
                    
                    break;
                }
                // Timeout for the wait in rescanSharedList. msg.obj is the waiting AsyncTask,
                // whose monitor is free while the waiter sits in wait, so notify here wakes it
                // early and mOmletFirstInitFailed ends its loop.
                case OMLET_FIRST_INIT_CHECK_TIMEOUT :{
                    mOmletFirstInitFailed = true;
                    synchronized(msg.obj) {
                        msg.obj.notify();
                    }
                    break;
                }
            }
        }
    };
    
    /**
     * Runs through mHandler. The add-cloud row appears when checkCloudAccount allows a new
     * account. Its click sends an analytics event and starts the cloud service activity at once;
     * 200 ms later it closes the drawer and checks the previously checked cloud row again, if
     * there was one.
     */
    private void rescanAddSource() {
        mHandler.post(new Runnable() {
            public void run() {

                if (checkCloudAccount()) {
                    mAddCloudLayout.setVisibility(View.VISIBLE);
                    mAddCloudLayout.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            AsusTracker.sendEvents(EPhotoAppImpl.getAppContext(), "Button Press",
                                    "Cloud", "Add cloud service", null);
                            mHandler.postDelayed(new Runnable() {
                                public void run() {
                                    if (mDrawerLayout != null) {
                                        mDrawerLayout.closeDrawers();
                                    }
                                    if (mCloudLastCheckPosition != -1) {
                                        mCloudListView.setItemChecked(mCloudLastCheckPosition,true);
                                    }
                                }
                            }, 200);
                            EPhotoUtils.launchCloudServiceActivity(CNPlaceActivity.this);
                       }
                    });
                    
                 }else 
                {
                     mAddCloudLayout.setVisibility(View.GONE);
                 }
            }
        });                
    }
        
    /**
     * Rebuilds the home cloud rows on the main thread and restarts the staleness timer.
     * isSwitchState is true only from HomeBoxUpdateListener.onUpdateDone: with exactly one device
     * it acts on the row at mHomeCloudPosition as if tapped, with no devices it shows a toast, and
     * with several devices it only refreshes. Nothing happens before setupListView has created the
     * adapter.
     */
    private void rescanHomeCloudList(final boolean isSwitchState) {
    	runOnUiThread(new Runnable(){
            public void run() {
                if (mHomeCloudListAdapter != null) {
                	String title = getItemTitleIfNeed(mHomeCloudListView);
                	// The progress display follows mIsHomeBoxGetingDevice, which is set true when
                	// a tap starts a device fetch and false when the fetch listener reports.
                	mHomeCloudListAdapter.setProgressing(mIsHomeBoxGetingDevice);
                    initHomeCloudList();
                    mHomeCloudListAdapter.swipeHomeCloudList(mHomeCloudList);
                    mHomeCloudListAdapter.notifyDataSetChanged();
                    AbstractEPhotoActivity.Utility.setListViewHeightBasedOnChildren(mHomeCloudListView, getApplicationContext());
                    Log.d(TAG, "title=" + title +", mIsHomeBoxTimeOut=" + mIsHomeBoxTimeOut);
                    // After the rebuild the earlier check is restored by title under section 2,
                    // but only while the device states are fresh.
                    if ((title != null) && (mIsHomeBoxTimeOut == false)) {
                    	refreshCheckedItemIfNeed(mHomeCloudListView, title, null, 2);
                    }
                    
                    // Each rebuild with fresh states arms TimeOutHomeBoxDeviceTask again. Removing
                    // the pending copy first keeps a single timer, so states are marked stale
                    // 60000 ms after the last fresh rebuild.
                    if (mIsHomeBoxTimeOut == false) {
                        mHandler.removeCallbacks(TimeOutHomeBoxDeviceTask);
                        mHandler.postDelayed(TimeOutHomeBoxDeviceTask, HomeBoxConnectTimeOut);
                    }
                    
                    if (isSwitchState == true) {
                    	// The device list comes from WebServiceStub, which updateHomeBoxDevices
                    	// refreshes; the row at mHomeCloudPosition supplies the state and the
                    	// device name.
                    	List<String> devices = WebServiceStub.getHomeBoxDevices();
                    	if (devices != null && devices.size() > 0) {
                    		if(devices != null && devices.size() == 1){
                                Bundle data = new Bundle();
                                HashMap<String, String> map = (HashMap<String, String>) mHomeCloudListAdapter.getItem(mHomeCloudPosition);
                                String state = map.get(STATUS);
                                String device = map.get(CLOUDNAME);
                                Log.i(TAG, "state: " + state + ", device: " + device);
                                // A device that is on becomes the selected home box. Result code 2
                                // carries section 2, the row and the home cloud type bit, and is
                                // sent 220 ms after closeDrawers has been called.
                                if(WebServiceStub.isHomeBoxDeviceOn(state)){
                                	AsusTracker.sendEvents(EPhotoAppImpl.getAppContext(), "Button Press",
                                			"Home Cloud", "Home Cloud", null);
                                	WebServiceStub.setHomeBoxDevice(getApplicationContext(), device);
                                	if(mDrawerLayout != null){
                                		mDrawerLayout.closeDrawers();
                                	}
                                	setUpDrawerHighlight(2, mHomeCloudPosition);
                                	
                                	mHandler.postDelayed(new Runnable(){
                                		public void run(){
                                			Intent intent = new Intent();
                                			Bundle data = new Bundle();
                                			data.putInt("drawer_list", 2);
                                			data.putInt("drawer_position", mHomeCloudPosition);
                                			data.putInt("homecloud_typebit", mHomeCloudDataBase.getTypeBit());
                                			intent.putExtras(data);
                                			setResult(2, intent);
                                			finish();
                                		}
                                	}, 220);

                                } else if(WebServiceStub.isHomeBoxDeviceSuspend(state)){
                                    // Suspended and off devices only produce a toast with the
                                    // device name substituted into a format string; the activity
                                    // stays open.
                                    Log.i(TAG, "isHomeBoxDeviceSuspend");
                                    String message = getApplicationContext().getString(2131296602);
                                    String suspendedMsg = String.format(message, device);                                
                                    Toast.makeText(getApplicationContext(),suspendedMsg,Toast.LENGTH_SHORT).show();
                                }else{
                                    Log.i(TAG, "isHomeBoxDeviceOff");
                                    String message = getApplicationContext().getString(2131296587);
                                    String offLineMsg = String.format(message, device);        
                                    Toast.makeText(getApplicationContext(),offLineMsg,Toast.LENGTH_SHORT).show();
                                }
                            }
                    	} else {
                    		// The update returned no device at all.
                    		String noDeviceMsg = getApplicationContext().getString(2131296618);
                            Toast.makeText(getApplicationContext(),noDeviceMsg,Toast.LENGTH_SHORT).show();
                    	}
                    }
                }
            }
        });
    }

    /**
     * Rebuilds the cloud rows from mCloudData and checks the previously checked row again by both
     * title and ACTIONID, then refreshes the add-cloud row the same way rescanAddSource does.
     */
    private void rescanCloudList() {
        runOnUiThread(new Runnable(){
            public void run() {
                if (mCloudListAdapter != null) {
                    String title = getItemTitleIfNeed(mCloudListView);
                    // ACTIONID of the checked row. For multi-account sources it holds the account
                    // user id, so two rows of the same source with the same title are told apart.
                    String account = getItemAccountIfNeed(mCloudListView);
                    initCloudList();
                    mCloudListAdapter.notifyDataSetChanged();
                    AbstractEPhotoActivity.Utility.setListViewHeightBasedOnChildren(mCloudListView, getApplicationContext());
                    if(title != null){
                        refreshCheckedItemIfNeed(mCloudListView, title, account, 4);
                    }
                }

                // Add source button
                if (checkCloudAccount()) {
                    mAddCloudLayout.setVisibility(View.VISIBLE);
                    mAddCloudLayout.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            AsusTracker.sendEvents(EPhotoAppImpl.getAppContext(), "Button Press",
                                    "Cloud", "Add cloud service", null);
                            mHandler.postDelayed(new Runnable() {
                                public void run() {
                                    mDrawerLayout.closeDrawers();
                                    if (mCloudLastCheckPosition != -1) {
                                        mCloudListView.setItemChecked(mCloudLastCheckPosition,true);
                                    }
                                }
                            }, 200);
                            EPhotoUtils.launchCloudServiceActivity(CNPlaceActivity.this);
                       }
                    });
                 }else 
                {
                     mAddCloudLayout.setVisibility(View.GONE);
                 }
            }
        });
    }

    /**
     * Decides in the background whether the shared rows need rebuilding and, if so, runs
     * initSharedList again. On first use it waits for the initial initSharedList for up to about 3
     * s: it queues OMLET_FIRST_INIT_CHECK_TIMEOUT with itself as msg.obj and then polls every 50
     * ms. Called from onResume and from OmletObserver.onChange.
     */
    private void rescanSharedList() {
        AsyncTaskUtil.executeInParallel(new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (!mOmletFirstInitDone) {
                    // wait releases this task's monitor, which lets the handler's timeout case
                    // notify on the same object. The loop ends when the initial load has finished
                    // or the timeout has marked it failed.
                    synchronized (this) {
                        mHandler.sendMessageDelayed(Message.obtain(mHandler,
                                OMLET_FIRST_INIT_CHECK_TIMEOUT, this), 3000);
                        do {
                            try {
                                this.wait(50);
                            } catch (InterruptedException e) {
                                // no-op
                            }
                        } while (!mOmletFirstInitDone && !mOmletFirstInitFailed);
                    }
                }
                // If the wait ended by timeout, mOmletFirstInitDone is still false and nothing is
                // rebuilt.
                if (mOmletFirstInitDone) {
                    if (mOmletIdentitiesThumbnailHolder == null) {
                        AsyncTaskUtil.executeInParallel(new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                mOmletIdentitiesThumbnailHolder = OmletIdentitiesThumbnailHolder
                                        .getInstance(getApplicationContext(), getDataManager());
                                return null;
                            }
                        }, new Void[0]);
                    }
                    // With a recent enough package and a bound service, the rows stay as they are
                    // when they already match the login state: logged in with shared rows, or
                    // logged out with no list or only the single placeholder. A RemoteException, a
                    // null service or a mismatch falls through to a rebuild. Example: logged in
                    // while only the placeholder row is present leads to a rebuild.
                    if (OmletServiceBinder.sOmletVersionCode >= OMLET_AVAILABLE_VERSION) {
                        final IOsmService osmService = OmletServiceBinder.getInstance();
                        if (osmService != null) {
                            try {
                                boolean isOmletLoggedIn = osmService.isLoggedIn();
                                if (isOmletLoggedIn && mSharedList != null && mSharedList.size() > 1) {
                                    return null;
                                }
                                if (!isOmletLoggedIn) {
                                    if (mSharedList == null) {
                                        return null;
                                    }
                                    if (mSharedList.size() == 1) {
                                        return null;
                                    }
                                }
                            } catch (RemoteException e) {
                                // no-op
                            }
                        }
                    } else if (OmletServiceBinder.getInstance() != null && mSharedList != null
                            && mSharedList.size() > 1) {
                        // With an older package version, an existing service and more than one row
                        // also mean no rebuild.
                        return null;
                    }
                    // Clearing the flag before running initSharedList again makes a concurrent
                    // rescanSharedList wait for this new load; initSharedList sets it true once it
                    // has posted its result.
                    mOmletFirstInitDone = false;

                    AsyncTaskUtil.executeInParallel(new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            initSharedList();
                            return null;
                        }
                    }, new Void[0]);
                }
                return null;
            }
        }, new Void[0]);
    }

    /**
     * Returns ACTIONID of the checked row, or null when nothing is checked. An
     * IndexOutOfBoundsException, raised when the list has shrunk below the checked position, also
     * yields null.
     */
    private String getItemAccountIfNeed(ListView listView){
        String account = null;
        int prePosition = listView.getCheckedItemPosition();
        if(prePosition != -1){
            try{
                account = ((HashMap<String, String>)listView.getAdapter().getItem(prePosition)).get(ACTIONID);
            }catch(IndexOutOfBoundsException e){
            }
        }
        return account;
    }

    /**
     * Same as getItemAccountIfNeed but for TITLE. Callers read it before a rebuild or setAdapter,
     * either of which can lose the checked position.
     */
    private String getItemTitleIfNeed(ListView listView) {
        String title = null;
        int prePosition = listView.getCheckedItemPosition();
        if(prePosition != -1){
            try{
                title = ((HashMap<String, String>)listView.getAdapter().getItem(prePosition)).get(TITLE);
            }catch(IndexOutOfBoundsException e){
            }
        }
        return title;
    }

    /**
     * Clears the check, then checks the first row whose TITLE equals title and whose ACTIONID is
     * absent or equal to account, and moves the drawer highlight to that row in section which. A
     * row without TITLE throws inside equals; the exception is logged and nothing stays checked.
     * Example: cloud rows (A, id1) and (A, id2) with title A and account id2 select row 1.
     */
    private void refreshCheckedItemIfNeed(ListView listView, String title, String account, int which) {
        listView.setItemChecked(-1, false);
        try {
            for (int i = 0; i < listView.getCount(); i++) {
                HashMap<String, String> hashMap = (HashMap<String, String>)listView.getAdapter().getItem(i);
                if (hashMap.get(TITLE).equals(title)) {
                    if (hashMap.get(ACTIONID) == null
                            || hashMap.get(ACTIONID).equals(account)) {
                        listView.setItemChecked(i, true);
                        setUpDrawerHighlight(which, i);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Exception when refreshing CheckedItemIfNeed: " + e.toString());
        }
    }
    
    String[] mDeviceAlbumStrings;
    /**
     * Builds one row per entry of the device string array chosen by ifEventWallExist. When
     * FaceUtils.IsSoFileExist() is false it removes row 4 (with the event entry) or row 3
     * (without), the positions of value 32 in mDeviceCluster and mDeviceClusterNoEvent, so the
     * rows that remain line up with the NoFace cluster arrays used by the click handler.
     */
    private void initDeviceList() {
    	if(ifEventWallExist){
    		mDeviceAlbumStrings = getResources().getStringArray(2131689472);
    	}else{
    		mDeviceAlbumStrings = getResources().getStringArray(2131689473);
    	}
        
        
        mDeviceList = new ArrayList<HashMap<String, Object>>();
        for (int i = 0; i < mDeviceAlbumStrings.length; i++) {
            HashMap<String, Object> hmDevice = new HashMap<String, Object>();
            hmDevice.put(ICON, "");
            hmDevice.put(TITLE, mDeviceAlbumStrings[i]);
            mDeviceList.add(hmDevice);
        }

        if(!FaceUtils.IsSoFileExist()) {
            if(ifEventWallExist){
                mDeviceList.remove(4);
            }else{
                mDeviceList.remove(3);
            }
            AbstractEPhotoActivity.Utility.setListViewHeightBasedOnChildren(mDeviceListView, getApplicationContext());
        }
    }
    
    /**
     * Runs on a background thread and does not edit the list itself; it picks which shared message
     * to post to mHandler and then sets mOmletFirstInitDone. Owned identities in the identity
     * provider lead to UPDATE_SHARED_LIST. A missing package, a version below
     * OMLET_AVAILABLE_VERSION (which also switches the title resource), a missing provider, no
     * owned identity or a failed query lead to UPDATE_LOCAL_SHARE_LIST.
     */
    private void initSharedList() {
        int title_string_id = 2131296489;
        try {
            PackageManager pm = getPackageManager();
            if (pm != null) {
                PackageInfo pInfo = pm.getPackageInfo(OMLET_PACKAGE_NAME, 0);
                if (pInfo.versionCode >= OMLET_AVAILABLE_VERSION) {
                    ContentResolver resolver = getContentResolver();
                    // The provider client is acquired only to confirm that the provider exists and
                    // is released at once; the query itself goes through the ContentResolver.
                    ContentProviderClient omletClient = resolver.acquireContentProviderClient(OmletAPI.IDENTITY_URI);
                    Cursor cursor = null;
                    if (omletClient != null) {
                        omletClient.release();
                        try {
                            cursor = resolver.query(OmletAPI.IDENTITY_URI, new String[] {
                                "Id"
                            }, "Owned = 1", null, null);
                            if (cursor != null && cursor.getCount() > 0) {
                                // The flag makes later rescans skip a second registration and
                                // bind; onDestroy unregisters the observer and unbinds the
                                // service.
                                if (!mOmletObserverRegistered) {
                                    resolver.registerContentObserver(OmletAPI.IDENTITY_OWNER_URI, false, mOmletObserver);
                                    OmletServiceBinder.bindOsmService(this);
                                    mOmletObserverRegistered = true;
                                }
                                mHandler.sendEmptyMessage(UPDATE_SHARED_LIST);
                                // The done flag is set after the message is posted, so a waiting
                                // rescanSharedList continues only once the result is queued.
                                mOmletFirstInitDone = true;
                                return;
                            }
                        } catch (Exception ignored) {
                            // no-op
                        } finally {
                            // The finally block also closes the cursor on the early return above.
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                } else {
                    title_string_id = 2131296564;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            //no-op
        }
        // arg1 carries the title resource that the handler formats into the single row.
        Message message = Message.obtain(mHandler, UPDATE_LOCAL_SHARE_LIST);
        message.arg1 = title_string_id;
        mHandler.sendMessage(message);
        mOmletFirstInitDone = true;
    }

    /**
     * synchronized, like initCloudList, so rebuilds do not interleave on the activity's monitor;
     * called from setContentView and rescanHomeCloudList. The section is hidden when
     * isAZSAvailable is true but the home cloud is not available on the device. Otherwise rows are
     * added only when isAZSAvailable is false or CFS is ready; in the remaining case the list is
     * left empty.
     */
    private synchronized void initHomeCloudList() {
    	if(mHomeCloudDataBase == null){
    		mHomeCloudDataBase = ((EPhotoAppImpl) getApplication()).getCloudDataFactory().getHomeCloudDataBase(getApplicationContext());	
    	}
 
    	if(EPhotoAppImpl.isAZSAvailable() && !mHomeCloudDataBase.availabeInDevice(getApplicationContext())){
    		mHomeCloudDrawerLayout.setVisibility(View.GONE);
    	} else {
    		mHomeCloudDrawerLayout.setVisibility(View.VISIBLE);
    		
			if(mHomeCloudList != null) {
	            mHomeCloudList.clear();
	        }
			else {
	            mHomeCloudList = new ArrayList<HashMap<String, String>>();
	        }
			
	    	String account;
	    	String actions[];
			boolean isServiceBound = false;
	    	if(isCFSAvailable) {
	    		isServiceBound = ((EPhotoAppImpl) getEPhotoApplication()).isCFSReady();
	    	}
	
	    	if(!EPhotoAppImpl.isAZSAvailable() || isServiceBound) {
				// Logged in: for each account id, one row per device, each copied from hmCloud and
				// given the device name, the account id as ACTIONID and either the device state or
				// HOME_BOX_TIME_OUT_STATUS. Example: one account id and two devices give two rows.
				// With no devices yet, a single row with its own prompt text is added for each
				// account id.
				if(LogFunction.isLogined(CloudUtils.STR_HOMEBOX, null, getApplicationContext()))	{
					Log.d(TAG, "HomeCloud Logined !!");
					    actions = mHomeCloudDataBase.getAccountUserId(getApplicationContext());
		                if(actions != null) {
                            for(int i=0 ; i<actions.length ; i++) {
                                account = WebServiceStub.getHomeBoxAccount(getApplicationContext());
                                DebugLog.d(TAG, "HomeCloud account name = " + account);
                                
                                HashMap<String, String> hmCloud = new HashMap<String, String>();
                                hmCloud.put(ICON, String.valueOf(2130837659));
                                hmCloud.put(TITLE, CloudUtils.STR_HOMEBOX);
                                hmCloud.put(CLOUDNAME, getString(2131296921));
                                
                                List<String> devices = null;
                                devices = WebServiceStub.getHomeBoxDevices();
                                if(devices != null && devices.size() != 0) {
                                    for(int k=0 ; k<devices.size() ; k++) {
                                         Log.d(TAG, "HomeCloud devices.size() = " + devices.size());
                                         // The copy constructor gives each device row its own map,
                                         // so changing TITLE or CLOUDNAME alters neither hmCloud
                                         // nor the earlier rows.
                                         HashMap<String, String> hmDevice = new HashMap<String, String>(hmCloud);
                                         hmDevice.put(TITLE, "");
                                         hmDevice.put(CLOUDNAME, devices.get(k));
                                         hmDevice.put(ACCOUNT, "");
                                         hmDevice.put(ACTIONID, actions[i]);
                                         String state = WebServiceStub.getHomeBoxDeviceState(k);
                                         
                                         // mIsHomeBoxTimeOut starts true, so rows built before the
                                         // first successful device update show the timeout status
                                         // instead of a state.
                                         if (mIsHomeBoxTimeOut) {
                                             hmDevice.put("status", HOME_BOX_TIME_OUT_STATUS);
                                         } else {
                                             hmDevice.put("status", state);
                                         }
                                         mHomeCloudList.add(hmDevice);
                                    }
                                } else {
                                    Log.d(TAG, "First launch");
                                    hmCloud.put(ICON, String.valueOf(2130837659));
                                    hmCloud.put(TITLE, "");
                                    hmCloud.put(CLOUDNAME , getString(2131296601));
                                    hmCloud.put(ACCOUNT, "");
                                    hmCloud.put(ACTIONID, "");
                                    hmCloud.put(STATUS, "");
                                    mHomeCloudList.add(hmCloud);
                                }
                            }
                        }
                        else {
                            Log.e(TAG, "HomeCloud action is null !!");
                        }
				} else {
					// Not logged in: a single prompt row with an empty TITLE and ACTIONID; tapping
					// it reaches the login branch of the home cloud click handler.
					if(mHomeCloudDataBase != null){
						Log.d(TAG, "HomeCloud not Logined !!");
					}
					HashMap<String, String> hmCloud = new HashMap<String, String>();
	                hmCloud.put(ICON, String.valueOf(2130837659));
	                hmCloud.put(TITLE, "");
	                hmCloud.put(CLOUDNAME, getString(2131296590));
	                hmCloud.put(ACCOUNT , "");
	                hmCloud.put(ACTIONID, "");
	                hmCloud.put(STATUS, "");
	                mHomeCloudList.add(hmCloud);
				}
	    	} 
    	}   	
    }
    
    /**
     * Each source other than the home box adds rows only when its service, SNS or CFS as chosen by
     * the source id, is ready and the user is logged in; a source of neither kind keeps
     * isServiceBound false and is skipped. Each account id gives one row if it is syncable.
     */
    private synchronized void initCloudList() {
        if (mCloudList != null) {
            mCloudList.clear();
        } else {
            mCloudList = new ArrayList<HashMap<String, String>>();
        }
        
        String account;
        String actions[];
        boolean isSyncable;
        for(CloudDataFactory.CloudDataBase cd : mCloudData) {
            boolean isServiceBound = false;
            if(cd.isHomeBoxCloud()){
                continue;
            }else if(SNSFunctionProxy.isSNSSource(cd.getSourceInt())){
                if(isSNSAvailable){
                    isServiceBound = ((EPhotoAppImpl) getEPhotoApplication()).isSNSReady();
                }
            }else if(CFSFunctionProxy.isCFSSource(cd.getSourceInt())){
                if(isCFSAvailable){
                    isServiceBound = ((EPhotoAppImpl) getEPhotoApplication()).isCFSReady();
                }
            }
    
            if(isServiceBound){
                if(LogFunction.isLogined(cd.getSourceString(), null, getApplicationContext())){
                    Log.d(TAG, "Drawer : " + cd.getSourceString() + "Logined !!");
                    actions = cd.getAccountUserId(getApplicationContext());
                    
                    if (actions != null) {
                            for(int i=0 ; i<actions.length ; i++){
                                account = WebServiceStub.getAccountNameByUserId(
                                        cd.getSourceInt(), actions[i], getApplicationContext());

                                if (cd.supportMultiAccount()) {
                                    DebugLog.d(TAG, "Account name = " + account);
                                    DebugLog.d(TAG, "actions = " + actions[i]);
                                } else {
                                    // Later ids of a single-account source are skipped, so such a
                                    // source yields at most one row.
                                    if(i>=1){
                                        Log.d(TAG, "not support multi-account");
                                        continue;
                                    }
                                }
                                isSyncable = LogFunction.isSyncable(cd.getSourceString(), 
                                        getApplicationContext(), account);
                                if(isSyncable) {
                                    HashMap<String, String> hmCloud = new HashMap<String, String>();
                                    hmCloud.put(ICON, String.valueOf(cd.getDrawerIconId()));
                                    hmCloud.put(TITLE, cd.getSourceString());
                                    hmCloud.put(CLOUDNAME, getString(cd.getStringResId()));
                                    if (cd.supportMultiAccount()) {
                                        // With more than one account, the row shows the part of
                                        // the account name before the first '@' in parentheses,
                                        // and ACTIONID keeps the id so that rows of one source can
                                        // be told apart; the account name must contain '@' here.
                                        if (actions.length > 1) {
                                            String mAccount = account.substring(0, account.indexOf("@"));
                                            hmCloud.put(ACCOUNT, " (" + mAccount + ")");
                                            hmCloud.put(ACTIONID, actions[i]);
                                        } else {
                                            hmCloud.put(ACCOUNT, "");
                                            hmCloud.put(ACTIONID, actions[i]);
                                        }
                                    } else {
                                        hmCloud.put(ACCOUNT, "");
                                        hmCloud.put(ACTIONID, "");
                                    }
                                        // The status value comes from the source descriptor.
                                        hmCloud.put("status", cd.getStatusId());
                                        mCloudList.add(hmCloud);
                                }
                            }
                    }
                }
            }
        }
    }
    
    /**
     * At most one dialog is shown at a time: a new one is built only when none exists or the
     * previous one is no longer showing. The message resource gets the app name as its format
     * argument, the positive button opens this app's settings page, and setCancelable(false) keeps
     * back presses and outside taps from dismissing it.
     */
    public void showContactsPermissionDialog(int msgId) {
        if(mPhonePermissionDialog == null 
                || !mPhonePermissionDialog.isShowing()){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(2131296680));
            String app_name = getResources().getString(2131296924);
            builder.setMessage(getString(msgId, app_name));
            builder.setCancelable(false);
            builder.setPositiveButton(2131296677, 
                    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    callSettingPage();
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(2131296636, 
                    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            mPhonePermissionDialog = builder.create();
            mPhonePermissionDialog.show();
        }    
    }
    
    /**
     * Opens the system application details screen for this package through a "package:" URI.
     */
    private void callSettingPage() {
        String packageName = getPackageName();
        Uri packageURI = Uri.parse("package:" + packageName);
         Intent intent = new Intent(
                 Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
         startActivity(intent);
    }
    
    /**
     * Creates and wires all four drawer adapters; runs from the UPDATE_DEVICE_LIST message. It
     * also registers the SNS and CFS service callbacks that rebuild the cloud lists when service
     * data arrives, and ends by applying the stored highlight again with setDrawerItemState.
     */
    private void setupListView() {
    	// Each key in a row map is bound to the view id at the same index of the paired array, for
    	// example CLOUDNAME to the second id of to_cloud or to_homecloud.
    	String from[] = { ICON, TITLE };
		int to[] = { 2131493240, 2131493241 };

		String from_cloud[] = { ICON, CLOUDNAME, ACCOUNT, STATUS };
		int to_cloud[] = { 2131493209, 2131493211, 2131493212, 2131493210 };
		int to_homecloud[] = { 2131493213, 2131493215, 2131493216, 2131493218 };

        mDeviceListAdapter = new SimpleDrawerAdapter(this, mDeviceList,
                EPhotoUtils.isVZWSku() ? 2130968665 : 2130968664, from, to);     
        mDeviceListAdapter.setEventVisible(ifEventWallExist);
        mDeviceListView.setAdapter(mDeviceListAdapter);

        // Marks the device section as checked so that the next highlight move clears it.
        mDeviceLastCheckPosition = 0;
        
        mDeviceListAdapter.notifyDataSetChanged();
        AbstractEPhotoActivity.Utility.setListViewHeightBasedOnChildren(mDeviceListView, getApplicationContext());
        mDeviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view,
                    final int position, long id) {
                
                // The cluster value only picks an analytics label; it is looked up in the array
                // that matches the current event and face state, so positions agree with
                // initDeviceList. Trash (512) also clears the new-trash flag and, if
                // "drawer_notice_pref" is still true, writes false and switches the toggle back to
                // the plain drawer icon.
                if (ifEventWallExist) {
                    if (FaceUtils.IsSoFileExist()) {
                        if (mDeviceCluster[position] == 0) {
                            AsusTracker.sendEvents(EPhotoAppImpl.getAppContext(), "Button Press",
                                    "Device Photos", "All Photos", null);
                        } else {
                          switch (mDeviceCluster[position]) {
                              case 1:
                                  AsusTracker.sendEvents(EPhotoAppImpl.getAppContext(), "Button Press",
                                      "Device Photos", "Albums", null);
                                  break;
                              case 256:
                                  AsusTracker.sendEvents(EPhotoAppImpl.getAppContext(), "Button Press",
                                      "Device Photos", "All Videos", null);
                                  break;
                              case 64:
                                  AsusTracker.sendEvents(EPhotoAppImpl.getAppContext(), "Button Press",
                                      "Device Photos", "Events Wall", null);
                                  break;
                              case 512: {
                                  AsusTracker.sendEvents(EPhotoAppImpl.getAppContext(), "Button Press",
                                          "Device Photos", "Trash", null);
                                  mDeviceListAdapter
                                          .setHaveNewTrashPref(false);
                                  SharedPreferences sp = getSharedPreferences(
                                          "trash_pref", MODE_PRIVATE);
                                  if (sp.getBoolean("drawer_notice_pref", true)) {
                                      sp.edit().putBoolean("drawer_notice_pref", false)
                                              .commit();
                                      mDrawerToggle.setToggleIcon(AsusThemeUtility.getInstance(
                                              getApplicationContext())
                                              .getResourceIdByAttribute(AsusThemeUtility.ATTR_MAIN_ACTIONBAR_DRAWER_DRAWABLE));
                                  }
                                  break;
                              }
                              default:
                                  AsusTracker.sendEvents(EPhotoAppImpl.getAppContext(), "Button Press",
                                          "Device Photos", "Face detection", null);
                          }
                        }      
                      } else {
                        if(mDeviceClusterNoFace[position] == 0) {
                            AsusTracker.sendEvents(EPhotoAppImpl.getAppContext(), "Button Press",
                                    "Device Photos", "All Photos", null);
                        } else {
                          switch(mDeviceClusterNoFace[position]) {
                            case 1:
                                  AsusTracker.sendEvents(EPhotoAppImpl.getAppContext(), "Button Press",
                                      "Device Photos", "Albums", null);
                                  break;
                            case 256:
                                  AsusTracker.sendEvents(EPhotoAppImpl.getAppContext(), "Button Press",
                                  "Device Photos", "All Videos", null);
                                  break;
                            case 64:
                                  AsusTracker.sendEvents(EPhotoAppImpl.getAppContext(), "Button Press",
                                      "Device Photos", "Events Wall", null);
                                  break;
                            case 512: {
                                  AsusTracker.sendEvents(EPhotoAppImpl.getAppContext(), "Button Press",
                                          "Device Photos", "Trash", null);
                                  mDeviceListAdapter.setHaveNewTrashPref(false);
                                  SharedPreferences sp = getSharedPreferences("trash_pref",MODE_PRIVATE);
                                  if (sp.getBoolean("drawer_notice_pref", true)) {
                                      sp.edit().putBoolean("drawer_notice_pref", false).commit();
                                      mDrawerToggle.setToggleIcon(AsusThemeUtility.getInstance(getApplicationContext()).getResourceIdByAttribute(AsusThemeUtility.ATTR_MAIN_ACTIONBAR_DRAWER_DRAWABLE));
                                  }
                                  break;
                            }
                            default:
                                  AsusTracker.sendEvents(EPhotoAppImpl.getAppContext(), "Button Press",
                                      "Device Photos", "Face detection", null);
                          }
                        }
                      }
                } else {
                  if(FaceUtils.IsSoFileExist()) {
                      if (mDeviceClusterNoEvent[position] == 0) {
                          AsusTracker.sendEvents(EPhotoAppImpl.getAppContext(), "Button Press",
                              "Device Photos", "All Photos", null);
                      } else {
                          switch (mDeviceClusterNoEvent[position]) {
                              case 1:
                                  AsusTracker.sendEvents(EPhotoAppImpl.getAppContext(), "Button Press",
                                      "Device Photos", "Albums", null);
                                  break;
                              case 256:
                                  AsusTracker.sendEvents(EPhotoAppImpl.getAppContext(), "Button Press",
                                  "Device Photos", "All Videos", null);
                                  break;
                              case 64:
                                  AsusTracker.sendEvents(EPhotoAppImpl.getAppContext(), "Button Press",
                                      "Device Photos", "Events Wall", null);
                                  break;
                              case 512: {
                                  AsusTracker.sendEvents(EPhotoAppImpl.getAppContext(), "Button Press",
                                          "Device Photos", "Trash", null);
                                  mDeviceListAdapter
                                          .setHaveNewTrashPref(false);
                                  SharedPreferences sp = getSharedPreferences(
                                          "trash_pref", MODE_PRIVATE);
                                  if (sp.getBoolean("drawer_notice_pref", true)) {
                                      sp.edit().putBoolean("drawer_notice_pref", false)
                                              .commit();
                                      mDrawerToggle.setToggleIcon(AsusThemeUtility.getInstance(
                                              getApplicationContext())
                                              .getResourceIdByAttribute(AsusThemeUtility.ATTR_MAIN_ACTIONBAR_DRAWER_DRAWABLE));
                                  }
                                  break;
                              }
                              default:
                                  AsusTracker.sendEvents(EPhotoAppImpl.getAppContext(), "Button Press",
                                      "Device Photos", "Face detection", null);
                          }
                      } 
                  } else {
                      if(mDeviceClusterNoEventNoFace[position] == 0) {
                          AsusTracker.sendEvents(EPhotoAppImpl.getAppContext(), "Button Press",
                                  "Device Photos", "All Photos", null);
                      } else {
                          switch (mDeviceClusterNoEventNoFace[position]) {
                              case 1:
                                  AsusTracker.sendEvents(EPhotoAppImpl.getAppContext(), "Button Press",
                                              "Device Photos", "Albums", null);
                                  break;
                              case 256:
                                  AsusTracker.sendEvents(EPhotoAppImpl.getAppContext(), "Button Press",
                                              "Device Photos", "All Videos", null);
                                  break;
                              case 64:
                                  AsusTracker.sendEvents(EPhotoAppImpl.getAppContext(), "Button Press",
                                              "Device Photos", "Events Wall", null);
                                  break;
                              case 512: {
                                  AsusTracker.sendEvents(EPhotoAppImpl.getAppContext(), "Button Press",
                                              "Device Photos", "Trash", null);
                                  mDeviceListAdapter
                                              .setHaveNewTrashPref(false);
                                  SharedPreferences sp = getSharedPreferences(
                                              "trash_pref", MODE_PRIVATE);
                                  if (sp.getBoolean("drawer_notice_pref", true)) {
                                      sp.edit().putBoolean("drawer_notice_pref",false)
                                                  .commit();
                                      mDrawerToggle.setToggleIcon(AsusThemeUtility.getInstance(
                                                  getApplicationContext())
                                                  .getResourceIdByAttribute(AsusThemeUtility.ATTR_MAIN_ACTIONBAR_DRAWER_DRAWABLE));
                                  }
                                  break;
                              }
                              default:
                                  AsusTracker.sendEvents(EPhotoAppImpl.getAppContext(), "Button Press",
                                              "Device Photos", "Face detection", null);
                          }
                      }
                  }
                }                                         
                 // Result code 1 carries section 1, the row position and ifEventWallExist. It is
                 // posted 220 ms after closeDrawers is called, and onStop drops it if the activity
                 // stops first.
                 setUpDrawerHighlight(1, position);
                 mDrawerLayout.closeDrawers();
                 mHandler.postDelayed(new Runnable(){
                    public void run(){
                        Intent intent = new Intent();
                        Bundle data = new Bundle();
                        data.putInt("drawer_list", 1);
                        data.putInt("drawer_position", position);
                        data.putBoolean("drawer_event_exist", ifEventWallExist);
                        intent.putExtras(data);
                        setResult(1, intent);
                        finish();
                }}, 220);
            }
        });

        // Cloud services
        mCloudListAdapter = new SimpleCloudDrawerAdapter(this, mCloudList,
                2130968656, from_cloud, to_cloud);

        // Handles every binding itself and returns true, so SimpleAdapter's default binding is
        // skipped. A String goes to a TextView as text, or hides the view when empty; any other
        // target with a String value is cast to ImageView and the string is parsed as a resource
        // id, so such values must be numeric strings or empty. Values that are not Strings are
        // left unbound.
        mCloudListAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            public boolean setViewValue(View view, Object data,
                    String textRepresentation) {

                if ((view instanceof TextView) & (data instanceof String)) {
                    TextView tv = (TextView) view;
                    if (!((String) data).equals("")) {
                        tv.setText((String) data);
                        tv.setVisibility(View.VISIBLE);
                    } else {
                        tv.setVisibility(View.GONE);
                    }
                }

                else if (data instanceof String) {
                    ImageView iv = (ImageView) view;
                    if (!((String) data).equals("")) {
                        iv.setImageResource(Integer.valueOf((String) data));
                        iv.setVisibility(View.VISIBLE);
                    } else {
                        iv.setVisibility(View.GONE);
                    }
                }
                return true;
            }
        });
        mCloudListView.setAdapter(mCloudListAdapter);
        AbstractEPhotoActivity.Utility.setListViewHeightBasedOnChildren(mCloudListView, getApplicationContext());
        mCloudListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view,
                    final int position, long id) {
                // Tapping the cloud row that is already selected only closes the drawer.
                if(mCloudLastCheckPosition == position){
                    mDrawerLayout.closeDrawers();
                    return;
                }
                final String titleString = mCloudList.get(position).get(TITLE);
                if(titleString != null){
                    AsusTracker.sendEvents(EPhotoAppImpl.getAppContext(), "Button Press", 
                            "Cloud", titleString, null);
                }
                ((EPhotoAppImpl)getApplication()).bindCloudService(true, CNPlaceActivity.this);
                // The source is looked up from the row title. For SNS and CFS sources the result
                // waits until the service reports data; the callback then highlights the row and,
                // 220 ms later, returns code 4 with the title, ACTIONID and ACCOUNT. Other sources
                // return the same result after the same delay without waiting.
                if(SNSFunctionProxy.isSNSSource(CloudUtils.getSourceByTitle(titleString))){
                    ((EPhotoAppImpl)getApplication())
                            .setSNSServiceCallback(new WaitDataCallback(false){
                        @Override
                        public void onDataGot(){
                            onCloudClick(titleString, position);
                            // send intent ;
                            mHandler.postDelayed(new Runnable(){
                                public void run(){
                                    Intent intent = new Intent();
                                    Bundle data = new Bundle();
                                    data.putInt("drawer_list", 4);
                                    data.putInt("drawer_position", position);
                                    data.putString("cloud_title", titleString);
                                    data.putString("action_id", mCloudList.get(position).get(ACTIONID));
                                    data.putString("account", mCloudList.get(position).get(ACCOUNT));
                                    intent.putExtras(data);
                                    setResult(4, intent);
                                    finish();                            
                            }}, 220);
                            }
                        });
                }else if(CFSFunctionProxy.isCFSSource(CloudUtils.getSourceByTitle(titleString))){
                    ((EPhotoAppImpl)getApplication())
                            .setCFSServiceCallback(new WaitDataCallback(false){
                        @Override
                        public void onDataGot(){
                            onCloudClick(titleString, position);
                            // send intent ;
                            mHandler.postDelayed(new Runnable(){
                                public void run(){
                                    Intent intent = new Intent();
                                    Bundle data = new Bundle();
                                    data.putInt("drawer_list", 4);
                                    data.putInt("drawer_position", position);
                                    data.putString("cloud_title", titleString);
                                    data.putString("action_id", mCloudList.get(position).get(ACTIONID));
                                    data.putString("account", mCloudList.get(position).get(ACCOUNT));
                                    intent.putExtras(data);
                                    setResult(4, intent);
                                    finish();                            
                                }
                            }, 220);
                        }
                    });
            
                }else{
                    // send intent ;
                    mHandler.postDelayed(new Runnable(){
                        public void run(){
                            Intent intent = new Intent();
                            Bundle data = new Bundle();
                            data.putInt("drawer_list", 4);
                            data.putInt("drawer_position", position);
                            data.putString("cloud_title", titleString);
                            data.putString("action_id", mCloudList.get(position).get(ACTIONID));
                            data.putString("account", mCloudList.get(position).get(ACCOUNT));
                            intent.putExtras(data);
                            setResult(4, intent);
                            finish();                            
                        }
                    }, 220);
                }
            }
        });
        
        // The home cloud adapter is created only when the section can be shown, that is when
        // isAZSAvailable is false or the home cloud is available on the device; otherwise
        // mHomeCloudListAdapter stays null.
        if(mHomeCloudDataBase == null){
            mHomeCloudDataBase = ((EPhotoAppImpl) getApplication()).getCloudDataFactory().getHomeCloudDataBase(getApplicationContext());   
        }
 
        if(!EPhotoAppImpl.isAZSAvailable() || mHomeCloudDataBase.availabeInDevice(getApplicationContext())){
            
            mHomeCloudListAdapter = new SimpleHomeCloudDrawerAdapter(this, mHomeCloudList,
                    2130968657, from_cloud, to_homecloud);
            mHomeCloudListAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
                public boolean setViewValue(View view, Object data,
                        String textRepresentation) {
    
                    if ((view instanceof TextView) & (data instanceof String)) {
                        TextView tv = (TextView) view;
                        if (!((String) data).equals("")) {
                            
                            tv.setText((String) data);
                            tv.setVisibility(View.VISIBLE);
                        } else {
                            tv.setVisibility(View.GONE);
                        }
                    }
    
                    else if (data instanceof String) {
                        ImageView iv = (ImageView) view;
                        if (!((String) data).equals("")) {
                            iv.setImageResource(Integer.valueOf((String) data));
                            iv.setVisibility(View.VISIBLE);
                        } else {
                            
                            iv.setVisibility(View.GONE);
                        }
                    }
                    return true;
                }
            });
            
            mHomeCloudListView.setAdapter(mHomeCloudListAdapter);
            AbstractEPhotoActivity.Utility.setListViewHeightBasedOnChildren(mHomeCloudListView, getApplicationContext());
            mHomeCloudListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view,
                        final int position, long id) {
                    
                    // mHomeCloudPosition is the row that a later rescanHomeCloudList(true) acts on
                    // after a device update.
                    mHomeCloudPosition = position;
                    mHomeCloudLastCheckPosition = position;
                    mHomeCloudListView.setItemChecked(position, true);
                    mHomeCloudListAdapter.setItemSelected(position);
                    mHomeCloudListAdapter.notifyDataSetChanged();
                    ((EPhotoAppImpl)getApplication()).bindCloudService(true, CNPlaceActivity.this);
                    
                    ((EPhotoAppImpl)getApplication())
                    .setCFSServiceCallback(new WaitDataCallback(false){
                        @Override
                        public void onDataGot(){
            
                            // Runs once the CFS service reports data. Logged in with devices:
                            // stale states trigger a fresh fetch instead of acting on them, and
                            // otherwise the row's state decides. Logged in without devices: a
                            // fetch is started. Not logged in: contacts permission is checked,
                            // then login starts 500 ms later, and a successful login rebuilds the
                            // rows.
                            if(LogFunction.isLogined(CloudUtils.STR_HOMEBOX, null, getApplicationContext())){
                            	List<String> devices = WebServiceStub.getHomeBoxDevices();
                            	if(devices != null && devices.size() != 0){
                            		if (mIsHomeBoxTimeOut) {
                            			String HomeCloud = getApplicationContext().getString(2131296591);
    		                    		String message = getApplicationContext().getString(2131296595);
    		                            String checkMsg = String.format(message, HomeCloud);                            
    		                            Toast.makeText(getApplicationContext(),checkMsg,Toast.LENGTH_SHORT).show();
    		                            // HomeBoxUpdateListener reports completion, failure or its
    		                            // own 60-second timeout; on completion
    		                            // rescanHomeCloudList(true) can switch to a single device
    		                            // automatically. setDrawerItemState moves the highlight
    		                            // back to the stored selection, because this tap has not
    		                            // selected anything yet.
    		                            mIsHomeBoxGetingDevice = true;
    		                            mHomeCloudListAdapter.setProgressing(mIsHomeBoxGetingDevice);
    		                            mHomeCloudListAdapter.notifyDataSetChanged();
   		                             	WebServiceStub.updateHomeBoxDevices(getApplicationContext(), new HomeBoxUpdateListener());
                                		setDrawerItemState();
                                        if(mDrawerLayout != null){
                                            mDrawerLayout.closeDrawers();
                                        }
                                        Log.d(TAG, "HomeBoxTimeOut return");
                            		} else {
                            			HashMap<String, String> map = (HashMap<String, String>) mHomeCloudListAdapter.getItem(position);
                                    	String state = map.get(STATUS);
		                                String device = map.get(CLOUDNAME);
		                                // A device that is on becomes the active home box, and the
		                                // activity returns code 2 with section 2, the row and the
		                                // home cloud type bit.
		                                if(WebServiceStub.isHomeBoxDeviceOn(state)){
		                                	AsusTracker.sendEvents(EPhotoAppImpl.getAppContext(), "Button Press",
		                                			"Home Cloud", "Home Cloud", null);
		                                	Log.i(TAG, "isHomeBoxDeviceOn");
		                                    WebServiceStub.setHomeBoxDevice(getApplicationContext(), device);
		                                    if(mDrawerLayout != null){
		                                        mDrawerLayout.closeDrawers();
		                                    }
		                                    setUpDrawerHighlight(2, position);
		                                    mHandler.postDelayed(new Runnable(){
		                                        public void run(){
		                                            Intent intent = new Intent();
		                                            Bundle data = new Bundle();
		                                            data.putInt("drawer_list", 2);
		                                            data.putInt("drawer_position", position);
		                                            data.putInt("homecloud_typebit", mHomeCloudDataBase.getTypeBit());
		                                            intent.putExtras(data);
		                                            setResult(2, intent);
		                                            finish();
		                                        }
		                                        }, 220);
		                                } else if(WebServiceStub.isHomeBoxDeviceSuspend(state)){
		                                	// A suspended device is selected and startSyncAllImage
		                                	// is called with argument 6 and a
		                                	// HomeBoxWakeUpListener, which toasts success or
		                                	// failure later; the activity stays open and the
		                                	// earlier highlight is restored.
		                                	Log.i(TAG, "isHomeBoxDeviceSuspend");
		                                    String message = getApplicationContext().getString(2131296588);
		                                    String wakeupMsg = String.format(message, device);                                
		                                    Toast.makeText(getApplicationContext(),wakeupMsg,Toast.LENGTH_SHORT).show();
		                                    HomeBoxWakeUpListener hbWakeUpListener = new HomeBoxWakeUpListener(device);
		                                    WebServiceStub.setHomeBoxDevice(getApplicationContext(), device);
		                                    WebServiceStub.startSyncAllImage(6, getApplicationContext(),hbWakeUpListener);
		                                    setDrawerItemState();
		                                    if(mDrawerLayout != null){
		                                        mDrawerLayout.closeDrawers();                                    
		                                    }
		                                }else{
		                                	Log.i(TAG, "isHomeBoxDeviceOff");
		                                    String message = getApplicationContext().getString(2131296587);
		                                    String offLineMsg = String.format(message, device);                                
		                                    Toast.makeText(getApplicationContext(),offLineMsg,Toast.LENGTH_SHORT).show();
		                                    setDrawerItemState();
		                                    if(mDrawerLayout != null){
		                                        mDrawerLayout.closeDrawers();                                    
		                                    }
		                                }
                            		}
                            		
                            	} else {
                            		Log.i(TAG, "Get device list");
                            		String HomeCloud = getApplicationContext().getString(2131296591);
		                    		String message = getApplicationContext().getString(2131296595);
		                            String checkMsg = String.format(message, HomeCloud);                            
		                            Toast.makeText(getApplicationContext(),checkMsg,Toast.LENGTH_SHORT).show();
		                            
		                            WebServiceStub.updateHomeBoxDevices(getApplicationContext(), new HomeBoxUpdateListener());
                            		setDrawerItemState();
                                    if(mDrawerLayout != null){
                                        mDrawerLayout.closeDrawers();
                                    }
                            	}
                            } else {
                            	
                            	// Without contacts permission the dialog is shown, the highlight
                            	// restored and login is not started.
                            	if(!EPhotoUtils.hasContactsPermission(CNPlaceActivity.this)) {
                                    showContactsPermissionDialog(2131296685);
                                    setDrawerItemState();
                                    if(mDrawerLayout != null){
                                        mDrawerLayout.closeDrawers();                                    
                                    }
                                    return;
                                }
                              
                            	AsusTracker.sendEvents(EPhotoAppImpl.getAppContext(), "Button Press",
                            			"Home Cloud", "Add home cloud service", null);
                            	// The tapped prompt row is unchecked so that no home cloud row
                            	// stays highlighted during login.
                            	mHomeCloudListView.setItemChecked(-1, true);
                            	mHomeCloudListAdapter.setItemSelected(-1);
                            	mHandler.postDelayed(new Runnable(){
                                    public void run(){
                                        LoginListener loginListener = new LoginListener(6) {
                                            public void onLogin(){
                                                Log.d(TAG, "HomeBox login !!!!");
                                                rescanHomeCloudList(false);
                                            }
                                        }; 
                                        LogFunction.login(CloudUtils.STR_HOMEBOX, CNPlaceActivity.this, null, loginListener); 
                                    }}, 500);
                            	setDrawerItemState();
                                if(mDrawerLayout != null){
                                    mDrawerLayout.closeDrawers();                                    
                                }
                            }
                        }
                    });
                }
            });
        }

        // Shared list
        mSharedListAdapter = new SimpleShareDrawerAdapter(this, mSharedList,
                EPhotoUtils.isVZWSku() ? 2130968665 : 2130968664,
                        from, to);

        mSharedListView.setAdapter(mSharedListAdapter);
        AbstractEPhotoActivity.Utility.setListViewHeightBasedOnChildren(mSharedListView, getApplicationContext());
        mSharedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                    final int position, long id) {
                // On first tap the thumbnail holder is created off the main thread, unless
                // rescanSharedList has already created it.
                if (mOmletIdentitiesThumbnailHolder == null) {
                    AsyncTaskUtil.executeInParallel(new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            mOmletIdentitiesThumbnailHolder = OmletIdentitiesThumbnailHolder
                                    .getInstance(getApplicationContext(), getDataManager());
                            return null;
                        }
                    }, new Void[0]);
                }

                mSharedListView.setItemChecked(position, true);
                mSharedListAdapter.setItemSelected(position);
                mSharedListAdapter.notifyDataSetChanged();

                if (mDrawerLayout != null) {
                    mDrawerLayout.closeDrawers();
                }

                // A single row means no shared albums are loaded. The tap opens the package named
                // by OMLET_PACKAGE_NAME if it is installed, enabled and at least
                // OMLET_AVAILABLE_VERSION; otherwise it tries a store link for that package and
                // then a web page, chosen by CloudUtils.isCNSku() or isCTA(). If no activity
                // handles either link, nothing happens.
                if (mSharedList.size() == 1) {
                    AsusTracker.sendEvents(EPhotoAppImpl.getAppContext(), "Button Press",
                            "Shared photos", "Login OMlet", null);
                    mSharedListView.setItemChecked(-1, true);
                    mSharedListAdapter.setItemSelected(-1);

                    PackageManager pm = getPackageManager();
                    PackageInfo pInfo = null;
                    try {
                        pInfo = pm.getPackageInfo(OMLET_PACKAGE_NAME, 0);
                    } catch (PackageManager.NameNotFoundException e) { // no-op
                    }
                    if (pInfo != null && pInfo.versionCode >= OMLET_AVAILABLE_VERSION) {
                        // 128 is the value of PackageManager.GET_META_DATA; the loop checks only
                        // the package name and whether it is enabled.
                        List<ApplicationInfo> packages = pm.getInstalledApplications(128);
                        for (ApplicationInfo packageInfo : packages) {
                            if (OMLET_PACKAGE_NAME.equalsIgnoreCase(packageInfo.packageName)
                                    && packageInfo.enabled) {
                                startActivity(pm.getLaunchIntentForPackage(OMLET_PACKAGE_NAME));
                                return;
                            }
                        }
                    }
                    try {
                        if (CloudUtils.isCNSku() || CloudUtils.isCTA()) {
                            // CN, CTA
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                    .parse("wdj://detail/app/" + OMLET_PACKAGE_NAME)).addFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK));
                        } else {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                    .parse("market://details?id=" + OMLET_PACKAGE_NAME))
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }
                    } catch (ActivityNotFoundException anfe1) {
                        try {
                            if (CloudUtils.isCNSku() || CloudUtils.isCTA()) {
                                // CN, CTA
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                        .parse("http://www.wandoujia.com/")).addFlags(
                                        Intent.FLAG_ACTIVITY_NEW_TASK));
                            } else {
                                startActivity(new Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse("http://play.google.com/store/apps/details?id="
                                                + OMLET_PACKAGE_NAME)).addFlags(
                                        Intent.FLAG_ACTIVITY_NEW_TASK));
                            }
                        } catch (ActivityNotFoundException anfe2) {
                            // no store available
                        }
                    }
                } else {
                    // With shared rows, result code 3 carries section 3, the row and the current
                    // list size.
                    setUpDrawerHighlight(3, position);
                    mHandler.postDelayed(new Runnable(){
                        public void run(){
                            Intent intent = new Intent();
                            Bundle data = new Bundle();
                            data.putInt("drawer_list", 3);
                            data.putInt("drawer_position", position);
                            data.putInt("share_list_size", mSharedList.size());
                            intent.putExtras(data);
                            setResult(3, intent);
                            finish();
                         }}, 220);
                  }
            }
        });

        // When service data arrives, these callbacks rebuild the cloud list and the add-cloud row,
        // and the CFS one also rebuilds the home cloud rows. Tapping a cloud or home cloud row
        // later sets a new callback through the same setters.
        if(isSNSAvailable){
            ((EPhotoAppImpl)getApplication())
                    .setSNSServiceCallback(new WaitDataCallback(false){
                @Override
                public void onDataGot(){
                    rescanCloudList();
                    mHandler.sendEmptyMessage(UPDATE_CLOUD_TAB);
                }
            });
        }
        if(isCFSAvailable){
            ((EPhotoAppImpl)getApplication())
                    .setCFSServiceCallback(new WaitDataCallback(false){
                @Override
                public void onDataGot(){
                    rescanCloudList();
                    rescanHomeCloudList(false);
                    mHandler.sendEmptyMessage(UPDATE_CLOUD_TAB);
                }
            });
        }

        // Applies the selection passed in by the caller, now that the adapters exist.
        setDrawerItemState();
    }
    
    /**
     * Highlights the tapped row in section 4 and closes the drawer when titleString names a source
     * in mCloudData other than the home box; the loop visits every entry, so a source string that
     * appears twice repeats the same calls.
     */
    private void onCloudClick(String titleString, int position) {
        for(CloudDataFactory.CloudDataBase cd : mCloudData){
            if(cd.isHomeBoxCloud()){
                continue;
            }
            if(cd.getSourceString().equals(titleString)){
                setUpDrawerHighlight(4, position);
                mDrawerLayout.closeDrawers();
            }
        }
    }

    /**
     * Applies the last stored highlight again; used to undo a tap that ended in a dialog, toast,
     * fetch or login instead of a new selection.
     */
    public void setDrawerItemState() {
        setUpDrawerHighlight(mDrawerWhichList, mDrawerWhichItem);
    }


    /**
     * Row last highlighted in each section, -1 when that section has no highlight;
     * setUpDrawerHighlight leaves at most one of the four at a value other than -1.
     */
    private int mDeviceLastCheckPosition = -1;
    private int mHomeCloudLastCheckPosition = -1;
    private int mSharedLastCheckPosition = -1;
    private int mCloudLastCheckPosition = -1;

    /**
     * Selects row position in section which (1 device, 2 home cloud, 3 shared, 4 cloud). It clears
     * the check in every other section that had one, records the new position, shows only that
     * section's dot and checks the row. The pair is stored first, so a which outside 1 to 4
     * changes only the stored pair. Example: (4, 2) after (1, 0) unchecks device row 0, checks
     * cloud row 2 and shows the cloud dot.
     */
    public void setUpDrawerHighlight(int which, int position) {
        Log.d(TAG, "setUpDrawerHighlight = " + which + ", " + position);
        mDrawerWhichList = which;
        mDrawerWhichItem = position;
        switch (which) {
            case 1:
                if(mCloudLastCheckPosition != -1){
                    mCloudListView.setItemChecked(-1, true);
                    mCloudListAdapter.setItemSelected(-1);
                    mCloudListAdapter.notifyDataSetChanged();
                }
                if(mHomeCloudLastCheckPosition != -1){
                    mHomeCloudListView.setItemChecked(-1, true);
                    mHomeCloudListAdapter.setItemSelected(-1);
                    mHomeCloudListAdapter.notifyDataSetChanged();
                }
                if(mSharedLastCheckPosition != -1){
                    mSharedListView.setItemChecked(-1, true);
                    mSharedListAdapter.setItemSelected(-1);
                    mSharedListAdapter.notifyDataSetChanged();
                }

                mDeviceLastCheckPosition = position;
                mHomeCloudLastCheckPosition = -1;
                mSharedLastCheckPosition = -1;
                mCloudLastCheckPosition  = -1;

                mDeviceDotView.setVisibility(View.VISIBLE);
                mCloudDotView.setVisibility(View.INVISIBLE);
                mHomeCloudDotView.setVisibility(View.INVISIBLE);
                mSharedDotView.setVisibility(View.INVISIBLE);
                mDeviceListView.setItemChecked(position, true);
                if(mDeviceListAdapter != null){
                mDeviceListAdapter.setItemSelected(position);
                mDeviceListAdapter.notifyDataSetChanged();
                }
                break;

            case 2:
                if(mDeviceLastCheckPosition != -1){
                    mDeviceListView.setItemChecked(-1, true);
                    mDeviceListAdapter.setItemSelected(-1);
                    mDeviceListAdapter.notifyDataSetChanged();
                }
                if(mCloudLastCheckPosition != -1){
                    mCloudListView.setItemChecked(-1, true);
                    mCloudListAdapter.setItemSelected(-1);
                    mCloudListAdapter.notifyDataSetChanged();
                }
                if(mSharedLastCheckPosition != -1){
                    mSharedListView.setItemChecked(-1, true);
                    mSharedListAdapter.setItemSelected(-1);
                    mSharedListAdapter.notifyDataSetChanged();
                }

                mHomeCloudLastCheckPosition  = position;
                mDeviceLastCheckPosition = -1;
                mSharedLastCheckPosition = -1;
                mCloudLastCheckPosition  = -1;

                mDeviceDotView.setVisibility(View.INVISIBLE);
                mCloudDotView.setVisibility(View.INVISIBLE);
                mHomeCloudDotView.setVisibility(View.VISIBLE);
                mSharedDotView.setVisibility(View.INVISIBLE);

                mHomeCloudListView.setItemChecked(position, true);
                if(mHomeCloudListAdapter != null){
                    mHomeCloudListAdapter.setItemSelected(position);
                    mHomeCloudListAdapter.notifyDataSetChanged();
                }
                break;

            case 3:
                if(mDeviceLastCheckPosition != -1){
                    mDeviceListView.setItemChecked(-1, true);
                    mDeviceListAdapter.setItemSelected(-1);
                    mDeviceListAdapter.notifyDataSetChanged();
                }
                if(mHomeCloudLastCheckPosition != -1){
                    mHomeCloudListView.setItemChecked(-1, true);
                    mHomeCloudListAdapter.setItemSelected(-1);
                    mHomeCloudListAdapter.notifyDataSetChanged();
                }
                if(mCloudLastCheckPosition != -1){
                    mCloudListView.setItemChecked(-1, true);
                    mCloudListAdapter.setItemSelected(-1);
                    mCloudListAdapter.notifyDataSetChanged();
                }

                mDeviceLastCheckPosition = -1;
                mHomeCloudLastCheckPosition = -1;
                mSharedLastCheckPosition = position;
                mCloudLastCheckPosition  = -1;

                mDeviceDotView.setVisibility(View.INVISIBLE);
                mCloudDotView.setVisibility(View.INVISIBLE);
                mHomeCloudDotView.setVisibility(View.INVISIBLE);
                mSharedDotView.setVisibility(View.VISIBLE);
                if(mSharedListAdapter != null){
                    mSharedListView.setItemChecked(position, true);
                    mSharedListAdapter.setItemSelected(position);
                    mSharedListAdapter.notifyDataSetChanged();
                }
                break;

            case 4:
                if(mDeviceLastCheckPosition != -1){
                    mDeviceListView.setItemChecked(-1, true);
                    mDeviceListAdapter.setItemSelected(-1);
                    mDeviceListAdapter.notifyDataSetChanged();
                }
                if(mHomeCloudLastCheckPosition != -1){
                    mHomeCloudListView.setItemChecked(-1, true);
                    mHomeCloudListAdapter.setItemSelected(-1);
                    mHomeCloudListAdapter.notifyDataSetChanged();
                }
                if(mSharedLastCheckPosition != -1){
                    mSharedListView.setItemChecked(-1, true);
                    mSharedListAdapter.setItemSelected(-1);
                    mSharedListAdapter.notifyDataSetChanged();
                }

                mDeviceLastCheckPosition = -1;
                mHomeCloudLastCheckPosition = -1;
                mSharedLastCheckPosition = -1;
                mCloudLastCheckPosition  = position;

                mDeviceDotView.setVisibility(View.INVISIBLE);
                mCloudDotView.setVisibility(View.VISIBLE);
                mHomeCloudDotView.setVisibility(View.INVISIBLE);
                mSharedDotView.setVisibility(View.INVISIBLE);
                if(mCloudListAdapter != null){
                    mCloudListView.setItemChecked(position, true);
                
                    mCloudListAdapter.setItemSelected(position);
                    mCloudListAdapter.notifyDataSetChanged();
                }
                break;
        }

    }
    
    /**
     * True when isAZSAvailable is false; otherwise true only if SNS or CFS is ready and some
     * source other than the home box reports that it can add an account. Decides whether the
     * add-cloud row is shown.
     */
    public boolean checkCloudAccount(){
        if(!EPhotoAppImpl.isAZSAvailable()){
            return true;
        }
        if(((EPhotoAppImpl)getEPhotoApplication()).isSNSReady()
            || ((EPhotoAppImpl)getEPhotoApplication()).isCFSReady()){
            for(CloudDataFactory.CloudDataBase cd : mCloudData){
                if(cd.isHomeBoxCloud()){
                    continue;
                }
                if(cd.canAddAccount(getApplicationContext())){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only the home-as-up and show-title bits change, since both are passed as the mask. Example:
     * (true, false) sets DISPLAY_HOME_AS_UP, clears DISPLAY_SHOW_TITLE and leaves every other
     * display flag as it was. Nothing happens while mActionBar is null.
     */
    public void setDisplayOptions(boolean displayHomeAsUp, boolean showTitle) {
        if (mActionBar != null) {
            int options = 0;
    
            if (displayHomeAsUp) {
                options |= ActionBar.DISPLAY_HOME_AS_UP;
            }
            if (showTitle) {
                options |= ActionBar.DISPLAY_SHOW_TITLE;
            }
    
            mActionBar.setDisplayOptions(options, ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
            mActionBar.setHomeButtonEnabled(displayHomeAsUp);
        }
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // syncState makes the toggle icon match the drawer's current open or closed state after
        // creation and restore.
        if (mDrawerToggle != null) {
            mDrawerToggle.syncState();
        }
    }
    
    /**
     * Only saved and restored through KEY_ANIMATED.
     */
    private boolean mAnimated = false;

    @Override
    protected void onStop() {
        super.onStop();
        EPhotoAppImpl.activityStopped(this);
        // Removing every pending callback and message cancels delayed result-and-finish Runnables,
        // both kinds of home cloud timeout and a pending OMLET_FIRST_INIT_CHECK_TIMEOUT.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if(savedInstanceState != null){
        mAnimated = savedInstanceState.getBoolean(KEY_ANIMATED);
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_ANIMATED, mAnimated);
        outState.putInt("which_list", mDrawerWhichList);
        outState.putInt("which_item", mDrawerWhichItem);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle
        mDrawerToggle.onConfigurationChanged(newConfig);
        if (mCommentText != null) {
            mCommentText.onOrientationChanged();
        }
    }
    
    
    private Field mDragger = null;

    /**
     * Home cloud descriptor, fetched lazily from the cloud data factory by initHomeCloudList or
     * setupListView, whichever runs first.
     */
    private CloudDataFactory.CloudDataBase mHomeCloudDataBase;
    /**
     * Message codes for the switch in mHandler's handleMessage.
     */
    private final static int UPDATE_DEVICE_LIST = 1;
    private final static int UPDATE_SHARED_LIST = 2;
    private final static int UPDATE_LOCAL_SHARE_LIST = 3;
    private final static int UPDATE_CLOUD_TAB = 5;
    private final static int OMLET_FIRST_INIT_CHECK_TIMEOUT = 6;
    private final static String OMLET_PACKAGE_NAME  = "mobisocial.omlet";
    /**
     * Minimum version code of the package named by OMLET_PACKAGE_NAME for its identity provider
     * and service to be used; older versions get the local title row.
     */
    private final static int OMLET_AVAILABLE_VERSION = 129;
    
    private OmletIdentitiesThumbnailHolder mOmletIdentitiesThumbnailHolder;
    /**
     * Written by background tasks and the handler and read by rescanSharedList's polling loop;
     * volatile makes those writes visible to the loop.
     */
    private volatile boolean mOmletFirstInitDone = false;
    private volatile boolean mOmletFirstInitFailed = false;
    private OmletObserver mOmletObserver;
    private boolean mIsFromAllPhoto = false;

    private LinearLayout mAddCloudLayout;
    
    private boolean mOmletObserverRegistered = false;
    private ProgressDialog mProgressDialog;
    private boolean mIsFromPeople = false, mGetContent = false;
    private int mClusterType = 1;
    
    /**
     * Tracks connectivity from CONNECTIVITY_CHANGE broadcasts: CONNECTED in EXTRA_NETWORK_INFO
     * sets isNetWorkConnected true, any other state or missing info sets it false, and a broadcast
     * without extras changes nothing. Registered in onCreate and unregistered in onDestroy.
     */
    public BroadcastReceiver mNetworkReceiver = new BroadcastReceiver(){
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "Network connectivity change");
		if(intent.getExtras()!=null) {
			NetworkInfo ni=(NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
			if(ni!=null && ni.getState()==NetworkInfo.State.CONNECTED) {
				isNetWorkConnected = true;
			}
			else {
				Log.d(TAG, "ni.getState()= " + (ni != null ? ni.getState() : null));
				isNetWorkConnected = false;
			}
		}
	}	
    };
    
    private IntentFilter mNetWorkFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
    private boolean isNetWorkConnected = false;
    
    
    /**
     * Watches the identity owner URI once initSharedList has registered it; each change triggers
     * rescanSharedList.
     */
    private class OmletObserver extends ContentObserver {
        public OmletObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            rescanSharedList();
        }
    }
    

    private int mHomeCloudPosition = 0;
    /**
     * Starts true, so the first home cloud tap that finds devices fetches a fresh list. Each
     * HomeBoxUpdateListener outcome sets it false, and TimeOutHomeBoxDeviceTask sets it true again
     * 60000 ms after the last fresh rebuild.
     */
    private boolean mIsHomeBoxTimeOut = true;
    private boolean mIsHomeBoxGetingDevice = false;
    /**
     * Milliseconds (60 s), used both as the device fetch timeout and as the time fetched device
     * states count as fresh.
     */
    private static final int HomeBoxConnectTimeOut =  60000;
    /**
     * One instance per device fetch; the constructor arms a 60-second timeout on mHandler. The
     * synchronized methods check mResult, so a timeout is ignored after completion or failure, and
     * completion or failure is ignored after a timeout. Each outcome that acts clears both home
     * cloud flags and rebuilds the rows; only completion passes true, letting rescanHomeCloudList
     * act on a single device.
     */
    private class HomeBoxUpdateListener implements WebServiceStub.HomeBoxDevicesListener{
    	// 0: pending, 1: done, 2: failed, 3: timed out
    	private volatile int mResult = 0;
    	/**
    	 * Posted in the constructor and never removed, so onConnectTimeOut relies on mResult to
    	 * stay silent once the fetch has finished.
    	 */
    	private Runnable mConnectTimeOutTask = new Runnable() {
    	    public void run() {
    	        onConnectTimeOut();
    	    }
    	};
    	
    	public HomeBoxUpdateListener(){
    		mResult = 0;
    		mHandler.postDelayed(mConnectTimeOutTask, HomeBoxConnectTimeOut);
    	}
    	
    	public synchronized void onConnectTimeOut() {    		
    		if((mResult != 2) && (mResult != 1)){
    			mResult = 3;
    			Log.e(TAG, "updateHomeBoxDevicesListener onConnectTimeOut");
        		String failMsg = getApplicationContext().getString(2131296617);
                Toast.makeText(getApplicationContext(), failMsg, Toast.LENGTH_SHORT).show();  
                mIsHomeBoxTimeOut = false;
                mIsHomeBoxGetingDevice =false;
            	rescanHomeCloudList(false);   
    		}
    	}
    	
    	public synchronized void onUpdateFail() {
    	    if(mResult != 3){
    	        mResult = 2;
    	        Log.e(TAG, "updateHomeBoxDevicesListener onUpdateFail");
                String failMsg = getApplicationContext().getString(2131296616);
                Toast.makeText(getApplicationContext(), failMsg, Toast.LENGTH_SHORT).show();
                mIsHomeBoxTimeOut = false;
                mIsHomeBoxGetingDevice =false;
            rescanHomeCloudList(false);
    	    }
    	}

        /**
         * Completion also toasts the refreshed state, and passing true lets a single device's row
         * at mHomeCloudPosition be acted on.
         */
        public synchronized void onUpdateDone() {
            if (mResult != 3) {
                mResult = 1;
                Log.e(TAG, "updateHomeBoxDevicesListener onUpdateDone");
                String HomeCloud = getApplicationContext().getString(2131296591);
                String message = getApplicationContext().getString(2131296596);
                String stateMsg = String.format(message, HomeCloud);
                Toast.makeText(getApplicationContext(),stateMsg,Toast.LENGTH_SHORT).show();
                mIsHomeBoxTimeOut = false;
                mIsHomeBoxGetingDevice = false;
                rescanHomeCloudList(true);
            }
        }
    }
    
    /**
     * Reports the wake-up sync for one device: result 0 gives the success toast and any other
     * value the failure toast, each with deviceName substituted.
     */
    private class HomeBoxWakeUpListener implements WebServiceStub.SyncServiceListener{
        private String deviceName;
        
        public HomeBoxWakeUpListener(String dname){
            deviceName = dname;
        }
        
        public void onSyncDone(int result) {
            if (result == 0) {
                String message = getString(2131296586);
                String wakeupSuccessMsg = String.format(message, deviceName);
                Toast.makeText(getApplicationContext(),wakeupSuccessMsg,Toast.LENGTH_SHORT).show();
            } else {
                String message = getString(2131296589);
                String wakeupFailedMsg = String.format(message, deviceName);
                Toast.makeText(getApplicationContext(),wakeupFailedMsg,Toast.LENGTH_SHORT).show();
            }
        }
    };
    

    /**
     * Marks the fetched device states as stale and rebuilds the rows, which then carry
     * HOME_BOX_TIME_OUT_STATUS; because the flag is now true, rescanHomeCloudList does not arm
     * this task again.
     */
    private Runnable TimeOutHomeBoxDeviceTask = new Runnable() {
        public void run() {
            mIsHomeBoxTimeOut =true;
            rescanHomeCloudList(false);
        }
    };
    
    private void hideMenuItems(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(false);
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
      boolean drawerOpen = mSetActionBarItemGone;
      if (drawerOpen) {
          hideMenuItems(menu);
      }else if(mMenu != null){
        menu = mMenu;
      }
      return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Hooks the place fragment to this activity for group clicks and gives it the media set from
     * "media-path", or null when the caller set "all_photos", then has it rebuild its SQL
     * selection. This is the only place mIsFromAllPhoto is set.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        Log.d(TAG, "onAttachFragment");
        super.onAttachFragment(fragment);
        if (fragment instanceof CNPlaceFragment) {
            mPlaceFragment = (CNPlaceFragment) fragment;
            mPlaceFragment.setImageGroupClickListener(this);
            Bundle data = getIntent().getExtras();
            mIsFromAllPhoto = data.getBoolean("all_photos", false);
            Path mMediaSetPath = Path.fromString(data.getString("media-path"));
            MediaSet mediaSet = ((EPhotoApp) getApplication()).getDataManager().getMediaSet(mMediaSetPath);
            if (mIsFromAllPhoto) {
                mPlaceFragment.setMediaSet(null);
            } else {
                mPlaceFragment.setMediaSet(mediaSet);
            }
        	mPlaceFragment.updateSQLSelectionString();
        }
    }
    
    /**
     * Opens EPhotoActivity on the album page for the tapped group, joining the ids with commas
     * into "/place/<zoom>/<ids>". images must hold at least one id, because the last character is
     * removed as the trailing comma. Example: zoom 12 with ids 5 and 9 builds "5,9,", trimmed to
     * give "/place/12/5,9". The cluster type and drawer selection go along as extras.
     */
    @Override
	public void onImageGroupClicked(int Zoomlevel, long[] images, Point tapPoint) {
        StringBuffer str = new StringBuffer();
        for (long id : images) {
            str.append(id);
            str.append(",");
        }
        
        str.replace(str.length()-1, str.length(), "");
        
        Bundle data = new Bundle();
        data.putString("media-path", "/place/"+ Zoomlevel +"/"+ str.toString());	
        Intent intent = new Intent();
        intent.setClass(this, EPhotoActivity.class);
        data.putBoolean("launch-from-place", true);
        data.putString("action_target_state", AlbumPage.class.getName());
        
        data.putInt("selected-cluster", mClusterType);
        data.putInt("which_list", mDrawerWhichList);
        data.putInt("which_item", mDrawerWhichItem);
        intent.putExtras(data);
        startActivityForResult(intent, 0);
        overridePendingTransition(0, 2131034122);		
	}

    /**
     * Each teardown step tolerates an onCreate that returned before setting anything up. The batch
     * service is unbound only if bound and the observer unregistered only if created, while
     * unregisterReceiver, which throws IllegalArgumentException for a receiver that was never
     * registered, sits in a try block.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy() !!");
        
        if (mHomeCloudListAdapter != null) {
        	mHomeCloudListAdapter = null;
        }

        doUnbindBatchService();
        ((EPhotoAppImpl) getApplication()).clearStatck();
        if(mOmletObserver != null) {
            getContentResolver().unregisterContentObserver(mOmletObserver);
        }
        // The holder is fetched again through getInstance before clearing, so the field's own
        // value is not relied on, and the field is dropped afterwards.
        mOmletIdentitiesThumbnailHolder = OmletIdentitiesThumbnailHolder.getInstance();
        if(mOmletIdentitiesThumbnailHolder != null) {
            mOmletIdentitiesThumbnailHolder.clear(this);
            mOmletIdentitiesThumbnailHolder = null;
        }
        OmletServiceBinder.stopOsmHandler(this, getDataManager());
        OmletServiceBinder.unbindOsmService(this);
        //unregister NetworkReceiver
        try{
        	unregisterReceiver(mNetworkReceiver);
        }catch(Exception e){}
    }

    /**
     * Clears the shared bitmap and byte buffer pools and pauses thumbnail loading while the screen
     * is not in front.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause() !!");
       
        GalleryBitmapPool.getInstance().clear();
        MediaItem.getBytesBufferPool().clear();
        if (mOmletIdentitiesThumbnailHolder != null) {
            mOmletIdentitiesThumbnailHolder.pause();
        }
        
    }

    /**
     * Refreshes login and service data on every resume and installs status callbacks that rebuild
     * the cloud lists 1500 ms after data arrives and refresh the add-cloud row at once.
     * rescanSharedList then checks whether the shared rows still match the login state.
     */
    @Override
    protected void onResume() {
        super.onResume();

        ((EPhotoAppImpl)getApplication()).invalidLoginStatus();
        ((EPhotoAppImpl)getApplication()).AZSVersionCheckForInit(getApplicationContext());
        ((EPhotoAppImpl)getApplication()).refreshSNSData();
        ((EPhotoAppImpl)getApplication()).refreshCFSData();
        if(isSNSAvailable){
            ((EPhotoAppImpl)getEPhotoApplication())
                    .setSNSStatusCallback(new WaitDataCallback(false){
                @Override
                public void onDataGot(){
                    mHandler.postDelayed(new Runnable(){
                        public void run(){
                        rescanCloudList();
                    }},1500);
                    mHandler.sendEmptyMessage(UPDATE_CLOUD_TAB);
                }
            });
        }
        if(isCFSAvailable){
            ((EPhotoAppImpl)getEPhotoApplication())
                    .setCFSStatusCallback(new WaitDataCallback(false){
                @Override
                public void onDataGot(){
                    mHandler.postDelayed(new Runnable(){
                        public void run(){
                            rescanCloudList();
                            rescanHomeCloudList(false);
                    }},1500);
                    mHandler.sendEmptyMessage(UPDATE_CLOUD_TAB);
                }
            });
        }
        rescanSharedList();
        mHandler.sendEmptyMessage(UPDATE_CLOUD_TAB);
    }
    
    /**
     * Back always returns result code 1 with section 1, whatever section is highlighted, together
     * with the current row, the cluster type and ifEventWallExist.
     */
    @Override
    public void onBackPressed(){
        Intent intent = new Intent();
        Bundle data = new Bundle();
        data.putInt("drawer_list", 1);
        data.putInt("drawer_position",
                         mDrawerWhichItem);
        data.putInt("selected-cluster", mClusterType);
        data.putBoolean("drawer_event_exist", ifEventWallExist);
        intent.putExtras(data);
        setResult(1, intent);
        finish();
    }
 
    /**
     * Home toggles the drawer only when the caller came from all photos; every other item, and
     * home in any other case, acts as back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && mIsFromAllPhoto) {
            toggleMenuDrawer();
            return true;
        }
        onBackPressed();
        return true;
    }

    public DataManager getDataManager() {
        return ((EPhotoApp) getApplication()).getDataManager();
    }

    public EPhotoApp getEPhotoApplication() {
        return ((EPhotoApp) getApplication());
    }
    
    private boolean mBatchServiceIsBound = false;
    private BatchService mBatchService;
    private ServiceConnection mBatchServiceConnection = new ServiceConnection(){
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
                mBatchService = ((BatchService.LocalBinder)service).getService();
        }
        
        @Override
        public void onServiceDisconnected(ComponentName className) {
            mBatchService = null;
        }
    };
    /**
     * The flag is set after bindService and cleared on unbind, so doUnbindBatchService unbinds at
     * most once.
     */
    private void doBindBatchService() {
        bindService(new Intent(this, BatchService.class), mBatchServiceConnection, Context.BIND_AUTO_CREATE);
        mBatchServiceIsBound = true;
    }
    
    private void doUnbindBatchService() {
        if (mBatchServiceIsBound) {
            unbindService(mBatchServiceConnection);
            mBatchServiceIsBound = false;
        }
    }
    
    /**
     * False while mDrawerLayout is null, before setContentView has found it.
     */
    public boolean isMenuDrawerOpened() {
        return (mDrawerLayout == null) ? false : mDrawerLayout.isDrawerOpen(Gravity.START);
    }
    
    /**
     * Toggle navigation drawer
     */
    public void toggleMenuDrawer() {
        // Opening and closing are posted to mHandler rather than done at once, so they run after
        // the current event; the layout is checked again when the Runnable runs.
        if (isMenuDrawerOpened()) {
            mHandler.post(new Runnable() {
                public void run() {
                    if(mDrawerLayout != null){
                        mDrawerLayout.closeDrawers();
                    }
                }
            });
        } else {
            mHandler.post(new Runnable() {
                public void run() {
                    if(mDrawerLayout != null){
                        mDrawerLayout.openDrawer(Gravity.START);
                    }
                }
            });
        }
    }
    
    /**
     * Callback from CNPlaceFragment through ImageGroupClickListener with the item count that the
     * spinner shows after the set title.
     */
    @Override
    public void updateActionBarTitle(int count) {
        mSpinnerAdapter.setMediaSetCount(count);
    }

}
