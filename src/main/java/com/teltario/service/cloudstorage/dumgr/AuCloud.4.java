package com.teltario.service.cloudstorage.dumgr;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.teltario.service.AccountAuthenticator.helper.TokenUtils;
import com.teltario.service.cloudstorage.auCloud.AuCloudJsonUtil;
import com.teltario.service.cloudstorage.common.MsgObj;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class AuCloud extends CloudBase {
	private static final String TAG = "AuCloud.java";
	private static final boolean DBG = MgrLog.DBG;
	
	private static final String HEADER_CONNECTION_VALUE_CLOSE = "close";
	private static final String HEADER_CONTENT_TYPE_VALUE_TEXT_PLAIN = "text/plain";
	private static final String HEADER_AUTHORIZATION_VALUE_BEARER = "Bearer ";
	
	private ArrayList<AuCloudTaskInfoGroup> mTaskInfoGroupsList;
	private ArrayList<AuCloudTaskInfoGroup> mOnlyWifiGroupsList;
	private ExecutorService mAddTaskExecutor;
	private AuCloudIOTask mCurTask;
	private volatile ArrayList<String> canceList;

	final class AuCloudTaskInfoGroup extends TaskInfoGroup {
		private String token = null;
		public AuCloudTaskInfoGroup(Context context, String groupId, String token) {
			super(context, AuCloud.this.getCloudType(), groupId);
			this.token = token;
		}
		
		public String getToken() {
			return token;
		}
	}
	
	/**
	 * Returns null on a non-200 status, a null body, a non-"ok" stat, an empty media list, or any
	 * exception. A null stat also ends here, through the generic catch.
	 */
	public MsgObj.FileObj[] getMediaListInAlbum(String album_id, String token, int per_page, int page) {
	    if (DBG) {
    		Log.d(TAG, "getMediaListInAlbum temp");
    	}
	    String uri = "https://au-cloud-api.auone.jp/v1/service?method=auone.photoapi.album.getMedia&format=json&album_id=" + album_id + "&per_page=" + per_page + "&page=" + page;
	    if (DBG) {
    		Log.d(TAG, "getMediaListInAlbum uri:" + uri);
    	}
	    HashMap<String, String> headerMap = new HashMap<String, String>();
        headerMap.put("Connection", HEADER_CONNECTION_VALUE_CLOSE);
        headerMap.put("Content-Type", HEADER_CONTENT_TYPE_VALUE_TEXT_PLAIN);
        headerMap.put("Authorization", HEADER_AUTHORIZATION_VALUE_BEARER+token);
        
        HttpHelper helper = null;
        InputStream inputStream = null;
		String response = null;
        helper = new HttpHelper();
        try {
            HttpResponse httpResponse = helper.doGet(uri, headerMap);
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                inputStream = httpResponse.getEntity().getContent();
                if (inputStream == null) {
                	Log.e(TAG, "getMediaListInAlbum: " + album_id + " ERROR!!, response is null");
                    return null;
                }
                long size = httpResponse.getEntity().getContentLength();
                if (DBG) {
                	Log.d(TAG, "getMediaListInAlbum response.getEntity().getContentLength()=" + size);
                }
                StringBuffer responseStringBuffer = new StringBuffer();
                byte[] byteArray = new byte[4096];
                for (int count = 0; (count = inputStream.read(byteArray)) != -1;) {
            		responseStringBuffer.append(new String(byteArray, 0, count));
            	}
                response = responseStringBuffer.toString();
            } else {
            	Log.e(TAG, "getMediaListInAlbum: " + album_id + " ERROR!!, http response error code: " + httpResponse.getStatusLine().getStatusCode());
                return null;
            }
            
            if (DBG) {
            	Log.d(TAG, "getMediaListInAlbum temp: " + response);
            }
            
            AuCloudJsonUtil jsonUtil = AuCloudJsonUtil.create(new JSONObject(response));
            String stat = jsonUtil.getStat();
            if (DBG) {
            	Log.d(TAG, "getMediaListInAlbum stat:" + stat);
            }
            
            if (stat.equals("ok")) {
            	AuCloudJsonUtil.Response tResponse = jsonUtil.getResponse();
            	int totalSize = tResponse.getMediaListCount();
                if (DBG) {
                	Log.d(TAG, "getFileInfo totalSize:" + totalSize);
                }
                
	            AuCloudJsonUtil.MediaFile[] mediaFiles = tResponse.getMediaList();
	            if (mediaFiles == null || mediaFiles.length <= 0) {
	            	return null;
	            }
	            
	            MsgObj.FileObj[] fileObjList = new MsgObj.FileObj[mediaFiles.length];
	            
	            for (int i = 0; i < mediaFiles.length; i++) {
	            	String tFileName = mediaFiles[i].getMediaTitle();
	            	String tFileId = mediaFiles[i].getMediaId();
	            	String tModifyTime = mediaFiles[i].getMediaUpdateTime();
	            	long tMillisTime = 0;
	            	// Times are parsed in the device's default time zone. A value that fails to
	            	// parse leaves the time at 0.
	            	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
	            	try {
	            	    tMillisTime = sdf.parse(tModifyTime).getTime();
	            	} catch (ParseException e) {  
	            	    e.printStackTrace();  
	            	} catch (Exception e) {
	            		e.printStackTrace();
	            	}
	            	
	            	long tCreateMillisTime = 0;
	            	String tCreateTime = mediaFiles[i].getMediaCreateTime();
	            	try {
	            		tCreateMillisTime = sdf.parse(tCreateTime).getTime();
	            	} catch (ParseException e) {  
	            	    e.printStackTrace();  
	            	}catch (Exception e) {
	            		e.printStackTrace();
	            	}
	            	// Media entries are reported as non-directories with size 0 and attribute
	            	// string "-WR".
	            	fileObjList[i] = new MsgObj.FileObj(tFileName, "", false, 0, tMillisTime,
	            			"-WR", false);
	            	fileObjList[i].setFileId(tFileId);
	            	fileObjList[i].setCreateTime(tCreateMillisTime);
	            	fileObjList[i].setParentId(album_id);
	            	// The same page-level "has next page" flag is copied onto every entry through
	            	// setHasChild. Callers read it from any element to decide whether to request
	            	// page + 1.
	            	boolean hasNextPage = (tResponse.getHasNextPage() == 1) ? true : false;
	            	fileObjList[i].setHasChild(hasNextPage);
	            	if (DBG) {
	            		Log.d(TAG, "file name: " + tFileName + "; fileId: " + tFileId
		            			+ "; file parent path: " + album_id
		            			+ "; isDirectory: " + false
		            			+ "; create time: " + (fileObjList[i].getCreateTime())
		            			+ "; modify time: " + tModifyTime
		            			+ "; fileSize: " + 0
		            			+ "; hasNextpage:" + hasNextPage);
	            	}
	            }
	            return fileObjList;
            } else {
            	int errorCode = jsonUtil.getErrorCode();
				String message = jsonUtil.getErrorMessage();
				if (DBG) {
					Log.d(TAG, "getMediaListInAlbum: " + album_id + " ERROR!!, error code: " + errorCode
							+ "; error message: " + message);
				}
				
            	return null;
            }
        } catch (JSONException json) {
        	Log.e(TAG, "JSONException getMediaListInAlbum: " + album_id + " ERROR!!, " + json.getMessage());
        	return null;
        } catch (IOException e) {
        	Log.e(TAG, "IOException getMediaListInAlbum: " + album_id + " ERROR!!, " + e.getMessage());
            return null;
        } catch (Exception e) {
        	Log.e(TAG, "Exception getMediaListInAlbum: " + album_id + " ERROR!!, " + e.getMessage());
            return null;
        } finally {
            // Runs on every exit path, including the early returns inside the try.
            helper.shutDown();
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
	}
	
	/**
	 * Probes writability by creating a "ganxin" subfolder, checking it and deleting it. If that
	 * subfolder already exists, it is only checked, never removed. Any exception counts as not
	 * writable.
	 */
	private boolean isFolderWritable(String fullPath) {
		try {
			File file;
			if (DBG) {
				Log.d(TAG, "download fullPath:" + fullPath);
			}
			String path = fullPath + File.separator + "ganxin";
			if (DBG) {
				Log.d(TAG, "download path:" + path);
			}
	
			file = new File(path);
			if (!file.exists()) {
				file.mkdirs();
				if (!file.canWrite()) {
					Log.e(TAG, "download file.canWrite():"+file.canWrite());
					return false;
				}
				if (DBG) Log.d(TAG, "download file.canWrite()");
				file.delete();
			} else if (!file.canWrite()) {
				Log.e(TAG, "111 download file.canWrite():"+file.canWrite());
				return false;
			}
		} catch(Exception e) {
			Log.e(TAG, "download exception");
			return false;
		}
		return true;
	}

	/**
	 * Both paths are made canonical first, so ".." segments and symbolic links are resolved before
	 * comparing. The separator is appended to the base so a sibling such as "/data/dl2/x" is not
	 * taken as inside "/data/dl". A path equal to the base itself counts as inside.
	 */
	private boolean isPathInsideFolder(String folder, String path) throws IOException {
		String base = new File(folder).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.equals(base) || target.startsWith(prefix);
	}

	/**
	 * Maps a server error code to one of three results: 2 for code 2, 0 for codes 5, 201 and 209,
	 * and 1 for every other code.
	 */
	private int isRemovedByErrorCode(int code) {
		Log.d(TAG, "isRemovedByErrorCode errorCode:" + code);
		switch (code) {
			case 2:
				return 2;
			case 5:
			case 201:
			case 209:
				return 0;
		}
		return 1;
	}
	
	/**
	 * Expects the account to be a JSON string holding an "access_token" field. A null, a
	 * non-String value, malformed JSON or a missing field all yield null.
	 */
	private String createAuCloudTokens(Object obj) {
		String token = null;
		
		if (obj==null) {
			return null;
		}
		
		if (obj instanceof String) {
			JSONObject jsonObj;
			String tempToken = (String) obj;
			try {
				jsonObj = new JSONObject(tempToken);
				if (jsonObj.has("access_token")) {
					token = (String) jsonObj.get("access_token");
				}
			} catch (JSONException e) {
				Log.d(TAG, e.toString());			
				e.printStackTrace();
				return null;
			}
	
			if (token == null) {
				return null;
			}
		} else {
			return null;
		}
		
		return token;
	}
	
	@Override
	void download(final Context context, final Message msg) {
	    Log.d(TAG, "download");
		Bundle extraBundle = msg.getData();
		extraBundle.setClassLoader(MsgObj.class.getClassLoader());
		final MsgObj msgObj = (MsgObj) extraBundle.getParcelable("bundle_key_msgobj");
		final Messenger replyto = msg.replyTo;

		if (msgObj == null) {
			Log.e(TAG, "msgObj == null");
			// msgObj is null here, and it is still passed on to the error callback.
			sendOnAddTaskError(msgObj, replyto, 0, 999, "Invalid MsgObj");
			return;
		}
		
		final String token = createAuCloudTokens(msgObj.getStorageObj().getAccount());
		if (token == null) {
			Log.e(TAG, "token == null");
			sendOnAddTaskError(msgObj, replyto, 0, 999, "Invalid token");
			return;
		}
		
		if (msgObj.getFileObjFiles() == null || msgObj.getFileObjFiles().length == 0) {
			Log.e(TAG, "msgObj.getFileObjFiles() == null || msgObj.getFileObjFiles().length == 0");
			sendOnAddTaskError(msgObj, replyto, 0, 999, "Invalid fileObj");
			return;
		}
		
		// A missing destination or account name reports code 5, while the checks above report 999.
		if (msgObj.getFileObjPath() == null) {
			Log.e(TAG, "msgObj.getFileObjPath() == null");
			sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
			return;
		}
		
		if (msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length()==0) {
			Log.e(TAG, "msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0");
			sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
			return;
		}
		new AsyncTask<Void, Void, AuCloudTaskInfoGroup>() {
			private volatile String msgId;
			private volatile int errorCode;
			private volatile String errorString;
			
			@Override
			protected AuCloudTaskInfoGroup doInBackground(Void... params) {
				// Cancellation is checked here, before any work, and again after the files are
				// expanded. Entries in canceList are removed only in onPostExecute.
				msgId = msgObj.getMsgId();
				if (msgId != null && msgId.length() > 0) {
					if (canceList.contains(msgId)) {
						Log.e(TAG, "cancel task!!");
						return null;
					}
				}
				if (DBG) Log.d(TAG, "download(), start at = " + System.currentTimeMillis());
				AuCloudTaskInfoGroup newGroup = new AuCloudTaskInfoGroup(context, TaskInfoGroup.createGroupId(), token);
				newGroup.setAppName(msgObj.getAppName());
				newGroup.setAppType(CloudFactory.getAppType(context, msgObj.getAppName()));
				newGroup.setNetType(msgObj.getNetType());
				newGroup.setAccountName(msgObj.getStorageObj().getStorageName());
				newGroup.setShowNotificationBar(msgObj.isShowNotificationBar());
				newGroup.setThumbnailType(msgObj.getThumbnailType());
				if (DBG) Log.d(TAG, "download appName:" + msgObj.getAppName() + 
				                 ", appType:" + newGroup.getAppType() +
				                 ", isShowNotification:" + msgObj.isShowNotificationBar() +
				                 ", msgObj.getThumbnailType():" + msgObj.getThumbnailType() +
				                 ", msgObj.getNetType():" + msgObj.getNetType());
				
				MsgObj.FileObj copyDir = msgObj.getFileObjPath();
				MsgObj.FileObj[] copyfile = msgObj.getFileObjFiles();

				long groupSize = 0;
				
				String fullPath = copyDir.getFullPath();
				
				if (!isFolderWritable(copyDir.getFullPath())) {
					Log.e(TAG, "download !isFolderWritable(copyDir.getFullPath())");
					return null;
				}

				try {
					ArrayList<AuCloudTaskInfo> taskList = null;
					taskList = expandFiles(token, copyfile, "", newGroup);
					if (taskList != null) {
						for (AuCloudTaskInfo taskInfo : taskList) {
							String dstPath = fullPath + taskInfo.getDstPath();
							// The destination is the target folder with the task's relative path
							// appended. A relative path that climbs out through ".." fails this
							// check. Such a task is skipped entirely: it is not added to the group
							// and its size is not counted in groupSize.
							if (!isPathInsideFolder(fullPath, dstPath)) {
								Log.e(TAG, "download, destination is outside of target folder: " + dstPath);
								continue;
							}
							taskInfo.setDstPath(dstPath);
							// The temporary file name carries the current wall-clock time with the
							// colons removed. For example, 14:05:09 gives "<dst>_140509.tmp".
							SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm:ss");
	    					String time = sdf1.format(new Date());
				    		String subFileName1 = time.replaceAll(":", "");
							taskInfo.setTmpPath(taskInfo.dstPath + "_" + subFileName1 + ".tmp");
							taskInfo.setReplyto(replyto);
							taskInfo.setCopyDir(copyDir);
							taskInfo.setCopyfile(copyfile);
							taskInfo.setMsgId(msgId);
							taskInfo.setMsgObj(msgObj);
							newGroup.addTask(taskInfo);
							groupSize +=  taskInfo.getSize();
						}
					}
				} catch (IOException e) {
					Log.e(TAG, e.toString());
					errorCode = 206;
					errorString = e.getMessage();
					return null;
				} catch (Exception e) {
					Log.e(TAG, e.toString());
					errorCode = 999;
					errorString = e.getMessage();
					return null;
				}
				Log.d(TAG, "download(), newGroup.getCount() = " + newGroup.getCount());
				
				// Second cancellation check. It runs before anything is written to the database,
				// so a group cancelled during expansion leaves no rows behind.
				if (msgId != null && msgId.length() > 0) {
					if (canceList.contains(msgId)) {
						Log.e(TAG, "11 cancel task!!");
						return null;
					}
				}
				// Paths that return null without an exception leave errorCode at 0 and errorString
				// null: a cancel, an unwritable folder, a removed card, or an empty group.
				if (newGroup.getCount() > 0) {
					if (isExternalSdcardRemoved(context, newGroup.getChildAt(0).dstPath)) {
						Log.e(TAG, "download, external sdcard is Removed!");
				    	return null;
				    }
					newGroup.moveToFrist();
					newGroup.setTotalFileSize(groupSize);

					// Tasks are written before their group record.
					writeTaskToDB(newGroup);
				    writeGroupToDB(newGroup);
					return newGroup;
				} 
				return null;
			}

			@Override
			protected void onPostExecute(final AuCloudTaskInfoGroup result) {
				if (result == null) {
					Log.e(TAG, "download, result is null");
					if (msgId != null && msgId.length() > 0) {
						if (canceList.contains(msgId)) {
							if (DBG) Log.d(TAG, "onPostExecute cancel msgId:"+msgId);
							canceList.remove(msgId);
						}
					}
					sendOnAddTaskError(msgObj, replyto, 0, errorCode, errorString);
				} else {
					String accountName = result.getAccountName();
					Context ctx = result.getContext();
					// The group rows were already written in doInBackground. If the account
					// disappeared meanwhile, those rows are deleted on the executor rather than on
					// this thread.
					if (isLoginAccountRemoved(ctx, accountName)){
						mAddTaskExecutor.execute(new Runnable() {

							@Override
							public void run() {
								String groupUUID = result.getUuid();
								removeGroupFomeDbByUUID(groupUUID);
								removeTaskByGroupUUId(groupUUID);
							}
						});
						sendOnAddTaskError(msgObj, replyto, 0, 999, "account is removed");
						return;
					}
					if (msgId != null && msgId.length() > 0) {
						if (canceList.contains(msgId)) {
							if (DBG) Log.d(TAG, "onPostExecute cancel task!!");
							canceList.remove(msgId);
							mAddTaskExecutor.execute(new Runnable() {

								@Override
								public void run() {
									String groupUUID = result.getUuid();
									removeGroupFomeDbByUUID(groupUUID);
									removeTaskByGroupUUId(groupUUID);
								}
							});
							sendOnAddTaskError(msgObj, replyto, 0, errorCode, errorString);
							return;
						}
					}
					// Queue emptiness is sampled before the new group is added. A download starts
					// immediately only if its queue was empty beforehand; otherwise the group just
					// waits in line.
					boolean bShouldRun = mTaskInfoGroupsList.size() == 0;
					boolean bShouldRun_onlyWifi = mOnlyWifiGroupsList.size() == 0;
					Log.d(TAG, "download bShouldRun:" + bShouldRun + ", bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);
					// Net type 1 places the group in the Wi-Fi-only queue. Any other value uses
					// the general queue.
					if (result.getNetType() == 1) {
						mOnlyWifiGroupsList.add(result);
					} else {
						mTaskInfoGroupsList.add(result);
					}
					if (bShouldRun && mTaskInfoGroupsList.size() > 0) {

						mCurTask = new AuCloudIOTask(context, (AuCloudTaskInfo) result.currentTask());
						Log.d(TAG, "download !mCurTask.isPause():"+!mCurTask.isPause() + " mCurTask.taskInfo.fileName:"+mCurTask.taskInfo.fileName);	
						if (!mCurTask.isPause()) {
							executeDownLoadTask(mCurTask, msgObj);
						} else {
							// A paused task is not started; its status is set to 3 instead.
							mCurTask.setStatus(3, true);
						}
						
					} else if (bShouldRun_onlyWifi &&  mOnlyWifiGroupsList.size() > 0){
						
						mCurTask = new AuCloudIOTask(context, (AuCloudTaskInfo) result.currentTask());
						Log.d(TAG, "download !mCurTask.isPause():"+!mCurTask.isPause() + " mCurTask.taskInfo.fileName:"+mCurTask.taskInfo.fileName);	
						if (!mCurTask.isPause()) {
							// A Wi-Fi-only task starts only while Wi-Fi is connected. Otherwise
							// the user is shown a toast and the task stays queued.
							if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
								executeDownLoadTask(mCurTask, msgObj);
							} else {
								DownloadAndUploadManager.getInstance().showToast();
							}
						} else {
							mCurTask.setStatus(3, true);
						}
						
					} else {
						Log.d(TAG, "download add new task");
						// A queue was already busy, so the new group is only reported with state
						// 7. The current task is retried if it errored, or has its paused status
						// reasserted.
						sendOnTaskStateChanged((AuCloudTaskInfo) result.currentTask(), 7);
						if(mCurTask != null && mCurTask.taskInfo.isError()){
							executeTask(mCurTask, true);
						}else if(mCurTask != null && mCurTask.taskInfo.status == 3){
							mCurTask.setStatus(3, true);
						}
						
					}
				}
			}
		}.executeOnExecutor(mAddTaskExecutor);
		return;
	}
	
	/**
	 * Determine if the account in the Cloud have been removed.
	 * @param ctx
	 * @param accountName
	 * @return true if account is removed else false
	 */
	private boolean isLoginAccountRemoved(Context ctx, String accountName) {
		// An empty name, or no accounts of this type at all, is treated as removed. This causes
		// the queued group to be discarded.
		if (accountName == null || accountName.length()==0){
			return true;
		}
		TokenUtils tu = TokenUtils.getInstance(ctx);	
		String[] aucloudAccountList = tu.getAccountNamesByType("com.teltario.account.aucloud");
		if (aucloudAccountList == null || aucloudAccountList.length == 0) {
			if(DBG) Log.d(TAG,"isLoginAccountRemoved aucloudAccountList.length == 0 remove aucloud data!");
			return true;
		}
		if(DBG) Log.d(TAG,"isLoginAccountRemoved aucloudAccountList");
		
		for(int i = 0; i<aucloudAccountList.length; i++) {
			if (accountName.equals(aucloudAccountList[i])){
			    return false;
			}
		}
		
		return true;
	}
}
