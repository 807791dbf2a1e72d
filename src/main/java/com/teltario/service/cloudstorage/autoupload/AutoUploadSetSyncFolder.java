/*
 * Lets the user pick one remote folder as the auto-upload target, browsing devices and then
 * folders fetched from a bound cloud service over a Messenger. The user id and token come either
 * from the launching intent or from the account manager, and only once both are known are the
 * cloud and auto-upload services bound. Requests go out through sendMessage with mClientMessenger
 * as the reply target, and GetDeviceListHandler turns each reply into list contents, path text and
 * navigation state. The shared fields currentPathString, currentDeviceId, currentFolderId, the
 * folder lists and the checked map tie the click handlers and the reply handler together. Applying
 * a checked folder hands it to the auto-upload service, optionally queues the passed file URI for
 * upload, and closes the screen.
 */
package com.teltario.service.cloudstorage.autoupload;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.service.AccountAuthenticator.helper.CloudsProvider;
import com.teltario.service.cloudstorage.CloudStorageService;
import com.teltario.service.cloudstorage.R;
import com.teltario.service.cloudstorage.common.AWSMsgObjHelper;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.dataprovider.utils.AsusAccountHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AutoUploadSetSyncFolder extends Activity {

    /**
     * Mirrors the shared debug switch; most log calls in this class run only when it is true,
     * while error-path logs run regardless.
     */
    public static final boolean DBG = ConstantValues.DBG;
    private static String tag = "AutoUploadSetSyncFolder.java";

    /**
     * Filled by getAccoutList from the account manager or from the provider fallback;
     * getAccountByUserId searches it by account name.
     */
    List<Account> accountList;
    /**
     * Both mUserId and tokenString must be non-null before the services are bound, and each
     * request object below is built from them.
     */
    String mUserId = null;
    String tokenString = null;
    ListView mListView;
    ArrayAdapter<String> adapter;
    private Account mCurAccount;
    private AccountManager mAccountManager;

    /**
     * Keyed by device id; each DeviceMonitor caches the folders seen on that device so the back
     * icon can find a folder's parent and the apply action can find a folder's name.
     */
    HashMap<String, DeviceMonitor> deviceContentHashMap;
    /**
     * deviceNameList and deviceIdList are parallel: index i of one describes the same device as
     * index i of the other. The device reply appends to them, so callers replace both lists before
     * asking for the device list again.
     */
    List<String> deviceNameList;
    List<String> deviceIdList;
    /**
     * folderIdList and folderNameList are parallel and hold the folders of the directory being
     * shown; getFolderList clears them and each reply page appends to them.
     */
    List<String> folderIdList;
    List<String> folderNameList;
    /**
     * Maps each listed folder id to whether its radio button is checked; after any radio click at
     * most one entry is true.
     */
    HashMap<String, Boolean> folderisCheckedHashMap;
    /**
     * Null while rows are devices; set when a device is opened, either by a click or automatically
     * when there is only one device.
     */
    String currentDeviceId = null;
    /**
     * Set to the clicked folder before a listing is requested, then replaced by the reply with the
     * parent id of the first returned entry, that is, the folder being listed. It is the parent
     * for new folders and the starting point for going back.
     */
    String currentFolderId;
    /**
     * Assigned in onCreateOptionsMenu and shown only while a folder below the device root is
     * listed.
     */
    MenuItem createFolderItem;
    /**
     * "" means the device list is shown, "/" means the root of a device, and "/A/B" means a nested
     * folder; the back icon and the failure path both trim the last segment.
     */
    String currentPathString = "";
    TextView pathStringTextView;
    ImageView pathIconImageView;
    private static AsusAccountHelper mAsusAccountHelper;

    private AutoUploadService mAutoUploadService;
    private ActionMode applyActionMode;
    String fileUri = "";
    private boolean setAutoUploadEnable = false;
    private ProgressBar mProgressBar;

    /**
     * Set by getDeviceList from the network check; while false, getFolderList returns without
     * doing anything.
     */
    boolean needToUpdate = false;
    private Messenger mCloudService = null;
    /**
     * Wraps GetDeviceListHandler and is set as replyTo on every outgoing message, so the cloud
     * service's answers land in that handler.
     */
    private Messenger mClientMessenger = null;
    private MsgObj.StorageObj[] storages = null;
    /**
     * True while list rows are devices; the list item listener acts only in that state, because
     * folder rows have their own listeners in the adapter.
     */
    private boolean isDeviceListShow = true;

    /**
     * Volatile so the double-checked creation in getMainHandler publishes a fully built Handler.
     */
    private volatile Handler mMainHandler = null;

    /**
     * tryCounter counts token refresh attempts after a device-list failure with error 2, and
     * isRetry tells the token callback to request the device list again.
     */
    private int tryCounter = 0;
    private boolean isRetry = false;
    /**
     * Record whether each bindService call succeeded, so onDestroy unbinds only the connections
     * that were made.
     */
    private boolean isRemoteSrvBound = false;
    private boolean isAutoUploadSrvBound = false;

    /**
     * The device list is first requested here, once the cloud service's binder arrives, so no
     * request is sent before mCloudService exists.
     */
    private ServiceConnection mRemoteConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mCloudService = new Messenger(binder);
            getDeviceList();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mCloudService = null;
        }
    };

    /**
     * The binder is cast to the local binder type, so the auto-upload service must run in this
     * process; the reply handler ignores all replies until this field is set.
     */
    private ServiceConnection mAUserviceConn = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mAutoUploadService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mAutoUploadService = ((AutoUploadService.LocalBinder) binder).getService();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.autoup_setsyncfolder);

        mAccountManager = AccountManager.get(this);
        // The helper is told the activity was created here and destroyed in onDestroy; refreshed
        // tokens reach this activity through MyAsusAccountHelper.HandleTokenRequest.
        mAsusAccountHelper = new MyAsusAccountHelper(this);
        mAsusAccountHelper.onActivityCreated();

        mListView = (ListView) findViewById(R.id.device_list);
        mProgressBar = (ProgressBar) findViewById(R.id.loadingprogress);
        pathStringTextView = (TextView) findViewById(R.id.pathstring);
        pathIconImageView = (ImageView) findViewById(R.id.pathicon);

        // Extras read: "userid", "token", "setenable" (defaults to false) and "fileuri" for a file
        // to queue after a folder is applied.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mUserId = bundle.getString("userid");
            tokenString = bundle.getString("token");
            setAutoUploadEnable = bundle.getBoolean("setenable", false);
            fileUri = bundle.getString("fileuri");
        }

        // When no sync folder name is stored, for example the key is missing and the default "" is
        // returned, the system setting for this upload target is written as "0".
        SharedPreferences preferences = getSharedPreferences("AutoUploadPreferences", Activity.MODE_PRIVATE);
        if (preferences != null) {
            String syncFolder = preferences.getString("hc_sync_folder_name", "");
            boolean syncFolderisnull = syncFolder.equals("") ? true : false;
            if (DBG)
                Log.d(tag, "syncFolderisnull is " + syncFolderisnull);
            if (syncFolderisnull) {
                Settings.System.putString(getContentResolver(), "setting_autoupload_homebox", "0");
            }
        }

        accountList = new ArrayList<Account>();
        deviceNameList = new ArrayList<String>();
        deviceIdList = new ArrayList<String>();
        folderIdList = new ArrayList<String>();
        folderNameList = new ArrayList<String>();
        deviceContentHashMap = new HashMap<String, DeviceMonitor>();
        folderisCheckedHashMap = new HashMap<String, Boolean>();
        // Created before any binding, because sendMessage attaches it to every request.
        mClientMessenger = new Messenger(new GetDeviceListHandler());

        // Exactly one of these two branches runs; in the account path, doBindService is called
        // later from the auth token callback once a token is obtained.
        if (mUserId != null && tokenString != null) {
            doBindService();
        }

        if (mUserId == null || tokenString == null) {
            getAccoutList();
        }

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> par, View v, int pos, long id) {
                // Opening a device moves the path to "/" and asks for that device's root, which an
                // empty folder id selects.
                if (isDeviceListShow) {// device list
                    isDeviceListShow = false;
                    currentPathString = "/";
                    if (DBG) {
                        Log.d(tag, "in mListView onClick,show root path.");
                    }
                    currentDeviceId = deviceIdList.get(pos);
                    getFolderList(currentDeviceId, "");
                }

            }
        });

        // Goes up one level. At "/" it reloads the device list. Otherwise the last segment is cut:
        // "/A/B" becomes "/A" and the parent of the listed folder is requested; "/A" becomes "",
        // which, with a device open, is turned back into "/" and reloads the device root.
        pathIconImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (DBG) {
                    Log.d(tag, "in pathIconImageView onClick,path:" + currentPathString);
                }
                if (currentPathString.equals("/")) {
                    isDeviceListShow = true;
                    createFolderItem.setVisible(false);
                    currentDeviceId = null;
                    // Fresh lists are needed because the device reply appends to them.
                    deviceNameList = new ArrayList<String>();
                    deviceIdList = new ArrayList<String>();
                    getDeviceList();
                    return;
                }
                if (!currentPathString.equals("")) {
                    currentPathString = currentPathString.substring(0,
                            currentPathString.lastIndexOf('/'));
                }
                if (currentPathString.equals("")) {
                    if (DBG) {
                        Log.d(tag, "in pathIconImageView onClick,back to root dir.");
                    }
                    if (currentDeviceId == null) { // just enter into
                                                   // folder
                        Log.d(tag, "get device list again!");
                        isDeviceListShow = true;
                        createFolderItem.setVisible(false);
                        deviceNameList = new ArrayList<String>();
                        deviceIdList = new ArrayList<String>();
                        getDeviceList();
                    } else {
                        currentPathString = "/";
                        getFolderList(currentDeviceId, "");
                    }
                } else {
                    // currentFolderId is the folder being listed, and index 1 of its cached entry
                    // is its parent id, as stored by setFolderParament.
                    getFolderList(currentDeviceId,
                            deviceContentHashMap.get(currentDeviceId).dirMap.get(currentFolderId)
                                    .get(1));
                }
            }
        });
        // Stays unclickable until the first reply calls setImageViewClickable(true), so navigation
        // cannot start before anything is listed.
        pathIconImageView.setClickable(false);
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setBackgroundDrawable(
                new ColorDrawable(getResources().getColor(R.color.actionbar_color)));
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setHomeAsUpIndicator(R.drawable.asus_actionbar_back_dark);
        getActionBar().setTitle(R.string.autoupsettitle);
        getMenuInflater().inflate(R.menu.syncfoldermenu, menu);
        createFolderItem = menu.findItem(R.id.add_new_folder);
        createFolderItem.setVisible(false);
        updateColorfulTextView();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        updateColorfulTextView();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.add_new_folder) {
            if (DBG)
                Log.d(tag, "in onOptionsItemSelected,create new folder!");
            final EditText filename = new EditText(this);
            new AlertDialog.Builder(this).setTitle(R.string.autoupcreatefolder)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setView(filename)
                    .setPositiveButton(R.string.btn_OK,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (filename.getText().toString() == null
                                            || filename.getText().toString().equals("")) {
                                        return;
                                    }
                                    createFolder(currentFolderId, filename.getText().toString());
                                    dialog.dismiss();
                                }
                            }).setNegativeButton(R.string.cancle, null).create().show();

        }
        // Every item, including the handled add item, also goes to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Creates the main-looper Handler lazily; the second null check inside the lock keeps two
     * threads from each creating one.
     */
    private Handler getMainHandler() {
        if (mMainHandler == null) {
            synchronized (this) {
                if (mMainHandler == null)
                    mMainHandler = new Handler(Looper.getMainLooper());
            }
        }
        return mMainHandler;
    }

    /**
     * Posted to the main looper, so it can be called from any thread; the change applies when the
     * queued runnable runs.
     */
    private void setImageViewClickable(final boolean isClickable) {
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                pathIconImageView.setClickable(isClickable);
            }
        });
    }

    /**
     * Binds the cloud service and the auto-upload service by explicit class name, retrying each
     * bind once if bindService returns false. If either still fails, the list is restored, a toast
     * is shown and the activity finishes.
     */
    private void doBindService() {
        Intent intent = new Intent();
        Intent intent2 = new Intent();
        boolean isBindRemoteSrvOk = false;
        boolean isBindAutoUploadSrvOk = false;

        intent.setClassName(CloudStorageService.GALLERY_PACKAGE_NAME,
                "com.teltario.service.cloudstorage.CloudStorageService");
        isBindRemoteSrvOk = bindService(intent, mRemoteConn, Context.BIND_AUTO_CREATE);
        if (!isBindRemoteSrvOk) {
            isBindRemoteSrvOk = bindService(intent, mRemoteConn, Context.BIND_AUTO_CREATE);
        }

        intent2.setClassName(CloudStorageService.GALLERY_PACKAGE_NAME,
                "com.teltario.service.cloudstorage.autoupload.AutoUploadService");
        isBindAutoUploadSrvOk = bindService(intent2, mAUserviceConn, Context.BIND_AUTO_CREATE);
        if (!isBindAutoUploadSrvOk) {
            isBindAutoUploadSrvOk = bindService(intent2, mAUserviceConn, Context.BIND_AUTO_CREATE);
        }
        isRemoteSrvBound = isBindRemoteSrvOk;
        isAutoUploadSrvBound = isBindAutoUploadSrvOk;

        if (!isBindAutoUploadSrvOk || !isBindRemoteSrvOk) {
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.GONE);
            }
            if (mListView != null && !mListView.isShown()) {
                mListView.setVisibility(View.VISIBLE);
            }
            Toast.makeText(this, R.string.Fail_to_bind_service,
                    Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Asks the cloud service for the user's devices; the answer comes back as what 120 to the
     * handler. With no network it returns silently and leaves needToUpdate false, which also
     * blocks later folder requests.
     */
    private void getDeviceList() {
        if (DBG) {
            Log.d(tag, "getDeviceList");
        }

        if (checkNetWork(this)) {
            needToUpdate = true;
        } else {
            needToUpdate = false;
            return;
        }

        // An empty token or an unconnected service only gets a toast, with no retry.
        if (tokenString == null || tokenString.equals("") || mCloudService == null) {
            if (tokenString == null) {
                Log.e(tag, "in getDeviceList,token is null.");
            }
            Toast.makeText(this, R.string.Notice_no_device,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Back navigation is disabled until the reply re-enables it, so the path cannot change
        // while a request is outstanding.
        setImageViewClickable(false);
        // The same storage object, built from 6, the user id and the token, is used for the folder
        // and create requests below.
        MsgObj.StorageObj So = new MsgObj.StorageObj(6, mUserId,
                tokenString);
        MsgObj msg = new MsgObj(So);
        msg.setArgument("1");
        // request the device list
        sendMessage(21, msg);
        mProgressBar.setVisibility(View.VISIBLE);

        if (mListView != null && mListView.isShown()) {
            mListView.setVisibility(View.GONE);
        }
    }

    /**
     * Requests the root folder when folderId is empty and the given folder's children otherwise,
     * both with what 8; the reply comes back as what 104. Both messages are built, but only one is
     * sent.
     */
    public void getFolderList(String deviceId, String folderId) {

        // The lists and the checked map are cleared before sending because reply pages only
        // append; skipping this would mix the old folder's entries into the new listing.
        if (needToUpdate) {
            folderIdList.clear();
            folderNameList.clear();
            folderisCheckedHashMap.clear();
        } else {
            return;
        }

        if (tokenString == null) {
            Log.e(tag, "in getFolderList,token is null.");
            Toast.makeText(this, R.string.Notice_no_folder,
                    Toast.LENGTH_LONG).show();
            return;
        }

        MsgObj.StorageObj storageObjService = new MsgObj.StorageObj(6, mUserId,
                tokenString);
        storageObjService.setDeviceId(deviceId);
        MsgObj getRootMsg = AWSMsgObjHelper.createGetRootFolderMsgObj(storageObjService);
        if (DBG)
            Log.d(tag, "in getFolderList = " + folderId);
        MsgObj getChildFolderMsg = AWSMsgObjHelper.createGetChildFolderMsgObj(storageObjService,
                folderId);

        // request the folder listing
        if (folderId.equals("")) {
            if (DBG) {
                Log.d(tag, "List root dir.");
            }
            pathIconImageView.setImageResource(R.drawable.path_back_selector);
            sendMessage(8, getRootMsg);
        } else {
            if (DBG) {
                Log.d(tag, "List sub dir.");
            }
            pathIconImageView.setImageResource(R.drawable.path_back_selector);
            sendMessage(8, getChildFolderMsg);
        }
        mProgressBar.setVisibility(View.VISIBLE);

        if (mListView != null && mListView.isShown()) {
            mListView.setVisibility(View.GONE);
        }
    }

    /**
     * Sends a create request (what 16) for folderName under parentId on the current device; on
     * success the 111 reply reloads currentFolderId.
     */
    public void createFolder(String parentId, String folderName) {
        if (tokenString == null) {
            Log.e(tag, "in createFolder,token is null.");
            return;
        }
        MsgObj.StorageObj storageObjService = new MsgObj.StorageObj(6, mUserId,
                tokenString);
        storageObjService.setDeviceId(currentDeviceId);

        if (DBG) {
            Log.d(tag, "fileParentId =" + parentId);
        }
        MsgObj createFolderMsg = AWSMsgObjHelper.createCreateFolderMsgObj(storageObjService,
                parentId, folderName);
        // request the folder creation
        sendMessage(16, createFolderMsg);
        mProgressBar.setVisibility(View.VISIBLE);

        if (mListView != null && mListView.isShown()) {
            mListView.setVisibility(View.GONE);
        }
    }

    /**
     * Makes sure every listed device id has a DeviceMonitor, so folder replies can store folders
     * in its dirMap. When needToUpdate is true it also copies in the user id, current folder and
     * the name found at the same index in deviceNameList.
     */
    public void setDeviceContent() {

        if (deviceIdList == null) {
            return;
        }

        for (int i = 0; i < deviceIdList.size(); i++) {
            if (deviceContentHashMap.get(deviceIdList.get(i)) == null) {
                DeviceMonitor deviceMonitor = new DeviceMonitor();
                deviceMonitor.userId = mUserId;
                deviceMonitor.currentFolderId = "";
                deviceContentHashMap.put(deviceIdList.get(i), deviceMonitor);
            }
            if (needToUpdate) {
                deviceContentHashMap.get(deviceIdList.get(i)).userId = mUserId;
                deviceContentHashMap.get(deviceIdList.get(i)).currentFolderId = currentFolderId;
                deviceContentHashMap.get(deviceIdList.get(i)).devicename = deviceNameList.get(i);
            }
        }
    }

    /**
     * The order matters: index 0 is the folder name (read by the apply action) and index 1 the
     * parent id (read by the back icon); index 2 is "true" or null.
     */
    public List<String> setFolderParament(String parendId, String haschild, String folderName) {
        List<String> folderParament = new ArrayList<String>();
        folderParament.add(folderName);
        folderParament.add(parendId);
        folderParament.add(haschild);
        return folderParament;
    }

    /**
     * Holds a row's views so recycled rows, found again through the row tag, skip findViewById.
     */
    public final class ViewHolder {
        public TextView foldername;
        public RadioButton selectRadio;
    }

    /**
     * Reads folderIdList and folderNameList from the activity at call time, so a new page added to
     * those lists shows after the next refresh. isSelect is the folderisCheckedHashMap instance
     * passed in by the handler.
     */
    public class folderListAdapter extends BaseAdapter {

        private LayoutInflater listContainer;
        HashMap<String, Boolean> isSelect;

        public folderListAdapter(Context context, HashMap<String, Boolean> isSelect) {
            this.listContainer = LayoutInflater.from(context);
            this.isSelect = isSelect;
        }

        public int getCount() {
            return folderIdList.size();
        }

        public Object getItem(int position) {
            return folderIdList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            if (convertView == null) {
                convertView = listContainer.inflate(R.layout.folderlist_item, null);
                holder = new ViewHolder();

                holder.foldername = (TextView) convertView.findViewById(R.id.folder_name);
                holder.selectRadio = (RadioButton) convertView.findViewById(R.id.select);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The handler puts an entry in the checked map for each folder id it appends, before
            // it sets this adapter.
            if (folderisCheckedHashMap.get(folderIdList.get(position))) {
                holder.selectRadio.setChecked(true);
            } else {
                holder.selectRadio.setChecked(false);
            }

            holder.foldername.setText(folderNameList.get(position));
            // Tapping a name opens that folder: the path grows from "/" to "/A", or from "/A" to
            // "/A/B", and the folder's children are requested.
            holder.foldername.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    currentFolderId = folderIdList.get(position);
                    if (DBG) {
                        Log.d(tag, "in mListView onClick,show sub-dir path.path="
                                + currentPathString);
                    }
                    if (currentPathString.equals("/")) {
                        currentPathString = currentPathString + folderNameList.get(position);
                    } else {
                        currentPathString = currentPathString + "/" + folderNameList.get(position);
                    }
                    if (DBG) {
                        Log.d(tag, "path:" + currentPathString);
                    }
                    getFolderList(currentDeviceId, currentFolderId);
                }
            });

            // Toggles the tapped folder and clears every other entry, so at most one is checked. A
            // checked folder opens the apply action mode; unchecking closes it.
            holder.selectRadio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (DBG) {
                        Log.d(tag, "on checkbox click position:" + position);
                    }
                    isSelect.put(folderIdList.get(position),
                            !isSelect.get(folderIdList.get(position)));

                    for (int i = 0; i < folderIdList.size(); i++) {
                        if (i != position) {
                            isSelect.put(folderIdList.get(i), false);
                        }
                        if (DBG)
                            Log.d(tag, "i=" + i + "," + isSelect.get(folderIdList.get(i)).toString());
                    }

                    if (isSelect.get(folderIdList.get(position))) {
                        AutoUploadSetSyncFolder.this
                                .startActionMode(mSetSyncFolderCallback);
                    } else {
                        if (applyActionMode != null) {
                            applyActionMode.finish();
                        }
                    }
                    notifyDataSetChanged();
                }
            });

            return convertView;
        }
    }

    /**
     * Shows the apply action while a folder is checked; onCreateActionMode keeps the mode so the
     * radio and reply code can finish it.
     */
    private ActionMode.Callback mSetSyncFolderCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.syncfolderactionmode, menu);
            applyActionMode = mode;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, final MenuItem item) {
            switch (item.getItemId()) {
                case R.id.apply_setsyncfolder:
                    String syncFolderRootId = "";

                    for (int i = 0; i < folderisCheckedHashMap.size(); i++) {
                        if (folderisCheckedHashMap.get(folderIdList.get(i))) {
                            syncFolderRootId = folderIdList.get(i);
                        }
                    }
                    if (!syncFolderRootId.equals("")) {
                        HcFolder syncFolder = new HcFolder(
                                mUserId,
                                currentDeviceId,
                                deviceContentHashMap.get(currentDeviceId).devicename,
                                syncFolderRootId,
                                deviceContentHashMap.get(currentDeviceId).dirMap
                                        .get(syncFolderRootId).get(0));

                        if (mAutoUploadService != null) {
                            mAutoUploadService.setSyncFolder(syncFolder);
                            if (setAutoUploadEnable) {
                                mAutoUploadService.setEnable(true, "homecloud");
                                setAutoUploadEnable = false;
                            }
                        } else {
                            if (DBG) {
                                Log.e(tag, "in apply click,mAutoUploadService is dead.");
                            }
                        }
                    }

                    // A file URI passed at launch is queued by starting the auto-upload service
                    // with an add-task command and the URI as data. The activity finishes whether
                    // or not a folder was chosen.
                    if (fileUri != null && !fileUri.equals("")) {
                        Uri uri = Uri.parse(fileUri);
                        Intent intent = new Intent();
                        intent.setClassName(CloudStorageService.GALLERY_PACKAGE_NAME,
                                "com.teltario.service.cloudstorage.autoupload.AutoUploadService");
                        intent.putExtra("data_key_command",
                                "command_add_task");
                        intent.putExtra("cloudtype", "homecloud");
                        intent.setData(uri);
                        AutoUploadSetSyncFolder.this.startService(intent);
                    }

                    AutoUploadSetSyncFolder.this.finish();

                    return true;
                default:
                    break;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
        }
    };

    /**
     * Handles the cloud service replies for folder listings (104), folder creation (111) and
     * device lists (120). It is created in onCreate, so it runs on the main thread and can touch
     * views directly.
     */
    @SuppressLint("HandlerLeak")
    private class GetDeviceListHandler extends Handler {

        MsgObj msgObj = null;

        @Override
        public void handleMessage(Message msg) {
            // Replies that arrive before both services are connected are dropped.
            if (mAutoUploadService == null || mCloudService == null) {
                return;
            }

            switch (msg.what) {
                case 104: // folder listing response
                    Bundle bundle = msg.getData();
                    bundle.setClassLoader(MsgObj.class.getClassLoader());
                    msgObj = bundle.getParcelable("bundle_key_msgobj");
                    MsgObj.FileObj[] tmpFile = AWSMsgObjHelper.getGetFolderResponse(msgObj);
                    // On failure the list is shown again and the path is rolled back: a failed
                    // device root returns to the device list (path "") and closes the apply mode,
                    // while "/A/B" drops back to "/A".
                    if (msgObj == null || msgObj.getResultCode() != 1) {
                        setImageViewClickable(true);
                        if (msgObj.getResultCode() != 1) {
                            int errCode = msgObj.getErrMsg();
                            Log.d(tag, "errorCode:" + errCode);
                            // Error 6990 gets its own offline message; every other error gets the
                            // no-folder message.
                            if (errCode == 6990) {
                                Toast.makeText(
                                        AutoUploadSetSyncFolder.this,
                                        AutoUploadSetSyncFolder.this.getResources().getString(
                                                R.string.homecloud_offline),
                                        Toast.LENGTH_LONG).show();
                            } else
                                Toast.makeText(
                                        AutoUploadSetSyncFolder.this,
                                        AutoUploadSetSyncFolder.this.getResources().getString(
                                                R.string.Notice_no_folder),
                                        Toast.LENGTH_LONG).show();
                        }

                        if (mProgressBar != null) {
                            mProgressBar.setVisibility(View.GONE);
                        }

                        if (mListView != null && !mListView.isShown()) {
                            mListView.setVisibility(View.VISIBLE);
                        }

                        if (currentPathString.equals("/")) {
                            isDeviceListShow = true;
                            currentPathString = "";
                            if (applyActionMode != null) {
                                applyActionMode.finish();
                            }
                        }

                        if (!currentPathString.equals("/") && !currentPathString.equals("")) {
                            currentPathString = currentPathString.substring(0,
                                    currentPathString.lastIndexOf('/'));
                        }

                        if (DBG) {
                            Log.d(tag, "in get repones getFolderList path:" + currentPathString);
                        }

                        pathStringTextView.setText(currentPathString);
                        return;
                    }
                    if (DBG)
                        Log.d(tag, "msgObj.getFileObjFiles().length ="
                                + msgObj.getFileObjFiles().length);
                    // A null file array counts as an empty folder and resets currentFolderId. A
                    // non-empty reply sets it to the first entry's parent id, and an empty array
                    // leaves the id set by the click.
                    if (tmpFile == null) {
                        if (DBG)
                            Log.d(tag,
                                    "in AutoUploadSetSyncFolder,CloudStorageServiceHandlerMsg,files is null.");
                        tmpFile = new MsgObj.FileObj[0];
                        currentFolderId = "";
                    }
                    if (tmpFile.length != 0) {
                        currentFolderId = tmpFile[0].getParentId();
                    }
                    // Listings can come in several pages; every page is appended, but the adapter
                    // and views refresh only on the end page.
                    boolean isEndPage = msgObj.getEndPage();
                    if (DBG)
                        Log.d(tag, "tmpFile.length=" + tmpFile.length + ", isEndPage:" + isEndPage + ", currentFolderId=" + currentFolderId);
                    int tmpFilelen = tmpFile.length;
                    List<String> tmpIdList = new ArrayList<String>();
                    List<String> tmpFolderNameList = new ArrayList<String>();
                    // Only directories are kept; each one is cached in the current device's dirMap
                    // as [name, parent id, hasChild].
                    for (int i = 0; i < tmpFilelen; i++) {
                        if (tmpFile[i].getIsDirectory()) {
                            String subfolderId = tmpFile[i].getFileId();
                            String subfileParentId = tmpFile[i].getParentId();
                            String haschild = tmpFile[i].getHasChild() == true ? "true" : null;
                            String subfolderName = tmpFile[i].getFileName();

                            deviceContentHashMap.get(currentDeviceId).dirMap.put(subfolderId,
                                    setFolderParament(subfileParentId, haschild, subfolderName));
                            tmpIdList.add(subfolderId);
                            tmpFolderNameList.add(subfolderName);
                        }
                    }

                    // The array mirrors the kept folder names; its length drives the checked-state
                    // loop, and its entries are only logged.
                    String[] str = null;
                    if (tmpFolderNameList.size() == 0)
                        str = new String[0];
                    else
                        str = new String[tmpFolderNameList.size()];

                    for (int i = 0; i < tmpFolderNameList.size(); i++) {
                        str[i] = tmpFolderNameList.get(i);
                        if (DBG)
                            Log.d(tag, "str[" + i + "]=" + str[i]);
                    }

                    folderIdList.addAll(tmpIdList);
                    folderNameList.addAll(tmpFolderNameList);
                    // The stored sync folder comes out checked, so the current choice appears
                    // pre-selected.
                    HcFolder syncFolder = mAutoUploadService.readSyncFolder();
                    for (int i = 0; i < str.length; i++) {
                        if (syncFolder != null
                                && syncFolder.getFolderId().equals(tmpIdList.get(i))) {
                            folderisCheckedHashMap.put(tmpIdList.get(i), true);
                            if (DBG)
                                Log.d(tag, "folder[" + i + "] is sync folder:true.");
                            continue;
                        }
                        folderisCheckedHashMap.put(tmpIdList.get(i), false);
                        if (DBG)
                            Log.d(tag, "folder[" + i + "] is sync folder:false.");
                    }

                    // On the end page a new adapter is set over the collected lists, and the
                    // create item is shown only below the device root, never at "" or "/".
                    if (isEndPage) {
                        setImageViewClickable(true);

                        if (tmpFile.length == 0 && applyActionMode != null) {
                            applyActionMode.finish();
                        }

                        folderListAdapter adapter = new folderListAdapter(
                                AutoUploadSetSyncFolder.this, folderisCheckedHashMap);
                        mListView.setAdapter(adapter);

                        if (mProgressBar != null && mProgressBar.isShown()) {
                            mProgressBar.setVisibility(View.GONE);
                        }

                        if (mListView != null && !mListView.isShown()) {
                            mListView.setVisibility(View.VISIBLE);
                        }

                        if (currentPathString.equals("/") || currentPathString.equals("")) {
                            createFolderItem.setVisible(false);

                        } else {
                            createFolderItem.setVisible(true);
                        }

                        if (DBG) {
                            Log.d(tag, "in get repones getFolderList path:" + currentPathString);
                        }

                        pathStringTextView.setText(currentPathString);
                    }

                    break;
                // A successful create relists the current folder so the new folder shows up; a
                // failure only restores the views.
                case 111: // create folder response
                    Bundle bundleCreate = msg.getData();
                    bundleCreate.setClassLoader(MsgObj.class.getClassLoader());
                    msgObj = bundleCreate.getParcelable("bundle_key_msgobj");
                    if (msgObj.getResultCode() == 1) {
                        mProgressBar.setVisibility(View.GONE);

                        if (mListView != null && !mListView.isShown()) {
                            mListView.setVisibility(View.VISIBLE);
                        }
                        getFolderList(currentDeviceId, currentFolderId);
                    } else {
                        if (DBG) {
                            Log.d(tag, "Create Folder Failed,errCode=" + msgObj.getErrMsg());
                        }
                        if (mProgressBar != null) {
                            mProgressBar.setVisibility(View.GONE);
                        }
                        if (mListView != null && !mListView.isShown()) {
                            mListView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                // Error 2 triggers a token refresh through the helper, whose callback requests the
                // device list again. Attempts 1 to 3 refresh; the fourth failure resets the
                // counter and shows the invalid-token message. Other errors reset the counter and
                // show the no-device message.
                case 120: // device list response
                    if (DBG) {
                        Log.d(tag, "MSG_CLOUD_RESPONE_GET_DEVICE_LIST");
                    }
                    Bundle bundleGet = msg.getData();
                    bundleGet.setClassLoader(MsgObj.class.getClassLoader());
                    msgObj = bundleGet.getParcelable("bundle_key_msgobj");

                    if (msgObj.getResultCode() != 1) {
                        Log.d(tag, "111 msgObj.getErrMsg():" + msgObj.getErrMsg());
                        setImageViewClickable(true);
                        if (msgObj.getErrMsg() == 2) {
                            tryCounter++;
                            isRetry = true;
                            if (tryCounter <= 3) {
                                mAsusAccountHelper.refreshAuthToken(
                                        "com.teltario.account.asusservice",
                                        "com.teltario.asusservice.aae");
                            } else {
                                tryCounter = 0;
                                isRetry = false;
                                Toast.makeText(AutoUploadSetSyncFolder.this,
                                        R.string.token_invalid,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            tryCounter = 0;
                            isRetry = false;
                            Toast.makeText(AutoUploadSetSyncFolder.this,
                                    R.string.Notice_no_device,
                                    Toast.LENGTH_LONG).show();
                            if (mProgressBar != null) {
                                mProgressBar.setVisibility(View.GONE);
                            }
                            if (mListView != null && !mListView.isShown()) {
                                mListView.setVisibility(View.VISIBLE);
                            }
                        }
                        return;
                    }
                    // Success resets the retry state before the devices are appended to the
                    // parallel lists.
                    tryCounter = 0;
                    isRetry = false;
                    storages = msgObj.getStorageObjs();
                    if (DBG)
                        Log.d(tag, "storages.length=" + storages.length);
                    if (storages.length == 0) {
                        Toast.makeText(AutoUploadSetSyncFolder.this,
                                R.string.Notice_no_device,
                                Toast.LENGTH_LONG).show();
                    }
                    for (int i = 0; i < storages.length; i++) {
                        deviceIdList.add(storages[i].getDeviceId());
                        deviceNameList.add(storages[i].getStorageName());
                    }
                    String[] device = new String[deviceNameList.size()];
                    for (int i = 0; i < deviceNameList.size(); i++) {
                        device[i] = deviceNameList.get(i);
                        if (DBG)
                            Log.d(tag, "device[" + i + "]=" + device[i] + "\n");
                    }
                    adapter = new ArrayAdapter<String>(
                            AutoUploadSetSyncFolder.this,
                            android.R.layout.simple_list_item_1, device);
                    // With exactly one device the list is skipped: that device is opened at "/"
                    // and its root requested. Otherwise the names are shown with the root icon and
                    // an empty path.
                    if (deviceNameList.size() == 1) {
                        isDeviceListShow = false;
                        currentPathString = "/";
                        currentDeviceId = deviceIdList.get(0);
                        setDeviceContent();
                        getFolderList(currentDeviceId, "");
                    } else {
                        mListView.setAdapter(adapter);
                        pathIconImageView.setImageResource(R.drawable.asus_ep_ic_path_root);
                        pathStringTextView.setText("");
                        setDeviceContent();
                        if (mProgressBar != null) {
                            mProgressBar.setVisibility(View.GONE);
                        }
                        if (mListView != null && !mListView.isShown()) {
                            mListView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;

                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    /**
     * Per-device state; dirMap maps a folder id to [name, parent id, hasChild] for every folder
     * listed so far on that device.
     */
    public class DeviceMonitor {
        String userId;
        String currentFolderId;
        String devicename;
        HashMap<String, List<String>> dirMap = new HashMap<String, List<String>>();
    }

    /**
     * True only when an active network exists and reports itself available; a missing
     * ConnectivityManager counts as no network.
     */
    private boolean checkNetWork(Context mContext) {
        // Returns true when an active network is available.

        boolean connected = false;

        // get ConnectivityManager
        ConnectivityManager connManager = (ConnectivityManager) mContext
                .getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager == null) {
            return false;
        }

        NetworkInfo activeNetInfo = connManager.getActiveNetworkInfo();

        if (activeNetInfo != null && activeNetInfo.isAvailable()) {
            connected = true;
        }

        return connected;
    }

    /**
     * Wraps the MsgObj under "bundle_key_msgobj" and sets replyTo so the answer reaches
     * GetDeviceListHandler. mCloudService must be set before calling. A RemoteException is only
     * printed, so no reply arrives and the progress bar stays up.
     */
    private void sendMessage(int msgID, MsgObj msgObj) {

        Message info = Message.obtain(null, msgID);
        Bundle bundle = new Bundle();
        bundle.putParcelable("bundle_key_msgobj", msgObj);
        info.replyTo = mClientMessenger;
        info.setData(bundle);
        try {
            mCloudService.send(info);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Sets both colored bar views to zero height and applies the status bar and action bar colors;
     * it runs on menu creation and on configuration changes.
     */
    private void updateColorfulTextView() {
        TextView tvStatusBar = (TextView) findViewById(R.id.tvStatusBarColorful);
        TextView tvActionBar = (TextView) findViewById(R.id.tvActionBarColorful);
        int statusBarHeight = getStatusBarHeight();
        int actionBarHeight = getActionBarHeight();

        tvStatusBar.setHeight(0);
        tvStatusBar.setBackgroundColor(getResources().getColor(R.color.statusbar_color));
        tvActionBar.setHeight(0);
        tvActionBar.setBackgroundColor(getResources().getColor(R.color.actionbar_color));
    }

    /**
     * Returns 0 on any display other than the default one. Otherwise it returns the platform's
     * status_bar_height dimension, or 0 if that resource is not found.
     */
    private int getStatusBarHeight() {
        int result = 0;
        Display display = getWindowManager().getDefaultDisplay();
        if (null != display && Display.DEFAULT_DISPLAY != display.getDisplayId()) {
            return result;
        }
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Resolves the theme's actionBarSize attribute to a resource id and converts it to pixels.
     */
    private int getActionBarHeight() {
        TypedValue tv = new TypedValue();
        getBaseContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
        return getResources().getDimensionPixelSize(tv.resourceId);
    }

    /**
     * Finds the account with this name, makes it current, and asks the account manager for its
     * token without a failure notification. The callback binds the services on success; on an
     * authenticator error it falls back to a token stored in CloudsProvider.
     */
    public void getAccountByUserId(String accountName) {
        if (accountList.size() != 0 && accountName != "") {
            for (int i = 0; i < accountList.size(); i++) {
                Account account = accountList.get(i);
                if (account.name.equals(accountName)) {
                    mCurAccount = account;
                    mUserId = account.name;
                    mAccountManager.getAuthToken(mCurAccount, "com.teltario.asusservice.aae",
                            null, false, new AccountManagerCallback<Bundle>() {
                                // With no callback Handler given, the account manager runs this
                                // callback on the main thread, so the toasts and doBindService can
                                // run here.
                                public void run(AccountManagerFuture<Bundle> future) {
                                    try {
                                        Bundle bundle = future.getResult();
                                        if (bundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                                            tokenString = bundle
                                                    .getString(AccountManager.KEY_AUTHTOKEN);
                                            Bundle datasBundle = new Bundle();
                                            datasBundle.putString("userid", mUserId);
                                            datasBundle.putString("token", tokenString);
                                            doBindService();
                                        } else {
                                            if (DBG)
                                                Log.d(tag, "in run tokenString don't get.");
                                        }
                                    } catch (OperationCanceledException e) {
                                        e.printStackTrace();
                                        Toast.makeText(AutoUploadSetSyncFolder.this, R.string.Notice_no_device, Toast.LENGTH_LONG).show();
                                    } catch (AuthenticatorException e) {
                                        e.printStackTrace();
                                        Log.d(tag, "getAccountByUserId: check db");
                                        // get auth token from account-provider
                                        CloudsProvider provider = CloudsProvider
                                                .getInstance(AutoUploadSetSyncFolder.this);
                                        CloudsProvider.AuthTokenItem tokenItem = provider.getPrivateToken(mUserId, "com.teltario.account.asusservice", "com.teltario.asusservice.aae");
                                        if (tokenItem.authtoken == null) {
                                            Log.d(tag, "in run tokenString don't get(local).");
                                        } else {
                                            tokenString = tokenItem.authtoken;
                                            doBindService();
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        Toast.makeText(AutoUploadSetSyncFolder.this, R.string.Notice_no_device, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }, null);

                }
            }
        } else {
            if (DBG)
                Log.d(tag, "In AutoUpdateSetSyncFolder getAccountByUserId,no user!");
        }
    }

    /**
     * Lists accounts of the service's type, falling back to a single account rebuilt from the name
     * stored in CloudsProvider. With none it shows a toast. With one it fetches that account's
     * token directly; with several it opens the chooser dialog.
     */
    public void getAccoutList() {
        Account[] accountArray = mAccountManager.getAccountsByType("com.teltario.account.asusservice");
        if (accountArray == null || accountArray.length == 0) {
            CloudsProvider provider = CloudsProvider.getInstance(this);
            CloudsProvider.AuthTokenItem item = provider.getPrivateToken(null,
                    "com.teltario.account.asusservice", null);
            if (item.account_name != null)
                accountArray = new Account[] {new Account(item.account_name, "com.teltario.account.asusservice")};
        }
        if (accountArray == null || accountArray.length == 0) {
            Toast.makeText(this, "no account", Toast.LENGTH_SHORT).show();
            return;
        }
        for (Account account : accountArray) {
            accountList.add(account);
        }

        if (accountList.size() == 0) {
            if (DBG)
                Log.d(tag, "In AutoUpdateSetting getAccoutList,No user login!");
        } else if (accountList.size() == 1) {
            getAccountByUserId(accountList.get(0).name);
        } else {
            Bundle mbundle = new Bundle();
            String[] accounts = new String[accountList.size()];
            for (int i = 0; i < accountList.size(); i++) {
                accounts[i] = accountList.get(i).name;
            }
            mbundle.putStringArray("accoutlist", accounts);
            showDialog(24579, mbundle);
        }
    }

    /**
     * The chooser pre-selects the first name; picking any name fetches that account's token and
     * closes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        switch (id) {
            case 24579: // account chooser
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.accoutdialogtitle);
                final String[] accountlist = args.getStringArray("accoutlist");
                builder.setSingleChoiceItems(accountlist, 0,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                getAccountByUserId(accountlist[which]);
                                dialog.dismiss();
                            }
                        });
                return builder.create();
        }
        return super.onCreateDialog(id, args);
    }

    /**
     * If the connected auto-upload service has no sync folder, the system setting is written as
     * "0", but only when it is not already "0". This matches the check in onCreate.
     */
    @Override
    protected void onStop() {
        if (mAutoUploadService != null) {
            if ((mAutoUploadService.getSyncFolder() == null
                    || mAutoUploadService.getSyncFolder().equals(""))
                    && !"0".equals(Settings.System
                            .getString(getContentResolver(),
                                    "setting_autoupload_homebox"))) {
                Settings.System.putString(getContentResolver(),
                        "setting_autoupload_homebox", "0");
            }
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Each connection is unbound only if it was bound.
        if (isAutoUploadSrvBound) {
            unbindService(mAUserviceConn);
            isAutoUploadSrvBound = false;
        }
        if (isRemoteSrvBound) {
            unbindService(mRemoteConn);
            isRemoteSrvBound = false;
        }
        mAsusAccountHelper.onDestroy();
        super.onDestroy();
    }

    /**
     * Receives token results from the helper. It ignores a null bundle and the bind-success
     * command, and returns early when the account name or type is missing, though tokenString is
     * already overwritten by then.
     */
    class MyAsusAccountHelper extends AsusAccountHelper {
        public MyAsusAccountHelper(Context context) {
            super(context);
        }

        @Override
        protected void HandleTokenRequest(Bundle bundle) {
            if (bundle == null) {
                return;
            }

            String command = bundle.getString("TOKEN_ACTION_COMMAND");
            if (DBG) {
                Log.d(tag, "command:" + command + ", tokenString:" + tokenString);
            }

            if (!"bind_asus_account_success".equals(command)) {
                String accountType = bundle.getString("accountType");
                String accountName = bundle.getString("authAccount");
                tokenString = bundle.getString("authtoken");
                if (null == accountName || null == accountType) {
                    return;
                }

                // For a get result the list is shown again; if a device-list retry is pending
                // within the three-attempt limit, the new token is stored in AutoUploadSetting and
                // the device list is requested again, which closes the loop started by error 2 in
                // the reply handler.
                if ("token_action_get".equals(command)) {
                    if (DBG) {
                        Log.d(tag, "MyAsusAccountHelper ConstantValues.TOKEN_ACTION_GET refresh token");
                    }
                    if (mProgressBar != null) {
                        mProgressBar.setVisibility(View.GONE);
                    }
                    if (mListView != null && !mListView.isShown()) {
                        mListView.setVisibility(View.VISIBLE);
                    }
                    Log.d(tag, "HandleTokenRequest isRetry:" + isRetry + ", tryCounter:" + tryCounter);
                    if (isRetry && tryCounter <= 3) {
                        AutoUploadSetting.setToken(tokenString);
                        getDeviceList();
                    }
                } else if ("token_action_is_login".equals(command)) {
                    if (DBG) {
                        Log.d(tag, "MyAsusAccountHelper ConstantValues.TOKEN_ACTION_ISLOGIN refresh token");
                    }
                } else {
                    if (DBG) {
                        Log.d(tag, "MyAsusAccountHelper command other");
                    }
                }
            }
        }
    }
}
