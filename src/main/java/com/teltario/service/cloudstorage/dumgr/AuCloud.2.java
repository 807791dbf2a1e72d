package com.teltario.service.cloudstorage.dumgr;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.MimeTypeMap;
import com.teltario.service.cloudstorage.auCloud.AuCloudJsonUtil;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class AuCloud extends CloudBase {

	private static final boolean DBG = MgrLog.DBG;
	private ArrayList<AuCloudTaskInfoGroup> mTaskInfoGroupsList;
	private ArrayList<AuCloudTaskInfoGroup> mOnlyWifiGroupsList;
	private AuCloudIOTask mCurTask;
	private ExecutorService mIOTaskExecutor;
	private ExecutorService mAddTaskExecutor;
	
	/**
	 * Keeps the account token that each upload sends as a Bearer credential.
	 */
	final class AuCloudTaskInfoGroup extends TaskInfoGroup{
	    private String token = null;
	    public AuCloudTaskInfoGroup(Context context, String cloudAcount, String token) {
	        super(context, AuCloud.this.getCloudType(), cloudAcount);
	        this.token = token;
	    }
	    
	    public String getToken() {
	    	return token;
	    }
	}

	
	private String getMimeType(String fileName) {
		String extension = "";
		int dot = fileName.lastIndexOf('.');
		if (dot >= 0) {
			// Lowercased so that "PHOTO.JPG" and "photo.jpg" map alike. A name ending in "." gives
			// an empty extension.
			extension = fileName.substring(dot + 1).toLowerCase();
		}else{
			return "";
		}
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				extension);
		if(DBG)
			Log.d("AuCloud.java", "getMimeType extension:" + extension + ", mimeType:"
				+ mimeType);
		return mimeType;
	}

	/**
	 * Only these exact MIME types are uploaded; null or empty never matches.
	 */
	private boolean isShouldUpload(String mimeType) {
		if("image/jpeg".equals(mimeType))
			return true;
		else if("video/3gpp".equals(mimeType))
			return true;
		else if("video/mp4".equals(mimeType))
			return true;
		else if("video/webm".equals(mimeType))
			return true;
		else if("application/octet-stream".equals(mimeType))
			return true;
		else if("video/quicktime".equals(mimeType))
			return true;
		else
			return false;
	}
	
		/**
		 * Runs the group's next task, replacing mCurTask, or drops the group once it has no tasks
		 * left.
		 */
		private void startNewTask(AuCloudIOTask task) {
			if (task.getGroup().hasNext()) {
				TaskInfo nextTaskInfo = task.taskInfo.getGroup()
						.nextTask();
				mCurTask = new AuCloudIOTask(task.context, (AuCloudTaskInfo)nextTaskInfo);
				executeTask(mCurTask, true);
			}else{
				removeGroupAndStartNewOne(task.getGroup());
			}
		}
		
		private void removeGroup(final AuCloudTaskInfoGroup group) {
			if (DBG) {
				Log.d("AuCloud.java", "----- [removeGroup] start ------");
				Log.d("AuCloud.java", "before mTaskInfoGroupsList.size() = "
						+ mTaskInfoGroupsList.size()
						+ ", mOnlyWifiGroupsList.size() = "
						+ mOnlyWifiGroupsList.size());
				Log.d("AuCloud.java", "  group.getId() = " + group.getUuid() + ", group.getNetType():"
						+ group.getNetType());
			}
			// Net type 1 lives in the wifi-only list; every other value lives in the main list.
			if (group.getNetType() == 1)
				mOnlyWifiGroupsList.remove(group);
			else
				mTaskInfoGroupsList.remove(group);
			// The in-memory lists change at once on the caller's thread, while the database
			// cleanup runs later on mAddTaskExecutor.
			mAddTaskExecutor.execute(new Runnable() {

				public void run() {
					removeGroupFomeDbByUUID(group.getUuid());
					removeTaskByGroupUUId(group.getUuid());
				}
			});
			if (DBG) {
				Log.d("AuCloud.java", "after mTaskInfoGroupsList.size() = "
						+ mTaskInfoGroupsList.size()
						+ ", mOnlyWifiGroupsList.size() = "
						+ mOnlyWifiGroupsList.size());
				Log.d("AuCloud.java", "----- [removeGroup] end ------");
			}
		}

		private void executeUploadTask(final AuCloudIOTask task) 
		{					
			// This holds the MIME type, not the extension. It is empty when the name has no dot
			// and may be null for an unknown extension; both are rejected.
			String extension = getMimeType(task.taskInfo.getSrcPath());
			boolean isShouldUpload = isShouldUpload(extension);			
			if (!isShouldUpload) 
			{
				Log.e("AuCloud.java", "executeUploadTask, The specified extension or file format cannot be uploaded!");
		        task.taskInfo.setErrorCode(5);
		        task.taskInfo.setErrorMsg("The specified extension or file format cannot be uploaded!");
		        // Status 6 is the status set on every failure path in this class.
		        task.setStatus(6, true);
		        removeGroupAndStartNewOne(task.getGroup());
				return;
			}
			File uploadFile = new File(task.taskInfo.getSrcPath());
			String desPath = task.taskInfo.getDstPath();
			Log.d("AuCloud.java", "executeUploadTask desPath:" + desPath + " getSrcPath:" + task.taskInfo.getSrcPath()
									+ ",fileName:" + task.taskInfo.getFileName());
			// The file must still be at least as long as the recorded progress; a shorter or
			// missing file fails with code 104.
			if (uploadFile.exists()
					&& uploadFile.length() >= task.taskInfo.progress) 
			{
				// With the card removed, only state 2 is sent; the task status is left unchanged.
				if (isExternalSdcardRemoved(task.context, task.taskInfo.getSrcPath())) {
					Log.e("AuCloud.java", "executeUploadTask, external sdcard is Removed!");
					sendOnTaskStateChanged(task.taskInfo, 2);
					removeGroupAndStartNewOne(task.getGroup());
					return;
				}
				// Status 1 is set before the background operation is created and started.
				task.setStatus(1, true);
				
				task.uploadOperation = new AsyncTask<Void, Long, Boolean> (){
					private volatile String fileId;
					private volatile String errorString;
					private volatile int errorCode;
					
					private long curProcess = 0;
					private long lastProcess = 0;
			    	
					@Override
					protected Boolean doInBackground(Void... arg) 
					{
						boolean result   = false;	
						Boolean bresult  = true;					
						InputStream auIn = null;
						HttpsURLConnection urlConn = null;
						DataOutputStream dos = null;
						FileInputStream inFile = null;
						final String newLine = "\r\n";
						final String tdivider = "--";
						final String boundaryStr = "__boundary_au_smart_cloud_media_data__";
		             	try			             	
		             	{
		             		if(DBG)
		             			Log.d("AuCloud.java", "uploadOperation urlstr:" + "https://au-cloud-api.auone.jp/v1/service");
            		 		URL acustomizeurl = new URL("https://au-cloud-api.auone.jp/v1/service");
            		 		urlConn = (HttpsURLConnection) acustomizeurl.openConnection();
            		 		
            		 		//add header auth
            		 		urlConn.setRequestProperty("Authorization", "Bearer "+task.getGroup().getToken());	
            		 		
            		 		urlConn.setDoInput(true);
            		 		urlConn.setDoOutput(true);
            		 		urlConn.setUseCaches(false);
            		 		urlConn.setRequestMethod("POST");
            		 		urlConn.setRequestProperty("Connection", "Keep-Alive");
            		 		urlConn.setRequestProperty("Charset", "UTF-8");
            		 		urlConn.setRequestProperty("Content-Type",  "multipart/form-data;boundary=" + boundaryStr);

            		 		// Chunked streaming in 1 MiB chunks means no Content-Length is needed
            		 		// and the request body is not buffered in full before sending.
            		 		urlConn.setChunkedStreamingMode(1024*1024);
            		 		urlConn.connect();
            		 		dos = new DataOutputStream(urlConn.getOutputStream());
            		 		//write about method
            		 		StringBuilder methodSB = new StringBuilder();
            		 		// Each form part is "--boundary", CRLF, its header, a blank line, the
            		 		// value, then CRLF.
            		 		methodSB.append(tdivider).append(boundaryStr).append(newLine);
            		 		methodSB.append("Content-Disposition: form-data; name=\"method\"").append(newLine);
            		 		methodSB.append(newLine);
            		 		dos.writeBytes(methodSB.toString());
            		 		dos.write("auone.photoapi.media.upload".getBytes("utf-8"));
            		 		dos.writeBytes(newLine);
            		 		
            		 		//write about format
            		 		methodSB = new StringBuilder();
            		 		methodSB.append(tdivider).append(boundaryStr).append(newLine);
            		 		methodSB.append("Content-Disposition: form-data; name=\"format\"").append(newLine);
            		 		methodSB.append(newLine);
            		 		dos.writeBytes(methodSB.toString());
            		 		dos.write("json".getBytes("utf-8"));
            		 		dos.writeBytes(newLine);
            		 		
            		 		//write about media_title
            		 		methodSB = new StringBuilder();
            		 		methodSB.append(tdivider).append(boundaryStr).append(newLine);
            		 		methodSB.append("Content-Disposition: form-data; name=\"media_title\"").append(newLine);
            		 		methodSB.append(newLine);
            		 		dos.writeBytes(methodSB.toString());
            		 		// The title is written as UTF-8, while the boundary and headers go
            		 		// through writeBytes, which keeps only the low byte of each char.
            		 		dos.write(task.taskInfo.fileName.getBytes("utf-8"));
            		 		dos.writeBytes(newLine);
            		 		
            		 		//write about media_data
            		 		methodSB = new StringBuilder();
            		 		methodSB.append(tdivider).append(boundaryStr).append(newLine);
            		 		methodSB.append("Content-Disposition: form-data; name=\"media_data\";filename=\""+task.taskInfo.fileName+"\"").append(newLine);
            		 		
            		 		methodSB.append(newLine);
            		 		dos.writeBytes(methodSB.toString());	
            		 		
            		 		byte[] buffer = new byte[8192];	            					
            		 		int len;
							inFile = new FileInputStream(task.taskInfo.srcPath);
            		 		long offsetByte = 0;
            		 		while((len=inFile.read(buffer)) != -1){
            		 			dos.write(buffer, 0, len);
            		 			offsetByte += len;
            		 			dos.flush();

                            if (isCancelled()) {
                                if (DBG)
                                    Log.d("AuCloud.java", "upload task is cancelled!");
										inFile.close();
										dos.close();
                                // the next read on the closed stream ends the loop with an IOException
                                continue;
                            }
            		 			// The total comes from taskInfo.size, not from the file length
            		 			// read here.
            		 			publishProgress(offsetByte, task.taskInfo.size);
            		 		}	            		 		
            		 		// This CRLF ends the file part; the delimiter after it, with trailing
            		 		// "--", closes the whole body.
            		 		dos.writeBytes(newLine);
            		 		dos.writeBytes(tdivider + boundaryStr + tdivider + newLine);
            		 		
							inFile.close();
            		 		inFile = null;
            		 		dos.flush();
            		 		dos.close();
            		 		dos = null;		            		               		 		
        				
            		 		// For an error HTTP status this throws IOException, which ends up as
            		 		// error code 206.
            		 		auIn = urlConn.getInputStream();            		       	                		 			
            		 		StringBuffer sb = null;
            		 		String ret = "";
            		 		if(DBG)
            		 		Log.d("AuCloud.java", "begin to analyze the response stream!");
            		 		if(auIn != null)
            		 		{
                                sb = new StringBuffer();
	            		 		int ss;
	            		 		buffer = new byte[4096];
								while ((ss = auIn.read(buffer)) != -1) {
									sb.append(new String(buffer, 0, ss));
								}

                                ret = sb.toString();
                                if (DBG)
                                    Log.d("AuCloud.java", "response: " + ret);		            		 		
								JSONObject resp = new JSONObject(ret);
								AuCloudJsonUtil jsonMsg = AuCloudJsonUtil.create(resp);
								String stat = jsonMsg.getStat();
								if (stat.equals("ok")) {
									AuCloudJsonUtil.Response auResponse = jsonMsg.getResponse();
									if (DBG)
										Log.d("AuCloud.java", "auResponse: " + auResponse.toString());
									Log.d("AuCloud.java", "media account: " + auResponse.getMediaListCount());
									AuCloudJsonUtil.MediaFile[] mediaList = auResponse.getMediaList();
									if (null != mediaList && mediaList.length > 0) {
										for (int i = 0; i < mediaList.length; i++) {
											String fileName = mediaList[i].getMediaTitle();
											// With several entries, fileId keeps the last one.
											// With an empty or null list, success still stores a
											// null fileId.
											fileId = mediaList[i].getMediaId();
											Log.d("AuCloud.java", "fileName:" + fileName + ", fileId:" + fileId);
										}
									}	
		            		 		
									bresult = true;
									auIn.close();
									auIn = null;
									urlConn.disconnect();
									result = bresult;
									return result;
								} else {
									Log.e("AuCloud.java", "stat is not ok");
									errorCode = jsonMsg.getErrorCode();
									String errorMessage = jsonMsg.getErrorMessage();
									Log.e("AuCloud.java", "errorCode:" + errorCode
											+ ", errorString:" + errorMessage);
		            		 		
									// Only the mapped code reaches onPostExecute; the server's
									// message is logged but errorString is not set.
									int value = transformUploadErrorCode(errorCode);
									errorCode = value;
									bresult = false;
									auIn.close();
									auIn = null;
									urlConn.disconnect();
									result = bresult;
									return result;
								}
            		 		}else{
            		 			Log.e("AuCloud.java", "in is null");
            		 			bresult = false;
            		 			result = bresult;
            		 			return result;
            		 		}
        				            				
						} catch (IOException e) {
				        	Log.e("AuCloud.java", "upload IOException");
							// IOException maps to 206 and any other exception to 999. The finally
							// block then closes whatever is still open.
							errorCode = 206;
							errorString = e.getMessage();
							e.printStackTrace();
						} catch (Exception e2) {
				        	Log.e("AuCloud.java", "upload Exception");
							errorCode = 999;
							errorString = e2.getMessage();
							e2.printStackTrace();
						}finally{
		            		if (urlConn != null) {
								try {
									urlConn.disconnect();
								} catch (Exception e) {
								}
							}

							if (dos != null) {
								try {
									dos.close();
									dos = null;
								} catch (Exception e) {
								}
							}

							if (inFile != null) {
								try {
									inFile.close();
									inFile = null;
								} catch (Exception e) {
								}
							}

							if (auIn != null) {
								try {
									auIn.close();
									auIn = null;
								} catch (Exception e) {
								}
							}
						}
						
						// This is reached only after an exception was caught.
						return false;
					}

					@Override
					protected void onProgressUpdate(Long... values) 
					{
						// After cancel or pause, updates are dropped, so taskInfo.progress stays
						// at the last value seen before that.
						if (task.isCancel() || task.isPause()) {
							return;
						}
						
						curProcess = values[0];
						task.taskInfo.progress = curProcess;
						// Reports only when progress has grown by more than 1% of the total or
						// more than 512 KiB, whichever comes first. With a 10,000,000-byte total
						// that is every 100,000 bytes; at 100 MB the 524,288-byte limit applies
						// first.
						if (curProcess - lastProcess > values[1] * 0.01
								|| curProcess - lastProcess > 512 * 1024) {
							sendOnTaskProcess(task.taskInfo, values[1], curProcess);
							lastProcess = curProcess;
						}
					}

					@Override
					protected void onPostExecute(Boolean result) 
					{		
						if (DBG) {
							Log.d("AuCloud.java", "----- [uploadOperation] onPostExecute start ------");
							Log.d("AuCloud.java", "  result:" + result);
							Log.d("AuCloud.java", "  fileName = " + task.taskInfo.getFileName());
							Log.d("AuCloud.java", "  status = " + task.taskInfo.getStatus());
							Log.d("AuCloud.java", "  dstFilePath = " + task.taskInfo.getDstPath());
							Log.d("AuCloud.java", "  errorCode   = " + errorCode);
							Log.d("AuCloud.java", "  errorString = " + errorString);
							Log.d("AuCloud.java", "----- [uploadOperation] onPostExecute end ------");
						}
						// Cleared before the cancel check, so a paused or cancelled task does not
						// keep a finished operation.
						task.uploadOperation = null;
						
						// A cancelled or paused task gets no status change here and does not start
						// the next task.
						if (task.isCancel() || task.isPause())
							return;
						if (result) 
						{
							task.taskInfo.setFileId(fileId);
							sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
							task.setStatus(5, true);
							if (task.taskInfo.isDirectory())
								updateDirectory(task, fileId);
							startNewTask(task);
						}else {
							// Results 0 and 2 mark the task failed and drop its group. Any other
							// result marks it failed but keeps the group and starts nothing new.
							if (isRemovedByErrorCode(errorCode) == 0) {
								task.taskInfo.setErrorCode(errorCode);
								task.taskInfo.setErrorMsg(errorString);
								task.setStatus(6, true);
								removeGroupAndStartNewOne(task.getGroup());
							} else if (isRemovedByErrorCode(errorCode) == 2) {
								task.taskInfo.setErrorCode(errorCode);
								task.taskInfo.setErrorMsg(errorString);
								task.setStatus(6, true);
								removeGroupAndStartNewOne(task.getGroup());
							} else {
								task.taskInfo.setErrorCode(errorCode);
								task.taskInfo.setErrorMsg(errorString);
								task.setStatus(6, true);
							}
						}
						
					}			
					
				};
				// Runs on mIOTaskExecutor instead of the default AsyncTask executor.
				task.uploadOperation.executeOnExecutor(mIOTaskExecutor);
			}
			else 
			{
				Log.e("AuCloud.java", "----- [executeUploadTask] checkerror start ------");
				Log.e("AuCloud.java", "  fileName = " + task.taskInfo.getFileName());
				Log.e("AuCloud.java", "  status = " + task.taskInfo.getStatus());
				Log.e("AuCloud.java", "  desPath= " + desPath);

				Log.e("AuCloud.java", "  file.exists() = " + uploadFile.exists());
				Log.e("AuCloud.java", "----- [executeUploadTask] checkerror end ------");
				task.taskInfo.setErrorCode(104);
				task.setStatus(6, true);
				removeGroupAndStartNewOne(task.getGroup());
			}
		}
	
}
