/*
 * Shows a full-screen dialog where the user types a new folder name, checks the name on every
 * edit, and lets the user pick phone storage or the SD card as the place to create it; the
 * location list appears only when the SD root exists and is readable. On OK, onClick checks the
 * name flags, resolves the parent folder for the chosen location, and hands off to createFolder.
 * createFolder turns the int code from docreateFolder into a toast, a follow-up dialog or, on
 * success, a call to the hosting AlbumPicker2. The selected item paths, the typed name and the
 * resulting target folder live in static fields, so newInstance must run before the dialog is
 * built, and the error paths reopen a fresh instance that picks up the same name. The validation
 * flags set by afterTextChanged are what onResume and onClick read.
 */
package com.teltario.gallery.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.gallery.R;
import com.teltario.gallery.app.AlbumPicker2;
import com.teltario.gallery.provider.MediaProviderAsyncHelper;

import java.util.ArrayList;

/**
 * Acts as both the OK/Cancel listener and the text watcher of the name field, so one instance
 * handles button presses and name edits.
 */
public class AddFolderDialogFragment extends DialogFragment implements 
DialogInterface.OnClickListener,TextWatcher{

	/**
	 * Saved in onSaveInstanceState and restored in onCreate when the fragment is recreated.
	 */
	private boolean mIsFirstCreate = true;
	/**
	 * Validation results for the current name, recomputed on each edit; onResume uses them to
	 * enable OK and onClick uses them to choose the restriction dialog.
	 */
	private boolean mIsNameTooLong = false;
	private boolean mIsSpecialChar = false;
	/**
	 * Static, so it outlives the instance: each newInstance overwrites it, and the success path
	 * passes it to the host activity.
	 */
	private static ArrayList<String> selected_items_path = null;
	
	/**
	 * Static so a reopened dialog, after a rejected name or the existing-folder prompt, can
	 * prefill the last typed text; the two-argument factory resets it to empty.
	 */
	private static  String folder_name = "";
	/**
	 * Full path of the folder being created, set just before createFolder and handed to the host
	 * on success.
	 */
	private static  String target_folder = "";	
	
	private Activity mActivity;
	/**
	 * Computed once when the class loads: the external storage root followed by "/Pictures".
	 */
	public static String CREATE_FOLDER_PATH = Environment.getExternalStorageDirectory().toString() + "/Pictures";
	public static String CREATE_SDCARD_FOLDER_PATH = MediaSetUtils.getSDRootPath() + "/Pictures";
	public static String SDCARD_PATH = MediaSetUtils.getSDRootPath();
	
	private EditText editText;
	private TextView save_to_Text;
	private TextView errorText;
	/**
	 * Built in onCreateDialog with exactly two entries, index 0 for the phone and index 1 for the
	 * SD card; target_position indexes into it.
	 */
	private ArrayList<BucketEntry> save_to_path_list = null;
	/**
	 * Selected row of the location list; it stays 0 (phone) until a row is tapped, and onClick
	 * branches on it.
	 */
	private int target_position = 0;
	/**
	 * Used only to delay and cancel the keyboard request.
	 */
	private Handler handler = new Handler();
		
	MyAdapter mAdapter;
	
	/**
	 * Puts the destination path into the arguments under "file", where onCreateDialog reads it,
	 * and clears any previously typed name.
	 */
	public static AddFolderDialogFragment newInstance(String dst,ArrayList<String> items_path) {
		selected_items_path = items_path;
        final AddFolderDialogFragment dialog = new AddFolderDialogFragment();
        final Bundle args = new Bundle();
        args.putString("file", dst);
        dialog.setArguments(args);
        folder_name = "";
        return dialog;
    }
	
	/**
	 * Same as the two-argument factory but prefills the name field, as used when the dialog is
	 * reopened after an error.
	 */
	public static AddFolderDialogFragment newInstance(String dst, ArrayList<String> items_path, String name) {
		selected_items_path = items_path;
		final AddFolderDialogFragment dialog = new AddFolderDialogFragment();
		final Bundle args = new Bundle();
		args.putString("file", dst);
		dialog.setArguments(args);
		folder_name = name;
		return dialog;
	}
		
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Full-screen style without a title bar for the fragment.
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        
        if(savedInstanceState != null){
			mIsFirstCreate = savedInstanceState.getBoolean("mIsFirstCreate");
	    }
    }
	
	@Override
	public void onStop() {
		super.onStop();
		setImeVisibility(false);
	}	
	
	/**
	 * Showing is posted with a 300 ms delay; hiding first cancels a pending show so a late
	 * runnable cannot raise the keyboard after onStop.
	 */
	private void setImeVisibility(final boolean visible) {
        if (visible) {
            handler.postDelayed(mShowImeRunnable, 300);
        } else {
            handler.removeCallbacks(mShowImeRunnable);
            InputMethodManager imm = (InputMethodManager) getActivity().getApplicationContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        }
    }
	
	/**
	 * Runs on the handler after the delay and asks the input method to show the keyboard for the
	 * name field.
	 */
	private Runnable mShowImeRunnable = new Runnable() {
        public void run() {
            InputMethodManager imm = (InputMethodManager) getActivity().getApplicationContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(editText, 0);
            }
        }
    };

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {		
		
		// Kept for the toasts and follow-up dialogs that are shown after this dialog has closed.
		mActivity = getActivity();

		//the "file" argument holds the destination path
		VFile dest = new VFile(getArguments().getString("file"));
		
		// Only used to decide whether the SD option is offered.
		VFile sd_path = new VFile(SDCARD_PATH);
		
		Log.d("AddFolderDialogFragment","AddFolderDialog : " + dest.getAbsolutePath() );
		
		
		LayoutInflater inflater = AsusThemeUtility.getThemeLayoutInflater(mActivity, LayoutInflater.from(mActivity));
		View renameView = inflater.inflate(R.layout.add_folder_alert, null);
		editText = (EditText) renameView.findViewById(R.id.path_name);
		// Prefills the static name, and the selection places the cursor after its last character.
		editText.setText(folder_name);		
		editText.setSelection(folder_name.length());
		errorText = (TextView) renameView.findViewById(R.id.err_msg);
		
				
		save_to_path_list = new ArrayList<BucketEntry>();
		save_to_Text = (TextView) renameView.findViewById(R.id.saveToStr);
		save_to_Text.setText(R.string.new_folder_save);
		ListView lv = (ListView) renameView.findViewById(R.id.saveItemlist);
	    lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		//*** customize listview ***
        BucketEntry item1 = new BucketEntry();
        item1.title = getString(R.string.phone);
        item1.path =  CREATE_FOLDER_PATH;
		BucketEntry item2 = new BucketEntry();
		item2.title = getString(R.string.sdcard);
        item2.path = CREATE_SDCARD_FOLDER_PATH;
		save_to_path_list.add(item1);
		save_to_path_list.add(item2);
		mAdapter = new MyAdapter(mActivity,save_to_path_list);
		lv.setAdapter(mAdapter);
		//*** customize listview ***
		
		//hide the save-to list when there is no readable sdcard
		if(sd_path.exists() && sd_path.canRead()){
			save_to_Text.setVisibility(View.VISIBLE);
			lv.setVisibility(View.VISIBLE);
		}
		else{
			// Without the list the selection stays at index 0, so the folder goes under the
			// destination from the arguments.
			save_to_Text.setVisibility(View.GONE);
			lv.setVisibility(View.GONE);
		}
		
		// A prefilled name gets the same checks as an edit, since the watcher is attached only
		// further down and does not react to this setText.
		if(editText.getText().toString().isEmpty()){
			errorText.setVisibility(View.GONE);
		}else{
			errorText.setVisibility(View.GONE);
			mIsNameTooLong = isNameTooLong(folder_name.toString());
			mIsSpecialChar = isSpecialChar(folder_name.toString());
			if(mIsNameTooLong){
				errorText.setText(R.string.file_name_too_long);
				errorText.setVisibility(View.VISIBLE);
				errorText.setTextColor(Color.RED);
			} else if(mIsSpecialChar) {
				errorText.setText(R.string.file_name_not_vaild);
				errorText.setVisibility(View.VISIBLE);
				errorText.setTextColor(Color.RED);
				// isSpecialChar reports an empty string as invalid, so this keeps the error hidden
				// for a blank field while OK stays disabled.
				if(folder_name.toString().isEmpty()){
					errorText.setVisibility(View.GONE);
				}
			}
			if(folder_name.toString().isEmpty()){
				onEnableProceedButtons(false);
			}
			else{
				onEnableProceedButtons(true);
			}
		}
		
		//listen for edits of the folder name
		editText.addTextChangedListener(this);
		// onClick reads this tag back as the parent folder when the phone location is selected.
		editText.setTag(dest);
		editText.requestFocus();
		
		final int spacing_left = (int) getResources().getDimension(R.dimen.asus_add_folder_dialog_spacing_left);
		final int spacing_top = (int) getResources().getDimension(R.dimen.asus_add_folder_dialog_spacing_top);
		final int spacing_right = (int) getResources().getDimension(R.dimen.asus_add_folder_dialog_spacing_right);
		final int spacing_bottom = (int) getResources().getDimension(R.dimen.asus_add_folder_dialog_spacing_bottom);
		
		int thme_style = 0 ;
		if(ThemeUtility.sThemeAsusLightDialogAlertId != -1){
			thme_style = ThemeUtility.sThemeAsusLightDialogAlertId;		
		}
		
		// Both buttons route to onClick of this fragment.
		final AlertDialog dialog = new AlertDialog.Builder(getActivity())
		 				.setTitle(getString(R.string.new_folder))
		 				.setPositiveButton(android.R.string.ok, this)
		 				.setNegativeButton(android.R.string.cancel, this)
		 				.create();
		
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        		    WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.setView(renameView,spacing_left,spacing_top,spacing_right,spacing_bottom);
    	// Only the buttons close the dialog, so a tap outside cannot drop a typed name.
    	dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}
	
	@Override
	public void onResume() {		
		super.onResume();
		// Reapplies the OK state from the flags each time the fragment resumes; for example "a/b"
		// sets mIsSpecialChar, so OK stays disabled.
		onEnableProceedButtons(!editText.getText().toString().isEmpty() && !mIsNameTooLong && !mIsSpecialChar);
		setImeVisibility(true);		
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("mIsFirstCreate", mIsFirstCreate);
    }

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		// Hides the error first, then shows at most one message; length is checked before
		// characters, so a 300-byte name with a colon shows only the length error.
		errorText.setVisibility(View.GONE);
		mIsNameTooLong = isNameTooLong(s.toString());
		mIsSpecialChar = isSpecialChar(s.toString());
		if(mIsNameTooLong){
			errorText.setText(R.string.file_name_too_long);
			errorText.setVisibility(View.VISIBLE);
			errorText.setTextColor(Color.RED);
		} else if(mIsSpecialChar) {
			errorText.setText(R.string.file_name_not_vaild);
			errorText.setVisibility(View.VISIBLE);
			errorText.setTextColor(Color.RED);
			if(s.toString().isEmpty()){
				errorText.setVisibility(View.GONE);
			}
		}
		// OK is enabled only for a non-empty name that passes both checks.
		if(!s.toString().isEmpty() && !mIsNameTooLong && !mIsSpecialChar){
			onEnableProceedButtons(true);
		}
		else {
			onEnableProceedButtons(false);
		}
	}
	
	/**
	 * Rejects empty names, names starting with a space or a dot, and names containing any listed
	 * character. Each listed character is mapped to '*' and the result is searched for '*', so a
	 * literal '*' is rejected too: "a:b" becomes "a*b" and returns true, and "a*b" returns true
	 * unchanged.
	 */
	public static boolean isSpecialChar(String src) {
		if(src.isEmpty())
			return true;
		else if(src.startsWith(" ")||src.startsWith("."))
			return true;
		String ret = src.replace('/', '*');
		ret = ret.replace('\\', '*');
		ret = ret.replace('|', '*');
		ret = ret.replace('\n', '*');
		ret = ret.replace(':', '*');
		ret = ret.replace('?', '*');
		ret = ret.replace('"', '*');
		ret = ret.replace('<', '*');
		ret = ret.replace('>', '*');
		ret = ret.replace('^', '*');
		ret = ret.replace('&', '*');
		ret = ret.replace('$', '*');
		ret = ret.replace('@', '*');
		ret = ret.replace('#', '*');
		ret = ret.replace('%', '*');
		if( ret.indexOf("*") != -1 )
			return true;
		else
			return false;
	}

	//limit the folder name length in bytes
	public static boolean isNameTooLong(String src){
		// Counts encoded bytes rather than characters, using the platform default charset; with
		// UTF-8, 100 characters of three bytes each give 300 bytes and fail, while 255 ASCII
		// characters pass.
		return (src.getBytes().length > 255)? true : false;
	}	
	
	public static final boolean onMonkeyTest(String src){
		return false;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		
		if(which == DialogInterface.BUTTON_POSITIVE) {
			String path = new String();
			EditText editText = (EditText)((AlertDialog)dialog).findViewById(R.id.path_name);
			// Reads the name from the dialog's own field and stores it in the static so that a
			// reopened dialog can prefill it.
			folder_name = editText.getText().toString();
			
			// Uses the flags from the last edit rather than checking the text again here.
			if(!mIsNameTooLong && !mIsSpecialChar){	//enter correct folder name				
	        	if(target_position == 0 ){	//default local storage

					// This is the destination given to newInstance, attached to the field in
					// onCreateDialog.
					final VFile parent = (VFile) editText.getTag();
					target_folder = parent.getAbsolutePath() + "/" + folder_name;
					createFolder(editText.getContext(),parent,folder_name);					
				}
				else{
					// ret stays -1 when the SD Pictures folder already exists; both -1 and 0 fall
					// to the default case below and go on to create the folder.
					int ret = -1;
					VFile destFile = new VFile(CREATE_SDCARD_FOLDER_PATH);
					// The SD Pictures folder must exist before the new folder can be made inside
					// it; if mkdir fails, the SD root is probed to pick the message.
					if (!destFile.exists()){
						if( destFile.mkdir() ){
							MediaProviderAsyncHelper.addFolder(destFile);
							ret = 0;	//success
						}else {
							VFile sdroot = new VFile(SDCARD_PATH);
		    	    		if (!sdroot.exists() || !sdroot.canRead()){
								ret = 5;	//sdcard doesn't exist
							}
							else if(!sdroot.canWrite()){
								ret =2;	//read only
							}
							else if(destFile.getUsableSpace() < 4096L){
	    	    				DebugLog.w("AddFolderDialogFragment","no space");	
								ret =4;	//out of space
							}
							else{
								ret = 1;	//fail
							}
						}
					}
					
					// Path of the selected entry, used only to build target_folder.
					path = save_to_path_list.get(target_position).path;					
    	    		switch( ret ){
	    	    		case 1:
	    	    		ToastUtility.show(mActivity, R.string.path_is_exist, Toast.LENGTH_LONG);
						break;	    	    		
	    	    		case 2:
	    	    		ToastUtility.show( mActivity, R.string.msg_read_only, Toast.LENGTH_LONG);
		    	    	break;
	    	    		case 4:
	    	    		ToastUtility.show(mActivity, R.string.create_failure, Toast.LENGTH_LONG);
		    	    	break;
	    	    		case 5:
	    	    		ToastUtility.show(mActivity, R.string.sdcard_unmounted, Toast.LENGTH_LONG);
		    	    	break;
	    	    		default:        			    
	    	    			// Reached for -1 and 0; the new folder is created inside the SD
	    	    			// Pictures folder.
	    	    			target_folder = path + "/" + folder_name;
	    	    			createFolder(editText.getContext(),destFile,folder_name);
	    	    		break;
    	    		}				   
				}
			}
			else{	//enter incorrect folder name, rename--> go back to main view              			              		
				// The current dialog closes on the press, so a separate dialog explains the
				// problem and then reopens this one.
				showRestrictDialog(mIsNameTooLong,mIsSpecialChar);
			}
		}
	}
	
	/**
	 * The parameters shadow the fields of the same names; the message shows the length error
	 * first, otherwise the character error.
	 */
	private void showRestrictDialog(boolean mIsNameTooLong, boolean mIsSpecialChar){
		AlertDialog.Builder build = new AlertDialog.Builder(mActivity);
		// Wraps the title text in an HTML font tag so it renders in black.
		build.setTitle(Html.fromHtml("<font color=\"#000000\">" + getString(R.string.action_canot_complete) + "</font>"));
		
		//show the warning that matches the error
		if(mIsNameTooLong){
			build.setMessage(R.string.file_name_too_long);
		}
		else {
			build.setMessage(R.string.file_name_not_vaild);
		}
		
		build.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id){
				dialog.dismiss();
				// Reopens under the phone Pictures path, prefilled with the rejected name so the
				// user can correct it.
				AddFolderDialogFragment localAddFolderDialog = AddFolderDialogFragment.newInstance( CREATE_FOLDER_PATH, selected_items_path, folder_name);
				localAddFolderDialog.show(mActivity.getFragmentManager(), "AddFolerDialogFragment");
			}
		}); 
        
		final AlertDialog dialog = build.create(); 		
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.show();
    	dialog.setCanceledOnTouchOutside(false);
	}
	
	/**
	 * Does nothing while no dialog is attached; otherwise it toggles only the OK button.
	 */
	private void onEnableProceedButtons(boolean enable){
		if(getDialog() != null){
	        Button b = ((AlertDialog)getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
	        b.setEnabled(enable);
		}
	}

	/**
	 * Maps the code from docreateFolder: 0 success, 1 existing path or generic failure, 2
	 * read-only, 3 existing folder with contents, 4 out of space.
	 */
	public void createFolder( final Context context, final VFile parent, final String folderName) {
    	int ret = docreateFolder(parent, folderName);
    	switch(ret) {
    	case 0:
    		ToastUtility.show(context, R.string.create_folder_success, folderName);
        	(((AlbumPicker2)getActivity())).displayDialog(13,selected_items_path,target_folder);
    		break;
    	case 1:
    		ToastUtility.show(context, R.string.path_is_exist, Toast.LENGTH_LONG);
    		break;    	
    	case 2:	        			    
    		ToastUtility.show( context, R.string.msg_read_only, Toast.LENGTH_LONG);
    		break;    	   
    	case 3:
    		// The prompt's only button reopens a new instance of this dialog under the phone path
    		// with the same name.
    		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialoginterface, int i){
    			    AddFolderDialogFragment localAddFolderDialog = AddFolderDialogFragment.newInstance( CREATE_FOLDER_PATH, selected_items_path, folder_name);
    			    localAddFolderDialog.show(mActivity.getFragmentManager(), "AddFolerDialogFragment");
    			}
    		};
    		AlertDialog n_dialog = new AlertDialog.Builder(mActivity)
    		.setTitle(getString(R.string.merge_exist_folder))
    		.setMessage(R.string.merge_exist_folder_ask)
    		.setPositiveButton(R.string.confirm, listener)
    		.show();
    		n_dialog.setCanceledOnTouchOutside(false);
    		break;
    	case 4:
    		ToastUtility.show(context, R.string.create_failure, Toast.LENGTH_LONG);
    		break;
    	}
    }
    
    /**
     * Returns 0 when the folder is made or already exists empty, 3 when it exists with contents, 1
     * for a null parent, an invalid name or a failed mkdir with space left, 2 for a read-only
     * parent, and 4 when mkdir fails with under 4096 usable bytes.
     */
    private int docreateFolder(VFile parent, String folderName) {
       	final VFile newDir = new VFile(parent, folderName);
        
    	// Creates missing parents first, and only for a valid name, so the checks below see the
    	// real state of the parent.
    	if( parent != null && !isSpecialChar(folderName) 
    			&& !parent.isDirectory() && !parent.exists()){
    		// create the parent folder when it doesn't exist yet
    		parent.mkdirs();
    	}
    	
        if( parent == null || isSpecialChar(folderName) || onMonkeyTest(parent.getAbsolutePath())){
        	return 1;
        } else  if (!parent.canWrite()) {
            return 2;
        } else if(newDir.exists() && newDir.isDirectory()) {
        	// A null listing counts as empty, so an existing folder without contents is reported
        	// as success.
        	if(newDir.listFiles()== null || newDir.listFiles().length == 0)
        		return 0;
        	else
        		return 3;
        } else if (newDir.mkdir()) {
        	// Reports the new folder through MediaProviderAsyncHelper, which happens only when
        	// mkdir itself succeeded.
        	MediaProviderAsyncHelper.addFolder(newDir);
        	return 0;
        }
        else {        	
        	if(parent.getUsableSpace() < 4096L){
        		DebugLog.w("AddFolderDialogFragment","no space");
        		return 4;
        	}
        	return 1;
        }
    }
	
	/**
	 * One row of the location list: the label shown and the Pictures path it stands for.
	 */
	private class BucketEntry {
		String title;
		String path;
		BucketEntry(){
			title = "";
			path = "";
		}
	}

	/**
	 * Child views of a row, stored as the row's tag so a recycled row skips findViewById.
	 */
	private class ViewHolder{
			LinearLayout row_layout;
			TextView text;
			RadioButton mCheckBox;
			LinearLayout check_layout;		
			
			ViewHolder(){
				row_layout = null;
				text = null;
				mCheckBox = null;
				check_layout = null;				
			}			
		}
	
	/**
	 * Adapts the location entries to rows with a radio button, and the checked row follows
	 * target_position.
	 */
	public class MyAdapter extends BaseAdapter {
		private ArrayList<BucketEntry> save_to_path;
		private LayoutInflater mInflater;
		private Context mContext;
		
		public MyAdapter(Context ctx,ArrayList<BucketEntry> list) {
			mInflater= AsusThemeUtility.getThemeLayoutInflater(ctx, LayoutInflater.from(ctx));
			save_to_path = list;
			mContext = ctx;
		}
				
		@Override
		public int getCount() {
			return save_to_path.size();
		}
		
		@Override
		public Object getItem(int position) {
			return save_to_path.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
			
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {	
			ViewHolder holder = null;
			// A recycled row already carries its holder; a new row is inflated and given one.
			if (convertView != null) {
	    		holder = (ViewHolder) convertView.getTag();
			}
			else {
				convertView = mInflater.inflate(R.layout.add_folder_item_row_layout, null);
				holder = new ViewHolder();
				holder.row_layout = (LinearLayout) convertView.findViewById(R.id.row_layout);
				holder.text = (TextView) convertView.findViewById(R.id.text);
				holder.check_layout = (LinearLayout) convertView.findViewById(R.id.check_layout);
				holder.mCheckBox = (RadioButton) convertView.findViewById(R.id.checkBox);	
	            convertView.setTag(holder);				
			}
			
			// Listeners are replaced on every bind because a recycled row may now show a different
			// position.
			if (holder.row_layout != null) {
				holder.row_layout.setOnClickListener(new ItemButton_Click(position));
			}
			if (holder.mCheckBox != null) {
				holder.mCheckBox.setOnClickListener(new ItemButton_Click(position));
			}
			// Only the row whose position equals target_position matches, so one radio button ends
			// up checked.
			if(target_position == position){
	        	target_position = position;
	        	holder.mCheckBox.setChecked(true);
	        }
	        else{	        		        	
	        	holder.mCheckBox.setChecked(false);
	        }
	        holder.text.setText(save_to_path.get(position).title);
			return convertView;
		}		
		
	    /**
	     * Holds the position of its row, so a tap on the row or on its radio button selects that
	     * row.
	     */
	    private class ItemButton_Click implements DialogInterface.OnClickListener, View.OnClickListener {	
	        private int position = 0;	        
	        ItemButton_Click(int pos){  
	        	position = pos;	            
	        }	          
	        @Override
	        public void onClick(DialogInterface arg0, int arg1) {
	        	
	        }	        
	        @Override
	        public void onClick(View v) {	
	        	// Records the choice for onClick, then rebinds all rows so the previously checked
	        	// radio button is cleared.
	        	target_position = position;
	        	mAdapter.notifyDataSetChanged();	           
	        }	        
	    }	
	}
}
