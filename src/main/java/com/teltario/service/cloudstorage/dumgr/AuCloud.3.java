package com.teltario.service.cloudstorage.dumgr;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;
import com.teltario.service.cloudstorage.auCloud.AuCloudJsonUtil;
import com.teltario.service.cloudstorage.common.MsgObj;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Transfer manager for this cloud type. It keeps two queues of task groups, Wi-Fi-only (net type
 * 1) and any-network, and tracks one running AuCloudIOTask in mCurTask; the head of each list is
 * the next group to start.
 */
public class AuCloud extends CloudBase {

    private static final String TAG = "AuCloud.java";
    private static final boolean DBG = MgrLog.DBG;

    private ArrayList<AuCloudTaskInfoGroup> mTaskInfoGroupsList;
    private ArrayList<AuCloudTaskInfoGroup> mOnlyWifiGroupsList;

    private ExecutorService mAddTaskExecutor;

    private AuCloudIOTask mCurTask;
    private DBProvider mDBProvider;

    /**
     * Drops a finished or failed group from its queue and deletes its rows. It cancels the running
     * task only when that task belongs to this group and the group's current task is in error. It
     * then makes the head of the same-type queue current, falls back to the other queue, and
     * leaves mCurTask null when both are empty.
     */
    private void removeGroupAndStartNewOne(final AuCloudTaskInfoGroup group) {
        if (DBG) Log.d(TAG, "----- [removeGroupAndStartNewOne] start ------");
        if (DBG) Log.d(TAG, "  group.getId() = " + group.getUuid());
        if (DBG) Log.d(TAG, "  group.getNetType() = " + group.getNetType());
        if (DBG) Log.d(TAG, "----- [removeGroupAndStartNewOne] end ------");

        // net type 1: the group may only run over Wi-Fi
        if(group.getNetType() == 1) {
            mOnlyWifiGroupsList.remove(group);
        }else {
            mTaskInfoGroupsList.remove(group);
        }

        // Deletion runs on mAddTaskExecutor, so the caller does not wait on database work; the
        // final parameter lets the Runnable read the group's uuid.
        mAddTaskExecutor.execute(new Runnable() {
                public void run() {
                    removeGroupFomeDbByUUID(group.getUuid());
                    removeTaskByGroupUUId(group.getUuid());
                }
        });

        if (DBG) Log.d(TAG, "group.currentTask().isError():" + group.currentTask().isError());

        // Without the error flag, mCurTask is replaced below without being cancelled.
        if(mCurTask != null && mCurTask.getGroup().getUuid().equals(group.getUuid()) && group.currentTask().isError()) {
            if (DBG) Log.d(TAG, "removeGroupAndStartNewOne cancel mCurtask"); 
            mCurTask.cancel();
        }

        if (DBG) Log.d(TAG,"mTaskInfoGroupsList.size()="+mTaskInfoGroupsList.size()+", mOnlyWifiGroupsList.size()="+mOnlyWifiGroupsList.size());

        // A Wi-Fi-only removal prefers the next Wi-Fi-only group; any other removal prefers the
        // any-network queue.
        if(group.getNetType() == 1) {
            if(mOnlyWifiGroupsList.size() > 0) {
                final AuCloudTaskInfoGroup tmpGroup = mOnlyWifiGroupsList.get(0);
                // The cast requires every queued group's current task to be an AuCloudTaskInfo.
                mCurTask = new AuCloudIOTask(tmpGroup.getContext(), (AuCloudTaskInfo)tmpGroup.currentTask());
                if (DBG) Log.d(TAG, "mOnlyWifiGroupsList task file name = " + mCurTask.taskInfo.getFileName());
                if (DBG) Log.d(TAG, "  task status = " + mCurTask.taskInfo.getStatus());
                // A paused task still becomes mCurTask but is not started; passing true shows the
                // Wi-Fi toast if the group needs Wi-Fi and none is connected.
                if (!mCurTask.isPause()) executeTask(mCurTask, true);
            } else if(mTaskInfoGroupsList.size() > 0) {
                final AuCloudTaskInfoGroup tmpGroup = mTaskInfoGroupsList.get(0);
                mCurTask = new AuCloudIOTask(tmpGroup.getContext(), (AuCloudTaskInfo)tmpGroup.currentTask());
                if (DBG) Log.d(TAG, "  task file name = " + mCurTask.taskInfo.getFileName());
                if (DBG) Log.d(TAG, "  task status = " + mCurTask.taskInfo.getStatus());
                if (!mCurTask.isPause()) executeTask(mCurTask, true);
            } else {
                mCurTask = null;
            }
        } else {
            if(mTaskInfoGroupsList.size() > 0) {
                final AuCloudTaskInfoGroup tmpGroup = mTaskInfoGroupsList.get(0);
                mCurTask = new AuCloudIOTask(tmpGroup.getContext(), (AuCloudTaskInfo)tmpGroup.currentTask());
                if (DBG) Log.d(TAG, "  task file name = " + mCurTask.taskInfo.getFileName());
                if (DBG) Log.d(TAG, "  task status = " + mCurTask.taskInfo.getStatus());
                if (!mCurTask.isPause()) executeTask(mCurTask, true);
            } else if(mOnlyWifiGroupsList.size() > 0) {
                final AuCloudTaskInfoGroup tmpGroup = mOnlyWifiGroupsList.get(0);
                mCurTask = new AuCloudIOTask(tmpGroup.getContext(), (AuCloudTaskInfo)tmpGroup.currentTask());
                if (DBG) Log.d(TAG, "mOnlyWifiGroupsList task file name = " + mCurTask.taskInfo.getFileName());
                if (DBG) Log.d(TAG, "  task status = " + mCurTask.taskInfo.getStatus());
                if (!mCurTask.isPause()) executeTask(mCurTask, true);
            } else {
                mCurTask = null;
            }
        }

        if (DBG) Log.d(TAG, "----- [removeGroupAndStartNewOne] end ------");
    }

