/*
 * Shows a dialog saying the network is unavailable, with a do-not-show-again checkbox, a button
 * that opens settings and a cancel button. The checkbox state is carried in the saved-instance
 * Bundle when the dialog is recreated. When the dialog is dismissed, it is written to the
 * activity's private preferences under the same key, where other code can check it before showing
 * the dialog again. The fragment handles clicks on its own buttons.
 */
package com.teltario.gallery.mapv2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.CheckBox;

import com.teltario.gallery.R;
import com.teltario.gallery.util.AsusThemeUtility;

public class NetworkSettingFragment extends DialogFragment implements DialogInterface.OnClickListener {

	private CheckBox mCheckBox;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		builder.setTitle(R.string.dialog_title_network_not_available);
		builder.setMessage(getString(R.string.dialog_message_network_not_available));
		
		// The checkbox is rebuilt with each dialog, so the restored Bundle is the only source of
		// its earlier state; without one it starts unchecked.
		mCheckBox = new CheckBox(getActivity());
		if (savedInstanceState != null) {
			mCheckBox.setChecked(savedInstanceState.getBoolean("network_do_not_show_again", false));
		}
		mCheckBox.setText(R.string.dialog_network_settings_do_not_show_again);
		mCheckBox.setTextColor(AsusThemeUtility.getColorAttrInStyleHierarchy(
					getActivity(), R.attr.themeMainForegroundColor));
		builder.setView(mCheckBox);
		
		builder.setPositiveButton(R.string.dialog_button_location_settings, this);
		builder.setNegativeButton(android.R.string.cancel, this);
		
		return builder.create();
	}


	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only the positive button does anything here; cancel just closes the dialog, which still
		// runs onDismiss and saves the checkbox.
		if (which == AlertDialog.BUTTON_POSITIVE) {
			Intent intent = new Intent();
			intent.setAction(Settings.ACTION_WIFI_SETTINGS);
    		// Falls back to the general settings screen when no activity resolves the Wi-Fi
    		// settings action, since startActivity would otherwise throw
    		// ActivityNotFoundException.
    		if (getActivity().getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
            } else {
            	Log.e("NetworkSettingFragment", "No Settings.ACTION_WIFI_SETTINGS available.");
                intent.setAction(Settings.ACTION_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
            }
		}
	}
	
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		Log.d("NetworkSettingFragment", "onDismiss");
		// With no activity attached, nothing is saved. commit writes synchronously.
		if (getActivity() != null) {
			getActivity().getPreferences(Context.MODE_PRIVATE).edit().putBoolean("network_do_not_show_again",
					mCheckBox.isChecked()).commit();
		}
		
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("network_do_not_show_again", mCheckBox.isChecked());
	}
}
