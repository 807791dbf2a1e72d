/*
 * Keeps an ordered list of TaskInfo objects handled as one batch, with a cursor over them and
 * running byte totals. The cursor starts at -1; moveToFrist puts it on the first task and nextTask
 * advances it, adding the finished task's size to the progress total when that task is a file. The
 * total of file sizes is a cache: addTask leaves it unchanged, refreshTotalFileSize recomputes it,
 * and replaceTask adjusts it in place.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;

import java.util.ArrayList;
import java.util.UUID;

public class TaskInfoGroup {
	private ArrayList<TaskInfo> mTaskInfos = new ArrayList<TaskInfo>();
	private String mUuid;
	private int mStorageType;
	private long mFilesTotalSize = 0;
	private int mProgressIndex;
	private long mProgressSize;
	private Context mContext;
	private String appName;
	private int appType;
	private int netType;
	private int thumbnailType;
	private String accountName;
	private boolean isShowNotificationBar;

	public TaskInfoGroup(Context context, int storageType, String uuid) {
		mStorageType = storageType;
		mUuid = uuid;
		mProgressIndex = -1;
		mProgressSize = 0;
		mContext = context;
	}
	
	public Context getContext() {
		return mContext;
	}
	
	public String getUuid() {
		return mUuid;
	}
	
	public TaskInfo getChildAt(int pos) {
		return mTaskInfos.get(pos);
	}
	
	public int getCount() {
		return mTaskInfos.size();
	}
	
	/**
	 * Directories are skipped so only file bytes count: tasks of 100 and 200 bytes plus a folder
	 * give 300.
	 */
	public long refreshTotalFileSize() {
		mFilesTotalSize = 0;
		for (TaskInfo task : mTaskInfos) {
			if(!task.isDirectory){
				mFilesTotalSize += task.size;
			}
		}
		return mFilesTotalSize;
	}
	
	/**
	 * With refresh false this returns whatever the last refresh, setTotalFileSize or replaceTask
	 * left, which can lag behind tasks added since.
	 */
	public long getTotalFileSize(boolean refresh) {
		if (refresh) {
			return refreshTotalFileSize();
		}
		return mFilesTotalSize;
	}
	
	public void setTotalFileSize(long fileSize) {
		mFilesTotalSize = fileSize;
	}
	
	public void addTask(TaskInfo taskInfo) {
		mTaskInfos.add(taskInfo);
	}
	
	public void setProgressIndex(int pos) {
		mProgressIndex = pos;
	}
	
	public int getProgressIndex() {
		return mProgressIndex;
	}

	public void setProgressSize(long size) {
		mProgressSize = size;
	}
	
	public long getProgressSize() {
		return mProgressSize;
	}
	
	public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }    
    
    public int getAppType() {
        return appType;
    }

    public void setAppType(int appType) {
        this.appType = appType;
    }
    
    public int getNetType() {
    	return netType;
    }
    
    public void setNetType(int netType){
    	this.netType = netType;
    }
    
    public int getThumbnailType() {
    	return thumbnailType;
    }
    
    public void setThumbnailType(int thumbnailType){
    	this.thumbnailType = thumbnailType;
    }
    
    public String getAccountName() {
    	return accountName;
    }
    
    public void setAccountName(String accountName){
    	this.accountName = accountName;
    }
    
    public void setShowNotificationBar(boolean isShowNotificationBar) {
		this.isShowNotificationBar = isShowNotificationBar;
	}
    
    public boolean isShowNotificationBar() {
		return isShowNotificationBar;
	}

    /**
     * Also resets the cursor to -1 and both totals to zero, so the group behaves like a newly
     * built one.
     */
    public void removeAll() {
		mTaskInfos.clear();
		mProgressIndex = -1;
		mProgressSize = 0;
		mFilesTotalSize = 0;
	}
	
	/**
	 * An empty group leaves the cursor at -1, so currentTask keeps returning null.
	 */
	public void moveToFrist() {
		if (getCount()>0) {
			mProgressIndex = 0;
		}else {
			mProgressIndex = -1;
		}
	}
	
	public TaskInfo currentTask() {
		if (getCount()>0) {
			if (mProgressIndex >= 0 && mProgressIndex < getCount()) {
				return getChildAt(mProgressIndex);
			}
		}
		return null;
	}
	
	/**
	 * True only while the cursor is on a task that has a successor: with 3 tasks, index 0 or 1
	 * gives true, while index 2 or the starting -1 gives false.
	 */
	public boolean hasNext() {
		if (getCount()>0) {
			return (mProgressIndex >=0 && mProgressIndex < getCount() - 1); 
		}
		return false;
	}
	
	/**
	 * From cursor -1 it moves to 0 and returns the first task without adding any size. From index
	 * 0 on a 100-byte file it moves to 1 and adds 100 to the progress size. Once it runs past the
	 * last task, the cursor is pinned at getCount() and null is returned.
	 */
	public TaskInfo nextTask() {
		if (getCount() > 0) {
			int lastIndex = mProgressIndex;
			mProgressIndex++;
			if (mProgressIndex < getCount()) {
				if (lastIndex >= 0 && !getChildAt(lastIndex).isDirectory()) {
					mProgressSize += getChildAt(lastIndex).getSize();
				}
				return getChildAt(mProgressIndex);
			}else {
				mProgressIndex = getCount();
			}
		}
		return null;
	}
	
	/**
	 * A null task is ignored. An out-of-range index throws from ArrayList.get. The cached total
	 * loses the old task's size if it was a file and gains the new task's size if it is a file:
	 * total 300, old 100, new 250 gives 450.
	 */
	public void replaceTask(int index, TaskInfo taskInfo) {
		if (taskInfo == null) {
			return;
		}
		TaskInfo oldTask = mTaskInfos.get(index);
		if(oldTask!= null && !oldTask.isDirectory()){
			mFilesTotalSize -= oldTask.size;
		}
		if(!taskInfo.isDirectory()){
			mFilesTotalSize += taskInfo.size;
		}
		mTaskInfos.set(index, taskInfo);
	}
	
	static String createGroupId() {
		return UUID.randomUUID().toString();
	}
}
