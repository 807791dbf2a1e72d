/*
 * Fills the four drawer lists and turns their taps into calls on the activity. The constructor
 * finds the list views, builds the device rows once, wires one click listener per list and then
 * calls refresh(), which rebuilds the cloud, home box and nearby rows. Every tap closes the drawer
 * first and then opens a cluster, an album set path or PlayFromActivity. The click handlers read
 * mClusters, mCloudList, mHomeCloudList and mNearbySet by row position, so each must stay in the
 * same order as its adapter. The nearby list is also rebuilt on onContentDirty, and release()
 * drops that listener and the nearby devices.
 */
package com.teltario.gallery.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.teltario.DLNA.DMC.DmcSource;
import com.teltario.DLNA.DMC.NearbyDevicesMediaSet;
import com.teltario.gallery.R;
import com.teltario.gallery.cloud.CFS.CFSFunctionProxy;
import com.teltario.gallery.cloud.CloudDataFactory;
import com.teltario.gallery.cloud.CloudUtils;
import com.teltario.gallery.cloud.LogFunction;
import com.teltario.gallery.cloud.LoginListener;
import com.teltario.gallery.cloud.SNS.SNSFunctionProxy;
import com.teltario.gallery.cloud.WebServiceStub;
import com.teltario.gallery.data.ContentListener;
import com.teltario.gallery.drawer.SimpleCloudDrawerAdapter;
import com.teltario.gallery.drawer.SimpleDrawerAdapter;
import com.teltario.gallery.drawer.SimpleHomeCloudDrawerAdapter;
import com.teltario.gallery.drawer.SimpleNearbySourceDrawerAdapter;
import com.teltario.gallery.face.FaceUtils;
import com.teltario.gallery.util.EPhotoUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The launcher's drawer, built as the Places screens build theirs (drawer/Simple*DrawerAdapter):
 * the device's rows (photos, videos, albums, events, people, trash with its new badge), the home
 * box, the signed-in clouds and, with the settings' nearby source switch on, the nearby DLNA
 * servers (/dmc/allNearbyDevices), of which a tap opens PlayFromActivity. The lists are read again
 * each time the drawer opens.
 */
class EPhotoDrawer implements ContentListener {
    /**
     * Passed to setUpDrawerHighlight as the id of the device list, together with the tapped row's
     * position.
     */
    static final int DRAWER_LIST_DEVICE = 1;
    /**
     * ALBUM_MODE and FACE_MODE hold the same values as FilterUtils' CLUSTER_BY_ALBUM and
     * CLUSTER_BY_FACE; all these modes go to showCluster.
     */
    private static final int PHOTO_MODE = 0;
    private static final int ALBUM_MODE = 1;
    private static final int FACE_MODE = 32;
    private static final int EVENT_MODE = 64;
    private static final int VIDEO_MODE = 256;
    private static final int TRASH_MODE = 512;

    /** The cluster of each device row, as the rows are listed with or without events and faces. */
    private static final int[] mDeviceCluster = {PHOTO_MODE, VIDEO_MODE, ALBUM_MODE, EVENT_MODE, FACE_MODE, TRASH_MODE};
    /**
     * Each array must list its modes in the same order as the row names left after initDeviceList
     * drops the people row, since a row's position indexes mClusters directly.
     */
    private static final int[] mDeviceClusterNoEvent = {PHOTO_MODE, VIDEO_MODE, ALBUM_MODE, FACE_MODE, TRASH_MODE};
    private static final int[] mDeviceClusterNoFace = {PHOTO_MODE, VIDEO_MODE, ALBUM_MODE, EVENT_MODE, TRASH_MODE};
    private static final int[] mDeviceClusterNoEventNoFace = {PHOTO_MODE, VIDEO_MODE, ALBUM_MODE, TRASH_MODE};

    /**
     * Keys of the row maps; TITLE holds a cloud's source string, which openCloud matches, while
     * CLOUDNAME holds the text shown.
     */
    private static final String TITLE = "title";
    private static final String ICON = "icon";
    private static final String STATUS = "status";
    private static final String ACCOUNT = "account";
    private static final String ACTIONID = "actionid";
    private static final String CLOUDNAME = "cloudname";

