/*
 * Abstract base for the per-service transfer managers: subclasses implement download, upload,
 * cancel and recovery of unfinished tasks, while this class holds the listener list and delivers
 * task events to it. Each sendOn method wraps its listener loop in runInMainThread. An event
 * raised on the main thread is delivered at once, and one raised on a worker thread is queued on
 * the main looper in the order it was posted. The public helpers keep no state between calls and
 * serve subclasses: a copy that deletes its source, hex encoding, a connectivity check, free space
 * in KB, and two checks that decide whether a target path lies on a storage volume that is no
 * longer mounted.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.util.Log;

import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.common.StorageManagerHelper;
import com.teltario.service.cloudstorage.common.StorageVolumeHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

public abstract class CloudBase {

	/**
	 * Mirrors the MgrLog flag and only decides whether the debug-level log lines below are
	 * written.
	 */
	private static final boolean DBG = MgrLog.DBG;
	
	abstract void initDb(Context context, Handler handler);

    private boolean mSupportDownloadResume;// Is support resume batch download.
    private boolean mSupportUploadResume;// Is support resume batch upload.
    /**
     * Listeners are notified in insertion order. Duplicates are allowed, so a callback added twice
     * is notified twice, and remove drops only its first occurrence.
     */
    private ArrayList<EventCallback> mCallbacks = new ArrayList<EventCallback>();
    /**
     * Bound to the main looper when the instance is built; runInMainThread posts events through it
     * from any other thread.
     */
    private Handler mMainHandler = new Handler(Looper.getMainLooper());

    abstract void download(Context context, Message msg);
    abstract void cancel(String msgId);
    abstract void cancelAllTaskByLoginAccount(Context context);
    abstract void cancelTaskByMsgId(String msgId);
    abstract void upload(Context context, Message msg);
    abstract void onNetworkConnection();
    abstract void onSdcardRemoved(Context context, ArrayList<String> removedSdcardList);
    abstract void onGetUnfinishTask(Context context);
    abstract void onQueryUnfinishTask(Context context, Message msg);
    abstract void onUpdateNotificationBar(Context context);
    abstract TaskInfo getTaskId(Context context, String msgId);
    
    /**
     * The default throws, so pause may only be called on a subclass that overrides it; resume
     * below follows the same rule.
     */
    void pause(String msgId){
        //You should't pause any task because this driver dont't support this function
        throw new UnsupportedOperationException();
    }

    void resume(String msgId){
        //You should't resume any task because this driver dont't support this function
        throw new UnsupportedOperationException();
    }

    /**
     * Subclasses may override this to send posted events through another handler.
     */
    Handler getMainHandler() {
        return mMainHandler;
    }
    
    void addEventListener(EventCallback callback) {
        mCallbacks.add(callback);
    }
    
    void removeEventListener(EventCallback callback) {
        mCallbacks.remove(callback);
    }

    /**
     * The two resume flags are fixed at construction and stored in the fields above.
     */
    CloudBase(boolean supportDownloadResume, boolean supportUploadResume) {
        mSupportDownloadResume = supportDownloadResume;
        mSupportUploadResume = supportUploadResume;
    }

    /**
     * The send helpers invoke every method here on the main thread. The manager is passed first so
     * that one listener can serve several managers.
     */
    interface EventCallback {
    	void onTaskProcess(CloudBase mgr, TaskInfo taskInfo, double totalsize, double totalprocess);
    	void onTaskStateChanged(CloudBase mgr, TaskInfo taskInfo, int state);
    	void onAddTaskError(CloudBase mgr, MsgObj msgObj, Messenger reqMr, int errorType, int errorCode, String errMsg);
    	void onResponseQueryUnFinishTask(CloudBase mgr, MsgObj msgObj, Messenger msgr);
    	void onResponseUnFinishTask(CloudBase mgr, TaskInfo taskInfo, double taskProcess);
        void onResponseUpdateNotificationBar(CloudBase mgr, TaskInfo taskInfo, double taskProcess);
    }

    protected void runInMainThread(Runnable r) {
        // Don't use getMainHandler() to check because subclass may override
        // that function.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            // On the main thread the listeners run synchronously and finish before the sendOn call
            // returns.
            r.run();
        } else {
            // Posted: the sendOn call returns before listeners run, so they see a TaskInfo's state
            // at run time, not at send time.
            getMainHandler().post(r);
        }
    }

    protected void sendOnAddTaskError(final MsgObj msgObj, final Messenger replyTo, final int errorType, final int errorCode, final String errorMsg) {
        // Run in main thread to keep event ordering.
        runInMainThread(new Runnable() {
            @Override
            public void run() {
                // A callback must not add or remove listeners while being notified, because the
                // ArrayList iterator would throw ConcurrentModificationException.
                for (EventCallback callback : mCallbacks) {
                	callback.onAddTaskError(CloudBase.this, msgObj, replyTo, errorType, errorCode, errorMsg);
                }
            }
        });
    }

    protected void sendOnTaskProcess(final TaskInfo taskInfo, final double totalsize, final double totalprocess) {
        // Run in main thread to keep event ordering.
        runInMainThread(new Runnable() {
            @Override
            public void run() {
                for (EventCallback callback : mCallbacks) {
                	callback.onTaskProcess(CloudBase.this, taskInfo, totalsize, totalprocess);
                }
            }
        });
    }
    
    /**
     * Delivery follows the same rule as the other send helpers: inline on the main thread, posted
     * from any other thread.
     */
    protected void sendOnResponseUnFinishTask(final TaskInfo taskInfo, final double taskProcess) {
    	runInMainThread(new Runnable() {
    		@Override
    		public void run(){
    			for (EventCallback callback : mCallbacks) {
    				callback.onResponseUnFinishTask(CloudBase.this, taskInfo, taskProcess);
    			}
    		}
    	});
    }

    protected void sendOnResponseQueryUnFinishTask(final MsgObj msgObj, final Messenger replyTo) {
    	runInMainThread(new Runnable() {
    		@Override
    		public void run(){
    			for(EventCallback callback : mCallbacks) {
    				callback.onResponseQueryUnFinishTask(CloudBase.this, msgObj, replyTo);
    			}
    		}
    	});
    }
    
    protected void sendOnResponseUpdateNotificationBar(final TaskInfo taskInfo, final double taskProcess) {
    	runInMainThread(new Runnable() {
    		@Override
    		public void run(){
    			for (EventCallback callback : mCallbacks) {
    				callback.onResponseUpdateNotificationBar(CloudBase.this, taskInfo, taskProcess);
    			}
    		}
    	});
    }
    
    protected void sendOnTaskStateChanged(final TaskInfo taskInfo, final int msgType) {
        // Run in main thread to keep event ordering.
        runInMainThread(new Runnable() {
            @Override
            public void run() {
                for (EventCallback callback : mCallbacks) {
                	callback.onTaskStateChanged(CloudBase.this, taskInfo, msgType);
                }
            }

        });
    }
    
    /**
     * Acts as a move: copies through an 8 KB buffer and then deletes the source. Returns true once
     * the data is written and flushed, whatever the delete returns. Returns false on any
     * exception; in that case the destination may be left partly written.
     */
    public boolean copyFile(File srcFile, File destFile) {
    	boolean result = false;
    	BufferedInputStream in = null;
    	BufferedOutputStream out = null;
	    
    	try {
    		in = new BufferedInputStream(new FileInputStream(srcFile));
    		out = new BufferedOutputStream(new FileOutputStream(destFile));
    		
    		byte[] buffer = new byte[8192];
    		
    		int len = -1;
    		while((len = in.read(buffer)) != -1) {
    			out.write(buffer, 0, len);
    		}
    		
    		out.flush();
    		
    		// The delete runs only after the copy loop and flush finished without an exception.
    		boolean isSuccess=srcFile.delete();
         	if (DBG) Log.d("CloudBase.java", "copyFile isSuccess:" + isSuccess);
         	
    		result = true;
    	}
    	catch (IOException e) {
    		Log.e("CloudBase.java", "IOException:" + e.toString());
    	}
    	catch (Exception e) {
    		Log.e("CloudBase.java", "Exception:" + e.toString());
    	}
	    finally {
	    	// Both streams are closed whether or not the copy succeeded; close errors are ignored
	    	// and do not change the result.
	    	if (in != null) {
	    		try {
	    			in.close();
	    		}
	    		catch (Exception e) {}
	    	}
	    	
	    	if (out != null) {
	    		try {
	    			out.close();
	    		}
	    		catch (Exception e) {}
	    	}
	    }
	    
	    return result;
	}
    
    /**
     * Encodes each byte as two uppercase hex digits, high nibble first; an empty array gives an
     * empty string.
     */
    public String byteArrayToHex(byte[] bytes) {
    	char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
    	char[] resultCharArray =new char[bytes.length * 2];
        
    	int index = 0;
    	for (byte b : bytes) {
    		// Shifting binds tighter than the mask, so the sign-extended int is shifted and then
    		// masked. Example: byte -89 (0xA7) gives index 10 ('A') and then 7 ('7'), so "A7".
    		resultCharArray[index++] = hexDigits[b>>> 4 & 0xf];
    		resultCharArray[index++] = hexDigits[b& 0xf];
    	}
    	
    	return new String(resultCharArray);
    }
    
    /**
     * Returns false when the service is missing, when there is no active network, or when that
     * network is not connected.
     */
    public boolean isNetworkConnected(Context context) {
    	boolean result = false;
    	ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
        	NetworkInfo info = manager.getActiveNetworkInfo() ;
        	if (info != null) {
        		if (info.isConnected()) {
        			result = true;	//online
        		}
        	}
         }
        
        return result;
    }
    
    /**
     * Returns free space in KB on the volume that holds tempPath. A null or empty path gives 0.
     */
    public long getAvailSpace(Context context, String tempPath) {
    	long availSpace = 0;
    	Log.d("CloudBase.java", "getAvailSpace path:" + tempPath);
    	if (tempPath == null) return availSpace;
    	if (tempPath.length() == 0) return availSpace;
    	
    	try {
			StorageManager mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
			
			Object storageVolume[] = StorageManagerHelper.getVolumeList(mStorageManager);
			if (storageVolume != null && storageVolume.length > 0) {
				// The first volume matching one of the three rules decides, and the loop stops
				// there.
				for (int i = 0; i < storageVolume.length; i++) {
					if (DBG) Log.d("CloudBase.java", "getAvailSpace storageVolume[i]:" + storageVolume[i]);
					
					boolean isEmulated = StorageVolumeHelper.isEmulated(storageVolume[i]);
					String volumePath = StorageVolumeHelper.getPath(storageVolume[i]);
					boolean isRemovable = StorageVolumeHelper.isRemovable(storageVolume[i]);
						
					// An emulated volume matches either the /sdcard prefix or its own mount path
					// as a prefix.
					if (isEmulated && (tempPath.startsWith("/sdcard") || (volumePath != null && tempPath.startsWith(volumePath)))) {
						StatFs stat = new StatFs(volumePath);
						// Blocks are divided by 1024 before multiplying. Example: 2048 free blocks
						// of 4096 bytes gives 2 * 4096 = 8192 KB. Fewer than 1024 free blocks
						// gives 0, which leads to the fallback below.
						availSpace = ((stat.getAvailableBlocks() >> 10) * stat.getBlockSize());
	        			if (DBG) Log.d("CloudBase.java", "getAvailSpace isEmulated MEDIA_MOUNTED availSpace: " + availSpace + "KB");
						
						break;
					}
					// The three removable-card paths are treated as one card: a tempPath under any
					// alias matches a removable volume mounted at any of them.
					if (isRemovable && (tempPath.startsWith("/Removable/MicroSD") || tempPath.startsWith("/storage/MicroSD") || tempPath.startsWith("/storage/sdcard1"))
							&& volumePath != null && (volumePath.equals("/Removable/MicroSD") || volumePath.equals("/storage/MicroSD") || volumePath.equals("/storage/sdcard1"))) {
						StatFs stat = new StatFs(volumePath);
						availSpace = ((stat.getAvailableBlocks() >> 10) * stat.getBlockSize());
	        			if (DBG) Log.d("CloudBase.java", "getAvailSpace isRemovable MEDIA_MOUNTED availSpace: " + availSpace + "KB");
						
						break;
					}
					if (volumePath != null && volumePath.contains("USB") && tempPath.startsWith(volumePath)) {
						// Bytes shifted right by 10 give KB. Example: 5,242,880 usable bytes gives
						// 5120 KB.
						availSpace = (new File(volumePath).getUsableSpace() >> 10);	//KB
	        			if (DBG) Log.d("CloudBase.java", "getAvailSpace usb MEDIA_MOUNTED availSpace: " + availSpace + "KB");
						
						break;
					}
				}
			}
			else {
				Log.e("CloudBase.java", "storageVolume == null || storageVolume.length == 0");
			}
    	}
    	catch (Exception e) {
			Log.e("CloudBase.java", "getAvailSpace exception:" + e.toString());
		}
    	
    	// Used when no volume matched, when the list call failed, or when the result was 0. It
    	// measures the parent directory; a path with no parent throws here, and 0 is returned.
    	if (availSpace == 0) {
    		try {
    			availSpace = (new File(tempPath).getParentFile().getUsableSpace() >> 10);	//KB
    		}
    		catch (Exception e) {
    			Log.e("CloudBase.java", "getAvailSpace 11 exception:" + e.toString());
    		}
    	}

		Log.d("CloudBase.java", "getAvailSpace availSpace: " + availSpace + "KB");
    	return availSpace;
    }
    
    /**
     * Returns true when tempPath lies on an unmounted volume. Returns true as well when the
     * storage service is missing or any step throws. Returns false when the path is on a mounted
     * volume or matches no volume at all.
     */
    public boolean isExternalSdcardRemoved(Context context, String tempPath) {
    	boolean result = false;
    	Log.d("CloudBase.java", "isExternalSdcardRemoved path:" + tempPath);
    	if (tempPath == null) return result;
    	if (tempPath.length() == 0) return result;

		try {
			StorageManager mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
			if (mStorageManager != null) {
				Object storageVolume[] = StorageManagerHelper.getVolumeList(mStorageManager);
				if (storageVolume != null && storageVolume.length > 0) {
					// The first volume whose path, alias or USB rule matches tempPath decides the
					// result, so the volume list order matters.
					for (int i = 0; i < storageVolume.length; i++) {
						if (DBG) Log.d("CloudBase.java", "isExternalSdcardRemoved storageVolume[i]:" + storageVolume[i]);
						
						String path = StorageVolumeHelper.getPath(storageVolume[i]);
						if (path == null) {
							Log.e("CloudBase.java", "StorageVolumeHelper.getPath not found");
							continue;
						}
					
						String state = StorageManagerHelper.getVolumeState(mStorageManager, path);
						if (state.equals(Environment.MEDIA_MOUNTED)) {
							if (DBG) Log.d("CloudBase.java", path + " is mounted");
							
							// In the mounted branch any volume that is a prefix of tempPath means
							// the path is present, not only internal storage.
							if (tempPath.startsWith(path)) {
								if (DBG) Log.d("CloudBase.java", "isExternalSdcardRemoved MEDIA_MOUNTED internal storage");
								result = false;
								break;
							}
							else if ((tempPath.startsWith("/Removable/MicroSD") || tempPath.startsWith("/storage/MicroSD") || tempPath.startsWith("/storage/sdcard1")) &&
									(path.equals("/Removable/MicroSD") || path.equals("/storage/MicroSD") || path.equals("/storage/sdcard1"))) {
								if (DBG) Log.d("CloudBase.java", "isExternalSdcardRemoved MEDIA_MOUNTED external sdcard");
								result = false;
								break;
							}
							else if (path.contains("USB")) {
								if (tempPath.startsWith(path)) {
									if (DBG) Log.d("CloudBase.java", "isExternalSdcardRemoved MEDIA_MOUNTED usb");
									result = false;
									break;
								}
							}
						}
						else {
							if (DBG) Log.d("CloudBase.java", path + " is unmounted");
							
							// The same three matching rules as the mounted branch, each giving
							// true here.
							if (tempPath.startsWith(path)) {
								if (DBG) Log.d("CloudBase.java", "isExternalSdcardRemoved MEDIA_UNMOUNTED");
								result = true;
								break;
							}
							else if ((tempPath.startsWith("/Removable/MicroSD") || tempPath.startsWith("/storage/MicroSD") || tempPath.startsWith("/storage/sdcard1")) &&
									(path.equals("/Removable/MicroSD") || path.equals("/storage/MicroSD") || path.equals("/storage/sdcard1"))) {
								if (DBG) Log.d("CloudBase.java", "isExternalSdcardRemoved MEDIA_UNMOUNTED external sdcard");
								result = true;
								break;
							}
							else if (path.contains("USB")) {
								if (tempPath.startsWith(path)) {
									if (DBG) Log.d("CloudBase.java", "isExternalSdcardRemoved MEDIA_UNMOUNTED usb");
									result = true;
									break;
								}
							}
						}
					}
				}
				else {
					if (DBG) Log.d("CloudBase.java", "storageVolume == null || storageVolume.length == 0");
					
					// No volume list: probe whether a folder next to the target can be written
					String destPath = new File(tempPath).getParent() + File.separator + UUID.randomUUID().toString();
					File destFolder = new File(destPath);
					destFolder.mkdirs();
					// If mkdirs failed, the folder does not exist and canWrite is false, so the
					// card is reported as removed. The probe folder is deleted only when it was
					// writable.
					boolean isWritable = destFolder.canWrite();
					if (isWritable == false) {
						Log.d("CloudBase.java", "External sdcard is removed!!!");
						result = true;
					}
					else {
						destFolder.delete();
						result = false;
					}
				}
			}
			else {
				// With no StorageManager the volume can't be checked, and the path is reported as
				// removed.
				result = true;
			}
		}
		catch (Exception e) {
			Log.e("CloudBase.java", "isExternalSdcardRemoved exception:" + e.toString());
			// Any failure is treated as a removed card, so callers err toward stopping the task.
			result = true;
		}

    	return result;
    }
    
    /**
     * Returns true when destPath falls under any root in the list of removed volumes. The list
     * must not be null, since its size is read before any check; a null or empty destPath gives
     * false.
     */
    public boolean isRemoveGroup(ArrayList<String> mRemovedSdcardList, String destPath) {
    	boolean result = false;
    	if (DBG) Log.d("CloudBase.java", "isRemoveGroup mRemovedSdcardList.size:" + mRemovedSdcardList.size() + " destPath:" + destPath);
    	
    	if (destPath == null) return result;
    	if (destPath.length() == 0) return result;
    	
    	if (mRemovedSdcardList.size() > 0) {
    		for (int i=0; i<mRemovedSdcardList.size(); i++) {
    			if (destPath.startsWith(mRemovedSdcardList.get(i))) {
    				if (DBG) Log.d("CloudBase.java", "isRemoveGroup MEDIA_UNMOUNTED");
    				result = true;
    				break;
    			}
    			else if((destPath.startsWith("/Removable/MicroSD") || destPath.startsWith("/storage/MicroSD") || destPath.startsWith("/storage/sdcard1")) &&
    					(mRemovedSdcardList.get(i).equals("/Removable/MicroSD") || mRemovedSdcardList.get(i).equals("/storage/MicroSD") || mRemovedSdcardList.get(i).equals("/storage/sdcard1"))) {
    				if (DBG) Log.d("CloudBase.java", "isRemoveGroup MEDIA_UNMOUNTED external sdcard");
					result = true;
					break;
				}
    			else if (mRemovedSdcardList.get(i).contains("USB")) {
    				if (destPath.startsWith(mRemovedSdcardList.get(i))) {
	    				if (DBG) Log.d("CloudBase.java", "isRemoveGroup MEDIA_UNMOUNTED usb");
	    				result = true;
	    				break;
    				}
				}
			}
    	}

    	return result;
    }
}
