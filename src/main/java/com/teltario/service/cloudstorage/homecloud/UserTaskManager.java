/*
 * Queues user tasks and starts them one at a time per queue, reconnecting the remote connection
 * when tasks need it. Tunnel tasks are grouped by their HcConnection into a UserTaskList with four
 * queues (general, thumbnail, search, upload/download), each with its own single-thread executor;
 * other tasks share one common list. Each dispatch pass starts only a queue's head and gives it a
 * completion listener that removes the head and runs the pass again, so a queue advances task by
 * task. A failure sets a per-connection flag that makes all queues of that connection wait for a
 * reconnect, and onConnectResult either clears the flag and resumes dispatch or empties the
 * queues. onConnectClose and exit cancel running tasks, report pending ones through onError and
 * stop the executors.
 */
package com.teltario.service.cloudstorage.homecloud;

import android.os.AsyncTask;
import android.util.Log;

import com.teltario.service.cloudstorage.homecloud.usertask.Download;
import com.teltario.service.cloudstorage.homecloud.usertask.GetFileThumnail;
import com.teltario.service.cloudstorage.homecloud.usertask.SearchFile;
import com.teltario.service.cloudstorage.homecloud.usertask.Upload;
import com.teltario.service.cloudstorage.homecloud.usertask.UserConnectionTask;
import com.teltario.service.cloudstorage.homecloud.usertask.UserTasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Receives connect and close events as IConnectionCallback, registering itself on a connection the
 * first time a tunnel task for that connection arrives.
 */
public class UserTaskManager implements HcConnection.IConnectionCallback, ITaskMananger {

    public UserContext userContext;
    /**
     * Holds non-tunnel tasks; it is built with no connection, so none of the connect logic ever
     * runs for it.
     */
    public UserTaskList commonTaskList = new UserTaskList(null);

    /**
     * One task list per connection, with the HcConnection as map key; entries are created in
     * addTask and removed in closeTaskByConnection, while exit empties the whole map.
     */
    private HashMap<HcConnection, UserTaskList> connList = new HashMap<HcConnection, UserTaskList>();
    /**
     * Gates the detailed debug logging below; the two addTask route logs are written regardless.
     */
    private static final boolean DBG = HcConstants.DBG;

    /**
     * Upload and Download both land in the entity queue, which has no retry handling.
     */
    private boolean isEntityTask(UserTasks tasks) {
        return tasks instanceof Upload || tasks instanceof Download;
    }

    private boolean isThumbnailTask(UserTasks tasks) {
        return tasks instanceof GetFileThumnail;
    }

    private boolean isSearchFileTask(UserTasks tasks) {
        return tasks instanceof SearchFile;
    }

    /**
     * Only thumbnail tasks carry the isInsert flag; any other type reads as false.
     */
    private boolean isInsertThumbnailTaskList(UserTasks tasks) {
        if (tasks instanceof GetFileThumnail){
            return ((GetFileThumnail)tasks).isInsert;
        }
        return false;
    }
    public UserTaskManager(UserContext userContext) {
        super();
        this.userContext = userContext;
    }

    /**
     * Tunnel tasks go to their connection's list and everything else shares commonTaskList; the
     * result is always 0.
     */
    @Override
    public int addTask(UserTasks tasks) {
        if (tasks.isTunnelConnectionTask()) {
            Log.d("UserTaskManager.java", "addTask TunnelConnectionTask.");
            UserConnectionTask userTask = (UserConnectionTask) tasks;
            // A pending connection is started here; the dispatch methods also call connect but
            // skip it while isConnecting is true, so no second connect is issued.
            if (userTask.getHcConnection().isPending()) {
                userTask.getHcConnection().connect(true);
            }

            UserTaskList connMonitor = connList.get(userTask.getHcConnection());

            // First task for this connection: the list is created and this manager registers for
            // its connect and close events, which later resume or tear down the queues.
            if (connMonitor == null) {
                connMonitor = new UserTaskList(userTask.getHcConnection());
                connList.put(connMonitor.getHcConnection(), connMonitor);
                connMonitor.getHcConnection().addCallback(this);
                if (DBG) {
                    Log.d("UserTaskManager.java", "new Connection!Init ConnMointor.");
                }
            }

            connMonitor.addTask(tasks);
            // Dispatching right after adding starts the new task at once if it is the head of its
            // queue and the connection is usable; otherwise it waits for a completion or a connect
            // result.
            excuteTunnelTaskList(connMonitor);
        } else {

            Log.d("UserTaskManager.java", "addTask CommonConnectionTask.");
            commonTaskList.addTask(tasks);
            excuteCommonTask(commonTaskList);
        }
        return 0;
    }