    private final EPhotoActivity mActivity;
    private final ListView mDeviceListView;
    private final ListView mHomeCloudListView;
    private final ListView mCloudListView;
    private final ListView mNearbyListView;
    private SimpleDrawerAdapter mDeviceListAdapter;
    /**
     * Replaced, not cleared, on every refresh and read by the click handler by position, so it
     * matches the adapter last set on the cloud list.
     */
    private List<HashMap<String, String>> mCloudList = new ArrayList<HashMap<String, String>>();
    private List<HashMap<String, String>> mHomeCloudList = new ArrayList<HashMap<String, String>>();
    /**
     * Fetched from the data manager the first time the nearby switch is found on, then kept until
     * release.
     */
    private NearbyDevicesMediaSet mNearbySet;
    private boolean mEventWallExist;
    /**
     * The cluster mode for each device row position, chosen in initDeviceList.
     */
    private int[] mClusters;

    /** A SimpleAdapter binder: an empty string hides the view, an image view's string is a drawable id. */
    private static final SimpleAdapter.ViewBinder sBinder = new SimpleAdapter.ViewBinder() {
        @Override
        public boolean setViewValue(View view, Object data, String textRepresentation) {
            // A null value counts as empty, and returning true tells SimpleAdapter the view is
            // already bound, whether or not it was changed.
            String value = data == null ? "" : data.toString();
            view.setVisibility(value.isEmpty() ? View.GONE : View.VISIBLE);
            if (value.isEmpty()) {
                return true;
            }
            if (view instanceof TextView) {
                ((TextView) view).setText(value);
            } else if (view instanceof ImageView) {
                ((ImageView) view).setImageResource(Integer.valueOf(value));
            }
            return true;
        }
    };

