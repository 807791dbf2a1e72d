package com.teltario.service.cloudstorage.dumgr;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;
import java.io.File;
import java.util.ArrayList;

/**
 * Transfer manager for one cloud type. Groups sit in two queues, and every lookup here searches
 * mTaskInfoGroupsList before mOnlyWifiGroupsList. mCurTask is the one task object tied to a queued
 * group.
 */
public class AuCloud extends CloudBase {
    private static final boolean DBG = MgrLog.DBG;

    /**
     * Task group that also carries a token. Its cloud type is always taken from the enclosing
     * AuCloud instance, so it must be created through that instance.
     */
    final class AuCloudTaskInfoGroup extends TaskInfoGroup {

        private String token = null;

        public AuCloudTaskInfoGroup(Context context, String uuid, String token) {
            super(context, AuCloud.this.getCloudType(), uuid);
            this.token = token;
        }

        public String getToken() {
            return token;
        }

    }

    private DBProvider mDBProvider;
    /**
     * Main queue. Its first group is preferred when a new current task has to be chosen.
     */
    private ArrayList<AuCloudTaskInfoGroup> mTaskInfoGroupsList;
    /**
     * Second queue. It is used for a new current task only when the main queue is empty.
     */
    private ArrayList<AuCloudTaskInfoGroup> mOnlyWifiGroupsList;

    /**
     * May be null. When non-null, its group uuid is how the handlers below tell whether a group
     * owns the active transfer.
     */
    private AuCloudIOTask mCurTask;

