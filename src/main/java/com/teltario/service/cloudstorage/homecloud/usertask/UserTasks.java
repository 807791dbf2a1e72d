/*
 * Base class for background tasks that each serve one request held in a MsgObj. The constructor
 * stores the request, the user context and the reply Messenger, and stamps buildTime with the
 * current time. Subclasses supply the work and getResponseType. Results and errors are written
 * into the MsgObj and posted as a Message of that type, with replyTo set to the stored Messenger,
 * to the handler returned by the UserContext. An optional listener set through setOnTaskComplete
 * is told when the task ends or is cancelled.
 */
package com.teltario.service.cloudstorage.homecloud.usertask;

import android.os.AsyncTask;
import android.os.Message;
import android.os.Messenger;
import android.text.format.Time;
import android.util.Log;

import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.homecloud.UserContext;

public abstract class UserTasks extends AsyncTask<Object, Integer, Integer> {

	protected final UserContext mUserContext;
	protected final MsgObj mMsgObj;
	protected final Messenger mReplyToMessenger;
	public Time buildTime;
	public Messenger getReplyToMessenger() {
		return mReplyToMessenger;
	}

	public MsgObj getMsgObj() {
		return mMsgObj;
	}

	public UserContext getUserContext() {
		return mUserContext;
	}

	/**
	 * Optional; when null, completion and cancellation are only logged.
	 */
	public isTaskRunningListener taskRunningListener;

	public UserTasks(UserContext userContext, MsgObj msgObj,
			Messenger replyToMessenger) {
		mUserContext = userContext;
		mMsgObj = msgObj;
        mReplyToMessenger = replyToMessenger;
        buildTime =  new Time();
        buildTime.setToNow();
	}

	/**
	 * True for UserConnectionTask and any subclass of it.
	 */
	public boolean isTunnelConnectionTask(){
		if(this instanceof UserConnectionTask)
			return true;
		else
			return false;
	}
	public void setOnTaskComplete(isTaskRunningListener listener){
		this.taskRunningListener = listener;
	}
	@Override
	protected void onCancelled()
	{
		Log.d("UserTasks.java", getClass().getName() + "onCancelled()");
		// Both cancellation paths report true to the listener.
		if(this.taskRunningListener != null){
			this.taskRunningListener.onTaskFinsh(true);
		}
		super.onCancelled();
	}
	@Override
	protected void onCancelled(Integer result)
	{
		Log.d("UserTasks.java", getClass().getName() + "onCancelled() result=" + result);
		if(this.taskRunningListener != null){
			this.taskRunningListener.onTaskFinsh(true);
		}
		super.onCancelled(result);
	}
	@Override
	protected void onPostExecute(Integer result)
	{
		Log.d("UserTasks.java", getClass().getName() + "onPostExecute() result=" + result);
		super.onPostExecute(result);
		// The listener gets false only when the result equals 6005; any other result, such as 0,
		// gives true.
		if(this.taskRunningListener != null){
			if(result.intValue() == 6005){
				this.taskRunningListener.onTaskFinsh(false);
			}else{
				this.taskRunningListener.onTaskFinsh(true);
			}
		}
	}
	public interface isTaskRunningListener {
		 public void onTaskFinsh(boolean isPrepareTask);
	}
	/**
	 * Becomes the what field of every Message posted by the two send methods.
	 */
	abstract int getResponseType();
	//将Error码返回给上层
	public void onError(int errCode) {
		sendErrorMessage(errCode);
    }

	protected void sendErrorMessage(int errcode){
		// Without a MsgObj nothing is posted and the error is only logged.
		if(null == getMsgObj()){
			Log.d("UserTasks.java", "in sendErrorMessage,msgObj is null!");
			return;
		}
		// -1 marks failure, and the detail travels in errMsg.
		getMsgObj().setResultCode(-1);
		getMsgObj().setErrMsg(errcode);
		Message callbackMsg = Message.obtain(null, getResponseType(),
				getMsgObj());
		callbackMsg.replyTo = getReplyToMessenger();
		getUserContext().getmRemoteStorageServiceHandler()
				.sendMessage(callbackMsg);
	}
	//将结果返回给上层
	protected void sendCallbackMessage(int resultCode) {
		if(null == getMsgObj()){
			Log.d("UserTasks.java", "in sendCallbackMessage,msgObj is null!");
			return;
		}
		getMsgObj().setResultCode(resultCode);
		// The success path resets errMsg to 0, so no earlier error code stays in the MsgObj.
		getMsgObj().setErrMsg(0);
		Message callbackMsg = Message.obtain(null, getResponseType(),
				getMsgObj());
		callbackMsg.replyTo = getReplyToMessenger();
		getUserContext().getmRemoteStorageServiceHandler()
				.sendMessage(callbackMsg);
    }

}
