/*
 * Answers the hub's Drive requests on a Looper. Five request codes each become a DriveTask: folder
 * list, create folder, delete files, rename and search all media. The task builds a Drive client
 * from the request's account and posts one reply to mCloudStorageHandler, carrying the matching
 * response code and the requester's replyTo. Six other codes get error 1 at once, and the rest go
 * to CloudHandler. If a Drive call throws UserRecoverableAuthIOException, the request is parked in
 * mWaitingForAuth and GoogleDriveAuthentication is started. AuthHandler, reached through
 * getMessenger, later reruns or fails all parked requests together.
 */
package com.teltario.service.cloudstorage.googleDrive;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.ChildList;
import com.google.api.services.drive.model.ChildReference;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.ParentReference;
import com.teltario.service.cloudstorage.CloudHandler;
import com.teltario.service.cloudstorage.CloudTask;
import com.teltario.service.cloudstorage.MyLog;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Drive handler of the cloud storage hub (storage type 2). Requests become background tasks;
 * every answer, success or error, is posted to mCloudStorageHandler with the requester's replyTo.
 * The account is the token the account helper got ({"token": ...}); an account given only by its
 * name signs in through GoogleAccountCredential, and when Google asks the user to consent, the
 * request waits while GoogleDriveAuthentication shows the consent screen, then runs again.
 */
public class GoogleDriveService extends CloudHandler {

    private static final String TAG = "GoogleDriveService";

    /** Where the Drive client sends its calls; the system property points it elsewhere. */
    public static final String ROOT_URL_PROPERTY = "com.google.api.services.drive.server";

    /**
     * The full Drive scope, asked for only when signing in by account name.
     */
    private static final String SCOPE = "https://www.googleapis.com/auth/drive";
    /**
     * Inserting a file with this mime type makes Drive create a folder rather than an empty file.
     */
    private static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";

    /**
     * Request codes from the hub; responseOf maps each one to its reply code below, for example 6
     * to 104.
     */
    private static final int MSG_REQUEST_FOLDER_LIST = 6;
    private static final int MSG_REQUEST_CREATE_FOLDER = 14;
    private static final int MSG_REQUEST_DELETE_FILES = 15;
    private static final int MSG_REQUEST_RENAME_FILE = 16;
    private static final int MSG_REQUEST_SEARCH_ALL_MEDIA_FILES = 24;

    private static final int MSG_CLOUD_RESPONE_FOLDER_LIST = 104;
    private static final int MSG_CLOUD_RESPONE_CREATE_FOLDER = 111;
    private static final int MSG_CLOUD_RESPONE_DELETE_FILES = 112;
    private static final int MSG_CLOUD_RESPONE_RENAME_FILE = 113;
    private static final int MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES = 119;

    // the codes of the consent screen (GoogleDriveAuthentication)
    private static final int MSG_AUTH_REGISTER = 1001;
    /**
     * Sent by the consent screen with an auth_result in its data bundle; only the Integer 1 counts
     * as granted.
     */
    private static final int MSG_AUTH_RESULT = 1002;
    /**
     * Sent when the screen goes away; any requests still parked at that point fail with error 4.
     */
    private static final int MSG_AUTH_UNREGISTER = 1003;

    /**
     * The single handler; once it exists, later getInstance calls ignore their arguments and
     * return it.
     */
    private static GoogleDriveService mGoogleDriveService;
    /**
     * Static so the consent screen can reach it through getMessenger; it stays null until the
     * first getInstance.
     */
    private static Messenger sAuthMessenger;

    private Context mContext;
    /**
     * Every reply is posted here with replyTo attached, rather than sent directly to the
     * requester's Messenger.
     */
    private Handler mCloudStorageHandler;
    /** The requests waiting for the consent screen's result: what, MsgObj and replyTo. */
    private final List<Message> mWaitingForAuth = new ArrayList<Message>();

    private GoogleDriveService(Context context, Handler cloudStorageHandler, Looper looper) {
        super(looper);
        mContext = context;
        mCloudStorageHandler = cloudStorageHandler;
        // 2 is Drive's storage type among the hub's handlers.
        setCloudType(2);
        // Consent messages are handled on the same looper as incoming requests.
        sAuthMessenger = new Messenger(new AuthHandler(looper));
    }

