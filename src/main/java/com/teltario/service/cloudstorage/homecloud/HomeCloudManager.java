/*
 * Keeps one process-wide home-cloud session and turns download, upload, modified-time and
 * download-info requests into tasks queued on that session's task manager. Callers call
 * initAppContext first and then init with a user id and app token. Before a session exists, each
 * request method reports error 6004 to its listener and returns null. A successful request returns
 * a HomeCloudOperation that wraps the queued task so the caller can remove it. The session and its
 * task manager are swapped under the instance lock, and init rebuilds them when the user id
 * changes.
 */
package com.teltario.service.cloudstorage.homecloud;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.teltario.service.cloudstorage.asuswebstorage.net.obmevia.aws.entity.FsInfo;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.homecloud.usertask.Download;
import com.teltario.service.cloudstorage.homecloud.usertask.GetDownloadInfo;
import com.teltario.service.cloudstorage.homecloud.usertask.GetFileLastModifiedTime;
import com.teltario.service.cloudstorage.homecloud.usertask.SendLogHelper;
import com.teltario.service.cloudstorage.homecloud.usertask.Upload;
import com.teltario.service.cloudstorage.homecloud.usertask.UserTasks;

import java.io.File;
import java.util.ArrayList;

public class HomeCloudManager {
	/**
	 * Created lazily by getInstance under the class lock; never reset to null once set.
	 */
	private static HomeCloudManager manager = null;
	/**
	 * Only switches the debug log lines on or off.
	 */
	private boolean DBG = true;

	private AppToken mAppToken = null;
	private UserContext mUserContext = null;
	private ITaskMananger mUserTaskManager = null;

	/**
	 * Static and written by initAppContext from the installed gallery package's versionName; stays
	 * null if that package is not found.
	 */
	public static String mVersionName;
	private Context mContext = null;

	private HomeCloudManager() {}
	
	/**
	 * Synchronized on the class, so threads that race on the first call still get a single shared
	 * instance.
	 */
	public static synchronized HomeCloudManager getInstance() {
		if(manager==null) {
			manager = new HomeCloudManager();
		}
		return manager;
	}

	public UserContext getUserContext() {
		synchronized (this) {
			return mUserContext;
		}
	}

	/**
	 * Does nothing while the feature is disabled; passing null clears the session, which makes
	 * isInited return false.
	 */
	public void setUserContext(UserContext ctx) {
		if(!HcConstants.isEnable()) {
			return;
		}
		synchronized (this) {
			mUserContext = ctx;
		}
	}

	/**
	 * Must run before init, because init returns false while mContext is null. Unlike init, this
	 * method is not synchronized.
	 */
	public void initAppContext(Context context) {
		if(!HcConstants.isEnable()) {
			return;
		}
		mContext = context;
		mVersionName = getVersionName();
		SendLogHelper.getSendLogHelperInstance().init(context);
	}

