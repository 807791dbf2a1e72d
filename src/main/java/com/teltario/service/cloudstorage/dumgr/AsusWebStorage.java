package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import com.teltario.service.cloudstorage.common.MsgObj;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.obmevia.aws.api.ApiConfig;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cloud backend that queues transfers in two lists of task groups, regular and Wi-Fi-only, and
 * runs one current IO task at a time.
 */
public class AsusWebStorage extends CloudBase {
	private static final boolean DBG = MgrLog.DBG;
	private DBProvider mDBProvider;
	private AsusWebStorageIOTask mCurTask;
	private long offset = 0L;
	private InputStream fi = null;
	private volatile ArrayList<String> canceList=new ArrayList<String>();

	public AsusWebStorage() {
		super(false, false);
	}

	@Override
	void cancelTaskByMsgId(String msgId) {
		Log.d("AsusWebStorage.java", "addCancelList msgId:" + msgId);
		canceList.add(msgId);
	}
	/**
	 * Task group that also carries a token; its cloud type always comes from the enclosing
	 * AsusWebStorage instance.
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

	@Override
	void onQueryUnfinishTask(Context context, Message msg) {
		Bundle b = msg.getData();
		b.setClassLoader(MsgObj.class.getClassLoader());
		// Without a MsgObj there is nothing to answer, so no reply is sent at all.
		MsgObj mo = b.getParcelable("bundle_key_msgobj");
		if(mo == null){
			Log.e("AsusWebStorage.java", "onQueryUnfinishTask msgObj == null");
 			return;
		}
		// When both lists are empty, the MsgObj is still sent back, but without any unfinished
		// tasks set.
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
				// Wi-Fi-only entries follow the regular ones. For example, with 2 regular and 3
				// Wi-Fi-only groups, they fill slots 2 to 4.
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

	@Override
	void onUpdateNotificationBar(Context context) {
		// With no current task there is nothing to show, so no notification update is sent.
		if (mCurTask != null) {
			if (DBG) Log.d("AsusWebStorage.java", "onUpdateNotificationBar");
			sendOnResponseUpdateNotificationBar(mCurTask.taskInfo, mCurTask.taskInfo.progress);
		}
	}
	private ArrayList<AsusWebStorageTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<AsusWebStorageTaskInfoGroup>();
	private ArrayList<AsusWebStorageTaskInfoGroup> mOnlyWifiGroupsList = new ArrayList<AsusWebStorageTaskInfoGroup>();
	/**
	 * One thread each, so DB loads submitted by initDb run one after another and never overlap.
	 */
	private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();
	private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();

	@Override
	void initDb(final Context context, Handler handler) {
		// On later calls the DB is already loaded; a current task with status 3 only has that
		// status written again.
		if (mDBProvider != null) {
			if (mCurTask != null) {
				if (mCurTask.taskInfo.status == 3) {
					mCurTask.setStatus(3, true);
				}
			}
		}else{
			mDBProvider = new DBProvider(context);
			new AsyncTask<Void, Void, ArrayList<AsusWebStorageTaskInfoGroup>>() {
				@Override
				protected ArrayList<AsusWebStorageTaskInfoGroup> doInBackground(Void... params) {
					// The DB read runs off the main thread; onPostExecute then touches the lists
					// on the main thread.
					ArrayList<AsusWebStorageTaskInfoGroup> tasks = readTaskGroupFromDB(context);
					return tasks;
				}

				@Override
				protected void onPostExecute(ArrayList<AsusWebStorageTaskInfoGroup> groups) {
					if (groups != null && groups.size() > 0) {
						boolean bShouldRun = false;
						boolean bShouldRun_onlyWifi = false;
						Log.d("AsusWebStorage.java", "initDb before mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size() + ", mOnlyWifiGroupsList.size():" + mOnlyWifiGroupsList.size());
						// Emptiness must be checked before merging. A non-empty list means a task
						// was already queued, so no second one is started.
						if (mTaskInfoGroupsList.size() == 0) {
							bShouldRun = true;
						}
						if (mOnlyWifiGroupsList.size() == 0) {
							bShouldRun_onlyWifi = true;
						}
						addToGroupList(groups);
						/* Clean up tasks that do not belong to the logged-in account */
						cancelAllTaskByLoginAccount(context);
						Log.d("AsusWebStorage.java", "initDb after mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size() + " bShouldRun:" + bShouldRun);
						Log.d("AsusWebStorage.java", "initDb after mOnlyWifiGroupsList.size():" + mOnlyWifiGroupsList.size() + " bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);

						// At most one task starts here. Regular groups take priority over
						// Wi-Fi-only groups.
						if (bShouldRun && mTaskInfoGroupsList.size() > 0) {
							AsusWebStorageTaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(0);
							mCurTask = new AsusWebStorageIOTask(context, (AsusWebStorageTaskInfo)curTaskInfoGroup.currentTask());
							Log.d("AsusWebStorage.java", "fileName:" + mCurTask.taskInfo.fileName + " mCurTask.taskInfo.status:" + mCurTask.taskInfo.status + " mCurTask.isPause():" + mCurTask.isPause());
							// A task that reports isPause() is not executed; status 3 is written
							// for it instead.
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

	private void addToGroupList(ArrayList<AsusWebStorageTaskInfoGroup> groups) {
		// Groups keep their DB order within each list, so index 0 becomes the first task started.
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
	 * Returns null when config is null, the token is missing or equals "error", or parsing fails.
	 * Callers must handle a null result.
	 */
	private ApiConfig createApiConfig(String config) {
		ApiConfig ac = new ApiConfig();
		if (null != config) {
			try {
				JSONObject jObj = new JSONObject(config);
				// The casts throw if a value is not a String; the generic catch below then turns
				// that into a null result.
				String webRelay = jObj.has("webRelay") ? (String) jObj.get("webRelay") : "w03.cloudhost.example";
				String infoRelay = jObj.has("infoRelay") ? (String) jObj.get("infoRelay") : "ir03.cloudhost.example";
				String token = jObj.has("token") ? (String) jObj.get("token") : null;
				String awsSearchServer = jObj.has("awssearchserver") ? (String) jObj.get("awssearchserver") : null;
				// The default gateway replaces the first character of webRelay with "sg". For
				// example, webRelay "w03" gives "sg03". A webRelay too short for substring(1)
				// throws, which is caught and gives null.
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

}
