package com.teltario.service.cloudstorage.skyDrive;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.text.format.Formatter;
import android.util.Log;

import com.teltario.service.cloudstorage.CloudHandler;
import com.teltario.service.cloudstorage.MyLog;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveOperationException;
import java.util.Arrays;
import java.util.Date;
import org.json.JSONObject;

/**
 * Serves storage requests for an account, posting each reply to mCloudStorageHandler with the
 * caller's Messenger attached.
 */
public class SkyDriveService extends CloudHandler {

	private Context mContext;
	private Handler mCloudStorageHandler;

	public static final String[] SCOPES = { "wl.signin", "wl.basic", "wl.offline_access", "wl.skydrive_update", "wl.contacts_create" };

	/**
	 * Fetches the drive quota and replies on message 103 with total and used bytes, or -1 and an
	 * error message.
	 */
	private void getStorageUsage(MsgObj msgObj, Messenger replyTo){
		// The token array holds the access token, its expiry Date and the refresh token, at
		// indices 0, 1 and 2.
		Object skyDriveTokens[] = createSkyDriveTokens(msgObj.getStorageObj().getAccount());
		// Without tokens no session can be built, so the caller gets error 4 on message 103 and no
		// request is made.
		if (skyDriveTokens == null) {
			int errMsg = 4;
			MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_STORAGE_USAGE", true);
			MyLog.d("SkyDriveService", "---------	errMsg: " + errMsg + " ---------", true);
			sendErrMsg(msgObj, replyTo, 103, errMsg);
		} else {
			LiveAuthClient mAuthClient = new LiveAuthClient(mContext, "YOUR_CLIENT_ID");
			mAuthClient.getSession().setScopes(Arrays.asList(SCOPES));
			mAuthClient.getSession().setAccessToken((String) skyDriveTokens[0]);
			mAuthClient.getSession().setExpiresIn((Date) skyDriveTokens[1]);
			mAuthClient.getSession().setRefreshToken((String) skyDriveTokens[2]);

			LiveConnectSession session = mAuthClient.getSession();
			int resultCode;
			String code = null;
			try {
				LiveConnectClient client = new LiveConnectClient(session);
				LiveOperation qtLiveOperation = client.get("/me/skydrive/quota");
				JSONObject result = qtLiveOperation.getResult();

				// The service can report failure in the JSON body instead of throwing; its code is
				// kept for parseErrMsg.
				if (result.has("error")) {
					JSONObject error = result.optJSONObject("error");
					String message = error.optString("message");
					code = error.optString("code");
					MyLog.w("SkyDriveService", code + ": " + message);
					resultCode = -1;
				} else {
					SkyDriveFile quotaFile = SkyDriveFile.create(result);
					MyLog.d("SkyDriveService", "Total quota : " + Formatter.formatFileSize(mContext, quotaFile.getQuota())
							+ " , Used quota : " + Formatter.formatFileSize(mContext, quotaFile.getQuota() - quotaFile.getAvailable()));
					msgObj.getStorageObj().setStorageQuota(quotaFile.getQuota());
					// Used space is quota minus available, e.g. quota 5,368,709,120 and available
					// 1,073,741,824 give 4,294,967,296.
					msgObj.getStorageObj().setStorageQuotaUsed(quotaFile.getQuota() - quotaFile.getAvailable());
					resultCode = 1;
				}
			} catch (LiveOperationException e) {
				MyLog.d("SkyDriveService", "LiveOperationException: " + e.getMessage());
				e.printStackTrace();
				msgObj.setResultCode(-1);
				msgObj.setErrMsg(parseErrMsg("LiveOperationException"));
				Message reply = Message.obtain(null, 103, msgObj);
				reply.replyTo = replyTo;
				MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_STORAGE_USAGE", true);
				MyLog.d("SkyDriveService", "---------	errMsg: " + msgObj.getErrMsg() + " ---------", true);
				mCloudStorageHandler.sendMessage(reply);
				// Returning here keeps the success reply below from being sent a second time.
				return;
			} catch (Exception e) {
				MyLog.d("SkyDriveService", "Exception: " + e.getMessage());
				e.printStackTrace();
				msgObj.setResultCode(-1);
				msgObj.setErrMsg(parseErrMsg("Exception"));
				Message reply = Message.obtain(null, 103, msgObj);
				reply.replyTo = replyTo;
				MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_STORAGE_USAGE", true);
				MyLog.d("SkyDriveService", "---------	errMsg: " + msgObj.getErrMsg() + " ---------", true);
				mCloudStorageHandler.sendMessage(reply);
				return;
			} catch (Throwable e) {
				// Still reply to the caller before the error propagates
				msgObj.setResultCode(-1);
				// Only Errors and other non-Exception throwables reach this branch, since
				// Exception is caught above; code holds whatever the error body supplied, or null.
				msgObj.setErrMsg(parseErrMsg(code));
				Message reply = Message.obtain(null, 103, msgObj);
				reply.replyTo = replyTo;
				MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_STORAGE_USAGE", true);
				MyLog.d("SkyDriveService", "---------	errMsg: " + msgObj.getErrMsg() + " ---------", true);
				mCloudStorageHandler.sendMessage(reply);
				throw e;
			}
			msgObj.setResultCode(resultCode);
			msgObj.setErrMsg(parseErrMsg(code));
			Message reply = Message.obtain(null, 103, msgObj);
			reply.replyTo = replyTo;
			MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_STORAGE_USAGE", true);
			MyLog.d("SkyDriveService", "---------	errMsg: " + msgObj.getErrMsg() + " ---------", true);
			mCloudStorageHandler.sendMessage(reply);
		}
	}