    /**
     * After a directory gets the remote id fileId, every later task in the group whose parent path
     * equals the directory's source path is pointed at that id, in memory and in the resume table.
     * Only direct children match; deeper entries are updated when their own parent is created.
     * Example: progress index 3 and count 10 scan indices 4 to 9.
     */
    private void updateDirectory(AuCloudIOTask task, final String fileId) {
        if (DBG) Log.d(TAG, "updateDirectory fileId:" + fileId + " task.taskInfo.getSrcPath():" + task.taskInfo.getSrcPath());
        
        for(int i = task.taskInfo.getGroup().getProgressIndex() + 1; i < task.getGroup().getCount(); i++) {
            final AuCloudTaskInfo item =(AuCloudTaskInfo) task.getGroup().getChildAt(i);
            if (DBG) Log.d(TAG, "item.taskInfo.getParentPath():" + item.getParentPath() + " getFileName:" + item.getFileName());
            if(item.getParentPath().equals(task.taskInfo.getSrcPath())) {
                if (DBG) Log.d(TAG, "updateDirectory  task.taskInfo.getFileName():" + task.taskInfo.getFileName());
                item.setDstPath(fileId);
                item.setFileId(fileId);
                mAddTaskExecutor.execute(new Runnable() {
                    public void run() {
                        updateTaskDstPath(item, fileId);
                    }
                });
            }
        }
    }
    
    /**
     * Sets file_dst_path on the task_id row of aucloud_resume_table. Without a DBProvider nothing
     * happens; zero updated rows are only logged.
     */
    private void updateTaskDstPath(AuCloudTaskInfo taskInfo, String dst_path) {
        if(mDBProvider != null) {
            String[] whereArgs = {taskInfo.getTaskId()};
            ContentValues values = new ContentValues();
            values.put("file_dst_path", dst_path);
            if(mDBProvider.update("aucloud_resume_table", values,
                        "(task_id = ?)", whereArgs) == 0) 
                Log.e(TAG, "updateTaskDstPath failed, filename = " + taskInfo.fileName + " dstPath = " + dst_path);
        }
    }