    /**
     * Removes a task from its queue, cancelling it if it is a running head, then runs a dispatch
     * pass so the next head can start. Always returns 0.
     */
    public int removeTask(UserTasks tasks) {

        if (tasks.isTunnelConnectionTask()) {
            UserConnectionTask userTask = (UserConnectionTask) tasks;
            // connMonitor stays null when the connection has no list (never used or already
            // closed); excuteTunnelTaskList then returns after logging.
            UserTaskList connMonitor = connList.get(userTask.getHcConnection());
            if (connMonitor != null) {
                connMonitor.removeTask(tasks);
            }
            excuteTunnelTaskList(connMonitor);
        } else {
            commonTaskList.removeTask(tasks);
            excuteCommonTask(commonTaskList);
        }

        return 0;
    }

    @Override
    public int exit(){

        if( connList != null ){

            // Each list cancels its running tasks, reports the rest with code 6004 and stops its
            // executors; commonTaskList is not cleared here.
            for(UserTaskList conn :  connList.values() ){
                conn.clearAllTask(6004);
                conn.shutdownExecutors();
            }
            connList.clear();
        }

        return 0;
    }

    public void excuteTunnelTaskList(UserTaskList connMonitor) {

        if (DBG) {
            Log.d("UserTaskManager.java", "--- TaskManager excuteTunnelTaskList start ----");
            Log.d("UserTaskManager.java", "  connMonitor =" + connMonitor);
            if (connMonitor != null) {
                Log.d("UserTaskManager.java", "  connMonitor getTaskListSize=" + connMonitor.getTaskListSize());
                Log.d("UserTaskManager.java", "  connMonitor getThumbnailTaskListSize=" + connMonitor.getThumbnailTaskListSize());
                Log.d("UserTaskManager.java", "  connMonitor getSearchFileTaskListSize=" + connMonitor.getSearchFileTaskListSize());
                Log.d("UserTaskManager.java", "  connMonitor getEntityTaskListSize=" + connMonitor.getEntityTaskListSize());
            }
            Log.d("UserTaskManager.java", "--- TaskManager excuteTunnelTaskList end ----");
        }

        if (connMonitor == null) {
            return;
        }

        // All four queues are checked on every pass, so a completion in one queue also starts
        // heads waiting in the others; a head that is already running is left alone by each
        // method.
        if (connMonitor.getTaskListSize() > 0) {
            excuteTask(connMonitor);
        }

        if (connMonitor.getThumbnailTaskListSize() > 0) {
            excuteThumbnailTask(connMonitor);
        }

        if (connMonitor.getSearchFileTaskListSize() > 0) {
            excuteSearchFileTask(connMonitor);
        }

        if (connMonitor.getEntityTaskListSize() > 0) {
            excuteEntityTask(connMonitor);
        }
    }

