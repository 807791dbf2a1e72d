package com.teltario.service.cloudstorage.dumgr;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;
import com.teltario.service.cloudstorage.FileUtility;
import com.teltario.service.cloudstorage.common.MsgObj;
import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.xml.parsers.DocumentBuilderFactory;

import net.obmevia.aws.api.ApiConfig;
import net.obmevia.aws.api.entity.B_FileInfo;
import net.obmevia.aws.api.entity.B_FolderInfo;

import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public class AsusWebStorage extends CloudBase {

	private final static boolean DBG = MgrLog.DBG;

	private ArrayList<AsusWebStorageTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<AsusWebStorageTaskInfoGroup>();
	private ArrayList<AsusWebStorageTaskInfoGroup> mOnlyWifiGroupsList = new ArrayList<AsusWebStorageTaskInfoGroup>();

	private AsusWebStorageIOTask mCurTask;	
	/**
	 * A single thread keeps add requests in arrival order.
	 */
	private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();
	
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
    	
    	final String account = msgObj.getStorageObj().getAccount();
    	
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
		
		// doInBackground runs on mAddTaskExecutor, one add at a time. onPostExecute runs on the
		// main thread, so the group lists are only changed there.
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

				// The user id and token are HTML-escaped so they cannot break the request XML. The
				// time is in milliseconds.
				String getInfo ="<getinfo>"+
						"<userid>" + TextUtils.htmlEncode(msgObj.getStorageObj().getStorageName()) + "</userid>"+
						"<token>"  + TextUtils.htmlEncode(String.valueOf(apiCfg.token)) + "</token>"+
						"<time>"   + System.currentTimeMillis()+ "</time>"+
						"</getinfo>";
				
				HttpHelper httpHelper = new HttpHelper(); 
				
				long maxFileSize = 0;
				try {

					HttpResponse response = httpHelper.doPost("https://"+apiCfg.ServiceGateway+"/member/getinfo/", getInfo);
					// Any HTTP status other than 200 fails the add with a converted error code,
					// and no group is created.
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
					// The size limit is read only when there is exactly one status element and its
					// text is "0".
					if(nl.getLength() == 1 && nl.item(0).getTextContent().equals("0")) {
						Element ele_xml_package = (Element)doc_ele.getElementsByTagName("package").item(0);
						nl= ele_xml_package.getElementsByTagName("maxfilesize");
						String str_value = nl.item(0).getFirstChild().getNodeValue();

						if(str_value != null)
							if(str_value.length() != 0)
								try{
									// Shifting left by 20 multiplies by 1,048,576, turning
									// megabytes into bytes: "50" becomes 52,428,800. A value that
									// fails to parse leaves maxFileSize at 0, which turns the
									// limit check off.
									maxFileSize = Long.parseLong(str_value) << (10 + 10);//MB to bytes
								}catch(Exception e){}
					}
				} catch (Exception e) {
					// Network and XML parse failures both report code 999 along with the exception
					// message.
					errorCode = 999;
					errorString = e.getMessage();
					return null;
				}
				finally{					
					// The finally block shuts the helper down on every path, including the early
					// returns above.
					httpHelper.shutDown();
					httpHelper = null;
				}

				FileUtility.ExpandFilesInfo expandFilesInfo = FileUtility.expandFiles(files, msgObj.getIsAlreadyExpanded());
				String rootDirectory = expandFilesInfo.expandfiles.get(0).getParent();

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
					// Only entries that sit directly in the first expanded entry's parent folder
					// get the target folder id here. Deeper entries keep the destination they got
					// elsewhere.
					if (newTask.getParentPath().equals(rootDirectory)) {
						newTask.setDstPath(copyDir.getFileId()); 
					}

					if (!file.isDirectory()) {                	

						if(DBG)
							Log.d("AsusWebStorage.java", "size:"+file.length()+"B, maxFileSize:"+maxFileSize+"B");
						// A maxFileSize of 0 means no limit was read. One oversized file aborts
						// the whole group before anything is written to the database.
						if (maxFileSize != 0 && file.length() > maxFileSize) {									
							errorCode = 6013;
							errorString = "file size exceeds the account limit";																										
							return null;
						}

						newTask.setSize(file.length());
					}

					newTask.setTmpPath(context.getCacheDir().getAbsolutePath());

					newGroup2.addTask(newTask);
				}
				
				Log.d("AsusWebStorage.java", "upload newGroup.getCount():"+newGroup2.getCount());
				if (newGroup2.getCount() > 0) {
					// Only the first task's source path is checked for a removed external card.
					// When it fails, the group is dropped without an error code being set.
					if(isExternalSdcardRemoved(context, newGroup2.getChildAt(0).srcPath)) {
						Log.e("AsusWebStorage.java", "upload, external sdcard is Removed!");
						return null;
					}					
					newGroup2.moveToFrist();	

					newGroup2.setTotalFileSize((long)expandFilesInfo.totalSize);									
					// Tasks are stored before their group row.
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

			@Override
			protected void onPostExecute(final AsusWebStorageTaskInfoGroup result) {
				if (result == null) {
					Log.e("AsusWebStorage.java", "upload, result is null");
					sendOnAddTaskError(msgObj, replyto, 1,
							errorCode, 
	    					errorString);
				}
				else {
					if (isLoginAccountRemoved(result.getContext(), result.getAccountName())) {
						// Cleanup goes on the same single-thread executor, so it runs after any
						// adds already queued there.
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
					// its list was empty beforehand. Only the first group in a list starts a
					// transfer; later groups just queue.
					boolean bShouldRun = mTaskInfoGroupsList.size() == 0; //first task
					boolean bShouldRun_onlyWifi = mOnlyWifiGroupsList.size() == 0; //first task
					Log.d("AsusWebStorage.java", "upload bShouldRun:" + bShouldRun + ", bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);

					// A net type of 1 sends the group to the Wi-Fi-only list. Any other value goes
					// to the general list.
					if (result.getNetType() == 1) {
						mOnlyWifiGroupsList.add(result);
					}
					else {
						mTaskInfoGroupsList.add(result);
					}

					if (bShouldRun && mTaskInfoGroupsList.size() > 0) {
						// The first general group becomes the current task. It starts now unless
						// it was stored as paused; in that case it is only marked with status 3.
						mCurTask = new AsusWebStorageIOTask(context, (AsusWebStorageTaskInfo)result.currentTask());	
						Log.d("AsusWebStorage.java", "upload !mCurTask.isPause():" + !mCurTask.isPause() +
								" mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
						if (!mCurTask.isPause()) { 	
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
							// A Wi-Fi-only group starts only while Wi-Fi is connected. Otherwise
							// the user sees a toast and the task waits.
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
						Log.d("AsusWebStorage.java", "upload add new task");
						sendOnTaskStateChanged(((AsusWebStorageTaskInfo)result.currentTask()), 
								7);						

						// When a new group arrives behind a current task that is in error, the
						// current task is run again.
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
     * Builds the attribute XML for a file, with the last-modified time in all three time tags.
     * Returns "" if serialization fails.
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
    
}
