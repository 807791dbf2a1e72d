/*
 * Shows a confirmation dialog for a paste where the target file already exists, and passes the
 * user's choice back to the paste operation. The dialog lists name, size and date, and shows a
 * thumbnail for image files. Each thumbnail is taken from ThumbnailDB when its stored modification
 * time matches the file. Otherwise it is queued on mWaitingStack and decoded one at a time by
 * IconThread on a background thread. The decoded result is posted through mHandler to MsgLoop,
 * which applies it and starts the next job. OK and the neutral button record overwrite true or
 * false, Cancel or back ends the paste, and every button or cancel path reaches Mutex.Unlock.
 */
package com.teltario.gallery.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.gallery.R;
import com.teltario.gallery.app.AlbumPicker2;
import com.teltario.gallery.data.ThumbnailDB;
import com.teltario.gallery.filtershow.editors.EditorAsyncHelper;
import com.teltario.gallery.filtershow.editors.Mutex;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Stack;

public class FileExistDialogFragment extends DialogFragment  implements DialogInterface.OnClickListener{
	/**
	 * Records the path each ImageView should show; MsgLoop compares against it before applying a
	 * decoded bitmap, so a result is only set on a view that still belongs to that path.
	 */
	public Hashtable<ImageView, String> mMapImageView2File= new Hashtable<ImageView, String>();
	public ThumbnailDB mThumbnailDB;
	private Bitmap mIcon;
	/**
	 * Pending decode jobs, last pushed first, so the most recent request is decoded before older
	 * ones.
	 */
	private WaitingStack mWaitingStack = new WaitingStack();
	/**
	 * Non-null while a decode is running; it is the single-worker flag, set in StartDecode and
	 * cleared only in MsgLoop on the handler thread.
	 */
	private Thread mDecodeThread = null;
	/**
	 * Handler(Callback) binds to the looper of the thread that constructs the fragment, so MsgLoop
	 * runs there rather than on the decode thread.
	 */
	private Handler mHandler = new Handler(new MsgLoop());
	
	/**
	 * Both File objects are stored as Serializable arguments under "oldFile" and "newFile", which
	 * onCreateDialog reads back under the same keys, so they survive fragment recreation.
	 */
	public static FileExistDialogFragment newInstance(AlbumPicker2.ExistPair arg ) {
		FileExistDialogFragment frag = new FileExistDialogFragment();		
        Bundle args = new Bundle();
        args.putSerializable("oldFile", arg.getOldFile());
		args.putSerializable("newFile", arg.getNewFile());
        frag.setArguments( args);        
        return frag;
	}
	
	/**
	 * Starts at most one worker: it returns early while a decode runs or when nothing is queued,
	 * and is called again after each enqueue and each completion, so the queue drains one job at a
	 * time.
	 */
	private void StartDecode(){
		if(mDecodeThread != null || mWaitingStack.empty())
			return;
		
		Icon i = mWaitingStack.pop();		
		IconThread todo = new IconThread(i);
		mDecodeThread = new Thread(todo);
		mDecodeThread.start();
	}
	
	/**
	 * Reads only the image bounds first, then picks the smallest sample size from 2 upward that
	 * fits both limits by integer division. For 4000×3000 into 65×49: 60 gives 66 wide (too wide),
	 * 61 gives 65×49, so 61 is used. Android rounds such values down to a power of two (32 here),
	 * so the decoded bitmap can exceed the limits.
	 */
	public Bitmap loadResizedBitmap(String filename, int width, int height, boolean exact) {
	    Bitmap bitmap = null;

	    BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(filename, options);

	    // Zero bounds mean the file could not be parsed, and the method returns null.
	    if (options.outHeight > 0 && options.outWidth > 0) {
	        options.inJustDecodeBounds = false;
	        options.inSampleSize = 2;
	        while (options.outWidth / options.inSampleSize > width
	                || options.outHeight / options.inSampleSize > height) {
	            options.inSampleSize++;
	        }

	        // RGB_565 uses two bytes per pixel and drops alpha.
	        options.inPreferredConfig = Bitmap.Config.RGB_565;
	        bitmap = BitmapFactory.decodeFile(filename, options);
	        // With exact, the image is stretched to width×height without keeping aspect ratio, and
	        // the intermediate bitmap is recycled; IconThread passes false.
	        if (bitmap != null && exact) {
	        	Bitmap oldBitmap = bitmap;	        		        	
	            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);	            
	            oldBitmap.recycle();	            	            
	        }
	    }
	    