    /**
     * Starts the head of the search queue if the connection is usable, otherwise asks it to
     * connect, in which case dispatch resumes from onConnectResult.
     */
    private void excuteSearchFileTask(final UserTaskList connMonitor) {

        if (DBG) {
            Log.d("UserTaskManager.java", "--- TaskManager excuteSearchFileTask start ----");
            Log.d("UserTaskManager.java", "  size=" + connMonitor.getSearchFileTaskListSize());
        }

        // Only the head is considered; later tasks wait until it is removed.
        final UserConnectionTask firstTask = (UserConnectionTask) connMonitor.getFirstSearchFileTask();
        if (firstTask != null) {

            HcConnection connection = connMonitor.getHcConnection();
            if (DBG) {
                Log.d("UserTaskManager.java", "  connection isConnected()=" + connection.isConnected());
            }

            if (DBG) {
                Log.d("UserTaskManager.java", "  connMonitor.bForceConnect=" + connMonitor.bForceConnect);
            }

            if (DBG) {
                Log.d("UserTaskManager.java", "  firstTask.getStatus()=" + firstTask.getStatus());
            }

            if (DBG) {
                Log.d("UserTaskManager.java", "  firstTask.retry=" + firstTask.retry);
            }

            // bForceConnect, set after any failure on this connection, forces a reconnect even
            // while isConnected is true; the isConnecting check keeps a second connect from
            // starting while one is underway.
            if (!connection.isConnected() || connMonitor.bForceConnect) {

                if (!connection.isConnecting()) {
                    connection.connect(true);
                }

            } else {

                if (AsyncTask.Status.FINISHED == firstTask.getStatus()) {
                    // a task kept for its retry has run and can't run again: after the reconnect
                    // it leaves the queue, and the next head starts
                    connMonitor.removeTask(firstTask);
                    excuteTunnelTaskList(connMonitor);
                } else if (AsyncTask.Status.RUNNING != firstTask.getStatus()) {
                    // The listener is set before executeOnExecutor so it is in place before the
                    // task can finish.
                    firstTask.setOnTaskComplete(new UserTasks.isTaskRunningListener() {
                        @Override
                        public void onTaskFinsh(boolean result) {
                            // A failed task with retry set stays at the head once, with retry
                            // cleared, until the reconnect; any success removes it.
                            if (!result && firstTask.retry) {
                                firstTask.retry = false;
                            } else {
                                connMonitor.removeTask(firstTask);
                            }

                            // Example: a search with retry true fails, so retry becomes false, the
                            // task stays at the head, bForceConnect becomes true and the pass
                            // below calls connect; on success onConnectResult clears the flag, the
                            // pass finds the head FINISHED and removes it.
                            connMonitor.bForceConnect = !result;
                            excuteTunnelTaskList(connMonitor);
                        }
                    });
                    // The search queue has its own executor, so a search can run alongside a
                    // thumbnail, general or transfer task on the same connection.
                    firstTask.executeOnExecutor(connMonitor.getSearchFileExecutor());
                }
            }
        }

        if (DBG) {
            Log.d("UserTaskManager.java", "--- TaskManager excuteSearchFileTask end ----");
        }
    }

    /**
     * Same flow as the search queue, applied to the thumbnail queue and its executor; an
     * insert-flagged thumbnail reaches the head as soon as the current head leaves.
     */
    private void excuteThumbnailTask(final UserTaskList connMonitor) {

        if (DBG) {
            Log.d("UserTaskManager.java", "--- TaskManager excuteThumbnailTask start ----");
            Log.d("UserTaskManager.java", "  size=" + connMonitor.getThumbnailTaskListSize());
        }

        final UserConnectionTask firstTask = (UserConnectionTask) connMonitor.getFirstThumbnailTask();
        if (firstTask != null) {

            HcConnection connection = connMonitor.getHcConnection();
            if (DBG) {
                Log.d("UserTaskManager.java", "  connection isConnected()=" + connection.isConnected());
            }

            if (DBG) {
                Log.d("UserTaskManager.java", "  connMonitor.bForceConnect=" + connMonitor.bForceConnect);
            }

            if (DBG) {
                Log.d("UserTaskManager.java", "  firstTask.getStatus()=" + firstTask.getStatus());
            }

            if (DBG) {
                Log.d("UserTaskManager.java", "  firstTask.retry=" + firstTask.retry);
            }

            if (!connection.isConnected() || connMonitor.bForceConnect) {

                if (!connection.isConnecting()) {
                    connection.connect(true);
                }


            } else {

                // A head that already ran, kept by the retry rule, cannot be executed again as an
                // AsyncTask, so it is dropped here and the pass restarts with the next head.
                if (AsyncTask.Status.FINISHED == firstTask.getStatus()) {
                    connMonitor.removeTask(firstTask);
                    excuteTunnelTaskList(connMonitor);
                } else if (AsyncTask.Status.RUNNING != firstTask.getStatus()) {
                    firstTask.setOnTaskComplete(new UserTasks.isTaskRunningListener() {
                        @Override
                        public void onTaskFinsh(boolean result) {
                            if (!result && firstTask.retry) {
                                firstTask.retry = false;
                            } else {
                                connMonitor.removeTask(firstTask);
                            }

                            // Success clears bForceConnect for the whole connection and failure
                            // sets it, so one thumbnail failure also holds back the search,
                            // general and transfer queues until a reconnect.
                            connMonitor.bForceConnect = !result;
                            excuteTunnelTaskList(connMonitor);
                        }
                    });
                    firstTask.executeOnExecutor(connMonitor.getThumbnailExecutor());
                }
            }
        }

        if (DBG) {
            Log.d("UserTaskManager.java", "--- TaskManager excuteThumbnailTask end ----");
        }
    }