    @Override
    void onSdcardRemoved(Context host, ArrayList<String> mRemovedSdcardList) {
        if (DBG) Log.d("AuCloud.java", "----- [onSdcardRemoved] start ------");
        // Set only when the group owning mCurTask is dropped. Otherwise mCurTask is left as it was
        // after the scan.
        boolean isStartNewTask = false;

        if (DBG) {
            Log.d("AuCloud.java", "mRemovedSdcardList.size:" + mRemovedSdcardList.size());
            if (mCurTask != null) {
                Log.d("AuCloud.java", "  mCurTask uuid = " + mCurTask.getGroup().getUuid());
                Log.d("AuCloud.java", "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d("AuCloud.java", "  mCurTask status = " + mCurTask.taskInfo.getStatus());

            } else
                Log.d("AuCloud.java", "  mCurTask = null");

        }
        if (mTaskInfoGroupsList.size() > 0) {
            int i = 0;
            while (i < mTaskInfoGroupsList.size()) {
                AuCloudTaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                String destPath = null;
                // Task type 0 is checked by its destination path, and every other type by its
                // source path. This is the side of the transfer that lives on local storage.
                if (curGroup.currentTask().getTaskType() == 0) {
                    destPath = curGroup.currentTask().dstPath;
                } else {
                    destPath = curGroup.currentTask().srcPath;
                }
                if (isRemoveGroup(mRemovedSdcardList, destPath)) {
                    if (DBG) {
                        Log.d("AuCloud.java", "onSdcardRemoved contains, begin to remove curGroup.getUuid():" + curGroup.getUuid());
                    }
                    if (mCurTask != null && mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) { //should remove mCurTask
                        if (DBG) {
                            Log.d("AuCloud.java", "onSdcardRemoved remove mCurTask");
                        }
                        // The task is cancelled before its group is removed. For type 0, the temp
                        // file is then deleted. A failed delete is only logged, and removal still
                        // goes on.
                        mCurTask.cancel();
                        if (mCurTask.taskInfo.getTaskType() == 0) {
                            boolean isSuccess = new File(mCurTask.taskInfo.getTmpPath()).delete();
                            if (DBG) {
                                Log.d("AuCloud.java", "isSuccess:" + isSuccess);
                            }
                        }

                        isStartNewTask = true;
                    }

                    // State 2 is the same state that cancel() reports. Listeners get it before the
                    // group leaves the queue.
                    sendOnTaskStateChanged(curGroup.currentTask(), 2);
                    removeGroup(curGroup);
                } else {
                    if (DBG) {
                        Log.d("AuCloud.java", "onSdcardRemoved not contains destPath:" + destPath);
                    }
                }
                i++;
            }
        }

        if (mOnlyWifiGroupsList.size() > 0) {
            int i = 0;
            while (i < mOnlyWifiGroupsList.size()) {
                AuCloudTaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);
                String destPath = null;
                if (curGroup.currentTask().getTaskType() == 0) {
                    destPath = curGroup.currentTask().dstPath;
                } else {
                    destPath = curGroup.currentTask().srcPath;
                }
                if (isRemoveGroup(mRemovedSdcardList, destPath)) {
                    if (DBG) {
                        Log.d("AuCloud.java", "onSdcardRemoved contains, begin to remove curGroup.getUuid():" + curGroup.getUuid());
                    }
                    if (mCurTask != null && mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) { //should remove mCurTask
                        if (DBG) {
                            Log.d("AuCloud.java", "onSdcardRemoved remove mCurTask");
                        }
                        mCurTask.cancel();
                        if (mCurTask.taskInfo.getTaskType() == 0) {
                            boolean isSuccess = new File(mCurTask.taskInfo.getTmpPath()).delete();
                            if (DBG) {
                                Log.d("AuCloud.java", "isSuccess:" + isSuccess);
                            }
                        }

                        isStartNewTask = true;
                    }

                    sendOnTaskStateChanged(curGroup.currentTask(), 2);
                    removeGroup(curGroup);
                } else {
                    if (DBG) {
                        Log.d("AuCloud.java", "onSdcardRemoved not contains destPath:" + destPath);
                    }
                }
                i++;
            }
        }

        if (DBG) {
            Log.d("AuCloud.java", "  mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size() + "  mOnlyWifiGroupsList.size() = " + mOnlyWifiGroupsList.size() + " isStartNewTask:" + isStartNewTask);
        }

        // The main queue wins over the second queue. The new task wraps the first group's current
        // task, and it is executed only if it is not paused. With both queues empty, mCurTask
        // becomes null.
        if (mTaskInfoGroupsList.size() > 0) {
            if (isStartNewTask == true) {
                AuCloudTaskInfoGroup group = mTaskInfoGroupsList.get(0);
                mCurTask = new AuCloudIOTask(group.getContext(), (AuCloudTaskInfo) group.currentTask());
                if (DBG) Log.d("AuCloud.java", "  task file name = " + mCurTask.taskInfo.getFileName());
                if (DBG) Log.d("AuCloud.java", "  task status = " + mCurTask.taskInfo.getStatus());
                if (!mCurTask.isPause()) {
                    executeTask(mCurTask, false);
                }
            } else {
                if (DBG) Log.d("AuCloud.java", "don't need to start new task!");
            }
        } else {
            if (mOnlyWifiGroupsList.size() > 0) {
                if (isStartNewTask == true) {
                    AuCloudTaskInfoGroup group = mOnlyWifiGroupsList.get(0);
                    mCurTask = new AuCloudIOTask(group.getContext(), (AuCloudTaskInfo) group.currentTask());
                    if (DBG) Log.d("AuCloud.java", "  task file name = " + mCurTask.taskInfo.getFileName());
                    if (DBG) Log.d("AuCloud.java", "  task status = " + mCurTask.taskInfo.getStatus());
                    if (!mCurTask.isPause()) {
                        executeTask(mCurTask, false);
                    }
                } else {
                    if (DBG) Log.d("AuCloud.java", "don't need to start new task!");
                }
            } else {
                mCurTask = null;
            }
        }
        if (DBG) Log.d("AuCloud.java", "----- [onSdcardRemoved] end ------");
    }

    @Override
    void cancel(String taskId) {
        if (DBG) Log.d("AuCloud.java", "----- [cancel] start ------");
        if (DBG) Log.d("AuCloud.java", "  taskId = " + taskId);

        boolean bFound = false;
        if (DBG) {
            if (mCurTask != null) {
                Log.d("AuCloud.java", "  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
                Log.d("AuCloud.java", "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d("AuCloud.java", "  mCurTask status = " + mCurTask.taskInfo.getStatus());

            } else
                Log.d("AuCloud.java", "  mCurTask = null");
        }

        if (mTaskInfoGroupsList.size() > 0) {
            if (taskId != null && taskId.length() > 0) {
                for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {   //find out which group this taskId is
                    TaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);

                    for (int j = 0; j < curGroup.getCount(); j++) {
                        if (DBG) {
                            Log.d("AuCloud.java", "taskId=" + taskId + " curGroup.getCount():" + curGroup.getCount() + " curGroup.getUuid:" + curGroup.getUuid());
                        }
                        if (DBG) {
                            Log.d("AuCloud.java", "taskid:" + curGroup.getChildAt(j).getTaskId() + " name:" + curGroup.getChildAt(j).getFileName());
                        }
                        if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                            if (DBG) {
                                Log.d("AuCloud.java", "cancel notify cancel action");
                            }
                            // The notification goes to the matched child itself, which may not be
                            // the group's current task.
                            sendOnTaskStateChanged(curGroup.getChildAt(j), 2);

                            bFound = true;
                            break;
                        }
                    }
                    if (bFound == true) {
                        if (DBG) {
                            Log.d("AuCloud.java", "  bFound == true mCurTask.getGroup().getUuid():" + mCurTask.getGroup().getUuid());
                        }
                        // If the group owns the running task, that task is stopped and its temp
                        // file removed first. removeGroupAndStartNewOne then moves on to the next
                        // group. Any other group is just removed, and mCurTask keeps running.
                        if (mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
                            if (DBG) {
                                Log.d("AuCloud.java", "cancel removeGroupAndStartNewOne");
                            }
                            if (mCurTask != null) {
                                mCurTask.cancel();
                                if (mCurTask.taskInfo.getTaskType() == 0) {
                                    boolean isSuccess = new File(mCurTask.taskInfo.getTmpPath()).delete();
                                    if (DBG) {
                                        Log.d("AuCloud.java", "isSuccess:" + isSuccess);
                                    }
                                }
                            }
                            removeGroupAndStartNewOne((AuCloudTaskInfoGroup) curGroup);
                        } else {
                            if (DBG) {
                                Log.d("AuCloud.java", "cancel removeGroup");
                            }
                            removeGroup((AuCloudTaskInfoGroup) curGroup);
                        }
                        break;
                    } else {
                        if (DBG) {
                            Log.d("AuCloud.java", "  bFound == false");
                        }
                    }
                }
            }
        }
        // The second queue is searched only when the main queue had no match, so an id is never
        // handled twice.
        if (bFound == false && mOnlyWifiGroupsList.size() > 0) {
            if (taskId != null && taskId.length() > 0) {
                for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {   //find out which group this taskId is
                    TaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);

                    for (int j = 0; j < curGroup.getCount(); j++) {
                        if (DBG) {
                            Log.d("AuCloud.java", "mOnlyWifiGroupsList taskId=" + taskId + " curGroup.getCount():" + curGroup.getCount() + " curGroup.getUuid:" + curGroup.getUuid());
                        }
                        if (DBG) {
                            Log.d("AuCloud.java", "taskid:" + curGroup.getChildAt(j).getTaskId() + " name:" + curGroup.getChildAt(j).getFileName());
                        }
                        if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                            if (DBG) {
                                Log.d("AuCloud.java", "cancel notify cancel action");
                            }
                            sendOnTaskStateChanged(curGroup.getChildAt(j), 2);

                            bFound = true;
                            break;
                        }
                    }
                    if (bFound == true) {
                        if (DBG) {
                            Log.d("AuCloud.java", "  bFound == true mCurTask.getGroup().getUuid():" + mCurTask.getGroup().getUuid());
                        }
                        if (mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
                            if (DBG) {
                                Log.d("AuCloud.java", "cancel removeGroupAndStartNewOne");
                            }
                            if (mCurTask != null) {
                                mCurTask.cancel();
                                if (mCurTask.taskInfo.getTaskType() == 0) {
                                    boolean isSuccess = new File(mCurTask.taskInfo.getTmpPath()).delete();
                                    if (DBG) {
                                        Log.d("AuCloud.java", "isSuccess:" + isSuccess);
                                    }
                                }
                            }

                            removeGroupAndStartNewOne((AuCloudTaskInfoGroup) curGroup);
                        } else {
                            if (DBG) {
                                Log.d("AuCloud.java", "cancel removeGroup");
                            }
                            removeGroup((AuCloudTaskInfoGroup) curGroup);
                        }
                        break;
                    } else {
                        if (DBG) {
                            Log.d("AuCloud.java", "  bFound == false");
                        }
                    }
                }
            }
        }
        if (DBG) Log.d("AuCloud.java", "----- [cancel] end ------");
    }

    @Override
    void pause(String taskId) {
        if (DBG) Log.d("AuCloud.java", "----- [pause] start ------");
        if (DBG) Log.d("AuCloud.java", "  taskId = " + taskId);

        if (DBG) {
            if (mCurTask != null) {
                Log.d("AuCloud.java", "  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
                Log.d("AuCloud.java", "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d("AuCloud.java", "  mCurTask status = " + mCurTask.taskInfo.getStatus());
                Log.d("AuCloud.java", "  mCurTask progress = " + mCurTask.taskInfo.getProgress());
            } else
                Log.d("AuCloud.java", "  mCurTask = null");
        }


        if (mCurTask != null && mCurTask.taskInfo.getTaskId().equals(taskId) && !mCurTask.isPause()) {
            if (DBG) {
                Log.d("AuCloud.java", " @@ found @@ ");
            }

            mCurTask.pause();

            // For downloads, an uncached clone replaces the group's entry at its progress index.
            // mCurTask is rebuilt from the clone, so a later resume gets a fresh task object over
            // the same info.
            if (mCurTask.isDownLoadTask()) {
                //Put an uncached copy of the task info into its group
                AuCloudTaskInfo taskInfo = (AuCloudTaskInfo) mCurTask.taskInfo.clone();
                taskInfo.cached = false;
                mCurTask.taskInfo.getGroup().replaceTask(mCurTask.taskInfo.getGroup().getProgressIndex(), taskInfo);
                //Replace mCurTask with a new task built from the copy
                mCurTask = new AuCloudIOTask(mCurTask.context, taskInfo);
            }
        } else {
            boolean bFound = false;
            //find it in the group
            if (mTaskInfoGroupsList.size() > 0) {
                if (taskId != null && taskId.length() > 0) {
                    for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                        TaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);

                        for (int j = 0; j < curGroup.getCount(); j++) {
                            if (DBG) {
                                Log.d("AuCloud.java", "taskId=" + taskId + " curGroup.getCount():" + curGroup.getCount() + " curGroup.getUuid:" + curGroup.getUuid());
                            }
                            if (DBG) {
                                Log.d("AuCloud.java", "taskid:" + curGroup.getChildAt(j).getTaskId() + " name:" + curGroup.getChildAt(j).getFileName());
                            }
                            if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                                bFound = true;
                                break;
                            }
                        }
                        if (bFound == true) {
                            if (DBG) {
                                Log.d("AuCloud.java", " bFound == true mCurTask.getGroup().getUuid():" + mCurTask.getGroup().getUuid());
                            }

                            // This is a throwaway task object, used only to set status 3 on the
                            // group's current task. That task may differ from the matched child.
                            // The false flag is passed through as-is.
                            AuCloudIOTask curTask = new AuCloudIOTask(curGroup.getContext(), (AuCloudTaskInfo) curGroup.currentTask());
                            curTask.setStatus(3, false);
                            break;
                        } else {
                            if (DBG) {
                                Log.d("AuCloud.java", "  bFound == false  @@ not found @@ ");
                            }
                        }
                    }
                }
            }

            // Again, the second queue is searched only when the main queue had no match.
            if (bFound == false && mOnlyWifiGroupsList.size() > 0) {
                if (taskId != null && taskId.length() > 0) {
                    for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
                        TaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);

                        for (int j = 0; j < curGroup.getCount(); j++) {
                            if (DBG) {
                                Log.d("AuCloud.java", "mOnlyWifiGroupsList taskId=" + taskId + " curGroup.getCount():" + curGroup.getCount() + " curGroup.getUuid:" + curGroup.getUuid());
                            }
                            if (DBG) {
                                Log.d("AuCloud.java", "taskid:" + curGroup.getChildAt(j).getTaskId() + " name:" + curGroup.getChildAt(j).getFileName());
                            }
                            if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                                bFound = true;
                                break;
                            }
                        }
                        if (bFound == true) {
                            if (DBG) {
                                Log.d("AuCloud.java", " bFound == true mCurTask.getGroup().getUuid():" + mCurTask.getGroup().getUuid());
                            }

                            AuCloudIOTask curTask = new AuCloudIOTask(curGroup.getContext(), (AuCloudTaskInfo) curGroup.currentTask());
                            curTask.setStatus(3, false);
                            break;
                        } else {
                            if (DBG) {
                                Log.d("AuCloud.java", "  bFound == false  @@ not found @@ ");
                            }
                        }
                    }
                }
            }
        }


        if (DBG) Log.d("AuCloud.java", "----- [pause] end ------");
    }

    @Override
    void resume(String taskId) {
        if (DBG) Log.d("AuCloud.java", "----- [resume] start ------");
        if (DBG) Log.d("AuCloud.java", "  taskId = " + taskId);

        if (DBG) {
            if (mCurTask != null) {
                Log.d("AuCloud.java", "  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
                Log.d("AuCloud.java", "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d("AuCloud.java", "  mCurTask status = " + mCurTask.taskInfo.getStatus());
                Log.d("AuCloud.java", "  mCurTask progress = " + mCurTask.taskInfo.getProgress());
            } else
                Log.d("AuCloud.java", "  mCurTask = null");
        }

        if (mCurTask != null && mCurTask.taskInfo.getTaskId().equals(taskId) && !mCurTask.isCancel() && !mCurTask.isRunning()) {
            mCurTask.resume();
            // The true flag is what separates this resume start from the fresh starts in
            // onSdcardRemoved, which pass false.
            executeTask(mCurTask, true);

        } else {
            boolean bFound = false;
            if (mTaskInfoGroupsList.size() > 0) {
                if (taskId != null && taskId.length() > 0) {
                    for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {   //find out which group this taskId is
                        TaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);

                        for (int j = 0; j < curGroup.getCount(); j++) {
                            if (DBG) {
                                Log.d("AuCloud.java", "taskId=" + taskId + " curGroup.getCount():" + curGroup.getCount() + " curGroup.getUuid:" + curGroup.getUuid());
                            }
                            if (DBG) {
                                Log.d("AuCloud.java", "taskid:" + curGroup.getChildAt(j).getTaskId() + " name:" + curGroup.getChildAt(j).getFileName());
                            }
                            if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                                bFound = true;
                                break;
                            }
                        }
                        if (bFound == true) {
                            if (DBG) {
                                Log.d("AuCloud.java", " bFound == true mCurTask.getGroup().getUuid():" + mCurTask.getGroup().getUuid());
                            }

                            // This is a throwaway task object, used only to record status 4 on the
                            // group's current task.
                            AuCloudIOTask curTask = new AuCloudIOTask(curGroup.getContext(), (AuCloudTaskInfo) curGroup.currentTask());
                            curTask.setStatus(4, false);
                            break;
                        } else {
                            if (DBG) {
                                Log.d("AuCloud.java", "  bFound == false  @@ not found @@ ");
                            }
                        }
                    }
                }
            }
            if (bFound == false && mOnlyWifiGroupsList.size() > 0) {
                if (taskId != null && taskId.length() > 0) {
                    for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {   //find out which group this taskId is
                        TaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);

                        for (int j = 0; j < curGroup.getCount(); j++) {
                            if (DBG) {
                                Log.d("AuCloud.java", "mOnlyWifiGroupsList taskId=" + taskId + " curGroup.getCount():" + curGroup.getCount() + " curGroup.getUuid:" + curGroup.getUuid());
                            }
                            if (DBG) {
                                Log.d("AuCloud.java", "taskid:" + curGroup.getChildAt(j).getTaskId() + " name:" + curGroup.getChildAt(j).getFileName());
                            }
                            if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                                bFound = true;
                                break;
                            }
                        }
                        if (bFound == true) {
                            if (DBG) {
                                Log.d("AuCloud.java", " bFound == true mCurTask.getGroup().getUuid():" + mCurTask.getGroup().getUuid());
                            }

                            AuCloudIOTask curTask = new AuCloudIOTask(curGroup.getContext(), (AuCloudTaskInfo) curGroup.currentTask());
                            curTask.setStatus(4, false);
                            break;
                        } else {
                            if (DBG) {
                                Log.d("AuCloud.java", "  bFound == false  @@ not found @@ ");
                            }
                        }
                    }
                }
            }
        }

        if (DBG) Log.d("AuCloud.java", "----- [resume] end ------");
    }

    /**
     * Writes the task's status into its row in aucloud_resume_table, keyed by task id. It does
     * nothing when mDBProvider is null.
     */
    private void updateTaskStatus(AuCloudIOTask task, int oldStatus) {
        if (mDBProvider != null) {
            String[] args = {
                    task.taskInfo.getTaskId()
            };
            ContentValues values = new ContentValues();
            values.put("task_state", task.taskInfo.status);

            if (DBG) {
                Log.d("AuCloud.java", "updateTaskStatus task.taskInfo.status:" + task.taskInfo.status);
            }

            // Progress and upload URL are stored only for status 6 and 3, where 3 is the status
            // pause() sets. For every other status, the stored progress and URL are left
            // untouched.
            if (task.taskInfo.status == 6 || task.taskInfo.status == 3) {
                if (DBG) {
                    Log.d("AuCloud.java", "updateTaskStatus task.taskInfo.progress:" + task.taskInfo.progress);
                }
                values.put("task_progress", task.taskInfo.progress);
                values.put("task_upload_url", task.taskInfo.uploadUrl);
            }

            // update returns the number of rows matched. Zero means no row exists for this task
            // id, and that case is only logged, with no retry.
            int nDeleted = mDBProvider.update("aucloud_resume_table", values, "(task_id = ?)", args);
            if (nDeleted == 0) {
                Log.e("AuCloud.java", "updateTaskStatus failed, filename = " + task.taskInfo.fileName + " newstatus = " + oldStatus);
            }
        }
    }

}
