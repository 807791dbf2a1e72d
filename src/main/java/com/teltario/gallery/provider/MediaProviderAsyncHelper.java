/*
 * Keeps the external MediaStore files table in step with renamed, added and deleted files and
 * folders, doing the work on one background HandlerThread. The public static request methods pack
 * their arguments into a WorkerArgs message for WorkerHandler. The handler deletes old rows
 * (recursively for directories), inserts or updates folder rows, and asks MediaScannerConnection
 * to scan files. Scan callbacks set volatile flags (rename started and done, album rename done,
 * cover rename done, cover image ID), which callers poll through the isXxx methods. Init must be
 * called with a Context before any request, because the worker's constructor and getFileID both
 * read sContext.
 */
package com.teltario.gallery.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.mtp.MtpConstants;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.BaseColumns;
import android.provider.MediaStore.Files;
import android.provider.MediaStore.Images.Media;
import android.util.Log;

import com.teltario.gallery.util.DebugLog;
import com.teltario.gallery.util.FileUtility;
import com.teltario.gallery.util.RenameDialogFragment;
import com.teltario.gallery.util.VFile;

import java.io.File;
import java.io.IOException;

public class MediaProviderAsyncHelper {
	private static final String Tag = "MediaProviderAsyncHelper";

	/**
	 * Created lazily by the first request method. Its constructor starts the worker thread and
	 * assigns sThreadHandler, so the handler exists only after some request has run.
	 */
	private static MediaProviderAsyncHelper sInstance = null;
	private static WorkerHandler sThreadHandler;
	private static Context sContext = null;
	
	/**
	 * Written by scan callbacks on the scanner's thread and read by polling callers, hence
	 * volatile.
	 */
	private static volatile boolean mRenameStart = false;
	private static volatile boolean mRenameDone = false;
	
	private static volatile boolean mAlbumRenameStart = false;
	private static volatile boolean mAlbumRenameDone = false;
	
	private static volatile boolean mCoverRenameDone = false;
	/**
	 * Zero means no cover ID has been recorded yet.
	 */
	private static volatile long mCoverImageID = 0;
	/**
	 * Path whose scan result supplies the cover image ID. Each rename request overwrites it, and
	 * the album scan callback clears it once that path's scan completes.
	 */
	private static volatile String mCoverImagePath = "";
	
	static private Uri mUri = Files.getContentUri("external");
	
	/**
	 * Column order matters: getFileID reads these columns by index 0 to 4.
	 */
	static private String[] ALL_projection = {
        BaseColumns._ID,
        Files.FileColumns.DATA,
        Files.FileColumns.DISPLAY_NAME,
        Files.FileColumns.TITLE,
        Files.FileColumns.PARENT};
	
	/**
	 * Canonical path of the last file in a batch. The scan callback whose path equals it marks the
	 * whole batch done.
	 */
	private String mFinalFilePath;
	
	private RenameDialogFragment.EventRenameObject mRenameObject;
	
	private static boolean sMSGIsEmpty = false;

    /**
     * Must run before any request or getFileID, since both dereference sContext.
     */
    public static void Init(Context context) {
    	sContext = context;
    }
    
    /**
     * The thread is named with the class tag, and its Looper backs sThreadHandler.
     */
    private MediaProviderAsyncHelper(){
		HandlerThread thread = new HandlerThread(Tag);        
		thread.start();
        sThreadHandler = new WorkerHandler(thread.getLooper());
    }
   
    /**
     * Carries one request's arguments to the worker through Message.obj.
     */
    private static final class WorkerArgs {
        VFile oldFile;
        VFile newFile;
        boolean finalFile;
        boolean subTree;
        int type;
        RenameDialogFragment.EventRenameObject renameObject;
        String coverPath = "";
    }
	public static void setCoverImageID(long imageID){
		mCoverImageID = imageID;
	}
	
	public static long getCoverImageID(){
		if (mCoverImageID != 0){
			return mCoverImageID;
		}else {
			return 0;
		}
	}
	
