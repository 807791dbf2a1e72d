package com.teltario.service.cloudstorage.dumgr;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps two queues of task groups, normal and Wi-Fi-only, a single current IO task in mCurTask,
 * and a single-thread executor for IO.
 */
public class SkyDrive extends CloudBase {
    private static final boolean DBG = MgrLog.DBG;
    private DBProvider mDBProvider;
    private ArrayList<SkyDriveTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<>();
    private ArrayList<SkyDriveTaskInfoGroup> mOnlyWifiGroupsList = new ArrayList<>();
    private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();
    private SkyDriveIOTask mCurTask;

    /**
     * Task group for this cloud that also keeps the token given at creation. The cloud type comes
     * from the enclosing SkyDrive.
     */
    final class SkyDriveTaskInfoGroup extends TaskInfoGroup {
        private String token = null;

        public SkyDriveTaskInfoGroup(Context context, String groupId, String token) {
            super(context, SkyDrive.this.getCloudType(), groupId);
            this.token = token;
        }

        public String getToken() {
            return token;
        }
    }

    /**
     * Cancels and removes, in both lists, every group whose current task path isRemoveGroup
     * matches against the removed card ids. It then starts a new task only if the current one was
     * among them.
     */
    @Override
    void onSdcardRemoved(Context context, ArrayList<String> mSDcardId) {
        if (DBG) {
            Log.d("SkyDrive.java", "----- [onSdcardRemoved] start ------");
            Log.d("SkyDrive.java", "mRemovedSdcardList.size:" + mSDcardId.size());
            if (mCurTask != null) {
                Log.d("SkyDrive.java", "  mCurTask uuid = " + mCurTask.getGroup().getUuid());
                Log.d("SkyDrive.java", "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d("SkyDrive.java", "  mCurTask status = " + mCurTask.taskInfo.getStatus());
            } else {
                Log.d("SkyDrive.java", "  mCurTask = null");
            }
        }
        boolean isStartNewTask = false;
        // handle task group list
        if (mTaskInfoGroupsList.size() > 0) {
            for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                SkyDriveTaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                String destPath = null;
                // For task type 0 the local path is the destination, for other types the source.
                // Either way it is the path checked against the removed card ids.
                if (curGroup.currentTask().getTaskType() == 0) {
                    destPath = curGroup.currentTask().dstPath;
                } else {
                    destPath = curGroup.currentTask().srcPath;
                }
                if (isRemoveGroup(mSDcardId, destPath)) {
                    if (DBG)
                        Log.d("SkyDrive.java", "onSdcardRemoved contains, begin to remove curGroup.getUuid():" + curGroup.getUuid());
                    if (mCurTask != null && mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
                        if (DBG)
                            Log.d("SkyDrive.java", "onSdcardRemoved remove mCurTask");
                        mCurTask.cancel();
                        //Delete the cache file which is incompleted
                        if (mCurTask.taskInfo.getTaskType() == 0) {
                            // Type 0 tasks write to a temporary path. After cancel the incomplete
                            // temp file is deleted, and a failed delete is only logged.
                            File tmpFile = new File(mCurTask.taskInfo.getTmpPath());
                            boolean isSuccess = tmpFile.delete();
                            if (DBG)
                                Log.d("SkyDrive.java", "isSuccess:" + isSuccess);
                        }
                        // A new task is needed only when the removed group owns mCurTask.
                        isStartNewTask = true;
                    }
                    sendOnTaskStateChanged(curGroup.currentTask(), 2);// notify cancel action to UI
                    removeGroup(curGroup);
                } else {
                    if (DBG)
                        Log.d("SkyDrive.java", "onSdcardRemoved not contains destPath:" + destPath);
                }
            }
        }

        // handle only WIFI task group list
        if (mOnlyWifiGroupsList.size() > 0) {
            for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
                SkyDriveTaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);
                String destPath = null;
                if (curGroup.currentTask().getTaskType() == 0) {
                    destPath = curGroup.currentTask().dstPath;
                } else {
                    destPath = curGroup.currentTask().srcPath;
                }
                if (isRemoveGroup(mSDcardId, destPath)) {
                    if (DBG)
                        Log.d("SkyDrive.java", "onSdcardRemoved contains, begin to remove curGroup.getUuid():" + curGroup.getUuid());
                    if (mCurTask != null && mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
                        if (DBG)
                            Log.d("SkyDrive.java", "onSdcardRemoved remove mCurTask");
                        mCurTask.cancel();
                        //Delete the cache file which is incompleted
                        if (mCurTask.taskInfo.getTaskType() == 0) {
                            File tmpFile = new File(mCurTask.taskInfo.getTmpPath());
                            boolean isSuccess = tmpFile.delete();
                            if (DBG)
                                Log.d("SkyDrive.java", "isSuccess:" + isSuccess);
                        }
                        isStartNewTask = true;
                    }
                    sendOnTaskStateChanged(curGroup.currentTask(), 2);// notify cancel action to UI
                    removeGroup(curGroup);
                } else {
                    if (DBG)
                        Log.d("SkyDrive.java", "onSdcardRemoved not contains destPath:" + destPath);
                }
            }
        }

        if (DBG)
            Log.d("SkyDrive.java", "  mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size() + "  mOnlyWifiGroupsList.size() = "
                    + mOnlyWifiGroupsList.size() + " isStartNewTask:" + isStartNewTask);
        // restart one task group
        if (mTaskInfoGroupsList.size() > 0) {
            // Normal groups take precedence over Wi-Fi-only groups when the next task is picked,
            // and the first remaining group is used.
            if (isStartNewTask) {
                SkyDriveTaskInfoGroup childGroup = mTaskInfoGroupsList.get(0);
                mCurTask = new SkyDriveIOTask(childGroup.getContext(), (SkyDriveTaskInfo) childGroup.currentTask());
                if (DBG)
                    Log.d("SkyDrive.java", "  task file name = " + mCurTask.taskInfo.getFileName());
                if (DBG)
                    Log.d("SkyDrive.java", "  task status = " + mCurTask.taskInfo.getStatus());
                // A task built from paused info becomes mCurTask but is not executed.
                if (!mCurTask.isPause()) {
                    executeTask(mCurTask, false);
                }
            } else {
                if (DBG)
                    Log.d("SkyDrive.java", "don't need to start new task!");
            }
        } else if (mOnlyWifiGroupsList.size() > 0) {
            if (isStartNewTask) {
                SkyDriveTaskInfoGroup childGroup = mOnlyWifiGroupsList.get(0);
                mCurTask = new SkyDriveIOTask(childGroup.getContext(), (SkyDriveTaskInfo) childGroup.currentTask());
                if (DBG)
                    Log.d("SkyDrive.java", "  task file name = " + mCurTask.taskInfo.getFileName());
                if (DBG)
                    Log.d("SkyDrive.java", "  task status = " + mCurTask.taskInfo.getStatus());
                if (!mCurTask.isPause()) {
                    executeTask(mCurTask, false);
                }
            } else {
                if (DBG)
                    Log.d("SkyDrive.java", "don't need to start new task!");
            }
        } else {
            // With no groups left in either list there is no current task.
            mCurTask = null;
        }
        if (DBG)
            Log.d("SkyDrive.java", "----- [onSdcardRemoved] end ------");
    }

    /**
     * Cancels the group containing the task with this id, notifying listeners with status 2 first.
     */
    @Override
    void cancel(String taskId) {
        if (DBG) {
            Log.d("SkyDrive.java", "----- [cancel] start ------");
            Log.d("SkyDrive.java", "  taskId = " + taskId);
            if (mCurTask != null) {
                Log.d("SkyDrive.java", "  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
                Log.d("SkyDrive.java", "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d("SkyDrive.java", "  mCurTask status = " + mCurTask.taskInfo.getStatus());
            } else {
                Log.d("SkyDrive.java", "  mCurTask = null");
            }
        }
        boolean bFound = false;
        // Null or empty ids are ignored. The normal list is searched first and the Wi-Fi-only list
        // only if nothing matched. The first group holding the id is handled, and the whole group
        // is removed, not just the matching child.
        if (mTaskInfoGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {
            for (int k = 0; k < mTaskInfoGroupsList.size(); k++) {
                TaskInfoGroup curGroup = (TaskInfoGroup) mTaskInfoGroupsList.get(k);
                for (int i = 0; i < curGroup.getCount(); i++) {
                    if (DBG)
                        Log.d("SkyDrive.java", "taskId=" + taskId + " curGroup.getCount():" + curGroup.getCount() + " curGroup.getUuid:"
                                + curGroup.getUuid());
                    if (DBG)
                        Log.d("SkyDrive.java", "taskid:" + curGroup.getChildAt(i).getTaskId() + " name:" + curGroup.getChildAt(i).getFileName());

                    if (curGroup.getChildAt(i).getTaskId().equals(taskId)) {
                        if (DBG)
                            Log.d("SkyDrive.java", "cancel notify cancel action");
                        // Status 2 is reported to listeners before the group is removed.
                        sendOnTaskStateChanged(curGroup.getChildAt(i), 2);
                        bFound = true;
                        break;
                    }
                }
                if (bFound) {
                    if (DBG) {
                        Log.d("SkyDrive.java", "  bFound == true mCurTask.getGroup().getUuid():" + mCurTask.getGroup().getUuid());
                    }
                    // If the group owns the current task, that task is cancelled, its temp file
                    // deleted and the next group started. Otherwise the group is only removed.
                    if (mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
                        if (DBG) {
                            Log.d("SkyDrive.java", "cancel removeGroupAndStartNewOne");
                        }
                        if (mCurTask != null) {
                            mCurTask.cancel();
                            // Delete the cache file which is incompleted
                            if (mCurTask.taskInfo.getTaskType() == 0) {
                                File tmpFile = new File(mCurTask.taskInfo.getTmpPath());
                                boolean isSuccess = tmpFile.delete();
                                if (DBG)
                                    Log.d("SkyDrive.java", "isSuccess:" + isSuccess);
                            }
                        }
                        removeGroupAndStartNewOne((SkyDriveTaskInfoGroup) curGroup);
                        break;
                    } else {
                        if (DBG) {
                            Log.d("SkyDrive.java", "cancel removeGroup");
                        }
                        removeGroup((SkyDriveTaskInfoGroup) curGroup);
                        break;
                    }
                } else {
                    if (DBG) {
                        Log.d("SkyDrive.java", "  bFound == false");
                    }
                }
            }
        }

        // Reached only when the normal list had no group with this id.
        if (!bFound && mOnlyWifiGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {
            for (int k = 0; k < mOnlyWifiGroupsList.size(); k++) {
                TaskInfoGroup curGroup = (TaskInfoGroup) mOnlyWifiGroupsList.get(k);
                for (int i = 0; i < curGroup.getCount(); i++) {
                    if (DBG)
                        Log.d("SkyDrive.java", "mOnlyWifiGroupsList taskId=" + taskId + " curGroup.getCount():" + curGroup.getCount()
                                + " curGroup.getUuid:" + curGroup.getUuid());
                    if (DBG)
                        Log.d("SkyDrive.java", "taskid:" + curGroup.getChildAt(i).getTaskId() + " name:" + curGroup.getChildAt(i).getFileName());

                    if (curGroup.getChildAt(i).getTaskId().equals(taskId)) {
                        if (DBG)
                            Log.d("SkyDrive.java", "cancel notify cancel action");
                        sendOnTaskStateChanged(curGroup.getChildAt(i), 2);
                        bFound = true;
                        break;
                    }
                }
                if (bFound) {
                    if (DBG) {
                        Log.d("SkyDrive.java", "  bFound == true mCurTask.getGroup().getUuid():" + mCurTask.getGroup().getUuid());
                    }
                    if (mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
                        if (DBG) {
                            Log.d("SkyDrive.java", "cancel removeGroupAndStartNewOne");
                        }
                        if (mCurTask != null) {
                            mCurTask.cancel();
                            // Delete the cache file which is incompleted
                            if (mCurTask.taskInfo.getTaskType() == 0) {
                                File tmpFile = new File(mCurTask.taskInfo.getTmpPath());
                                boolean isSuccess = tmpFile.delete();
                                if (DBG)
                                    Log.d("SkyDrive.java", "isSuccess:" + isSuccess);
                            }
                        }
                        removeGroupAndStartNewOne((SkyDriveTaskInfoGroup) curGroup);
                        break;
                    } else {
                        if (DBG) {
                            Log.d("SkyDrive.java", "cancel removeGroup");
                        }
                        removeGroup((SkyDriveTaskInfoGroup) curGroup);
                        break;
                    }
                } else {
                    if (DBG) {
                        Log.d("SkyDrive.java", "  bFound == false");
                    }
                }
            }
        }

        if (DBG)
            Log.d("SkyDrive.java", "----- [cancel] end ------");
    }

    /**
     * Pauses the current task in place, or marks a queued group's task with status 3.
     */
    @Override
    void pause(String taskId) {
        if (DBG) {
            Log.d("SkyDrive.java", "----- [pause] start ------");
            Log.d("SkyDrive.java", "  taskId = " + taskId);
            if (mCurTask != null) {
                Log.d("SkyDrive.java", "  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
                Log.d("SkyDrive.java", "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d("SkyDrive.java", "  mCurTask status = " + mCurTask.taskInfo.getStatus());
            } else {
                Log.d("SkyDrive.java", "  mCurTask = null");
            }
        }
        // Only an unpaused current task is paused in place. Otherwise the id is looked up among
        // the queued groups.
        if (mCurTask != null && mCurTask.taskInfo.getTaskId().equals(taskId) && !mCurTask.isPause()) {
            if (DBG)
                Log.d("SkyDrive.java", " @@ found @@ ");
            mCurTask.pause();
            // update pause status
            SkyDriveTaskInfo curTask = (SkyDriveTaskInfo) mCurTask.taskInfo.clone();
            curTask.cached = false;
            mCurTask.taskInfo.getGroup().replaceTask(mCurTask.taskInfo.getGroup().getProgressIndex(), curTask);
            // create new SkyDriveIOTask
            mCurTask = new SkyDriveIOTask(mCurTask.context, curTask);
            // shutdownNow interrupts the worker still running the paused task. A shut-down
            // executor accepts no new work, so a fresh single-thread executor replaces it before
            // any later executeTask.
            mIOTaskExecutor.shutdownNow();
            mIOTaskExecutor = Executors.newSingleThreadExecutor();
        } else {
            boolean bFound = false;
            if (mTaskInfoGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {
                for (int k = 0; k < mTaskInfoGroupsList.size(); k++) {
                    TaskInfoGroup curGroup = mTaskInfoGroupsList.get(k);
                    for (int i = 0; i < curGroup.getCount(); i++) {
                        if (DBG)
                            Log.d("SkyDrive.java", "taskId=" + taskId + " curGroup.getCount():" + curGroup.getCount() + " curGroup.getUuid:"
                                    + curGroup.getUuid());
                        if (DBG)
                            Log.d("SkyDrive.java", "taskid:" + curGroup.getChildAt(i).getTaskId() + " name:" + curGroup.getChildAt(i).getFileName());

                        if (curGroup.getChildAt(i).getTaskId().equals(taskId)) {
                            bFound = true;
                            break;
                        }
                    }
                    if (bFound) {
                        if (DBG)
                            Log.d("SkyDrive.java", " bFound == true mCurTask.getGroup().getUuid():" + mCurTask.getGroup().getUuid());
                        SkyDriveIOTask pausePriorityTask = new SkyDriveIOTask(curGroup.getContext(),
                                ((SkyDriveTaskInfo) curGroup.currentTask()));
                        // A task that is not the current one is paused by setting status 3 through
                        // a throwaway SkyDriveIOTask. The status is set on the matched group's
                        // current task.
                        int status = 3;
                        pausePriorityTask.setStatus(status, false);
                        break;
                    } else {
                        if (DBG)
                            Log.d("SkyDrive.java", "  bFound == false  @@ not found @@ ");
                    }
                }
            }
            // Wi-Fi-only groups are searched only when no normal group matched.
            if (!bFound && mOnlyWifiGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {
                for (int k = 0; k < mOnlyWifiGroupsList.size(); k++) {
                    TaskInfoGroup curGroup = mOnlyWifiGroupsList.get(k);
                    for (int i = 0; i < curGroup.getCount(); i++) {
                        if (DBG)
                            Log.d("SkyDrive.java", "mOnlyWifiGroupsList taskId=" + taskId + " curGroup.getCount():" + curGroup.getCount()
                                    + " curGroup.getUuid:" + curGroup.getUuid());
                        if (DBG)
                            Log.d("SkyDrive.java", "taskid:" + curGroup.getChildAt(i).getTaskId() + " name:" + curGroup.getChildAt(i).getFileName());

                        if (curGroup.getChildAt(i).getTaskId().equals(taskId)) {
                            bFound = true;
                            break;
                        }
                    }
                    if (bFound) {
                        if (DBG)
                            Log.d("SkyDrive.java", " bFound == true mCurTask.getGroup().getUuid():" + mCurTask.getGroup().getUuid());
                        SkyDriveIOTask pausePriorityTask = new SkyDriveIOTask(curGroup.getContext(),
                                ((SkyDriveTaskInfo) curGroup.currentTask()));
                        int status = 3;
                        pausePriorityTask.setStatus(status, false);
                        break;
                    } else {
                        if (DBG)
                            Log.d("SkyDrive.java", "  bFound == false  @@ not found @@ ");
                    }
                }
            }
        }

        if (DBG)
            Log.d("SkyDrive.java", "----- [pause] end ------");
    }

    /**
     * Resumes and executes the current task, or marks a queued group's task with status 4.
     */
    @Override
    void resume(String taskId) {
        if (DBG) {
            Log.d("SkyDrive.java", "----- [resume] start ------");
            Log.d("SkyDrive.java", "  taskId = " + taskId);
            if (mCurTask != null) {
                Log.d("SkyDrive.java", "  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
                Log.d("SkyDrive.java", "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d("SkyDrive.java", "  mCurTask status = " + mCurTask.taskInfo.getStatus());
                Log.d("SkyDrive.java", "  mCurTask progress = " + mCurTask.taskInfo.getProgress());
            } else {
                Log.d("SkyDrive.java", "  mCurTask = null");
            }
        }
        // It resumes in place only when mCurTask has this id and is neither cancelled nor already
        // running. It is executed with true, unlike the false used when a new task is started
        // after removal.
        if (mCurTask != null && mCurTask.taskInfo.getTaskId().equals(taskId) && !mCurTask.isCancel() && !mCurTask.isRunning()) {
            if (DBG)
                Log.d("SkyDrive.java", "resume 1111111");
            mCurTask.resume();
            executeTask(mCurTask, true);// execute task
        } else {
            boolean bFound = false;
            if (mTaskInfoGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {
                for (int k = 0; k < mTaskInfoGroupsList.size(); k++) {
                    TaskInfoGroup curGroup = mTaskInfoGroupsList.get(k);
                    for (int i = 0; i < curGroup.getCount(); i++) {
                        if (DBG)
                            Log.d("SkyDrive.java", "taskId=" + taskId + " curGroup.getCount():" + curGroup.getCount() + " curGroup.getUuid:"
                                    + curGroup.getUuid());
                        if (DBG)
                            Log.d("SkyDrive.java", "taskid:" + curGroup.getChildAt(i).getTaskId() + " name:" + curGroup.getChildAt(i).getFileName());

                        if (curGroup.getChildAt(i).getTaskId().equals(taskId)) {
                            bFound = true;
                            break;
                        }
                    }
                    if (bFound) {
                        if (DBG)
                            Log.d("SkyDrive.java", " bFound == true mCurTask.getGroup().getUuid():" + mCurTask.getGroup().getUuid());
                        SkyDriveIOTask resumePriorityTask = new SkyDriveIOTask(curGroup.getContext(),
                                ((SkyDriveTaskInfo) curGroup.currentTask()));
                        // Same as pause, with status 4. The task is only marked here, not
                        // executed.
                        int status = 4;
                        resumePriorityTask.setStatus(status, false);
                        break;
                    } else {
                        if (DBG)
                            Log.d("SkyDrive.java", "  bFound == false  @@ not found @@ ");
                    }
                }
            }
            // Wi-Fi-only groups are searched only when no normal group matched.
            if (!bFound && mOnlyWifiGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {
                for (int k = 0; k < mOnlyWifiGroupsList.size(); k++) {
                    TaskInfoGroup curGroup = mOnlyWifiGroupsList.get(k);
                    for (int i = 0; i < curGroup.getCount(); i++) {
                        if (DBG)
                            Log.d("SkyDrive.java", "taskId=" + taskId + " curGroup.getCount():" + curGroup.getCount() + " curGroup.getUuid:"
                                    + curGroup.getUuid());
                        if (DBG)
                            Log.d("SkyDrive.java", "taskid:" + curGroup.getChildAt(i).getTaskId() + " name:" + curGroup.getChildAt(i).getFileName());

                        if (curGroup.getChildAt(i).getTaskId().equals(taskId)) {
                            bFound = true;
                            break;
                        }
                    }
                    if (bFound) {
                        if (DBG)
                            Log.d("SkyDrive.java", " bFound == true mCurTask.getGroup().getUuid():" + mCurTask.getGroup().getUuid());
                        SkyDriveIOTask resumePriorityTask = new SkyDriveIOTask(curGroup.getContext(),
                                ((SkyDriveTaskInfo) curGroup.currentTask()));
                        int status = 4;
                        resumePriorityTask.setStatus(status, false);
                        break;
                    } else {
                        if (DBG)
                            Log.d("SkyDrive.java", "  bFound == false  @@ not found @@ ");
                    }
                }
            }
        }

        if (DBG)
            Log.d("SkyDrive.java", "----- [resume] end ------");
    }

    /**
     * Does nothing when mDBProvider is null.
     */
    private void updateTaskStatus(SkyDriveIOTask task, int newStatus) {
        if (mDBProvider != null) {
            String[] args = { task.taskInfo.getTaskId() };
            ContentValues values = new ContentValues();

            // The stored state is taskInfo.status, not newStatus. newStatus appears only in the
            // failure log, so callers must set the status on taskInfo before calling.
            values.put("task_state", task.taskInfo.status);
            if (DBG)
                Log.d("SkyDrive.java", "updateTaskStatus task.taskInfo.status:" + task.taskInfo.status);
            // Progress is stored only for status 6 or 3, and 3 is what pause() sets on queued
            // tasks. Other states update task_state alone and leave the stored progress as it was.
            if (task.taskInfo.status == 6 ||
                    task.taskInfo.status == 3) {
                if (DBG)
                    Log.d("SkyDrive.java", "updateTaskStatus task.taskInfo.progress:" + task.taskInfo.progress);
                values.put("task_progress", task.taskInfo.progress);
            }

            // The row is matched by task_uuid equal to the task id. Zero affected rows only logs
            // an error; nothing is retried or thrown.
            int effectRows = mDBProvider.update("skydrive_task_table", values, "(task_uuid = ?)", args);
            if (effectRows == 0) {
                Log.e("SkyDrive.java", "updateTaskStatus failed, filename = " + task.taskInfo.fileName + " newstatus = " + newStatus);
            }
        }
    }

    /**
     * Stores a new destination path for the task's row. Does nothing when mDBProvider is null, and
     * only logs when no row matches the task id.
     */
    private void updateTaskDstPath(SkyDriveTaskInfo task, String dstPath) {
        if (mDBProvider != null) {
            String[] args = { task.getTaskId() };
            ContentValues values = new ContentValues();
            values.put("task_file_dst_path", dstPath);

            int effectRows = mDBProvider.update("skydrive_task_table", values, "(task_uuid = ?)", args);
            if (effectRows == 0) {
                Log.e("SkyDrive.java", "updateTaskDstPath failed, filename = " + task.fileName + " dstPath = " + dstPath);
            }
        }
    }

}
