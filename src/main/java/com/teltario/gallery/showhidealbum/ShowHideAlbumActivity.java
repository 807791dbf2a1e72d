/*
 * Shows a full-screen screen where the user picks which albums are shown or hidden, built around
 * an AlbumShowHideView. onCreate applies the theme, sets up the action bar with a back arrow and
 * title, then checks storage permission: without it, the activity opens PermissionSettingActivity
 * and finishes; with it, it creates the view as its content. Later lifecycle calls and menu taps
 * are passed on to that view: onResume asks it to reshow its progress dialog, onPause dismisses
 * it, and the done item starts its apply step.
 */
package com.teltario.gallery.showhidealbum;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import com.teltario.gallery.R;
import com.teltario.gallery.GoogleAnalytics.AsusTracker;
import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.app.EPhotoAppImpl;
import com.teltario.gallery.app.PermissionSettingActivity;
import com.teltario.gallery.util.AsusThemeUtility;
import com.teltario.gallery.util.EPhotoUtils;

public class ShowHideAlbumActivity extends Activity
{
	/**
	 * Static, so it is shared by all instances; it is reassigned from getApplication on every
	 * onCreate.
	 */
	private static EPhotoApp mApp;
	private ActionBar mActionBar;
	private AsusThemeUtility mAsusThemeUtility;
	AlbumShowHideView shv;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The theme is set before any content view exists, so the view built below picks up its
		// attributes.
		this.setTheme(AsusThemeUtility.getInstance(this).getResourceIdByAttribute(AsusThemeUtility.ATTR_SHOW_HIDE_ALBUM_ACTIVITY_THEME));
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mApp = (EPhotoApp) getApplication();
		mAsusThemeUtility = AsusThemeUtility.getInstance(this);
		
		mActionBar = this.getActionBar();
        mActionBar.setBackgroundDrawable(this.getResources().getDrawable(mAsusThemeUtility.getResourceIdByAttribute(AsusThemeUtility.ATTR_MAIN_ACTIONBAR_BACKGROUND)));
        // A transparent icon keeps the home area clickable for the up arrow while showing no app
        // icon.
        mActionBar.setIcon(new ColorDrawable(this.getResources().getColor(android.R.color.transparent)));
        mActionBar.setDisplayShowHomeEnabled(true);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(true);
        mActionBar.setHomeButtonEnabled(true);
        mActionBar.setHomeAsUpIndicator(mAsusThemeUtility.getResourceIdByAttribute(AsusThemeUtility.ATTR_MAIN_ACTIONBAR_BACK_DRAWABLE));
        mActionBar.setTitle(R.string.show_hide_albums);
		
		// On the permission-missing path no content view is built, so shv stays null.
		if(!checkStoragePermission()){
			finish();
		}else{
			shv = new AlbumShowHideView(this,mApp);
	        setContentView(shv);
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		shv.reshowProgressDialogIfneed();
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();	
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	getMenuInflater().inflate(R.menu.asus_action_mode_menu, menu);
        MenuItem doneMenu = menu.findItem(R.id.asus_ok);
        // The done icon is tinted with the color from the theme's icon attribute so it matches the
        // action bar.
        doneMenu.setIcon(AsusThemeUtility.getDrawableWithColorFilter(this , R.drawable.asus_ic_action_apply, AsusThemeUtility.getInstance(this).getResourceIdByAttribute(AsusThemeUtility.ATTR_ICON)));
        return super.onCreateOptionsMenu(menu);
    }
    
	@Override
	protected void onPause()
	{
		super.onPause();
		shv.dismissProgressDialog();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
	        case android.R.id.home:
	             // The action bar up arrow behaves exactly like the back key.
	             onBackPressed();
	             break;
			case R.id.asus_ok:
				AsusTracker.sendEvents(EPhotoAppImpl.getAppContext(), "Mennu Press", "SelectItem", "Show/hide album", null);
				shv.ShowHideCheckAll();
				// Set after ShowHideCheckAll so the view knows this apply step was started and its
				// progress dialog may be shown again later.
				shv.isReShowProgress = true;
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	/**
	 * Returns true when storage permission is held; otherwise it launches the permission settings
	 * screen and returns false, and onCreate then finishes this activity.
	 */
	private boolean checkStoragePermission() {
		boolean isOKForContinue = true;
		if (!EPhotoUtils.hasStoragePermission(this)) {
			Intent intent = new Intent();
			intent.setClass(this, PermissionSettingActivity.class);
			startActivity(intent);
			isOKForContinue = false;
		}
		return isOKForContinue;
	}
}
