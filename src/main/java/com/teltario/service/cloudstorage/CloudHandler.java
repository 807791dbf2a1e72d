/*
 * Schedules cloud tasks over three static five-thread pools: one for general work, one for
 * thumbnails and one for URLs. Each handler instance registers one task list per pool in static
 * registries, so all handlers share the pools. The notify methods walk the registered lists
 * round-robin and start pending tasks while a free-slot counter stays above zero. Each started
 * task's completion listener frees its slot, drops the task from its list and reruns the
 * scheduler, so queued work keeps draining without polling. The handler's own message handling
 * only answers unserved remote requests.
 */
package com.teltario.service.cloudstorage;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.teltario.service.cloudstorage.common.MsgObj;
import com.microsoft.live.LiveOperation;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CloudHandler extends Handler {
    /**
     * Pool size and sThreadCounter both start at five. The counter is the number of free slots: it
     * drops when a task starts and rises in that task's completion listener.
     */
    protected static ExecutorService sExecutorService = Executors.newFixedThreadPool(5);
    protected static ArrayList<CloudTaskList> sCloudTaskLists = new ArrayList<CloudTaskList>();
    protected static int sThreadCounter = 5;
    /**
     * Index of the list that last started a task, with -1 meaning none yet. Scanning resumes after
     * it so that no single list keeps the pool to itself.
     */
    protected static int sLastIndex = -1;

    protected static ExecutorService sExecutorService_thumbnail = Executors.newFixedThreadPool(5);
    protected static ArrayList<CloudTaskList> sCloudTaskLists_thumbnail = new ArrayList<CloudTaskList>();
    protected static int sThreadCounter_thumbnail = 5;
    protected static int sLastIndex_thumbnail = -1;

    protected static ExecutorService sExecutorService_url = Executors.newFixedThreadPool(5);
    protected static ArrayList<CloudTaskList> sCloudTaskLists_url = new ArrayList<CloudTaskList>();
    protected static int sThreadCounter_url = 5;
    protected static int sLastIndex_url = -1;

    public static boolean isCancelCopy ;
    public static InputStream inputStream;
    public static LiveOperation operation;

    protected static void addCloudTaskList(CloudTaskList taskList) {
        sCloudTaskLists.add(taskList);
    }

    protected static void removeCloudTaskList(CloudTaskList taskList) {
        sCloudTaskLists.remove(taskList);
    }

    /**
     * Starts pending tasks from the registered lists, taking at most one per visit and beginning
     * after sLastIndex with wrap-around. It stops when no slot is free, or when it returns to the
     * last list that started a task and finds nothing pending there. Example with lists A, B, C
     * and sLastIndex -1: the index becomes 2, the scan starts a task from A (sLastIndex 0), finds
     * B and C empty, then returns to A and either starts A's next pending task or breaks.
     */
    protected static void notifyTaskListChanged() {
        if (sCloudTaskLists.size() > 0) {
            // Clamps on first use or after lists were removed, so that the first visit lands on
            // index 0.
            if (sLastIndex == -1 || sLastIndex >= sCloudTaskLists.size()) {
                sLastIndex = sCloudTaskLists.size() - 1;
            }

            int beginIndex = sLastIndex;

            while (sThreadCounter > 0) {
                beginIndex++;
                beginIndex %= sCloudTaskLists.size();
                final CloudTaskList taskList = sCloudTaskLists.get(beginIndex);
                // executeOnExecutor moves a task out of PENDING at once, so the next visit to this
                // list yields its following pending task rather than the same one.
                final CloudTask task = taskList.getPendingTask();

                if (task != null) {
                    sLastIndex = beginIndex;
                    task.setOnTaskComplete(new CloudTask.isTaskRunningListener() {
                        @Override
                        public void onTaskFinsh(int result) {
                            // The slot is freed before rescheduling so the recursive call can
                            // start a replacement task.
                            sThreadCounter++;
                            // removeTask cancels the task only if it is still RUNNING.
                            taskList.removeTask(task);
                            notifyTaskListChanged();
                        }
                    });

                    sThreadCounter--;
                    task.executeOnExecutor(sExecutorService);
                }

                // Every list has been visited since the last start without finding work, so one
                // full lap ends the scan.
                if (beginIndex == sLastIndex && task == null) {
                    break;
                }
            }

            if (beginIndex != sLastIndex) {
                sLastIndex = beginIndex;
            }
        }
    }

    protected static void addCloudTaskList_thumbnail(CloudTaskList taskList) {
        sCloudTaskLists_thumbnail.add(taskList);
    }

    protected static void removeCloudTaskList_thumbnail(CloudTaskList taskList) {
        sCloudTaskLists_thumbnail.remove(taskList);
    }

    /**
     * Same round-robin scheme as notifyTaskListChanged, applied to the thumbnail registry, counter
     * and pool.
     */
    protected static void notifyTaskListChanged_thumbnail() {
        if (sCloudTaskLists_thumbnail.size() > 0) {
            if (sLastIndex_thumbnail == -1 || sLastIndex_thumbnail >= sCloudTaskLists_thumbnail.size()) {
                sLastIndex_thumbnail = sCloudTaskLists_thumbnail.size() - 1;
            }

            int beginIndex = sLastIndex_thumbnail;

            while (sThreadCounter_thumbnail > 0) {
                beginIndex++;
                beginIndex %= sCloudTaskLists_thumbnail.size();
                final CloudTaskList taskList = sCloudTaskLists_thumbnail.get(beginIndex);
                final CloudTask task = taskList.getPendingTask();

                if (task != null) {
                    sLastIndex_thumbnail = beginIndex;
                    task.setOnTaskComplete(new CloudTask.isTaskRunningListener() {
                        @Override
                        public void onTaskFinsh(int result) {
                            sThreadCounter_thumbnail++;
                            taskList.removeTask(task);
                            notifyTaskListChanged_thumbnail();
                        }
                    });

                    sThreadCounter_thumbnail--;
                    task.executeOnExecutor(sExecutorService_thumbnail);
                }

                if (beginIndex == sLastIndex_thumbnail && task == null) {
                    break;
                }
            }

            if (beginIndex != sLastIndex_thumbnail) {
                sLastIndex_thumbnail = beginIndex;
            }
        }
    }

    protected static void addCloudTaskList_url(CloudTaskList taskList) {
        sCloudTaskLists_url.add(taskList);
    }

    protected static void removeCloudTaskList_url(CloudTaskList taskList) {
        sCloudTaskLists_url.remove(taskList);
    }

    /**
     * Same scheme again, for the URL registry, counter and pool.
     */
    protected static void notifyTaskListChanged_url() {
        if (sCloudTaskLists_url.size() > 0) {
            if (sLastIndex_url == -1 || sLastIndex_url >= sCloudTaskLists_url.size()) {
                sLastIndex_url = sCloudTaskLists_url.size() - 1;
            }

            int beginIndex = sLastIndex_url;

            while (sThreadCounter_url > 0) {
                beginIndex++;
                beginIndex %= sCloudTaskLists_url.size();
                final CloudTaskList taskList = sCloudTaskLists_url.get(beginIndex);
                final CloudTask task = taskList.getPendingTask();

                if (task != null) {
                    sLastIndex_url = beginIndex;
                    task.setOnTaskComplete(new CloudTask.isTaskRunningListener() {
                        @Override
                        public void onTaskFinsh(int result) {
                            sThreadCounter_url++;
                            taskList.removeTask(task);
                            notifyTaskListChanged_url();
                        }
                    });

                    sThreadCounter_url--;
                    task.executeOnExecutor(sExecutorService_url);
                }

                if (beginIndex == sLastIndex_url && task == null) {
                    break;
                }
            }

            if (beginIndex != sLastIndex_url) {
                sLastIndex_url = beginIndex;
            }
        }
    }

    /**
     * Creates one list per pool and registers each, so this handler's tasks compete round-robin
     * with those of every other registered handler.
     */
    public CloudHandler(Looper looper) {
        super(looper);
        commonTaskList = new CloudTaskList(sExecutorService);
        thumbnailTaskList = new CloudTaskList(sExecutorService_thumbnail);
        urlTaskList = new CloudTaskList(sExecutorService_url);
        addCloudTaskList(commonTaskList);
        addCloudTaskList_thumbnail(thumbnailTaskList);
        addCloudTaskList_url(urlTaskList);
    }

    /** A request of the hub that the handler has no case for: the hub's answer with error 1. */
    @Override
    public void handleMessage(Message msg) {
        // Finds the first entry of CommandUtils.sSparseArrayRemoteRequest whose value equals
        // msg.what and answers with that entry's key. Messages without a MsgObj, or with a what
        // value not found there, are dropped without a reply.
        if (msg.obj instanceof MsgObj) {
            for (int i = 0; i < CommandUtils.sSparseArrayRemoteRequest.size(); i++) {
                if (CommandUtils.sSparseArrayRemoteRequest.valueAt(i) == msg.what) {
                    CloudStorageService.answerUnserved(CommandUtils.sSparseArrayRemoteRequest.keyAt(i),
                            (MsgObj) msg.obj, msg.replyTo);
                    return;
                }
            }
        }
    }

    /**
     * The task is appended at the end, so common tasks start in the order they were added.
     */
    public void addCommonTask(CloudTask task) {
        commonTaskList.addTask(task);
        notifyTaskListChanged();
    }

    /**
     * Unless the task carries a message id, the list inserts it at the front, so newer thumbnail
     * requests start before older ones.
     */
    public void addThumbnailTask(CloudTask task) {
        thumbnailTaskList.addThumbnailTask(task);
        notifyTaskListChanged_thumbnail();
    }

    public void addThumbnailTask(List<CloudTask> tasks) {
        thumbnailTaskList.addThumbnailTask(tasks);
        notifyTaskListChanged_thumbnail();
    }

    public void addUrlTask(CloudTask task) {
        urlTaskList.addTask(task);
        notifyTaskListChanged_url();
    }

    private CloudTaskList commonTaskList = null;
    private CloudTaskList thumbnailTaskList = null;
    private CloudTaskList urlTaskList = null;

    private int mType;

    /**
     * Unregisters this handler's three lists so the schedulers stop visiting them. Tasks already
     * running keep their listeners, which still call removeTask on the list objects they captured.
     */
    private void removeHomeCloudTaskList() {
        removeCloudTaskList(commonTaskList);
        removeCloudTaskList_thumbnail(thumbnailTaskList);
        removeCloudTaskList_url(urlTaskList);
        commonTaskList = null;
        thumbnailTaskList = null;
        urlTaskList = null;
    }

    /**
     * Type 6 unregisters this handler's lists; any other value is only stored.
     */
    public void setCloudType(int type){
    	mType = type;
    	if(mType == 6)
    		removeHomeCloudTaskList();
    }
    
    /**
     * Ordered task queue for one pool. getPendingTask scans from the front, so the position where
     * a task is inserted decides when it starts.
     */
    private class CloudTaskList {
        private ExecutorService executor;

        List<CloudTask> taskList = new ArrayList<CloudTask>();

        CloudTaskList(ExecutorService executor) {
            this.executor = executor;
        }

        /**
         * Returns the first PENDING task, or null when the list is empty or every task is running
         * or finished.
         */
        public CloudTask getPendingTask() {
            if (taskList != null) {
                Iterator<CloudTask> iter = taskList.iterator();
                while (iter.hasNext()) {
                    CloudTask task = iter.next();
                    if (task.getStatus() == AsyncTask.Status.PENDING) {
                        return task;
                    }
                }
            }

            return null;
        }

        /**
         * Only tasks present in the list are removed. cancel(true) may interrupt the thread of a
         * running task.
         */
        public void removeTask(CloudTask task) {
            if (taskList.remove(task)) {
                if (task.getStatus() == AsyncTask.Status.RUNNING)
                    task.cancel(true);
            }
        }

        public void addTask(CloudTask task) {
            if (task != null) {
                taskList.add(task);
            }
        }

        /**
         * Each incoming task is compared only with the existing tasks, not with others in the same
         * batch. At the first equal existing task not yet flagged as a duplicate, the flag goes to
         * the older task if it has not started, otherwise to the new one. The batch is then
         * inserted at index 0, keeping its own order ahead of older tasks.
         */
        public void addThumbnailTask(List<CloudTask> tasks) {
            if (tasks != null) {
                Iterator<CloudTask> iter = tasks.iterator();
                while (iter.hasNext()) {
                    CloudTask task = iter.next();
                    Iterator<CloudTask> iter_old = taskList.iterator();
                    while (iter_old.hasNext()) {
                        CloudTask task_old = iter_old.next();
                        if (isTaskEqual(task, task_old)) {
                            if (!task_old.getIsDuplicateTask()) {
                                if (task_old.getStatus() == AsyncTask.Status.PENDING) {
                                    task_old.setIsDuplicateTask(true);
                                } else {
                                    task.setIsDuplicateTask(true);
                                }

                                break;
                            }
                        }
                    }
                }

                taskList.addAll(0, tasks);
            }
        }

        /**
         * A task with a message id is appended without any duplicate check. A task without one is
         * checked as in the batch form and placed at the front. A null task is ignored.
         */
        public void addThumbnailTask(CloudTask task) {
            if (task != null) {
                MsgObj msgObj = task.getMsgObj();
                if (msgObj != null && msgObj.getMsgId() != null) {
                    taskList.add(task);
                } else {
                    Iterator<CloudTask> iter = taskList.iterator();
                    while (iter.hasNext()) {
                        CloudTask task_old = iter.next();
                        if (isTaskEqual(task, task_old)) {
                            if (!task_old.getIsDuplicateTask()) {
                                if (task_old.getStatus() == AsyncTask.Status.PENDING)
                                    task_old.setIsDuplicateTask(true);
                                else
                                    task.setIsDuplicateTask(true);
                                taskList.add(0, task);
                                return;
                            }
                        }
                    }

                    taskList.add(0, task);
                    return;
                }
            }
        }

        /**
         * Two tasks are equal when both have a MsgObj, their file objects agree on id and full
         * path, their arguments agree, and the right-hand task has no message id; the file object
         * is the path object, else the first entry of the files array, which must then exist. The
         * ternary applies to the whole && chain. Missing values become the text "null", so two
         * missing ids match. Example: ids 7, same path, both arguments null and a null right
         * message id give true; the same with a right message id gives false.
         */
        private boolean isTaskEqual(CloudTask left, CloudTask right) {
            MsgObj leftObj = left.getMsgObj();
            MsgObj rightObj = right.getMsgObj();

            if (leftObj != null && rightObj != null) {
                String leftId = "null", leftLocation = "null", leftResize = "null";
                String rightId = "null", rightLocation = "null", rightResize = "null";

                MsgObj.FileObj leftDownloadFileObj = leftObj.getFileObjPath() != null ? leftObj
                        .getFileObjPath() : leftObj.getFileObjFiles()[0];
                MsgObj.FileObj rightDownloadFileObj = rightObj.getFileObjPath() != null ? rightObj
                        .getFileObjPath() : rightObj.getFileObjFiles()[0];

                if (leftDownloadFileObj != null && rightDownloadFileObj != null) {
                    leftId = leftDownloadFileObj.getFileId() == null ? leftId
                            : leftDownloadFileObj.getFileId();
                    leftLocation = leftDownloadFileObj.getFullPath() == null ? leftLocation
                            : leftDownloadFileObj.getFullPath();
                    leftResize = leftObj.getArgument() == null ? leftResize : leftObj.getArgument();

                    rightId = rightDownloadFileObj.getFileId() == null ? rightId
                            : rightDownloadFileObj.getFileId();
                    rightLocation = rightDownloadFileObj.getFullPath() == null ? rightLocation
                            : rightDownloadFileObj.getFullPath();
                    rightResize = rightObj.getArgument() == null ? rightResize : rightObj
                            .getArgument();
                } else
                    return false;

                return leftId.equals(rightId) && leftLocation.equals(rightLocation)
                        && leftResize.equals(rightResize) && rightObj.getMsgId() == null ? true
                        : false;
            } else
                return false;
        }
    }
}
