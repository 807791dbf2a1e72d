package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;
import android.util.Log;

import com.teltario.service.AccountAuthenticator.helper.TokenUtils;
import java.io.File;
import java.util.ArrayList;

/**
 * Holds this cloud's pending transfer groups in two lists, a general one and a wifi-only one, plus
 * at most one running task in mCurTask. Every method below walks mTaskInfoGroupsList before
 * mOnlyWifiGroupsList.
 */
public class AsusWebStorage extends CloudBase {

    private static final boolean DBG = MgrLog.DBG;

    private AsusWebStorageIOTask mCurTask;

    /**
     * Groups here are served before any group in mOnlyWifiGroupsList when a new task has to be
     * picked.
     */
    private ArrayList<AsusWebStorageTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<AsusWebStorageTaskInfoGroup>();
    private ArrayList<AsusWebStorageTaskInfoGroup> mOnlyWifiGroupsList = new ArrayList<AsusWebStorageTaskInfoGroup>();

    /**
     * A group of tasks for one uuid that also carries the token given at construction; getToken
     * returns it unchanged.
     */
    final class AsusWebStorageTaskInfoGroup extends TaskInfoGroup {

        private String token = null;

        public AsusWebStorageTaskInfoGroup(Context aContext, String aUuid, String token) {
            // Being a non-static inner class, a group can only be built through an AsusWebStorage
            // instance, whose cloud type it takes.
            super(aContext, AsusWebStorage.this.getCloudType(), aUuid);
            this.token = token;
        }

        public String getToken() {
            return this.token;
        }

    }

    @Override
    void onNetworkConnection() {
        // Resumes mCurTask only if it exists and is not canceled, paused or already running.
        runInMainThread(new Runnable() {

            public void run() {
                if (mCurTask != null && !mCurTask.isCancel() && !mCurTask.isPause()
                        && !mCurTask.isRunning()) {
                    Log.d("AsusWebStorage.java","run onNetworkConnection");
                    boolean bSucess = false;
                    try {
                        // wait 10 seconds before resuming the task
                        Thread.sleep(10 * 1000);
                        bSucess = true;
                    } catch (InterruptedException ex) {
                        Log.e("AsusWebStorage.java", "onNetworkConnection error:" + ex.toString());
                    } catch (Exception e) {
                        Log.e("AsusWebStorage.java", "onNetworkConnection Exception error:" + e.toString());
                    }
                    // The task is checked again after the wait because it may have been canceled
                    // meanwhile. An interrupted or failed sleep leaves bSucess false, so the task
                    // is not resumed.
                    if (mCurTask != null && !mCurTask.isCancel()
                            && bSucess) {
                        executeTask(mCurTask, false);
                    } else {
                        Log.e("AsusWebStorage.java", "onNetworkConnection sleep fail");
                    }
                }
            }
        });

    }

