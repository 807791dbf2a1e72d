package com.teltario.service.cloudstorage.dumgr;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.util.Xml;

import com.teltario.service.AccountAuthenticator.helper.TokenUtils;
import com.teltario.service.cloudstorage.FileUtility;
import com.teltario.service.cloudstorage.asuswebstorage.net.obmevia.aws.entity.FsInfo;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.homecloud.HomeCloudManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.obmevia.aws.api.entity.B_FileInfo;
import net.obmevia.aws.api.entity.B_FolderInfo;

import org.xmlpull.v1.XmlSerializer;

public class HomeCloud extends CloudBase
{
    /**
     * Every if (DBG) block in this class logs only when the MgrLog switch is on; the plain Log
     * calls always run.
     */
    private final static boolean DBG = MgrLog.DBG;
    private static final String TAG = "HomeCloud.java";
    /**
     * Stays null until initDb runs; every database helper below checks it and silently does
     * nothing while it is null, so calls made before initDb write nothing.
     */
    private DBProvider mDBProvider;
    /**
     * The single task this class is driving. It is replaced when a group advances, replaced by a
     * copy on pause, and set to null only when both group lists are empty. Retry paths restart
     * this object rather than the callback's own task.
     */
    private HomeCloudIOTask mCurTask;
    /**
     * Message ids handed to cancelTaskByMsgId. download and addDownloadTask check it before the
     * request is accepted, after the group is built and again in onPostExecute, and remove an id
     * once the matching pending request has been dropped. It is a synchronized list because
     * doInBackground reads it on a worker thread.
     */
    private volatile List<String> canceList = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Groups whose net type is not 1, in arrival order. Index 0 is the group that runs next; a
     * group leaves the list only through removeGroup or removeGroupAndStartNewOne.
     */
    private ArrayList<HomeCloudTaskInfoGroup> mTaskInfoGroupsList =
            new ArrayList<HomeCloudTaskInfoGroup>();
    /**
     * Groups whose net type is 1. Their tasks start only while DownloadAndUploadManager reports a
     * Wi-Fi connection; otherwise executeTask leaves them idle.
     */
    private ArrayList<HomeCloudTaskInfoGroup> mOnlyWifiGroupsList =
            new ArrayList<HomeCloudTaskInfoGroup>();

    /**
     * Single thread, so building groups, reading the database and every database write run one
     * after another in submission order; a status update queued after writeTaskToDB therefore runs
     * after that insert.
     */
    private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();
    /**
     * Local file work for downloads (digest check, move from temp, copy from cache) runs here one
     * job at a time, apart from the database thread so a long copy does not hold up status writes.
     */
    private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();
    private HomeCloudManager mHomeCloudManager = null;

    /**
     * Binds to the HomeCloudManager singleton that initDb initialises and every upload, download
     * and modified-time request goes through.
     */
    public HomeCloud() {
        super(false, false);
        mHomeCloudManager = HomeCloudManager.getInstance();
    }

    /**
     * The first call creates the provider and restores saved groups in the background; any later
     * call only re-announces a paused mCurTask, because setStatus still reports status 3 when it
     * is unchanged, so a newly connected client sees the pause.
     */
    @Override
    void initDb(final Context context, final Handler cfsMessenger) {
        if (mDBProvider != null) {
            if (mCurTask != null && mCurTask.taskInfo.status == 3) {
                mCurTask.setStatus(3, true);
            }
            return;
        }
        // Assigned before the background read so readTaskGroupFromDB and the write helpers it
        // triggers find a provider.
        mDBProvider = new DBProvider(context);
        new AsyncTask<Void, Void, ArrayList<HomeCloudTaskInfoGroup>>()
        {
            @Override
            protected ArrayList<HomeCloudTaskInfoGroup> doInBackground(
                    Void... params)
            {
                ArrayList<HomeCloudTaskInfoGroup> taskGroupArray = readTaskGroupFromDB(context);
                // The manager is initialised only when saved groups exist. It uses the first
                // account of the service's account type and blockingGetAuthToken, which blocks,
                // which is why this runs in doInBackground.
                if(taskGroupArray.size() > 0&& !mHomeCloudManager.isInited()){
                    try{
                        TokenUtils mTokenUtils = TokenUtils.getInstance(context);
                        String [] asusAccount = mTokenUtils.getAccountNamesByType("com.teltario.account.asusservice");
                        if(asusAccount != null && asusAccount.length > 0){
                           String userId = asusAccount[0];
                           String token = mTokenUtils.blockingGetAuthToken(asusAccount[0],"com.teltario.asusservice.aae");
                           if(DBG) Log.d(TAG,"init mHomeCloudManager , userId=" + userId);
                           mHomeCloudManager.init(userId,token,cfsMessenger);
                        }
                    }catch(Exception e){
                        Log.e(TAG,"initDb Exception:" + e.toString());
                        // On any exception nothing is restored during this run; the saved rows
                        // stay in the database, and since mDBProvider is now set a later initDb
                        // will not read them again.
                        return null;
                    }
                }
                // With the manager still not initialised, no task could run, so groups of accounts
                // no longer signed in are dropped and null tells onPostExecute to restore nothing.
                if(!mHomeCloudManager.isInited()) {
                	cancelAllTaskByLoginAccount(context);
                    return null;
                }
                return taskGroupArray;

            }

            @Override
            protected void onPostExecute(ArrayList<HomeCloudTaskInfoGroup> result)
            {
                // Runs on the main thread, the same thread the group lists are changed from
                // elsewhere.
                if(result != null && result.size() > 0){
                    Log.d(TAG, "initDb before mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size() +", mOnlyWifiGroupsList.size():" + mOnlyWifiGroupsList.size());
                    boolean bShouldRun = false;
                    boolean bShouldRun_onlyWifi = false;
                    // Both flags are taken before the restored groups are merged in, so they
                    // record whether each list was empty beforehand; only then does the first
                    // group of that list start, with the general list tried first.
                    if (mTaskInfoGroupsList.size() == 0)
                        bShouldRun = true;
                    if (mOnlyWifiGroupsList.size() == 0)
                        bShouldRun_onlyWifi = true;
                    // addToGroupList splits the restored groups by net type, then
                    // cancelAllTaskByLoginAccount removes groups whose account is gone, which can
                    // empty a list again; that is why each branch below checks the size again.
                    addToGroupList(result);
                    cancelAllTaskByLoginAccount(context);
                    Log.d(TAG, "initDb after mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size() +" bShouldRun:" + bShouldRun);
                    Log.d(TAG, "initDb after mOnlyWifiGroupsList.size():" + mOnlyWifiGroupsList.size() +" bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);

                    if (bShouldRun && mTaskInfoGroupsList.size() > 0)
                    {
                        HomeCloudTaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList
                                .get(0);

                        mCurTask = new HomeCloudIOTask(context, (HomeCloudTaskInfo)curTaskInfoGroup.currentTask());
                        Log.d(TAG,
                                "fileName:" + mCurTask.taskInfo.fileName
                                + " mCurTask.taskInfo.status:" + mCurTask.taskInfo.status
                                        + " mCurTask.isPause():" + mCurTask.isPause());
                        // A restored task already in status 3 is not started; setStatus(3, true)
                        // only re-sends the paused state so the app shows it.
                        if(!mCurTask.isPause()){
                            executeTask(mCurTask, false);
                        }else{
                            Log.d(TAG, "initDb 1111111");
                            mCurTask.setStatus(3, true);
                        }
                    }else if(bShouldRun_onlyWifi && mOnlyWifiGroupsList.size() > 0){
                        HomeCloudTaskInfoGroup curTaskInfoGroup = mOnlyWifiGroupsList
                                .get(0);
                        mCurTask = new HomeCloudIOTask(context, (HomeCloudTaskInfo)curTaskInfoGroup.currentTask());
                        Log.d(TAG,
                                "fileName:" + mCurTask.taskInfo.fileName
                                + " mCurTask.taskInfo.status:" + mCurTask.taskInfo.status
                                        + " mCurTask.isPause():" + mCurTask.isPause());
                        if(!mCurTask.isPause()){
                            executeTask(mCurTask, false);
                        }else{
                            Log.d(TAG, "initDb 1111111");
                            mCurTask.setStatus(3, true);
                        }
                     }else if(mCurTask != null && mCurTask.taskInfo.isError()){
                         Log.d(TAG, "initDb 22222");
                        executeTask(mCurTask, false);
                     }else if(mCurTask != null && mCurTask.taskInfo.status == 3){
                         Log.d(TAG, "initDb 33333");
                         mCurTask.setStatus(3, true);
                     }
                }


            }
        }.executeOnExecutor(mAddTaskExecutor);
    }

    /**
     * add arrayList to group list
     *
     * @param taskGroupArray
     */
    private void addToGroupList(ArrayList<HomeCloudTaskInfoGroup> taskGroupArray){
        // Order inside each list follows the order of the restored array, so the first restored
        // group of each kind becomes index 0.
        int length = taskGroupArray.size();
        for(int i=0;i<length;i++){
            HomeCloudTaskInfoGroup  taskInfoGroup = taskGroupArray.get(i);
            if(taskInfoGroup.getNetType() == 1){
                mOnlyWifiGroupsList.add(taskInfoGroup);
            }else{
                mTaskInfoGroupsList.add(taskInfoGroup);
            }
        }
    }

    /**
     * Checks the request, then on mAddTaskExecutor builds one upload task, of type 1, for each
     * expanded local file or folder, writes the group and either starts it or queues it. Every
     * failed check replies through sendOnAddTaskError with error 5 and returns before any task
     * exists.
     */
    @Override
    void upload(final Context context, Message message)
    {
        Log.d(TAG, "upload start  time:" + new Date(System.currentTimeMillis()));

        Bundle bundle = message.getData();
        // The Bundle needs the class loader that knows MsgObj, or getParcelable cannot rebuild the
        // parcelled object.
        bundle.setClassLoader(MsgObj.class.getClassLoader());
        final MsgObj msgObj = bundle.getParcelable("bundle_key_msgobj");

        final Messenger replyto = message.replyTo;
        if (msgObj == null) {
            Log.e(TAG, "msgObj == null");
            sendOnAddTaskError(msgObj, replyto, 1,
                    5,
                    "Invalid MsgObj");
            return;
        }
        final String account = (String) msgObj.getStorageObj().getAccount();
        if (account == null) {
            Log.e(TAG, "account == null");
            sendOnAddTaskError(msgObj, replyto, 1,
                    5,
                    "Invalid account");
            return;
        }
        if (msgObj.getFileObjFiles() == null
                || msgObj.getFileObjFiles().length == 0) {
            Log.e(TAG, "msgObj.getFileObjFiles() == null");
            sendOnAddTaskError(msgObj, replyto, 1,
                    5,
                    "Invalid fileObj");
            return;
        }
        if (msgObj.getFileObjPath() == null) {
            Log.e(TAG, "msgObj.getFileObjPath() == null");
            sendOnAddTaskError(msgObj, replyto, 0,
                    5,
                    "Invalid fileObj");
            return;
        }
        if (msgObj.getStorageObj().getStorageName() == null
                || msgObj.getStorageObj().getStorageName().length() == 0) {
            Log.e(TAG, "msgObj.getAccountName() == null || msgObj.getAccountName().length() == 0");
            sendOnAddTaskError(msgObj, replyto, 1,
                    5,
                    "Invalid fileObj");
            return;
        }
        if (msgObj.getStorageObj().getDeviceId() == null
                || msgObj.getStorageObj().getDeviceId().length() == 0) {
            Log.e(TAG, "msgObj.getStorageObj().getDeviceId() == null || msgObj.getStorageObj().getDeviceId().length() == 0");
            sendOnAddTaskError(msgObj, replyto, 1,
                    5,
                    "Invalid fileObj");
            return;
        }
        new AsyncTask<Void, Void, HomeCloudTaskInfoGroup>()
        {
            private int errorCode;
            private String errorString;

            @Override
            protected HomeCloudTaskInfoGroup doInBackground(Void... params)
            {
                if (DBG) Log.d(TAG, "upload doInBackground start");
                // The group's token argument receives the storage account string; writeGroupToDB
                // stores it as group_token and readTaskGroupFromDB drops any saved group whose
                // token is empty.
                HomeCloudTaskInfoGroup newGroup = new HomeCloudTaskInfoGroup(context,TaskInfoGroup.createGroupId(),account);
                newGroup.setAppName(msgObj.getAppName());
                newGroup.setAppType(CloudFactory.getAppType(context, msgObj.getAppName()));
                newGroup.setNetType(msgObj.getNetType());
                newGroup.setAccountName(msgObj.getStorageObj().getStorageName());
                newGroup.setShowNotificationBar(msgObj.isShowNotificationBar());
                Log.d(TAG, "upload appName:" + msgObj.getAppName() + ", appType:" + newGroup.getAppType()
                		+ ", isShowNotification:" + msgObj.isShowNotificationBar()+ ",msgObj.getNetType():" + msgObj.getNetType());
                final MsgObj.FileObj[] fileObjFiles = msgObj.getFileObjFiles();
                final MsgObj.FileObj copyDir = msgObj.getFileObjPath();
                final String msgId = msgObj.getMsgId();
                final String deviceId = msgObj.getStorageObj().getDeviceId();
                // expandFiles turns the selection into a flat list of files and folders plus their
                // total size. get(0) needs at least one entry; the parent of that first entry
                // marks which entries are top-level.
                final FileUtility.ExpandFilesInfo expandFilesInfo = FileUtility.expandFiles(fileObjFiles,msgObj.getIsAlreadyExpanded());
                String firstParentPath = expandFilesInfo.expandfiles.get(0).getParent();
                for (File file : expandFilesInfo.expandfiles)
                {
                    if (DBG) Log.d(TAG,"java.io.File file : expandFilesInfo.expandfiles"
                            + " time:" + new Date(System.currentTimeMillis()));
                    // Type 1 is the type executeTask routes to executeUploadTask.
                    final HomeCloudTaskInfo taskInfo = new HomeCloudTaskInfo(1, newGroup);
                    if (file.isDirectory())
                    {
                        if (DBG) Log.d(TAG,"isDirectory file.getName():" + file.getName());
                        B_FolderInfo bfolderInfo = new B_FolderInfo();
                        bfolderInfo.setId(file.getAbsolutePath());
                        bfolderInfo.setDisplay(file.getName());
                        bfolderInfo.setCreatedtime(String.valueOf(file.lastModified()));
                    } else
                    {
                        if (DBG) Log.d(TAG,"not dir file.getName():" + file.getName());
                        B_FileInfo bfileInfo = new B_FileInfo();
                        bfileInfo.setId(file.getAbsolutePath());
                        bfileInfo.setDisplay(file.getName());
                        bfileInfo.setSize(file.length());
                        bfileInfo.setCreatedtime(String.valueOf(file.lastModified()));
                        // Only files get the XML attribute block from toXml; folders are uploaded
                        // without one.
                        taskInfo.setAttribute(toXml(file));
                    }

                    taskInfo.setFileName(file.getName());
                    taskInfo.setSrcPath(file.getAbsolutePath());
                    
                    taskInfo.setDirectory(file.isDirectory());
                    taskInfo.setParentPath(file.getParent());

                    taskInfo.setMsgObj(msgObj);
                    taskInfo.setCopyDir(copyDir);
                    taskInfo.setCopyfile(fileObjFiles);
                    taskInfo.setMsgId(msgId);
                    taskInfo.setDeviceId(deviceId);
                    taskInfo.setReplyto(replyto);
                    taskInfo.setLastModifidTime(String.valueOf(file.lastModified()));
                    // Only top-level entries get a destination now. Example: selecting /sdcard/A
                    // that holds b.txt gives /sdcard/A with parent /sdcard, equal to
                    // firstParentPath, so it gets copyDir's file id; /sdcard/A/b.txt has parent
                    // /sdcard/A, so its destination stays unset until updateDirectory fills in A's
                    // new id after A is uploaded.
                    if (taskInfo.getParentPath().equals(firstParentPath))
                    {
                    	taskInfo.setDstPath(copyDir.getFileId());
                    } 
                    if (!file.isDirectory())
                    {
                    	taskInfo.setSize(file.length());
                    } 
                    taskInfo.setTmpPath(context.getCacheDir().getAbsolutePath());
                	newGroup.addTask(taskInfo);
                }
                if (DBG) Log.d(TAG,"upload doInBackground end time:" + new Date(System.currentTimeMillis()));
                if (newGroup.getCount() > 0)
                {
                    // If the first task's source lies on an SD card that has been removed, null is
                    // returned before anything is written, and onPostExecute replies with an
                    // error.
                    if(isExternalSdcardRemoved(context,newGroup.getChildAt(0).srcPath)){
                    	 Log.e(TAG,"upload, external sdcard is Removed!");
                    	return null;
                    }else{
                        // The group's cursor is put on its first task before saving, so
                        // currentTask() is the first entry; task rows are written before the group
                        // row.
                        newGroup.moveToFrist();
                        newGroup.setTotalFileSize((long) expandFilesInfo.totalSize);
                        writeTaskToDB(newGroup);
                        writeGroupToDB(newGroup);
                        return newGroup;
                    }
                } else
                {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(HomeCloudTaskInfoGroup result)
            {
                Log.d(TAG,"upload onPostExecute result" + result
                        + ", time:" + new Date(System.currentTimeMillis()));
                // Any null result from doInBackground, whether no entries or a removed SD card, is
                // reported with this AsyncTask's error fields.
                if (result == null)
                {
                    sendOnAddTaskError(msgObj, replyto, 1, errorCode,
                            errorString);
                } else
                {
                	final HomeCloudTaskInfoGroup homeCloudTaskInfoGroup = result;
                    // Checked on the main thread after the rows were written: if the group's
                    // account name is no longer signed in, its rows are deleted on
                    // mAddTaskExecutor, error 999 is sent and the group never enters a list.
                    if(isLoginAccountRemoved(homeCloudTaskInfoGroup.getContext(),homeCloudTaskInfoGroup.getAccountName())){
                        mAddTaskExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                removeGroupFomeDbByUUID(homeCloudTaskInfoGroup.getUuid());
                                removeTaskByGroupUUId(homeCloudTaskInfoGroup.getUuid());
                            }
                        });
                        sendOnAddTaskError(msgObj, replyto, 1,
                                999,
                                "account is removed");
                        return;
                    }

                    // Decided before the new group is added: a group starts at once only when its
                    // own list was empty and no task is running. A Wi-Fi-only group found without
                    // Wi-Fi stays queued, and a toast is shown.
                    boolean bShouldRun = false;
                    boolean bShouldRun_onlyWifi = false;
                    if (mTaskInfoGroupsList.size() == 0 && (mCurTask == null || !mCurTask.isRunning()))
                    {
                        bShouldRun = true;
                    }
                    if (mOnlyWifiGroupsList.size() == 0 && (mCurTask == null || !mCurTask.isRunning())){
                        bShouldRun_onlyWifi = true;
                    }               
                    Log.d(TAG, "upload bShouldRun:" + bShouldRun + ", bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);
                    //add to list
                    if(result.getNetType() == 1){
                        mOnlyWifiGroupsList.add(result);
                    }else{
                        mTaskInfoGroupsList.add(result);
                    }
                    // size() > 0 can hold here only because result itself went into the general
                    // list, since bShouldRun needs that list to have been empty. The task is
                    // handed straight to executeUploadTask, which fits because general groups need
                    // no Wi-Fi check.
                    if (bShouldRun && mTaskInfoGroupsList.size() > 0)
                    {
                        mCurTask = new HomeCloudIOTask(context, (HomeCloudTaskInfo)result.currentTask());
                        Log.d(TAG,
                                "upload !mCurTask.isPause():" + !mCurTask.isPause()
                                + " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
                        if (!mCurTask.isPause())
                            executeUploadTask(mCurTask);
                        else{
                        	mCurTask.setStatus(3, true);
                        }
                    }else if(bShouldRun_onlyWifi && mOnlyWifiGroupsList.size() > 0){
                        mCurTask = new HomeCloudIOTask(context, (HomeCloudTaskInfo)result.currentTask());
                        Log.d(TAG,
                                "upload !mCurTask.isPause():" + !mCurTask.isPause()
                                + " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
                        if (!mCurTask.isPause()){
                            if(DownloadAndUploadManager.getInstance().isWifiConnected()){
                                executeUploadTask(mCurTask);
                            }else{
                                DownloadAndUploadManager.getInstance().showToast();
                            }
                        }else{
                            mCurTask.setStatus(3, true);
                        }
                    } else
                    {
                        // The group waits in its list; its first task is reported with state 7. An
                        // mCurTask in error is run again, and a paused one has its state re-sent.
                        Log.d(TAG, "upload add new task");
                        sendOnTaskStateChanged((HomeCloudTaskInfo)result.currentTask(),7);
                        if(mCurTask != null && mCurTask.taskInfo.isError()){
                            executeTask(mCurTask, true);
                        }else if(mCurTask != null && mCurTask.taskInfo.status == 3){
                            mCurTask.setStatus(3, true);
                        }
                    }

                }
            }
        }.executeOnExecutor(mAddTaskExecutor);
    }
    
    /**
     * Builds three sibling elements, creationtime, lastaccesstime and lastwritetime, each holding
     * file.lastModified() in milliseconds as decimal text, e.g.
     * <creationtime>T</creationtime><lastaccesstime>T</lastaccesstime><lastwritetime>T</lastwritetime>.
     * No startDocument is written, so there is no XML declaration; endDocument closes open tags
     * and flushes into the StringWriter. Any serializer error gives an empty string.
     */
    private String toXml(File file) {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startTag("", "creationtime");
            serializer.text(file.lastModified()+"");
            serializer.endTag("", "creationtime");
            serializer.startTag("", "lastaccesstime");
            serializer.text(file.lastModified()+"");
            serializer.endTag("", "lastaccesstime");
            serializer.startTag("", "lastwritetime");
            serializer.text(file.lastModified()+"");
            serializer.endTag("", "lastwritetime");
            serializer.endDocument();
            return writer.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * Starts HomeCloudManager.upload for one task after three checks, each of which on failure
     * sets status 6 or reports state 2 and moves on to the next group. The listener's callbacks
     * switch to the main thread through runInMainThread before they touch the task, mCurTask or
     * the group lists.
     */
    private void executeUploadTask(final HomeCloudIOTask task)
    {
        final File file = new File(task.taskInfo.getSrcPath());
        final String desPath = task.taskInfo.getDstPath();
        Log.d(TAG, "executeUploadTask desPath:" + desPath
                + ", getSrcPath:"
                + task.taskInfo.getSrcPath() + ",filename:"
                + task.taskInfo.getFileName() + ", time:" + new Date(System.currentTimeMillis()));
        // A missing source file or an unset destination fails with error 104. For an entry inside
        // a folder this is what happens if the folder's upload never supplied its file id through
        // updateDirectory.
        if (desPath == null || desPath.length() == 0 || !file.exists())
        {
        	Log.e(TAG, "----- [executeUploadTask] checkerror start ------");
        	Log.e(TAG, "  fileName = " + task.taskInfo.getFileName());
        	Log.e(TAG, "  status = " + task.taskInfo.getStatus());
        	Log.e(TAG, "  desPath= " + desPath);
        	Log.e(TAG, "  file.exists() = " + file.exists());
        	Log.e(TAG, "----- [executeUploadTask] checkerror end ------");
        	
            task.taskInfo.setErrorCode(104);
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        }
        
        // State 2 is only reported, not set through setStatus, so the stored status is unchanged
        // when the group is removed.
        if(isExternalSdcardRemoved(task.context,task.taskInfo.getSrcPath())){
       	 Log.e(TAG,"executeUploadTask, external sdcard is Removed!");
       	 sendOnTaskStateChanged(task.taskInfo,2);
         removeGroupAndStartNewOne(task.getGroup());
         return;
       }

        // The destination must be a numeric file id.
        try{
        	Long.parseLong(task.taskInfo.getDstPath());
        }catch(Exception e){
        	Log.e(TAG, "Long.parseLong(task.taskInfo.getDstPath()) exception");
        	task.taskInfo.setErrorCode(5);
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        }
        
        // Status 1 is written and reported before the request starts, so pause and cancel treat
        // the task as active from here on.
        task.setStatus(1, true);
       
        final String deviceId = task.taskInfo.getDeviceId();

        // recordProgress, translationId and fileCheckSum carry the values saved by onSaveTaskInfo
        // or by a paused failure; after a restart readTaskFromDB reads them back from the task
        // row.
        final long recordProgress = task.taskInfo.progress;
        final boolean isDirectory = task.taskInfo.isDirectory;
        final String fileName = task.taskInfo.fileName;
        final String attribute = task.taskInfo.attribute;
        final long fileSize = task.taskInfo.size;
        final String translationId = task.taskInfo.translationId;
        final String fileCheckSum = task.taskInfo.fileCheckSum;
        Log.d(TAG, "in upload task,transId=" + translationId);
        final long startTime = System.currentTimeMillis();
        task.uploadOperation = mHomeCloudManager.upload(deviceId,
                file,
                fileName,
                fileSize,
                attribute,
                recordProgress,
                desPath,
                isDirectory,
                translationId,
                fileCheckSum,
                new HomeCloudManager.HomeCloudUploadOperationListener()
                {
                    // These fields live as long as the listener and keep the last reported
                    // progress and time between callbacks; lastTime starts at startTime, so the
                    // first speed covers the time since the request began.
                    long curProcess = 0;
                    long lastProcess = 0;
                    long curTime = 0;
                    long usedTime = 0;
                    long speed = 0;
                    long lastTime = startTime;

                    @Override
                    public void onUploadCompleted(String fileId)
                    {
                        if(DBG) Log.d(TAG,"task.uploadOperation onUploadCompleted time:" +
                                new Date(System.currentTimeMillis()));
                        if (DBG)
                        {
                            Log.d(TAG, "----- [executeUploadTask] onUploadCompleted start ------");
                            Log.d(TAG, "  fileName = "
                                    + task.taskInfo.getFileName());
                            Log.d(TAG, "  status = "
                                    + task.taskInfo.getStatus());
                            Log.d(TAG, "----- [executeUploadTask] onUploadCompleted end ------");
                        }
                        // Full progress is reported at once on the callback thread, before the
                        // switch to the main thread.
                        sendOnTaskProcess(task.taskInfo, task.taskInfo.size,
                                task.taskInfo.size);
                    	task.taskInfo.setFileId(fileId);
                        runInMainThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                        		task.uploadOperation = null;
                        		task.taskInfo.setTryCounter(0);
                                // A task paused or cancelled in the meantime ignores the
                                // completion: status 5 is not set and the group does not advance.
                                if (task.isCancel() || task.isPause())
                                {
                                   return;
                                }else{
                                   task.setStatus(5, true);
                                   // For a folder, its new file id becomes the destination of its
                                   // direct children before startNewTask runs, because the next
                                   // task may well be one of those children.
                                   if (task.taskInfo.isDirectory()){
                                       updateDirectory(task, task.taskInfo.getFileId());
                                   }
                                   startNewTask(task);
                                }
                            }
                        });
                    }

                    @Override
                    public void onUploadFailed(final int errCode, String errString, final String translationId,
                    		final String fileCheckSum)
                    {
                    	Log.e(TAG,"task.uploadOperation onUploadFailed,translationId=" +
                    			translationId + " fileCheckSum:" + fileCheckSum + " time:" + new Date(System.currentTimeMillis()));
                        final int error = errCode;
                        final String errMsg = errString;

                        runInMainThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                task.uploadOperation = null;
                                // A cancelled task drops its resume data so nothing is carried on.
                                if (task.isCancel())
                                {
                                	task.taskInfo.setTryCounter(0);
                                	task.taskInfo.setTranslationId(null);
                    		        task.taskInfo.setFileCheckSum(null);
                                    return;
                                }else if(task.isPause()){
                                   task.taskInfo.setTryCounter(0);
                                   task.taskInfo.setTranslationId(translationId);
                    		           task.taskInfo.setFileCheckSum(fileCheckSum);
                    		           if (mCurTask != null){
                                       if(DBG) Log.d(TAG,"mCurTask set translationId");
                    		   	  	       mCurTask.taskInfo.setTranslationId(translationId);
                    		   	  	       mCurTask.taskInfo.setFileCheckSum(fileCheckSum);
                    		   	        }
                                   return;
                                }
                                if(DBG) Log.d(TAG, "onUploadFailed errCode:" + errCode);
                                // Retry rule: the network is connected, the code maps to 999 and
                                // fewer than three retries were made. Example: four failures in a
                                // row take tryCounter from 0 to 1, 2 and 3, and the fourth, seeing
                                // 3, falls through to status 6.
                                if (isNetworkConnected(task.context) && hcErrorCovert(error) == 999
                                		&& task.taskInfo.tryCounter < 3){
                                	 if(DBG) Log.d(TAG,"onUploadFailed tryCounter:" + task.taskInfo.tryCounter);
                     		         task.taskInfo.setTryCounter(task.taskInfo.tryCounter+1);
             		  	             if (mCurTask != null){
             		  	            	if(DBG) Log.d(TAG, "onUploadFailed try again!");
             		  	                mCurTask.resume();
                                     executeTask(mCurTask, true);
                                     return;
                                 }
                                } 
                                
                                task.taskInfo.setTryCounter(0);
                                task.taskInfo.setErrorCode(error);
                                task.taskInfo.setErrorMsg(errMsg);
                                task.taskInfo.setTranslationId(translationId);
                    		        task.taskInfo.setFileCheckSum(fileCheckSum);
                                task.setStatus(6, true);
                                // The group is removed only for a fatal code with no translation
                                // id; otherwise the errored task stays as mCurTask and is run
                                // again the next time upload or download queues a group.
                                if (translationId == null && isFatalError(hcErrorCovert(error)))
                                {
                                    removeGroupAndStartNewOne(task.getGroup());
                                }
                            }
                        });
                    }

                    @Override
                    public void onUploadProgress(long progress)
                    {
                        final long process = progress;
                        runInMainThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (task.isCancel() || task.isPause())
                                {
                                	return;
                                }
                                curProcess = process;
                                curTime = System.currentTimeMillis();
                                task.taskInfo.progress = curProcess;
                                // Reports only when progress has grown by more than 1 % of the
                                // size or by more than 512 KiB since the last report. Example: for
                                // a 200,000,000-byte file 1 % is 2,000,000, so the 524,288-byte
                                // limit fires first and reports come about every 512 KiB.
                                if ((curProcess - lastProcess) > (task.taskInfo.size
                                        * 0.01)
                                        || (curProcess - lastProcess) > 512 * 1024)
                                {
                                    usedTime = curTime - lastTime;
                                    if (usedTime != 0)
                                    {
                                        // Speed is bytes per millisecond; if no time has passed
                                        // the previous speed is kept rather than dividing by zero.
                                        speed = (curProcess - lastProcess)
                                                / usedTime;
                                    }
                                    task.taskInfo.speed = speed;
                                    sendOnTaskProcess(task.taskInfo,
                                            task.taskInfo.size, curProcess);
                                    lastProcess = curProcess;
                                    lastTime = curTime;
                                }
                            }
                        });
                    }