	/**
	 * Queues a rename and returns at once. The worker deletes oldFile's row, then adds newFile:
	 * type 2 drives the rename flags, and any other type drives the album flags. finalFile marks
	 * the last item of a batch, so the done flag is set after that item's scan.
	 */
	public static void rename(VFile oldFile,VFile newFile, boolean finalFile, int type, String cover_path, RenameDialogFragment.EventRenameObject object){
		if (oldFile == null || newFile == null)
			return;
		
		if (sInstance == null) {
			sInstance = new MediaProviderAsyncHelper();
		}
		
		WorkerArgs args = new WorkerArgs();
		args.oldFile = oldFile;
		args.newFile = newFile;
		args.finalFile = finalFile;
		args.type = type;
		args.renameObject = object;
		// Stored immediately rather than in the message, so a later request replaces the cover
		// path even while an earlier one is still queued.
		mCoverImagePath = cover_path;
		Message msg = sThreadHandler.obtainMessage(WorkerHandler.MSG_RENAME);
		msg.obj = args;
		sThreadHandler.sendMessage(msg);
		
	}
	
	/**
	 * Same as rename, but handleMessage is called directly, so the delete and add run on the
	 * caller's thread. The scans still finish later, through their callbacks.
	 */
	public static void renameSync(VFile oldFile,VFile newFile, boolean finalFile, int type, String cover_path, RenameDialogFragment.EventRenameObject object){
		if (oldFile == null || newFile == null)
			return;
		
		if (sInstance == null) {
			sInstance = new MediaProviderAsyncHelper();
		}
		
		WorkerArgs args = new WorkerArgs();
		args.oldFile = oldFile;
		args.newFile = newFile;
		args.finalFile = finalFile;
		args.type = type;
		args.renameObject = object;
		mCoverImagePath = cover_path;
		Message msg = sThreadHandler.obtainMessage(WorkerHandler.MSG_RENAME);
		msg.obj = args;
		sThreadHandler.handleMessage(msg);
		
	}
	public static void addFolder(VFile newFolder){
		addFolder(newFolder, false);
	}
	
	
	  /**
	   * The worker adds only this folder's own row (or scans it, if it is not a directory); it
	   * does not descend into children.
	   */
	  public static void addFolder(VFile newFolder, boolean subTree){
			if (newFolder == null)
				return;
			
			if (sInstance == null) {
				sInstance = new MediaProviderAsyncHelper();
			}
			
			WorkerArgs args = new WorkerArgs();
			args.newFile = newFolder;
			args.subTree = true;
			Message msg = sThreadHandler.obtainMessage(WorkerHandler.MSG_ADD_FOLDER);
			msg.obj = args;
			sThreadHandler.sendMessage(msg);
	  }
	
	
	/**
	 * Queues removal of oldFile's row. isDirectory is read when the worker handles the message,
	 * and if true, child rows are removed as well.
	 */
	public static void deleteFile(VFile oldFile){
		if (oldFile == null)
			return;
		
		if (sInstance == null) {
			sInstance = new MediaProviderAsyncHelper();
		}
		WorkerArgs args = new WorkerArgs();
		args.oldFile = oldFile;
		Message msg = sThreadHandler.obtainMessage(WorkerHandler.MSG_DELETE_FILE);
		msg.obj = args;
		sThreadHandler.sendMessage(msg);
	}
	
	/**
	 * The worker scans a plain file with type 0, which drives the album flags. For a directory it
	 * only adds the folder row.
	 */
	public static void addFile(VFile newFile){
		if (newFile == null)
			return;
		
		if (sInstance == null) {
			sInstance = new MediaProviderAsyncHelper();
		}
		
		WorkerArgs args = new WorkerArgs();
		args.newFile = newFile;
		
		Message msg = sThreadHandler.obtainMessage(WorkerHandler.MSG_ADD_FILE);
		msg.obj = args;
		sThreadHandler.sendMessage(msg);
	}
	
	    /**
	     * Finds the _ID of the files-table row whose _data equals f's canonical path. Returns 0
	     * when the path is null, when no row matches, or when more than one row matches. Callers
	     * treat 0 as no row.
	     */
	    public static int getFileID(File f) throws IOException {
	        ContentResolver mCr = sContext.getContentResolver();
	        String pathindb = FileUtility.getCanonicalPath(f);
	        int result = 0;
	        String selection = Files.FileColumns.DATA + "=?";
	        if (pathindb != null) {
	            Cursor c = mCr.query(mUri, ALL_projection, selection, new String[] {pathindb}, null);
	            // Requires exactly one match, so duplicate rows give 0 just like a miss.
	            if ((c != null) && (c.moveToFirst()) && (c.getCount() == 1)){
	            	final String NULL_STRING = "";
	            	
	            	String p = c.getString(1);
	            	result = c.getInt(0);
	            	DebugLog.d(Tag, "=====================");
	                DebugLog.d(Tag, c.getString(0) == null ? NULL_STRING : c.getString(0));
	                DebugLog.d(Tag, "PATH: "+(p == null ? NULL_STRING :p));
	                DebugLog.d(Tag, "NAME: "+(c.getString(2) == null ? NULL_STRING : c.getString(2)));
	                DebugLog.d(Tag, "TITLE: "+(c.getString(3) == null ? NULL_STRING : c.getString(3)));
	                DebugLog.d(Tag, c.getString(4) == null ? NULL_STRING : c.getString(4));
	                DebugLog.d(Tag, "=====================");
	            }
	            if (c != null){
	            	c.close();
	            }
	        }
	        DebugLog.d(Tag, "getFileID r = " 
	                            + Integer.toString(result)
	                            + ", " + FileUtility.getCanonicalPath(f));
	        return result;
	    }

