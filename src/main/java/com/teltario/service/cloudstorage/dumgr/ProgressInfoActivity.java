/*
 * Shows a live list of cloud upload and download tasks, driven by broadcasts exchanged with a
 * background service. Incoming broadcasts update a map of task info keyed by group id and an
 * ordered list of group ids that sets the row order. updateProgressUI then either patches one
 * visible row in place through updateProgress or rebuilds the list through the adapter. Row
 * buttons send cancel, pause and resume broadcasts carrying the task id, group id and storage
 * type. On resume the screen sends begin and a request for unfinished tasks, and on pause it sends
 * stop.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.service.cloudstorage.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ProgressInfoActivity extends Activity {

	/**
	 * Gates only the verbose logs; lifecycle, button and error logs are written either way.
	 */
	private static final boolean DBG = MgrLog.DBG;

	/**
	 * Actions sent by broadcastToService: begin, getUnFinishTask and stop follow the activity
	 * lifecycle, while cancel, pause and resume come from row buttons.
	 */
	private static final String BROADCAST_ACTION_BEGIN = "com.teltario.service.cloudstorage.dumgr.notificationactivity.begin";
	private static final String BROADCAST_ACTION_GET_UNFINISH_TASK = "com.teltario.service.cloudstorage.dumgr.notificationactivity.getUnFinishTask";
	private static final String BROADCAST_ACTION_STOP = "com.teltario.service.cloudstorage.dumgr.notificationactivity.stop";
	/**
	 * Actions the receiver listens for; each carries a groupId extra that names the row it
	 * concerns.
	 */
	private static final String BROADCAST_ACTION_UPDATE_PROGRESS = "com.teltario.service.cloudstorage.dumgr.notificationactivity.update_progress";
	private static final String BROADCAST_ACTION_COMPLETE = "com.teltario.service.cloudstorage.dumgr.notificationactivity.complete";
	private static final String BROADCAST_ACTION_RESPONSE_UNFINISH_TASK = "com.teltario.service.cloudstorage.dumgr.notificationactivity.responseUnFinishTask";
	private static final String BROADCAST_ACTION_CANCEL = "com.teltario.service.cloudstorage.dumgr.notificationactivity.cancel";
	private static final String BROADCAST_ACTION_PAUSE = "com.teltario.service.cloudstorage.dumgr.notificationactivity.pause";
	private static final String BROADCAST_ACTION_RESUME = "com.teltario.service.cloudstorage.dumgr.notificationactivity.resume";

	/**
	 * Codes for updateProgressUI: 0 tries to patch a single row in place, 1 always rebuilds the
	 * whole list.
	 */
	private static final int HANDLER_UPDATE_PROGRESS = 0;
	private static final int HANDLER_RESPONSE_UNFINISH_TASK = 1;

	/**
	 * Default for the tasktype extra; any other value is drawn as a download.
	 */
	private static final int TASK_UPLOAD = 1;

	private ListView progressListView;
	private TaskAdapter mAdapter;
	private Activity mActivity;
	
	/**
	 * Task state per group id; every key is also in indexList, and both are added to and removed
	 * from together.
	 */
	private HashMap<String, TransTaskInfo> transTaskInfos = new HashMap<String, TransTaskInfo>();
	/**
	 * Group ids in arrival order; a position here is the adapter row position, and getIndex
	 * searches it to map a group id to a row.
	 */
	private ArrayList<String> indexList = new ArrayList<String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;
		setContentView(R.layout.progressbar_list);
		// Must follow setContentView, because it looks up the bar views in the inflated layout.
		updateColorfulTextView();
		progressListView = (ListView) findViewById(R.id.progressbarList);
		mAdapter = new TaskAdapter();
		progressListView.setAdapter(mAdapter);
		// Registered here and unregistered in onDestroy, so broadcasts that arrive between onPause
		// and onResume still update the model.
		registereBroadCastReceiver();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.d("ProgressInfoActivity", "onResume, and getUnFinishTaskFromResumeDB");
		// Both requests send empty ids and storage type -1 because they concern no single task;
		// the replies arrive as responseUnFinishTask broadcasts.
		broadcastToService(BROADCAST_ACTION_BEGIN, "", "", -1);
		broadcastToService(BROADCAST_ACTION_GET_UNFINISH_TASK, "", "", -1);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Log.d("ProgressInfoActivity", "onPause");
		// Pairs with the begin broadcast sent in onResume.
		broadcastToService(BROADCAST_ACTION_STOP,"","",-1);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("ProgressInfoActivity", "onDestroy");
		unregistereBroadCastReceiver();
	}
	private void registereBroadCastReceiver() {
		IntentFilter mProgressInfo = new IntentFilter();
		mProgressInfo.addAction(BROADCAST_ACTION_UPDATE_PROGRESS);
		mProgressInfo.addAction(BROADCAST_ACTION_COMPLETE);
		mProgressInfo.addAction(BROADCAST_ACTION_RESPONSE_UNFINISH_TASK);
		// From API 33 the receiver is registered as not exported, so broadcasts from other apps do
		// not reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mProgressInfoReceiver, mProgressInfo, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mProgressInfoReceiver, mProgressInfo);
		}
	}

	private void unregistereBroadCastReceiver() {
		unregisterReceiver(mProgressInfoReceiver);
	}
	
	private BroadcastReceiver mProgressInfoReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String act = intent.getAction();
			if (DBG) Log.d("ProgressInfoActivity", "mProgressInfoReceiver act:" + act);
			if (act.compareTo(BROADCAST_ACTION_UPDATE_PROGRESS) == 0) {
				String groupId = intent.getStringExtra("groupId");
				int type = intent.getIntExtra("type", -1);
				int progress = intent.getIntExtra("progress", 0);
				String fileName = intent.getStringExtra("fileName");
				String description = intent.getStringExtra("description");
				String taskId = intent.getStringExtra("taskId");
				// A missing status defaults to 1 here but to 0 in the unfinished-task reply below.
				int status = intent.getIntExtra("status", 1);
				int taskType = intent.getIntExtra("tasktype", TASK_UPLOAD);
				String appName = intent.getStringExtra("app_name");
				if (DBG) Log.d("ProgressInfoActivity", "mProgressInfoReceiver groupId:" + groupId + " type:" + type + " progress:" + progress
						+ " fileName:" + fileName + " description:" + description + " taskId:" + taskId + " status:" + status + " appname:" + appName + " tasktype:" + taskType);
				
				// The first message for an unknown group creates its entry and appends the row at
				// the end; storageType is taken only at this point and later messages never change
				// it.
				if (!transTaskInfos.containsKey(groupId)) {
					if (DBG) Log.d("ProgressInfoActivity", "mProgressInfoReceiver transTaskInfos add groupId:"+groupId);
					transTaskInfos.put(groupId, new TransTaskInfo(fileName, type));
					indexList.add(groupId);
				}
				if (DBG) Log.d("ProgressInfoActivity", "BROADCAST_ACTION_UPDATE_PROGRESS transTaskInfos.size:" + transTaskInfos.size() + " indexList.size():" + indexList.size());
				// status 3: only the description is refreshed
				if (status != 3) {
					// Overwrites everything but storageType; a first message with status 3 instead
					// leaves the new entry at status 0, progress 0 and a null taskId, so its
					// button shows pause.
					transTaskInfos.get(groupId).progress = progress;
					transTaskInfos.get(groupId).description = description;
					transTaskInfos.get(groupId).taskId = taskId;
					transTaskInfos.get(groupId).status = status;
					transTaskInfos.get(groupId).appName = appName;
					transTaskInfos.get(groupId).taskType = taskType;
					transTaskInfos.get(groupId).fileName = fileName;
					updateProgressUI(HANDLER_UPDATE_PROGRESS, groupId);
				} else {
					transTaskInfos.get(groupId).description = description;
					updateProgressUI(HANDLER_UPDATE_PROGRESS, groupId);
				}
			} else if (act.compareTo(BROADCAST_ACTION_COMPLETE) == 0) {
				String groupId = intent.getStringExtra("groupId");
				if (DBG) Log.d("ProgressInfoActivity", "mProgressInfoReceiver BROADCAST_ACTION_CLEAR_UI groupId:" + groupId);
				// Both collections drop the group together so list positions stay aligned with the
				// map.
				if (transTaskInfos.containsKey(groupId)) {
					indexList.remove(groupId);
					transTaskInfos.remove(groupId);
				}
				if (DBG) Log.d("ProgressInfoActivity", "BROADCAST_ACTION_COMPLETE transTaskInfos.size:" + transTaskInfos.size() + " indexList.size():" + indexList.size());
				// The removed id is no longer in indexList, so getIndex returns -2 and the whole
				// list is redrawn without the row.
				updateProgressUI(HANDLER_UPDATE_PROGRESS, groupId);
			} else if (act.compareTo(BROADCAST_ACTION_RESPONSE_UNFINISH_TASK) == 0) {
				String groupId = intent.getStringExtra("groupId");
				int type = intent.getIntExtra("type", -1);
				int progress = intent.getIntExtra("progress", 0);
				String fileName = intent.getStringExtra("fileName");
				String description = intent.getStringExtra("description");
				String taskId = intent.getStringExtra("taskId");
				// Unlike a progress update, this reply always overwrites status, including 3.
				int status = intent.getIntExtra("status", 0);
				int taskType = intent.getIntExtra("tasktype", TASK_UPLOAD);
				String appName = intent.getStringExtra("app_name");
				if (DBG) Log.d("ProgressInfoActivity", "BROADCAST_ACTION_RESPONSE_UNFINISH_TASK groupId:" + groupId + " type:" + type + " progress:" + progress
						+ " fileName:" + fileName + " description:" + description + " taskId:" + taskId + " status:" + status + " appname:" + appName + " tasktype:" + taskType);
				
				if (!transTaskInfos.containsKey(groupId)) {
					if (DBG) Log.d("ProgressInfoActivity", "mProgressInfoReceiver transTaskInfos add groupId:"+groupId);
					transTaskInfos.put(groupId, new TransTaskInfo(fileName, type));
					indexList.add(groupId);
				}
				transTaskInfos.get(groupId).progress = progress;
				transTaskInfos.get(groupId).description = description;
				transTaskInfos.get(groupId).taskId = taskId;
				transTaskInfos.get(groupId).status = status;
				transTaskInfos.get(groupId).appName = appName;
				transTaskInfos.get(groupId).taskType = taskType;
				transTaskInfos.get(groupId).fileName = fileName;
				if (DBG) Log.d("ProgressInfoActivity", "BROADCAST_ACTION_RESPONSE_UNFINISH_TASK transTaskInfos.size:" + transTaskInfos.size() + " indexList.size():" + indexList.size());
				// Uses code 1, so the list is always rebuilt, which also shows rows that were just
				// added.
				updateProgressUI(HANDLER_RESPONSE_UNFINISH_TASK, groupId);
			}
		}
	};
	
	/**
	 * Returns the row position of a group, -1 for a null or empty id, and -2 when the id is not
	 * listed. With indexList ["a","b"], "b" gives 1 and "c" gives -2.
	 */
	private int getIndex(String groupId) {
		if (groupId == null || groupId.length() == 0) {
			return -1;
		}
		for (int i=0; i < indexList.size(); i++) {
			if (groupId.equals(indexList.get(i))) {
				return i;
			}
		}
		return -2;
	}
	
	/**
	 * For code 0 a listed group with an entry is patched in place; an unknown id, an empty id or a
	 * missing entry triggers a full notifyDataSetChanged instead.
	 */
	private void updateProgressUI(int act, String groupId) {
		if (DBG) Log.d("ProgressInfoActivity", "updateProgressUI act:" + act);
		switch (act) {
		case HANDLER_UPDATE_PROGRESS:
			int index = getIndex(groupId);
			if (DBG) Log.d("ProgressInfoActivity", "mUpdateProgressHandler groupId:" + groupId + " index:" + index);
			if (index == -2) {
				if (DBG) Log.d("ProgressInfoActivity", "in HANDLER_UPDATE_PROGRESS,index = -2.");
				mAdapter.notifyDataSetChanged();
			} else if (transTaskInfos.get(groupId) == null || index == -1){
				if (DBG) Log.d("ProgressInfoActivity", "in HANDLER_UPDATE_PROGRESS,other");
				mAdapter.notifyDataSetChanged();
			} else {
				updateProgress(index, transTaskInfos.get(groupId).progress, transTaskInfos.get(groupId).description,
						transTaskInfos.get(groupId).fileName, transTaskInfos.get(groupId).status);
			}
			break;
		case HANDLER_RESPONSE_UNFINISH_TASK:
			if (DBG) Log.d("ProgressInfoActivity", "in HANDLER_RESPONSE_UNFINISH_TASK");
			mAdapter.notifyDataSetChanged();
			break;
		default:
			if (DBG) Log.d("ProgressInfoActivity", "in OTHER_HANDLER");
			break;
			
		}
	}
	
	/**
	 * Only sends the request; the row stays until a complete broadcast for the group arrives.
	 */
	private void cancel(String taskId, String groupId, int storageType) {
		Log.d("ProgressInfoActivity", "cancel taskId:" + taskId + " groupId:" + groupId + " storageType:" + storageType);
		broadcastToService(BROADCAST_ACTION_CANCEL, taskId, groupId, storageType);
	}

	/**
	 * The click handler has already set the status to 3, so the in-place update draws the resume
	 * icon before the broadcast goes out.
	 */
	private void pause(String taskId, String groupId, int storageType) {
		Log.d("ProgressInfoActivity", "pause taskId:" + taskId + " groupId:" + groupId + " storageType:" + storageType);
		updateProgressUI(HANDLER_UPDATE_PROGRESS, groupId);
		broadcastToService(BROADCAST_ACTION_PAUSE, taskId, groupId, storageType);
	}

	/**
	 * The click handler has already set the status to 4, so the in-place update draws the pause
	 * icon.
	 */
	private void resume(String taskId, String groupId, int storageType) {
		Log.d("ProgressInfoActivity", "resume taskId:" + taskId + " groupId:" + groupId + " storageType:" + storageType);
		updateProgressUI(HANDLER_UPDATE_PROGRESS, groupId);
		broadcastToService(BROADCAST_ACTION_RESUME, taskId, groupId, storageType);
	}
	
	/**
	 * The first argument is used as the intent action; storageType travels in the "type" extra,
	 * the same key incoming broadcasts use for it.
	 */
	private void broadcastToService(String extraName, String taskId,
			String groupId, int storageType) {
		Intent intent = new Intent();
		intent.setAction(extraName);
		intent.putExtra("taskId", taskId);
		intent.putExtra("groupId",groupId);
		intent.putExtra("type", storageType);
		sendBroadcast(intent);
	}
	/**
	 * Model for one row. status starts at 0, description at "0%" and appName at "Unknow" until a
	 * broadcast fills them in.
	 */
	class TransTaskInfo{
		int status;
		public int progress = 0;
		public String description = "0%";
		public String taskId;
		public String appName = "Unknow";
		public int taskType = TASK_UPLOAD;
		public String fileName;
		public int storageType;
		
		TransTaskInfo(String fName,int type) {
			this.fileName = fName;
			this.storageType = type;
		}
	}

	/**
	 * Writes new values straight into the row view without rebinding the adapter; the icons and
	 * the storage type text are left untouched.
	 */
	private void updateProgress(int index,int progress,String descrip,String filename,int status){
		int firstVisiblePos = progressListView.getFirstVisiblePosition();
		// ListView children cover only visible rows, so the child index is relative to the first
		// visible one: index 5 with first visible 3 gives child 2.
		int wantPosition = index - firstVisiblePos;
		if(DBG)Log.d("ProgressInfoActivity","in updateProgress,index="+index+",visiblePos="+firstVisiblePos);
		// A row scrolled above the visible range is skipped; getView draws its current values when
		// it scrolls back.
		if(wantPosition<0){
			Log.e("ProgressInfoActivity","in updateProgress,index error.");
			return;
		}		
		
		View view = progressListView.getChildAt(wantPosition);
		// No child at that offset, for example when the row is below the visible range, so a full
		// rebind is used instead.
		if(view==null){
			Log.e("ProgressInfoActivity","in updateProgress,view is null.");
			mAdapter.notifyDataSetChanged();
			return;
		}
		// The tag is the ViewHolder attached by getView when the row was inflated.
		ViewHolder holder = (ViewHolder) view.getTag();
		if(DBG)Log.d("ProgressInfoActivity","descrip="+descrip+",progress="+progress
				              +",filename="+filename+",status="+status);

		holder.description.setText(descrip);
		holder.progress.setProgress(progress);
		holder.fileNameText.setText(filename);
		// statuses 3 and 6 offer resume, all others offer pause
		if(status == 3 || status == 6){
			holder.pause_or_resume_btn.setBackgroundResource(R.drawable.asus_ep_task_resume);
		}else{
			holder.pause_or_resume_btn.setBackgroundResource(R.drawable.asus_ep_task_pause);
		}
		
	}
	/**
	 * Caches the views of one row; getView stores it as the row view's tag so recycled rows skip
	 * findViewById.
	 */
	static class ViewHolder {
		TextView  storageTypeText;
		TextView  fileNameText;
	    ImageView du_img ;
	    CircleProgressBar progress;			
		TextView  description;
		ImageButton  cancel_btn ;
		ImageButton  pause_or_resume_btn ;
	} 
	/**
	 * Rows are resolved by position through indexList and the map, so getItem and getItemId return
	 * placeholders.
	 */
	class TaskAdapter extends BaseAdapter {
		LayoutInflater inflater = null;
		
		public int getCount() {
			return indexList.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}
		
		public View getView(int position, View v, ViewGroup parent) {
			ViewHolder holder = null;
			// A null convertView means a new row must be inflated; otherwise the holder of the
			// recycled view is reused.
			if(v == null){
				if (inflater == null) {
					inflater = (LayoutInflater) mActivity
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				}
				v = inflater.inflate(R.layout.progress_item, null);
				holder = new ViewHolder();
				holder.storageTypeText = (TextView) v.findViewById(R.id.storageTypeText);
				holder.fileNameText = (TextView) v.findViewById(R.id.fileNameText);
				holder.du_img   = (ImageView)      v.findViewById(R.id.du_img);
				holder.progress = (CircleProgressBar) v.findViewById(R.id.downloadProgress);
				holder.description = (TextView) v.findViewById(R.id.description);
				holder.cancel_btn = (ImageButton) v.findViewById(R.id.cancel_btn);
				holder.pause_or_resume_btn = (ImageButton) v.findViewById(R.id.pause_or_resume_btn);
				v.setTag(holder);
			}else{
				holder = (ViewHolder) v.getTag();				
			}
			// Final so the click listeners below can capture it; they read the map again at click
			// time.
			final String groupId = indexList.get(position);
			if (transTaskInfos.get(groupId) != null) {
				int type = transTaskInfos.get(groupId).storageType;
				// The label reads as the upload or download string, the name CloudFactory returns
				// for the storage type, then the app name in parentheses.
				if (transTaskInfos.get(groupId).taskType == TASK_UPLOAD) {
					holder.du_img.setBackgroundResource(R.drawable.asus_ep_upload_icon);
					holder.storageTypeText.setText(mActivity.getResources().getString(
							R.string.dumuploadto)+" "+CloudFactory.getCloudStorageName(mActivity, type)+" ("+transTaskInfos.get(groupId).appName+")");
				} else {
					holder.du_img.setBackgroundResource(R.drawable.asus_ep_download_icon);
					holder.storageTypeText.setText(mActivity.getResources().getString(
							R.string.dumdownloadfrom)+" "+CloudFactory.getCloudStorageName(mActivity, type)+" ("+transTaskInfos.get(groupId).appName+")");
				}
				holder.fileNameText.setText(transTaskInfos.get(groupId).fileName);				
				holder.progress.setProgress(transTaskInfos.get(groupId).progress);
				holder.description.setText(transTaskInfos.get(groupId).description);
				if (transTaskInfos.get(groupId).status == 3 || transTaskInfos.get(groupId).status == 6 ) {
					holder.pause_or_resume_btn.setBackgroundResource(R.drawable.asus_ep_task_resume);
				} else {
					holder.pause_or_resume_btn.setBackgroundResource(R.drawable.asus_ep_task_pause);
				}
				if(DBG)Log.d("ProgressInfoActivity","getView groupId:"+groupId+" status:"+transTaskInfos.get(groupId).status+" description:"+transTaskInfos.get(groupId).description);
				
			}
			holder.pause_or_resume_btn.setClickable(true);
			holder.pause_or_resume_btn.setEnabled(true);

			// Listeners are replaced on every bind so a recycled row view always acts on its
			// current group; a group removed before the click does nothing.
			holder.cancel_btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(DBG)Log.d("ProgressInfoActivity","cancel_btn is clicked");
					if (transTaskInfos.get(groupId) != null)
						cancel(transTaskInfos.get(groupId).taskId, groupId, transTaskInfos.get(groupId).storageType);
				}
			});
			// Final copy so the listener can switch the icon of the row it was bound with.
			final ViewHolder viewHolder = holder;
			holder.pause_or_resume_btn.setOnClickListener(
		    	new View.OnClickListener() {				
					public void onClick(View v) {
						if(DBG)Log.d("ProgressInfoActivity","pause_or_resume_btn is clicked");
						if (transTaskInfos.get(groupId) == null) {
							if(DBG)Log.d("ProgressInfoActivity","pause_or_resume_btn transTaskInfos.get(groupId) == null");
						} else if (transTaskInfos.get(groupId).status == 3 || transTaskInfos.get(groupId).status == 6) {
							if(DBG)Log.d("ProgressInfoActivity","resume taskId:" + transTaskInfos.get(groupId).taskId + " groupId:" +
									groupId + " name:" + transTaskInfos.get(groupId).fileName);
							transTaskInfos.get(groupId).status = 4;
							viewHolder.pause_or_resume_btn.setBackgroundResource(R.drawable.asus_ep_task_pause);
							resume(transTaskInfos.get(groupId).taskId, groupId, transTaskInfos.get(groupId).storageType);
						} else {
							if(DBG)Log.d("ProgressInfoActivity","pause taskId:" + transTaskInfos.get(groupId).taskId + " groupId:" +
									groupId + " name:" + transTaskInfos.get(groupId).fileName);
							viewHolder.pause_or_resume_btn.setBackgroundResource(R.drawable.asus_ep_task_resume);
							transTaskInfos.get(groupId).status = 3;
							pause(transTaskInfos.get(groupId).taskId, groupId, transTaskInfos.get(groupId).storageType);
						}
				}
			});

			return v;
		}	
	}
	
	/**
	 * Sizes and colors the two bar views to match the system status bar and action bar heights,
	 * then sets the title; the left padding of 18 is in pixels.
	 */
	private void updateColorfulTextView() {
		TextView statusBar = (TextView)findViewById(R.id.tvStatusBarColorful);
		TextView actionBar = (TextView)findViewById(R.id.tvActionBarColorful);
		int statusbarHeight = getStatusBarHeight();
		int actionbarHeight = getActionBarHeight();
		statusBar.setHeight(statusbarHeight);
		statusBar.setBackgroundColor(getResources().getColor(R.color.statusbar_color));
		actionBar.setHeight(actionbarHeight);
		actionBar.setBackgroundColor(getResources().getColor(R.color.actionbar_color));
		actionBar.setGravity(Gravity.CENTER_VERTICAL);
		actionBar.setText(mActivity.getResources().getString(R.string.progressactivity_title));
		actionBar.setPadding(18, 0,0,0);
	}
	
    /**
     * Returns 0 unless the window is on display id 0, which is the default display; otherwise it
     * reads the platform dimension status_bar_height, falling back to 0 when it is not found.
     */
    private int getStatusBarHeight() {
        Display display = getWindowManager().getDefaultDisplay();
        int id = display == null ? 0 : display.getDisplayId();
        if (id != 0) {
            return 0;
        }
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
    
	private int getActionBarHeight() {
		// Resolves the theme's actionBarSize attribute, following references, then converts that
		// dimension resource to pixels.
		final TypedValue tv = new TypedValue();
		getBaseContext().getTheme().resolveAttribute(android.R.attr.actionBarSize,
				tv, true);
		return getResources().getDimensionPixelSize(tv.resourceId);
	}

}