    /**
     * Transfer queue for uploads and downloads: every completion removes the head whatever the
     * result, so there is no retry, but a failure still forces a reconnect.
     */
    private void excuteEntityTask(final UserTaskList connMonitor) {
        if (DBG) {
            Log.d("UserTaskManager.java", "--- TaskManager excuteEntityTask start ----");
            Log.d("UserTaskManager.java", "  size=" + connMonitor.getEntityTaskListSize());
        }

        final UserConnectionTask firstTask = (UserConnectionTask) connMonitor.getFirstEntityTask();
        if (firstTask != null) {

            HcConnection connection = connMonitor.getHcConnection();
            if (DBG) {
                Log.d("UserTaskManager.java", "  connection isConnected()=" + connection.isConnected());
            }

            if (DBG) {
                Log.d("UserTaskManager.java", "  connMonitor.bForceConnect=" + connMonitor.bForceConnect);
            }

            if (DBG) {
                Log.d("UserTaskManager.java", "  firstTask.getStatus()=" + firstTask.getStatus());
            }

            if (!connection.isConnected() || connMonitor.bForceConnect) {

                if (!connection.isConnecting()) {
                    connection.connect(true);
                }


            } else {

                // Only a PENDING head is started; a RUNNING head stays in place until its listener
                // removes it.
                if (AsyncTask.Status.PENDING == firstTask.getStatus()) {
                    firstTask.setOnTaskComplete(new UserTasks.isTaskRunningListener() {
                        @Override
                        public void onTaskFinsh(boolean result) {
                            connMonitor.removeTask(firstTask);
                            connMonitor.bForceConnect = !result;
                            excuteTunnelTaskList(connMonitor);
                        }
                    });
                    firstTask.executeOnExecutor(connMonitor.getEntityExecutor());
                }
            }
        }

        if (DBG) {
            Log.d("UserTaskManager.java", "--- TaskManager excuteEntityTask end ----");
        }
    }