    /**
     * Task type 1 is upload and 0 is download; other types are ignored. A Wi-Fi-only group without
     * Wi-Fi runs nothing, and the toast appears only when isShowToast is true.
     */
    private void executeTask(AuCloudIOTask task, boolean isShowToast) {
        if (DBG) Log.d(TAG, "----- [executeTask] start ------");
        if (DBG) Log.d(TAG, "  fileName = " + task.taskInfo.getFileName());
        if (DBG) Log.d(TAG, "  status = " + task.taskInfo.getStatus());
        if (DBG) Log.d(TAG, "  TaskType = " + task.taskInfo.getTaskType());
        if (DBG) Log.d(TAG, "  netType = " + task.getGroup().getNetType());
        if (DBG) Log.d(TAG, "----- [executeTask] end ------");

        // task type 1: upload, 0: download
        if (task.taskInfo.getTaskType() == 1) {
            if (task.getGroup().getNetType() == 1) {
                if(!DownloadAndUploadManager.getInstance().isWifiConnected()) {
                    if (isShowToast)
                        DownloadAndUploadManager.getInstance().showToast();
                } else {
                    executeUploadTask(task);
                }
            } else {
                executeUploadTask(task);
            }
        } else if (task.taskInfo.getTaskType() == 0) {
            if (task.getGroup().getNetType() == 1) {
                if (!DownloadAndUploadManager.getInstance().isWifiConnected()) {
                    if (isShowToast)
                        DownloadAndUploadManager.getInstance().showToast();
                } else {
                    executeDownLoadTask(task, null);
                }
            } else {
                executeDownLoadTask(task, null);
            }
        }
    }

    /**
     * Pages through getFileInfo at 100 items per page for each given file, then turns the
     * collected items into download tasks. Paging stops on a null or empty page.
     */
    public ArrayList<AuCloudTaskInfo> expandFiles(String token, MsgObj.FileObj[] files, String dstDir, AuCloudTaskInfoGroup group) throws Exception {
        if (DBG) Log.d(TAG, "expandFiles");
        ArrayList<AuCloudTaskInfo> tasks = new ArrayList<AuCloudTaskInfo>();
        ArrayList<MsgObj.FileObj> resultList = new ArrayList<MsgObj.FileObj>();
        MsgObj.FileObj[] childList = null;
        int pageNum = 1;
        boolean hasNextPage = false;

        for(MsgObj.FileObj file:files){
            do {
                childList = getFileInfo(file.getFileId(), token, 100, pageNum);
                if(childList != null){ 
                    for(MsgObj.FileObj temp:childList) {
                        resultList.add(temp);
                    }
                    if(childList.length > 0){
                        // hasChild carries the response's has-next-page flag, not whether the item
                        // has children; getFileInfo copies it onto every element, so element 0 is
                        // enough.
                        hasNextPage = childList[0].getHasChild();
                    }else{
                        hasNextPage = false;
                    }
                }else{
                    hasNextPage = false;
                }
                if (DBG) Log.d(TAG, "childList hasNextPage =" + hasNextPage + " pageNum:" + pageNum);
                pageNum++;

            }while(hasNextPage);
        }
        return expandFiles(token, resultList, tasks, dstDir, group);
            
    }

    /**
     * Each entry becomes a download task (type 0). The parameter named fileId holds the
     * destination path prefix, and srcPath holds the remote id. A directory's task is added before
     * its contents, giving pre-order: prefix "root" with directory "A" holding "b.jpg" yields
     * "root/A", then "root/A/b.jpg". A null or empty list is logged and returns tasks unchanged.
     */
    private ArrayList<AuCloudTaskInfo> expandFiles(String token, ArrayList<MsgObj.FileObj> files, ArrayList<AuCloudTaskInfo> tasks, String fileId,  AuCloudTaskInfoGroup group) throws Exception {
        if (DBG) Log.d(TAG, "ArrayList<BaiDuPCSTaskInfo> expandFiles");
        if (files != null && files.size() > 0) {
            if (DBG) Log.d(TAG, "files.size():" + files.size());

            for (MsgObj.FileObj fileInfo : files) {
                final String destPath = fileId + "/" + fileInfo.getFileName();
                if (DBG) Log.d(TAG,"fileInfo.getLastModified()="+fileInfo.getLastModified());
                if (DBG) Log.d(TAG,"fileInfo.getFileName()="+fileInfo.getFileName());
                if (DBG) Log.d(TAG,"fileInfo.getFileId()="+fileInfo.getFileId());
                if (DBG) Log.d(TAG,"destPath="+destPath);
                if (DBG) Log.d(TAG,"fileInfo.getIsDirectory()"+fileInfo.getIsDirectory());
                if (DBG) Log.d(TAG,"fileInfo.getFileSize()="+fileInfo.getFileSize());
                AuCloudTaskInfo task =new AuCloudTaskInfo(0, group);
                task.setLastModifidTime(fileInfo.getLastModified() + "");
                task.setFileName(fileInfo.getFileName());
                task.setFileId(fileInfo.getFileId());
                task.setDstPath(destPath);
                task.setDirectory(fileInfo.getIsDirectory());
                task.setSrcPath(fileInfo.getFileId());
                task.setSize((long) fileInfo.getFileSize());
                tasks.add(task);
                if(fileInfo.getIsDirectory()){
                    expandFiles(token, childList(fileInfo.getFileId(), token), tasks, destPath, group);
                }
            }
        } else {
            Log.e(TAG, "files == null || && files.size() = 0");
        }
        return tasks;
    }

