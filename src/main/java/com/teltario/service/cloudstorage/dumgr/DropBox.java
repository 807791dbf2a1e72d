/*
 * Runs Dropbox uploads and downloads requested by client apps, one transfer at a time. upload and
 * download check the incoming MsgObj, then on mAddTaskExecutor expand the chosen files into a
 * DropboxTaskInfoGroup of per-file DropBoxTaskInfo entries and write them to the database. Each
 * group is queued in either the plain list or the Wi-Fi-only list. mCurTask wraps the one active
 * entry, and executeTask hands it to the upload or download chain, whose AsyncTasks run on
 * mIOTaskExecutor and report back through onPostExecute, where startNewTask and
 * removeGroupAndStartNewOne move through the group and then to the next queued group. pause,
 * resume, cancel, account changes and SD-card removal all edit the same two lists and mCurTask,
 * and initDb must run first so that mContext and mDBProvider exist.
 */
package com.teltario.service.cloudstorage.dumgr;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import com.teltario.service.cloudstorage.FileUtility;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.dropbox.client2.session.Session;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.RESTUtility;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.InputStreamEntity;
import android.content.ContentValues;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;
import com.dropbox.client2.DropboxAPI.Entry;
import com.teltario.service.AccountAuthenticator.helper.TokenUtils;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import org.apache.http.client.methods.HttpGet;
import java.io.RandomAccessFile;
import com.teltario.service.cloudstorage.R;
import com.dropbox.client2.session.TokenPair;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import org.json.JSONException;
import org.json.JSONObject;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

public class DropBox extends CloudBase {
    private static final boolean DBG = MgrLog.DBG;
    public static final Session.AccessType ACCESS_TYPE = Session.AccessType.DROPBOX;
    
    /**
     * Overwritten by createDropBoxTokenPair on every token parse, either from string resources or
     * with fixed strings, and read whenever an AppKeyPair is built for a session; being static,
     * the last parse applies to every instance.
     */
    public static String APP_KEY = "YOUR_APP_KEY";
    public static String APP_SECRET = "YOUR_APP_SECRET";

    /**
     * Set by initDb. createDropBoxTokenPair reads resources through it, so parsing a string token
     * before initDb throws inside that method's try block and yields null.
     */
    private Context mContext;
    /**
     * The one entry being transferred or waiting to run, or null when nothing is left. It is
     * replaced rather than reused: each new start wraps the group's current DropBoxTaskInfo in a
     * fresh DropBoxIOTask.
     */
    private DropBoxIOTask mCurTask;
    /**
     * Created once by the first initDb call. Every database helper does nothing while it is null,
     * and a non-null value is what makes later initDb calls return early.
     */
    private DBProvider mDBProvider;
    /**
     * Throughput of the last upload attempt in bytes per millisecond. It is written in the
     * upload's finally block on the IO thread and read by isResumeUpload; 0 means no upload has
     * been timed yet.
     */
    private volatile long mHistorySpeed = 0;
    /**
     * msgIds of download requests withdrawn through cancelTaskByMsgId. download checks it before
     * and after listing the remote files and removes the id once it has replied; it is
     * synchronized because those checks run on mAddTaskExecutor.
     */
    private volatile List<String> canceList = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Queued groups that may run on any network, in arrival order; index 0 is the group the
     * scheduler starts next from this list.
     */
    private ArrayList<DropboxTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<DropboxTaskInfoGroup>();
    /**
     * Queued groups whose net type is 1. They are kept apart so they start only while Wi-Fi is
     * connected, and the plain list is usually preferred when both hold work.
     */
    private ArrayList<DropboxTaskInfoGroup> mOnlyWifiGroupsList = new ArrayList<DropboxTaskInfoGroup>();    
    /**
     * One thread for building groups and for every database read and write, so these steps run one
     * after another in the order they were submitted.
     */
    private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();
    /**
     * One thread for the transfer AsyncTasks, so at most one metadata fetch, upload, download,
     * digest check, move or copy runs in the background at a time.
     */
    private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();

   
    public DropBox() {
        super(false, false);
    }

    /**
     * Only records the msgId; nothing is stopped here. A download still being built in download()
     * sees the mark and is dropped, while groups already queued are not touched.
     */
    @Override
    void cancelTaskByMsgId(String msgId) {
        Log.d("DropBox.java", "addCancelList msgId:" + msgId);
        canceList.add(msgId);
    }