    /**
     * General queue for tunnel tasks that are neither transfers, thumbnails nor searches; same
     * head-only flow and retry rule as the search queue.
     */
    private void excuteTask(final UserTaskList connMonitor) {
        if (DBG) {
            Log.d("UserTaskManager.java", "--- TaskManager excuteTask start ----");
            Log.d("UserTaskManager.java", "  size=" + connMonitor.getTaskListSize());
        }

        final UserConnectionTask firstTask = (UserConnectionTask) connMonitor.getFirstTask();
        if (firstTask != null) {

            HcConnection connection = connMonitor.getHcConnection();
            if (DBG) {
                Log.d("UserTaskManager.java", "  connection isConnected()=" + connection.isConnected());
            }

            if (DBG) {
                Log.d("UserTaskManager.java", "  connMonitor.bForceConnect=" + connMonitor.bForceConnect);
            }

            if (DBG) {
                Log.d("UserTaskManager.java", "  firstTask.getStatus()=" + firstTask.getStatus());
            }

            if (DBG) {
                Log.d("UserTaskManager.java", "  firstTask.retry=" + firstTask.retry);
            }

            if (!connection.isConnected() || connMonitor.bForceConnect) {

                if (!connection.isConnecting()) {
                    connection.connect(true);
                }


            } else {

                if (AsyncTask.Status.FINISHED == firstTask.getStatus()) {
                    connMonitor.removeTask(firstTask);
                    excuteTunnelTaskList(connMonitor);
                } else if (AsyncTask.Status.RUNNING != firstTask.getStatus()) {
                    firstTask.setOnTaskComplete(new UserTasks.isTaskRunningListener() {
                        @Override
                        public void onTaskFinsh(boolean result) {
                            if (!result && firstTask.retry) {
                                firstTask.retry = false;
                            } else {
                                connMonitor.removeTask(firstTask);
                            }

                            connMonitor.bForceConnect = !result;
                            excuteTunnelTaskList(connMonitor);
                        }
                    });

                    firstTask.executeOnExecutor(connMonitor.getExecutor());

                }
            }
        }

        if (DBG) {
            Log.d("UserTaskManager.java", "--- TaskManager excuteTask end ----");
        }
    }

    /**
     * Runs the common list's head without any connection checks; each completion removes the head
     * and calls this again, so common tasks run in order one after another, and an empty list ends
     * the chain.
     */
    public void excuteCommonTask(final UserTaskList conn) {
        final UserTasks firstTask = conn.getFirstTask();
        if (firstTask == null) {
            return;
        }
        if (AsyncTask.Status.RUNNING != firstTask.getStatus()) {
            firstTask.executeOnExecutor(commonTaskList.getExecutor());
        }

        firstTask.setOnTaskComplete(new UserTasks.isTaskRunningListener() {
            @Override
            public void onTaskFinsh(boolean result) {
                commonTaskList.removeTask(firstTask);
                commonTaskList.bForceConnect = !result;
                excuteCommonTask(commonTaskList);
            }
        });
    }

    /**
     * Per-connection task state: four queues, an executor for each and the shared reconnect flag.
     * The dispatch methods start only the head of each queue, but different queues of the same
     * connection can run at the same time.
     */
    private class UserTaskList {

        List<UserTasks> taskList = new ArrayList<UserTasks>();
        List<UserTasks> thumbnailTaskList = new ArrayList<UserTasks>();
        List<UserTasks> searchFileTaskList = new ArrayList<UserTasks>();
        List<UserTasks> entityTaskList = new ArrayList<UserTasks>();

        /**
         * Single-thread executors, so even tasks submitted to the same queue would run one after
         * the other.
         */
        ExecutorService executor = Executors.newSingleThreadExecutor();
        ExecutorService thumbnailExecutor = Executors.newSingleThreadExecutor();
        ExecutorService searchFileExecutor = Executors.newSingleThreadExecutor();
        ExecutorService entityExecutor = Executors.newSingleThreadExecutor();

        HcConnection hcConnection;
        /**
         * Shared by all four queues: true after the last completed task on this list failed, and
         * reset only by a later success or a successful connect.
         */
        boolean bForceConnect = false;

        UserTaskList(HcConnection hcConnection) {
            this.hcConnection = hcConnection;
        }

        public HcConnection getHcConnection() {
            return hcConnection;
        }

        public ExecutorService getExecutor() {
            return executor;
        }

        public ExecutorService getThumbnailExecutor() {
            return thumbnailExecutor;
        }

        public ExecutorService getSearchFileExecutor() {
            return searchFileExecutor;
        }

        public ExecutorService getEntityExecutor() {
            return entityExecutor;
        }

        private void shutdownExecutors() {
            executor.shutdown();
            thumbnailExecutor.shutdown();
            searchFileExecutor.shutdown();
            entityExecutor.shutdown();
        }

