/*
 * Sets up the ZenUI family menu entry and launches it through the update SDK. updateMenu hides the
 * item on CN or VZW SKUs and takes its title from the SDK. launchZenUiFamily passes the analytics
 * flag to the SDK before launching.
 */
package com.teltario.gallery.util;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import com.teltario.gallery.R;
import com.teltario.gallery.GoogleAnalytics.AsusTracker;
import com.teltario.gallery.cloud.CloudUtils;
import com.teltario.updatesdk.ZenUiFamily;

public class ZenUIFamilyUtil {
	
	public static void updateMenu(Menu menu){
		MenuItem zenuiItem = menu.findItem(R.id.action_zenui_update_app);
		if(zenuiItem!= null){
			
			//CN and VZW sku don't show this menu
			boolean setEnable =  !CloudUtils.isCNSku() && !EPhotoUtils.isVZWSku();
			EPhotoUtils.setMenuVisibilty(zenuiItem, setEnable);
			zenuiItem.setTitle(ZenUiFamily.getZenUiFamilyTitle());
		}
	}
	
	public static boolean launchZenUiFamily(Context c){
		ZenUiFamily.setGAEnable(AsusTracker.isEnable);
		ZenUiFamily.launchZenUiFamily(c);
		// Always reports the action as handled.
		return true;
	}
}
