package com.teltario.service.cloudstorage.dumgr;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import com.teltario.service.cloudstorage.FileUtility;
import com.teltario.service.cloudstorage.common.MsgObj;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GoogleDrive extends CloudBase {
    private static final boolean DBG = MgrLog.DBG;

    private GoogleDriveIOTask mCurTask;

    private ArrayList<GoogleDriveTaskInfoGroup> mTaskInfoGroupsList =
            new ArrayList<GoogleDriveTaskInfoGroup>();

    private ArrayList<GoogleDriveTaskInfoGroup> mOnlyWifiGroupsList =
            new ArrayList<GoogleDriveTaskInfoGroup>();

    private ExecutorService mAddTaskExecutor = Executors
            .newSingleThreadExecutor();

    final class GoogleDriveTaskInfoGroup extends TaskInfoGroup {

        private String token = null;

        public GoogleDriveTaskInfoGroup(Context context, String uuid, String token) {
            super(context, GoogleDrive.this.getCloudType(), uuid);
            this.token = token;
        }
        
        public String getToken() {
            return token;
        }
    }
	
    @Override
    void upload(Context context, Message msg) {
        Log.d("GoogleDrive.java", "upload");
        
        Bundle bundle = msg.getData();
        bundle.setClassLoader(MsgObj.class.getClassLoader());
        final MsgObj msgObj = bundle.getParcelable("bundle_key_msgobj");
        final Messenger replyto = msg.replyTo;

        if (msgObj == null) {
            Log.e("GoogleDrive.java", "msgObj == null");
            sendOnAddTaskError(msgObj, replyto, 1,
                    999, "Invalid MsgObj");

            return;
        }

        final String storageName = msgObj.getStorageObj().getStorageName();
        if (storageName == null) {
            Log.e("GoogleDrive.java", "storageName == null");
            sendOnAddTaskError(msgObj, replyto, 1,
                    999, "Invalid token");

            return;
        }

        if (msgObj.getFileObjFiles() == null || msgObj.getFileObjFiles().length == 0) {
            Log.e("GoogleDrive.java", "msgObj.getFileObjFiles() == null");
            sendOnAddTaskError(msgObj, replyto, 1,
                    999, "Invalid fileObj");
            return;
        }

        if (msgObj.getFileObjPath() == null) {
            Log.e("GoogleDrive.java", "msgObj.getFileObjPath() == null");
            sendOnAddTaskError(msgObj, replyto, 0,
                    5, "Invalid fileObj");
            return;
        }

        if (msgObj.getStorageObj().getStorageName() == null
                || msgObj.getStorageObj().getStorageName().length() == 0) {
            Log.e("GoogleDrive.java",
                    "msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0");
            sendOnAddTaskError(msgObj, replyto, 0,
                    5, "Invalid fileObj");
            return;
        }

        new AsyncTask<Void, Void, GoogleDriveTaskInfoGroup>() {
            @Override
            protected GoogleDriveTaskInfoGroup doInBackground(Void... params) {

                GoogleDriveTaskInfoGroup result = new GoogleDriveTaskInfoGroup(
                        context, TaskInfoGroup.createGroupId(), storageName);
                result.setAppName(msgObj.getAppName());
                int appType = CloudFactory.getAppType(context, msgObj.getAppName());
                result.setAppType(appType);
                result.setNetType(msgObj.getNetType());
                result.setAccountName(msgObj.getStorageObj().getStorageName());
                result.setShowNotificationBar(msgObj.isShowNotificationBar());

                if (DBG) {
                    Log.d("GoogleDrive.java", "upload" + " appName:"
                            + msgObj.getAppName() + ", appType:" + appType
                            + ", isShowNotification:" + msgObj.isShowNotificationBar()
                            + ", msgObj.getNetType():" + msgObj.getNetType());
                }
                
                final MsgObj.FileObj[] files = msgObj.getFileObjFiles();
                final MsgObj.FileObj topFileObj = msgObj.getFileObjPath();
                final String topFileParentId = topFileObj.getFileId();
                final String msgId = msgObj.getMsgId();

                final FileUtility.ExpandFilesInfo expandFilesInfo = FileUtility.expandFiles(files, msgObj.getIsAlreadyExpanded());

                final String topFileParentPath = expandFilesInfo.expandfiles.get(0).getParent();

                if (DBG) {
                    Log.d("GoogleDrive.java", "upload" + " topFileParentPath:"
                            + topFileParentPath);
                }

                for (final File file : expandFilesInfo.expandfiles) {

                    GoogleDriveTaskInfo taskInfo = new GoogleDriveTaskInfo(
                            1, result);
                    taskInfo.setFileName(file.getName());
                    taskInfo.setSrcPath(file.getAbsolutePath());
                    taskInfo.setDirectory(file.isDirectory());
                    taskInfo.setParentPath(file.getParent());
                    taskInfo.setMsgObj(msgObj);
                    taskInfo.setCopyDir(topFileObj);
                    taskInfo.setCopyfile(files);
                    taskInfo.setMsgId(msgId);
                    taskInfo.setReplyto(replyto);

                    if (DBG) {
                        Log.d("GoogleDrive.java", "upload taskInfo.getPath():"
                                + file.getPath() + " getAbsolutePath:"
                                + file.getAbsolutePath());
                    }

                    if (DBG) {
                        Log.d("GoogleDrive.java",
                                "upload taskInfo.getParentPath():"
                                        + taskInfo.getParentPath()
                                        + " topFileParentPath:"
                                        + topFileParentPath);
                    }

                    // upload to top folder
                    if (taskInfo.getParentPath().equals(topFileParentPath)) {
                        taskInfo.setDstPath(topFileParentId);

                    }

                    if (!file.isDirectory()) {
                        taskInfo.setSize(file.length());
                    }

                    if (DBG) {
                        Log.d("GoogleDrive.java",
                                "upload file.getName():" + file.getName()
                                        + " isdir:" + file.isDirectory()
                                        + " taskInfo.getDstPath():"
                                        + taskInfo.getDstPath());
                    }
                    taskInfo.setTmpPath(context.getCacheDir().getAbsolutePath());
                    result.addTask(taskInfo);
                }

                if (result.getCount() > 0) {
                    if (isExternalSdcardRemoved(context,
                            result.getChildAt(0).srcPath)) {
                        Log.e("GoogleDrive.java",
                                "upload, external sdcard is Removed!");
                        return null;
                    }
                    result.moveToFrist();
                    result.setTotalFileSize((long) expandFilesInfo.totalSize);
                    writeTaskToDB(result);
                    writeGroupToDB(result);
                    return result;
                }
                
                return null;
            }

            @Override
            protected void onPostExecute(final GoogleDriveTaskInfoGroup result) {

                if (result == null) {
                    Log.e("GoogleDrive.java", "upload, result is null");
                    sendOnAddTaskError(msgObj, replyto,
                            1, 999,
                            "empty group");
                    return;
                } else {
                    if(isLoginAccountRemoved(result.getContext(), result.getAccountName())) {
                        mAddTaskExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                removeGroupFomeDbByUUID(result.getUuid());
                                removeTaskByGroupUUId(result.getUuid());
                            }
                        });
                        sendOnAddTaskError(msgObj, replyto,
                                1, 999,
                                "account is removed");
                        return;
                    }
                }

                boolean bShouldRun = false;
                if (mTaskInfoGroupsList.size() == 0) {
                    bShouldRun = true;
                }

                boolean bShouldRun_onlyWifi = false;
                if (mOnlyWifiGroupsList.size() == 0) {
                    bShouldRun_onlyWifi = true;
                }

                Log.d("GoogleDrive.java", "upload" + " bShouldRun:" + bShouldRun
                        + ", bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);

                // net type 1: Wi-Fi only
                if (result.getNetType() == 1) {
                    mOnlyWifiGroupsList.add(result);
                } else {
                    mTaskInfoGroupsList.add(result);
                }

                if (bShouldRun && mTaskInfoGroupsList.size() > 0) {
                    mCurTask = new GoogleDriveIOTask(context,
                            (GoogleDriveTaskInfo) result.currentTask());

                    Log.d("GoogleDrive.java",
                            "upload" + " !mCurTask.isPause():"
                                    + !mCurTask.isPause()
                                    + " mCurTask.taskInfo.fileName:"
                                    + mCurTask.taskInfo.fileName);

                    if (!mCurTask.isPause()) {
                        executeUploadTask(mCurTask);
                    } else {
                        mCurTask.setStatus(3, true);
                    }
                } else if (bShouldRun_onlyWifi && mOnlyWifiGroupsList.size() > 0) {
                    mCurTask = new GoogleDriveIOTask(context,
                            (GoogleDriveTaskInfo) result.currentTask());

                    Log.d("GoogleDrive.java",
                            "upload" + " !mCurTask.isPause():"
                                    + !mCurTask.isPause()
                                    + " mCurTask.taskInfo.fileName:"
                                    + mCurTask.taskInfo.fileName);

                    if (!mCurTask.isPause()) {
                        if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
                            executeUploadTask(mCurTask);
                        } else {
                            DownloadAndUploadManager.getInstance().showToast();
                        }
                    } else {
                        mCurTask.setStatus(3, true);
                    }
                } else {
                    Log.d("GoogleDrive.java", "upload add new task");
                    sendOnTaskStateChanged(
                            (GoogleDriveTaskInfo) result.currentTask(),
                            7);
                    if (mCurTask != null && mCurTask.taskInfo.isError()) {
                        executeTask(mCurTask, true);
                    } else if (mCurTask != null
                            && mCurTask.taskInfo.status == 3) {
                        mCurTask.setStatus(3, true);
                    }
                }
            }
        }.executeOnExecutor(mAddTaskExecutor);
    }
	
}