        public UserTasks getFirstTask() {
            if (taskList == null || taskList.size() <= 0) {
                return null;
            } else {
                return taskList.get(0);
            }
        }

        public UserTasks getFirstThumbnailTask() {
            if (thumbnailTaskList == null || thumbnailTaskList.size() <= 0) {
                return null;
            } else {
                return thumbnailTaskList.get(0);
            }
        }

        public UserTasks getFirstSearchFileTask() {
            if (searchFileTaskList == null || searchFileTaskList.size() <= 0) {
                return null;
            } else {
                return searchFileTaskList.get(0);
            }
        }


        public UserTasks getFirstEntityTask() {
            if (entityTaskList == null || entityTaskList.size() <= 0) {
                return null;
            } else {
                return entityTaskList.get(0);
            }
        }

        /**
         * Only a head that is RUNNING is cancelled; a task further back is just dropped.
         * List.remove takes the task out of whichever list holds it and leaves the other lists
         * unchanged.
         */
        public void removeTask(UserTasks task) {

            if ((getFirstTask() == task ||
                    getFirstEntityTask() == task ||
                    getFirstThumbnailTask() == task ||
                    getFirstSearchFileTask() == task) && task.getStatus() == AsyncTask.Status.RUNNING) {
                task.cancel(true);
            }

            taskList.remove(task);
            thumbnailTaskList.remove(task);
            searchFileTaskList.remove(task);
            entityTaskList.remove(task);

        }

        public void addTask(UserTasks task) {
            if (DBG) {
                Log.d("UserTaskManager.java", "before addTask clearAllTask size=" + taskList.size() + ", this.entityTaskList.size:" + entityTaskList.size());
            }

            // A null task is ignored. Types are tested in order: transfers, thumbnails, searches,
            // and everything else goes into the general queue.
            if (task != null) {
                if (isEntityTask(task)) {
                    entityTaskList.add(task);
                } else if (isThumbnailTask(task)) {

                    if (DBG) {
                        Log.d("UserTaskManager.java", "before this.thumbnailTaskList.size():" + thumbnailTaskList.size());
                    }

                    // add(1, task) on an empty list would throw IndexOutOfBoundsException, so the
                    // first thumbnail goes to index 0. Example: with [A running, B, C], an
                    // insert-flagged D gives [A, D, B, C], so A is not displaced.
                    if (thumbnailTaskList.size() == 0) {
                        thumbnailTaskList.add(task);
                    } else if (isInsertThumbnailTaskList(task)) {
                        // queue right behind the head task
                        thumbnailTaskList.add(1, task);
                    } else {
                        thumbnailTaskList.add(task);
                    }

                    if (DBG) {
                        Log.d("UserTaskManager.java", "after this.thumbnailTaskList.size():" + thumbnailTaskList.size());
                    }
                } else if (isSearchFileTask(task)) {

                    if (DBG) {
                        Log.d("UserTaskManager.java", "before this.searchFileTaskList.size():" + searchFileTaskList.size());
                    }

                    searchFileTaskList.add(task);

                    if (DBG) {
                        Log.d("UserTaskManager.java", "after this.searchFileTaskList.size():" + searchFileTaskList.size());
                    }
                } else {
                    taskList.add(task);
                }
            }
            if (DBG) {
                Log.d("UserTaskManager.java", "after addTask clearAllTask size=" + taskList.size() + ", this.entityTaskList.size:" + entityTaskList.size());
            }
        }

        public int getTaskListSize() {
            return taskList.size();
        }

        public int getEntityTaskListSize() {
            return entityTaskList.size();
        }

        public int getThumbnailTaskListSize() {
            return thumbnailTaskList.size();
        }

        public int getSearchFileTaskListSize() {
            return searchFileTaskList.size();
        }