	private String getVersionName() {
		String version = null;
		try {
			// The package name is fixed here; if the package is missing, the exception is printed
			// and null is returned.
			PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo("com.teltario.gallery", 0);
			version = packageInfo.versionName;
			Log.d("HomeCloudService", "getVersion: " + version);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}
	/**
	 * is connection init.
	 * @return
	 */
	public boolean isInited(){
		// Both conditions must hold: the feature is enabled and init has stored a session.
		return HcConstants.isEnable() && getUserContext() != null;
	}
	/**
	 * Init connection which has been seted current appcontext and apptoken.
	 * @param userId
	 * @param appToken
	 * @param callback
	 */
	public boolean init(String userId, String appToken, Handler callback) {
		if(!HcConstants.isEnable()) {
			Log.e("HomeCloudService", "init(), HcConstants.isEnable() is false");
			return false;
		}
		synchronized (this) {
			if(mContext == null) {
				Log.e("HomeCloudService", "init(), mContext is null");
				return false;
			}
			// Missing or empty credentials return false without sending anything to the callback.
			if(userId == null || userId.length() == 0 || appToken == null || appToken.length() == 0){
				return false;
			}
			// mAppToken is overwritten even when the parsed token then proves invalid.
			mAppToken = AppToken.parse(appToken);
			if(mAppToken == null || !mAppToken.isValid()){
				// An unparsable or invalid token is reported to the callback as a message with
				// what set to 123, and no session is created or changed.
				callback.sendMessage(Message.obtain(null, 123, null));
				return false;
			}
			String password = mAppToken.getPassWord();
			// Three cases follow: with no session a new one is built; with a session for another
			// user, the old session and the tunnel are shut down and rebuilt; with the same user,
			// only the token is refreshed.
			if(mUserContext == null) {
				mUserContext = new UserContext(mContext, userId, password, mAppToken);
				mUserContext.setToken(appToken);
				mUserContext.setmRemoteStorageServiceMessenger(callback);
				mUserTaskManager = mUserContext.getTaskMananger();
				TunnelConnectionManager.INSTANTCE.setAppToken(mAppToken);
			} else {
				if(!mUserContext.getUserId().equals(userId)) {
					if(DBG) {
						Log.d("HomeCloudService", "a new user...");
					}
					// The old session and the tunnel are exited before the new UserContext is
					// created, so the previous user's work does not keep running alongside the new
					// one.
					getUserContext().exit();
					TunnelConnectionManager.INSTANTCE.exit();
					setUserContext(null);

					mUserContext = new UserContext(mContext, userId, password, mAppToken);
					mUserContext.setToken(appToken);
					mUserContext.setmRemoteStorageServiceMessenger(callback);
					mUserTaskManager = mUserContext.getTaskMananger();
					TunnelConnectionManager.INSTANTCE.setAppToken(mAppToken);
				} else {
					// For the same user, the tunnel always gets the new token, but the session's
					// token is replaced only when it differs by equals.
					TunnelConnectionManager.INSTANTCE.setAppToken(mAppToken);
					if(!mUserContext.getAppToken().equals(mAppToken)) {
						mUserContext.setAppToken(mAppToken);
					}
				}
			}
			return true;
		}
	}

	public HomeCloudOperation download(final Context context, 
            final String userId, 
            final File localFileToSaveFileContent, 
            final long localLastModifiedTime, 
            final String remoteFilePath, 
            final long offset, 
            final HomeCloudDownloadOpertationListener listener){
		if(DBG) {
			Log.d("HomeCloudService", "HomeCloudManager::download start");
		}
		UserContext userContext;
		ITaskMananger taskManager;
		// Both fields are copied under the lock so the pair matches, even if init swaps the
		// session on another thread; the copies are used after the lock is released.
		synchronized (this) {
			userContext = mUserContext;
			taskManager = mUserTaskManager;
		}
		// isInited checks the live field, while the null check covers the copied one, because the
		// two can differ if the session is cleared in between.
		if(!isInited() || userContext == null){
			if(listener != null){
				listener.onDownloadFailed(6004, "the connection has been canceled.");
			}
			return null;
		}
        // The connection is looked up per userId through the copied session's connection manager.
        HcConnection hcConn = userContext.getConnectionManager().getHcConnection(userId);
		Download download = new Download(userContext, context, localFileToSaveFileContent, localLastModifiedTime, remoteFilePath, offset, 
				listener, hcConn);
		taskManager.addTask(download);
		// The cast requires the session's task manager to be a UserTaskManager.
		return new HomeCloudOperation((UserTaskManager) taskManager, download);
	}

	/**
	 * upload local file to current user's file path with current appcontext and apptoken.
	 * @param userId
	 * @param localFileToUpload
	 * @param remoteFilePath
	 * @param start
	 * @param auth
	 * @param end
	 * @param boundary
	 * @param absoluteTime
	 * @param uploadSessionToken passed back to the listener on failure.
	 * @param parallel passed back to the listener on failure.
	 * @param listener
	 * @return if != null then the operation has result.
	 */
	public HomeCloudOperation upload(
			final String userId, 
			final File localFileToUpload, 
			final String remoteFilePath, 
			final long start, 
			final String auth,
			final long end, 
			final String boundary, 
			final boolean absoluteTime,
			final String uploadSessionToken, 
			final String parallel,
			final HomeCloudUploadOperationListener listener){
		if(DBG) {
			Log.d("HomeCloudService", "HomeCloudManager::upload start");
		}
		UserContext userContext;
		ITaskMananger taskManager;
		synchronized (this) {
			userContext = mUserContext;
			taskManager = mUserTaskManager;
		}
		// On failure, uploadSessionToken and parallel are handed back unchanged so the caller can
		// tell which upload failed.
		if(!isInited() || userContext == null){
			if(listener != null){
				listener.onUploadFailed(6004, "the connection has been canceled.", uploadSessionToken, parallel);
			}
			return null;
		}
        HcConnection hcConn = userContext.getConnectionManager().getHcConnection(userId);
		Upload uploadfile = new Upload(userContext, 
				localFileToUpload, 
				remoteFilePath, 
				start,
				auth,
				end, 
				boundary, 
				absoluteTime,
				uploadSessionToken, 
				parallel, 
				listener, 
				hcConn);
		taskManager.addTask(uploadfile);
		return new HomeCloudOperation((UserTaskManager) taskManager, uploadfile);
	}

	/**
	 * Get the last modified time of a file at the remote end.
	 * @param userId: the current user's id
	 * @param fileModifiedPath: the file's full path at the remote end.
	 * @param supportRange
	 * @param batchSize
	 * @param listener
	 * @return if != null then the operation has result.
	 */
	public HomeCloudOperation getModifiedTime(final String userId, 
			final String fileModifiedPath, 
			final boolean supportRange, 
			final int batchSize,
			final HomeCloudGetFileModifiedTimeOpertationListener listener){
		if(DBG) {
			Log.d("HomeCloudService", "HomeCloudManager:getModifiedTime start");
		}
		if(!isInited()){
			if(listener != null){
				listener.onFailed(6004, "the connection has been canceled.");
			}
			return null;
		}
        // Unlike download and upload, this reads mUserContext and mUserTaskManager directly,
        // without copying them under the lock.
        HcConnection hcConn = mUserContext.getConnectionManager().getHcConnection(userId);
		GetFileLastModifiedTime getFileModifiedTime = new GetFileLastModifiedTime(mUserContext, hcConn, fileModifiedPath, supportRange, batchSize, listener);
		mUserTaskManager.addTask(getFileModifiedTime);
		return new HomeCloudOperation((UserTaskManager) mUserTaskManager, getFileModifiedTime);
	}

	/**
	 * Get download information of the remote folder.
	 * @param userId: the current user's id
	 * @param folder: the remote folder.
	 * @param listener
	 * @return
	 */
	public HomeCloudOperation getDownloadInfo(final String userId, final MsgObj folder, final HomeCloudGetDownloadInfoOpertationListener listener){
		if(DBG) {
			Log.d("HomeCloudService", "HomeCloudManager:getDownloadInfo start");
		}
		if(!isInited()){
			if(listener != null){
				listener.onFailed(6004, "the connection has been canceled.");
			}
			return null;
		}
        // Same pattern as getModifiedTime: the live fields are read directly after the isInited
        // check.
        HcConnection hcConn = mUserContext.getConnectionManager().getHcConnection(userId);
		GetDownloadInfo getDownloadInfo = new GetDownloadInfo(mUserContext, hcConn, folder, listener);
		mUserTaskManager.addTask(getDownloadInfo);
		return new HomeCloudOperation((UserTaskManager) mUserTaskManager, getDownloadInfo);
	}

	/**
	 * Handle returned by each request method, pairing the queued task with the manager it was
	 * added to.
	 */
	public class HomeCloudOperation{
		UserTaskManager  taskManager;
		UserTasks homeCloudUpTasks;
		private HomeCloudOperation(UserTaskManager manager, UserTasks task){
			this.homeCloudUpTasks = task;
			this.taskManager = manager;
		}

		/**
		 * cancel(false) has no effect; only an immediate cancel removes the task from the manager.
		 */
		public void cancel(boolean immediate){
			if(immediate){
				this.taskManager.removeTask(homeCloudUpTasks);
			}
		}
	}

	/**
	 * Receives the result of an Upload task; the failure callback carries back the session token
	 * and parallel value passed to upload.
	 */
	public interface HomeCloudUploadOperationListener{
		/**
		 * call when upload process failed
		 * @param errCode
		 * @param errMsg
		 * @param uploadSessionToken
		 * @param parallel
		 */
		public void onUploadFailed(int errCode, String errMsg, String uploadSessionToken, String parallel);

		/**
		 * call when upload process completed
		 * @param uploadSessionToken
		 */
		public void onUploadCompleted(String uploadSessionToken);

		/**
		 * call when upload process progress
		 * @param changed
		 */
		public void onUploadProgress(long changed);

		/**
		 * 
		 * @param localFileToUpload
		 * @param remoteFilePath
		 */
		public void onSaveTaskInfo(String localFileToUpload, String remoteFilePath);
	}

	/**
	 * The modified time reaches onCompleted as a String.
	 */
	public interface HomeCloudGetFileModifiedTimeOpertationListener{
		public void onFailed(int errCode, String errMsg);
		public void onCompleted(String modifiedTime);
	}

	/**
	 * onDownloadCompleted carries no data, and onDownloadFailed also receives the 6004 error
	 * raised when no session exists.
	 */
	public interface HomeCloudDownloadOpertationListener{
		public void onDownloadFailed(int errCode, String errMsg);
		public void onDownloadProgress(long changed);
		public void onDownloadCompleted();
	}

	/**
	 * A successful listing arrives as a list of FsInfo entries for the requested folder.
	 */
	public interface HomeCloudGetDownloadInfoOpertationListener {
		public void onFailed(int errCode, String errMsg);
		public void onCompleted(ArrayList<FsInfo> fsinfos);
	}
}
