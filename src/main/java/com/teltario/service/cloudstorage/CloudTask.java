/*
 * Base for asynchronous cloud operations that carry the request message and the Messenger to reply
 * on, both fixed in the constructor. When a task finishes and a listener is set, its result is
 * reduced to a code. A UserRecoverableAuthIOException gives -1 and Boolean true gives 1. Boolean
 * false, null or any other object gives 0.
 */
package com.teltario.service.cloudstorage;

import android.os.AsyncTask;
import android.os.Messenger;

import com.teltario.service.cloudstorage.common.MsgObj;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

public abstract class CloudTask extends AsyncTask<Object, Integer, Object> {
    public CloudTask (MsgObj msgObj,  Messenger replyToMessenger) {
        mMsgObj = msgObj;
        mReplyToMessenger = replyToMessenger;
    }
    
    public MsgObj getMsgObj() {
        return mMsgObj;
    }

    public Messenger getReplyToMessenger() {
        return mReplyToMessenger;
    }
    
    public boolean getIsDuplicateTask(){
    	return mIsDuplicateTask;
    }
    
    public void setIsDuplicateTask(boolean isDuplicateTask){
    	mIsDuplicateTask=isDuplicateTask;
    }
    
    public void setOnTaskComplete(isTaskRunningListener taskRunngingListener){
    	taskRunningListener=taskRunngingListener;
    }
    
    @Override
    protected void onPostExecute(Object obj) {
    	super.onPostExecute(obj);
    	if(taskRunningListener!=null){
    		
    		if (obj != null && obj instanceof UserRecoverableAuthIOException) {
    			taskRunningListener.onTaskFinsh(-1);
            } else if((obj!=null)&&(obj instanceof Boolean)){
	    		if((Boolean)obj){
	    			taskRunningListener.onTaskFinsh(1);
	    		}else{
	    			taskRunningListener.onTaskFinsh(0);
	    		}
	    	}else{
	    		taskRunningListener.onTaskFinsh(0);
	    	}
    	}
    	
    }
    
    public static interface isTaskRunningListener{
		public void onTaskFinsh(int is);
	}
    protected final MsgObj mMsgObj;
    protected final Messenger mReplyToMessenger;
    /**
     * This flag is only stored and read through its accessors, and nothing in this class acts on
     * it.
     */
    private boolean mIsDuplicateTask = false;
    public isTaskRunningListener taskRunningListener;
}