		/**
		 * True only when the handler exists, no rename message is still queued, and the final
		 * file's scan has set mRenameDone. A message already being handled is no longer queued, so
		 * mRenameDone covers that case.
		 */
		public static boolean isRenameFinish() {
			if (sThreadHandler != null){
		        Log.d(Tag, "sThreadHandler.hasMessages(MSG_RENAME):"+ sThreadHandler.hasMessages(WorkerHandler.MSG_RENAME));
		        Log.d(Tag, "mRenameDone:" + mRenameDone);
			}
			
	        if (sThreadHandler == null ||
	            sThreadHandler.hasMessages(WorkerHandler.MSG_RENAME) ||
	            !mRenameDone){
	            return false;
	        }
	        return true;
		}
		
		/**
		 * Reads and clears the flag in one call. The finally block runs after the return value is
		 * taken, so this returns true once if any type-2 scan completed since the previous call.
		 */
		public static boolean isRenameStart() {
            try {
                return mRenameStart;
            } finally {
                mRenameStart = false;
            }
        }
		
		public static void resetRenameState() {
		    mRenameStart = false;
        }
		
		/**
		 * Same test as isRenameFinish, but against mAlbumRenameDone, which scans of non-type-2
		 * renames set.
		 */
		public static boolean isAlbumRenameFinish() {
            if (sThreadHandler != null){
                DebugLog.d(Tag, "sThreadHandler.hasMessages(MSG_RENAME): " + sThreadHandler.hasMessages(WorkerHandler.MSG_RENAME));
                DebugLog.d(Tag, "mAlbumRenameDone: " + mAlbumRenameDone);
            }
            if (sThreadHandler == null ||
                    sThreadHandler.hasMessages(WorkerHandler.MSG_RENAME) ||
                    !mAlbumRenameDone){
                return false;
            }
            return true;
        }
		
		 public static void resetAlbumRenameState() {
		    mAlbumRenameStart = false;
	    }
		 public static boolean isCoverRenameFinish(){
			 return mCoverRenameDone;
		 }
		 
		 /**
		  * Returns the value just stored.
		  */
		 public static boolean SetCoverRenameDone(boolean CoverRenameDone){
			 mCoverRenameDone = CoverRenameDone;
			 return mCoverRenameDone;
		 }
	    
	    /**
	     * Sets DATE_TAKEN on every files-table row whose _data equals path.
	     */
	    private static void updateFileTakenTime(String path, long time) {
            final ContentResolver cr = sContext.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(Media.DATE_TAKEN, time);
            cr.update(mUri, values,
                    Media.DATA + "=?",
                    new String[]{path});
        }

	 /**
	  * Queued requests run one at a time, in the order sent, on the worker Looper. Because of
	  * that, a queued rename's delete always finishes before its add.
	  */
	 private class WorkerHandler extends Handler {
		final static int MSG_RENAME = 0;
		final static int MSG_ADD_FOLDER = 1;
		final static int MSG_DELETE_FILE = 2;
		final static int MSG_ADD_FILE = 3;
		
		private ContentResolver mCr;
		/**
		 * The index comments are relied on by deleteFileID, which reads _ID at 0 and _data at 2.
		 */
		private String[] tree_projection = {
       		 Files.FileColumns._ID,//0
       		 Files.FileColumns.PARENT, //1
       		 Files.FileColumns.DATA}; //2
		
		public WorkerHandler(Looper looper) {
			super(looper);
			mCr = sContext.getContentResolver();
		}
		