	    return bitmap;
	}
	
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {		
		File oldFile = (File)getArguments().getSerializable("oldFile");
		File newFile = (File)getArguments().getSerializable("newFile");
		
		mThumbnailDB = ThumbnailDB.GetDB( getActivity().getApplicationContext() );
		// Placeholder shown in each image view until its thumbnail arrives or the cache supplies
		// one.
		mIcon = BitmapFactory.decodeResource( getActivity().getApplicationContext().getResources(), R.drawable.bg_category_grid_enter_nor);
		
		Context context_old = new ContextThemeWrapper( getActivity(), AsusThemeUtility.getInstance( getActivity() ).getResourceIdByAttribute( AsusThemeUtility.ATTR_ALERT_DIALOG_MESSAGE_STYLE ));
		LayoutInflater linflater = (LayoutInflater)context_old.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View fileExitView = linflater.inflate(R.layout.fileexistdialog, null);
		
		TextView oldFileTitle = (TextView)fileExitView.findViewById(R.id.oldFileTitle);
		oldFileTitle.setText(getString(R.string.existingfiles, oldFile.getName()));
		
		ImageView oldIcon = (ImageView)fileExitView.findViewById(R.id.oldImage);
		ImageView newIcon = (ImageView)fileExitView.findViewById(R.id.newImage);
		
		// Case-insensitive extension test; only these image types get a thumbnail, others keep the
		// layout's default image.
		if( oldFile.getName().toLowerCase().endsWith(".jpg") ||
			oldFile.getName().toLowerCase().endsWith(".bmp") ||
			oldFile.getName().toLowerCase().endsWith(".png") ||
			oldFile.getName().toLowerCase().endsWith(".gif") ||
			oldFile.getName().toLowerCase().endsWith(".jpeg") ||
			oldFile.getName().toLowerCase().endsWith(".wbmp") ) // icon has its own thumbnail
    	{
			// Registered before any decode is queued so MsgLoop's path check finds this view.
			mMapImageView2File.put(oldIcon, oldFile.getAbsolutePath());
			oldIcon.setImageBitmap( mIcon );
			AlbumPicker2.Icon cached = null;
			if( mThumbnailDB != null ){
				cached =  mThumbnailDB.getBitmap(oldFile.getAbsolutePath());				
				// A cached entry is discarded when the file's current modification time differs
				// from the stored one.
				if( ( cached != null) && (oldFile.lastModified() != cached.last_modified) ){
					cached = null;
			    }
			}
			
			if( cached != null )
				oldIcon.setImageBitmap( cached.b );
			else{
				Icon i = new Icon();
				i.file = oldFile;
				i.view = oldIcon;
				i.resId = R.drawable.bg_category_grid_enter_nor;
				
				// Lookup is by absolute path: if that path is already queued, the entry is moved
				// to the top and retargeted to this view instead of being queued twice.
				int idx = mWaitingStack.indexOf( i );
				
				if(idx < 0) {
					mWaitingStack.push( i );		
					StartDecode();
		    	} else {
		    		Icon temp = mWaitingStack.remove( idx );
		    		temp.view = oldIcon;
		    		mWaitingStack.push(temp);
		    	} 
			}
    	}
		
		// Same cache-or-queue steps as above, for the incoming file.
		if( newFile.getName().toLowerCase().endsWith(".jpg") ||
			newFile.getName().toLowerCase().endsWith(".bmp") ||
			newFile.getName().toLowerCase().endsWith(".png") ||
			newFile.getName().toLowerCase().endsWith(".gif") ||
			newFile.getName().toLowerCase().endsWith(".jpeg") ||
			newFile.getName().toLowerCase().endsWith(".wbmp") ) // icon has its own thumbnail
    	{
			mMapImageView2File.put(newIcon, newFile.getAbsolutePath());
			newIcon.setImageBitmap( mIcon );
			AlbumPicker2.Icon cached = null;
			if( mThumbnailDB != null ){
				cached =  mThumbnailDB.getBitmap(newFile.getAbsolutePath());
				
				if( ( cached != null) && (newFile.lastModified() != cached.last_modified) ){
					cached = null;
			    }
			}			
			
			if( cached != null )
				newIcon.setImageBitmap( cached.b );
			else{
				Icon i = new Icon();
				i.file = newFile;
				i.view = newIcon;
				i.resId = R.drawable.bg_category_grid_enter_nor;
				
				int idx = mWaitingStack.indexOf( i );
				
				if(idx < 0) {
					mWaitingStack.push( i );		
					StartDecode();
		    	} else {
		    		Icon temp = mWaitingStack.remove( idx );
		    		temp.view = newIcon;
		    		mWaitingStack.push(temp);
		    	} 
			}
    	}
		
		
		TextView oldFileSize = (TextView)fileExitView.findViewById(R.id.oldFileSize);
		TextView newFileSize = (TextView)fileExitView.findViewById(R.id.newFileSize);
		
		// Only the old file decides this; both size labels are hidden when it is a directory.
		if( oldFile.isDirectory() ){
			oldFileSize.setVisibility(View.GONE);
			newFileSize.setVisibility(View.GONE);
		}
		else{
			oldFileSize.setVisibility(View.VISIBLE);
			newFileSize.setVisibility(View.VISIBLE);
			oldFileSize.setText( FileUtility.bytes2String( getActivity().getApplicationContext(), oldFile.length(), 1 ));
			newFileSize.setText( FileUtility.bytes2String( getActivity().getApplicationContext(), newFile.length(), 1 ));
		}
			
		
		TextView oldFileDate = (TextView)fileExitView.findViewById(R.id.oldFileDate);		
		// Medium date with short time in the default locale.
		oldFileDate.setText(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format( new Date(oldFile.lastModified())));
	
		TextView newFileDate = (TextView)fileExitView.findViewById(R.id.newFileDate);	
		newFileDate.setText(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format( new Date(newFile.lastModified())));		
		
		final int spacing_left = (int)getResources().getDimension( R.dimen.dialog_left );
		final int spacing_top = (int)getResources().getDimension( R.dimen.dialog_top );
		final int spacing_right = (int)getResources().getDimension( R.dimen.dialog_right );
		final int spacing_bottom = (int)getResources().getDimension( R.dimen.dialog_bottom );
		
		
		int theme_alert_id = ThemeUtility.sThemeAsusLightDialogAlertId;
		// All three buttons share this fragment as listener; onClick tells them apart by
		// whichButton.
		AlertDialog dialog = new AlertDialog.Builder( getActivity() )
		.setIconAttribute(android.R.attr.alertDialogIcon)
		.setTitle(R.string.menu_caption_yesornot)		
		.setPositiveButton(android.R.string.ok, this)
		.setNegativeButton(android.R.string.cancel, this)
		.setNeutralButton(android.R.string.no, this)
		.create();				
		
		dialog.setView(fileExitView, spacing_left, spacing_top, spacing_right, spacing_bottom );
		// Touches outside cannot dismiss it; back still cancels and reaches onCancel.
		dialog.setCanceledOnTouchOutside( false );
		
		return dialog;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int whichButton) {
		// The checkbox state is passed as the second argument for both OK and the neutral button.
		CheckBox checkApply = (CheckBox)getDialog().findViewById(R.id.CheckApply);
		
		if (whichButton == DialogInterface.BUTTON_NEGATIVE) {				
			onCancel(dialogInterface);
		}
        else						
    	if(whichButton == DialogInterface.BUTTON_POSITIVE)
    		EditorAsyncHelper.setPasteFileOverWrite( true, checkApply.isChecked() );
    	else
    		EditorAsyncHelper.setPasteFileOverWrite( false, checkApply.isChecked() );
		
		
		// Cancel was already handled through onCancel, which unlocks; the other two buttons call
		// displayDialog and unlock here, so each path unlocks once.
		if( whichButton != DialogInterface.BUTTON_NEGATIVE)
		{
			((AlbumPicker2)getActivity()).displayDialog( 6, null, null  );
			Mutex.Unlock();
		}	
	}
	
	@Override
	public void onCancel(DialogInterface dialogInterface)
    {     	
		super.onCancel(dialogInterface);
    	// Ends the paste before releasing the lock.
    	EditorAsyncHelper.setPasteFileTerminate();
    	Mutex.Unlock();
    }	
	
	/**
	 * Two parallel stacks kept the same length and order by every mutator; the path stack lets
	 * indexOf find an entry by absolute path.
	 */
	private class WaitingStack{
		private Stack<Icon> mStackIcon = new Stack<Icon>();
		private Stack<String> mStackPath = new Stack<String>();
		
		public WaitingStack(){
		}

		public void push(Icon i){
			mStackPath.push(i.file.getAbsolutePath());
			mStackIcon.push(i);
		}
	
		public Icon pop(){
			mStackPath.pop();
			return mStackIcon.pop();
		}
		
		public Icon remove(int idx){
			mStackPath.remove(idx);
			return mStackIcon.remove(idx);		
		}
			
		public int indexOf(Icon i){
			return mStackPath.indexOf(i.file.getAbsolutePath());
		}
		
		public boolean empty(){
			return mStackIcon.empty();
		}
	}
	
	/**
	 * last_modified and rot keep their constructor value 0 in this class and are passed to
	 * insertBitmap as they are.
	 */
	private class Icon{
		File file;
		Bitmap bitmap;
		ImageView view;
		long last_modified;
		int rot;
		int resId;
		
		public Icon(){
			last_modified = 0;
			rot = 0;
		}
	}
	
	private class IconThread implements Runnable{
		private Icon mIcon;
			
		public IconThread(Icon i){
			mIcon = i;
		}
		
		/**
		 * Runs on the worker thread; decodes within 65×49 only when resId is the placeholder,
		 * stores a success in ThumbnailDB, and posts 5500 on success or 5501 on null, both
		 * carrying the Icon.
		 */
		public void run(){
			Bitmap b = null;
			if(mIcon.resId == R.drawable.bg_category_grid_enter_nor)
				b = loadResizedBitmap(mIcon.file.getAbsolutePath(), 65, 49, false);		
			
			mIcon.bitmap = b;						
			if(b == null)				
				mHandler.sendMessage(mHandler.obtainMessage(5501, mIcon));
			else{			
				if(mThumbnailDB!=null)
					mThumbnailDB.insertBitmap(mIcon.file.getAbsolutePath(), b, mIcon.last_modified, mIcon.rot);			
				mHandler.sendMessage(mHandler.obtainMessage(5500, mIcon));
			}		
		}
	}
	
	
	/**
	 * Runs on the handler's thread; both codes clear mDecodeThread and call StartDecode so the
	 * next queued job begins, and unknown codes return false.
	 */
	private class MsgLoop implements Handler.Callback{
		
		@Override
		public boolean handleMessage(Message msg) {
			boolean bRet = false;
			
			switch(msg.what){
				case 5500: // thumbnail decoded
					// Applies the bitmap only when the view's mapped path still equals the decoded
					// file's path, ignoring case.
					if(mMapImageView2File.get(((Icon)msg.obj).view).equalsIgnoreCase( ((Icon)msg.obj).file.getAbsolutePath() ))
							((Icon)msg.obj).view.setImageBitmap( ((Icon)msg.obj).bitmap );
					
					mDecodeThread = null;
					StartDecode();						
					bRet = true;
					break;
					
				case 5501: // decoding failed
					mDecodeThread = null;
					StartDecode();			
					bRet = true;
					break;				
			}
			
			return bRet;
		}
		
	}	

}