    /**
     * Looks for the group whose current entry carries msgId, first in the plain list and then in
     * the Wi-Fi list, and returns that entry, or null. Only the entry each group is on is
     * compared, not its other children, and msgId must be non-null because equals is called on it.
     */
    @Override
    TaskInfo getTaskId(Context context, String msgId) {
        DropboxTaskInfoGroup curTaskInfoGroup = null;
        DropBoxTaskInfo mCurTaskInfo = null;

        if (mTaskInfoGroupsList != null) {
            if (DBG){
                Log.d("DropBox.java", "getTaskId mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size() + " msgId:" + msgId);
            }   
            for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                curTaskInfoGroup = mTaskInfoGroupsList.get(i);
                mCurTaskInfo = (DropBoxTaskInfo) curTaskInfoGroup.currentTask();
                if (DBG) {
                    Log.d("DropBox.java", "getTaskId fileName:" + mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
                }   
                if (DBG) {
                    Log.d("DropBox.java", "msgId:" + mCurTaskInfo.msgId + " taskId:" + mCurTaskInfo.taskId);
                }
                if (msgId.equals(mCurTaskInfo.msgId)) {
                    return mCurTaskInfo;
                }
            }            
        }

        if (mOnlyWifiGroupsList != null) {
            if (DBG){
                Log.d("DropBox.java", "getTaskId mOnlyWifiGroupsList.size():" + mOnlyWifiGroupsList.size() + " msgId:" + msgId);
            }
            
            for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
                curTaskInfoGroup = mOnlyWifiGroupsList.get(i);
                mCurTaskInfo = (DropBoxTaskInfo) curTaskInfoGroup.currentTask();
                if (DBG) {
                    Log.d("DropBox.java", "getTaskId fileName:" + mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
                }
                if (DBG) {
                    Log.d("DropBox.java", "msgId:" + mCurTaskInfo.msgId + " taskId:" + mCurTaskInfo.taskId);
                }
                if (msgId.equals(mCurTaskInfo.msgId)) {
                    return mCurTaskInfo;
                }
            }                        
        }
       
        return null;
    }
    
    /**
     * Sends an unfinished-task report, with the stored progress, for the current entry of every
     * queued group, plain list first and then the Wi-Fi list. Empty lists send nothing.
     */
    @Override
    void onGetUnfinishTask(Context context) {
        DropboxTaskInfoGroup curTaskInfoGroup = null;
        DropBoxTaskInfo mCurTaskInfo = null;
        
        if (mTaskInfoGroupsList != null) {
            if (DBG){
                Log.d("DropBox.java", "onGetUnfinishTask mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size());
            }   
            
            for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                curTaskInfoGroup = mTaskInfoGroupsList.get(i);
                mCurTaskInfo = (DropBoxTaskInfo) curTaskInfoGroup.currentTask();
                if (DBG) {
                    Log.d("DropBox.java", "onGetUnfinishTask mCurTaskInfo.fileName:" + mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
                }
                
                sendOnResponseUnFinishTask(mCurTaskInfo, mCurTaskInfo.progress); 
            }            
        }

        if (mOnlyWifiGroupsList != null) {
            if (DBG){
                Log.d("DropBox.java", "onGetUnfinishTask mOnlyWifiGroupsList.size():" + mOnlyWifiGroupsList.size());
            }   
            for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
                curTaskInfoGroup = mOnlyWifiGroupsList.get(i);
                mCurTaskInfo = (DropBoxTaskInfo) curTaskInfoGroup.currentTask();
                if (DBG) {
                    Log.d("DropBox.java", "onGetUnfinishTask mCurTaskInfo.fileName:" + mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
                }
                
                sendOnResponseUnFinishTask(mCurTaskInfo, mCurTaskInfo.progress); 
            }                        
        }
    }

    @Override
    void onQueryUnfinishTask(Context context, Message msg) {
        // The class loader must be set before getParcelable so the Bundle can rebuild the MsgObj
        // parcelable.
        Bundle inputBundle = msg.getData();
        inputBundle.setClassLoader(MsgObj.class.getClassLoader());
        MsgObj msgObj = (MsgObj) inputBundle.getParcelable("bundle_key_msgobj");
        DropboxTaskInfoGroup curTaskInfoGroup = null;
        DropBoxTaskInfo mCurTaskInfo = null;
        
        if (msgObj == null) {
            Log.e("DropBox.java", "onQueryUnfinishTask msgObj == null");
            return;
        }
        
        // The reply array holds the plain groups first and the Wi-Fi groups after them. With 2
        // plain groups and 1 Wi-Fi group, the Wi-Fi entry lands at index len_dConnectedGroupsList
        // + 0 = 2.
        int len_dConnectedGroupsList = mTaskInfoGroupsList.size();
        int len_dDisConnectedGroupsList = mOnlyWifiGroupsList.size();
        int len = len_dConnectedGroupsList + len_dDisConnectedGroupsList;

        // With no queued groups the MsgObj goes back as received, with no unfinished tasks set on
        // it.
        if(len > 0) {
            if (DBG){
                Log.d("DropBox.java", "onQueryUnfinishTask len:" + len);
            }   
            
            MsgObj.UnFinishTaskObj [] unfinish = new MsgObj.UnFinishTaskObj[len];
            for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                curTaskInfoGroup = mTaskInfoGroupsList.get(i);                
                mCurTaskInfo = (DropBoxTaskInfo) curTaskInfoGroup.currentTask();

                if (DBG) {
                    Log.d("DropBox.java", "onQueryUnfinishTask mCurTaskInfo.fileName:" + mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
                }
                
                unfinish[i] = new MsgObj.UnFinishTaskObj();
                unfinish[i].setStorageType(mCurTaskInfo.storageType);
                unfinish[i].setNetType(mCurTaskInfo.getGroup().getNetType());
                unfinish[i].setTaskId(mCurTaskInfo.taskId);
                unfinish[i].setFileName(mCurTaskInfo.fileName);
                unfinish[i].setSrcPath(mCurTaskInfo.srcPath);
                unfinish[i].setDestPath(mCurTaskInfo.dstPath);
                unfinish[i].setProgress(mCurTaskInfo.progress);
                unfinish[i].setSize(mCurTaskInfo.size);
                unfinish[i].setStatus(mCurTaskInfo.status);
                unfinish[i].setErrCode(mCurTaskInfo.errorCode);
                unfinish[i].setErrMsg(mCurTaskInfo.errorMsg);
                unfinish[i].setTaskType(mCurTaskInfo.taskType);
                unfinish[i].setMsgId(mCurTaskInfo.msgId);
                unfinish[i].setAppName(mCurTaskInfo.getGroup().getAppName());
            }

            for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
                curTaskInfoGroup = mOnlyWifiGroupsList.get(i);                
                mCurTaskInfo = (DropBoxTaskInfo) curTaskInfoGroup.currentTask();

                if (DBG) {
                    Log.d("DropBox.java", "onQueryUnfinishTask mCurTaskInfo.fileName:" + mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
                }
                
                unfinish[len_dConnectedGroupsList + i] = new MsgObj.UnFinishTaskObj();
                unfinish[len_dConnectedGroupsList + i].setStorageType(mCurTaskInfo.storageType);
                unfinish[len_dConnectedGroupsList + i].setNetType(mCurTaskInfo.getGroup().getNetType());
                unfinish[len_dConnectedGroupsList + i].setTaskId(mCurTaskInfo.taskId);
                unfinish[len_dConnectedGroupsList + i].setFileName(mCurTaskInfo.fileName);
                unfinish[len_dConnectedGroupsList + i].setSrcPath(mCurTaskInfo.srcPath);
                unfinish[len_dConnectedGroupsList + i].setDestPath(mCurTaskInfo.dstPath);
                unfinish[len_dConnectedGroupsList + i].setProgress(mCurTaskInfo.progress);
                unfinish[len_dConnectedGroupsList + i].setSize(mCurTaskInfo.size);
                unfinish[len_dConnectedGroupsList + i].setStatus(mCurTaskInfo.status);
                unfinish[len_dConnectedGroupsList + i].setErrCode(mCurTaskInfo.errorCode);
                unfinish[len_dConnectedGroupsList + i].setErrMsg(mCurTaskInfo.errorMsg);
                unfinish[len_dConnectedGroupsList + i].setTaskType(mCurTaskInfo.taskType);
                unfinish[len_dConnectedGroupsList + i].setMsgId(mCurTaskInfo.msgId);
                unfinish[len_dConnectedGroupsList + i].setAppName(mCurTaskInfo.getGroup().getAppName());
            }
    
            msgObj.setUnFinishTasks(unfinish);
        }
        // The reply goes to msg.replyTo whether or not any entry was found.
        sendOnResponseQueryUnFinishTask(msgObj, msg.replyTo);
    }
 
    @Override
    void onUpdateNotificationBar(Context context) {
        // Nothing is sent while no entry is active; otherwise the notification is refreshed with
        // the current entry's stored progress.
        if (mCurTask != null) {
            if (DBG) {
                Log.d("DropBox.java", "onUpdateNotificationBar");
            }
            sendOnResponseUpdateNotificationBar(mCurTask.taskInfo, mCurTask.taskInfo.progress);
        }
    }

    /**
     * One-time setup. The first call creates the DBProvider and reloads saved groups on
     * mAddTaskExecutor; later calls only re-announce the pause of a paused current entry.
     * mDBProvider is assigned before the load finishes, so a second call made during the load
     * returns at once.
     */
    @Override
    void initDb(final Context context, Handler handler) {
        mContext = context;
        if (mDBProvider != null) {
            // status 3: paused
            if ((mCurTask != null) && (mCurTask.taskInfo.status == 3)) {
                // setStatus with an unchanged status 3 and setUi true only resends the paused
                // state to listeners; nothing is written to the database.
                mCurTask.setStatus(3, true);
            }
            return;
        } else {
            mDBProvider = new DBProvider(context);
        }

        // The database read runs off the main thread. The lists are edited only in onPostExecute,
        // as they are in the other callbacks.
        new AsyncTask<Void, Void, ArrayList<DropboxTaskInfoGroup>>() {
            @Override
            protected ArrayList<DropboxTaskInfoGroup> doInBackground(Void... voids) {
                return readTaskGroupFromDB(context);
            }

            @Override
            protected void onPostExecute(final ArrayList<DropboxTaskInfoGroup> groups) {
                // An empty or failed load leaves the lists and mCurTask as they are.
                if (groups != null && groups.size() > 0) {
                    Log.d("DropBox.java", "initDb before mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size() + ", mOnlyWifiGroupsList.size():" + mOnlyWifiGroupsList.size());                    
                    boolean bShouldRun = false;
                    boolean bShouldRun_onlyWifi = false;
                    // Whether each list was empty is recorded before the loaded groups are
                    // appended, so only a list that had no work of its own starts something.
                    if (mTaskInfoGroupsList.size() == 0) {
                        bShouldRun = true;
                    }

                    if (mOnlyWifiGroupsList.size() == 0) {
                        bShouldRun_onlyWifi = true;
                    }

                    // Loaded groups go after anything queued while the load ran. Groups whose
                    // account is no longer signed in are then dropped before anything starts.
                    addToGroupList(groups);
                    cancelAllTaskByLoginAccount(context);
                    Log.d("DropBox.java", "initDb after mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size() + " bShouldRun:" + bShouldRun);
                    Log.d("DropBox.java", "initDb after mOnlyWifiGroupsList.size():" + mOnlyWifiGroupsList.size() + " bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);
                    // Plain work wins: if both lists were empty and both received groups, the
                    // first plain group starts and the Wi-Fi group waits. A paused entry is
                    // wrapped but not run; its paused state is only re-announced.
                    if (bShouldRun && mTaskInfoGroupsList.size() > 0) {
                        DropboxTaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(0);
                        mCurTask = new DropBoxIOTask(context, (DropBoxTaskInfo) curTaskInfoGroup.currentTask());
                        Log.d("DropBox.java", "fileName:" + mCurTask.taskInfo.fileName + " mCurTask.taskInfo.status:" + mCurTask.taskInfo.status + " mCurTask.isPause():" + mCurTask.isPause());
                        if (!mCurTask.isPause()) {
                            // toast is false here, so a Wi-Fi-only entry found without Wi-Fi stays
                            // queued without a message.
                            executeTask(mCurTask, false);
                        } else { 
                            Log.d("DropBox.java", "initDb 1111111");
                            mCurTask.setStatus(3, true);
                        }
                    } else if (bShouldRun_onlyWifi && mOnlyWifiGroupsList.size() > 0) {
                        DropboxTaskInfoGroup curTaskInfoGroup = mOnlyWifiGroupsList.get(0);
                        mCurTask = new DropBoxIOTask(context, (DropBoxTaskInfo) curTaskInfoGroup.currentTask());
                        Log.d("DropBox.java", "fileName:" + mCurTask.taskInfo.fileName + " mCurTask.taskInfo.status:" + mCurTask.taskInfo.status + " mCurTask.isPause():" + mCurTask.isPause());
                        if (!mCurTask.isPause()) {
                            executeTask(mCurTask, false);
                        } else { 
                            Log.d("DropBox.java", "initDb 1111111");
                            mCurTask.setStatus(3, true);
                        }
                    } else if (mCurTask != null && mCurTask.taskInfo.isError()) {
                        // Neither list was empty before the load, so the existing current entry
                        // keeps its place. An entry in error gets a fresh attempt, and a paused
                        // one is re-announced.
                        Log.d("DropBox.java", "initDb 22222");
                        executeTask(mCurTask, false);
                    } else if (mCurTask != null && mCurTask.taskInfo.status == 3) {
                        Log.d("DropBox.java", "initDb 33333");
                        mCurTask.setStatus(3, true);
                    }
                }
            }
        }.executeOnExecutor(mAddTaskExecutor);
    }

    /**
     * Splits groups between the two lists by net type and keeps their order; any value other than
     * 1 counts as plain.
     */
    private void addToGroupList(ArrayList<DropboxTaskInfoGroup> groups){
        for (int i = 0; i < groups.size(); i++) {
            DropboxTaskInfoGroup curTaskInfoGroup = groups.get(i);
            // net type 1: Wi-Fi only
            if (curTaskInfoGroup.getNetType() == 1) {
                mOnlyWifiGroupsList.add(curTaskInfoGroup);
            } else {
                mTaskInfoGroupsList.add(curTaskInfoGroup);
            }
        }
    }

    /**
     * Builds an upload group from a MsgObj on mAddTaskExecutor and queues it. Each early rejection
     * replies through sendOnAddTaskError, whose third argument is 1 here and 0 in download,
     * matching the task type. The code is 999 for a bad message, token or file list, and 5 for a
     * missing target folder or account name.
     */
    @Override
    void upload(final Context context, Message msg) {
        Log.d("DropBox.java", "upload");
        Bundle inputBundle = msg.getData();
        inputBundle.setClassLoader(MsgObj.class.getClassLoader());
        final MsgObj msgObj = (MsgObj) inputBundle.getParcelable("bundle_key_msgobj");
        final Messenger replyto = msg.replyTo;
        if (msgObj == null) {
            Log.e("DropBox.java", "msgObj == null");
            sendOnAddTaskError(msgObj, replyto, 1,
                    999, "Invalid MsgObj");
            return;
        }
        // The account field must be the token string. Any other type is rejected here, before
        // createDropBoxTokenPair would treat it as a TokenPair.
        if (msgObj.getStorageObj().getAccount() == null
                || !(msgObj.getStorageObj().getAccount() instanceof String)) {
            Log.e("DropBox.java", "msgObj.getStorageObj().getAccount() == null");
            sendOnAddTaskError(msgObj, replyto, 1,
                    999, "Invalid token");
            return;
        }
        final String tokenString = (String) msgObj.getStorageObj().getAccount();
        // Parsed now only to check the token. The group stores the raw string, and each transfer
        // stage parses it again.
        final String[] tokens = createDropBoxTokenPair(tokenString);
        if (tokens == null) {
            Log.e("DropBox.java", "tokens == null");
            sendOnAddTaskError(msgObj, replyto, 1,
                    999, "Invalid token");
            return;
        }
        if (msgObj.getFileObjFiles() == null || msgObj.getFileObjFiles().length == 0) {
            Log.e("DropBox.java", "msgObj.getFileObjFiles() == null");
            sendOnAddTaskError(msgObj, replyto, 1,
                    999, "Invalid fileObj");
            return;
        }
        if (msgObj.getFileObjPath() == null) {
            Log.e("DropBox.java", "msgObj.getFileObjPath() == null");
            sendOnAddTaskError(msgObj, replyto, 0,
                    5, "Invalid fileObj");
            return;
        }
        if (msgObj.getStorageObj().getStorageName() == null
                || msgObj.getStorageObj().getStorageName().length() == 0) {
            Log.e("DropBox.java",
                    "msgObj.getStorageObj().getStorageName() == null ||"
                            + " msgObj.getStorageObj().getStorageName().length() == 0");
            sendOnAddTaskError(msgObj, replyto, 0,
                    5, "Invalid fileObj");
            return;
        }

        // File expansion and the database writes run on mAddTaskExecutor; the lists are only
        // changed in onPostExecute.
        new AsyncTask<Void, Void, DropboxTaskInfoGroup>() {
            @Override
            protected DropboxTaskInfoGroup doInBackground(Void... voids) {
                // Each upload request becomes its own group with a new id. The group holds the
                // token so later transfers can rebuild a session without the message.
                final DropboxTaskInfoGroup newGroup = new DropboxTaskInfoGroup(context, TaskInfoGroup.createGroupId(), tokenString);
                newGroup.setAppName(msgObj.getAppName());
                newGroup.setAppType(CloudFactory.getAppType(context, msgObj.getAppName()));
                newGroup.setNetType(msgObj.getNetType());
                newGroup.setAccountName(msgObj.getStorageObj().getStorageName());
                newGroup.setShowNotificationBar(msgObj.isShowNotificationBar());
                if (DBG) {
                    Log.d("DropBox.java", "upload appName:" + msgObj.getAppName() + ", appType:" + newGroup.getAppType() + ", isShowNotification:" + msgObj.isShowNotificationBar() + ", msgObj.getNetType():" + msgObj.getNetType());
                }
                
                MsgObj.FileObj[] fileObjFiles = msgObj.getFileObjFiles();
                MsgObj.FileObj fileObjPath = msgObj.getFileObjPath();
                String msgId = msgObj.getMsgId();
                boolean isAlreadyExpanded = msgObj.getIsAlreadyExpanded();

                // Turns the selected files into one flat list of files and folders with a total
                // size; index 0 of that list is read next.
                FileUtility.ExpandFilesInfo expandFilesInfo = FileUtility.expandFiles(fileObjFiles,
                        isAlreadyExpanded);
                // Parent of the first expanded file, used to tell top-level entries apart from
                // entries inside selected folders.
                String fileParentPath = expandFilesInfo.expandfiles.get(0).getParent();

                // Create task
                for (File file : expandFilesInfo.expandfiles) {
                    // task type 1: upload
                    DropBoxTaskInfo mCurTaskInfo = new DropBoxTaskInfo(1, newGroup);
                    mCurTaskInfo.setFileName(file.getName());
                    mCurTaskInfo.setSrcPath(file.getAbsolutePath());
                    mCurTaskInfo.setDirectory(file.isDirectory());
                    mCurTaskInfo.setParentPath(file.getParent());
                    mCurTaskInfo.setMsgObj(msgObj);
                    mCurTaskInfo.setCopyDir(fileObjPath);
                    mCurTaskInfo.setCopyfile(fileObjFiles);
                    mCurTaskInfo.setMsgId(msgId);
                    mCurTaskInfo.setReplyto(replyto);
                    // Every entry starts with the chosen remote folder as its destination. Entries
                    // inside an uploaded folder get that folder's final remote path later, from
                    // updateDirectory, once the folder has been created.
                    mCurTaskInfo.setDstPath(fileObjPath.getFullPath());
                    mCurTaskInfo.setLastModifidTime(String.valueOf(file.lastModified()));
                    
                    // Top-level entries, whose parent equals fileParentPath, keep the chosen
                    // folder; this sets the same value as the line above.
                    if (mCurTaskInfo.getParentPath().equals(fileParentPath)) {
                        mCurTaskInfo.setDstPath(fileObjPath.getFullPath());
                    }

                    // Folders keep the default size; only files add their length in bytes.
                    if (!file.isDirectory()) {
                        mCurTaskInfo.setSize(file.length());
                    }
                    // The app cache directory is recorded as the temporary path of upload entries.
                    mCurTaskInfo.setTmpPath(context.getCacheDir().getAbsolutePath());
                    newGroup.addTask(mCurTaskInfo);
                }

                Log.d("DropBox.java", "upload newGroup.getCount():" + newGroup.getCount());

                if (newGroup.getCount() > 0) {
                    // Only the first entry's source path is checked for a removed SD card.
                    // Returning null makes onPostExecute report an empty group.
                    if (isExternalSdcardRemoved(context, newGroup.getChildAt(0).srcPath)) {
                        Log.e("DropBox.java", "upload, external sdcard is Removed!");
                        return null;
                    }
                    // The group is rewound to its first entry and given its total size before the
                    // task rows and the group row are written, so a restart can reload it through
                    // readTaskGroupFromDB.
                    newGroup.moveToFrist();
                    newGroup.setTotalFileSize((long) expandFilesInfo.totalSize);
                    writeTaskToDB(newGroup);
                    writeGroupToDB(newGroup);
                    return newGroup;
                }
                return null;
            }

            @Override
            protected void onPostExecute(final DropboxTaskInfoGroup result) {
                if (result == null) {
                    Log.e("DropBox.java", "upload, result is null");
                    sendOnAddTaskError(msgObj, replyto, 1,
                            999, "empty group");
                    return;
                }
                // A request whose storage account has been signed out is not queued. Its newly
                // written rows are deleted on mAddTaskExecutor and the caller gets code 999.
                if (isLoginAccountRemoved(result.getContext(), result.getAccountName())) {
                    mAddTaskExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            removeGroupFomeDbByUUID(result.getUuid());
                            removeTaskByGroupUUId(result.getUuid());
                        }
                    });
                    sendOnAddTaskError(msgObj, replyto, 1,
                            999, "account is removed");                    
                    return;
                }
                // Recorded before the result is added. True means that queue had nothing to run
                // and no other task is running.
                boolean bShouldRun = false;
                boolean bShouldRun_onlyWifi = false;
                // Worked case: both lists are empty, nothing is running, and a new Wi-Fi-only
                // group arrives. Both flags are true, but the plain list is still empty after the
                // add, so the second branch starts the group, and only if Wi-Fi is connected;
                // otherwise a toast is shown and the entry waits as mCurTask.
                if (mTaskInfoGroupsList.size() == 0 && (mCurTask == null || !mCurTask.isRunning())) {
                    bShouldRun = true;
                }

                if (mOnlyWifiGroupsList.size() == 0 && (mCurTask == null || !mCurTask.isRunning())) {
                    bShouldRun_onlyWifi = true;
                }

                Log.d("DropBox.java", "upload bShouldRun:" + bShouldRun + ", bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);

                // Net type 1 marks Wi-Fi-only groups.
                if (result.getNetType() == 1) {
                    mOnlyWifiGroupsList.add(result);
                } else {
                    mTaskInfoGroupsList.add(result);
                }
                
                if (bShouldRun && mTaskInfoGroupsList.size() > 0) {
                    // A new group's stored status decides: a paused entry is only announced, not
                    // started.
                    mCurTask = new DropBoxIOTask(context, (DropBoxTaskInfo) result.currentTask());
                    Log.d("DropBox.java", "upload !mCurTask.isPause():" + !mCurTask.isPause() + " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
                    if (!mCurTask.isPause()) {
                        executeUploadTask(mCurTask);
                    } else { 
                        Log.d("DropBox.java", "1111111");
                        mCurTask.setStatus(3, true);
                    }
                } else if (bShouldRun_onlyWifi && mOnlyWifiGroupsList.size() > 0) {
                    mCurTask = new DropBoxIOTask(context, (DropBoxTaskInfo) result.currentTask());
                    Log.d("DropBox.java", "upload !mCurTask.isPause():" + !mCurTask.isPause() + " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
                    if (!mCurTask.isPause()) {
                        if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
                            executeUploadTask(mCurTask);
                        } else {                            
                            DownloadAndUploadManager.getInstance().showToast();
                        } 
                    } else { 
                        Log.d("DropBox.java", "1111111");
                        mCurTask.setStatus(3, true);
                    }
                } else {
                    // The group queues behind the active work. State 7 is sent for its first
                    // entry, and a current entry that ended in error is retried now that new work
                    // has arrived.
                    Log.d("DropBox.java", "upload add new task");
                    sendOnTaskStateChanged((DropBoxTaskInfo) result.currentTask(),
                            7);
                    if (mCurTask != null && mCurTask.taskInfo.isError()) {
                        Log.d("DropBox.java", "22222");
                        executeTask(mCurTask, true);
                    } else if (mCurTask != null && mCurTask.taskInfo.status == 3) {
                        Log.d("DropBox.java", "33333");
                        mCurTask.setStatus(3, true);                           
                    } 
                }
            }
        }.executeOnExecutor(mAddTaskExecutor);
    }

    /**
     * Group of transfer entries that also carries the raw token string from the request or the
     * database, so any transfer stage can build its own Dropbox session from the group alone.
     */
    final class DropboxTaskInfoGroup  extends TaskInfoGroup {
        private String token = null;

        public DropboxTaskInfoGroup(Context c, String taskid, String tokens) {
            super(c, DropBox.this.getCloudType(), taskid);
            token = tokens;
        }

        public String getToken() {
            return token;
        }
    }
	/**
	 * Wraps one signed chunk request so it can run with a longer timeout and its JSON reply can
	 * become a ChunkedUploadResponse.
	 */
	protected static final class ChunkedUploadRequest {
		private final HttpUriRequest request;
		private final Session session;
		protected ChunkedUploadRequest(HttpUriRequest request, Session session) {
			this.request = request;
			this.session = session;
		}

		public DropboxAPI.ChunkedUploadResponse upload() throws DropboxException {
			HttpResponse response = null;
			try {
				// Runs with a 180000 ms (three-minute) timeout for this one call.
				response = RESTUtility.execute(this.session, this.request, 180000);
			}
			catch (DropboxIOException e) {
				// An aborted request shows up as an I/O error. It is rethrown as a partial-file
				// exception with offset -1, which separates a deliberate abort from a network
				// failure.
				if (this.request.isAborted()) {
					throw new DropboxPartialFileException(-1L);
				}
				throw e;
			}
			// The parsed body supplies the next offset and the upload id that the caller reads
			// back.
			Map<String, Object> body = (Map<String, Object>)RESTUtility.parseAsJSON(response);
			return new DropboxAPI.ChunkedUploadResponse(body);
		}
	}

	/**
	 * Starts the upload of one entry. It checks the source, sets status 1 and queues an AsyncTask
	 * on mIOTaskExecutor that creates a folder, sends the file in 1 MiB chunks, or sends it in one
	 * request. In onPostExecute the entry then completes and moves on, fails its group, or
	 * schedules a retry.
	 */
	private void executeUploadTask(final DropBoxIOTask task) {
		final File file = new File(task.taskInfo.getSrcPath());
		String desPath = null;
		// The remote path is the destination folder plus the file name, with no doubled slash at
		// the root: dstPath "/Docs" and name "a.txt" give "/Docs/a.txt", while dstPath "/" gives
		// "/a.txt".
		if ("/".equals(task.taskInfo.getDstPath())) {
			desPath = task.taskInfo.getDstPath() + task.taskInfo.fileName;
		} else {
			desPath = task.taskInfo.getDstPath() + "/" + task.taskInfo.fileName;
		}
		if(DBG) Log.d("DropBox.java", "executeUploadTask desPath:" + desPath + ", getSrcPath:" + task.taskInfo.getSrcPath() + ",filename:" + task.taskInfo.getFileName());
		final String desPath1 = desPath;
		// A missing local file fails the entry with code 104 and status 6, drops its whole group
		// and starts the next queued one.
		if (desPath == null || desPath.length() == 0 || !file.exists()) {
			Log.e("DropBox.java", "----- [executeUploadTask] checkerror start ------");
			Log.e("DropBox.java", "  fileName = " + task.taskInfo.getFileName());
			Log.e("DropBox.java", "  status = " + task.taskInfo.getStatus());
			Log.e("DropBox.java", "  desPath= " + desPath);
			Log.e("DropBox.java", "  file.exists() = " + file.exists());
			Log.e("DropBox.java", "----- [executeUploadTask] checkerror end ------");
			task.taskInfo.setErrorCode(104);
			task.setStatus(6, true);
			removeGroupAndStartNewOne(task.getGroup());
		} else {
			// With the source on a removed SD card, the entry is reported as state 2 and its group
			// is dropped without an error code.
			if(isExternalSdcardRemoved(task.context,task.taskInfo.getSrcPath())){
				Log.e("DropBox.java", "executeUploadTask, external sdcard is Removed!");
				sendOnTaskStateChanged(task.taskInfo, 2);
				removeGroupAndStartNewOne(task.getGroup());
				return;
			}
			// Status 1 is recorded and announced before the background work is queued.
			task.setStatus(1, true);

			// Start of the timing window for mHistorySpeed; onProgressUpdate moves it once 2048
			// bytes have been sent.
			final long startTime = System.currentTimeMillis();

			// The handle is stored on the task so DropBoxIOTask.cancel and pause can stop it;
			// onPostExecute clears it again.
			task.uploadOperation = new AsyncTask<Void, Long, Boolean>() {
				private int errorCode = 0;
				private String errorString;

		                // Remote target. It may gain a time suffix if folder creation collides,
		                // and its final value becomes the entry's file id.
		                String destPath = desPath1;
			        // These initializers run when the AsyncTask is built: the group token is
			        // parsed again and a new session is made for this attempt, which
			        // doInBackground's finally block shuts down.
			        String[] tokens = createDropBoxTokenPair(task.getGroupToken());
				AppKeyPair appKeyPair = new AppKeyPair(APP_KEY, APP_SECRET);
				AccessTokenPair accessToken = new AccessTokenPair(tokens[0], tokens[1]);
				final AndroidAuthSession session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE,  accessToken);
				final DropboxAPI<AndroidAuthSession> dropboxApi = new DropboxAPI<AndroidAuthSession>(session);

				// Bytes read into the chunk buffer but not yet accepted by the server. A non-zero
				// value makes the next pass resend the same buffer instead of reading more.
				private int bytesInChunkToUpload = 0;
				private long curProcess = 0;
				private long lastProcess = 0;
	                        // Time base for the speed estimate. It is shared between
	                        // onProgressUpdate on the main thread and doInBackground, hence
	                        // volatile.
	                        volatile long lastTime = startTime;

				// Throws DropboxUnlinkedException when the session reports it is not linked, so
				// the commit fails with that exception before any request is built.
				protected void assertAuthenticated() throws DropboxUnlinkedException {
					if (this.session.isLinked()) {
						return;
					}
					throw new DropboxUnlinkedException();
				}

				// Finishes a chunked upload by POSTing the upload id to the commit endpoint under
				// the session's access type and the path; the reply describes the new remote
				// entry. A leading slash is added when missing, so "Docs/a.txt" becomes
				// "/Docs/a.txt".
				private DropboxAPI.Entry commitChunkedUpload(String path, String uploadId, boolean overwrite, String parentRev)
						throws DropboxException {
					if (path == null || path.equals("")) throw new IllegalArgumentException("path is null or empty.");
					assertAuthenticated();

					path = path.startsWith("/") ? path : "/" + path;

					String target = "/commit_chunked_upload/" + this.session.getAccessType() + path;
					// Parameters are name-value pairs in one flat array: overwrite, parent_rev and
					// upload_id come from the caller, and locale from the session.
					String[] params = { "overwrite", String.valueOf(overwrite), "parent_rev", parentRev,
							"locale", this.session.getLocale().toString(), "upload_id", uploadId };

					String url = RESTUtility.buildURL(this.session.getContentServer(), 1, target, params);
					HttpPost request = new HttpPost(url);
					this.session.sign(request);

					Map<String, Object> result = (Map<String, Object>)RESTUtility.parseAsJSON(
							RESTUtility.execute(this.session, request));

					return new DropboxAPI.Entry(result);
				}

	                        /** uploadFile Entrance. */
				private void uploadFile(InputStream inputStream, long targetLength, ProgressListener listener)
						throws DropboxException, IOException {
					if(DBG){
						Log.d("DropBox.java", "---- upload file start ----");
						Log.d("DropBox.java", "  targetLength =" + targetLength);
						Log.d("DropBox.java", "  inputStream  =" + inputStream);
						Log.d("DropBox.java", "  offset         =" + task.taskInfo.offset);
						Log.d("DropBox.java", "  uploadId       =" + task.taskInfo.uploadId);
						Log.d("DropBox.java", "---- upload file end ----");
					}
					// Without an upload id there is no earlier chunked upload to continue, so any
					// stored offset is dropped and the file is sent from byte 0.
					if (task.taskInfo.uploadId == null || task.taskInfo.uploadId.length() == 0) {
						task.taskInfo.offset = 0;
					}
					// On resume the stream skips the bytes the server already holds. skip can stop
					// short, and a short skip aborts the attempt instead of sending misplaced
					// data. Example: offset 3145728 skips the first three 1 MiB chunks.
					if (task.taskInfo.offset > 0) {
						long skipped = inputStream.skip(task.taskInfo.offset);
						if (skipped != task.taskInfo.offset) {
							throw new IllegalStateException("error offset " + skipped + " bytes, expecting " + task.taskInfo.offset + " bytes.");
						}
					}
					// A zero-byte file still goes through one chunk request, so the server returns
					// an upload id that commitChunkedUpload can use.
					if (targetLength == 0) {// Upload 0-byte file
						if(DBG) Log.d("DropBox.java", "uploadFile targetLength == 0");
						// For a 0-byte file at offset 0 this is min(1048576, 0) = 0, so an empty
						// buffer is read and sent.
						int reqSize = (int)Math.min(1048576L, targetLength - task.taskInfo.offset);

						// The ProgressListener expects 'progressBytes' to be
						// relative to the start of the file, so we need to adjust
						// what we're given by the initial offset.
						final ProgressListener.Adjusted adjustedListener;

						if (listener != null) adjustedListener = new ProgressListener.Adjusted(listener, task.taskInfo.offset, targetLength);
						else adjustedListener = null;

						byte[] buffer = new byte[reqSize];
						int bufferLen = inputStream.read(buffer);
						// read on an empty buffer returns 0, so this length check passes in the
						// 0-byte case.
						if (bufferLen < buffer.length) {
							throw new IllegalStateException("InputStream ended after " + (task.taskInfo.offset + bufferLen) + " bytes, expecting " + targetLength + " bytes.");
						}
						try {
							dropboxApi.chunkedUploadRequest(new ByteArrayInputStream(buffer), buffer.length,
									adjustedListener, task.taskInfo.offset, task.taskInfo.uploadId);

							ChunkedUploadRequest request = chunkedUploadRequest(new ByteArrayInputStream(buffer), buffer.length,
									adjustedListener, task.taskInfo.offset, task.taskInfo.uploadId);

							// This may throw DropboxPartialFileException which will be really
							// obnoxious for the caller, but they can still get the offset by looking at
							// the inner-exception.
							DropboxAPI.ChunkedUploadResponse res = request.upload();

							// The reply carries the next expected offset and the upload id. Both
							// are kept on the entry so that a pause or an error can save them
							// through updateTaskStatus.
							task.taskInfo.offset = res.getOffset();
							task.taskInfo.uploadId = res.getUploadId();
							if(DBG){
								Log.d("DropBox.java", " uploadFile targetLength == 0 task.taskInfo.offset =" + task.taskInfo.offset);
								Log.d("DropBox.java", " uploadFile targetLength == 0 task.taskInfo.uploadId =" + task.taskInfo.uploadId);
							}
						} catch (DropboxServerException e) {
							// A server error that reports an offset ahead of ours means the server
							// already holds those bytes, so our offset moves forward. An offset at
							// or behind ours, or no offset at all, counts as a real failure and is
							// rethrown.
							if (e.body.fields.containsKey("offset")) {
								long o = (Long) e.body.fields.get("offset");
								if (o > task.taskInfo.offset) {
									task.taskInfo.offset = o;
								} else {
									throw e;
								}
							} else {
								throw e;
							}
						}
					} else {
						// targetLength -1 stands for an unknown length; the one caller shown
						// passes file.length().
						boolean streamLen = targetLength == -1;
						// One reusable 1048576-byte (1 MiB) buffer holds the current chunk. The
						// loop below repeats until the server offset reaches the file length or
						// the AsyncTask is cancelled; for example, 2621440 bytes from offset 0 go
						// as chunks of 1048576, 1048576 and 524288 bytes.
						byte[] reqSize = new byte[1048576];

						// keep looping around until the resource is
						// fully uploaded
						while (task.taskInfo.offset < targetLength && !isCancelled()) {
							final ProgressListener.Adjusted adjustedListener;

							// The adjusted listener adds the chunk's starting offset, so reported
							// progress counts from the start of the file.
							if (listener != null) adjustedListener = new ProgressListener.Adjusted(listener, task.taskInfo.offset, targetLength);
							else adjustedListener = null;

							// A new chunk is read only after the previous one was accepted. After
							// a server error that kept our offset, the bytes already in the buffer
							// are sent again.
							if (bytesInChunkToUpload == 0) {
								// The last chunk is cut to the remaining length: with 2621440
								// bytes and offset 2097152, min(1048576, 524288) reads 524288.
								int bytesToRead = streamLen ? reqSize.length
										: (int) Math.min(reqSize.length, targetLength - task.taskInfo.offset);
								// Read a chunk from data stream.
								bytesInChunkToUpload = inputStream.read(reqSize, 0, bytesToRead);
								if(DBG) Log.d("DropBox.java","uploadFile bytesToRead:" + bytesToRead + " bytesInChunkToUpload:" + bytesInChunkToUpload);
								// For a known length, the stream ending early fails the attempt.
								// For an unknown length it ends the upload with the bytes sent so
								// far.
								if (bytesInChunkToUpload == -1) {
									if (!streamLen) {
										throw new IllegalStateException("InputStream ended after " + task.taskInfo.offset + " bytes, expecting " + targetLength + " bytes.");
									}
									long o = task.taskInfo.offset;
									bytesInChunkToUpload = 0;
									return;
								}
							}

							// Upload chunk
							try {
								dropboxApi.chunkedUploadRequest(new ByteArrayInputStream(reqSize), bytesInChunkToUpload,
										adjustedListener, task.taskInfo.offset, task.taskInfo.uploadId);

								ChunkedUploadRequest request = chunkedUploadRequest(new ByteArrayInputStream(reqSize), bytesInChunkToUpload,
										adjustedListener, task.taskInfo.offset, task.taskInfo.uploadId);

								// This may throw DropboxPartialFileException which will be really
								// obnoxious for the caller, but they can still get the offset by looking at
								// the inner-exception.
								DropboxAPI.ChunkedUploadResponse res = request.upload();

								task.taskInfo.offset = res.getOffset();
								task.taskInfo.uploadId = res.getUploadId();
								bytesInChunkToUpload = 0;
								if(DBG){
									Log.d("DropBox.java", " uploadFile task.taskInfo.progress =" + task.taskInfo.offset);
									Log.d("DropBox.java", " uploadFile task.taskInfo.uploadId =" + task.taskInfo.uploadId);
								}
							} catch (DropboxServerException e) {
								// Same offset rule as in the zero-byte case. When the server is
								// ahead, the chunk in the buffer is dropped and the next pass
								// reads new bytes.
								if (e.body.fields.containsKey("offset")) {
									long o = (Long) e.body.fields.get("offset");
									if (o > task.taskInfo.offset) {
										task.taskInfo.offset = o;
									} else {
										throw e;
									}
									bytesInChunkToUpload = 0;
								} else {
									throw e;
								}
							}
						}
					}
				}

				/** ChunkedUploadRequest. */
				public ChunkedUploadRequest chunkedUploadRequest(InputStream inputStream, long length,
						ProgressListener listener, long offset, String uploadId) {
					// The first chunk, at offset 0, is sent without parameters so the server opens
					// a new upload and returns its id. Every later chunk names that upload id and
					// its own start, such as "upload_id", id, "offset", "1048576" for the second
					// chunk.
					String[] params;
					if (offset == 0) {
						params = new String[0];
					} else {
						params = new String[] { "upload_id", uploadId, "offset", "" + offset };
					}
					String url = RESTUtility.buildURL(this.session.getContentServer(),
							1,
							"/chunked_upload/",
							params);
					HttpPut request = new HttpPut(url);
					this.session.sign(request);

					InputStreamEntity entity = new InputStreamEntity(inputStream, length);
					entity.setContentEncoding("application/octet-stream");

					// Chunked transfer encoding is off, so the entity goes out with a
					// Content-Length equal to the chunk length.
					entity.setChunked(false);
					HttpEntity wrappedEntity;
					// With a listener, the entity is wrapped in ProgressableEntity, which counts
					// bytes as they are written and aborts the write if the AsyncTask has been
					// cancelled.
					if (listener != null) {
						List<ProgressListener> listeners = new ArrayList<ProgressListener>();
						listeners.add(listener);
						wrappedEntity = new ProgressableEntity(entity, listeners);
					} else {
						wrappedEntity = entity;
					}
					request.setEntity(wrappedEntity);
					// The request is returned unsent; ChunkedUploadRequest.upload executes it.
					return new ChunkedUploadRequest(request, this.session);
				}

				@Override
				protected Boolean doInBackground(Void... params) {
					if (DBG) Log.d("devtest", "executeUploadTask task.taskInfo.getTryCounter():" + task.taskInfo.getTryCounter());
					// A non-zero try counter marks a retry, so the attempt waits 2000 ms first. If
					// that wait is interrupted, as cancel(true) can do, the attempt ends with code
					// 999.
					if (task.taskInfo.getTryCounter() != 0) {
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							Log.e("DropBox.java", "executeUploadTask error:" + e.toString());
							errorCode = 999;
							return false;
						} catch (Exception e) {
							Log.e("DropBox.java", "executeUploadTask Exception error:" + e.toString());
							errorCode = 999;
							return false;
						}
					}

					boolean result = false;
					InputStream is = null;
					FileInputStream fis = null;
					try {
						// The account quota is fetched first, so an upload that cannot fit fails
						// early with code 3 instead of after sending data.
						final DropboxAPI.Account accountInfo = dropboxApi.accountInfo();
						// Free space is the quota minus normal and shared usage: a quota of
						// 2147483648 with 1610612736 normal and 268435456 shared leaves 268435456
						// bytes.
						long freeSpace = accountInfo.quota - accountInfo.quotaNormal - accountInfo.quotaShared;
						Log.d("DropBox.java", "account quota:" + accountInfo.quota + " quotaNormal:" + accountInfo.quotaNormal + " quotaShared:" + accountInfo.quotaShared + " freeSpace:" + freeSpace + " name:" + accountInfo.displayName);
						// Only the part not yet sent is compared: a resumed entry with 60 MB of a
						// 100 MB file already sent needs 40 MB free.
						if ((task.taskInfo.size - task.taskInfo.progress) > freeSpace) {
							Log.e("DropBox.java", "executeUploadTask resume insufficient storage");
							errorCode = 3;
							errorString = "insufficient storage";
							return false;
						}
						// A folder entry creates the remote folder instead of sending data.
						if (task.taskInfo.isDirectory()) {
							if(DBG) Log.d("DropBox.java", "executeUploadTask destPath:" + destPath);
							try {
								DropboxAPI.Entry createFolder = dropboxApi.createFolder(destPath);
							} catch (DropboxServerException e) {
								Log.e("DropBox.java", "e.error:" + e.error + ", " + e.toString());
								// On status 403, one more attempt is made with the current time
								// appended to the name: "/Photos" at 14:32:05 becomes
								// "/Photos_143205".
								if (e.error == 403) {
									SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
									destPath = destPath + "_" + formatter.format(new Date()).replaceAll(":", "");
									if(DBG) Log.d("DropBox.java", "newfoldername:" + destPath);
									DropboxAPI.Entry createFolder = dropboxApi.createFolder(destPath);
								}
							}
						} else { // Upload file
							// isResumeUpload chooses between the chunked path, which can continue
							// from the stored offset and upload id, and a single putFile request.
							// Once an entry has been tried, isNewTask is false, so every later
							// attempt takes the chunked path.
							if (isResumeUpload(task, mHistorySpeed)) {
							if(DBG) Log.d("DropBox.java", "resume upload");
							// Resume upload
							task.taskInfo.isNewTask = false;
							is = new BufferedInputStream(new FileInputStream(file));
							// The listener ignores values below the stored progress, so a retry
							// that reports earlier bytes again cannot move progress backwards;
							// task.taskInfo.progress keeps the highest value for saving.
							uploadFile(is, file.length(), new ProgressListener() {
								@Override
								public void onProgress(long progress, long total) {
									if(DBG) Log.d("DropBox.java", "uploadOperation resume arg0:" + progress + " arg1:" + total);
									if(progress < task.taskInfo.progress) return;

									task.taskInfo.progress = progress;
									publishProgress(progress, total);
								}
							});
							// When the AsyncTask was cancelled the commit is skipped, and the
							// upload id and offset stay on the entry.
							if (!isCancelled()) {
								// finish upload
								DropboxAPI.Entry commitChunkedUpload = commitChunkedUpload(destPath, task.taskInfo.uploadId, false, null);
								if(DBG) Log.d("DropBox.java", "uploadFile finish!!! bytes= " + commitChunkedUpload.bytes + " size=" + commitChunkedUpload.size);
							}
						}
						else {
							// Upload directly
								if (DBG) Log.d("DropBox.java", "direct upload");
								// isNewTask is cleared before sending, so if this single request
								// fails, the retry goes through the chunked path.
								task.taskInfo.isNewTask = false;
								fis = new FileInputStream(file);
								DropboxAPI.Entry resp = dropboxApi.putFile(destPath, fis, file.length(), null, new ProgressListener() {
									public void onProgress(long arg0, long arg1) {
										// A pause or cancel seen during a progress report aborts
										// the single request through cancelDirectUpload.
										if(task.isCancel() || task.isPause()){
											dropboxApi.cancelDirectUpload();
										}
										publishProgress(arg0, arg1);
									}
								});
							}
						}
						// Reached only when nothing was thrown. For a cancelled AsyncTask, Android
						// calls onCancelled instead of onPostExecute, so the result is then
						// unused.
						result = true;
					} catch (DropboxServerException e) {
						Log.e("DropBox.java", e.toString());
						// The HTTP status is mapped to the service's codes by transformErrorCode,
						// and onPostExecute classifies that code with isRemovedByErrorCode.
						errorCode = transformErrorCode(e.error);
						Log.e("DropBox.java", "DropboxServerException e.error:" + e.error + " errorCode:" + errorCode);
						errorString = e.getMessage();
					} catch (DropboxUnlinkedException e) {
						Log.e("DropBox.java", e.toString());
						// An unlinked session maps to 208, a network I/O failure to 206 and
						// anything else to 999; isRemovedByErrorCode counts all three as
						// retryable.
						errorCode = 208;
						errorString = e.getMessage();
					} catch (DropboxIOException e) {
						Log.e("DropBox.java", e.toString());
						errorCode = 206;
						errorString = e.getMessage();
					} catch (Exception e) {
						Log.e("DropBox.java", e.toString());
						errorCode = 999;
						errorString = e.getMessage();
					} finally {
						// The session's HTTP client is shut down on every path, since each attempt
						// builds its own session.
						session.shutdownHttpClient();
						if (is != null) {
							try {
								is.close();
							} catch (Exception e) {}
						}
						if (fis != null) {
							try {
								fis.close();
							} catch (Exception e) {}
						}

						// estimate current speed
						{
							long now = System.currentTimeMillis();

							// Time since the start, or since the 2048-byte mark; those first 2048
							// bytes are subtracted from the size to match. A 10487808-byte file
							// taking 20000 ms gives (10487808 - 2048) / 20000 = 524 bytes per ms,
							// above the 300 that isResumeUpload checks.
							long usedTime = now - lastTime;
							if (usedTime != 0) {
								if(task.taskInfo.size > 2048){
									if(DBG) Log.d("DropBox.java", "task.taskInfo.size > FIRST_PROGRESS");
									mHistorySpeed = (task.taskInfo.size - 2048)/ usedTime;
								}else {
									if(DBG) Log.d("DropBox.java", "task.taskInfo.size <= FIRST_PROGRESS");
									mHistorySpeed = task.taskInfo.size / usedTime;
								}
							}
							if(DBG) Log.d("DropBox.java", "onProgressUpdate size:" + task.taskInfo.size + "B," +
									" usedTime:" + usedTime+ "ms," +
		                                " mHistorySpeed:" + mHistorySpeed + "KB/s");
						}
					}
					if(DBG) Log.d("DropBox.java", "executeUploadTask result:" + result + "  isCancelled:" + isCancelled());
					return result;
				}

				@Override
				protected void onProgressUpdate(Long... values) {
					// Progress is ignored once the entry is paused or cancelled.
					if(task.isCancel() || task.isPause()){
						return;
					}
					curProcess = values[0].longValue();
        // First progress update once 2KB have been transferred
					if(curProcess == 2048){
						// Update start time for speed rate calculation
						if(DBG) Log.d("DropBox.java", "FIRST_PROGRESS, get current time again");
						lastTime = System.currentTimeMillis();
					}

					// A copy carries this progress to listeners; task.taskInfo.progress itself is
					// moved only by the chunked path's listener.
					TaskInfo clone = (TaskInfo) task.taskInfo.clone();
					clone.progress = curProcess;

	         // Update upload size sync to observer about each 1.0% changes or each 512 KB changes speed
					if ((curProcess - lastProcess > values[1] * 0.01) || ( curProcess - lastProcess > 524288L)) {
						// Example: for a 104857600-byte file, 1% is 1048576, so the 524288-byte
						// rule fires first and reports come roughly every 512 KB; for a
						// 1048576-byte file the 1% rule fires after about 10486 bytes.
						sendOnTaskProcess(clone, values[1], curProcess);
						lastProcess = curProcess;
					}
				}
				@Override
				protected void onPostExecute(Boolean result) {
					if(DBG) Log.d("DropBox.java", "uploadOperation onPostExecute result:" + result + " task.isCancel():" + task.isCancel() + " task.isPause():" + task.isPause() + " isCancelled():" + isCancelled());
					if(DBG) Log.d("DropBox.java", "----- [executeUploadTask] " + "onPostExecute start ------");
					if(DBG) Log.d("DropBox.java", "  fileName = " + task.taskInfo.getFileName());
					if(DBG) Log.d("DropBox.java", "  status = " + task.taskInfo.getStatus());
					if(DBG) Log.d("DropBox.java", "  dstFilePath = " + task.taskInfo.getDstPath());
					if(DBG) Log.d("DropBox.java", "  errorCode   = " + errorCode);
					if(DBG) Log.d("DropBox.java", "  errorString = " + errorString);
					if(DBG) Log.d("DropBox.java", "----- [executeUploadTask] " + "onPostExecute end ------");
					// The handle is cleared first, so cancel and pause no longer reach a finished
					// operation.
					task.uploadOperation = null;
					// A pause or cancel that came after doInBackground finished takes precedence
					// over its result; only the try counter is reset.
					if (task.isCancel() || task.isPause()) {
						task.taskInfo.setTryCounter(0);
						return;
					}

					// On success the entry's file id becomes the final remote path, which may
					// carry the folder's time suffix. A full-size progress report is sent and
					// status 5 is set before the group moves on.
					if (result) {
						task.taskInfo.setTryCounter(0);
						task.taskInfo.setFileId(destPath);
						sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
						task.setStatus(5, true);

						// update record for create directory
						if (task.taskInfo.isDirectory()) {
							// A folder entry passes its final remote path to the entries inside
							// it.
							updateDirectory(task, destPath);
						}

						startNewTask(task);
					} else {
						// Codes classified 0 or 2 fail the entry with status 6 and drop its group;
						// every other code retries. For example, HTTP 404 maps to 201, class 0,
						// while HTTP 503 maps to 205, class 1.
						if (isRemovedByErrorCode(errorCode) == 0) {
							task.taskInfo.setErrorCode(errorCode);
							task.taskInfo.setErrorMsg(errorString);
							task.setStatus(6, true);
							removeGroupAndStartNewOne(task.getGroup());
						} else if(isRemovedByErrorCode(errorCode) == 2) {
							task.taskInfo.setErrorCode(errorCode);
							task.taskInfo.setErrorMsg(errorString);
							task.setStatus(6, true);
							removeGroupAndStartNewOne(task.getGroup());
						} else {
								// A retry leaves the entry at status 6 without announcing it and
								// calls resume on the current entry, which restarts it through
								// executeTask. Up to six retries run while the network is
								// connected; the seventh failure, or any failure while offline, is
								// reported as an error and the group stays queued.
								task.taskInfo.setTryCounter(task.taskInfo.tryCounter + 1);
								if(DBG) Log.d("DropBox.java", "uploadOperation tryCounter:" + task.taskInfo.tryCounter + " mCurTask.taskInfo.taskId:" + mCurTask.taskInfo.taskId);
								if (isNetworkConnected(task.context) && task.taskInfo.tryCounter <= 6) {
									task.setStatus(6, false);
									resume(mCurTask.taskInfo.taskId);
								} else {
									task.taskInfo.setTryCounter(0);
									task.taskInfo.setErrorCode(errorCode);
									task.taskInfo.setErrorMsg(errorString);
									task.setStatus(6, true);
								}
			        }
				}
			  }

				// Counts the bytes written into the HTTP request body and reports the running
				// total to the listeners. Every write first checks whether the enclosing upload
				// AsyncTask was cancelled and, if it was, throws IOException so the request stops
				// partway through the chunk.
				class ProgressableOutputStream extends FilterOutputStream {
					final List<ProgressListener> listeners;
					long totalBytes;
					long numBytesWritten;

					public ProgressableOutputStream(OutputStream delegate, long targetBytes, List<ProgressListener> listeners) {
						super(delegate);
						this.listeners = listeners;
						this.numBytesWritten = 0;
						this.totalBytes = targetBytes;
					}

					public void write(byte[] buffer) throws IOException {
						if (!isCancelled()) {
							out.write(buffer);
							this.numBytesWritten += buffer.length;
							notifyListeners();
						} else {
							if (DBG) Log.d("DropBox.java", "cancel write");
							throw new IOException("canceled");
						}
					}

					public void write(byte[] buffer, int offset, int count) throws IOException {
						if (!isCancelled()) {
							out.write(buffer, offset, count);
							this.numBytesWritten += count;
							notifyListeners();
						} else {
							if (DBG) Log.d("DropBox.java", "cancel write");
							throw new IOException("canceled");
						}
					}

					public void write(int byteVal) throws IOException {
						if (!isCancelled()) {
							out.write(byteVal);
							this.numBytesWritten += 1;
							notifyListeners();
						} else {
							if (DBG) Log.d("DropBox.java", "cancel write");
							throw new IOException("canceled");
						}
					}

					/**
					 * Reports the bytes written so far in this body, together with the body
					 * length, to each listener in turn.
					 */
					private void notifyListeners() {
						for (ProgressListener listener : this.listeners) {
							listener.onProgress(this.numBytesWritten, this.totalBytes);
						}
					}
				}

				// Request-body wrapper that puts ProgressableOutputStream between the HTTP client
				// and the real entity while the body is written.
				class ProgressableEntity extends HttpEntityWrapper {
					final List<ProgressListener> listeners;

					ProgressableEntity(HttpEntity wrapped, List<ProgressListener> listeners) {
						super(wrapped);

						this.listeners = listeners;
					}

					/**
					 * getContentLength comes from the wrapped entity, so the total passed along is
					 * the chunk length; the wrapped entity's content is consumed once the write is
					 * done.
					 */
					public void writeTo(OutputStream out) throws IOException {
						this.wrappedEntity.writeTo(new ProgressableOutputStream(out, getContentLength(), this.listeners));
						this.wrappedEntity.consumeContent();
					}
				}
			}.executeOnExecutor(mIOTaskExecutor);
		}
	}

    /**
     * Chooses between a single request (false) and a chunked upload (true). A single request is
     * chosen only for a new entry under 52428800 bytes (50 MiB), and only when either no speed has
     * been measured and Wi-Fi is connected, or the last speed is above 300 bytes per ms.
     * Everything else goes chunked, including a missing context. Example: a new 10 MB file after a
     * measured 120 bytes per ms goes chunked.
     */
    private boolean isResumeUpload(DropBoxIOTask task, long speed) {
        if (DBG) {
            Log.d("DropBox.java", "isResumeUpload fileSize:" + task.taskInfo.size + " historySpeed:" + speed + " isNewTask"
                            + task.taskInfo.isNewTask);
        }
        ConnectivityManager connectivityManager = null;
        if (task.context != null) {
            connectivityManager = (ConnectivityManager) task.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        if (connectivityManager != null) {
            // The Wi-Fi state matters only while no speed has been measured.
            NetworkInfo.State wifiState = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
            if (speed == 0) {
                if (NetworkInfo.State.CONNECTED == wifiState && task.taskInfo.size < 52428800L
                        && task.taskInfo.isNewTask) {
                    return false;
                }
            } else if (speed > 300L && task.taskInfo.size < 52428800L && task.taskInfo.isNewTask) {
                return false;
            }
        }
        return true;
    }

    /**
     * Moves to the next entry of the same group when there is one and starts it in a new
     * DropBoxIOTask. At the end of the group, the group is removed and the next queued group is
     * started.
     */
    private void startNewTask(DropBoxIOTask currentTask) {
        if (currentTask.getGroup().hasNext()) {
            if (DBG) {
                Log.d("DropBox.java", "startNewTask executeTask(mCurTask)");
            }
            TaskInfo taskInfo_tmp = currentTask.taskInfo.getGroup().nextTask();

            mCurTask = new DropBoxIOTask(currentTask.context, (DropBoxTaskInfo) taskInfo_tmp);
            executeTask(mCurTask, true);
        } else {
            if(DBG){
                Log.d("DropBox.java", "startNewTask removeGroupAndStartNewOne task.getGroup():"+currentTask.getGroup());
            }
            removeGroupAndStartNewOne(currentTask.getGroup());
        }
    }

    /**
     * Takes a group out of its list and deletes its group and task rows on mAddTaskExecutor. It
     * does not touch mCurTask or start anything; callers that need a next start handle it
     * themselves.
     */
    private void removeGroup(final DropboxTaskInfoGroup group) {
        if (DBG) {
            Log.d("DropBox.java", "----- [removeGroup] start ------");
            Log.d("DropBox.java", "before mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size() + ", mOnlyWifiGroupsList.size() = " + mOnlyWifiGroupsList.size());
            Log.d("DropBox.java", "  group.getId() = " + group.getUuid()
                            + ", group.getNetType():" + group.getNetType());
            }

			// net type 1: wifi only
			if (group.getNetType() == 1) {
            mOnlyWifiGroupsList.remove(group);
        } else {
            mTaskInfoGroupsList.remove(group);
        }

        mAddTaskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        removeGroupFomeDbByUUID(group.getUuid());
                        removeTaskByGroupUUId(group.getUuid());
                    }
                });
        if (DBG) {
        Log.d("DropBox.java", "after mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size() + ", mOnlyWifiGroupsList.size() = " + mOnlyWifiGroupsList.size());
        Log.d("DropBox.java", "----- [removeGroup] end ------");
        }
    }

    /**
     * Removes a finished, failed or cancelled group and starts the next one. The next pick prefers
     * the same kind of list: after a Wi-Fi-only group the next Wi-Fi group runs, else the first
     * plain one; after a plain group the order is reversed. A paused pick becomes mCurTask but is
     * not started, and with both lists empty mCurTask becomes null.
     */
    private void removeGroupAndStartNewOne(final DropboxTaskInfoGroup group) {
        if (DBG) {
            Log.d("DropBox.java", "----- [removeGroupAndStartNewOne] start ------");
            Log.d("DropBox.java", "  group.getId() = " + group.getUuid());
            Log.d("DropBox.java", "  group.getNetType() = " + group.getNetType());
            Log.d("DropBox.java", "----- [removeGroupAndStartNewOne] end ------");
        }

		if (group.getNetType() == 1) {
            mOnlyWifiGroupsList.remove(group);
        } else {
            mTaskInfoGroupsList.remove(group);
        }
        mAddTaskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        removeGroupFomeDbByUUID(group.getUuid());
                        removeTaskByGroupUUId(group.getUuid());
                    }
                });

