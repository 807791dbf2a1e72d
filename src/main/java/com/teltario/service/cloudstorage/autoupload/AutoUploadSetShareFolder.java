/*
 * Runs a screen where the user picks a folder on a cloud storage device as the share target and
 * then hands the shared paths to AutoUploadService. Startup goes through the account lookup
 * (handleAccount, executeAccout, getAccountByUserId), then the auth token callback mAMCB, then
 * doBindService. When the cloud service connects, the device list is requested over a Messenger.
 * Replies reach GetDeviceListHandler, which fills devices, then folders page by page, and can
 * replay a saved folder path from SharedPreferences. Browsing state is shared between the handler,
 * folderListAdapter and the path icon's back handler: currentPathString, currentFolderId, the
 * parallel history lists and folderisCheckedHashMap. Applying a selection saves that path, sets
 * the share folder and starts the upload task.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Single activity for the whole flow; every reply handler and listener touches its fields on the
 * main thread, except the login wait task, which only polls isBindAsusAccountSuccess in the
 * background.
 */
public class AutoUploadSetShareFolder extends Activity {
	TextView pathStringTextView;
	/**
	 * Folder ids from the device root down to the folder now listed, kept parallel to
	 * historyFolderNameList; back navigation pops them, opening a folder pushes them, and on
	 * startup they hold the saved path to replay.
	 */
	private List<String> historyFolderIdList;
	private List<String> historyFolderNameList;
	private ProgressBar mProgressBar;
	MenuItem createFolderItem;
	private  AccountManager mAccountManager;
	private Account mCurAccount; 
	String mUserId = null;
	String tokenString = null;
	String currentDeviceId = null;
	String currentPathString = "";
	String currentFolderId;
	/**
	 * Per device id, the DeviceMonitor whose dirMap caches every subfolder seen so far, so back
	 * navigation can find a parent id and apply can find a folder name.
	 */
	HashMap<String, DeviceMonitor> deviceContentHashMap;
	/**
	 * Folder id to radio state for the rows on screen; the same map instance is handed to
	 * folderListAdapter as isSelect.
	 */
	HashMap<String, Boolean> folderisCheckedHashMap;
	/**
	 * Paths passed in by the caller under "share_path_list"; forwarded unchanged as "real_path"
	 * when the upload task is started.
	 */
	ArrayList<String> realPathList = null;
	List<Account> accountList;
    /**
     * Set by getDeviceList from the network check; getFolderList sends nothing while it is false.
     */
    boolean needToUpdate = false;
    /**
     * True while the list shows devices, so a row click opens that device; false while it shows
     * folders.
     */
    private boolean isDeviceListShow = true;
	ImageView pathIconImageView;
	
	private Messenger mCloudService = null;
    private Messenger mClientMessenger = null;
	private MsgObj.StorageObj[] storages = null;
	
	/**
	 * Id of the previously chosen share folder; it is checked on the list that contains it and
	 * reset to null once it is shown or the user clicks a row.
	 */
	private String historyFolderId = null;
	private String historyFolderName = null;	
	private String historyDeviceId = null;
	/**
	 * True while the saved path is still being replayed folder by folder;
	 * countForBrowseHistoryFolder is the index of the next history entry to open.
	 */
	private boolean isBrowseHistoryFolder = true;
	private int countForBrowseHistoryFolder = 0;
	private SharedPreferences mSharedHistoryFolderPreferences;
	
    private AutoUploadService mAutoUploadService;
    private boolean mIsRemoteBound = false;
    private boolean mIsAUserviceBound = false;
    private boolean isBindAsusAccountSuccess = false; 
    private boolean isLoginAsusAccount = false;
    /**
     * Static, so each onCreate replaces the helper of any earlier instance.
     */
    private static AsusAccountHelper mAsusAccountHelper;
    private ExecutorService mIOTaskExecutor;
    /**
     * Volatile so the double-checked creation in getMainHandler publishes a fully built Handler.
     */
    private volatile Handler mMainHandler = null;
    public static final boolean DBG = ConstantValues.DBG;
	private static String TAG = "AutoUploadSetShareFolder.java";
    
	/**
	 * Shown when even the login retry finds no account.
	 */
	private void showToast()
	{
		Toast.makeText(this, "no account", Toast.LENGTH_LONG).show();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.autoup_setsyncfolder);
		mAccountManager = AccountManager.get(this);
	
		// The helper must be created and told about the activity before handleAccount, since the
		// no-account path calls its login method.
		mAsusAccountHelper = new MyAsusAccountHelper(this);
		
		mAsusAccountHelper.onActivityCreated();
		mListView =(ListView) findViewById(R.id.device_list);
		mProgressBar =(ProgressBar) findViewById(R.id.loadingprogress);
     
        pathStringTextView = (TextView)findViewById(R.id.pathstring);
        pathIconImageView = (ImageView)findViewById(R.id.pathicon);
        
		Bundle bundle = getIntent().getExtras();
		if(bundle != null) {
			realPathList = bundle.getStringArrayList("share_path_list");
		}
        
        accountList = new ArrayList<Account>();
		deviceNameList = new ArrayList<String>();
		deviceIdList = new ArrayList<String>();
		folderIdList = new ArrayList<String>();
		folderNameList = new ArrayList<String>();
      
		historyFolderIdList = new ArrayList<String>();
		historyFolderNameList = new ArrayList<String>();
		
		deviceContentHashMap = new HashMap<String, DeviceMonitor>();
		folderisCheckedHashMap = new HashMap<String, Boolean>();
		
		// Replies to every request carry this Messenger as replyTo, so they all land in
		// GetDeviceListHandler on the main thread.
		mClientMessenger = new Messenger(new GetDeviceListHandler());
		
		historyFolderId = null;
    	historyFolderName = null;
    	historyDeviceId = null;
    	countForBrowseHistoryFolder = 0;
    	isBrowseHistoryFolder = true;
    	mSharedHistoryFolderPreferences = getSharedPreferences(ConstantValues.SHARE_HISTORY_FOLDER_PREFERENCES, 0);
        historyDeviceId = mSharedHistoryFolderPreferences.getString(ConstantValues.PREFERENCE_KEY_SHARE_HISTORY_DEVICE_ID, null);
        
    	// Saved layout: ids 0 to count-2 with names are the path, id count-1 is the chosen folder.
    	// With count 3, entries 0 and 1 go into the history lists and entry 2 becomes
    	// historyFolderId; count 0 restores nothing.
    	int count = mSharedHistoryFolderPreferences.getInt(ConstantValues.PREFERENCE_KEY_SHARE_HISTORY_FOLDER_COUNT, 0);
    	if (count > 0) {
			for (int i = 0; i < count - 1; i++) {
				
				historyFolderId = mSharedHistoryFolderPreferences.getString(ConstantValues.PREFERENCE_KEY_SHARE_HISTORY_FOLDER_ID + i, null);
				historyFolderName = mSharedHistoryFolderPreferences.getString(ConstantValues.PREFERENCE_KEY_SHARE_HISTORY_FOLDER_NAME + i, null);
				if (historyFolderId != null) {
					historyFolderIdList.add(historyFolderId);
					historyFolderNameList.add(historyFolderName);
				}
			}
			// the last stored id is the previously selected share folder
			historyFolderId = mSharedHistoryFolderPreferences.getString(ConstantValues.PREFERENCE_KEY_SHARE_HISTORY_FOLDER_ID + (count - 1), null);
			
		}
    	
