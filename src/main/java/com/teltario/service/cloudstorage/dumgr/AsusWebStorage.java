/*
 * Queues, stores and runs file uploads to a remote web storage service and downloads from it, one
 * transfer at a time. upload and download check the request message, then build a task group on
 * mAddTaskExecutor and write it to the database. For uploads this step first asks the server for
 * the account's size limit; for downloads it first lists the remote folders. Their onPostExecute
 * callbacks append the group to mTaskInfoGroupsList or mOnlyWifiGroupsList and start it through
 * mCurTask when nothing is running. executeTask sends mCurTask to the upload or download chain,
 * whose AsyncTasks share the single-thread mIOTaskExecutor; on success startNewTask moves to the
 * next task in the group or, after the group's last task, calls removeGroupAndStartNewOne to start
 * another group. Database updates are posted to mAddTaskExecutor, and the status codes used
 * throughout are 1 running, 2 cancelled, 3 paused, 4 resumed, 5 complete and 6 failed.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Looper;
import android.util.Log;
import com.teltario.service.cloudstorage.common.MsgObj;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import net.obmevia.aws.api.ApiConfig;
import org.json.JSONException;
import org.json.JSONObject;
import android.os.Messenger;
import android.text.TextUtils;
import android.util.Xml;
import com.teltario.service.cloudstorage.FileUtility;
import java.io.File;
import java.io.StringWriter;
import javax.xml.parsers.DocumentBuilderFactory;
import net.obmevia.aws.api.entity.B_FileInfo;
import net.obmevia.aws.api.entity.B_FolderInfo;
import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import net.obmevia.aws.api.entity.ApiCookies;
import net.obmevia.aws.api.entity.FinishBinaryUploadResponse;
import net.obmevia.aws.api.entity.FolderCreateResponse;
import net.obmevia.aws.api.entity.InitBinaryUploadResponse;
import net.obmevia.aws.api.exception.APIException;
import net.obmevia.aws.api.helper.FinishBinaryUploadHelper;
import net.obmevia.aws.api.helper.FolderCreateHelper;
import net.obmevia.aws.api.helper.InitBinaryUploadHelper;
import net.obmevia.utility.ByteUtils;
import android.content.ContentValues;
import com.teltario.service.cloudstorage.asuswebstorage.net.obmevia.aws.entity.FsInfo;
import java.util.LinkedList;
import java.util.List;
import net.obmevia.aws.api.entity.BrowseFolderResponse;
import net.obmevia.aws.api.entity.GetMySyncFolderResponse;
import net.obmevia.aws.api.helper.BrowseFolderHelper;
import net.obmevia.aws.api.helper.GetMySyncFolderHelper;
import com.teltario.service.AccountAuthenticator.helper.TokenUtils;
import net.obmevia.utility.Base64;
import org.w3c.dom.Node;
import android.os.Build;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import net.obmevia.aws.api.BaseApi;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.UUID;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;


/**
 * Cloud type 5 (see getCloudType); the constructor passes false, false to CloudBase. All
 * scheduling state lives in the two group lists, mCurTask and the two executors declared further
 * down.
 */
public class AsusWebStorage extends CloudBase {
	private static final boolean DBG = MgrLog.DBG;
	private DBProvider mDBProvider;
	/**
	 * The one task selected to run or to wait as paused or failed. Every start path builds a fresh
	 * wrapper around a group's current task and stores it here, so async callbacks that still hold
	 * an older wrapper see that wrapper's own status, not this one's.
	 */
	private AsusWebStorageIOTask mCurTask;
	/**
	 * Server-reported byte offset from the init-binary-upload reply; the resume step skips this
	 * many bytes of the source file, and it is set back to 0 after the finish call.
	 */
	private long offset = 0L;
	/**
	 * Source stream for the upload content step; it may be replaced by a buffered wrapper when an
	 * offset is skipped, and it is cleared after a finished upload.
	 */
	private InputStream fi = null;
	/**
	 * Message ids whose download requests were cancelled before their group existed; every read
	 * and write synchronizes on the list itself because the background step of download and the
	 * main-thread callbacks both touch it.
	 */
	private volatile ArrayList<String> canceList=new ArrayList<String>();

	public AsusWebStorage() {
		super(false, false);
	}

	/**
	 * Only records the id. The download AsyncTask checks the list before and after expanding
	 * remote folders and removes the id in onPostExecute; upload never consults this list.
	 */
	@Override
	void cancelTaskByMsgId(String msgId) {
		Log.d("AsusWebStorage.java", "addCancelList msgId:" + msgId);
		synchronized (canceList) {
			canceList.add(msgId);
		}
	}

