/*
 * Shows the geotagged photos of one media set as clustered markers on a Google map, and hosts a
 * navigation drawer whose device, home-cloud, shared and cloud lists let the user leave the map
 * for another view. A loader thread started by reStartLoader reloads the set, adds every item with
 * coordinates to the ClusterManager and posts numbered messages to mediaItemHandler. That handler
 * reclusters, updates the count in the action-bar title, moves the camera to the photos and runs
 * the loading and time-out dialogs. The map arrives asynchronously through setUpMapIfNeeded, and
 * setUpMap marks it loaded on its first camera change. Drawer rows are string maps built by the
 * init*List methods, bound in setupListView and refreshed by the rescan* methods; choosing a row
 * ends the activity through setResult with a bundle naming the list and position.
 */
package com.teltario.gallery.mapv2;

import android.app.ActionBar;
import android.app.ActivityManager;
import android.app.AlertDialog;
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
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import androidx.fragment.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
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

import com.teltario.gallery.R;
import com.teltario.gallery.GoogleAnalytics.AsusTracker;
import com.teltario.gallery.app.AbstractEPhotoActivity;
import com.teltario.gallery.app.AlbumPage;
import com.teltario.gallery.app.BatchService;
import com.teltario.gallery.app.EPhotoActivity;
import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.app.EPhotoAppImpl;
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
import com.teltario.gallery.data.ContentListener;
import com.teltario.gallery.data.DataManager;
import com.teltario.gallery.data.LocalImage;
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
import com.teltario.gallery.place.CNfragment.cache.LruCacheBitmap;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.teltario.gallery.util.AsusThemeUtility;
import com.teltario.gallery.util.DebugLog;
import com.teltario.gallery.util.EPhotoUtils;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;

import mobisocial.osm.IOsmService;

//for google default map(v2)
public class MapActivity extends FragmentActivity implements LocationListener,ClusterManager.OnClusterClickListener<ImageItem>,ClusterManager.OnClusterInfoWindowClickListener<ImageItem>,ClusterManager.OnClusterItemClickListener<ImageItem>,ClusterManager.OnClusterItemInfoWindowClickListener<ImageItem>{

	// Cluster types of the device drawer entries
	private static final int PHOTO_MODE = 0;
	/**
	 * PHOTO_MODE and ALBUM_MODE are 0 and 1; the other modes are distinct single bits (32, 64,
	 * 256, 512). The drawer tables below map a list position to one of these values, and the
	 * device-row click handler switches on that value to pick its analytics label.
	 */
	private static final int ALBUM_MODE = 1;
	private static final int FACE_MODE = 32;
	private static final int EVENT_MODE = 64;
	private static final int VIDEO_MODE = 256;
	private static final int TRASH_MODE = 512;

	// Drawer sections
	private static final int DRAWER_LIST_DEVICE = 1;
	/**
	 * These ids go into the "drawer_list" extra of every result bundle and select the branch of
	 * setUpDrawerHighlight; DRAWER_LIST_DEVICE is 1, so it is also the default when the intent
	 * carries no "drawer_list".
	 */
	private static final int DRAWER_LIST_HOME_CLOUD = 2;
	private static final int DRAWER_LIST_SHARED = 3;
	private static final int DRAWER_LIST_CLOUD = 4;

	/**
	 * Created in setUpMap only after the map exists, so it is null until then; handler code checks
	 * it before clustering, and reLoadAndCount relies on its catch block when it is still null.
	 */
	private ClusterManager<ImageItem> mClusterManager;  
	private LocationManager locationManager;
	private Path mMediaSetPath;
	private MediaSet mMediaSet;
	/**
	 * Registered on mMediaSet in onCreate and removed in onDestroy, so content changes restart or
	 * repeat the loader while the activity lives.
	 */
	private MySourceListener mSourceListener = new MySourceListener();
	private static String TAG = "MapActivity";
	public static String EXTRA_FROM_CLUSTER = "from_cluster";
	public static String KEY_ANIMATED = "key_animated";
	/**
	 * Every item of the set, fetched from index 0 up to the total count; reLoadAndCount replaces
	 * it on the loader thread after each reload.
	 */
	private ArrayList<MediaItem> mediaItemArray;
	/**
	 * Receives codes 1 to 5 from the loader thread and from the dialog code: 1 reclusters a batch,
	 * 2 ends a load, 3 closes the loading dialogs, 4 opens them, and 5 starts the 30-second
	 * time-out countdown.
	 */
	private Handler mediaItemHandler; 
	private GoogleMap mMap;
	/**
	 * Written by the getMapAsync callback; setUpMapIfNeeded copies it into mMap, so mMap stays
	 * null until that callback has run.
	 */
	private GoogleMap mReadyMap;
	/**
	 * Makes sure getMapAsync is requested only once, however often setUpMapIfNeeded and getMap are
	 * called before the map is ready.
	 */
	private boolean mMapRequested;
	/**
	 * Counts only the items actually added to the cluster manager, that is items with coordinates
	 * that pass the burst-folder check, not the size of the set.
	 */
	private int mediaItemCount = 0;
	private ProgressDialog mLoadingProgressDialog;
	/**
	 * Box around every added marker; built only when mediaItemCount is non-zero and used once for
	 * the first camera move.
	 */
	private LatLngBounds mBounds;
	private AlbumModeAdapter mSpinnerAdapter;
	private String[] mSpinnerMenuArray = null;
	/**
	 * Shown when a finished load found no geotagged photos; while it is visible, batch
	 * reclustering (message 1) and the time-out dialog are skipped.
	 */
	private TextView mNoGeotaggedImage;
	/**
	 * Blocks a second marker or cluster tap from starting another EPhotoActivity; onResume and
	 * reStartLoader reset it.
	 */
	private boolean mOnClick = false;
	private DrawerLayout mDrawerLayout;
	private ListView mDeviceListView;
	private ListView mHomeCloudListView;
	private LinearLayout mDrawerViewLayout;
	private BatchService mBatchService;
	private ActionBarDrawerToggle mDrawerToggle;
	/**
	 * Forces the first reLoadAndCount to rebuild markers even when the item count has not changed;
	 * handler case 2 sets it again when a load ended before the map existed.
	 */
	private boolean mFirstStart = true;
	/**
	 * Read from the "selected-cluster" extra (default 1) and only passed back out, in the result
	 * of onBackPressed and in the extras of marker taps.
	 */
	private int mClusterType = 1;
	private AlertDialog.Builder mTimeOutBuilder;
	private AlertDialog mTimeOutAlertDialog, mPhonePermissionDialog;
	private ActionBar mActionBar;
	private TextView mFrame_bg;
	/**
	 * mLoading is true while the loader thread runs; a content change seen then sets mReload, and
	 * the thread repeats its reload instead of a second thread starting.
	 */
	private boolean mLoading = false,mReload = false;
	private EPhotoApp mEphotoApp;
	private ProgressDialog mProgressDialog;
	/**
	 * Once true, the loader thread skips further reloads and does not post its final message; only
	 * stop(true) writes it in the shown code.
	 */
	private boolean IsStop = false;
	/**
	 * Holds the 30-second time-out countdown so that map load, back presses and setup failures can
	 * cancel it.
	 */
	private CountDownTimer mCountDownTimer;	
	String[] mDeviceAlbumStrings;
	/**
	 * Allows only one automatic camera move to the photo bounds; it starts false when the activity
	 * is recreated from saved state.
	 */
	private boolean mUpdate = true;
	/**
	 * Set on the first camera change in setUpMap; until then the background frame stays up and the
	 * time-out countdown may fire.
	 */
	private boolean mIsMapLoaded = false;
	/**
	 * Icon tables for drawer rows, six with the event entry and five without it, in the order of
	 * the drawer string arrays.
	 */
	public static final int[] mDeviceListIcon = {
		   R.drawable.asus_ep_drawer_icon_photos,
		   R.drawable.asus_ep_drawer_icon_events,
		   R.drawable.asus_ep_drawer_icon_albums,
		   R.drawable.asus_ep_drawer_icon_faces,
		   R.drawable.asus_ep_drawer_icon_map, 
		   R.drawable.asus_ep_drawer_icon_bin,
	};
	public static final int[] mDeviceListSelectIcon = {
		   R.drawable.asus_ep_drawer_icon_photos_choose,
		   R.drawable.asus_ep_drawer_icon_events_choose,
		   R.drawable.asus_ep_drawer_icon_albums_choose,
		   R.drawable.asus_ep_drawer_icon_faces_choose,
		   R.drawable.asus_ep_drawer_icon_map_choose,
		   R.drawable.asus_ep_drawer_icon_bin,
	};	
	public static final int[] mDeviceListIconNoEvent = {
		   R.drawable.asus_ep_drawer_icon_photos,
		   R.drawable.asus_ep_drawer_icon_events,
		   R.drawable.asus_ep_drawer_icon_albums,
		   R.drawable.asus_ep_drawer_icon_map, 
		   R.drawable.asus_ep_drawer_icon_bin,
	};
	public static final int[] mDeviceListSelectIconNoEvent = {
		   R.drawable.asus_ep_drawer_icon_photos_choose,
		   R.drawable.asus_ep_drawer_icon_events_choose,
		   R.drawable.asus_ep_drawer_icon_albums_choose,
		   R.drawable.asus_ep_drawer_icon_map_choose,
		   R.drawable.asus_ep_drawer_icon_bin,
	};

	public static final int[] mShareListIcon = {
		   R.drawable.asus_ep_drawer_icon_photos,
		   R.drawable.asus_ep_drawer_icon_sns,
		   R.drawable.asus_ep_drawer_icon_omlet,
	};
	public static final int[] mShareListSelectIcon = {
		   R.drawable.asus_ep_drawer_icon_photos_choose,
		   R.drawable.asus_ep_drawer_icon_sns_choose,
		   R.drawable.asus_ep_drawer_icon_omlet_choose,
	};
	
	/**
	 * Map a device-drawer position to its mode. The table used depends on whether the event wall
	 * exists and whether the face library is present, matching the entry initDeviceList removes;
	 * for example, without the face library but with events, position 3 gives EVENT_MODE from
	 * mDeviceClusterNoFace.
	 */
	private static final int[] mDeviceCluster = {PHOTO_MODE, VIDEO_MODE,
													ALBUM_MODE, EVENT_MODE,
													FACE_MODE, TRASH_MODE};
	private static final int[] mDeviceClusterNoEvent = {PHOTO_MODE, VIDEO_MODE,
													ALBUM_MODE, FACE_MODE, TRASH_MODE};
	private static final int[] mDeviceClusterNoFace = {PHOTO_MODE, VIDEO_MODE,
													ALBUM_MODE, EVENT_MODE, TRASH_MODE};
	private static final int[] mDeviceClusterNoEventNoFace = {PHOTO_MODE, VIDEO_MODE,
														      ALBUM_MODE, TRASH_MODE};
	
	/**
	 * True while the drawer is open; onPrepareOptionsMenu then hides every menu item.
	 */
	private boolean mSetActionBarItemGone = false;
	
	private List<HashMap<String, Object>> mDeviceList;
	/**
	 * Volatile because initSharedList runs on an AsyncTask thread while the main-thread handler
	 * replaces and fills this list.
	 */
	private volatile List<HashMap<String, Object>> mSharedList;
	/**
	 * Map keys for drawer rows; SimpleAdapter binds ICON, TITLE, CLOUDNAME, ACCOUNT and STATUS to
	 * views, while ACTIONID holds the account id used to match rows and build results.
	 */
	private final String TITLE = "title";
	private final String ICON = "icon";
	private final String STATUS = "status";
	private final String ACCOUNT = "account";
	private final String ACTIONID = "actionid";
	private final String CLOUDNAME = "cloudname";
	private ListView mCloudListView;
	private ListView mSharedListView;
	private LinearLayout mAddCloudLayout, mHomeCloudDrawerLayout, mCloudDrawerLayout;
	private List<HashMap<String, String>> mCloudList;
	private volatile List<HashMap<String, String>> mHomeCloudList;
	private SimpleDrawerAdapter mDeviceListAdapter;
	private SimpleCloudDrawerAdapter mCloudListAdapter;
	private SimpleHomeCloudDrawerAdapter mHomeCloudListAdapter;
	private SimpleShareDrawerAdapter mSharedListAdapter;
	
	private ArrayList<CloudDataFactory.CloudDataBase> mCloudData;
	private boolean isSNSAvailable = false;
	private boolean ifEventWallExist = true;
	private boolean isCFSAvailable = false;
	private View mDeviceDotView;
	private View mHomeCloudDotView;
	private View mSharedDotView;
	private View mCloudDotView;
	
	private CommentDialog mCommentText;
	private Thread mThread;
	/**
	 * Reflective handle on the DrawerLayout field read in setContentView.
	 */
	private Field mDragger = null;
	/**
	 * Last highlighted list and row; setDrawerItemState re-applies them, onSaveInstanceState
	 * stores them, and marker taps forward them. They start from the "drawer_list" and
	 * "drawer_position" extras.
	 */
	private int mDrawerWhichList = DRAWER_LIST_DEVICE;
	private int mDrawerWhichItem = 0;
	
	/**
	 * Bitmap cache handed to ImageItemRenderer; reLoadAndCount evicts it whenever the set's item
	 * count changes.
	 */
	private LruCacheBitmap mLruCache;
	