					@Override
					public void onSaveTaskInfo(String fileCheckSum,
							String translationId) {
						// Runs without switching threads; the fields are set right away and
						// written on mAddTaskExecutor so a restart can pass them back to upload.
						task.taskInfo.setTranslationId(translationId);
						task.taskInfo.setFileCheckSum(fileCheckSum);
						updateTaskInfo(task);
					}
                });

    }

    /**
     * hasNext and nextTask move the group's cursor to its next entry; a fresh HomeCloudIOTask for
     * that entry becomes mCurTask and runs with the toast allowed. After the last entry the group
     * is finished and removed, and the next group starts.
     */
    private void startNewTask(HomeCloudIOTask task){
        if (task.getGroup().hasNext())
        {
            TaskInfo nextTaskInfo = task.taskInfo.getGroup().nextTask();
            mCurTask = new HomeCloudIOTask(task.context, (HomeCloudTaskInfo)nextTaskInfo);
            executeTask(mCurTask, true);
        }else
        {
            removeGroupAndStartNewOne(task.getGroup());
        }
    }

    /**
     * Scans only the tasks after the group's current index and gives the folder's new id to those
     * whose parent path equals the folder's source path, that is its direct children; deeper
     * entries get theirs when their own folder is uploaded. This relies on each folder coming
     * before its contents in the group.
     */
    private void updateDirectory(HomeCloudIOTask task, final String fileId)
    {
        if (DBG) Log.d(TAG, "updateDirectory task.taskInfo.getSrcPath() ="
                + task.taskInfo.getSrcPath()
                + ", fileId ="
                + fileId);
        for (int i = task.taskInfo.getGroup().getProgressIndex() + 1;i < task.getGroup().getCount(); i++)
        {
            final HomeCloudTaskInfo item = (HomeCloudTaskInfo)task.getGroup().getChildAt(i);
            if (DBG) Log.d(TAG,
                    "updateDirectory item.getParentPath() ="
                    + item.getParentPath());
            if (item.getParentPath().equals(task.taskInfo.getSrcPath()))
            {
                // Set in memory at once so the child can run next; the database copy follows on
                // mAddTaskExecutor.
                item.setDstPath(fileId);
                mAddTaskExecutor.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        updateTaskDstPath(item,fileId);
                    }
                });
            }
        }
    }

    /**
     * Persists a child's destination so that, after a restart, the restored task still knows where
     * to upload. Zero updated rows only logs.
     */
    private void updateTaskDstPath(HomeCloudTaskInfo taskInfo,
            String dstPath)
    {
        if (mDBProvider != null)
        {
            final String[] whereArgs = { taskInfo.getTaskId() };

            ContentValues values = new ContentValues();
            values.put("task_file_dst_path", dstPath);
            if (mDBProvider.update("homecloud_task_table",
                    values, "(task_id = ?)", whereArgs) == 0)
            {
                Log.e(TAG, "updateTaskDstPath failed, filename = "
                        + taskInfo.fileName + " dstPath = " + dstPath);
            }
        }
    }

    /**
     * Routes by task type, 1 to upload and 0 to download; any other type does nothing. Groups with
     * net type 1 run only on Wi-Fi, otherwise the task stays as it is and a toast is shown when
     * bShowDialog is true.
     */
    private void executeTask(HomeCloudIOTask task, boolean bShowDialog)
    {
        if(DBG) {
            Log.d(TAG, "----- [executeTask] start ------");
            Log.d(TAG, "  status = " + task.taskInfo.getStatus());
            Log.d(TAG, "  TaskType = " + task.taskInfo.getTaskType());
            Log.d(TAG, "  translationId = " + task.taskInfo.getTranslationId());
            Log.d(TAG, "  fileCheckSum = " + task.taskInfo.getFileCheckSum());
            Log.d(TAG, "  netType = " + task.getGroup().getNetType());
            Log.d(TAG, "----- [executeTask] end ------");
        }
        try{
   	        Log.d(TAG, "executeTask fileName = " + task.taskInfo.getFileName());
   	        if(task.taskInfo.getTaskType() == 1){
   	       	    if(task.getGroup().getNetType() == 1){
   		       	 if(DownloadAndUploadManager.getInstance().isWifiConnected()){
   		       		executeUploadTask(task);
   		       	 }else {
   		       		if(bShowDialog){
   		       		    DownloadAndUploadManager.getInstance().showToast();
   		       		}
   		       	 }
   	       	    }else{
   	       		executeUploadTask(task);
   	       	    }
   	        }else if(task.taskInfo.getTaskType() == 0){
   	       	 if(task.getGroup().getNetType() == 1){
   	       	     if(DownloadAndUploadManager.getInstance().isWifiConnected()){
   	       		      executeDownLoadTask(task);
   	       	     }else{
   	       		     if(bShowDialog){
		       		     DownloadAndUploadManager.getInstance().showToast();
		       	     }
   	       	     }
   	       	 }else{
   	       	    executeDownLoadTask(task);
   	       	 }
   	        }
        }catch(Exception e){
        }
    } 
    
    /**
     * Probes writability with a folder named tmpwritecheck under fullPath. If it is absent, mkdirs
     * creates it, canWrite decides and the probe is deleted again; a failed mkdirs leaves it
     * absent, canWrite is false and the result is false. If it already exists, its own writability
     * decides. Any exception counts as not writable.
     */
    private boolean isFolderWritable(String fullPath){
    	try{
    		if(DBG) Log.d(TAG, "download fullPath:" + fullPath);
    		String path = fullPath + File.separator + "tmpwritecheck";
    		if(DBG) Log.d(TAG, "download path:" + path);
    		File folder = new File(path);
    		if(folder.exists() == false){ // if folder is not exists.
    			//make a new folder
    			folder.mkdirs();
    			if(!folder.canWrite()){
    				if(DBG) Log.d(TAG, "download file.canWrite():" + folder.canWrite());
    				return false;
    			}
    			if(DBG) Log.d(TAG, "download file.canWrite()");
    			//remove the folder
    			folder.delete();
    			return true;
    		}else{
    			//check the folder is writable or not.
    			if(!folder.canWrite()){
    				if(DBG) Log.d(TAG, "download !file.canWrite()");
    				return false;
    			}
    			return true;
    		}
    	}catch(Exception e){
    		Log.e(TAG,"download exception");
    		return false;
    	}
    }

    /**
     * Checks the request, rejects a message id already in canceList with error 999, probes the
     * target folder and then asks the manager for the list of entries to fetch. The group is
     * created here but filled in addDownloadTask after that list arrives.
     */
    @Override
    void download(final Context context, Message message)
    {
        Log.d(TAG, "download start... time:" + new Date(System.currentTimeMillis()));
        Bundle bundle = message.getData();
        bundle.setClassLoader(MsgObj.class.getClassLoader());
        final MsgObj msgObj = bundle.getParcelable("bundle_key_msgobj");

        final Messenger replyto = message.replyTo;
        if (msgObj == null) {
            Log.e(TAG, "msgObj == null");
            sendOnAddTaskError(msgObj, replyto, 0,
                    5, "Invalid MsgObj");
            return;
        }
        final String account = (String) msgObj.getStorageObj().getAccount();
        if (msgObj.getFileObjFiles() == null
                || msgObj.getFileObjFiles().length == 0) {
            Log.e(TAG, "msgObj.getFileObjFiles() == null");
            sendOnAddTaskError(msgObj, replyto, 0,
                    5, "Invalid fileObj");
            return;
        }

        if (msgObj.getStorageObj().getStorageName() == null
                || msgObj.getStorageObj().getStorageName().length() == 0) {
            Log.e(TAG, "msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0");
            sendOnAddTaskError(msgObj, replyto, 0,
                    5, "Invalid fileObj");
            return;
        }

        if (msgObj.getFileObjPath() == null) {
            Log.e(TAG, "msgObj.getFileObjPath() == null");
            sendOnAddTaskError(msgObj, replyto, 0,
                    5, "Invalid fileObj");
            return;
        }

        if (msgObj.getStorageObj().getDeviceId() == null
                || msgObj.getStorageObj().getDeviceId().length() == 0) {
            Log.e(TAG, "msgObj.getStorageObj().getDeviceId() == null || msgObj.getStorageObj().getDeviceId().length() == 0");
            sendOnAddTaskError(msgObj, replyto, 0,
                    5, "Invalid fileObj");
            return;
        }

        // A cancel that arrived before the request was handled rejects it outright; no group and
        // no database row is made.
        if(msgObj.getMsgId() != null && msgObj.getMsgId().length() > 0 && canceList.contains(msgObj.getMsgId())){
            Log.e(TAG, "cancel task!!");
            sendOnAddTaskError(msgObj, replyto, 0, 
                    999, "account is removed");
            return;
        }
        if(!isFolderWritable(msgObj.getFileObjPath().getFullPath())){
        	Log.e(TAG, "download !isFolderWritable(copyDir.getFullPath())");
        	sendOnAddTaskError(msgObj, replyto, 0,
                    5, "folder not writable");
            return;
        }
        
        final HomeCloudTaskInfoGroup newGroup = new HomeCloudTaskInfoGroup(context,TaskInfoGroup.createGroupId(),account);
        newGroup.setAppName(msgObj.getAppName());
        newGroup.setAppType(CloudFactory.getAppType(context, msgObj.getAppName()));
        newGroup.setNetType(msgObj.getNetType());
        
        newGroup.setAccountName(msgObj.getStorageObj().getStorageName());
        newGroup.setShowNotificationBar(msgObj.isShowNotificationBar());
        if(DBG) Log.d(TAG, "download msgObj.getThumbnailType():" + 
        		msgObj.getThumbnailType() + ", msgObj.getNetType():" + msgObj.getNetType());
        newGroup.setThumbnailType(msgObj.getThumbnailType());
        // onFailed replies without switching threads; onCompleted switches to the main thread
        // before starting addDownloadTask on mAddTaskExecutor.
        mHomeCloudManager.getDownloadInfo(msgObj.getStorageObj().getDeviceId(),
                msgObj,
                new HomeCloudManager.HomeCloudGetDownloadInfoOpertationListener()
                {
                    @Override
                    public void onFailed(int errorCode, String errorString)
                    {
                        sendOnAddTaskError(msgObj, replyto, 0,
                                errorCode, errorString);
                    }

                    @Override
                    public void onCompleted(final ArrayList<FsInfo> fsInfoArray)
                    {
                        runInMainThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                addDownloadTask(context,msgObj,replyto,newGroup,fsInfoArray);
                            }
                        });
                    }
                });
    }

    /**
     * Turns each FsInfo entry into a download task, of type 0, writes the group and starts or
     * queues it with the same rules as upload. The cancel list is checked after the build and
     * again in onPostExecute, because a cancel can arrive at any point while the entries are
     * processed.
     */
    private void addDownloadTask(final Context context, final MsgObj msgObj, final Messenger replyto, final HomeCloudTaskInfoGroup newGroup,
           final ArrayList<FsInfo> fsInfoArray){
        new AsyncTask<Void, Void, HomeCloudTaskInfoGroup>()
        {
            private int errorCode;
            private String errorString;
            // Captured once and read from both doInBackground and onPostExecute, hence volatile.
            private volatile String msgId = msgObj.getMsgId();
            @Override
            protected HomeCloudTaskInfoGroup doInBackground(Void... params)
            {
                final String deviceId = msgObj.getStorageObj().getDeviceId();
                final MsgObj.FileObj copyDir = msgObj.getFileObjPath();
                final MsgObj.FileObj[] copyfile = msgObj.getFileObjFiles();

                long groupSize = 0;

                try {
                    if(DBG) Log.d(TAG, "download expandFiles end time:" + new Date(System.currentTimeMillis()));
                    if(fsInfoArray != null && fsInfoArray.size() > 0){
                    	for(FsInfo fsInfo : fsInfoArray){
                    		// The destination is the target folder's full path with the entry's
                    		// parent appended as text. isInsideFolder compares canonical paths, so
                    		// an entry such as parent "/../x" under "/sdcard/Download" resolves to
                    		// "/sdcard/x" and is skipped.
                    		String entryDstPath = copyDir.getFullPath() + fsInfo.parent;
                    		if(!isInsideFolder(copyDir.getFullPath(), entryDstPath)){
                    			Log.e(TAG, "download, skip entry outside target folder: " + fsInfo.parent);
                    			continue;
                    		}
                    		// An entryType of 1 marks a folder, which is created locally instead
                    		// of downloaded.
                    		boolean isDirectory = (fsInfo.entryType == 1);
                    		if(DBG) Log.d(TAG, "expandFiles path: " + fsInfo.parent);
                    		if(DBG) Log.d(TAG, "expandFiles isDirectory: " + isDirectory);
                            final HomeCloudTaskInfo taskInfo = new HomeCloudTaskInfo(0,newGroup);
                            taskInfo.setLastModifidTime(fsInfo.attribute.getLastwritetime());
                            taskInfo.setFileName(fsInfo.display);
                            taskInfo.setFileId(fsInfo.entryId);
                            taskInfo.setDirectory(isDirectory);
                            // Folders set neither attribute nor size, so only file sizes are meant
                            // to add up in groupSize.
                            if(!isDirectory){
                            	taskInfo.setAttribute(fsInfo.attribute.toXml());
                            	taskInfo.setSize(fsInfo.size);
                            }
                            taskInfo.setDstPath(entryDstPath);
                            // The temp file sits next to the destination with the current time
                            // appended. Example: "/sdcard/Download/a.jpg" at 14:05:09 gives
                            // "/sdcard/Download/a.jpg_140509.tmp".
                            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");  
                            taskInfo.setTmpPath(taskInfo.dstPath + "_" + formatter.format(new Date()).replaceAll(":","")+".tmp");
                            taskInfo.setReplyto(replyto);
                            taskInfo.setCopyDir(copyDir);
                            taskInfo.setCopyfile(copyfile);
                            taskInfo.setMsgId(msgObj.getMsgId());
                            taskInfo.setMsgObj(msgObj);
                            taskInfo.setDeviceId(deviceId);
                            newGroup.addTask(taskInfo);
                            groupSize += taskInfo.getSize();
                    	}
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                    errorCode = 999;
                    errorString = e.getMessage();
                }

                Log.d(TAG, "download(), newGroup.getCount() = "
                        + newGroup.getCount() + " time:" + new Date(System.currentTimeMillis()));
                // A cancel that arrived during the build drops the group before anything is
                // written.
                if (msgId != null && msgId.length() > 0 && canceList.contains(msgId)) {
                    Log.e(TAG, "11 cancel task!!");
                    return null;
                }
                if (newGroup.getCount() > 0)
                {
                    // The first task's destination is checked for a removed SD card before saving.
                    if(isExternalSdcardRemoved(context,newGroup.getChildAt(0).dstPath)){
                    	 Log.e(TAG,"download, external sdcard is Removed!");
                    	return null;
                    }else{
                        newGroup.moveToFrist();
                        newGroup.setTotalFileSize(groupSize);
                        writeTaskToDB(newGroup);
                        writeGroupToDB(newGroup);
                        return newGroup;
                    }
                } else
                {
                    return null;
                }

            }

            @Override
            protected void onPostExecute(HomeCloudTaskInfoGroup result) {
            	if(DBG) Log.d(TAG, "download onPostExecute time:" + new Date(System.currentTimeMillis()));

            	// The pending cancel id, if any, is consumed here so it does not affect a later
            	// request with the same id.
            	if (result == null) {
            		Log.e(TAG,
            				"download, result is null");
            		if (msgId != null && msgId.length() > 0 && canceList.contains(msgId)) {
                        if (DBG) Log.d(TAG, "onPostExecute cancel msgId:" + msgId);
                        canceList.remove(msgId);
                    } 
            		sendOnAddTaskError(msgObj, replyto, 0,
            				errorCode, errorString);
            	} else {
                    final HomeCloudTaskInfoGroup homeCloudTaskInfoGroup = result;
                    if(isLoginAccountRemoved(homeCloudTaskInfoGroup.getContext(),
                            homeCloudTaskInfoGroup.getAccountName())){
                        mAddTaskExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                removeGroupFomeDbByUUID(homeCloudTaskInfoGroup.getUuid());
                                removeTaskByGroupUUId(homeCloudTaskInfoGroup.getUuid());
                            }
                        });
                        sendOnAddTaskError(msgObj, replyto, 0,
                                999, "account is removed");
                        return;
                    }

                    // A cancel that arrived after the background check finds the group already
                    // saved, so its rows are deleted on mAddTaskExecutor and the id is consumed.
                    if (msgId != null && msgId.length() > 0 && canceList.contains(msgId)) {
                        if (DBG) Log.d(TAG, "onPostExecute cancel task!!");
                        canceList.remove(msgId);
                        mAddTaskExecutor.execute(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeGroupFomeDbByUUID(homeCloudTaskInfoGroup.getUuid());
                                removeTaskByGroupUUId(homeCloudTaskInfoGroup.getUuid());
                            }
                        });
                        sendOnAddTaskError(msgObj, replyto, 0, errorCode, errorString);
                        return;
                    }
                    boolean bShouldRun = false;
                    boolean bShouldRun_onlyWifi = false;
                    if (mTaskInfoGroupsList.size() == 0 && (mCurTask == null || !mCurTask.isRunning())) 
                    {
                        bShouldRun = true;
                    }
                    if( mOnlyWifiGroupsList.size() == 0 && (mCurTask == null || !mCurTask.isRunning())){
                        bShouldRun_onlyWifi = true;
                    }
                    Log.d(TAG, "download bShouldRun:" + bShouldRun + ", bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);
                    //add to list
                    if(result.getNetType() == 1){
                        mOnlyWifiGroupsList.add(result);
                    }else{
                        mTaskInfoGroupsList.add(result);
                    }

                    // As in upload, each start branch can only be taken for result itself, because
                    // the flag needs its list to have been empty before result was added.
                    if (bShouldRun && mTaskInfoGroupsList.size() > 0) {
                        mCurTask = new HomeCloudIOTask(context,
                                (HomeCloudTaskInfo) result.currentTask());
                        Log.d(TAG, "download !mCurTask.isPause():"
                                + !mCurTask.isPause() + " mCurTask.taskInfo.fileName:"
                                + mCurTask.taskInfo.fileName);
                        if (!mCurTask.isPause())
                            executeDownLoadTask(mCurTask);
                        else{
                        	mCurTask.setStatus(3, true);
                        }

                    }else if(bShouldRun_onlyWifi && mOnlyWifiGroupsList.size() > 0){
                        mCurTask = new HomeCloudIOTask(context,
                                (HomeCloudTaskInfo) result.currentTask());
                        Log.d(TAG, "download !mCurTask.isPause():"
                                + !mCurTask.isPause() + " mCurTask.taskInfo.fileName:"
                                + mCurTask.taskInfo.fileName);
                        if (!mCurTask.isPause()){
                        	if(DownloadAndUploadManager.getInstance().isWifiConnected()){
                        		executeDownLoadTask(mCurTask);
                        	}else{
                        		DownloadAndUploadManager.getInstance().showToast();
                        	}
                            
                        }else{
                            mCurTask.setStatus(3, true);
                        }

                    } else {
                        Log.d(TAG, "download add new task");
                        sendOnTaskStateChanged((HomeCloudTaskInfo) result.currentTask(),7);
                        if(mCurTask != null && mCurTask.taskInfo.isError()){
                            executeTask(mCurTask, true);
                        }else if(mCurTask != null && mCurTask.taskInfo.status == 3){
                            mCurTask.setStatus(3, true);
                        }
                    }
            	}
            	
            }
        }.executeOnExecutor(mAddTaskExecutor);
    }
    
   /**
    * Adds a trailing separator to the base before the prefix test, so with base "/a/b" the target
    * "/a/bc" is outside while "/a/b/c" and "/a/b" itself are inside. An IOException while
    * resolving counts as outside, so the entry is skipped.
    */
   private boolean isInsideFolder(String basePath, String path){
       try{
           String base = new File(basePath).getCanonicalPath();
           String target = new File(path).getCanonicalPath();
           String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
           return target.equals(base) || target.startsWith(basePrefix);
       }catch(IOException e){
           Log.e(TAG, "isInsideFolder exception:" + e.toString());
           return false;
       }
   }

   /**
    * An empty or null name counts as removed, as does having no account of the service's type at
    * all; otherwise the name must match one signed-in account exactly.
    */
   private boolean isLoginAccountRemoved(Context context,String accountName){
       if(accountName == null || accountName.length() == 0){
          return true;
       }
       TokenUtils mTokenUtils = TokenUtils.getInstance(context);
       String [] asusAccount = mTokenUtils.getAccountNamesByType("com.teltario.account.asusservice");
       if(asusAccount == null || asusAccount.length == 0){
           Log.d(TAG, "isLoginAccountRemoved asusAccount.length == 0 remove homecloud data!");
           return true;
       }else if(DBG){
           Log.d(TAG, "isLoginAccountRemoved asusAccount");
       }
       
       for(int i=0;i<asusAccount.length;i++){
           if(accountName.equals(asusAccount[i])){
               return false;
           }
       }
       return true;
   }

    /**
     * Folders are created locally and finish at once. Files first ask the manager for the server's
     * modified time, then either use the cache or download into the temp file.
     */
    private void executeDownLoadTask(final HomeCloudIOTask task) {
        final String dstPath = task.taskInfo.getDstPath();
        Log.d(TAG, "executeDownLoadTask DstPath : " + dstPath
                + ", filename:" + task.taskInfo.getFileName()
                + ", time:" + new Date(System.currentTimeMillis()));
        // An empty destination fails with error 104 and the group is removed.
        if (dstPath == null || dstPath.length() == 0) {
            task.taskInfo.setErrorCode(104);
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        }
        // State 2 is only reported; the stored status stays as it was when the group is removed.
        if(isExternalSdcardRemoved(task.context,dstPath)){
          	 Log.e(TAG,"executeDownLoadTask, external sdcard is Removed!");
          	 sendOnTaskStateChanged(task.taskInfo,2);
              removeGroupAndStartNewOne(task.getGroup());
              return;
          }
        final File file = new File(dstPath);
        String path = file.getParent();
        File parent = new File(path);
        // The parent folder is created before anything else, so both a folder task and a later
        // move from the temp file have somewhere to go.
        if (!parent.exists()) {
            parent.mkdirs();
        }

        if (task.taskInfo.isDirectory) {
            if (DBG) Log.d(TAG,
                    "----- [executeDownLoadTask] task.taskInfo.isDictionary() start ------");
            if (DBG) Log.d(TAG, "  fileName = "
                    + task.taskInfo.getFileName());
            if (DBG) Log.d(TAG, "  status = "
                    + task.taskInfo.getStatus());
            if (DBG) Log.d(TAG, "  file.exists() = "
                    + file.exists());
            if (DBG) Log.d(TAG,
                    "----- [executeDownLoadTask] task.taskInfo.isDictionary() end ------");
            if (!file.exists()) {
                boolean isSuccess = file.mkdirs();
                if (DBG) Log.d(TAG, "executeDownLoadTask isSuccess:" + isSuccess);
            } else {
                if (DBG) Log.d(TAG, "executeDownLoadTask file.exists()");
            }
            // A folder needs no network work: status 5 is set and the next entry starts at once.
            task.setStatus(5, true);
            startNewTask(task);
        } else {
            if (DBG) Log.d(TAG,
                    "----- [executeDownLoadTask] !task.taskInfo.isDictionary() start ------");
            if (DBG) Log
                    .d(TAG,
                            "  fileName = " + task.taskInfo.getFileName());
            if (DBG) Log.d(TAG, "  status = "
                    + task.taskInfo.getStatus());
            if (DBG) Log.d(TAG,
                    "----- [executeDownLoadTask] !task.taskInfo.isDictionary() end ------");

            // Status 1 is written and reported before the modified-time request, so pause and
            // cancel reach getModifiedTimeOperation.
            task.setStatus(1, true);

            task.getModifiedTimeOperation = mHomeCloudManager.getModifiedTime(task.taskInfo.getDeviceId(), task.taskInfo.getFileId(), task.taskInfo.isDirectory(), task.taskInfo.getTryCounter(), new HomeCloudManager.HomeCloudGetFileModifiedTimeOpertationListener(){

				@Override
				public void onFailed(final int errorCode, final String errorString) {
					runInMainThread(new Runnable()
					{
						@Override
						public void run()
						{
							Log.e(TAG,"task.getModifiedTimeOperation onFailed errorCode="+errorCode);
							task.getModifiedTimeOperation = null;
							if (task.isCancel() || task.isPause()) {
                                task.taskInfo.setTryCounter(0);
    							return;
    						}
							if(DBG) Log.d(TAG,
                                    "getModifiedTimeOperation errorCode:" + errorCode);
							// Same retry rule as the transfers: connected, mapped to 999 and fewer
							// than three retries; each retry restarts mCurTask through
							// executeTask.
							if (isNetworkConnected(task.context) && hcErrorCovert(errorCode) == 999 
									 && task.taskInfo.tryCounter < 3) {
                                if(DBG) Log.d(TAG,
                                        "getModifiedTimeOperation tryCounter:" + task.taskInfo.tryCounter);
								 task.taskInfo.setTryCounter(task.taskInfo.tryCounter+1);
                                if (mCurTask != null) {
                                   if(DBG) Log.d(TAG, "getModifiedTimeOperation try again!");
                                   mCurTask.resume();
                                   executeTask(mCurTask, true);
                                   return;
                                }
                            } 
							task.taskInfo.setErrorCode(errorCode);
    						task.taskInfo.setErrorMsg(errorString);
    						task.setStatus(6, true);
    						// A fatal code removes the whole group; any other failure leaves the
    						// task in status 6 as mCurTask.
    						if (isFatalError(hcErrorCovert(errorCode)))
    					    {	
    						   removeGroupAndStartNewOne(task.getGroup());
    					    }
						}
					});
				}

				@Override
				public void onCompleted(final String modifiedTime) {
					Log.d(TAG,"task.getModifiedTimeOperation onCompleted modifiedTime=" + modifiedTime
	                        + " time:" + new Date(System.currentTimeMillis()));
					// Set before the thread switch so the cache lookup below uses the server's
					// current modified time.
					task.taskInfo.setLastModifidTime(modifiedTime);
					runInMainThread(new Runnable()
					{
						@Override
						public void run()
						{
							task.getModifiedTimeOperation = null;
							if (task.isCancel() || task.isPause())
							{
								return;
							}
							// The cache is keyed by file id, modified time and storage type, so a
							// file changed on the server gets a new time and misses the cache.
							CacheData cacheData =
    				                DownloadAndUploadCache.getCacheInstance().getCacheFilePath(task.taskInfo.getFileId(),
    				                        task.taskInfo.getLastModifidTime(), task.taskInfo.getStorageType());
    				        if (cacheData == null) 
    				        {
    				        	Log.d(TAG,"cacheData == null, begin to download");
    				            executeDownloadFile(task);
    				        } else
    				        {
                                if (DBG) Log.d(TAG,
                                        "----- [executeDownLoadTask]  getCacheFilePath start ------");
                                if (DBG) Log.d(TAG,
                                        "  fileName = " + task.taskInfo.getFileName());
                                if (DBG) Log.d(TAG,
                                        "  status = " + task.taskInfo.getStatus());
                                if (DBG) Log.d(TAG,
                                        "  cachePath = " + cacheData.cachePath);
                                if (DBG) Log.d(TAG,
                                        "  time = " + task.taskInfo.getLastModifidTime());
                                if (DBG) Log.d(TAG,
                                        "----- [executeDownLoadTask]  getCacheFilePath end ------");
                                // Cached copies over 20971520 bytes, that is 20 MiB, are checked
                                // against their stored digest before use; smaller ones are used if
                                // the cached file still exists.
                                if(task.taskInfo.size > 20971520L){
                                    executeDownLoad(task, cacheData);
                                }else if(cacheData.cachePath != null && cacheData.cachePath.length() > 0 && new File(cacheData.cachePath).exists()){
                                    task.taskInfo.cached = true;
                                    executeCopyTask(task, cacheData.cachePath);
                                }else{
                                    executeDownloadFile(task);
                                }
    				        }
						}
					});
				}
  	        	
  	        });
        }
    }
    
    /**
     * Reads the whole cached file in 256 KiB chunks through a SHA-512 digest and compares its hex
     * form with the value stored in the cache entry. A match copies the cached file to the
     * destination; anything else, including a missing file or any exception, downloads afresh.
     */
    private void executeDownLoad(final HomeCloudIOTask task,final CacheData cacheData) {
    	task.executeDownloadOperation = new AsyncTask<Void,Long,Boolean>(){
			@Override
			protected Boolean doInBackground(Void... params) {
				if(cacheData.cachePath != null && cacheData.cachePath.length() > 0 && new File(cacheData.cachePath).exists()){
				      Log.d(TAG, "executeDownLoad cacheData.cachePath:" + cacheData.cachePath + " time:" + new Date(System.currentTimeMillis()));
				      String md5 = null;
				      DigestInputStream in = null;
				      try {  
				          md5 = null;
				          MessageDigest md = MessageDigest.getInstance("SHA-512");   
				          in = new DigestInputStream(new FileInputStream(new File(cacheData.cachePath)), md);
				          byte[] buf = new byte[1024*256];  
				          while (in.read(buf) > 0 && !isCancelled());  
				          byte[] digestByte = in.getMessageDigest().digest();
				          md5 = byteArrayToHex(digestByte);
				          if (DBG) Log.d(TAG,"md5:" + md5);
				          // An empty stored value never matches, so such entries always fall back
				          // to downloading.
				          if (cacheData.md5 != null && cacheData.md5.length()>0 && cacheData.md5.equals(md5))  
				          {  
				        	  return true;
				          }  
				      } catch (NoSuchAlgorithmException e) {
				    	  Log.e(TAG, e.toString());
				      }catch (IOException e) {
				    	  Log.e(TAG, e.toString());
				      }catch (Exception e) {
				    	  Log.e(TAG, e.toString());
				      }
				      finally  
				      {  
				          try  
				          {  
				              // The empty catch also covers in being null when the stream was
				              // never opened.
				              in.close();  
				          }catch (Exception e) { 
				          }  
				      }
				}
				return false;
			}
			
			@Override
	        protected void onPostExecute(Boolean result) {
	            Log.d(TAG, "executeDownLoad result:" + result
	                    + " time:" + new Date(System.currentTimeMillis()));
	            task.executeDownloadOperation = null;
	            if (task.isCancel() || task.isPause())
	            {
	            	return;
	            }
	            if(result){
	            	executeCopyTask(task, cacheData.cachePath);
	            }else{
	            	executeDownloadFile(task);
	            }
	        }  
			
    	}.executeOnExecutor(mIOTaskExecutor);
    }

    /**
     * Downloads into the task's temp path, passing the saved progress so the transfer can continue
     * from it. On success the temp file is moved to the destination by executeMoveTask; listener
     * callbacks switch to the main thread before touching any state.
     */
    private void executeDownloadFile(final HomeCloudIOTask task) {
        if (DBG) Log.d(TAG, "executeDownloadFile start time:" + new Date(System.currentTimeMillis()));
        final File tmpFile = new File(task.taskInfo.getTmpPath());
        if (DBG) Log.d(TAG,
                    "----- [executeDownLoadTask] connectClient.downloadAsync() start ------");
        if (DBG) Log.d(TAG, "  status = " + task.taskInfo.getStatus());
        if (DBG) Log.d(TAG,
                    "  constTmpFile = " + tmpFile.getAbsolutePath());
        if (DBG) Log.d(TAG,
                    "----- [executeDownLoadTask] connectClient.downloadAsync() end ------");
        Log.d(TAG, "executeDownloadFile fileName = "
                + task.taskInfo.getFileName());
        final String deviceId = task.taskInfo.getDeviceId();
        if (DBG) Log.d(TAG, "deviceId=" + task.taskInfo.getDeviceId());
        final long recordProgress = task.taskInfo.progress;
        final long startTime = System.currentTimeMillis();
        task.downloadOperation = HomeCloudManager.getInstance().download(task.context,deviceId,
                tmpFile,
                recordProgress,
                task.taskInfo.fileId,
                task.taskInfo.size,
                new HomeCloudManager.HomeCloudDownloadOpertationListener()
                {
                    long curProcess = 0;
                    long lastProcess = 0;
                    long curTime = 0;
                    long usedTime = 0;
                    long speed = 0;
                    long lastTime = startTime;

                    @Override
                    public void onDownloadCompleted()
                    {
                        if (DBG) Log.d(TAG,
                                "----- [executeDownLoadTask] onDownloadCompleted start ------"
                                        + " time:" + new Date(System.currentTimeMillis()));
                        if (DBG) Log.d(TAG,
                                "  fileName = " + task.taskInfo.getFileName());
                        if (DBG) Log.d(TAG,
                                "  status = "
                                        + task.taskInfo.getStatus());
                        if (DBG) Log.d(TAG,
                                "----- [executeDownLoadTask] onDownloadCompleted end ------");
                        sendOnTaskProcess(task.taskInfo, task.taskInfo.size,
                                task.taskInfo.size);
                        runInMainThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                        		task.downloadOperation = null;
                        		task.taskInfo.setTryCounter(0);
                                if (task.isCancel() || task.isPause())
                                {
                                   return;
                                }   
                                // The destination's parent is created again because it may have
                                // been removed while the download ran.
                                final File file = new File(task.taskInfo.getDstPath());
                                String path = file.getParent();
                                File parent = new File(path);
                                if (!parent.exists())
                                {
                                    parent.mkdirs();
                                }
                                executeMoveTask(task, tmpFile, file);
                            }
                        });

                    }

                    @Override
                    public void onDownloadFailed(final int errCode, String errString)
                    {
                        final int error = errCode;
                        final String errMsg = errString;

                        Log.e(TAG,
                                "onDownloadFailed  fileName = "
                                        + task.taskInfo.getFileName());
                        Log.e(TAG,
                                "onDownloadFailed  status = "
                                        + task.taskInfo.getStatus());
                        Log.e(TAG,
                                "onDownloadFailed  fileId = "
                                        + task.taskInfo.getFileId());
                        runInMainThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                task.downloadOperation = null;
                                if (task.isCancel() || task.isPause())
                                {
                                	task.taskInfo.setTryCounter(0);
                                    return;
                                }
                                
                                if(DBG) Log.d(TAG, "onDownloadFailed errCode:" + errCode);
                                // Same retry rule as uploads: at most three retries while
                                // connected and only for codes that map to 999.
                                if (isNetworkConnected(task.context) && hcErrorCovert(error) == 999
                                		&& task.taskInfo.tryCounter < 3){
                                	 if(DBG) Log.d(TAG,"onDownloadFailed tryCounter:" + task.taskInfo.tryCounter);
                     		         task.taskInfo.setTryCounter(task.taskInfo.tryCounter+1);
             		  	             if (mCurTask != null){
             		  	            	if(DBG) Log.d(TAG, "onDownloadFailed try again!");
             		  	                mCurTask.resume();
                                         executeTask(mCurTask, true);
                                         return;
                                     }
                                } 
                                
                                task.taskInfo.setTryCounter(0);
                                task.taskInfo.setErrorCode(error);
                                task.taskInfo.setErrorMsg(errMsg);
                                task.setStatus(6, true);
                                // Only a fatal code deletes the partial temp file and removes the
                                // group; other failures keep the file and the saved progress.
                                if (isFatalError(hcErrorCovert(error)))
                                {
                                    File file = new File(task.taskInfo.getTmpPath());
                                    boolean isSuccess = file.delete();
                                    if(DBG) Log.d(TAG, "isSuccess:"+isSuccess);
                                    removeGroupAndStartNewOne(task.getGroup());
                                }
                            }
                        });
                    }

                    @Override
                    public void onDownloadProgress(long progress)
                    {
                        final long process = progress;
                        runInMainThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (task.isCancel() || task.isPause())
                                {
                                	return;
                                }
                                curProcess = process;
                                curTime = System.currentTimeMillis();
                                task.taskInfo.progress = curProcess;
                                // mCurTask gets the progress as well, so onUpdateNotificationBar,
                                // which reads mCurTask, stays in step.
                                mCurTask.taskInfo.progress = curProcess;
                                // send process when it's more than 1% or 512KB
                                if (curProcess - lastProcess > task.taskInfo.size
                                        * 0.01
                                        || curProcess - lastProcess > 512 * 1024)
                                {
                                    usedTime = curTime - lastTime;
                                    if (usedTime != 0)
                                        speed = (curProcess - lastProcess)
                                                / usedTime;
                                    task.taskInfo.speed = speed;
                                    sendOnTaskProcess(task.taskInfo,
                                            task.taskInfo.size, curProcess);
                                    lastProcess = curProcess;
                                    lastTime = curTime;
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Moves the finished temp file to its destination on mIOTaskExecutor, choosing a free name if
     * the destination exists. A failed rename falls back to copyFile; success saves the result to
     * the cache and starts the next task, while failure sets status 6 with error 206.
     */
    private void executeMoveTask(final HomeCloudIOTask task, final File oriFile, final File destFile){
    	new AsyncTask<File,Void,Boolean>(){
        	
        	private int errorCode;
            private String errorString;
            private File dstFile;
            
			@Override
			protected Boolean doInBackground(File... params) {
				dstFile = params[0];
				if(dstFile.exists()){
				    // FileUtility.getNextAvailableFileName is applied repeatedly until it yields a
				    // path that does not exist.
				    dstFile = new File(FileUtility.getNextAvailableFileName(dstFile.getAbsolutePath()));
				    while(dstFile.exists()){
				    	dstFile = new File(FileUtility.getNextAvailableFileName(dstFile.getAbsolutePath()));
				    }
					Log.d(TAG, "executeMoveTask destFile.getName():" + dstFile.getName());
					// The requested file entry with the same file id is renamed too, so later
					// replies carry the name actually used.
					final MsgObj.FileObj[] copyfile = task.taskInfo.getCopyfile();
		            if(copyfile != null){
		            	for(MsgObj.FileObj fileObj : copyfile){
		            		if(fileObj.getFileId().equals(task.taskInfo.getFileId())){
		            			if (DBG) Log.d(TAG, "executeMoveTask equals");
		            			fileObj.setFileName(dstFile.getName());
		            		}
		            	}
		            	task.taskInfo.setCopyfile(copyfile);
		            }
				}
				
	            task.taskInfo.setDstPath(dstFile.getAbsolutePath());
	            // renameTo fails, for example, when source and target are on different file
	            // systems, which is when the copy takes over.
	            boolean renameSuccess = oriFile.renameTo(dstFile);
	            if (DBG) Log.d(TAG, "executeMoveTask renameSuccess:" + renameSuccess);
	            if(!renameSuccess){
	            	boolean copySuccess = copyFile(oriFile,dstFile);
	            	if(copySuccess){
	            		return true;
	            	}else{
	            		 errorCode = 206;
                         errorString = "copy error!";
                         return false;
	            	}
	            	
	            }
	            return true;
			}
			
			@Override
	        protected void onPostExecute(Boolean result) {
				if(DBG){
					Log.d(TAG,
                            "----- [executeMoveTask] onPostExecute start ------");
	            	Log.d(TAG, "  fileName = " + task.taskInfo.getFileName());
	            	Log.d(TAG, "  status = " + task.taskInfo.getStatus());
	            	Log.d(TAG, "  oriFilePath = " + oriFile.getAbsolutePath());
	            	if(dstFile != null){
	            		Log.d(TAG, "  dstFilePath = " + dstFile.getAbsolutePath());
	            	}
	            	Log.d(TAG, "  task.isCancel():" + task.isCancel()
	            			+ " task.isPause():" + task.isPause());
	            	Log.d(TAG,
                            "----- [executeMoveTask] onPostExecute end ------");
				}
				if (task.isCancel() || task.isPause())
	            {
	            	return;
	            }
				if(DBG) Log.d(TAG," result:" + result);
	            if(result){
	            	String dstPath = task.taskInfo.getDstPath();
                    DownloadAndUploadCache.getCacheInstance().saveFileToCache(dstPath, task.taskInfo.getTaskId(),
                    		task.taskInfo.getFileId(), task.taskInfo.getSize(),
                    		task.taskInfo.getLastModifidTime(), task.taskInfo.getStorageType(),
                    		task.taskInfo.getFileName());
                    // The file name is changed only after saveFileToCache, so the cache entry
                    // records the task's original name.
                    task.taskInfo.setFileName(dstFile.getName());
                    task.setStatus(5, true);
	                startNewTask(task);
	            }else{
	            	task.taskInfo.setErrorCode(errorCode);
	    	        task.taskInfo.setErrorMsg(errorString);
	    	        task.setStatus(6, true);
	            }
	        }
        }.executeOnExecutor(mIOTaskExecutor, destFile);
    }

    /**
     * Copies the cached file to the task destination.
     * @param task
     * @param cachePath
     */
    private void executeCopyTask(final HomeCloudIOTask task,final String cachePath){
    	// Fills the destination from a cached file on mIOTaskExecutor after a free-space check,
    	// choosing a free name if the destination exists. Success reports full progress and starts
    	// the next task; failure sets status 6 with the error code chosen in doInBackground.
    	task.copyOperation = new AsyncTask<Void,Long,Boolean>(){
        	
        	private int errorCode;
            private String errorString;
        	
            private long curProcess = 0;
            private long lastProcess = 0;
            
	        @Override
	        protected void onProgressUpdate(Long... values) {
	            if (task.isCancel() || task.isPause())
	            {
	            	return;
	            }
	            curProcess = values[0];
	            task.taskInfo.progress = curProcess;
	            // values[1] is the cached file's length, so the same 1 % or 512 KiB rule as the
	            // transfers applies to the copy.
	            if (curProcess - lastProcess > values[1]
	                    * 0.01
	                    || curProcess - lastProcess > 512 * 1024)
	            {
	            	 if(!isCancelled()){
	            		 sendOnTaskProcess(task.taskInfo, values[1], curProcess);
	            	 }
	                lastProcess = curProcess;
	            }
	        }
	        
			@Override
			protected Boolean doInBackground(Void... params) {
				// The size is shifted right by 10, i.e. divided by 1024, before comparing with
				// getAvailSpace. Example: 5,000,000 bytes gives 4882; a larger value than the
				// reported space fails with error 3.
				long fileSize = task.taskInfo.size>>10;
				long availSpace = getAvailSpace(task.context,task.taskInfo.dstPath);
				if(fileSize > availSpace) {
					Log.e(TAG, "executeCopyTask insufficient storage");
					errorCode = 3;
		    		errorString = "insufficient storage";
		    		return false;
				}
				boolean result = false;
				final File oriFile = new File(cachePath);
				File destFile = new File(task.taskInfo.getDstPath());
				// A free name is found the same way as in executeMoveTask, and the matching
				// requested file entry gets the new name.
				if(destFile.exists()){
					    destFile = new File(FileUtility.getNextAvailableFileName(destFile.getAbsolutePath()));
					    while(destFile.exists()){
					    	destFile = new File(FileUtility.getNextAvailableFileName(destFile.getAbsolutePath()));
					    }
						Log.d(TAG, "executeMoveTask dstFile.getName():" + destFile.getName());
						final MsgObj.FileObj[] copyfile = task.taskInfo.getCopyfile();
			            if(copyfile != null){
			            	for(MsgObj.FileObj fileObj : copyfile){
			            		if(fileObj.getFileId().equals(task.taskInfo.getFileId())){
			            			if (DBG) Log.d(TAG, "executeMoveTask equals");
			            			fileObj.setFileName(destFile.getName());
			            		}
			            	}
			            	task.taskInfo.setCopyfile(copyfile);
			            }
					
				}
				// The destination path and file name are updated before the copy so replies report
				// the name actually written.
				task.taskInfo.setDstPath(destFile.getAbsolutePath());
	            task.taskInfo.setFileName(destFile.getName());
	            // The file is copied, in 4 KiB blocks, with progress published after each block, and
	            // the cached file stays.
	                BufferedInputStream inStream = null;
	                BufferedOutputStream outStream = null;
		            try {
		                inStream = new BufferedInputStream(new FileInputStream(oriFile));
		                outStream = new BufferedOutputStream(new FileOutputStream(destFile));
		                byte[] buffer = new byte[1024*4];
		                int length;
		                long process = 0;
		                long fileLength = oriFile.length();
		                while ((length = inStream.read(buffer)) != -1 && !isCancelled()) {
		                    outStream.write(buffer, 0, length);
		                    process += length;
		                    publishProgress(process, fileLength);
		                }
		                outStream.flush();
		                result = true;
		            }catch (FileNotFoundException e) {
		            	Log.e(TAG, e.toString());
		            	errorCode = 104;
		            	errorString = e.getMessage();
		            	result = false;
		            }catch (IOException e) {
		            	Log.e(TAG, e.toString());
		            	errorCode = 206;
		                errorString = e.getMessage();
		            	result = false;
		            }catch (Exception e) {
		            	Log.e(TAG, e.toString());
		            	errorCode = 999;
		                errorString = e.getMessage();
		            	result = false;
		            }
		            finally  
		            {  
		                try  
		                {  
		                	if(inStream != null){
		                		inStream.close();  
		                	}  
		                }catch (Exception e) { 
		                }  
		                try  
		                {  
		                	if(outStream != null){
		                		outStream.close();
		                	}
		                }catch (Exception e) { 
		                }  
		            }
            
	            return result;
			}
			
			@Override
	        protected void onPostExecute(Boolean result) {
				if(DBG){
					Log.d(TAG,
                            "----- [executeCopyTask] onPostExecute start ------");
	            	Log.d(TAG, "  fileName = " + task.taskInfo.getFileName());
	            	Log.d(TAG, "  status = " + task.taskInfo.getStatus());
	            	Log.d(TAG, "  cachePath = " + cachePath);
	            	Log.d(TAG, "  dstFilePath = " + task.taskInfo.getDstPath());
	            	Log.d(TAG,
                            "----- [executeCopyTask] onPostExecute end ------");
				}
				task.copyOperation = null;
				if (task.isCancel() || task.isPause())
	            {
	            	return;
	            }
	            if(result){
	            	// Full progress is sent explicitly because the throttled updates may have
	            	// stopped short of 100 %.
	            	sendOnTaskProcess(task.taskInfo, task.taskInfo.size,
                            task.taskInfo.size);
                    task.setStatus(5, true);
	                startNewTask(task);
	            }else{
	            	task.taskInfo.setErrorCode(errorCode);
	    	        task.taskInfo.setErrorMsg(errorString);
	    	        task.setStatus(6, true);
	            }
	        }
    	}.executeOnExecutor(mIOTaskExecutor);
    }

    /**
     * Takes the group out of the list that matches its net type and deletes its database rows on
     * mAddTaskExecutor. mCurTask is left alone, so callers that remove the running group must
     * cancel it and pick the next task themselves.
     */
    private void removeGroup(HomeCloudTaskInfoGroup group){
        if (DBG) Log.d(TAG, "----- [removeGroup] start ------");
        if (DBG) Log
                .d(TAG,
                        "before mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size() +
                        ", mOnlyWifiGroupsList.size() = " + mOnlyWifiGroupsList.size());
        if (DBG) Log
                .d(TAG,
                        "  group.getId() = " + group.getUuid() + ", group.getNetType():" + group.getNetType());
        if(group.getNetType() == 1){
            mOnlyWifiGroupsList.remove(group);
        }else{
            mTaskInfoGroupsList.remove(group);
        }
      //remove old task from db
        final HomeCloudTaskInfoGroup homeCloudTaskInfoGroup = group;
        mAddTaskExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                removeGroupFomeDbByUUID(homeCloudTaskInfoGroup.getUuid());
                removeTaskByGroupUUId(homeCloudTaskInfoGroup.getUuid());
            }
        });
        if (DBG) Log.d(TAG,
                "after mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size() +
                ", mOnlyWifiGroupsList.size() = " + mOnlyWifiGroupsList.size());
        if (DBG) Log.d(TAG, "----- [removeGroup] end ------");
    }

    /**
     * Removes the group like removeGroup, then picks the next task. After a Wi-Fi-only group the
     * Wi-Fi-only list is tried first; after any other group the general list is tried first.
     * Example: removing a general group while both lists hold groups starts the general list's
     * first group. A paused next task becomes mCurTask but is not run, and mCurTask is null when
     * both lists are empty.
     */
    private void removeGroupAndStartNewOne(HomeCloudTaskInfoGroup group)
    {
        if (DBG) Log.d(TAG,
                "----- [removeGroupAndStartNewOne] start ------");
        if (DBG) Log
                .d(TAG, "  group.getId() = " + group.getUuid());
        if (DBG) Log
                .d(TAG, "  group.getNetType() = " + group.getNetType());
        if (DBG) Log.d(TAG, "----- [removeGroupAndStartNewOne] end ------");
        
        if(group.getNetType() == 1){
            mOnlyWifiGroupsList.remove(group);
        } else{
            mTaskInfoGroupsList.remove(group);
        }
            //remove old task from db
        final HomeCloudTaskInfoGroup homeCloudTaskInfoGroup = group;
        mAddTaskExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                removeGroupFomeDbByUUID(homeCloudTaskInfoGroup.getUuid());
                removeTaskByGroupUUId(homeCloudTaskInfoGroup.getUuid());
            }
        });
        if (DBG) Log.d(TAG,"group.currentTask().isError():" + group.currentTask().isError());
        // The running task is cancelled here only when it belongs to this group and that group's
        // current task is in error; callers that cancel for other reasons do it before calling.
        if(mCurTask != null && mCurTask.getGroup().getUuid().equals(group.getUuid()) && group.currentTask().isError()){
        	if(DBG) Log.d(TAG, "removeGroupAndStartNewOne cancel mCurtask");
        	mCurTask.cancel();
        }
        if (DBG) Log.d(TAG,"mTaskInfoGroupsList.size()=" + mTaskInfoGroupsList.size() +", mOnlyWifiGroupsList.size()=" + mOnlyWifiGroupsList.size());
        if(group.getNetType() == 1){
            if (mOnlyWifiGroupsList.size() > 0){
                HomeCloudTaskInfoGroup curTaskInfoGroup = mOnlyWifiGroupsList.get(0);
                mCurTask = new HomeCloudIOTask(curTaskInfoGroup.getContext(), (HomeCloudTaskInfo)
                        curTaskInfoGroup.currentTask());
                if (DBG)
                    Log.d(TAG, "mOnlyWifiGroupsList task file name = "
                            + mCurTask.taskInfo.getFileName());
                if (DBG)
                    Log.d(TAG, "  task status = "
                            + mCurTask.taskInfo.getStatus());
                if(!mCurTask.isPause()){
                	executeTask(mCurTask, true);
                }
            }else if (mTaskInfoGroupsList.size() > 0)
            {
                HomeCloudTaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList
                        .get(0);
                mCurTask = new HomeCloudIOTask(curTaskInfoGroup.getContext(), (HomeCloudTaskInfo)
                        curTaskInfoGroup.currentTask());
                if (DBG)
                    Log.d(TAG, "  task file name = "
                            + mCurTask.taskInfo.getFileName());
                if (DBG)
                    Log.d(TAG, "  task status = "
                            + mCurTask.taskInfo.getStatus());
                if(!mCurTask.isPause()){
                	executeTask(mCurTask, true);
                }
            } else
            {
                mCurTask = null;
            }
        }else{
            if (mTaskInfoGroupsList.size() > 0)
            {
                HomeCloudTaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList
                        .get(0);
                mCurTask = new HomeCloudIOTask(curTaskInfoGroup.getContext(), (HomeCloudTaskInfo)
                        curTaskInfoGroup.currentTask());
                if (DBG)
                    Log.d(TAG, "  task file name = "
                            + mCurTask.taskInfo.getFileName());
                if (DBG)
                    Log.d(TAG, "  task status = "
                            + mCurTask.taskInfo.getStatus());
                if(!mCurTask.isPause()){
                	executeTask(mCurTask, true);
                }
            }else if(mOnlyWifiGroupsList.size() > 0){
                HomeCloudTaskInfoGroup curTaskInfoGroup = mOnlyWifiGroupsList.get(0);
                mCurTask = new HomeCloudIOTask(curTaskInfoGroup.getContext(), (HomeCloudTaskInfo)
                        curTaskInfoGroup.currentTask());
                if (DBG)
                    Log.d(TAG, "mOnlyWifiGroupsList task file name = "
                            + mCurTask.taskInfo.getFileName());
                if (DBG)
                    Log.d(TAG, "  task status = "
                            + mCurTask.taskInfo.getStatus());
                if(!mCurTask.isPause()){
                	executeTask(mCurTask, true);
                }
            }else
            {
                mCurTask = null;
            }
        }
        
        if (DBG)
            Log.d(TAG, "----- [removeGroupAndStartNewOne] end ------");
    }

    /**
     * Restarts mCurTask when the network comes back, provided it is neither cancelled nor paused
     * and not already running; false suppresses the Wi-Fi toast.
     */
    @Override
    void onNetworkConnection() {
        runInMainThread(new Runnable(){

			@Override
			public void run() {
				if (mCurTask != null && !mCurTask.isCancel() && !mCurTask.isPause()) {
					if(!mCurTask.isRunning()){
						Log.d(TAG,
	                            "in onNetworkConnection,resume task.");
						executeTask(mCurTask, false);
					}
				}
			}
        	
        });
    }
    
    /**
     * Removes every group whose account is no longer signed in, reporting state 2 for each group's
     * current task. When mCurTask belonged to a removed group it is cancelled, its download temp
     * file deleted, and the next queued group takes over. Any exception is logged and the
     * remaining groups are left as they are.
     */
    @Override
    void cancelAllTaskByLoginAccount(Context context) {
       try{
        TokenUtils mTokenUtils = TokenUtils.getInstance(context);
        String [] asusAccount = mTokenUtils.getAccountNamesByType("com.teltario.account.asusservice");
        int groupSize = mTaskInfoGroupsList.size();
        int onlyWifiSize = mOnlyWifiGroupsList.size();
        // With no account of the service's type at all, every group in both lists is removed.
        if(asusAccount == null || asusAccount.length == 0){
           if(groupSize > 0 || onlyWifiSize > 0){
        	   if (mCurTask != null){
                   mCurTask.cancel();
                   if(mCurTask.taskInfo.getTaskType() == 0){
                       File file = new File(mCurTask.taskInfo.getTmpPath());
                       boolean isSuccess = file.delete();
                       if(DBG) Log.d(TAG, "isSuccess:"+isSuccess);
                   }
               }
        	   if(groupSize > 0){
        		   // Each pass reads index 0, because removeGroup shrinks the list; running
        		   // groupSize passes empties it.
        		   for(int i=0;i<groupSize;i++){
        			   TaskInfoGroup tempGroup = mTaskInfoGroupsList.get(0);
        			   sendOnTaskStateChanged(tempGroup.currentTask(), 2);
        			   removeGroup((HomeCloudTaskInfoGroup) tempGroup);
        		   }
        	   }
        	   if(onlyWifiSize > 0){
        		   for(int i=0;i<onlyWifiSize;i++){
        			   TaskInfoGroup tempGroup = mOnlyWifiGroupsList.get(0);
        			   sendOnTaskStateChanged(tempGroup.currentTask(), 2);
        			   removeGroup((HomeCloudTaskInfoGroup) tempGroup);
        		   }
        	   }
           }
        }else{
           // Recorded first so that only a cancellation made by this call triggers the handover
           // below.
           boolean isCurTaskCancel = mCurTask != null && mCurTask.isCancel();
           if(groupSize > 0){
                // Walks backwards so removing a group does not shift the indexes still to be
                // visited.
                for(int i=groupSize-1;i>=0;i--){
                    HomeCloudTaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                    String account = curGroup.getAccountName();  
                    if(isContainsAccountName(asusAccount,account)){
                       if(DBG) Log.d(TAG,
                               "cancelAllTaskByLoginAccount contains accountName:" + account);
                    }else{
                       Log.d(TAG,
                               "cancelAllTaskByLoginAccount not contains, begin to remove " + account);
                       if(mCurTask != null && mCurTask.getGroup().getAccountName().equals(account)){
                    	   if(DBG) Log.d(TAG, "cancelAllTaskByLoginAccount remove mCurTask");
                    	   mCurTask.cancel();
                    	   if(mCurTask.taskInfo.getTaskType() == 0){
                               File file = new File(mCurTask.taskInfo.getTmpPath());
                               boolean isSuccess = file.delete();
                               if(DBG) Log.d(TAG, "isSuccess:"+isSuccess);
                    	   }
                           
                       }
                       sendOnTaskStateChanged(curGroup.currentTask(), 2);
                       removeGroup(curGroup);
                    }
                }
            }
           if(onlyWifiSize > 0){
                for(int i=onlyWifiSize-1;i>=0;i--){
                    HomeCloudTaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);
                    String account = curGroup.getAccountName();  
                    if(isContainsAccountName(asusAccount,account)){
                       if(DBG) Log.d(TAG,
                               "cancelAllTaskByLoginAccount contains accountName:" + account);
                    }else{
                       Log.d(TAG,
                               "cancelAllTaskByLoginAccount not contains, begin to remove " + account);
                       if(mCurTask != null && mCurTask.getGroup().getAccountName().equals(account)){
                    	   if(DBG) Log.d(TAG, "cancelAllTaskByLoginAccount remove mCurTask");
                    	   mCurTask.cancel();
                    	   if(mCurTask.taskInfo.getTaskType() == 0){
                               File file = new File(mCurTask.taskInfo.getTmpPath());
                               boolean isSuccess = file.delete();
                               if(DBG) Log.d(TAG, "isSuccess:"+isSuccess);
                    	   }
                           
                       }
                       sendOnTaskStateChanged(curGroup.currentTask(), 2);
                       removeGroup(curGroup);
                    }
                }
            }
           // A current task cancelled here hands over to the next queued group.
           if (!isCurTaskCancel && mCurTask != null && mCurTask.isCancel()) {
               // The general list is preferred; a paused task becomes mCurTask but is not run.
               HomeCloudTaskInfoGroup next = mTaskInfoGroupsList.size() > 0 ? mTaskInfoGroupsList.get(0)
                       : (mOnlyWifiGroupsList.size() > 0 ? mOnlyWifiGroupsList.get(0) : null);
               if (next == null) {
                   mCurTask = null;
               } else {
                   mCurTask = new HomeCloudIOTask(next.getContext(), (HomeCloudTaskInfo) next.currentTask());
                   if (!mCurTask.isPause()) {
                       executeTask(mCurTask, false);
                   }
               }
           }
        }
       }catch(Exception e){
    	   Log.e(TAG, "cancelAllTaskByLoginAccount Exception:" + e.toString());
       }
    }
    /**
     * Exact, case-sensitive comparison against each signed-in account name.
     */
    private boolean isContainsAccountName(String [] asusAccount,String accountName){
        for(int i=0;i<asusAccount.length;i++){
            if(accountName.equals(asusAccount[i])){
                return true;
            }
        }
        return false;
    }

    /**
     * Removes every group whose current task's local path lies on a removed card: the destination
     * for downloads, the source for uploads. If mCurTask was among them it is cancelled and its
     * temp file deleted, and the first group left, general list first, is started; if both lists
     * end up empty mCurTask is cleared regardless.
     */
    @Override
    void onSdcardRemoved(Context context,final ArrayList<String> removedSdcards) {
       if(DBG){
    	   Log.d(TAG, "----- [onSdcardRemoved] start ------");
           Log.d(TAG, "mRemovedSdcardList.size:" + removedSdcards.size());
           if (mCurTask != null)
           {
               Log.d(TAG, "  mCurTask uuid = "
                       + mCurTask.getGroup().getUuid());
               Log.d(TAG, "  mCurTask fileName = "
                       + mCurTask.taskInfo.getFileName());
               Log.d(TAG, "  mCurTask status = "
                       + mCurTask.taskInfo.getStatus());
           } else
           {
        	   Log.d(TAG, "  mCurTask = null");
           }
       }
        boolean isStartNewTask = false;
        if(mTaskInfoGroupsList.size() > 0){
        	for(int i=0; i<mTaskInfoGroupsList.size(); i++) 
        	{
        		HomeCloudTaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
        		String destPath = null;
        	    if(curGroup.currentTask().getTaskType() == 0){
        		    destPath = curGroup.currentTask().dstPath;
        	    }else{
        		    destPath = curGroup.currentTask().srcPath;
        	    }          
            
                if (isRemoveGroup(removedSdcards,destPath))
                {
                    if (DBG) Log.d(TAG,
                            "onSdcardRemoved contains, begin to remove curGroup.getUuid():" + curGroup.getUuid());
                    if(mCurTask != null && mCurTask.getGroup().getUuid().equals(curGroup.getUuid())){
                    	if(DBG) Log.d(TAG, "onSdcardRemoved remove mCurTask");
                    	mCurTask.cancel();
                    	isStartNewTask = true;
                    	if(mCurTask.taskInfo.getTaskType() == 0){
                            File file = new File(mCurTask.taskInfo.getTmpPath());
                            boolean isSuccess = file.delete();
                            if(DBG) Log.d(TAG, "isSuccess:"+isSuccess);
                    	}
                    }
                    sendOnTaskStateChanged(curGroup.currentTask(), 2);
                    removeGroup(curGroup);
                    // Stepping the index back re-reads the same position, which now holds the
                    // group after the one just removed.
                    i--;
                }else{
                	if(DBG) Log.d(TAG, "onSdcardRemoved not contains destPath:" + destPath);
                }
            }
        }
        
        if(mOnlyWifiGroupsList.size() > 0){
            for(int i=0; i < mOnlyWifiGroupsList.size(); i++)
            {
            	HomeCloudTaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);
            	String destPath = null;
            	if(curGroup.currentTask().getTaskType() == 0){
            		destPath = curGroup.currentTask().dstPath;
            	}else{
            		destPath = curGroup.currentTask().srcPath;
            	}
                if (isRemoveGroup(removedSdcards,destPath))
                {
                    if (DBG) Log.d(TAG,
                            "onSdcardRemoved contains, begin to remove curGroup.getUuid():" + curGroup.getUuid());
                    if(mCurTask != null && mCurTask.getGroup().getUuid().equals(curGroup.getUuid())){
                    	if(DBG) Log.d(TAG, "onSdcardRemoved remove mCurTask");
                    	mCurTask.cancel();
                    	isStartNewTask = true;
                    	if(mCurTask.taskInfo.getTaskType() == 0){
                            File file = new File(mCurTask.taskInfo.getTmpPath());
                            boolean isSuccess = file.delete();
                            if(DBG) Log.d(TAG, "isSuccess:"+isSuccess);
                    	}
                    
                    }
                    sendOnTaskStateChanged(curGroup.currentTask(), 2);
                    removeGroup(curGroup);
                    i--;

                }else{
                	if(DBG) Log.d(TAG, "onSdcardRemoved not contains destPath:" + destPath);
                }
            }
        }
        if(DBG){
        	Log.d(TAG, "  mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size() + 
        			"  mOnlyWifiGroupsList.size() = " + mOnlyWifiGroupsList.size() + " isStartNewTask:" + isStartNewTask);
        }
        if (mTaskInfoGroupsList.size() > 0)
        {
            if (isStartNewTask)
            {
                HomeCloudTaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList
                        .get(0);
                mCurTask = new HomeCloudIOTask(curTaskInfoGroup.getContext(), (HomeCloudTaskInfo)
                        curTaskInfoGroup.currentTask());
                if (DBG)
                    Log.d(TAG, "  task file name = "
                            + mCurTask.taskInfo.getFileName());
                if (DBG)
                    Log.d(TAG, "  task status = "
                            + mCurTask.taskInfo.getStatus());
                if(!mCurTask.isPause()){
                	executeTask(mCurTask, false);
                }
            } else
            {
            	if (DBG) Log.d(TAG, "don't need to start new task!");
            }
        } else if(mOnlyWifiGroupsList.size() > 0)
        {
            if (isStartNewTask)
            {
                HomeCloudTaskInfoGroup curTaskInfoGroup = mOnlyWifiGroupsList.get(0);
                mCurTask = new HomeCloudIOTask(curTaskInfoGroup.getContext(), (HomeCloudTaskInfo)
                        curTaskInfoGroup.currentTask());
                if (DBG)
                    Log.d(TAG, "  task file name = "
                            + mCurTask.taskInfo.getFileName());
                if (DBG)
                    Log.d(TAG, "  task status = "
                            + mCurTask.taskInfo.getStatus());
                if(!mCurTask.isPause()){
                	executeTask(mCurTask, false);
                }
            } else
            {
            	if (DBG) Log.d(TAG, "don't need to start new task!");
            }
        } else
        {
            mCurTask = null;
        }
        if(DBG){
        	Log.d(TAG, "----- [onSdcardRemoved] end ------");
        }
    }

    /**
     * Finds the group holding a task with this id, general list first, reports state 2 for that
     * task and drops the whole group. If it is the running group, mCurTask is cancelled, a
     * download's temp file deleted and the next group started; a queued group is simply removed.
     * An empty or null id does nothing.
     */
    @Override
    void cancel(String taskId)
    {
        if (DBG) Log.d(TAG, "----- [cancel] start ------");
        if (DBG) Log.d(TAG, "  taskId = " + taskId);
        if (mCurTask != null)
        {
            if (DBG) Log.d(TAG, "  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
            if (DBG) Log.d(TAG, "  mCurTask fileName = "
                    + mCurTask.taskInfo.getFileName());
            if (DBG) Log.d(TAG, "  mCurTask status = "
                    + mCurTask.taskInfo.getStatus());
        } else
        {
            if (DBG) Log.d(TAG, "  mCurTask = null");
        }
        boolean bFound = false;
        TaskInfoGroup curGroup = null;
        if (mTaskInfoGroupsList.size() > 0 && taskId != null && taskId.length() > 0)
        {
	        for(int i=0; i<mTaskInfoGroupsList.size(); i++)
	        {
	        	curGroup = mTaskInfoGroupsList.get(i);
	            for (int j = 0; j < curGroup.getCount(); j++)
	            {
	                if (DBG) Log.d(TAG, "taskId=" + taskId + " curGroup.getCount():"
	                        + curGroup.getCount() + " curGroup.getUuid:" + curGroup.getUuid());
	                if (DBG) Log.d(TAG, "taskid:" + curGroup.getChildAt(j).getTaskId()
	                        + " name:" + curGroup.getChildAt(j).getFileName());
	                if (curGroup.getChildAt(j).getTaskId().equals(taskId))
	                {
	                    bFound = true;
	                    Log.d(TAG, "cancel notify cancel action");
	                    sendOnTaskStateChanged(curGroup.getChildAt(j),2);
	                    break;
	                } 
	            }
	            if (bFound)
	            {
	                if (DBG) Log.d(TAG,"  bFound == true mCurTask.getGroup().getUuid():" + mCurTask.getGroup().getUuid());
	                // The lookup reads mCurTask's group, so a group is only found here while
	                // mCurTask is set.
	                if (mCurTask.getGroup().getUuid().equals(curGroup.getUuid()))
	                {
	                    if (DBG) Log.d(TAG, "cancel removeGroupAndStartNewOne");
	                    if(mCurTask != null){
	                    	mCurTask.cancel();
		                    if(mCurTask.taskInfo.getTaskType() == 0){
		                        File file = new File(mCurTask.taskInfo.getTmpPath());
		                        boolean isSuccess = file.delete();
		                        if(DBG) Log.d(TAG, "isSuccess:"+isSuccess);
		                    }
	                    }
	                    removeGroupAndStartNewOne((HomeCloudTaskInfoGroup) curGroup);
	                } else
	                {                    
	                	if (DBG) Log.d(TAG, "cancel removeGroup");
	                    removeGroup((HomeCloudTaskInfoGroup) curGroup);
	                }
	                break;
	            } else
	            {
	            	if (DBG) Log.d(TAG, "  bFound == false");
	            }
	    	}
        }
        if (!bFound && mOnlyWifiGroupsList.size() > 0 && taskId != null && taskId.length() > 0)
        {
             for(int i=0; i<mOnlyWifiGroupsList.size(); i++)
             {
            	curGroup = mOnlyWifiGroupsList.get(i);
                 for (int j = 0; j < curGroup.getCount(); j++)
                 {
                     if (DBG) Log.d(TAG, "mOnlyWifiGroupsList taskId=" + taskId + " curGroup.getCount():"
                             + curGroup.getCount() + " curGroup.getUuid:" + curGroup.getUuid());
                     if (DBG) Log.d(TAG, "taskid:" + curGroup.getChildAt(j).getTaskId()
                             + " name:" + curGroup.getChildAt(j).getFileName());
                     if (curGroup.getChildAt(j).getTaskId().equals(taskId))
                     {
                         bFound = true;
                         Log.d(TAG, "cancel notify cancel action");
                         sendOnTaskStateChanged(curGroup.getChildAt(j),2);
                         break;
                     } 
                 }
                 if (bFound)
                 {
                     if (DBG) Log.d(TAG,"  bFound == true mCurTask.getGroup().getUuid():"
                             + mCurTask.getGroup().getUuid());
                     if (mCurTask.getGroup().getUuid().equals(curGroup.getUuid()))
                     {
                         if (DBG) Log.d(TAG, "cancel removeGroupAndStartNewOne");
                        if(mCurTask != null){
                            mCurTask.cancel();
                            if(mCurTask.taskInfo.getTaskType() == 0){
                                File file = new File(mCurTask.taskInfo.getTmpPath());
                                boolean isSuccess = file.delete();
                                if(DBG) Log.d(TAG, "isSuccess:"+isSuccess);
                            }
                        }
                         removeGroupAndStartNewOne((HomeCloudTaskInfoGroup) curGroup);
                     } else
                     {
                    	 if (DBG) Log.d(TAG, "cancel removeGroup");
                         removeGroup((HomeCloudTaskInfoGroup) curGroup);
                     }
                     break;
                 } else
                 {
                 	if (DBG) Log.d(TAG, "  bFound == false");
                 }
             }
        }
        if (DBG) Log.d(TAG, "----- [cancel] end ------");
    }

    /**
     * Pauses the running task if its id matches, or else only marks the current task of the group
     * holding that id as status 3. The task's own file, not the whole group, decides the match for
     * the running task.
     */
    @Override
    void pause(String taskId)
    {
        if (DBG) Log.d(TAG, "----- [pause] start ------");
        if (DBG) Log.d(TAG, "  taskId = " + taskId);
        if (mCurTask != null)
        {
            if (DBG) Log.d(TAG, "  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
            if (DBG) Log.d(TAG, "  mCurTask fileName = "
                    + mCurTask.taskInfo.getFileName());
            if (DBG) Log.d(TAG, "  mCurTask status = "
                    + mCurTask.taskInfo.getStatus());
            if (DBG) Log.d(TAG, "  mCurTask translation = "
                    + mCurTask.taskInfo.getTranslationId());
            if (DBG) Log.d(TAG, "  mCurTask fileCheckSum = "
            		+ mCurTask.taskInfo.getFileCheckSum());
        } else
        {
            if (DBG) Log.d(TAG, "  mCurTask = null");
        }

        if (mCurTask != null && mCurTask.taskInfo.getTaskId().equals(taskId) && !mCurTask.isPause())
        {
        	if (DBG) Log.d(TAG, " @@ found @@ ");
            mCurTask.pause();
            // pause() has already set status 3 on the old info. A copy carrying the same progress
            // replaces it in the group at the current index and becomes mCurTask, so late
            // callbacks that still hold the old object keep seeing it paused and return early,
            // while resume works on the copy.
            HomeCloudTaskInfo mCurTaskInfo = (HomeCloudTaskInfo) mCurTask.taskInfo.clone();
            mCurTaskInfo.setProgress(mCurTask.taskInfo.progress);
            // Cleared so the resumed task does not report itself as served from the cache.
            mCurTaskInfo.cached = false;
            TaskInfoGroup curTaskInfoGroup = mCurTask.taskInfo.getGroup();
            curTaskInfoGroup.replaceTask(
            		curTaskInfoGroup.getProgressIndex(),
            		mCurTaskInfo);
            mCurTask = new HomeCloudIOTask(mCurTask.context, mCurTaskInfo);
        } else
        {
            // if current task was not found, try find it in list
            boolean bFound = false;
            TaskInfoGroup curGroup = null;
            if (mTaskInfoGroupsList.size() > 0 && taskId != null && taskId.length() > 0)
            {
            	for(int i=0; i<mTaskInfoGroupsList.size(); i++)
                {
            		curGroup = mTaskInfoGroupsList.get(i);
                    for (int j = 0; j < curGroup.getCount(); j++)
                    {
                        if (DBG) Log.d(TAG, "taskId=" + taskId + " curGroup.getCount():"
                                + curGroup.getCount() + " curGroup.getUuid:" + curGroup.getUuid());
                        if (DBG) Log.d(TAG, "taskid:" + curGroup.getChildAt(j).getTaskId()
                                + " name:" + curGroup.getChildAt(j).getFileName());
                        if (curGroup.getChildAt(j).getTaskId().equals(taskId))
                        {
                            bFound = true;
                            break;
                        }
                    }
                    if (bFound)
                    {
                        if (DBG) Log.d(TAG,
                                " bFound == true mCurTask.getGroup().getUuid():"
                                        + mCurTask.getGroup().getUuid());
                        HomeCloudIOTask newTask = new HomeCloudIOTask(curGroup.getContext(),
                        		(HomeCloudTaskInfo)curGroup.currentTask());
                        // A queued task is only given status 3 and written to the database; false
                        // means the app is not told.
                        newTask.setStatus(3, false);
                        break;
                    } else
                    {
                    	if (DBG) Log.d(TAG, "  bFound == false" + "  @@ not found @@ ");
                    }
            	}
            }
            if (!bFound && mOnlyWifiGroupsList.size() > 0 && taskId != null && taskId.length() > 0)
            {
            	for(int i=0; i<mOnlyWifiGroupsList.size(); i++)
                {
            		curGroup = mOnlyWifiGroupsList.get(i);
                    for (int j = 0; j < curGroup.getCount(); j++)
                    {
                        if (DBG) Log.d(TAG, "taskId=" + taskId + " curGroup.getCount():"
                                + curGroup.getCount() + " curGroup.getUuid:" + curGroup.getUuid());
                        if (DBG) Log.d(TAG, "taskid:" + curGroup.getChildAt(j).getTaskId()
                                + " name:" + curGroup.getChildAt(j).getFileName());
                        if (curGroup.getChildAt(j).getTaskId().equals(taskId))
                        {
                            bFound = true;
                            break;
                        }
                    }
                    if (bFound)
                    {
                        if (DBG) Log.d(TAG,
                                " bFound == true mCurTask.getGroup().getUuid():"
                                        + mCurTask.getGroup().getUuid());
                        HomeCloudIOTask newTask = new HomeCloudIOTask(curGroup.getContext(),
                        		(HomeCloudTaskInfo)curGroup.currentTask());
                        newTask.setStatus(3, false);
                        break;
                    } else
                    {
                    	if (DBG) Log.d(TAG, "  bFound == false" + "  @@ not found @@ ");
                    }
            	}
            }
        }
    }

    /**
     * Resumes the running task if its id matches and it is neither cancelled nor running: status 4
     * is set and executeTask starts it again, with the toast allowed. A queued task only gets
     * status 4 written, with no notice to the app.
     */
    @Override
    void resume(String taskId)
    {
        if (DBG) Log.d(TAG, "----- [resume] start ------");
        if (DBG) Log.d(TAG, "  taskId = " + taskId);
        if (mCurTask != null)
        {
            if (DBG) Log.d(TAG, "  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
            if (DBG) Log.d(TAG, "  mCurTask fileName = "
                    + mCurTask.taskInfo.getFileName());
            if (DBG) Log.d(TAG, "  mCurTask status = "
                    + mCurTask.taskInfo.getStatus());
            if (DBG) Log.d(TAG, "  mCurTask translationId = "
                    + mCurTask.taskInfo.getTranslationId());
            if (DBG) Log.d(TAG, "  mCurTask fileCheckSum = "
            		+ mCurTask.taskInfo.getFileCheckSum());
        } else
        {
            if (DBG) Log.d(TAG, "  mCurTask = null");
        }

        if (mCurTask != null && mCurTask.taskInfo.getTaskId().equals(taskId) && !mCurTask.isCancel() && !mCurTask.isRunning())
        {
            mCurTask.resume();
            executeTask(mCurTask, true);
        } else
        {
            // if current task was not found, try find it in list
            boolean bFound = false;
            TaskInfoGroup curGroup = null;
            if (mTaskInfoGroupsList.size() > 0 && taskId != null && taskId.length() > 0)
            {
            	for(int i=0; i<mTaskInfoGroupsList.size(); i++)
                {
            		curGroup = mTaskInfoGroupsList.get(i);
                    for (int j = 0; j < curGroup.getCount(); j++)
                    {
                        if (DBG) Log.d(TAG, "taskId=" + taskId + " curGroup.getCount():"
                                + curGroup.getCount() + " curGroup.getUuid:" + curGroup.getUuid());
                        if (DBG) Log.d(TAG, "taskid:" + curGroup.getChildAt(j).getTaskId()
                                + " name:" + curGroup.getChildAt(j).getFileName());
                        if (curGroup.getChildAt(j).getTaskId().equals(taskId))
                        {
                            bFound = true;
                            break;
                        }
                    }
                    if (bFound)
                    {
                        if (DBG) Log.d(TAG,
                                " bFound == true mCurTask.getGroup().getUuid():"
                                        + mCurTask.getGroup().getUuid());
                        HomeCloudIOTask newTask = new HomeCloudIOTask(curGroup.getContext(),
                        		(HomeCloudTaskInfo)curGroup.currentTask());
                        // Status 4 clears the pause, so removeGroupAndStartNewOne, which skips
                        // paused tasks, will start it when its group reaches the front.
                        newTask.setStatus(4, false);
                        break;
                    } else
                    {
                    	if (DBG) Log.d(TAG, "  bFound == false" + "  @@ not found @@ ");
                    }
            	}
            }
            if (!bFound && mOnlyWifiGroupsList.size() > 0 && taskId != null && taskId.length() > 0)
            {
            	for(int i=0; i<mOnlyWifiGroupsList.size(); i++)
                {
            		curGroup = mOnlyWifiGroupsList.get(i);
                    for (int j = 0; j < curGroup.getCount(); j++)
                    {
                        if (DBG) Log.d(TAG, "taskId=" + taskId + " curGroup.getCount():"
                                + curGroup.getCount() + " curGroup.getUuid:" + curGroup.getUuid());
                        if (DBG) Log.d(TAG, "taskid:" + curGroup.getChildAt(j).getTaskId()
                                + " name:" + curGroup.getChildAt(j).getFileName());
                        if (curGroup.getChildAt(j).getTaskId().equals(taskId))
                        {
                            bFound = true;
                            break;
                        }
                    }
                    if (bFound)
                    {
                        if (DBG) Log.d(TAG,
                                " bFound == true mCurTask.getGroup().getUuid():"
                                        + mCurTask.getGroup().getUuid());
                        HomeCloudIOTask newTask = new HomeCloudIOTask(curGroup.getContext(),
                        		(HomeCloudTaskInfo)curGroup.currentTask());
                        newTask.setStatus(4, false);
                        break;
                    } else
                    {
                    	if (DBG) Log.d(TAG, "  bFound == false" + "  @@ not found @@ ");
                    }
            	}
            }
        }
        if (DBG) Log.d(TAG, "----- [resume] end ------");
    }

    /**
     * Writes the status held in taskInfo when this runs, plus the current progress; newStatus
     * appears only in the failure log. Zero updated rows only logs.
     */
    private void updateTaskStatus(HomeCloudIOTask task, int newStatus)
    {
        if (mDBProvider != null)
        {
            final String[] whereArgs = { task.taskInfo.getTaskId() };

            ContentValues values = new ContentValues();
            values.put("task_state", task.taskInfo.status);
            values.put("task_progress", task.taskInfo.progress);
            if (mDBProvider.update("homecloud_task_table",
                    values, "(task_id = ?)", whereArgs) == 0)
            {
                Log.e(TAG, "updateTaskStatus failed, filename = "
                        + task.taskInfo.fileName + " newstatus = " + newStatus);
            }
        }
    }
    
	/**
	 * Saves the upload's translation id and checksum on mAddTaskExecutor so a restored task can
	 * pass them back to upload.
	 */
	private void updateTaskInfo(final HomeCloudIOTask task) 
	{
		mAddTaskExecutor.execute(new Runnable()
        {
			
			@Override
            public void run()
            {
				 if (mDBProvider != null)
			        {
			            final String[] whereArgs = { task.taskInfo.getTaskId() };
		
			            ContentValues values = new ContentValues();
			            values.put("file_check_sum", task.taskInfo.fileCheckSum);
			            values.put("translation_id", task.taskInfo.translationId);
			            if (mDBProvider.update("homecloud_task_table",
			                    values, "(task_id = ?)", whereArgs) == 0)
			            {
			                Log.e(TAG, "updateTaskStatus failed, filename = "
			                        + task.taskInfo.fileName + " fileCheckSum = " + 
			                        task.taskInfo.fileCheckSum + " translationId:" + task.taskInfo.translationId);
			            }
			        }
            }
        });
		
	}

    /**
     * Looks up the group's uuid, then inserts a new row or updates the existing one with token,
     * total size, app name, app type, net type and account name. Failure only logs.
     */
    private void writeGroupToDB(HomeCloudTaskInfoGroup group)
    {
    	if (DBG) Log.d(TAG, "---- writeGroupToDB() start ----");
        if (mDBProvider != null)
        {
            boolean isExist = false;
            // check if already exist
            final String[] whereArgs = { group.getUuid() };
            Cursor tempCursor = mDBProvider.query(
                    "homecloud_task_group_table", null,
                    "(group_uuid = ?)", whereArgs,
                    null, null, null);
            if (tempCursor != null)
            {
                if (tempCursor.moveToNext())
                {
                    isExist = true;
                }
            }
            if (tempCursor != null)
                tempCursor.close();
            ContentValues values = new ContentValues();
            values.put("group_uuid", group.getUuid());
            values.put("group_token", group.getToken());
            values.put("group_file_size", group.getTotalFileSize(false));
            values.put("group_app_name", group.getAppName());
            values.put("group_app_type", group.getAppType());
            values.put("group_net_type", group.getNetType());
            values.put("group_account_name", group.getAccountName());

            if (DBG) Log.d(TAG, "  group.getId()    =" + group.getUuid());
            if (DBG) Log.d(TAG, "  group.getTotalFileSize(false) =" + group.getTotalFileSize(false));
            if (DBG) Log.d(TAG, "  group.getAppName() =" + group.getAppName());
            if (DBG) Log.d(TAG, "  group.getAppType() =" + group.getAppType());
            if (DBG) Log.d(TAG, "  group.getNetType() =" + group.getNetType());
            // if the group uuid does not exist yet, insert; otherwise update
            if (!isExist)
            {
                if (mDBProvider.insert(
                        "homecloud_task_group_table", values) < 0)
                {
                    Log.e(TAG,
                            "writeGroupToDB, insert db fail");
                    return;
                }
            } else
            {
                if (mDBProvider.update(
                        "homecloud_task_group_table", values,
                        "(group_uuid = ?)", whereArgs) == 0)
                {
                    Log.e(TAG,
                            "writeGroupToDB, update db fail");
                    return;
                }
            }
        }
        if (DBG) Log.d(TAG, "---- writeGroupToDB() end ----");
    }

    /**
     * Inserts one row per task through a single writable database. The one ContentValues is reused
     * because every key is written again for each task; the first failed insert stops the loop,
     * keeping the rows already inserted.
     */
    private void writeTaskToDB(HomeCloudTaskInfoGroup group)
    {
        if (mDBProvider != null)
        {
            SQLiteDatabase db = mDBProvider.getWritableDatabase();
            if (db == null)
            {
                return;
            }

            ContentValues values = new ContentValues();

            HomeCloudTaskInfo taskInfo;
            for (int i = 0; i < group.getCount(); i++)
            {
                taskInfo = (HomeCloudTaskInfo)group.getChildAt(i);
                values.put("task_id", taskInfo.taskId);
                values.put("task_state", taskInfo.status);
                values.put("task_type", taskInfo.taskType);
                values.put("task_directory",
                        (taskInfo.isDirectory ? 1 : 0));
                values.put("task_file_scr_path",
                        taskInfo.srcPath);
                values.put("task_file_tmp_path",
                        taskInfo.tmpPath);
                values.put("task_file_parent_path",
                        taskInfo.parentPath);
                values.put("task_file_dst_path",
                        taskInfo.dstPath);
                values.put("task_file_size", taskInfo.size);
                values.put("task_file_name", taskInfo.fileName);
                values.put("task_file_id", taskInfo.fileId);
                values.put("task_group_uuid", taskInfo.getGroup().getUuid());
                values.put("task_msg_id", taskInfo.msgId);
                values.put("task_progress", taskInfo.progress);
                values.put("task_attribute", taskInfo.attribute);
                values.put("task_file_dst_path", taskInfo.dstPath);
                values.put("task_device_id", taskInfo.deviceId);
                values.put("file_check_sum", taskInfo.fileCheckSum);
                values.put("translation_id", taskInfo.translationId);

                if (mDBProvider.insert(db,
                        "homecloud_task_table", values) < 0)
                {
                    Log.e(TAG,
                            "writeTaskToDB(), insert db fail");
                    return;
                }
            }
        }
    }

    /**
     * Deletes by row id, used for saved groups found invalid, whose uuid may be empty.
     */
    private void removeGroupFomeDbByID(int id)
    {
        if(DBG) Log.d(TAG, "removeGroupFomeDbByID for " + id);
        if (mDBProvider == null)
            return;

        final String whereArgs[] = { id + "" };
        int lines = mDBProvider.delete(
                "homecloud_task_group_table",
                "(_id = ?)", whereArgs);
        if(DBG) Log.d(TAG, "removeGroupFomeDbByID lines = " + lines);
    }

    /**
     * Deletes only the group row; callers pair it with removeTaskByGroupUUId to remove the tasks
     * too.
     */
    private void removeGroupFomeDbByUUID(String groupUuid)
    {
        if(DBG) Log.d(TAG, "removeGroupFomeDbByUUID for " + groupUuid);
        if (mDBProvider == null)
            return;

        final String whereArgs[] = { groupUuid };
        int lines = mDBProvider.delete(
                "homecloud_task_group_table",
                "(group_uuid = ?)", whereArgs);
        if(DBG) Log.d(TAG, "removeGroupFomeDbByUUID lines = " + lines);
    }

    /**
     * Deletes every task row linked to the group's uuid.
     */
    private void removeTaskByGroupUUId(String groupUUId)
    {
        if(DBG) Log.d(TAG, "removeTaskByGroupId for " + groupUUId);
        if (mDBProvider == null)
            return;

        final String whereArgs[] = { groupUUId };
        int lines = mDBProvider.delete("homecloud_task_table",
                "(task_group_uuid = ?)", whereArgs);
        if(DBG) Log.d(TAG, "removeTaskByGroupId lines = " + lines);
    }

    /**
     * Rebuilds groups from the group table by column position in COLS_HOMECLOUD_TASK_GROUP. A row
     * with an empty uuid or token, or one whose group comes back with no tasks, is recorded as
     * invalid and deleted after the cursor is closed, along with its task rows when it has a uuid.
     */
    private ArrayList<HomeCloudTaskInfoGroup> readTaskGroupFromDB(Context context)
    {
        ArrayList<HomeCloudTaskInfoGroup> openTaskInfoGroupArray = new ArrayList<HomeCloudTaskInfoGroup>();
        if (mDBProvider != null)
        {
            Cursor cursor = mDBProvider.query(
                    "homecloud_task_group_table",
                    ConstantValue.COLS_HOMECLOUD_TASK_GROUP, null, null, null, null,
                    null);
            int id;
            String groupUUid;
            String token;
            long fileSize;
            String appName;
            int appType;
            int netType;
            String account;
            ArrayList<Integer> invalidGroups = new ArrayList<Integer>();
            ArrayList<String> invalidGroupsUUid = new ArrayList<String>();
            if (cursor != null)
            {
                while (cursor.moveToNext())
                {
                    id = cursor.getInt(0); // ID
                    groupUUid = cursor.getString(1);
                    token =  cursor.getString(2);
                    fileSize = cursor.getLong(3);
                    appName =  cursor.getString(4);
                    appType =  cursor.getInt(5);
                    netType = cursor.getInt(6);
                    account =  cursor.getString(7);
                    if (groupUUid == null || groupUUid.length() == 0 || token == null || token.length() == 0)
                    {
                        Log.e(TAG,
                                "readTaskGroupFromDB(), invalid group");
                        invalidGroups.add(id);
                        invalidGroupsUUid.add(groupUUid);
                        continue;
                    }

                    // The saved token goes back into the group's token, mirroring writeGroupToDB.
                    HomeCloudTaskInfoGroup newGroup = new HomeCloudTaskInfoGroup(context,groupUUid,token);
                    newGroup.setTotalFileSize(fileSize);
                    newGroup.setAppName(appName);
                    newGroup.setAppType(appType);
                    newGroup.setNetType(netType);
                    newGroup.setAccountName(account);
                    // readTaskFromDB fills the group and empties it when any of its tasks was
                    // cancelled, which then marks the group invalid here.
                    readTaskFromDB(newGroup);
                    if (newGroup.getCount() > 0)
                    {
                        openTaskInfoGroupArray.add(newGroup);
                    } else
                    {
                        invalidGroups.add(id);
                        invalidGroupsUUid.add(groupUUid);
                        Log.e(TAG,
                                "readTaskGroupFromDB(), newGroup.getCount() <= 0");
                    }
                }
            }
            if (cursor != null)
                cursor.close();

            if(DBG) Log.d(TAG, "readTaskGroupFromDB(), invalidGroups.size() = "
                    + invalidGroups.size());
            if(invalidGroups.size()>0){
                for (int i=0;i<invalidGroups.size();i++) {
                    int index = invalidGroups.get(i);
                    String uuid = invalidGroupsUUid.get(i);
                    if (DBG) Log.d(TAG, "invalidGroup " + i + " id=" + index + " uuid=" + uuid);
                    removeGroupFomeDbByID(index);
                    if(uuid != null && uuid.length() > 0){
                        removeTaskByGroupUUId(uuid);
                    }
                }
            }
        }

        return openTaskInfoGroupArray;
    }

    /**
     * Reloads a group's tasks by column position in COLS_HOMECLOUD_TASK, counting the finished
     * ones to restore the group's cursor and progress size.
     */
    private void readTaskFromDB(HomeCloudTaskInfoGroup targetGroup)
    {
        if (mDBProvider != null && targetGroup != null && targetGroup.getUuid() != null && targetGroup.getUuid().length() > 0)
        {
            final String whereArgs[] = { targetGroup.getUuid() };
            Cursor cursor = mDBProvider.query(
                    "homecloud_task_table",
                    ConstantValue.COLS_HOMECLOUD_TASK, "(task_group_uuid = ?)",
                    whereArgs, null, null, null);
            HomeCloudTaskInfo taskInfo;
            
            if (cursor != null)
            {
                long progressSize = 0;
                int progressIndex = 0;
                while (cursor.moveToNext())
                {
                    int taskType = cursor.getInt(3);
                    taskInfo = new HomeCloudTaskInfo(taskType,targetGroup);
                    taskInfo.taskId = cursor.getString(1);
                    taskInfo.status = cursor.getInt(2);
                    taskInfo.isDirectory = (cursor.getInt(4) == 0) ? false
                            : true;
                    taskInfo.srcPath = cursor.getString(5);
                    taskInfo.tmpPath = cursor.getString(6);
                    taskInfo.parentPath = cursor.getString(7);
                    taskInfo.dstPath = cursor.getString(8);
                    taskInfo.size = cursor.getLong(9);
                    taskInfo.fileName = cursor.getString(10);
                    taskInfo.fileId = cursor.getString(11);
                    taskInfo.msgId = cursor.getString(13);
                    taskInfo.progress = cursor.getLong(14);
                    taskInfo.attribute = cursor.getString(15);
                    taskInfo.deviceId = cursor.getString(16);
                    taskInfo.fileCheckSum = cursor.getString(17);
                    taskInfo.translationId = cursor.getString(18);
                    if (DBG) Log
                            .d(TAG,
                                    "----- [readTaskFromDB]  start ------");
                    if (DBG) Log.d(TAG, "  fileName = "
                            + taskInfo.getFileName());
                    if (DBG) Log.d(TAG, "  deviceId = "
                            + taskInfo.getDeviceId());
                    if (DBG) Log.d(TAG, "  fileCheckSum = "
                            + taskInfo.getFileCheckSum());
                    if (DBG) Log.d(TAG, "  translationId = "
                            + taskInfo.getTranslationId());
                    if (DBG) Log.d(TAG, "  progress = "
                            + taskInfo.getProgress());
                    if (DBG) Log.d(TAG, "  status = "
                            + taskInfo.getStatus());
                    if (DBG) Log
                            .d(TAG,
                                    "----- [readTaskFromDB]  end ------");

                    if (taskInfo.status == 2)
                    {
                        // A canceled task means the whole group was canceled,
                        // so this group can be cleared.
                        if(DBG) Log.d(TAG, "group is canceled");
                        targetGroup.removeAll();
                        cursor.close();
                        return;
                    }else if (taskInfo.status==5){
                    	progressIndex += 1;
                    	if (!taskInfo.isDirectory()){
                    		progressSize += taskInfo.getSize();
                    	} 
                    }
                    
                    targetGroup.addTask(taskInfo);
                }
                if(targetGroup.getCount()>0){
                    targetGroup.setProgressIndex(progressIndex);
                    targetGroup.setProgressSize(progressSize);
                }
                if(DBG) Log.d(TAG, "readTaskFromDB(), progressIndex="+targetGroup.getProgressIndex()+" ProgressSize="+targetGroup.getProgressSize());
            }
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Reports the current task of each group in both lists, general first, with its progress.
     */
    @Override
    void onGetUnfinishTask(Context context) {
        HomeCloudTaskInfoGroup curTaskInfoGroup;
        HomeCloudTaskInfo mCurTaskInfo;
        if (mTaskInfoGroupsList != null) {
        	if(DBG) Log.d(TAG, "onGetUnfinishTask mTaskInfoGroupsList.size():"+mTaskInfoGroupsList.size());
            for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                curTaskInfoGroup = mTaskInfoGroupsList.get(i);
                mCurTaskInfo = (HomeCloudTaskInfo)curTaskInfoGroup.currentTask();
                if(DBG) Log.d(TAG, "onGetUnfinishTask mCurTaskInfo.fileName:" 
                		+ mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():"+curTaskInfoGroup.getUuid());
                sendOnResponseUnFinishTask(mCurTaskInfo,mCurTaskInfo.progress);
            }
        }
        if (mOnlyWifiGroupsList != null) {
        	if(DBG) Log.d(TAG, "onGetUnfinishTask mOnlyWifiGroupsList.size():"+mOnlyWifiGroupsList.size());
            for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
                curTaskInfoGroup = mOnlyWifiGroupsList.get(i);
                mCurTaskInfo = (HomeCloudTaskInfo)curTaskInfoGroup.currentTask();
                if(DBG) Log.d(TAG, "onGetUnfinishTask mCurTaskInfo.fileName:" 
                		+ mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():"+curTaskInfoGroup.getUuid());
                sendOnResponseUnFinishTask(mCurTaskInfo,mCurTaskInfo.progress);
            }
        }
    }

	/**
	 * Fills one entry per group, describing its current task: general groups at 0 to len1 - 1,
	 * Wi-Fi-only groups after them. Example: two general groups and one Wi-Fi-only group give an
	 * array of 3 with the Wi-Fi-only group at index 2. With no groups the message is sent back
	 * without a task array.
	 */
	@Override
	void onQueryUnfinishTask(Context context, Message message) {
        Bundle bundle = message.getData();
        bundle.setClassLoader(MsgObj.class.getClassLoader());
        MsgObj msgObj = bundle.getParcelable("bundle_key_msgobj");
		if(msgObj == null){
			Log.e(TAG, "onQueryUnfinishTask msgObj == null");
			return;
		}
		int len1 = mTaskInfoGroupsList.size();
		int len2 = len1 + mOnlyWifiGroupsList.size();
		if(len2 > 0){
			if(DBG) Log.d(TAG, "onQueryUnfinishTask len:" + len2);
			MsgObj.UnFinishTaskObj[] objArray = new MsgObj.UnFinishTaskObj[len2];
			
			HomeCloudTaskInfoGroup curTaskInfoGroup;
            HomeCloudTaskInfo mCurTaskInfo;
            for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                curTaskInfoGroup = mTaskInfoGroupsList.get(i);
                mCurTaskInfo = (HomeCloudTaskInfo)curTaskInfoGroup.currentTask();
                if(DBG) Log.d(TAG, "onQueryUnfinishTask mCurTaskInfo.fileName:" 
                		+ mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():"+curTaskInfoGroup.getUuid());
                objArray[i] = new MsgObj.UnFinishTaskObj();
                objArray[i].setStorageType(mCurTaskInfo.storageType);
                objArray[i].setNetType(mCurTaskInfo.getGroup().getNetType());
                objArray[i].setTaskId(mCurTaskInfo.taskId);
                objArray[i].setFileName(mCurTaskInfo.fileName);
                objArray[i].setSrcPath(mCurTaskInfo.srcPath);
                objArray[i].setDestPath(mCurTaskInfo.dstPath);
                objArray[i].setProgress(mCurTaskInfo.progress);
                objArray[i].setSize(mCurTaskInfo.size);
                objArray[i].setStatus(mCurTaskInfo.status);
                objArray[i].setErrCode(mCurTaskInfo.errorCode);
                objArray[i].setErrMsg(mCurTaskInfo.errorMsg);
                objArray[i].setTaskType(mCurTaskInfo.taskType);
                objArray[i].setMsgId(mCurTaskInfo.msgId);
                objArray[i].setAppName(mCurTaskInfo.getGroup().getAppName());
            }
            for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
                curTaskInfoGroup = mOnlyWifiGroupsList.get(i);
                mCurTaskInfo = (HomeCloudTaskInfo)curTaskInfoGroup.currentTask();
                if(DBG) Log.d(TAG, "onQueryUnfinishTask mCurTaskInfo.fileName:" 
                		+ mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():"+curTaskInfoGroup.getUuid());
                
                int newIndex = len1+i;
                objArray[newIndex] = new MsgObj.UnFinishTaskObj();
                objArray[newIndex].setStorageType(mCurTaskInfo.storageType);
                objArray[newIndex].setNetType(mCurTaskInfo.getGroup().getNetType());
                objArray[newIndex].setTaskId(mCurTaskInfo.taskId);
                objArray[newIndex].setFileName(mCurTaskInfo.fileName);
                objArray[newIndex].setSrcPath(mCurTaskInfo.srcPath);
                objArray[newIndex].setDestPath(mCurTaskInfo.dstPath);
                objArray[newIndex].setProgress(mCurTaskInfo.progress);
                objArray[newIndex].setSize(mCurTaskInfo.size);
                objArray[newIndex].setStatus(mCurTaskInfo.status);
                objArray[newIndex].setErrCode(mCurTaskInfo.errorCode);
                objArray[newIndex].setErrMsg(mCurTaskInfo.errorMsg);
                objArray[newIndex].setTaskType(mCurTaskInfo.taskType);
                objArray[newIndex].setMsgId(mCurTaskInfo.msgId);
                objArray[newIndex].setAppName(mCurTaskInfo.getGroup().getAppName());
            }

			msgObj.setUnFinishTasks(objArray);
		}
		sendOnResponseQueryUnFinishTask(msgObj,message.replyTo);
	}
	
	/**
	 * Re-sends mCurTask with its progress; nothing is sent when no task is set.
	 */
	@Override
	void onUpdateNotificationBar(Context context){
		if (mCurTask != null){
			if(DBG) Log.d(TAG, "onUpdateNotificationBar");
			sendOnResponseUpdateNotificationBar(mCurTask.taskInfo,mCurTask.taskInfo.progress);
		}
	}

    /**
     * Only records the id; download and addDownloadTask act on it later.
     */
    @Override
    void cancelTaskByMsgId(String msgId) {
    	Log.d(TAG, "addCancelList msgId:" + msgId);
        canceList.add(msgId);
    }

    /**
     * Returns the current task of the first group, general list first, whose current task has this
     * message id, or null. msgId must be non-null because equals is called on it.
     */
    @Override
    TaskInfo getTaskId(Context context,String msgId) {
        HomeCloudTaskInfoGroup curTaskInfoGroup = null;
        HomeCloudTaskInfo mCurTaskInfo = null;
        if (mTaskInfoGroupsList != null) {
            if(DBG) Log.d(TAG, "getTaskId mTaskInfoGroupsList.size():"+mTaskInfoGroupsList.size() + " msgId:" + msgId);
            for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                curTaskInfoGroup = mTaskInfoGroupsList.get(i);
                mCurTaskInfo = (HomeCloudTaskInfo)curTaskInfoGroup.currentTask();
                if(DBG) Log.d(TAG, "getTaskId fileName:" + mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():"+curTaskInfoGroup.getUuid());
                if(DBG) Log.d(TAG, "msgId:" + mCurTaskInfo.msgId + " taskId:" + mCurTaskInfo.taskId);
                if(msgId.equals(mCurTaskInfo.msgId)){
                	return mCurTaskInfo;
                }
            }
        }
        if (mOnlyWifiGroupsList != null) {
        	if(DBG) Log.d(TAG, "getTaskId mOnlyWifiGroupsList.size():"+mOnlyWifiGroupsList.size() + " msgId:" + msgId);
            for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
                curTaskInfoGroup = mOnlyWifiGroupsList.get(i);
                mCurTaskInfo = (HomeCloudTaskInfo)curTaskInfoGroup.currentTask();
                if(DBG) Log.d(TAG, "getTaskId fileName:" + mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():"+curTaskInfoGroup.getUuid());
                if(DBG) Log.d(TAG, "msgId:" + mCurTaskInfo.msgId + " taskId:" + mCurTaskInfo.taskId);
                if(msgId.equals(mCurTaskInfo.msgId)){
                	return mCurTaskInfo;
                }
            }
        }
        return null;
	}
    
    /**
     * Adds to TaskInfo the data one home-cloud transfer needs: the source parent path used to
     * match folder children, the device id, the XML attribute block, and the translation id and
     * checksum an upload can resume with.
     */
    final class HomeCloudTaskInfo extends TaskInfo implements Cloneable{

        private String parentPath = null;
        private String deviceId = null;
        /**
         * Set when a download is served from the cache; pause clears it on the copy it makes.
         */
        private boolean cached = false;
        
        private String attribute = null;
        private String translationId = null;
        private String fileCheckSum = null;
        
        public HomeCloudTaskInfo(int taskType,TaskInfoGroup group) {
            super(taskType, HomeCloud.this.getCloudType(),group);
        }
        
        public String getDeviceId() {
            return deviceId;
        }

        public void setDeviceId(String deviceId) {
            this.deviceId = deviceId;
        }
        
        public String getTranslationId() {
            return this.translationId;
        }

        public void setTranslationId(String translationId) {
            this.translationId = translationId;
        }
        
        public String getFileCheckSum() {
            return this.fileCheckSum;
        }

        public void setFileCheckSum(String fileCheckSum) {
            this.fileCheckSum = fileCheckSum;
        }
        public void setAttribute(String attribute) {
        	this.attribute = attribute;
        }

        public String getParentPath() {
            return parentPath;
        }

        public void setParentPath(String parentPath) {
            this.parentPath = parentPath;
        }

        /**
         * Builds a new object field by field; fields not assigned here keep the values a fresh
         * HomeCloudTaskInfo gets from its constructor.
         */
        @Override
        protected Object clone() {
        	HomeCloudTaskInfo taskCopy = new HomeCloudTaskInfo(getTaskType(), getGroup());
            taskCopy.taskId = this.taskId;
            taskCopy.deviceId = this.deviceId;
            taskCopy.fileName = this.fileName;
            taskCopy.srcPath = this.srcPath;
            taskCopy.tmpPath = this.tmpPath;
            taskCopy.dstPath = this.dstPath;
            taskCopy.progress = this.progress;
            taskCopy.size = this.size;
            taskCopy.isDirectory = this.isDirectory;
            taskCopy.lastModifidTime = this.lastModifidTime;
            taskCopy.status = this.status;
            taskCopy.errorMsg = this.errorMsg;
            taskCopy.parentPath = this.parentPath;
            taskCopy.fileId = this.fileId;
            taskCopy.cached = this.cached;
            taskCopy.msgObj = this.msgObj;
            taskCopy.replyto = this.replyto;
            taskCopy.copyDir = this.copyDir;
            taskCopy.copyfile = this.copyfile;
            taskCopy.msgId = this.msgId;
            taskCopy.attribute = this.attribute;
            taskCopy.translationId = this.translationId;
            taskCopy.fileCheckSum = this.fileCheckSum;
            return taskCopy;
        }
    }

    /**
     * Wraps one HomeCloudTaskInfo with the context and the handles of whatever request or local
     * job is running for it, so cancel and pause can stop it. Each callback clears its own handle
     * when it finishes.
     */
    class HomeCloudIOTask
    {
        Context context;
        /**
         * Handles for the manager requests; only one is set at a time, depending on the step the
         * task is in.
         */
        HomeCloudManager.HomeCloudOperation downloadOperation;
        HomeCloudManager.HomeCloudOperation getModifiedTimeOperation;
        HomeCloudManager.HomeCloudOperation uploadOperation;
        /**
         * Handles for the local AsyncTask jobs of a download served from the cache.
         */
        AsyncTask<Void,Long,Boolean> copyOperation;
        AsyncTask<Void,Long,Boolean> executeDownloadOperation;
        HomeCloudTaskInfo taskInfo;

        HomeCloudIOTask(Context context, HomeCloudTaskInfo taskInfo)
        {
            this.context = context;
            this.taskInfo = taskInfo;
        }

        public HomeCloudTaskInfoGroup getGroup(){
            return (HomeCloudTaskInfoGroup) taskInfo.getGroup();
        }

        /**
         * Does nothing once the task is cancelled, so status 2 is final. A change is written on
         * mAddTaskExecutor and, when notifyApp is true, reported with the speed reset to 0. An
         * unchanged status 3 is still reported, which lets callers re-announce a pause.
         */
        void setStatus(final int newStatus, boolean notifyApp)
        {
            if (DBG) Log.d(TAG, "----- [HomeCloudIOTask] setStatus start ------");
            if (DBG) Log.d(TAG, "  fileName    = " + taskInfo.getFileName());
            if (DBG) Log.d(TAG, "  last status = " + taskInfo.getStatus());
            if (DBG) Log.d(TAG, "  new  status = " + newStatus);
            if (DBG) Log.d(TAG, "----- [HomeCloudIOTask] setStatus end ------");

            if (isCancel()) {
                return;
            }
            if (taskInfo.getStatus() != newStatus) {
                taskInfo.setStatus(newStatus);
                mAddTaskExecutor.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        updateTaskStatus(HomeCloudIOTask.this, newStatus);
                    }
                });
                if (notifyApp) {
                    taskInfo.setSpeed(0);
                    sendOnTaskStateChanged(taskInfo, newStatus);
                }
            } else if (taskInfo.getStatus() == 3) {
                if (notifyApp) {
                    taskInfo.setSpeed(0);
                    sendOnTaskStateChanged(taskInfo, newStatus);
                }
            }
        }

        boolean isCancel()
        {
            // Status 2 is what cancel() sets and what every callback checks before acting.
            return taskInfo.getStatus() == 2;
        }

        /**
         * Status 3 is what pause() sets; every callback treats it like a cancel and returns early.
         */
        boolean isPause()
        {
            return taskInfo.getStatus() == 3;
        }

        boolean isRunning()
        {
            return taskInfo.isRunning();
        }

        boolean isDownLoadTask()
        {
            return (taskInfo.isDownLoadType());
        }

        boolean isUpLoadTask()
        {
            return (taskInfo.isUpLoadingType());
        }

        /**
         * Stops every handle that applies to the task's type, but only while it is running, then
         * sets status 2 and tells the app. It must come before any setStatus the caller still
         * needs, because status 2 blocks all later changes.
         */
        void cancel()
        {
        	if (DBG) Log.d(TAG, "----- [HomeCloudIOTask] cancel start ------");
        	if (DBG) Log.d(TAG, "  fileName = " + taskInfo.getFileName());
            if (DBG) Log.d(TAG, "  status = " + taskInfo.getStatus());
            if (DBG) Log.d(TAG, "  isRunning() = " + isRunning());
        	if (DBG) Log.d(TAG, "  isDownLoadTask() = " + isDownLoadTask()
                    + " downloadOperation = " + downloadOperation);
        	if (DBG) Log.d(TAG, "  isUpLoadTask()   = " + isUpLoadTask()
                    + " uploadOperation   = " + uploadOperation);
        	if (DBG) Log.d(TAG, "----- [HomeCloudIOTask] cancel end ------");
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
            setStatus(2, true);
        }

        void pause(){
        	if (DBG) Log.d(TAG, "----- [HomeCloudIOTask] pause start ------");
        	if (DBG) Log.d(TAG, "  fileName = " + taskInfo.getFileName());
            if (DBG) Log.d(TAG, "  status = " + taskInfo.getStatus());
            if (DBG) Log.d(TAG, "  isRunning() = " + isRunning());
        	if (DBG) Log.d(TAG, "  isDownLoadTask() = " + isDownLoadTask()
                    + " downloadOperation = " + downloadOperation);
        	if (DBG) Log.d(TAG, "  isUpLoadTask()   = " + isUpLoadTask()
                    + " uploadOperation   = " + uploadOperation);
        	if (DBG) Log.d(TAG, "----- [HomeCloudIOTask] pause end ------");
            // Status 0 is also paused, so a task that was never started can still be paused.
            if (isRunning() || (taskInfo.getStatus() == 0)) {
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
        
        /**
         * Only sets status 4 and notifies; the caller must then call executeTask to start the work
         * again.
         */
        void resume()
        {
        	if (DBG) Log.d(TAG, "----- [HomeCloudIOTask] resume start ------");
        	if (DBG) Log.d(TAG, "  fileName = " + taskInfo.getFileName());
            if (DBG) Log.d(TAG, "  status = " + taskInfo.getStatus());
        	if (DBG) Log.d(TAG, "  translationId = " + taskInfo.getTranslationId());
            if (DBG) Log.d(TAG, "  fileCheckSum = " + taskInfo.getFileCheckSum());
            if (DBG) Log.d(TAG, "  isRunning() = " + isRunning());
        	if (DBG) Log.d(TAG, "  isDownLoadTask() = " + isDownLoadTask()
                    + " downloadOperation = " + downloadOperation);
        	if (DBG) Log.d(TAG, "  isUpLoadTask()   = " + isUpLoadTask()
                    + " uploadOperation   = " + uploadOperation);
        	if (DBG) Log.d(TAG, "----- [HomeCloudIOTask] resume end ------");
            if (isCancel()) {
                return;
            }
            setStatus(4, true);
        }
    }
    
    /**
     * A task group that also carries a token; in this class the token is the storage account
     * string, saved as group_token.
     */
    final class HomeCloudTaskInfoGroup extends TaskInfoGroup {
        private String token = null;

        public HomeCloudTaskInfoGroup(Context context,String uuid, String token) {
            super(context,HomeCloud.this.getCloudType(),uuid);
            this.token = token;
        }

        public String getToken(){
            return this.token;
        }
    }

	/**
	 * Passed by HomeCloudTaskInfo and HomeCloudTaskInfoGroup to their base constructors, so every
	 * task and group made here carries this type.
	 */
	public int getCloudType() {
		return 6;
	}

	/**
	 * Maps the manager's error codes onto the codes the retry and removal rules use. Example: 404
	 * gives 5, which isFatalError treats as fatal and removes the group; 500 gives 999, the only
	 * code that is retried. Any code not listed also gives 999.
	 */
	private int hcErrorCovert(int errorCode){
        Log.d(TAG, "in hcErrorCovert,errcode="+errorCode);
	    switch(errorCode){
	    	case 0:
	    		return 0;
	    	case 1:
	    	case 3:
	    	case 12:
	    	case 404:
	    	case 417:
	    		return 5;
	    	case 2:
	    		return 2;
	    	case 5:
	    		return 209;
	    	case 30:
	    	case 210:
	    	case 211:
	    	case 212:
	    	case 213:
	    	case 214:
	    	case 215:
	    		return 6009;
	    	case 216:
	    	case 218:
	    	case 223:
	    		return 103;
	    	case 219:
	    		return 104;
	    	case 221:
	    		return 6013;
	    	case 224:
	    	case 242:
	    		return 3;
	    	case 225:
	    	case 227:
	    	case 233:
	    	case 234:
	    	case 235:
	    	case 236:
	    	case 243:
	    	case 249:
	    	case 251:
	    	case 252:
	    	case 259:
	    	case 260:
	    	case 416:
	    		return 6007;
	    	case 226:
	    	case 245:
	    		return 6010;
	    	case 229:
	    		return 6012;
	    	case 250:
	    		return 6006;
	    	case 200:
	    		return 6011;
	    	case 403:
	    		return 4;
	    	case 220:
	    	case 222:
	    	case 228:
	    	case 230:
	    	case 261:
	    	case 304:
	    	case 500:
	    	case 999:
	    		return 999;
	    	default:
	    		 return 999;
	    }
	}

	/**
	 * Fatal codes are 2, 3, 4, 5, 6007 and 6010; a failure mapped to one of these removes its
	 * whole group, while any other code leaves the errored task for a later run.
	 */
	private boolean isFatalError(int error){
        if (error == 2
                || error == 3
                || error == 6010
                || error == 4
                || error == 5
                || error == 6007)
        {
            return true;
        }else{
        	return false;
        }
	}
}
