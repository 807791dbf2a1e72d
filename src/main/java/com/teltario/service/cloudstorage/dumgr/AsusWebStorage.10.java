package com.teltario.service.cloudstorage.dumgr;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Cloud backend that keeps its task groups in two in-memory lists and mirrors them into a group
 * table and a task table, joined by the group's uuid.
 */
public class AsusWebStorage extends CloudBase
{
    private static final boolean          DBG = MgrLog.DBG;
    private DBProvider                     mDBProvider;
    private ArrayList<AsusWebStorageTaskInfoGroup> mTaskInfoGroupsList   = new ArrayList<AsusWebStorageTaskInfoGroup>();
    private ArrayList<AsusWebStorageTaskInfoGroup> mOnlyWifiGroupsList    = new ArrayList<AsusWebStorageTaskInfoGroup>();
    /**
     * Single thread so queued DB updates never run concurrently with each other.
     */
    private ExecutorService                mAddTaskExecutor = Executors.newSingleThreadExecutor();
    private AsusWebStorageIOTask           mCurTask;

    @Override
    void pause(String id){
        if (DBG){
            Log.d("AsusWebStorage.java", "----- [pause] start ------");
            Log.d("AsusWebStorage.java", "  taskId = "+id);
            if(mCurTask != null){
                Log.d("AsusWebStorage.java", "  mCurTask taskId = "+mCurTask.taskInfo.getTaskId());
                Log.d("AsusWebStorage.java", "  mCurTask fileName = "+mCurTask.taskInfo.getFileName());
                Log.d("AsusWebStorage.java", "  mCurTask status = "+mCurTask.taskInfo.getStatus());
                Log.d("AsusWebStorage.java", "  mCurTask fileCheckSum = "+mCurTask.taskInfo.getFileCheckSum());
                Log.d("AsusWebStorage.java", "  mCurTask translation = "+mCurTask.taskInfo.getTranslationId());
            }else{
                Log.d("AsusWebStorage.java", "  mCurTask = null");
            }

        }
        if (mCurTask != null && mCurTask.taskInfo.getTaskId().equals(id) && !mCurTask.isPause()){ // Active task that is not paused yet
            if (DBG){
                Log.d("AsusWebStorage.java", " @@ found @@ ");
            }

            // Pausing swaps in a copy of the task info. The copy takes the progress reached so far
            // and is marked not cached. It replaces the entry at the group's progress index, and
            // mCurTask is rebuilt around it, so a later resume runs a new IO task object rather
            // than the paused one.
            mCurTask.pause();
            AsusWebStorageTaskInfo oldInfo = (AsusWebStorageTaskInfo)mCurTask.taskInfo.clone();
            // Progress is set on the copy explicitly so the clone carries the value reached at
            // pause time.
            oldInfo.setProgress(mCurTask.taskInfo.progress);
            oldInfo.cached = false;
            mCurTask.taskInfo.getGroup().replaceTask(mCurTask.taskInfo.getGroup().getProgressIndex(), oldInfo);
            mCurTask = new AsusWebStorageIOTask(mCurTask.context, oldInfo);
        }else {
            boolean bFound = false;
            // A null or empty id, or an empty list, skips the search, so such a pause does nothing
            // here.
            if (mTaskInfoGroupsList.size() > 0 && id != null && id.length() > 0){
                for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                    TaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                    for (int j = 0; j < curGroup.getCount(); j++){     // Lookup the corresponding group and then pause the task
                        if(DBG) Log.d("AsusWebStorage.java","taskId="+id +" curGroup.getCount():"+curGroup.getCount()+" curGroup.getUuid:"+curGroup.getUuid());
                        if(DBG) Log.d("AsusWebStorage.java","taskid:"+curGroup.getChildAt(j).getTaskId()+" name:"+curGroup.getChildAt(j).getFileName());
                        if(curGroup.getChildAt(j).getTaskId().equals(id)){
                            bFound = true;
                            break;
                        }
                    }

                    // On a match the status change goes to the group's current task, not
                    // necessarily the child whose id matched. Only the first matching group is
                    // handled.
                    if (bFound){
                        if(DBG) Log.d("AsusWebStorage.java"," bFound == true" + " mCurTask.getGroup().getUuid():"+mCurTask.getGroup().getUuid());
                        AsusWebStorageIOTask task = new AsusWebStorageIOTask(curGroup.getContext(), (AsusWebStorageTaskInfo)curGroup.currentTask());
                        // Pause sets status code 3 here; resume sets 4 through the same call.
                        task.setStatus(3, false);
                        break;
                    }
                    else {
                        if(DBG) Log.d("AsusWebStorage.java","  bFound == false  @@ not found @@ ");
                    }
                }
            }

            // The wifi-only groups are searched only when the main list had no match.
            if (!bFound  && mOnlyWifiGroupsList.size() > 0 && id != null && id.length() > 0){
                for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
                    TaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);
                    for (int j = 0; j < curGroup.getCount(); j++){     // Lookup the corresponding group and then pause the task
                        if(DBG) Log.d("AsusWebStorage.java","mOnlyWifiGroupsList taskId="+id +" curGroup.getCount():"+curGroup.getCount()+" curGroup.getUuid:"+curGroup.getUuid());
                        if(DBG) Log.d("AsusWebStorage.java","taskid:"+curGroup.getChildAt(j).getTaskId()+" name:"+curGroup.getChildAt(j).getFileName());
                        if(curGroup.getChildAt(j).getTaskId().equals(id)){
                            bFound = true;
                            break;
                        }
                    }

                    if (bFound){
                        if(DBG) Log.d("AsusWebStorage.java"," bFound == true" + " mCurTask.getGroup().getUuid():"+mCurTask.getGroup().getUuid());
                        AsusWebStorageIOTask task = new AsusWebStorageIOTask(curGroup.getContext(), (AsusWebStorageTaskInfo)curGroup.currentTask());
                        task.setStatus(3, false);
                        break;
                    }
                    else {
                        if(DBG) Log.d("AsusWebStorage.java","  bFound == false  @@ not found @@ ");
                    }
                }
            }
        }
    }

    @Override
    void resume(String id){
        if (DBG){
            Log.d("AsusWebStorage.java", "----- [resume] start ------");
            Log.d("AsusWebStorage.java", "  taskId = "+id);
            if(mCurTask != null){
                Log.d("AsusWebStorage.java", "  mCurTask taskId = "+mCurTask.taskInfo.getTaskId());
                Log.d("AsusWebStorage.java", "  mCurTask fileName = "+mCurTask.taskInfo.getFileName());
                Log.d("AsusWebStorage.java", "  mCurTask status = "+mCurTask.taskInfo.getStatus());
                Log.d("AsusWebStorage.java", "  mCurTask fileCheckSum = "+mCurTask.taskInfo.getFileCheckSum());
                Log.d("AsusWebStorage.java", "  mCurTask translationId = "+mCurTask.taskInfo.getTranslationId());

            }else{
                Log.d("AsusWebStorage.java", "  mCurTask = null");
            }

        }
        // Resume acts directly on mCurTask only when it matches the id and is neither cancelled
        // nor running. Otherwise the same two-list search as in pause is used.
        if (mCurTask != null && mCurTask.taskInfo.getTaskId().equals(id) && !mCurTask.isCancel() && !mCurTask.isRunning()){ // Check if this task is the active task
            mCurTask.resume();
            executeTask(mCurTask, true);
        }else{ // Lookup the corresponding group and then resume the task
            boolean bFound = false;
            if (mTaskInfoGroupsList.size() > 0 && id != null && id.length() > 0) {
                for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                    TaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                    for (int j = 0; j < curGroup.getCount(); j++) { // Lookup the corresponding group and then resume the task
                        if (DBG)
                            Log.d("AsusWebStorage.java", "taskId=" + id + " curGroup.getCount():" + curGroup.getCount() + " curGroup.getUuid:" + curGroup.getUuid());
                        if (DBG)
                            Log.d("AsusWebStorage.java", "taskid:" + curGroup.getChildAt(j).getTaskId() + " name:" + curGroup.getChildAt(j).getFileName());
                        if (curGroup.getChildAt(j).getTaskId().equals(id)) {
                            bFound = true;
                            break;
                        }
                    }
                    if (bFound) {
                        if (DBG)
                            Log.d("AsusWebStorage.java", " bFound == true" + " mCurTask.getGroup().getUuid():" + mCurTask.getGroup().getUuid());
                        AsusWebStorageIOTask task = new AsusWebStorageIOTask(curGroup.getContext(), (AsusWebStorageTaskInfo) curGroup.currentTask());
                        task.setStatus(4, false);
                        break;
                    } else {
                        if (DBG) Log.d("AsusWebStorage.java", "  bFound == false  @@ not found @@ ");
                    }
                }
            }

            if (!bFound  && mOnlyWifiGroupsList.size() > 0 && id != null && id.length() > 0){
                for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
                    TaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);
                    for (int j = 0; j < curGroup.getCount(); j++){     // Lookup the corresponding group and then resume the task
                        if(DBG) Log.d("AsusWebStorage.java","mOnlyWifiGroupsList taskId="+id +" curGroup.getCount():"+curGroup.getCount()+" curGroup.getUuid:"+curGroup.getUuid());
                        if(DBG) Log.d("AsusWebStorage.java","taskid:"+curGroup.getChildAt(j).getTaskId()+" name:"+curGroup.getChildAt(j).getFileName());
                        if(curGroup.getChildAt(j).getTaskId().equals(id)){
                            bFound = true;
                            break;
                        }
                    }

                    if (bFound){
                        if(DBG) Log.d("AsusWebStorage.java"," bFound == true" + " mCurTask.getGroup().getUuid():"+mCurTask.getGroup().getUuid());
                        AsusWebStorageIOTask task = new AsusWebStorageIOTask(curGroup.getContext(), (AsusWebStorageTaskInfo)curGroup.currentTask());
                        task.setStatus(4, false);
                        break;
                    }
                    else {
                        if(DBG) Log.d("AsusWebStorage.java","  bFound == false  @@ not found @@ ");
                    }
                }
            }
        }
        if(DBG) {
            Log.d("AsusWebStorage.java", "----- [resume] end ------");
        }
    }

    /**
     * The row gets taskInfo.status and taskInfo.progress. The status argument appears only in the
     * failure log, so the caller must set taskInfo.status before calling. This runs on the
     * caller's thread.
     */
    private void updateTaskStatus(AsusWebStorageIOTask task, int status){
        if (mDBProvider != null){
            String whereArgs[] = {task.taskInfo.getTaskId()};
            ContentValues values = new ContentValues();
            values.put("task_state", task.taskInfo.status);
            values.put("task_progress", task.taskInfo.progress);
            int lines = mDBProvider.update("asuswebstorage_task_table", values, "(task_id = ?)", whereArgs);
            // Zero updated rows means no row has this task id; it is logged and nothing else
            // happens.
            if (lines == 0){
                Log.e("AsusWebStorage.java", "updateTaskStatus failed, filename = " + task.taskInfo.fileName + " newstatus = " + status);
            }
        }
    }

    /**
     * Queued on the single-thread executor, so these writes run in submission order and off the
     * caller's thread. The checksum and translation id are read when the job runs, not when it is
     * queued.
     */
    private void updateTaskInfo(final AsusWebStorageIOTask task){
        mAddTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (mDBProvider != null){
                    String whereArgs[] = {task.taskInfo.getTaskId()};
                    ContentValues values = new ContentValues();
                    values.put("file_check_sum", task.taskInfo.fileCheckSum);
                    values.put("translation_id", task.taskInfo.translationId);

                    int lines = mDBProvider.update("asuswebstorage_task_table", values, "(task_id = ?)", whereArgs);
                    if (lines == 0){
                        Log.e("AsusWebStorage.java", "updateTaskStatus failed, filename = " + task.taskInfo.fileName + " fileCheckSum = " + task.taskInfo.fileCheckSum + " translationId = " + task.taskInfo.translationId);
                    }
                }
            }
        });
    }
    // Write a group task to DB
    private void writeGroupToDB(AsusWebStorageTaskInfoGroup group){
        // Upsert keyed by group uuid: a lookup decides between insert and update, so calling this
        // twice for one group leaves one row.
        if(DBG) Log.d("AsusWebStorage.java", "---- writeGroupToDB() start ----");
        if (mDBProvider != null){
            boolean bExistGroup = false;
            String whereArgs[] = {group.getUuid()};
            Cursor cursor = mDBProvider.query("asuswebstorage_task_group_table", null, "(group_uuid = ?)", whereArgs, null, null, null);
            if (cursor != null){
                if (cursor.moveToNext()){
                    bExistGroup = true;
                }
            }
            // The cursor is closed before the write below, whether or not a row was found.
            if (cursor != null){
                cursor.close();
            }
            ContentValues values = new ContentValues();
            values.put("group_uuid", group.getUuid());
            values.put("group_token", group.getToken());
            values.put("group_file_size", group.getTotalFileSize(false));
            values.put("group_app_name", group.getAppName());
            values.put("group_app_type", group.getAppType());
            values.put("group_net_type", group.getNetType());
            values.put("group_account_name", group.getAccountName());

            if(DBG) Log.d("AsusWebStorage.java", "  group.getId()    =" + group.getUuid());
            if(DBG) Log.d("AsusWebStorage.java", "  group.getTotalFileSize(false) =" + group.getTotalFileSize(false));
            if(DBG) Log.d("AsusWebStorage.java", "  group.getAppName() =" + group.getAppName());
            if(DBG) Log.d("AsusWebStorage.java", "  group.getAppType() =" + group.getAppType());
            if(DBG) Log.d("AsusWebStorage.java", "  group.getNetType() =" + group.getNetType());

            if (!bExistGroup){
                if (mDBProvider.insert("asuswebstorage_task_group_table", values) < 0){
                    Log.e("AsusWebStorage.java", "writeGroupToDB, insert db fail");
                    return;
                }
            }else{
                // whereArgs from the lookup is reused, so the update targets the same uuid that
                // was checked.
                int lines = mDBProvider.update("asuswebstorage_task_group_table", values, "(group_uuid = ?)", whereArgs);
                if (lines == 0){
                    Log.e("AsusWebStorage.java", "writeGroupToDB, update db fail");
                    return;
                }
            }
        }
        if(DBG) Log.d("AsusWebStorage.java", "---- writeGroupToDB() end ----");
    }

    /**
     * Inserts one row per child and never updates, so it assumes the task rows are not already
     * present. The first failed insert stops the loop, and rows inserted before it stay.
     */
    private void writeTaskToDB(AsusWebStorageTaskInfoGroup group){
        if (mDBProvider != null){
            SQLiteDatabase db = mDBProvider.getWritableDatabase();
            // Cannot get writeable DB
            if (db == null){
                return;
            }
            for (int i = 0; i < group.getCount(); i++){
                AsusWebStorageTaskInfo task = (AsusWebStorageTaskInfo)group.getChildAt(i);
                ContentValues values = new ContentValues();
                values.put("task_id", task.taskId);
                values.put("task_state", task.status);
                values.put("task_type", task.taskType);
                // The boolean is stored as 1 or 0.
                values.put("task_directory", task.isDirectory ? 1 : 0);
                values.put("task_file_scr_path", task.srcPath);
                values.put("task_file_tmp_path", task.tmpPath);
                values.put("task_file_parent_path", task.parentPath);
                values.put("task_file_dst_path", task.dstPath);
                values.put("task_file_size", task.size);
                values.put("task_file_name", task.fileName);
                values.put("task_file_id", task.fileId);
                // This uuid links the task row to its group row and is the key
                // removeTaskByGroupUUId deletes by.
                values.put("task_group_uuid", task.getGroup().getUuid());
                values.put("task_msg_id", task.msgId);
                values.put("task_progress", task.progress);
                values.put("task_attribute", task.attribute);
                values.put("file_check_sum", task.fileCheckSum);
                values.put("translation_id", task.translationId);
                if (mDBProvider.insert(db, "asuswebstorage_task_table", values) < 0){
                    Log.e("AsusWebStorage.java", "writeTaskToDB(), insert db fail");
                    return;
                }
            }
        }
    }

    // Delete a group row from the DB group table by its _id
    private void removeGroupFomeDbByID(int id){
        if(DBG) Log.d("AsusWebStorage.java", "removeGroupFomeDbByID for " + id);
        if (mDBProvider != null){
            // The integer _id is passed as a string selection argument.
            String whereArgs[] = {id+""};
            int lines = mDBProvider.delete("asuswebstorage_task_group_table", "(_id = ?)", whereArgs);
            if (DBG) Log.d("AsusWebStorage.java", "removeGroupFomeDbByID lines = " + lines);
        }
    }

    /**
     * Deletes only the group row; its task rows stay until removeTaskByGroupUUId is called with
     * the same uuid.
     */
    private void removeGroupFomeDbByUUID(String uuid){
        if(DBG) Log.d("AsusWebStorage.java", "removeGroupFomeDbByUUID for " + uuid);
        if (mDBProvider != null){
            String whereArgs[] = {uuid};

            int lines = mDBProvider.delete("asuswebstorage_task_group_table", "(group_uuid = ?)", whereArgs);
            if (DBG) Log.d("AsusWebStorage.java", "removeGroupFomeDbByUUID lines = " + lines);
        }
    }

    private void removeTaskByGroupUUId(String uuid){
        if(DBG) Log.d("AsusWebStorage.java", "removeTaskByGroupId for " + uuid);
        if (mDBProvider != null){
            String whereArgs[] = {uuid};
            int lines = mDBProvider.delete("asuswebstorage_task_table", "(task_group_uuid = ?)", whereArgs);
            if (DBG) Log.d("AsusWebStorage.java", "removeTaskByGroupId lines = " + lines);
        }
    }
    /**
     * Rebuilds groups from the DB. A group is dropped, and its rows deleted, when its uuid or
     * token is null or empty or when it ends up with no tasks.
     */
    private ArrayList<AsusWebStorageTaskInfoGroup> readTaskGroupFromDB(Context context){
        ArrayList<AsusWebStorageTaskInfoGroup> groupList = new ArrayList<AsusWebStorageTaskInfoGroup>();
        if (mDBProvider != null){
            Cursor cursor = mDBProvider.query("asuswebstorage_task_group_table", ConstantValue.COLS_ASUSWEBSTORAGE_TASK_GROUP, null, null, null, null, null);
            ArrayList<Integer> invalidGroups = new ArrayList<Integer>();
            ArrayList<String> invalidUuid = new ArrayList<String>();

            if (cursor != null){
                while (cursor.moveToNext()){
                    // Column indexes 0 to 7 follow the order of COLS_ASUSWEBSTORAGE_TASK_GROUP;
                    // reordering that array shifts every value read here.
                    int id = cursor.getInt(0);
                    String uuid = cursor.getString(1);
                    String token = cursor.getString(2);
                    long totalFileSize = cursor.getLong(3);
                    String appName = cursor.getString(4);
                    int appType = cursor.getInt(5);
                    int netType = cursor.getInt(6);
                    String accountName = cursor.getString(7);

                    if(uuid == null || uuid.length() == 0 || token == null || token.length() == 0){
                        Log.e("AsusWebStorage.java", "readTaskGroupFromDB(), invalid group");
                        // invalidGroups and invalidUuid are filled together, so index i in one
                        // matches index i in the other.
                        invalidGroups.add(id);
                        invalidUuid.add(uuid);
                        continue;
                    }
                    AsusWebStorageTaskInfoGroup newGroup = new AsusWebStorageTaskInfoGroup(context, uuid, token);
                    newGroup.setTotalFileSize(totalFileSize);
                    newGroup.setAppName(appName);
                    newGroup.setAppType(appType);
                    newGroup.setNetType(netType);
                    newGroup.setAccountName(accountName);

                    // Tasks are loaded before the empty check; a group whose task rows are gone
                    // counts as invalid.
                    readTaskFromDB(newGroup);
                    if (newGroup.getCount() <= 0){
                        Log.e("AsusWebStorage.java", "readTaskGroupFromDB(), newGroup.getCount() <= 0");
                        invalidGroups.add(id);
                        invalidUuid.add(uuid);
                    }else{
                        groupList.add(newGroup);
                    }
                }
            }

            if (cursor != null){
                cursor.close();
            }
            if(DBG) Log.d("AsusWebStorage.java", "readTaskGroupFromDB(), invalidGroups.size() = " + invalidGroups.size());
            // Deletion waits until the cursor is closed, so the table is not changed while it is
            // being read.
            if (invalidGroups.size() > 0){
                int groupID;
                String groupUUID;
                for (int i = 0; i < invalidGroups.size(); i++){
                    groupID = invalidGroups.get(i);
                    groupUUID = invalidUuid.get(i);
                    if(DBG) Log.d("AsusWebStorage.java", "invalidGroup " + i + " id=" + groupID + " uuid=" + groupUUID);
                    // Deleted by _id because the uuid may itself be the invalid value.
                    removeGroupFomeDbByID(groupID);
                    // Task rows are removed only for a non-empty uuid, since tasks are matched by
                    // uuid.
                    if (groupUUID != null && groupUUID.length() > 0) {
                        removeTaskByGroupUUId(groupUUID);
                    }
                }
            }
        }
        return groupList;
    }

    /**
     * Inner, not static, so the cloud type comes from the enclosing AsusWebStorage instance. The
     * token is stored as given, and writeGroupToDB saves it in group_token.
     */
    final class AsusWebStorageTaskInfoGroup extends TaskInfoGroup{
        private String                                   token = null;

        public AsusWebStorageTaskInfoGroup(Context con, String uuid, String token){
            super(con, AsusWebStorage.this.getCloudType(), uuid);
            this.token = token;
        }
        public String getToken(){
            return token;
        }
    }
}