    public static GoogleDriveService getInstance(Context context, Handler cloudStorageHandler, Looper looper) {
        if (mGoogleDriveService == null) {
            mGoogleDriveService = new GoogleDriveService(context, cloudStorageHandler, looper);
        }
        return mGoogleDriveService;
    }

    /** The messenger the consent screen talks to (1001 register, 1002 result, 1003 unregister). */
    public static Messenger getMessenger() {
        return sAuthMessenger;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_REQUEST_FOLDER_LIST:
                MyLog.d(TAG, TAG + " : MSG_REQUEST_FOLDER_LIST", true);
                // The request is only queued here; the Drive calls happen in
                // DriveTask.doInBackground.
                addCommonTask(new DriveTask(msg.what, (MsgObj) msg.obj, msg.replyTo));
                break;
            case MSG_REQUEST_CREATE_FOLDER:
                MyLog.d(TAG, TAG + " : MSG_REQUEST_CREATE_FOLDER", true);
                addCommonTask(new DriveTask(msg.what, (MsgObj) msg.obj, msg.replyTo));
                break;
            case MSG_REQUEST_DELETE_FILES:
                MyLog.d(TAG, TAG + " : MSG_REQUEST_DELETE_FILES", true);
                addCommonTask(new DriveTask(msg.what, (MsgObj) msg.obj, msg.replyTo));
                break;
            case MSG_REQUEST_RENAME_FILE:
                MyLog.d(TAG, TAG + " : MSG_REQUEST_RENAME_FILE", true);
                addCommonTask(new DriveTask(msg.what, (MsgObj) msg.obj, msg.replyTo));
                break;
            case MSG_REQUEST_SEARCH_ALL_MEDIA_FILES:
                MyLog.d(TAG, TAG + " : MSG_REQUEST_SEARCH_ALL_MEDIA_FILES", true);
                addCommonTask(new DriveTask(msg.what, (MsgObj) msg.obj, msg.replyTo));
                break;
            default:
                // the requests of the other handlers that Drive has no call for here (file info,
                // thumbnail, copy, usage, search, file uri) answer error 1, as Yandex's search of all
                // media does
                int response = UNSUPPORTED.get(msg.what, -1);
                if (response > 0 && msg.obj instanceof MsgObj) {
                    sendErrMsg((MsgObj) msg.obj, msg.replyTo, response, 1);
                } else {
                    super.handleMessage(msg);
                }
        }
    }

    /**
     * Maps a request code to the response code used for the error-1 reply, for example request 8
     * answers as 106.
     */
    private static final android.util.SparseIntArray UNSUPPORTED = new android.util.SparseIntArray();
    static {
        UNSUPPORTED.put(8, 106);
        UNSUPPORTED.put(9, 107);
        UNSUPPORTED.put(12, 110);
        UNSUPPORTED.put(17, 103);
        UNSUPPORTED.put(18, 115);
        UNSUPPORTED.put(26, 126);
    }

    /**
     * The token of the account: the "token" of a JSON account ({"token": ...}), or the string itself
     * (the auth token the data provider got for the Drive scope); null for an account given by its
     * name only.
     */
    private static String createGoogleDriveToken(Object account) {
        // A non-string account or an empty string gives no token, which sends
        // createGoogleDriveDevice on to the account name.
        if (!(account instanceof String) || ((String) account).isEmpty()) {
            return null;
        }
        try {
            // A JSON object without "token" also gives null. Text that does not parse as a JSON
            // object is taken as the raw token, so "abc" returns "abc".
            JSONObject result = new JSONObject((String) account);
            return result.has("token") ? result.getString("token") : null;
        } catch (JSONException e) {
            return (String) account;
        }
    }

    /** A Drive client for the request's account; null when the account has neither a token nor a name. */
    private Drive createGoogleDriveDevice(MsgObj.StorageObj storageObj) {
        HttpRequestInitializer credential;
        final String token = createGoogleDriveToken(storageObj.getAccount());
        // A token takes precedence over the account name, and each request carries it as a fixed
        // Bearer header.
        if (token != null) {
            credential = new HttpRequestInitializer() {
                @Override
                public void initialize(HttpRequest request) {
                    request.getHeaders().setAuthorization("Bearer " + token);
                }
            };
        } else if (storageObj.getStorageName() != null) {
            // Without a token, GoogleAccountCredential gets one for the named device account. A
            // consent it still needs surfaces as UserRecoverableAuthIOException from execute,
            // which runRequest catches.
            GoogleAccountCredential accountCredential = GoogleAccountCredential.usingOAuth2(mContext,
                    Arrays.asList(new String[] {SCOPE}));
            accountCredential.setSelectedAccountName(storageObj.getStorageName());
            credential = accountCredential;
        } else {
            return null;
        }
        // The root URL comes from the JVM system property named by ROOT_URL_PROPERTY, and falls
        // back to Drive's default when that property is unset.
        return new Drive.Builder(AndroidHttp.newCompatibleTransport(), new JacksonFactory(), credential)
                .setRootUrl(System.getProperty(ROOT_URL_PROPERTY, Drive.DEFAULT_ROOT_URL))
                .setApplicationName("CloudStorageService").build();
    }

    private void sendMsg(MsgObj msgObj, Messenger replyTo, int what) {
        MyLog.d(TAG, TAG + " : " + what + " ---------\terrMsg: " + msgObj.getErrMsg() + " ---------", true);
        Message msg = Message.obtain(null, what, msgObj);
        // replyTo is copied onto the message so whatever handles mCloudStorageHandler sees which
        // requester to answer.
        msg.replyTo = replyTo;
        mCloudStorageHandler.sendMessage(msg);
    }

    private void sendErrMsg(MsgObj msgObj, Messenger replyTo, int what, int errMsg) {
        // Every error reply carries resultCode -1; a failed folder list is also marked as its last
        // page, as a successful one is.
        msgObj.setResultCode(-1);
        msgObj.setErrMsg(errMsg);
        if (what == MSG_CLOUD_RESPONE_FOLDER_LIST) {
            msgObj.setEndPage(true);
        }
        sendMsg(msgObj, replyTo, what);
    }

    /** The error codes of the other handlers: 201 not found, 2 not signed in, 3 full, 206 network, 999 else. */
    private static int parseErrMsg(Exception exception) {
        // Drive HTTP errors are mapped by status: 404 gives 201, 401 or 403 give 2, 409 gives 105,
        // 500 and above give 205, and any other status gives 999.
        if (exception instanceof GoogleJsonResponseException) {
            int status = ((GoogleJsonResponseException) exception).getStatusCode();
            if (status == 404) {
                return 201;
            } else if (status == 401 || status == 403) {
                return 2;
            } else if (status == 409) {
                return 105;
            } else if (status >= 500) {
                return 205;
            }
            return 999;
        } else if (exception instanceof IOException) {
            return 206;
        }
        return 999;
    }

    private static int responseOf(int what) {
        switch (what) {
            case MSG_REQUEST_FOLDER_LIST:
                return MSG_CLOUD_RESPONE_FOLDER_LIST;
            case MSG_REQUEST_CREATE_FOLDER:
                return MSG_CLOUD_RESPONE_CREATE_FOLDER;
            case MSG_REQUEST_DELETE_FILES:
                return MSG_CLOUD_RESPONE_DELETE_FILES;
            case MSG_REQUEST_SEARCH_ALL_MEDIA_FILES:
                return MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES;
            default:
                // Any other code, including rename's 16, maps to the rename response 113.
                return MSG_CLOUD_RESPONE_RENAME_FILE;
        }
    }

    /** Runs one request; error 4 means no account to sign in with, 5 a request without its files. */
    private void runRequest(int what, MsgObj msgObj, Messenger replyTo) {
        int response = responseOf(what);
        // A missing StorageObj, or an account with neither a token nor a name, fails with error 4
        // before any network call.
        Drive drive = msgObj.getStorageObj() == null ? null : createGoogleDriveDevice(msgObj.getStorageObj());
        if (drive == null) {
            sendErrMsg(msgObj, replyTo, response, 4);
            return;
        }
        try {
            switch (what) {
                case MSG_REQUEST_FOLDER_LIST:
                    // The list and the search send their own replies, so they return here instead
                    // of reaching the shared success reply below.
                    getFolderList(drive, msgObj, replyTo);
                    return;
                case MSG_REQUEST_SEARCH_ALL_MEDIA_FILES:
                    searchAllMediaFile(drive, msgObj, replyTo);
                    return;
                case MSG_REQUEST_CREATE_FOLDER:
                    // false means the request lacks the path or names the call needs, which is
                    // error 5.
                    if (!createFolder(drive, msgObj)) {
                        sendErrMsg(msgObj, replyTo, response, 5);
                        return;
                    }
                    break;
                case MSG_REQUEST_DELETE_FILES:
                    if (!deleteFiles(drive, msgObj)) {
                        sendErrMsg(msgObj, replyTo, response, 5);
                        return;
                    }
                    break;
                default:
                    if (!renameFile(drive, msgObj)) {
                        sendErrMsg(msgObj, replyTo, response, 5);
                        return;
                    }
                    break;
            }
            // The shared success reply for create, delete and rename, sent on the same MsgObj the
            // helpers filled in, for example with the new folder's id.
            msgObj.setResultCode(1);
            msgObj.setErrMsg(0);
            sendMsg(msgObj, replyTo, response);
        } catch (UserRecoverableAuthIOException e) {
            // Google wants the user's consent: the consent screen runs it, and the request waits
            Log.d(TAG, "consent needed: " + e.getIntent());
            // The request is parked with its original code so AuthHandler can rebuild the same
            // DriveTask; the lock guards the list between this task and AuthHandler.
            Message waiting = Message.obtain(null, what, msgObj);
            waiting.replyTo = replyTo;
            synchronized (mWaitingForAuth) {
                mWaitingForAuth.add(waiting);
            }
            Intent intent = new Intent(mContext, GoogleDriveAuthentication.class);
            intent.putExtra("auth_intent", e.getIntent());
            // Android requires NEW_TASK when an Activity is started from a context that is not an
            // Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        } catch (Exception e) {
            Log.d(TAG, "request " + what + " failed: " + e);
            // Any other failure becomes one error reply, mapped by parseErrMsg.
            sendErrMsg(msgObj, replyTo, response, parseErrMsg(e));
        }
    }

    /** Lists the children of the folder given by id ("root" is the top folder), one page. */
    private void getFolderList(Drive drive, MsgObj msgObj, Messenger replyTo) throws IOException {
        FileObj folder = msgObj.getFileObjPath();
        if (folder == null) {
            sendErrMsg(msgObj, replyTo, MSG_CLOUD_RESPONE_FOLDER_LIST, 5);
            return;
        }
        // A null id lists Drive's top folder through the "root" alias. The path only labels the
        // children: /Photos becomes /Photos/ as each child's parent path.
        String folderId = folder.getFileId() == null ? "root" : folder.getFileId();
        String parentPath = folder.getFullPath() == null ? "/" : folder.getFullPath();
        if (!parentPath.endsWith("/")) {
            parentPath += "/";
        }
        List<FileObj> files = new ArrayList<FileObj>();
        // Pages are fetched until Drive returns no next-page token, or an empty one. All pages go
        // back together in one reply, numbered 0 and marked as the last page.
        Drive.Children.List request = drive.children().list(folderId);
        do {
            ChildList children = request.execute();
            List<ChildReference> items = children.getItems() == null
                    ? Collections.<ChildReference>emptyList() : children.getItems();
            for (ChildReference child : items) {
                // A child reference carries only an id, so each child costs one more files().get
                // call to fetch its title, size and dates.
                File file = drive.files().get(child.getId()).execute();
                // Trashed items are left out of the listing.
                if (file.getLabels() != null && Boolean.TRUE.equals(file.getLabels().getTrashed())) {
                    continue;
                }
                boolean isDirectory = GoogleFileUtility.isGoogleDirectory(file);
                long modified = file.getModifiedDate() == null ? 0 : file.getModifiedDate().getValue();
                // A missing size, as a folder has, is reported as 0.
                double size = file.getFileSize() == null ? 0 : file.getFileSize();
                FileObj fileObj = new FileObj(file.getTitle(), parentPath, isDirectory, size, modified,
                        isDirectory ? "DWR" : "-WR", false);
                fileObj.setFileId(file.getId());
                fileObj.setParentId(folderId);
                if (file.getCreatedDate() != null) {
                    fileObj.setCreateTime(file.getCreatedDate().getValue());
                }
                files.add(fileObj);
            }
            request.setPageToken(children.getNextPageToken());
        } while (request.getPageToken() != null && request.getPageToken().length() > 0);
        msgObj.setFileObjFiles(files.toArray(new FileObj[files.size()]));
        msgObj.setPageNum(0);
        msgObj.setEndPage(true);
        msgObj.setResultCode(1);
        msgObj.setErrMsg(0);
        sendMsg(msgObj, replyTo, MSG_CLOUD_RESPONE_FOLDER_LIST);
    }

    /**
     * The media of one kind in every folder (argument 101 music, 102 images, 103 video; any other
     * answers error 5), each with its folder's id, name and times, in one page.
     */
    private void searchAllMediaFile(Drive drive, MsgObj msgObj, Messenger replyTo) throws IOException {
        String mimePrefix;
        // The argument picks a mime prefix; 102 matches image/jpeg, image/png or any other image/
        // type.
        if ("101".equals(msgObj.getArgument())) {
            mimePrefix = "audio/";
        } else if ("102".equals(msgObj.getArgument())) {
            mimePrefix = "image/";
        } else if ("103".equals(msgObj.getArgument())) {
            mimePrefix = "video/";
        } else {
            sendErrMsg(msgObj, replyTo, MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES, 5);
            return;
        }
        List<FileObj> media = new ArrayList<FileObj>();
        List<File> folders = new ArrayList<File>();
        // Breadth-first walk: the list is also the queue. It starts at the top folder, and each
        // folder found is appended and listed later by the same for loop, whose bound grows as
        // folders are added.
        folders.add(drive.files().get("root").execute());
        for (int f = 0; f < folders.size(); f++) {
            File folder = folders.get(f);
            Drive.Children.List request = drive.children().list(folder.getId());
            do {
                ChildList children = request.execute();
                List<ChildReference> items = children.getItems() == null
                        ? Collections.<ChildReference>emptyList() : children.getItems();
                for (ChildReference child : items) {
                    File file = drive.files().get(child.getId()).execute();
                    if (file.getLabels() != null && Boolean.TRUE.equals(file.getLabels().getTrashed())) {
                        continue;
                    }
                    if (GoogleFileUtility.isGoogleDirectory(file)) {
                        folders.add(file);
                    } else if (file.getMimeType() != null && file.getMimeType().startsWith(mimePrefix)) {
                        long modified = file.getModifiedDate() == null ? 0 : file.getModifiedDate().getValue();
                        FileObj fileObj = new FileObj(file.getTitle(), "", false,
                                file.getFileSize() == null ? 0 : file.getFileSize(), modified, "-WR", false);
                        fileObj.setFileId(file.getId());
                        fileObj.setMimeType(file.getMimeType());
                        fileObj.setCreateTime(file.getCreatedDate() == null ? 0 : file.getCreatedDate().getValue());
                        fileObj.setParentId(folder.getId());
                        fileObj.setParentName(folder.getTitle());
                        fileObj.setParentLastModified(folder.getModifiedDate() == null ? 0
                                : folder.getModifiedDate().getValue());
                        fileObj.setParentCreateTime(folder.getCreatedDate() == null ? 0
                                : folder.getCreatedDate().getValue());
                        media.add(fileObj);
                    }
                }
                request.setPageToken(children.getNextPageToken());
            } while (request.getPageToken() != null && request.getPageToken().length() > 0);
        }
        // The reply goes on a new MsgObj that carries over only the storage, the argument and the
        // message id. With no matches its files stay unset, and it is numbered page 1 and marked
        // as the last page.
        MsgObj page = new MsgObj(msgObj.getStorageObj());
        page.setArgument(msgObj.getArgument());
        page.setMsgId(msgObj.getMsgId());
        if (!media.isEmpty()) {
            page.setFileObjFiles(media.toArray(new FileObj[media.size()]));
        }
        page.setPageNum(1);
        page.setEndPage(true);
        page.setResultCode(1);
        page.setErrMsg(0);
        sendMsg(page, replyTo, MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES);
    }

    /** Makes the folder named by the first file under the folder of the path (by id). */
    private boolean createFolder(Drive drive, MsgObj msgObj) throws IOException {
        FileObj parent = msgObj.getFileObjPath();
        FileObj[] files = msgObj.getFileObjFiles();
        if (parent == null || files == null || files.length == 0 || files[0] == null
                || files[0].getFileName() == null) {
            return false;
        }
        // A null id creates the folder under the top folder through the "root" alias.
        String parentId = parent.getFileId() == null ? "root" : parent.getFileId();
        File folder = new File();
        folder.setTitle(files[0].getFileName());
        folder.setMimeType(FOLDER_MIME_TYPE);
        folder.setParents(Arrays.asList(new ParentReference().setId(parentId)));
        File created = drive.files().insert(folder).execute();
        // The new id and the parent id are written back into the request's first FileObj, which
        // the success reply carries.
        files[0].setFileId(created.getId());
        files[0].setParentId(parentId);
        return true;
    }

    /** Deletes the files by id, in order; the ones deleted before a failure stay deleted. */
    private boolean deleteFiles(Drive drive, MsgObj msgObj) throws IOException {
        FileObj[] files = msgObj.getFileObjFiles();
        if (files == null || files.length == 0) {
            return false;
        }
        for (FileObj file : files) {
            // A null entry or a null id ends the call with error 5 at that point, and the entries
            // after it are not tried.
            if (file == null || file.getFileId() == null) {
                return false;
            }
            // files().delete removes the file permanently rather than moving it to the trash.
            drive.files().delete(file.getFileId()).execute();
        }
        return true;
    }

    /** Renames the file of the path (by id) to the name of the first file. */
    private boolean renameFile(Drive drive, MsgObj msgObj) throws IOException {
        FileObj file = msgObj.getFileObjPath();
        FileObj[] names = msgObj.getFileObjFiles();
        if (file == null || file.getFileId() == null || names == null || names.length == 0 || names[0] == null
                || names[0].getFileName() == null) {
            return false;
        }
        File patch = new File();
        // A patch with only the title set changes just the name and leaves the other metadata as
        // it is.
        patch.setTitle(names[0].getFileName());
        File renamed = drive.files().patch(file.getFileId(), patch).execute();
        // The returned id is written back to the first name entry, which the success reply
        // carries.
        names[0].setFileId(renamed.getId());
        return true;
    }

    /**
     * Adds the request code to the MsgObj and replyTo that CloudTask keeps, so the background work
     * knows which call to make.
     */
    private class DriveTask extends CloudTask {
        private final int mWhat;

        DriveTask(int what, MsgObj msgObj, Messenger replyTo) {
            super(msgObj, replyTo);
            mWhat = what;
        }

        @Override
        protected Object doInBackground(Object... params) {
            // runRequest sends every reply itself, so the task returns nothing.
            runRequest(mWhat, getMsgObj(), getReplyToMessenger());
            return null;
        }
    }

    /**
     * The consent screen's messages: on a granted consent the waiting requests run again; refused,
     * or the screen gone without a result, they fail with 4.
     */
    private class AuthHandler extends Handler {
        AuthHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Registration only logs; parked requests keep waiting.
            if (msg.what == MSG_AUTH_REGISTER) {
                MyLog.d(TAG, "consent screen up", true);
                return;
            }
            if (msg.what != MSG_AUTH_RESULT && msg.what != MSG_AUTH_UNREGISTER) {
                return;
            }
            // a screen that goes without a result (1003 alone) leaves its requests without consent
            Bundle data = msg.what == MSG_AUTH_RESULT ? msg.getData() : null;
            // Consent counts only when auth_result is the Integer 1; a missing bundle, a missing
            // key or any other value is treated as a refusal.
            boolean granted = data != null && Integer.valueOf(1).equals(data.getSerializable("auth_result"));
            List<Message> waiting;
            synchronized (mWaitingForAuth) {
                // The parked list is copied and cleared under the lock, then handled outside it,
                // so a request parked meanwhile waits for the next result.
                waiting = new ArrayList<Message>(mWaitingForAuth);
                mWaitingForAuth.clear();
            }
            for (Message request : waiting) {
                if (granted) {
                    // A granted request is queued again and builds a new Drive client, so the
                    // credential retries now that consent is given.
                    addCommonTask(new DriveTask(request.what, (MsgObj) request.obj, request.replyTo));
                } else {
                    // A refused request fails with error 4 under its own response code, so a
                    // parked folder list answers 104.
                    sendErrMsg((MsgObj) request.obj, request.replyTo, responseOf(request.what), 4);
                }
            }
        }
    }
}
