/*
 * Builds an alert dialog saying the named app cannot be opened, with an OK button that only
 * dismisses it.
 */
package com.teltario.gallery.ui;

import android.app.AlertDialog;
import android.content.Context;

import com.teltario.gallery.R;

public class DisableAppDialog extends AlertDialog.Builder {
	
	public DisableAppDialog(Context context, String appName) {
		super(context);
		setTitle(R.string.cant_open_app_title);
		setMessage(context.getString(R.string.cant_open_app_body, appName));
		setPositiveButton(android.R.string.ok, null);
	}
}
