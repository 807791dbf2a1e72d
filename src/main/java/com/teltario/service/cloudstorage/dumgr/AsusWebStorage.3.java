package com.teltario.service.cloudstorage.dumgr;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.obmevia.aws.api.ApiConfig;
import net.obmevia.aws.api.entity.ApiCookies;
import net.obmevia.aws.api.entity.FinishBinaryUploadResponse;
import net.obmevia.aws.api.entity.FolderCreateResponse;
import net.obmevia.aws.api.entity.InitBinaryUploadResponse;
import net.obmevia.aws.api.exception.APIException;
import net.obmevia.aws.api.helper.FinishBinaryUploadHelper;
import net.obmevia.aws.api.helper.FolderCreateHelper;
import net.obmevia.aws.api.helper.InitBinaryUploadHelper;
import net.obmevia.utility.ByteUtils;

import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AsusWebStorage extends CloudBase {
	private static final boolean DBG = MgrLog.DBG;

	/**
	 * Uploads run one at a time on this single-thread executor, which is what keeps the shared
	 * offset and fi fields tied to a single upload.
	 */
	private ExecutorService        mIOTaskExecutor             = Executors.newSingleThreadExecutor();

	private AsusWebStorageIOTask   mCurTask;


	/**
	 * Resume position returned by the init call. It is cleared only after a finished upload, so a
	 * failed attempt keeps it until the next init reply replaces it.
	 */
	private long offset = 0;
	private InputStream fi = null;

	/**
	 * Validates the task, then runs the upload on mIOTaskExecutor. Each early failure marks the
	 * task failed and moves the queue on with removeGroupAndStartNewOne.
	 */
	private void executeUploadTask(final AsusWebStorageIOTask task) {
		final File file = new File(task.taskInfo.getSrcPath());
		final String desPath = task.taskInfo.getDstPath();
		Log.d("AsusWebStorage.java", "executeUploadTask desPath:"+desPath + " getSrcPath:"+task.taskInfo.getSrcPath()+" filename:"+task.taskInfo.getFileName());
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
			// A removed card only reports state 2 and moves the queue on. The task's status and
			// error code are left unchanged here.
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
			// Run before the task is marked running, so a numeric id or config failure never
			// produces a running state.
			final ApiConfig apiCfg = createApiConfig(task.getGroupToken());
			if (apiCfg == null) {
				Log.e("AsusWebStorage.java", "apiCfg == null");
				task.taskInfo.setErrorCode(4);
				task.setStatus(6, true);	// Failed
				removeGroupAndStartNewOne(task.getGroup());
				return;
			}

			task.setStatus(1, true);	// Running
			// The operation is stored on the task so it can be cancelled. onPostExecute clears it
			// again.
			task.uploadOperation = new AsyncTask<Void, Long, Boolean>() {
				private int errorCode;
				private String errorString;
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
							// The wait grows linearly with the retry count: counter 3 waits 6000
							// ms. The retry limit in onPostExecute keeps the counter at most 6, so
							// the longest wait is 12000 ms.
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
					// The capacity request runs only when the group's progress index is 0. Later
					// items in the group skip it.
					firsteStatus = task.getGroup().getProgressIndex();
					// Check available freecapacity
					if ( firsteStatus == 0){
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
								// External entities are turned off for the server reply. A parser
								// that rejects these features is still used with its defaults.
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
								// A missing freecapacity element throws here. The outer catch then
								// reports it as 999.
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
									// The group total is shifted to whole 2^20-byte units before
									// the comparison. For example, 3,500,000 bytes becomes 3, so
									// any remainder under 1 MiB is not counted.
									if (task.getGroup().getTotalFileSize(false)>>20 > Long.parseLong(freecapacity)) {
										Log.e("AsusWebStorage.java", "executeUploadTask resume insufficient storage");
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
						// Epoch seconds. The time zone does not change getTimeInMillis, so all
						// three timestamps carry the same value.
						Long createTime = Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis() / 1000;
						String folderinfo=
								"<creationtime>" + createTime + "</creationtime>" +
										"<lastaccesstime>" + createTime + "</lastaccesstime>" +
										"<lastwritetime>" + createTime + "</lastwritetime>";
						if (DBG) Log.d("AsusWebStorage.java", "createFolder entryId: " + task.taskInfo.getDstPath());
						if (DBG) Log.d("AsusWebStorage.java", "createFolder apiCfg.currentFolderId: " + apiCfg.currentFolderId);

						String folderId = null;
						FolderCreateHelper fcHelper = new FolderCreateHelper(task.taskInfo.getDstPath(), task.taskInfo.fileName, folderinfo);
						try {
							FolderCreateResponse response = (FolderCreateResponse) fcHelper.process(apiCfg);
							status = response.getStatus();
							if (status == APIException.GENERAL_SUCC) {
								folderId = String.valueOf(response.getId());
							}
						} catch (APIException e1) {
							Log.e("AsusWebStorage.java", "FolderCreateResponse APIException e.status:" + e1.status);
							// On 214 the folder is created once more under a time-suffixed name.
							// Any other failure keeps its status for the switch below.
							if (e1.status == 214)
							{
								if (DBG) Log.d("AsusWebStorage.java", "in executeUploadTask,folder has existed on cloud,try to change name.");
								SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
								// The colons are stripped from HH:mm:ss, so "photos" at 14:05:09
								// becomes "photos_140509".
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
						// With no folder id and status 0, errorCode keeps whatever value it
						// already had.
						if (folderId == null || folderId.length() <= 0)
						{
							if (status != 0) {
								errorCode = awsErrorConvert(status);
							}
							errorString = "Create Remote Folder Fail:" + errorString;
							ret = false;
							return ret;
						}
						else
						{
							task.taskInfo.setFileId(folderId);
						}
					}else{
						if(DBG) Log.d("AsusWebStorage.java", "fileCheckSum:"+task.taskInfo.fileCheckSum);
						// The checksum is computed once and kept in taskInfo, so retries of the
						// same task skip rereading the file.
						if (task.taskInfo.fileCheckSum == null) {
							if(DBG) Log.d("AsusWebStorage.java", "task.taskInfo.fileCheckSum == null Calculating file checksum...");
							MessageDigest msgDigest = null;
							int code = 0;
							try {
								msgDigest = MessageDigest.getInstance("SHA-512");
							} catch (NoSuchAlgorithmException e) {
								code = 6006;
								e.printStackTrace();
							} catch (Exception e) {
								code = 6006;
								e.printStackTrace();
							}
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
							if (code == 6006 || code == 206) {
								ret = false;
								return ret;
							}
						}

						InitBinaryUploadResponse initresopnse = null;

						try {
							Log.d("AsusWebStorage.java", "Initial Binary Uploading...,parentid="+Long.parseLong(task.taskInfo.getDstPath())+",attribute="+task.taskInfo.attribute+",filesize="+task.taskInfo.size);
							InitBinaryUploadHelper ibuHelper = new InitBinaryUploadHelper(
									apiCfg.token,
									Long.parseLong(task.taskInfo.getDstPath()),
									task.taskInfo.fileName,
									task.taskInfo.attribute,
									task.taskInfo.size,
									task.taskInfo.fileCheckSum);
							// Passing the earlier transaction id lets the server continue that
							// upload. A successful init then returns the offset to resume from.
							if (task.taskInfo.translationId != null) {
								ibuHelper.setTransactionId(task.taskInfo.translationId);
							}
							initresopnse = (InitBinaryUploadResponse) ibuHelper.process(apiCfg);
							if (initresopnse.getStatus() != APIException.GENERAL_SUCC) {
								errorCode = awsErrorConvert(initresopnse.getStatus());
								ret = false;
								return ret;
							}else{
								task.taskInfo.translationId = initresopnse.getTransactionId();
								// updateTaskInfo is called each time translationId and offset
								// change.
								offset = initresopnse.getOffSet();
								updateTaskInfo(task);
								if(DBG) Log.d("AsusWebStorage.java", "End Binary Uploading... translationId = " + task.taskInfo.translationId + " offset:"+ offset);
							}
						} catch (APIException e) {
							if(DBG) Log.e("AsusWebStorage.java","uploadOperation APIException,errorCode="+e.status);
							if (e.status == 214) {
								SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
								if (DBG) Log.d("AsusWebStorage.java", "in executeUploadTask,file has existed on cloud,try to change name.");
								// Insert the time before the extension, or append it when there is none
								String timeSuffix = "_" + dateFormat.format(new Date()).replaceAll(":", "");
								int dotIndex = task.taskInfo.fileName.lastIndexOf('.');
								String newFileName;
								// ".pdf" on "report.pdf" gives "report_140509.pdf". "README" gives
								// "README_140509". ".bashrc" has its dot at index 0 and gives
								// "_140509.bashrc".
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

						// When the init reply already carries a positive file id, no bytes are
						// sent and the finish call is skipped.
						if (initresopnse.getFileId() == null || initresopnse.getFileId() <= 0) {
							// Upload the file content through the relay
							String transId = task.taskInfo.translationId;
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

							Log.d("AsusWebStorage.java", "Resume Binary Uploading... token=" + apiCfg.token + ",transId=" + task.taskInfo.translationId + ",srcPath=" + task.taskInfo.srcPath);
							long val = 0L;
							// The relay path carries the token, the transaction id and the current
							// ApiCookies.sid. It is resolved against apiCfg.webRelay.
							https_url = "/webrelay/resumebinaryupload/"+"?tk="+apiCfg.token+"&tx="+task.taskInfo.translationId+"&dis="+ApiCookies.sid;
							byte[] buffer = null;
							try {
								fi = new FileInputStream(new File(task.taskInfo.getSrcPath())); // fetch file name
								if (fi != null) {
									// Continue from the offset reported by the server
									if (offset != 0) {
										bis = new BufferedInputStream(fi);
										// Bytes before the server offset are skipped. val starts
										// at the offset, so the reported progress counts bytes
										// already on the server.
										bis.skip(offset);
										fi = new BufferedInputStream(bis);
										val = offset;
									}
								} else {
									Log.e("AsusWebStorage.java", "fi == null");
									ret = false;
									return ret;
								}

								conn = ResumeUploadConnection(apiCfg.webRelay, https_url);
								os = conn.getOutputStream();

								buffer = new byte[8192];
								int readin = 0;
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
									// Each 8192-byte write publishes the running total together
									// with the full file size. onProgressUpdate then decides
									// whether to forward it.
									publishProgress(val, task.taskInfo.size);
								}
								is = conn.getInputStream();
								is.close();
								os.flush();
								os.close();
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
								// Finishing uses the same transaction id as the relay upload. The
								// file id comes from this reply rather than from init.
								FinishBinaryUploadHelper fbuHelper = new FinishBinaryUploadHelper(
										apiCfg.token,
										task.taskInfo.translationId);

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
							// Cleared only after a successful finish, so the next upload starts a
							// fresh transaction from byte 0.
							task.taskInfo.translationId = null;
							offset = 0;
							fi = null;
						} else {
							//Finish in init. reslut
							Long fileId = initresopnse.getFileId();
							if(DBG) Log.d("AsusWebStorage.java", "Get FileId:" + fileId);
							task.taskInfo.setFileId("" + fileId);
						}
					}
					ret = true;
					return ret;
				}

				@Override
				protected void onProgressUpdate(Long... values) {
					// Progress from a cancelled or paused task is dropped.
					if (task.isCancel() || task.isPause()) {
						return;
					}
					curProcess = values[0];
					task.taskInfo.progress = curProcess;
					// A progress event is sent when the growth since the last send exceeds 1% of
					// the size or 512 KiB. For a 10 MiB file, 1% is about 104,858 bytes. Above 50
					// MiB, the 512 KiB limit is reached first.
					if (curProcess - lastProcess > (values[1]*0.01) || (curProcess - lastProcess) > (512 * 1024)) {
						sendOnTaskProcess(task.taskInfo, values[1], curProcess);
						lastProcess = curProcess;
					}
				}

				@Override
				protected void onCancelled(Boolean result) {
					// Resetting the counter lets a later resume start with no retry delay.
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
					// Cleared before the cancel check, so a cancelled or paused task also drops
					// its operation.
					task.uploadOperation = null;
					// Do nothing when it is cancelled by user
					if (task.isCancel() || task.isPause()) {
						return;
					}

					if (result) {
						task.taskInfo.setTryCounter(0);
						// A full-size progress event is sent because the throttling above may have
						// skipped the last steps.
						sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);

						task.setStatus(5, true);	// Complete
						if (task.taskInfo.isDirectory()) {
							// The created folder id is applied before the next task starts.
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
							// The retry re-runs mCurTask rather than this task. Without a current
							// task, the code falls through to the failure path.
							if(mCurTask != null) {
								if (DBG) Log.d("jdoetest","try again!");
								mCurTask.resume();
								executeTask(mCurTask, true);
								return;
							}
						}
						// The counter is reset before failing, so a manual restart begins with no
						// delay.
						task.taskInfo.setTryCounter(0);

						// Notify task failed
						errorString = "error status:" + errorCode;
						task.taskInfo.setErrorCode(errorCode);
						task.taskInfo.setErrorMsg(errorString);
						task.setStatus(6, true);	// Failed
						// Only fatal errors drop the whole group. Other failures leave the group
						// in place.
						if (isFatalError(errorCode)) {
							removeGroupAndStartNewOne(task.getGroup());
						}
					}
				}
			}.executeOnExecutor(mIOTaskExecutor);
		}
	}
}