	private Menu mMenu;
	private OmletObserver mOmletObserver = null;
	private volatile OmletIdentitiesThumbnailHolder mOmletIdentitiesThumbnailHolder = null;
	/**
	 * Reads the network info extra of each connectivity broadcast: CONNECTED sets
	 * isNetWorkConnected, any other state or a missing info object clears it, and a broadcast
	 * without extras leaves it unchanged.
	 */
	public BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	Log.d(TAG,"Network connectivity change");
            if(intent.getExtras()!=null) {
            	 NetworkInfo ni=(NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
                 if(ni!=null && ni.getState()==NetworkInfo.State.CONNECTED) {
                	 isNetWorkConnected = true;
                 }
                 else {
                	 Log.d(TAG,"ni.getState()= "+(ni != null ? ni.getState() : null));
                	 isNetWorkConnected = false;
                 }
            }
        }
    };
    private IntentFilter mNetWorkFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    /**
     * Written only by mNetworkReceiver and starts false until the first connectivity broadcast
     * arrives.
     */
    private boolean isNetWorkConnected = false;
    /**
     * Row last highlighted in each list, or -1 when that list has none; setUpDrawerHighlight keeps
     * at most one of the four non-negative.
     */
    private int mDeviceLastCheckPosition = -1;
    private int mHomeCloudLastCheckPosition = -1;
	private int mSharedLastCheckPosition = -1;
	private int mCloudLastCheckPosition = -1;
	/**
	 * Set true whenever initSharedList finishes, by either path; rescanSharedList waits on it, or
	 * on the failure flag, before checking login state.
	 */
	private volatile boolean mOmletFirstInitDone = false;
	private volatile boolean mOmletFirstInitFailed = false;
	/**
	 * Keeps initSharedList from registering the identity observer and binding the service more
	 * than once.
	 */
	private boolean mOmletObserverRegistered = false;
	private final String ZOOM_LEVEL = "1";
	private boolean mIsFromPeople = false;
	private boolean mIsFromAllPhoto = false;
	private boolean mGetContent = false;
	
	/**
	 * Starts true, so the first home-cloud tap refreshes the device list instead of acting on a
	 * possibly stale state; TimeOutHomeBoxDeviceTask sets it back to true 60 seconds after each
	 * refresh.
	 */
	private boolean mIsHomeBoxTimeOut = true;
	private boolean mIsHomeBoxGetingDevice = false;
	/**
	 * A drawable id written as a decimal string, so the cloud ViewBinder shows it as the status
	 * icon for device rows whose state is treated as stale.
	 */
	private static final String HOME_BOX_TIME_OUT_STATUS = String.valueOf(R.drawable.asus_ep_drawer_icon_status_inline);
	/**
	 * Row tapped last in the home-cloud list; rescanHomeCloudList reads it when a device refresh
	 * completes with exactly one device.
	 */
	private int mHomeCloudPosition = 0;
	private CloudDataFactory.CloudDataBase mHomeCloudDataBase;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(AsusThemeUtility.getInstance(this).getResourceIdByAttribute(AsusThemeUtility.ATTR_EPHOTO_ACTIVITY_THEME));
		// Without storage permission the activity finishes at once and none of the setup below
		// runs.
		if (!EPhotoUtils.hasStoragePermission(this)) {
			finish();
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);   
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
			overridePendingTransition(R.anim.fade_in, R.anim.fade_in);
			mActionBar = getActionBar();
			mEphotoApp = (EPhotoApp) getApplication();

			// Spinner labels in navigation order; index 3 is the map's own entry, which is why it
			// is preselected below and why DropDownListenser ignores position 3.
			String sortByTime = getApplicationContext().getString(
					R.string.sort_by_time);
			String sortByTimeAsc = getApplicationContext().getString(
					R.string.sort_by_time_asc);
			String sortByName = getApplicationContext().getString(
					R.string.sort_by_name);
			String sortByLocations = getApplicationContext().getString(
					R.string.sort_by_locations);
			mSpinnerMenuArray = new String[] { sortByTime, sortByTimeAsc,
					sortByName, sortByLocations };
			mSpinnerAdapter = new AlbumModeAdapter(mSpinnerMenuArray);

			mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			mActionBar.setListNavigationCallbacks(mSpinnerAdapter,
					new DropDownListenser());
			// Selecting position 3 fires DropDownListenser with 3, which does nothing, so
			// preselecting does not close the activity.
			mActionBar.setSelectedNavigationItem(3);
			mActionBar
					.setIcon(new ColorDrawable(getResources().getColor(
							android.R.color.transparent)));

			Bundle data = getIntent().getExtras();
			// The media path extra decides which set is mapped; reload runs before getMediaItem so
			// the item count and items are current.
			mClusterType = data.getInt("selected-cluster", 1);
			mMediaSetPath = Path.fromString(data.getString("media-path"));
			mMediaSet = ((EPhotoApp) getApplication()).getDataManager()
					.getMediaSet(mMediaSetPath);
			mMediaSet.reload();
			mMediaSet.addContentListener(mSourceListener);
			mediaItemArray = mMediaSet.getMediaItem(0,
					mMediaSet.getTotalMediaItemCount());
			// Created in onCreate, so its messages are handled on the main thread even when the
			// loader thread sends them.
			mediaItemHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					switch (msg.what) {
					// Sent after each batch of 50 items and after the last item; reclusters only
					// once the map has loaded and the no-photo text is hidden, and always
					// refreshes the title count.
					case 1:
						if (mMap != null && mIsMapLoaded) {
							if (View.GONE == mNoGeotaggedImage.getVisibility() && mClusterManager != null) {
								mClusterManager.cluster();
							}
						}
						if (mSpinnerAdapter != null) {
							mSpinnerAdapter.setMediaSetCount(mediaItemCount);
						}
						break;
					// End of a load. With no geotagged items the markers are cleared by
					// reclustering and the dialogs closed; otherwise the no-photo text is hidden
					// and, once, the camera is moved to the photos.
					case 2:
						if (mediaItemCount == 0) {
							if (mClusterManager != null) {
								mClusterManager.cluster();
							}
							if (mSpinnerAdapter != null) {
								mSpinnerAdapter
										.setMediaSetCount(mediaItemCount);
							}
							if (mLoadingProgressDialog.isShowing()) {
								mediaItemHandler.sendEmptyMessage(3);
							}
							// The map was not ready, so the pass could not add markers; clearing
							// the background and setting mFirstStart makes the next reload rebuild
							// everything instead of skipping an unchanged count.
							if (mMap == null) {
								if (mCountDownTimer != null) {
									mCountDownTimer.cancel();
								}
								mFrame_bg.setVisibility(View.GONE);
								mFirstStart = true;
							} else {
								mNoGeotaggedImage.setVisibility(View.VISIBLE);
							}

						} else {
							mNoGeotaggedImage.setVisibility(View.GONE);
							if (mLoadingProgressDialog.isShowing()
									&& mIsMapLoaded) {
								mediaItemHandler.sendEmptyMessage(3);
							}
							// Runs once per fresh start: mUpdate is false after the first move and
							// after a restore from saved state.
							if (mUpdate) {
								mUpdate = false;
								// newLatLngBounds pads the bounds by 100 pixels on each side; it
								// can throw before the map has been laid out, and then the
								// exception is swallowed and the camera stays put.
								int padding = 100;
								if (mBounds != null) {
									try{
										CameraUpdate cameraUpdate = CameraUpdateFactory
												.newLatLngBounds(mBounds,padding);
										getMap().animateCamera(cameraUpdate);
									}catch(Exception e){}
								}
							}
						}
						break;
					// Closes the loading dialog and any time-out dialog after a 500 ms countdown,
					// which is shorter than the 1000 ms tick, so only onFinish does work.
					case 3:
						if (mLoadingProgressDialog.isShowing()) {
							new CountDownTimer(500, 1000) {
								@Override
								public void onTick(long millisUntilFinished) {
								}

								@Override
								public void onFinish() {
									mLoadingProgressDialog.dismiss();
									if (mTimeOutAlertDialog != null) {
										mTimeOutAlertDialog.dismiss();
									}
								}
							}.start();
						}
						break;
					// Opens the loading dialog and arms the time-out dialog, only once a map
					// exists and if the loading dialog is not already up.
					case 4:
						if (mMap != null) {
							if (!mLoadingProgressDialog.isShowing()) {
								showLoadingProgressDialog();
								showTimeOutDialog();
							}
						}
						break;
					// Arms a 30-second countdown, replacing any running one; when it ends and the
					// map has still not loaded, is not stopped, and the no-photo text is hidden,
					// the time-out dialog is shown from mTimeOutBuilder.
					case 5:
						if (mMap != null) {
							if (mTimeOutBuilder != null && !mIsMapLoaded && !IsStop) {
								if (mCountDownTimer != null) {
									mCountDownTimer.cancel();
								}
								// timer start count time out
								mCountDownTimer = new CountDownTimer(30000, 1000) {
									@Override
									public void onTick(long millisUntilFinished) {
									}

									@Override
									public void onFinish() {
										// time out will be call and show timer out alertDialog
										if (mMap != null && !mIsMapLoaded && !IsStop
												&& mNoGeotaggedImage.getVisibility() == View.GONE) {
											mTimeOutAlertDialog = mTimeOutBuilder.show();
										}
									}
								}.start();
							}
						}
						break;
					}
				}
			};
			// An unshown placeholder, so isShowing() is false until showLoadingProgressDialog
			// replaces it with a shown dialog.
			mLoadingProgressDialog = new ProgressDialog(this);

			mIsFromAllPhoto = data.getBoolean("all_photos", false);
			mGetContent = data.getBoolean("get-content");
			// A media path containing "people" makes the title adapter treat "set-title" as a
			// contact id.
			mIsFromPeople = (mMediaSetPath.toString()).contains("people");

			// On recreation the camera keeps its restored position instead of jumping to the photo
			// bounds.
			if (savedInstanceState != null) {
				mUpdate = false;
			}
			// The drawer position defaults to 2 in the device list when the caller gives none.
			mDrawerWhichList = data
					.getInt("drawer_list",
							DRAWER_LIST_DEVICE);
			mDrawerWhichItem = data
					.getInt("drawer_position", 2);

			isSNSAvailable = CloudUtils.isSNSAvailable(getApplicationContext());
			isCFSAvailable = CloudUtils.isCFSAvailable(getApplicationContext());
			// The event entry is shown when any of three checks passes and hidden only when all
			// three fail; the choice decides which string array and position table the device
			// drawer uses.
			if (EPhotoUtils.isAZSPhotoEventClusterExist(getApplicationContext())) {
				ifEventWallExist = true;
			}else if(EPhotoUtils.isPhotoEventCotentPrvoiderExist(getApplicationContext()) && 
				  		EPhotoUtils.isWhatsNextSupportEvent(getApplicationContext())){
				ifEventWallExist = true;
			}else if(EPhotoUtils.checkPakcageExist(getApplicationContext(),"com.teltario.sitd.whatsnext") && !EPhotoUtils.isPhotoEventCotentPrvoiderExist(getApplicationContext())){
				ifEventWallExist = true;
			}else {
				ifEventWallExist = false;
			}

			OmletServiceBinder.startOsmHandler(this, getDataManager());
			mCloudData = ((EPhotoAppImpl) getApplication())
					.getCloudDataFactory().getCloudData();
			doBindBatchService();
			mOmletObserver = new OmletObserver(mHandler);
			mProgressDialog = new ProgressDialog(MapActivity.this,
					R.style.ProgressDialogStyle);
			// Registered here and unregistered in onDestroy.
			registerReceiver(mNetworkReceiver, mNetWorkFilter);
			// The overridden setContentView creates the drawer views, the drawer toggle and the
			// placeholder shared list, so mDrawerToggle and mDrawerLayout are only usable after
			// this call.
			setContentView(R.layout.asus_ephoto_map_menu_drawer);
			
			ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			int memClass = mActivityManager.getMemoryClass();
			// An eighth of the per-app memory class, in bytes: with a memory class of 64, 1024 *
			// 1024 * 64 / 8 = 8388608.
			final int cacheSize = 1024 * 1024 * memClass / 8;
			mLruCache = new LruCacheBitmap(cacheSize);
			
			// The drawer indicator appears only when the map was opened from the all-photos view,
			// matching onOptionsItemSelected, which toggles the drawer only in that case.
			if (mIsFromAllPhoto) {
				mDrawerToggle.setDrawerIndicatorEnabled(true);
			} else {
				mDrawerToggle.setDrawerIndicatorEnabled(false);
			}
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setHomeButtonEnabled(true);
			mActionBar.setHomeAsUpIndicator(AsusThemeUtility.getInstance(this).getResourceIdByAttribute(AsusThemeUtility.ATTR_MAIN_ACTIONBAR_BACK_DRAWABLE));
			
			// 0 is DrawerLayout.LOCK_MODE_UNLOCKED, so the drawer can be swiped open and closed.
			mDrawerLayout.setDrawerLockMode(0);
			
			mNoGeotaggedImage = (TextView) findViewById(R.id.no_geotagged_image);
			// Consumes every touch on the no-photo text so gestures do not reach the map
			// underneath while it is shown.
			mNoGeotaggedImage.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});

			mFrame_bg = (TextView) findViewById(R.id.frame_bg);
			// Builds the device, home-cloud and cloud lists again 100 ms later and posts
			// MSG_AZS_LIST_INITED, so setupListView runs a second time with the rebuilt lists and
			// fresh adapters.
			mHandler.postDelayed(new Runnable() {		
				@Override
				public void run() {
					initDeviceList();
					initHomeCloudList();
					initCloudList();
                                        mHandler.sendEmptyMessage( MSG_AZS_LIST_INITED );
				}
			}, 100);
			
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		EPhotoAppImpl.activityStarted(this);
		AsusTracker.sendView(EPhotoAppImpl.getAppContext(), "/PlaceActivity");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mMenu = menu;
		return true;
	}
	
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);

		// Starts the shared list with a single "detecting accounts" placeholder row; handler code
		// treats a one-row list as this placeholder and a longer list as the full shared list.
		mSharedList = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> hmShard = new HashMap<String, Object>();
		hmShard.put(ICON, String.valueOf(R.drawable.asus_ep_drawer_icon_loading));
		Formatter formatter = new Formatter();
		hmShard.put(TITLE, formatter.format(getString(R.string.drawer_detecting_accounts), getString(R.string.personal_omlet)).toString());
		formatter.close();
		hmShard.put(STATUS, "");
		mSharedList.add(hmShard);
		// initSharedList queries a content provider, so it runs on a parallel AsyncTask and
		// reports back through mHandler.
		AsyncTaskUtil.executeInParallel(new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				initSharedList();
				return null;
			}
		});
 		
		isSNSAvailable = CloudUtils.isSNSAvailable(getApplicationContext());
		isCFSAvailable = CloudUtils.isCFSAvailable(getApplicationContext());
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerViewLayout = (LinearLayout) findViewById(R.id.drawer_view);
		mDeviceListView = (ListView) findViewById(R.id.drawer_device_list);
		mHomeCloudListView = (ListView) findViewById(R.id.drawer_home_cloud_list);
		mSharedListView = (ListView) findViewById(R.id.drawer_share_list);
		mCloudListView = (ListView) findViewById(R.id.drawer_cloud_list);

		mDeviceDotView =  findViewById(R.id.drawer_device_dot);
		mHomeCloudDotView =  findViewById(R.id.drawer_home_cloud_dot);
		mSharedDotView =  findViewById(R.id.drawer_share_dot);
		mCloudDotView =  findViewById(R.id.drawer_cloud_dot);

		mAddCloudLayout = (LinearLayout) findViewById(R.id.drawer_add_cloud_header);
		mHomeCloudDrawerLayout = (LinearLayout) findViewById(R.id.drawer_home_cloud_layout);
		mCloudDrawerLayout = (LinearLayout) findViewById(R.id.drawer_cloud_layout);

		// The home-cloud section needs CFS; the cloud section is hidden only when neither CFS nor
		// SNS is available.
		if (isCFSAvailable == false) {
			mHomeCloudDrawerLayout.setVisibility(View.GONE);
			if (isSNSAvailable == false) {
				mCloudDrawerLayout.setVisibility(View.GONE);
			}
		}

		// getPackageInfo throws NameNotFoundException when the package is not installed, which
		// hides the share hint.
		PackageManager packageManager = getPackageManager();
		try {
			packageManager.getPackageInfo("mobisocial.omlet", 0);
		} catch (PackageManager.NameNotFoundException e) {
			((LinearLayout) findViewById(R.id.drawer_share_hint_layout)).setVisibility(View.GONE);
		}

		int drawer_id;
		SharedPreferences sp = getSharedPreferences("trash_pref", Context.MODE_PRIVATE);
		// The red-dot drawer icon is used while the new-feature hint applies and the trash notice
		// has not been cleared; tapping the trash row clears the preference and swaps in the plain
		// icon.
		if (EPhotoUtils.hasNewFeatureHint() && sp.getBoolean("drawer_notice_pref", true)) {
			drawer_id = AsusThemeUtility.getInstance(this).getResourceIdByAttribute(AsusThemeUtility.ATTR_MAIN_ACTIONBAR_DRAWER_REDDOT_DRAWABLE);
		} else {
			drawer_id = AsusThemeUtility.getInstance(this).getResourceIdByAttribute(AsusThemeUtility.ATTR_MAIN_ACTIONBAR_DRAWER_DRAWABLE);
		}

		mDrawerToggle = new ActionBarDrawerToggle(
                this,
                mDrawerLayout,
                drawer_id,
                R.string.drawer_open,
                R.string.drawer_close
                ) {

            // Called when a drawer has settled in a completely closed state.
            public void onDrawerClosed(View view) {
            	// Back in list navigation the spinner title returns and the menu is rebuilt with
            	// its items visible.
            	mSetActionBarItemGone = false;
            	getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
				setDisplayOptions(true, false);
				invalidateOptionsMenu();
            }

            // Called when a drawer has settled in a completely open state.
            public void onDrawerOpened(View drawerView) {
            	// While the drawer is open the action bar shows the app name in standard
            	// navigation, the trash badge is rechecked, and onPrepareOptionsMenu hides the
            	// menu items.
            	setDisplayOptions(true, true);
            	getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            	getActionBar().setTitle(getString(R.string.app_name));
				mSetActionBarItemGone = true;
            	
            	if(null != mDeviceListAdapter) {
					mDeviceListAdapter.checkNewTrash();
				}
				
				invalidateOptionsMenu();
            }
            
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				super.onDrawerSlide(drawerView, slideOffset);
				// Keeps the sliding drawer as the front child of the layout and relayouts, so it
				// is drawn above the other content while it moves.
				mDrawerLayout.bringChildToFront(drawerView);
				mDrawerLayout.requestLayout();
			}
        };

		// Set the drawer toggle as the DrawerListener
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		mDrawerLayout.setDrawerShadow(R.drawable.asus_ep_drawer_shadow,
				GravityCompat.START);

		// Reads the edge size of the layout's left ViewDragHelper through reflection and writes it
		// back multiplied by the factor given; any reflection failure is only printed, and the
		// drawer keeps its default edge.
		try {
			mDragger = mDrawerLayout.getClass().getDeclaredField(
					"mLeftDragger");
			mDragger.setAccessible(true);
			ViewDragHelper draggerObj;

			draggerObj = (ViewDragHelper) mDragger.get(mDrawerLayout);

			Field mEdgeSize = draggerObj.getClass().getDeclaredField(
					"mEdgeSize");
			mEdgeSize.setAccessible(true);
			int edge;

			try {
				edge = mEdgeSize.getInt(draggerObj);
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

		// Only DISPLAY_SHOW_HOME is set here; setDisplayOptions later changes the home-as-up and
		// title bits under its own mask.
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME);
		getActionBar().setIcon(
				new ColorDrawable(getResources().getColor(
						android.R.color.transparent)));
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		
		// setContentView runs on the main thread, so this builds the lists and posts
		// MSG_AZS_LIST_INITED right away; setupListView runs when the message is handled.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				initDeviceList();
				initHomeCloudList();
				initCloudList();
                mHandler.sendEmptyMessage( MSG_AZS_LIST_INITED );
			}
		});
		
	}
	
	
	/**
	 * Codes handled by mHandler; 4 is not used.
	 */
	private static final int MSG_AZS_LIST_INITED = 1,
			MSG_OMLET_LIST_LOGIN_CHANGED = 2, MSG_OMLET_LIST_LOGIN_CHANGED_TEXT = 3,
			MSG_CLOUDSTATUS_CHANGED = 5, MSG_OMLET_ERROR_CALLBACK = 6;

	/**
	 * Field initializers run when the activity is constructed on the main thread, so this handler
	 * and everything it posts runs on the main thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_AZS_LIST_INITED:
				// Show azs device list
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setupListView();
					}
				});
				break;
			case MSG_OMLET_LIST_LOGIN_CHANGED:
				// Show Omlet list
				if (mSharedList != null) {
					if (mSharedList.size() <= 1) {
						mSharedList.clear();
					} else {
						break;
					}
				} else {
					mSharedList = new ArrayList<HashMap<String, Object>>();
				}
				String[] sharedAlbumStrings = getResources().getStringArray(
						R.array.drawer_share_full_list);
				for (int i = 0; i < sharedAlbumStrings.length; i++) {
					HashMap<String, Object> hmShard = new HashMap<String, Object>();
					hmShard.put(ICON, "");
					hmShard.put(TITLE, sharedAlbumStrings[i]);
					hmShard.put(STATUS, "");
					mSharedList.add(hmShard);
				}
				if (mSharedListAdapter != null) {
					mSharedListAdapter.dataHasUpdated(mSharedList);
					// The checked title is read before setAdapter resets the list's selection,
					// then used to check the same row again.
					final String title = getItemTitleIfNeed(mSharedListView);
					mSharedListView.setAdapter(mSharedListAdapter);
					AbstractEPhotoActivity.Utility.setListViewHeightBasedOnChildren(mSharedListView, getApplicationContext());
					if (title != null) {
						refreshCheckedItemIfNeed(mSharedListView, title, null, DRAWER_LIST_SHARED);
					}
				}
				break;
			case MSG_OMLET_ERROR_CALLBACK:
				// Omlet error callback
				mOmletFirstInitFailed = true;
				// msg.obj is the AsyncTask waiting in rescanSharedList; setting the failed flag
				// first and then notifying ends its wait loop about 3 seconds after it began.
				synchronized (msg.obj) {
					msg.obj.notify();
				}
				break;
			case MSG_CLOUDSTATUS_CHANGED:
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						rescanAddSource();
					}
				});
				break;
			// arg1 carries a string id, formatted with the shared-app name, and becomes the single
			// placeholder row, so taps on the list take the install or launch path.
			case MSG_OMLET_LIST_LOGIN_CHANGED_TEXT:
				// Show Omlet error code
				if (mSharedList != null) {
					mSharedList.clear();
				} else {
					mSharedList = new ArrayList<HashMap<String, Object>>();
				}
				HashMap<String, Object> hmShard = new HashMap<String, Object>();
				hmShard.put(ICON, String.valueOf(R.drawable.asus_ep_drawer_icon_loading));
				Formatter formatter = new Formatter();
				hmShard.put(TITLE, formatter.format(getString(msg.arg1), getString(R.string.personal_omlet)).toString());
				formatter.close();
				hmShard.put(STATUS, "");
				mSharedList.add(hmShard);
				if (mSharedListAdapter != null) {
					mSharedListAdapter.dataHasUpdated(mSharedList);
					final String title = getItemTitleIfNeed(mSharedListView);
					mSharedListView.setAdapter(mSharedListAdapter);
					AbstractEPhotoActivity.Utility.setListViewHeightBasedOnChildren(mSharedListView, getApplicationContext());
					if (title != null) {
						refreshCheckedItemIfNeed(mSharedListView, title, null, DRAWER_LIST_SHARED);
					}
				}
				break;
			default:
				break;
			}

		}
	};
	
	/**
	 * Shows the add-cloud header only while checkCloudAccount reports an addable account. Its
	 * click closes the drawer 200 ms later, restores the cloud list check, and opens the cloud
	 * service screen at once.
	 */
	private void rescanAddSource() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (checkCloudAccount()) {
					mAddCloudLayout.setVisibility(View.VISIBLE);
					mAddCloudLayout
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									AsusTracker.sendEvents(EPhotoAppImpl.getAppContext(), "Button Press", "Cloud", "Add cloud service", null);
									mHandler.postDelayed(new Runnable() {
										@Override
										public void run() {
											if (null != mDrawerLayout) {
												mDrawerLayout.closeDrawers();
											}
											if(mCloudLastCheckPosition!=-1){
												mCloudListView.setItemChecked(mCloudLastCheckPosition, true);
											}
										}
									},200);
									EPhotoUtils.launchCloudServiceActivity(MapActivity.this);
								}
							});
				} else {
					mAddCloudLayout.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Rebuilds the home-cloud rows on the main thread. When isSwitchState is true and the refresh
	 * found exactly one device, it also acts on the tapped row's state as a tap would: on opens
	 * the home cloud with result 2, suspended or off shows a toast.
	 */
	private void rescanHomeCloudList(final boolean isSwitchState) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mHomeCloudListAdapter != null) {
					// The checked title is captured before initHomeCloudList clears and refills
					// the list.
					final String title = getItemTitleIfNeed(mHomeCloudListView);

					// The progress flag is applied before the rebuild, so the row spinner matches
					// mIsHomeBoxGetingDevice, which the update listener has just cleared.
					mHomeCloudListAdapter.setProgressing(mIsHomeBoxGetingDevice);
					
					initHomeCloudList();
					mHomeCloudListAdapter.swipeHomeCloudList(mHomeCloudList);
					mHomeCloudListAdapter.notifyDataSetChanged();
					AbstractEPhotoActivity.Utility.setListViewHeightBasedOnChildren(mHomeCloudListView, getApplicationContext());

					Log.d(TAG, "title=" + title+", mIsHomeBoxTimeOut="+mIsHomeBoxTimeOut);
					// While device states are considered stale no row is re-checked, because a tap
					// must first refresh the devices.
					if (title != null && mIsHomeBoxTimeOut==false) {
						refreshCheckedItemIfNeed(mHomeCloudListView, title, null, DRAWER_LIST_HOME_CLOUD);
					}

					// Each fresh device list stays valid for 60 seconds; the pending task is
					// replaced, so the time always counts from the latest refresh.
					if(mIsHomeBoxTimeOut==false){
						mHandler.removeCallbacks(TimeOutHomeBoxDeviceTask);
						mHandler.postDelayed(TimeOutHomeBoxDeviceTask, 60000);
					}
			
					if (isSwitchState)
					{
						List<String> devices = null;
					    devices = WebServiceStub.getHomeBoxDevices();
					    if (devices != null && devices.size() > 0)
					    {
					        // With more than one device nothing is opened; the user must choose a
					        // row.
					        if(devices != null && devices.size() == 1)
					        {
					            Bundle bundle = new Bundle();
					            // Reads the row at mHomeCloudPosition, the row tapped before the
					            // refresh started.
					            HashMap<String, String> map = (HashMap<String, String>) mHomeCloudListAdapter.getItem(mHomeCloudPosition);
					            String state = map.get(STATUS);
					            String device = map.get(CLOUDNAME);
					            
					            Log.i(TAG, "state: " + state + ", device: " + device);
					            if (WebServiceStub.isHomeBoxDeviceOn(state)) {
					            	AsusTracker.sendEvents(EPhotoAppImpl.getAppContext(), "Button Press", "Home Cloud", "Home Cloud", null);
					                // set device
					                WebServiceStub.setHomeBoxDevice(getApplicationContext(), device);
					                // start caller
					                if (null != mDrawerLayout) {
										mDrawerLayout.closeDrawers();
									}
					                setUpDrawerHighlight(DRAWER_LIST_HOME_CLOUD, mHomeCloudPosition);
					                mHandler.postDelayed(new Runnable() {
										@Override
										public void run() {
											Intent intent = new Intent();	
											Bundle bundle = new Bundle();
										    bundle.putInt("drawer_list", DRAWER_LIST_HOME_CLOUD);
										    bundle.putInt("drawer_position", mHomeCloudPosition);
										    bundle.putInt("homecloud_typebit", mHomeCloudDataBase.getTypeBit());
										    intent.putExtras(bundle);
										    setResult(2, intent);
										    finish();
										}
									}, 220);
					            }
					            else if (WebServiceStub.isHomeBoxDeviceSuspend(state))
					            {
					                Log.i(TAG, "isHomeBoxDeviceSuspend");
					                String message = getApplicationContext().getString(R.string.stub_request_ability_home_box_suspend);
					                String suspendedMsg = String.format(message, device);
					                Toast.makeText(getApplicationContext(), suspendedMsg, Toast.LENGTH_SHORT).show();
					            }
					            else
					            {
					            	Log.i(TAG, "isHomeBoxDeviceOff");
					                String message = getApplicationContext().getString(R.string.stub_request_ability_home_box_offline);
					                String offLineMsg = String.format(message, device);
					                Toast.makeText(getApplicationContext(), offLineMsg, Toast.LENGTH_SHORT).show();
					            }
					        }
					    }
					    else
					    {
					    	String noDeviceMsg = getApplicationContext().getString(R.string.stub_request_ability_home_no_device);
					        Toast.makeText(getApplicationContext(), noDeviceMsg, Toast.LENGTH_SHORT).show();
					    }
					}
				}
			}
		});
	}
	
	/**
	 * Rebuilds the cloud rows on the main thread, keeping the checked row by title and account id,
	 * then updates the add-cloud header the same way rescanAddSource does.
	 */
	private void rescanCloudList() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mCloudListAdapter != null) {
					final String title = getItemTitleIfNeed(mCloudListView);
					final String account = getItemAccountIfNeed(mCloudListView);
					initCloudList();
					mCloudListAdapter.notifyDataSetChanged();
					AbstractEPhotoActivity.Utility.setListViewHeightBasedOnChildren(mCloudListView, getApplicationContext());
	
					if (title != null) {
						refreshCheckedItemIfNeed(mCloudListView, title, account, DRAWER_LIST_CLOUD);
					}
				}

				if (checkCloudAccount()) {
					mAddCloudLayout.setVisibility(View.VISIBLE);
					mAddCloudLayout
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									AsusTracker.sendEvents(EPhotoAppImpl.getAppContext(), "Button Press", "Cloud", "Add cloud service", null);
									mHandler.postDelayed(new Runnable() {
										@Override
										public void run() {
											mDrawerLayout.closeDrawers();
											if(mCloudLastCheckPosition!=-1){
												mCloudListView.setItemChecked(mCloudLastCheckPosition, true);
											}
										}
									},200);
									EPhotoUtils.launchCloudServiceActivity(MapActivity.this);
								}
							});
				} else {
					mAddCloudLayout.setVisibility(View.GONE);
				}
			}
		});
	}
	
	/**
	 * Rechecks the shared list in the background after the first init. If that init has not
	 * finished, a MSG_OMLET_ERROR_CALLBACK posted 3 seconds ahead and carrying this task ends the
	 * wait; the list is rebuilt only when the login state no longer matches its row count.
	 */
	private void rescanSharedList() {
		AsyncTaskUtil.executeInParallel(new AsyncTask<Void,Void,Void>() {
			@Override
            protected Void doInBackground(Void... params) {
				if (mOmletFirstInitDone == false) {
					// The message holds this AsyncTask as its lock object, so the handler's notify
					// wakes the wait below.
					mHandler.sendMessageDelayed(Message.obtain(mHandler, MSG_OMLET_ERROR_CALLBACK, this), 3000);
					// Wait until the first Omlet init is done or has failed
					synchronized (this) {
						// Polls every 50 ms and wakes early on notify; it exits once the init is
						// done or the 3-second message has set the failed flag.
						do {
							try {
								wait(50);
							} catch (InterruptedException e) {
								// Do nothing.
							}
						} while (mOmletFirstInitDone == false && mOmletFirstInitFailed == false);
					}
				}
				// After a failed wait nothing is rebuilt; after a finished init the thumbnail
				// holder is created once in its own task.
				if(mOmletFirstInitDone)
				{
					if (mOmletIdentitiesThumbnailHolder == null) {
						AsyncTaskUtil.executeInParallel(new AsyncTask<Void,Void,Void>() {
							@Override
			                protected Void doInBackground(Void... params) {
								mOmletIdentitiesThumbnailHolder = 
						                OmletIdentitiesThumbnailHolder.getInstance(getApplicationContext(), getDataManager());
								return null;
							}
						});
					}
					// With version code 129 or higher the service can report login state: logged
					// in with a full list, or logged out with only the placeholder, already
					// matches, so the method returns early.
					if (OmletServiceBinder.sOmletVersionCode >= 129) {
						IOsmService service = OmletServiceBinder.getInstance();
						if (service != null) {
							try {
								boolean isOmletLoggedIn = service.isLoggedIn();
								if (isOmletLoggedIn == true && mSharedList != null && mSharedList.size() > 1) {
									return null;
								} else if (isOmletLoggedIn == false && (mSharedList == null || mSharedList.size() == 1)) {
									return null;
								}
							} catch (RemoteException e) { /* DO NOTHING */ }
						}
					} else {
						// For lower version codes, a bound service and a full list count as up to
						// date.
						if (OmletServiceBinder.getInstance() != null && mSharedList != null && mSharedList.size() > 1) {
							return null;
						}
					}
					// Clearing the done flag makes a later rescanSharedList wait for this new
					// initSharedList run.
					mOmletFirstInitDone = false;
					AsyncTaskUtil.executeInParallel(new AsyncTask<Void,Void,Void>() 	{
						@Override
		                protected Void doInBackground(Void... params) {
							initSharedList();
							return null;
						}
					});
				}
				return null;
			}
		});
	}
	
	/**
	 * Returns the ACTIONID of the checked row, or null when nothing is checked or the position is
	 * beyond the adapter's rows.
	 */
	private String getItemAccountIfNeed(ListView listView) {
		String account = null;
		int prePosition = listView.getCheckedItemPosition();
		if (prePosition != -1) {
			try {
				account = ((HashMap<String, String>) 
						listView.getAdapter().getItem(prePosition)).get(ACTIONID);
			} catch (IndexOutOfBoundsException e) {
				// Do nothing.
			}
		}
		return account;
	}
	
	/**
	 * Returns the TITLE of the checked row, or null when nothing is checked or the position is
	 * beyond the adapter's rows; callers use it to re-check the same row after rebuilding a list.
	 */
	private String getItemTitleIfNeed(ListView listView) {
		String title = null;
		int prePosition = listView.getCheckedItemPosition();
		if (prePosition != -1) {
			try {
				title = ((HashMap<String, String>) 
						listView.getAdapter().getItem(prePosition)).get(TITLE);
			} catch (IndexOutOfBoundsException e) {
				// Do nothing.
			}
		}
		return title;
	}
	
	/**
	 * Clears the check, then checks the first row whose title matches and whose account id is null
	 * or equal to account, and highlights that list. With no match nothing stays checked;
	 * exceptions, such as a row without a title, are only logged.
	 */
	private void refreshCheckedItemIfNeed(ListView listView, String title, String account, int which) {
		listView.setItemChecked(AdapterView.INVALID_POSITION, false);
		try {
			for (int i = 0; i < listView.getCount(); i++) {
				HashMap<String, String> hashMap = (HashMap<String, String>) listView.getAdapter().getItem(i);
	
				// A row with no ACTIONID matches any account, so in the shared list, whose rows
				// carry no ACTIONID, a title match alone is enough.
				if (hashMap.get(TITLE).equals(title) &&
						(hashMap.get(ACTIONID) == null || hashMap.get(ACTIONID).equals(account))) {
					listView.setItemChecked(i, true);
					setUpDrawerHighlight(which, i);
					return;
				}
			}
		} catch (Exception e) {
			Log.w(TAG, "Exception when refreshing CheckedItemIfNeed: " + e.toString());
		}
	}
	
	/**
	 * Builds one row per drawer string, with an empty icon; setupListView binds these rows to the
	 * device list.
	 */
	private void initDeviceList(){
		   if(ifEventWallExist){
			   mDeviceAlbumStrings = getResources().getStringArray(R.array.drawer_device_full_list);
		   }
		   else{
			   mDeviceAlbumStrings = getResources().getStringArray(R.array.drawer_device_no_event);
		   }
		   mDeviceList = new ArrayList<HashMap<String, Object>>();
		   for(int i = 0; i< mDeviceAlbumStrings.length;i++){
	    	 HashMap<String, Object> hmDevice = new HashMap<String, Object>();
	    	 hmDevice.put(ICON,"");
	     	 hmDevice.put(TITLE,mDeviceAlbumStrings[i]);
	     	 mDeviceList.add(hmDevice);
		   }
		   
		   // Without the face library the row at the FACE_MODE position is removed: index 4 in the
		   // table with events, index 3 in the one without, as in mDeviceCluster and
		   // mDeviceClusterNoEvent.
		   if (!FaceUtils.IsSoFileExist()) {
			   if (ifEventWallExist) {
			    	mDeviceList.remove(4);
			   } else {
				   mDeviceList.remove(3);
			   }
			   AbstractEPhotoActivity.Utility.setListViewHeightBasedOnChildren(mDeviceListView, getApplicationContext());
		   }
	}
	
	/**
	 * Runs on a background thread and decides whether the shared list shows full entries or a
	 * status row. It always posts one handler message and then sets mOmletFirstInitDone, on every
	 * path.
	 */
	private void initSharedList() {
        int messageId = R.string.drawer_detecting_accounts;
		try {
			PackageManager pm = getPackageManager();
			if (pm != null) {
				PackageInfo pInfo = pm.getPackageInfo("mobisocial.omlet", 0);  
				// Version code 129 or higher is needed for the identity provider; a lower code
				// chooses the "update version" text instead of the detecting text.
				if (pInfo.versionCode >= 129) {
					ContentResolver resolver = getContentResolver();
					// Acquiring the client only checks that the provider exists; it is released at
					// once and queries go through the resolver.
					ContentProviderClient omletClient = resolver.acquireContentProviderClient(OmletAPI.IDENTITY_URI);
					if (omletClient != null) {
						omletClient.release();
						Cursor cursor = null;
						try {
							// Counts identities marked owned; at least one means an account is
							// signed in. Query failures are swallowed and fall through to the
							// status row.
							cursor = resolver.query(OmletAPI.IDENTITY_URI,
									new String[] { "Id" },
									"Owned = 1", null, null);
							if (cursor != null && cursor.getCount() > 0) {
								// Registration and service binding happen once; the observer then
								// calls rescanSharedList whenever owned identities change.
								if (mOmletObserverRegistered == false) {
									resolver.registerContentObserver(OmletAPI.IDENTITY_OWNER_URI, false, mOmletObserver);
									OmletServiceBinder.bindOsmService(this);
									mOmletObserverRegistered = true;
								}
								mHandler.sendEmptyMessage(MSG_OMLET_LIST_LOGIN_CHANGED);
								mOmletFirstInitDone = true;
								return;
							}
						} catch (Exception e1) {
						} finally {
							if (cursor != null) {
								cursor.close();
								cursor = null;
							}
						}
					}
				} else {
					messageId = R.string.drawer_omlet_update_version;
				}
			} 
		} catch (PackageManager.NameNotFoundException e) {
			// DO NOTHING
		}
		// No available omlet app. show text view.
		Message message = Message.obtain(mHandler, MSG_OMLET_LIST_LOGIN_CHANGED_TEXT);
		message.arg1 = messageId;
		mHandler.sendMessage(message);
		mOmletFirstInitDone = true;
	}
		
	/**
	 * Synchronized with initCloudList because both can run from posted tasks and callbacks. It
	 * rebuilds mHomeCloudList in place, so the adapter holding this list sees the new rows.
	 */
	private synchronized void initHomeCloudList(){
		if(mHomeCloudDataBase == null){
			mHomeCloudDataBase = ((EPhotoAppImpl) getApplication()).getCloudDataFactory().getHomeCloudDataBase(getApplicationContext());
		}
		
		// The whole section is hidden when AZS is available but home cloud is not on the device;
		// the list is then left as it was.
		if (EPhotoAppImpl.isAZSAvailable() && !mHomeCloudDataBase.availabeInDevice(getApplicationContext())) {
			mHomeCloudDrawerLayout.setVisibility(View.GONE);
		} else {
			mHomeCloudDrawerLayout.setVisibility(View.VISIBLE);
			
			if(mHomeCloudList != null){
				mHomeCloudList.clear();
			}else{
				mHomeCloudList = new ArrayList<HashMap<String, String>>();
			}
			
			boolean isServiceBound = false;
			if (isCFSAvailable)
				isServiceBound = ((EPhotoAppImpl) getEPhotoApplication()).isCFSReady();
			
			// With AZS available and the CFS service not bound yet, the list stays empty until a
			// later rescan.
			if (EPhotoAppImpl.isAZSAvailable() && !isServiceBound) {
			} else {
				
				if(LogFunction.isLogined(CloudUtils.STR_HOMEBOX, null, getApplicationContext())){
				   Log.d(TAG,"HomeCloud Logined !!");
				   
					// Each account id gives one row per known device: two ids and three devices
					// give six rows.
					String[] actions = mHomeCloudDataBase.getAccountUserId(getApplicationContext());
					if (actions != null)
					{
						for (int i = 0 ; i < actions.length ; i++) 
					  	{
							String accName = WebServiceStub.getHomeBoxAccount(getApplicationContext());
							DebugLog.d(TAG,"HomeCloud account name = " + accName );
							
							HashMap<String, String> hmCloud = new HashMap<String, String>();
							
							hmCloud.put(ICON, String.valueOf(R.drawable.asus_ep_icon_homecloud));
							hmCloud.put(TITLE, CloudUtils.STR_HOMEBOX);
							hmCloud.put(CLOUDNAME, getString(R.string.stub_request_ability_home_search_device));

							List<String> devices = null;
					        devices = WebServiceStub.getHomeBoxDevices();
					        
					        if (devices != null && devices.size() != 0)
					        {
						        for (int k = 0 ; k < devices.size(); k++) {
						        	// Copies the template map, so each device row is its own map
						        	// instead of all rows sharing and overwriting one.
						        	hmCloud = new HashMap<String, String>(hmCloud);
						        	Log.d(TAG,"HomeCloud devices.size() = "+devices.size() );
						        	
						        	hmCloud.put(TITLE, "");
						        	hmCloud.put(CLOUDNAME, devices.get(k));
						        	hmCloud.put(ACCOUNT, "");
						        	hmCloud.put(ACTIONID, actions[i]);
	
											// status image
						        	 String state = WebServiceStub.getHomeBoxDeviceState(k);
						        	 
						        	 // While the time-out flag is set, every row shows the
						        	 // stale-status icon instead of the reported state, so a tap
						        	 // refreshes first.
						        	 if(mIsHomeBoxTimeOut){
						        		 hmCloud.put(STATUS, HOME_BOX_TIME_OUT_STATUS);
						             }else{
						            	 hmCloud.put(STATUS, state);
						             }
							         
						        	mHomeCloudList.add(hmCloud);
						        }
					        }
					        else
					        {
					        	// Logged in but no device list yet: a single "choose device" row
					        	// whose tap starts a device refresh.
					        	Log.d(TAG,"First launch");
					        	hmCloud.put(ICON, String.valueOf(R.drawable.asus_ep_icon_homecloud));
					        	hmCloud.put(TITLE, "");
					        	hmCloud.put(CLOUDNAME, getString(R.string.stub_request_ability_home_choose_device));
					        	hmCloud.put(ACCOUNT, "");
					        	hmCloud.put(ACTIONID, "");
					        	hmCloud.put(STATUS, "");
					        	mHomeCloudList.add(hmCloud);
					        }
						}
				  	}
					else
					{
						Log.e(TAG, "HomeCloud action is null !!");
					}
				}else{
					if(mHomeCloudDataBase != null){
						Log.d(TAG,"HomeCloud not Logined !!" );
					}
					// Not logged in: a single login row; its tap goes to the contacts-permission
					// dialog or to the login flow.
					HashMap<String, String> hmCloud = new HashMap<String, String>();
					hmCloud.put(ICON, String.valueOf(R.drawable.asus_ep_icon_homecloud));
					hmCloud.put(TITLE, "");
					hmCloud.put(CLOUDNAME, getString(R.string.drawer_cloud_login));
					hmCloud.put(ACCOUNT, "");
					hmCloud.put(ACTIONID, "");
					hmCloud.put(STATUS, "");
					mHomeCloudList.add(hmCloud);
				}
			
			}
		}
	}

	/**
	 * Rebuilds mCloudList in place with one row per usable account of every cloud source other
	 * than home box. A source is skipped while its SNS or CFS service is unavailable or not ready,
	 * and when it is not logged in.
	 */
	private synchronized void initCloudList() {
		if(mCloudList != null){
			mCloudList.clear();
		}else{
			mCloudList = new ArrayList<HashMap<String, String>>();
		}

		for (CloudDataFactory.CloudDataBase cd : mCloudData) {
			// home cloud
			if(cd.isHomeBoxCloud())
				continue;
			
			// A source that is neither SNS nor CFS keeps isServiceBound false and is always
			// skipped.
			boolean isServiceBound = false;
			if (SNSFunctionProxy.isSNSSource(cd.getSourceInt())) {
				if (isSNSAvailable) {
					isServiceBound = ((EPhotoAppImpl) getEPhotoApplication()).isSNSReady();
				}
			} else if (CFSFunctionProxy.isCFSSource(cd.getSourceInt())) {
				if (isCFSAvailable) {
					isServiceBound = ((EPhotoAppImpl) getEPhotoApplication()).isCFSReady();
				}
			}
			if (!isServiceBound)
				continue;
			
			if(LogFunction.isLogined(cd.getSourceString(), null, getApplicationContext())){
				Log.d(TAG,"Drawer : "+cd.getSourceString()+"Logined !!" );
				String[] actions = cd.getAccountUserId(getApplicationContext());
				if (actions != null)
				{
					for (int i = 0 ; i < actions.length ; i++) 
				  	{
				  		String accName = WebServiceStub.getAccountNameByUserId(cd.getSourceInt(), actions[i],getApplicationContext());
				  		// Single-account sources keep only the first account id; for example, with
				  		// ids [a, b] only a gets a row.
				  		if (cd.supportMultiAccount()) {
				  			DebugLog.d(TAG,"Account name = " + accName);
				  			DebugLog.d(TAG,"actions = " + actions[i]);
						} else {
							if (i >= 1) {
								Log.d(TAG, "not support multi-account");
								continue;
							}
						}
			  			// Accounts whose sync is off get no row.
			  			boolean isSyncable = LogFunction.isSyncable(cd.getSourceString(), getApplicationContext(), accName);
			  			if(!isSyncable){
			  				continue;
			  			}
			  			HashMap<String, String> hmCloud = new HashMap<String, String>();
						hmCloud.put(ICON, String.valueOf(cd.getDrawerIconId()));
						hmCloud.put(TITLE, cd.getSourceString());
						hmCloud.put(CLOUDNAME, getString(cd.getStringResId()));
						if (cd.supportMultiAccount()) {
							// The name label appears only for multi-account sources with more than
							// one account and is the text before the first "@", shown in
							// parentheses after the cloud name.
							if (actions.length > 1) {
								String account = accName.substring(0, accName.indexOf("@"));
								hmCloud.put(ACCOUNT, " (" + account + ")");
								hmCloud.put(ACTIONID, actions[i]);
							} else {
								hmCloud.put(ACCOUNT, "");
								hmCloud.put(ACTIONID, actions[i]);
							}
						} else {
							hmCloud.put(ACCOUNT, "");
							hmCloud.put(ACTIONID, "");
						}
						hmCloud.put(STATUS, cd.getStatusId());
	
						mCloudList.add(hmCloud);
				  	}
				}
			}
		}
	}
	
	/**
	 * Shows at most one permission dialog at a time; its positive button opens the app's system
	 * settings page.
	 */
	public void showContactsPermissionDialog(int msgId) {

    	if(mPhonePermissionDialog == null || mPhonePermissionDialog.isShowing() == false){

    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle(getString(R.string.photo_permission_needed_title));
	        String app_name = getResources().getString(R.string.app_name);
	        builder.setMessage(getString(msgId,app_name));
	        builder.setCancelable(false);
	        builder.setPositiveButton(R.string.photo_permission_needed_setting,
	    	    new DialogInterface.OnClickListener() {
	    		    public void onClick(DialogInterface dialog, int id) {
	    		    	callSettingPage();
	    		    	dialog.dismiss();
	    		    }
	        });
	        builder.setNegativeButton(R.string.alertdialog_cancel,
	      		new DialogInterface.OnClickListener() {
	      		    public void onClick(DialogInterface dialog, int id) {
	      		    	dialog.dismiss();
	      		    }
	        });
	        
	        mPhonePermissionDialog = builder.create();
	        mPhonePermissionDialog.show();
    	}
    }
	
	/**
	 * Binds adapters and click handlers for all four drawer lists, registers callbacks that rescan
	 * the cloud lists when the services deliver data, then restores the highlight from
	 * mDrawerWhichList and mDrawerWhichItem. It runs each time MSG_AZS_LIST_INITED is handled.
	 */
	private void setupListView(){
		   
		 String[] from = { ICON,TITLE };
		 int[] to = { R.id.grideview_imageview_recent, R.id.gridview_textview_recent };

		 String[] from_cloud = { ICON, CLOUDNAME, ACCOUNT, STATUS };
	     int[] to_cloud = { R.id.icon_cloud, R.id.title_cloud, R.id.account_cloud, R.id.drawer_cloud_list_item_status};
	     int[] to_homecloud = { R.id.drawer_homecloud_list_item_icon, R.id.title_homecloud, R.id.account_homecloud, 
	     						R.id.status_homecloud };
	     
	   	 mDeviceListAdapter = new SimpleDrawerAdapter(this,mDeviceList,
	   			EPhotoUtils.isVZWSku() ? R.layout.asus_ephoto_drawer_vzw_list_item : R.layout.asus_ephoto_drawer_list_item, from, to);
	   	 mDeviceListAdapter.setEventVisible(ifEventWallExist);
	   	 mDeviceListView.setAdapter(mDeviceListAdapter);
	   	 // The device list counts as checked from the start, so setUpDrawerHighlight clears it
	   	 // when another list is chosen.
	   	 mDeviceLastCheckPosition = 0;
	     mDeviceListAdapter.notifyDataSetChanged();
	     AbstractEPhotoActivity.Utility.setListViewHeightBasedOnChildren(mDeviceListView, getApplicationContext());
	     mDeviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){		
				@Override
				public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
					// Picks the position table that matches the rows initDeviceList built; each
					// branch only chooses an analytics label, plus trash handling.
					if(ifEventWallExist){
						if(FaceUtils.IsSoFileExist()){
							if(mDeviceCluster[position] == PHOTO_MODE){
								AsusTracker.sendEvents(EPhotoAppImpl.getAppContext(), "Button Press", "Device Photos", "All Photos", null);
							}else {
			        	        switch(mDeviceCluster[position]){
			        	              case ALBUM_MODE:
			        	            	AsusTracker.sendEvents(EPhotoAppImpl.getAppContext(), "Button Press", "Device Photos", "Albums", null);
			        	            	break;
			        	              case EVENT_MODE:
			        	            	AsusTracker.sendEvents(EPhotoAppImpl.getAppContext(), "Button Press", "Device Photos", "Events Wall", null);
			        	                break;
			        	              case VIDEO_MODE:
			        	            	AsusTracker.sendEvents(EPhotoAppImpl.getAppContext(), "Button Press", "Device Photos", "All Videos", null);
			        	            	break;
			        	              case TRASH_MODE:
			        	            	AsusTracker.sendEvents(EPhotoAppImpl.getAppContext(), "Button Press", "Device Photos", "Trash", null);
			        	            	// Opening the trash clears the new-trash badge and the
			        	            	// drawer notice preference, and replaces the red-dot
			        	            	// toggle icon with the plain one.
			        	            	mDeviceListAdapter.setHaveNewTrashPref(false);
			        	            	SharedPreferences sp = getSharedPreferences("trash_pref", Context.MODE_PRIVATE);
			        	            	if (sp.getBoolean("drawer_notice_pref", true)) {
			        	            		sp.edit().putBoolean("drawer_notice_pref", false).commit();
			        	            		mDrawerToggle.setToggleIcon(AsusThemeUtility.getInstance(getApplicationContext()).getResourceIdByAttribute(AsusThemeUtility.ATTR_MAIN_ACTIONBAR_DRAWER_DRAWABLE));
			        	            	}
			        	            	break;
			        	              default:
			        	            	AsusTracker.sendEvents(EPhotoAppImpl.getAppContext(), "Button Press", "Device Photos", "Face detection", null);
			        	            	  break;
			        	   }
		               }
					}else {
						if (mDeviceClusterNoFace[position] == PHOTO_MODE) {
							AsusTracker.sendEvents(
									EPhotoAppImpl.getAppContext(),
									"Button Press", "Device Photos",
									"All Photos", null);
						} else {
							switch (mDeviceClusterNoFace[position]) {
							case ALBUM_MODE:
								AsusTracker.sendEvents(EPhotoAppImpl.getAppContext(), "Button Press", "Device Photos", "Albums", null);
								break;
							case EVENT_MODE:
								AsusTracker.sendEvents(EPhotoAppImpl.getAppContext(), "Button Press", "Device Photos", "Events Wall", null);
								break;
							case VIDEO_MODE:
								AsusTracker.sendEvents(EPhotoAppImpl.getAppContext(), "Button Press", "Device Photos", "All Videos", null);
								break;
							case TRASH_MODE:
								AsusTracker.sendEvents(EPhotoAppImpl.getAppContext(), "Button Press", "Device Photos", "Trash", null);
								mDeviceListAdapter.setHaveNewTrashPref(false);
								SharedPreferences sp = getSharedPreferences("trash_pref", Context.MODE_PRIVATE);
								if (sp.getBoolean("drawer_notice_pref", true)) {
									sp.edit().putBoolean("drawer_notice_pref", false).commit();
									mDrawerToggle.setToggleIcon(AsusThemeUtility.getInstance(getApplicationContext()).getResourceIdByAttribute(AsusThemeUtility.ATTR_MAIN_ACTIONBAR_DRAWER_DRAWABLE));
								}
								break;
							default:
								AsusTracker.sendEvents(EPhotoAppImpl.getAppContext(), "Button Press", "Device Photos", "Face detection", null);
								break;
							}
						}
					}
                }else {
                	if (FaceUtils.IsSoFileExist()) {
						if (mDeviceClusterNoEvent[position] == PHOTO_MODE) {
							AsusTracker.sendEvents(
									EPhotoAppImpl.getAppContext(),
									"Button Press", "Device Photos",
									"All Photos", null);
						} else {
							switch (mDeviceClusterNoEvent[position]) {
							case ALBUM_MODE:
								AsusTracker.sendEvents(
										EPhotoAppImpl.getAppContext(),
										"Button Press", "Device Photos",
										"Albums", null);
								break;
							case EVENT_MODE:
								AsusTracker.sendEvents(
										EPhotoAppImpl.getAppContext(),
										"Button Press", "Device Photos",
										"Events Wall", null);
								break;
							case VIDEO_MODE:
								AsusTracker.sendEvents(
										EPhotoAppImpl.getAppContext(),
										"Button Press", "Device Photos",
										"All Videos", null);
								break;
							case TRASH_MODE:
								AsusTracker.sendEvents(
										EPhotoAppImpl.getAppContext(),
										"Button Press", "Device Photos",
										"Trash", null);
								mDeviceListAdapter.setHaveNewTrashPref(false);
								SharedPreferences sp = getSharedPreferences(
										"trash_pref", Context.MODE_PRIVATE);
								if (sp.getBoolean(
										"drawer_notice_pref", true)) {
									sp.edit()
											.putBoolean(
													"drawer_notice_pref",
													false).commit();
									mDrawerToggle
											.setToggleIcon(AsusThemeUtility
													.getInstance(
															getApplicationContext())
													.getResourceIdByAttribute(
															AsusThemeUtility.ATTR_MAIN_ACTIONBAR_DRAWER_DRAWABLE));
								}
								break;
							default:
								AsusTracker.sendEvents(
										EPhotoAppImpl.getAppContext(),
										"Button Press", "Device Photos",
										"Face detection", null);
								break;
							}
						}
					} else {
						if (mDeviceClusterNoEventNoFace[position] == PHOTO_MODE) {
							AsusTracker.sendEvents(
									EPhotoAppImpl.getAppContext(),
									"Button Press", "Device Photos",
									"All Photos", null);
						} else {
							switch (mDeviceClusterNoEventNoFace[position]) {
							case ALBUM_MODE:
								AsusTracker.sendEvents(
										EPhotoAppImpl.getAppContext(),
										"Button Press", "Device Photos",
										"Albums", null);
								break;
							case EVENT_MODE:
								AsusTracker.sendEvents(
										EPhotoAppImpl.getAppContext(),
										"Button Press", "Device Photos",
										"Events Wall", null);
								break;
							case VIDEO_MODE:
								AsusTracker.sendEvents(
										EPhotoAppImpl.getAppContext(),
										"Button Press", "Device Photos",
										"All Videos", null);
								break;
							case TRASH_MODE:
								AsusTracker.sendEvents(
										EPhotoAppImpl.getAppContext(),
										"Button Press", "Device Photos",
										"Trash", null);
								mDeviceListAdapter.setHaveNewTrashPref(false);
								SharedPreferences sp = getSharedPreferences(
										"trash_pref", Context.MODE_PRIVATE);
								if (sp.getBoolean(
										"drawer_notice_pref", true)) {
									sp.edit()
											.putBoolean(
													"drawer_notice_pref",
													false).commit();
									mDrawerToggle
											.setToggleIcon(AsusThemeUtility
													.getInstance(
															getApplicationContext())
													.getResourceIdByAttribute(
															AsusThemeUtility.ATTR_MAIN_ACTIONBAR_DRAWER_DRAWABLE));
								}
								break;
							default:
								AsusTracker.sendEvents(
										EPhotoAppImpl.getAppContext(),
										"Button Press", "Device Photos",
										"Face detection", null);
								break;
							}
						}
					}
                }
				// Highlights and closes first; the result is sent 220 ms later, after the close
				// animation has started. onStop removes the pending runnable with all other
				// mHandler callbacks.
				setUpDrawerHighlight(DRAWER_LIST_DEVICE, position);
				mDrawerLayout.closeDrawers();				
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent();	
						Bundle bundle = new Bundle();   
					    bundle.putInt("drawer_list", DRAWER_LIST_DEVICE);
					    bundle.putInt("drawer_position", position);
					    bundle.putBoolean("drawer_event_exist", ifEventWallExist);
						intent.putExtras(bundle);
						setResult(1, intent);
		       			finish();
					}
				}, 220);
			}
     });
      mCloudListAdapter = new SimpleCloudDrawerAdapter(this, mCloudList,
    		  R.layout.asus_ephoto_drawer_cloud_list_item, from_cloud, to_cloud);
	  // Empty strings hide their view. A non-empty string goes to a TextView as text, and to any
	  // other view as a drawable id parsed from the string, as stored with
	  // String.valueOf(R.drawable...).
	  mCloudListAdapter.setViewBinder(new SimpleAdapter.ViewBinder(){
		  public boolean setViewValue(View view, Object data,
	                String textRepresentation) {
	            if ((view instanceof TextView) & (data instanceof String)) {
	                TextView tv = (TextView) view;
	                if (!((String) data).equals("")) {
		                tv.setText((String)data);
		                tv.setVisibility(View.VISIBLE);
	                }
	                else
	                	tv.setVisibility(View.GONE);
	                
	            } else if ((data instanceof String)) {
	            	ImageView iv = (ImageView) view;
	            	if (!((String) data).equals("")) {
		                iv.setImageResource(Integer.valueOf((String) data));
		                iv.setVisibility(View.VISIBLE);
	                }
	            	else
	                	iv.setVisibility(View.GONE);
	            }
	            return true;
	        }
		  
	  });	
	  mCloudListView.setAdapter(mCloudListAdapter);
	  
      AbstractEPhotoActivity.Utility.setListViewHeightBasedOnChildren(mCloudListView, getApplicationContext());
      mCloudListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){		
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// A tap on the row that is already highlighted only closes the drawer.
				if (mCloudLastCheckPosition == position) {
					mDrawerLayout.closeDrawers();
				} else {
					final String titleString = mCloudList.get(position).get(TITLE);
                    if (titleString != null) {
                    	AsusTracker.sendEvents(EPhotoAppImpl.getAppContext(), "Button Press", "Cloud", titleString, null);
                    }
					((EPhotoAppImpl) getApplication()).bindCloudService(true, MapActivity.this);
					// SNS and CFS rows wait for their service to deliver data before highlighting
					// and returning result 4; other sources return after 220 ms without the
					// highlight step.
					if (SNSFunctionProxy.isSNSSource(CloudUtils.getSourceByTitle(titleString))) {
						((EPhotoAppImpl) getApplication()).setSNSServiceCallback(new WaitDataCallback(false) {
							@Override
							public void onDataGot() {
								onCloudClick(titleString, position);
								mHandler.postDelayed(new Runnable() {
									@Override
									public void run() {
										Intent intent = new Intent();   
										Bundle bundle = new Bundle();
										bundle.putInt("drawer_list", DRAWER_LIST_CLOUD);
										bundle.putInt("drawer_position", position);
										bundle.putString("cloud_title", titleString);
										bundle.putString("action_id", mCloudList.get(position).get(ACTIONID));
										bundle.putString("account", mCloudList.get(position).get(ACCOUNT));
										intent.putExtras(bundle);
										setResult(4, intent);
										finish();
									}
								}, 220);
							}});
					} else if (CFSFunctionProxy.isCFSSource(
							CloudUtils.getSourceByTitle(titleString))) {
						((EPhotoAppImpl) getApplication()).setCFSServiceCallback(new WaitDataCallback(false) {
							@Override
							public void onDataGot() {
								onCloudClick(titleString, position);
								mHandler.postDelayed(new Runnable() {
									@Override
									public void run() {
										Intent intent = new Intent();   
										Bundle bundle = new Bundle();
										bundle.putInt("drawer_list", DRAWER_LIST_CLOUD);
										bundle.putInt("drawer_position", position);
										bundle.putString("cloud_title", titleString);
										bundle.putString("action_id", mCloudList.get(position).get(ACTIONID));
										bundle.putString("account", mCloudList.get(position).get(ACCOUNT));
										intent.putExtras(bundle);
										setResult(4, intent);
										finish();
									}
								}, 220);
							}});
					} else {
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								Intent intent = new Intent();   
								Bundle bundle = new Bundle();
								bundle.putInt("drawer_list", DRAWER_LIST_CLOUD);
								bundle.putInt("drawer_position", position);
								bundle.putString("cloud_title", titleString);
								bundle.putString("action_id", mCloudList.get(position).get(ACTIONID));
								bundle.putString("account", mCloudList.get(position).get(ACCOUNT));
								intent.putExtras(bundle);
								setResult(4, intent);
								finish();
							}
						}, 220);
					}
				}
			}
      });
      
      // Home cloud
      if(mHomeCloudDataBase == null){	
		mHomeCloudDataBase = ((EPhotoAppImpl) getApplication()).getCloudDataFactory().getHomeCloudDataBase(getApplicationContext());
      }
      
      // The home-cloud adapter exists only under the same condition in which initHomeCloudList
      // shows the section.
      if (!EPhotoAppImpl.isAZSAvailable() || mHomeCloudDataBase.availabeInDevice(getApplicationContext())) {
    	 mHomeCloudListAdapter = new SimpleHomeCloudDrawerAdapter(this, mHomeCloudList,
    		  R.layout.asus_ephoto_drawer_home_cloud_list_item, from_cloud, to_homecloud);
    	 mHomeCloudListAdapter.setViewBinder(new SimpleAdapter.ViewBinder(){
		  public boolean setViewValue(View view, Object data,
	                String textRepresentation) {
	            if ((view instanceof TextView) & (data instanceof String)) {
	                TextView tv = (TextView) view;
	                if (!((String) data).equals("")) {
		                tv.setText((String)data);
		                tv.setVisibility(View.VISIBLE);
	                }
	                else
	                	tv.setVisibility(View.GONE);
	                
	            } else if ((data instanceof String)) {
	            	ImageView iv = (ImageView) view;
	            	if (!((String) data).equals("")) {
		                iv.setImageResource(Integer.valueOf((String) data));
		                iv.setVisibility(View.VISIBLE);
	                }
	            	else
	                	iv.setVisibility(View.GONE);
	            }
	            return true;
	        }
		  
	  	});	
	  	mHomeCloudListView.setAdapter(mHomeCloudListAdapter);
      	AbstractEPhotoActivity.Utility.setListViewHeightBasedOnChildren(mHomeCloudListView, getApplicationContext());
      	mHomeCloudListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){		
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) 
	        {
				// The row is checked at once, before the CFS data arrives; later branches reset
				// the highlight through setDrawerItemState.
				mHomeCloudPosition = position;
				mHomeCloudLastCheckPosition = position;
                mHomeCloudListView.setItemChecked(position, true);
                mHomeCloudListAdapter.setItemSelected(position);
                mHomeCloudListAdapter.notifyDataSetChanged();
                
					((EPhotoAppImpl) getApplication()).bindCloudService(true, MapActivity.this);
					
					((EPhotoAppImpl) getApplication()).setCFSServiceCallback(new WaitDataCallback(false) {

						@Override
						public void onDataGot() {
				        	if(LogFunction.isLogined(CloudUtils.STR_HOMEBOX, null, getApplicationContext()))
				        	{
								List<String> devices = null;
							    devices = WebServiceStub.getHomeBoxDevices();
							    
							    if (devices != null && devices.size() != 0)
							    {
							        // While states are considered stale, the tap starts a device
							        // refresh with a progress spinner and stops;
							        // HomeBoxUpdateListener then rebuilds the list and, with one
							        // device, opens it.
							        if(mIsHomeBoxTimeOut)
							        {
							        	String HomeCloud = getApplicationContext().getString(R.string.drawer_cloud_homecloud);
										String message = getApplicationContext().getString(R.string.message_wait);
										String checkMsg = String.format(message, HomeCloud);
										Toast.makeText(getApplicationContext(), checkMsg, Toast.LENGTH_SHORT).show();
										
										mIsHomeBoxGetingDevice = true;
										mHomeCloudListAdapter.setProgressing(mIsHomeBoxGetingDevice);
										mHomeCloudListAdapter.notifyDataSetChanged();
						        		
										WebServiceStub.updateHomeBoxDevices(getApplicationContext(), new HomeBoxUpdateListener());
										
										setDrawerItemState();
										if (null != mDrawerLayout) {
											mDrawerLayout.closeDrawers();
										}
										
										Log.d(TAG, "HomeBoxTimeOut return");
										
										return;
							        }
							        
						            // Reads the fresh row at the tapped position; a device that is
						            // on is selected and the activity returns result 2 with the
						            // home-cloud type bit.
						            HashMap<String, String> map = (HashMap<String, String>) mHomeCloudListAdapter.getItem(position);
						            String state = map.get(STATUS);
						            String device = map.get(CLOUDNAME);
						            
						            if (WebServiceStub.isHomeBoxDeviceOn(state))
						            {
						            	AsusTracker.sendEvents(EPhotoAppImpl.getAppContext(), "Button Press", "Home Cloud", "Home Cloud", null);
						            	
						            	Log.i(TAG, "isHomeBoxDeviceOn");
						                // set device
						                WebServiceStub.setHomeBoxDevice(getApplicationContext(), device);
						                // start caller
						                if (null != mDrawerLayout) {
											mDrawerLayout.closeDrawers();
										}
						                setUpDrawerHighlight(DRAWER_LIST_HOME_CLOUD, position);
						                mHandler.postDelayed(new Runnable() {
											@Override
											public void run() {
						                        Intent intent = new Intent();	
						                        Bundle bundle = new Bundle();
											    bundle.putInt("drawer_list", DRAWER_LIST_HOME_CLOUD);
											    bundle.putInt("drawer_position", position);
											    bundle.putInt("homecloud_typebit", mHomeCloudDataBase.getTypeBit());
											    intent.putExtras(bundle);
											    setResult(2, intent);
						                        finish();
											}
										}, 220);
						            }
						            else if (WebServiceStub.isHomeBoxDeviceSuspend(state))
						            {
						                Log.i(TAG, "isHomeBoxDeviceSuspend");
						                String message = getApplicationContext().getString(R.string.stub_request_ability_home_box_wakeup);
						                String wakeupMsg = String.format(message, device);
						                Toast.makeText(getApplicationContext(), wakeupMsg, Toast.LENGTH_SHORT).show();
						                // A suspended device is set as current and a sync is
						                // started with a wake-up listener that reports success or
						                // failure by toast.
						                HomeBoxWakeUpListener hbWakeUpListener = new HomeBoxWakeUpListener(device);
										WebServiceStub.setHomeBoxDevice(getApplicationContext(), device);
										WebServiceStub.startSyncAllImage(6, getApplicationContext(), hbWakeUpListener);
						    			setDrawerItemState();
										if (null != mDrawerLayout) {
											mDrawerLayout.closeDrawers();
										}
						            }
						            else
						            {
						            	Log.i(TAG, "isHomeBoxDeviceOff");
						                String message = getApplicationContext().getString(R.string.stub_request_ability_home_box_offline);
						                String offLineMsg = String.format(message, device);
						                Toast.makeText(getApplicationContext(), offLineMsg, Toast.LENGTH_SHORT).show();
						    			setDrawerItemState();
										if (null != mDrawerLayout) {
											mDrawerLayout.closeDrawers();
										}
						            }
							    }
							    else
							    {
							    	// Logged in without any device list: the refresh starts
							    	// without the progress spinner.
							    	Log.i(TAG, "Get device list");

					        		String HomeCloud = getApplicationContext().getString(R.string.drawer_cloud_homecloud);
									String message = getApplicationContext().getString(R.string.message_wait);
									String checkMsg = String.format(message, HomeCloud);
									Toast.makeText(getApplicationContext(), checkMsg, Toast.LENGTH_SHORT).show();
									
									WebServiceStub.updateHomeBoxDevices(getApplicationContext(), new HomeBoxUpdateListener());
									
									setDrawerItemState();
									if (null != mDrawerLayout) {
										mDrawerLayout.closeDrawers();
									}
							    }
				        	}
				        	else
				        	{
							    // Not logged in: ask for the contacts permission or start the home cloud login
								if (!EPhotoUtils.hasContactsPermission(MapActivity.this)){
				    			    
				    				showContactsPermissionDialog(R.string.permission_contacts_message);

									setDrawerItemState();
									if (null != mDrawerLayout) {
										mDrawerLayout.closeDrawers();
									}
								} else {
					        		AsusTracker.sendEvents(EPhotoAppImpl.getAppContext(), "Button Press", "Home Cloud", "Add home cloud service", null);
									
									// Clears the check before the login screen opens, and the
									// login starts 500 ms later; a successful login rebuilds the
									// home-cloud rows.
									mHomeCloudListView.setItemChecked(-1, true);
					                mHomeCloudListAdapter.setItemSelected(-1);

					                mHandler.postDelayed(new Runnable() {
										@Override
										public void run() {
			
					                        LoginListener loginListener = new LoginListener(6) {
					                            @Override
					                            public void onLogin() {
					                                Log.d(TAG,"HomeBox login !!!!");
					                                rescanHomeCloudList(false);
					                            }
					                        };
					                        LogFunction.login(CloudUtils.STR_HOMEBOX, MapActivity.this, null, loginListener);
										}
									}, 500);
					                
					    			setDrawerItemState();
									if (null != mDrawerLayout) {
										mDrawerLayout.closeDrawers();
									}

								}
				        	}
						}
					});
	     	}
      });
    }
	  
	  // The shared list uses the same row layout and key mapping as the device list.
	  mSharedListAdapter = new SimpleShareDrawerAdapter(this,mSharedList,
			  EPhotoUtils.isVZWSku() ? R.layout.asus_ephoto_drawer_vzw_list_item : R.layout.asus_ephoto_drawer_list_item, from, to);
	  mSharedListView.setAdapter(mSharedListAdapter);
      AbstractEPhotoActivity.Utility.setListViewHeightBasedOnChildren(mSharedListView, getApplicationContext());
      mSharedListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){	
          
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) 
	        {
				// Starts creating the thumbnail holder in the background if no earlier path has
				// created it.
				if (mOmletIdentitiesThumbnailHolder == null) {
					AsyncTaskUtil.executeInParallel(new AsyncTask<Void,Void,Void>() {
						@Override
		                protected Void doInBackground(Void... params) {
							mOmletIdentitiesThumbnailHolder = OmletIdentitiesThumbnailHolder.getInstance(getApplicationContext(), getDataManager());
							return null;
						}
					});
				}

				mSharedListView.setItemChecked(position, true);
				mSharedListAdapter.setItemSelected(position);
				mSharedListAdapter.notifyDataSetChanged();

 				if (null != mDrawerLayout) {
 					mDrawerLayout.closeDrawers();
				}
 				
 				// One row is the status placeholder: it clears the check and launches the
 				// installed app, or opens its store page when that app is missing, too old, or
 				// disabled.
 				if (mSharedList.size() == 1) {
 					AsusTracker.sendEvents(EPhotoAppImpl.getAppContext(), "Button Press", "Shared photos", "Login OMlet", null);
 					mSharedListView.setItemChecked( AdapterView.INVALID_POSITION, true);
 	  				mSharedListAdapter.setItemSelected(AdapterView.INVALID_POSITION);

 					PackageManager pm = getPackageManager();
 					PackageInfo pInfo = null;
 					try {
 						pInfo = pm.getPackageInfo("mobisocial.omlet", 0);
 					} catch (PackageManager.NameNotFoundException e1) {}

 					// Launches the app directly only when its version code is at least 129 and it
 					// is enabled; a disabled entry breaks the loop and falls through to the store.
 					if (pInfo != null && pInfo.versionCode >= 129) {
 						List<ApplicationInfo> packages;
 						packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
 						for (ApplicationInfo packageInfo : packages) {
 							if ("mobisocial.omlet".equalsIgnoreCase(packageInfo.packageName)) {
 								if (packageInfo.enabled) {
									startActivity(pm.getLaunchIntentForPackage("mobisocial.omlet"));
									return;
 								} else {
									break;
 								}
 							}
 						}
 					}

 					// The store address depends on CloudUtils.isCNSku or isCTA; if no activity
 					// handles it, a web page with the same choice is tried, and if that fails too
 					// the tap does nothing.
 					try {
						if (CloudUtils.isCNSku() || CloudUtils.isCTA()) {
	 						startActivity(new Intent(Intent.ACTION_VIEW,
	 			                    Uri.parse("wdj://detail/app/mobisocial.omlet")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
						} else {
	 						startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("market://details?id=mobisocial.omlet")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
						}
 					} catch (ActivityNotFoundException e) {
						try {
							if (CloudUtils.isCNSku() || CloudUtils.isCTA()) {
								startActivity(new Intent(
										Intent.ACTION_VIEW,
										Uri.parse("http://www.wandoujia.com/"))
										.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
							} else {
								startActivity(new Intent(
										Intent.ACTION_VIEW,
										Uri.parse("http://play.google.com/store/apps/details?id=mobisocial.omlet"))
										.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
							}
						} catch (android.content.ActivityNotFoundException anfe) {
 						}
 					}
 				} else {
	 				setUpDrawerHighlight(DRAWER_LIST_SHARED, position);
	 				mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
						    Intent intent = new Intent();	
						    Bundle bundle = new Bundle();
						    bundle.putInt("drawer_list", DRAWER_LIST_SHARED);
						    bundle.putInt("drawer_position", position);
						    // The result includes the list size, so the receiver can tell which
						    // shared entries exist.
						    bundle.putInt("share_list_size", mSharedList.size());
						    intent.putExtras(bundle);
						    setResult(3, intent);
						    finish();
						}
					}, 220);
 				}
	        }
		});
		// Whenever a service delivers data, the cloud rows, and for CFS the home-cloud rows, are
		// rebuilt and the add-cloud header is rechecked.
		if (isSNSAvailable == true) {
			((EPhotoAppImpl) getApplication()).setSNSServiceCallback(new WaitDataCallback(false) {
				@Override
				public void onDataGot() {
					rescanCloudList();
					mHandler.sendEmptyMessage(MSG_CLOUDSTATUS_CHANGED);
				}
			});
		}
		if (isCFSAvailable == true) {
			((EPhotoAppImpl) getApplication()).setCFSServiceCallback(new WaitDataCallback(false) {
				@Override
				public void onDataGot() {
					rescanCloudList();
					rescanHomeCloudList(false);
					mHandler.sendEmptyMessage(MSG_CLOUDSTATUS_CHANGED);
				}
			});
		}
		// Re-applies the highlight taken from the intent extras, or from the last tap, to the
		// newly bound adapters.
		setDrawerItemState();
	}
	
	/**
	 * Highlights the tapped cloud row and closes the drawer when the title names a cloud source
	 * other than home box; otherwise it does nothing.
	 */
	private void onCloudClick(String titleString, int position) {
		for (CloudDataFactory.CloudDataBase cd : mCloudData) {
			if(cd.isHomeBoxCloud())
				continue;
			
			if (cd.getSourceString().equals(titleString)) {
				setUpDrawerHighlight(DRAWER_LIST_CLOUD, position);
				mDrawerLayout.closeDrawers();
			}
		}
	}

	/**
	 * Re-applies the last recorded list and row, for example after a home-cloud tap that did not
	 * leave the activity.
	 */
	public void setDrawerItemState(){
		setUpDrawerHighlight(mDrawerWhichList, mDrawerWhichItem);
	}
	
	/**
	 * Records the list and row, unchecks each other list that had a recorded row, sets only that
	 * list's position and resets the other three to -1, and shows the dot beside the chosen
	 * section alone. Branches for lists whose adapters are null skip the adapter calls only where
	 * guarded.
	 */
	public void setUpDrawerHighlight(int which, int position) {
		Log.d(TAG,"setUpDrawerHighlight = "+which+", "+position );
		mDrawerWhichList = which;
		mDrawerWhichItem = position;
		switch (which) {
		case DRAWER_LIST_DEVICE:
			if(mCloudLastCheckPosition!=-1){
				mCloudListView.setItemChecked(AdapterView.INVALID_POSITION, true);
                mCloudListAdapter.setItemSelected(AdapterView.INVALID_POSITION);
				mCloudListAdapter.notifyDataSetChanged();
			}
			if(mHomeCloudLastCheckPosition!=-1){
				mHomeCloudListView.setItemChecked(AdapterView.INVALID_POSITION, true);
                mHomeCloudListAdapter.setItemSelected(AdapterView.INVALID_POSITION);
				mHomeCloudListAdapter.notifyDataSetChanged();
			}
			if(mSharedLastCheckPosition!=-1){
				mSharedListView.setItemChecked(AdapterView.INVALID_POSITION, true);
                mSharedListAdapter.setItemSelected(AdapterView.INVALID_POSITION);
				mSharedListAdapter.notifyDataSetChanged();
			}
			mDeviceLastCheckPosition = position;
			mHomeCloudLastCheckPosition = -1;
			mSharedLastCheckPosition = -1;
			mCloudLastCheckPosition = -1;
			mDeviceDotView.setVisibility(View.VISIBLE);
			mCloudDotView.setVisibility(View.INVISIBLE);
			mHomeCloudDotView.setVisibility(View.INVISIBLE);
			mSharedDotView.setVisibility(View.INVISIBLE);
			// The device list is checked even before its adapter exists; only the adapter's
			// selected state waits for mDeviceListAdapter.
			mDeviceListView.setItemChecked(position, true);
			if (mDeviceListAdapter != null){
                mDeviceListAdapter.setItemSelected(position);
				mDeviceListAdapter.notifyDataSetChanged();
			}
			break;
		case DRAWER_LIST_HOME_CLOUD:
			if(mDeviceLastCheckPosition!=-1){
				mDeviceListView.setItemChecked(AdapterView.INVALID_POSITION, true);
                mDeviceListAdapter.setItemSelected(AdapterView.INVALID_POSITION);
				mDeviceListAdapter.notifyDataSetChanged();
			}
			if(mCloudLastCheckPosition!=-1){
				mCloudListView.setItemChecked(AdapterView.INVALID_POSITION, true);
                mCloudListAdapter.setItemSelected(AdapterView.INVALID_POSITION);
				mCloudListAdapter.notifyDataSetChanged();
			}
			if(mSharedLastCheckPosition!=-1){
				mSharedListView.setItemChecked(AdapterView.INVALID_POSITION, true);
                mSharedListAdapter.setItemSelected(AdapterView.INVALID_POSITION);
				mSharedListAdapter.notifyDataSetChanged();
			}
			mHomeCloudLastCheckPosition = position;
			mDeviceLastCheckPosition = -1;
			mSharedLastCheckPosition = -1;
			mCloudLastCheckPosition = -1;
			mDeviceDotView.setVisibility(View.INVISIBLE);
			mCloudDotView.setVisibility(View.INVISIBLE);
			mHomeCloudDotView.setVisibility(View.VISIBLE);
			mSharedDotView.setVisibility(View.INVISIBLE);
			
			mHomeCloudListView.setItemChecked(position, true);
			if (mHomeCloudListAdapter != null){
                mHomeCloudListAdapter.setItemSelected(position);
				mHomeCloudListAdapter.notifyDataSetChanged();
			}
			break;
		case DRAWER_LIST_SHARED:
			if(mDeviceLastCheckPosition!=-1){
				mDeviceListView.setItemChecked(AdapterView.INVALID_POSITION, true);
                mDeviceListAdapter.setItemSelected(AdapterView.INVALID_POSITION);
				mDeviceListAdapter.notifyDataSetChanged();
			}
			if(mHomeCloudLastCheckPosition!=-1){
				mHomeCloudListView.setItemChecked(AdapterView.INVALID_POSITION, true);
                mHomeCloudListAdapter.setItemSelected(AdapterView.INVALID_POSITION);
				mHomeCloudListAdapter.notifyDataSetChanged();
			}
			if(mCloudLastCheckPosition!=-1){
				mCloudListView.setItemChecked(AdapterView.INVALID_POSITION, true);
                mCloudListAdapter.setItemSelected(AdapterView.INVALID_POSITION);
				mCloudListAdapter.notifyDataSetChanged();
			}
			mDeviceLastCheckPosition = -1;
			mHomeCloudLastCheckPosition = -1;
			mSharedLastCheckPosition = position;
			mCloudLastCheckPosition = -1;
			mDeviceDotView.setVisibility(View.INVISIBLE);
			mCloudDotView.setVisibility(View.INVISIBLE);
			mHomeCloudDotView.setVisibility(View.INVISIBLE);
			mSharedDotView.setVisibility(View.VISIBLE);
			
			if (mSharedListAdapter != null){
				mSharedListView.setItemChecked(position, true);
                mSharedListAdapter.setItemSelected(position);
				mSharedListAdapter.notifyDataSetChanged();
			}
			break;
		case DRAWER_LIST_CLOUD:
			if(mDeviceLastCheckPosition!=-1){
				mDeviceListView.setItemChecked(AdapterView.INVALID_POSITION, true);
                mDeviceListAdapter.setItemSelected(AdapterView.INVALID_POSITION);
				mDeviceListAdapter.notifyDataSetChanged();
			}
			if(mHomeCloudLastCheckPosition!=-1){
				mHomeCloudListView.setItemChecked(AdapterView.INVALID_POSITION, true);
                mHomeCloudListAdapter.setItemSelected(AdapterView.INVALID_POSITION);
				mHomeCloudListAdapter.notifyDataSetChanged();
			}
			if(mSharedLastCheckPosition!=-1){
				mSharedListView.setItemChecked(AdapterView.INVALID_POSITION, true);
                mSharedListAdapter.setItemSelected(AdapterView.INVALID_POSITION);
				mSharedListAdapter.notifyDataSetChanged();
			}
			mDeviceLastCheckPosition = -1;
			mHomeCloudLastCheckPosition = -1;
			mSharedLastCheckPosition = -1;
			mCloudLastCheckPosition = position;
			mDeviceDotView.setVisibility(View.INVISIBLE);
			mCloudDotView.setVisibility(View.VISIBLE);
			mHomeCloudDotView.setVisibility(View.INVISIBLE);
			mSharedDotView.setVisibility(View.INVISIBLE);
			if (mCloudListAdapter != null){
				mCloudListView.setItemChecked(position, true);
                mCloudListAdapter.setItemSelected(position);
				mCloudListAdapter.notifyDataSetChanged();
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Check if an account can be added to one of the clouds.
	 * 
	 * @return true if an account can be added, false otherwise
	 */
	public boolean checkCloudAccount() {
		// Without AZS, adding an account is always offered.
		if (EPhotoAppImpl.isAZSAvailable() == false) {
			return true;
		}
		// If neither service is ready nothing can be checked yet, so the header stays hidden.
		if (((EPhotoAppImpl)getEPhotoApplication()).isSNSReady() == false &&
			((EPhotoAppImpl)getEPhotoApplication()).isCFSReady() == false) {
			return false;
		}
		// Home box is skipped; the first other source that can add an account is enough.
		for (CloudDataFactory.CloudDataBase cd : mCloudData) {
			if(cd.isHomeBoxCloud())
				continue;
			
			if (cd.canAddAccount(getApplicationContext())) {
				return true;
			}
		}
		return false;
	}

    /**
     * The mask limits the change to the home-as-up and title bits, so other display options are
     * kept; for example, (true, false) sets home-as-up and clears the title.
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
	    	mActionBar.setDisplayOptions(options,
	          	ActionBar.DISPLAY_HOME_AS_UP
	        	| ActionBar.DISPLAY_SHOW_TITLE);
	    	mActionBar.setHomeButtonEnabled(displayHomeAsUp);
		}
    }
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (mDrawerToggle != null) {
			// Sync the toggle state after onRestoreInstanceState has occurred.
			mDrawerToggle.syncState();
		}
	}
	
	/**
	 * Removing all mHandler callbacks also cancels the pending 220 ms finish runnables, the
	 * home-box timers and queued list messages, so none of them fires while stopped.
	 */
	@Override
    protected void onStop() {
        super.onStop();
        EPhotoAppImpl.activityStopped(this);
    	if(mHandler!=null){
    		mHandler.removeCallbacksAndMessages(null);
    	}
    }
    /**
     * Only mAnimated is read back here; the saved drawer list and item are not restored by this
     * method.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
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
		mDrawerToggle.onConfigurationChanged(newConfig);

		if (mCommentText != null) {
			mCommentText.onOrientationChanged();
		}
	}
    
	/**
	 * Reached through invalidateOptionsMenu from the drawer listener: while the drawer is open
	 * every item is hidden.
	 */
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean drawerOpen = mSetActionBarItemGone;
        if (drawerOpen) {
        	hideMenuItems(menu);
        } else {
			if (mMenu != null) {
				menu = mMenu;
			}
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    private void hideMenuItems(Menu menu) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			item.setVisible(false);
		}
	}
    
    /**
     * Releases what onCreate and setupListView set up: the batch service, observer, thumbnail
     * holder, service binding and location updates. The steps in the try block share one catch, so
     * the first exception prints its trace and the later steps are skipped.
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
		
		if (mOmletObserver != null) {
            getContentResolver().unregisterContentObserver(mOmletObserver);
        }
		mOmletIdentitiesThumbnailHolder = OmletIdentitiesThumbnailHolder.getInstance();
		if (mOmletIdentitiesThumbnailHolder != null) {
			mOmletIdentitiesThumbnailHolder.clear(this);
			mOmletIdentitiesThumbnailHolder = null;
		}
		OmletServiceBinder.stopOsmHandler(this, getDataManager());
		OmletServiceBinder.unbindOsmService(this);
		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}
		try {
			unregisterReceiver(mNetworkReceiver);

			if (mThread.isAlive()) {
                stop(true);
            }

            if(null != mLoadingProgressDialog){
				mLoadingProgressDialog.dismiss();
			}
			if (mCountDownTimer != null) {
				mCountDownTimer.cancel();
			}
			mMediaSet.removeContentListener(mSourceListener);
		} catch (Exception e) {
			e.printStackTrace();
			}
	}
    
    /**
     * Clears the shared bitmap and byte buffer pools when leaving the screen, and pauses thumbnail
     * loading.
     */
    @Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause() !!");
		// clear bitmap cache
		GalleryBitmapPool.getInstance().clear();
		MediaItem.getBytesBufferPool().clear();
		if(mOmletIdentitiesThumbnailHolder !=null){
			mOmletIdentitiesThumbnailHolder.pause();
		}
	}
    
    /**
     * Refreshes login and service data, and shows the background frame until the map has loaded.
     * It then requests the map and reloads the photos, so a return from a photo view picks up
     * changes.
     */
    @Override
	protected void onResume() {
		super.onResume();
		((EPhotoAppImpl) getApplication()).invalidLoginStatus();
		((EPhotoAppImpl) getApplication()).AZSVersionCheckForInit(getApplicationContext());
		((EPhotoAppImpl) getApplication()).refreshSNSData();
		((EPhotoAppImpl) getApplication()).refreshCFSData();
		// Allows marker taps again after returning from the photo view.
		mOnClick = false;
		
		if (mIsMapLoaded == false) {
			mFrame_bg.setVisibility(View.VISIBLE);
		}
		setUpMapIfNeeded();
		reStartLoader();
		
		// Status callbacks wait 1.5 s before rebuilding the cloud lists but recheck the add-cloud
		// header at once.
		if (isSNSAvailable==true) {
			((EPhotoAppImpl) getEPhotoApplication()).setSNSStatusCallback(new WaitDataCallback(false) {

				@Override
				public void onDataGot() {
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							rescanCloudList();
						}
					},1500);
					mHandler.sendEmptyMessage(MSG_CLOUDSTATUS_CHANGED);
				}
			});
		}
		if (isCFSAvailable==true) {
			((EPhotoAppImpl) getEPhotoApplication()).setCFSStatusCallback(new WaitDataCallback(false) {

				@Override
				public void onDataGot() {
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							rescanCloudList();
							rescanHomeCloudList(false);
						}
					},1500);
					mHandler.sendEmptyMessage(MSG_CLOUDSTATUS_CHANGED);
				}
			});
		}
		// Rechecks the shared login state and the add-cloud header on every resume.
		rescanSharedList();
		mHandler.sendEmptyMessage(MSG_CLOUDSTATUS_CHANGED);
	}
    
    /**
     * Back returns result 1 with the device list, the last highlighted row index and the cluster
     * type, whatever list was active.
     */
    @Override
    public void onBackPressed() {
    	Intent intent = new Intent();	
		Bundle bundle = new Bundle();   
	    bundle.putInt("drawer_list", DRAWER_LIST_DEVICE);
	    bundle.putInt("drawer_position", mDrawerWhichItem);
	    bundle.putInt("selected-cluster", mClusterType);
	    bundle.putBoolean("drawer_event_exist", ifEventWallExist);
		intent.putExtras(bundle);
		setResult(1, intent);
        finish();
    }
    
    /**
     * Only the home button opened from all photos toggles the drawer; any other item, and home in
     * other cases, acts as back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
        	if(mIsFromAllPhoto){
        		toggleMenuDrawer();
        	}else {
        		onBackPressed();
        	}
        } else {
        	onBackPressed();
        }
        return true;
    }

    public DataManager getDataManager() {
        return ((EPhotoApp) getApplication()).getDataManager();
    }
    
    public EPhotoApp getEPhotoApplication() {
        return (EPhotoApp) getApplication();
    }
    
    /**
     * The bound flag keeps doUnbindBatchService from unbinding a connection that was never bound
     * or already released.
     */
    private void doBindBatchService() {
		bindService(new Intent(this,BatchService.class), mBatchServiceConnection, Context.BIND_AUTO_CREATE);
		mBatchServiceIsBound = true;
	}
    
    private void doUnbindBatchService() {
		if (mBatchServiceIsBound) {
			unbindService(mBatchServiceConnection);
			mBatchServiceIsBound = false;
		}
	}
    
    /**
     * Check the current state of drawer.
     * 
     * @return true if drawer is opened or false otherwise.
     */
    public boolean isMenuDrawerOpened() {
        if (mDrawerLayout == null) {
            return false;
        }
        return mDrawerLayout.isDrawerOpen(GravityCompat.START);
    }
    
    /**
     * Toggle menu drawer.
     */
    public void toggleMenuDrawer() {
        // check the current state,if it is opened then close it otherwise open it.
        if (isMenuDrawerOpened()) {
            // Both directions are posted to mHandler rather than run directly, so the drawer
            // changes after the current event finishes.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mDrawerLayout != null) {
                        mDrawerLayout.closeDrawers();
                    }
                }
            });
        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mDrawerLayout != null) {
						mDrawerLayout.openDrawer(GravityCompat.START);
					}
                }
            });
        }
    }
	
	/**
	 * Spinner adapter for the sort choices: the closed view shows the set title with the mapped
	 * photo count, and the drop-down rows show only the labels.
	 */
	private class AlbumModeAdapter extends BaseAdapter {
		private int mMediaSetCount = 0;
		private String[] mList;

		public AlbumModeAdapter(String[] pList) {
			mList = pList;
		}

		/**
		 * Called from mediaItemHandler with mediaItemCount; notifyDataSetChanged redraws the title
		 * with the new number.
		 */
		public void setMediaSetCount(int count) {
			mMediaSetCount = count;
			this.notifyDataSetChanged();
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(AsusThemeUtility.getInstance(getApplicationContext()).getResourceIdByAttribute(AsusThemeUtility.ATTR_MAIN_ACTIONBAR_TITLE_LAYOUT), parent, false);
			}

			// The title is "name (count)": a set titled "Trip" with 12 mapped photos shows "Trip
			// (12)".
			Bundle data = getIntent().getExtras();
			String title;
			if (mIsFromPeople) {
				String contactID = data.getString("set-title");
				// In the people case "set-title" is parsed as a contact id; a value that does not
				// parse becomes -1 and the raw title is shown instead.
				long contactId = -1;
				try {
				    contactId = Long.parseLong(contactID);
				} catch (Exception e) {
				    contactId = -1;
				}
				if(contactId != -1) {
				    title = FaceUtils.getDisplayNameByContactID(mEphotoApp.getAndroidContext(),contactId) + " (" + mMediaSetCount + ")" ;
				} else {
				    title = data.getString("set-title") + " (" + mMediaSetCount + ")";
				}
				
			} else {
				title = data.getString("set-title") + " (" + mMediaSetCount + ")";
			}

			LinearLayout view = (LinearLayout) convertView;
			((TextView)view.findViewById(R.id.text1)).setText(title);
			((TextView)view.findViewById( R.id.text2)).setText((String)getItem(position));
			return view;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.asus_ephoto_sherlock_spinner_dropdown_item, parent, false);
			}
			TextView view = (TextView) convertView;
			view.setText((String) getItem(position));
			return convertView;
		}
	}
	/**
	 * Positions 0, 1 and 2 finish with result codes 21, 22 and 20, without a transition; position
	 * 3, the map's own entry, does nothing.
	 */
	class DropDownListenser implements ActionBar.OnNavigationListener {
		@Override
		public boolean onNavigationItemSelected(int itemPosition, long itemId) {
			switch (itemPosition) {
			case 0:
				setResult(21, null);
				finish();
				overridePendingTransition(0, 0);
				break;
			case 1:
				setResult(22, null);
				finish();
				overridePendingTransition(0, 0);
				break;
			case 2:
				setResult(20, null);
				finish();
				overridePendingTransition(0, 0);
				break;
			default:
				break;
			}

			return true;
		}
	}
	
	/**
	 * Registered on the owned-identity URI by initSharedList and unregistered in onDestroy; each
	 * change reruns rescanSharedList.
	 */
	public class OmletObserver extends ContentObserver {
        public OmletObserver(Handler handler) {
            super(handler);
        }
        
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            rescanSharedList();
        }
    }
	
	/**
	 * Starts a reload when none is running; during a reload it sets mReload so the loader thread
	 * runs one more pass.
	 */
	private class MySourceListener implements ContentListener {
		@Override
		public void onContentDirty() {
			if (mMediaSet != null && mLoading == false) {
				reStartLoader();
			} else if (mLoading == true){
				mReload = true;
			}
		}
	}
	
    private boolean mBatchServiceIsBound = false;
	/**
	 * Only stores or clears the service object; the bound flag is managed by the bind and unbind
	 * helpers.
	 */
	private ServiceConnection mBatchServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mBatchService = ((BatchService.LocalBinder)service).getService();
        }

        public void onServiceDisconnected(ComponentName className) {
            mBatchService = null;
        }
    };
    
    /**
     * Saved and restored under KEY_ANIMATED; the shown code does not change it elsewhere.
     */
    private boolean mAnimated = false;
    
	/**
	 * Location updates are requested in setUpMap, but all four listener callbacks are empty.
	 */
	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onClusterItemInfoWindowClick(ImageItem item) {
	}

	/**
	 * Opens the album view for one photo when no other tap is pending, and returns true so the map
	 * does not apply its default marker handling; while a tap is pending it returns false.
	 */
	@Override
	public boolean onClusterItemClick(ImageItem item) {
		if(!mOnClick){
			mOnClick = true;
		StringBuffer str = new StringBuffer();
			str.append(item.getImageId());
		Bundle data = new Bundle();
			// The path is "/place/1/" followed by the image id: id 42 gives "/place/1/42".
			data.putString("media-path", "/place/1/"+str.toString()); 
        Intent intent = new Intent();     
        intent.setClass(this, EPhotoActivity.class);
        data.putBoolean("launch-from-place",true);
        data.putString("action_target_state", AlbumPage.class.getName());
        data.putInt("selected-cluster", mClusterType);
        data.putInt("which_list", mDrawerWhichList);
        data.putInt("which_item", mDrawerWhichItem);
		intent.putExtras(data);
		startActivityForResult(intent, 0);
		overridePendingTransition(0, R.anim.fade_in);
		return true;
		}else{
			return false;
		}
	}

	@Override
	public void onClusterInfoWindowClick(Cluster<ImageItem> cluster) {
	}

	/**
	 * Opens the album view for every photo of the tapped cluster, with the same extras as a single
	 * marker, and returns false while a tap is pending.
	 */
	@Override
	public boolean onClusterClick(Cluster<ImageItem> cluster) {
		if(!mOnClick){
			mOnClick = true;
			StringBuffer str = new StringBuffer();
			for (ImageItem item : cluster.getItems()) {
				str.append(item.getImageId());
				str.append(",");
			}
			// Removes the comma after the last id: ids 12 and 34 become "12,34", giving
			// "/place/1/12,34".
			str.replace(str.length() - 1, str.length(), "");
			Bundle data = new Bundle();
			data.putString("media-path", "/place/1/" + str.toString());
			Intent intent = new Intent();
			intent.setClass(this, EPhotoActivity.class);
			data.putBoolean("launch-from-place", true);
			data.putString("action_target_state", AlbumPage.class.getName());
			data.putInt("selected-cluster", mClusterType);
			data.putInt("which_list", mDrawerWhichList);
			data.putInt("which_item", mDrawerWhichItem);
			intent.putExtras(data);
			startActivityForResult(intent, 0); 
			overridePendingTransition(0, R.anim.fade_in);
			return true;
		}else{
			return false;
		}
	}
	
	 /**
	  * Each call copies the map from mReadyMap; the first call also requests it with getMapAsync,
	  * whose callback stores the map and calls this method again to run setUpMap.
	  */
	 private void setUpMapIfNeeded() {
	        //Do a null check to confirm that we have not already instantiated the map.
	        if (mMap == null) {
	            // The map comes from getMapAsync (play-services-maps has no getMap any more): until
	            // it is ready mMap stays null and the next call to this method tries again.
	            if (!mMapRequested) {
	                mMapRequested = true;
	                ((SupportMapFragment) getSupportFragmentManager()
	                        .findFragmentById(R.id.map)).getMapAsync(map -> {
	                            mReadyMap = map;
	                            setUpMapIfNeeded();
	                        });
	            }
	            // Stays null until the async callback has stored the map, so callers such as
	            // getMap may receive null.
	            mMap = mReadyMap;
	            //Check if we were successful in obtaining the map.
	            if (mMap != null) {
	            	// If setUpMap throws, loading stops: dialogs and the countdown are cleared,
	            	// then the activity finishes with a toast when location permission is held, or
	            	// asks for it with a dialog whose buttons also finish.
	            	try{
		                 setUpMap();
	            	} catch (Exception e) {
	            		e.printStackTrace();
						if (null != mLoadingProgressDialog && mLoadingProgressDialog.isShowing()){
	            			mLoadingProgressDialog.dismiss();
	            		}
	          
	            		if (null != mThread && mThread.isAlive()) {
	    	                stop(true);
	    	            }
	            		
	            		if (mCountDownTimer != null) {
							mCountDownTimer.cancel();
						}
	            		
	            		if (EPhotoUtils.hasLocationPermission(this)) {
	            			Toast.makeText(getApplicationContext(), getString(R.string.photo_location_not_available), Toast.LENGTH_SHORT).show();
	            			finish();
	            		} else {
			    		    
	    				    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
	    			        dialog.setTitle(getString(R.string.photo_permission_denied));
	    			        String app_name = getString(R.string.app_name);
	    			        dialog.setMessage(getString(R.string.photo_location_permission_needed,app_name));
	    			        dialog.setCancelable(false);
	    			        dialog.setPositiveButton(R.string.photo_permission_needed_setting,
	    		        	    new DialogInterface.OnClickListener() {
	    		            	    public void onClick(DialogInterface dialog, int id) {
	    		            	    	callSettingPage();
	    		            			finish();
	    		                    }
	    		            });
	    			        dialog.setNegativeButton(R.string.alertdialog_cancel,
	    			              new DialogInterface.OnClickListener() {
	    			        	       public void onClick(DialogInterface dialog, int id) {
	    			        		        finish();
	    			                    }
	    			        });
	    			        dialog.show();
	            		}
	            	}
	            	// Zoom buttons are shown only on tablets, and this runs even after a setup
	            	// failure.
	            	if(EPhotoUtils.isTablet()){
						mMap.getUiSettings().setZoomControlsEnabled(true);
					} else {
						mMap.getUiSettings().setZoomControlsEnabled(false);
					}
	            }
	        }
	    }
	 
	 /**
	  * Creates the cluster manager and its renderer, then routes map camera, marker and
	  * info-window events through it, with this activity receiving the cluster callbacks.
	  */
	 private void setUpMap() {
	        locationManager  =  (LocationManager) getSystemService(LOCATION_SERVICE);
	        // Requests network location updates at most every 400 ms and 1000 m apart; the
	        // listener methods do nothing.
	        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 400, 1000, this);
			mClusterManager = new ClusterManager<ImageItem>(this, getMap());
			mClusterManager.setRenderer(new ImageItemRenderer(this, 
		getMap(), mClusterManager,mLruCache)); 
			// Each camera change reclusters. The first change also marks the map loaded, cancels
			// the time-out countdown and removes the background frame.
			getMap().setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
				public void onCameraChange(CameraPosition cameraPosition) {
					// Reclusters for the new zoom on each camera change.
					mClusterManager.onCameraIdle();
					 if (mLoadingProgressDialog.isShowing()) {
	                        mediaItemHandler.sendEmptyMessage(3);
	                    }
					if (mFrame_bg.getVisibility() == View.VISIBLE) {
                        mFrame_bg.setVisibility(View.GONE);
                    }
                   
					if(!mIsMapLoaded){
						mIsMapLoaded = true;
						if (mCountDownTimer != null) {
							mCountDownTimer.cancel();
						}
					}
				}
			});
			getMap().setOnMarkerClickListener(mClusterManager);
			getMap().setOnInfoWindowClickListener(mClusterManager);
			mClusterManager.setOnClusterClickListener(this);
			mClusterManager.setOnClusterInfoWindowClickListener(this);
			mClusterManager.setOnClusterItemClickListener(this);
			mClusterManager.setOnClusterItemInfoWindowClickListener(this);
	      
	    }
	 
	 /**
	  * mMap is already set when setUpMap calls this, so setUpMapIfNeeded returns without calling
	  * setUpMap again; before the map is ready it returns null.
	  */
	 protected GoogleMap getMap() {
	        setUpMapIfNeeded();
	        return mMap;
	    }

	 /**
	  * Runs on the loader thread. It reloads the set and rebuilds the markers only when the item
	  * count changed or on a fresh start, posting message 1 every 50 items and once at the end.
	  */
	 void reLoadAndCount() {
		 int oldCount = mMediaSet.getTotalMediaItemCount();
		 // -1 never equals a real count, so the first pass always rebuilds.
		 if(mFirstStart){
			 oldCount = -1;
			 mFirstStart = false;
		 }
		 mMediaSet.reload();
		 mediaItemArray = mMediaSet.getMediaItem(0, mMediaSet.getTotalMediaItemCount());
		 // Same count means no rebuild; the existing markers and bounds stay as they were.
		 if (oldCount != mMediaSet.getTotalMediaItemCount()) {
			 if(!mLoadingProgressDialog.isShowing()){
				 mediaItemHandler.sendEmptyMessage(4); 
			 }
			 // A changed set may reuse image ids for other pictures, so the renderer's cache is
			 // emptied before the markers are re-added.
			 if (mLruCache != null) {
				 mLruCache.evictAll();
			 }
			 int isBurstPath = 0;
			int i = 0;
			 int k = 0;
			 try {
				 mediaItemCount = 0;
				 // Before the map is ready mClusterManager is null and this throws; the catch
				 // drops the pass with mediaItemCount 0, and handler case 2 then sets mFirstStart
				 // so the next pass rebuilds.
				 mClusterManager.clearItems(); 
				 LatLngBounds.Builder builder = new LatLngBounds.Builder();
				 for (MediaItem mediaItem : mediaItemArray) {
					 long imageId = Long.parseLong(mediaItem.getPath()
							 .getSuffix());
					 mediaItem.getFilePath();
					 double[] latlng = (double[]) (mediaItem.getDetails()
							 .getDetail(4));

					 isBurstPath = 0;
					 if(mediaItem instanceof LocalImage) {
						 isBurstPath = ((LocalImage) mediaItem).
								 isInBurstFolder();
					 }
					 // Only items with coordinates whose burst check returns -1 become markers;
					 // items that are not LocalImage keep 0 and are never added.
					 if (latlng != null && isBurstPath == -1) {
						 mClusterManager.addItem(new ImageItem(imageId,
								 new LatLng(latlng[0], latlng[1])));
						 builder.include(new LatLng(latlng[0],latlng[1]));  
						 mediaItemCount++;
					 }
					 k++;
					 i++;
					 // i counts the items in a batch and k counts all items: with 120 items,
					 // message 1 is sent at 50, 100 and 120.
					 if (i == 50 || k == mMediaSet.getTotalMediaItemCount()) {
						 if (mediaItemHandler != null) {
							 mediaItemHandler.sendEmptyMessage(1); 
						 }
						 i = 0;
					 }
				 }
				 // LatLngBounds.Builder.build throws when nothing was included, so bounds are
				 // built only when at least one marker was added.
				 if (mediaItemCount != 0) {
				 mBounds = builder.build();
				 }
		 } catch (Exception e) {
		 }
	}
	 }
	 
	 /**
	  * Flags the loader thread to skip further reloads and to suppress its final message.
	  */
	 public void stop(boolean stop) { 
		IsStop = stop;
    }
	 
	 /**
	  * mLoading is set before the thread starts, so a content change seen during startup sets
	  * mReload instead of starting a second thread.
	  */
	 void reStartLoader() {
		 mLoading = true;
		 mOnClick = false;
		 setUpMapIfNeeded();
		 mThread = new Thread(new Runnable() {
	            @Override  
	            public void run() {
	 	           if(!IsStop)	reLoadAndCount();
	 	            // Repeats while changes keep arriving during a pass; each repeat clears
	 	            // mReload before reloading.
	 	            while (mReload) {  
	 	           	 if(!IsStop){
	 	           	 mReload = false;
	 	           	 reLoadAndCount();
	 	           	 }
	 	            }
	 	            // Message 2 is posted only if loading was not stopped, so a cancelled load
	 	            // leaves the dialogs as they are.
	 	            mLoading = false;
	 	          if(!IsStop){
	 	           	 if (mediaItemHandler != null) {
	                         mediaItemHandler.sendEmptyMessage(2);
	                     }
	 	          }
	 	        
	            }
	        });
		 mThread.start();
	 }
	 /**
	  * Replaces the placeholder with a shown dialog only when location permission is held; back
	  * closes it, stops the loader and countdown, and leaves the activity.
	  */
	 private void showLoadingProgressDialog() {
		if (EPhotoUtils.hasLocationPermission(this)) {
			mLoadingProgressDialog = ProgressDialog.show(this, null,getResources().getString(R.string.no_photos_title_loading));
			mLoadingProgressDialog
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode,
								KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_BACK) {
								mLoadingProgressDialog.dismiss();
								if (mThread.isAlive()) {
									stop(true);
								}
								if (mCountDownTimer != null) {
									mCountDownTimer.cancel();
								}
								onBackPressed();
								return true;
							}
							return false;
						}
					});
		}
	}
	/**
	 * Builds the time-out dialog and sends message 5 to arm the 30-second countdown. The dialog
	 * itself appears only when the countdown ends and the map has still not loaded.
	 */
	private void showTimeOutDialog() {
		if (EPhotoUtils.hasLocationPermission(this)) {
			if (mTimeOutBuilder == null
					|| mTimeOutAlertDialog == null || !mTimeOutAlertDialog.isShowing()) {
				mTimeOutBuilder = new AlertDialog.Builder(this);
				mTimeOutBuilder.setTitle(R.string.alert_dialog_title_time_out);
				mTimeOutBuilder.setMessage(getResources().getString(
						R.string.alert_dialog_message)
						+ "\n\n"
						+ getResources().getString(
								R.string.no_photos_tip_network));
				// OK closes the dialog and, if the map is still not loaded, calls this method
				// again, which rebuilds the builder and restarts the countdown.
				mTimeOutBuilder.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								mTimeOutAlertDialog.dismiss();
								if (!mIsMapLoaded) {
									showTimeOutDialog();
								}
							}
						});
				// Cancel gives up only while the map is not loaded: it closes the loading dialog,
				// stops the loader and leaves as back does.
				mTimeOutBuilder.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								if (!mIsMapLoaded) {
									if (mLoadingProgressDialog.isShowing()) {
										mLoadingProgressDialog.dismiss();
									}
									if (mThread.isAlive()) {
										stop(true);
									}
									onBackPressed();
								}
							}
						});
				mTimeOutBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							if (mLoadingProgressDialog.isShowing()) {
								mLoadingProgressDialog.dismiss();
							}
							if (mThread.isAlive()) {
								stop(true);
							}
							if (mCountDownTimer != null) {
								mCountDownTimer.cancel();
							}
							onBackPressed();
							return true;
						}
						return false;
					}
				});
				mTimeOutBuilder.setCancelable(false);
				// The dialog built here is not kept; the one shown comes from
				// mTimeOutBuilder.show() in handler case 5.
				mTimeOutBuilder.create();
				// start the time-out countdown
				mediaItemHandler.sendEmptyMessage(5);
			}
		}
	}

	/**
	 * Opens the system details page for this app's own package, where permissions can be granted.
	 */
	private void callSettingPage() {
		String packageName = getPackageName();
        Uri packageURI = Uri.parse("package:" + packageName);
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
        startActivity(intent);
    }
	
	/**
	 * Reports the outcome of waking a suspended home-box device by toast, naming that device.
	 */
	private class HomeBoxWakeUpListener implements WebServiceStub.SyncServiceListener 
	{
	    private String deviceName;
	    
	    public HomeBoxWakeUpListener (String dname) 
	    {
	        this.deviceName = dname;
	    }

	    @Override
	    public void onSyncDone(final int result) 
	    {
	        // A result of 0 counts as success; any other value shows the failure message.
	        if(result == 0)
	        {
	        	String message = getString(R.string.stub_request_ability_home_box_start_success);
	            String wakeupSuccessMsg = String.format(message, deviceName);
	            Toast.makeText(getApplicationContext(), wakeupSuccessMsg, Toast.LENGTH_SHORT).show();
	        }
	        else
	         {
	          	String message = getString(R.string.stub_request_ability_home_box_start_failure);
	             String wakeupFailedMsg = String.format(message, deviceName);
	             Toast.makeText(getApplicationContext(), wakeupFailedMsg, Toast.LENGTH_SHORT).show();
	         }
	    }
	}
	
	/**
	 * Marks home-box states stale 60 seconds after the last refresh and rebuilds the rows with the
	 * stale icon, so the next tap refreshes again.
	 */
	private Runnable TimeOutHomeBoxDeviceTask = new Runnable() {
		@Override
		public void run() {
				mIsHomeBoxTimeOut = true;
				rescanHomeCloudList(false);
		}
	};
	
	/**
	 * Receives one device refresh. mResult records the first outcome, 1 done, 2 failed or 3 timed
	 * out, and each handler acts only if no conflicting outcome came first, so exactly one of them
	 * updates the list.
	 */
	private class HomeBoxUpdateListener implements WebServiceStub.HomeBoxDevicesListener
	{
		/**
		 * Volatile and changed only in synchronized methods, so refresh callbacks and the
		 * main-thread time-out see the same outcome.
		 */
		private volatile int mResult = 0;
		
		public HomeBoxUpdateListener() {
		  mResult = 0;
          // Arms a 60-second time-out on mHandler; it is not removed after success or failure, but
          // onConnectTimeOut then sees mResult 1 or 2 and does nothing.
          mHandler.postDelayed(mConnectTimeOutTask, 60 * 1000);
		}
		
		@Override
		public synchronized void onUpdateFail() {
        	// A failure after a time-out is ignored; otherwise states are treated as fresh again
        	// and the rows are rebuilt without any automatic open.
        	if(mResult != 3){
				mResult = 2;
    	        Log.e(TAG, "updateHomeBoxDevicesListener onUpdateFail");
    	        
    	        String failMsg = getApplicationContext().getString(R.string.drawer_cloud_update_devices_fail);
				Toast.makeText(getApplicationContext(), failMsg, Toast.LENGTH_SHORT).show();

        		mIsHomeBoxTimeOut = false;
				mIsHomeBoxGetingDevice = false;
        		rescanHomeCloudList(false);
        	}
		}

		@Override
		public synchronized void onUpdateDone() {
            if(mResult != 3){
				mResult = 1;
 				Log.e(TAG, "updateHomeBoxDevicesListener onUpdateDone");
                String HomeCloud = getApplicationContext().getString(R.string.drawer_cloud_homecloud);
				String message = getApplicationContext().getString(R.string.message_update_action_done);
				String stateMsg = String.format(message, HomeCloud);
				Toast.makeText(getApplicationContext(), stateMsg, Toast.LENGTH_SHORT).show();

        		mIsHomeBoxTimeOut = false;
        		mIsHomeBoxGetingDevice = false;
        		// Passes true so that, with exactly one device, rescanHomeCloudList acts on the
        		// tapped row as a tap would.
        		rescanHomeCloudList(true);
            }
		}
		
		private Runnable mConnectTimeOutTask = new Runnable() {
			@Override
			public void run() {
				onConnectTimeOut();
			}
		};
		
		public synchronized void onConnectTimeOut(){
			// Acts only while no result has arrived, then reports the time-out and rebuilds the
			// rows with the spinner off.
			if(mResult != 2 && mResult != 1){
				mResult = 3;
    	        Log.e(TAG, "updateHomeBoxDevicesListener onConnectTimeOut");

    	        String failMsg = getApplicationContext().getString(R.string.drawer_cloud_update_devices_timeout);
				Toast.makeText(getApplicationContext(), failMsg, Toast.LENGTH_SHORT).show();

				mIsHomeBoxTimeOut = false;
				mIsHomeBoxGetingDevice = false;
				rescanHomeCloudList(false);
			}
		}
	}
}