    @Override
    void cancelAllTaskByLoginAccount(Context mContext) {
        try {
            TokenUtils mTokenUtils = TokenUtils.getInstance(mContext);
            String accountNames[] = mTokenUtils.getAccountNamesByType("com.teltario.account.asusservice");

            boolean mIsContainsAccount = false;

            // Sizes are read once, before the loops run.
            int groupSize = mTaskInfoGroupsList.size();
            int groupOnlyWifiSize = mOnlyWifiGroupsList.size();

            // A null or empty account list means nobody is signed in, so everything is canceled,
            // including mCurTask, and the method returns without checking accounts one by one.
            if (accountNames == null || accountNames.length == 0) {
                if (groupSize > 0 || groupOnlyWifiSize > 0) {
                    /* cancel current task */
                    if (mCurTask != null) {
                        mCurTask.cancel();
                        // A task of type 0 keeps data in a temp file at getTmpPath. It is deleted
                        // so that a canceled task leaves nothing behind. A failed delete is only
                        // logged.
                        if (mCurTask.taskInfo.getTaskType() == 0) {
                            File file = new File(mCurTask.taskInfo.getTmpPath());
                            boolean isSuccess = file.delete();
                            if (DBG) {
                                Log.d("AsusWebStorage.java", "isSuccess:" + isSuccess);
                            }
                        }
                    }
                    if (groupSize > 0) {
                        for (int i = 0; i < groupSize; i++) {
                            AsusWebStorageTaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                            sendOnTaskStateChanged(curGroup.currentTask(), 2);
                            removeGroup(curGroup);
                        }
                    }

                    if (groupOnlyWifiSize > 0) {
                        for (int i = 0; i < groupOnlyWifiSize; i++) {
                            AsusWebStorageTaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);
                            sendOnTaskStateChanged(curGroup.currentTask(), 2);
                            removeGroup(curGroup);
                        }
                    }
                }
                return;
            }

            if (groupSize > 0) {
                for (int i = 0; i < groupSize; i++) {
                    AsusWebStorageTaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                    String strAccountName = curGroup.getAccountName();
                    // Matching is exact and case-sensitive.
                    mIsContainsAccount = isContainsAccountName(accountNames, strAccountName);
                    if (mIsContainsAccount) {
                        if (DBG) {
                            Log.d("AsusWebStorage.java", "cancelAllTaskByLoginAccount contains accountName:"
                                    + strAccountName);
                        }
                        continue;
                    }
                    if (DBG) {
                        Log.d("AsusWebStorage.java", "cancelAllTaskByLoginAccount not contains, begin to remove "
                                + strAccountName);
                    }
                    // The running task is canceled only when its group belongs to the account
                    // being dropped. Groups of other accounts keep running.
                    if (mCurTask != null && mCurTask.getGroup().getAccountName().equals(strAccountName)) {
                        if (DBG) {
                            Log.d("AsusWebStorage.java", "cancelAllTaskByLoginAccount remove mCurTask");
                        }
                        mCurTask.cancel();
                        if (mCurTask.taskInfo.getTaskType() == 0) {
                            File file = new File(mCurTask.taskInfo.getTmpPath());
                            boolean isSuccess = file.delete();
                            if (DBG) {
                                Log.d("AsusWebStorage.java", "isSuccess:" + isSuccess);
                            }
                        }
                    }
                    // The group's current task is reported before the group is removed.
                    sendOnTaskStateChanged(curGroup.currentTask(), 2);
                    removeGroup(curGroup);

                }
            }

            // Same pass as above, over the wifi-only groups.
            if (groupOnlyWifiSize > 0) {
                for (int i = 0; i < groupOnlyWifiSize; i++) {
                    AsusWebStorageTaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);
                    String strAccountName = curGroup.getAccountName();
                    mIsContainsAccount = isContainsAccountName(accountNames, strAccountName);
                    if (mIsContainsAccount) {
                        if (DBG) {
                            Log.d("AsusWebStorage.java", "cancelAllTaskByLoginAccount contains accountName:"
                                    + strAccountName);
                        }
                        continue;
                    }
                    if (DBG) {
                        Log.d("AsusWebStorage.java", "cancelAllTaskByLoginAccount not contains, begin to remove "
                                + strAccountName);
                    }
                    if (mCurTask != null && mCurTask.getGroup().getAccountName().equals(strAccountName)) {
                        if (DBG) {
                            Log.d("AsusWebStorage.java", "cancelAllTaskByLoginAccount remove mCurTask");
                        }
                        mCurTask.cancel();
                        if (mCurTask.taskInfo.getTaskType() == 0) {
                            File file = new File(mCurTask.taskInfo.getTmpPath());
                            boolean isSuccess = file.delete();
                            if (DBG) {
                                Log.d("AsusWebStorage.java", "isSuccess:" + isSuccess);
                            }
                        }
                    }
                    sendOnTaskStateChanged(curGroup.currentTask(), 2);
                    removeGroup(curGroup);

                }
            }
        } catch (Exception e) {
            Log.e("AsusWebStorage.java", "cancelAllTaskByLoginAccount Exception:" + e.toString());
        }
    }

    /**
     * Returns true on the first exact, case-sensitive match. names must not be null. A null key
     * throws NullPointerException, which the caller's catch only logs.
     */
    private boolean isContainsAccountName(String[] names, String key) {
        for (int i = 0; i < names.length; i++) {
            if (key.equals(names[i])) {
                return true;
            }
        }
        return false;
    }

    @Override
    void onSdcardRemoved(Context context, ArrayList<String> removedSdcardList) {
        String destPath;
        if (DBG) {
            Log.d("AsusWebStorage.java","----- [onSdcardRemoved] start ------");
            Log.d("AsusWebStorage.java","mRemovedSdcardList.size:" + removedSdcardList.size());
            if (mCurTask != null) {
                Log.d("AsusWebStorage.java","  mCurTask uuid = " + mCurTask.getGroup().getUuid());
                Log.d("AsusWebStorage.java","  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d("AsusWebStorage.java","  mCurTask status = " + mCurTask.taskInfo.getStatus());
            } else {
                Log.d("AsusWebStorage.java","  mCurTask = null");
            }
        }
        boolean isStartNewTask = false;
        if (mTaskInfoGroupsList.size() > 0) {
            for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                AsusWebStorageTaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                // For a type 0 task the local side is dstPath, otherwise srcPath. The local side
                // is the path checked against the removed cards.
                if (curGroup.currentTask().getTaskType() == 0) {
                    destPath = curGroup.currentTask().dstPath;
                } else {
                    destPath = curGroup.currentTask().srcPath;
                }
                /* check this task group belongs to removed sdcard or not */
                if (isRemoveGroup(removedSdcardList, destPath)) {
                    if (DBG) {
                        Log.d("AsusWebStorage.java", "onSdcardRemoved contains, begin to remove curGroup.getUuid():"
                                + curGroup.getUuid());
                    }
                    if (mCurTask != null && mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
                        if (DBG) {
                            Log.d("AsusWebStorage.java", "onSdcardRemoved remove mCurTask");
                        }
                        mCurTask.cancel();
                        if (mCurTask.taskInfo.getTaskType() == 0) {
                            File file = new File(mCurTask.taskInfo.getTmpPath());
                            boolean isSuccess = file.delete();
                            if (DBG) {
                                Log.d("AsusWebStorage.java", "isSuccess:" + isSuccess);
                            }
                        }
                        // Set only when the running task itself was removed. Otherwise mCurTask is
                        // left as it is and nothing new starts.
                        isStartNewTask = true;
                    }
                    sendOnTaskStateChanged(curGroup.currentTask(), 2);
                    removeGroup(curGroup);
                } else {
                    if (DBG) { Log.d("AsusWebStorage.java", "onSdcardRemoved not contains destPath:" + destPath); }
                }
            }
        }

        if (mOnlyWifiGroupsList.size() > 0) {
            for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
                AsusWebStorageTaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);
                if (curGroup.currentTask().getTaskType() == 0) {
                    destPath = curGroup.currentTask().dstPath;
                } else {
                    destPath = curGroup.currentTask().srcPath;
                }
                /* check this task group belongs to removed sdcard or not */
                if (isRemoveGroup(removedSdcardList, destPath)) {
                    if (DBG) {
                        Log.d("AsusWebStorage.java", "onSdcardRemoved contains, begin to remove curGroup.getUuid():"
                                + curGroup.getUuid());
                    }
                    if (mCurTask != null && mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
                        if (DBG) {
                            Log.d("AsusWebStorage.java", "onSdcardRemoved remove mCurTask");
                        }
                        mCurTask.cancel();
                        if (mCurTask.taskInfo.getTaskType() == 0) {
                            File file = new File(mCurTask.taskInfo.getTmpPath());
                            boolean isSuccess = file.delete();
                            if (DBG) {
                                Log.d("AsusWebStorage.java", "isSuccess:" + isSuccess);
                            }
                        }
                        isStartNewTask = true;
                    }
                    sendOnTaskStateChanged(curGroup.currentTask(), 2);
                    removeGroup(curGroup);
                } else {
                    if (DBG) { Log.d("AsusWebStorage.java", "onSdcardRemoved not contains destPath:" + destPath); }
                }
            }
        }

        if (DBG) {
            Log.d("AsusWebStorage.java","  mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size()
                             + "  mOnlyWifiGroupsList.size() = " + mOnlyWifiGroupsList.size() + " isStartNewTask:" + isStartNewTask);
        }

        // The general list takes precedence. The wifi-only list is used only when the general list
        // is empty.
        if (mTaskInfoGroupsList.size() > 0) {
            if (isStartNewTask) {
                AsusWebStorageTaskInfoGroup curGroup = mTaskInfoGroupsList.get(0);
                // The new task wraps the group's current task info, so it resumes that entry
                // rather than the group's first child.
                mCurTask = new AsusWebStorageIOTask(curGroup.getContext(), (AsusWebStorageTaskInfo)curGroup.currentTask());
                if (DBG) {
                    Log.d("AsusWebStorage.java","  task file name = " + mCurTask.taskInfo.getFileName());
                }
                if (DBG) { Log.d("AsusWebStorage.java", "  task status = " + mCurTask.taskInfo.getStatus()); }

                // A paused task still becomes mCurTask but is not executed.
                if(!mCurTask.isPause()) {
                    executeTask(mCurTask, false);
                }
            } else {
                if (DBG) { Log.d("AsusWebStorage.java", "don't need to start new task!"); }
            }
        } else if (mOnlyWifiGroupsList.size() > 0) {
            if (isStartNewTask) {
                AsusWebStorageTaskInfoGroup curGroup = mOnlyWifiGroupsList.get(0);
                mCurTask = new AsusWebStorageIOTask(curGroup.getContext(), (AsusWebStorageTaskInfo)curGroup.currentTask());
                if (DBG) {
                    Log.d("AsusWebStorage.java","  task file name = " + mCurTask.taskInfo.getFileName());
                }
                if (DBG) { Log.d("AsusWebStorage.java", "  task status = " + mCurTask.taskInfo.getStatus()); }

                if(!mCurTask.isPause()) {
                    executeTask(mCurTask, false);
                }
            } else {
                if (DBG) { Log.d("AsusWebStorage.java", "don't need to start new task!"); }
            }
        } else {
            // With no groups left, mCurTask is cleared even if it was not removed above.
            mCurTask = null;
        }

        if (DBG) { Log.d("AsusWebStorage.java","----- [onSdcardRemoved] end ------"); }
    }

    @Override
    void cancel(String taskId) {
        if (DBG) {
            Log.d("AsusWebStorage.java","----- [cancel] start ------");
            Log.d("AsusWebStorage.java","  taskId = " + taskId);
            if (mCurTask != null) {
                Log.d("AsusWebStorage.java","  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
                Log.d("AsusWebStorage.java","  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d("AsusWebStorage.java","  mCurTask status = " + mCurTask.taskInfo.getStatus());
            } else {
                Log.d("AsusWebStorage.java","  mCurTask = null");
            }
        }

        boolean bFound = false;
        if (mTaskInfoGroupsList.size() > 0 && taskId != null && taskId.length() > 0){
            for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                TaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                for (int j = 0; j < curGroup.getCount(); j++){
                    if (DBG) {
                        Log.d("AsusWebStorage.java","taskId="+taskId+
                                " curGroup.getCount():"+curGroup.getCount()+
                                " curGroup.getUuid:"+curGroup.getUuid());
                    }
                    if (DBG) {
                        Log.d("AsusWebStorage.java","taskid:"+curGroup.getChildAt(j).getTaskId()+
                                          " name:"+curGroup.getChildAt(j).getFileName());
                    }
                    // A match on any child, not only the group's current task, takes the whole
                    // group out.
                    if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                        if (DBG) { Log.d("AsusWebStorage.java", "cancel notify cancel action"); }
                        bFound = true;
                        sendOnTaskStateChanged(curGroup.getChildAt(j), 2);
                        break;
                    }
                }

                if (!bFound) {
                    if (DBG) { Log.d("AsusWebStorage.java","  bFound == false"); }
                    continue;
                } else {
                    if (DBG) { Log.d("AsusWebStorage.java","  bFound == true mCurTask.getGroup().getUuid():" + mCurTask.getGroup().getUuid()); }
                    // If the matched group owns the running task, that task is canceled, its temp
                    // file is removed for type 0, and removeGroupAndStartNewOne is called. Any
                    // other group only goes through removeGroup.
                    if (mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
                        if (DBG) { Log.d("AsusWebStorage.java", "cancel removeGroupAndStartNewOne"); }
                        if (mCurTask != null) {
                            mCurTask.cancel();
                            if (mCurTask.taskInfo.getTaskType() == 0) {
                                File file = new File(mCurTask.taskInfo.getTmpPath());
                                boolean isSuccess = file.delete();
                                if (DBG) { Log.d("AsusWebStorage.java", "isSuccess:" + isSuccess); }
                            }
                        }
                        removeGroupAndStartNewOne((AsusWebStorageTaskInfoGroup) curGroup);
                    } else {
                        if (DBG) { Log.d("AsusWebStorage.java", "cancel removeGroup"); }
                        removeGroup((AsusWebStorageTaskInfoGroup) curGroup);
                    }
                    // Stops after the first matching group, so any later group with the same id is
                    // left untouched.
                    break;
                }
            }
            if (DBG) { Log.d("AsusWebStorage.java","----- [cancel] end ------"); }
        }
        // The wifi-only groups are searched only when the general list gave no match.
        if (!bFound) {
            if (mOnlyWifiGroupsList.size() > 0 && taskId != null && taskId.length() > 0){
                for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
                    TaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);
                    for (int j = 0; j < curGroup.getCount(); j++){
                        if (DBG) {
                            Log.d("AsusWebStorage.java","mOnlyWifiGroupsList taskId="+taskId+
                                    " curGroup.getCount():"+curGroup.getCount()+
                                    " curGroup.getUuid:"+curGroup.getUuid());
                        }
                        if (DBG) {
                            Log.d("AsusWebStorage.java","taskid:"+curGroup.getChildAt(j).getTaskId()+
                                              " name:"+curGroup.getChildAt(j).getFileName());
                        }
                        if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                            if (DBG) { Log.d("AsusWebStorage.java", "cancel notify cancel action"); }
                            bFound = true;
                            sendOnTaskStateChanged(curGroup.getChildAt(j), 2);
                            break;
                        }
                    }

                    if (!bFound) {
                        if (DBG) { Log.d("AsusWebStorage.java","  bFound == false"); }
                        continue;
                    } else {
                        if (DBG) { Log.d("AsusWebStorage.java","  bFound == true mCurTask.getGroup().getUuid():" + mCurTask.getGroup().getUuid()); }
                        // Same handling as for the general list: the running group is replaced,
                        // any other group is just removed.
                        if (mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
                            if (DBG) { Log.d("AsusWebStorage.java", "cancel removeGroupAndStartNewOne"); }
                            if (mCurTask != null) {
                                mCurTask.cancel();
                                if (mCurTask.taskInfo.getTaskType() == 0) {
                                    File file = new File(mCurTask.taskInfo.getTmpPath());
                                    boolean isSuccess = file.delete();
                                    if (DBG) { Log.d("AsusWebStorage.java", "isSuccess:" + isSuccess); }
                                }
                            }
                            removeGroupAndStartNewOne((AsusWebStorageTaskInfoGroup) curGroup);
                        } else {
                            if (DBG) { Log.d("AsusWebStorage.java", "cancel removeGroup"); }
                            removeGroup((AsusWebStorageTaskInfoGroup) curGroup);
                        }
                        break;
                    }
                }
                if (DBG) { Log.d("AsusWebStorage.java","----- [cancel] end ------"); }
            }
        }
    }

}