		@Override
		public void handleMessage(Message msg) {
			WorkerArgs args;
			switch(msg.what){
				case MSG_ADD_FILE:
					args = (WorkerArgs)msg.obj;
					doAddFile(args.newFile, false, false, 0, args.renameObject);
					break;
					
				case MSG_DELETE_FILE:
					args = (WorkerArgs)msg.obj;
					// The old file's own directory status decides whether children are deleted
					// too.
					doDeleteFile(args.oldFile, args.oldFile.isDirectory());
					break;
					
				case MSG_ADD_FOLDER:
					 args = (WorkerArgs)msg.obj;
					 doAddFile(args.newFile, false, false, 0, args.renameObject);
					break;
					
				case MSG_RENAME:
					 args = (WorkerArgs)msg.obj;
					 doRename(args.oldFile, 
							 args.newFile, args.finalFile, 
							 args.type, args.renameObject);
					break;
			}
		}
		
		/**
		 * Deletes the old row first, then adds the new path. Whether to treat the item as a tree
		 * is taken from newFile for both steps, so renaming a directory walks its whole new
		 * subtree.
		 */
		private void doRename(VFile oldFile, VFile newFile, boolean finalFile, int type, RenameDialogFragment.EventRenameObject object){
			doDeleteFile(oldFile, newFile.isDirectory());
			doAddFile(newFile, newFile.isDirectory(), finalFile, type, object);
			mRenameObject = object;
		}
		
		/**
		 * Logs an IOException instead of throwing it, so one failing path does not escape
		 * handleMessage.
		 */
		private void doAddFile(VFile file, boolean subTree, boolean finalFile, int type, RenameDialogFragment.EventRenameObject object){
			try {
				addFile(file, subTree, finalFile, type, object);
			} catch (IOException e) {
				e.printStackTrace();
				DebugLog.w(Tag, "doAddFile Exception : " + file);
			}
		}
		
