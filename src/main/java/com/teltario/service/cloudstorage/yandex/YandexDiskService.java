/*
 * Serves cloud-storage requests for one remote disk account through Android messages.
 * handleMessage maps each request code to a background CloudTask, and each task runs one private
 * worker that talks to TransportClient and replies through mCloudStorageHandler. Each reply
 * carries a response code, the requester's replyTo messenger and a MsgObj holding a result code
 * and an error number. The workers that contact the server first pull an access token from the
 * account JSON, check their inputs, open a client and close it in a finally block. Folder listings
 * and file info are streamed through ListParsingHandler subclasses that build FileObj entries and
 * reply from onPageFinished. Thumbnail and URI requests are split into one task per file before
 * queuing, and search and URI requests are answered with error 1 without contacting the server.
 */
package com.teltario.service.cloudstorage.yandex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.teltario.service.cloudstorage.CloudHandler;
import com.teltario.service.cloudstorage.CloudTask;
import com.teltario.service.cloudstorage.MyLog;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;
import com.yandex.disk.client.Credentials;
import com.yandex.disk.client.ListItem;
import com.yandex.disk.client.ListParsingHandler;
import com.yandex.disk.client.TransportClient;
import com.yandex.disk.client.exceptions.CancelledPropfindException;
import com.yandex.disk.client.exceptions.DuplicateFolderException;
import com.yandex.disk.client.exceptions.FilesLimitExceededServerException;
import com.yandex.disk.client.exceptions.InsufficientStorageException;
import com.yandex.disk.client.exceptions.IntermediateFolderNotExistException;
import com.yandex.disk.client.exceptions.PreconditionFailedException;
import com.yandex.disk.client.exceptions.ServerWebdavException;
import com.yandex.disk.client.exceptions.ServiceUnavailableWebdavException;
import com.yandex.disk.client.exceptions.UnknownServerWebdavException;
import com.yandex.disk.client.exceptions.UnsupportedMediaTypeException;
import com.yandex.disk.client.exceptions.WebdavClientInitException;
import com.yandex.disk.client.exceptions.WebdavException;
import com.yandex.disk.client.exceptions.WebdavFileNotFoundException;
import com.yandex.disk.client.exceptions.WebdavForbiddenException;
import com.yandex.disk.client.exceptions.WebdavInvalidUserException;
import com.yandex.disk.client.exceptions.WebdavNotAuthorizedException;
import com.yandex.disk.client.exceptions.WebdavUserNotInitialized;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class YandexDiskService extends CloudHandler {

    /**
     * Maximum number of entries asked for per listing page. onPageFinished compares each page's
     * item count to it, so only a page of exactly 200 is treated as having a successor.
     */
    private final int PAGE_SIZE = 200;

    /**
     * Single shared instance. getInstance creates it on the first call, and later calls return it
     * unchanged and ignore their arguments.
     */
    private static YandexDiskService mYandexDiskService;
    private Context mContext;
    /**
     * Handler that receives every reply, success or error. Each reply is a Message whose replyTo
     * is set to the requester's Messenger, so the receiver can route it back.
     */
    private Handler mCloudStorageHandler;

    private static final String TAG = "YandexDiskService";

    /**
     * Request codes accepted by handleMessage. Each has a matching response code below, which the
     * worker uses for every reply it sends for that request.
     */
    private static final int MSG_REQUEST_FOLDER_LIST = 6;
    private static final int MSG_REQUEST_FILE_INFO = 8;
    private static final int MSG_REQUEST_FILE_THUMBNAIL = 9;
    private static final int MSG_REQUEST_COPY_FILE_UPDATE_REMOTE = 12;
    private static final int MSG_REQUEST_CREATE_FOLDER = 14;
    private static final int MSG_REQUEST_DELETE_FILES = 15;
    private static final int MSG_REQUEST_RENAME_FILE = 16;
    private static final int MSG_REQUEST_STORAGE_USAGE = 17;
    private static final int MSG_REQUEST_SEARCH_FILES = 18;
    private static final int MSG_REQUEST_SEARCH_ALL_MEDIA_FILES = 24;
    private static final int MSG_REQUEST_FILE_URI = 26;

    /**
     * Response codes placed in Message.what of the replies posted to mCloudStorageHandler.
     */
    private static final int MSG_CLOUD_RESPONE_STORAGE_USAGE = 103;
    private static final int MSG_CLOUD_RESPONE_FOLDER_LIST = 104;
    private static final int MSG_CLOUD_RESPONE_FILE_INFO = 106;
    private static final int MSG_CLOUD_RESPONE_FILE_THUMBNAIL = 107;
    private static final int MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD = 110;
    private static final int MSG_CLOUD_RESPONE_CREATE_FOLDER = 111;
    private static final int MSG_CLOUD_RESPONE_DELETE_FILES = 112;
    private static final int MSG_CLOUD_RESPONE_RENAME_FILE = 113;
    private static final int MSG_CLOUD_RESPONE_SEARCH_FILES = 115;
    private static final int MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES = 119;
    private static final int MSG_CLOUD_RESPONE_FILE_URI = 126;

    /**
     * Private, so instances come only from getInstance. The looper goes to the base handler, so
     * handleMessage runs on that looper's thread.
     */
    private YandexDiskService(Context context, Handler cloudStorageHandler, Looper looper) {
        super(looper);
        mContext = context;
        mCloudStorageHandler = cloudStorageHandler;
        setCloudType(9);
    }

    /**
     * Builds the singleton with these arguments only when none exists yet. A context, handler or
     * looper passed on any later call is not used.
     */
    public static YandexDiskService getInstance(Context context, Handler cloudStorageHandler,
            Looper looper) {
        if (mYandexDiskService == null) {
            mYandexDiskService = new YandexDiskService(context, cloudStorageHandler, looper);
        }
        return mYandexDiskService;
    }

    @Override
    @SuppressLint("NewApi")
    public void handleMessage(Message msg) {
        // Thumbnail and URI requests go through split helpers that queue with addThumbnailTask and
        // addUrlTask. Every other known request is wrapped in its own task and queued with
        // addCommonTask, and unknown codes fall through to the base handler.
        switch (msg.what) {
            case MSG_REQUEST_FOLDER_LIST:
                MyLog.d(TAG, TAG + " : MSG_REQUEST_FOLDER_LIST", true);
                addCommonTask(new GetFolderAsyncTask((MsgObj) msg.obj, msg.replyTo));
                break;

            case MSG_REQUEST_FILE_INFO:
                MyLog.d(TAG, TAG + " : MSG_REQUEST_FILE_INFO", true);
                addCommonTask(new GetFileInfoAsyncTask((MsgObj) msg.obj, msg.replyTo));
                break;

            case MSG_REQUEST_FILE_THUMBNAIL:
                MyLog.d(TAG, TAG + " : MSG_REQUEST_FILE_THUMBNAIL", true);
                splitTask(msg.obj, msg.replyTo);
                break;

            case MSG_REQUEST_COPY_FILE_UPDATE_REMOTE:
                MyLog.d(TAG, TAG + " : MSG_REQUEST_COPY_FILE_UPDATE_REMOTE", true);
                addCommonTask(new CopyUpdateAsyncTask((MsgObj) msg.obj, msg.replyTo));
                break;

            case MSG_REQUEST_CREATE_FOLDER:
                MyLog.d(TAG, TAG + " : MSG_REQUEST_CREATE_FOLDER", true);
                addCommonTask(new CreateFolderAsyncTask((MsgObj) msg.obj, msg.replyTo));
                break;

            case MSG_REQUEST_DELETE_FILES:
                MyLog.d(TAG, TAG + " : MSG_REQUEST_DELETE_FILES", true);
                addCommonTask(new DeleteFilesAsyncTask((MsgObj) msg.obj, msg.replyTo));
                break;

            case MSG_REQUEST_RENAME_FILE:
                MyLog.d(TAG, TAG + " : MSG_REQUEST_RENAME_FILE", true);
                addCommonTask(new RenameFileAsyncTask((MsgObj) msg.obj, msg.replyTo));
                break;

            case MSG_REQUEST_SEARCH_FILES:
                MyLog.d(TAG, TAG + " : MSG_REQUEST_SEARCH_FILES", true);
                addCommonTask(new SearchFileAsyncTask((MsgObj) msg.obj, msg.replyTo));
                break;

            case MSG_REQUEST_SEARCH_ALL_MEDIA_FILES:
                MyLog.d(TAG, TAG + " : MSG_REQUEST_SEARCH_ALL_MEDIA_FILES", true);
                addCommonTask(new SearchAllMediaFileAsyncTask((MsgObj) msg.obj, msg.replyTo));
                break;

            case MSG_REQUEST_STORAGE_USAGE:
                MyLog.d(TAG, TAG + " : MSG_REQUEST_STORAGE_USAGE", true);
                addCommonTask(new GetStorageUsageAsyncTask((MsgObj) msg.obj, msg.replyTo));
                break;

            case MSG_REQUEST_FILE_URI:
                MyLog.d(TAG, TAG + " : MSG_REQUEST_FILE_URI", true);
                splitUrlTask(msg.obj, msg.replyTo);
                break;

            default:
                super.handleMessage(msg);
        }
    }

    /**
     * Splits a thumbnail request into one task per file. A single path in getFileObjPath takes
     * priority over the files array. With exactly one target the original MsgObj is queued as is.
     * Otherwise each file gets a new MsgObj that carries the storage, argument, message id and
     * thumbnail type, with that file as its path. Example: a request with three files and no path
     * gives three tasks, queued together as one list.
     */
    private void splitTask(Object obj, Messenger replyTo) {
        MsgObj msgObj = (MsgObj) obj;
        MsgObj.FileObj[] fileArray = null;
        MsgObj.FileObj tempfileObj = msgObj.getFileObjPath();
        if (tempfileObj != null) {
            fileArray = new MsgObj.FileObj[] {
                tempfileObj
            };
        } else {
            fileArray = msgObj.getFileObjFiles();
        }
        // An empty or missing target set is answered at once with error 5, and no task is queued.
        if (fileArray == null || fileArray.length == 0) {
            MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
            MyLog.d(TAG, "---------\terrMsg: " + 5 + " ---------", true);
            sendErrMsg(msgObj, replyTo, MSG_CLOUD_RESPONE_FILE_THUMBNAIL, 5);
        } else {
            if (1 == fileArray.length) {
                addThumbnailTask(new GetFileThumbnailAsyncTask(msgObj, replyTo));
            } else {
                List<CloudTask> taskList = new ArrayList<CloudTask>();
                for (int i = 0; i < fileArray.length; i++) {
                    // A fresh MsgObj per file keeps the tasks from sharing, and overwriting, one
                    // another's path while they run.
                    MsgObj splitMsgObj = new MsgObj(msgObj.getStorageObj());
                    splitMsgObj.setArgument(msgObj.getArgument());
                    splitMsgObj.setFileObjPath(msgObj.getFileObjFiles()[i]);
                    splitMsgObj.setMsgId(msgObj.getMsgId());
                    splitMsgObj.setThumbnailType(msgObj.getThumbnailType());
                    taskList.add(new GetFileThumbnailAsyncTask(splitMsgObj, replyTo));
                }
                addThumbnailTask(taskList);
            }
        }
    }

    /**
     * Does the same for URI requests, but reads only the files array, so a lone path is never
     * looked at. Each split entry carries a one-element files array instead of a path, and each
     * task is queued on its own rather than as a list.
     */
    private void splitUrlTask(Object obj, Messenger replyTo) {
        MsgObj msgObj = (MsgObj) obj;
        MsgObj.FileObj[] fileArray = msgObj.getFileObjFiles();
        if (fileArray == null || fileArray.length == 0) {
            MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_FILE_URI", true);
            MyLog.d(TAG, "---------\terrMsg: " + 5 + " ---------", true);
            sendErrMsg(msgObj, replyTo, MSG_CLOUD_RESPONE_FILE_URI, 5);
        } else {
            if (1 == fileArray.length) {
                addUrlTask(new GetFileUriAsyncTask(msgObj, replyTo));
            } else {
                for (int i = 0; i < fileArray.length; i++) {
                    MsgObj splitMsgObj = new MsgObj(msgObj.getStorageObj());
                    splitMsgObj.setArgument(msgObj.getArgument());
                    splitMsgObj.setFileObjFiles(new MsgObj.FileObj[] {
                        msgObj.getFileObjFiles()[i]
                    });
                    splitMsgObj.setMsgId(msgObj.getMsgId());
                    addUrlTask(new GetFileUriAsyncTask(splitMsgObj, replyTo));
                }
            }
        }
    }

    /**
     * Pulls the access token from the account, which must be a JSON string. A null or non-string
     * account gives null, and so does JSON without a "token" key or text that fails to parse (the
     * exception is printed and token stays null). Callers treat null as error 4. A "token" value
     * that is not a string throws ClassCastException, which the JSONException catch does not
     * handle.
     */
    private String createYandexTokens(Object account) {

        if (null == account) {
            return null;
        }

        String token = null;

        if (account instanceof String) {
            try {
                JSONObject result = new JSONObject((String) account);

                if (result.has("token")) {
                    token = (String) result.get("token");
                }

                if (result.has("token_type")) {
                    String token_type = (String) result.get("token_type");
                }

                if (result.has("expireDate")) {
                    String expireDate = (String) result.get("expireDate");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            return null;
        }

        return token;
    }

    /**
     * Marks msgObj as failed (result code -1) with the given error number, then posts that same
     * object under the response code with the requester's messenger attached.
     */
    private void sendErrMsg(MsgObj msgObj, Messenger replyTo, int Msg_id, int errMsg) {
        msgObj.setResultCode(-1);
        msgObj.setErrMsg(errMsg);
        Message msg = Message.obtain(null, Msg_id, msgObj);
        msg.replyTo = replyTo;
        mCloudStorageHandler.sendMessage(msg);
    }

    /**
     * Paged variant used by folder listing. It also stamps the page number and sets the end-page
     * flag, so a listener collecting pages sees the failure as the last page.
     */
    private void sendErrMsg(MsgObj msgObj, Messenger replyTo, int Msg_id, int errMsg, int pageNum) {
        msgObj.setResultCode(-1);
        msgObj.setErrMsg(errMsg);
        msgObj.setPageNum(pageNum);
        msgObj.setEndPage(true);
        Message msg = Message.obtain(null, Msg_id, msgObj);
        msg.replyTo = replyTo;
        mCloudStorageHandler.sendMessage(msg);
    }

    /**
     * Maps a client exception to an error number using the first instanceof branch that matches,
     * so a class matching several branches gets the earliest one. Anything unmatched gives 999.
     * Several types share a number: the storage-limit cases give 3, the two not-found cases 201,
     * the three server cases 205, the forbidden and user cases 2, and other IOExceptions 206.
     */
    private int parseErrMsg(Exception exception) {
        int errMsg = 999;
        if (exception instanceof DuplicateFolderException) {
            errMsg = 105;
        } else if (exception instanceof FilesLimitExceededServerException) {
            errMsg = 3;
        } else if (exception instanceof InsufficientStorageException) {
            errMsg = 3;
        } else if (exception instanceof IntermediateFolderNotExistException) {
            errMsg = 201;
        } else if (exception instanceof PreconditionFailedException) {
            errMsg = 999;
        } else if (exception instanceof ServerWebdavException) {
            errMsg = 205;
        } else if (exception instanceof ServiceUnavailableWebdavException) {
            errMsg = 205;
        } else if (exception instanceof UnknownServerWebdavException) {
            errMsg = 205;
        } else if (exception instanceof UnsupportedMediaTypeException) {
            errMsg = 999;
        } else if (exception instanceof WebdavClientInitException) {
            errMsg = 999;
        } else if (exception instanceof WebdavFileNotFoundException) {
            errMsg = 201;
        } else if (exception instanceof WebdavForbiddenException) {
            errMsg = 2;
        } else if (exception instanceof WebdavInvalidUserException) {
            errMsg = 2;
        } else if (exception instanceof IOException) {
            errMsg = 206;
        } else if (exception instanceof WebdavNotAuthorizedException) {
            errMsg = 2;
        } else if (exception instanceof WebdavUserNotInitialized) {
            errMsg = 2;
        }
        return errMsg;
    }

    /**
     * Lists a folder page by page. After the token and path checks it opens a client and calls
     * getList with PAGE_SIZE, and MyListParsingHandler sends one reply per finished page. This
     * method itself sends only error replies: error 4 when there is no token and error 5 when
     * there is no path.
     */
    private void getFolderList(MsgObj msgObj, Messenger replyTo) {
        String tokens = createYandexTokens(msgObj.getStorageObj().getAccount());
        if (null == tokens) {
            MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_FOLDER_LIST", true);
            MyLog.d(TAG, "---------\terrMsg: " + 4 + " ---------", true);
            sendErrMsg(msgObj, replyTo, MSG_CLOUD_RESPONE_FOLDER_LIST, 4);
            return;
        }

        FileObj fileObjPath = msgObj.getFileObjPath();
        if ((null != fileObjPath) && (null != fileObjPath.getFullPath())) {

            final String filePath = fileObjPath.getFullPath();
            TransportClient client = null;
            Credentials credentials = new Credentials("", tokens);
            MyListParsingHandler listHandler = null;

            try {
                // The handler is created before the client, so the catch blocks below can read how
                // many pages it has already delivered.
                listHandler = new MyListParsingHandler(msgObj, replyTo);
                client = TransportClient.getInstance(mContext, credentials);
                client.getList(filePath, PAGE_SIZE, listHandler);

            } catch (CancelledPropfindException cancelledError) {
                Log.d(TAG, "CancelledPropfindException: " + cancelledError.toString());
                int errstate = parseErrMsg(cancelledError);
                MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_FOLDER_LIST", true);
                MyLog.d(TAG, "---------\terrMsg: " + errstate + " ---------", true);
                sendErrMsg(msgObj, replyTo, MSG_CLOUD_RESPONE_FOLDER_LIST, errstate,
                        listHandler.getPageNum() + 1);

            } catch (WebdavException webdavError) {
                Log.d(TAG, "WebdavException: " + webdavError.toString());
                int errstate = parseErrMsg(webdavError);
                MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_FOLDER_LIST", true);
                MyLog.d(TAG, "---------\terrMsg: " + errstate + " ---------", true);
                sendErrMsg(msgObj, replyTo, MSG_CLOUD_RESPONE_FOLDER_LIST, errstate,
                        listHandler.getPageNum() + 1);

            } catch (IOException ioError) {
                Log.d(TAG, "IOException: " + ioError.toString());
                int errstate = parseErrMsg(ioError);
                MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_FOLDER_LIST", true);
                MyLog.d(TAG, "---------\terrMsg: " + errstate + " ---------", true);
                sendErrMsg(msgObj, replyTo, MSG_CLOUD_RESPONE_FOLDER_LIST, errstate,
                        listHandler.getPageNum() + 1);

            } finally {
                // Closes the client whether the listing finished or failed.
                TransportClient.shutdown(client);
            }

        } else {
            MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_FOLDER_LIST", true);
            MyLog.d(TAG, "---------\terrMsg: " + 5 + " ---------", true);
            sendErrMsg(msgObj, replyTo, MSG_CLOUD_RESPONE_FOLDER_LIST, 5);
            return;
        }

    }

    /**
     * Collects listing items and turns each finished page into one MSG_CLOUD_RESPONE_FOLDER_LIST
     * reply. Items accumulate in fileItemList across pages, offset marks where the current page
     * starts in that list, and pageNum counts the replies sent so far.
     */
    private class MyListParsingHandler extends ListParsingHandler {
        private ArrayList<ListItem> fileItemList;
        /**
         * onPageFinished resets this to true, so the first entry of every page is skipped, not
         * only the first entry of the first page.
         */
        private boolean ignoreFirstItem = true;
        private MsgObj msgObj;
        private Messenger mReplyTo;
        private int pageNum = 0;
        private boolean hasNextPage = false;
        /**
         * Index in fileItemList where the current page's entries begin. It moves forward by
         * PAGE_SIZE only after a full page.
         */
        private int offset = 0;

        public MyListParsingHandler(MsgObj msgObj, Messenger replyTo) {
            super();
            this.fileItemList = new ArrayList<ListItem>();
            this.msgObj = msgObj;
            this.mReplyTo = replyTo;
        }

        /**
         * Converts totalItems entries, starting at offset, into FileObj values. Example: a first
         * page of 200 reads indices 0 to 199 and moves offset to 200. A following page of 37 then
         * reads indices 200 to 236 and is flagged as the end page.
         */
        @Override
        public void onPageFinished(int totalItems) {
            ignoreFirstItem = true;

            MsgObj.FileObj[] outputFileArray = new MsgObj.FileObj[totalItems];
            for (int i = 0; i < outputFileArray.length; i++) {
                ListItem item = fileItemList.get(i + offset);
                Log.d(TAG, "item: " + item.toString());

                String fileName = item.getDisplayName();
                String path = item.getFullPath();
                boolean isFolder = item.isCollection();
                String contentType = item.getContentType();

                String[] pathElement;
                String filePath = null;
                if (path != null) {
                    // The parent path is the full path with its last segment cut off, keeping the
                    // trailing slash. Example: "/Photos/a.jpg" splits to ["", "Photos", "a.jpg"],
                    // and lastIndexOf("a.jpg") is 8, which gives "/Photos/". The -1 limit keeps a
                    // trailing empty segment, so for a path ending in "/" the last segment is
                    // empty, lastIndexOf returns the full length, and the whole path is kept.
                    pathElement = path.split("/", -1);
                    if (pathElement != null && pathElement.length != 0) {
                        filePath = path.substring(0,
                                path.lastIndexOf(pathElement[pathElement.length - 1]));
                    }
                }
                // Etime is multiplied by 1000 (1500 becomes 1500000), while the last-updated value
                // is passed through unscaled.
                long createTime = item.getEtime() * 1000;
                long modifyTime = item.getLastUpdated();

                // Permission string is "DWR" for folders and "-WR" for files. The full path is
                // also stored as the file id.
                String permission = isFolder ? "DWR" : "-WR";
                double fileSize = item.getContentLength();
                FileObj thisFileObj = new FileObj(fileName, filePath, isFolder, fileSize,
                        modifyTime, permission, false);
                outputFileArray[i] = thisFileObj;
                outputFileArray[i].setFileId(path);
                outputFileArray[i].setCreateTime(createTime);
                outputFileArray[i].setMimeType(contentType);
            }

            // Only a page of exactly PAGE_SIZE items counts as non-final and moves offset forward.
            // Any shorter page, including an empty one, sets the end flag.
            if (totalItems == PAGE_SIZE) {
                hasNextPage = true;
                offset += PAGE_SIZE;
            } else {
                hasNextPage = false;
            }

            // A new MsgObj per page keeps pages already posted to the handler from being changed
            // by later pages. Only the storage, requested path and message id are taken from the
            // request.
            MsgObj rrtnMsgObj = new MsgObj(msgObj.getStorageObj());
            rrtnMsgObj.setFileObjPath(msgObj.getFileObjPath());
            rrtnMsgObj.setMsgId(msgObj.getMsgId());
            // pageNum is incremented before it is used, so the first reply carries page 1.
            pageNum++;
            rrtnMsgObj.setPageNum(pageNum);
            rrtnMsgObj.setEndPage(!hasNextPage);

            rrtnMsgObj.setFileObjFiles(outputFileArray);
            rrtnMsgObj.setResultCode(1);
            rrtnMsgObj.setErrMsg(0);

            Message msg_result = Message.obtain(null, MSG_CLOUD_RESPONE_FOLDER_LIST, rrtnMsgObj);
            msg_result.replyTo = mReplyTo;
            MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_FOLDER_LIST", true);
            MyLog.d(TAG, "---------\terrMsg: " + rrtnMsgObj.getErrMsg() + " ---------", true);
            MyLog.d(TAG, "---------\tpage Number: " + rrtnMsgObj.getPageNum() + " ---------", true);
            MyLog.d(TAG, "---------\tis end page: " + rrtnMsgObj.getEndPage() + " ---------", true);
            mCloudStorageHandler.sendMessage(msg_result);
        }

        @Override
        public boolean handleItem(ListItem item) {
            // the first entry is the listed folder itself
            if (ignoreFirstItem) {
                ignoreFirstItem = false;
                return false;
            }
            // Kept entries are appended and never cleared, so their indices stay valid for offset
            // as later pages arrive.
            fileItemList.add(item);
            return true;
        }

        /**
         * Number of pages already replied. getFolderList adds one to it when it reports an error.
         */
        public int getPageNum() {
            return this.pageNum;
        }

    }

    /**
     * Task wrapper for folder listing. All output goes out as messages from getFolderList and its
     * handler, so doInBackground returns null.
     */
    private class GetFolderAsyncTask extends CloudTask {

        public GetFolderAsyncTask(MsgObj msgObj, Messenger replyTo) {
            super(msgObj, replyTo);
        }

        @Override
        protected Void doInBackground(Object... params) {
            MyLog.d(TAG, TAG + " : start GetFolderAsyncTask", true);
            MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();
            getFolderList(msgObj, replyTo);
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Only logs, then defers to CloudTask for whatever the base class does when a task
            // ends.
            MyLog.d(TAG, TAG + " : end GetFolderAsyncTask", true);
            super.onPostExecute(result);
        }
    }

    /**
     * Fetches one entry's properties. It runs the same token and path checks as getFolderList,
     * then getFileInfo hands the entry to MyGetInfoParsingHandler, which sends the success reply.
     * This method sends only error replies, and they carry no page numbers.
     */
    private void getFileInfo(MsgObj msgObj, Messenger replyTo) {

        String tokens = createYandexTokens(msgObj.getStorageObj().getAccount());
        if (null == tokens) {
            MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_FILE_INFO", true);
            MyLog.d(TAG, "---------\terrMsg: " + 4 + " ---------", true);
            sendErrMsg(msgObj, replyTo, MSG_CLOUD_RESPONE_FILE_INFO, 4);
            return;
        }

        FileObj fileObjPath = msgObj.getFileObjPath();
        if ((null != fileObjPath) && (null != fileObjPath.getFullPath())) {

            final String filePath = fileObjPath.getFullPath();
            TransportClient client = null;
            Credentials credentials = new Credentials("", tokens);
            MyGetInfoParsingHandler getInfoHandler = null;

            try {
                getInfoHandler = new MyGetInfoParsingHandler(msgObj, replyTo);
                client = TransportClient.getInstance(mContext, credentials);
                client.getFileInfo(filePath, getInfoHandler);

            } catch (CancelledPropfindException cancelledError) {
                Log.d(TAG, "CancelledPropfindException: " + cancelledError.toString());
                int errstate = parseErrMsg(cancelledError);
                MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_FILE_INFO", true);
                MyLog.d(TAG, "---------\terrMsg: " + errstate + " ---------", true);
                sendErrMsg(msgObj, replyTo, MSG_CLOUD_RESPONE_FILE_INFO, errstate);

            } catch (WebdavException webdavError) {
                Log.d(TAG, "WebdavException: " + webdavError.toString());
                int errstate = parseErrMsg(webdavError);
                MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_FILE_INFO", true);
                MyLog.d(TAG, "---------\terrMsg: " + errstate + " ---------", true);
                sendErrMsg(msgObj, replyTo, MSG_CLOUD_RESPONE_FILE_INFO, errstate);

            } catch (IOException ioError) {
                Log.d(TAG, "IOException: " + ioError.toString());
                int errstate = parseErrMsg(ioError);
                MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_FILE_INFO", true);
                MyLog.d(TAG, "---------\terrMsg: " + errstate + " ---------", true);
                sendErrMsg(msgObj, replyTo, MSG_CLOUD_RESPONE_FILE_INFO, errstate);

            } finally {
                TransportClient.shutdown(client);
            }

        } else {
            MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_FILE_INFO", true);
            MyLog.d(TAG, "---------\terrMsg: " + 5 + " ---------", true);
            sendErrMsg(msgObj, replyTo, MSG_CLOUD_RESPONE_FILE_INFO, 5);
            return;
        }

    }

    /**
     * Keeps the last item handled and, when the page finishes, reports it as a single FileObj. The
     * result is written into the request's own MsgObj as its path.
     */
    private class MyGetInfoParsingHandler extends ListParsingHandler {
        private ListItem listitme;
        private MsgObj msgObj;
        private Messenger mReplyTo;

        public MyGetInfoParsingHandler(MsgObj msgObj, Messenger replyTo) {
            super();
            this.msgObj = msgObj;
            this.mReplyTo = replyTo;
        }

        @Override
        public void onPageFinished(int itemCount) {
            // listitme is set only by handleItem, so this relies on at least one item having been
            // handled before the page finishes.
            Log.d(TAG, "item: " + listitme.toString());

            String fileName = listitme.getDisplayName();
            String path = listitme.getFullPath();
            boolean isFolder = listitme.isCollection();
            String contentType = listitme.getContentType();

            String[] pathElement;
            String filePath = null;
            if (path != null) {
                // Same parent-path derivation as the listing handler: "/Docs/b.txt" gives
                // "/Docs/".
                pathElement = path.split("/", -1);
                if (pathElement != null && pathElement.length != 0) {
                    filePath = path.substring(0,
                            path.lastIndexOf(pathElement[pathElement.length - 1]));
                }
            }
            long createTime = listitme.getEtime() * 1000;
            long modifyTime = listitme.getLastUpdated();

            String permission = isFolder ? "DWR" : "-WR";
            double fileSize = listitme.getContentLength();
            FileObj thisFileObj = new FileObj(fileName, filePath, isFolder, fileSize, modifyTime,
                    permission, false);
            thisFileObj.setFileId(path);
            thisFileObj.setCreateTime(createTime);
            thisFileObj.setMimeType(contentType);

            // Unlike the listing, the reply reuses the original MsgObj and replaces the requested
            // path with the fetched entry.
            msgObj.setFileObjPath(thisFileObj);
            msgObj.setResultCode(1);
            msgObj.setErrMsg(0);

            Message msg_result = Message.obtain(null, MSG_CLOUD_RESPONE_FILE_INFO, msgObj);
            msg_result.replyTo = mReplyTo;
            MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_FILE_INFO", true);
            MyLog.d(TAG, "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", true);
            mCloudStorageHandler.sendMessage(msg_result);
        }

        @Override
        public boolean handleItem(ListItem item) {
            listitme = item;
            return true;
        }
    }

    /**
     * Task wrapper for file info. Replies come from getFileInfo or its parsing handler, never from
     * the task's return value.
     */
    private class GetFileInfoAsyncTask extends CloudTask {

        public GetFileInfoAsyncTask(MsgObj msgObj, Messenger replyTo) {
            super(msgObj, replyTo);
        }

        @Override
        protected Void doInBackground(Object... params) {
            MyLog.d(TAG, TAG + " : start GetFileInfoAsyncTask", true);
            MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();
            getFileInfo(msgObj, replyTo);
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            MyLog.d(TAG, TAG + " : end GetFileInfoAsyncTask", true);
            super.onPostExecute(result);
        }
    }

    /**
     * Downloads a preview bitmap for each target and sends one reply per file. Target choice
     * matches splitTask: a path wins over the files array. A missing token gives error 4 and a
     * missing target set gives error 5, each sent once for the whole request. An empty files array
     * passes the null check, and the loop then sends nothing.
     */
    private void getFileThumbnail(MsgObj msgObj, Messenger replyTo) {
        String tokens = createYandexTokens(msgObj.getStorageObj().getAccount());
        if (null == tokens) {
            MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
            MyLog.d(TAG, "---------\terrMsg: " + 4 + " ---------", true);
            sendErrMsg(msgObj, replyTo, MSG_CLOUD_RESPONE_FILE_THUMBNAIL, 4);
            return;
        }

        FileObj[] fileArray = null;
        FileObj tempfileObj = msgObj.getFileObjPath();
        if (tempfileObj != null) {
            fileArray = new MsgObj.FileObj[] {
                tempfileObj
            };
        } else {
            fileArray = msgObj.getFileObjFiles();
        }
        if (null == fileArray) {
            MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
            MyLog.d(TAG, "---------\terrMsg: " + 5 + " ---------", true);
            sendErrMsg(msgObj, replyTo, MSG_CLOUD_RESPONE_FILE_THUMBNAIL, 5);
            return;
        }

        // argument has the form "<width>x<height>"
        String argument = msgObj.getArgument();
        // Default size is 90x90 when there is no argument. Example: "120x80" gives xIndex 3, width
        // 120 and height 80. Without an "x", indexOf returns -1 and substring throws, and
        // non-digits make Integer.valueOf throw. Neither exception is caught here.
        int tWidth = 90;
        int tHeight = 90;
        if (argument != null) {
            int xIndex = argument.indexOf("x");
            tWidth = Integer.valueOf(argument.substring(0, xIndex));
            tHeight = Integer.valueOf(argument.substring(xIndex + 1, argument.length()));
        }

        TransportClient client = null;
        Credentials credentials = new Credentials("", tokens);
        // Result code used in error replies. It is -1 until a thumbnail in this call succeeds and
        // 1 for the rest of the loop after that.
        int errState = -1;
        RESULT: for (int i = 0; i < fileArray.length; i++) {

            // A null entry or null path is answered with error 5 on the request MsgObj, and the
            // loop moves on to the next file.
            if ((null == fileArray[i]) || (null == fileArray[i].getFullPath())) {
                MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
                MyLog.d(TAG, "---------\terrMsg: " + 5 + " ---------", true);
                sendErrMsg(msgObj, replyTo, MSG_CLOUD_RESPONE_FILE_THUMBNAIL, 5);
                continue RESULT;
            }

            FileObj getFileObj = MsgObj.FileObj.clone(fileArray[i]);
            MsgObj rtnMsgObj = null;

            try {
                // A client is opened for each file, and the finally block below shuts it down at
                // the end of every iteration.
                client = TransportClient.getInstance(mContext, credentials);

                String filePath = TransportClient.makePreviewPath(getFileObj.getFullPath(), tWidth,
                        tHeight);
                Log.d(TAG, "path: " + filePath);
                byte[] fileContent = client.downloadPreview(filePath);
                // When the bytes cannot be decoded, BitmapFactory returns null, and the reply
                // still carries result 1 with a null thumbnail.
                Bitmap myBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(fileContent));
                getFileObj.setThumbnail(myBitmap);

                // Each per-file reply gets its own MsgObj, so results already posted for earlier
                // files are not overwritten.
                rtnMsgObj = new MsgObj(msgObj.getStorageObj());
                rtnMsgObj.setFileObjPath(getFileObj);
                rtnMsgObj.setMsgId(msgObj.getMsgId());
                rtnMsgObj.setArgument(msgObj.getArgument());
                rtnMsgObj.setThumbnailType(msgObj.getThumbnailType());

                rtnMsgObj.setResultCode(1);
                rtnMsgObj.setErrMsg(0);

                Message msg_result = Message.obtain(null, MSG_CLOUD_RESPONE_FILE_THUMBNAIL,
                        rtnMsgObj);
                msg_result.replyTo = replyTo;
                MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
                MyLog.d(TAG, "---------\terrMsg: " + rtnMsgObj.getErrMsg() + " ---------", true);
                mCloudStorageHandler.sendMessage(msg_result);

                errState = 1;

                continue RESULT;
            } catch (WebdavException webdavError) {
                Log.d(TAG, "WebdavException: " + webdavError.toString());

                // A client failure for this file is reported under the same file, argument and
                // thumbnail type, so the receiver can match it to its request, and the loop
                // continues.
                int errstate = parseErrMsg(webdavError);
                rtnMsgObj = new MsgObj(msgObj.getStorageObj());
                rtnMsgObj.setFileObjPath(getFileObj);
                rtnMsgObj.setMsgId(msgObj.getMsgId());
                rtnMsgObj.setArgument(msgObj.getArgument());
                rtnMsgObj.setThumbnailType(msgObj.getThumbnailType());

                rtnMsgObj.setResultCode(errState);
                rtnMsgObj.setErrMsg(errstate);

                Message msg_result = Message.obtain(null, MSG_CLOUD_RESPONE_FILE_THUMBNAIL,
                        rtnMsgObj);
                msg_result.replyTo = replyTo;
                MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
                MyLog.d(TAG, "---------\terrMsg: " + rtnMsgObj.getErrMsg() + " ---------", true);
                mCloudStorageHandler.sendMessage(msg_result);

                continue RESULT;
            } catch (IOException ioError) {
                Log.d(TAG, "IOException: " + ioError.toString());

                int errstate = parseErrMsg(ioError);
                rtnMsgObj = new MsgObj(msgObj.getStorageObj());
                rtnMsgObj.setFileObjPath(getFileObj);
                rtnMsgObj.setMsgId(msgObj.getMsgId());
                rtnMsgObj.setArgument(msgObj.getArgument());
                rtnMsgObj.setThumbnailType(msgObj.getThumbnailType());

                rtnMsgObj.setResultCode(errState);
                rtnMsgObj.setErrMsg(errstate);

                Message msg_result = Message.obtain(null, MSG_CLOUD_RESPONE_FILE_THUMBNAIL,
                        rtnMsgObj);
                msg_result.replyTo = replyTo;
                MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
                MyLog.d(TAG, "---------\terrMsg: " + rtnMsgObj.getErrMsg() + " ---------", true);
                mCloudStorageHandler.sendMessage(msg_result);

                continue RESULT;
            } catch (Throwable otherError) {
                // Any other throwable still produces a reply for this file, with error 0. It is
                // then rethrown, which ends the loop and skips the remaining files, and the
                // finally block still closes the client.
                rtnMsgObj = new MsgObj(msgObj.getStorageObj());
                rtnMsgObj.setFileObjPath(getFileObj);
                rtnMsgObj.setMsgId(msgObj.getMsgId());
                rtnMsgObj.setArgument(msgObj.getArgument());
                rtnMsgObj.setThumbnailType(msgObj.getThumbnailType());

                rtnMsgObj.setResultCode(errState);
                rtnMsgObj.setErrMsg(0);

                Message msg_result = Message.obtain(null, MSG_CLOUD_RESPONE_FILE_THUMBNAIL,
                        rtnMsgObj);
                msg_result.replyTo = replyTo;
                MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_FILE_THUMBNAIL", true);
                MyLog.d(TAG, "---------\terrMsg: " + rtnMsgObj.getErrMsg() + " ---------", true);
                mCloudStorageHandler.sendMessage(msg_result);

                throw otherError;
            } finally {
                TransportClient.shutdown(client);
            }
        }
    }

    private class GetFileThumbnailAsyncTask extends CloudTask {

        public GetFileThumbnailAsyncTask(MsgObj msgObj, Messenger replyTo) {
            super(msgObj, replyTo);
        }

        @Override
        protected Void doInBackground(Object... params) {
            MyLog.d(TAG, TAG + " : start GetFileThumbnailAsyncTask", true);
            MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();

            // When getIsDuplicateTask reports true, the task answers with error 8 and does not
            // contact the server.
            if (getIsDuplicateTask()) {
                sendErrMsg(msgObj, replyTo, MSG_CLOUD_RESPONE_FILE_THUMBNAIL, 8);
            } else {
                getFileThumbnail(msgObj, replyTo);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            MyLog.d(TAG, TAG + " : end GetFileThumbnailAsyncTask", true);
            super.onPostExecute(result);
        }

    }

    /**
     * Copies or moves each file into the target folder in turn. It sends a progress reply (result
     * code 2) after each file and, once all are done, a final reply (result 1) on the original
     * MsgObj. Example: three files produce progress 1/3, 2/3 and 3/3, then the final reply. A
     * missing token gives error 4, and a missing argument, target or file list gives error 5.
     */
    private void copyFilesUpdateRemote(MsgObj msgObj, Messenger replyTo) {
        String tokens = createYandexTokens(msgObj.getStorageObj().getAccount());

        if (null == tokens) {
            MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
            MyLog.d(TAG, "---------\terrMsg: " + 4 + " ---------", true);
            sendErrMsg(msgObj, replyTo, MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD, 4);
            return;
        }

        FileObj targetFileObj = msgObj.getFileObjPath();
        FileObj[] fileArray = msgObj.getFileObjFiles();
        String msgArg = msgObj.getArgument();
        if ((null == msgArg) || (null == targetFileObj) || (null == fileArray)
                || (fileArray.length == 0)) {
            MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
            MyLog.d(TAG, "---------\terrMsg: " + 5 + " ---------", true);
            sendErrMsg(msgObj, replyTo, MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD, 5);
            return;
        }

        final String targetFileFullPath = targetFileObj.getFullPath();
        TransportClient client = null;
        Credentials credentials = new Credentials("", tokens);
        int errState = -1;

        try {
            client = TransportClient.getInstance(mContext, credentials);

            for (int i = 0; i < fileArray.length; i++) {
                String originPath = fileArray[i].getFullPath();
                // The destination is the target path, then "/", then the file name: target "/Docs"
                // with name "a.txt" gives "/Docs/a.txt".
                String destPath = targetFileFullPath + "/" + fileArray[i].getFileName();
                // argument "1" moves the files, anything else copies them
                if (msgArg.equals("1")) {
                    client.move(originPath, destPath);
                } else {
                    client.copy(originPath, destPath);
                }
                
                // A fresh MsgObj per update lets each queued message keep its own progress count.
                MsgObj updatedMsgObj = new MsgObj(msgObj.getStorageObj());
                updatedMsgObj.setArgument(msgObj.getArgument());
                updatedMsgObj.setFileObjFiles(msgObj.getFileObjFiles());
                updatedMsgObj.setFileObjPath(msgObj.getFileObjPath());
                updatedMsgObj.setMsgId(msgObj.getMsgId());
                updatedMsgObj.setResultCode(2);
                updatedMsgObj.setCopyProgress(i+1, fileArray.length);
                
                Message msg_result = Message.obtain(null, MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD,
                        updatedMsgObj);
                msg_result.replyTo = replyTo;
                MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
                MyLog.d(TAG, "---------\terrMsg: " + updatedMsgObj.getErrMsg() + " ---------", true);
                MyLog.d(TAG, "---------\tupdate copy progress ---------", true);
                MyLog.d(TAG, "---------\tcopy size: " + updatedMsgObj.getCopySize()
                        +" total size: " + updatedMsgObj.getCopyTotalSize() +" ---------", true);
                mCloudStorageHandler.sendMessage(msg_result);
            }

            msgObj.setResultCode(1);
            msgObj.setErrMsg(0);

            Message msg_result = Message.obtain(null, MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD,
                    msgObj);
            msg_result.replyTo = replyTo;
            MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
            MyLog.d(TAG, "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", true);
            mCloudStorageHandler.sendMessage(msg_result);

        } catch (WebdavException webdavError) {
            Log.d(TAG, "WebdavException:" + webdavError.toString());

            int errstate = parseErrMsg(webdavError);
            msgObj.setResultCode(errState);
            msgObj.setErrMsg(errstate);
            Message msg_result = Message.obtain(null, MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD,
                    msgObj);
            msg_result.replyTo = replyTo;
            MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
            MyLog.d(TAG, "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", true);
            mCloudStorageHandler.sendMessage(msg_result);

        } catch (IOException ioError) {
            Log.d(TAG, "IOException:" + ioError.toString());

            int errstate = parseErrMsg(ioError);
            msgObj.setResultCode(errState);
            msgObj.setErrMsg(errstate);
            Message msg_result = Message.obtain(null, MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD,
                    msgObj);
            msg_result.replyTo = replyTo;
            MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
            MyLog.d(TAG, "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", true);
            mCloudStorageHandler.sendMessage(msg_result);

        } catch (Throwable otherError) {
            // Other throwables are answered with error 0 and then rethrown; the finally block
            // still closes the client.
            msgObj.setResultCode(errState);
            msgObj.setErrMsg(0);
            Message msg_result = Message.obtain(null, MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD,
                    msgObj);
            msg_result.replyTo = replyTo;
            MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_COPY_FILE_UPDATE_CLOUD", true);
            MyLog.d(TAG, "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", true);
            mCloudStorageHandler.sendMessage(msg_result);
            throw otherError;

        } finally {
            TransportClient.shutdown(client);
        }

    }

    private class CopyUpdateAsyncTask extends CloudTask {
        public CopyUpdateAsyncTask(MsgObj msgObj, Messenger replyTo) {
            super(msgObj, replyTo);
        }

        @Override
        protected Void doInBackground(Object... params) {
            MyLog.d(TAG, TAG + " : start CopyUpdateAsyncTask", true);
            MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();
            copyFilesUpdateRemote(msgObj, replyTo);
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            MyLog.d(TAG, TAG + " : end CopyUpdateAsyncTask", true);
            super.onPostExecute(result);
        }
    }

    /**
     * Creates one folder at the full path of the first entry in the files array, and any further
     * entries are ignored. Success replies with result 1 on the request MsgObj. Client errors
     * reply with -1 and the mapped number, for example 105 for DuplicateFolderException.
     */
    private void createFolder(MsgObj msgObj, Messenger replyTo) {
        String tokens = createYandexTokens(msgObj.getStorageObj().getAccount());
        if (null == tokens) {
            MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_CREATE_FOLDER", true);
            MyLog.d(TAG, "---------\terrMsg: " + 4 + " ---------", true);
            sendErrMsg(msgObj, replyTo, MSG_CLOUD_RESPONE_CREATE_FOLDER, 4);
            return;
        }

        FileObj[] fileArray = msgObj.getFileObjFiles();
        if ((null == fileArray) || (0 == fileArray.length) || (null == fileArray[0])
                || (null == fileArray[0].getFullPath())) {
            MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_CREATE_FOLDER", true);
            MyLog.d(TAG, "---------\terrMsg: " + 5 + " ---------", true);
            sendErrMsg(msgObj, replyTo, MSG_CLOUD_RESPONE_CREATE_FOLDER, 5);
            return;
        }

        Credentials credentials = new Credentials("", tokens);
        final String newFolderPath = fileArray[0].getFullPath();
        TransportClient client = null;

        try {
            client = TransportClient.getInstance(mContext, credentials);
            client.makeFolder(newFolderPath);

            msgObj.setErrMsg(0);
            msgObj.setResultCode(1);
            Message msg_result = Message.obtain(null, MSG_CLOUD_RESPONE_CREATE_FOLDER, msgObj);
            msg_result.replyTo = replyTo;
            MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_CREATE_FOLDER", true);
            MyLog.d(TAG, "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", true);
            mCloudStorageHandler.sendMessage(msg_result);

        } catch (WebdavException webdavError) {
            Log.d(TAG, "WebdavException:" + webdavError.toString());

            int errstate = parseErrMsg(webdavError);

            msgObj.setErrMsg(errstate);
            msgObj.setResultCode(-1);
            Message msg_result = Message.obtain(null, MSG_CLOUD_RESPONE_CREATE_FOLDER, msgObj);
            msg_result.replyTo = replyTo;
            MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_CREATE_FOLDER", true);
            MyLog.d(TAG, "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", true);
            mCloudStorageHandler.sendMessage(msg_result);

        } catch (IOException ioError) {
            Log.d(TAG, "IOException:" + ioError.toString());

            int errstate = parseErrMsg(ioError);

            msgObj.setErrMsg(errstate);
            msgObj.setResultCode(-1);
            Message msg_result = Message.obtain(null, MSG_CLOUD_RESPONE_CREATE_FOLDER, msgObj);
            msg_result.replyTo = replyTo;
            MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_CREATE_FOLDER", true);
            MyLog.d(TAG, "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", true);
            mCloudStorageHandler.sendMessage(msg_result);

        } catch (Throwable otherError) {
            // Other throwables get error 0 so the requester still receives a reply before the
            // rethrow.
            msgObj.setErrMsg(0);
            msgObj.setResultCode(-1);
            Message msg_result = Message.obtain(null, MSG_CLOUD_RESPONE_CREATE_FOLDER, msgObj);
            msg_result.replyTo = replyTo;
            MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_CREATE_FOLDER", true);
            MyLog.d(TAG, "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", true);
            mCloudStorageHandler.sendMessage(msg_result);
            throw otherError;

        } finally {
            TransportClient.shutdown(client);
        }

    }

    /**
     * Task wrapper for folder creation. The only output is the reply sent by createFolder.
     */
    private class CreateFolderAsyncTask extends CloudTask {
        public CreateFolderAsyncTask(MsgObj msgObj, Messenger replyTo) {
            super(msgObj, replyTo);
        }

        @Override
        protected Void doInBackground(Object... params) {
            MyLog.d(TAG, TAG + " : start CreateFolderAsyncTask", true);
            MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();
            createFolder(msgObj, replyTo);
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            MyLog.d(TAG, TAG + " : end CreateFolderAsyncTask", true);
            super.onPostExecute(result);
        }
    }

    /**
     * Deletes each listed path in order with one client, then sends a single success reply. A null
     * entry or null path stops the loop with error 5, and paths before it are already deleted. A
     * client error likewise ends the loop and sends one reply with result -1 and the mapped
     * number.
     */
    private void deleteFiles(MsgObj msgObj, Messenger replyTo) {
        String tokens = createYandexTokens(msgObj.getStorageObj().getAccount());
        if (null == tokens) {
            MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_DELETE_FILES", true);
            MyLog.d(TAG, "---------\terrMsg: " + 4 + " ---------", true);
            sendErrMsg(msgObj, replyTo, MSG_CLOUD_RESPONE_DELETE_FILES, 4);
            return;
        }

        FileObj[] fileArray = msgObj.getFileObjFiles();
        if ((null == fileArray) || (0 == fileArray.length)) {
            MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_DELETE_FILES", true);
            MyLog.d(TAG, "---------\terrMsg: " + 5 + " ---------", true);
            sendErrMsg(msgObj, replyTo, MSG_CLOUD_RESPONE_DELETE_FILES, 5);
            return;
        }

        Credentials credentials = new Credentials("", tokens);
        TransportClient client = null;
        int errState = -1;

        try {
            client = TransportClient.getInstance(mContext, credentials);
            for (int i = 0; i < fileArray.length; i++) {

                if ((null == fileArray[i]) || (null == fileArray[i].getFullPath())) {
                    MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_DELETE_FILES", true);
                    MyLog.d(TAG, "---------\terrMsg: " + 5 + " ---------", true);
                    sendErrMsg(msgObj, replyTo, MSG_CLOUD_RESPONE_DELETE_FILES, 5);
                    return;
                }

                String filePath = fileArray[i].getFullPath();
                client.delete(filePath);
            }

            // errState becomes 1 only after every path is deleted, so the catch blocks below
            // always report -1.
            errState = 1;
            msgObj.setResultCode(1);
            msgObj.setErrMsg(0);

            Message msg_result = Message.obtain(null, MSG_CLOUD_RESPONE_DELETE_FILES, msgObj);
            msg_result.replyTo = replyTo;
            MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_DELETE_FILES", true);
            MyLog.d(TAG, "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", true);
            mCloudStorageHandler.sendMessage(msg_result);

        } catch (WebdavException webdavError) {
            Log.d(TAG, "WebdavException:" + webdavError.toString());

            int errstate = parseErrMsg(webdavError);
            msgObj.setResultCode(errState);
            msgObj.setErrMsg(errstate);

            Message msg_result = Message.obtain(null, MSG_CLOUD_RESPONE_DELETE_FILES, msgObj);
            msg_result.replyTo = replyTo;
            MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_DELETE_FILES", true);
            MyLog.d(TAG, "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", true);
            mCloudStorageHandler.sendMessage(msg_result);

        } catch (IOException ioError) {
            Log.d(TAG, "IOException:" + ioError.toString());

            int errstate = parseErrMsg(ioError);
            msgObj.setResultCode(errState);
            msgObj.setErrMsg(errstate);

            Message msg_result = Message.obtain(null, MSG_CLOUD_RESPONE_DELETE_FILES, msgObj);
            msg_result.replyTo = replyTo;
            MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_DELETE_FILES", true);
            MyLog.d(TAG, "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", true);
            mCloudStorageHandler.sendMessage(msg_result);

        } finally {
            TransportClient.shutdown(client);
        }

    }

    /**
     * Task wrapper for deletion. The whole batch gets one success reply, or one error reply at the
     * first failure.
     */
    private class DeleteFilesAsyncTask extends CloudTask {
        public DeleteFilesAsyncTask(MsgObj msgObj, Messenger replyTo) {
            super(msgObj, replyTo);
        }

        @Override
        protected Void doInBackground(Object... params) {
            MyLog.d(TAG, TAG + " : start DeleteFilesAsyncTask", true);
            MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();
            deleteFiles(msgObj, replyTo);
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            MyLog.d(TAG, TAG + " : end DeleteFilesAsyncTask", true);
            super.onPostExecute(result);
        }
    }

    /**
     * Renames by moving the entry within its own parent. The destination is the old entry's parent
     * path joined directly to the new name from the first files entry, with no separator added, so
     * the parent path must already end with one. Example: parent "/Docs/" and new name "b.txt"
     * give "/Docs/b.txt".
     */
    private void renameFile(MsgObj msgObj, Messenger replyTo) {
        String tokens = createYandexTokens(msgObj.getStorageObj().getAccount());
        if (null == tokens) {
            MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_RENAME_FILE", true);
            MyLog.d(TAG, "---------\terrMsg: " + 4 + " ---------", true);
            sendErrMsg(msgObj, replyTo, MSG_CLOUD_RESPONE_RENAME_FILE, 4);
            return;
        }

        FileObj oldPath = msgObj.getFileObjPath();
        FileObj[] newPathArray = msgObj.getFileObjFiles();
        // Only the new name's entry is checked against null here; the old entry's full path is
        // read without a check.
        if ((null == oldPath) || (null == newPathArray) || (0 == newPathArray.length)
                || (null == newPathArray[0])) {
            MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_RENAME_FILE", true);
            MyLog.d(TAG, "---------\terrMsg: " + 5 + " ---------", true);
            sendErrMsg(msgObj, replyTo, MSG_CLOUD_RESPONE_RENAME_FILE, 5);
            return;
        }

        final String originPath = oldPath.getFullPath();
        final String destPath = oldPath.getFileParentPath() + newPathArray[0].getFileName();
        TransportClient client = null;
        Credentials credentials = new Credentials("", tokens);

        try {
            client = TransportClient.getInstance(mContext, credentials);
            client.move(originPath, destPath);
            
            msgObj.setResultCode(1);
            msgObj.setErrMsg(0);
            Message msg_result = Message.obtain(null, MSG_CLOUD_RESPONE_RENAME_FILE, msgObj);
            msg_result.replyTo = replyTo;
            MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_RENAME_FILE", true);
            MyLog.d(TAG, "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", true);
            mCloudStorageHandler.sendMessage(msg_result);

        } catch (WebdavException webdavError) {
            Log.d(TAG, "WebdavException:" + webdavError.toString());
            int errstate = parseErrMsg(webdavError);
            msgObj.setResultCode(-1);
            msgObj.setErrMsg(errstate);

            Message msg_result = Message.obtain(null, MSG_CLOUD_RESPONE_RENAME_FILE, msgObj);
            msg_result.replyTo = replyTo;
            MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_RENAME_FILE", true);
            MyLog.d(TAG, "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", true);
            mCloudStorageHandler.sendMessage(msg_result);

        } catch (IOException ioError) {
            Log.d(TAG, "IOException:" + ioError.toString());

            int errstate = parseErrMsg(ioError);
            msgObj.setResultCode(-1);
            msgObj.setErrMsg(errstate);

            Message msg_result = Message.obtain(null, MSG_CLOUD_RESPONE_RENAME_FILE, msgObj);
            msg_result.replyTo = replyTo;
            MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_RENAME_FILE", true);
            MyLog.d(TAG, "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", true);
            mCloudStorageHandler.sendMessage(msg_result);

        } catch (Throwable otherError) {
            // Other throwables are answered with result -1 and error 0 before they are rethrown.
            msgObj.setResultCode(-1);
            msgObj.setErrMsg(0);

            Message msg_result = Message.obtain(null, MSG_CLOUD_RESPONE_RENAME_FILE, msgObj);
            msg_result.replyTo = replyTo;
            MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_RENAME_FILE", true);
            MyLog.d(TAG, "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", true);
            mCloudStorageHandler.sendMessage(msg_result);
            throw otherError;

        } finally {
            TransportClient.shutdown(client);
        }

    }

    /**
     * Task wrapper for renaming. renameFile sends exactly one reply on each path that returns
     * normally or fails with a caught exception.
     */
    private class RenameFileAsyncTask extends CloudTask {
        public RenameFileAsyncTask(MsgObj msgObj, Messenger replyTo) {
            super(msgObj, replyTo);
        }

        @Override
        protected Void doInBackground(Object... params) {
            MyLog.d(TAG, TAG + " : start RenameFileAsyncTask", true);
            MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();
            renameFile(msgObj, replyTo);
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            MyLog.d(TAG, TAG + " : end RenameFileAsyncTask", true);
            super.onPostExecute(result);
        }
    }

    /**
     * Search is not served: every request is answered with error 1, and the server is not
     * contacted.
     */
    private void searchFile(MsgObj msgObj, Messenger replyTo) {
        MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_SEARCH_FILES", true);
        MyLog.d(TAG, "---------\terrMsg: " + 1 + " ---------", true);
        sendErrMsg(msgObj, replyTo, MSG_CLOUD_RESPONE_SEARCH_FILES, 1);
    }

    /**
     * Task wrapper for file search. Its worker always replies with error 1.
     */
    private class SearchFileAsyncTask extends CloudTask {

        public SearchFileAsyncTask(MsgObj msgObj, Messenger replyTo) {
            super(msgObj, replyTo);
        }

        @Override
        protected Void doInBackground(Object... params) {
            MyLog.d(TAG, TAG + " : start SearchFileAsyncTask", true);
            MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();
            searchFile(msgObj, replyTo);
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            MyLog.d(TAG, TAG + " : end SearchFileAsyncTask", true);
            super.onPostExecute(result);
        }

    }

    /**
     * Media search is not served either: every request gets error 1 without a client being opened.
     */
    private void searchAllMediaFile(MsgObj msgObj, Messenger replyTo) {
        MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES", true);
        MyLog.d(TAG, "---------\terrMsg: " + 1 + " ---------", true);
        sendErrMsg(msgObj, replyTo, MSG_CLOUD_RESPONE_SEARCH_ALL_MEDIA_FILES, 1);
    }

    /**
     * Task wrapper for media search. Its worker always replies with error 1.
     */
    private class SearchAllMediaFileAsyncTask extends CloudTask {

        public SearchAllMediaFileAsyncTask(MsgObj msgObj, Messenger replyTo) {
            super(msgObj, replyTo);
        }

        @Override
        protected Void doInBackground(Object... params) {
            MyLog.d(TAG, TAG + " : start SearchAllMediaFileAsyncTask", true);
            MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();
            searchAllMediaFile(msgObj, replyTo);
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            MyLog.d(TAG, TAG + " : end SearchAllMediaFileAsyncTask", true);
            super.onPostExecute(result);
        }

    }

    /**
     * Reads the quota from the client's JSON. Total is available plus used, and missing keys count
     * as 0. Example: available 5000 and used 3000 give a quota of 8000 with 3000 used. Both values
     * are written into the request's storage object before it is returned with result 1.
     */
    private void getStorageUsage(MsgObj msgObj, Messenger replyTo) {
        String tokens = createYandexTokens(msgObj.getStorageObj().getAccount());
        if (null == tokens) {
            MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_STORAGE_USAGE", true);
            MyLog.d(TAG, "---------\terrMsg: " + 4 + " ---------", true);
            sendErrMsg(msgObj, replyTo, MSG_CLOUD_RESPONE_STORAGE_USAGE, 4);
            return;
        }

        TransportClient client = null;
        Credentials credentials = new Credentials("", tokens);

        try {
            client = TransportClient.getInstance(mContext, credentials);
            JSONObject result = client.getStorageUsage();

            long CloudTotalSize = 0;
            long CloudFreeSize = 0;
            long CloudUsedSize = 0;

            // has() guards each read so an absent key leaves 0, and optLong also returns 0 for a
            // value it cannot convert to a number.
            if (result.has("available")) {
                CloudFreeSize = result.optLong("available");
            }
            if (result.has("used")) {
                CloudUsedSize = result.optLong("used");
            }
            CloudTotalSize = CloudFreeSize + CloudUsedSize;
            msgObj.getStorageObj().setStorageQuota(CloudTotalSize);
            msgObj.getStorageObj().setStorageQuotaUsed(CloudUsedSize);

            msgObj.setResultCode(1);
            msgObj.setErrMsg(0);
            Message msg_result = Message.obtain(null, MSG_CLOUD_RESPONE_STORAGE_USAGE, msgObj);
            msg_result.replyTo = replyTo;
            MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_STORAGE_USAGE", true);
            MyLog.d(TAG, "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", true);
            mCloudStorageHandler.sendMessage(msg_result);

        } catch (WebdavException webdavError) {
            Log.d(TAG, "WebdavException:" + webdavError.toString());
            int errstate = parseErrMsg(webdavError);
            msgObj.setResultCode(-1);
            msgObj.setErrMsg(errstate);

            Message msg_result = Message.obtain(null, MSG_CLOUD_RESPONE_STORAGE_USAGE, msgObj);
            msg_result.replyTo = replyTo;
            MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_STORAGE_USAGE", true);
            MyLog.d(TAG, "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", true);
            mCloudStorageHandler.sendMessage(msg_result);

        } catch (IOException ioError) {
            Log.d(TAG, "IOException:" + ioError.toString());
            int errstate = parseErrMsg(ioError);
            msgObj.setResultCode(-1);
            msgObj.setErrMsg(errstate);

            Message msg_result = Message.obtain(null, MSG_CLOUD_RESPONE_STORAGE_USAGE, msgObj);
            msg_result.replyTo = replyTo;
            MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_STORAGE_USAGE", true);
            MyLog.d(TAG, "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", true);
            mCloudStorageHandler.sendMessage(msg_result);

        } catch (Throwable otherError) {
            // Other throwables reply with result -1 and error 0, then are rethrown after the reply
            // is posted.
            msgObj.setResultCode(-1);
            msgObj.setErrMsg(0);

            Message msg_result = Message.obtain(null, MSG_CLOUD_RESPONE_STORAGE_USAGE, msgObj);
            msg_result.replyTo = replyTo;
            MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_STORAGE_USAGE", true);
            MyLog.d(TAG, "---------\terrMsg: " + msgObj.getErrMsg() + " ---------", true);
            mCloudStorageHandler.sendMessage(msg_result);
            throw otherError;

        } finally {
            TransportClient.shutdown(client);
        }

    }

    /**
     * Task wrapper for storage usage. The quota reaches the requester only through the reply's
     * storage object.
     */
    private class GetStorageUsageAsyncTask extends CloudTask {
        public GetStorageUsageAsyncTask(MsgObj msgObj, Messenger replyTo) {
            super(msgObj, replyTo);
        }

        @Override
        protected Void doInBackground(Object... params) {
            MyLog.d(TAG, TAG + " : start GetStorageUsageAsyncTask", true);
            MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();
            getStorageUsage(msgObj, replyTo);
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            MyLog.d(TAG, TAG + " : end GetStorageUsageAsyncTask", true);
            super.onPostExecute(result);
        }
    }

    /**
     * URI lookup is not served: each split request gets error 1, and no client is opened.
     */
    private void getFileUri(MsgObj msgObj, Messenger replyTo) {
        MyLog.d(TAG, TAG + " : MSG_CLOUD_RESPONE_FILE_URI", true);
        MyLog.d(TAG, "---------\terrMsg: " + 1 + " ---------", true);
        sendErrMsg(msgObj, replyTo, MSG_CLOUD_RESPONE_FILE_URI, 1);
    }

    /**
     * Task wrapper for URI lookup, queued once per file by splitUrlTask. Every run replies with
     * error 1.
     */
    private class GetFileUriAsyncTask extends CloudTask {

        public GetFileUriAsyncTask(MsgObj msgObj, Messenger replyTo) {
            super(msgObj, replyTo);
        }

        @Override
        protected Void doInBackground(Object... params) {
            MyLog.d(TAG, TAG + " : start GetFileUriAsyncTask", true);
            MsgObj msgObj = getMsgObj();
            Messenger replyTo = getReplyToMessenger();
            getFileUri(msgObj, replyTo);
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            MyLog.d(TAG, TAG + " : end GetFileUriAsyncTask", true);
            super.onPostExecute(result);
        }
    }

}