    /**
     * Same paging rule as expandFiles, but through getMediaListInAlbum. It returns an empty list
     * instead of null, and IOException propagates to the caller.
     */
    private ArrayList<MsgObj.FileObj> childList(String fileID, String token) throws IOException{
            if (DBG) Log.d(TAG, "childList fileID =" + fileID);
            ArrayList<MsgObj.FileObj> resultList = new ArrayList<MsgObj.FileObj>();
            MsgObj.FileObj[] childList = null;
            int pageNum = 1;
            boolean hasNextPage = false;
            do {
                childList = getMediaListInAlbum(fileID, token, 100, pageNum);
                if(childList != null){ 
                    for(MsgObj.FileObj temp:childList) {
                        resultList.add(temp);
                    }
                    if(childList.length > 0){
                        hasNextPage = childList[0].getHasChild();
                    }else{
                        hasNextPage = false;
                    }
                }else{
                    hasNextPage = false;
                }
                if (DBG) Log.d(TAG, "childList hasNextPage =" + hasNextPage + " pageNum:" + pageNum);
                pageNum++;

            }while(hasNextPage);
            
            return resultList;
    }

    /**
     * Returns null on a non-200 status, a stat other than "ok", a missing media list or any
     * exception, and callers treat null as the end of paging. Every returned item is a
     * non-directory with size 0 and permission "-WR".
     */
    public MsgObj.FileObj[] getFileInfo(String mediaId, String token, int maxResults, int pageNum) {
        if (DBG) Log.d(TAG, "getFileInfo");
        // Get Info.
        String listmedia_URL = "https://au-cloud-api.auone.jp/v1/service?method=auone.photoapi.media.getInfo&format=json&media_id=";
        String uri = listmedia_URL + mediaId;
        if (DBG) Log.d(TAG, "getFileInfo uri:" + uri);
        HashMap<String, String> headers = new HashMap<String, String>();
        // Each call builds its own HttpHelper and shuts it down in finally, so no connection is
        // reused.
        headers.put("Connection", "close");
        headers.put("Content-Type", "text/plain");
        headers.put("Authorization", "Bearer " + token);
        HttpHelper mHttp = new HttpHelper();
        String temp = null;
        InputStream con = null;
        
        try {
            HttpResponse response = mHttp.doGet(uri, headers);

            if (response.getStatusLine().getStatusCode() == 200) {
                con = response.getEntity().getContent();
                if (con == null) {
                    Log.e(TAG, "getFileInfo: " + mediaId + " ERROR!!, response is null");
                    return null;
                }
                StringBuffer output = new StringBuffer();
                byte[] buf = new byte[1024 * 4];
                int bytesRead = -1;

                while ((bytesRead = con.read(buf)) != -1) {
                    output.append(new String(buf, 0, bytesRead));
                }
                temp = output.toString();
                if (DBG) Log.d(TAG, "getFileInfo temp: " + temp);
                
                AuCloudJsonUtil jsonUtil = AuCloudJsonUtil
                        .create(new JSONObject(temp));
                String stat = jsonUtil.getStat();
                if (DBG) Log.d(TAG, "getFileInfo stat:" + stat);
                if (stat.equals("ok")) {
                    AuCloudJsonUtil.Response mResponse = jsonUtil
                            .getResponse();
                    int totalSize = mResponse.getMediaListCount();
                    if (DBG) Log.d(TAG, "getFileInfo totalSize:" + totalSize);
                    AuCloudJsonUtil.MediaFile[] mediaList = mResponse
                            .getMediaList();

                    MsgObj.FileObj[] resultObj = new MsgObj.FileObj[totalSize];
                    if (mediaList != null) {
                        for (int i = 0; i < totalSize; i++) {
                            String name = mediaList[i].getMediaTitle();
                            String id = mediaList[i].getMediaId();
                            String temp_time = mediaList[i]
                                    .getMediaUpdateTime();
                            //updated time
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            Date date = null;
                            // Stays 0 when the time is missing or does not parse, because the
                            // exception is only printed.
                            long md_time = 0;
                            try {
                                date = sdf.parse(temp_time);
                                md_time = date.getTime();
                            } catch (ParseException e) {
                                e.printStackTrace();
                            } catch (Exception e) { 
                                e.printStackTrace(); 
                            }


                            String create_temp_time = mediaList[i].getMediaCreateTime();
                            long create_time = 0;
                            try {
                                date = sdf.parse(create_temp_time);
                                create_time = date.getTime();
                            } catch (ParseException e) {
                                e.printStackTrace();
                            } catch (Exception e) { 
                                e.printStackTrace(); 
                            }

                            resultObj[i] = new MsgObj.FileObj(name, "",
                                    false, 0L, md_time, "-WR", false);
                            resultObj[i].setFileId(id);                         
                            resultObj[i].setCreateTime(create_time);
                            boolean hasNextPage = false;
                            // The flag is per response, not per item; every element of the page
                            // gets the same value.
                            int nextPage = mResponse.getHasNextPage();
                            if(nextPage == 1){
                                hasNextPage=true;
                            }else{
                                hasNextPage=false;
                            }
                            resultObj[i].setHasChild(hasNextPage);
                            if (DBG) Log.d(TAG,
                                    "file name: " + name + "; fileId: " + id + "; mediaId: " + mediaId + "; isDirectory: " + false +
                                    "; create time: " + resultObj[i].getCreateTime() + "; modify time: " + temp_time + 
                                    "; fileSize: " + resultObj[i].getFileSize() + "; hasNextpage:"+hasNextPage);
                        }

                        return resultObj;
                    } else {
                        return null;
                    }
                    
                } else {
                    // Error get Info for mediaId
                    int matureStatus = jsonUtil.getErrorCode();
                    String errorDescription = jsonUtil.getErrorMessage();
                    if (DBG) Log.d(TAG,
                            "getFileInfo: " + mediaId + " ERROR!!, error code: " + matureStatus + "; error message: "
                                    + errorDescription);
                    return null;
                }
            } else {
                Log.e(TAG, "getFileInfo: " + mediaId
                        + " ERROR!!, http response error code: "
                        + response.getStatusLine().getStatusCode());
                con=null;
                return null;
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSONException " + "getFileInfo: " + mediaId
                    + " ERROR!!, " + e.getMessage());
            return null;
        } catch (IOException e) {
            Log.e(TAG, "IOException " + "getFileInfo: " + mediaId
                    + " ERROR!!, " + e.getMessage());
            return null;
        } catch (Exception e) {
            Log.e(TAG, "Exception " + "getFileInfo: " + mediaId
                    + " ERROR!!, " + e.getMessage());
            return null;
        } finally {
            mHttp.shutDown();
            if (con != null) {
                try {
                    con.close();
                } catch (IOException e) {
                }
            }
        }

    }

    /**
     * Task group bound to this AuCloud instance: the cloud type comes from the enclosing object,
     * and the token is fixed at construction.
     */
    final class AuCloudTaskInfoGroup extends TaskInfoGroup{

        private String token = null;

        public AuCloudTaskInfoGroup(Context context, String dstPath, String token) {
            super(context, AuCloud.this.getCloudType(), dstPath);
            this.token = token;
        }

        public String getToken() {
            return token;
        }

    }

}
