package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.teltario.service.AccountAuthenticator.helper.TokenUtils;
import com.teltario.service.cloudstorage.FileUtility;
import com.teltario.service.cloudstorage.common.MsgObj;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GoogleDrive extends CloudBase {

   private static final boolean DBG = MgrLog.DBG;
    private GoogleDriveIOTask mCurTask;
    private ArrayList<GoogleDriveTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<>();
    private ArrayList<GoogleDriveTaskInfoGroup> mOnlyWifiGroupsList = new ArrayList<>();
    private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();

   final class GoogleDriveTaskInfoGroup extends TaskInfoGroup {
      private String token = null;
      
      public GoogleDriveTaskInfoGroup(Context context, String accountName, String token) {
         super(context, GoogleDrive.this.getCloudType(), accountName);
         this.token = token;
      }   
      
      public String getToken() {
         return token;
      }
   } 

   /**
    * Moves a finished file from oriFile to dstFile on mIOTaskExecutor. Status is set to 5 and the
    * next task started on success, or to 6 with error 206 if both rename and copy fail.
    */
   private void executeMoveTask(final GoogleDriveIOTask task, final File oriFile, final File dstFile) {
      AsyncTask<File, Void, Boolean> moveTask = new AsyncTask<File, Void, Boolean>() {          
            private volatile int errorCode;
            private volatile String errorString;
            private File destFile;
           @Override
            protected Boolean doInBackground(File... params) {
               boolean retVal = false;
               destFile=params[0];
               // On a name clash, getNextAvailableFileName is applied repeatedly until a path that
               // does not exist is found, so an existing file is never overwritten.
               if (destFile.exists()) {
                   destFile = new File(FileUtility.getNextAvailableFileName(destFile
                           .getAbsolutePath()));
                   while (destFile.exists()) {
                       destFile = new File(FileUtility
                               .getNextAvailableFileName(destFile
                                       .getAbsolutePath()));
                   }
                   Log.d("GoogleDrive.java", "executeMoveTask destFile.getName():"
                           + destFile.getName());
                   // The matching copyfile entry is renamed too, so the list reports the name the
                   // file actually got.
                   MsgObj.FileObj[] fileObjarray = task.taskInfo
                           .getCopyfile();
                   if (fileObjarray != null) {
                       for (MsgObj.FileObj fileObj : fileObjarray) {
                           if (fileObj.getFileId().equals(
                                   task.taskInfo.getFileId())) {
                               if (DBG)
                                   Log.d("GoogleDrive.java", "executeMoveTask equals");
                               fileObj.setFileName(destFile.getName());
                           }
                       }
                       task.taskInfo.setCopyfile(fileObjarray);
                   }
               }
               // dstPath is updated before the move so onPostExecute caches the final path even
               // when a new name was chosen.
               task.taskInfo.setDstPath(destFile.getAbsolutePath());
               retVal = oriFile.renameTo(destFile);
               if (DBG) Log.d("GoogleDrive.java", "executeMoveTask renameSuccess:" + retVal);
               // renameTo fails across filesystems, so a byte copy is tried before giving up.
               if (!retVal) {
                  // rename failed, fall back to copying
                  retVal=copyFile(oriFile, destFile);
                  if(!retVal){
                     errorCode = 206;
                     errorString = "copy error!";
                     return false;
                  }

               return true; 
               } else {
                  return true;
               }
              
            }
            
            @Override
            protected void onPostExecute(Boolean result) {
               if(DBG) {
                  Log.d("GoogleDrive.java", "----- [executeMoveTask] onPostExecute start ------");
                  Log.d("GoogleDrive.java", "  fileName = " + task.taskInfo.getFileName());
                  Log.d("GoogleDrive.java", "  status = " + task.taskInfo.getStatus());
                  Log.d("GoogleDrive.java", "  oriFilePath = " + oriFile.getAbsolutePath());
                  if(destFile != null) {
                     Log.d("GoogleDrive.java", "  dstFilePath = " + destFile.getAbsolutePath());
                  }
                  Log.d("GoogleDrive.java", "  errorCode   = " + errorCode);
                  Log.d("GoogleDrive.java", "  errorString = " + errorString);
                  Log.d("GoogleDrive.java", "  task.isCancel():" + task.isCancel()+ " task.isPause():"+task.isPause());
                  Log.d("GoogleDrive.java", "----- [executeMoveTask] onPostExecute end ------");
               }
               // A cancelled or paused task keeps its state; the result is dropped without a
               // status change.
               if(task.isCancel() || task.isPause()) {
                  return;
               }
               if (DBG) Log.d("GoogleDrive.java", "executeMoveTask result:"+result);
               if(result) {
                  DownloadAndUploadCache cache = DownloadAndUploadCache.getCacheInstance();
                  // The cache entry takes the file name held before the line below swaps in
                  // destFile's name.
                  cache.saveFileToCache(task.taskInfo.getDstPath(), 
                        task.taskInfo.getTaskId(), 
                        task.taskInfo.getFileId(), 
                        task.taskInfo.getSize(),
                        task.taskInfo.getLastModifidTime(), 
                        task.taskInfo.getStorageType(),
                        task.taskInfo.getFileName());
                  task.taskInfo.setFileName(destFile.getName());
                  task.setStatus(5, true);
                  startNewTask(task);
               } else {
                  task.taskInfo.setErrorCode(errorCode);
                  task.taskInfo.setErrorMsg(errorString);
                  task.setStatus(6, true);
               }
            }
         };
         
         // The single-thread executor runs move and copy jobs one at a time, in submission order.
         moveTask.executeOnExecutor(mIOTaskExecutor, new File[]{dstFile});          
   }
   
   /**
    * Places the cached download at the task's dstPath. It checks free space, avoids name clashes,
    * and tries rename before a streamed copy.
    */
   private void executeCopyTask(final GoogleDriveIOTask task, final String cachePath) {
     
      task.copyOperation = new AsyncTask<Void, Long, Boolean>() {
         private  volatile int errorCode;
         private volatile String errorString;
         private long curProcess = 0;
         private long lastProcess = 0;
         @Override
         protected Boolean doInBackground(Void... arg0) {
            // check available space first
            long curSize = task.taskInfo.size;
            long availableSize = getAvailSpace(task.context, task.taskInfo.dstPath);
            // Size is compared in kilobytes, e.g. 5,242,880 bytes >> 10 = 5120.
            long sizeInKByte = curSize>>10;
            if(sizeInKByte > availableSize) {
               Log.e("GoogleDrive.java", "executeCopyTask insufficient storage");
               errorCode = 3;
               errorString = "insufficient storage";
               return false;
            }
            
            File oriFile = new File(cachePath);
            File dstFile = new File(task.taskInfo.getDstPath());
            // Same clash rule as the move: keep asking for the next name until none exists. The
            // copyfile entry is updated to match.
            if (dstFile.exists()) {
                dstFile = new File(FileUtility
                        .getNextAvailableFileName(dstFile.getAbsolutePath()));
                while (dstFile.exists()) {
                    dstFile = new File(FileUtility
                            .getNextAvailableFileName(dstFile.getAbsolutePath()));
                }
                Log.d("GoogleDrive.java", "executeMoveTask dstFile.getName():"
                        + dstFile.getName());
                MsgObj.FileObj[] fileObjarray = task.taskInfo.getCopyfile();
                if (fileObjarray != null) {
                    for (MsgObj.FileObj fileObj : fileObjarray) {
                        if (fileObj.getFileId().equals(
                                task.taskInfo.getFileId())) {
                            if (DBG)
                                Log.d("GoogleDrive.java", "executeMoveTask equals");
                            fileObj.setFileName(dstFile.getName());
                        }
                    }
                    task.taskInfo.setCopyfile(fileObjarray);
                }
            }
            task.taskInfo.setDstPath(dstFile.getAbsolutePath());
            task.taskInfo.setFileName(dstFile.getName());
            boolean retVal = oriFile.renameTo(dstFile);
                 if (DBG) Log.d("GoogleDrive.java", "executeCopyTask renameSuccess:" + retVal);
                // A successful rename publishes no progress; onPostExecute sends the full size
                // instead.
                if (retVal)
                    return true; 
             
          BufferedInputStream bis = null;
          BufferedOutputStream bos = null;
          try {
            bis = new BufferedInputStream(new FileInputStream(oriFile));
            bos = new BufferedOutputStream(new FileOutputStream(dstFile));
            
            // use 4KB transport buffer
            final byte[] buffer = new byte[4096];
            int read = 0;
            long process = 0;
            long total = oriFile.length();

            // Progress is published after every 4096-byte read; onProgressUpdate throttles it.
            while((read = bis.read(buffer)) != -1) {
               if(isCancelled()) {
                  break;
               }
               bos.write(buffer,0,read);
               process += read;
               publishProgress(new Long[]{process, total});
            }
            bos.flush();
          } catch (FileNotFoundException e) {
            Log.e("GoogleDrive.java", e.toString());
            errorCode = 104;
            errorString = e.getMessage();
            return false;
          } catch (IOException e) {
            Log.e("GoogleDrive.java", e.toString());
            errorCode = 206;
            errorString = e.getMessage();
            return false;
          } catch (Exception e) {
            Log.e("GoogleDrive.java", e.toString());
            errorCode = 999;
            errorString = e.getMessage();
            return false;
          }finally {
             // Close errors are ignored so they cannot replace the result already decided.
             if(bis != null) {
                try{bis.close();}catch(Exception e){}
             }
            if(bos != null) {
               try{bos.close();}catch(Exception e){}
            }
          }

            return true; 
         }
         
         @Override
         protected void onProgressUpdate(Long... values) {
            // Runs on the main thread; updates arriving after cancel or pause are not reported.
            if(task.isCancel() || task.isPause()) {
               return;
            }
            curProcess = values[0];
            
            if (DBG)
                Log.d("GoogleDrive.java", "executeCopyTask curProcess:" + curProcess
                        + " values[1]:" + values[1]);
            task.taskInfo.progress = curProcess;
            // report only after 1% of the total or 512 KB of progress
            if((curProcess - lastProcess) > values[1] * 0.01 || (curProcess - lastProcess) > 512 * 1024) {
               sendOnTaskProcess(task.taskInfo, values[1], curProcess);
               lastProcess = curProcess;
            }
         }
         
         @Override
         protected void onPostExecute(Boolean result) {
            if(DBG) {
               Log.d("GoogleDrive.java", "----- [executeCopyTask] onPostExecute start ------");
               Log.d("GoogleDrive.java", "  fileName = " + task.taskInfo.getFileName());
               Log.d("GoogleDrive.java", "  status = " + task.taskInfo.getStatus());
               Log.d("GoogleDrive.java", "  cachePath = " + cachePath);
               Log.d("GoogleDrive.java", "  dstFilePath = " + task.taskInfo.getDstPath());
               Log.d("GoogleDrive.java", "----- [executeCopyTask] onPostExecute end ------");
            }
            
            // Cleared before the cancel check so the reference is dropped on every outcome.
            task.copyOperation = null;
            
            if(task.isCancel() || task.isPause()) {
               return;
            }
            
            
            if(result) {
               // Forces a final 100% report, since the throttle or the rename path may have
               // skipped it.
               sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
               task.setStatus(5, true);
               startNewTask(task);
            } else {
               task.taskInfo.setErrorCode(errorCode);
               task.taskInfo.setErrorMsg(errorString);
               task.setStatus(6, true);
            }
         }
      }.executeOnExecutor(mIOTaskExecutor,new Void[]{});
   }
   
   /**
    * On reconnect, only a current task that is neither cancelled, paused nor running is restarted.
    * Its try counter starts again from 0. The work is posted to the main thread.
    */
   @Override
   void onNetworkConnection() {
      // try to exe the current task
      runInMainThread(new Runnable() {
         @Override
         public void run() {
            if(mCurTask != null 
                  && !mCurTask.isCancel() 
                  && !mCurTask.isPause() 
                  && !mCurTask.isRunning()) {
               // reset the try counter
               mCurTask.taskInfo.setTryCounter(0);
               executeTask(mCurTask, false);
            }
         }
      });
   }

   /**
    * Drops groups whose account is no longer among the device's "com.google" accounts, sending
    * state 2 for each group's current task before removal. Any exception is logged and swallowed.
    */
   @Override
   void cancelAllTaskByLoginAccount(Context context) {
      try {
         TokenUtils tu = TokenUtils.getInstance(context);
         String[] accountNames = tu.getAccountNamesByType("com.google");
         int groupSize = mTaskInfoGroupsList.size();
         int onlyWifiGroupSize = mOnlyWifiGroupsList.size();
         // With no Google account left, every group in both lists is cancelled, whatever its
         // account.
         if(accountNames == null || accountNames.length == 0) {
            if(groupSize > 0 || onlyWifiGroupSize > 0) {
               // For task type 0 the current task's tmp file is deleted after cancel. The delete
               // result is only logged.
               if(mCurTask != null) {
                  mCurTask.cancel();
                  if(mCurTask.taskInfo.getTaskType()==0){
                     File file = new File(mCurTask.taskInfo.getTmpPath());
                     boolean isSuccess = file.delete();
                  if (DBG) Log.d("GoogleDrive.java", "isSuccess:" + isSuccess);
                  }
               }
               if(groupSize > 0) {
                  for(int i = 0; i < groupSize; i++) {
                     GoogleDriveTaskInfoGroup group = mTaskInfoGroupsList.get(i);
                     sendOnTaskStateChanged(group.currentTask(), 2);
                     removeGroup(group);
                  }
                     
               }
               if(onlyWifiGroupSize > 0) {
                  for(int i = 0; i < onlyWifiGroupSize; i++) {
                     GoogleDriveTaskInfoGroup group = mOnlyWifiGroupsList.get(i);
                     sendOnTaskStateChanged(group.currentTask(), 2);
                     removeGroup(group);
                  }
               }
            }            
            return;
         }
         
         if(groupSize > 0) {
            for(int i = 0; i < groupSize; i++) {
               GoogleDriveTaskInfoGroup group = mTaskInfoGroupsList.get(i);
               String accountName = group.getAccountName();
               if(isContainsAccountName(accountNames , accountName)) {
                  if(DBG) Log.d("GoogleDrive.java", "cancelAllTaskByLoginAccount contains accountName:" + accountName);
               } else {
                  if(DBG) Log.d("GoogleDrive.java", "cancelAllTaskByLoginAccount not contains, begin to remove "+accountName);
                  // The running task is cancelled only when it belongs to the account being
                  // removed.
                  if(mCurTask != null && mCurTask.getGroup().getAccountName().equals(accountName)) {
                           if(DBG) Log.d("GoogleDrive.java", "cancelAllTaskByLoginAccount remove mCurTask"); 
                           mCurTask.cancel();
                           if( mCurTask.taskInfo.getTaskType()==0){
                              File file = new File(mCurTask.taskInfo.getTmpPath());
                              boolean isSuccess = file.delete();
                              if (DBG)  Log.d("GoogleDrive.java", "isSuccess:" + isSuccess);
                           }
                  }
                  sendOnTaskStateChanged(group.currentTask(), 2);
                  removeGroup(group);
               } 
               
            }
            
         }
         
         if(onlyWifiGroupSize > 0) {
            for(int i = 0; i < onlyWifiGroupSize; i++) {
               GoogleDriveTaskInfoGroup group = mOnlyWifiGroupsList.get(i);
               String accountName = group.getAccountName();
               if(isContainsAccountName(accountNames , accountName)) {
                  if(DBG) Log.d("GoogleDrive.java", "cancelAllTaskByLoginAccount contains accountName:" + accountName);
               } else {
                  if(DBG) Log.d("GoogleDrive.java", "cancelAllTaskByLoginAccount not contains, begin to remove "+accountName);
                  if(mCurTask != null && mCurTask.getGroup().getAccountName().equals(accountName)) {
                           if(DBG) Log.d("GoogleDrive.java", "cancelAllTaskByLoginAccount remove mCurTask"); 
                           mCurTask.cancel();
                           if( mCurTask.taskInfo.getTaskType()==0){
                              File file = new File(mCurTask.taskInfo.getTmpPath());
                              boolean isSuccess = file.delete();
                              if (DBG)  Log.d("GoogleDrive.java", "isSuccess:" + isSuccess);
                           }
                  }
                  sendOnTaskStateChanged(group.currentTask(), 2);
                  removeGroup(group);
               } 
            }
         }            
      } catch (Exception e) {
         Log.e("GoogleDrive.java", "cancelAllTaskByLoginAccount Exception:" +e.toString());
      }
   }

   /**
    * Exact, case-sensitive match. accountNames must not be null; the caller checks this first.
    */
   private boolean isContainsAccountName(String[] accountNames, String accountName) {
      for(int i = 0; i < accountNames.length; i++) {
         if(accountName.equals(accountNames[i])) {
            return true;
         }
      }
      return false;
   }


}
