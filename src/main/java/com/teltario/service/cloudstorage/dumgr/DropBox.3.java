package com.teltario.service.cloudstorage.dumgr;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.DropboxAPI.Entry;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DropBox extends CloudBase {
    private static final boolean DBG = MgrLog.DBG;

    /**
     * The task picked to run next; it may be paused or waiting for Wi-Fi, and is null once both
     * lists are empty.
     */
    private DropBoxIOTask mCurTask;

    private DBProvider mDBProvider;

    /**
     * Groups of any net type other than 1; the head of each list is the next group to run.
     */
    private ArrayList<DropboxTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<DropboxTaskInfoGroup>();
	/**
	 * Groups with net type 1, which run only while Wi-Fi is connected.
	 */
	private ArrayList<DropboxTaskInfoGroup> mOnlyWifiGroupsList = new ArrayList<DropboxTaskInfoGroup>();

    /**
     * Runs database work one job at a time, in submission order.
     */
    private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();

    final class DropboxTaskInfoGroup extends TaskInfoGroup {
        private String token = null;

        public DropboxTaskInfoGroup(Context c, String accountId, String token) {
            super(c, DropBox.this.getCloudType(), accountId);
            this.token = token;

        }

        public String getToken() {
            return token;
        }
    }

    /**
     * Returns false only for a new task smaller than 52428800 bytes (50 * 1024 * 1024) when either
     * no speed history exists (speed 0) and Wi-Fi is connected, or the history speed is above 300;
     * every other case, including a missing context or ConnectivityManager, returns true.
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

    private void startNewTask(DropBoxIOTask currentTask) {
        // Advances within the same group while tasks remain; otherwise the finished group is
        // dropped and the next group is picked.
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

        // Database cleanup runs on the single-thread executor, so it is ordered after earlier
        // queued database work and does not block the caller; unlike removeGroupAndStartNewOne, no
        // new task is started.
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
        // Matches by UUID rather than identity, and cancels only when the removed group's current
        // task ended in error.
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
        // The next group comes from the list with the same net type as the removed group, falling
        // back to the other list; index 0 is always the one started.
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
                // A paused task still becomes mCurTask but is not started.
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
                // With both lists empty nothing is current.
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

    private void updateDirectory(DropBoxIOTask task, final String dstPath) {
        // Only tasks after the current progress index are retargeted, and only direct children
        // whose parent path equals this task's source path; deeper descendants are updated when
        // their own parent directory task runs.
        for (int i = task.taskInfo.getGroup().getProgressIndex() + 1; i < task.getGroup().getCount(); i++) {
            final DropBoxTaskInfo item = (DropBoxTaskInfo) task.getGroup().getChildAt(i);
            if (item.getParentPath().equals(task.taskInfo.getSrcPath())) {
                // The in-memory task changes at once; the stored row follows later on the executor
                // thread.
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

    private void updateTaskDstPath(DropBoxTaskInfo task, String dstPath) {
        // Without a provider the stored path is left unchanged.
        if (mDBProvider != null) {
            String selection = "(task_id = ?)";
            String[] taskId = new String[1];
            taskId[0] = task.getTaskId();
            ContentValues cv = new ContentValues();
            cv.put("file_dst_path", dstPath);
            int update = mDBProvider.update("dropbox_resume_table", cv, selection, taskId);
            // Zero updated rows means no row has this task id; the failure is only logged.
            if(update == 0){
                Log.e("DropBox.java", "updateTaskDstPath failed, filename = "
                        + task.fileName
                        + " dstPath = " + dstPath);
            }
        }
    }

    /**
     * A Wi-Fi-only task without Wi-Fi is left unstarted and only shows a toast when asked to; task
     * types other than 0 and 1 do nothing.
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
        }
    }

    private ArrayList<DropBoxTaskInfo> expandFiles(DropboxAPI<AndroidAuthSession> api,
                    FileObj[] fileObjs, String dstPath, DropboxTaskInfoGroup groupTaskInfo)
                    throws DropboxServerException,
                    DropboxUnlinkedException, DropboxIOException,
                    Exception {
        ArrayList<DropBoxTaskInfo> taskInfos = new ArrayList<DropBoxTaskInfo>();
        List<Entry> filesEntry = new ArrayList<DropboxAPI.Entry>();
        // The parent path comes from the first object only, so all selected objects are expected
        // to share one parent; an empty array throws here before any metadata call.
        String srcParentPath = fileObjs[0].getFileParentPath();
        for (FileObj fileObj : fileObjs) {
            if (DBG) {
                Log.d("DropBox.java", "fileObj path : " + fileObj.getFullPath());
            }
            // One remote metadata call per selected object; any failure aborts the whole
            // expansion.
            Entry entry = api.metadata(fileObj.getFullPath(), 0, null, true, null);
            filesEntry.add(entry);
        }

        return expandFiles(api, filesEntry, taskInfos, dstPath, srcParentPath,
                        groupTaskInfo);
    }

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
        // A null or empty listing adds nothing and returns the accumulated list unchanged.
        if (filesEntry != null && filesEntry.size() > 0) {
            if (DBG) {
                Log.d("DropBox.java", "expandFiles filesEntry.size():" + (filesEntry.size()));
            }
            for (Entry entry : filesEntry) {
                // Keeps the part of entry.path after srcParentPath's length and appends it to
                // dstPath, e.g. srcParentPath "/a/", dstPath "/sdcard" and "/a/b/c.txt" give
                // "/sdcard//b/c.txt" if the cut starts at "/b"; the prefix itself is never
                // checked, only its length.
                String path = dstPath + "/" + entry.path.substring(srcParentPath.length());
                DropBoxTaskInfo DropBoxTaskInfo = new DropBoxTaskInfo(0, groupTaskInfo);
                DropBoxTaskInfo.setLastModifidTime(entry.modified);
                DropBoxTaskInfo.setFileName(entry
                                .fileName());
                DropBoxTaskInfo.setFileId("");
                DropBoxTaskInfo.setDstPath(path);
                DropBoxTaskInfo.setDirectory(entry.isDir);
                DropBoxTaskInfo.setSrcPath(entry.path);
                // Size is set only for files; directory tasks keep the default.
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
                // The directory task is added before its children are expanded, so in the group
                // every folder comes before its contents (depth-first, pre-order); updateDirectory
                // relies on this order.
                if (entry.isDir) {
                    expandFiles(api, childList(api, entry.path), taskInfos, dstPath, srcParentPath,
                                    groupTaskInfo);
                }

            }
        }
        return taskInfos;
    }

    private List<Entry> childList(DropboxAPI<AndroidAuthSession> api, String path)
                    throws DropboxServerException, DropboxUnlinkedException, DropboxIOException,
                    Exception {
        // Returns the directory's listed contents, which expandFiles walks recursively.
        return api.metadata(path, 0, null, true, null).contents;
    }

    private boolean isFolderWritable(String folder) {
        try {
            if (DBG) {
                Log.d("DropBox.java", "download fullPath:" + folder);
            }
            // Writability is probed through a "ganxin" subfolder of the target folder.
            String path = folder + File.separator + "ganxin";
            if (DBG) {
                Log.d("DropBox.java", "download path:" + path);
            }
            File file = new File(path);
            // A probe folder this method creates is deleted again after a successful check; if
            // mkdirs fails, canWrite on the missing path is false, so the result is false.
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
                // An existing probe folder is only checked and left in place.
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
}