    EPhotoDrawer(EPhotoActivity activity) {
        mActivity = activity;
        mDeviceListView = (ListView) activity.findViewById(R.id.drawer_device_list);
        mHomeCloudListView = (ListView) activity.findViewById(R.id.drawer_home_cloud_list);
        mCloudListView = (ListView) activity.findViewById(R.id.drawer_cloud_list);
        mNearbyListView = (ListView) activity.findViewById(R.id.drawer_nearby_list);
        // Built before the listeners, since the device click handler uses the adapter and
        // mClusters made here.
        initDeviceList();
        mDeviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each handler closes the drawer before opening the chosen page.
                mActivity.closeDrawer();
                openDeviceRow(position);
            }
        });
        mCloudListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mActivity.closeDrawer();
                // The title picks the cloud and the action id picks the account, both from the row
                // the list shows at that position.
                openCloud(mCloudList.get(position).get(TITLE), mCloudList.get(position).get(ACTIONID));
            }
        });
        mHomeCloudListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mActivity.closeDrawer();
                // CLOUDNAME carries the device name, or the prompt text of a sign-in or
                // choose-device row, which then matches no device in openHomeCloud.
                openHomeCloud(mHomeCloudList.get(position).get(CLOUDNAME));
            }
        });
        mNearbyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mActivity.closeDrawer();
                Intent intent = new Intent(mActivity, PlayFromActivity.class);
                // Row positions match device indexes because onContentDirty builds row i from
                // device i.
                intent.putExtras(mNearbySet.getPlayFromData(position));
                mActivity.startActivity(intent);
            }
        });
        // Fills the cloud, home box and nearby lists once the listeners are in place.
        refresh();
    }

    /** The device rows: the events row where an event wall exists, the people row where the face library is. */
    private void initDeviceList() {
        Context context = mActivity.getApplicationContext();
        // An event wall counts as present when the event cluster exists, when the event provider
        // exists and supports events, or when the whatsnext package is installed without that
        // provider.
        mEventWallExist = EPhotoUtils.isAZSPhotoEventClusterExist(context)
                || (EPhotoUtils.isPhotoEventCotentPrvoiderExist(context) && EPhotoUtils.isWhatsNextSupportEvent(context))
                || (EPhotoUtils.checkPakcageExist(context, "com.teltario.sitd.whatsnext")
                        && !EPhotoUtils.isPhotoEventCotentPrvoiderExist(context));
        boolean faces = FaceUtils.IsSoFileExist();
        // Four cases: events and faces give all six modes, and each missing feature drops its own
        // mode, leaving five or four.
        mClusters = mEventWallExist ? (faces ? mDeviceCluster : mDeviceClusterNoFace)
                : (faces ? mDeviceClusterNoEvent : mDeviceClusterNoEventNoFace);
        String[] names = mActivity.getResources().getStringArray(mEventWallExist
                ? R.array.drawer_device_full_list : R.array.drawer_device_no_event);
        List<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
        for (String name : names) {
            HashMap<String, Object> row = new HashMap<String, Object>();
            row.put(ICON, "");
            row.put(TITLE, name);
            rows.add(row);
        }
        if (!faces) {
            // Given the mode order above (photos, videos, albums, events, people, trash), the
            // people row sits at index 4 with events and at 3 without, matching the arrays that
            // lack FACE_MODE.
            rows.remove(mEventWallExist ? 4 : 3);
        }
        mDeviceListAdapter = new SimpleDrawerAdapter(mActivity, rows, EPhotoUtils.isVZWSku()
                ? R.layout.asus_ephoto_drawer_vzw_list_item : R.layout.asus_ephoto_drawer_list_item,
                new String[] {ICON, TITLE}, new int[] {R.id.grideview_imageview_recent, R.id.gridview_textview_recent});
        mDeviceListAdapter.setEventVisible(mEventWallExist);
        mDeviceListView.setAdapter(mDeviceListAdapter);
    }

    /** Opens the page of a device row, as the Places screens hand it back (result 1, drawer_position). */
    void openDeviceRow(int position) {
        mDeviceListAdapter.setItemSelected(position);
        mDeviceListAdapter.notifyDataSetChanged();
        mActivity.setUpDrawerHighlight(DRAWER_LIST_DEVICE, position);
        if (mClusters[position] == TRASH_MODE) {
            // opening the trash clears its new badge and the drawer's notice
            mDeviceListAdapter.setHaveNewTrashPref(false);
            SharedPreferences sp = mActivity.getSharedPreferences("trash_pref", Context.MODE_PRIVATE);
            // commit() writes before returning, so the checkNewTrash below runs after the notice
            // flag is already stored as false.
            sp.edit().putBoolean("drawer_notice_pref", false).commit();
            mDeviceListAdapter.checkNewTrash();
        }
        // Example: with no event wall and faces present, position 3 maps to FACE_MODE (32) in
        // mDeviceClusterNoEvent.
        mActivity.showCluster(mClusters[position]);
    }

    /** Reads the cloud, home box and nearby rows again; the device rows' trash badge too. */
    void refresh() {
        // Only the trash badge is checked here; the device rows themselves are built once, in
        // initDeviceList.
        mDeviceListAdapter.checkNewTrash();
        AbstractEPhotoActivity.Utility.setListViewHeightBasedOnChildren(mDeviceListView, mActivity);
        initCloudList();
        initHomeCloudList();
        initNearbyList();
    }

    private void initCloudList() {
        EPhotoAppImpl app = (EPhotoAppImpl) mActivity.getApplication();
        Context context = mActivity.getApplicationContext();
        mCloudList = new ArrayList<HashMap<String, String>>();
        for (CloudDataFactory.CloudDataBase cd : app.getCloudDataFactory().getCloudData()) {
            // Home box sources are left out here; initHomeCloudList lists them separately.
            if (cd.isHomeBoxCloud()) {
                continue;
            }
            // a source is listed when its service is available and bound
            boolean bound = SNSFunctionProxy.isSNSSource(cd.getSourceInt())
                    ? CloudUtils.isSNSAvailable(context) && app.isSNSReady()
                    : CFSFunctionProxy.isCFSSource(cd.getSourceInt()) && CloudUtils.isCFSAvailable(context)
                            && app.isCFSReady();
            // Signed-out sources give no rows, even when bound.
            if (!bound || !LogFunction.isLogined(cd.getSourceString(), null, context)) {
                continue;
            }
            String[] actions = cd.getAccountUserId(context);
            // A null id array gives no rows for that cloud.
            for (int i = 0; actions != null && i < actions.length; i++) {
                // Without multi-account support, only the first account id is used.
                if (i >= 1 && !cd.supportMultiAccount()) {
                    continue;
                }
                String accName = WebServiceStub.getAccountNameByUserId(cd.getSourceInt(), actions[i], context);
                // Accounts that are not set to sync are skipped one by one.
                if (!LogFunction.isSyncable(cd.getSourceString(), context, accName)) {
                    continue;
                }
                HashMap<String, String> row = new HashMap<String, String>();
                row.put(ICON, String.valueOf(cd.getDrawerIconId()));
                row.put(TITLE, cd.getSourceString());
                row.put(CLOUDNAME, mActivity.getString(cd.getStringResId()));
                // several accounts of a cloud are told apart by the name before '@'
                row.put(ACCOUNT, cd.supportMultiAccount() && actions.length > 1
                        ? " (" + accName.substring(0, accName.indexOf("@")) + ")" : "");
                // Single-account clouds keep an empty action id; openCloud uses the id only for
                // Google Drive.
                row.put(ACTIONID, cd.supportMultiAccount() ? actions[i] : "");
                row.put(STATUS, cd.getStatusId());
                mCloudList.add(row);
            }
        }
        SimpleCloudDrawerAdapter adapter = new SimpleCloudDrawerAdapter(mActivity, mCloudList,
                R.layout.asus_ephoto_drawer_cloud_list_item, new String[] {ICON, CLOUDNAME, ACCOUNT, STATUS},
                new int[] {R.id.icon_cloud, R.id.title_cloud, R.id.account_cloud, R.id.drawer_cloud_list_item_status});
        // sBinder hides the account and status views whose value is empty.
        adapter.setViewBinder(sBinder);
        mCloudListView.setAdapter(adapter);
        AbstractEPhotoActivity.Utility.setListViewHeightBasedOnChildren(mCloudListView, mActivity);
        // The whole cloud section is hidden when no row passed the checks.
        mActivity.findViewById(R.id.drawer_cloud_layout).setVisibility(mCloudList.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** The album set of a cloud row, as the Places screens hand it back (result 4, cloud_title and action_id). */
    void openCloud(String title, String actionId) {
        EPhotoAppImpl app = (EPhotoAppImpl) mActivity.getApplication();
        // The first cloud whose source string equals the row's title wins; with no match, nothing
        // opens.
        for (CloudDataFactory.CloudDataBase cd : app.getCloudDataFactory().getCloudData()) {
            if (cd.getSourceString().equals(title)) {
                // Example: a source whose prefix is p opens '/p/all'; for Google Drive, a '/' and
                // the account name run through CloudUtils.Encrytor follow.
                String path = "/" + cd.getSource(app).getPrefix() + "/all";
                if (CloudUtils.STR_GOOGLEDRIVE.equals(title)) {
                    // one album set per account (GoogleDriveSource)
                    path += "/" + CloudUtils.Encrytor(WebServiceStub.getAccountNameByUserId(
                            cd.getSourceInt(), actionId, mActivity));
                }
                mActivity.showAlbumSet(path);
                return;
            }
        }
    }

    /** The home box: one row to sign in, or its devices once signed in. */
    private void initHomeCloudList() {
        Context context = mActivity.getApplicationContext();
        EPhotoAppImpl app = (EPhotoAppImpl) mActivity.getApplication();
        CloudDataFactory.CloudDataBase homeCloud = app.getCloudDataFactory().getHomeCloudDataBase(context);
        mHomeCloudList = new ArrayList<HashMap<String, String>>();
        // The section shows only when CFS is available and ready and the home box is available on
        // the device.
        boolean shown = CloudUtils.isCFSAvailable(context) && app.isCFSReady()
                && homeCloud.availabeInDevice(context);
        if (shown && LogFunction.isLogined(CloudUtils.STR_HOMEBOX, null, context)) {
            List<String> devices = WebServiceStub.getHomeBoxDevices();
            for (int k = 0; devices != null && k < devices.size(); k++) {
                // Each device's state is looked up by that device's index in the same list.
                mHomeCloudList.add(homeCloudRow(devices.get(k), WebServiceStub.getHomeBoxDeviceState(k)));
            }
            if (mHomeCloudList.isEmpty()) {
                // When signed in with no devices, a single prompt row still shows.
                mHomeCloudList.add(homeCloudRow(mActivity.getString(R.string.stub_request_ability_home_choose_device), ""));
            }
        } else if (shown) {
            mHomeCloudList.add(homeCloudRow(mActivity.getString(R.string.drawer_cloud_login), ""));
        }
        SimpleHomeCloudDrawerAdapter adapter = new SimpleHomeCloudDrawerAdapter(mActivity, mHomeCloudList,
                R.layout.asus_ephoto_drawer_home_cloud_list_item, new String[] {ICON, CLOUDNAME, ACCOUNT, STATUS},
                new int[] {R.id.drawer_homecloud_list_item_icon, R.id.title_homecloud, R.id.account_homecloud,
                        R.id.status_homecloud});
        adapter.setViewBinder(sBinder);
        mHomeCloudListView.setAdapter(adapter);
        AbstractEPhotoActivity.Utility.setListViewHeightBasedOnChildren(mHomeCloudListView, mActivity);
        // When not shown, the list is empty and the whole section is hidden.
        mActivity.findViewById(R.id.drawer_home_cloud_layout).setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    /**
     * Every home box row has the same icon and an empty title and action id; an empty state hides
     * the status view through sBinder.
     */
    private static HashMap<String, String> homeCloudRow(String name, String state) {
        HashMap<String, String> row = new HashMap<String, String>();
        row.put(ICON, String.valueOf(R.drawable.asus_ep_icon_homecloud));
        row.put(TITLE, "");
        row.put(CLOUDNAME, name);
        row.put(ACCOUNT, "");
        row.put(ACTIONID, "");
        row.put(STATUS, state);
        return row;
    }

    /** Signs in to the home box, or opens the device of the row when it is on; else asks for the devices again. */
    private void openHomeCloud(String device) {
        if (!LogFunction.isLogined(CloudUtils.STR_HOMEBOX, null, mActivity)) {
            // After sign-in the list is rebuilt, so it shows the devices instead of the sign-in
            // row.
            LogFunction.login(CloudUtils.STR_HOMEBOX, mActivity, null, new LoginListener(6) {
                @Override
                public void onLogin() {
                    initHomeCloudList();
                }
            });
            return;
        }
        List<String> devices = WebServiceStub.getHomeBoxDevices();
        // A prompt row's text is not among the devices, so it gives -1 and falls through to the
        // update below.
        int index = devices == null ? -1 : devices.indexOf(device);
        if (index >= 0 && WebServiceStub.isHomeBoxDeviceOn(WebServiceStub.getHomeBoxDeviceState(index))) {
            WebServiceStub.setHomeBoxDevice(mActivity, device);
            mActivity.showAlbumSet("/homebox/all");
        } else {
            // A device that is missing or not on leads to a fresh device list, after which the
            // rows are rebuilt.
            WebServiceStub.updateHomeBoxDevices(mActivity, new WebServiceStub.HomeBoxDevicesListener() {
                @Override
                public void onUpdateDone() {
                    initHomeCloudList();
                }

                @Override
                public void onUpdateFail() {
                }
            });
        }
    }

    /** The nearby servers' rows, while the settings' nearby source switch is on. */
    private void initNearbyList() {
        boolean on = AbstractEPhotoActivity.getNearbySourceSwitch(mActivity);
        // The section's visibility follows the switch on each refresh, before anything else is
        // done.
        mActivity.findViewById(R.id.drawer_nearby_layout).setVisibility(on ? View.VISIBLE : View.GONE);
        if (!on) {
            // Switching off hides the section but keeps any set already fetched, and its listener,
            // until release.
            return;
        }
        if (mNearbySet == null) {
            mNearbySet = (NearbyDevicesMediaSet) mActivity.getDataManager()
                    .getMediaSet(DmcSource.PATH_ALL_NEARBY_DEVICES);
            // The listener and the title are set once, on the first fetch.
            mNearbySet.addContentListener(this);
            ((TextView) mActivity.findViewById(R.id.drawer_nearby_title)).setText(mNearbySet.getName());
        }
        mNearbySet.refreshDevices(mActivity.getApplicationContext());
        // Called directly so the rows show the current devices at once, not only when the set
        // reports a change.
        onContentDirty();
    }

    /** The nearby server list changed. */
    @Override
    public void onContentDirty() {
        List<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
        // One row per device, in device index order, each holding only the name.
        for (int i = 0; i < mNearbySet.getDeviceCount(); i++) {
            HashMap<String, Object> row = new HashMap<String, Object>();
            row.put(TITLE, mNearbySet.getDeviceName(i));
            rows.add(row);
        }
        // the adapter takes its row count when it is made
        mNearbyListView.setAdapter(new SimpleNearbySourceDrawerAdapter(mActivity, rows,
                R.layout.asus_ephoto_drawer_nearby_list_item, new String[] {TITLE},
                new int[] {R.id.nearby_source_drawer_textview}));
        AbstractEPhotoActivity.Utility.setListViewHeightBasedOnChildren(mNearbyListView, mActivity);
    }

    void release() {
        if (mNearbySet != null) {
            // Once the listener is removed, later changes to the set no longer rebuild the nearby
            // list; nothing here runs if the set was never fetched.
            mNearbySet.removeContentListener(this);
            mNearbySet.releaseDevices(mActivity.getApplicationContext());
        }
    }
}