	private boolean isInCancelList(String msgId) {
		synchronized (canceList) {
			return canceList.contains(msgId);
		}
	}
	/**
	 * Task group that also carries the string given as token. upload and download pass the account
	 * JSON here, and later steps hand getToken() back to createApiConfig, so the whole
	 * configuration, not just the token, is stored and saved in the group table.
	 */
	final class AsusWebStorageTaskInfoGroup extends TaskInfoGroup {
		private String token = null;
		public AsusWebStorageTaskInfoGroup(Context context, String uuid, String token) {
			super(context, AsusWebStorage.this.getCloudType(), uuid);
			this.token = token;
		}
		public String getToken() {
			return token;
		}
	}
	/**
	 * Only the current task of each group is compared, so a message id held by a later child of a
	 * group is not found. Regular groups are searched before Wi-Fi-only groups, and null is
	 * returned when nothing matches.
	 */
	@Override
	TaskInfo getTaskId(Context context, String clientMsgID) {
		if(mTaskInfoGroupsList != null){
			if(DBG) Log.d("AsusWebStorage.java", "getTaskId mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size()+ " msgId:"+clientMsgID);
			for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
				AsusWebStorageTaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(i);
				AsusWebStorageTaskInfo tmpCurTaskInfo = (AsusWebStorageTaskInfo)curTaskInfoGroup.currentTask();
				if(DBG) Log.d("AsusWebStorage.java", "getTaskId fileName:" + tmpCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
				if(DBG) Log.d("AsusWebStorage.java", "msgId:" + tmpCurTaskInfo.msgId + " taskId:" + tmpCurTaskInfo.taskId);
				if (clientMsgID.equals(tmpCurTaskInfo.msgId)) {
					return tmpCurTaskInfo;
				}
			}
		}
		if(mOnlyWifiGroupsList != null){
			if(DBG) Log.d("AsusWebStorage.java", "getTaskId mOnlyWifiGroupsList.size():" + mOnlyWifiGroupsList.size()+ " msgId:"+clientMsgID);
			for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
				AsusWebStorageTaskInfoGroup curTaskInfoGroup = mOnlyWifiGroupsList.get(i);
				AsusWebStorageTaskInfo tmpCurTaskInfo = (AsusWebStorageTaskInfo)curTaskInfoGroup.currentTask();
				if(DBG) Log.d("AsusWebStorage.java", "getTaskId mOnlyWifiGroupsList fileName:" + tmpCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
				if(DBG) Log.d("AsusWebStorage.java", "msgId:" + tmpCurTaskInfo.msgId + " taskId:" + tmpCurTaskInfo.taskId);
				if (clientMsgID.equals(tmpCurTaskInfo.msgId)) {
					return tmpCurTaskInfo;
				}
			}
		}
		return null;
	}
	/**
	 * Sends one unfinished-task response per group, carrying the group's current task and its
	 * progress, regular groups first and then Wi-Fi-only groups.
	 */
	@Override
	void onGetUnfinishTask(Context context) {
		if(mTaskInfoGroupsList != null){
			if(DBG) Log.d("AsusWebStorage.java", "onGetUnfinishTask mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size());
			for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
				AsusWebStorageTaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(i);
				AsusWebStorageTaskInfo tmpCurTaskInfo = (AsusWebStorageTaskInfo)curTaskInfoGroup.currentTask();
				if(DBG) Log.d("AsusWebStorage.java", "onGetUnfinishTask mCurTaskInfo.fileName:" + tmpCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
				sendOnResponseUnFinishTask(tmpCurTaskInfo, tmpCurTaskInfo.progress);
			}
		}
		if(mOnlyWifiGroupsList != null){
			if(DBG) Log.d("AsusWebStorage.java", "onGetUnfinishTask mOnlyWifiGroupsList.size():" + mOnlyWifiGroupsList.size());
			for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
				AsusWebStorageTaskInfoGroup curTaskInfoGroup = mOnlyWifiGroupsList.get(i);
				AsusWebStorageTaskInfo tmpCurTaskInfo = (AsusWebStorageTaskInfo)curTaskInfoGroup.currentTask();
				if(DBG) Log.d("AsusWebStorage.java", "onGetUnfinishTask mOnlyWifiGroupsList mCurTaskInfo.fileName:" + tmpCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
				sendOnResponseUnFinishTask(tmpCurTaskInfo, tmpCurTaskInfo.progress);
			}
		}
	}

	/**
	 * Builds one UnFinishTaskObj per group from its current task. With 2 regular groups and 1
	 * Wi-Fi-only group, len is 3: regular groups fill indices 0 and 1 and the Wi-Fi-only group
	 * goes to index 2 (i + mTaskInfoGroupsList.size()). With no groups the MsgObj is sent back
	 * without tasks set.
	 */
	@Override
	void onQueryUnfinishTask(Context context, Message msg) {
		Bundle b = msg.getData();
		b.setClassLoader(MsgObj.class.getClassLoader());
		MsgObj mo = b.getParcelable("bundle_key_msgobj");
		// A missing MsgObj ends the query without any reply to msg.replyTo.
		if(mo == null){
			Log.e("AsusWebStorage.java", "onQueryUnfinishTask msgObj == null");
 			return;
		}
		int len = mTaskInfoGroupsList.size() + mOnlyWifiGroupsList.size();
		if (len > 0) {
			if(DBG) Log.d("AsusWebStorage.java", "onQueryUnfinishTask len:" + len);
			MsgObj.UnFinishTaskObj[] mUnFinishTasks = new MsgObj.UnFinishTaskObj[len];
			for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
				AsusWebStorageTaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(i);
				AsusWebStorageTaskInfo tmpCurTaskInfo = (AsusWebStorageTaskInfo)curTaskInfoGroup.currentTask();
				if(DBG) Log.d("AsusWebStorage.java", "onQueryUnfinishTask mCurTaskInfo.fileName:" + tmpCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
				mUnFinishTasks[i] = new MsgObj.UnFinishTaskObj();
				mUnFinishTasks[i].setStorageType(tmpCurTaskInfo.storageType);
				mUnFinishTasks[i].setNetType(tmpCurTaskInfo.getGroup().getNetType());
				mUnFinishTasks[i].setTaskId(tmpCurTaskInfo.taskId);
				mUnFinishTasks[i].setFileName(tmpCurTaskInfo.fileName);
				mUnFinishTasks[i].setSrcPath(tmpCurTaskInfo.srcPath);
				mUnFinishTasks[i].setDestPath(tmpCurTaskInfo.dstPath);
				mUnFinishTasks[i].setProgress(tmpCurTaskInfo.progress);
				mUnFinishTasks[i].setSize(tmpCurTaskInfo.size);
				mUnFinishTasks[i].setStatus(tmpCurTaskInfo.status);
				mUnFinishTasks[i].setErrCode(tmpCurTaskInfo.errorCode);
				mUnFinishTasks[i].setErrMsg(tmpCurTaskInfo.errorMsg);
				mUnFinishTasks[i].setTaskType(tmpCurTaskInfo.taskType);
				mUnFinishTasks[i].setMsgId(tmpCurTaskInfo.msgId);
				mUnFinishTasks[i].setAppName(tmpCurTaskInfo.getGroup().getAppName());
			}
			for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
				AsusWebStorageTaskInfoGroup curTaskInfoGroup = mOnlyWifiGroupsList.get(i);
				AsusWebStorageTaskInfo tmpCurTaskInfo = (AsusWebStorageTaskInfo)curTaskInfoGroup.currentTask();
				if(DBG) Log.d("AsusWebStorage.java", "onQueryUnfinishTask mCurTaskInfo.fileName:" + tmpCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
				mUnFinishTasks[i + mTaskInfoGroupsList.size()] = new MsgObj.UnFinishTaskObj();
				mUnFinishTasks[i + mTaskInfoGroupsList.size()].setStorageType(tmpCurTaskInfo.storageType);
				mUnFinishTasks[i + mTaskInfoGroupsList.size()].setNetType(tmpCurTaskInfo.getGroup().getNetType());
				mUnFinishTasks[i + mTaskInfoGroupsList.size()].setTaskId(tmpCurTaskInfo.taskId);
				mUnFinishTasks[i + mTaskInfoGroupsList.size()].setFileName(tmpCurTaskInfo.fileName);
				mUnFinishTasks[i + mTaskInfoGroupsList.size()].setSrcPath(tmpCurTaskInfo.srcPath);
				mUnFinishTasks[i + mTaskInfoGroupsList.size()].setDestPath(tmpCurTaskInfo.dstPath);
				mUnFinishTasks[i + mTaskInfoGroupsList.size()].setProgress(tmpCurTaskInfo.progress);
				mUnFinishTasks[i + mTaskInfoGroupsList.size()].setSize(tmpCurTaskInfo.size);
				mUnFinishTasks[i + mTaskInfoGroupsList.size()].setStatus(tmpCurTaskInfo.status);
				mUnFinishTasks[i + mTaskInfoGroupsList.size()].setErrCode(tmpCurTaskInfo.errorCode);
				mUnFinishTasks[i + mTaskInfoGroupsList.size()].setErrMsg(tmpCurTaskInfo.errorMsg);
				mUnFinishTasks[i + mTaskInfoGroupsList.size()].setTaskType(tmpCurTaskInfo.taskType);
				mUnFinishTasks[i + mTaskInfoGroupsList.size()].setMsgId(tmpCurTaskInfo.msgId);
				mUnFinishTasks[i + mTaskInfoGroupsList.size()].setAppName(tmpCurTaskInfo.getGroup().getAppName());
			}
			mo.setUnFinishTasks(mUnFinishTasks);
		}
		sendOnResponseQueryUnFinishTask(mo, msg.replyTo);
	}

	/**
	 * Repeats the notification-bar update for the active task only; nothing is sent when no task
	 * has been selected.
	 */
	@Override
	void onUpdateNotificationBar(Context context) {
		if (mCurTask != null) {
			if (DBG) Log.d("AsusWebStorage.java", "onUpdateNotificationBar");
			sendOnResponseUpdateNotificationBar(mCurTask.taskInfo, mCurTask.taskInfo.progress);
		}
	}
	/**
	 * Groups that may run on any network; index 0 is the group served next when a transfer
	 * finishes.
	 */
	private ArrayList<AsusWebStorageTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<AsusWebStorageTaskInfoGroup>();
	/**
	 * Groups with net type 1, run only while Wi-Fi is connected; removeGroupAndStartNewOne falls
	 * back to this list when the regular list is empty, and the reverse.
	 */
	private ArrayList<AsusWebStorageTaskInfoGroup> mOnlyWifiGroupsList = new ArrayList<AsusWebStorageTaskInfoGroup>();
	/**
	 * Single thread for building groups and every database write, so inserts, updates and deletes
	 * run in the order they were posted.
	 */
	private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();
	/**
	 * Single thread shared by all transfer steps (entry info, hash check, download, upload, move,
	 * copy), so at most one of these background bodies runs at a time.
	 */
	private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();

	/**
	 * The first call creates the DB provider and loads saved groups in the background; later calls
	 * only re-announce a paused current task. Saved groups are merged into the lists in
	 * onPostExecute.
	 */
	@Override
	void initDb(final Context context, Handler handler) {
		if (mDBProvider != null) {
			if (mCurTask != null) {
				// A repeated setStatus(3, true) does not change the status, but setStatus still
				// sends the pause state again so a newly bound client sees it.
				if (mCurTask.taskInfo.status == 3) {
					mCurTask.setStatus(3, true);
				}
			}
		}else{
			mDBProvider = new DBProvider(context);
			new AsyncTask<Void, Void, ArrayList<AsusWebStorageTaskInfoGroup>>() {
				@Override
				protected ArrayList<AsusWebStorageTaskInfoGroup> doInBackground(Void... params) {
					return readTaskGroupFromDB(context);
				}

				@Override
				protected void onPostExecute(ArrayList<AsusWebStorageTaskInfoGroup> groups) {
					// Both flags are read before the loaded groups are added, so each is true only
					// if its list was empty beforehand.
					if (groups != null && groups.size() > 0) {
						boolean bShouldRun = false;
						boolean bShouldRun_onlyWifi = false;
						Log.d("AsusWebStorage.java", "initDb before mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size() + ", mOnlyWifiGroupsList.size():" + mOnlyWifiGroupsList.size());
						if (mTaskInfoGroupsList.size() == 0) {
							bShouldRun = true;
						}
						if (mOnlyWifiGroupsList.size() == 0) {
							bShouldRun_onlyWifi = true;
						}
						// Groups are added first so that cancelAllTaskByLoginAccount can drop
						// those whose account is no longer signed in before anything is started.
						addToGroupList(groups);
						/* Clean up tasks that do not belong to the logged-in account */
						cancelAllTaskByLoginAccount(context);
						Log.d("AsusWebStorage.java", "initDb after mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size() + " bShouldRun:" + bShouldRun);
						Log.d("AsusWebStorage.java", "initDb after mOnlyWifiGroupsList.size():" + mOnlyWifiGroupsList.size() + " bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);

						// The regular list's head is preferred; the Wi-Fi-only head runs only when
						// no regular group is available. executeTask itself checks Wi-Fi for net
						// type 1, so this path needs no separate check.
						if (bShouldRun && mTaskInfoGroupsList.size() > 0) {
							AsusWebStorageTaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(0);
							mCurTask = new AsusWebStorageIOTask(context, (AsusWebStorageTaskInfo)curTaskInfoGroup.currentTask());
							Log.d("AsusWebStorage.java", "fileName:" + mCurTask.taskInfo.fileName + " mCurTask.taskInfo.status:" + mCurTask.taskInfo.status + " mCurTask.isPause():" + mCurTask.isPause());
							if (!mCurTask.isPause()) {
								executeTask(mCurTask, false);
							} else {
								if(DBG) Log.d("AsusWebStorage.java", "initDb 00000");
								mCurTask.setStatus(3, true);
							}
						} else if (bShouldRun_onlyWifi && mOnlyWifiGroupsList.size() > 0) {
							AsusWebStorageTaskInfoGroup curTaskInfoGroup = mOnlyWifiGroupsList.get(0);
							mCurTask = new AsusWebStorageIOTask(context, (AsusWebStorageTaskInfo)curTaskInfoGroup.currentTask());
							Log.d("AsusWebStorage.java", "mOnlyWifiGroupsList fileName:" + mCurTask.taskInfo.fileName + " mCurTask.taskInfo.status:" + mCurTask.taskInfo.status + " mCurTask.isPause():" + mCurTask.isPause());
							if (!mCurTask.isPause()) {
								executeTask(mCurTask, false);
							} else {
								if(DBG) Log.d("AsusWebStorage.java", "initDb 1111111");
								mCurTask.setStatus(3, true);
							}
						} else if (mCurTask != null && mCurTask.taskInfo.isError()) {
							if(DBG) Log.d("AsusWebStorage.java", "initDb 22222");
							executeTask(mCurTask, false);
						} else if (mCurTask != null && mCurTask.taskInfo.status == 3) {
							if(DBG) Log.d("AsusWebStorage.java", "initDb 33333");
							mCurTask.setStatus(3, true);
						}
					}
				}
			}.executeOnExecutor(mAddTaskExecutor);
		}
	}

	/**
	 * Net type 1 goes to mOnlyWifiGroupsList; every other value, including 0, goes to the regular
	 * list.
	 */
	private void addToGroupList(ArrayList<AsusWebStorageTaskInfoGroup> groups) {
		for (int i = 0; i < groups.size(); i++) {
			AsusWebStorageTaskInfoGroup curTaskInfoGroup = groups.get(i);
			// net type 1: the group runs only over Wi-Fi
			if (curTaskInfoGroup.getNetType() == 1 ) {
				mOnlyWifiGroupsList.add(curTaskInfoGroup);
			} else {
				mTaskInfoGroupsList.add(curTaskInfoGroup);
			}
		}
	}

	/**
	 * Returns null when config is null, is not valid JSON, has no token, has the token "error", or
	 * has a non-string value (the cast throws and the generic catch handles it). Missing relay
	 * hosts fall back to fixed defaults.
	 */
	private ApiConfig createApiConfig(String config) {
		ApiConfig ac = new ApiConfig();
		if (null != config) {
			try {
				JSONObject jObj = new JSONObject(config);
				String webRelay = jObj.has("webRelay") ? (String) jObj.get("webRelay") : "w03.cloudhost.example";
				String infoRelay = jObj.has("infoRelay") ? (String) jObj.get("infoRelay") : "ir03.cloudhost.example";
				String token = jObj.has("token") ? (String) jObj.get("token") : null;
				String awsSearchServer = jObj.has("awssearchserver") ? (String) jObj.get("awssearchserver") : null;
				// With no serviceGateway key the gateway is derived from webRelay: its first
				// character is dropped and "sg" is prefixed, so a relay host starting with "w03"
				// gives a gateway starting with "sg03". An empty webRelay makes substring throw,
				// which also returns null.
				String serviceGateway = jObj.has("serviceGateway") ? (String) jObj.get("serviceGateway") : "sg" + webRelay.substring(1);
				if (token != null && !token.equals("error")) {
					ac.token = token;
					ac.infoRelay = infoRelay;
					ac.webRelay = webRelay;
					ac.searchServer = awsSearchServer;
					ac.ServiceGateway = serviceGateway;
				} else {
					ac = null;
				}
			} catch (JSONException jsonExp) {
				Log.e("AsusWebStorage.java", "createApiConfig, JSONException:" + jsonExp.toString());
				ac = null;
			} catch (Exception exp) {
				Log.e("AsusWebStorage.java", "createApiConfig, Exception:" + exp.toString());
				ac = null;
			}
		} else {
			Log.e("AsusWebStorage.java", "createApiConfig, token is null");
			ac = null;
		}
		return ac;
	}
	
    /**
     * Checks run in order and each reports code 5 with a message through sendOnAddTaskError and
     * returns: message object, account, config, file list, destination folder object, storage
     * name. Only after all pass is the group built off the main thread.
     */
    @Override
    void upload(final Context context, Message msg) {
    	
    	Log.d("AsusWebStorage.java", "upload");
    	
    	Bundle bundle = msg.getData();
		bundle.setClassLoader(MsgObj.class.getClassLoader());
    	final MsgObj msgObj = bundle.getParcelable("bundle_key_msgobj");
    	final Messenger replyto = msg.replyTo;
    	
    	if (msgObj == null) {
    		Log.e("AsusWebStorage.java", "msgObj == null");
    		sendOnAddTaskError(msgObj, replyto, 1, 
    				5, 
					"Invalid MsgObj");
    		return;
    	}
    	
    	// The account value is the JSON configuration parsed by createApiConfig, and it is also
    	// stored as the group's token.
    	final String account = (String) msgObj.getStorageObj().getAccount();
    	
    	if (account == null) {
    		Log.e("AsusWebStorage.java", "account == null");
    		sendOnAddTaskError(msgObj, replyto, 1, 
    				5, 
					"Invalid account");
    		return;
    	}
    	
    	final ApiConfig apiCfg = createApiConfig(account);
    	
    	if (apiCfg == null) {
    		Log.e("AsusWebStorage.java", "apiCfg == null");
    		sendOnAddTaskError(msgObj, replyto, 1, 
    				5, 
					"Invalid token");
    		return;
    	}
    	
		if (msgObj.getFileObjFiles() == null || msgObj.getFileObjFiles().length == 0) {
			Log.e("AsusWebStorage.java", "msgObj.getFileObjFiles() == null");
			sendOnAddTaskError(msgObj, replyto, 1, 
    				5, 
					"Invalid fileObj");
			return;
		}
		
		if (msgObj.getFileObjPath() == null) {
			Log.e("AsusWebStorage.java", "msgObj.getFileObjPath() == null");
			sendOnAddTaskError(msgObj, replyto, 0,
					5,
					"Invalid fileObj"); 
			return;
		}
		
		if (msgObj.getStorageObj().getStorageName() == null ||
				msgObj.getStorageObj().getStorageName().length() == 0) {
			Log.e("AsusWebStorage.java", "msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0");
			sendOnAddTaskError(msgObj, replyto, 0, 
    				5, 
					"Invalid fileObj");
			return;
		}		
		
		// errorCode and errorString carry the failure reason from doInBackground to onPostExecute,
		// which reports them when the result is null.
		new AsyncTask<Void, Void, AsusWebStorageTaskInfoGroup>() {
			private int errorCode;
			private String errorString;

			@Override
			protected AsusWebStorageTaskInfoGroup doInBackground(Void... params) {
				AsusWebStorageTaskInfoGroup newGroup = null;
				final AsusWebStorageTaskInfoGroup newGroup2;
				newGroup = new AsusWebStorageTaskInfoGroup(context,
						TaskInfoGroup.createGroupId(), account);
				newGroup2 = newGroup;
				newGroup2.setAppName(msgObj.getAppName());
				newGroup2.setAppType(CloudFactory.getAppType(
						context, msgObj.getAppName()));					
				newGroup2.setNetType(msgObj.getNetType());
				newGroup2.setAccountName(msgObj.getStorageObj().getStorageName());
				newGroup2.setShowNotificationBar(msgObj.isShowNotificationBar());
				
				if(DBG) Log.d("AsusWebStorage.java", "upload appName:" 
						+ msgObj.getAppName() 
						+ ", appType:" + newGroup2.getAppType()
						+ ", netType:" + newGroup2.getNetType()
						+ ", isShowNotification:" + msgObj.isShowNotificationBar());
				
				MsgObj.FileObj[] files = msgObj.getFileObjFiles();
				MsgObj.FileObj copyDir = msgObj.getFileObjPath();
				String msgId =  msgObj.getMsgId();

				// The user id and token are HTML-escaped before they go into the XML body; time is
				// the current time in milliseconds.
				String getInfo ="<getinfo>"+
						"<userid>" + TextUtils.htmlEncode(msgObj.getStorageObj().getStorageName()) + "</userid>"+
						"<token>"  + TextUtils.htmlEncode(String.valueOf(apiCfg.token)) + "</token>"+
						"<time>"   + System.currentTimeMillis()+ "</time>"+
						"</getinfo>";
				
				HttpHelper httpHelper = new HttpHelper(); 
				
				long maxFileSize = 0;
				try {

					// Any HTTP status other than 200 aborts group creation with the converted
					// code; for example 403 becomes 4.
					HttpResponse response = httpHelper.doPost("https://"+apiCfg.ServiceGateway+"/member/getinfo/", getInfo);
					if (response.getStatusLine().getStatusCode() != 200) {
						errorCode = 
								awsErrorConvert(response.getStatusLine().getStatusCode());	
						errorString = "get maxfilesize error";
						return null;
					}


					Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
							.parse(response.getEntity().getContent());
					Element doc_ele = doc.getDocumentElement();

					// a non-zero status leaves the size limit unchecked
					NodeList nl= doc_ele.getElementsByTagName("status");
					// The size limit is read only when there is exactly one status element and it
					// reads "0"; otherwise maxFileSize stays 0, which means no limit is checked
					// below.
					if(nl.getLength() == 1 && nl.item(0).getTextContent().equals("0")) {
						Element ele_xml_package = (Element)doc_ele.getElementsByTagName("package").item(0);
						nl= ele_xml_package.getElementsByTagName("maxfilesize");
						String str_value = nl.item(0).getFirstChild().getNodeValue();

						if(str_value != null)
							if(str_value.length() != 0)
								try{
									// The limit is given in MiB and shifted left by 20 to get
									// bytes: "512" becomes 512 << 20 = 536,870,912. A value that
									// does not parse leaves maxFileSize at 0.
									maxFileSize = Long.parseLong(str_value) << (10 + 10);//MB to bytes
								}catch(Exception e){}
					}
				} catch (Exception e) {
					errorCode = 999;
					errorString = e.getMessage();
					return null;
				}
				finally{					
					httpHelper.shutDown();
					httpHelper = null;
				}

				// Directories in the request are expanded into their contents here; the parent of
				// the first expanded entry is treated as the root, and only entries directly under
				// it get the destination folder id at once.
				FileUtility.ExpandFilesInfo expandFilesInfo = FileUtility.expandFiles(files, msgObj.getIsAlreadyExpanded());
				String rootDirectory = expandFilesInfo.expandfiles.get(0).getParent();

				// Each expanded file or folder becomes one upload task (type 1) in the same group,
				// in the order FileUtility returns them.
				for (File file : expandFilesInfo.expandfiles) {
					AsusWebStorageTaskInfo newTask = new AsusWebStorageTaskInfo(
							1, newGroup2); 
					if (file.isDirectory()) {
						B_FolderInfo md = new B_FolderInfo();
						md.setId(file.getAbsolutePath());
						md.setDisplay(file.getName());
						md.setCreatedtime(String.valueOf(file.lastModified()));
						if(DBG)
							Log.d("AsusWebStorage.java", "upload isDirectory file.getName():" + file.getName());
					} else {
						B_FileInfo mi = new B_FileInfo();
						mi.setId(file.getAbsolutePath());
						mi.setDisplay(file.getName());
						mi.setSize(file.length());
						mi.setCreatedtime(String.valueOf(file.lastModified()));
						// Files carry an attribute XML built from their modification time; folders
						// have none, so the init-upload call is never made for them.
						newTask.setAttribute(toXml(file));
						if(DBG)
							Log.d("AsusWebStorage.java", "upload not dir file.getName():" + file.getName());
					}	

					newTask.setFileName(file.getName());
					newTask.setSrcPath(file.getAbsolutePath());               

					newTask.setDirectory(file.isDirectory());
					newTask.setParentPath(file.getParent());
					newTask.setMsgObj(msgObj);
					newTask.setCopyDir(copyDir);
					newTask.setCopyfile(files);
					newTask.setMsgId(msgId);
					newTask.setReplyto(replyto);
					newTask.setLastModifidTime(String.valueOf(file.lastModified()));
					// Nested entries have no destination yet; updateDirectory fills it in with the
					// remote folder id once their parent folder has been created on the server.
					if (newTask.getParentPath().equals(rootDirectory)) {
						newTask.setDstPath(copyDir.getFileId()); 
					}

					if (!file.isDirectory()) {                	

						if(DBG)
							Log.d("AsusWebStorage.java", "size:"+file.length()+"B, maxFileSize:"+maxFileSize+"B");
						// One oversized file aborts the whole group before anything is saved: with
						// a 512 MiB limit, a 600 MiB file returns code 6013 and no task is
						// written.
						if (maxFileSize != 0 && file.length() > maxFileSize) {									
							errorCode = 6013;
							errorString = "file size exceeds the account limit";																										
							return null;
						}

						newTask.setSize(file.length());
					}

					// Upload tasks record the app cache directory as their temporary path.
					newTask.setTmpPath(context.getCacheDir().getAbsolutePath());

					newGroup2.addTask(newTask);
				}
				
				Log.d("AsusWebStorage.java", "upload newGroup.getCount():"+newGroup2.getCount());
				// The group is saved only when it has tasks and the first task's source is not on
				// a removed card; tasks are written before the group row.
				if (newGroup2.getCount() > 0) {
					if(isExternalSdcardRemoved(context, newGroup2.getChildAt(0).srcPath)) {
						Log.e("AsusWebStorage.java", "upload, external sdcard is Removed!");
						return null;
					}					
					newGroup2.moveToFrist();	

					newGroup2.setTotalFileSize((long)expandFilesInfo.totalSize);									
					writeTaskToDB(newGroup2);
					writeGroupToDB(newGroup2);
				}
				else {							
					errorCode = 999;
					errorString = "empty group";						
					return null;
				}

				return newGroup2;
			}

			// Runs on the main thread, where the group lists and mCurTask are changed. A null
			// result reports the error recorded by doInBackground.
			@Override
			protected void onPostExecute(final AsusWebStorageTaskInfoGroup result) {
				if (result == null) {
					Log.e("AsusWebStorage.java", "upload, result is null");
					sendOnAddTaskError(msgObj, replyto, 1,
							errorCode, 
	    					errorString);
				}
				else {
					// If the account was signed out while the group was built, its saved rows are
					// deleted on the DB executor and the request is answered with 999.
					if (isLoginAccountRemoved(result.getContext(), result.getAccountName())) {
						mAddTaskExecutor.execute(new Runnable() {
							@Override
							public void run() {
								removeGroupFomeDbByUUID(result.getUuid()); 
								removeTaskByGroupUUId(result.getUuid());
							}
						});

						sendOnAddTaskError(msgObj, replyto, 1,
								999,
								"account is removed");
						return;
					}

					// Both flags are read before this group is added, so each is true only when
					// its list was empty beforehand and no task is running. Only the first group
					// in a list starts a transfer; later groups just queue.
					boolean bShouldRun = mTaskInfoGroupsList.size() == 0 && (mCurTask == null || !mCurTask.isRunning()); //first task
					boolean bShouldRun_onlyWifi = mOnlyWifiGroupsList.size() == 0 && (mCurTask == null || !mCurTask.isRunning()); //first task
					Log.d("AsusWebStorage.java", "upload bShouldRun:" + bShouldRun + ", bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);

					if (result.getNetType() == 1) {
						mOnlyWifiGroupsList.add(result);
					}
					else {
						mTaskInfoGroupsList.add(result);
					}

					// Trace for a Wi-Fi-only group with both lists empty and nothing running: both
					// flags are true, but the regular list is still empty after adding, so this
					// branch is skipped and the Wi-Fi-only branch below starts the group.
					if (bShouldRun && mTaskInfoGroupsList.size() > 0) {
						mCurTask = new AsusWebStorageIOTask(context, (AsusWebStorageTaskInfo)result.currentTask());	
						Log.d("AsusWebStorage.java", "upload !mCurTask.isPause():" + !mCurTask.isPause() +
								" mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
						if (!mCurTask.isPause()) { 	
							// A task loaded as paused is not started; setStatus(3, true) only
							// announces the pause.
							executeUploadTask(mCurTask);							
						}
						else {
							mCurTask.setStatus(3, true);
						}
					}
					else if(bShouldRun_onlyWifi && mOnlyWifiGroupsList.size() > 0) {
						mCurTask = new AsusWebStorageIOTask(context, (AsusWebStorageTaskInfo)result.currentTask());	
						Log.d("AsusWebStorage.java", "upload !mCurTask.isPause():" + !mCurTask.isPause() +
								" mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
						if (!mCurTask.isPause()) { 	
							// Without Wi-Fi the task is left as it is and a toast is shown;
							// onNetworkConnection or a later executeTask call can start it.
							if(DownloadAndUploadManager.getInstance().isWifiConnected()) {
								executeUploadTask(mCurTask);	
							}
							else {
								DownloadAndUploadManager.getInstance().showToast();
							}
						}
						else {
							mCurTask.setStatus(3, true);
						}
					}
					else {                                
						// The group only waits in its list; state 7 is sent for its first task. A
						// failed or paused current task is handled again as in initDb, this time
						// with toasts allowed.
						Log.d("AsusWebStorage.java", "upload add new task");
						sendOnTaskStateChanged(((AsusWebStorageTaskInfo)result.currentTask()), 
								7);						

						if (mCurTask != null && mCurTask.taskInfo.isError()) {
							executeTask(mCurTask, true);
						}
						else if (mCurTask != null && mCurTask.taskInfo.status == 3) {
							mCurTask.setStatus(3, true);
						}
					}
				}
			}
		}.executeOnExecutor(mAddTaskExecutor);
    }
    
    /**
     * Writes three sibling elements (creationtime, lastaccesstime, lastwritetime), all set to the
     * file's modification time in milliseconds. A time of 12345 gives
     * "<creationtime>12345</creationtime><lastaccesstime>12345</lastaccesstime><lastwritetime>12345</lastwritetime>".
     * Any serializer error returns an empty string.
     */
    private String toXml(File file) {
		XmlSerializer xml = Xml.newSerializer(); 

		StringWriter writer = new StringWriter(); 
		try {
			xml.setOutput(writer);
			xml.startTag("", "creationtime"); 
			xml.text("" + file.lastModified());
			xml.endTag("", "creationtime");
			xml.startTag("", "lastaccesstime"); 
			xml.text("" + file.lastModified());
			xml.endTag("", "lastaccesstime");
			xml.startTag("", "lastwritetime");
			xml.text("" + file.lastModified()); 
			xml.endTag("", "lastwritetime");
			xml.endDocument();
			return writer.toString();
		} catch (Exception e) {
			e.printStackTrace(); 
			return "";
		}
	}

	/**
	 * Checks the task synchronously, then runs the server steps in an AsyncTask on
	 * mIOTaskExecutor. Early failures set status 6 and drop the whole group through
	 * removeGroupAndStartNewOne.
	 */
	private void executeUploadTask(final AsusWebStorageIOTask task) {
		final File file = new File(task.taskInfo.getSrcPath());
		final String desPath = task.taskInfo.getDstPath();
		Log.d("AsusWebStorage.java", "executeUploadTask desPath:"+desPath + " getSrcPath:"+task.taskInfo.getSrcPath()+" filename:"+task.taskInfo.getFileName());
		// A task with no remote destination yet, or whose source file no longer exists, fails with
		// code 104.
		if (desPath == null || desPath.length() == 0 || !file.exists()) {
			Log.e("AsusWebStorage.java", "----- [executeUploadTask] checkerror start ------");
			Log.e("AsusWebStorage.java", "  fileName = " + task.taskInfo.getFileName());
			Log.e("AsusWebStorage.java", "  status = " + task.taskInfo.getStatus());
			Log.e("AsusWebStorage.java", "  desPath= " + desPath);
			Log.e("AsusWebStorage.java", "  file.exists() = " + file.exists());
			Log.e("AsusWebStorage.java", "----- [executeUploadTask] checkerror end ------");
			task.taskInfo.setErrorCode(104);
			task.setStatus(6, true);	// Failed
			removeGroupAndStartNewOne(task.getGroup());
		} else {
			// A removed card leads to state 2 being reported and the group being dropped, with no
			// error code set.
			if (isExternalSdcardRemoved(task.context, task.taskInfo.getSrcPath())) {
				Log.e("AsusWebStorage.java", "executeUploadTask, external sdcard is Removed!");
				sendOnTaskStateChanged(task.taskInfo, 2);
				removeGroupAndStartNewOne(task.getGroup());
				return;
			}
			// the destination must be a numeric folder id
			try {
				Long.parseLong(task.taskInfo.getDstPath());
			} catch (Exception e) {
				Log.e("AsusWebStorage.java", "Long.parseLong(task.taskInfo.getDstPath()) exception");
				task.taskInfo.setErrorCode(5);
				task.setStatus(6, true);	// Failed
				removeGroupAndStartNewOne(task.getGroup());
				return;
			}
			// The group token is the saved account JSON; if it no longer yields a config, the task
			// fails with code 4, which isFatalError treats as fatal.
			final ApiConfig apiCfg = createApiConfig(task.getGroupToken());
			if (apiCfg == null) {
				Log.e("AsusWebStorage.java", "apiCfg == null");
				task.taskInfo.setErrorCode(4);
				task.setStatus(6, true);	// Failed
				removeGroupAndStartNewOne(task.getGroup());
				return;
			}

			// Status 1 is set before the background work, so isRunning-based checks elsewhere see
			// the task as busy while it is queued on mIOTaskExecutor.
			task.setStatus(1, true);	// Running
			// The handle lets AsusWebStorageIOTask.cancel and pause stop this AsyncTask;
			// onPostExecute clears it again.
			task.uploadOperation = new AsyncTask<Void, Long, Boolean>() {
				private int errorCode;
				private String errorString;
				// Progress bookkeeping for onProgressUpdate; lastProcess is the value last sent to
				// the client.
				private long curProcess = 0;
				private long lastProcess = 0;
				@Override
				protected Boolean doInBackground(Void... params) {
					boolean ret = false;

					Log.d("jdoetest", "uploadOperation task.taskInfo.getTryCounter():"+task.taskInfo.getTryCounter());
					// Wait longer before each retry
					try {
						if(task.taskInfo.getTryCounter()!=0)
						{
							// The wait grows linearly with the retry count: tryCounter 3 sleeps
							// 6,000 ms, and the sixth retry (the highest onPostExecute allows)
							// sleeps 12,000 ms. An interrupt from cancel(true) ends the attempt
							// with 999.
							Thread.sleep(task.taskInfo.getTryCounter()*2000);
						}
					}catch(InterruptedException e){
						Log.e("AsusWebStorage.java", "uploadOperation error:"+e.toString());
						errorCode = 999;
						ret=false;
						return ret;
					}
					catch(Exception e){
						Log.e("AsusWebStorage.java", "uploadOperation Exception error:"+e.toString());
						errorCode = 999;
						ret=false;
						return ret;
					}

					int status = 999;

					int firsteStatus;
					// Progress index 0 means the group's first task, so the free-capacity query
					// runs once per group start and not before each later file.
					firsteStatus = task.getGroup().getProgressIndex();
					// Check available freecapacity
					if ( firsteStatus == 0){
						// Same getinfo request as in upload, with the group's account name, the
						// token and the current time in milliseconds.
						String reqXml = "<getinfo>" +
								"<userid>" + task.getGroup().getAccountName() + "</userid>" +
								"<token>" + apiCfg.token + "</token>" +
								"<time>" + System.currentTimeMillis() + "</time>" +
								"</getinfo>";
						HttpHelper http = new HttpHelper();
						HttpResponse res;
						try {
							String memberURL = "https://" + apiCfg.ServiceGateway + "/member/getinfo/";
							res = http.doPost(memberURL, reqXml);
							if (res.getStatusLine().getStatusCode() != 200) {
								errorCode = awsErrorConvert(res.getStatusLine().getStatusCode());
								errorString = "get freecapacity error";
								ret = false;
								return ret;
							}
							DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
							try {
								// External general and parameter entities are turned off for this
								// parse; a parser that rejects these features is used without
								// them.
								builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
								builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
							} catch (ParserConfigurationException e) {
								// feature not supported by this parser
							}
							DocumentBuilder builder = builderFactory.newDocumentBuilder();
							Document doc = builder.parse(res.getEntity().getContent());
							Element el = doc.getDocumentElement();
							NodeList nodeList = el.getElementsByTagName("status");

							// The capacity check is skipped when the server does not report success
							if (nodeList.getLength() == 1 && nodeList.item(0).getTextContent().equals("0"))
							{
								// freecapacity is read from anywhere under the root element; a
								// missing element makes item(0) null, which throws and ends the
								// attempt with 999 in the outer catch.
								String freecapacity = el.getElementsByTagName("freecapacity").item(0).getFirstChild().getNodeValue();
								if(DBG) Log.d("AsusWebStorage.java", "freecapacity: " + freecapacity);

								if (freecapacity == null || freecapacity.length() == 0)
								{
									status = 999;
									errorCode = status;
									errorString = "freecapacity is null";
									ret = false;
									return ret;
								}

								try {
									// The group total is shifted right by 20 to MiB and compared
									// with freecapacity in MiB. A total of 3,145,728 bytes gives
									// 3, which is more than "2", so the upload stops with code 3.
									// The shift rounds down, so 1.9 MiB counts as 1.
									if (task.getGroup().getTotalFileSize(false)>>20 > Long.parseLong(freecapacity)) {
										Log.e("AsusWebStorage.java", "executeUploadTask resume insufficient storage");
										// Code 3 is not retried, because awsErrorConvert(3) is 5,
										// not 999; isFatalError(3) is true, so the group is
										// dropped in onPostExecute.
										status = 3;
										errorCode = status;
										errorString = "insufficient storage";
										ret = false;
										return ret;
									}
								} catch (Exception e) {
									status = 999;
									errorCode = status;
									errorString = e.getMessage();
									ret = false;
									return ret;
								}
							}
						} catch (Exception e1) {
							status = 999;
							errorCode = status;
							errorString = e1.getMessage();
							ret = false;
							return ret;
						} finally {
							http.shutDown();
						}
					}
					if(task.taskInfo.isDirectory){
						// Folder timestamps are whole seconds since the epoch, taken in GMT, and
						// the same value is used for all three attributes.
						Long createTime = Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis() / 1000;
						String folderinfo=
								"<creationtime>" + createTime + "</creationtime>" +
										"<lastaccesstime>" + createTime + "</lastaccesstime>" +
										"<lastwritetime>" + createTime + "</lastwritetime>";
						if (DBG) Log.d("AsusWebStorage.java", "createFolder entryId: " + task.taskInfo.getDstPath());
						if (DBG) Log.d("AsusWebStorage.java", "createFolder apiCfg.currentFolderId: " + apiCfg.currentFolderId);

						String folderId = null;
						// The parent is the remote folder id held in dstPath and the name is the
						// local folder name.
						FolderCreateHelper fcHelper = new FolderCreateHelper(task.taskInfo.getDstPath(), task.taskInfo.fileName, folderinfo);
						try {
							FolderCreateResponse response = (FolderCreateResponse) fcHelper.process(apiCfg);
							status = response.getStatus();
							if (status == APIException.GENERAL_SUCC) {
								folderId = String.valueOf(response.getId());
							}
						} catch (APIException e1) {
							Log.e("AsusWebStorage.java", "FolderCreateResponse APIException e.status:" + e1.status);
							// Status 214 from folder creation is answered by one retry with the
							// time appended: a folder "docs" created at 14:05:09 is retried as
							// "docs_140509". If that retry also throws, its status is kept.
							if (e1.status == 214)
							{
								if (DBG) Log.d("AsusWebStorage.java", "in executeUploadTask,folder has existed on cloud,try to change name.");
								SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
								String newfolderName = task.taskInfo.fileName + "_" + dateFormat.format(new Date()).replaceAll(":", "");
								if (DBG) Log.d("AsusWebStorage.java", "newfoldername:" + newfolderName);
								FolderCreateHelper fcHelper2 = new FolderCreateHelper(task.taskInfo.getDstPath(), newfolderName, folderinfo);
								try {
									FolderCreateResponse reRsp = (FolderCreateResponse) fcHelper2.process(apiCfg);
									status = reRsp.getStatus();
									if (status == APIException.GENERAL_SUCC) {
										folderId = String.valueOf(reRsp.getId());
									}
								} catch (APIException e2) {
									status = e2.status;
								}
							} else {
								status = e1.status;
							}
						} catch (Exception e) {
							Log.e("AsusWebStorage.java", "FolderCreateResponse Exception:" + e.toString());
						}

						// Only errorString is set here; the error code is derived from status
						// below.
						switch (status) {
							case 2:
								Log.e("AsusWebStorage.java", "delete file but we get the msg: Authenticatioin Fail");
								errorString = "Authenticatioin Fail";
								break;
							case 3:
								Log.e("AsusWebStorage.java", "delete file but we get the msg: Payload is not valid");
								errorString = "Payload is not valid";
								Log.e("AsusWebStorage.java", "delete file but we get the msg: Access Deny");
								errorString = "Access Deny";
								break;
							case 200:
								Log.e("AsusWebStorage.java", "delete file but we get the msg: Access Deny");
								errorString = "Access Deny";
								break;
							case 211:
								Log.e("AsusWebStorage.java", "delete file but we get the msg: Name can not be empty");
								errorString = "Name can not be empty";
								break;
							case 213:
								Log.e("AsusWebStorage.java", "delete file but we get the msg: Name is too long");
								errorString = "Name is too long";
								break;
							case 214:
								Log.e("AsusWebStorage.java", "delete file but we get the msg: Folder Not Found");
								errorString = "Folder Not Found";
								break;
							case 218:
								Log.e("AsusWebStorage.java", "delete file but we get the msg: Parent is not existed");
								errorString = "Parent is not existed";
								break;
							default:
								break;
						}

						if(DBG) Log.d("AsusWebStorage.java", "executeUploadTask,isDirectory, folderId="+folderId);
						if (folderId == null || folderId.length() <= 0)
						{
							// A non-success status becomes the task error code through
							// awsErrorConvert; for example 218 becomes 103.
							if (status != APIException.GENERAL_SUCC) {
								errorCode = awsErrorConvert(status);
							}
							errorString = "Create Remote Folder Fail:" + errorString;
							ret = false;
							return ret;
						}
						else
						{
							// The new remote folder id is stored so that updateDirectory can make
							// it the destination of the folder's children once this task
							// completes.
							task.taskInfo.setFileId(folderId);
						}
					}else{
						if(DBG) Log.d("AsusWebStorage.java", "fileCheckSum:"+task.taskInfo.fileCheckSum);
						// The checksum is computed once per task and saved with updateTaskInfo
						// after init succeeds, so an upload resumed after a restart reuses the
						// value from the database.
						if (task.taskInfo.fileCheckSum == null) {
							if(DBG) Log.d("AsusWebStorage.java", "task.taskInfo.fileCheckSum == null Calculating file checksum...");
							MessageDigest msgDigest = null;
							int code = 0;
							try {
								// SHA-512 over the whole file; failure to get the algorithm sets
								// code 6006, and the null digest then makes the stream setup
								// throw, which also ends in 6006.
								msgDigest = MessageDigest.getInstance("SHA-512");
							} catch (NoSuchAlgorithmException e) {
								code = 6006;
								e.printStackTrace();
							} catch (Exception e) {
								code = 6006;
								e.printStackTrace();
							}
							// The file is read in 1 MiB blocks only to feed the digest; the bytes
							// are not kept.
							byte[] buffer = new byte[1048576];
							long length = 0, fullLength = 0;
							DigestInputStream dis = null;
							try {
								dis = new DigestInputStream(new FileInputStream(new File(task.taskInfo.getSrcPath())), msgDigest);
								while ((length = dis.read(buffer, 0, buffer.length)) != -1)
								{
									fullLength += length;
									// Check the task is cancelled
									if (isCancelled()) {
										Log.d("AsusWebStorage.java", "getFileCheckSum  is cancelled!");

										dis.close();
										continue;
									}
									fullLength += length;
								}
								if(DBG) Log.d("AsusWebStorage.java", "Read Length:"+fullLength);
								if(DBG) Log.d("AsusWebStorage.java", "task.taskInfo.size:"+task.taskInfo.size);
								byte[] hash = msgDigest.digest();
								// The digest is stored as a hex string; this is the checksum sent
								// to the init-upload call.
								task.taskInfo.fileCheckSum =  ByteUtils.getHexString(hash);
							} catch (IOException e) {
								code = 206;
								String err = e.getMessage();
								task.taskInfo.setErrorCode(code);
								task.taskInfo.setErrorMsg(err);
							} catch (Exception e) {
								Log.e("AsusWebStorage.java", e.toString());
								code = 6006;
								String err = e.getMessage();
								task.taskInfo.setErrorCode(code);
								task.taskInfo.setErrorMsg(err);
							} finally {
								if (dis != null)
								{
									try {
										dis.close();
									} catch (Exception e) {
									}
								}
							}
							// Either failure code stops the attempt; the message was stored on
							// taskInfo rather than in this AsyncTask's errorString.
							if (code == 6006 || code == 206) {
								ret = false;
								return ret;
							}
						}

						InitBinaryUploadResponse initresopnse = null;

						try {
							Log.d("AsusWebStorage.java", "Initial Binary Uploading...,parentid="+Long.parseLong(task.taskInfo.getDstPath())+",attribute="+task.taskInfo.attribute+",filesize="+task.taskInfo.size);
							// The init call sends the parent folder id, name, attribute XML, size
							// and checksum.
							InitBinaryUploadHelper ibuHelper = new InitBinaryUploadHelper(
									apiCfg.token,
									Long.parseLong(task.taskInfo.getDstPath()),
									task.taskInfo.fileName,
									task.taskInfo.attribute,
									task.taskInfo.size,
									task.taskInfo.fileCheckSum);
							// A transaction id saved from an earlier attempt is sent again so the
							// server can continue that transaction.
							if (task.taskInfo.translationId != null) {
								ibuHelper.setTransactionId(task.taskInfo.translationId);
							}
							initresopnse = (InitBinaryUploadResponse) ibuHelper.process(apiCfg);
							if (initresopnse.getStatus() != APIException.GENERAL_SUCC) {
								errorCode = awsErrorConvert(initresopnse.getStatus());
								ret = false;
								return ret;
							}else{
								// The new transaction id and the server's byte offset are kept;
								// updateTaskInfo posts the checksum and transaction id to the task
								// row.
								task.taskInfo.translationId = initresopnse.getTransactionId();
								offset = initresopnse.getOffSet();
								updateTaskInfo(task);
								if(DBG) Log.d("AsusWebStorage.java", "End Binary Uploading... translationId = " + task.taskInfo.translationId + " offset:"+ offset);
							}
						} catch (APIException e) {
							if(DBG) Log.e("AsusWebStorage.java","uploadOperation APIException,errorCode="+e.status);
							// Status 214 from init is answered by one retry under a new name; any
							// other API status ends the attempt with its converted code.
							if (e.status == 214) {
								SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
								if (DBG) Log.d("AsusWebStorage.java", "in executeUploadTask,file has existed on cloud,try to change name.");
								// Insert the time before the extension, or append it when there is none
								String timeSuffix = "_" + dateFormat.format(new Date()).replaceAll(":", "");
								// The suffix goes before the last dot: "photo.jpg" at 14:05:09
								// becomes "photo_140509.jpg", "archive.tar.gz" becomes
								// "archive.tar_140509.gz", and "notes" becomes "notes_140509".
								int dotIndex = task.taskInfo.fileName.lastIndexOf('.');
								String newFileName;
								if (dotIndex >= 0) {
									newFileName = task.taskInfo.fileName.substring(0, dotIndex) + timeSuffix + task.taskInfo.fileName.substring(dotIndex);
								} else {
									newFileName = task.taskInfo.fileName + timeSuffix;
								}
								if (DBG) Log.d("AsusWebStorage.java", "newfilename:" + newFileName);
								InitBinaryUploadHelper ibuHelper2 = new InitBinaryUploadHelper(
										apiCfg.token,
										Long.parseLong(task.taskInfo.getDstPath()),
										newFileName,    // new file name
										task.taskInfo.attribute,
										task.taskInfo.size,
										task.taskInfo.fileCheckSum);
								if (task.taskInfo.translationId != null) {
									ibuHelper2.setTransactionId(task.taskInfo.translationId);
								}

								try {
									initresopnse = (InitBinaryUploadResponse) ibuHelper2.process(apiCfg);
								} catch (APIException e1) {
									Log.e("AsusWebStorage.java", "try fails, delet the task! e1.status:" + e1.status);
									e1.printStackTrace();
									ret = false;
									errorString = e1.getMessage();
									errorCode = 5;
									return ret;
								} catch (Exception e1) {
									Log.e("AsusWebStorage.java", "try fails, Exception:" + e1.toString());
									ret = false;
									errorString = e1.getMessage();
									errorCode = 5;
									return ret;
								}
								if (initresopnse.getStatus() != APIException.GENERAL_SUCC) {
									errorCode = awsErrorConvert(initresopnse.getStatus());
									errorString = "error status:" + initresopnse.getStatus();
									ret = false;
									return ret;
								}
								task.taskInfo.translationId = initresopnse.getTransactionId();
								offset = initresopnse.getOffSet();
								updateTaskInfo(task);
								if(DBG) Log.d("AsusWebStorage.java","e.status == 214 translationId:"+task.taskInfo.translationId+" offset:"+offset);
								// The renamed retry succeeded, so the earlier error is cleared and
								// the flow continues as after a normal init.
								errorCode = 0;
								errorString = e.getMessage();
							} else {
								errorCode = awsErrorConvert(e.status);
								errorString = e.getMessage();
								ret = false;
								return ret;
							}
						} catch (Exception e) {
							Log.e("AsusWebStorage.java", "uploadOperation Exception:" + e.toString());
							ret = false;
							errorString = e.getMessage();
							errorCode = 999;
							return ret;
						}

						// A positive file id in the init reply means the server needs no content
						// and the upload is already done (else branch below); otherwise the bytes
						// are sent through the web relay and then finished.
						if (initresopnse.getFileId() == null || initresopnse.getFileId() <= 0) {
							// Upload the file content through the relay
							String transId = task.taskInfo.translationId;
							// The content and finish steps both need the transaction id; without
							// one the attempt ends with 999, which may be retried.
							if (transId == null || transId.trim().length() == 0) {
								ret = false;
								errorString = "Fetching transactionId fail!";
								errorCode = 999;
								Log.e("AsusWebStorage.java", "uploadOperation transId == null || transId.trim().length() == 0");
								return ret;
							}
							String https_url;
							HttpsURLConnection conn = null;
							InputStream is=null;
							BufferedInputStream bis=null;
							OutputStream os=null;

							Log.d("AsusWebStorage.java", "Resume Binary Uploading... transId=" + task.taskInfo.translationId + ",srcPath=" + task.taskInfo.srcPath);
							long val = 0L;
							// The path passes the token, the transaction id and the cookie session
							// id as query parameters; ResumeUploadConnection prefixes the scheme
							// and host.
							https_url = "/webrelay/resumebinaryupload/"+"?tk="+apiCfg.token+"&tx="+task.taskInfo.translationId+"&dis="+ApiCookies.sid;
							byte[] buffer = null;
							try {
								fi = new FileInputStream(new File(task.taskInfo.getSrcPath())); // fetch file name
								if (fi != null) {
									// Continue from the offset reported by the server
									if (offset != 0) {
										bis = new BufferedInputStream(fi);
										// Skipping offset bytes and starting val at offset makes
										// progress continue from what the server holds: with
										// offset 4,194,304 the first progress report is 4,194,304
										// plus the bytes of the first read.
										bis.skip(offset);
										fi = new BufferedInputStream(bis);
										val = offset;
									}
								} else {
									Log.e("AsusWebStorage.java", "fi == null");
									ret = false;
									return ret;
								}

								// The connection is opened with chunked streaming, so the body is
								// written in pieces without a content length.
								conn = ResumeUploadConnection(apiCfg.webRelay, https_url);
								os = conn.getOutputStream();

								buffer = new byte[8192];
								int readin = 0;
								// 8 KiB blocks, flushed after each write. On cancellation both
								// streams are closed and the loop continues, so the next read or
								// write throws and the catch blocks end the attempt.
								while (-1 != (readin = fi.read(buffer, 0, buffer.length))) {
									os.write(buffer, 0, readin);
									os.flush();
									val += readin;
									task.taskInfo.progress = val;
									// Check the task is cancelled
									if (isCancelled()) {
										if (DBG) Log.d("AsusWebStorage.java", "upload task is cancelled!");
										fi.close();
										os.close();
										continue;
									}
									publishProgress(val, task.taskInfo.size);
								}
								// the body is ended before the answer is read (reading it closes the request stream)
								os.flush();
								os.close();
								is = conn.getInputStream();
								is.close();
							} catch (IOException e) {
								Log.e("AsusWebStorage.java", "Resume Binary Uploading... IOException");
								errorCode = 206;
								errorString = e.getMessage();
								e.printStackTrace();
								ret = false;
								return ret;
							} catch (Exception e) {
								Log.e("AsusWebStorage.java", "Resume Binary Uploading... Exception");
								errorCode = 999;
								errorString = e.getMessage();
								e.printStackTrace();
								ret = false;
								return ret;
							} catch (Throwable e) {
								ret = false;
								return ret;
							} finally {
								// Every resource is closed independently, and errors on close are
								// ignored so that one failure does not leave the others open.
								if (conn != null) {
									try {
										conn.disconnect();
									} catch (Exception e) {
									}
								}
								if (fi != null) {
									try {
										fi.close();
									} catch (Exception e) {
									}
								}
								if (bis != null) {
									try {
										bis.close();
									} catch (Exception e) {
									}
								}
								if (os != null) {
									try {
										os.close();
									} catch (Exception e) {
									}
								}
								if (is != null) {
									try {
										is.close();
									} catch (Exception e) {
									}
								}
							}

							//finish upload task
							try {
								Log.d("AsusWebStorage.java", "Finish Binary Uploading...,translationId="+task.taskInfo.translationId);
								FinishBinaryUploadHelper fbuHelper = new FinishBinaryUploadHelper(
										apiCfg.token,
										task.taskInfo.translationId);

								// The finish call turns the transaction into a stored file and
								// returns its id; a non-success status is converted, and
								// exceptions use 999.
								FinishBinaryUploadResponse fbuResponse = (FinishBinaryUploadResponse) fbuHelper.process(apiCfg);

								if (fbuResponse.getStatus() != APIException.GENERAL_SUCC) {
									ret = false;
									errorCode = awsErrorConvert(fbuResponse.getStatus());
									errorString = "error status:" + fbuResponse.getStatus();
									Log.e("AsusWebStorage.java", "Finish Binary Uploading... fbuResponse.getStatus() != APIException.GENERAL_SUCC");
									return ret;
								}

								Long fileId = fbuResponse.getFileId();
								task.taskInfo.setFileId("" + fileId);
								ret = true;
							} catch (APIException e) {
								e.printStackTrace();
								ret = false;
								errorCode = 999;
								errorString = "error status:" + e.status;
								Log.e("AsusWebStorage.java", "Finish Binary Uploading... APIException");
								return ret;
							} catch (Exception e) {
								e.printStackTrace();
								ret = false;
								errorCode = 999;
								Log.e("AsusWebStorage.java", "Finish Binary Uploading... Exception");
								return ret;
							}
							// The transaction and the shared offset and stream fields are cleared
							// so the next upload starts without them.
							task.taskInfo.translationId = null;
							offset = 0;
							fi = null;
						} else {
							//Finish in init. reslut
							Long fileId = initresopnse.getFileId();
							if(DBG) Log.d("AsusWebStorage.java", "Get FileId:" + fileId);
							// The file id from the init reply is stored as the result, as after a
							// finish call.
							task.taskInfo.setFileId("" + fileId);
						}
					}
					ret = true;
					return ret;
				}

				@Override
				protected void onProgressUpdate(Long... values) {
					if (task.isCancel() || task.isPause()) {
						return;
					}
					curProcess = values[0];
					task.taskInfo.progress = curProcess;
					if (curProcess - lastProcess > (values[1]*0.01) || (curProcess - lastProcess) > (512 * 1024)) {
						sendOnTaskProcess(task.taskInfo, values[1], curProcess);
						lastProcess = curProcess;
					}
				}

				@Override
				protected void onCancelled(Boolean result) {
					task.taskInfo.setTryCounter(0);
					super.onCancelled(result);
				}

				@Override
				protected void onPostExecute(Boolean result) {
					if (DBG) {
						Log.d("AsusWebStorage.java", "----- [executeUploadTask] onPostExecute start ------");
						Log.d("AsusWebStorage.java", "  fileName    = "+task.taskInfo.getFileName());
						Log.d("AsusWebStorage.java", "  status      = "+task.taskInfo.getStatus());
						Log.d("AsusWebStorage.java", "  dstFilePath = "+task.taskInfo.getDstPath());
						Log.d("AsusWebStorage.java", "  result      = "+result);
						Log.d("AsusWebStorage.java", "----- [executeUploadTask] onPostExecute end ------");
					}
					task.uploadOperation = null;
					// Do nothing when it is cancelled by user
					if (task.isCancel() || task.isPause()) {
						return;
					}

					// On success a final 100% progress is sent, the task is marked complete, a
					// created folder passes its id to the tasks inside it, and the next task
					// starts.
					if (result) {
						task.taskInfo.setTryCounter(0);
						sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);

						task.setStatus(5, true);	// Complete
						if (task.taskInfo.isDirectory()) {
							updateDirectory(task, task.taskInfo.getFileId());
						}
						startNewTask(task);
					} else {
						if (DBG) Log.d("jdoetest","errorCode:"+errorCode);
						// Retry unexpected errors while the network is up
						if(isNetworkConnected(task.context) && awsErrorConvert(errorCode) == 999 && task.taskInfo.tryCounter < 6 )
						{
							if (DBG) Log.d("jdoetest","tryCounter:"+task.taskInfo.tryCounter);
							task.taskInfo.setTryCounter(task.taskInfo.tryCounter+1);
							if(mCurTask != null) {
								if (DBG) Log.d("jdoetest","try again!");
								// The retry goes through mCurTask: resume sets status 4 and
								// executeTask starts the chain again from the pre-checks.
								mCurTask.resume();
								executeTask(mCurTask, true);
								return;
							}
						}
						// Without a retry the task is marked failed with the code. Only the codes
						// in isFatalError drop the group; other failures leave it in place with
						// its failed current task, which initDb, upload or download restart later
						// when they see isError.
						task.taskInfo.setTryCounter(0);

						// Notify task failed
						errorString = "error status:" + errorCode;
						task.taskInfo.setErrorCode(errorCode);
						task.taskInfo.setErrorMsg(errorString);
						task.setStatus(6, true);	// Failed
						if (isFatalError(errorCode)) {
							removeGroupAndStartNewOne(task.getGroup());
						}
					}
				}
			}.executeOnExecutor(mIOTaskExecutor);
		}
	}
	
	/**
	 * Moves to the group's next child and runs it with toasts allowed; after the last child the
	 * group is removed and the next group is started.
	 */
	private void startNewTask(AsusWebStorageIOTask task) {
		if (task.getGroup().hasNext()) {
			TaskInfo nextTask = task.taskInfo.getGroup().nextTask();
			mCurTask = new AsusWebStorageIOTask(task.context, (AsusWebStorageTaskInfo)nextTask);
			executeTask(mCurTask, true);
		} else {
			removeGroupAndStartNewOne(task.getGroup());
		}
	}
	
	/**
	 * Children appear after their folder in the group, so only tasks after the current index are
	 * checked. Each task whose local parent path equals this folder's source path gets the new
	 * remote folder id as destination, in memory at once and in the database on the executor.
	 * Deeper levels are updated when their own folder completes.
	 */
	private void updateDirectory(AsusWebStorageIOTask task, final String fileId) {
		 if (DBG) Log.d("AsusWebStorage.java","updateDirectory task.taskInfo.getSrcPath() ="+task.taskInfo.getSrcPath());
		 if (DBG) Log.d("AsusWebStorage.java", "updateDirectory fileId ="+fileId);
		 int index = task.taskInfo.getGroup().getProgressIndex();
		 for (int i=index+1; i < task.getGroup().getCount(); i++) {
			final AsusWebStorageTaskInfo item = (AsusWebStorageTaskInfo)task.getGroup().getChildAt(i);
			
			if(DBG) Log.d("AsusWebStorage.java","updateDirectory item.getParentPath() ="+item.getParentPath());
			
			if(item.getParentPath().equals(task.taskInfo.getSrcPath())){
				item.setDstPath(fileId);
				mAddTaskExecutor.execute(new Runnable(){
					@Override
					public void run() {
						updateTaskDstPath(item,fileId);
					}
					
				});
			}
		}
	}
	
	/**
	 * Rewrites only the destination column of the task's row; zero rows updated is logged and
	 * otherwise ignored.
	 */
	private void updateTaskDstPath(AsusWebStorageTaskInfo taskItem,String dstPath){
		if(mDBProvider != null){
			String selection = "(task_id = ?)";
			String[] whereArgs = new String[]{taskItem.getTaskId()};
			
			ContentValues values = new ContentValues();
			values.put("task_file_dst_path", dstPath);
			
			int affectedRow = mDBProvider.update("asuswebstorage_task_table",
					values, 
					selection, 
					whereArgs);
			if(affectedRow == 0){
				Log.e("AsusWebStorage.java", "updateTaskDstPath failed, filename = " 
						+ taskItem.fileName + " dstPath = " + dstPath);
			}
		}
	}
	

	/**
	 * Task type 1 runs the upload chain and 0 the download chain; any other type does nothing.
	 * Wi-Fi-only groups wait without Wi-Fi and show a toast only when hasToast is true. Exceptions
	 * thrown while starting are swallowed.
	 */
	private void executeTask(AsusWebStorageIOTask task, boolean hasToast) {

		if(DBG) {
			Log.d("AsusWebStorage.java", "----- [executeTask] start ------");
			Log.d("AsusWebStorage.java", "  status = " + task.taskInfo.getStatus());
			Log.d("AsusWebStorage.java", "  fileCheckSum = " + task.taskInfo.getFileCheckSum());
			Log.d("AsusWebStorage.java", "  translationId = " + task.taskInfo.getTranslationId());
			Log.d("AsusWebStorage.java", "  TaskType = " + task.taskInfo.getTaskType());
			Log.d("AsusWebStorage.java", "  netType = " + task.getGroup().getNetType());
			Log.d("AsusWebStorage.java", "----- [executeTask] end ------");
		}

		try{
			Log.d("AsusWebStorage.java","executeTask fileName = "+task.taskInfo.getFileName());
			// task type 1 = upload, 0 = download; net type 1 = wifi only
			if (task.taskInfo.getTaskType() == 1) {
				if (task.getGroup().getNetType() == 1) {
					if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
						executeUploadTask(task);
					}else{
						if(hasToast){
							DownloadAndUploadManager.getInstance().showToast();
						}
					}
				} else {
					executeUploadTask(task);
				}
			} else if (task.taskInfo.getTaskType() == 0) {
				if (task.getGroup().getNetType() == 1) {
					if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
						executeDownLoadTask(task);
					}else{
						if(hasToast){
							DownloadAndUploadManager.getInstance().showToast();
						}
					}
				} else {
					executeDownLoadTask(task);
				}
			}
			
		} catch(Exception e){}
	}


	/**
	 * Lists each distinct parent folder once, then keeps only the listed entries whose id and kind
	 * match a requested file. Returns null if the sync folder lookup fails or a listing reports a
	 * non-zero status. An exception during a listing is thrown as an IOException.
	 */
	public ArrayList<AsusWebStorageTaskInfo> expandFiles(ApiConfig apiCfg, MsgObj.FileObj[] files,
			AsusWebStorageTaskInfoGroup taskInfoGroup) throws IOException {
		// Filled with download tasks in depth-first order by the private overload below.
		ArrayList<AsusWebStorageTaskInfo> taskList = new ArrayList<AsusWebStorageTaskInfo>();
		List<FsInfo> fsInfoSet = new LinkedList<FsInfo>();

		if(DBG) Log.d("AsusWebStorage.java","tester expandFiles apiCfg.mySyncFolderId:"+apiCfg.mySyncFolderId +" apiCfg.currentFolderId:"+ apiCfg.currentFolderId);
		
		// Each distinct parent is listed once; all entries without a parent share the key
		// "parentIdIsNull". Parents A, A, null, B give [A, parentIdIsNull, B], so three listings
		// are made.
		ArrayList<String> parentIdList = new ArrayList<String>();  
		for(MsgObj.FileObj item: files){
			if(item.getParentId()==null){
				if(!parentIdList.contains("parentIdIsNull")){
					parentIdList.add("parentIdIsNull");
				}
			}else{
				String parentId = item.getParentId();
				if(!parentIdList.contains(parentId)){
					parentIdList.add(parentId);
				}
			}
		}
		int idSize = parentIdList.size();
		Log.d("AsusWebStorage.java","expandFiles parentIdList.size: "+ parentIdList.size());
		int errorCode = 0;
		for(int idIndex = 0; idIndex<idSize; idIndex++ ){
			// The key with no known sync folder id triggers a lookup of the sync folder, whose id
			// becomes the folder to list.
			if(parentIdList.get(idIndex).equals("parentIdIsNull") && 
					( apiCfg.mySyncFolderId == null||apiCfg.mySyncFolderId.trim().length() == 0) ){
				GetMySyncFolderHelper gmsHelper = new GetMySyncFolderHelper();

				try {
					GetMySyncFolderResponse gmsRsp = (GetMySyncFolderResponse) gmsHelper.process(apiCfg);
					if(gmsRsp.getStatus()!=APIException.GENERAL_SUCC){
						errorCode = awsErrorConvert(gmsRsp.getStatus());
						Log.e("AsusWebStorage.java","tester call getFolderList function and the response error code: "+ errorCode);
						return null;
					}else{
						apiCfg.currentFolderId = gmsRsp.getId();
						if(DBG) Log.d("AsusWebStorage.java","tester GetMySyncFolderHelper apiCfg.mySyncFolderId:"+apiCfg.mySyncFolderId +" apiCfg.currentFolderId:"+ apiCfg.currentFolderId);
					}
				} catch (APIException e) {
					Log.e("AsusWebStorage.java", "APIException error code: " + awsErrorConvert(e.status));
					return null;
				} catch (Exception e) {
					Log.e("AsusWebStorage.java", "Exception error code: " + errorCode);
					return null;
				}
			}else{
				apiCfg.currentFolderId = parentIdList.get(idIndex);
			}
			
			Log.d("AsusWebStorage.java","ExpandAsusWebStorageFilesInfo file id: "+apiCfg.currentFolderId);
			BrowseFolderHelper bFolderHelper = new BrowseFolderHelper(apiCfg.currentFolderId, 1, 0, 0, 0);

			try {
				BrowseFolderResponse fbRsp = (BrowseFolderResponse) bFolderHelper.process(apiCfg);
				if(fbRsp.getStatus()!=APIException.GENERAL_SUCC){
					errorCode = awsErrorConvert(fbRsp.getStatus());
					Log.e("AsusWebStorage.java"," expandFiles function and the response error code: "+ errorCode);
					return null;
				}else{
					if(DBG) Log.d("AsusWebStorage.java"," expandFiles  fbRsp.getTotalcount():"+ fbRsp.getTotalcount());

					// Each listing overwrites the parent folder id and name in apiCfg, so after
					// the loop they describe the last folder listed.
					apiCfg.parentFolderId = String.valueOf(fbRsp.getParent());
					apiCfg.parentName = fbRsp.getRawfoldername();
					
					if(DBG) Log.d("AsusWebStorage.java"," expandFiles  apiCfg.parentName:"+apiCfg.parentName +" apiCfg.parentFolderId:"+apiCfg.parentFolderId);

					// Folders are added before files; all listed entries of all parents go into
					// one list.
					if (fbRsp.getTotalcount() > 0) {

						for (B_FolderInfo fo : fbRsp.getFolderList()) {
							fsInfoSet.add(new FsInfo(fo));
							if(DBG) Log.d("AsusWebStorage.java"," foIter  fo.display:"+fo.getDisplay()+" tmpList.size():"+fsInfoSet.size() +" fileid:"+fo.getId());
						}
						for (B_FileInfo fi : fbRsp.getFileList()) {

							fsInfoSet.add(new FsInfo(fi));
							if(DBG) Log.d("AsusWebStorage.java"," fiIter  fi.display:"+fi.getDisplay()+" tmpList.size():"+fsInfoSet.size() +" fileid:"+fi.getId());
						}
					}
				}
			}  catch (APIException e) {
				errorCode = awsErrorConvert(e.status);
				e.printStackTrace();
				Log.e("AsusWebStorage.java","APIException call getFolderList function and the response error code: "+ errorCode);
				throw new IOException(String.valueOf(e.status));
			}  catch (Exception e) {
				e.printStackTrace();
				Log.e("AsusWebStorage.java","Exception call getFolderList function and the response error code: "+ errorCode);
				throw new IOException(e.toString());
			}
		}

		ArrayList<FsInfo> fsInfos = new ArrayList<FsInfo>();
		int listSize = 0;
		// A listed entry is kept when its kind matches the request (entry type 1 for a folder, 0
		// for a file) and its id equals a requested file id. An id already kept is skipped, so
		// requesting file "42" twice gives one task.
		for(int i=0; i<fsInfoSet.size(); i++){
			for(MsgObj.FileObj item: files){
				boolean isAdd = true;
				if( (item.getIsDirectory() &&  fsInfoSet.get(i).entryType ==1 ) ||
					(!item.getIsDirectory() &&  fsInfoSet.get(i).entryType ==0) ){
					if(fsInfoSet.get(i).entryId.equals(item.getFileId())){
						for(int ichk=0; ichk<listSize; ichk++){
							if(fsInfos.get(ichk).entryId.equals(item.getFileId())){
								isAdd = false;
								break;
							}
						}
						if(isAdd){
							fsInfos.add(fsInfoSet.get(i));listSize++;
						}
						if(DBG) Log.d("AsusWebStorage.java","tester fsInfos add display:"+fsInfoSet.get(i).display +" isAdd:"+isAdd);
					}
				}
			}
		}

		// The parent value of the first listed entry becomes the path prefix of every top-level
		// task; with nothing listed the prefix is "".
		return expandFiles(
				apiCfg,
				fsInfos, 
				taskList, 
				(fsInfoSet.size() > 0 && fsInfoSet.get(0).parent != null ? fsInfoSet.get(0).parent : ""), 
				taskInfoGroup);
	}

	/**
	 * Adds a task for each entry and recurses into folders right after adding the folder, so each
	 * folder's task comes before the tasks of its contents, which updateDirectory and
	 * executeDownLoadTask depend on. Destination paths are relative here and made absolute in
	 * download.
	 */
	private ArrayList<AsusWebStorageTaskInfo> expandFiles(
			ApiConfig apiCfg,
			ArrayList<FsInfo> fsInfos, 
			ArrayList<AsusWebStorageTaskInfo> taskList, 
			String parentPath,
			AsusWebStorageTaskInfoGroup taskInfoGroup) throws IOException {

		if (fsInfos != null && fsInfos.size() > 0) {
			for (FsInfo fsInfo:fsInfos) {
				// Names such as ".." or ones containing a separator are skipped before they are
				// joined into a local path, together with everything below them.
				if (!isSingleNameComponent(fsInfo.display)) {
					Log.e("AsusWebStorage.java","expandFiles skip entry with invalid name, fileid: "+fsInfo.entryId);
					continue;
				}
				String path = parentPath + File.separator + fsInfo.display;
				boolean isDirectory = fsInfo.entryType == 1;
				if(DBG) Log.d("AsusWebStorage.java","expandFiles path: "+path);
				if(DBG) Log.d("AsusWebStorage.java","expandFiles isDirectory: "+isDirectory);
				AsusWebStorageTaskInfo taskInfo = new AsusWebStorageTaskInfo(0,taskInfoGroup);
				taskInfo.setLastModifidTime(fsInfo.attribute.getLastwritetime());
				taskInfo.setFileName(fsInfo.display);
				taskInfo.setFileId(fsInfo.entryId);
				taskInfo.setDstPath(path);
				taskInfo.setDirectory(isDirectory);
				// The source is a direct-download URL on the web relay that holds the token and
				// the entry id; executeDownloadFile fetches it with a Range header.
				taskInfo.setSrcPath("https://" + apiCfg.webRelay + "/webrelay/directdownload/" + apiCfg.token + "/?fi="+fsInfo.entryId);
				if(!isDirectory){
					taskInfo.setAttribute(fsInfo.attribute.toXml());
					taskInfo.setSize(fsInfo.size);
				}
				
				taskList.add(taskInfo);
				if (isDirectory) {
					// childList throws IOException on a listing error, which ends the whole
					// expansion.
					ArrayList<FsInfo> childList = childList(apiCfg,fsInfo.entryId);
					taskList = expandFiles(
							apiCfg,
							childList, 
							taskList, 
							path, 
							taskInfoGroup);
				}
			}
		}

		return taskList;
	}
	
	/**
	 * Accepts a name only if it is not "." or ".." and has no "/", "\\" or platform separator:
	 * "report.pdf" passes, "a/b" and ".." fail. null is accepted.
	 */
	private static boolean isSingleNameComponent(String name) {
		if (name == null) {
			return true;
		}
		return !name.equals(".") && !name.equals("..")
				&& name.indexOf('/') < 0 && name.indexOf('\\') < 0
				&& name.indexOf(File.separatorChar) < 0;
	}

	/**
	 * Returns an empty list when the listing reports a non-zero status; an exception during the
	 * listing is thrown as an IOException.
	 * Also overwrites apiCfg.parentFolderId and parentName.
	 */
	private ArrayList<FsInfo> childList(ApiConfig apiCfg, String folderId) throws IOException {
		ArrayList<FsInfo> fsInfos = new ArrayList<FsInfo>();
		BrowseFolderHelper bFolderHelper = new BrowseFolderHelper(folderId, 1, 0, 0, 0);
		
		int errorCode = 0;
		try {
			BrowseFolderResponse fbRsp = (BrowseFolderResponse) bFolderHelper.process(apiCfg);
			if(fbRsp.getStatus()!=APIException.GENERAL_SUCC){
				errorCode = awsErrorConvert(fbRsp.getStatus());
				Log.e("AsusWebStorage.java","childList call expandFiles function and the response error code: "+ errorCode);
			}else{
				apiCfg.parentFolderId = String.valueOf(fbRsp.getParent());
				apiCfg.parentName = fbRsp.getRawfoldername();
				
				if (fbRsp.getTotalcount() > 0) {

					for (B_FolderInfo fo : fbRsp.getFolderList()) {
						fsInfos.add(new FsInfo(fo));
					}
					for (B_FileInfo fi : fbRsp.getFileList()) {
						fsInfos.add(new FsInfo(fi));
					}
				}
			}
		}  catch (APIException e) {
			errorCode = awsErrorConvert(e.status);
			Log.e("AsusWebStorage.java","childList APIException, the response error code: "+ errorCode);
			throw new IOException(String.valueOf(e.status));
		}  catch (Exception e) {
			Log.e("AsusWebStorage.java","childList Exception, the response error code: "+ errorCode);
			throw new IOException(e.toString());
		}
		
		return fsInfos;
	}

	/**
	 * Probes writability through a child folder named "tester": if it did not exist it is created,
	 * checked and deleted again when writable; if it exists, only its writability is checked. Any
	 * exception returns false.
	 */
	private boolean isFolderWritable(String fullPath) {
		boolean ret = true;
		try {
			if(DBG) Log.d("AsusWebStorage.java","download fullPath:"+fullPath);
			String path = fullPath + File.separator + "tester";

			if(DBG) Log.d("AsusWebStorage.java","download path:"+path);
			File file = new File(path);
			if (!file.exists()) {
				file.mkdirs();
				if (!file.canWrite()) {
					Log.e("AsusWebStorage.java","download file.canWrite():"+file.canWrite());
					ret = false;
				}else{
					Log.d("AsusWebStorage.java","download file.canWrite()");
					file.delete();
				}
			}else{
				if (!file.canWrite()) {
					Log.e("AsusWebStorage.java","download !file.canWrite():");
					ret = false;
				}
			} 
		} catch (Exception e) {
			ret = false;
			Log.e("AsusWebStorage.java","download exception");
		}
		return ret;
	}
	
	/**
	 * Same checks as upload, with task type 0. A null account is not checked separately:
	 * createApiConfig(null) returns null, so it is reported as "Invalid token".
	 */
	@Override
	void download(final Context context, Message msg) {
		Log.d("AsusWebStorage.java", "download");
		
        Bundle data = msg.getData();
        data.setClassLoader(MsgObj.class.getClassLoader());
        final MsgObj msgObj = data.getParcelable("bundle_key_msgobj");
        Messenger replyto = msg.replyTo;
        final Messenger freplyto = replyto;
        
        if (msgObj == null) {
            Log.e("AsusWebStorage.java", "msgObj == null");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid MsgObj" );
            return;
        }
        
        final String account = (String) msgObj.getStorageObj().getAccount();
        final ApiConfig apiCfg = createApiConfig(account);

        if (apiCfg == null) {
            Log.e("AsusWebStorage.java", "apiCfg == null");
            sendOnAddTaskError( msgObj, replyto, 0, 5, "Invalid token" );
            return;
        }

        if (msgObj.getFileObjFiles() == null || msgObj.getFileObjFiles().length == 0) {
            Log.e("AsusWebStorage.java", "msgObj.getFileObjFiles() == null");
            sendOnAddTaskError( msgObj, replyto, 0, 5, "Invalid fileObj" );
            return;
        }
        
        if (msgObj.getFileObjPath() == null) {
            Log.e("AsusWebStorage.java", "msgObj.getFileObjPath() == null");
            sendOnAddTaskError( msgObj, replyto, 0, 5, "Invalid fileObj" );
            return;
        }
        
        if(msgObj.getStorageObj().getStorageName() == null
                || msgObj.getStorageObj().getStorageName().length() == 0) {
        	Log.e("AsusWebStorage.java", "msgObj.getStorageObj().getStorageName() == null "
        			+ "|| msgObj.getStorageObj().getStorageName().length() == 0");
            sendOnAddTaskError( msgObj, replyto, 0, 5, "Invalid fileObj" );
            return;
        }
		
		new AsyncTask<Void, Void, AsusWebStorageTaskInfoGroup>() {

			// Written in doInBackground and read in onPostExecute.
			private volatile String msgId;
			
			private int errorCode;
			private String errorString;
			
            @Override
            protected AsusWebStorageTaskInfoGroup doInBackground(Void... params) {
                msgId = msgObj.getMsgId();
            	// A request cancelled through cancelTaskByMsgId before it started is dropped
            	// before any network call.
            	if (msgId != null && msgId.length() > 0) {
                	if(isInCancelList(msgId)) {
                		Log.e("AsusWebStorage.java", "cancel task!!");
                		return null;
                	}
                }
                
				AsusWebStorageTaskInfoGroup newGroup = new AsusWebStorageTaskInfoGroup(
						context, TaskInfoGroup.createGroupId(), account);

				newGroup.setAppName(msgObj.getAppName());
				newGroup.setAppType(CloudFactory.getAppType(context,
						msgObj.getAppName()));
				newGroup.setNetType(msgObj.getNetType());
				newGroup.setAccountName(msgObj.getStorageObj().getStorageName());
				newGroup.setShowNotificationBar(msgObj
						.isShowNotificationBar());
				newGroup.setThumbnailType(msgObj.getThumbnailType());

				if(DBG) Log.d("AsusWebStorage.java",
						"download appName:" + msgObj.getAppName()
						+ ", appType:" + newGroup.getAppType()
						+ ", netType:" + newGroup.getNetType()
						+ ", isShowNotification:"
						+ msgObj.isShowNotificationBar()
						+ ", msgObj.getThumbnailType():" + msgObj.getThumbnailType());

				long totalSize = 0;
				// The new file dir in local device
				MsgObj.FileObj copyDir = msgObj.getFileObjPath();
				MsgObj.FileObj[] copyFiles = msgObj.getFileObjFiles();
				
				// A destination folder that cannot be written ends the request with the recorded
				// error fields, which are still unset at this point.
				if (!isFolderWritable(copyDir.getFullPath())) {
					Log.e("AsusWebStorage.java", "download !isFolderWritable(copyDir.getFullPath())");
					return null;
				}
				
                try {
                	
					// If expandFiles returns null, tasks.size() throws NullPointerException, which
					// the generic catch below turns into code 999.
					ArrayList<AsusWebStorageTaskInfo> tasks = expandFiles(apiCfg, copyFiles,
							newGroup);
					for (int i = 0; i < tasks.size(); i++) {
						AsusWebStorageTaskInfo task = tasks.get(i);
						String name = task.getDstPath();
						// The relative path from expandFiles is appended to the local destination
						// folder, and the result must still resolve inside that folder; other
						// entries are skipped.
						String dstPath = copyDir.getFullPath() + name;
						if (!isInsideFolder(copyDir.getFullPath(), dstPath)) {
							Log.e("AsusWebStorage.java", "download, destination outside of target folder, skip");
							continue;
						}
						task.setDstPath(dstPath);

						SimpleDateFormat tmpDate = new SimpleDateFormat("HH:mm:ss");
						
						// The temp file sits next to the target with the time of day appended:
						// "/data/a.jpg" at 14:05:09 gets "/data/a.jpg_140509.tmp".
						task.setTmpPath(task.dstPath + "_" + 
								tmpDate.format(new Date()).replaceAll(":", "") + ".tmp");
						task.setReplyto(freplyto);
						task.setCopyDir(copyDir);
						task.setCopyfile(copyFiles);
						task.setMsgId(msgId);
						task.setMsgObj(msgObj);
						newGroup.addTask(task);
						
                        totalSize += task.getSize();
					}
				} catch (IOException ie) {
					try {
						// expandFiles and childList put a numeric server status in the message,
						// which is converted here ("214" becomes 6009); any other message fails to
						// parse and gives 206. Tasks added before the error stay in the group.
						errorCode = awsErrorConvert(Integer.valueOf(ie.getMessage()));
					} catch (Exception e) {
						errorCode = 206;
					}

					errorString = ie.getMessage();
				} catch (Exception e) {
				    Log.e("AsusWebStorage.java", e.toString());
                    errorCode = 999;
                    errorString = e.getMessage();
				}

				Log.d("AsusWebStorage.java",
						"download(), newGroup.getCount() = " + newGroup.getCount());

				// The cancel list is checked again because the request may have been cancelled
				// during the slow remote listing.
				if (msgId != null && msgId.length() > 0) {
				    if(isInCancelList(msgId)) {
				        Log.e("AsusWebStorage.java", "11 cancel task!!");
				        return null;
				    }
                }
				
				// The card check uses the first task's destination; the group is written to the
				// database only when it has tasks and that card is present.
				if (newGroup.getCount() > 0) {
					AsusWebStorageTaskInfo task = (AsusWebStorageTaskInfo) (newGroup.getChildAt(0));
					if(isExternalSdcardRemoved(context, task.dstPath)){
					    Log.e("AsusWebStorage.java", "download, external sdcard is Removed!");
					    return null;
					}

	                newGroup.moveToFrist();
	                newGroup.setTotalFileSize(totalSize);
	                writeTaskToDB(newGroup);
	                writeGroupToDB(newGroup);
					return newGroup;
				} else {
					return null;
				}
            }
			
            @Override
			protected void onPostExecute(final AsusWebStorageTaskInfoGroup newGroup) {
            	// A cancelled request that ends with no group has its id removed from the cancel
            	// list before the error is reported.
            	if(newGroup == null) {
	    			Log.e("AsusWebStorage.java", "download, result is null");
            		if (msgId != null && msgId.length() > 0) {
		                if( isInCancelList(msgId)) {
		                	if(DBG) Log.d("AsusWebStorage.java", "onPostExecute cancel msgId:" + msgId);
		            		synchronized (canceList) {
		            			canceList.remove(msgId);
		            		}
		            	}
		    		}
	    			sendOnAddTaskError( msgObj, freplyto, 0, errorCode, errorString );
            	} else {
                	if(isLoginAccountRemoved(newGroup.getContext(), newGroup.getAccountName())) {
                		mAddTaskExecutor.execute(new Runnable() {
            				@Override
            				public void run() {
            					removeGroupFomeDbByUUID(newGroup.getUuid());
            					removeTaskByGroupUUId(newGroup.getUuid());
            				}
            			});
                		
                    	sendOnAddTaskError( msgObj, freplyto, 0, 999, "account is removed" );
                    	return;
                	}
            		// A request cancelled while its group was being built gets its saved rows
            		// deleted and is answered as an error; the group never enters a list.
            		if (msgId != null && msgId.length() > 0) {
		                if(isInCancelList(msgId)){
		                	if(DBG) Log.d("AsusWebStorage.java", "onPostExecute cancel task!!");
		                	
		                	synchronized (canceList) {
		                		canceList.remove(msgId);
		                	}
		                	
		                	mAddTaskExecutor.execute(new Runnable() {
								@Override
								public void run() {
									removeGroupFomeDbByUUID(newGroup.getUuid());
				                	removeTaskByGroupUUId(newGroup.getUuid());
								}
							});
		                	
		    		        sendOnAddTaskError(msgObj, freplyto, 0, errorCode, errorString);
		    		        return;
		                }
		            }
                    // Both flags are read before the new group is added. Only a group entering an
                    // empty list while no task is running starts at once; later groups wait
                    // behind it.
                    boolean bShouldRun = mCurTask == null || !mCurTask.isRunning();
                    boolean bShouldRun_onlyWifi = bShouldRun;
                    
                    if(mTaskInfoGroupsList.size() != 0) {
                        bShouldRun = false;
                    }
                    
                    if(mOnlyWifiGroupsList.size() != 0) {
                        bShouldRun_onlyWifi = false;
                    }
                    
                    Log.d("AsusWebStorage.java", "download bShouldRun:" +
                            bShouldRun + ", bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);

                    // Net type 1 goes to the Wi-Fi-only list, as in addToGroupList; the same start
                    // rules as in upload follow.
                    if(newGroup.getNetType() == 1) {
                        mOnlyWifiGroupsList.add(newGroup);
                    } else {
                        mTaskInfoGroupsList.add(newGroup);
                    }
                    
                    if (bShouldRun && mTaskInfoGroupsList.size() > 0) {
                        mCurTask = new AsusWebStorageIOTask(context, (AsusWebStorageTaskInfo)newGroup.currentTask());
                        Log.d("AsusWebStorage.java", "download !mCurTask.isPause():"
                                + !mCurTask.isPause()
                                + " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName );
                        if (!mCurTask.isPause()) {
                            executeDownLoadTask(mCurTask);
                        } else {
                            mCurTask.setStatus(3, true);
                        }
                    }else if(bShouldRun_onlyWifi && mOnlyWifiGroupsList.size() > 0) {
                        mCurTask = new AsusWebStorageIOTask(context, (AsusWebStorageTaskInfo)newGroup.currentTask());
                        Log.d("AsusWebStorage.java", "download !mCurTask.isPause():"
                                + !mCurTask.isPause()
                                + " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName );
                        if (!mCurTask.isPause()) {
                            if(DownloadAndUploadManager.getInstance().isWifiConnected()) {
                                executeDownLoadTask(mCurTask);
                            } else {
                                DownloadAndUploadManager.getInstance().showToast();
                            }
                        } else {
                            mCurTask.setStatus(3, true);
                        }
                    } else {
                        
                        Log.d("AsusWebStorage.java", "download add new task");
                        
                        // The group only waits; state 7 is sent for its first task, and a failed
                        // or paused current task is handled as in upload.
                        sendOnTaskStateChanged((AsusWebStorageTaskInfo)newGroup.currentTask(), 7);
    					
                        if(mCurTask != null && mCurTask.taskInfo.isError()) {
    					    executeTask(mCurTask, true);
    					} else if (mCurTask != null) {
    					    if(mCurTask.taskInfo.status == 3) {
    					        mCurTask.setStatus(3, true);
    					    }
    					}
                    }
            	}
			};
				
		}.executeOnExecutor(mAddTaskExecutor);
		
	}
	
	/**
	 * Compares canonical paths, so ".." and symbolic links are resolved first. Base
	 * "/sdcard/Download" accepts "/sdcard/Download/a.jpg" but rejects "/sdcard/Download/../x" and
	 * "/sdcard/Downloads2/a", since the prefix ends with a separator. If a canonical path cannot
	 * be computed, false is returned.
	 */
	private static boolean isInsideFolder(String baseDir, String path) {
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * This returns true for an empty name, for no accounts of the type
	 * "com.teltario.account.asusservice", or for a name not among those accounts.
	 */
	private boolean isLoginAccountRemoved(Context context, String accountName) {

        if(accountName == null || accountName.length() == 0) {
            return true;
        } else {
            String [] asusAccount = TokenUtils.getInstance(context).getAccountNamesByType(
                    "com.teltario.account.asusservice");
            if(asusAccount == null || asusAccount.length == 0) {
                Log.d("AsusWebStorage.java", "isLoginAccountRemoved asusAccount.length == 0 remove aws data!");
                return true;
            } else {
                if(DBG) Log.d("AsusWebStorage.java", "isLoginAccountRemoved asusAccount");
                for(int i = 0; i < asusAccount.length; i++) {
                    if(accountName.equals(asusAccount[i])) {
                        return false;
                    }
                }
                return true;
            }
        }
    }

    /**
     * Folders are completed locally by creating them. Files first fetch the entry's last write
     * time, which together with the file id selects a cache entry; only without a usable cache
     * entry is the file downloaded.
     */
    private void executeDownLoadTask(final AsusWebStorageIOTask task) {
        String dstPath = task.taskInfo.getDstPath();
        Log.d("AsusWebStorage.java", "executeDownLoadTask DstPath : " + dstPath + " filename:" + task.taskInfo.getFileName());

        // A task without a local destination fails with 104 and its group is dropped.
        if (dstPath == null || dstPath.length() == 0) {
            task.taskInfo.setErrorCode(104);
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        } else {
            if (isExternalSdcardRemoved(task.context, dstPath) == true) {
                Log.e("AsusWebStorage.java", "executeDownLoadTask, external sdcard is Removed!");
                sendOnTaskStateChanged(task.taskInfo, 2);
                removeGroupAndStartNewOne(task.getGroup());
                return;
            }

            final File file = new File(dstPath);
            // The parent folder is created up front so later steps can write the temp or target
            // file.
            String path = file.getParent();
            File f = new File(path);
            if (!f.exists()) {
                f.mkdirs();
            }

            // A folder task needs no network call: the local folder is created if missing, the
            // task completes and the next task starts directly.
            if (task.taskInfo.isDirectory) {
                if (DBG) {
                    Log.d("AsusWebStorage.java", "----- [executeDownLoadTask] task.taskInfo.isDictionary() start ------");
                    Log.d("AsusWebStorage.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("AsusWebStorage.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("AsusWebStorage.java", "  file.exists() = " + file.exists());
                    Log.d("AsusWebStorage.java", "----- [executeDownLoadTask] task.taskInfo.isDictionary() end ------");
                }
                if (!file.exists()) {
                    boolean isSuccess = file.mkdirs();
                    if (DBG) {
                        Log.d("AsusWebStorage.java", "executeDownLoadTask isSuccess:" + isSuccess);
                    }
                } else {
                    if (DBG) {
                        Log.d("AsusWebStorage.java", "executeDownLoadTask file.exists()");
                    }
                }
                task.setStatus(5, true);
                startNewTask(task);
            } else {
                if (DBG){
                    Log.d("AsusWebStorage.java", "----- [executeDownLoadTask] !task.taskInfo.isDictionary() start ------");
                    Log.d("AsusWebStorage.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("AsusWebStorage.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("AsusWebStorage.java", "----- [executeDownLoadTask] !task.taskInfo.isDictionary() end ------");
                }

                // A group token that no longer parses fails the task with code 4 and drops the
                // group.
                final ApiConfig apiCfg = createApiConfig(task.getGroupToken());
                if (apiCfg == null) {
                    Log.e("AsusWebStorage.java", "apiCfg == null");
                    task.taskInfo.setErrorCode(4);
                    task.setStatus(6, true);
                    removeGroupAndStartNewOne(task.getGroup());
                } else {
                    task.setStatus(1, true);
                    // Stored on the task so cancel and pause can stop it; its result decides
                    // between using the cache and downloading.
                    task.getModifiedTimeOperation = new AsyncTask<Void, Long, Boolean>() {
                        private int errorCode;
                        private String errorString;

                        @Override
                        protected Boolean doInBackground(Void... params) {

                            if (DBG) {
                                Log.d("ganxintest", "getModifiedTimeOperation task.taskInfo.getTryCounter():" + task.taskInfo.getTryCounter());
                            }

                            // Back off before retrying
                            if (task.taskInfo.getTryCounter() != 0) {
                                try {
                                    Thread.sleep(task.taskInfo.getTryCounter() * 2000);
                                } catch (InterruptedException e) {
                                    Log.e("AsusWebStorage.java", "getModifiedTimeOperation error:" + e.toString());
                                    errorCode = 999;
                                    return false;
                                } catch (Exception e) {
                                    Log.e("AsusWebStorage.java", "getModifiedTimeOperation Exception error:" + e.toString());
                                    errorCode = 999;
                                    return false;
                                }
                            }

                            boolean result = false;
                            String lastModify = null;

                            // Entry info request with the token, whether the entry is a folder,
                            // and the entry id, sent to the info relay.
                            String data = "<getentryinfo>" +
                                    "<token>" + apiCfg.token + "</token>" +
                                    "<isfolder>" + task.taskInfo.isDirectory + "</isfolder>" +
                                    "<entryid>" + task.taskInfo.fileId + "</entryid>" +
                                    "</getentryinfo>";
                            HttpHelper httpHelper = new HttpHelper();
                            try {
                                HttpResponse resp = httpHelper.doPost("https://" + apiCfg.infoRelay + "/fsentry/getentryinfo/", data);
                                if (resp.getStatusLine().getStatusCode() == 200) {
                                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                                    DocumentBuilder builder = factory.newDocumentBuilder();
                                    Document doc = builder.parse(resp.getEntity().getContent());
                                    Element root = doc.getDocumentElement();
                                    NodeList nodeStatus = root.getElementsByTagName("status");
                                    if (nodeStatus.getLength() == 1) {
                                        Node node = nodeStatus.item(0);
                                        String status = node.getTextContent();
                                        // Only status "0" yields a time; any other status leaves
                                        // result false and errorCode 0, which converts to 0 and is
                                        // not retried.
                                        if (status.equals("0")) {
                                            String name = root.getElementsByTagName("display").item(0).getTextContent();
                                            name = new String(Base64.decodeFast(name), "UTF8");
                                            // A lastwritetime element is used directly; otherwise
                                            // the value is cut out of the attribute text.
                                            if (root.getElementsByTagName("lastwritetime").item(0) != null) {
                                                lastModify = root.getElementsByTagName("lastwritetime").item(0).getTextContent();
                                            } else {
                                                // Fall back to the time embedded in the attribute text, plain or URL-encoded
                                                String ATTRIBUTE = root.getElementsByTagName("attribute").item(0).getTextContent();
                                                String startTag = null;
                                                int start = -1;
                                                int end = -1;
                                                if (DBG) {
                                                   Log.d("AsusWebStorage.java", "ATTRIBUTE: " + ATTRIBUTE);
                                                }
                                                // Handles the plain and URL-encoded tags:
                                                // "<lastwritetime>12345</lastwritetime>" and
                                                // "%3Clastwritetime%3E12345%3C%2Flastwritetime%3E"
                                                // both give "12345". If either tag is not found,
                                                // lastModify stays null.
                                                if (ATTRIBUTE.contains("<lastwritetime>")) {
                                                    start = ATTRIBUTE.indexOf("<lastwritetime>");
                                                    startTag = "<lastwritetime>";
                                                } else if (ATTRIBUTE.contains("%3Clastwritetime%3E")) {
                                                    start = ATTRIBUTE.indexOf("%3Clastwritetime%3E");
                                                    startTag = "%3Clastwritetime%3E";
                                                }

                                                if (ATTRIBUTE.contains("</lastwritetime>")) {
                                                    end = ATTRIBUTE.indexOf("</lastwritetime>");
                                                } else if (ATTRIBUTE.contains("%3C%2Flastwritetime%3E")) {
                                                    end = ATTRIBUTE.indexOf("%3C%2Flastwritetime%3E");
                                                }

                                                if ((start != -1) && (end != -1)) {
                                                    lastModify = ATTRIBUTE.substring(start + startTag.length(), end);
                                                }
                                            }

                                            Log.d("AsusWebStorage.java", "lastModify: " + lastModify);
                                            // Success is reported even when no time was found; the
                                            // null time is then used as the cache key.
                                            result = true;
                                        }
                                    }
                                } else {
                                    // A non-200 HTTP status is converted and returned at once.
                                    errorCode = awsErrorConvert(resp.getStatusLine().getStatusCode());
                                    return false;
                                }
                            } catch (Exception ex) {
                                errorCode = 999;
                                errorString = ex.getMessage();
                            } finally {
                                httpHelper.shutDown();
                            }
                            // Stored on every path except a non-200 reply, so the cache lookup and
                            // saveFileToCache use this value.
                            task.taskInfo.setLastModifidTime(lastModify);
                            return result;
                        }

                        @Override
                        protected void onPostExecute(Boolean result) {
                            // The handle is cleared first so a later cancel does not touch the
                            // finished AsyncTask.
                            task.getModifiedTimeOperation = null;
                            if (task.isCancel() || task.isPause()) return;
                            if (result) {
                                // The cache is keyed by file id, last write time and storage type,
                                // so a changed remote file misses the cache.
                                final CacheData cacheData = DownloadAndUploadCache.getCacheInstance().getCacheFilePath(task.taskInfo.getFileId(), task.taskInfo.getLastModifidTime(), task.taskInfo.getStorageType());
                                if (cacheData == null) {
                                    Log.d("AsusWebStorage.java", "cacheData == null, begin to download");
                                    executeDownloadFile(task, apiCfg);
                                } else {
                                    if (DBG) {
                                        Log.d("AsusWebStorage.java", "----- [executeDownLoadTask]  getCacheFilePath start ------");
                                        Log.d("AsusWebStorage.java", "  fileName = " + task.taskInfo.getFileName());
                                        Log.d("AsusWebStorage.java", "  status = " + task.taskInfo.getStatus());
                                        Log.d("AsusWebStorage.java", "  cachePath = " + cacheData.cachePath);
                                        Log.d("AsusWebStorage.java", "  time = " + task.taskInfo.getLastModifidTime());
                                        Log.d("AsusWebStorage.java", "----- [executeDownLoadTask]  getCacheFilePath end ------");
                                    }

                                    // Large files are verified against the cached hash before copying
                                    if (task.taskInfo.size > (20 * 1048576)) {
                                        executeDownLoad(task, apiCfg, cacheData);
                                    } else {
                                        if (cacheData.cachePath != null && cacheData.cachePath.length() > 0 && (new File(cacheData.cachePath).exists())) {
                                            task.taskInfo.cached = true;
                                            executeCopyTask(task, cacheData.cachePath);
                                        } else {
                                            executeDownloadFile(task, apiCfg);
                                        }
                                    }
                                }
                            } else {
                                if (DBG) {
                                    Log.d("ganxintest", "getModifiedTimeOperation errorCode:" + errorCode);
                                }
                                // Same retry rule as uploads: only codes that convert to 999, at
                                // most 6 retries, only while a network is connected.
                                if ((isNetworkConnected(task.context)) && (awsErrorConvert(errorCode) == 999) && (task.taskInfo.tryCounter < 6)) {
                                    if (DBG) {
                                        Log.d("ganxintest", "getModifiedTimeOperation tryCounter:" + task.taskInfo.tryCounter);
                                    }
                                    task.taskInfo.setTryCounter(task.taskInfo.tryCounter + 1);
                                    if (mCurTask != null) {
                                        if (DBG) {
                                            Log.d("ganxintest", "getModifiedTimeOperation try again!");
                                        }
                                        mCurTask.resume();
                                        executeTask(mCurTask, true);
                                        return;
                                    }
                                }

                                task.taskInfo.setTryCounter(0);

                                task.taskInfo.setErrorCode(errorCode);
                                task.taskInfo.setErrorMsg(errorString);
                                task.setStatus(6, true);
                                if (isFatalError(errorCode))
                                    removeGroupAndStartNewOne(task.getGroup());
                            }
                        }
                    };
                    task.getModifiedTimeOperation.executeOnExecutor(mIOTaskExecutor);
                }
            }
        }
    }

    /**
     * Hashes the cached file with SHA-512 and compares the hex text with the hash stored in the
     * cache entry; a match copies the cached file, anything else downloads from the server.
     */
    private void executeDownLoad(final AsusWebStorageIOTask task, final ApiConfig apiCfg, final CacheData cacheData) {
        task.executeDownloadOperation = new AsyncTask<Void, Long, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                boolean result = false;
                if (cacheData.cachePath != null && cacheData.cachePath.length() > 0 && (new File(cacheData.cachePath).exists())) {
                    Log.d("AsusWebStorage.java", "executeDownLoad cacheData.cachePath:" + cacheData.cachePath);
                    DigestInputStream dis = null;
                    String md5 = null;
                    try {
                        MessageDigest digest = MessageDigest.getInstance("SHA-512");
                        dis = new DigestInputStream(new FileInputStream(new File(cacheData.cachePath)), digest);
                        byte[] buffer = new byte[1024 * 256];
                        // The read loop only feeds the digest; on cancellation it stops early, so
                        // the partial hash does not match and no copy is made.
                        while (dis.read(buffer) > 0) {
                            if (isCancelled()) {
                                if (DBG)
                                    Log.d("AsusWebStorage.java", "222");
                                break;
                            }
                        }
                        digest = dis.getMessageDigest();
                        byte[] data = digest.digest();
                        md5 = byteArrayToHex(data);
                        if (DBG) {
                            Log.d("AsusWebStorage.java", "md5:" + md5);
                        }
                    } catch (NoSuchAlgorithmException e) {
                        Log.e("AsusWebStorage.java", "NoSuchAlgorithmException:" + e.toString());
                    } catch (IOException e) {
                        Log.e("AsusWebStorage.java", "IOException:" + e.toString());
                    } catch (Exception e) {
                        Log.e("AsusWebStorage.java", "Exception:" + e.toString());
                    } finally {
                        try {
                            dis.close();
                            dis = null;
                        } catch (Exception e) {
                        }
                    }
                    // An empty or missing stored hash never matches, so such cache entries always
                    // lead to a download.
                    if (cacheData.md5 != null && cacheData.md5.length() > 0 && cacheData.md5.equals(md5)) {
                        result = true;
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (DBG) {
                    Log.d("AsusWebStorage.java", "executeDownLoad result:" + result);
                }
                task.executeDownloadOperation = null;
                if (task.isCancel() || task.isPause()) return;
                if (result) {
                    executeCopyTask(task, cacheData.cachePath);
                } else {
                    executeDownloadFile(task, apiCfg);
                }
            }
        };
        task.executeDownloadOperation.executeOnExecutor(mIOTaskExecutor);
    } // to execute Task (Download or Upload or Move)

    /**
     * Downloads into the task's temp file, resuming after the bytes it already holds, then hands
     * the file to executeMoveTask. Configuration errors fail the task before any network work.
     */
    private void executeDownloadFile(final AsusWebStorageIOTask task, ApiConfig apiCfg) {

        final File constTmpFile;

        if (apiCfg == null) {
            Log.e("AsusWebStorage.java", "apiCfg == null");
            task.taskInfo.setErrorCode(4);
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        }

        constTmpFile = new File(task.taskInfo.getTmpPath());

        if (DBG) {
            Log.d("AsusWebStorage.java", "----- [executeDownloadFile] connectClient.downloadAsync() start ------");
            Log.d("AsusWebStorage.java", "  status = " + task.taskInfo.getStatus());
            Log.d("AsusWebStorage.java", "  constTmpFile = " + constTmpFile.getAbsolutePath());
            Log.d("AsusWebStorage.java", "----- [executeDownloadFile] connectClient.downloadAsync() end ------");
        }

        Log.d("AsusWebStorage.java", "executeDownloadFile fileName = " + task.taskInfo.getFileName());

        task.downloadOperation = new AsyncTask<Void, Long, Boolean>() {
            private long lastProcess = 0;
            private long curProcess = 0;
            private int errorCode;
            private String errorString;

            @Override
            protected Boolean doInBackground(Void... param) {
                boolean result = false;

                String srcPath = task.taskInfo.srcPath;
                String fileName = task.taskInfo.fileName;

                RandomAccessFile randomFile = null;
                HttpURLConnection conn = null;
                InputStream stream = null;

                if (DBG) Log.d("AsusWebStorage.java", "fileName:" + fileName);
                if (DBG) Log.d("AsusWebStorage.java", "srcPath:" + srcPath);

                try {
                    // The source URL is passed through HttpOperation.resolve before the connection
                    // is opened.
                    URL httpUrl = new URL(com.teltario.service.cloudstorage.asuswebstorage.HttpOperation.resolve(srcPath));
                    conn = (HttpURLConnection) httpUrl.openConnection();

                    randomFile = null;

                    int responseCode;

                    long fileLength = 0;

                    // Connect and read timeouts of 60 s each.
                    conn.setConnectTimeout(60000);
                    conn.setReadTimeout(60000);
                    conn.setRequestMethod("GET");

                    // resume the download after the bytes already in the temp file
                    randomFile = new RandomAccessFile(constTmpFile, "rw");
                    fileLength = randomFile.length();
                    // Writes are appended after the existing bytes: a temp file of 4,096 bytes
                    // gives the header "bytes=4096-" and new data starts at offset 4,096.
                    randomFile.seek(fileLength);

                    // Space is checked only for the missing part, in units of 1,024 bytes: size
                    // 10,485,760 with 4,194,304 already present gives 6,291,456 >> 10 = 6,144,
                    // compared with getAvailSpace for the destination. Too little space ends with
                    // code 3.
                    if (((task.taskInfo.size - fileLength) >> 10) > getAvailSpace(task.context, task.taskInfo.dstPath)) {
                        Log.e("AsusWebStorage.java", "executeDownloadFile insufficient storage");
                        result = false;
                        errorCode = 3;
                        errorString = "insufficient storage";
                        return result;
                    }

                    ApiCookies cookies = new ApiCookies();
                    String cookiesString = "";
                    cookiesString = "sid="
                            + cookies.getSid()
                            + ";c="
                            + cookies.getC_ClientType()
                            + ";v="
                            + cookies.getV_ClientVersion()
                            + ";x-v="
                            + BaseApi.clientversion
                            + ";EEE_MANU_Maunfactory="
                            + cookies.getEEE_MANU_Maunfactory()
                            + ";EEE_PROD_ProductModal="
                            + cookies.getEEE_PROD_ProductModal()
                            + ";OS_VER="
                            + Build.VERSION.SDK + ";";

                    conn.setRequestProperty("extension-pragma", cookiesString);
                    conn.setRequestProperty("Cookie", cookiesString);

                    if (DBG) Log.d("AsusWebStorage.java", "bytes=" + fileLength + "-");
                    conn.setRequestProperty("Range", "bytes=" + fileLength + "-");
                    conn.setDoInput(true);

                    conn.connect();
                    responseCode = conn.getResponseCode();
                    if (DBG) Log.d("AsusWebStorage.java", "conn status=" + responseCode);
                    // An empty remote file with a 200 reply counts as done; the temp file stays
                    // empty and is moved into place.
                    if (task.taskInfo.size == 0 && responseCode == HttpURLConnection.HTTP_OK) {
                        result = true;
                        return result;
                    } else if (responseCode == HttpURLConnection.HTTP_PARTIAL) {
                        stream = conn.getInputStream();
                        result = true;

                        do {
                            if (fileLength == 0) {
                                fileLength = 0;
                            }
                            // 10 KiB blocks; every block is written at once and reported as
                            // progress.
                            byte[] buffer = new byte[10240];
                            int offset = 0;
                            while ((offset = stream.read(buffer, 0, buffer.length)) > 0) {
                                randomFile.write(buffer, 0, offset);
                                fileLength += offset;
                                publishProgress(fileLength, task.taskInfo.size);
                                // A cancelled AsyncTask ends after the current block; onCancelled
                                // then runs instead of onPostExecute.
                                if (isCancelled()) {
                                    return result;
                                }
                            }
                        } while (false);
                    } else {
                        errorCode = awsErrorConvert(responseCode);
                        errorString = "status :" + responseCode;
                    }
                } catch (IOException e) {

                    Log.e("AsusWebStorage.java", "IOException:" + e.toString());
                    errorCode = 206;
                    errorString = e.getMessage();

                } catch (Exception e) {

                    Log.e("AsusWebStorage.java", "Exception:" + e.toString());
                    errorCode = 999;
                    errorString = e.getMessage();

                } finally {

                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException e) {
                        }
                    }
                    if (randomFile != null) {
                        try {
                            randomFile.close();
                        } catch (IOException e) {
                        }
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                }

                return result;
            }

            @Override
            protected void onProgressUpdate(Long... values) {
                // The value is also copied to mCurTask so onUpdateNotificationBar sees it; reports
                // are throttled as in the upload chain (1% or 512 KiB).
                if (!task.isCancel() && !task.isPause()) {
                    curProcess = values[0];
                    task.taskInfo.progress = curProcess;
                    mCurTask.taskInfo.progress = curProcess;
                    if (((curProcess - lastProcess) > values[1] * 0.01)
                            || ((curProcess - lastProcess) > 524288L)) {
                        sendOnTaskProcess(task.taskInfo, values[1], curProcess);
                        lastProcess = curProcess;
                    }
                }
            }

            @Override
            protected void onPostExecute(final Boolean result) {
                Log.d("AsusWebStorage.java", "executeDownLoadFile result:" + result);
                if (DBG) Log.d("AsusWebStorage.java", "----- [executeDownLoadFile] onDownloadCompleted start ------");
                if (DBG) Log.d("AsusWebStorage.java", "  fileName = " + task.taskInfo.getFileName());
                if (DBG) Log.d("AsusWebStorage.java", "  status = " + task.taskInfo.getStatus());
                if (DBG) Log.d("AsusWebStorage.java", "----- [executeDownLoadFile] onDownloadCompleted end ------");
                task.downloadOperation = null;
                // A finished download sends 100% progress, makes sure the target folder exists and
                // moves the temp file to the destination.
                if (result && !task.isCancel() && !task.isPause()) {
                    task.taskInfo.setTryCounter(0);
                    sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
                    File newfile = new File(task.taskInfo.getDstPath());
                    String basePath = newfile.getParent();
                    File dirpath = new File(basePath);
                    if (!dirpath.exists()) {
                        dirpath.mkdirs();
                    }
                    executeMoveTask(task, constTmpFile, newfile);
                } else if (!task.isCancel() && !task.isPause()) {
                    do {
                        if (DBG) Log.d("devtest", "executeDownloadFile errorCode:" + errorCode);
                        // Same retry rule as the other chains; a failure that is not retried
                        // leaves the task failed.
                        if (isNetworkConnected(task.context) && awsErrorConvert(errorCode) == 999) {
                            // retry the current task a limited number of times
                            if (task.taskInfo.tryCounter < 6) {
                                if (DBG) Log.d("devtest", "executeDownloadFile tryCounter:" + task.taskInfo.tryCounter);
                                task.taskInfo.setTryCounter(task.taskInfo.tryCounter + 1);

                                if (mCurTask != null) {
                                    if (DBG) Log.d("devtest", "executeDownloadFile try again!");
                                    mCurTask.resume();
                                    executeTask(mCurTask, true);
                                    return;
                                }
                            }
                        }
                        task.taskInfo.setTryCounter(0);
                        task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorString);
                        task.setStatus(6, true);

                        // Only fatal codes delete the temp file; after other failures it is kept
                        // so a later attempt resumes through the Range header.
                        if (isFatalError(errorCode)) {
                            boolean isSuccess = new File(task.taskInfo.getTmpPath()).delete();
                            if (DBG) Log.d("AsusWebStorage.java", "isSuccess:" + isSuccess);
                            removeGroupAndStartNewOne(task.getGroup());
                        }
                    } while (false);
                }
            }

            @Override
            protected void onCancelled(final Boolean result) {
                super.onCancelled(result);
                Log.d("AsusWebStorage.java", "task.downloadOperation Cancelled...");
            }
        }.executeOnExecutor(mIOTaskExecutor);

    }
	
	/**
	 * Moves the downloaded temp file to its target, choosing a free name if the target exists,
	 * renaming first and copying if the rename fails. Success stores the file in the download
	 * cache, completes the task and starts the next one.
	 */
	private void executeMoveTask(
			final AsusWebStorageIOTask task,
			final File oriFile,
			File dstFile) {
		new AsyncTask<File, Void, Boolean>() {
			int errorCode;
			String errorString;
			File destFile;
			
			@Override
			protected Boolean doInBackground(File... params) {
				destFile = params[0];
				// getNextAvailableFileName is applied until a name is free; the request's file
				// entry with the same file id gets the new name so later replies show it.
				if (destFile.exists()) {
					destFile = new File(FileUtility.getNextAvailableFileName(destFile.getAbsolutePath()));
					while (destFile.exists()) {
						destFile = new File(FileUtility.getNextAvailableFileName(destFile.getAbsolutePath()));
					}
					Log.d("AsusWebStorage.java","executeMoveTask destFile.getName():"+destFile.getName());
					MsgObj.FileObj[] fileList = task.taskInfo.getCopyfile();
					if(fileList != null){
						for (MsgObj.FileObj file : fileList) {
							if (file.getFileId().equals(task.taskInfo.getFileId())) {
								if(DBG) Log.d("AsusWebStorage.java","executeMoveTask equals");
								file.setFileName(destFile.getName());
							}
						}
						task.taskInfo.setCopyfile(fileList);
					}
					
				}
				task.taskInfo.setDstPath(destFile.getAbsolutePath());
				// try to rename it.
				boolean renameSuccess = oriFile.renameTo(destFile);
				if(DBG) Log.d("AsusWebStorage.java","executeMoveTask renameSuccess:"+renameSuccess);
				if (renameSuccess) {
					return true;
				} 
				// The rename fails for example across storage volumes; the byte copy is the
				// fallback, and if it also fails the task fails with 206.
				if (copyFile(oriFile, destFile)) {
					return true;
				}
				errorCode = 206;
				errorString = "copy error!";
				return false;
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				if(DBG) {
				    Log.d("AsusWebStorage.java", "----- [executeMoveTask] onPostExecute start ------");
				    Log.d("AsusWebStorage.java", "  fileName = " + task.taskInfo.getFileName());
				    Log.d("AsusWebStorage.java", "  status = " + task.taskInfo.getStatus());
				    Log.d("AsusWebStorage.java", "  oriFilePath = " + oriFile.getAbsolutePath());
				    if (destFile != null) Log.d("AsusWebStorage.java", "  dstFilePath = " + destFile.getAbsolutePath());
				    Log.d("AsusWebStorage.java", "  task.isCancel():" + task.isCancel()+" task.isPause():"+task.isPause());
				    Log.d("AsusWebStorage.java", "----- [executeMoveTask] onPostExecute end ------");
				}
				if(task.isCancel() || task.isPause()) return;
				if(DBG) Log.d("AsusWebStorage.java", " result:"+result);
				if (result) {
					// The saved cache entry uses the final destination path with the last write
					// time from the entry info, so executeDownLoadTask can find it on the next
					// request for the same version.
					DownloadAndUploadCache.getCacheInstance().saveFileToCache(task.taskInfo.getDstPath(),
																  task.taskInfo.getTaskId(),
																  task.taskInfo.getFileId(),
																  task.taskInfo.getSize(),
																  task.taskInfo.getLastModifidTime(),
																  task.taskInfo.getStorageType(),
																  task.taskInfo.getFileName());
					task.taskInfo.setFileName(destFile.getName());
					task.setStatus(5, true);
					startNewTask(task);
				} else {
					task.taskInfo.setErrorCode(errorCode);
					task.taskInfo.setErrorMsg(errorString);
					task.setStatus(6, true);
				}
			}
		}.executeOnExecutor(mIOTaskExecutor, new File[] {dstFile});
	}
	
	/**
	 * Copies a cached file to the task's destination instead of downloading it, with the same
	 * free-name handling as executeMoveTask and its own progress reports.
	 */
	private void executeCopyTask(
			final AsusWebStorageIOTask task,
			final String oriFilePath) {
		task.copyOperation = new AsyncTask<Void, Long, Boolean>() {
			long curProcess = 0;
			long lastProcess = 0; 
			int errorCode;
			String errorString;

			@Override
			protected Boolean doInBackground(Void... params) {
				// Size and free space are compared in units of 1,024 bytes: a 20 MiB file needs
				// 20,480.
				long lSize = task.taskInfo.size >> 10;
				long freeSpace = getAvailSpace(task.context, task.taskInfo.dstPath);
				if (lSize > freeSpace) {
					Log.e("AsusWebStorage.java", "executeCopyTask insufficient storage");
					errorCode = 3;
					errorString = "insufficient storage";
					return false;
				}

				File srcFile = new File(oriFilePath);
				File dstFile = new File(task.taskInfo.getDstPath());
				if (dstFile.exists()) {
					dstFile = new File(FileUtility.getNextAvailableFileName(dstFile.getAbsolutePath()));
					while (dstFile.exists()) {
						dstFile = new File(FileUtility.getNextAvailableFileName(dstFile.getAbsolutePath()));
					}
					Log.d("AsusWebStorage.java","executeMoveTask dstFile.getName():"+dstFile.getName());
					MsgObj.FileObj[] fileList = task.taskInfo.getCopyfile();
					if(fileList != null){
						for (MsgObj.FileObj file : fileList) {
							if (file.getFileId().equals(task.taskInfo.getFileId())) {
								if(DBG) Log.d("AsusWebStorage.java","executeMoveTask equals");
								file.setFileName(dstFile.getName());
							}
						}
						task.taskInfo.setCopyfile(fileList);
					}
				}
				task.taskInfo.setDstPath(dstFile.getAbsolutePath());
				// The task's destination and file name are updated before copying, so progress and
				// completion messages use the name actually written.
				task.taskInfo.setFileName(dstFile.getName());
				BufferedInputStream srcStream = null;
				BufferedOutputStream dstStream = null;
				try {
					srcStream = new BufferedInputStream(new FileInputStream(srcFile));
					dstStream = new BufferedOutputStream(new FileOutputStream(dstFile));
					byte[] buffer = new byte[4096];
					long totalToCopy = srcFile.length();
					long curProgress = 0;
					int len = 0; 
					while (true) {
						len = srcStream.read(buffer);
						// The loop ends at end of file or when the AsyncTask is cancelled; flush
						// and close run in both cases.
						if (len == -1 || this.isCancelled()) {
							break;
						}
						dstStream.write(buffer, 0, len);
						curProgress += len;
						publishProgress(curProgress, totalToCopy);
					}
					dstStream.flush();
					return true;
				} catch (FileNotFoundException exception) {
					Log.e("AsusWebStorage.java",exception.toString());
					errorCode = 104;
					errorString = exception.getMessage();
				} catch (IOException exception) {
					Log.e("AsusWebStorage.java",exception.toString());
					errorCode = 206;
					errorString = exception.getMessage();
				} catch (Exception exception) {
					Log.e("AsusWebStorage.java",exception.toString());
					errorCode = 999;
					errorString = exception.getMessage();
				} finally {
					if (srcStream != null) {
						try {
						srcStream.close();
						} catch (Exception e) {}
					}
					if (dstStream != null) {
						try {
						dstStream.close();
						} catch (Exception e) {}
					}
				}
				return false;
			}

			@Override
			protected void onProgressUpdate(Long... values) {
				if(task.isCancel() || task.isPause()) return;
				curProcess = values[0];
				if(DBG) Log.d("AsusWebStorage.java", "executeCopyTask curProcess:"+curProcess+" values[1]:"+values[1]);
				task.taskInfo.progress = curProcess;
				if((curProcess - lastProcess > values[1] * 0.01) || (curProcess - lastProcess > 512 * 1024)) {
					sendOnTaskProcess(task.taskInfo, values[1], curProcess);
					lastProcess = curProcess;
				}
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				if(DBG) {
				    Log.d("AsusWebStorage.java", "----- [executeCopyTask] onPostExecute start ------");
				    Log.d("AsusWebStorage.java", "  fileName = " + task.taskInfo.getFileName());
				    Log.d("AsusWebStorage.java", "  status = " + task.taskInfo.getStatus());
				    Log.d("AsusWebStorage.java", "  cachePath = " + oriFilePath);
				    Log.d("AsusWebStorage.java", "  dstFilePath = " + task.taskInfo.getDstPath());
				    Log.d("AsusWebStorage.java", "----- [executeCopyTask] onPostExecute end ------");
				}
				task.copyOperation = null;
				if(task.isCancel() || task.isPause()) return;
				if (result) {
					sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
					task.setStatus(5, true);
					startNewTask(task);
				} else {
					task.taskInfo.setErrorCode(errorCode);
					task.taskInfo.setErrorMsg(errorString);
					task.setStatus(6, true);
				}
			}
		}.executeOnExecutor(mIOTaskExecutor);
	}
	
	
	/**
	 * Drops the group from the list that matches its net type and deletes its rows on the DB
	 * executor. mCurTask is left unchanged; callers that remove the running group use
	 * removeGroupAndStartNewOne or pick the next task themselves.
	 */
	private void removeGroup(final AsusWebStorageTaskInfoGroup group) {
		if(DBG) {
		    Log.d("AsusWebStorage.java", "----- [removeGroup] start ------");
		    Log.d("AsusWebStorage.java", "before mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size() + ", mOnlyWifiGroupsList.size() = " + mOnlyWifiGroupsList.size());
		    Log.d("AsusWebStorage.java", "  group.getId() = " + group.getUuid()+", group.getNetType():"+group.getNetType());
		}
		if(group.getNetType() == 1){
			mOnlyWifiGroupsList.remove(group);
		}else{
			mTaskInfoGroupsList.remove(group);
		}
		mAddTaskExecutor.execute(new Runnable() {
			@Override
			public void run() {
				removeGroupFomeDbByUUID(group.getUuid());
				removeTaskByGroupUUId(group.getUuid());
			}
		});
		if(DBG) {
		    Log.d("AsusWebStorage.java", "after mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size() + ", mOnlyWifiGroupsList.size() = " + mOnlyWifiGroupsList.size());
		    Log.d("AsusWebStorage.java", "----- [removeGroup] end ------");
		}
	}
	
	//remove group from list
	//remove group and group.getTaskInfoList from DB
	//update current task
	//remove current task
	//start new current task
	private void removeGroupAndStartNewOne(final AsusWebStorageTaskInfoGroup group) {
		if(DBG) {
		    Log.d("AsusWebStorage.java", "----- [removeGroupAndStartNewOne] start ------");
		    Log.d("AsusWebStorage.java", "  group.getId() = " + group.getUuid());
		    Log.d("AsusWebStorage.java", "  group.getNetType() = " + group.getNetType());
		    Log.d("AsusWebStorage.java", "----- [removeGroupAndStartNewOne] end ------");
		}
		if(group.getNetType() == 1){
			mOnlyWifiGroupsList.remove(group);
		}else{
			mTaskInfoGroupsList.remove(group);
		}
		mAddTaskExecutor.execute(new Runnable() {
			@Override
			public void run() {
				removeGroupFomeDbByUUID(group.getUuid());
				removeTaskByGroupUUId(group.getUuid());
			}
		});
		if(DBG) Log.d("AsusWebStorage.java","group.currentTask().isError():"+group.currentTask().isError());
		// The running task is cancelled only when it belongs to this group and has failed, so a
		// group removed after normal completion is not cancelled again.
		if(mCurTask != null && 
		   mCurTask.getGroup().getUuid().equals(group.getUuid()) && 
		   group.currentTask().isError()){
			if(DBG) Log.d("AsusWebStorage.java","removeGroupAndStartNewOne cancel mCurtask");
			mCurTask.cancel();
		}
		if(DBG) Log.d("AsusWebStorage.java","mTaskInfoGroupsList.size()="+mTaskInfoGroupsList.size()+", mOnlyWifiGroupsList.size()="+mOnlyWifiGroupsList.size());
		if(group.getNetType() == 1){
			if(mOnlyWifiGroupsList.size() > 0){
				AsusWebStorageTaskInfoGroup newTestGroup = mOnlyWifiGroupsList.get(0);
				mCurTask = new AsusWebStorageIOTask(newTestGroup.getContext(), (AsusWebStorageTaskInfo) newTestGroup.currentTask());
				if(DBG) Log.d("AsusWebStorage.java","mOnlyWifiGroupsList task file name = " + mCurTask.taskInfo.getFileName());
				if(DBG) Log.d("AsusWebStorage.java","  task status = " + mCurTask.taskInfo.getStatus());
				if (!mCurTask.isPause()) executeTask(mCurTask, true);
			}else{
				if(mTaskInfoGroupsList.size() > 0){
					AsusWebStorageTaskInfoGroup newTestGroup = mTaskInfoGroupsList.get(0);
					mCurTask = new AsusWebStorageIOTask(newTestGroup.getContext(), (AsusWebStorageTaskInfo) newTestGroup.currentTask());
					if(DBG) Log.d("AsusWebStorage.java","  task file name = " + mCurTask.taskInfo.getFileName());
					if(DBG) Log.d("AsusWebStorage.java","  task status = " + mCurTask.taskInfo.getStatus());
					if (!mCurTask.isPause()) executeTask(mCurTask, true);
				}else{
					mCurTask = null;
				}
			}
		} else {
			if(mTaskInfoGroupsList.size() > 0){
				AsusWebStorageTaskInfoGroup newTestGroup = mTaskInfoGroupsList.get(0);
				mCurTask = new AsusWebStorageIOTask(newTestGroup.getContext(), (AsusWebStorageTaskInfo) newTestGroup.currentTask());
				if(DBG) Log.d("AsusWebStorage.java","  task file name = " + mCurTask.taskInfo.getFileName());
				if(DBG) Log.d("AsusWebStorage.java","  task status = " + mCurTask.taskInfo.getStatus());
				if (!mCurTask.isPause()) executeTask(mCurTask, true);
			}else{
				if(mOnlyWifiGroupsList.size() > 0){
					AsusWebStorageTaskInfoGroup newTestGroup = mOnlyWifiGroupsList.get(0);
					mCurTask = new AsusWebStorageIOTask(newTestGroup.getContext(), (AsusWebStorageTaskInfo) newTestGroup.currentTask());
					if(DBG) Log.d("AsusWebStorage.java","mOnlyWifiGroupsList task file name = " + mCurTask.taskInfo.getFileName());
					if(DBG) Log.d("AsusWebStorage.java","  task status = " + mCurTask.taskInfo.getStatus());
					if (!mCurTask.isPause()) executeTask(mCurTask, true);
				}else{
					mCurTask = null;
				}
			}
		}
		if(DBG) Log.d("AsusWebStorage.java", "----- [removeGroupAndStartNewOne] end ------");
	}

    @Override
    void onNetworkConnection() {
        runInMainThread(new Runnable() {

            public void run() {
                if (mCurTask != null && !mCurTask.isCancel() && !mCurTask.isPause()
                        && !mCurTask.isRunning()) {
                    Log.d("AsusWebStorage.java","run onNetworkConnection");
                    // wait 10 seconds before resuming the task, without blocking the main thread
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        public void run() {
                            // The task is checked again after the wait because it may have been
                            // canceled, paused or started meanwhile.
                            if (mCurTask != null && !mCurTask.isCancel() && !mCurTask.isPause()
                                    && !mCurTask.isRunning()) {
                                executeTask(mCurTask, false);
                            } else {
                                Log.e("AsusWebStorage.java", "onNetworkConnection sleep fail");
                            }
                        }
                    }, 10 * 1000);
                }
            }
        });

    }

    @Override
    void cancelAllTaskByLoginAccount(Context mContext) {
        try {
            TokenUtils mTokenUtils = TokenUtils.getInstance(mContext);
            String accountNames[] = mTokenUtils.getAccountNamesByType("com.teltario.account.asusservice");

            boolean mIsContainsAccount = false;

            int groupSize = mTaskInfoGroupsList.size();
            int groupOnlyWifiSize = mOnlyWifiGroupsList.size();

            if (accountNames == null || accountNames.length == 0) {
                if (groupSize > 0 || groupOnlyWifiSize > 0) {
                    /* cancel current task */
                    if (mCurTask != null) {
                        mCurTask.cancel();
                        if (mCurTask.taskInfo.getTaskType() == 0) {
                            File file = new File(mCurTask.taskInfo.getTmpPath());
                            boolean isSuccess = file.delete();
                            if (DBG) {
                                Log.d("AsusWebStorage.java", "isSuccess:" + isSuccess);
                            }
                        }
                    }
                    if (groupSize > 0) {
                        for (int i = groupSize - 1; i >= 0; i--) {
                            AsusWebStorageTaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                            sendOnTaskStateChanged(curGroup.currentTask(), 2);
                            removeGroup(curGroup);
                        }
                    }

                    if (groupOnlyWifiSize > 0) {
                        for (int i = groupOnlyWifiSize - 1; i >= 0; i--) {
                            AsusWebStorageTaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);
                            sendOnTaskStateChanged(curGroup.currentTask(), 2);
                            removeGroup(curGroup);
                        }
                    }
                }
                return;
            }

            // Records whether the current task was already cancelled before this call, so that a
            // new task is chosen only when this call cancelled it.
            boolean isCurTaskCancel = mCurTask != null && mCurTask.isCancel();
            if (groupSize > 0) {
                for (int i = groupSize - 1; i >= 0; i--) {
                    AsusWebStorageTaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                    String strAccountName = curGroup.getAccountName();
                    mIsContainsAccount = isContainsAccountName(accountNames, strAccountName);
                    if (mIsContainsAccount) {
                        if (DBG) {
                            Log.d("AsusWebStorage.java", "cancelAllTaskByLoginAccount contains accountName:"
                                    + strAccountName);
                        }
                        continue;
                    }
                    if (DBG) {
                        Log.d("AsusWebStorage.java", "cancelAllTaskByLoginAccount not contains, begin to remove "
                                + strAccountName);
                    }
                    if (mCurTask != null && mCurTask.getGroup().getAccountName().equals(strAccountName)) {
                        if (DBG) {
                            Log.d("AsusWebStorage.java", "cancelAllTaskByLoginAccount remove mCurTask");
                        }
                        mCurTask.cancel();
                        if (mCurTask.taskInfo.getTaskType() == 0) {
                            File file = new File(mCurTask.taskInfo.getTmpPath());
                            boolean isSuccess = file.delete();
                            if (DBG) {
                                Log.d("AsusWebStorage.java", "isSuccess:" + isSuccess);
                            }
                        }
                    }
                    sendOnTaskStateChanged(curGroup.currentTask(), 2);
                    removeGroup(curGroup);

                }
            }

            if (groupOnlyWifiSize > 0) {
                for (int i = groupOnlyWifiSize - 1; i >= 0; i--) {
                    AsusWebStorageTaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);
                    String strAccountName = curGroup.getAccountName();
                    mIsContainsAccount = isContainsAccountName(accountNames, strAccountName);
                    if (mIsContainsAccount) {
                        if (DBG) {
                            Log.d("AsusWebStorage.java", "cancelAllTaskByLoginAccount contains accountName:"
                                    + strAccountName);
                        }
                        continue;
                    }
                    if (DBG) {
                        Log.d("AsusWebStorage.java", "cancelAllTaskByLoginAccount not contains, begin to remove "
                                + strAccountName);
                    }
                    if (mCurTask != null && mCurTask.getGroup().getAccountName().equals(strAccountName)) {
                        if (DBG) {
                            Log.d("AsusWebStorage.java", "cancelAllTaskByLoginAccount remove mCurTask");
                        }
                        mCurTask.cancel();
                        if (mCurTask.taskInfo.getTaskType() == 0) {
                            File file = new File(mCurTask.taskInfo.getTmpPath());
                            boolean isSuccess = file.delete();
                            if (DBG) {
                                Log.d("AsusWebStorage.java", "isSuccess:" + isSuccess);
                            }
                        }
                    }
                    sendOnTaskStateChanged(curGroup.currentTask(), 2);
                    removeGroup(curGroup);

                }
            }
            if (!isCurTaskCancel && mCurTask != null && mCurTask.isCancel()) {
                // The regular list's head is preferred; a paused head becomes mCurTask but is not
                // started.
                AsusWebStorageTaskInfoGroup next = mTaskInfoGroupsList.size() > 0 ? mTaskInfoGroupsList.get(0)
                        : (mOnlyWifiGroupsList.size() > 0 ? mOnlyWifiGroupsList.get(0) : null);
                if (next == null) {
                    mCurTask = null;
                } else {
                    mCurTask = new AsusWebStorageIOTask(next.getContext(), (AsusWebStorageTaskInfo) next.currentTask());
                    if (!mCurTask.isPause()) {
                        executeTask(mCurTask, false);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("AsusWebStorage.java", "cancelAllTaskByLoginAccount Exception:" + e.toString());
        }
    }

    /**
     * Exact, case-sensitive match of the key against each name.
     */
    private boolean isContainsAccountName(String[] names, String key) {
        for (int i = 0; i < names.length; i++) {
            if (key.equals(names[i])) {
                return true;
            }
        }
        return false;
    }

    @Override
    void onSdcardRemoved(Context context, ArrayList<String> removedSdcardList) {
        String destPath;
        if (DBG) {
            Log.d("AsusWebStorage.java","----- [onSdcardRemoved] start ------");
            Log.d("AsusWebStorage.java","mRemovedSdcardList.size:" + removedSdcardList.size());
            if (mCurTask != null) {
                Log.d("AsusWebStorage.java","  mCurTask uuid = " + mCurTask.getGroup().getUuid());
                Log.d("AsusWebStorage.java","  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d("AsusWebStorage.java","  mCurTask status = " + mCurTask.taskInfo.getStatus());
            } else {
                Log.d("AsusWebStorage.java","  mCurTask = null");
            }
        }
        boolean isStartNewTask = false;
        if (mTaskInfoGroupsList.size() > 0) {
            for (int i = mTaskInfoGroupsList.size() - 1; i >= 0; i--) {
                AsusWebStorageTaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                if (curGroup.currentTask().getTaskType() == 0) {
                    destPath = curGroup.currentTask().dstPath;
                } else {
                    destPath = curGroup.currentTask().srcPath;
                }
                /* check this task group belongs to removed sdcard or not */
                if (isRemoveGroup(removedSdcardList, destPath)) {
                    if (DBG) {
                        Log.d("AsusWebStorage.java", "onSdcardRemoved contains, begin to remove curGroup.getUuid():"
                                + curGroup.getUuid());
                    }
                    if (mCurTask != null && mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
                        if (DBG) {
                            Log.d("AsusWebStorage.java", "onSdcardRemoved remove mCurTask");
                        }
                        mCurTask.cancel();
                        if (mCurTask.taskInfo.getTaskType() == 0) {
                            File file = new File(mCurTask.taskInfo.getTmpPath());
                            boolean isSuccess = file.delete();
                            if (DBG) {
                                Log.d("AsusWebStorage.java", "isSuccess:" + isSuccess);
                            }
                        }
                        isStartNewTask = true;
                    }
                    sendOnTaskStateChanged(curGroup.currentTask(), 2);
                    removeGroup(curGroup);
                } else {
                    if (DBG) { Log.d("AsusWebStorage.java", "onSdcardRemoved not contains destPath:" + destPath); }
                }
            }
        }

        if (mOnlyWifiGroupsList.size() > 0) {
            for (int i = mOnlyWifiGroupsList.size() - 1; i >= 0; i--) {
                AsusWebStorageTaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);
                if (curGroup.currentTask().getTaskType() == 0) {
                    destPath = curGroup.currentTask().dstPath;
                } else {
                    destPath = curGroup.currentTask().srcPath;
                }
                /* check this task group belongs to removed sdcard or not */
                if (isRemoveGroup(removedSdcardList, destPath)) {
                    if (DBG) {
                        Log.d("AsusWebStorage.java", "onSdcardRemoved contains, begin to remove curGroup.getUuid():"
                                + curGroup.getUuid());
                    }
                    if (mCurTask != null && mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
                        if (DBG) {
                            Log.d("AsusWebStorage.java", "onSdcardRemoved remove mCurTask");
                        }
                        mCurTask.cancel();
                        if (mCurTask.taskInfo.getTaskType() == 0) {
                            File file = new File(mCurTask.taskInfo.getTmpPath());
                            boolean isSuccess = file.delete();
                            if (DBG) {
                                Log.d("AsusWebStorage.java", "isSuccess:" + isSuccess);
                            }
                        }
                        isStartNewTask = true;
                    }
                    sendOnTaskStateChanged(curGroup.currentTask(), 2);
                    removeGroup(curGroup);
                } else {
                    if (DBG) { Log.d("AsusWebStorage.java", "onSdcardRemoved not contains destPath:" + destPath); }
                }
            }
        }

        if (DBG) {
            Log.d("AsusWebStorage.java","  mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size()
                             + "  mOnlyWifiGroupsList.size() = " + mOnlyWifiGroupsList.size() + " isStartNewTask:" + isStartNewTask);
        }

        // A new task starts only if the running one belonged to a removed group; the regular
        // list's head is preferred, and mCurTask is cleared when both lists are empty.
        if (mTaskInfoGroupsList.size() > 0) {
            if (isStartNewTask) {
                AsusWebStorageTaskInfoGroup curGroup = mTaskInfoGroupsList.get(0);
                mCurTask = new AsusWebStorageIOTask(curGroup.getContext(), (AsusWebStorageTaskInfo)curGroup.currentTask());
                if (DBG) {
                    Log.d("AsusWebStorage.java","  task file name = " + mCurTask.taskInfo.getFileName());
                }
                if (DBG) { Log.d("AsusWebStorage.java", "  task status = " + mCurTask.taskInfo.getStatus()); }

                if(!mCurTask.isPause()) {
                    executeTask(mCurTask, false);
                }
            } else {
                if (DBG) { Log.d("AsusWebStorage.java", "don't need to start new task!"); }
            }
        } else if (mOnlyWifiGroupsList.size() > 0) {
            if (isStartNewTask) {
                AsusWebStorageTaskInfoGroup curGroup = mOnlyWifiGroupsList.get(0);
                mCurTask = new AsusWebStorageIOTask(curGroup.getContext(), (AsusWebStorageTaskInfo)curGroup.currentTask());
                if (DBG) {
                    Log.d("AsusWebStorage.java","  task file name = " + mCurTask.taskInfo.getFileName());
                }
                if (DBG) { Log.d("AsusWebStorage.java", "  task status = " + mCurTask.taskInfo.getStatus()); }

                if(!mCurTask.isPause()) {
                    executeTask(mCurTask, false);
                }
            } else {
                if (DBG) { Log.d("AsusWebStorage.java", "don't need to start new task!"); }
            }
        } else {
            mCurTask = null;
        }

        if (DBG) { Log.d("AsusWebStorage.java","----- [onSdcardRemoved] end ------"); }
    }

    @Override
    void cancel(String taskId) {
        if (DBG) {
            Log.d("AsusWebStorage.java","----- [cancel] start ------");
            Log.d("AsusWebStorage.java","  taskId = " + taskId);
            if (mCurTask != null) {
                Log.d("AsusWebStorage.java","  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
                Log.d("AsusWebStorage.java","  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d("AsusWebStorage.java","  mCurTask status = " + mCurTask.taskInfo.getStatus());
            } else {
                Log.d("AsusWebStorage.java","  mCurTask = null");
            }
        }

        boolean bFound = false;
        if (mTaskInfoGroupsList.size() > 0 && taskId != null && taskId.length() > 0){
            for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                TaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                for (int j = 0; j < curGroup.getCount(); j++){
                    if (DBG) {
                        Log.d("AsusWebStorage.java","taskId="+taskId+
                                " curGroup.getCount():"+curGroup.getCount()+
                                " curGroup.getUuid:"+curGroup.getUuid());
                    }
                    if (DBG) {
                        Log.d("AsusWebStorage.java","taskid:"+curGroup.getChildAt(j).getTaskId()+
                                          " name:"+curGroup.getChildAt(j).getFileName());
                    }
                    if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                        if (DBG) { Log.d("AsusWebStorage.java", "cancel notify cancel action"); }
                        bFound = true;
                        sendOnTaskStateChanged(curGroup.getChildAt(j), 2);
                        break;
                    }
                }

                if (!bFound) {
                    if (DBG) { Log.d("AsusWebStorage.java","  bFound == false"); }
                    continue;
                } else {
                    if (DBG) { Log.d("AsusWebStorage.java","  bFound == true mCurTask.getGroup().getUuid():" + mCurTask.getGroup().getUuid()); }
                    if (mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
                        if (DBG) { Log.d("AsusWebStorage.java", "cancel removeGroupAndStartNewOne"); }
                        if (mCurTask != null) {
                            mCurTask.cancel();
                            if (mCurTask.taskInfo.getTaskType() == 0) {
                                File file = new File(mCurTask.taskInfo.getTmpPath());
                                boolean isSuccess = file.delete();
                                if (DBG) { Log.d("AsusWebStorage.java", "isSuccess:" + isSuccess); }
                            }
                        }
                        removeGroupAndStartNewOne((AsusWebStorageTaskInfoGroup) curGroup);
                    } else {
                        if (DBG) { Log.d("AsusWebStorage.java", "cancel removeGroup"); }
                        removeGroup((AsusWebStorageTaskInfoGroup) curGroup);
                    }
                    break;
                }
            }
            if (DBG) { Log.d("AsusWebStorage.java","----- [cancel] end ------"); }
        }
        if (!bFound) {
            if (mOnlyWifiGroupsList.size() > 0 && taskId != null && taskId.length() > 0){
                for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
                    TaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);
                    for (int j = 0; j < curGroup.getCount(); j++){
                        if (DBG) {
                            Log.d("AsusWebStorage.java","mOnlyWifiGroupsList taskId="+taskId+
                                    " curGroup.getCount():"+curGroup.getCount()+
                                    " curGroup.getUuid:"+curGroup.getUuid());
                        }
                        if (DBG) {
                            Log.d("AsusWebStorage.java","taskid:"+curGroup.getChildAt(j).getTaskId()+
                                              " name:"+curGroup.getChildAt(j).getFileName());
                        }
                        if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                            if (DBG) { Log.d("AsusWebStorage.java", "cancel notify cancel action"); }
                            bFound = true;
                            sendOnTaskStateChanged(curGroup.getChildAt(j), 2);
                            break;
                        }
                    }

                    if (!bFound) {
                        if (DBG) { Log.d("AsusWebStorage.java","  bFound == false"); }
                        continue;
                    } else {
                        if (DBG) { Log.d("AsusWebStorage.java","  bFound == true mCurTask.getGroup().getUuid():" + mCurTask.getGroup().getUuid()); }
                        if (mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
                            if (DBG) { Log.d("AsusWebStorage.java", "cancel removeGroupAndStartNewOne"); }
                            if (mCurTask != null) {
                                mCurTask.cancel();
                                if (mCurTask.taskInfo.getTaskType() == 0) {
                                    File file = new File(mCurTask.taskInfo.getTmpPath());
                                    boolean isSuccess = file.delete();
                                    if (DBG) { Log.d("AsusWebStorage.java", "isSuccess:" + isSuccess); }
                                }
                            }
                            removeGroupAndStartNewOne((AsusWebStorageTaskInfoGroup) curGroup);
                        } else {
                            if (DBG) { Log.d("AsusWebStorage.java", "cancel removeGroup"); }
                            removeGroup((AsusWebStorageTaskInfoGroup) curGroup);
                        }
                        break;
                    }
                }
                if (DBG) { Log.d("AsusWebStorage.java","----- [cancel] end ------"); }
            }
        }
    }

    @Override
    void pause(String id){
        if (DBG){
            Log.d("AsusWebStorage.java", "----- [pause] start ------");
            Log.d("AsusWebStorage.java", "  taskId = "+id);
            if(mCurTask != null){
                Log.d("AsusWebStorage.java", "  mCurTask taskId = "+mCurTask.taskInfo.getTaskId());
                Log.d("AsusWebStorage.java", "  mCurTask fileName = "+mCurTask.taskInfo.getFileName());
                Log.d("AsusWebStorage.java", "  mCurTask status = "+mCurTask.taskInfo.getStatus());
                Log.d("AsusWebStorage.java", "  mCurTask fileCheckSum = "+mCurTask.taskInfo.getFileCheckSum());
                Log.d("AsusWebStorage.java", "  mCurTask translation = "+mCurTask.taskInfo.getTranslationId());
            }else{
                Log.d("AsusWebStorage.java", "  mCurTask = null");
            }

        }
        if (mCurTask != null && mCurTask.taskInfo.getTaskId().equals(id) && !mCurTask.isPause()){ // Active task that is not paused yet
            if (DBG){
                Log.d("AsusWebStorage.java", " @@ found @@ ");
            }

            mCurTask.pause();
            AsusWebStorageTaskInfo oldInfo = (AsusWebStorageTaskInfo)mCurTask.taskInfo.clone();
            oldInfo.setProgress(mCurTask.taskInfo.progress);
            oldInfo.cached = false;
            mCurTask.taskInfo.getGroup().replaceTask(mCurTask.taskInfo.getGroup().getProgressIndex(), oldInfo);
            mCurTask = new AsusWebStorageIOTask(mCurTask.context, oldInfo);
        }else {
            boolean bFound = false;
            // For a task that is not running, the group that holds the id is found and that
            // group's current task is marked paused without a notification, even if the id belongs
            // to a later child.
            if (mTaskInfoGroupsList.size() > 0 && id != null && id.length() > 0){
                for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                    TaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                    for (int j = 0; j < curGroup.getCount(); j++){     // Lookup the corresponding group and then pause the task
                        if(DBG) Log.d("AsusWebStorage.java","taskId="+id +" curGroup.getCount():"+curGroup.getCount()+" curGroup.getUuid:"+curGroup.getUuid());
                        if(DBG) Log.d("AsusWebStorage.java","taskid:"+curGroup.getChildAt(j).getTaskId()+" name:"+curGroup.getChildAt(j).getFileName());
                        if(curGroup.getChildAt(j).getTaskId().equals(id)){
                            bFound = true;
                            break;
                        }
                    }

                    if (bFound){
                        if(DBG) Log.d("AsusWebStorage.java"," bFound == true" + " mCurTask.getGroup().getUuid():"+mCurTask.getGroup().getUuid());
                        AsusWebStorageIOTask task = new AsusWebStorageIOTask(curGroup.getContext(), (AsusWebStorageTaskInfo)curGroup.currentTask());
                        task.setStatus(3, false);
                        break;
                    }
                    else {
                        if(DBG) Log.d("AsusWebStorage.java","  bFound == false  @@ not found @@ ");
                    }
                }
            }

            if (!bFound  && mOnlyWifiGroupsList.size() > 0 && id != null && id.length() > 0){
                for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
                    TaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);
                    for (int j = 0; j < curGroup.getCount(); j++){     // Lookup the corresponding group and then pause the task
                        if(DBG) Log.d("AsusWebStorage.java","mOnlyWifiGroupsList taskId="+id +" curGroup.getCount():"+curGroup.getCount()+" curGroup.getUuid:"+curGroup.getUuid());
                        if(DBG) Log.d("AsusWebStorage.java","taskid:"+curGroup.getChildAt(j).getTaskId()+" name:"+curGroup.getChildAt(j).getFileName());
                        if(curGroup.getChildAt(j).getTaskId().equals(id)){
                            bFound = true;
                            break;
                        }
                    }

                    if (bFound){
                        if(DBG) Log.d("AsusWebStorage.java"," bFound == true" + " mCurTask.getGroup().getUuid():"+mCurTask.getGroup().getUuid());
                        AsusWebStorageIOTask task = new AsusWebStorageIOTask(curGroup.getContext(), (AsusWebStorageTaskInfo)curGroup.currentTask());
                        task.setStatus(3, false);
                        break;
                    }
                    else {
                        if(DBG) Log.d("AsusWebStorage.java","  bFound == false  @@ not found @@ ");
                    }
                }
            }
        }
    }

    @Override
    void resume(String id){
        if (DBG){
            Log.d("AsusWebStorage.java", "----- [resume] start ------");
            Log.d("AsusWebStorage.java", "  taskId = "+id);
            if(mCurTask != null){
                Log.d("AsusWebStorage.java", "  mCurTask taskId = "+mCurTask.taskInfo.getTaskId());
                Log.d("AsusWebStorage.java", "  mCurTask fileName = "+mCurTask.taskInfo.getFileName());
                Log.d("AsusWebStorage.java", "  mCurTask status = "+mCurTask.taskInfo.getStatus());
                Log.d("AsusWebStorage.java", "  mCurTask fileCheckSum = "+mCurTask.taskInfo.getFileCheckSum());
                Log.d("AsusWebStorage.java", "  mCurTask translationId = "+mCurTask.taskInfo.getTranslationId());

            }else{
                Log.d("AsusWebStorage.java", "  mCurTask = null");
            }

        }
        if (mCurTask != null && mCurTask.taskInfo.getTaskId().equals(id) && !mCurTask.isCancel() && !mCurTask.isRunning()){ // Check if this task is the active task
            mCurTask.resume();
            executeTask(mCurTask, true);
        }else{ // Lookup the corresponding group and then resume the task
            boolean bFound = false;
            if (mTaskInfoGroupsList.size() > 0 && id != null && id.length() > 0) {
                for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                    TaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                    for (int j = 0; j < curGroup.getCount(); j++) { // Lookup the corresponding group and then resume the task
                        if (DBG)
                            Log.d("AsusWebStorage.java", "taskId=" + id + " curGroup.getCount():" + curGroup.getCount() + " curGroup.getUuid:" + curGroup.getUuid());
                        if (DBG)
                            Log.d("AsusWebStorage.java", "taskid:" + curGroup.getChildAt(j).getTaskId() + " name:" + curGroup.getChildAt(j).getFileName());
                        if (curGroup.getChildAt(j).getTaskId().equals(id)) {
                            bFound = true;
                            break;
                        }
                    }
                    if (bFound) {
                        if (DBG)
                            Log.d("AsusWebStorage.java", " bFound == true" + " mCurTask.getGroup().getUuid():" + mCurTask.getGroup().getUuid());
                        AsusWebStorageIOTask task = new AsusWebStorageIOTask(curGroup.getContext(), (AsusWebStorageTaskInfo) curGroup.currentTask());
                        task.setStatus(4, false);
                        break;
                    } else {
                        if (DBG) Log.d("AsusWebStorage.java", "  bFound == false  @@ not found @@ ");
                    }
                }
            }

            if (!bFound  && mOnlyWifiGroupsList.size() > 0 && id != null && id.length() > 0){
                for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
                    TaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);
                    for (int j = 0; j < curGroup.getCount(); j++){     // Lookup the corresponding group and then resume the task
                        if(DBG) Log.d("AsusWebStorage.java","mOnlyWifiGroupsList taskId="+id +" curGroup.getCount():"+curGroup.getCount()+" curGroup.getUuid:"+curGroup.getUuid());
                        if(DBG) Log.d("AsusWebStorage.java","taskid:"+curGroup.getChildAt(j).getTaskId()+" name:"+curGroup.getChildAt(j).getFileName());
                        if(curGroup.getChildAt(j).getTaskId().equals(id)){
                            bFound = true;
                            break;
                        }
                    }

                    if (bFound){
                        if(DBG) Log.d("AsusWebStorage.java"," bFound == true" + " mCurTask.getGroup().getUuid():"+mCurTask.getGroup().getUuid());
                        AsusWebStorageIOTask task = new AsusWebStorageIOTask(curGroup.getContext(), (AsusWebStorageTaskInfo)curGroup.currentTask());
                        task.setStatus(4, false);
                        break;
                    }
                    else {
                        if(DBG) Log.d("AsusWebStorage.java","  bFound == false  @@ not found @@ ");
                    }
                }
            }
        }
        if(DBG) {
            Log.d("AsusWebStorage.java", "----- [resume] end ------");
        }
    }

    /**
     * Status and progress are taken from taskInfo; the status argument appears only in the failure
     * log.
     */
    private void updateTaskStatus(AsusWebStorageIOTask task, int status){
        if (mDBProvider != null){
            String whereArgs[] = {task.taskInfo.getTaskId()};
            ContentValues values = new ContentValues();
            values.put("task_state", task.taskInfo.status);
            values.put("task_progress", task.taskInfo.progress);
            int lines = mDBProvider.update("asuswebstorage_task_table", values, "(task_id = ?)", whereArgs);
            if (lines == 0){
                Log.e("AsusWebStorage.java", "updateTaskStatus failed, filename = " + task.taskInfo.fileName + " newstatus = " + status);
            }
        }
    }

    /**
     * Persists the checksum and transaction id on the DB executor so an upload interrupted by a
     * restart can continue the same server transaction.
     */
    private void updateTaskInfo(final AsusWebStorageIOTask task){
        mAddTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (mDBProvider != null){
                    String whereArgs[] = {task.taskInfo.getTaskId()};
                    ContentValues values = new ContentValues();
                    values.put("file_check_sum", task.taskInfo.fileCheckSum);
                    values.put("translation_id", task.taskInfo.translationId);

                    int lines = mDBProvider.update("asuswebstorage_task_table", values, "(task_id = ?)", whereArgs);
                    if (lines == 0){
                        Log.e("AsusWebStorage.java", "updateTaskStatus failed, filename = " + task.taskInfo.fileName + " fileCheckSum = " + task.taskInfo.fileCheckSum + " translationId = " + task.taskInfo.translationId);
                    }
                }
            }
        });
    }
    // Write a group task to DB
    private void writeGroupToDB(AsusWebStorageTaskInfoGroup group){
        if(DBG) Log.d("AsusWebStorage.java", "---- writeGroupToDB() start ----");
        if (mDBProvider != null){
            boolean bExistGroup = false;
            String whereArgs[] = {group.getUuid()};
            Cursor cursor = mDBProvider.query("asuswebstorage_task_group_table", null, "(group_uuid = ?)", whereArgs, null, null, null);
            if (cursor != null){
                if (cursor.moveToNext()){
                    bExistGroup = true;
                }
            }
            if (cursor != null){
                cursor.close();
            }
            ContentValues values = new ContentValues();
            values.put("group_uuid", group.getUuid());
            values.put("group_token", group.getToken());
            values.put("group_file_size", group.getTotalFileSize(false));
            values.put("group_app_name", group.getAppName());
            values.put("group_app_type", group.getAppType());
            values.put("group_net_type", group.getNetType());
            values.put("group_account_name", group.getAccountName());

            if(DBG) Log.d("AsusWebStorage.java", "  group.getId()    =" + group.getUuid());
            if(DBG) Log.d("AsusWebStorage.java", "  group.getTotalFileSize(false) =" + group.getTotalFileSize(false));
            if(DBG) Log.d("AsusWebStorage.java", "  group.getAppName() =" + group.getAppName());
            if(DBG) Log.d("AsusWebStorage.java", "  group.getAppType() =" + group.getAppType());
            if(DBG) Log.d("AsusWebStorage.java", "  group.getNetType() =" + group.getNetType());

            if (!bExistGroup){
                if (mDBProvider.insert("asuswebstorage_task_group_table", values) < 0){
                    Log.e("AsusWebStorage.java", "writeGroupToDB, insert db fail");
                    return;
                }
            }else{
                int lines = mDBProvider.update("asuswebstorage_task_group_table", values, "(group_uuid = ?)", whereArgs);
                if (lines == 0){
                    Log.e("AsusWebStorage.java", "writeGroupToDB, update db fail");
                    return;
                }
            }
        }
        if(DBG) Log.d("AsusWebStorage.java", "---- writeGroupToDB() end ----");
    }

    /**
     * Inserts one row per child through one writable database handle and stops at the first failed
     * insert; existing rows are not checked, so each group must be written once.
     */
    private void writeTaskToDB(AsusWebStorageTaskInfoGroup group){
        if (mDBProvider != null){
            SQLiteDatabase db = mDBProvider.getWritableDatabase();
            // Cannot get writeable DB
            if (db == null){
                return;
            }
            for (int i = 0; i < group.getCount(); i++){
                AsusWebStorageTaskInfo task = (AsusWebStorageTaskInfo)group.getChildAt(i);
                ContentValues values = new ContentValues();
                values.put("task_id", task.taskId);
                values.put("task_state", task.status);
                values.put("task_type", task.taskType);
                values.put("task_directory", task.isDirectory ? 1 : 0);
                values.put("task_file_scr_path", task.srcPath);
                values.put("task_file_tmp_path", task.tmpPath);
                values.put("task_file_parent_path", task.parentPath);
                values.put("task_file_dst_path", task.dstPath);
                values.put("task_file_size", task.size);
                values.put("task_file_name", task.fileName);
                values.put("task_file_id", task.fileId);
                values.put("task_group_uuid", task.getGroup().getUuid());
                values.put("task_msg_id", task.msgId);
                values.put("task_progress", task.progress);
                values.put("task_attribute", task.attribute);
                values.put("file_check_sum", task.fileCheckSum);
                values.put("translation_id", task.translationId);
                if (mDBProvider.insert(db, "asuswebstorage_task_table", values) < 0){
                    Log.e("AsusWebStorage.java", "writeTaskToDB(), insert db fail");
                    return;
                }
            }
        }
    }

    // Delete a group row from the DB group table by its _id
    private void removeGroupFomeDbByID(int id){
        if(DBG) Log.d("AsusWebStorage.java", "removeGroupFomeDbByID for " + id);
        if (mDBProvider != null){
            String whereArgs[] = {id+""};
            int lines = mDBProvider.delete("asuswebstorage_task_group_table", "(_id = ?)", whereArgs);
            if (DBG) Log.d("AsusWebStorage.java", "removeGroupFomeDbByID lines = " + lines);
        }
    }

    private void removeGroupFomeDbByUUID(String uuid){
        if(DBG) Log.d("AsusWebStorage.java", "removeGroupFomeDbByUUID for " + uuid);
        if (mDBProvider != null){
            String whereArgs[] = {uuid};

            int lines = mDBProvider.delete("asuswebstorage_task_group_table", "(group_uuid = ?)", whereArgs);
            if (DBG) Log.d("AsusWebStorage.java", "removeGroupFomeDbByUUID lines = " + lines);
        }
    }

    private void removeTaskByGroupUUId(String uuid){
        if(DBG) Log.d("AsusWebStorage.java", "removeTaskByGroupId for " + uuid);
        if (mDBProvider != null){
            String whereArgs[] = {uuid};
            int lines = mDBProvider.delete("asuswebstorage_task_table", "(task_group_uuid = ?)", whereArgs);
            if (DBG) Log.d("AsusWebStorage.java", "removeTaskByGroupId lines = " + lines);
        }
    }
    /**
     * Groups without a uuid or token, or whose tasks cannot be loaded, are collected and deleted
     * after the cursor is closed, together with their task rows when the uuid is known.
     */
    private ArrayList<AsusWebStorageTaskInfoGroup> readTaskGroupFromDB(Context context){
        ArrayList<AsusWebStorageTaskInfoGroup> groupList = new ArrayList<AsusWebStorageTaskInfoGroup>();
        if (mDBProvider != null){
            Cursor cursor = mDBProvider.query("asuswebstorage_task_group_table", ConstantValue.COLS_ASUSWEBSTORAGE_TASK_GROUP, null, null, null, null, null);
            ArrayList<Integer> invalidGroups = new ArrayList<Integer>();
            ArrayList<String> invalidUuid = new ArrayList<String>();

            if (cursor != null){
                while (cursor.moveToNext()){
                    int id = cursor.getInt(0);
                    String uuid = cursor.getString(1);
                    String token = cursor.getString(2);
                    long totalFileSize = cursor.getLong(3);
                    String appName = cursor.getString(4);
                    int appType = cursor.getInt(5);
                    int netType = cursor.getInt(6);
                    String accountName = cursor.getString(7);

                    if(uuid == null || uuid.length() == 0 || token == null || token.length() == 0){
                        Log.e("AsusWebStorage.java", "readTaskGroupFromDB(), invalid group");
                        invalidGroups.add(id);
                        invalidUuid.add(uuid);
                        continue;
                    }
                    AsusWebStorageTaskInfoGroup newGroup = new AsusWebStorageTaskInfoGroup(context, uuid, token);
                    newGroup.setTotalFileSize(totalFileSize);
                    newGroup.setAppName(appName);
                    newGroup.setAppType(appType);
                    newGroup.setNetType(netType);
                    newGroup.setAccountName(accountName);

                    readTaskFromDB(newGroup);
                    if (newGroup.getCount() <= 0){
                        Log.e("AsusWebStorage.java", "readTaskGroupFromDB(), newGroup.getCount() <= 0");
                        invalidGroups.add(id);
                        invalidUuid.add(uuid);
                    }else{
                        groupList.add(newGroup);
                    }
                }
            }

            if (cursor != null){
                cursor.close();
            }
            if(DBG) Log.d("AsusWebStorage.java", "readTaskGroupFromDB(), invalidGroups.size() = " + invalidGroups.size());
            if (invalidGroups.size() > 0){
                int groupID;
                String groupUUID;
                for (int i = 0; i < invalidGroups.size(); i++){
                    groupID = invalidGroups.get(i);
                    groupUUID = invalidUuid.get(i);
                    if(DBG) Log.d("AsusWebStorage.java", "invalidGroup " + i + " id=" + groupID + " uuid=" + groupUUID);
                    removeGroupFomeDbByID(groupID);
                    if (groupUUID != null && groupUUID.length() > 0) {
                        removeTaskByGroupUUId(groupUUID);
                    }
                }
            }
        }
        return groupList;
    }

	/**
	 * Builds task objects from the rows in column order (index 12 is not read). A cancelled row
	 * (status 2) empties the group, which the caller then deletes. Completed rows set the progress
	 * index: rows with statuses 5, 5, 1 resume at index 2, and the sizes of completed files, not
	 * folders, add up to the progress size.
	 */
	private void readTaskFromDB(AsusWebStorageTaskInfoGroup group) {
		if (mDBProvider != null && group != null && group.getUuid() != null
				&& group.getUuid().length() > 0) {
			String selection = "(task_group_uuid = ?)";
			String[] selectionArgs = new String[] { group.getUuid() };
			Cursor cursor = mDBProvider.query("asuswebstorage_task_table",
					ConstantValue.COLS_ASUSWEBSTORAGE_TASK, selection,
					selectionArgs, null, null, null);
			if (cursor != null) {
				long progressSize = 0;
				int progressIndex = 0;
				while (cursor.moveToNext()) {
					int taskType = cursor.getInt(3);
					AsusWebStorageTaskInfo taskInfo = new AsusWebStorageTaskInfo(
							taskType, group);
					taskInfo.taskId = cursor.getString(1);
					taskInfo.status = cursor.getInt(2);
					taskInfo.isDirectory = cursor.getInt(4) == 0 ? false : true;
					taskInfo.srcPath = cursor.getString(5);
					taskInfo.tmpPath = cursor.getString(6);
					taskInfo.parentPath = cursor.getString(7);
					taskInfo.dstPath = cursor.getString(8);
					taskInfo.size = cursor.getLong(9);
					taskInfo.fileName = cursor.getString(10);
					taskInfo.fileId = cursor.getString(11);
					taskInfo.msgId = cursor.getString(13);
					taskInfo.progress = cursor.getLong(14);
					taskInfo.attribute = cursor.getString(15);
					taskInfo.fileCheckSum = cursor.getString(16);
					taskInfo.translationId = cursor.getString(17);

					if (DBG) {
						Log.d("AsusWebStorage.java",
								"----- [readTaskFromDB]  start ------");
						Log.d("AsusWebStorage.java",
								"  fileName = " + taskInfo.getFileName());
						Log.d("AsusWebStorage.java", "  status = " + taskInfo.getStatus());
						Log.d("AsusWebStorage.java",
								"  fileCheckSum = " + taskInfo.getFileCheckSum());
						Log.d("AsusWebStorage.java",
								"  translationId = " + taskInfo.getTranslationId());
						Log.d("AsusWebStorage.java",
								"----- [readTaskFromDB]  end ------");
					}

					// status 2: canceled, status 5: finished
					if (taskInfo.status == 2) {
						if (DBG)
							Log.w("AsusWebStorage.java", "group is canceled");
						group.removeAll();
						cursor.close();
						return;
					} else if (taskInfo.status == 5) {
						progressIndex++;
						if (!taskInfo.isDirectory()) {
							progressSize += taskInfo.getSize();
						}
					}
					
					group.addTask(taskInfo);
				}

				if (group.getCount() > 0) {
					group.setProgressIndex(progressIndex);
					group.setProgressSize(progressSize);
				}
				
				if (DBG)
					Log.d("AsusWebStorage.java" , "readTaskFromDB(), progressIndex="
						+ group.getProgressIndex() + " ProgressSize="
						+ group.getProgressSize());
			}
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Despite the parameter names, the first argument is the relay host and the second the path
	 * and query; the full URL is resolved through HttpOperation.resolve. The connection uses POST
	 * with 8 KiB chunks and is connected here, ready for the caller to write the body.
	 */
	public HttpsURLConnection ResumeUploadConnection(
			String uploadUrl,String uploadCookies)throws Exception{
		StringBuilder debugLog = new StringBuilder();
		HttpsURLConnection result = null;
		String sUrl = com.teltario.service.cloudstorage.asuswebstorage.HttpOperation.resolve("https://" + uploadUrl + uploadCookies);
		URL url = new URL(sUrl);
		SSLContext sslcontext;
		try{
			// The context is initialised with null key and trust managers and a new SecureRandom,
			// so the platform defaults are used for both.
			sslcontext = SSLContext.getInstance("SSL");
			sslcontext.init(null, null, new SecureRandom());
		}catch (Exception e){
			debugLog.delete(0, debugLog.length());
			Log.e("AsusWebStorage.java",debugLog.append("Initial SSL error:").append(e.getMessage()).toString(),e);
			throw e;
		}
		result = (HttpsURLConnection) url.openConnection();
		result.setSSLSocketFactory(sslcontext.getSocketFactory());
		result.setConnectTimeout(60000);
		result.setReadTimeout(60000);
		result.setRequestMethod("POST");
		result.setChunkedStreamingMode(8192);

		String Authorization = null;
		try{
			// Each connection gets a new signed header with its own nonce and timestamp.
			Authorization = composeAuthorizationHeader();
		}catch (Exception e){
			debugLog.delete(0, debugLog.length());
			Log.e("AsusWebStorage.java",debugLog.append("Composing developer authorization string error:").append(e.getMessage()).toString(),e);
			throw e;
		}
		result.addRequestProperty("Authorization", Authorization);

		StringBuilder cookies = new StringBuilder();
		// Cookies are built from the static ApiCookies values, with the platform's SDK level as
		// OS_VER.
		cookies.append("sid=").append(ApiCookies.sid).append(";");
		cookies.append("c=").append(ApiCookies.c_ClientType).append(";");
		cookies.append("v=").append(ApiCookies.v_ClientVersion).append(";");
		cookies.append("EEE_MANU=").append(ApiCookies.EEE_MANU_Maunfactory).append(";");
		cookies.append("EEE_PROD=").append(ApiCookies.EEE_PROD_ProductModal).append(";");
		cookies.append("OS_VER=").append(android.os.Build.VERSION.SDK_INT).append(";");
		result.addRequestProperty("cookie", cookies.toString());
		result.setDoOutput(true);
		result.setDoInput(true);

		try{
			result.connect();
		}catch (IOException e){
			Log.e("AsusWebStorage.java","Get Connection IOException:" + e.getMessage(),e);
			throw e;
		}catch (Exception e){
			Log.e("AsusWebStorage.java","Get Connection Exception:" + e.getMessage(),e);
			throw e;
		}
		return result;
	}
	
	/**
	 * Signs "nonce=<n>&signature_method=HMAC-SHA1&timestamp=<ms>", URL-encoded as a whole, with
	 * HMAC-SHA1 under the client key; the Base64 of the MAC is URL-encoded again and placed in the
	 * header with the same nonce and timestamp.
	 */
	public String composeAuthorizationHeader() throws Exception {
		String result = null;
		// The nonce is a random UUID without hyphens, 32 hex characters.
		String nonce = UUID.randomUUID().toString().replaceAll("-", "");
		String timestamp = String.valueOf(Calendar.getInstance()
				.getTimeInMillis());
		StringBuilder sb = new StringBuilder();
		sb.append("nonce=").append(nonce).append("&");
		sb.append("signature_method=HMAC-SHA1&");
		sb.append("timestamp=").append(timestamp);
		String baseString = sb.toString();
		baseString = URLEncoder.encode(baseString, "UTF-8");
		// Removing the hyphen gives "HMACSHA1", the JCA algorithm name used for both the key spec
		// and the Mac.
		String HMAC_SHA1 = "HMAC-SHA1".replaceAll("-", "");
		String clientSecretKey = "YOUR_CLIENT_SECRET_KEY";
		SecretKeySpec signingKey = new SecretKeySpec(
				clientSecretKey.getBytes("UTF-8"), HMAC_SHA1);
		Mac mac = Mac.getInstance(HMAC_SHA1);
		mac.init(signingKey);
		byte[] rawHmac = mac.doFinal(baseString.getBytes("UTF-8"));
		String base64Str = new String(Base64.encodeToByte(rawHmac), "UTF-8");

		String signature = URLEncoder.encode(base64Str, "UTF-8");
		sb.delete(0, sb.length());
		sb.append("signature_method=").append("\"").append("HMAC-SHA1")
				.append("\",");
		sb.append("timestamp=").append("\"").append(timestamp).append("\",");
		sb.append("nonce=").append("\"").append(nonce).append("\",");
		sb.append("signature=").append("\"").append(signature).append("\"");
		result = sb.toString();
		return result;
	}

	// maps a server error code to a task error code
	public int awsErrorConvert(int errcode){
		// Examples: 214 gives 6009, 404 gives 5, 403 gives 4, 3 gives 5, and any unlisted value
		// gives 999. The retry checks apply this function to codes that were already converted, so
		// 206 and 999 both count as 999 and are retried, while 3 becomes 5 and is not.
		Log.d("AsusWebStorage.java", "in awsErrorConvert,errcode=" + errcode);
		switch(errcode){
			case 0:
				return 0;
			case 1:
			case 3:
			case 12:
			case 404:
			case 417:
				return 5;
			case 2:
				return 2;
			case 5:
				return 209;
			case 30:
			case 210:
			case 211:
			case 212:
			case 213:
			case 214:
			case 215:
				return 6009;
			case 216:
			case 218:
			case 223:
				return 103;
			case 219:
				return 104;
			case 221:
				return 6013;
			case 224:
			case 242:
				return 3;
			case 225:
			case 227:
			case 233:
			case 234:
			case 235:
			case 236:
			case 243:
			case 249:
			case 251:
			case 252:
			case 259:
			case 260:
			case 416:
				return 6007;
			case 226:
			case 245:
				return 6010;
			case 229:
				return 6012;
			case 250:
				return 6006;
			case 200:
				return 6011;
			case 403:
				return 4;
			case 220:
			case 222:
			case 228:
			case 230:
			case 261:
			case 304:
			case 500:
			case 999:
				return 999;
			default:
				return 999;
		}
	}
	
	/**
	 * Pairs one task info with handles to the AsyncTasks of its current step, so cancel and pause
	 * can stop whichever step is in flight; each start builds a new wrapper.
	 */
	class AsusWebStorageIOTask {
		Context context;
		AsusWebStorageTaskInfo taskInfo;
		AsyncTask<Void, Long, Boolean> uploadOperation;
		AsyncTask<Void, Long, Boolean> downloadOperation;
		AsyncTask<Void, Long, Boolean> getModifiedTimeOperation;
		AsyncTask<Void, Long, Boolean> executeDownloadOperation;
		AsyncTask<Void, Long, Boolean> copyOperation;

		AsusWebStorageIOTask(Context context, AsusWebStorageTaskInfo taskInfo) {
			this.context = context;
			this.taskInfo = taskInfo;
		}

		public AsusWebStorageTaskInfoGroup getGroup() {
			return ((AsusWebStorageTaskInfoGroup) taskInfo.getGroup());
		}

		public String getGroupToken() {
			return getGroup().getToken();
		}

		/**
		 * Once cancelled, a task never changes status again. A real change is written to the
		 * database on the executor and optionally reported; repeating the same status is reported
		 * only for pause.
		 */
		void setStatus(final int status, boolean isNotifyStateChange) {
			if (DBG){
				Log.d("AsusWebStorage.java","----- [AsusWebStorageIOTask] setStatus start ------");
				Log.d("AsusWebStorage.java","  fileName    = " + taskInfo.getFileName());
				Log.d("AsusWebStorage.java","  last status = " + taskInfo.getStatus());
				Log.d("AsusWebStorage.java","  new  status = " + status);
				Log.d("AsusWebStorage.java","----- [AsusWebStorageIOTask] setStatus end ------");
			}

			if (isCancel()) {
				return;
			}

			if (taskInfo.getStatus() != status) {
				taskInfo.setStatus(status);

				mAddTaskExecutor.execute(new Runnable() {
					@Override
					public void run() {
						updateTaskStatus(AsusWebStorageIOTask.this, status);
					}
				});

				if (isNotifyStateChange) {
					sendOnTaskStateChanged(taskInfo, status);
				}
			} else {
				if (taskInfo.getStatus() == 3
						&& isNotifyStateChange) {
					// still notify Pause state to client
					sendOnTaskStateChanged(taskInfo, status);
				}
			}
		}

		boolean isCancel() {
			if (taskInfo.getStatus() == 2) {
				return true;
			}
			return false;
		}

		boolean isPause() {
			if (taskInfo.getStatus() == 3) {
				return true;
			}
			return false;
		}

		boolean isRunning() {
			return taskInfo.isRunning();
		}

		boolean isDownLoadTask() {
			return taskInfo.isDownLoadType();
		}

		boolean isUpLoadTask() {
			return taskInfo.isUpLoadingType();
		}

		/**
		 * Pending AsyncTasks are cancelled only while the task is running; the status becomes 2 in
		 * every case, which blocks any later setStatus.
		 */
		void cancel() {
			if (DBG){
				Log.d("AsusWebStorage.java","----- [AsusWebStorageIOTask] cancel start ------");
				Log.d("AsusWebStorage.java","  fileName = " + taskInfo.getFileName());
				Log.d("AsusWebStorage.java","  status = " +taskInfo.getStatus());
				Log.d("AsusWebStorage.java","  isRunning() = " +isRunning());
				Log.d("AsusWebStorage.java","  isDownLoadTask() = " +isDownLoadTask() +" downloadOperation = " +downloadOperation);
				Log.d("AsusWebStorage.java","  isUpLoadTask()   = " +isUpLoadTask()+ " uploadOperation   = " +uploadOperation);
				Log.d("AsusWebStorage.java","----- [AsusWebStorageIOTask] cancel end ------");
			}

			if (isRunning()) {
				if (isDownLoadTask()) {
					if (getModifiedTimeOperation != null) {
						getModifiedTimeOperation.cancel(true);
						getModifiedTimeOperation = null;
					}
					if (downloadOperation != null) {
						downloadOperation.cancel(true);
						downloadOperation = null;
					}
					if (copyOperation != null) {
						copyOperation.cancel(true);
						copyOperation = null;
					}
					if (executeDownloadOperation != null) {
						executeDownloadOperation.cancel(true);
						executeDownloadOperation = null;
					}
				} else if (isUpLoadTask()) {
					if (uploadOperation != null) {
						uploadOperation.cancel(true);
						uploadOperation = null;
					}
				}
			}
			setStatus(2, true);
		}

		/**
		 * Status 0 also counts as pausable here; in other states pause does nothing.
		 */
		void pause() {
			if (DBG){
				Log.d("AsusWebStorage.java","----- [AsusWebStorageIOTask] pause start ------");
				Log.d("AsusWebStorage.java","  fileName = " + taskInfo.getFileName());
				Log.d("AsusWebStorage.java","  status = " +taskInfo.getStatus());
				Log.d("AsusWebStorage.java","  isRunning() = " +isRunning());
				Log.d("AsusWebStorage.java","  isDownLoadTask() = " +isDownLoadTask() +" downloadOperation = " +downloadOperation);
				Log.d("AsusWebStorage.java","  isUpLoadTask()   = " +isUpLoadTask()+ " uploadOperation   = " +uploadOperation);
				Log.d("AsusWebStorage.java","----- [AsusWebStorageIOTask] pause end ------");
			}

			if (isRunning() || taskInfo.getStatus() == 0) {

				if (isDownLoadTask()) {
					if (getModifiedTimeOperation != null) {
						getModifiedTimeOperation.cancel(true);
						getModifiedTimeOperation = null;
					}
					if (downloadOperation != null) {
						downloadOperation.cancel(true);
						downloadOperation = null;
					}
					if (copyOperation != null) {
						copyOperation.cancel(true);
						copyOperation = null;
					}
					if (executeDownloadOperation != null) {
						executeDownloadOperation.cancel(true);
						executeDownloadOperation = null;
					}
				} else if (isUpLoadTask()) {
					if (uploadOperation != null) {
						uploadOperation.cancel(true);
						uploadOperation = null;
					}
				}

				setStatus(3, true);
			}
		}

		/**
		 * Only sets status 4; the caller must start the work with executeTask.
		 */
		void resume() {
			if (DBG){
				Log.d("AsusWebStorage.java","----- [AsusWebStorageIOTask] resume start ------");
				Log.d("AsusWebStorage.java","  fileName = " + taskInfo.getFileName());
				Log.d("AsusWebStorage.java","  status = " +taskInfo.getStatus());
				Log.d("AsusWebStorage.java","  fileCHeckSum = " +taskInfo.getFileCheckSum());
				Log.d("AsusWebStorage.java","  translationId = " +taskInfo.getTranslationId());
				Log.d("AsusWebStorage.java","  isRunning() = " +isRunning());
				Log.d("AsusWebStorage.java","  isDownLoadTask() = " +isDownLoadTask() +" downloadOperation = " +downloadOperation);
				Log.d("AsusWebStorage.java","  isUpLoadTask()   = " +isUpLoadTask()+ " uploadOperation   = " +uploadOperation);
				Log.d("AsusWebStorage.java","----- [AsusWebStorageIOTask] resume end ------");
			}

			if (isCancel()) {
				return;
			}
			setStatus(4, true);
		}

	}

	/**
	 * Adds the upload-related state: the local parent path, whether the file came from the cache,
	 * the attribute XML, the checksum and the server transaction id.
	 */
	final class AsusWebStorageTaskInfo extends TaskInfo implements Cloneable {
		private String parentPath = null;
		/**
		 * Set when a file was served from the local cache; pause clears it on the copy so that a
		 * resumed task decides again.
		 */
		private boolean cached = false;

		private String attribute = null;
		private String fileCheckSum = null;
		private String translationId=null;

		public AsusWebStorageTaskInfo(int taskType, TaskInfoGroup group) {
			super(taskType, AsusWebStorage.this.getCloudType(), group);
		}

		public String getTranslationId(){
			return translationId;
		}

		public String getFileCheckSum(){
			return fileCheckSum;
		}

		public void setAttribute(String attribute){
			this.attribute = attribute;
		}

		public String getParentPath() {
			return parentPath;
		}

		public void setParentPath(String parentPath) {
			this.parentPath = parentPath;
		}

		@Override
		protected Object clone() {
			AsusWebStorageTaskInfo info = new AsusWebStorageTaskInfo(
					getTaskType(), getGroup());
			info.taskId = this.taskId;
			info.fileName = this.fileName;
			info.srcPath = this.srcPath;
			info.tmpPath = this.tmpPath;
			info.dstPath = this.dstPath;
			info.progress = this.progress;
			info.size = this.size;
			info.isDirectory = this.isDirectory;
			info.lastModifidTime = this.lastModifidTime;
			info.status = this.status;
			info.errorMsg = this.errorMsg;
			info.parentPath = this.parentPath;
			info.fileId = this.fileId;
			info.cached = this.cached;
			info.msgObj = this.msgObj;
			info.replyto = this.replyto;
			info.copyDir = this.copyDir;
			info.copyfile = this.copyfile;
			info.msgId = this.msgId;
			info.attribute = this.attribute;
			info.fileCheckSum = this.fileCheckSum;
			info.translationId = this.translationId;
			return info;
		}
	}


	public int getCloudType() {
		return 5;
	}
	
	/**
	 * These codes remove the group after a failure: 2, 3, 4, 5, 6007 and 6010. Any other code
	 * leaves the group with its failed current task.
	 */
	private boolean isFatalError(int errorCode){
		return (errorCode == 2
		|| errorCode == 3
		|| errorCode == 6010
		|| errorCode == 4
		|| errorCode == 5
		|| errorCode == 6007);
	}
}
