package com.teltario.service.cloudstorage.skyDrive;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import com.teltario.service.cloudstorage.CloudHandler;
import com.teltario.service.cloudstorage.MyLog;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveOperationException;
import com.microsoft.live.LiveOperationResult;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class SkyDriveService extends CloudHandler{
	
	public static final String[] SCOPES = {"wl.signin", "wl.basic", "wl.offline_access", "wl.skydrive_update", "wl.contacts_create" };
	
	private Context mContext;
	private Handler mCloudStorageHandler;

	
	// search file
	private void searchFile(MsgObj msgObj, Messenger serviceMessager){
		// Runs a paged search and posts one message 115 per page to mCloudStorageHandler. The
		// setup checks below reply through sendErrMsg instead and request no page.
		try {
			// Index 0 is read as the access token, 1 as its expiry Date and 2 as the refresh
			// token.
			Object[] skyDriveTokens = createSkyDriveTokens(msgObj.getStorageObj().getAccount());
			if(skyDriveTokens == null)
			{
				MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_SEARCH_FILES", true);
				MyLog.d("SkyDriveService", "---------\terrMsg: 4 ---------", true);
				sendErrMsg(msgObj, serviceMessager, 115, 4);
				return;
			}

			String query = msgObj.getArgument();
			if (query == null) {
				MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_SEARCH_FILES", true);
				MyLog.d("SkyDriveService", "---------\terrMsg: 5 ---------", true);
				sendErrMsg(msgObj, serviceMessager, 115, 5);
				return;
			}

			// connect to SkyDrive
			LiveAuthClient auth = new LiveAuthClient(mContext, "YOUR_SKYDRIVE_CLIENT_ID");
			auth.getSession().setScopes(Arrays.asList(SCOPES));
			auth.getSession().setAccessToken((String) (skyDriveTokens[0]));
			auth.getSession().setExpiresIn((Date) (skyDriveTokens[1]));
			auth.getSession().setRefreshToken((String) (skyDriveTokens[2]));
			LiveConnectSession session = auth.getSession();
			LiveConnectClient client = new LiveConnectClient(session);

			// The offset is appended on each request. It must stay in step with limit=200 and the
			// step of 200 below.
			String path = "me/skydrive/search?q=" + query + "&limit=200&offset=";
			int offset = 0;
			// 1 while a full page came back and another one may follow
			int hasNextPage = 0;
			
			int pageNum = 0;
			
			do {
				MsgObj pageMsgObj = new MsgObj(msgObj.getStorageObj());
				pageMsgObj.setArgument(query);
				pageMsgObj.setMsgId(msgObj.getMsgId());
				String errCode = null;
				int resultCode = -1;
				try {
					// Reset first, so that a server error or any exception ends the loop once its
					// page has been sent.
					hasNextPage = 0;
					String errMsg = null;
					
					LiveOperationResult result = client.get(path + offset);

					JSONObject jsonObj = result.getResult();
					if (jsonObj.has("error")) {
						JSONObject errorObj = jsonObj.optJSONObject("error");
						errMsg = errorObj.optString("message");
						errCode = errorObj.optString("code");
						MyLog.w("SkyDriveService", errCode + ": " + errMsg);
					}
					else {
						JSONArray data = jsonObj.optJSONArray("data");
						// Only an exactly full page asks for more. With 450 hits the offsets are
						// 0, 200 and 400, and page 3 holds 50. With 400 hits a third request
						// returns no data, and page 3 goes out empty as the end page.
						hasNextPage = (data != null && data.length() == 200) ? 1 : 0;
						if (data != null && data.length() > 0) {
							MsgObj.FileObj[] fileObjs = new MsgObj.FileObj[data.length()];
			                for (int i = 0; i < data.length(); i++) {
			                	SkyDriveFile skyDriveFile = SkyDriveFile.create(data.optJSONObject(i));
			                	boolean isFolder = SkyDriveFileUtility.isSkyDriveDirectory(skyDriveFile);
			                	
			                	String lastModTime = skyDriveFile.getUpdatedTime();
			        			SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ"); // Parse SkyDrive API modification time format 
			        			// A ParseException on either timestamp drops the rest of the page
			        			// and ends the search.
			        			Date lastModDate = dt.parse(lastModTime); // Convert SkyDrive lastModTime to java Date
			        			long lastModDateLong = (lastModDate == null ? 0 : lastModDate.getTime());
			        			
			        			String creatTime = skyDriveFile.getCreatedTime();
			                	fileObjs[i] = new MsgObj.FileObj(skyDriveFile.getName(), "", isFolder, skyDriveFile.getSize(), lastModDateLong, isFolder? "DWR" : "-WR", false);
			                	fileObjs[i].setFileId(skyDriveFile.getId());
			                	fileObjs[i].setParentId(skyDriveFile.getParentId());
			                	fileObjs[i].setHasThumbnail(SkyDriveFileUtility.getThumbnailSource(skyDriveFile) != null);
			                	fileObjs[i].setThumbnailUri(skyDriveFile.getThumbnailUrl());
			                	
			                	if (skyDriveFile.getType().equals("photo")){
									int width = skyDriveFile.getWidth();
									int height = skyDriveFile.getHeight();
									MsgObj.ImageObj image = new MsgObj.ImageObj(width, height);
									
									image.setCameraMake(skyDriveFile.getCameraMake());
									image.setCameraModel(skyDriveFile.getCameraModel());
					
									// Location is read only when the raw item carries a location
									// object.
									JSONObject locJobj = data.optJSONObject(i).optJSONObject("location");
									if(locJobj != null)
									{
										SkyDriveFile.Location loc = skyDriveFile.getLocation();
										image.setLocationAltitude(loc.getAltitude());
										image.setLocationLatitude(loc.getLatitude());
										image.setLocationLongitude(loc.getLongitude());
									}
									
									fileObjs[i].setImage(image);	
								}
			                	else if (skyDriveFile.getType().equals("audio")){
									String title = skyDriveFile.getTitle();
									String album = skyDriveFile.getAlbum();
									String artist = skyDriveFile.getArtist();
									long duration = skyDriveFile.getDuration();
									MsgObj.AudioObj audio = new MsgObj.AudioObj(title, album, artist, duration);
									fileObjs[i].setAudio(audio);
								}
			                	
			                	dt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ"); // Parse SkyDrive API creation time format 
			        			Date creatDate = dt.parse(creatTime); // Convert SkyDrive creatTime to java Date
			        			long creatDateLong = (creatDate == null ? 0 : creatDate.getTime());
			        			
			        			fileObjs[i].setCreateTime(creatDateLong);
			                	// The same array is attached on every pass. A failure partway
			                	// through leaves the entries from the failing one onward null.
			                	pageMsgObj.setFileObjFiles(fileObjs);		                	
			                }
						}
						// Stays -1 for an "error" reply or a caught exception. In that case the
						// message carries the parsed error code.
						resultCode = 1;
					}
					
				} catch (LiveOperationException e) {
					MyLog.d("SkyDriveService", "LiveOperationException: " + e.getMessage());
					e.printStackTrace();
					
					errCode = "LiveOperationException";
					
				} catch (ParseException e) {
					MyLog.d("SkyDriveService", "ParseException: " + e.getMessage());
					e.printStackTrace();
					
					errCode = "ParseException";
					
				} catch (Exception e) {
					MyLog.d("SkyDriveService", "Exception: " + e.getMessage());
					e.printStackTrace();

					errCode = "Exception";
					
				} finally {
					// Runs for every page, whether it succeeded or not, so the receiver always
					// gets a final message with endPage true. pageNum is pre-incremented, so pages
					// count from 1.
					pageMsgObj.setPageNum(++pageNum);
					pageMsgObj.setEndPage(hasNextPage == 0);
					pageMsgObj.setErrMsg(parseErrMsg(errCode));
					pageMsgObj.setResultCode(resultCode);
					
					Message respMsg = Message.obtain(null, 115, pageMsgObj);
					respMsg.replyTo = serviceMessager;				
					MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_SEARCH_FILES", true);
					MyLog.d("SkyDriveService", "---------\terrMsg: " + pageMsgObj.getErrMsg() + " ---------", true);
					MyLog.d("SkyDriveService", "---------\tpage Number: " + pageMsgObj.getPageNum() + " ---------", true);
					MyLog.d("SkyDriveService", "---------\tis end page: " + pageMsgObj.getEndPage() + " ---------", true);
					mCloudStorageHandler.sendMessage(respMsg);
				}
				offset += 200;	
			} while (hasNextPage == 1);
		} catch (Throwable undeclared) {
			throw rethrow$(undeclared);
		}
	}
}