	/**
	 * Resolves source and thumbnail URLs for each requested file and replies once per file on
	 * message 126.
	 */
	private void getFileUri(MsgObj msgObj, Messenger replyTo) {
		Object skyDriveTokens[] = createSkyDriveTokens(msgObj.getStorageObj().getAccount());
		if (skyDriveTokens == null) {
			int errMsg = 4;
			MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_FILE_URI", true);
			MyLog.d("SkyDriveService", "---------	errMsg: " + errMsg + " ---------", true);
			sendErrMsg(msgObj, replyTo, 126, errMsg);
		} else {
			MsgObj.FileObj[] files = msgObj.getFileObjFiles();
			// A null or empty file list is answered once with error 5 and no request.
			if (files == null || files.length == 0) {
				int errMsg = 5;
				MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_FILE_URI", true);
				MyLog.d("SkyDriveService", "---------	errMsg: " + errMsg + " ---------", true);
				sendErrMsg(msgObj, replyTo, 126, errMsg);
			} else {
				LiveAuthClient mAuthClient = new LiveAuthClient(mContext, "YOUR_CLIENT_ID");
				mAuthClient.getSession().setScopes(Arrays.asList(SCOPES));
				mAuthClient.getSession().setAccessToken((String) skyDriveTokens[0]);
				mAuthClient.getSession().setExpiresIn((Date) skyDriveTokens[1]);
				mAuthClient.getSession().setRefreshToken((String) skyDriveTokens[2]);

				LiveConnectSession session = mAuthClient.getSession();
				// Each file gets its own reply on message 126, so a failure on one entry does not
				// stop the rest.
				for (int index = 0; index < files.length; ++index) {
					if (files[index] == null || files[index].getFileId() == null) {
						int errMsg = 5;
						MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_FILE_URI", true);
						MyLog.d("SkyDriveService", "---------	errMsg: " + errMsg + " ---------", true);
						// The rejected entry, which may be null, is attached so the caller can
						// tell which file failed.
						msgObj.setFileObjPath(files[index]);
						sendErrMsg(msgObj, replyTo, 126, errMsg);
					} else {
						String fileId = files[index].getFileId();
						// "root" is mapped to the drive's root path; every other id is used as the
						// request path unchanged.
						if ("root".equals(fileId))
							fileId = "me/skydrive";
						LiveConnectClient client = new LiveConnectClient(session);
						int resultCode;
						MsgObj tmp;
						String code = null;
						try {
							LiveOperation qtLiveOperation = client.get(fileId);
							JSONObject result = qtLiveOperation.getResult();
							if (result.has("error")) {
								JSONObject error = result.optJSONObject("error");
								String message = error.optString("message");
								code = error.optString("code");
								MyLog.w("SkyDriveService", code + ": " + message);
								resultCode = -1;
							} else {
								SkyDriveFile skyDriveFile = SkyDriveFile.create(result);
								files[index].setSourceUri(skyDriveFile.getSource());
								// Photos take their normal-size source as thumbnail; other types
								// use the service's thumbnail URL.
								String thmbUri = skyDriveFile.getType().equals("photo") ? SkyDriveFileUtility.getNormalSource(skyDriveFile)
										: skyDriveFile.getThumbnailUrl();
								files[index].setThumbnailUri(thmbUri);
								// URLs are treated as valid for 55 minutes
								files[index].setUrlExpiresIn(System.currentTimeMillis() + 55 * 60 * 1000);
								Log.d("SkyDriveService", "EXPIRES TIME: " + files[index].getUrlExpiresIn());
								resultCode = 1;
							}
						} catch (LiveOperationException e) {
							MyLog.d("SkyDriveService", "LiveOperationException: " + e.getMessage());
							e.printStackTrace();
							// A fresh MsgObj per file means each reply carries exactly one file
							// while sharing the same storage object.
							tmp = new MsgObj(msgObj.getStorageObj());
							tmp.setResultCode(-1);
							tmp.setErrMsg(parseErrMsg("LiveOperationException"));
							// URIs and expiry are cleared so a failed entry never carries URLs
							// from an earlier request.
							files[index].setThumbnailUri(null);
							files[index].setSourceUri(null);
							files[index].setUrlExpiresIn(0);
							tmp.setFileObjPath(files[index]);
							Message reply = Message.obtain(null, 126, tmp);
							reply.replyTo = replyTo;
							MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_FILE_URI", true);
							MyLog.d("SkyDriveService", "---------	errMsg: " + tmp.getErrMsg() + " ---------", true);
							mCloudStorageHandler.sendMessage(reply);
							continue;
						} catch (Exception e) {
							MyLog.d("SkyDriveService", "Exception: " + e.getMessage());
							e.printStackTrace();
							tmp = new MsgObj(msgObj.getStorageObj());
							tmp.setResultCode(-1);
							tmp.setErrMsg(parseErrMsg("Exception"));
							files[index].setThumbnailUri(null);
							files[index].setSourceUri(null);
							files[index].setUrlExpiresIn(0);
							tmp.setFileObjPath(files[index]);
							Message reply = Message.obtain(null, 126, tmp);
							reply.replyTo = replyTo;
							MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_FILE_URI", true);
							MyLog.d("SkyDriveService", "---------	errMsg: " + tmp.getErrMsg() + " ---------", true);
							mCloudStorageHandler.sendMessage(reply);
							continue;
						} catch (Throwable e) {
							// Still reply to the caller before the error propagates
							tmp = new MsgObj(msgObj.getStorageObj());
							tmp.setResultCode(-1);
							tmp.setErrMsg(parseErrMsg(code));
							files[index].setThumbnailUri(null);
							files[index].setSourceUri(null);
							files[index].setUrlExpiresIn(0);
							tmp.setFileObjPath(files[index]);
							Message reply = Message.obtain(null, 126, tmp);
							reply.replyTo = replyTo;
							MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_FILE_URI", true);
							MyLog.d("SkyDriveService", "---------	errMsg: " + tmp.getErrMsg() + " ---------", true);
							mCloudStorageHandler.sendMessage(reply);
							// This reply goes out before the rethrow, which ends the loop, so
							// later files in the array get no reply at all.
							throw e;
						}
						tmp = new MsgObj(msgObj.getStorageObj());
						tmp.setResultCode(resultCode);
						tmp.setErrMsg(parseErrMsg(code));
						// An error body clears the entry the same way an exception does.
						if (resultCode != 1) {
							files[index].setThumbnailUri(null);
							files[index].setSourceUri(null);
							files[index].setUrlExpiresIn(0);
						}
						tmp.setFileObjPath(files[index]);
						Message reply = Message.obtain(null, 126, tmp);
						reply.replyTo = replyTo;
						MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_FILE_URI", true);
						MyLog.d("SkyDriveService", "---------	errMsg: " + tmp.getErrMsg() + " ---------", true);
						mCloudStorageHandler.sendMessage(reply);
					}
				}
			}
		}
	}

}