    	Log.d(TAG, "onCreate count:" + count + ", historyFolderId:" + historyFolderId + ", historyDeviceId:" + historyDeviceId);
    	
		// One background thread, used only by the login wait task in handleAccount.
		mIOTaskExecutor = Executors.newSingleThreadExecutor();
		
	   	// The folder adapter is set first; the device ArrayAdapter replaces it when several
	   	// devices are returned.
	   	folderAdapter = new folderListAdapter(this,folderisCheckedHashMap);
	   	mListView.setAdapter(folderAdapter); 
		// Both fields start null, so the account lookup runs on every creation.
		if(mUserId == null || tokenString == null) {
			handleAccount();
		}
		// Only device rows react here; folder rows take their clicks on the name and radio views
		// in folderListAdapter.getView.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(isDeviceListShow) {
					isDeviceListShow = false;
                    currentPathString = "/";
                	if (DBG) {
                        Log.d(TAG,"in mListView onClick,show root path.");
                	}
					currentDeviceId = deviceIdList.get(position);
					// Swaps the device ArrayAdapter back out for the folder adapter before the
					// folder reply arrives.
					mListView.setAdapter(folderAdapter);
					getFolderList(currentDeviceId,"");
				}
			}
	   } );
		// Back-up handler for the path icon. "/" returns to the device list; "/A" trims to "" and
		// relists the device root; "/A/B" trims to "/A", pops B from the history and lists the
		// parent of the current folder.
		pathIconImageView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if (DBG) {
                    Log.d(TAG,"in pathIconImageView onClick,path:" + currentPathString);
				}
				// At a device root, going up means showing devices again, which needs a fresh
				// device list request and an empty history.
				if(currentPathString.equals("/")) {
					isDeviceListShow = true;
					createFolderItem.setVisible(false);
					currentDeviceId = null;
					deviceNameList = new ArrayList<String>();
					deviceIdList = new ArrayList<String>();
					historyFolderIdList.clear();
					historyFolderNameList.clear();
					getDeviceList();
					return ;
				}
				if(!currentPathString.equals("")) {
					// Drops the last segment: lastIndexOf('/') of "/A/B" is 2, leaving "/A"; for
					// "/A" it is 0, leaving "".
					currentPathString = currentPathString.substring(0,currentPathString.lastIndexOf('/'));
					
				}
                if(currentPathString.equals("")) {
                	if(DBG) {
                        Log.d(TAG,"in pathIconImageView onClick,back to root dir.");
                	}
                	historyFolderIdList.clear();
                    historyFolderNameList.clear();
                    // A null device id means there is no device to list, so the device list is
                    // fetched instead of the root.
                    if (currentDeviceId == null) {
                    	Log.d(TAG, "get device list again!");
                		isDeviceListShow = true;
    					createFolderItem.setVisible(false);
    					deviceNameList = new ArrayList<String>();
    					deviceIdList = new ArrayList<String>();
    					getDeviceList();
                	} else {
                		currentPathString = "/";
                		getFolderList(currentDeviceId,"");
                	}
                    
                } else {
                    // Keeps the history in step with the shortened path before the parent is
                    // requested.
                    int folderIdSize = historyFolderIdList.size();
                    Log.d(TAG, "folderIdSize:" + folderIdSize);
                    if (folderIdSize > 0) {
                    	historyFolderIdList.remove(folderIdSize - 1);
                    	historyFolderNameList.remove(folderIdSize - 1);
                    } else {
                    	historyFolderIdList.clear();
                        historyFolderNameList.clear();
                    }
                
                    
                    // A failed lookup in deviceContentHashMap or dirMap falls back to the last history
                    // entry. currentPathString has already been shortened at that point.
                    try {
                    	// index 1 of the folder parameters is the parent id
                    	getFolderList(currentDeviceId, deviceContentHashMap.get(currentDeviceId).dirMap.get(currentFolderId).get(1));
                    } catch (Exception e) {
                    	Log.e(TAG, "Exception e.toString():" + e.toString());
                    	if (!historyFolderIdList.isEmpty()) {
                    		getFolderList(currentDeviceId, historyFolderIdList.get(historyFolderIdList.size() - 1));
                    	}
                    }
                }
			}
		});
		// The icon stays inert until a reply calls setImageViewClickable(true), so no back step
		// can be taken before a listing has arrived.
		pathIconImageView.setClickable(false);
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
	    this.getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionbar_color)));
		this.getActionBar().setDisplayHomeAsUpEnabled(true);
		this.getActionBar().setHomeButtonEnabled(true);
		this.getActionBar().setHomeAsUpIndicator(R.drawable.asus_actionbar_back_dark);
		this.getActionBar().setTitle(R.string.setsharefoldertitle);
		getMenuInflater().inflate(R.menu.syncfoldermenu,menu);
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
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		if (item.getItemId() == R.id.add_new_folder) {
			if (DBG) {
                Log.d(TAG,"in onOptionsItemSelected,create new folder!");
			}
			final EditText filename=new EditText(this);
			new AlertDialog.Builder(this).setTitle(R.string.autoupcreatefolder).setIcon(android.R.drawable.ic_dialog_info).setView(filename).setPositiveButton(R.string.btn_OK, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// A blank name sends nothing; otherwise the folder is created under
					// currentFolderId, the folder now listed, and the reply is handled under code
					// 111.
					if(filename.getText().toString() !=null && !filename.getText().toString().equals("")) {
						createFolder(currentFolderId,filename.getText().toString());
						dialog.dismiss();
					}
				}
			}).setNegativeButton(R.string.cancle, null).create().show();
		}
		return super.onOptionsItemSelected(item);
	}
	    
   /**
    * Lazily creates one Handler on the main looper; the second null check under the lock stops two
    * threads creating two.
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
	 * Posted to the main thread so it can be called from wherever a reply is handled.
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
	 * Binds the cloud service (mRemoteConn) and the upload service (mAUserviceConn), trying each
	 * bindService call once more if it returns false. If either still fails, the list is made
	 * visible again, a toast is shown and the activity finishes.
	 */
	private void doBindService(){
		boolean ret1 = false;
		Intent intentAUser = new Intent();
        Intent intentGallery = new Intent();

        intentAUser.setClassName(CloudStorageService.GALLERY_PACKAGE_NAME,"com.teltario.service.cloudstorage.CloudStorageService");
        ret1 = bindService(intentAUser, mRemoteConn, BIND_AUTO_CREATE);
        if(!ret1)
        {
          ret1 = bindService(intentAUser, mRemoteConn, BIND_AUTO_CREATE);
        }
        intentGallery.setClassName(CloudStorageService.GALLERY_PACKAGE_NAME,"com.teltario.service.cloudstorage.autoupload.AutoUploadService");
        boolean ret2 = bindService(intentGallery, mAUserviceConn, BIND_AUTO_CREATE);
        if(!ret2)
        {
          ret2 = bindService(intentGallery, mAUserviceConn, BIND_AUTO_CREATE);
        }
        // OR-ed so a flag set earlier is never cleared; onDestroy unbinds according to these
        // flags.
        mIsRemoteBound |= ret1;
        mIsAUserviceBound |= ret2;
        if(!ret2 || !ret1)
        {

            if(mProgressBar != null)
            {
                mProgressBar.setVisibility(View.GONE);
            }

            if(mListView!=null && !mListView.isShown())
               mListView.setVisibility(View.VISIBLE);
			
			Toast.makeText(this, R.string.Fail_to_bind_service, Toast.LENGTH_LONG).show();
			 finish();
			
        }
    }
	
	/**
	 * Requests the device list; the reply comes back as code 120. With no network, needToUpdate
	 * turns false and nothing is sent, which also stops later getFolderList calls from sending.
	 */
	private void getDeviceList(){
		if(DBG) {
            Log.d(TAG, "getDeviceList");
		}
        if(checkNetWork(AutoUploadSetShareFolder.this)) {
            needToUpdate = true;
        } else {
            needToUpdate = false;
            return;
        }
	    // Needs a non-empty token and a connected service, since sendMessage calls mCloudService
	    // directly.
	    if(tokenString == null || tokenString.equals("") || mCloudService == null) {
	    	if (tokenString == null) {
	    		Log.e(TAG, "in getDeviceList,token is null.");
	    	}
	    	Toast.makeText(AutoUploadSetShareFolder.this, R.string.Notice_no_device, Toast.LENGTH_LONG).show();
	    	return;
	    }

		
    	// The back icon is disabled while the request is in flight and enabled again by the reply.
    	setImageViewClickable(false);
		MsgObj.StorageObj storageobj = new MsgObj.StorageObj(6,mUserId,tokenString);
		MsgObj msg = new MsgObj(storageobj);
		msg.setArgument("1");
		sendMessage(21,msg);
		mProgressBar.setVisibility(View.VISIBLE);
        if(mListView!=null && mListView.isShown())
           mListView.setVisibility(View.GONE);
	}

	/**
	 * Requests one folder level: an empty folderId asks for the device root, any other id asks for
	 * that folder's children. Reply code is 104.
	 */
	public void getFolderList(String deviceID, String folderId) {
		Log.d(TAG, "getFolderList needToUpdate:" + needToUpdate);
		// The old listing and selection are cleared, and any open apply bar is closed, before the
		// network gate, so a blocked request still empties the list.
		folderIdList.clear();
		folderNameList.clear();
		folderisCheckedHashMap.clear();
		if(applyActionMode != null){
			applyActionMode.finish();
		}
		if(needToUpdate) {
	        if(tokenString == null) {
	        	Log.e(TAG, "in getFolderList,token is null.");
	        	Toast.makeText(AutoUploadSetShareFolder.this, R.string.Notice_no_folder, Toast.LENGTH_LONG).show();
	        	return;
	        }
			MsgObj.StorageObj rootFolderStorageobj = new MsgObj.StorageObj(6, mUserId, tokenString);
			rootFolderStorageobj.setDeviceId(deviceID);
					
			MsgObj getRootFolderMsg = AWSMsgObjHelper.createGetRootFolderMsgObj(rootFolderStorageobj);		
			MsgObj getFolderMsg = AWSMsgObjHelper.createGetChildFolderMsgObj(rootFolderStorageobj, folderId);

			// Both requests are built above, but only the one matching folderId is sent.
			if (folderId.equals("")) {
				if (DBG) {
                    Log.d(TAG, "List root dir.");
				}
                pathIconImageView.setImageResource(R.drawable.path_back_selector);
                sendMessage(8, getRootFolderMsg);
			} else {
				if (DBG) {
                    Log.d(TAG, "List sub dir.");
				}
                pathIconImageView.setImageResource(R.drawable.path_back_selector);
				sendMessage(8, getFolderMsg);
			}
			
			// The progress bar replaces the list until the reply's last page arrives.
			if(mProgressBar!=null && !mProgressBar.isShown())
                mProgressBar.setVisibility(View.VISIBLE);
	        if(mListView!=null && mListView.isShown())	        
	            mListView.setVisibility(View.GONE);
		}	    
	}	
	
	/**
	 * Asks the cloud service to create folderName under fileParentId on the current device; a
	 * success reply (111) relists currentFolderId.
	 */
	public void createFolder(String fileParentId, String folderName) {

		if(tokenString == null) {
        	Log.e(TAG, "in createFolder,token is null.");
        	return ;
        }
		MsgObj.StorageObj storageobj = new MsgObj.StorageObj(6, mUserId, tokenString);
		storageobj.setDeviceId(currentDeviceId);
		if (DBG) {
            Log.d(TAG, "fileParentId =" + fileParentId);
		}
		MsgObj msgObj = AWSMsgObjHelper.createCreateFolderMsgObj(storageobj, fileParentId, folderName);
		sendMessage(16, msgObj);
		mProgressBar.setVisibility(View.VISIBLE);
        if(mListView!=null && mListView.isShown())
        mListView.setVisibility(View.GONE);
	}

	/**
	 * Gives every device in deviceIdList a DeviceMonitor, so the folder reply can write into its
	 * dirMap without a null check. When needToUpdate is set, it also refreshes user, folder id and
	 * name; deviceNameList must be index-aligned with deviceIdList for the name to match.
	 */
	public void setDeviceContent() {
		if(deviceIdList == null) {
			return;
		}
		for(int i=0;i < deviceIdList.size();i++) {
			if(deviceContentHashMap.get(deviceIdList.get(i)) == null) {
				DeviceMonitor devicecontent = new DeviceMonitor();
				devicecontent.userId = mUserId;
				devicecontent.currentFolderId = "";
				deviceContentHashMap.put(deviceIdList.get(i), devicecontent);
			}
			if(needToUpdate == true) {
				deviceContentHashMap.get(deviceIdList.get(i)).userId = mUserId;
				deviceContentHashMap.get(deviceIdList.get(i)).currentFolderId = currentFolderId;
				deviceContentHashMap.get(deviceIdList.get(i)).devicename = deviceNameList.get(i);
			}
		}
	}

	/**
	 * Builds the dirMap entry for a folder: index 0 the name, 1 the parent id, 2 "true" if it has
	 * children or null. Back navigation reads index 1; apply reads index 0.
	 */
	public List<String> setFolderParament(String parentId, String hasChild, String fileName) {
        List<String> folderParament = new ArrayList<String>();
        folderParament.add(fileName);
        folderParament.add(parentId);
        folderParament.add(hasChild);
        return folderParament;
	}

	/**
	 * Browsing cache for one device; dirMap maps folder id to the list built by setFolderParament.
	 */
	public class DeviceMonitor{
    	String userId;
    	String currentFolderId;
    	HashMap<String, List<String>> dirMap= new HashMap<String, List<String>>();
    	String devicename;
	}

	/**
	 * True only when there is an active network that reports itself available; a missing
	 * ConnectivityManager counts as offline.
	 */
	private boolean checkNetWork(Context context){
		
		ConnectivityManager manger = (ConnectivityManager)context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		
		if(manger == null){
			return false;
		}
		
		NetworkInfo activeNetwork = manger.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isAvailable()) {
            return true;
        } else {
            return false;
        }
	}

	/**
	 * Shows either device names (adapter) or folders (folderAdapter); folderIdList and
	 * folderNameList are parallel and are what folderAdapter renders.
	 */
	ListView mListView;
	ArrayAdapter<String> adapter;
	List<String> deviceNameList;
	List<String> deviceIdList;
	List<String> folderIdList;
	List<String> folderNameList;
	folderListAdapter folderAdapter;
	
	/**
	 * Wraps msgObj in a Bundle under "bundle_key_msgobj", the key the handler reads replies from,
	 * and sets replyTo so the answer returns here. A RemoteException is only printed.
	 */
	private void sendMessage(int what, MsgObj msgObj) {
		
		Message msg = Message.obtain(null, what);
        Bundle bundle = new Bundle();
        bundle.putParcelable("bundle_key_msgobj", msgObj);
        msg.replyTo = mClientMessenger;
        msg.setData(bundle);
		try {
			mCloudService.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

	}
	    
    /**
     * The device list is requested as soon as the cloud service connects, which is what starts
     * browsing after doBindService.
     */
    private ServiceConnection mRemoteConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder arg1) {
            mCloudService = new Messenger(arg1);
 
            getDeviceList();		
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			mCloudService = null;
			
	    }   	
    };

    /**
     * The cast to LocalBinder means the upload service runs in this process; the service object is
     * used directly when applying a folder.
     */
    private ServiceConnection mAUserviceConn = new ServiceConnection() {

         public void onServiceDisconnected(ComponentName className) {

             mAutoUploadService = null;
         }

         public void onServiceConnected(ComponentName className, IBinder service) {

        	 mAutoUploadService =  ((AutoUploadService.LocalBinder)service).getService();

         }
    };
    
    /**
     * Handles the replies sent back by the cloud storage service.
     */
    @SuppressLint("HandlerLeak")
    private class GetDeviceListHandler extends Handler {
        /**
         * Holds the last parsed reply; every case overwrites it before use.
         */
        MsgObj msgObj = null;

        @Override
        public void handleMessage(Message msg) {

       	  
       	// Every reply is dropped until both services are connected.
       	if(mAutoUploadService == null || mCloudService==null)
    	{
             return;
    	}
    
        switch(msg.what)
		   {
		   	case 120:
		   	{
		   	    if (DBG) {
                    Log.d(TAG, "MSG_CLOUD_RESPONE_GET_DEVICE_LIST");
		   	    }
                Bundle bundle =  msg.getData();
                // The Bundle needs MsgObj's class loader to unparcel the MsgObj inside it.
                bundle.setClassLoader(MsgObj.class.getClassLoader());
                msgObj = bundle.getParcelable("bundle_key_msgobj");
                
                // A result code of 1 is the path that fills the device list; anything else goes to
                // the error branch.
                if(msgObj.getResultCode() == 1){
                  storages = msgObj.getStorageObjs();
                  if (DBG) {
                      Log.d(TAG, "storages.length=" + storages.length);
                  }
                 if (storages.length == 0) {
                	 Toast.makeText(AutoUploadSetShareFolder.this, R.string.Notice_no_device, Toast.LENGTH_LONG).show();
                 }
                  for (int i = 0; i < storages.length; i++) {
                      deviceIdList.add(storages[i].getDeviceId());
                	  deviceNameList.add(storages[i].getStorageName());
                  }

                  String [] strList = new String [deviceNameList.size()];
                 	for(int i=0;i<deviceNameList.size();i++) {
                 		strList[i] = deviceNameList.get(i);
                        if (DBG) {
                            Log.d(TAG,"device["+i+"]="+strList[i]+"\n");
                 		}
                 	}
                  adapter=new ArrayAdapter<String>(AutoUploadSetShareFolder.this,android.R.layout.simple_list_item_1,strList);
                  // With exactly one device the device list is skipped and its root is opened at
                  // once.
                  if(deviceNameList.size() == 1) {
                	  isDeviceListShow = false;
                      currentPathString = "/";
                      currentDeviceId = deviceIdList.get(0);
                      setDeviceContent();
                      Log.d(TAG, "handleMessage deviceNameList.size() == 1 and go to getFolderList");
                      // The saved path belongs to another device, so replaying it is turned off
                      // and the history emptied.
                      if(!currentDeviceId.equals(historyDeviceId)) {
                    	  historyFolderIdList.clear();
                          historyFolderNameList.clear();
                    	  
                    	  historyFolderId = null;
                      	  historyFolderName = null;
                      	  historyDeviceId = null;
                      	  
                      	  countForBrowseHistoryFolder = 0;
                          isBrowseHistoryFolder = false;
                      }
                      getFolderList(currentDeviceId,"");
                  } else {
                      // Several devices: the list shows device names and waits for a row click.
                      mListView.setAdapter(adapter); 
                      pathIconImageView.setImageResource(R.drawable.asus_ep_ic_path_root);
                      pathStringTextView.setText("");
                      setDeviceContent();
                      if(mProgressBar != null)
                          mProgressBar.setVisibility(View.GONE);
                      if(mListView!=null && !mListView.isShown())
                    	  mListView.setVisibility(View.VISIBLE);
                  }
                } else {
                    Log.d(TAG, "msgObj.getErrMsg():" + msgObj.getErrMsg());
                    setImageViewClickable(true);
                    // An error code of 2 gets the token-invalid toast and a token refresh;
                    // MyAsusAccountHelper's token_action_get branch then runs.
                    if(msgObj.getErrMsg() == 2) {
                    	Toast.makeText(AutoUploadSetShareFolder.this, R.string.token_invalid, Toast.LENGTH_LONG).show();
                    	mAsusAccountHelper.refreshAuthToken("com.teltario.account.asusservice", "com.teltario.asusservice.aae");
                    } else {
                        Toast.makeText(AutoUploadSetShareFolder.this, R.string.Notice_no_device, Toast.LENGTH_LONG).show();
                        if(mProgressBar != null)
                            mProgressBar.setVisibility(View.GONE);
                        if(mListView!=null && !mListView.isShown())
                      	  mListView.setVisibility(View.VISIBLE);
                    }
                }
                                    
                break;
		   	}
		   	
		   	// Folder listing reply. It may arrive in several pages; folders are collected on every
		   	// page, but the list is only shown and the history counter only advanced when
		   	// isEndPage is set.
		   	case 104:
            {
                Bundle bundle =  msg.getData();
                bundle.setClassLoader(MsgObj.class.getClassLoader());
                msgObj = bundle.getParcelable("bundle_key_msgobj");
    			MsgObj.FileObj[] files = AWSMsgObjHelper.getGetFolderResponse(msgObj);
    			
            	if(msgObj != null && msgObj.getResultCode()==1) {
            		if (DBG) {
                        Log.d(TAG, "msgObj.getFileObjFiles().length =" + msgObj.getFileObjFiles().length);
            		}
            		Log.d(TAG, "countForBrowseHistoryFolder:" + countForBrowseHistoryFolder + ", historyFolderIdList.size():" + historyFolderIdList.size());
            		// Once every saved entry has been opened, replay stops and this listing is
            		// shown.
            		if (countForBrowseHistoryFolder >= historyFolderIdList.size()) {
            			isBrowseHistoryFolder = false;
            		}
            		if (files == null) {
                        if (DBG) {
                            Log.d(TAG, "in AutoUploadSetShareFolder,CloudStorageServiceHandlerMsg,files is null.");
                        }
                        // A missing file array is treated as an empty folder and resets
                        // currentFolderId to "".
                        files = new MsgObj.FileObj[0];
                        currentFolderId = "";
                    }
            		boolean isEndPage = msgObj.getEndPage();
                    if (DBG) {
                        Log.d(TAG,"tmpFile.length="+files.length + ", isEndPage:" + isEndPage);
                    }
                    // The parent id of any returned item is the folder being listed; an empty
                    // non-null result leaves currentFolderId as it was.
                    if (files.length != 0) {
                    	currentFolderId = files[0].getParentId();
                    }
                				List<String> folderId = new ArrayList<String>();
            					List<String> folderName = new ArrayList<String>();
            					boolean isHasFolder = false;
            					for (int i = 0; i < files.length; i++) {                                
            									
                  						if(files[i].getIsDirectory()) {
                           
                      						String fileName = files[i].getFileName();
                      						String fileid = files[i].getFileId();
                      						String fileParentId = files[i].getParentId();
                      						String hasChildString = files[i].getHasChild()?"true":null;
                      						// Relies on setDeviceContent having created a
                      						// DeviceMonitor for currentDeviceId when the device
                      						// list arrived.
                      						deviceContentHashMap.get(currentDeviceId).dirMap.put(fileid, setFolderParament(fileParentId,hasChildString,fileName));                      				
                      							
                      						folderId.add(fileid);
                      						folderName.add(fileName);
                                            
                      						isHasFolder = true;
                  						}
                  						
                              
            					}
            					// A level with no subfolders during replay ends the replay;
            					// history entries from countForBrowseHistoryFolder onward cannot
            					// be reached and are removed.
            					if (!isHasFolder) {
            						if (isBrowseHistoryFolder) {
                						isBrowseHistoryFolder = false;
                						// drop the remaining history entries, from the end so no index is skipped
                						for (int i = historyFolderIdList.size() - 1; i >= countForBrowseHistoryFolder; i--) {
                							Log.d(TAG, "remove foldername:" + historyFolderNameList.get(i) + ", folderid:" + historyFolderIdList.get(i));
                							historyFolderIdList.remove(i);
                							historyFolderNameList.remove(i);
                						}
                					}
            					}
            					Log.d(TAG, "isHasFolder:" + isHasFolder + ", isBrowseHistoryFolder:" + isBrowseHistoryFolder + ", currentPathString:" + currentPathString);
    						// Normal display path, also taken on the page where replay ends.
    						if (!isBrowseHistoryFolder) {
    					
                				if (DBG) {
                                    Log.d(TAG, "currentFolderId=" + currentFolderId);
                				}
                                String[] str;
    							if (folderName.size() == 0) {
    								str = new String[0];
    							} else {
    								str = new String[folderName.size()];
    							}
                		
    							for (int i = 0; i < folderName.size(); i++) {
                   				
                   					str[i] = folderName.get(i);
                   					if (DBG) {
                                        Log.d(TAG, "str[" + i + "]=" +  str[i]);
                   					}
    							}   
							   					
								// Appended, not replaced, so the pages of one request add up;
								// getFolderList clears the lists before each new request.
								folderIdList.addAll(folderId);
								Log.d(TAG, "MSG_CLOUD_RESPONE_FOLDER_LIST folderIdList.size():" + folderIdList.size());
						
								folderNameList.addAll(folderName);
       
								// Pre-checks the saved share folder if it is in this listing;
								// folderAdapter.getView then opens the apply bar for it.
								for (int i = 0; i < str.length; i++) {
									if(historyFolderId != null && historyFolderId.equals(folderId.get(i))) {
										folderisCheckedHashMap.put(folderId.get(i), true);
										if (DBG) {
                                            Log.d(TAG, "folder[" + i + "] is sync folder:true.");
										}
									} else {
										folderisCheckedHashMap.put(folderId.get(i), false);
										if (DBG) {
                                            Log.d(TAG, "folder[" + i + "] is sync folder:false.");
										}
									}
								}

            				
    							// Only the last page ends the loading state and refreshes the
    							// list.
    							if (isEndPage) {
    								setImageViewClickable(true);
    								if (files.length == 0 && applyActionMode != null) {
                                        applyActionMode.finish();
    								}
								
    								if(mProgressBar != null)
    								{
    									if(mProgressBar.isShown())
    										mProgressBar.setVisibility(View.GONE);
    								}
							
    								if (mListView != null) 
    								{
    									if(!mListView.isShown())
    										mListView.setVisibility(View.VISIBLE);
    								}
    								
    								// New folders can only be created inside a folder, not at "/"
    								// or in the device list.
    								if (!currentPathString.equals("/") && !currentPathString.equals("")) {
                						createFolderItem.setVisible(true);
                					} else {
                						createFolderItem.setVisible(false);
                					}
    						
    								if (DBG) {
                                        Log.d(TAG, "in get repones getFolderList path:" + currentPathString);
    								}
    								pathStringTextView.setText(currentPathString);

    								folderAdapter.notifyDataSetChanged();
    							}
            				
            					
    						} else {
    							// Replay step. Example with saved history [A, B]: root reply,
    							// counter 0, path "/" becomes "/A" and A is requested; A's reply,
    							// counter 1, path becomes "/A/B" and B is requested; B's reply has
    							// counter 2, so replay stops and B is shown.
    							if (isEndPage && historyFolderIdList != null) {
        							Log.d(TAG, "mRemoteConn getFolderList historyFolderIdList.get(" + countForBrowseHistoryFolder + "):" + historyFolderIdList.get(countForBrowseHistoryFolder) + ", historyFolderNameList.get(countForBrowseHistoryFolder):" + historyFolderNameList.get(countForBrowseHistoryFolder));
        							if(currentPathString.equals("/")) {
        								currentPathString = currentPathString + historyFolderNameList.get(countForBrowseHistoryFolder);
        							} else {
        								currentPathString = currentPathString + "/" + historyFolderNameList.get(countForBrowseHistoryFolder);
        							}
                            		getFolderList(currentDeviceId, historyFolderIdList.get(countForBrowseHistoryFolder));
                            	}
    						}
                            // Advanced per request, not per page, so it indexes the next saved
                            // entry to open.
                            if (isEndPage) {
                         	   countForBrowseHistoryFolder ++;
                            }
            							
                       
            	} else {
            		// Failure: replay stops and the back icon works again. Code 6990 gets its own
            		// offline message; other codes get the no-folder one.
            		setImageViewClickable(true);
            		
            		isBrowseHistoryFolder = false;
            		if(msgObj.getResultCode() != 1)
            		{
            		    int err = msgObj.getErrMsg();
            		    Log.d(TAG, "errorCode:" + err);
            		    if(err == 6990)
            		    {
            		        
            		        Toast.makeText(AutoUploadSetShareFolder.this, AutoUploadSetShareFolder.this.getResources().getString(R.string.homecloud_offline), Toast.LENGTH_LONG).show();
            		        
            		    }
            		    else
            		    {
            		        
            		        Toast.makeText(AutoUploadSetShareFolder.this, AutoUploadSetShareFolder.this.getResources().getString(R.string.Notice_no_folder), Toast.LENGTH_LONG).show();
            		    }
            		}
            		
            		if(mProgressBar != null)
            		{
            			mProgressBar.setVisibility(View.GONE);
            		}
            		
                    if(mListView!=null && !mListView.isShown())
                        mListView.setVisibility(View.VISIBLE);
					
					// A failed device root falls back to device-list mode with an empty path.
					if (currentPathString.equals("/")) {
						isDeviceListShow = true;
						currentPathString = "";
						if (applyActionMode != null) {
							applyActionMode.finish();
						}
					}
					// The failed folder's name was already appended to the path, so the last
					// segment is removed: "/A/B" becomes "/A".
					if (!currentPathString.equals("/") && !currentPathString.equals("")) {
						currentPathString = currentPathString.substring(0, currentPathString.lastIndexOf('/'));
					}
					if (DBG) {
                        Log.d(TAG, "in get repones getFolderList path:" + currentPathString);
					}
					pathStringTextView.setText(currentPathString);
				}
                    
            	break;
            	
            	}
            	
               // Create-folder reply: on success the current folder is listed again so the new
               // folder appears; on failure the old list is just shown again.
               case 111:
               {
                   Bundle bundle =  msg.getData();
                   bundle.setClassLoader(MsgObj.class.getClassLoader());
                   msgObj = bundle.getParcelable("bundle_key_msgobj");
                   
                   if(msgObj.getResultCode()==1){  
                       mProgressBar.setVisibility(View.GONE);
                       if(mListView!=null && !mListView.isShown())
                       mListView.setVisibility(View.VISIBLE);
                       getFolderList(currentDeviceId, currentFolderId);
                   }else {
                       if (DBG) {
                           Log.d(TAG, "Create Folder Failed,errCode=" + msgObj.getErrMsg()); 
                       }
                       mProgressBar.setVisibility(View.GONE);
                       if(mListView!=null && !mListView.isShown())
                       mListView.setVisibility(View.VISIBLE);
                   }
                   break;
               }
            	default:
                    super.handleMessage(msg);
               }
        }
    }

	/**
	 * Renders folderIdList and folderNameList. A name click opens that folder, and a radio click
	 * selects at most one folder and opens or closes the apply bar.
	 */
	public class folderListAdapter extends BaseAdapter{		
		
	HashMap<String, Boolean> isSelect;
	private LayoutInflater listContainer;
	
		public folderListAdapter(Context context,
				HashMap<String, Boolean> isSelect) {
			listContainer = LayoutInflater.from(context);
			this.isSelect = isSelect;
		}

		@Override
		public int getCount() {
			return folderIdList.size();
		}

		@Override
		public Object getItem(int position) {
			return folderIdList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			
				ViewHolder holder = null;

				if (convertView == null) {
					
					convertView = listContainer.inflate(R.layout.folderlist_item, null);
					holder = new ViewHolder();

					holder.foldername = (TextView) convertView.findViewById(R.id.folder_name);
					holder.selectRadio = (RadioButton) convertView.findViewById(R.id.select);
					convertView.setTag(holder);
					
				}else {
					holder=(ViewHolder)convertView.getTag();  
					
				}	

                // The map is filled for every listed id in the folder reply before the list is
                // refreshed.
                if(folderisCheckedHashMap.get(folderIdList.get(position))) {
                	if (DBG) {
                        Log.d(TAG, "getView folderIdList.get(position):" + folderIdList.get(position) + "is checked!");
                	}
					holder.selectRadio.setChecked(true);
                } else {
                	holder.selectRadio.setChecked(false);
                }
                if (DBG) {
                    Log.d(TAG, "getView historyFolderId:" + historyFolderId + ", position:" + position + ", folderIdList.get(position):" + folderIdList.get(position) + ", filename:" + folderNameList.get(position) + ", folderIdList.size():" + folderIdList.size());
                }
				// Shows the apply bar once for the restored share folder; clearing historyFolderId
				// keeps later getView calls for the same row from opening it again.
				if (historyFolderId != null && historyFolderId.equals(folderIdList.get(position))) {
					historyFolderId = null;
					startActionMode(mSetSyncFolderCallback);
				}
				holder.foldername.setText(folderNameList.get(position));	

				// Opening a folder appends its name to the path ("/" plus "A" gives "/A", "/A"
				// plus "B" gives "/A/B") and pushes it onto the history before requesting its
				// children.
				holder.foldername.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						historyFolderId = null;
						currentFolderId = folderIdList.get(position);
                        if (DBG) {
                            Log.d(TAG,"in mListView onClick,show sub-dir path."+"path="+currentPathString);
                        }
						if(currentPathString.equals("/")) {
							currentPathString = currentPathString + folderNameList.get(position);
						} else {
							currentPathString = currentPathString + "/" + folderNameList.get(position);
						}
                        if (DBG) {
                            Log.d(TAG, "currentDeviceId:"+currentDeviceId+", currentFolderId:"+currentFolderId);
                        }
						
						if (DBG) {
                            Log.d(TAG, "path:" + currentPathString);
						}
						historyFolderIdList.add(currentFolderId);
						historyFolderNameList.add(folderNameList.get(position));
						
						getFolderList(currentDeviceId,currentFolderId);
						
					}
				});	

			holder.selectRadio.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                    if (DBG) {
                        Log.d(TAG, "on checkbox click position:"+position+", filename:"+folderNameList.get(position) + ", fileid:" + folderIdList.get(position));
                    }
					historyFolderId = null;
					// Toggles this row and clears all others, so after the loop at most one id
					// maps to true.
					isSelect.put(folderIdList.get(position),!isSelect.get(folderIdList.get(position))); 
					for(int i=0;i < folderIdList.size();i++){
						if(i != position){
							isSelect.put(folderIdList.get(i), false);
						}	
                        if (DBG) {
                            Log.d(TAG,"i="+i+","+isSelect.get(folderIdList.get(i)).toString());
                        }
					}
					folderAdapter.notifyDataSetChanged();
					// The apply bar is shown only while a folder is selected; unselecting the last
					// one closes it.
					if(isSelect.get(folderIdList.get(position))){
						startActionMode(mSetSyncFolderCallback);
					
								   
					} else {
						if(applyActionMode != null){
							applyActionMode.finish();
						}
					}
				}
			});	
				  
			return convertView;
			
		}
		   
    }
	
	/**
	 * The open apply bar, set in onCreateActionMode; closed when the listing changes or the
	 * selection is cleared.
	 */
	private ActionMode applyActionMode;
	
	/**
	 * Apply bar callbacks; its one action stores the chosen folder and starts the upload task.
	 */
	private ActionMode.Callback mSetSyncFolderCallback = new ActionMode.Callback() {

		@Override
		public void onDestroyActionMode(ActionMode arg0) {
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean ret = false;
			int id = item.getItemId();
			if(id == R.id.apply_setsyncfolder){
                ret = true;
                String selectFolderId = "";
				// Walks the rows by index and keeps the last checked id; radio handling leaves at
				// most one checked.
				for(int i= 0; i < folderisCheckedHashMap.size();i++) {
					if(folderisCheckedHashMap.get(folderIdList.get(i))) {
						selectFolderId = folderIdList.get(i);
				   }
				}
				if(!selectFolderId.equals("")) {   		
					
					// The device name comes from setDeviceContent and the folder name from index 0
					// of the dirMap entry.
					HcFolder homeCloudUser = new HcFolder(mUserId,currentDeviceId,deviceContentHashMap.get(currentDeviceId).devicename,selectFolderId,deviceContentHashMap.get(currentDeviceId).dirMap.get(selectFolderId).get(0));
				   	if(mAutoUploadService!=null)
				   	{
				   	    
				   	    if (historyFolderIdList != null) {
				   	    	SharedPreferences.Editor mEditor = mSharedHistoryFolderPreferences.edit();
					        mEditor.putString(ConstantValues.PREFERENCE_KEY_SHARE_HISTORY_DEVICE_ID, currentDeviceId);
					        
					        // Saved so the next onCreate can replay the path. With history [A, B]
					        // and chosen C, IDs 0 to 2 become A, B, C, names 0 and 1 become A and
					        // B, and the count is 3.
					        int count = historyFolderIdList.size();
					        Log.d(TAG, "historyFolderIdList.size():" + count + ", selectFolderId:" + selectFolderId + ", currentDeviceId:" + currentDeviceId);
					        
					        for (int i = 0; i < count; i++) {
						        mEditor.putString(ConstantValues.PREFERENCE_KEY_SHARE_HISTORY_FOLDER_ID + i, historyFolderIdList.get(i));
						        mEditor.putString(ConstantValues.PREFERENCE_KEY_SHARE_HISTORY_FOLDER_NAME + i, historyFolderNameList.get(i));
				            }
				            mEditor.putString(ConstantValues.PREFERENCE_KEY_SHARE_HISTORY_FOLDER_ID + count, selectFolderId);
					        
					        mEditor.putInt(ConstantValues.PREFERENCE_KEY_SHARE_HISTORY_FOLDER_COUNT, count + 1);
					        mEditor.commit();
				   	    }
				   	    
				   	    mAutoUploadService.setShareFolder(homeCloudUser);
				   	} else {
				   	    Log.e(TAG, "in apply click,mAutoUploadService is dead.");
				   	}
				   	
				   	
				   	
				} 
					   
				// The upload task is started with the caller's paths and the activity closes,
				// whether or not the service was reachable.
				Intent mIntent = new Intent();
				mIntent.setClassName(CloudStorageService.GALLERY_PACKAGE_NAME,"com.teltario.service.cloudstorage.autoupload.AutoUploadService");
				mIntent.putExtra("data_key_command","command_add_task");
				mIntent.putExtra("cloudtype","homecloud");
				mIntent.putExtra("app_type","share");
				mIntent.putStringArrayListExtra("real_path", realPathList);

				startService(mIntent);
				finish();
			

			} else {
				ret = false;
			}
			return ret;
		}
			
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.syncfolderactionmode, menu); 
			applyActionMode = mode;
			return true;
		}

		// Returning false tells the framework the menu was not changed.
		@Override
		public boolean onPrepareActionMode(ActionMode arg0, Menu arg1) {
			return false;
		}
			
  };

  /**
   * Sets the status-bar and action-bar strip views to height 0 and applies the bar colors; the two
   * measured heights are not used.
   */
  private void updateColorfulTextView() {
      TextView statusbarColorful = (TextView) findViewById(R.id.tvStatusBarColorful);
      TextView actionbarColorful = (TextView) findViewById(R.id.tvActionBarColorful);
      getStatusBarHeight();
      getActionBarHeight();
      statusbarColorful.setHeight(0);
      statusbarColorful.setBackgroundColor(this.getResources().getColor(R.color.statusbar_color));
      actionbarColorful.setHeight(0);
      actionbarColorful.setBackgroundColor(this.getResources().getColor(R.color.actionbar_color));
  }
  
  /**
   * The system status bar height in pixels, or 0 on a non-default display or when the dimension
   * resource is missing.
   */
  private int getStatusBarHeight() {
      int result = 0;
      Display display = getWindowManager().getDefaultDisplay();
      if (display != null && display.getDisplayId() != Display.DEFAULT_DISPLAY) {
          return result;
      }
      int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
      if (resourceId > 0) {
        result = getResources().getDimensionPixelSize(resourceId);
      }
      return result;
  }

  /**
   * The theme's action bar height in pixels.
   */
  private int getActionBarHeight() {
      TypedValue tv = new TypedValue();
      getBaseContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
      return this.getResources().getDimensionPixelSize(tv.resourceId);
  }
  
  /**
   * Result of getAuthToken. With a token, the services are bound. An AuthenticatorException falls
   * back to the token stored in the local database, and other failures are logged and shown in a toast.
   */
  private AccountManagerCallback<Bundle> mAMCB = new AccountManagerCallback<Bundle>(){

    @Override
		public void run(AccountManagerFuture<Bundle> future) {
       try {
       	Bundle bundle = future.getResult();
       	// Without a token in the result nothing is bound, so the screen stays as it is.
       	if(bundle.containsKey(AccountManager.KEY_AUTHTOKEN)){
       		tokenString = bundle.getString(AccountManager.KEY_AUTHTOKEN);
               
          Bundle data =  new Bundle();
          data.putString("userid", mUserId);
          data.putString("token", tokenString);
          doBindService();
       				       	
       	 } else {
       	   if (DBG) {
                Log.d(TAG,"in run tokenString don't get.");
       	   }
       	 }
       } catch (OperationCanceledException e) {
          e.printStackTrace();
          Toast.makeText(AutoUploadSetShareFolder.this, R.string.Notice_no_device, Toast.LENGTH_LONG).show();
       } catch (AuthenticatorException e) {
           e.printStackTrace();
           
           // fall back to the token stored in the local database
           Log.d(TAG,"getAccountByUserId: check db");
           CloudsProvider mDataBaseProvider = CloudsProvider.getInstance(AutoUploadSetShareFolder.this);
           CloudsProvider.AuthTokenItem item = mDataBaseProvider.getPrivateToken(mUserId, "com.teltario.account.asusservice", "com.teltario.asusservice.aae");
           
           // Binding only goes ahead when the stored record has a token.
           if(item.authtoken == null)
           {
               Log.d(TAG,"in run tokenString don't get(local).");
           }
           else
           {
               tokenString = item.authtoken;
               doBindService();
           }
           
       } catch(IOException e){
           e.printStackTrace();
           Toast.makeText(AutoUploadSetShareFolder.this, R.string.Notice_no_device, Toast.LENGTH_LONG).show();
       }
			
		}        	
        
   };
    
    /**
     * Requests a token for every account whose name matches userId; the result goes to mAMCB. An
     * empty account list or empty id does nothing.
     */
    public void getAccountByUserId(String userId){
    	if(accountList.size() == 0 || userId == ""){
    		if (DBG) {
                Log.d(TAG, "In AutoUpdateSetSyncFolder getAccountByUserId,no user!");
    		}
    		return;
    	} else {
    		for(int i = 0; i < accountList.size();i++){
    		    Account account = accountList.get(i);
    			if(account.name.equals(userId)) {
    				mCurAccount = account;
    				mUserId = account.name;
    				mAccountManager.getAuthToken(mCurAccount, "com.teltario.asusservice.aae",null,false,mAMCB,null);
    			}
    		}
    	}
       
    }
    
    /**
     * Finds accounts of the service's type, first from AccountManager, then from the single stored
     * record. If there are none, it waits for a bind signal in the background, then starts a login
     * whose result arrives in MyAsusAccountHelper.
     */
    public void handleAccount()
    {
        Account[] accountsArray;
        Account[] acconutArray = null;
        
        accountsArray = mAccountManager.getAccountsByType("com.teltario.account.asusservice");
        
        if(accountsArray == null || accountsArray.length == 0)
        {
            CloudsProvider mDataBaseProvider = CloudsProvider.getInstance(AutoUploadSetShareFolder.this);
            CloudsProvider.AuthTokenItem item = mDataBaseProvider.getPrivateToken(null, "com.teltario.account.asusservice", null);
            if(item.account_name != null)
            {
                acconutArray = new Account[1];
                acconutArray[0] = new Account(item.account_name, "com.teltario.account.asusservice");
            }
        }
        else
        {
            acconutArray = accountsArray;
        }
        
        if(acconutArray == null || acconutArray.length == 0 )
        {
            // wait up to about ten seconds for the account binding, then start the login
            new AsyncTask<Void, Long, Boolean>() {
                private boolean result = false;
                
                @Override
                protected Boolean doInBackground(Void... params) {
                    try {
                            int counter = 0;
                            // The counter runs 0 to 19, so at most 20 sleeps of 500 ms, 10
                            // seconds, unless the helper sets the flag first.
                            while(!isBindAsusAccountSuccess && counter <= 19)
                            {
                              Thread.sleep(500);
                              counter ++;
                            }
                            if(DBG) {
                                Log.d(TAG,"counter:" + counter);
                            }
                            // Reset so a later wait starts from false again.
                            isBindAsusAccountSuccess = false;
                            result = true;
                    } catch (InterruptedException e) {
                        Log.e(TAG, "executeShare error:" + e.toString());
                    } catch (Exception e) {
                        Log.e(TAG, "executeShare Exception error:" + e.toString());
                    }
                    return result;
                }
                
                @Override
                protected void onPostExecute(Boolean result)
                {
                    // Marks that the next token_action_get reply comes from this login, so the
                    // helper reruns the account lookup.
                    isLoginAsusAccount = true;
                    
                    mAsusAccountHelper.login("com.teltario.account.asusservice", "com.teltario.asusservice.aae");
                }
                
            }.executeOnExecutor(mIOTaskExecutor);
            
        }
        else
        {
            executeAccout(acconutArray);
        }
    }

    /**
     * Appends the accounts to accountList; one account goes straight to the token request, several
     * open a choice dialog.
     */
    private void executeAccout(Account[] array)
    {
        Toast.makeText(this, R.string.setsharefoldertoast, Toast.LENGTH_LONG).show();
        Account[] accountArray = array;  
  	  
  	  for (Account account : accountArray) {  
  		  accountList.add(account);  
  		} 
  	  
  		if(accountList.size()==0) {
  			if (DBG) {
                  Log.d(TAG,"In AutoUpdateSetting getAccoutList,No user login!");
  			}
  			return;
  		} else if(accountList.size() ==1){
  			getAccountByUserId(accountList.get(0).name);
  		} else {
  			
  			Bundle bundle = new Bundle();
  			String[] accounts = new String[accountList.size()];  
          for (int i = 0; i < accountList.size(); i++) {   
              accounts[i] = accountList.get(i).name; 
          } 
          bundle.putStringArray("accoutlist", accounts);
  			// Dialog id 24580 is built by onCreateDialog from the names in the bundle.
  			showDialog(24580, bundle);
  		}
    }
    
   @Override
   protected Dialog onCreateDialog(int id, final Bundle bundle){
   	if(id != 24580) {
              return super.onCreateDialog(id,bundle);
   	}
		  final String[] accouts = bundle.getStringArray("accoutlist");
   	AlertDialog.Builder builder = new AlertDialog.Builder(this);
   	builder.setTitle(R.string.accoutdialogtitle);  	
       builder.setSingleChoiceItems(accouts, 0,new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				getAccountByUserId(accouts[which]);
				dialog.dismiss();
			}
		});
       	   
   	return builder.create(); 
          
   }
    
    /**
     * Caches the row's name and radio views on the recycled row view.
     */
    public final class ViewHolder{
	        
		public TextView foldername;   
		public RadioButton selectRadio;
    }
    
    @Override
	protected void onStop() {
      super.onStop();
	}
	
	@Override 
	protected void onDestroy() {
	    // Each flag is set when its bindService call succeeds, so every bound service is
	    // unbound.
	    if(mIsAUserviceBound){
           unbindService(mAUserviceConn);
        }
        if(mIsRemoteBound) {
           unbindService(mRemoteConn); 
        }
		
        mAsusAccountHelper.onDestroy();
        mIOTaskExecutor.shutdown();
		super.onDestroy();
		
	}
	

    /**
     * Does not call super, so no view state is kept across recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    }

	/**
	 * Receives token and login events from the account helper and connects them to this screen.
	 */
	class MyAsusAccountHelper extends AsusAccountHelper
	{
	    public MyAsusAccountHelper(Context context)
	    {
	        super(context);
	    }
	    
	    @Override
        protected void HandleTokenRequest(Bundle intent_data)
	    {
	        if(intent_data == null)
            {
                return;
            }

            String command = intent_data.getString("TOKEN_ACTION_COMMAND");
            if(DBG)
            {
                Log.d(TAG, "command:" + command);
            }

            // Read by the wait loop in handleAccount to end its polling early.
            if("bind_asus_account_success".equals(command))
            {
                isBindAsusAccountSuccess = true;
            }
            else
            {
                String accountType = intent_data.getString(AccountManager.KEY_ACCOUNT_TYPE);
                String accountName = intent_data.getString(AccountManager.KEY_ACCOUNT_NAME);
                // tokenString is replaced before the account check below, even when the reply
                // lacks an account name or type.
                tokenString = intent_data.getString(AccountManager.KEY_AUTHTOKEN);

                if(accountName == null || accountType == null)
                {
                    return;
                }
                
                if("token_action_get".equals(command))
                {
                    Log.d(TAG, "MyAsusAccountHelper ConstantValues.TOKEN_ACTION_GET refresh token isLoginAsusAccount:" + isLoginAsusAccount);
                    
                    // After a login started by handleAccount the accounts are looked up again,
                    // this time without another wait. A token refresh only restores the list.
                    if(isLoginAsusAccount)
                    {
                        isLoginAsusAccount = false;
                        Account[] accountsArray;
                        Account[] acconutArray = null;
                        
                        accountsArray = mAccountManager.getAccountsByType("com.teltario.account.asusservice");
                        
                        if(accountsArray == null || accountsArray.length == 0)
                        {
                        
                                CloudsProvider mDataBaseProvider = CloudsProvider.getInstance(AutoUploadSetShareFolder.this);
                                CloudsProvider.AuthTokenItem item = mDataBaseProvider.getPrivateToken(null, "com.teltario.account.asusservice", null);
                                if(item.account_name != null)
                                {
                                    acconutArray = new Account[1];
                                    acconutArray[0] = new Account(item.account_name, "com.teltario.account.asusservice");
                                }
                            
                        }
                        else
                        {
                            acconutArray = accountsArray;
                        }
                        if(acconutArray == null || acconutArray.length == 0)
                        {
                            
                            showToast();
                        }
                        else
                        {
                            executeAccout(acconutArray);
                        }
                    
                    }
                    else
                    {
                        if(mProgressBar != null)
                        {
                            mProgressBar.setVisibility(View.GONE);
                        }

                        if(mListView!=null && !mListView.isShown())
                            mListView.setVisibility(View.VISIBLE);
                    }
                }
                else if("token_action_is_login".equals(command))
                {
                    if(DBG)
                    {
                        Log.d(TAG, "MyAsusAccountHelper ConstantValues.TOKEN_ACTION_ISLOGIN refresh token");                        
                    }

                }
                else{

                    if(DBG)
                        Log.d(TAG, "MyAsusAccountHelper command other");

                }
            }
	    }
	}
}
