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
import com.microsoft.live.LiveOperationException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SkyDriveService extends CloudHandler {
    public static final String[] SCOPES = new String[] { "wl.signin", "wl.basic",
        "wl.offline_access", "wl.skydrive_update", "wl.contacts_create" };

    /**
     * Each extension is searched separately, so adding one adds a full paging run.
     */
    static final String[] FILE_EXT_MUSIC = { ".mp3", ".m4a", ".mid", ".xmf", ".ogg", ".wav", ".amr",".flac"};
    static final String[] FILE_EXT_IMAGE = { ".jpg", ".gif", ".png", ".jpeg", ".bmp"};
    static final String[] FILE_EXT_VIDEO = { ".avi", ".mp4", ".mpeg", ".mpg", ".m4v", ".mov", ".mkv", ".vob", ".vcd", ".svcd", ".rm", ".rmvb", ".divx", ".wmv", ".3gp", ".3gpp", ".flv"};

    private Context mContext;

    private Handler mCloudStorageHandler;

    /**
     * Searches one media kind by file extension, one extension at a time and 200 results per page.
     * Each page goes to mCloudStorageHandler as message 119 with callback as replyTo. Errors 4 (no
     * stored tokens) and 5 (argument not 101, 102 or 103) are sent before any search starts.
     */
    private void searchAllMediaFile(MsgObj msgObj, Messenger callback) {
        // Element 0 is the access token, 1 the expiry Date and 2 the refresh token, matching the
        // casts below.
        Object[] tokens = createSkyDriveTokens(msgObj.getStorageObj().getAccount());
        if (tokens == null) {
            MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES", true);
            MyLog.d("SkyDriveService", "---------\terrMsg: 4 ---------", true);

            sendErrMsg(msgObj, callback, 119, 4);

            return;
        }

        Context applicationContext = this.mContext;
        LiveAuthClient liveAuthClient = new LiveAuthClient(applicationContext, "YOUR_LIVE_CLIENT_ID");

        // Scopes and tokens have to be on the session before the client is built from it.
        liveAuthClient.getSession().setScopes(Arrays.asList(SCOPES));
        liveAuthClient.getSession().setAccessToken((String) tokens[0]);
        liveAuthClient.getSession().setExpiresIn((Date) tokens[1]);
        liveAuthClient.getSession().setRefreshToken((String) tokens[2]);

        LiveConnectSession session = liveAuthClient.getSession();
        LiveConnectClient client = new LiveConnectClient(session);
        String[] ext;

        // 101 selects music, 102 images and 103 video. Any other number is answered with error 5.
        switch (Integer.valueOf(msgObj.getArgument())) {
            case 101:
                ext = FILE_EXT_MUSIC;
                break;
            case 102:
                ext = FILE_EXT_IMAGE;
                break;
            case 103:
                ext = FILE_EXT_VIDEO;
                break;
            default:
                ext = null;
                break;
        }

        if (ext == null) {
            MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES", true);
            MyLog.d("SkyDriveService", "---------\terrMsg: 5 ---------", true);

            sendErrMsg(msgObj, callback, 119, 5);
            return;
        }

        // Maps a parent id to { name, last modified, created }, with both times as boxed Longs in
        // milliseconds. The map spans every extension and page, so each parent is fetched at most
        // once per search.
        HashMap<String, Object[]> cache = new HashMap<String, Object[]>();
        // Counts the pages actually sent across all extensions, starting from 1.
        int pageNum = 0;
        // a parent id that was not found, and the parent id found for it instead
        String replacementParentId = null;
        String currentParentId = null;

        for (int j = 0; j < ext.length; ++j) {
            // The limit of 200 must stay in step with the full-page check and the offset step
            // below.
            String apiPath = "me/skydrive/search?limit=200&q=" + ext[j];
            int offset = 0;
            boolean hasMoreFiles;
            do {
                MyLog.d("SkyDriveService", "start---j: " + j);

                // Every page is a fresh message carrying the original storage, argument and id, so
                // the receiver can match pages to the request.
                MsgObj msgObjPage = new MsgObj(msgObj.getStorageObj());
                msgObjPage.setArgument(msgObj.getArgument());
                msgObjPage.setMsgId(msgObj.getMsgId());

                // 1 means the page succeeded and -1 means it failed. Any -1 stops the search.
                int resultCode = 1;
                String errorCode = null;
                // Set only for a successful page with no data, never for a failed one.
                boolean isEmptyAtContinuousFetch = false;
                // Counts parent lookups made for this page and is only logged.
                int tempNum = 0;
                hasMoreFiles = false;

                try {
                    String searchPathForPage = apiPath + "&offset=" + offset;
                    MyLog.d("SkyDriveService", "j: " + j + "; searchPathForPage: " + searchPathForPage);
                    JSONObject jsonResult = client.get(searchPathForPage).getResult();
                    if (jsonResult.has("error")) {
                        JSONObject error = jsonResult.optJSONObject("error");
                        String errorMessage = error.optString("message");
                        errorCode = error.optString("code");
                        MyLog.w("SkyDriveService", errorCode + ": " + errorMessage);
                        resultCode = -1;
                    } else {
                        jsonResult.optJSONObject("paging");
                        JSONArray data = jsonResult.optJSONArray("data");
                        // A full page of exactly 200 means more may follow, so the loop asks again
                        // at the next offset. For example, 450 matches are fetched at offsets 0,
                        // 200 and 400, and the third page returns 50 and stops the loop. Exactly
                        // 200 matches costs one extra request that comes back empty.
                        if (data != null && (data.length() == 200)) {
                            hasMoreFiles = true;
                        } else {
                            hasMoreFiles = false;
                        }
                        if (data != null && data.length() > 0) {
                            MyLog.d("SkyDriveService", "size: " + data.length());
                            MsgObj.FileObj[] fileObjs = new MsgObj.FileObj[data.length()];
                            for (int i = 0; i < data.length(); ++i) {
                                SkyDriveFile file = SkyDriveFile.create(data.optJSONObject(i));
                                boolean isFolder = SkyDriveFileUtility.isSkyDriveDirectory(file);
                                String dateModified = file.getUpdatedTime();
                                // The pattern needs a numeric zone such as +0000. A new
                                // SimpleDateFormat is made per file because the class keeps
                                // mutable parse state.
                                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                                String dateCreated = file.getCreatedTime();
                                long lastModifyTime = 0;
                                long createTime;
                                // the created time is only parsed once the modified time has parsed
                                try {
                                    Date date = dateFormat.parse(dateModified);
                                    // parse reports failure by throwing ParseException, which
                                    // leaves lastModifyTime at whatever was set before it.
                                    lastModifyTime = (date == null) ? 0 : date.getTime();
                                    date = dateFormat.parse(dateCreated);
                                    createTime = (date == null) ? 0 : date.getTime();
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                    createTime = 0;
                                }

                                fileObjs[i] = new MsgObj.FileObj(
                                        file.getName(),
                                        "", isFolder, file.getSize(),
                                        lastModifyTime, isFolder ? "DWR" : "-WR", false);
                                fileObjs[i].setFileId(file.getId());

                                Object[] parentInfo;
                                String resultParentID = file.getParentId();
                                // A parent id already found missing is swapped for the parent
                                // found in its place, without asking again. Only the most recent
                                // such pair is kept.
                                if (resultParentID.equals(currentParentId)) {
                                    resultParentID = replacementParentId;
                                }
                                fileObjs[i].setParentId(resultParentID);
                                fileObjs[i].setHasThumbnail(SkyDriveFileUtility.getThumbnailSource(file) != null);
                                fileObjs[i].setMimeType(FileUtility.getMimeType(file.getName()));
                                Log.d("SkyDriveService", "name: " + file.getName() + "; mimetype: " + FileUtility.getMimeType(file.getName()));
                                String source;
                                // Photos use their normal-size source as the thumbnail, while
                                // every other type uses its thumbnail URL.
                                if (!file.getType().equals("photo"))
                                    source = file.getThumbnailUrl();
                                else
                                    source = SkyDriveFileUtility.getNormalSource(file);
                                fileObjs[i].setThumbnailUri(source);

                                if (file.getType().equals("photo")) {
                                    int resultWidth = file.getWidth();
                                    int resultHeight = file.getHeight();
                                    MsgObj.ImageObj imageObj =
                                            new MsgObj.ImageObj(resultWidth, resultHeight);
                                    String resultCameraMake = file.getCameraMake();
                                    imageObj.setCameraMake(resultCameraMake);
                                    String resultCameraModel = file.getCameraModel();
                                    imageObj.setCameraModel(resultCameraModel);
                                    // The raw JSON is checked for a location before reading it
                                    // through the file object.
                                    if (data.optJSONObject(i).optJSONObject("location") != null) {
                                        SkyDriveFile.Location resultLocation = file.getLocation();
                                        imageObj.setLocationAltitude(resultLocation.getAltitude());
                                        imageObj.setLocationLatitude(resultLocation.getLatitude());
                                        imageObj.setLocationLongitude(resultLocation.getLongitude());
                                    }

                                    // add image info to fileObj
                                    fileObjs[i].setImage(imageObj);
                                } else if (file.getType().equals("audio")) {
                                    String title = file.getTitle();
                                    String album = file.getAlbum();
                                    String artist = file.getArtist();
                                    long duration = file.getDuration();
                                    MsgObj.AudioObj audioObj =
                                            new MsgObj.AudioObj(title, album, artist, duration);

                                    // add audio info to fileObj
                                    fileObjs[i].setAudio(audioObj);
                                }

                                fileObjs[i].setCreateTime(createTime);
                                parentInfo = cache.get(resultParentID);
                                if (parentInfo == null) {
                                    tempNum += 1;
                                    try {
                                        // A Live error comes back as an "error" field in the
                                        // result rather than as an exception.
                                        JSONObject parentResult = client.get(resultParentID).getResult();
                                        if (!parentResult.has("error")) {
                                            String resultName = parentResult.optString("name");
                                            // the parent's times are taken from the file itself
                                            String resultLastModified = file.getUpdatedTime();
                                            String resultCreateTime = file.getCreatedTime();
                                            long lastModified = 0;
                                            long lastCreateTime = 0;
                                            try {
                                                Date date = dateFormat.parse(resultLastModified);
                                                lastModified = (date == null) ? 0 : date.getTime();
                                                if (resultCreateTime != null) {
                                                    date = dateFormat.parse(resultCreateTime);
                                                    if (date != null) {
                                                        lastCreateTime = date.getTime();
                                                    }
                                                }
                                            } catch (ParseException e) {
                                                e.printStackTrace();
                                            }
                                            parentInfo = new Object[] { resultName, lastModified, lastCreateTime };
                                            cache.put(resultParentID, parentInfo);
                                        } else {
                                            MyLog.d("SkyDriveService", "error when get parent name");
                                            String code = parentResult.optJSONObject("error")
                                                    .optString("code");
                                            // the parent is gone: ask the file itself for its current parent
                                            if ((code != null)
                                                    && (code.equals("resource_not_found"))) {
                                                JSONObject fileResult = client.get(fileObjs[i].getFileId()).getResult();
                                                if (!fileResult.has("error")) {
                                                    String request1 = fileResult.optString("parent_id");
                                                    // The mapping is recorded only when the file now
                                                    // reports a different parent. Otherwise nothing
                                                    // changes and no parent details are set.
                                                    if (!request1.equals(resultParentID)) {
                                                        currentParentId = resultParentID;
                                                        replacementParentId = request1;
                                                        fileObjs[i].setParentId(request1);
                                                        // The new parent is cached under its own id. Later
                                                        // files that still name the missing id are
                                                        // redirected to it by the swap above and hit this
                                                        // cache entry.
                                                        JSONObject newParentResult = client.get(request1).getResult();
                                                        if (!newParentResult.has("error")) {
                                                            String resultName = newParentResult.optString("name");
                                                            String resultLastModified = file.getUpdatedTime();
                                                            String resultCreateTime = file.getCreatedTime();
                                                            long lastModified = 0;
                                                            long lastCreateTime = 0;
                                                            try {
                                                                Date date = dateFormat.parse(resultLastModified);
                                                                lastModified = (date == null) ? 0 : date.getTime();
                                                                if (resultCreateTime != null) {
                                                                    date = dateFormat.parse(resultCreateTime);
                                                                    if (date != null) {
                                                                        lastCreateTime = date.getTime();
                                                                    }
                                                                }
                                                            } catch (ParseException e) {
                                                                e.printStackTrace();
                                                            }
                                                            parentInfo = new Object[] { resultName, lastModified, lastCreateTime };
                                                            cache.put(request1, parentInfo);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    } catch (LiveOperationException e) {
                                        e.printStackTrace();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                // When no parent could be resolved, the parent name and times stay
                                // unset on the file.
                                if (parentInfo != null) {
                                    fileObjs[i].setParentName((String) parentInfo[0]);
                                    fileObjs[i].setParentLastModified((Long) parentInfo[1]);
                                    fileObjs[i].setParentCreateTime((Long) parentInfo[2]);
                                }
                            }

                            msgObjPage.setFileObjFiles(fileObjs);
                        } else {
                            MyLog.d("SkyDriveService", "size: 0");
                            isEmptyAtContinuousFetch = true;
                        }
                    }
                } catch (LiveOperationException e) {
                    MyLog.d("SkyDriveService", "LiveOperationException: " + e.getMessage());
                    e.printStackTrace();
                    resultCode = -1;
                    errorCode = "LiveOperationException";
                } catch (Exception e) {
                    MyLog.d("SkyDriveService", "Exception: " + e.getMessage());
                    e.printStackTrace();
                    resultCode = -1;
                    errorCode = "Exception";
                } catch (Throwable t) {
                    // any other failure also ends the search with an error page
                    resultCode = -1;
                }

                // A page is the end page when it failed, or when it is for the last extension and
                // was not full. With three extensions, a 150-item page for the third one ends the
                // search.
                if (resultCode != -1 && (j != ext.length - 1 || hasMoreFiles)) {
                    msgObjPage.setEndPage(false);
                } else {
                    msgObjPage.setEndPage(true);
                }

                // empty pages are only reported for the last extension
                if (!isEmptyAtContinuousFetch || j == ext.length - 1) {
                    MyLog.d("SkyDriveService", "TEMPNUM: " + tempNum);
                    pageNum++;
                    msgObjPage.setPageNum(pageNum);
                    msgObjPage.setResultCode(resultCode);
                    msgObjPage.setErrMsg(parseErrMsg(errorCode));
                    // The same code 119 is used for the early error replies above, so all replies
                    // for one search share it.
                    Message message = Message.obtain(null, 119, msgObjPage);
                    message.replyTo = callback;
                    MyLog.d("SkyDriveService", "SkyDriveService : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES", true);
                    MyLog.d("SkyDriveService", "---------\terrMsg: " + msgObjPage.getErrMsg() + " ---------", true);
                    MyLog.d("SkyDriveService", "---------\tpage Number: " + msgObjPage.getPageNum() + " ---------", true);
                    MyLog.d("SkyDriveService", "---------\tis end page: " + msgObjPage.getEndPage() + " ---------", true);
                    mCloudStorageHandler.sendMessage(message);
                }

                // A failed page has already been sent above, since only a successful empty page is
                // skipped. Returning here ends the search for all remaining extensions.
                if (resultCode == -1) {
                    return;
                }
                offset += 200;
                MyLog.d("SkyDriveService", "end---j: " + j);
            } while (hasMoreFiles);
        }
    }
}
