package com.teltario.service.cloudstorage.skyDrive;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.teltario.service.cloudstorage.CloudHandler;
import com.teltario.service.cloudstorage.FileUtility;
import com.teltario.service.cloudstorage.MyLog;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveOperationException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class SkyDriveService extends CloudHandler {
    /**
     * The permission scopes requested by the application.
     */
    public static final String[] SCOPES = new String[] { "wl.signin",
            "wl.basic", "wl.offline_access", "wl.skydrive_update",
            "wl.contacts_create" };

    private Handler mCloudStorageHandler;
    private Context mContext;

    private void getFolderList(MsgObj msgObj, Messenger replyTo) {
        Object[] tokens = createSkyDriveTokens(msgObj.getStorageObj()
                .getAccount());
        // With no stored tokens, an error reply is sent and no request is made.
        if (tokens == null) {
            MyLog.d("SkyDriveService", "SkyDriveService : " + "MSG_CLOUD_RESPONE_FOLDER_LIST", true);
            MyLog.d("SkyDriveService", "---------\t" + "errMsg: " + 4 + " ---------", true);
            sendErrMsg(msgObj, replyTo, 104, 4);
            return;
        }

        MsgObj.FileObj fileObjPath = msgObj.getFileObjPath();
        if (fileObjPath == null) {
            MyLog.d("SkyDriveService", "SkyDriveService : " + "MSG_CLOUD_RESPONE_FOLDER_LIST", true);
            MyLog.d("SkyDriveService", "---------\t" + "errMsg: " + 5 + " ---------", true);
            sendErrMsg(msgObj, replyTo, 104, 5);
            return;
        }

        // The session is filled from stored tokens: index 0 is the access token, index 1 the
        // expiry Date and index 2 the refresh token.
        LiveAuthClient liveAuthClient = new LiveAuthClient(mContext, "YOUR_CLIENT_ID");
        LiveConnectSession session = liveAuthClient.getSession();
        session.setScopes(Arrays.asList(SCOPES));
        session.setAccessToken((String) tokens[0]);
        session.setExpiresIn((Date) tokens[1]);
        session.setRefreshToken((String) tokens[2]);
        session = liveAuthClient.getSession();

        LiveConnectClient liveConnectClient = new LiveConnectClient(session);
        int pageNum = 0;
        String argument = null;
        // A null or empty argument is treated as "0", which gives the plain file listing.
        if (msgObj.getArgument() == null || msgObj.getArgument().equals("")) {
            argument = "0";
        } else {
            argument = msgObj.getArgument();
        }
        String path = fileObjPath.getFullPath();
        String fileId = fileObjPath.getFileId();

        if (fileId == null) {
            MyLog.d("SkyDriveService", "SkyDriveService : " + "MSG_CLOUD_RESPONE_FOLDER_LIST", true);
            MyLog.d("SkyDriveService", "---------\t" + "errMsg: " + 5 + " ---------", true);
            sendErrMsg(msgObj, replyTo, 104, 5);
            return;
        }

        MyLog.d("SkyDriveService", "FOLDER ID: " + fileId);

        String oriFolderPath = null;
        // "root" is not an id the service accepts directly, so the request goes to the
        // "me/skydrive" alias instead.
        if ("root".equals(fileId)) {
            oriFolderPath = "me/skydrive";
            fileId = oriFolderPath;
        }

        // Argument "3" lists shared items and "4" lists recent documents. Every other value,
        // including the default "0", lists the folder's files.
        String folderPath = fileId + "/files";
        if ("3".equals(argument)) {
            folderPath = fileId + "/shared";
        } else if ("4".equals(argument)) {
            folderPath = fileId + "/recent_docs";
        }

        final int LIMIT = 200;
        int offset = 0;

        // true while a full page was returned, so another page may follow
        boolean isEndPage;
        String errMsg;
        int resultCode;
        do {

            // A fresh MsgObj is built for each page, so every page goes out as its own message.
            MsgObj msgGetSubFileList = new MsgObj(msgObj.getStorageObj());
            msgGetSubFileList.setMsgId(msgObj.getMsgId());
            msgGetSubFileList.setFileObjPath(msgObj.getFileObjPath());
            String tmpFolderPath = folderPath + "?limit=" + LIMIT + "&offset="
                    + offset;
            // These are reset on every pass so that a previous page's success or error cannot leak
            // into this page's reply.
            isEndPage = false;
            errMsg = null;
            resultCode = -1;
            Message msgResponse = null;
            try {
                LiveOperation liveOperation = liveConnectClient
                        .get(tmpFolderPath);
                JSONObject result = liveOperation.getResult();

                JSONArray data = null;
                // An error object in the response body leaves resultCode at -1 and isEndPage
                // false. The error code is reported and no further page is requested.
                if (result.has("error")) {
                    JSONObject error = result.optJSONObject("error");
                    String message = error.optString("message");
                    String code = error.optString("code");
                    errMsg = code;
                    MyLog.w("SkyDriveService", code + ": " + message);
                } else {
                    data = result.optJSONArray("data");
                    // A page is full when exactly LIMIT items come back, and only then is the next
                    // offset requested. For example, 200 items lead to a second request at offset
                    // 200, while 150 items end the loop. A folder holding exactly 400 items
                    // therefore costs a third request that returns an empty page, and that page is
                    // the one marked as the end.
                    isEndPage = data != null && data.length() == LIMIT;
                    // A missing or empty data array still counts as success (resultCode 1), but no
                    // file list is attached to the reply.
                    if (data != null) {
                        if (data.length() > 0) {
                            MyLog.d("SkyDriveService",
                                    "data.length(): " + data.length());
                            MsgObj.FileObj[] arrFileObj = new MsgObj.FileObj[data
                                    .length()];
                            for (int i = 0; i < data.length(); i++) {
                                SkyDriveFile skyDriveFile = SkyDriveFile
                                        .create(data.optJSONObject(i));
                                boolean isDirectiory = SkyDriveFileUtility
                                        .isSkyDriveDirectory(skyDriveFile);
                                // ISO 8601 standard
                                String updatedTime = skyDriveFile
                                        .getUpdatedTime();
                                // The pattern expects a numeric zone offset such as +0000. A
                                // timestamp in any other form throws ParseException, which
                                // abandons the whole page. The files already built for that page
                                // are not sent, since they are attached only after the loop
                                // finishes.
                                SimpleDateFormat formatter = new SimpleDateFormat(
                                        "yyyy-MM-dd'T'HH:mm:ssZ");
                                Date date1 = formatter.parse(updatedTime);
                                long lastModifiedTime = date1 == null ? 0
                                        : date1.getTime();

                                String createdTime = skyDriveFile
                                        .getCreatedTime();
                                String name = skyDriveFile.getName();
                                double size = skyDriveFile.getSize();
                                String permission = isDirectiory ? "DWR" : "-WR";
                                // Every child is given the path of the requested folder, not a
                                // path of its own.
                                String fullPath = path;
                                arrFileObj[i] = new MsgObj.FileObj(name, fullPath, isDirectiory, size,
                                        lastModifiedTime, permission, false);
                                arrFileObj[i].setFileId(skyDriveFile.getId());
                                arrFileObj[i].setParentId(skyDriveFile
                                        .getParentId());
                                // This runs for the first item received when the request was for
                                // "root". After that, oriFolderPath holds a parent id rather than
                                // "me/skydrive". The reply's path then carries that real id in
                                // place of the "root" alias.
                                if (oriFolderPath != null) {
                                    if (oriFolderPath.equals("me/skydrive")) {
                                        oriFolderPath = skyDriveFile
                                                .getParentId();
                                        MsgObj.FileObj fileObj = msgGetSubFileList
                                                .getFileObjPath();
                                        fileObj.setFileId(oriFolderPath);
                                    }
                                }
                                arrFileObj[i]
                                        .setHasThumbnail(SkyDriveFileUtility
                                                .getThumbnailSource(skyDriveFile) != null);

                                String thumbnailUri = null;
                                if (skyDriveFile.getType().equals("photo")) {
                                    thumbnailUri = SkyDriveFileUtility
                                            .getNormalSource(skyDriveFile);
                                } else {
                                    thumbnailUri = skyDriveFile.getThumbnailUrl();
                                }

                                arrFileObj[i].setThumbnailUri(thumbnailUri);
                                if (skyDriveFile.getType().equals("photo")) {
                                    int width = skyDriveFile.getWidth();
                                    int height = skyDriveFile.getHeight();

                                    MsgObj.ImageObj imageObj = new MsgObj.ImageObj(
                                            width, height);
                                    imageObj.setCameraMake(skyDriveFile
                                            .getCameraMake());
                                    imageObj.setCameraModel(skyDriveFile
                                            .getCameraModel());

                                    // The raw JSON is checked for a location object before
                                    // getLocation() is called. Photos without location data are
                                    // left without coordinates.
                                    if (data.optJSONObject(i).optJSONObject(
                                            "location") != null) {
                                        SkyDriveFile.Location location = skyDriveFile
                                                .getLocation();

                                        imageObj.setLocationAltitude(location
                                                .getAltitude());
                                        imageObj.setLocationLatitude(location
                                                .getLatitude());
                                        imageObj.setLocationLongitude(location
                                                .getLongitude());
                                    }

                                    arrFileObj[i].setImage(imageObj);
                                } else if (skyDriveFile.getType().equals("audio")) {
                                    String title = skyDriveFile.getTitle();
                                    String album = skyDriveFile.getAlbum();
                                    String artist = skyDriveFile.getArtist();
                                    long duration = skyDriveFile.getDuration();
                                    MsgObj.AudioObj audioObj = new MsgObj.AudioObj(
                                            title, album, artist, duration);
                                    arrFileObj[i].setAudio(audioObj);
                                }

                                Date date = formatter.parse(createdTime);
                                long milSec = date == null ? 0 : date.getTime();
                                arrFileObj[i].setCreateTime(milSec);
                                arrFileObj[i].setMimeType(FileUtility.getMimeType(skyDriveFile.getName()));
                                Log.d("SkyDriveService", "name: " + skyDriveFile.getName() + "; mimetype: " + FileUtility.getMimeType(skyDriveFile.getName()));

                            }
                            msgGetSubFileList.setFileObjFiles(arrFileObj);

                        }
                    }
                    resultCode = 1;
                }
            } catch (LiveOperationException e) {
                MyLog.d("SkyDriveService", "LiveOperationException: " + e.getMessage());
                e.printStackTrace();
                errMsg = "LiveOperationException";
            } catch (ParseException e) {
                MyLog.d("SkyDriveService", "ParseException: " + e.getMessage());
                e.printStackTrace();
                errMsg = "ParseException";
            } catch (Exception e) {
                MyLog.d("SkyDriveService", "exception: " + e.getMessage());
                e.printStackTrace();
                errMsg = "Exception";
            } finally {
                // This runs in finally so that every request, successful or not, produces exactly
                // one reply message. Page numbers start at 1.
                pageNum++;
                msgGetSubFileList.setPageNum(pageNum);
                // The end-page flag is the inverse of isEndPage, so the last message sent always
                // carries endPage true. That includes a page that failed, because an error leaves
                // isEndPage false and stops the loop.
                if (isEndPage) {
                    msgGetSubFileList.setEndPage(false);
                } else {
                    msgGetSubFileList.setEndPage(true);
                }
                msgGetSubFileList.setErrMsg(parseErrMsg(errMsg));
                msgGetSubFileList.setResultCode(resultCode);
                msgResponse = Message.obtain(null,
                        104, msgGetSubFileList);
                msgResponse.replyTo = replyTo;

                MyLog.d("SkyDriveService", "SkyDriveService : " + "MSG_CLOUD_RESPONE_FOLDER_LIST", true);
                MyLog.d("SkyDriveService", "---------\t" + "errMsg: " + msgGetSubFileList.getErrMsg() + " ---------", true);
                MyLog.d("SkyDriveService", "---------\t" + "page Number: " + msgGetSubFileList.getPageNum() + " ---------", true);
                MyLog.d("SkyDriveService", "---------\t" + "is end page: " + msgGetSubFileList.getEndPage() + " ---------", true);
                mCloudStorageHandler.sendMessage(msgResponse);
            }

            offset += LIMIT;
        } while (isEndPage);
    }

}