        /**
         * Empties all four queues, cancelling running tasks and reporting each pending task
         * through onError(errorCode); finished tasks are dropped without a call.
         */
        public void clearAllTask(int errorCode) {
            if (DBG) {
                Log.d("UserTaskManager.java", "before UserTaskList clearAllTask size=" + taskList.size() + ", this.entityTaskList.size:" + entityTaskList.size() + ",errorCode:" + errorCode);
            }

            // Pending tasks are collected rather than reported inside the loops, so onError runs
            // only after every list is emptied and any code it triggers sees no queued tasks.
            ArrayList<UserTasks> errorTaskList = new ArrayList<UserTasks>();

            for (UserTasks task : taskList) {
                if (task.getStatus() == AsyncTask.Status.RUNNING) {
                    task.cancel(true);
                } else if (task.getStatus() != AsyncTask.Status.FINISHED) {
                    errorTaskList.add(task);
                }
            }

            for (UserTasks task : thumbnailTaskList) {
                if (task.getStatus() == AsyncTask.Status.RUNNING) {
                    task.cancel(true);
                } else if (task.getStatus() != AsyncTask.Status.FINISHED) {
                    errorTaskList.add(task);
                }
            }

            for (UserTasks task : searchFileTaskList) {
                if (task.getStatus() == AsyncTask.Status.RUNNING) {
                    task.cancel(true);
                } else if (task.getStatus() != AsyncTask.Status.FINISHED) {
                    errorTaskList.add(task);
                }
            }

            for (UserTasks task : entityTaskList) {
                if (task.getStatus() == AsyncTask.Status.RUNNING) {
                    task.cancel(true);
                } else if (task.getStatus() != AsyncTask.Status.FINISHED) {
                    errorTaskList.add(task);
                }
            }

            taskList.clear();
            thumbnailTaskList.clear();
            searchFileTaskList.clear();
            entityTaskList.clear();

            if (DBG) {
                Log.d("UserTaskManager.java", "in UserTaskList clearAllTask size=" + taskList.size() + ", this.entityTaskList.size:" + entityTaskList.size() + ",errorCode:" + errorCode);
            }

            for (UserTasks task : errorTaskList) {
                task.onError(errorCode);
            }

            errorTaskList.clear();

            if (DBG) {
                Log.d("UserTaskManager.java", " after UserTaskList clearAllTask size=" + taskList.size() + ", this.entityTaskList.size:" + entityTaskList.size() + ",errorCode:" + errorCode);
            }

        }
    }

    /**
     * Tears down one connection's list: fails its tasks, unregisters this manager from the
     * connection, then removes the map entry and stops the executors. The connection must have an
     * entry; onConnectClose checks that first.
     */
    private void closeTaskByConnection(HcConnection connection, int errorCode) {

        if (connection != null) {
            connList.get(connection).clearAllTask(errorCode);
            connList.get(connection).getHcConnection().removeCallback(this);
            connList.remove(connection).shutdownExecutors();
        }
    }

    @Override
    public void onConnectResult(HcConnection connection, boolean success, HcOperationException error) {
        if (DBG) {
            Log.d("UserTaskManager.java", "onConnectResult deviceid=" + connection.getRemoteDeviceId());
        }

        if (DBG) {
            Log.d("UserTaskManager.java", "onConnectResult bSuccess=" + success);
        }

        // Events for connections with no list, whether closed or never used here, are ignored.
        UserTaskList connMonitor = connList.get(connection);

        if (connMonitor != null) {
            if (success) {
                // Clearing the flag lets the dispatch below start heads; a head left FINISHED by
                // the retry rule is removed on this pass.
                connMonitor.bForceConnect = false;
                excuteTunnelTaskList(connMonitor);
            } else {
                // On failure the queued tasks are cancelled or failed with the connection's error
                // code, but the list and the callback stay, so tasks added later reuse them.
                connMonitor.clearAllTask(error.getErrCode());
            }
        }
    }

    @Override
    public void onConnectClose(HcConnection connection) {
        UserTaskList connMonitor = connList.get(connection);
        if (connMonitor != null) {
            // Closing uses the same code, 6004, as exit and removes the list, so a later task for
            // this connection builds a new one and registers again.
            closeTaskByConnection(connection, 6004);
        }
    }
}
