package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;
import android.util.Log;
import com.teltario.service.cloudstorage.skyDrive.SkyDriveFile;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveOperationException;
import com.microsoft.live.LiveUploadOperationListener;
import com.microsoft.live.OverwriteOption;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

public class SkyDrive extends CloudBase {

    private static final boolean DBG = MgrLog.DBG;

    /**
     * The one task chosen to run. It is replaced whenever another task is picked and set to null
     * when no group is left.
     */
    private SkyDriveIOTask mCurTask;
    /**
     * Groups are split by net type; a group lives in exactly one of these lists, chosen by
     * getNetType() == 1.
     */
    private ArrayList<SkyDriveTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<SkyDriveTaskInfoGroup>();
    private ArrayList<SkyDriveTaskInfoGroup> mOnlyWifiGroupsList = new ArrayList<SkyDriveTaskInfoGroup>();

    /**
     * Single-thread executors: database removals run one at a time in the order they are queued,
     * and upload I/O never runs in parallel.
     */
    private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();
    private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();

    /**
     * Group that carries the token used for its uploads.
     */
    final class SkyDriveTaskInfoGroup extends TaskInfoGroup{

        private String token = null;

        public SkyDriveTaskInfoGroup(Context context, String uuid, String token) {
            super(context, SkyDrive.this.getCloudType(), uuid);
            this.token = token;
        }

        public String getToken() {
            return this.token;
        }
    }

