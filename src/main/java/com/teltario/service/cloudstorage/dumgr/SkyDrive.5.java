package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.skyDrive.SkyDriveFile;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveOperationException;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SkyDrive extends CloudBase {
    private static final boolean DBG = MgrLog.DBG;

    /**
     * Both executors are single-threaded, so folder creations run one at a time and
     * destination-path updates are applied in the order they are submitted.
     */
    private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();
    private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();


    final class SkyDriveTaskInfoGroup extends TaskInfoGroup
    {

        /**
         * Each group keeps its own token, so groups for different accounts don't share
         * credentials.
         */
        private String token = null;

        public SkyDriveTaskInfoGroup(Context context, String accountId, String token) {
            super(context, SkyDrive.this.getCloudType(), accountId);
            this.token = token;
        }

        public String getToken(){
            return token;
        }
    }

    /**
     * Creates the folder on SkyDrive for an upload task; on success the new folder id
     * becomes the destination of the group's remaining children of that folder.
     */
    private void updateDictionary(SkyDriveIOTask task, LiveConnectClient connectClient, File file){

        // The status changes before the request is queued, so the task is already marked while it
        // waits on the IO executor.
        task.setStatus(1, true);
        new AsyncTask<Void, Void, String>() {

            private int errorCode;
            private String errorString;

            @Override
            protected String doInBackground(Void... params) {

                try {
                    JSONObject skyDriveObject = new JSONObject();
                    skyDriveObject.put("name", file.getName());

                    LiveOperation operation = connectClient.post(task.taskInfo.getDstPath(), skyDriveObject);
                    JSONObject result = operation.getResult();
                    if (DBG) Log.d("SkyDrive.java", "doInBackground result:" + result);

                    if(!result.has("error"))
                        return SkyDriveFile.create(operation.getResult()).getId();
                    else {
                        if (DBG) Log.d("SkyDrive.java", "doInBackground " + operation.getResult().toString());

                        JSONObject error = result.optJSONObject("error");

                        String errorCodeString = error.optString("code");

                        // Only one retry is made. If the suffixed name also exists, the task fails
                        // with the code mapped from the second response.
                        if ("resource_already_exists".equals(errorCodeString)) {
                            // Retry with a time suffix appended to the folder name
                            JSONObject skyDriveObjectNew = new JSONObject();
                            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
                            // The name gets a 24-hour time suffix with the colons removed. For
                            // example, "Photos" at 14:05:09 becomes "Photos_140509". Two clashes
                            // within the same second produce the same name.
                            String newfoldername = file.getName() + "_" + formatter.format(new Date()).replaceAll(":", "");
                            if (DBG) Log.d("SkyDrive.java", "newfoldername:" + newfoldername);

                            skyDriveObjectNew.put("name", newfoldername);

                            LiveOperation operation_new = connectClient.post(task.taskInfo.getDstPath(), skyDriveObjectNew);

                            JSONObject result_new = operation_new.getResult();
                            if (DBG) Log.d("SkyDrive.java", "result:" + result_new);
                            if (result_new.has("error")) {
                                Log.e("SkyDrive.java", "doInBackground " + operation_new.getResult().toString());

                                JSONObject error_new = result_new.optJSONObject("error");
                                if (error_new != null) {
                                    errorString = error_new.optString("message");
                                    String errornew = error_new.optString("code");
                                    Log.e("SkyDrive.java", "newUploadTask code:" + errornew + " message:" + errorString);
                                    errorCode = transformErrorCode(errornew);
                                } else {
                                    Log.e("SkyDrive.java", "newUploadTask error == null");
                                }
                                return null;
                            } else {

                                return SkyDriveFile.create(operation_new.getResult()).getId();
                            }

                        } else {
                            errorString = error.optString("message");

                            String errornew = error.optString("code");
                            Log.e("SkyDrive.java", "newUploadTask else code:" + errornew + " message:" + errorString);
                            // This message match overrides the generic mapping for invalid
                            // parameters. Any other invalid-parameter message falls through to
                            // transformErrorCode.
                            if (errornew != null && errornew.length() > 0 && errornew.equals("request_parameter_invalid")) {
                                if (errorString != null && errorString.length() > 0 && errorString.contains("A folder name must not start or end with")) {
                                    errorCode = 6009;
                                } else {
                                    errorCode = transformErrorCode(errornew);
                                }
                            } else {
                                errorCode = transformErrorCode(errornew);
                            }
                        }

                    }


                } catch (LiveOperationException e) {
                    Log.e("SkyDrive.java", "newUploadTask LiveOperationException " + e.toString());

                    // The raw message is kept first, so if it isn't JSON the task still carries it
                    // with code 999.
                    errorString = e.getMessage();

                    try {
                        JSONObject resultobj = new JSONObject(e.getMessage());
                        if (resultobj.has("error")) {
                            JSONObject error = resultobj.optJSONObject("error");
                            Log.e("SkyDrive.java", "newUploadTask error:" + error);
                            if (error != null) {
                                errorString = error.optString("message");
                                String errornew = error.optString("code");
                                Log.e("SkyDrive.java", "newUploadTask code:" + errornew + " message:" + errorString);
                                errorCode = transformErrorCode(errornew);
                            } else {
                                Log.e("SkyDrive.java", "newUploadTask error == null");
                            }
                        }
                    }catch (Exception e2)
                    {
                        errorCode = 999;
                    }
                } catch (Exception e)
                {
                    errorCode = 999;
                    errorString = e.getMessage();
                    Log.e("SkyDrive.java", "newUploadTask Exception " + e.toString());

                }

                // Every failure path ends here. If the response had no error object, errorCode
                // keeps its default of 0.
                return null;
            }

            @Override
            protected void onPostExecute(final String result) {
                if (DBG) {
                    Log.d("SkyDrive.java", "----- [updateDictionary] onPostExecute start ------");
                    Log.d("SkyDrive.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("SkyDrive.java", "  status   = " + task.taskInfo.getStatus());
                    Log.d("SkyDrive.java", "  errorCode = " + errorCode);
                    Log.d("SkyDrive.java", "  errorString = " + errorString);
                    Log.d("SkyDrive.java", "  result = " + result);
                    Log.d("SkyDrive.java", "----- [updateDictionary] onPostExecute end ------");
                }
                // A null or empty id means the folder was not created. Codes 0 and 2 from
                // isRemovedByErrorCode drop the whole group and start the next one. Any other code
                // only fails this task and leaves the group in place.
                if (result == null || result.length() <= 0) {
                    if (isRemovedByErrorCode(errorCode) == 0) {
                        task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorString);
                        task.setStatus(6, true);
                        removeGroupAndStartNewOne(task.getGroup());
                    } else if (isRemovedByErrorCode(errorCode) == 2){
                        task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorString);
                        task.setStatus(6, true);
                        removeGroupAndStartNewOne(task.getGroup());
                    } else {
                        task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorString);
                        task.setStatus(6, true);
                    }
                } else {
                    task.taskInfo.setFileId(result);
                    task.setStatus(5, true);
                    if (DBG) {Log.d("SkyDrive.java", "----- [updateDictionary] updateItemDstPath start ------");}

                    if (DBG) {Log.d("SkyDrive.java", "  " + "task.taskInfo.getSrcPath() = " + task.taskInfo.getSrcPath());}

                    // Only entries after the current progress index are scanned, so children must
                    // follow their folder in the group. Only direct children whose parent path
                    // equals this folder's source path get the new id. Deeper entries are updated
                    // when their own folder is created.
                    final int childIndex = task.taskInfo.getGroup().getProgressIndex();
                    for (int i = childIndex +1; i < task.getGroup().getCount(); i++) {
                        final SkyDriveTaskInfo item = (SkyDriveTaskInfo) task.getGroup().getChildAt(i);
                        if (DBG) {Log.d("SkyDrive.java", "  " + i + "  item.getSrcPath()    = " + item.getSrcPath());}
                        if (DBG) {Log.d("SkyDrive.java", "  " + i + "  item.getParentPath() = " + item.getParentPath());}
                        if (DBG) {Log.d("SkyDrive.java", "  " + i + "  item.getParentPath() == task.taskInfo.getSrcPath() = " + item.getParentPath().equals(task.taskInfo.getSrcPath()));}
                        if(item.getParentPath().equals(task.taskInfo.getSrcPath())){
                            // The id is set in memory right away, and the stored update runs later
                            // on mAddTaskExecutor, off the main thread.
                            item.setDstPath(result);
                            mAddTaskExecutor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    updateTaskDstPath(item, result);
                                }
                            });
                        }
                    }

                    if (DBG) {Log.d("SkyDrive.java", "----- [updateDictionary] updateItemDstPath end ------");}

                    // The next task starts only after the children's destinations point at the new
                    // folder id.
                    startNewTask(task);
                }
            }
        }.executeOnExecutor(mIOTaskExecutor);
    }

    private boolean isSkyDriveDirectory(SkyDriveFile file) {
        // Albums are expanded like folders.
        return "folder".equals(file.getType()) || "album".equals(file.getType());
    }

    /**
     * This makes one GET per selected id. Any failure throws and aborts the whole expansion.
     */
    private ArrayList<SkyDriveTaskInfo> expandDownloadFiles (LiveConnectClient connectClient, MsgObj.FileObj[] cloudFilesObj, SkyDriveTaskInfoGroup group) throws LiveOperationException, IOException, JSONException, IllegalArgumentException
    {
        ArrayList<SkyDriveTaskInfo> listFiles = new ArrayList<SkyDriveTaskInfo>();
        ArrayList<SkyDriveFile> cloudFiles = new ArrayList<SkyDriveFile>();

        for(MsgObj.FileObj fileObj: cloudFilesObj)
        {
            if (DBG) Log.d("SkyDrive.java", "expandDownloadFiles fileObj.getFileId():" + fileObj.getFileId() +" fileObj.getFileName():"+fileObj.getFileName());
            cloudFiles.add(SkyDriveFile.create((connectClient.get(fileObj.getFileId())).getResult()));

        }

        // The root path is "", so top-level entries get paths like "/name".
        return expandDownloadFiles(connectClient, cloudFiles, listFiles, "", group);
    }

    private ArrayList<SkyDriveTaskInfo> expandDownloadFiles (LiveConnectClient connectClient, ArrayList<SkyDriveFile> baseFiles, ArrayList<SkyDriveTaskInfo> targetFiles, String path, SkyDriveTaskInfoGroup group) throws IOException, LiveOperationException, JSONException
    {
        if(baseFiles != null && baseFiles.size() > 0) {
            for (SkyDriveFile file: baseFiles)
            {
                // For example, path "/A" and name "b.txt" give "/A/b.txt".
                String filePath = path + "/" + file.getName();
                SkyDriveTaskInfo taskInfo = new SkyDriveTaskInfo(0, group);
                taskInfo.setLastModifidTime(file.getUpdatedTime());
                taskInfo.setFileName(file.getName());
                taskInfo.setFileId(file.getId());
                taskInfo.setDstPath(filePath);
                taskInfo.setDirectory(isSkyDriveDirectory(file));
                taskInfo.setSrcPath(file.getSource());
                taskInfo.setSize(file.getSize());
                // The entry is added before its contents, so a folder always precedes its children
                // in the list. The upload side relies on that same parent-first order.
                targetFiles.add(taskInfo);
                if (isSkyDriveDirectory(file)) {
                    // Each folder costs one extra GET, and the recursion depth equals the folder
                    // nesting depth.
                    expandDownloadFiles(connectClient, childList(connectClient, file.getId()), targetFiles, filePath, group);
                }
            }
        }
        return targetFiles;
    }

    private ArrayList<SkyDriveFile> childList (LiveConnectClient mClient, String id) throws IOException, LiveOperationException, JSONException {
        ArrayList<SkyDriveFile> lists = new ArrayList<SkyDriveFile>();
        LiveOperation results = mClient.get(id + "/files");
        // A response without a "data" array yields an empty list rather than an error.
        JSONArray data = results.getResult().optJSONArray("data");
        if (data != null) {
            for (int i = 0; i < data.length(); i++) {
                JSONObject json = data.optJSONObject(i);
                lists.add(SkyDriveFile.create(json));
            }
        }
        return lists;
    }

    /**
     * Returns false on any exception, so failure to probe counts as not writable.
     */
    private boolean isFolderWritable(String downloadPath) {
        try {
            if (DBG) Log.d("SkyDrive.java", "download fullPath:" + downloadPath);

            // Probe directory used to test write access
            String path = downloadPath + File.separator + "ganxin";

            if (DBG) Log.d("SkyDrive.java", "download path:" + path);

            File tmpFile = new File(path);
            if (!tmpFile.exists()) {
                // If mkdirs fails, canWrite on the missing directory reports false, and the method
                // returns false.
                tmpFile.mkdirs();

                if (!tmpFile.canWrite()) {
                    Log.e("SkyDrive.java", "download file.canWrite():" + tmpFile.canWrite());
                    return false;
                } else {
                    Log.d("SkyDrive.java", "download file.canWrite()");
                    // Only a probe this method created is deleted. A probe that already existed is
                    // left in place.
                    tmpFile.delete();
                }
            } else {
                if (!tmpFile.canWrite()) {
                    Log.e("SkyDrive.java", "download !file.canWrite()");
                    return false;
                }
            }
        } catch (Exception e) {
            Log.e("SkyDrive.java", "download exception");
            return false;
        }

        return true;
    }

}