		/**
		 * For a directory, the folder row is added when it lies in a scan directory. With subTree,
		 * each child is recursed into with type 0 and no rename object. finalFile passes only to
		 * the last child: for children [a, b, c], only c gets true. So c's scan, or c's own last
		 * descendant's scan, completes the batch.
		 */
		private void addFile(VFile file, boolean subTree, boolean finalFile, int type, RenameDialogFragment.EventRenameObject object) throws IOException{
		  	if (file.isDirectory()){
		  		
		  		DebugLog.d(Tag, "AddFolder: " + FileUtility.getCanonicalPath(file));
				if (FileUtility.isPathInScanDirectories(file)){
					addFolder(file);
				}
				
	  			if (subTree){
	  				File[] fa = file.listFiles();
					for(int i = 0;fa!=null && i<fa.length;i++){
						addFile(new VFile(fa[i]), true, finalFile && i == fa.length - 1, 0, null);
					}
	  				// An empty or unlistable final folder starts no scan that could set the flags,
	  				// so they are set here.
	  				if (finalFile && (fa == null || fa.length == 0)){
	  					mAlbumRenameDone = true;
	  					mCoverRenameDone = true;
	  				}
	  				
	  			}		  		
		  	}else{
		  		
		  		DebugLog.d(Tag, "AddFile: " + FileUtility.getCanonicalPath(file));
		  		String canonicalPath = FileUtility.getCanonicalPath(file);
		  	
		  		// Type 2 is the photo rename path. Its callback dereferences object, so object
		  		// must be non-null here.
		  		if (type == 2) { 
			  		// Cleared before scanning, so isRenameFinish reports false until the final
			  		// file's callback runs.
			  		mRenameDone = false;
			  		if (finalFile){
			  			// Recorded before the scan starts, so the callback can compare its path
			  			// against it.
			  			mFinalFilePath = FileUtility.getCanonicalPath(file);
			  		}
			  		MediaScannerConnection.scanFile(sContext, 
			  			new String[] {canonicalPath} , 
				  		null, 
				  		new MediaScannerConnection.OnScanCompletedListener() {
				  			public void onScanCompleted(String path, Uri uri) {
				  				// Position of this path in the batch, used to fetch its recorded
				  				// taken time for camera-bucket files.
				  				int which = object.mPathOrderRecord.get(path);
				  				try {
				                    if (object.mIsCameraBucket){
				                        // Rewrites DATE_TAKEN after scanning, so the scanned row
				                        // keeps the original taken time. A failure here is logged
				                        // and does not stop the done flags below.
				                        updateFileTakenTime(path, object.mFileTakenTimeList.get(which));
				                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
								mRenameStart = true;
				  				if (path.equals(mFinalFilePath)){
				  					mRenameDone = true;
				  				}
				  			}
				  		});
		  		}else {
		  			// Any type other than 2, including the type 0 passed for subtree children,
		  			// drives the album and cover flags.
		  			mAlbumRenameDone = false;
		  			if (finalFile){
		  				mFinalFilePath = FileUtility.getCanonicalPath(file);
		  			}
		  			MediaScannerConnection.scanFile(sContext, 
							  new String[] {FileUtility.getCanonicalPath(file)} , 
							  null,
							  new MediaScannerConnection.OnScanCompletedListener() {
								public void onScanCompleted(String path, Uri uri) {
					  				mAlbumRenameStart = true;
									// The cover's ID is parsed from the last segment of the scan
									// URI's path; a path ending in /42 gives ID 42. With a null
									// URI no ID is stored, but the cover is still marked done.
									if (mCoverImagePath.equals(path)){
										if (uri != null){
											String pathSegments[] = uri.getPath().split("/");
											long imageID = Long.parseLong(pathSegments[pathSegments.length - 1]);
											setCoverImageID(imageID);
										}
										mCoverImagePath = "";
										mCoverRenameDone = true;
									}
									
					  				// The final file also sets the cover flag, so cover polling
					  				// ends even if the cover path never matched a scan.
					  				if (path.equals(mFinalFilePath)){
					  					mAlbumRenameDone = true;
										mCoverRenameDone = true;
					  				}
					  			}
							});
		  		}
				
		  
		  	}
		}
		
		/**
		 * Add local folder to database, updating the existing row if there is one
		 * @param f local folder
		 * @return always true
		 * @throws IOException 
		 * 
		 */
		private boolean addFolder(VFile f) throws IOException{
			ContentValues values = new ContentValues();
			String path = FileUtility.getCanonicalPath(f);
		    values.put(Files.FileColumns.DATA, path);
			// FORMAT_ASSOCIATION marks the row as a folder. PARENT is the parent directory's row
			// ID, or 0 when the parent has no single matching row.
			values.put(Files.FileColumns.FORMAT,
			        MtpConstants.FORMAT_ASSOCIATION);
		    values.put(Files.FileColumns.TITLE, f.getName());
		    values.put(Files.FileColumns.PARENT,
							Integer.valueOf(getFileID(f.getParentFile())));
			// Updates an existing row for this path first, and inserts only when no row was
			// updated, so repeated adds do not create duplicates.
			int r = mCr.update(mUri, values, Files.FileColumns.DATA+"=?", new String[] {path});
			if (r == 0){				
				mCr.insert(mUri, values);
			}
			return true;
		}
		
		/**
		 * An ID of 0, whether from no match or a lookup failure, leaves the table untouched.
		 */
		private void doDeleteFile(VFile oldFile, boolean subTree){
			int id = 0;
			try {
				id = getFileID(oldFile);
			} catch (IOException e) {
				e.printStackTrace();
				DebugLog.w(Tag, "GetFileID Exception");
			}
			if (id != 0){
				deleteFileID(id, subTree);
			}
		}
		

		
		/**
		 * Depth-first: child rows whose PARENT is id are deleted recursively first, then the row
		 * itself. Each child recurses with subTree true; a plain file simply finds no children.
		 * Returns true only when exactly one row was deleted.
		 */
		private boolean deleteFileID(int id, boolean subTree){
	        DebugLog.d(Tag, "delete FileId isDir : " + subTree);
			int r;
			if (subTree){
				Cursor c = mCr.query(mUri, tree_projection, 
						Files.FileColumns.PARENT + "='" + Integer.toString(id)+ "'", null, null);
				if (c != null) {
					DebugLog.d(Tag, "course count : " + c.getCount());
					try {
						if (c.moveToFirst()) {
							do {
								String p = c.getString(2);
								DebugLog.d(Tag, "delete Medai provider : " + p);
								deleteFileID(c.getInt(0), true);
							} while(c.moveToNext());
						}
					} catch (Throwable e) {
						if (c != null){
							c.close();
						}
						throw e;
					}
				}
				if (c != null){
					c.close();
				}
			}
			r = mCr.delete(mUri, BaseColumns._ID + "='" + Integer.toString(id)+ "'", null);
			DebugLog.d(Tag, "DeleteFileID: " + Integer.toString(id) + ", r = " + Integer.toString(r));
			return (r == 1);
		}
	}
 
}