    private void executeUploadFile(final SkyDriveIOTask task,
            final LiveConnectClient client) {
        final File file = new File(task.taskInfo.getSrcPath());
        final String dstPath = task.taskInfo.getDstPath();
        // Precondition: a non-empty destination and an existing source. Otherwise the task fails
        // with 104 and its whole group is dropped.
        if (dstPath == null || dstPath.length() == 0 || !file.exists()) {
            Log.e("SkyDrive.java", "----- [executeUploadTask] checkerror start ------");
            Log.e("SkyDrive.java", "  fileName = " + task.taskInfo.getFileName());
            Log.e("SkyDrive.java", "  status = " + task.taskInfo.getStatus());
            Log.e("SkyDrive.java", "  desPath= " + dstPath);
            Log.e("SkyDrive.java", "  file.exists() = " + file.exists());
            Log.e("SkyDrive.java", "----- [executeUploadTask] checkerror end ------");
            task.taskInfo.setErrorCode(104);
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getGroup());
        } else {
            // A removed card reports state 2 and drops the group without setting the task status
            // to 6.
            if (isExternalSdcardRemoved(task.context, task.taskInfo.getSrcPath())) {
                Log.e("SkyDrive.java", "executeUploadTask, external sdcard is Removed!");
                sendOnTaskStateChanged(task.taskInfo, 2);
                removeGroupAndStartNewOne(task.getGroup());
                return;
            }
            if (DBG) {
                Log.d("SkyDrive.java", "----- [executeUploadTask] ------");
                Log.d("SkyDrive.java", "  ProgressIndex ="
                        + task.getGroopProgressIndex());
                Log.d("SkyDrive.java", "  ProgressSize ="
                        + task.getGroupProcessSize());
                Log.d("SkyDrive.java",
                        "  TotalSize ="
                                + task.getGroup().getTotalFileSize(false));
                Log.d("SkyDrive.java", "  TaskSize ="
                        + task.taskInfo.getSize());
                Log.d("SkyDrive.java", "  desPath  =" + dstPath);
                Log.d("SkyDrive.java", "  filepath =" + file.getAbsolutePath());
                Log.d("SkyDrive.java", "----- [executeUploadTask]  ------");
            }
            Log.d("SkyDrive.java", "executeUploadFile fileName = " + task.taskInfo.getFileName());
            if(file.isDirectory()){
                if (DBG) {
                    Log.d("SkyDrive.java","----- [executeUploadTask] file.isDirectory() start ------");
                     Log.d("SkyDrive.java","  fileName = " + task.taskInfo.getFileName());
                     Log.d("SkyDrive.java","  status = " + task.taskInfo.getStatus());
                     Log.d("SkyDrive.java","  file.exists() = " + file.exists());
                     Log.d("SkyDrive.java","----- [executeUploadTask] file.isDirectory() end ------");
               }
                // Folders are handled by updateDictionary, not uploaded as files.
                this.updateDictionary(task,client,file);
            } else {
                // Status 1 is set before the upload starts, so the first progress callback finds
                // the task already marked running.
                task.setStatus(1,true);
                     // Rename keeps an existing file with the same name in dstPath instead of
                     // replacing it. The operation is kept on the task until a terminal callback
                     // clears it.
                     task.uploadOperation = client
                    .uploadAsync(
                             dstPath,
                             file.getName(),
                             file,
                             OverwriteOption.Rename,
                             new LiveUploadOperationListener() {
                         // Kept per upload and shared by all its progress callbacks; lastProcess
                         // only moves when a report is sent, so small steps add up until one
                         // passes a threshold.
                         long lastProcess = 0;
                         long curProcess = 0;
                                 @Override
                                 public void onUploadProgress(
                                         final int arg0, final int arg1,
                                         final LiveOperation arg2) {
                                     // Progress is applied on the main thread, and is dropped once
                                     // the task is cancelled or paused, so a paused task does not
                                     // keep reporting.
                                     runInMainThread(new Runnable() {
                                         @Override
                                         public void run() {
                                             if(task.isCancel() || task.isPause()) return;
                                             // arg0 is the total size and arg1 the bytes still to
                                             // send, so the difference is bytes sent so far. For a
                                             // 10,000,000-byte file, 1 percent is 100,000 bytes
                                             // and fires before 512 KB (524,288 bytes); above
                                             // 52,428,800 bytes the 512 KB limit is the smaller
                                             // step.
                                             curProcess = arg0 - arg1;
                                             task.taskInfo.progress = curProcess;
                                             // report after 1 percent or 512 KB of progress
                                             if (curProcess - lastProcess > arg0 * 0.01 ||
                                                     curProcess - lastProcess > 512*1024) {
                                                 sendOnTaskProcess(
                                                         task.taskInfo, arg0,
                                                         curProcess);
                                                 lastProcess = curProcess;
                                             }
                                         }
                                     });
                                 }
                                 @Override
                                 public void onUploadFailed(
                                         final LiveOperationException arg0,
                                         final LiveOperation arg1) {
                                     if (DBG) {
                                         Log.e("SkyDrive.java","----- [executeUploadTask] onUploadFailed start ------");
                                         Log.e("SkyDrive.java","  fileName = " + task.taskInfo.getFileName());
                                         Log.e("SkyDrive.java","  status = " + task.taskInfo.getStatus());
                                         Log.e("SkyDrive.java", "  isfirst = "
                                                         + task.taskInfo.isFirst()
                                                         + "");
                                         if (arg0 != null) {
                                             Log.e("SkyDrive.java",
                                                     "  LiveOperationException = "
                                                             + arg0.getMessage());
                                         }
                                         Log.e("SkyDrive.java","----- [executeUploadTask] onUploadFailed end ------");
                                     }
                                     // Without a result body there is no server code to map, so
                                     // the task fails with the generic 206 and its group is
                                     // dropped.
                                     if (arg1 == null || arg1.getResult() == null) {
                                         Log.d("SkyDrive.java","onUploadFailed arg1 == null || arg1.getResult() == null");
                                         runInMainThread(new Runnable() {
                                             @Override
                                             public void run() {
                                                 // The operation reference is cleared before the
                                                 // cancel or pause check, so it is released even when
                                                 // the result is then ignored.
                                                 task.uploadOperation = null;
                                                 if (task.isCancel()|| task.isPause()) return;
                                                 task.taskInfo.setErrorCode(206);
                                                 if (arg0 != null) {
                                                     task.taskInfo.setErrorMsg(arg0.getMessage());
                                                 }
                                                 task.setStatus(6, true);
                                                 removeGroupAndStartNewOne(task.getGroup());
                                             }
                                         });
                                     } else {
                                         if(DBG) Log.d("SkyDrive.java", "onUploadFailed LiveOperation  = " + arg1.getResult().toString());
                                         JSONObject jObject = arg1.getResult();
                                         // When the result has no "error" object, nothing is done
                                         // here: the status is not changed and no next task is
                                         // started.
                                         if (jObject.has("error")) {
                                             JSONObject error = jObject
                                                     .optJSONObject("error");
                                            if(DBG) Log.d("SkyDrive.java", "onUploadFailed error:" + error);
                                             if (error != null) {
                                                 final String message = error.optString("message");
                                                 final String code = error.optString("code");
                                                 if(DBG) Log.d("SkyDrive.java", "onUploadFailed code:" + code+" message:" + message);
                                                 runInMainThread(new Runnable() {
                                                     @Override
                                                     public void run() {
                                                         task.uploadOperation = null;
                                                         if (task.isCancel()|| task.isPause()) return;
                                                         // Mapping: user_forbidden with the permission
                                                         // message becomes 6009, any other non-empty code
                                                         // goes through transformErrorCode, and an empty code
                                                         // falls back to 206.
                                                         if (code != null && code.length() > 0) {
                                                             if(code.equals("user_forbidden") &&
                                                                     message != null && message.length() > 0) {
                                                                 if(message.contains("The user doesn't have permission to perform this operation on resource")) {
                                                                     Log.e("SkyDrive.java", "ganxin file name error");
                                                                     task.taskInfo.setErrorCode(6009);
                                                                 } else {
                                                                     task.taskInfo.setErrorCode(transformErrorCode(code));
                                                                 }
                                                             } else {
                                                                 task.taskInfo.setErrorCode(transformErrorCode(code));
                                                             }
                                                         } else {
                                                             task.taskInfo.setErrorCode(206);
                                                         }
                                                         task.taskInfo.setErrorMsg(message);
                                                         task.setStatus(6, true);
                                                     }
                                                 });
                                                 // This removal decision is made outside the posted
                                                 // runnable, so it is not deferred with it and is not
                                                 // skipped for a cancelled or paused task. Results 0
                                                 // and 2 both drop the group; any other result leaves
                                                 // the group in place and starts no other task.
                                                 int errResponse = transformErrorCode(code);
                                                 if(isRemovedByErrorCode(errResponse)==0) {
                                                     if(DBG) Log.d("SkyDrive.java", "onUploadFailed ConstantValue.REMOVE_TASK");
                                                     removeGroupAndStartNewOne(task.getGroup());
                                                 } else if(isRemovedByErrorCode(errResponse) == 2) {
                                                     if(DBG) Log.d("SkyDrive.java", "onUploadFailed ConstantValue.REFRESH_TOKEN");
                                                     removeGroupAndStartNewOne(task.getGroup());
                                                 }
                                             } else {
                                                 // With no parsable error object the task keeps its
                                                 // status and the queue is not advanced.
                                                 if (DBG)Log.d("SkyDrive.java", "onUploadFailed error == null");
                                             }
                                         }
                                     }
                                 }
                                 @Override
                                 public void onUploadCompleted(
                                         final LiveOperation op) {
                                     JSONObject jObject = op.getResult();
                                     if (DBG) {
                                         Log.d("SkyDrive.java","----- [executeUploadTask] onUploadCompleted start ------");
                                         Log.d("SkyDrive.java","  result = " + op.getResult());
                                         Log.d("SkyDrive.java","  dstPath = " + task.taskInfo.getDstPath());
                                         Log.d("SkyDrive.java","  fileName = " + task.taskInfo.getFileName());
                                         Log.d("SkyDrive.java","  fileId = " + task.taskInfo.getFileId());
                                         Log.d("SkyDrive.java","  status = " + task.taskInfo.getStatus());
                                         Log.d("SkyDrive.java","----- [executeUploadTask] onUploadCompleted end ------");
                                     }
                                     if (jObject.has("error") == false) {
                                         try {
                                             // A result that cannot be parsed for an id only loses
                                             // the file id; the upload still counts as done below.
                                             SkyDriveFile skyDriveFile = SkyDriveFile.create(jObject);
                                             String idFile = skyDriveFile.getId();
                                             task.taskInfo.setFileId(idFile);
                                         } catch (Exception e) {
                                             Log.e("SkyDrive.java", "onUploadCompleted Exception:" + e.toString());
                                         }
                                         // Sends a final full-size report, since the threshold
                                         // above can skip the last chunk. It is sent before the
                                         // cancel or pause check, so it goes out in either case.
                                         sendOnTaskProcess(task.taskInfo,task.taskInfo.size,task.taskInfo.size);
                                         runInMainThread(new Runnable() {
                                             @Override
                                             public void run() {
                                                 task.uploadOperation = null;
                                                 if (task.isCancel()|| task.isPause()) return;
                                                 task.setStatus(5, true);
                                                 // Moves on to the next task of the same group, or
                                                 // drops the group when none is left.
                                                 startNewTask(task);
                                             }
                                         });
                                     } else {
                                         JSONObject error = jObject.optJSONObject("error");
                                         if(DBG) Log.d("SkyDrive.java", "onUploadCompleted error:" + error);
                                         if (error != null) {
                                             final String message = error.optString("message");
                                             final String code = error.optString("code");
                                             if(DBG) Log.d("SkyDrive.java", "onUploadCompleted code:" + code+" message:" + message);
                                             runInMainThread(new Runnable() {
                                                 @Override
                                                 public void run() {
                                                     task.uploadOperation = null;
                                                     if (task.isCancel()|| task.isPause()) return;
                                                     if (code != null && code.length() > 0) {
                                                         if(code.equals("user_forbidden") &&
                                                                 message != null && message.length() > 0) {
                                                             if(message.contains("The user doesn't have permission to perform this operation on resource")) {
                                                                 Log.e("SkyDrive.java", "ganxin onUploadCompleted file name error");
                                                                 task.taskInfo.setErrorCode(6009);
                                                             } else {
                                                                 task.taskInfo.setErrorCode(transformErrorCode(code));
                                                             }
                                                         } else {
                                                             task.taskInfo.setErrorCode(transformErrorCode(code));
                                                         }
                                                     } else {
                                                         task.taskInfo.setErrorCode(206);
                                                     }
                                                     task.taskInfo.setErrorMsg(message);
                                                     task.setStatus(6, true);
                                                 }
                                             });
                                             // Same rule as in onUploadFailed: results 0 and 2
                                             // drop the group and move on; other results keep it
                                             // and start nothing.
                                             int errResponse = transformErrorCode(code);
                                             if(isRemovedByErrorCode(errResponse)==0) {
                                                 if(DBG) Log.d("SkyDrive.java", "onUploadCompleted ConstantValue.REMOVE_TASK");
                                                 removeGroupAndStartNewOne(task.getGroup());
                                             } else if(isRemovedByErrorCode(errResponse) == 2) {
                                                 if(DBG) Log.d("SkyDrive.java", "onUploadCompleted ConstantValue.REFRESH_TOKEN");
                                                 removeGroupAndStartNewOne(task.getGroup());
                                             }
                                         } else {
                                             // As in onUploadFailed, an unparsable error leaves
                                             // the task status unchanged and starts no other task.
                                             if(DBG) Log.d("SkyDrive.java", "onUploadCompleted error == null");
                                         }
                                     }
                                 }
                             }, task, mIOTaskExecutor);
            }
        }
    }

    /**
     * Advances within the current group. Only when the group is exhausted does control pass to
     * another group.
     */
    private void startNewTask(SkyDriveIOTask task) {
        if (task.getGroup().hasNext()) {
            TaskInfo taskInfo = task.taskInfo.getGroup().nextTask();
            mCurTask = new SkyDriveIOTask(task.context,
                    (SkyDriveTaskInfo) taskInfo);
            executeTask(mCurTask, true);
        } else {
            removeGroupAndStartNewOne((SkyDriveTaskInfoGroup)task.getGroup());
        }
    }

    /**
     * Removes the group from its list at once, but the database rows are deleted later on
     * mAddTaskExecutor. Unlike removeGroupAndStartNewOne, this starts no other task.
     */
    private void removeGroup(final SkyDriveTaskInfoGroup group) {
        if (DBG) {
            Log.d("SkyDrive.java", "----- [removeGroup] start ------");
            Log.d("SkyDrive.java", "before mTaskInfoGroupsList.size() = "
                    + mTaskInfoGroupsList.size() + ", mOnlyWifiGroupsList.size() = "+mOnlyWifiGroupsList.size());
            Log.d("SkyDrive.java", "  group.getId() = " + group.getUuid()+", group.getNetType():"+group.getNetType());
        }
        // net type 1: wifi-only group
        if(group.getNetType() == 1) {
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
        if (DBG){
            Log.d("SkyDrive.java", "after mTaskInfoGroupsList.size() = "
                    + mTaskInfoGroupsList.size() + ", mOnlyWifiGroupsList.size() = "+mOnlyWifiGroupsList.size());
            Log.d("SkyDrive.java", "----- [removeGroup] end ------");
        }
    }

    /**
     * Drops the group, then picks the next group to run. The database cleanup is queued and may
     * finish after the next task has already started.
     */
    private void removeGroupAndStartNewOne(final SkyDriveTaskInfoGroup group) {
        if (DBG) {
            Log.d("SkyDrive.java", "----- [removeGroupAndStartNewOne] start ------");
            Log.d("SkyDrive.java", "  group.getId() = " + group.getUuid());
            Log.d("SkyDrive.java", "  group.getNetType() = " + group.getNetType());
            Log.d("SkyDrive.java", "----- [removeGroupAndStartNewOne] end ------");
        }
        if(group.getNetType() == 1) {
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

        if (DBG) Log.d("SkyDrive.java", "group.currentTask().isError():"+group.currentTask().isError());
        // The running task is cancelled only if it belongs to the removed group and that group's
        // current task is in error. A finished group leaves mCurTask alone, since it is replaced
        // below anyway.
        if (mCurTask != null && mCurTask.getGroup().getUuid().equals(group.getUuid())&&group.currentTask().isError()) {
            if(DBG) Log.d("SkyDrive.java", "removeGroupAndStartNewOne cancel mCurtask");
            mCurTask.cancel();
        }

        if (DBG) Log.d("SkyDrive.java", "mTaskInfoGroupsList.size()="+mTaskInfoGroupsList.size()+", mOnlyWifiGroupsList.size()="+mOnlyWifiGroupsList.size());
        // prefer groups of the same net type as the removed one
        if (group.getNetType() == 1){
            if(mOnlyWifiGroupsList.size()>0) {
                SkyDriveTaskInfoGroup temp = mOnlyWifiGroupsList.get(0);
                mCurTask = new SkyDriveIOTask(temp.getContext(), (SkyDriveTaskInfo)temp.currentTask());
                if (DBG) Log.d("SkyDrive.java", "mOnlyWifiGroupsList task file name = "+mCurTask.taskInfo.getFileName());
                if (DBG) Log.d("SkyDrive.java", "  task status = "+mCurTask.taskInfo.getStatus());
                // A paused task still becomes mCurTask but is not executed, so the queue waits on
                // it.
                if(!mCurTask.isPause()) {
                    executeTask(mCurTask, true);
                }
            } else {
                if (mTaskInfoGroupsList.size() > 0){
                    SkyDriveTaskInfoGroup temp = mTaskInfoGroupsList.get(0);
                    mCurTask = new SkyDriveIOTask(temp.getContext(), (SkyDriveTaskInfo)temp.currentTask());
                    if (DBG) Log.d("SkyDrive.java", "  task file name = "+mCurTask.taskInfo.getFileName());
                    if (DBG) Log.d("SkyDrive.java", "  task status = "+mCurTask.taskInfo.getStatus());
                    if(!mCurTask.isPause()) {
                        executeTask(mCurTask, true);
                    }
                } else {
                    // No group is left in either list, so nothing runs until a new group is added.
                    mCurTask = null;
                }
            }
        } else {
            if(mTaskInfoGroupsList.size()>0) {
                SkyDriveTaskInfoGroup temp = mTaskInfoGroupsList.get(0);
                mCurTask = new SkyDriveIOTask(temp.getContext(), (SkyDriveTaskInfo)temp.currentTask());
                if (DBG) Log.d("SkyDrive.java", "  task file name = "+mCurTask.taskInfo.getFileName());
                if (DBG) Log.d("SkyDrive.java", "  task status = "+mCurTask.taskInfo.getStatus());
                if(!mCurTask.isPause()) {
                    executeTask(mCurTask, true);
                }
            } else if(mOnlyWifiGroupsList.size() > 0) {
                SkyDriveTaskInfoGroup temp = mOnlyWifiGroupsList.get(0);
                mCurTask = new SkyDriveIOTask(temp.getContext(), (SkyDriveTaskInfo)temp.currentTask());
                if (DBG) Log.d("SkyDrive.java", "mOnlyWifiGroupsList task file name = "+mCurTask.taskInfo.getFileName());
                if (DBG) Log.d("SkyDrive.java", "  task status = "+mCurTask.taskInfo.getStatus());
                if(!mCurTask.isPause()) {
                    executeTask(mCurTask, true);
                }
            } else {
                mCurTask = null;
            }
        }

        if (DBG) Log.d("SkyDrive.java", "----- [removeGroupAndStartNewOne] end ------");
    }
}
