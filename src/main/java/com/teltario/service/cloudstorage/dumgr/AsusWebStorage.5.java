package com.teltario.service.cloudstorage.dumgr;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.teltario.service.AccountAuthenticator.helper.TokenUtils;
import com.teltario.service.cloudstorage.common.MsgObj;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.obmevia.aws.api.ApiConfig;

public class AsusWebStorage extends CloudBase{
	private static final boolean DBG = MgrLog.DBG;
	
	private volatile ArrayList<String> canceList = new ArrayList<String>();
    private ArrayList<AsusWebStorageTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<AsusWebStorageTaskInfoGroup>();
    private ArrayList<AsusWebStorageTaskInfoGroup> mOnlyWifiGroupsList = new ArrayList<AsusWebStorageTaskInfoGroup>();
	private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor(); 
	
	private AsusWebStorageIOTask mCurTask;
	
	@Override
	void download(final Context context, Message msg) {
		Log.d("AsusWebStorage.java", "download");
		
        Bundle data = msg.getData();
        // The bundle must use MsgObj's class loader, or the parcelable under "bundle_key_msgobj"
        // cannot be rebuilt.
        data.setClassLoader(MsgObj.class.getClassLoader());
        final MsgObj msgObj = data.getParcelable("bundle_key_msgobj");
        Messenger replyto = msg.replyTo;
        final Messenger freplyto = replyto;
        
        // A null msgObj is still passed on to sendOnAddTaskError so the caller gets a reply with
        // error code 5.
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

        // An empty file array is rejected the same way as a null one, so every accepted request
        // has at least one source file.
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

			private volatile String msgId;
			
			private int errorCode;
			private String errorString;
			
            @Override
            protected AsusWebStorageTaskInfoGroup doInBackground(Void... params) {
                msgId = msgObj.getMsgId();
            	// Cancellation is checked before the slow expansion of the file list and again
            	// after it, so a cancel arriving at either point drops the request.
            	if (msgId != null && msgId.length() > 0) {
                	if(canceList.contains(msgId)) {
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
				
				// Nothing is expanded or queued unless the destination folder is writable;
				// errorCode stays 0 and errorString null in that case.
				if (!isFolderWritable(copyDir.getFullPath())) {
					Log.e("AsusWebStorage.java", "download !isFolderWritable(copyDir.getFullPath())");
					return null;
				}
				
                try {
                	
					ArrayList<AsusWebStorageTaskInfo> tasks = expandFiles(apiCfg, copyFiles,
							newGroup);
					for (int i = 0; i < tasks.size(); i++) {
						AsusWebStorageTaskInfo task = (AsusWebStorageTaskInfo) tasks.get(i);
						String name = task.getDstPath();
						// The task's relative path is appended as-is, so a name containing ".."
						// could resolve outside copyDir; such tasks are skipped.
						String dstPath = copyDir.getFullPath() + name;
						if (!isInsideFolder(copyDir.getFullPath(), dstPath)) {
							Log.e("AsusWebStorage.java", "download, destination outside of target folder, skip");
							continue;
						}
						task.setDstPath(dstPath);

						// With dstPath "/x/a.jpg" at 14:03:27 the temp path becomes
						// "/x/a.jpg_140327.tmp".
						SimpleDateFormat tmpDate = new SimpleDateFormat("HH:mm:ss");
						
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
						// The IOException message is expected to hold a numeric server code; any
						// other message maps to 206.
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

				if (msgId != null && msgId.length() > 0) {
				    if(canceList.contains(msgId)) {
				        Log.e("AsusWebStorage.java", "11 cancel task!!");
				        return null;
				    }
                }
				
				// Only the first task's destination is checked for a removed external card; all
				// tasks share copyDir.
				if (newGroup.getCount() > 0) {
					AsusWebStorageTaskInfo task = (AsusWebStorageTaskInfo) (newGroup.getChildAt(0));
					if(isExternalSdcardRemoved(context, task.dstPath)){
					    Log.e("AsusWebStorage.java", "download, external sdcard is Removed!");
					    return null;
					}

	                // The group is rewound to its first task before it is written to the DB, so
	                // the stored state starts there.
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
            	// A null result covers cancellation, an unwritable folder, a removed card, an
            	// expansion error and an empty expansion. errorCode and errorString are 0 and null
            	// unless an exception set them.
            	if(newGroup == null) {
	    			Log.e("AsusWebStorage.java", "download, result is null");
            		if (msgId != null && msgId.length() > 0) {
		                if( canceList.contains(msgId)) {
		                	if(DBG) Log.d("AsusWebStorage.java", "onPostExecute cancel msgId:" + msgId);
		            		canceList.remove(msgId);
		            	}
		    		}
	    			sendOnAddTaskError( msgObj, freplyto, 0, errorCode, errorString );
            	} else {
                	// The group is already in the DB at this point, so a removed account requires
                	// deleting both the group and its tasks. The deletes run on mAddTaskExecutor,
                	// after any add-task work already queued there.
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
            		// A cancel that arrived after the second check still finds the group in the
            		// DB, so it is removed here rather than queued.
            		if (msgId != null && msgId.length() > 0) {
		                if(canceList.contains(msgId)){
		                	if(DBG) Log.d("AsusWebStorage.java", "onPostExecute cancel task!!");
		                	
		                	canceList.remove(msgId);
		                	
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
                    // empty list starts at once; later groups wait behind it.
                    boolean bShouldRun = true;
                    boolean bShouldRun_onlyWifi = true;
                    
                    if(mTaskInfoGroupsList.size() != 0) {
                        bShouldRun = false;
                    }
                    
                    if(mOnlyWifiGroupsList.size() != 0) {
                        bShouldRun_onlyWifi = false;
                    }
                    
                    Log.d("AsusWebStorage.java", "download bShouldRun:" +
                            bShouldRun + ", bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);

                    // A net type of 1 places the group in the Wi-Fi-only list; any other value
                    // uses the general list.
                    if(newGroup.getNetType() == 1) {
                        mOnlyWifiGroupsList.add(newGroup);
                    } else {
                        mTaskInfoGroupsList.add(newGroup);
                    }
                    
                    // If the general list was empty beforehand, it is non-empty now only when the
                    // new group went into it.
                    if (bShouldRun && mTaskInfoGroupsList.size() > 0) {
                        mCurTask = new AsusWebStorageIOTask(context, (AsusWebStorageTaskInfo)newGroup.currentTask());
                        Log.d("AsusWebStorage.java", "download !mCurTask.isPause():"
                                + !mCurTask.isPause()
                                + " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName );
                        if (!mCurTask.isPause()) {
                            executeDownLoadTask(mCurTask);
                        } else {
                            // A paused task is not executed; its status is set to 3 instead.
                            mCurTask.setStatus(3, true);
                        }
                    }else if(bShouldRun_onlyWifi && mOnlyWifiGroupsList.size() > 0) {
                        mCurTask = new AsusWebStorageIOTask(context, (AsusWebStorageTaskInfo)newGroup.currentTask());
                        Log.d("AsusWebStorage.java", "download !mCurTask.isPause():"
                                + !mCurTask.isPause()
                                + " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName );
                        if (!mCurTask.isPause()) {
                            // A Wi-Fi-only group starts only while Wi-Fi is connected. Otherwise a
                            // toast is shown and the group stays queued.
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
                        
                        // The new group waits behind the running one and is reported with state 7.
                        sendOnTaskStateChanged((AsusWebStorageTaskInfo)newGroup.currentTask(), 7);
    					
                        // A current task that ended in error is executed again, so queued groups
                        // are not left stalled behind it.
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
	 * The third constructor argument is kept as the token; download passes the account name here.
	 */
	final class AsusWebStorageTaskInfoGroup extends TaskInfoGroup {
		private String token = null;

		public AsusWebStorageTaskInfoGroup(Context cxt, String groupId,
				String token) {
			super(cxt, getCloudType(), groupId);
			this.token = token;
		}

		public String getToken() {
			return this.token;
		}
	}
	
	/**
	 * Canonical paths resolve ".." and symlinks before comparing. The trailing separator stops
	 * base "/a/b" from matching "/a/bc". A path that cannot be resolved counts as outside.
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
}