        if (DBG) {
            Log.d("DropBox.java", "group.currentTask().isError():" + group.currentTask().isError());
        }
        // If the removed group is still the active one and its current entry is in error, the
        // entry is cancelled, setting status 2, so late callbacks of its AsyncTasks return without
        // acting.
        if (mCurTask != null && mCurTask.getGroup().getUuid().equals(group.getUuid())
                        && group.currentTask().isError()) {
            if (DBG) {
                Log.d("DropBox.java", "removeGroupAndStartNewOne cancel mCurtask");
            }
            mCurTask.cancel();
        }

        if(DBG){
            Log.d("DropBox.java", "mTaskInfoGroupsList.size()="+mTaskInfoGroupsList.size()+", mOnlyWifiGroupsList.size()="+mOnlyWifiGroupsList.size());
        }
        if (group.getNetType() == 1) {
            if (mOnlyWifiGroupsList.size() > 0) {
                DropboxTaskInfoGroup mTaskInfoGroup = mOnlyWifiGroupsList.get(0);
                mCurTask = new DropBoxIOTask(mTaskInfoGroup.getContext(),
                        (DropBoxTaskInfo) mTaskInfoGroup.currentTask());
                if (DBG) {
                    Log.d("DropBox.java", "mOnlyWifiGroupsList task file name = " + mCurTask.taskInfo.getFileName());
                }
                if (DBG) {
                    Log.d("DropBox.java", "  task status = " + mCurTask.taskInfo.getStatus());
                }
                // toast is true for these starts, so a Wi-Fi-only pick without Wi-Fi shows the
                // toast and waits.
                if (!mCurTask.isPause()) {
                    executeTask(mCurTask, true);
                }
            } else if (mTaskInfoGroupsList.size() > 0){
                DropboxTaskInfoGroup mTaskInfoGroup = mTaskInfoGroupsList.get(0);
                mCurTask = new DropBoxIOTask(mTaskInfoGroup.getContext(),
                        (DropBoxTaskInfo) mTaskInfoGroup.currentTask());
                if (DBG) {
                    Log.d("DropBox.java", "  task file name = " + mCurTask.taskInfo.getFileName());
                }
                if (DBG) {
                    Log.d("DropBox.java", "  task status = " + mCurTask.taskInfo.getStatus());
                }
                if (!mCurTask.isPause()) {
                    executeTask(mCurTask, true);
                }
            } else {
                mCurTask =null;
            }
        } else {
            if (mTaskInfoGroupsList.size() > 0) {
                DropboxTaskInfoGroup mTaskInfoGroup = mTaskInfoGroupsList.get(0);
                mCurTask = new DropBoxIOTask(mTaskInfoGroup.getContext(),
                                (DropBoxTaskInfo) mTaskInfoGroup.currentTask());
                if (DBG) {
                    Log.d("DropBox.java", "  task file name = " + mCurTask.taskInfo.getFileName());
                }
                if (DBG) {
                    Log.d("DropBox.java", "  task status = " + mCurTask.taskInfo.getStatus());
                }
                if (!mCurTask.isPause()) {
                    executeTask(mCurTask, true);
                }
            } else if (mOnlyWifiGroupsList.size() > 0){
                DropboxTaskInfoGroup mTaskInfoGroup = mOnlyWifiGroupsList.get(0);
                mCurTask = new DropBoxIOTask(mTaskInfoGroup.getContext(),
                        (DropBoxTaskInfo) mTaskInfoGroup.currentTask());
                if (DBG) {
                    Log.d("DropBox.java", "mOnlyWifiGroupsList task file name = " + mCurTask.taskInfo.getFileName());
                }
                if (DBG) {
                    Log.d("DropBox.java", "  task status = " + mCurTask.taskInfo.getStatus());
                }
                if (!mCurTask.isPause()) {
                    executeTask(mCurTask, true);
                }
            } else {
                mCurTask =null;
            }
        }
        if (DBG) {
            Log.d("DropBox.java", "----- [removeGroupAndStartNewOne] end ------");
        }
    }

    /**
     * After a folder upload, every later entry of the group whose parent path is the folder's
     * local path gets the folder's final remote path as its destination and file id. Each change
     * is written on mAddTaskExecutor. Only entries after the progress index are scanned, since
     * earlier ones are done.
     */
    private void updateDirectory(DropBoxIOTask task, final String dstPath) {
        for (int i = task.taskInfo.getGroup().getProgressIndex() + 1; i < task.getGroup().getCount(); i++) {
            final DropBoxTaskInfo item = (DropBoxTaskInfo) task.getGroup().getChildAt(i);
            if (item.getParentPath().equals(task.taskInfo.getSrcPath())) {
                item.setDstPath(dstPath);
                item.setFileId(dstPath);
                mAddTaskExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                updateTaskDstPath(item, dstPath);
                            }
                        });
            }
        }
    }

    /**
     * Updates file_dst_path in the row whose task_id matches; if no row changes, this is only
     * logged.
     */
    private void updateTaskDstPath(DropBoxTaskInfo task, String dstPath) {
        if (mDBProvider != null) {
            String selection = "(task_id = ?)";
            String[] taskId = new String[1];
            taskId[0] = task.getTaskId();
            ContentValues cv = new ContentValues();
            cv.put("file_dst_path", dstPath);
            int update = mDBProvider.update("dropbox_resume_table", cv, selection, taskId);
            if(update == 0){
                Log.e("DropBox.java", "updateTaskDstPath failed, filename = "
                        + task.fileName
                        + " dstPath = " + dstPath);
            }
        }
    }

    /**
     * Dispatches an entry by task type: 1 for upload, 0 for download. A Wi-Fi-only group without
     * Wi-Fi is left waiting, with a toast only when toast is true, until onNetworkConnection calls
     * executeTask again. Any exception thrown while starting fails the entry with 999 and moves on
     * to the next group.
     */
    private void executeTask(DropBoxIOTask task, boolean toast) {
        if (DBG) {
            Log.d("DropBox.java", "----- [executeTask] start ------");
            Log.d("DropBox.java", "  fileName = " + task.taskInfo.getFileName());
            Log.d("DropBox.java", "  status = " + task.taskInfo.getStatus());
            Log.d("DropBox.java", "  TaskType = " + task.taskInfo.getTaskType());
            Log.d("DropBox.java", "  netType = " + task.getGroup().getNetType());
            Log.d("DropBox.java", "----- [executeTask] end ------");
        }
        try {
            // task type 1: upload, 0: download
            if (task.taskInfo.getTaskType() == 1) {
				if (task.getGroup().getNetType() == 1) {
                    if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
                        executeUploadTask(task);
                    } else {
						if (toast) {
                            DownloadAndUploadManager.getInstance().showToast();
						}
                    }
                } else {
                    executeUploadTask(task);
                }
            } else if (task.taskInfo.getTaskType() == 0) {
				if (task.getGroup().getNetType() == 1) {
                    if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
                        executeDownLoadTask(task);
                    } else {
						if (toast) {
                            DownloadAndUploadManager.getInstance().showToast();
						}
                    }
                } else {
                    executeDownLoadTask(task);
                }
            }
        } catch (Exception e) {
            Log.e("DropBox.java", "executeTask Exception:" + e.toString());
            task.taskInfo.setErrorCode(999);
            task.taskInfo.setErrorMsg(e.getMessage());
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getGroup());
        }
    }

    /**
     * Builds download entries for the selected remote files. Each selection's metadata is fetched,
     * and the other overload walks into folders. srcParentPath, the parent of the first selection,
     * is the prefix cut from every remote path to form the local relative path.
     */
    private ArrayList<DropBoxTaskInfo> expandFiles(DropboxAPI<AndroidAuthSession> api,
                    FileObj[] fileObjs, String dstPath, DropboxTaskInfoGroup groupTaskInfo)
                    throws DropboxServerException,
                    DropboxUnlinkedException, DropboxIOException,
                    Exception {
        ArrayList<DropBoxTaskInfo> taskInfos = new ArrayList<DropBoxTaskInfo>();
        List<Entry> filesEntry = new ArrayList<DropboxAPI.Entry>();
        String srcParentPath = fileObjs[0].getFileParentPath();
        for (FileObj fileObj : fileObjs) {
            if (DBG) {
                Log.d("DropBox.java", "fileObj path : " + fileObj.getFullPath());
            }
            Entry entry = api.metadata(fileObj.getFullPath(), 0, null, true, null);
            filesEntry.add(entry);
        }

        return expandFiles(api, filesEntry, taskInfos, dstPath, srcParentPath,
                        groupTaskInfo);
    }

    /**
     * Appends one download entry per metadata entry, depth first: a folder's own entry comes
     * before its children, which childList fetches with another metadata request.
     */
    private ArrayList<DropBoxTaskInfo> expandFiles(DropboxAPI<AndroidAuthSession> api,
                    List<Entry> filesEntry, ArrayList<DropBoxTaskInfo> taskInfos,
                    String dstPath, String srcParentPath,
                    DropboxTaskInfoGroup groupTaskInfo)
                    throws DropboxServerException,
                    DropboxUnlinkedException, DropboxIOException,
                    Exception {
        if (DBG) {
            Log.d("DropBox.java", "expandFiles 2");
        }
        if (filesEntry != null && filesEntry.size() > 0) {
            if (DBG) {
                Log.d("DropBox.java", "expandFiles filesEntry.size():" + (filesEntry.size()));
            }
            for (Entry entry : filesEntry) {
                // The destination is dstPath, then "/", then the remote path with its first
                // srcParentPath.length() characters removed, so the selection's parent folder is
                // dropped and the subfolders below it are kept.
                String path = dstPath + "/" + entry.path.substring(srcParentPath.length());
                DropBoxTaskInfo DropBoxTaskInfo = new DropBoxTaskInfo(0, groupTaskInfo);
                DropBoxTaskInfo.setLastModifidTime(entry.modified);
                DropBoxTaskInfo.setFileName(entry
                                .fileName());
                // Download entries start with an empty file id.
                DropBoxTaskInfo.setFileId("");
                DropBoxTaskInfo.setDstPath(path);
                DropBoxTaskInfo.setDirectory(entry.isDir);
                DropBoxTaskInfo.setSrcPath(entry.path);
                // Folder entries keep the default size; only files take their byte count from the
                // metadata.
                if (!entry.isDir) {
                    DropBoxTaskInfo.setSize(entry.bytes);
                }
                taskInfos.add(DropBoxTaskInfo);
                if (DBG) {
                    Log.d("DropBox.java",
                                    "entry.fileName():" + entry.fileName()
                                                    +
                                                    " path:"
                                                    + path + " entry.isDir:" + entry.isDir);
                }
                if (entry.isDir) {
                    expandFiles(api, childList(api, entry.path), taskInfos, dstPath, srcParentPath,
                                    groupTaskInfo);
                }

            }
        }
        return taskInfos;
    }

    /**
     * Lists a remote folder's children with a second metadata call.
     */
    private List<Entry> childList(DropboxAPI<AndroidAuthSession> api, String path)
                    throws DropboxServerException, DropboxUnlinkedException, DropboxIOException,
                    Exception {
        return api.metadata(path, 0, null, true, null).contents;
    }

    /**
     * Tests write access to the local target by making a probe folder beneath it. A probe created
     * here is deleted after the check, and an existing one is only checked. Any exception, or a
     * probe that cannot be written, answers false.
     */
    private boolean isFolderWritable(String folder) {
        try {
            if (DBG) {
                Log.d("DropBox.java", "download fullPath:" + folder);
            }
            String path = folder + File.separator + "ganxin";
            if (DBG) {
                Log.d("DropBox.java", "download path:" + path);
            }
            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
                if (!file.canWrite()) {
                    Log.e("DropBox.java", "download file.canWrite():" + file.canWrite());
                    return false;
                } else {
                    if (DBG) {
                        Log.d("DropBox.java", "download file.canWrite()");
                    }
                    file.delete();
                }
            } else {
                if (!file.canWrite()) {
                    Log.e("DropBox.java", "download !file.canWrite()");
                    return false;
                }
            }
        } catch (Exception e) {
            Log.e("DropBox.java", "download exception");
            return false;
        }
        return true;
    }
	
	/**
	 * Builds a download group from a MsgObj and queues it, in the same way as upload. The
	 * background step lists the chosen remote files and folders, turns each into an entry with a
	 * local destination and a temporary file, and writes the group to the database. onPostExecute
	 * then queues or starts it, or replies with the error code and message captured in the
	 * background step.
	 */
	@Override
	void download(final Context context, Message msg) {
		Log.d("DropBox.java", "download");
		Bundle bundle = msg.getData();
		bundle.setClassLoader(MsgObj.class.getClassLoader());
		final MsgObj msgObj = bundle.getParcelable("bundle_key_msgobj");
		final Messenger replyto = msg.replyTo;
		if (msgObj == null) {
			Log.e("DropBox.java", "msgObj == null");
			sendOnAddTaskError(msgObj,
					replyto,
					0, 
					999, 
					"Invalid MsgObj");
			return;
		}
		// Same checks as upload, except that the third argument of each error reply is 0.
		if (msgObj.getStorageObj().getAccount() == null || !(msgObj.getStorageObj().getAccount() instanceof String)) {
			Log.e("DropBox.java", "msgObj.getStorageObj().getAccount() == null");
			sendOnAddTaskError(msgObj,
					replyto,
					0, 
					999, 
					"Invalid token");
			return;
		}
		final String tokenString = (String) msgObj.getStorageObj().getAccount();
		final String[] tokens = createDropBoxTokenPair(tokenString);
		if (tokens == null) {
			Log.e("DropBox.java", "tokens == null");
			sendOnAddTaskError(msgObj,
					replyto,
					0, 
					999, 
					"Invalid token");
			return;
		}
		if (msgObj.getFileObjFiles() == null || msgObj.getFileObjFiles().length == 0) {
			Log.e("DropBox.java", "msgObj.getFileObjFiles() == null");
			sendOnAddTaskError(msgObj,
					replyto,
					0, 
					999, 
					"Invalid fileObj");
			return;
		}
		if (msgObj.getFileObjPath() == null) {
			Log.e("DropBox.java", "msgObj.getFileObjPath() == null");
			sendOnAddTaskError(msgObj,
					replyto,
					0, 
					5, 
					"Invalid fileObj");
			return;
		}
		if (msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0) {
			Log.e("DropBox.java", "msgObj.getStorageObj().getStorageName() == null " +
					"|| msgObj.getStorageObj().getStorageName().length() == 0");
			sendOnAddTaskError(msgObj,
					replyto,
					0, 
					5, 
					"Invalid fileObj");
			return;
		}
		new AsyncTask<Void, Void, Object>() {
			private int errorCode;
			private String errorString;
			private volatile String msgId;
			@Override
			protected Object doInBackground(Void... arg0) {
				msgId = msgObj.getMsgId();
				// A request withdrawn through cancelTaskByMsgId before any work started is dropped
				// here; onPostExecute clears the id and replies with an error.
				if (msgId != null && msgId.length() > 0 && canceList.contains(msgId)) {
					Log.d("DropBox.java", "cancel task!!");
					return null;
				}
				final DropboxTaskInfoGroup newGroup = new DropboxTaskInfoGroup(context,
						TaskInfoGroup.createGroupId(), tokenString);
				newGroup.setAppName(msgObj.getAppName());
				newGroup.setAppType(CloudFactory.getAppType(context, msgObj.getAppName()));
				newGroup.setNetType(msgObj.getNetType());
				newGroup.setAccountName(msgObj.getStorageObj().getStorageName());
				newGroup.setShowNotificationBar(msgObj.isShowNotificationBar());
				newGroup.setThumbnailType(msgObj.getThumbnailType());
				if (DBG) {
					Log.d("DropBox.java", "download appName:" + msgObj.getAppName()
						+ ", appType:" + newGroup.getAppType()
						+ ", isShowNotification:" + msgObj.isShowNotificationBar()
						+ ", msgObj.getThumbnailType():" + msgObj.getThumbnailType() 
						+ ", msgObj.getNetType():" + msgObj.getNetType());
				}
				// This session serves only the listing below and is shut down in finally; each
				// later transfer stage builds its own.
				AppKeyPair appKeys = new AppKeyPair(APP_KEY, APP_SECRET);
				AccessTokenPair accessToken = new AccessTokenPair(tokens[0], tokens[1]);
				AndroidAuthSession session = new AndroidAuthSession(appKeys, ACCESS_TYPE, accessToken);
				DropboxAPI<AndroidAuthSession> mApi = new DropboxAPI<AndroidAuthSession>(session);
				MsgObj.FileObj copyDir = msgObj.getFileObjPath();
				MsgObj.FileObj[] fileObjs = msgObj.getFileObjFiles();
				String dstPath = copyDir.getFullPath();
				long totalFileSize = 0;
				// An unwritable local target ends the request before any network call.
				if (!isFolderWritable(copyDir.getFullPath())) {
					Log.e("DropBox.java", "download !isFolderWritable(copyDir.getFullPath())");
					return null;
				}
				try {
					// The empty remote prefix makes each entry's destination relative to the
					// target folder; the loop then puts the target's full path in front.
					String dropboxPath = "";
					ArrayList<DropBoxTaskInfo> taskInfoList = expandFiles(mApi, fileObjs, dropboxPath, newGroup);
					if (DBG) {
						Log.d("DropBox.java", "download taskInfoList.size():" + taskInfoList.size());
					}
					for (DropBoxTaskInfo taskInfo : taskInfoList) {
						taskInfo.setDstPath(dstPath + taskInfo.getDstPath());
						SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
						String currentTime = simpleDateFormat.format(new Date()).replaceAll(":", "");
						// Each entry downloads into its destination name followed by "_", the time
						// as HHmmss and ".tmp", such as ".../a.jpg_143205.tmp", and is moved into
						// place when complete. The time is read per entry, so entries of one group
						// can carry different stamps.
						taskInfo.setTmpPath(taskInfo.dstPath + "_" + currentTime + ".tmp");
						taskInfo.setReplyto(replyto);
						taskInfo.setCopyDir(copyDir);
						taskInfo.setCopyfile(fileObjs);
						taskInfo.setMsgId(msgId);
						taskInfo.setMsgObj(msgObj);
						newGroup.addTask(taskInfo);
						// The sizes of all entries add up to the group's total.
						totalFileSize += taskInfo.getSize();
					}
				} catch (DropboxServerException e) {
					Log.e("DropBox.java", e.toString());
					errorCode = transformErrorCode(e.error);
					Log.e("DropBox.java", "DropboxServerException e.error:" + e.error
							+ " errorCode:" + errorCode);
					errorString = e.getMessage();
					return null;
				} catch (DropboxUnlinkedException e) {
					Log.e("DropBox.java", e.toString());
					errorCode = 208;
					errorString = e.getMessage();
					return null;
				} catch (DropboxIOException e) {
					Log.e("DropBox.java", e.toString());
					errorCode = 206;
					errorString = e.getMessage();
					return null;
				} catch (Exception e) {
					Log.e("DropBox.java", e.toString());
					errorCode = 999;
					errorString = e.getMessage();
					return null;
				} finally {
					session.shutdownHttpClient();
				}
				Log.d("DropBox.java", "download(), newGroup.getCount() = " + newGroup.getCount());
				// Checked again after the listing, because a cancel can arrive while the network
				// calls run.
				if (msgId != null && msgId.length() > 0 && canceList.contains(msgId)) {
					Log.e("DropBox.java", "11 cancel task!!");
					return null;
				}
				if (newGroup.getCount() > 0) {
					String path = newGroup.getChildAt(0).dstPath;
					// Only the first entry's local destination is checked for a removed SD card.
					if (isExternalSdcardRemoved(context, path)) {
						Log.e("DropBox.java", "download, external sdcard is Removed!");
						return null;
					}
					newGroup.moveToFrist();
					newGroup.setTotalFileSize(totalFileSize);
					writeTaskToDB(newGroup);
					writeGroupToDB(newGroup);
					return newGroup;
				}
				return null;
			}
			@Override
			protected void onPostExecute(Object object) {
				final DropboxTaskInfoGroup result = (DropboxTaskInfoGroup) object;
				// No group was built. Any pending cancel mark for this msgId is cleared, and the
				// caller gets the captured code and message.
				if (result == null) {
					// 2: refresh token
					if (isRemovedByErrorCode(errorCode) == 2) {
						if (DBG)
							Log.d("DropBox.java", "download, result is null ConstantValue.REFRESH_TOKEN");

						if (msgId != null && msgId.length() > 0 && canceList.contains(msgId)) {
							if (DBG)
								Log.d("DropBox.java", "onPostExecute cancel msgId:" + msgId);

							canceList.remove(msgId);
						}
						sendOnAddTaskError(msgObj,
								replyto, 
								0, 
								errorCode, 
								errorString);
					} else {
						if (DBG)
							Log.d("DropBox.java", "download, result is null");

						if (msgId != null && msgId.length() > 0 && canceList.contains(msgId)) {
							if (DBG)
								Log.d("DropBox.java", "onPostExecute cancel msgId:" + msgId);

							canceList.remove(msgId);
						}
						sendOnAddTaskError(msgObj,
								replyto, 
								0, 
								errorCode,
								errorString);
					}
				} else {
					// A signed-out account discards the stored rows and replies with 999.
					if (isLoginAccountRemoved(result.getContext(), result.getAccountName())) {
						mAddTaskExecutor.execute(new Runnable() {
							@Override
							public void run() {
								removeGroupFomeDbByUUID(result.getUuid());
								removeTaskByGroupUUId(result.getUuid());
							}
						});
						sendOnAddTaskError(msgObj,
								replyto, 
								0, 
								999,
								"account is removed");
						return;
					}
					// A cancel that arrived after the background step finished is honoured here:
					// the id is cleared, the stored rows are deleted and an error reply is sent.
					if (msgId != null && msgId.length() > 0 && canceList.contains(msgId)) {
						if (DBG)
							Log.d("DropBox.java", "onPostExecute cancel task!!");

						canceList.remove(msgId);
						mAddTaskExecutor.execute(new Runnable() {
							@Override
							public void run() {
								removeGroupFomeDbByUUID(result.getUuid());
								removeTaskByGroupUUId(result.getUuid());
							}
						});
						sendOnAddTaskError(msgObj,
								replyto, 
								0, 
								errorCode,
								errorString);
						return;
					}
					boolean bShouldRun;
					boolean bShouldRun_onlyWifi = false;
					// Both flags are read before the group is added. A task starts only if its
					// list was empty and no task is running, and the plain list is checked first;
					// otherwise the group just waits in its list.
					bShouldRun = (mTaskInfoGroupsList.size() == 0) && (mCurTask == null || !mCurTask.isRunning());
					bShouldRun_onlyWifi = (mOnlyWifiGroupsList.size() == 0) && (mCurTask == null || !mCurTask.isRunning());
					Log.d("DropBox.java", "download bShouldRun:" + bShouldRun + ", bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);
					// net type 1: wifi only
					if (result.getNetType() == 1){
					    mOnlyWifiGroupsList.add(result);
					} else {
					    mTaskInfoGroupsList.add(result);
					}
					// Same start rules as upload: a plain group starts only if its list was empty
					// and nothing was running, and a Wi-Fi-only group also needs Wi-Fi, otherwise
					// a toast is shown and it waits as mCurTask.
					if (bShouldRun && mTaskInfoGroupsList.size() > 0) {
						mCurTask = new DropBoxIOTask(context, (DropBoxTaskInfo) result.currentTask());
						Log.d("DropBox.java", "download !mCurTask.isPause():" + !mCurTask.isPause() +
								" mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
						if (!mCurTask.isPause())
							executeDownLoadTask(mCurTask);
						else
							mCurTask.setStatus(3, true);
					} else if (bShouldRun_onlyWifi && mOnlyWifiGroupsList.size() > 0){
						mCurTask = new DropBoxIOTask(context, (DropBoxTaskInfo) result.currentTask());
						Log.d("DropBox.java", "download !mCurTask.isPause():" + !mCurTask.isPause() +
								" mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
						if (!mCurTask.isPause()) {
						    if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
                                executeDownLoadTask(mCurTask);
                            } else {
                                DownloadAndUploadManager.getInstance().showToast();
                            }
						}
						else
							mCurTask.setStatus(3, true);
					} else {
						Log.d("DropBox.java", "download add new task");
						// State 7 announces the queued group; an errored current entry is retried
						// and a paused one is re-announced.
						sendOnTaskStateChanged((DropBoxTaskInfo) result.currentTask(), 7);
						if (mCurTask != null && mCurTask.taskInfo.isError()){
							executeTask(mCurTask, true);
						} else if (mCurTask != null && mCurTask.taskInfo.status == 3) {
							mCurTask.setStatus(3, true);
						}
					}
				}
			}
		}.executeOnExecutor(mAddTaskExecutor);
	}
	
	/**
	 * True when the name is empty, when no account of type com.dropbox.android.account is signed
	 * in, or when none of them has exactly this name; a group is kept only for a signed-in
	 * account.
	 */
	private boolean isLoginAccountRemoved(Context context, String accountName) {
		if (accountName == null || accountName.length() == 0) {
			return true;
		}
		String[] dropboxAccount = TokenUtils.getInstance(context).getAccountNamesByType("com.dropbox.android.account");
		if(dropboxAccount != null && dropboxAccount.length != 0) {
			if (DBG)
				Log.d("DropBox.java", "isLoginAccountRemoved dropboxAccount");

			for (int i=0; i<dropboxAccount.length; i++) {
				if (accountName.equals(dropboxAccount[i])) {
					if (DBG)
						Log.d("DropBox.java", "accountName.equals(dropboxAccount[i].name)");

					return false;
				}
			}
			// current account is not among the dropbox accounts
			return true;
		}
		if (DBG)
			Log.d("DropBox.java", "isLoginAccountRemoved dropboxAccount.length == 0 remove dropbox data!");
		return true;
	}

    /**
     * Starts one download entry. A folder entry only creates the local folder and completes at
     * once. A file entry first fetches the remote modified time; with it, DownloadAndUploadCache
     * may supply an earlier copy, verified by digest for files above 20 MiB, which executeCopyTask
     * copies, and otherwise executeDownloadFile fetches the file.
     */
    private void executeDownLoadTask(final DropBoxIOTask task) {
        String copyPath = task.taskInfo.getDstPath();
        if (DBG) {
            Log.d("DropBox.java", "executeDownLoadTask copy path : " + copyPath);
        }
        // An entry without a destination fails with 104, and its group is dropped.
        if (copyPath == null || copyPath.length() == 0) {
            task.taskInfo.setErrorCode(104);
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        }
        if(isExternalSdcardRemoved(task.context, copyPath)){
            Log.e("DropBox.java","executeDownLoadTask, external sdcard is Removed!");
            sendOnTaskStateChanged(task.taskInfo, 2);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        }
        // The parent folder is created first, so the temporary file, which sits beside the
        // destination, can be opened there.
        File copyFile = new File(copyPath);
        String folderPath = copyFile.getParent();
        File folderFile = new File(folderPath);
        if (!folderFile.exists()) {
            folderFile.mkdirs();
        }
        if (task.taskInfo.isDirectory) {
            if (DBG) {
                Log.d("DropBox.java","----- [executeDownLoadTask] task.taskInfo.isDictionary() start ------");
                Log.d("DropBox.java","  fileName = " + task.taskInfo.getFileName());
                Log.d("DropBox.java","  status = " + task.taskInfo.getStatus());
                Log.d("DropBox.java","  file.exists() = " + copyFile.exists());
                Log.d("DropBox.java","----- [executeDownLoadTask] task.taskInfo.isDictionary() end ------");
            }
            if(!copyFile.exists()) {
                boolean isSuccess= copyFile.mkdirs();
                if(DBG)Log.d("DropBox.java","executeDownLoadTask isSuccess:"+isSuccess);
            }else{
                if(DBG)Log.d("DropBox.java","executeDownLoadTask file.exists()");
            }

            // A folder completes without network access, and the group moves on at once.
            task.setStatus(5, true);
            startNewTask(task);
        } else {
            if (DBG) {
                Log.d("DropBox.java","----- [executeDownLoadTask] !task.taskInfo.isDictionary() start ------");
                Log.d("DropBox.java","  fileName = " + task.taskInfo.getFileName());
                Log.d("DropBox.java","  status = " + task.taskInfo.getStatus());
                Log.d("DropBox.java","----- [executeDownLoadTask] !task.taskInfo.isDictionary() end ------");
            }

            // Status 1 is set before the metadata request is queued.
            task.setStatus(1, true);
            task.getModifiedTimeOperation = new AsyncTask<Void, Long, Boolean>() {
                private int errorCode;
                private String errorString;

                //for dropbox api
                String[] tokens = createDropBoxTokenPair(task.getGroupToken());
                // These initializers run when the AsyncTask is built, so the token is parsed and
                // the session made right away; the session is shut down at the end of
                // doInBackground.
                AppKeyPair appKeyPair = new AppKeyPair(APP_KEY, APP_SECRET);
                AccessTokenPair accessToken = new AccessTokenPair(tokens[0], tokens[1]);
                AndroidAuthSession session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE, accessToken);
                DropboxAPI<AndroidAuthSession> dropboxApi = new DropboxAPI<AndroidAuthSession>(session);

                @Override
                protected Boolean doInBackground(Void... params) {
                    boolean result = false;
                    if(DBG) {
                        Log.d("devtest", "getModifiedTimeOperation task.taskInfo.getTryCounter():" + task.taskInfo.getTryCounter());
                    }
                    // A retry waits 2000 ms first, as in upload.
                    if(task.taskInfo.getTryCounter() != 0){
                        try {
                            Thread.sleep(2000L);
                        } catch (InterruptedException e) {
                            Log.e("DropBox.java", "getModifiedTimeOperation error:" + e.toString());
                            this.errorCode = 999;
                            return false;
                        } catch (Exception e) {
                            Log.e("DropBox.java", "getModifiedTimeOperation Exception error:" + e.toString());
                            this.errorCode = 999;
                            return false;
                        }
                    }
                    try {
                        String srcPath = task.taskInfo.getSrcPath();
                        if(DBG)Log.d("DropBox.java","getModifiedTimeOperation srcPath:"+srcPath);
                        // Only the entry's own metadata is needed. Its modified time, converted to
                        // epoch milliseconds as a string, is what getCacheFilePath is given below.
                        DropboxAPI.Entry entry = dropboxApi.metadata(srcPath, 1, null, false, null);
                        if(DBG) Log.d("DropBox.java","getModifiedTimeOperation 3");
                        if (entry != null) {
                            task.taskInfo.setLastModifidTime(RESTUtility.parseDate(entry.modified).getTime() + "");
                        }
                        result = true;
                    } catch (DropboxServerException e) {
                        Log.e("DropBox.java", e.toString());
                        this.errorCode = transformErrorCode(e.error);
                        Log.e("DropBox.java", "DropboxServerException e.error:"+e.error + " errorCode:" + errorCode);
                        this.errorString = e.getMessage();
                    } catch (DropboxUnlinkedException e) {
                        Log.e("DropBox.java", e.toString());
                        this.errorCode = 208;
                        this.errorString = e.getMessage();
                    } catch (DropboxIOException e) {
                        Log.e("DropBox.java", e.toString());
                        this.errorCode = 206;
                        this.errorString = e.getMessage();
                    } catch (Exception e) {
                        Log.e("DropBox.java", e.toString());
                        this.errorCode = 999;
                        this.errorString = e.getMessage();
                    } finally {
                        session.shutdownHttpClient();
                    }
                    return result;
                }

                // Runs instead of onPostExecute when pause or cancel stops this AsyncTask; the try
                // counter is reset so the next start does not wait 2000 ms.
                @Override
                protected void onCancelled() {
                    Log.d("DropBox.java", "getModifiedTimeOperation onCancelled");
                    task.taskInfo.setTryCounter(0);
                    super.onCancelled();
                }

                @Override
                protected void onPostExecute(final Boolean result) {
                    task.getModifiedTimeOperation = null;
                    if (task.isCancel() || task.isPause()) {
                        return;
                    }
                    if (result) {
                        // The cache is asked for a copy matching the remote path, the modified
                        // time and the storage type; null means no copy is available.
                        CacheData cacheData = DownloadAndUploadCache.getCacheInstance()
                                .getCacheFilePath(task.taskInfo.getSrcPath(),
                                        task.taskInfo.getLastModifidTime(),
                                        task.taskInfo.getStorageType());
                        if (cacheData == null) {
                            Log.d("DropBox.java", "cacheData == null, begin to download");
                            executeDownloadFile(task);
                        } else {
                            if (DBG) {
                                Log.d("DropBox.java","----- [executeDownLoadTask]  getCacheFilePath start ------");
                                Log.d("DropBox.java","  fileName = " + task.taskInfo.getFileName());
                                Log.d("DropBox.java","  status = " + task.taskInfo.getStatus());
                                Log.d("DropBox.java","  cachePath = " + cacheData.cachePath);
                                Log.d("DropBox.java","  time = " + task.taskInfo.getLastModifidTime());
                                if(cacheData.cachePath!=null){
                                    Log.d("DropBox.java","  File exist ="+new File(cacheData.cachePath).exists());
                                }
                                Log.d("DropBox.java","----- [executeDownLoadTask]  getCacheFilePath end ------");
                            }
                            // large files: verify the cached copy's checksum before reusing it
                            if (task.taskInfo.size > 20971520L) {
                                executeDownLoad(task, cacheData);
                            } else {
                                // Smaller cached files are reused without a digest check as long
                                // as the cached path still exists; cached marks the entry as
                                // served from the cache.
                                if (cacheData.cachePath != null && cacheData.cachePath.length() > 0
                                        && new File(cacheData.cachePath).exists()) {
                                    task.taskInfo.cached = true;
                                    executeCopyTask(task, cacheData.cachePath);
                                } else {
                                    executeDownloadFile(task);
                                }
                            }
                        }
                    } else {
                        // Classes 0 and 2 fail the group; other errors retry up to 100 times while
                        // the network is connected, as in executeDownloadFile.
                        if(isRemovedByErrorCode(errorCode) == 0){
                            task.taskInfo.setTryCounter(0);
                            task.taskInfo.setErrorCode(errorCode);
                            task.taskInfo.setErrorMsg(errorString);
                            task.setStatus(6, true);
                            removeGroupAndStartNewOne(task.getGroup());
                        }else if(isRemovedByErrorCode(errorCode) == 2){
                            task.taskInfo.setTryCounter(0);
                            task.taskInfo.setErrorCode(errorCode);
                            task.taskInfo.setErrorMsg(errorString);
                            task.setStatus(6, true);
                            removeGroupAndStartNewOne(task.getGroup());

                        }else{//retry
                            task.taskInfo.setTryCounter(task.taskInfo.tryCounter+1);
                            if(DBG) Log.d("DropBox.java", "getModifiedTimeOperation tryCounter:" + task.taskInfo.tryCounter + " mCurTask.taskInfo.taskId:" + mCurTask.taskInfo.taskId);
                            if (!isNetworkConnected(task.context) || task.taskInfo.tryCounter > 100) {
                                task.taskInfo.setTryCounter(0);
                                task.taskInfo.setErrorCode(errorCode);
                                task.taskInfo.setErrorMsg(errorString);
                                task.setStatus(6, true);
                            } else {
                                task.setStatus(6, false);
                                resume(mCurTask.taskInfo.taskId);
                            }
                        }


                    }
                }

            }.executeOnExecutor(mIOTaskExecutor);
        }
    }



    /**
     * Opens a download stream for a remote file starting at byte offset. It uses a GET with a
     * Range header such as bytes=3000000-, so only the rest of the file is sent. A missing leading
     * slash is added to the path first.
     */
    public DropboxAPI.DropboxInputStream getFileStream(DropboxAPI<AndroidAuthSession> dropboxApi, String path, String rev, long offset) throws DropboxException {
        if (!path.startsWith("/")) {
            path = ("/" + path);
        }
        if(DBG)Log.d("DropBox.java", "getFileStream path:" + path + " offset:" + offset);
        AndroidAuthSession session = dropboxApi.getSession();
        String url = RESTUtility.buildURL(session.getContentServer(), 1, "/files/" + session.getAccessType() + path, new String[]{"rev", rev, "locale", session.getLocale().toString()});
        if(DBG)Log.d("DropBox.java", "getFileStream target:" + url);
        HttpGet req = new HttpGet(url);
        req.setHeader("Range", "bytes=" + offset + "-");
        session.sign(req);
        HttpResponse resp = RESTUtility.execute(session, req);
        return new DropboxAPI.DropboxInputStream(req, resp);
    }



    /**
     * Checks a cached copy of a large file before reusing it. It hashes the cached file with
     * SHA-512, converts the digest with byteArrayToHex and compares it with cacheData.md5. A match
     * copies the cached file through executeCopyTask; a mismatch, a missing file or any error
     * downloads the file again.
     */
    private void executeDownLoad(final DropBoxIOTask task, final CacheData cacheData) {
        task.executeDownloadOperation = new AsyncTask<Void, Long, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean result = false;
                if (cacheData.cachePath == null
                        || cacheData.cachePath.length() <= 0
                        || !(new File(cacheData.cachePath).exists())) {
                    return result;
                }
                Log.d("DropBox.java", "executeDownLoad cacheData.cachePath:" + cacheData.cachePath);
                DigestInputStream md5Stream = null;
                String md5 = null;
                try {
                    MessageDigest md = MessageDigest.getInstance("SHA-512");
                    md5Stream = new DigestInputStream(new FileInputStream(new File(cacheData.cachePath)), md);
                    byte[] buffer = new byte[256 * 1024];
                    // The loop only drives the stream, since DigestInputStream feeds every byte
                    // read into the digest; a cancel breaks out early.
                    while (md5Stream.read(buffer) > 0) {
                        if (isCancelled()) {
                            break;
                        }
                    }
                    byte[] d = md5Stream.getMessageDigest().digest();
                    md5 = byteArrayToHex(d);
                    if(DBG)Log.d("DropBox.java","md5:"+md5);
                } catch (NoSuchAlgorithmException e) {
                    Log.e("DropBox.java", e.toString());
                } catch (IOException e) {
                    Log.e("DropBox.java", e.toString());
                } catch (Exception e) {
                    Log.e("DropBox.java", e.toString());
                } finally {
                    try {
                        md5Stream.close();
                    } catch (Exception e) {
                    }
                }
                // An empty or missing stored digest never matches, so the file is downloaded
                // again.
                if (cacheData.md5 != null && cacheData.md5.length() > 0 && cacheData.md5.equals(md5)) {
                    result = true;
                }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if(DBG)Log.d("DropBox.java", "executeDownLoad result:" + result);
                task.executeDownloadOperation = null;
                if (task.isCancel() || task.isPause()) {
                    return;
                }
                if (result) {
                    executeCopyTask(task, cacheData.cachePath);
                } else {
                    executeDownloadFile(task);
                }
            }
        }.executeOnExecutor(mIOTaskExecutor);
    }

    /**
     * Downloads one file into its temporary path, continuing from however many bytes that file
     * already holds, then hands it to executeMoveTask. Errors are classified as in upload, with up
     * to 100 retries while connected, and a failure of class 0 deletes the temporary file.
     */
    private void executeDownloadFile(final DropBoxIOTask task) {
        final File constTmpFile = new File(task.taskInfo.getTmpPath());
        if (DBG) {
            Log.d("DropBox.java", "----- [executeDownloadFile] connectClient.downloadAsync() start ------" );
            Log.d("DropBox.java", "  status = " + task.taskInfo.getStatus());
            Log.d("DropBox.java", "  progress = " + task.taskInfo.getProgress());
            Log.d("DropBox.java", "  constTmpFile = " + constTmpFile.getAbsolutePath());
            Log.d("DropBox.java", "----- [executeDownloadFile] connectClient.downloadAsync() end ------" );
        }
        Log.d("DropBox.java", "executeDownloadFile fileName = " + task.taskInfo.getFileName());
        task.downloadOperation = new AsyncTask<Void, Long, Boolean>() {
            private int errorCode;
            private String errorString;

            String[] tokens = createDropBoxTokenPair(task.getGroupToken());
            AppKeyPair appKeyPair = new AppKeyPair(APP_KEY, APP_SECRET);
            AccessTokenPair accessToken = new AccessTokenPair(tokens[0], tokens[1]);
            AndroidAuthSession session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE, accessToken);
            DropboxAPI<AndroidAuthSession> dropboxApi = new DropboxAPI<AndroidAuthSession>(session);

            private long curProcess = 0;
            private long lastProcess = 0;
            @Override
            protected void onProgressUpdate(Long... values) {
                if(task.isCancel() || task.isPause()) return;
                curProcess = values[0];
                task.taskInfo.progress = curProcess;
                // mCurTask is updated too, so a later pause that clones mCurTask.taskInfo keeps
                // the latest progress.
                mCurTask.taskInfo.progress = curProcess;

                // report at most every 1% of the size or every 512 KB
                if (curProcess - lastProcess > values[1] * 0.01 || curProcess - lastProcess > 512 * 1024) {
                    sendOnTaskProcess(task.taskInfo, values[1], curProcess);
                    lastProcess = curProcess;
                }

            };

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean result = false;
                DropboxAPI.DropboxInputStream inputStream = null;
                RandomAccessFile file = null;
                try {
                    // Mode "rw" creates the temporary file if it is missing and keeps its contents
                    // if it exists.
                    file = new RandomAccessFile(constTmpFile, "rw");
                    // resume from what is already in the temp file
                    long fileSum = file.length();
                    file.seek(fileSum);

                    // total starts at the bytes already on disk, so progress continues from there.
                    long total = fileSum;
                    if (DBG) Log.d("DropBox.java", "seek progress:" + total + " task.taskInfo.progress:" + task.taskInfo.progress);
                    // The space still needed is shifted right by 10 to compare with getAvailSpace:
                    // 5242880 bytes with 1048576 already present need (4194304 >> 10) = 4096, so
                    // an available value of 4096 or more passes.
                    if ((task.taskInfo.size - total) >> 10 > getAvailSpace(task.context, task.taskInfo.dstPath)) {
                        Log.e("DropBox.java", "executeDownloadFile insufficient storage");
                        errorCode = 3;
                        errorString = "insufficient storage";
                        return result;
                    }
                    // The stream starts at fileSum, so the server sends only the missing tail,
                    // which is written after the seek.
                    inputStream = getFileStream(dropboxApi, task.taskInfo.getSrcPath(), null, fileSum);
                    if (inputStream != null) {
                        long nRead = 0;
                        if (fileSum == 0) total = 0;
                        // Reads go in 20480-byte blocks; each block is written, counted and
                        // published before the cancel check.
                        byte[] data = new byte[1024 * 20];

                        while (true) {
                            nRead = inputStream.read(data, 0, 1024 * 20);
                            if (nRead == -1) break;
                            file.write(data, 0, (int) nRead);

                            total += nRead;
                            publishProgress(new Long[] {total, task.taskInfo.size});
                            if (isCancelled()) return result;
                        }
                        if (DBG) Log.d("DropBox.java", "nRead:" + nRead + " total:" + total + " task.taskInfo.size:" + task.taskInfo.size);
                        // A stream that ends short of the expected size fails without an error
                        // code. errorCode 0 falls into class 1, so the download is retried and
                        // continues from the now longer temporary file.
                        if (nRead == -1 && total < task.taskInfo.size) {
                            return result;
                        }

                        result = true;
                    } else {
                        if (DBG) Log.d("DropBox.java", "downloadOperation - inputStream is null");
                    }
                }catch (DropboxServerException e) {
                    Log.e("DropBox.java", e.toString());
                    errorCode = transformErrorCode(e.error);
                    Log.e("DropBox.java", "DropboxServerException e.error:" + e.error + " errorCode:" + errorCode);
                    errorString = e.getMessage();
                } catch(DropboxUnlinkedException e) {
                    Log.e("DropBox.java", e.toString());
                    errorCode = 208;
                    errorString = e.getMessage();
                }catch (DropboxIOException e) {
                    Log.e("DropBox.java", e.toString());
                    errorCode = 206;
                    errorString = e.getMessage();
                } catch (Exception e) {
                    Log.e("DropBox.java", e.toString());
                    errorCode = 999;
                    errorString = e.getMessage();
                } finally {
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    } catch(Exception e) {}
                    try {
                        if(file != null) {
                            file.close();
                        }
                    } catch(Exception e) {}
                    session.shutdownHttpClient();
                }
                return result;
            }

            // Called instead of onPostExecute after cancel(true). Only the try counter is reset
            // here; the temporary file is left for a later resume.
            @Override
            protected void onCancelled() {
                Log.d("DropBox.java", "downloadOperation  onCancelled");
                task.taskInfo.setTryCounter(0);
                super.onCancelled();
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (DBG) {
                    Log.d("DropBox.java", "----- [executeDownloadFile] onDownloadCompleted start ------" );
                    Log.d("DropBox.java", "  result = " + result);
                    Log.d("DropBox.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("DropBox.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("DropBox.java", "  isfirst = " + (task.taskInfo == task.getGroup().getChildAt(0)));
                    Log.d("DropBox.java", "----- [executeDownloadFile] onDownloadCompleted end ------" );
                }
                task.downloadOperation = null;
                if(task.isCancel() || task.isPause()) return;
                // On success the destination's folder is made and the temporary file is moved into
                // place; executeMoveTask completes the entry, not this method.
                if (result) {
                    task.taskInfo.setTryCounter(0);
                    sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
                    File dstFile = new File(task.taskInfo.getDstPath());
                    String parentPath = dstFile.getParent();
                    File file = new File(parentPath);
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    executeMoveTask(task, constTmpFile, dstFile);
                } else {
                    if(isRemovedByErrorCode(errorCode) == 0) {
                        task.taskInfo.setTryCounter(0);
                        task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorString);
                        task.setStatus(6, true);
                        // A fatal error discards the partial temporary file, so a later request
                        // starts from zero.
                        boolean isSuccess = new File(task.taskInfo.getTmpPath()).delete();
                        if (DBG) Log.d("DropBox.java", "isSuccess:" + isSuccess);

                        removeGroupAndStartNewOne(task.getGroup());
                    }else if(isRemovedByErrorCode(errorCode) == 2){
                        task.taskInfo.setTryCounter(0);
                        task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorString);
                        task.setStatus(6, true);
                        removeGroupAndStartNewOne(task.getGroup());
                    }
                    else {
                        task.taskInfo.setTryCounter(task.taskInfo.tryCounter + 1);
                        Log.d("DropBox.java", "downloadOperation tryCounter:" + task.taskInfo.tryCounter+ " mCurTask.taskInfo.taskId:" + mCurTask.taskInfo.taskId);
                        if (!isNetworkConnected(task.context) || task.taskInfo.tryCounter > 100) {
                            task.taskInfo.setTryCounter(0);
                            task.taskInfo.setErrorCode(errorCode);
                            task.taskInfo.setErrorMsg(errorString);
                            task.setStatus(6, true);
                        } else {
                            task.setStatus(6, false);
                            resume(mCurTask.taskInfo.taskId);
                        }

                    }
                }
            }
        };
        task.downloadOperation.executeOnExecutor(mIOTaskExecutor);
    }
    /**
     * Sorts service error codes into three classes. Class 0 fails the entry and drops its group
     * (5, 201, 202, 203, 3, 209). Class 2 does the same for code 2, which transformErrorCode gives
     * for HTTP 401. Class 1, covering everything else including 205 and 0, asks for a retry.
     */
    private int isRemovedByErrorCode(int errorCode){
        Log.d("DropBox.java", "isRemovedByErrorCode errorCode:"+errorCode);
        int ret;
        switch(errorCode){
            case 5:
            case 201:
            case 202:
            case 203:
            case 3:
            case 209:
                ret = 0;
                break;
            case 2:
                ret = 2;
                break;
            case 205:
                ret = 1;
                break;

            default:
                ret = 1;
                break;

        }
        return ret;
    }

    /**
     * Maps an HTTP status from a server exception to the service's error codes, with 999 for
     * anything not listed. Examples: 401 gives 2, 404 and 302 give 201, 507 gives 3, and 500 to
     * 503 give 205.
     */
    private int transformErrorCode(int statusCode) {
        Log.d("DropBox.java", "transformErrorCode errorCode:" + statusCode);
        int errorCode;
        switch (statusCode) {
            case 400:
                errorCode = 5;
                break;

            case 401:
                errorCode = 2;
                break;

            case 403:
                errorCode = 209;
                break;

            case 404:
                errorCode = 201;
                break;

            case 405:
                errorCode = 202;
                break;

            case 406:
                errorCode = 203;
                break;

            case 500:
            case 501:
            case 502:
            case 503:
                errorCode = 205;
                break;

            case 302:
                errorCode = 201;
                break;

            case 507:
                errorCode = 3;
                break;

            case 411:
                errorCode = 5;
                break;

            case 206:
                errorCode = 0;
                break;

            case 409:
                errorCode = 203;
                break;
            default:
                errorCode = 999;
                break;
        }
        return errorCode;
    }

    /**
     * Moves a finished temporary file to its destination in the background. If the destination
     * exists, the next free name from FileUtility.getNextAvailableFileName is used, and the
     * matching item in the request's file list is renamed to it. When renameTo fails, as it can
     * between storage volumes, copyFile is tried instead.
     */
    private void executeMoveTask(final DropBoxIOTask task, final File oriFile, final File targetFile) {
        new AsyncTask<File, Void, Boolean>() {
            private int errorCode;
            private String errorString;
            private File destFile;

            @Override
            protected Boolean doInBackground(File... file) {
                destFile = file[0];
                boolean isSuccess = false;
                if(destFile.exists()){
                    // pick a free name and update the matching entries of the copy list
                    destFile = new File(FileUtility.getNextAvailableFileName(destFile.getAbsolutePath()));
                    // The helper is applied again until a name is free, in case its first
                    // suggestion also exists.
                    while(destFile.exists()){
                        destFile = new File(FileUtility.getNextAvailableFileName(destFile.getAbsolutePath()));
                    }
                    Log.d("DropBox.java", "executeMoveTask destFile.getName():"+destFile.getName());
                    if(DBG)
                        Log.d("DropBox.java", "executeMoveTask task.taskInfo.getSrcPath():"+task.taskInfo.getSrcPath());
                    MsgObj.FileObj[] fileObjs = task.taskInfo.getCopyfile();
                    if(fileObjs != null){
                        for(MsgObj.FileObj fileObj:fileObjs){
                            if(DBG)
                                Log.d("DropBox.java", "executeMoveTask fileObj.getFileId():"+fileObj.getFileId()+"");
                            // An item without a file id is matched on its full path, and an item
                            // with an id on that id; both are compared with the remote source
                            // path.
                            if(fileObj.getFileId() == null || fileObj.getFileId().length() == 0){
                                if(fileObj.getFullPath().equals(task.taskInfo.getSrcPath())){
                                    if(DBG)
                                        Log.d("DropBox.java", "executeMoveTask fullPath equals");
                                    fileObj.setFileName(destFile.getName());
                                }
                            }else if(fileObj.getFileId().equals(task.taskInfo.getSrcPath())){
                                if(DBG)
                                    Log.d("DropBox.java", "executeMoveTask fileId equals");
                                fileObj.setFileName(destFile.getName());
                            }

                        }
                        task.taskInfo.setCopyfile(fileObjs);
                    }
                }
                // The destination is recorded before the move, so the entry names the final file
                // even if the move then fails.
                task.taskInfo.setDstPath(destFile.getAbsolutePath());
                isSuccess = oriFile.renameTo(destFile);
                if (DBG) Log.d("DropBox.java", "executeMoveTask renameSuccess:" + isSuccess);
                if (!isSuccess) {
                    if (copyFile(oriFile, destFile)) {
                        return true;
                    } else {
                        errorCode = 206;
                        errorString = "copy error!";
                        return false;
                    }
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (DBG) {
                    Log.d("DropBox.java", "----- [executeMoveTask] onPostExecute start ------");
                    Log.d("DropBox.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("DropBox.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("DropBox.java", "  oriFilePath = " + oriFile.getAbsolutePath());
                    if(destFile != null)
                        Log.d("DropBox.java", "  dstFilePath = " + destFile.getAbsolutePath());
                    Log.d("DropBox.java", "  errorCode   = " + errorCode);
                    Log.d("DropBox.java", "  errorString = " + errorString);
                    Log.d("DropBox.java", "  task.isCancel():"+task.isCancel()+" task.isPause():"+task.isPause());
                    Log.d("DropBox.java", "----- [executeMoveTask] onPostExecute end ------");
                }

                if(task.isCancel() || task.isPause()) return;
                if(DBG)
                    Log.d("DropBox.java", " executeMoveTask, result:"+result);
                if (result) {

                    // The moved file is registered in the download cache under its remote path and
                    // modified time, so a later request for the same version can be served by a
                    // copy.
                    DownloadAndUploadCache.getCacheInstance().saveFileToCache(task.taskInfo.getDstPath(), task.taskInfo.getTaskId(), task.taskInfo.getSrcPath(), task.taskInfo.getSize(), task.taskInfo.getLastModifidTime(), task.taskInfo.getStorageType(),
                            task.taskInfo.getFileName());
                    // The file name follows the name actually used on disk, which may differ from
                    // the remote one.
                    task.taskInfo.setFileName(destFile.getName());
                    task.setStatus(5, true);
                    startNewTask(task);
                } else {
                    // A failed move marks the entry with status 6 and its error; no next entry is
                    // started here.
                    task.taskInfo.setErrorCode(errorCode);
                    task.taskInfo.setErrorMsg(errorString);
                    task.setStatus(6, true);
                }

            }
        }.executeOnExecutor(mIOTaskExecutor, targetFile);
    }

	/**
	 * Copies a finished download from cachePath to the task's destination with a byte copy. The
	 * result reaches the task only through onPostExecute.
	 */
	private void executeCopyTask(final DropBoxIOTask task, final String cachePath) {
		// The handle is kept on the task so pause and cancel can stop the copy.
		task.copyOperation = new AsyncTask<Void, Long, Boolean>() {
			private long curProcess = 0L;
			private long lastProcess = 0L;

			@Override
			protected Boolean doInBackground(Void... params) {
				boolean isCopySuccess = false;
				// This local counter is the one incremented and published; the field with the same
				// name holds the last value seen in onProgressUpdate.
				long curProcess = 0;
				BufferedInputStream bi = null;
				BufferedOutputStream bo = null;
				long fileSize = 0;

				// do-while(false) lets every failure leave with break and still reach the single
				// return.
				do {
					// Check the storage space
					long required = task.taskInfo.size >> 10;
					long free = getAvailSpace(task.context, task.taskInfo.dstPath);
					// Space is compared in units of 1024 bytes: a 3145728-byte file needs 3072.
					if (required > free) {
						Log.e("DropBox.java", "executeCopyTask insufficient storage");
						errorCode = 3;
						errorString = "insufficient storage";
						break;
					}

					final File srcFile = new File(cachePath);
					File dstFile = new File(task.taskInfo.getDstPath());

					// A name already taken on disk is changed to the next free name, and the
					// matching items in the request's file list are renamed to it.
					if (dstFile.exists()) {
						dstFile = new File(FileUtility.getNextAvailableFileName(dstFile.getAbsolutePath()));
						while (dstFile.exists())
							dstFile = new File(FileUtility.getNextAvailableFileName(dstFile.getAbsolutePath()));

						Log.d("DropBox.java", "executeCopyTask dstFile.getName():" + dstFile.getName());

						MsgObj.FileObj[] copyfile = task.taskInfo.getCopyfile();
						if (copyfile != null) {
							for (MsgObj.FileObj fileobj : copyfile) {
								if (fileobj.getFileId() != null && fileobj.getFileId().length() != 0) {
									if (fileobj.getFileId().equals(task.taskInfo.getSrcPath())) {
										if (DBG)
											Log.d("DropBox.java", "executeCopyTask fileId equals");
										fileobj.setFileName(dstFile.getName());
									}
								} else if (fileobj.getFullPath().equals(task.taskInfo.getSrcPath())) {
									if (DBG)
										Log.d("DropBox.java", "executeCopyTask fullPath equals");
									fileobj.setFileName(dstFile.getName());
								}
							}
							task.taskInfo.setCopyfile(copyfile);
						}
					}

					// The destination path and file name are written back before the copy, so
					// later progress and status reports carry the name actually used on disk.
					task.taskInfo.setDstPath(dstFile.getAbsolutePath());
					task.taskInfo.setFileName(dstFile.getName());

					try {
						bi = new BufferedInputStream(new FileInputStream(srcFile));
						bo = new BufferedOutputStream(new FileOutputStream(dstFile));
						byte [] bufCache = new byte[4096];
						int bufCount = 0;
						fileSize = srcFile.length();
						// Copies in 4096-byte blocks. A cancel stops between blocks, and Android
						// then skips onPostExecute for the cancelled AsyncTask.
						while ((bufCount = bi.read(bufCache)) != -1) {
							if (isCancelled()) {
								break;
							}
							bo.write(bufCache, 0, bufCount);
							curProcess += bufCount;
							publishProgress(curProcess, fileSize);
						}
						bo.flush();
						isCopySuccess = true;
					} catch (FileNotFoundException e) {
						Log.e("DropBox.java", e.toString());
						errorCode = 104;
						errorString = e.getMessage();
						break;
					} catch (IOException e) {
						Log.e("DropBox.java", e.toString());
						errorCode = 206;
						errorString = e.getMessage();
						break;
					} catch (Exception e) {
						Log.e("DropBox.java", e.toString());
						errorCode = 999;
						errorString = e.getMessage();
						break;
					} finally {
						if (bi != null) {
							try {
								bi.close();
							} catch (Exception dummy) {
							}

						}
						if (bo != null) {
							try {
								bo.close();
							} catch (Exception dummy) {
							}
						}
					}
				} while (false);

				return isCopySuccess;
			}

			@Override
			protected void onProgressUpdate(Long... progress) {
				if (task.isCancel() || task.isPause())
					return;
				curProcess = progress[0];

				if (DBG)
					Log.d("DropBox.java", "executeCopyTask curProcess:" + curProcess + " values[1]:" + progress[1]);
				task.taskInfo.progress = curProcess;
				// Same throttle as the other transfers: a report is sent once more than 1% of the
				// size, or more than 524288 bytes, has been copied since the last one.
				if ((curProcess - lastProcess) > (progress[1] * 0.01) || (curProcess - lastProcess) > (1024 * 512)) {
					sendOnTaskProcess(task.taskInfo, progress[1], curProcess);
					lastProcess = curProcess;
				}
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (DBG) {
					Log.d("DropBox.java", "----- [executeCopyTask] onPostExecute start ------");
					Log.d("DropBox.java", "  fileName = " + task.taskInfo.getFileName());
					Log.d("DropBox.java", "  status = " + task.taskInfo.getStatus());
					Log.d("DropBox.java", "  cachePath = " + cachePath);
					Log.d("DropBox.java", "  dstFilePath = " + task.taskInfo.getDstPath());
					Log.d("DropBox.java", "----- [executeCopyTask] onPostExecute end ------");
				}

				task.copyOperation = null;
				if (task.isCancel() || task.isPause())
					return;

				// Success sends a full-size report, sets status 5 and moves to the next entry;
				// failure sets status 6 and the group stays queued.
				if (result.booleanValue()) {
					sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
					task.setStatus(5, true);
					startNewTask(task);
				} else {
					task.taskInfo.setErrorCode(errorCode);
					task.taskInfo.setErrorMsg(errorString);
					task.setStatus(6, true);
				}
			}

			// Written by doInBackground on the IO thread and read in onPostExecute.
			private int errorCode;
			private String errorString;
		}.executeOnExecutor(mIOTaskExecutor);
	}

	/**
	 * Turns a stored token into {key, secret}. A String is read as JSON with two named fields,
	 * each left null when absent, and the app key and secret are then loaded from string resources
	 * through mContext. Any other non-null object is cast to TokenPair and paired with fixed app
	 * strings. Bad JSON, a null mContext or any other exception gives null, which callers treat as
	 * an invalid token.
	 */
	private String[] createDropBoxTokenPair(Object token) {
		if (token == null) {
			return null;
		} else if (token instanceof String) {
			JSONObject jsonToken = null;
			String key = null;
			String secret = null;
			try {
				jsonToken = new JSONObject((String) token);
				if (jsonToken.has("ASUS_DROPBOX_TOKEN_KEY")) {
					key = (String) jsonToken.get("ASUS_DROPBOX_TOKEN_KEY");
				}

				if (jsonToken.has("ASUS_DROPBOX_TOKEN_SECRET")) {
					secret = (String) jsonToken.get("ASUS_DROPBOX_TOKEN_SECRET");
				}

				if (DBG)
					Log.d("DropBox.java", "key present: " + (key != null) + "; secret present: " + (secret != null));

				// The static app key and secret are overwritten on each parse, so sessions built
				// after this use the resource values.
				APP_KEY = mContext.getString(R.string.dropbox_app_key);
				APP_SECRET = mContext.getString(R.string.dropbox_app_secret);

				return new String[] { key, secret };

			} catch (JSONException e) {
				e.printStackTrace();
				Log.e("DropBox.java", "JSONException key null");
				return null;
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("DropBox.java", "Exception key null");
				return null;
			}
		} else {
			TokenPair tokenPair = (TokenPair) token;
			APP_KEY = "YOUR_DROPBOX_APP_KEY";
			APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
			return new String[] { tokenPair.key, tokenPair.secret };
		}
	}

	/**
	 * When connectivity returns, a current entry that is not running, paused or cancelled gets a
	 * new start with its retry counter reset, which can run an entry left waiting for Wi-Fi. The
	 * work is posted through runInMainThread.
	 */
	@Override
	void onNetworkConnection() {
		runInMainThread(new Runnable() {
			@Override
			public void run() {
				if (mCurTask == null || mCurTask.isCancel() || mCurTask.isPause() || mCurTask.isRunning()) {
					return;
				}

				mCurTask.taskInfo.setTryCounter(0);
				executeTask(mCurTask, false);
			}
		});
	}


	/**
	 * Drops every queued group whose account is no longer signed in, or every group when no
	 * account of that type remains. If the active entry belongs to a dropped group it is
	 * cancelled, and for a download its temporary file is deleted, before the group is reported as
	 * state 2 and removed. Exceptions are logged and swallowed.
	 */
	@Override
	void cancelAllTaskByLoginAccount(Context context) {
		try {
			TokenUtils token = TokenUtils.getInstance(context);
			String[] accountNames = token.getAccountNamesByType("com.dropbox.android.account");

			int size_one = mTaskInfoGroupsList.size();
			int size_two = mOnlyWifiGroupsList.size();
			boolean isRemove = false;

			if (accountNames != null && accountNames.length != 0) {
				// Records whether the active entry was already cancelled, so that only a
				// cancellation made in this sweep triggers a new start below.
				boolean isCurTaskCancel = mCurTask != null && mCurTask.isCancel();
				if (size_one > 0) {
					for (int i = 0; i < size_one; i++) {
						DropboxTaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
						String curAccountName = curGroup.getAccountName();
						isRemove = isContainsAccountName(accountNames, curAccountName);
						if (isRemove) {
							if (DBG)
								Log.d("DropBox.java", "cancelAllTaskByLoginAccount contains accountName:" + curAccountName);
							continue;
						} else {
							Log.d("DropBox.java", "cancelAllTaskByLoginAccount not contains, begin to remove " + curAccountName);
						}

						if (mCurTask != null && mCurTask.getGroup().getAccountName().equals(curAccountName)) {
							if (DBG)
								Log.d("DropBox.java", "cancelAllTaskByLoginAccount remove mCurTask");
							mCurTask.cancel();
							if (mCurTask.taskInfo.getTaskType() == 0) {
								boolean isSuccess = new File(mCurTask.taskInfo.getTmpPath()).delete();
								if (DBG)
									Log.d("DropBox.java", "isSuccess:" + isSuccess);
							}
						}
						sendOnTaskStateChanged(curGroup.currentTask(), 2);
						removeGroup(curGroup);
						// removeGroup shifts the list left, so the index and the bound step back
						// to check the group now at this index. Example: for [A kept, B dropped, C
						// kept], A is checked at 0, B is dropped at 1, then C is checked at 1 with
						// size 2.
						i--;
						size_one--;
					}
				}

				if (size_two > 0) {
					for (int i = 0; i < size_two; i++) {
						DropboxTaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);
						String curAccountName = curGroup.getAccountName();
						isRemove = isContainsAccountName(accountNames, curAccountName);
						if (isRemove) {
							if (DBG)
								Log.d("DropBox.java", "cancelAllTaskByLoginAccount contains accountName:" + curAccountName);
							continue;
						} else {
							Log.d("DropBox.java", "cancelAllTaskByLoginAccount not contains, begin to remove " + curAccountName);
						}

						if (mCurTask != null && mCurTask.getGroup().getAccountName().equals(curAccountName)) {
							if (DBG)
								Log.d("DropBox.java", "cancelAllTaskByLoginAccount remove mCurTask");
							mCurTask.cancel();
							if (mCurTask.taskInfo.getTaskType() == 0) {
								boolean isSuccess = new File(mCurTask.taskInfo.getTmpPath()).delete();
								if (DBG)
									Log.d("DropBox.java", "isSuccess:" + isSuccess);
							}
						}
						sendOnTaskStateChanged(curGroup.currentTask(), 2);
						removeGroup(curGroup);
						i--;
						size_two--;
					}
				}
				// A current task cancelled here hands over to the next queued group.
				if (!isCurTaskCancel && mCurTask != null && mCurTask.isCancel()) {
					// The plain list is preferred for the next start.
					DropboxTaskInfoGroup next = mTaskInfoGroupsList.size() > 0 ? mTaskInfoGroupsList.get(0)
							: (mOnlyWifiGroupsList.size() > 0 ? mOnlyWifiGroupsList.get(0) : null);
					if (next == null) {
						mCurTask = null;
					} else {
						mCurTask = new DropBoxIOTask(next.getContext(), (DropBoxTaskInfo) next.currentTask());
						if (!mCurTask.isPause()) {
							executeTask(mCurTask, false);
						}
					}
				}
			} else {
				// No account is left: the active entry is cancelled and every group removed,
				// always taking index 0 because removeGroup shortens the list.
				if (size_one > 0 || size_two > 0) {

					if (mCurTask != null) {
						mCurTask.cancel();
						if (mCurTask.taskInfo.getTaskType() == 0) {
							boolean isSuccess = new File(mCurTask.taskInfo.getTmpPath()).delete();
							if (DBG)
								Log.d("DropBox.java", "isSuccess:" + isSuccess);
						}
					}

					if (size_one > 0) {
						for (int i = 0; i < size_one; i++) {
							DropboxTaskInfoGroup curGroup = mTaskInfoGroupsList.get(0);
							sendOnTaskStateChanged(curGroup.currentTask(), 2);
							removeGroup(curGroup);
						}
					}

					if (size_two > 0) {
						for (int i = 0; i < size_two; i++) {
							DropboxTaskInfoGroup curGroup = mOnlyWifiGroupsList.get(0);
							sendOnTaskStateChanged(curGroup.currentTask(), 2);
							removeGroup(curGroup);
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e("DropBox.java", "cancelAllTaskByLoginAccount Exception:" + e.toString());
		}

	}

	/**
	 * Exact, case-sensitive match of the group's account name against the signed-in names.
	 */
	private boolean isContainsAccountName(String[] accountNames, String curAccountName) {
		for (int j = 0; j < accountNames.length; j++) {
			if (curAccountName.equals(accountNames[j])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Drops groups whose local side is on a removed SD card: the destination for downloads and the
	 * source for uploads, taken from the group's current entry and tested by isRemoveGroup. If the
	 * active group was among them, a new start follows with the plain list first; otherwise the
	 * active entry is left as it is.
	 */
	@Override
	void onSdcardRemoved(Context context, ArrayList<String> removedSdcardList) {
		boolean isStartNewTask = false;
		if (DBG) {
			Log.d("DropBox.java", "----- [onSdcardRemoved] start ------");
			Log.d("DropBox.java", "mRemovedSdcardList.size:" + removedSdcardList.size());
			if (mCurTask != null) {
				Log.d("DropBox.java", "  mCurTask uuid = " + mCurTask.getGroup().getUuid());
				Log.d("DropBox.java", "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
				Log.d("DropBox.java", "  mCurTask status = " + mCurTask.taskInfo.getStatus());
			} else {
				Log.d("DropBox.java", "  mCurTask = null");
			}
		}

		if (mTaskInfoGroupsList.size() > 0) {
			for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
				DropboxTaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);

				String destPath = null;
				if (curGroup.currentTask().getTaskType() == 0)
					destPath = curGroup.currentTask().dstPath;
				else
					destPath = curGroup.currentTask().srcPath;

				if (isRemoveGroup(removedSdcardList, destPath)) {
					if (DBG)
						Log.d("DropBox.java", "onSdcardRemoved contains, begin to remove curGroup.getUuid():" + curGroup.getUuid());
				} else {
					if (DBG)
						Log.d("DropBox.java", "onSdcardRemoved not contains destPath:" + destPath);
					continue;
				}

				if (mCurTask != null && mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
					if (DBG)
						Log.d("DropBox.java", "onSdcardRemoved remove mCurTask");
					mCurTask.cancel();
					if (mCurTask.taskInfo.getTaskType() == 0) {
						boolean isSuccess = new File(mCurTask.taskInfo.getTmpPath()).delete();
						if (DBG)
							Log.d("DropBox.java", "isSuccess:" + isSuccess);
					}
					isStartNewTask = true;
				}
				sendOnTaskStateChanged(curGroup.currentTask(), 2);
				removeGroup(curGroup);
				// Steps back after the removal so the group that moved into this index is
				// examined.
				i--;
			}
		}

		if (mOnlyWifiGroupsList.size() > 0) {
			for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
				DropboxTaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);

				String destPath = null;
				if (curGroup.currentTask().getTaskType() == 0)
					destPath = curGroup.currentTask().dstPath;
				else
					destPath = curGroup.currentTask().srcPath;

				if (isRemoveGroup(removedSdcardList, destPath)) {
					if (DBG)
						Log.d("DropBox.java", "onSdcardRemoved contains, begin to remove curGroup.getUuid():" + curGroup.getUuid());
				} else {
					if (DBG)
						Log.d("DropBox.java", "onSdcardRemoved not contains destPath:" + destPath);
					continue;
				}

				if (mCurTask != null && mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
					if (DBG)
						Log.d("DropBox.java", "onSdcardRemoved remove mCurTask");
					mCurTask.cancel();
					if (mCurTask.taskInfo.getTaskType() == 0) {
						boolean isSuccess = new File(mCurTask.taskInfo.getTmpPath()).delete();
						if (DBG)
							Log.d("DropBox.java", "isSuccess:" + isSuccess);
					}
					isStartNewTask = true;
				}
				sendOnTaskStateChanged(curGroup.currentTask(), 2);
				removeGroup(curGroup);
				i--;
			}
		}

		if (DBG) {
			Log.d("DropBox.java", "  mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size() + "  mOnlyWifiGroupsList.size() = "
					+ mOnlyWifiGroupsList.size() + " isStartNewTask:" + isStartNewTask);
		}
		if (mTaskInfoGroupsList.size() > 0) {
			if (isStartNewTask) {
				DropboxTaskInfoGroup topGroup = mTaskInfoGroupsList.get(0);

				mCurTask = new DropBoxIOTask(topGroup.getContext(), (DropBoxTaskInfo) topGroup.currentTask());
				if (DBG)
					Log.d("DropBox.java", "  task file name = " + mCurTask.taskInfo.getFileName());
				if (DBG)
					Log.d("DropBox.java", "  task status = " + mCurTask.taskInfo.getStatus());
				if (!mCurTask.isPause())
					executeTask(mCurTask, false);
			} else {
				if (DBG)
					Log.d("DropBox.java", "don't need to start new task!");
			}
		} else {
			if (mOnlyWifiGroupsList.size() > 0) {
				if (isStartNewTask) {
					DropboxTaskInfoGroup topGroup = mOnlyWifiGroupsList.get(0);

					mCurTask = new DropBoxIOTask(topGroup.getContext(), (DropBoxTaskInfo) topGroup.currentTask());
					if (DBG)
						Log.d("DropBox.java", "  task file name = " + mCurTask.taskInfo.getFileName());
					if (DBG)
						Log.d("DropBox.java", "  task status = " + mCurTask.taskInfo.getStatus());
					if (!mCurTask.isPause())
						executeTask(mCurTask, false);
				} else {
					if (DBG)
						Log.d("DropBox.java", "don't need to start new task!");
				}
			} else {
				// Both lists are empty, so nothing is left to run.
				mCurTask = null;
			}
		}

		if (DBG)
			Log.d("DropBox.java", "----- [onSdcardRemoved] end ------");
	}
	
	/**
	 * Cancels the group that holds the entry with this task id, searching every entry of every
	 * group, plain list first. The whole group goes. If it is the active group, its transfer is
	 * stopped, a download's temporary file is deleted and the next group starts; a waiting group
	 * is only removed. A null or empty id does nothing.
	 */
	@Override
	void cancel(String taskId) {
		if(DBG){
			Log.d("DropBox.java","----- [cancel] start ------");
		
			Log.d("DropBox.java","  taskId = " + taskId);
			if(mCurTask != null){
				Log.d("DropBox.java","  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
				Log.d("DropBox.java","  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
				Log.d("DropBox.java","  mCurTask status = " + mCurTask.taskInfo.getStatus());
			}
			else
				Log.d("DropBox.java","  mCurTask = null");
		}
		boolean bFound = false;
		if (mTaskInfoGroupsList.size() > 0 && taskId != null && taskId.length() > 0){
			int childIndex = 0;
			for(int groupIndex =0; groupIndex<mTaskInfoGroupsList.size(); groupIndex++){
						TaskInfoGroup curGroup = mTaskInfoGroupsList.get(groupIndex);
						for (childIndex =  0; childIndex < curGroup.getCount(); childIndex ++) {
							if(DBG)Log.d("DropBox.java","taskId="+taskId+" curGroup.getCount():"+curGroup.getCount() + " curGroup.getUuid:"+curGroup.getUuid());
							if(DBG)Log.d("DropBox.java","taskid:"+curGroup.getChildAt(childIndex).getTaskId()+" name:"+curGroup.getChildAt(childIndex).getFileName());
							if(curGroup.getChildAt(childIndex).getTaskId().equals(taskId)){
								if(DBG)Log.d("DropBox.java","cancel notify cancel action");
								sendOnTaskStateChanged(curGroup.getChildAt(childIndex), 2);
								bFound  =true;
								break;
							}
						}
						if (bFound == true) {
								if(DBG)Log.d("DropBox.java","  bFound == true mCurTask.getGroup().getUuid():"+mCurTask.getGroup().getUuid());
			
								// means it is the download task which is running
								if (mCurTask != null && mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
			
									if(DBG)Log.d("DropBox.java","cancel removeGroupAndStartNewOne");
									if (mCurTask != null) {
										mCurTask.cancel();
										if (mCurTask.taskInfo.getTaskType() == 0) {
											boolean isSuccess = new File(mCurTask.taskInfo.getTmpPath()).delete();
											if(DBG)Log.d("DropBox.java","isSuccess:"+isSuccess);
										}
									}
									removeGroupAndStartNewOne((DropboxTaskInfoGroup) curGroup);
								} else {
									// means cancel upload task or download task in waiting queue
									if(DBG)Log.d("DropBox.java","cancel removeGroup");
									removeGroup((DropboxTaskInfoGroup) curGroup);
								}
								break;
							}
							else {
								if(DBG)Log.d("DropBox.java","  bFound == false");
							}				
			}
		
		}
		if (bFound == false && mOnlyWifiGroupsList.size() > 0 && taskId != null && taskId.length() > 0){
			int childIndex = 0;
			for(int groupIndex =0; groupIndex<mOnlyWifiGroupsList.size(); groupIndex++){
						TaskInfoGroup curGroup = mOnlyWifiGroupsList.get(groupIndex);
						for (childIndex =  0; childIndex < curGroup.getCount(); childIndex ++) {
							if(DBG)Log.d("DropBox.java","mOnlyWifiGroupsList taskId="+taskId+" curGroup.getCount():"+curGroup.getCount() + " curGroup.getUuid:"+curGroup.getUuid());
							if(DBG)Log.d("DropBox.java","taskid:"+curGroup.getChildAt(childIndex).getTaskId()+" name:"+curGroup.getChildAt(childIndex).getFileName());
							if(curGroup.getChildAt(childIndex).getTaskId().equals(taskId)){
								if(DBG)Log.d("DropBox.java","cancel notify cancel action");
								sendOnTaskStateChanged(curGroup.getChildAt(childIndex), 2);
								bFound  =true;
								break;
							}
						}
						if (bFound == true) {
								if(DBG)Log.d("DropBox.java","  bFound == true mCurTask.getGroup().getUuid():"+mCurTask.getGroup().getUuid());
			
								// means it is the download task which is running
								if (mCurTask != null && mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
			
									if(DBG)Log.d("DropBox.java","cancel removeGroupAndStartNewOne");
									if (mCurTask != null) {
										mCurTask.cancel();
										if (mCurTask.taskInfo.getTaskType() == 0) {
											boolean isSuccess = new File(mCurTask.taskInfo.getTmpPath()).delete();
											if(DBG)Log.d("DropBox.java","isSuccess:"+isSuccess);
										}
									}
									removeGroupAndStartNewOne((DropboxTaskInfoGroup) curGroup);
								} else {
									// means cancel upload task or download task in waiting queue
									if(DBG)Log.d("DropBox.java","cancel removeGroup");
									removeGroup((DropboxTaskInfoGroup) curGroup);
								}
								break;
							}
							else {
								if(DBG)Log.d("DropBox.java","  bFound == false");
							}				
			}
		}
		
		if(DBG){
			Log.d("DropBox.java","----- [cancel] end ------");
		}
	}

	/**
	 * Pauses by task id. The active entry stops its AsyncTasks and takes status 3, and a download
	 * is then swapped for a copy with cached cleared, both in its group slot and as mCurTask. For
	 * a waiting group, the group's current entry, which is not necessarily the one matching the
	 * id, gets status 3, saved without a notification.
	 */
	@Override
	void pause(String taskId) {
		if(DBG){
			Log.d("DropBox.java","----- [pause] start ------");
			Log.d("DropBox.java","  taskId = " + taskId);
			if(mCurTask != null){
				Log.d("DropBox.java","  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
				Log.d("DropBox.java","  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
				Log.d("DropBox.java","  mCurTask status = " + mCurTask.taskInfo.getStatus());
			}
			else
				Log.d("DropBox.java","  mCurTask = null");
		}
		
		boolean bFound = false;
		if(mCurTask != null && mCurTask.taskInfo.getTaskId().equals(taskId) && !mCurTask.isPause()){
			if(DBG)Log.d("DropBox.java"," @@ found @@ ");
			mCurTask.pause();
			
			if (mCurTask.isDownLoadTask()) {

				DropBoxTaskInfo cloneTask = (DropBoxTaskInfo)mCurTask.taskInfo.clone();
				cloneTask.cached = false;
				// The copy replaces the entry at the group's progress index, so the group,
				// mCurTask and a later resume all see one object, and the new DropBoxIOTask starts
				// without the stopped AsyncTask handles.
				mCurTask.taskInfo.getGroup().replaceTask(mCurTask.taskInfo.getGroup().getProgressIndex(), cloneTask);

				mCurTask = new DropBoxIOTask(mCurTask.context, cloneTask);
			}

		} else {
			if (mTaskInfoGroupsList.size() > 0 && taskId != null && taskId.length() > 0){
				int childIndex = 0;
				for(int groupIndex =0; groupIndex<mTaskInfoGroupsList.size(); groupIndex++){
					TaskInfoGroup curGroup = mTaskInfoGroupsList.get(groupIndex);
					for (childIndex =  0; childIndex < curGroup.getCount(); childIndex ++) {
						if(DBG)Log.d("DropBox.java","taskId="+taskId+" curGroup.getCount():"+curGroup.getCount() + " curGroup.getUuid:"+curGroup.getUuid());
						if(DBG)Log.d("DropBox.java","taskid:"+curGroup.getChildAt(childIndex).getTaskId()+" name:"+curGroup.getChildAt(childIndex).getFileName());

						if(curGroup.getChildAt(childIndex).getTaskId().equals(taskId)){
							bFound  =true;
							break;
						}
					}

					if(bFound == true) {
						if(DBG)Log.d("DropBox.java"," bFound == true mCurTask.getGroup().getUuid():"+mCurTask.getGroup().getUuid());

						DropBoxTaskInfo curTask = (DropBoxTaskInfo)curGroup.currentTask();
						// A temporary wrapper is enough here, because setStatus records status 3
						// on the shared entry and writes it to the database.
						DropBoxIOTask ioTask = new DropBoxIOTask(curGroup.getContext(), curTask);
						ioTask.setStatus(3, false);

						break;
					} else {
						if(DBG)Log.d("DropBox.java","  bFound == false  @@ not found @@ ");	
					}
				}
			}
			
			if (bFound == false && mOnlyWifiGroupsList.size() > 0 && taskId != null && taskId.length() > 0){
				int childIndex = 0;
				for(int groupIndex =0; groupIndex<mOnlyWifiGroupsList.size(); groupIndex++){
					TaskInfoGroup curGroup = mOnlyWifiGroupsList.get(groupIndex);
					for (childIndex =  0; childIndex < curGroup.getCount(); childIndex ++) {
						if(DBG)Log.d("DropBox.java","taskId="+taskId+" curGroup.getCount():"+curGroup.getCount() + " curGroup.getUuid:"+curGroup.getUuid());
						if(DBG)Log.d("DropBox.java","taskid:"+curGroup.getChildAt(childIndex).getTaskId()+" name:"+curGroup.getChildAt(childIndex).getFileName());

						if(curGroup.getChildAt(childIndex).getTaskId().equals(taskId)){
							bFound  =true;
							break;
						}
					}

					if(bFound == true) {
						if(DBG)Log.d("DropBox.java"," bFound == true mCurTask.getGroup().getUuid():"+mCurTask.getGroup().getUuid());

						DropBoxTaskInfo curTask = (DropBoxTaskInfo)curGroup.currentTask();
						DropBoxIOTask ioTask = new DropBoxIOTask(curGroup.getContext(), curTask);
						ioTask.setStatus(3, false);

						break;
					} else {
						if(DBG)Log.d("DropBox.java","  bFound == false  @@ not found @@ ");	
					}
				}
			}
		}
		if(DBG)Log.d("DropBox.java","----- [pause] end ------");
	}

	/**
	 * Resumes by task id. An active entry that is neither cancelled nor running takes status 4 and
	 * is started through executeTask with toasts on. A waiting group's current entry only gets
	 * status 4 saved and starts when the scheduler reaches its group. The retry paths also call
	 * this with the active entry's id.
	 */
	@Override
	void resume(String taskId) {
		if(DBG){
			Log.d("DropBox.java","----- [resume] start ------");

			Log.d("DropBox.java","  taskId = " + taskId);
			if(mCurTask != null){
				Log.d("DropBox.java","  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
				Log.d("DropBox.java","  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
				Log.d("DropBox.java","  mCurTask status = " + mCurTask.taskInfo.getStatus());
				Log.d("DropBox.java","  mCurTask progress = " + mCurTask.taskInfo.getProgress());
				Log.d("DropBox.java","  mCurTask offset = " + mCurTask.taskInfo.getOffset());
			}
			else
				Log.d("DropBox.java","  mCurTask = null");
		}

		boolean bFound = false;
		if (mCurTask != null && mCurTask.taskInfo.getTaskId().equals(taskId) && !mCurTask.isCancel() && !mCurTask.isRunning()) {
			if(DBG)Log.d("DropBox.java","resume 1111111");
			mCurTask.resume();
			executeTask(mCurTask, true);
		} else {

			if (mTaskInfoGroupsList.size() > 0 && taskId != null && taskId.length() > 0){
				int childIndex = 0;
				for(int groupIndex =0; groupIndex<mTaskInfoGroupsList.size(); groupIndex++){
					TaskInfoGroup curGroup = mTaskInfoGroupsList.get(groupIndex);
					for (childIndex =  0; childIndex < curGroup.getCount(); childIndex ++) {
						if(DBG)Log.d("DropBox.java","taskId="+taskId+" curGroup.getCount():"+curGroup.getCount() + " curGroup.getUuid:"+curGroup.getUuid());
						if(DBG)Log.d("DropBox.java","taskid:"+curGroup.getChildAt(childIndex).getTaskId()+" name:"+curGroup.getChildAt(childIndex).getFileName());

						if(curGroup.getChildAt(childIndex).getTaskId().equals(taskId)){
							bFound  =true;
							break;
						}
					}

					if(bFound == true) {
						if(DBG)Log.d("DropBox.java"," bFound == true mCurTask.getGroup().getUuid():"+mCurTask.getGroup().getUuid());

						DropBoxTaskInfo curTask = (DropBoxTaskInfo)curGroup.currentTask();
						DropBoxIOTask ioTask = new DropBoxIOTask(curGroup.getContext(), curTask);
						ioTask.setStatus(4, false);
					
						break;
					} else {
						if(DBG)Log.d("DropBox.java","  bFound == false  @@ not found @@ ");	
					}
				}
			}
			
			if (bFound == false && mOnlyWifiGroupsList.size() > 0 && taskId != null && taskId.length() > 0){
				int childIndex = 0;
				for(int groupIndex =0; groupIndex<mOnlyWifiGroupsList.size(); groupIndex++){
					TaskInfoGroup curGroup = mOnlyWifiGroupsList.get(groupIndex);
					for (childIndex =  0; childIndex < curGroup.getCount(); childIndex ++) {
						if(DBG)Log.d("DropBox.java","taskId="+taskId+" curGroup.getCount():"+curGroup.getCount() + " curGroup.getUuid:"+curGroup.getUuid());
						if(DBG)Log.d("DropBox.java","taskid:"+curGroup.getChildAt(childIndex).getTaskId()+" name:"+curGroup.getChildAt(childIndex).getFileName());

						if(curGroup.getChildAt(childIndex).getTaskId().equals(taskId)){
							bFound  = true;
							break;
						}
					}

					if(bFound == true) {
						if(DBG)Log.d("DropBox.java"," bFound == true mCurTask.getGroup().getUuid():"+mCurTask.getGroup().getUuid());

						DropBoxTaskInfo curTask = (DropBoxTaskInfo)curGroup.currentTask();
						DropBoxIOTask ioTask = new DropBoxIOTask(curGroup.getContext(), curTask);
						ioTask.setStatus(4, false);

						break;
					} else {
						if(DBG)Log.d("DropBox.java","  bFound == false  @@ not found @@ ");	
					}
				}
			}
		}

		if(DBG)Log.d("DropBox.java","----- [resume] end ------");
	}
	
	/**
	 * Writes the entry's status to dropbox_resume_table by task id. For status 6 and 3 it also
	 * saves progress, chunk offset and upload id, which readTaskFromDB reads back so a chunked
	 * upload can continue after a restart. newStatus appears only in the failure log; the value
	 * written is the entry's current status.
	 */
	private void updateTaskStatus(DropBoxIOTask task, int newStatus){
		
		if(mDBProvider != null){
			String[] selectionArgs = { task.taskInfo.getTaskId() };
			ContentValues values = new ContentValues();
			values.put("task_state", task.taskInfo.status);
			
			if(DBG)Log.d("DropBox.java","updateTaskStatus task.taskInfo.status:"+task.taskInfo.status);
			if(task.taskInfo.status == 6 || task.taskInfo.status == 3){

				if(DBG)Log.d("DropBox.java","updateTaskStatus progress:"+task.taskInfo.progress+" offset:"+task.taskInfo.offset);
				values.put("task_progress", task.taskInfo.progress);
				values.put("task_offset", task.taskInfo.offset);
				values.put("task_uploadid", task.taskInfo.uploadId);
			}

			
			if(mDBProvider.update("dropbox_resume_table", values, "(task_id = ?)", selectionArgs) == 0){
				Log.e("DropBox.java",  "updateTaskStatus failed, filename = "+task.taskInfo.fileName + " newstatus = " + newStatus);
			}
		}
	}
	
	/**
	 * Inserts or updates the group row keyed by uuid. A query first checks whether the row exists;
	 * then an insert or an update writes the token, total size, app name and type, net type and
	 * account name.
	 */
	private void writeGroupToDB(DropboxTaskInfoGroup group)
	{
		if(DBG)Log.d("DropBox.java","---- writeGroupToDB() start ---- group.getUuid():"+ group.getUuid()+" mDBProvider:"+mDBProvider);
		if(mDBProvider != null){
			String[] selectionArgs = { group.getUuid() };
			Cursor cursor = mDBProvider.query("dropbox_task_group_table", 
					ConstantValue.COLS_DROPBOX_TASK_GROUP, 
					"(group_uuid = ?)", 
					selectionArgs, null, null, null);
			
			boolean hasExit = false;

			if(cursor != null)
			{
				hasExit = cursor.moveToNext();

				if(cursor != null)
					cursor.close();
			}
			
			ContentValues values = new ContentValues();
			values.put("group_uuid", group.getUuid());
			values.put("group_token", group.getToken());
			values.put("group_file_size", group.getTotalFileSize(false));
			values.put("group_app_name", group.getAppName());
			values.put("group_app_type", group.getAppType());
			values.put("group_net_type", group.getNetType());
			values.put("group_account_name", group.getAccountName());
			
			if(DBG)Log.d("DropBox.java","  group.getId()    ="+group.getUuid() + " hasExit:" +hasExit);
			if(DBG)Log.d("DropBox.java","  group.getTotalFileSize(false) ="+group.getTotalFileSize(false));
			if(DBG)Log.d("DropBox.java","  group.getAppName() ="+group.getAppName());
			if(DBG)Log.d("DropBox.java","  group.getAppType() ="+group.getAppType());
			if(DBG)Log.d("DropBox.java","  group.getNetType() ="+group.getNetType());
			if(!hasExit) {
				Log.d("DropBox.java","dddddd");
				if (mDBProvider.insert("dropbox_task_group_table", values) < 0) {
					Log.e("DropBox.java", "writeGroupToDB, insert db fail");
					return;
				}
			} else {
				Log.d("DropBox.java","ffffff");
				if (mDBProvider.update("dropbox_task_group_table", values, "(group_uuid = ?)", selectionArgs) == 0) {
					Log.e("DropBox.java", "writeGroupToDB, update db fail");
					return;
				}
			}
			
		}
		
		if(DBG)Log.d("DropBox.java","---- writeGroupToDB() end ----");
	}

	/**
	 * Inserts one row per entry of the group into dropbox_resume_table through one writable
	 * database. The first failed insert stops the loop and leaves the earlier rows in place.
	 */
	private void writeTaskToDB(DropboxTaskInfoGroup group)
	{
		DropBoxTaskInfo task = null;
		if(mDBProvider != null){
			
			SQLiteDatabase db = mDBProvider.getWritableDatabase();
			if (db == null) {
				return;
			}
			
			for (int i = 0; i < group.getCount(); i++) {
				
				task = (DropBoxTaskInfo)group.getChildAt(i);
				
				ContentValues values = new ContentValues();
				values.put("task_id", task.taskId);
				values.put("task_state", task.status);
				values.put("task_type", task.taskType);
				values.put("directory", task.isDirectory ? 1 : 0);
				values.put("file_scr_path", task.srcPath);
				values.put("file_tmp_path", task.tmpPath);
				values.put("file_parent_path", task.parentPath);
				values.put("file_size", task.size);
				values.put("file_name", task.fileName);
				values.put("file_id", task.fileId);
				values.put("task_group_uuid", task.getGroup().getUuid());
				values.put("task_msg_id", task.msgId);
				values.put("task_progress", task.progress);
				values.put("task_uploadid", task.uploadId);
				values.put("task_offset", task.offset);
				values.put("file_dst_path", task.dstPath);
				
				if (mDBProvider.insert(db, "dropbox_resume_table", values) < 0) {
					Log.e("DropBox.java", "insert db fail");
					return;
				}
			}
		}
	}
	
	/**
	 * Deletes a group row by its numeric _id, which still works for rows whose uuid is empty.
	 */
	private void removeGroupFomeDbByID(int id)
	{
		if(DBG)Log.d("DropBox.java","removeGroupFomeDbByID for " + id + " mDBProvider:"+mDBProvider);
		if(mDBProvider != null){
			String[] selectionArgs = { Integer.toString(id) };
			
			int lines = mDBProvider.delete("dropbox_task_group_table",
					"(_id = ?)",
					selectionArgs);
			
			if(DBG)Log.d("DropBox.java","removeGroupFomeDbByID lines = " + lines);
		}
	}
	
	/**
	 * Deletes the group row whose group_uuid matches.
	 */
	private void removeGroupFomeDbByUUID(String uuid)
	{
    	if(DBG)Log.d("DropBox.java","removeGroupFomeDbByUUID for " + uuid + " mDBProvider:"+mDBProvider);
		if(mDBProvider != null){
			String[] selectionArgs = { uuid };
			
			int lines = mDBProvider.delete("dropbox_task_group_table",
					"(group_uuid = ?)",
					selectionArgs);
        	
			if(DBG)Log.d("DropBox.java","removeGroupFomeDbByUUID lines = " + lines);
		}
	}
	
	/**
	 * Deletes every entry row belonging to the group uuid.
	 */
	private void removeTaskByGroupUUId(String uuid)
	{
		if(DBG)Log.d("DropBox.java","removeTaskByGroupId for " + uuid + " mDBProvider:"+mDBProvider);
		if(mDBProvider != null){
			String[] selectionArgs = { uuid };
			
			int lines = mDBProvider.delete("dropbox_resume_table",
					"(task_group_uuid = ?)",
					selectionArgs);
			if(DBG)Log.d("DropBox.java","removeTaskByGroupId lines = " + lines);
		}
	}

    /**
     * Rebuilds the saved groups at startup. Columns are read by position: _id, uuid, token, total
     * size, app name, app type, net type and account name. Groups without a uuid or token, or with
     * no entries left after loading, are collected and deleted once the cursor is closed.
     */
    private ArrayList<DropboxTaskInfoGroup> readTaskGroupFromDB(Context context) {
        if (DBG) Log.d("DropBox.java", "readTaskGroupFromDB  mDBProvider:" + mDBProvider);
        ArrayList<DropboxTaskInfoGroup> list = new ArrayList<DropboxTaskInfoGroup>();
        if (mDBProvider != null) {
            Cursor cursor = mDBProvider.query("dropbox_task_group_table",
                    ConstantValue.COLS_DROPBOX_TASK_GROUP,
                    null, null, null, null, null);
            ArrayList<Integer> invalidGroups = new ArrayList<Integer>();//store the invalid group id;
            ArrayList<String> invalidUuid= new ArrayList<String>();//store the invalid group uuid;
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int index = 0;
                    int id = cursor.getInt(index++);
                    String uuid = cursor.getString(index++);
                    String token = cursor.getString(index++);
                    long totalFileSize = cursor.getLong(index++);
                    String appName = cursor.getString(index++);
                    int appType = cursor.getInt(index++);
                    int netType = cursor.getInt(index++);
                    String displayName = cursor.getString(index++);
                    if (DBG) Log.d("DropBox.java", "readTaskGroupFromDB id:" + id + " uuid:" + uuid + " totalFileSize:" + totalFileSize);
                    // Such a group cannot be keyed or authenticated, so it is discarded.
                    if (TextUtils.isEmpty(uuid) || TextUtils.isEmpty(token)) {
                        Log.e("DropBox.java", "readTaskGroupFromDB(), invalid group");
                        invalidGroups.add(id);
                        invalidUuid.add(uuid);
                        continue;
                    }
                    DropboxTaskInfoGroup newGroup = new DropboxTaskInfoGroup(context, uuid, token);
                    newGroup.setTotalFileSize(totalFileSize);
                    newGroup.setAppName(appName);
                    newGroup.setAppType(appType);
                    newGroup.setNetType(netType);
                    newGroup.setAccountName(displayName);

                    readTaskFromDB(newGroup);
                    if (DBG) Log.d("DropBox.java", "readTaskGroupFromDB newGroup.getCount():" + newGroup.getCount());
                    if (newGroup.getCount() > 0) {
                        list.add(newGroup);
                    } else {
                        invalidGroups.add(id);
                        invalidUuid.add(uuid);
                        Log.e("DropBox.java", "readTaskGroupFromDB(), newGroup.getCount() <= 0");
                    }
                }
            }
            if (cursor != null) cursor.close();
            if (DBG) Log.d("DropBox.java", "readTaskGroupFromDB(), invalidGroups.size() = " + invalidGroups.size());
            if (invalidGroups.size() > 0) {
                for (int i=0; i<invalidGroups.size(); i++) {
                    int id = invalidGroups.get(i);
                    String uuid = invalidUuid.get(i);
                    if (DBG) Log.d("DropBox.java", "invalidGroup removeGroupFomeDbByID:"+i+" id="+id+" uuid="+uuid);
                    removeGroupFomeDbByID(id);
                    if (uuid != null && uuid.length() > 0) {  //removeTaskByGroupUUId
                        if (DBG) Log.d("DropBox.java", "1111 removeTaskByGroupUUId");
                        removeTaskByGroupUUId(uuid);
                    }
                }
            }
        }
        return list;
    }

    /**
     * Loads a group's entry rows, reading the columns by position. Any entry with status 2 empties
     * the group, and the caller then deletes it. Entries with status 5 count as done: with 4 rows
     * whose first two are finished files of 1000 and 2000 bytes, the progress index becomes 2 and
     * the progress size 3000.
     */
    private void readTaskFromDB(DropboxTaskInfoGroup group) {
        if (DBG) Log.d("DropBox.java", "readTaskFromDB group.getUuid():" + group.getUuid() + " mDBProvider:" + mDBProvider);
        if (mDBProvider != null && group != null && group.getUuid() != null && group.getUuid().length() > 0) {
            if (DBG) Log.d("DropBox.java", "readTaskFromDB group.getUuid() "+1);
                String[] selArgs = {group.getUuid()};
                Cursor cursor = mDBProvider.query("dropbox_resume_table", ConstantValue.COLS_DROPBOX,
                        "(task_group_uuid = ?)", selArgs, null, null, null);
                if (cursor != null) {
                    long progressSize = 0;
                    int index = 0;
                    while (cursor.moveToNext()) {
                        // Column 12 is not read. lastModifidTime is not stored, so a download
                        // entry fetches it again before transfer.
                        int taskType = cursor.getInt(3);
                        DropBoxTaskInfo taskInfo = new DropBoxTaskInfo(taskType, group);
                        taskInfo.taskId = cursor.getString(1);
                        taskInfo.status = cursor.getInt(2);
                        taskInfo.isDirectory = cursor.getInt(4) != 0;
                        taskInfo.srcPath = cursor.getString(5);
                        taskInfo.tmpPath = cursor.getString(6);
                        taskInfo.parentPath = cursor.getString(7);
                        taskInfo.dstPath = cursor.getString(8);
                        taskInfo.size = cursor.getLong(9);
                        taskInfo.fileName = cursor.getString(10);
                        taskInfo.fileId = cursor.getString(11);
                        taskInfo.msgId = cursor.getString(13);
                        taskInfo.progress = cursor.getLong(14);
                        taskInfo.uploadId = cursor.getString(15);
                        taskInfo.offset = cursor.getLong(16);
                        if (DBG) {
                            Log.d("DropBox.java", "----- [readTaskFromDB]  start ------");
                            Log.d("DropBox.java", "  fileName = " + taskInfo.getFileName());
                            Log.d("DropBox.java", "  status = " + taskInfo.getStatus());
                            Log.d("DropBox.java", "  offset = " + taskInfo.getOffset());
                            Log.d("DropBox.java", "----- [readTaskFromDB]  end ------");
                        }

                        // a canceled task drops the whole group
                        if (taskInfo.status == 2) {
                            if (DBG) Log.d("DropBox.java", "group is canceled");
                            group.removeAll();
                            cursor.close();
                            return;
                        }

                        if(taskInfo.status == 5) {
                            index ++;
                            if (!taskInfo.isDirectory()) {
                                progressSize += taskInfo.getSize();
                            }
                        }

                        group.addTask(taskInfo);
                    }
                    if (DBG) Log.d("DropBox.java", "readTaskFromDB(), group.getCount()" + group.getCount());
                    if (group.getCount() > 0) {
                        group.setProgressIndex(index);
                        group.setProgressSize(progressSize);
                    }
                    if (DBG) Log.d("DropBox.java", "readTaskFromDB(), progressIndex="+group.getProgressIndex()+" ProgressSize=" + group.getProgressSize());
                }
                if (cursor != null) cursor.close();
        }
    }

    /**
     * 3 identifies this storage to the TaskInfo and TaskInfoGroup constructors.
     */
    public int getCloudType() {
        return 3;
    }


    /**
     * Runtime wrapper around one entry. It holds the context and the handles of whatever
     * AsyncTasks the entry's current stage has started, and provides the state checks and controls
     * the scheduler uses; the state itself lives in the shared DropBoxTaskInfo.
     */
    class DropBoxIOTask {
        DropBoxTaskInfo taskInfo;
        /**
         * Each handle is set when its stage starts and cleared in that stage's onPostExecute, so
         * cancel and pause only stop operations that are still in flight.
         */
        AsyncTask<Void, Long, Boolean> uploadOperation;
        AsyncTask<Void, Long, Boolean> downloadOperation;
        AsyncTask<Void, Long, Boolean> getModifiedTimeOperation;
        AsyncTask<Void, Long, Boolean> copyOperation;
        AsyncTask<Void, Long, Boolean> executeDownloadOperation;

        Context context;

        DropBoxIOTask(Context context, DropBoxTaskInfo taskInfo) {
            this.context = context;
            this.taskInfo = taskInfo;
        }

        public DropboxTaskInfoGroup getGroup() {
            return (DropboxTaskInfoGroup) taskInfo.getGroup();
        }

        public String getGroupToken() {
            return this.getGroup().getToken();
        }

        /**
         * Changes the entry's status, saves it on mAddTaskExecutor, and notifies listeners when
         * setUi is true. A cancelled entry, status 2, keeps that status and ignores every change.
         * Setting the same status again notifies only for status 3, which is how a paused state is
         * re-announced.
         */
        void setStatus(final int status, boolean setUi) {
            if (DBG) {
                Log.d("DropBox.java", "----- [DropBoxIOTask] setStatus start ------");
                Log.d("DropBox.java", "  fileName    = " + taskInfo.getFileName());
                Log.d("DropBox.java", "  last status = " + taskInfo.getStatus());
                Log.d("DropBox.java", "  new  status = " + status);
                Log.d("DropBox.java", "  sendCallback = " + setUi);
                Log.d("DropBox.java", "----- [DropBoxIOTask] setStatus end ------");
            }
            if (isCancel()) return;
            if (taskInfo.getStatus() != status) {
                taskInfo.setStatus(status);
                mAddTaskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        updateTaskStatus(DropBoxIOTask.this, status);
                    }
                });

                if (setUi) {
                    sendOnTaskStateChanged(taskInfo, status);
                }
            } else if (taskInfo.getStatus() == 3 && setUi) {
                sendOnTaskStateChanged(taskInfo, status);
            }
        }

        boolean isCancel() {
            return taskInfo.getStatus() == 2;
        }

        boolean isPause() {
            return taskInfo.getStatus() == 3;
        }

        boolean isRunning() {
            return taskInfo.isRunning();
        }

        boolean isDownLoadTask() {
            return taskInfo.isDownLoadType();
        }

        boolean isUpLoadTask() {
            return taskInfo.isUpLoadingType();
        }

        void cancel() {
            if (DBG) {
                Log.d("DropBox.java", "----- [DropBoxIOTask] cancel start ------");
                Log.d("DropBox.java", "  fileName = " + taskInfo.getFileName());
                Log.d("DropBox.java", "  status = " + taskInfo.getStatus());
                Log.d("DropBox.java", "  isRunning() = " + isRunning());
                Log.d("DropBox.java", "  isDownLoadTask() = " + isDownLoadTask() + " downloadOperation = " + downloadOperation);
                Log.d("DropBox.java", "  isUpLoadTask()   = " + isUpLoadTask()   + " uploadOperation   = " + uploadOperation);
                Log.d("DropBox.java", "----- [DropBoxIOTask] cancel end ------");
            }
            // Only a running entry has operations to stop; cancel(true) also interrupts the
            // background thread, which ends a retry sleep.
            if (isRunning()) {
                if (isDownLoadTask()) {
                    if (getModifiedTimeOperation != null) {
                        getModifiedTimeOperation.cancel(true);
                        getModifiedTimeOperation = null;
                    }
                    if (downloadOperation != null) {
                        downloadOperation.cancel(true);
                        downloadOperation = null;
                    }
                    if (copyOperation != null) {
                        copyOperation.cancel(true);
                        copyOperation = null;
                    }
                    if (executeDownloadOperation != null) {
                        executeDownloadOperation.cancel(true);
                        executeDownloadOperation = null;
                    }
                } else if (isUpLoadTask()) {
                    if (uploadOperation != null) {
                        uploadOperation.cancel(true);
                        uploadOperation = null;
                    }
                }
            }
            // Status 2 is set whether or not anything was running.
            setStatus(2, true);
        }

        void pause() {
            if (DBG) {
                Log.d("DropBox.java", "----- [DropBoxIOTask] pause start ------");
                Log.d("DropBox.java", "  fileName = " + taskInfo.getFileName());
                Log.d("DropBox.java", "  status = " + taskInfo.getStatus());
                Log.d("DropBox.java", "  isRunning() = " + isRunning());
                Log.d("DropBox.java", "  isDownLoadTask() = " + isDownLoadTask() + " downloadOperation = " + downloadOperation);
                Log.d("DropBox.java", "  isUpLoadTask()   = " + isUpLoadTask()   + " uploadOperation   = " + uploadOperation);
                Log.d("DropBox.java", "----- [DropBoxIOTask] pause end ------");
            }
            // Pausing also applies at status 0; any other entry that is not running is left
            // unchanged.
            if (isRunning() || taskInfo.getStatus() == 0) {
                if (isDownLoadTask()) {
                    if (getModifiedTimeOperation != null) {
                        getModifiedTimeOperation.cancel(true);
                        getModifiedTimeOperation = null;
                    }
                    if (downloadOperation != null) {
                        downloadOperation.cancel(true);
                        downloadOperation = null;
                    }
                    if (copyOperation != null) {
                        copyOperation.cancel(true);
                        copyOperation = null;
                    }
                    if (executeDownloadOperation != null) {
                        executeDownloadOperation.cancel(true);
                        executeDownloadOperation = null;
                    }
                } else if (isUpLoadTask()) {
                    if (uploadOperation != null) {
                        uploadOperation.cancel(true);
                        uploadOperation = null;
                    }
                }
                setStatus(3, true);
            }
        }

        void resume() {
            if (DBG) {
                Log.d("DropBox.java", "----- [DropBoxIOTask] resume start ------");
                Log.d("DropBox.java", "  fileName = " + taskInfo.getFileName());
                Log.d("DropBox.java", "  status = " + taskInfo.getStatus());
                Log.d("DropBox.java", "  isRunning() = " + isRunning());
                Log.d("DropBox.java", "  isDownLoadTask() = " + isDownLoadTask() + " downloadOperation = " + downloadOperation);
                Log.d("DropBox.java", "  isUpLoadTask()   = " + isUpLoadTask()   + " uploadOperation   = " + uploadOperation);
                Log.d("DropBox.java", "----- [DropBoxIOTask] resume end ------");
            }
            // Only records status 4; the caller starts the transfer.
            if (isCancel()) return;

            setStatus(4, true);
        }

    }

    /**
     * Per-file transfer record. Beyond TaskInfo, it keeps the local parent path that links entries
     * to the folder they sit in, the cached flag set when a download is served from the cache, and
     * the chunked-upload id, which together with offset lets an upload continue.
     */
    final class DropBoxTaskInfo extends TaskInfo implements Cloneable {

        private String parentPath = null;
        private boolean cached = false;
        private String uploadId = null;

        public DropBoxTaskInfo(int taskType, TaskInfoGroup group) {
            super(taskType, DropBox.this.getCloudType(), group);
        }

        public String getParentPath() {
            return parentPath;
        }

        public void setParentPath(String parentPath) {
            this.parentPath = parentPath;
        }

        /**
         * Field-by-field copy that shares the same group, message object, reply target and file
         * list references; pause uses it to swap in a fresh entry.
         */
        @Override
        protected Object clone () {
            DropBoxTaskInfo info = new DropBoxTaskInfo(getTaskType(), getGroup());
            info.taskId = this.taskId;
            info.fileName = this.fileName;
            info.srcPath = this.srcPath;
            info.tmpPath = this.tmpPath;
            info.dstPath = this.dstPath;
            info.progress = this.progress;
            info.size = this.size;
            info.isDirectory = this.isDirectory;
            info.lastModifidTime = this.lastModifidTime;
            info.status = this.status;
            info.errorMsg = this.errorMsg;
            info.parentPath = this.parentPath;
            info.fileId = this.fileId;
            info.cached = this.cached;
            info.msgObj = this.msgObj;
            info.replyto = this.replyto;
            info.copyDir = this.copyDir;
            info.copyfile = this.copyfile;
            info.msgId = this.msgId;
            info.uploadId = this.uploadId;
            info.offset = this.offset;
            return info;
        }
    }
}
