/*
 * Holds the state of one transfer task: its paths, Drive file id, byte counts, retry count, speed,
 * status and error, plus the reply Messenger and message objects that came with the request. Each
 * task gets a random UUID as its id when built and may belong to a TaskInfoGroup, which isFirst
 * consults. The counters and status are volatile, so a value written on one thread is seen by
 * readers on another. Only part of the state crosses a Parcel: writeToParcel and the private
 * Parcel constructor carry the same ten fields in the same order.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.os.Messenger;
import android.os.Parcel;
import android.os.Parcelable;

import com.teltario.service.cloudstorage.common.MsgObj;

import java.util.UUID;

public class TaskInfo implements Parcelable {
	protected int storageType;
	protected String taskId; // Key, uuid as the key
	protected int taskType;

	protected String fileName;
	protected String srcPath;
	protected String tmpPath;
	protected String dstPath;
	protected String fileId;

	protected volatile long progress; // downloaded byte
	protected volatile long size; // total byte
	protected volatile long offset;
	protected volatile int tryCounter;
	protected volatile long speed;

	protected String errorMsg;

	/**
	 * Every string field starts empty and every counter starts at zero, so their getters never
	 * return null before the task is filled in. The id is generated here, and the class has no
	 * setter for it.
	 */
	public TaskInfo(int taskType, int storageType, TaskInfoGroup group) {
		
		this.fileName = "";
		this.srcPath = "";		
		this.tmpPath = "";
		this.dstPath = "";
		this.fileId = "";
		this.progress = 0;
		this.size = 0;
		this.offset = 0;
		this.tryCounter = 0;
		this.speed = 0;
		
		isNewTask = true;
		
		this.errorMsg = "";
		

		this.taskId = createTaskId();
		this.taskType = taskType;
		this.storageType = storageType;
		this.status = 0;
		this.group = group;
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them; any mismatch would shift every
	 * later read. Fields that are not carried, such as srcPath, tmpPath, fileId and offset, keep
	 * the defaults set first. group and replyto stay null, and taskType stays 0, which
	 * isDownLoadType reports as a download.
	 */
	private TaskInfo(Parcel in) {
		this.fileName = "";
		this.srcPath = "";		
		this.tmpPath = "";
		this.dstPath = "";
		this.fileId = "";
		this.progress = 0;
		this.size = 0;
		this.offset = 0;
		this.tryCounter = 0;
		this.speed = 0;
		isNewTask = true;
		this.errorMsg = "";
		
		this.storageType = in.readInt();
		this.taskId = in.readString();
		this.fileName = in.readString();
		this.dstPath = in.readString();
		this.progress = in.readLong();
		this.size = in.readLong();		
		this.status = in.readInt();
		this.errorMsg = in.readString();
		this.errorCode = in.readInt();
		this.speed = in.readLong();
	}

	public Messenger getReplyto() {
		return replyto;
	}

	public void setReplyto(Messenger replyto) {
		this.replyto = replyto;
	}

	public MsgObj getMsgObj() {
		return msgObj;
	}

	public void setMsgObj(MsgObj msgObj) {
		this.msgObj = msgObj;
	}

	protected Messenger replyto;
	protected String lastModifidTime;
	protected boolean isDirectory;
	protected volatile boolean isNewTask;

	protected MsgObj msgObj;
	protected MsgObj.FileObj copyDir;
	protected MsgObj.FileObj[] copyfile;
	
	/**
	 * A random version-4 UUID string, so tasks are told apart by id without any shared counter.
	 */
	static String createTaskId() {
		return UUID.randomUUID().toString();
	}

	protected volatile int status;

	protected TaskInfoGroup group;

	public TaskInfoGroup getGroup() {
		return group;
	}

	/**
	 * True only when this exact instance, compared by reference, sits at index 0 of its group; no
	 * group or an empty group gives false.
	 */
	public boolean isFirst() {
		if (group != null) {
			if (group.getCount() > 0) {
				return group.getChildAt(0) == this;
			}
		}
		return false;
	}

	public int getTaskType() {
		return taskType;
	}

	public int getStorageType() {
		return storageType;
	}

	public String getTaskId() {
		return taskId;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getSrcPath() {
		return srcPath;
	}

	public void setSrcPath(String srcPath) {
		this.srcPath = srcPath;
	}

	public String getTmpPath() {
		return tmpPath;
	}

	public void setTmpPath(String tmpPath) {
		this.tmpPath = tmpPath;
	}

	public String getDstPath() {
		return dstPath;
	}

	public void setDstPath(String dstPath) {
		this.dstPath = dstPath;
	}
	
	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public long getProgress() {
		return progress;
	}

	public void setProgress(long progress) {
		this.progress = progress;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}
	
	public long getOffset() {
		return offset;
	}

	public int getTryCounter() {
		return tryCounter;
	}

	public void setTryCounter(int counter) {
		this.tryCounter = counter;
	}
	
	public long getSpeed() {
		return speed;
	}

	public void setSpeed(long speed) {
		this.speed = speed;
	}

	public boolean isDirectory() {
		return isDirectory;
	}

	public void setDirectory(boolean isDirectory) {
		this.isDirectory = isDirectory;
	}
	
	public String getLastModifidTime() {
		return lastModifidTime;
	}

	public void setLastModifidTime(String updateTime) {
		this.lastModifidTime = updateTime;
	}
	
	public void setErrorMsg(String msg) {
		this.errorMsg = msg;
	}
	
	public int getStatus() {
		return status;
	}
	
	public void setStatus(int status) {
		this.status = status;
	}
	
	public void setErrorCode(int error) {
		this.errorCode = error;
	}

	protected int errorCode;
	
	// status 1: running
	public boolean isRunning() {
		return (status == 1);
	}
	// status 6: error
	public boolean isError() {
		return (status == 6);
	}
	// task type 0: download
	public boolean isDownLoadType() {
		return (getTaskType() == 0);
	}
	
	// task type 1: upload
	public boolean isUpLoadingType() {
		return (getTaskType() == 1);
	}
	
	public MsgObj.FileObj getCopyDir() {
		return copyDir;
	}

	public void setCopyDir(MsgObj.FileObj fileObj) {
		this.copyDir = fileObj;
	}

	public MsgObj.FileObj[] getCopyfile() {
		return copyfile;
	}

	public void setCopyfile(MsgObj.FileObj[] copyfile) {
		this.copyfile = copyfile;
	}
	
	protected String msgId;
	public void setMsgId(String id) {
		msgId = id;
	}
	

	/**
	 * Any field added here must be read at the same position in the Parcel constructor.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(storageType);
		dest.writeString(taskId);
		dest.writeString(fileName);
		dest.writeString(dstPath);
		dest.writeLong(progress);
		dest.writeLong(size);
		dest.writeInt(status);
		dest.writeString(errorMsg);
		dest.writeInt(errorCode);
		dest.writeLong(speed);	
	}

	/**
	 * Android calls this creator to rebuild tasks passed through Bundles or IPC; newArray sizes
	 * arrays for typed array reads.
	 */
	public static final Parcelable.Creator<TaskInfo> CREATOR 
	= new Parcelable.Creator<TaskInfo>() {

		@Override
		public TaskInfo createFromParcel(Parcel source) {
			return new TaskInfo(source);		
		}

		@Override
		public TaskInfo[] newArray(int size) {
			return new TaskInfo[size];
		}
	};

	/**
	 * No file descriptors are written, so no content flags are reported.
	 */
	@Override
	public int describeContents() {
		return 0;
	}
}
