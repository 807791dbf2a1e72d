/*
 * Contract for queueing user tasks and for shutting down, each returning an int.
 */
package com.teltario.service.cloudstorage.homecloud;

import com.teltario.service.cloudstorage.homecloud.usertask.UserTasks;

public interface ITaskMananger {
	int addTask(UserTasks request);
	
	int exit();
}
