/*
 * Settings screen for automatic upload to the "homecloud" target. It inflates the preference rows,
 * binds to AutoUploadService, and copies the service's enable, network-mode and size-limit state
 * into those rows. Every row click goes through onPreferenceClick. That method either flips
 * service state directly, shows a two-choice dialog whose pick is written back to the service, or
 * starts AutoUploadSetSyncFolder to choose a folder. The service reference is null until
 * onServiceConnected runs and again after disconnect or onDestroy, so each service call is
 * guarded. Whether a sync folder has been chosen is read from the "AutoUploadPreferences" shared
 * preferences.
 */
package com.teltario.service.cloudstorage.autoupload;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.teltario.service.cloudstorage.CloudStoragePermissionActivity;
import com.teltario.service.cloudstorage.CloudStorageService;
import com.teltario.service.cloudstorage.R;

import java.util.ArrayList;

public class AutoUploadSetting extends PreferenceFragment implements
		Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
	private static String tag = "AutoUploadSetting.java";
	private static final boolean DBG = ConstantValues.DBG;
	/**
	 * Static, so one value is shared by every instance of this fragment. It is filled from the
	 * fragment arguments or from setToken, and passed on to the folder chooser.
	 */
	private static String token = null;
	String accountName = null;

	Preference accountNamePreference = null;
	CheckBoxPreference enablePreference = null;
	Preference wifionlyPreference = null;
	Preference setSyncFolderPreference = null;
	Preference uploadSizeLimitedPreference = null;

	SharedPreferences mSharedPreferences;

	private AutoUploadService mAutoUploadService;
	/**
	 * Holds the result of bindService in onCreate; onDestroy unbinds only when this is true.
	 */
	private boolean mServiceBound = false;
	private ServiceConnection mAUserviceConn = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mAutoUploadService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mAutoUploadService = ((AutoUploadService.LocalBinder) service)
					.getService();
			if (null != mAutoUploadService) {
				// The checkbox shows the service's flag only when a sync folder is recorded.
				// Otherwise both the checkbox and the service are switched off so the two agree.
				if (mSharedPreferences.getBoolean("hc_sync_folder", false)) {
					setEnable(mAutoUploadService
							.getEnable("homecloud"));
				} else {
					setEnable(false);
					mAutoUploadService.setEnable(false,
							"homecloud");
				}

				setWifiOnly(mAutoUploadService.getWifiOnly());
				if(mAutoUploadService.getUploadLimitedStatus()){
					// The summary is built as label, space, limit, "MB". The "autoup_limit" dialog
					// compares the summary text to the no-limit string to preselect its item, so
					// this text must match the one built in that dialog.
					uploadSizeLimitedPreference.setSummary(getResources().getString(R.string.autouplimit)+" "+ConstantValues.AUTOUPLOAD_LIMITED+"MB");
				}else{
					uploadSizeLimitedPreference.setSummary(R.string.autoupnolimit);
				}
				if (DBG)
					Log.d(tag,
							"in onServiceConnected,bind mAutoUploadService sucess!");
			} else {
				if (DBG)
					Log.e(tag,
							"in onServiceConnected,bind mAutoUploadService fail!");
			}
			// This runs whether or not the service was obtained. It falls back to the default
			// summary text when no folder name is stored.
			setSyncFolderPreference
			.setSummary(mSharedPreferences
					.getString(
							"hc_sync_folder_name",
							getResources().getString(
									R.string.autoupsetsummary)));
		}
	};

	/**
	 * Re-syncs the rows each time the screen returns, for example after the folder chooser has
	 * changed the shared preferences. On the first resume the asynchronous bind has usually not
	 * delivered the service yet, and onServiceConnected does the sync instead. Unlike that
	 * callback, this path only unchecks the box and leaves the service flag alone.
	 */
	@Override
	public void onResume() {
		if (null != mAutoUploadService) {
			// The box ends up checked only when the service is enabled and a folder is recorded:
			// enabled plus no folder gives unchecked, disabled gives unchecked.
			if (mAutoUploadService.getEnable("homecloud")) {
				if (mSharedPreferences.getBoolean("hc_sync_folder", false)) {
					setEnable(true);
				} else {
					setEnable(false);
				}
			} else {
				setEnable(false);
			}

			setWifiOnly(mAutoUploadService.getWifiOnly());
			setSyncFolderPreference
					.setSummary(mSharedPreferences
							.getString(
									"hc_sync_folder_name",
									getResources().getString(
											R.string.autoupsetsummary)));
		} else {
			if (DBG)
				Log.e(tag, "in onResume,mAutoUploadService is dead.");
		}
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The preferences must be inflated before findPreference can find the rows below.
		addPreferencesFromResource(R.xml.autopuloadsetting);

		accountNamePreference = findPreference("autoup_userid");
		enablePreference = (CheckBoxPreference) findPreference("autoup_enable");
		wifionlyPreference = findPreference("autoup_network_mode");
		setSyncFolderPreference = findPreference("autoup_set_folder");
		uploadSizeLimitedPreference = findPreference("autoup_limit");

		accountNamePreference.setOnPreferenceClickListener(this);
		enablePreference.setOnPreferenceClickListener(this);
		wifionlyPreference.setOnPreferenceClickListener(this);
		setSyncFolderPreference.setOnPreferenceClickListener(this);
		uploadSizeLimitedPreference.setOnPreferenceClickListener(this);

		Intent serviceIntent = new Intent();
		// The service is addressed by explicit package and class name rather than by class
		// literal.
		serviceIntent.setClassName(CloudStorageService.GALLERY_PACKAGE_NAME,
				"com.teltario.service.cloudstorage.autoupload.AutoUploadService");
		mSharedPreferences = getActivity().getSharedPreferences(
				"AutoUploadPreferences", Context.MODE_PRIVATE);
		mServiceBound = getActivity().bindService(serviceIntent, mAUserviceConn,
				Context.BIND_AUTO_CREATE);

		// Without arguments, accountName stays null, the account row title is not set, and token
		// keeps whatever static value it already had.
		if (getArguments() != null) {
			accountName = getArguments().getString("userid");
			token = getArguments().getString("token");
			setAccountName(accountName);
		}

	}

	public static void setToken(String tk) {
		token = tk;
	}

	/**
	 * Each key is tested by its own if, not else-if. The method always returns true, which marks
	 * the click as handled.
	 */
	@Override
	public boolean onPreferenceClick(final Preference preference) {
		final String key = preference.getKey();
		Intent targetIntent;

		if (key.equals("autoup_enable")) {
			boolean isEnabled = false;
			// The decision follows the service's flag, not the checkbox. With no service
			// connected, isEnabled stays false and the enabling path runs, but no service call is
			// made.
			if (null != mAutoUploadService) {
				isEnabled = mAutoUploadService.getEnable("homecloud");
			}
			if (isEnabled) {
				if (null != mAutoUploadService) {
					mAutoUploadService.setEnable(false, "homecloud");
				}
			} else {
				// On API 23 and later, read access to external storage is checked at runtime. If
				// it is missing, a permission activity is started and the method returns without
				// enabling, so the user must tap again after granting.
				if (Build.VERSION.SDK_INT >= 23) {
					ArrayList<String> requestPermissionsList = new ArrayList<String>();
					int hasReadStoragePermission = ContextCompat.checkSelfPermission(
							getActivity().getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
					if (hasReadStoragePermission != PackageManager.PERMISSION_GRANTED) {
						Log.i(tag, "Need permission:" + Manifest.permission.READ_EXTERNAL_STORAGE);
						requestPermissionsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
						Intent permissionIntent = new Intent(getActivity().getApplicationContext(), CloudStoragePermissionActivity.class);
						// NEW_TASK is required because the activity is started from the
						// application context, not from an Activity.
						permissionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						permissionIntent.putExtra("azs_request_permissions_key", requestPermissionsList);
						getActivity().getApplicationContext().startActivity(permissionIntent);
						return true;
					}
				}
				boolean isSetFolder = mSharedPreferences.getBoolean("hc_sync_folder", false);
				// Enabling needs a recorded folder. Without one, the folder chooser is opened with
				// "setenable" set to true instead.
				if (isSetFolder) {
					if (null != mAutoUploadService) {
						mAutoUploadService.setEnable(true, "homecloud");
					}
				} else {
					Toast.makeText(getActivity(),
							R.string.autoupsetsyncfoldertoast,
							Toast.LENGTH_LONG).show();
					Bundle bundle = new Bundle();
					bundle.putString("userid", accountName);
					bundle.putString("token", token);
					bundle.putBoolean("setenable", true);
					targetIntent = new Intent(getActivity(),
							AutoUploadSetSyncFolder.class);
					targetIntent.setAction(String.valueOf(System
							.currentTimeMillis()));
					// CLEAR_TASK combined with NEW_TASK clears any existing task for the chooser
					// before it starts; EXCLUDE_FROM_RECENTS keeps it out of the recents list.
					targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
							| Intent.FLAG_ACTIVITY_CLEAR_TASK);

					targetIntent.putExtras(bundle);
					startActivity(targetIntent);
				}
			}
		}
		if (key.equals("autoup_network_mode")) {
			// The preselected index follows the array order below, where 0 is Wi‑Fi only and 1 is
			// Wi‑Fi plus 3G. A summary equal to the wifi3g text gives 1; any other summary gives
			// 0.
			int singleChoiceItem = -1;
			if (preference.getSummary().equals(
					getResources().getString(R.string.wifi3g))) {
				singleChoiceItem = 1;
			} else {
				singleChoiceItem = 0;
			}
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					getActivity());
			alertDialogBuilder
					.setTitle(
							getResources().getString(R.string.autoupnetworkmode))
					.setSingleChoiceItems(
							new String[] {
									getResources().getString(
											R.string.wifionly),
									getResources().getString(R.string.wifi3g) },
							singleChoiceItem, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// which is the index of the tapped item in the array above.
									if (which == 0) {
										preference.setSummary(getResources()
												.getString(R.string.wifionly));
										if (null != mAutoUploadService) {
											mAutoUploadService.setWifiOnly(true);
										}
									} else {
										preference.setSummary(getResources()
												.getString(R.string.wifi3g));
										if (null != mAutoUploadService) {
											mAutoUploadService
													.setWifiOnly(false);
										}
									}
									dialog.dismiss();
								}
							})
					.setNegativeButton(
							getResources().getString(R.string.cancle), null)
					.create().show();
		}
		// Same launch as the enabling path but without "setenable", so the chooser only picks a
		// folder.
		if (key.equals("autoup_set_folder")) {
			Bundle bundle = new Bundle();
			bundle.putString("userid", accountName);
			bundle.putString("token", token);
			targetIntent = new Intent(getActivity(),
					AutoUploadSetSyncFolder.class);
			targetIntent.setAction(String.valueOf(System.currentTimeMillis()));
			targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);

			targetIntent.putExtras(bundle);
			startActivity(targetIntent);
		}
		if (key.equals("autoup_limit")) {
			// Same preselect scheme as the network dialog: a summary equal to the no-limit text
			// gives index 1, anything else gives index 0, the limited entry.
			int singleChoiceItem = -1;
			if (preference.getSummary().equals(
					getResources().getString(R.string.autoupnolimit))) {
				singleChoiceItem = 1;
			} else {
				singleChoiceItem = 0;
			}
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					getActivity());
			alertDialogBuilder
					.setTitle(
							getResources().getString(R.string.autoupsyncdata))
					.setSingleChoiceItems(
							new String[] {
									getResources().getString(R.string.autouplimit)+" "+ConstantValues.AUTOUPLOAD_LIMITED+"MB",
									getResources().getString(R.string.autoupnolimit) },
							singleChoiceItem, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Index 0 is the limited choice, capped at
									// ConstantValues.AUTOUPLOAD_LIMITED MB; index 1 removes the
									// limit.
									if (which == 0) {
										preference.setSummary(getResources()
												.getString(R.string.autouplimit)+" "+ConstantValues.AUTOUPLOAD_LIMITED+"MB");
										if (null != mAutoUploadService) {
											mAutoUploadService.saveUploadLimitedStatus(true);
										}
									} else {
										preference.setSummary(getResources()
												.getString(R.string.autoupnolimit));
										if (null != mAutoUploadService) {
											mAutoUploadService
													.saveUploadLimitedStatus(false);
										}
									}
									dialog.dismiss();
								}
							})
					.setNegativeButton(
							getResources().getString(R.string.cancle), null)
					.create().show();
		}
		return true;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		return true;
	}

	private void setAccountName(String newName) {
		// Does nothing until onCreate has looked up the row.
		if (accountNamePreference == null) {
			if (DBG)
				Log.d(tag, "in setAccountName,accountNamePreference is null.");
			return;
		}
		accountNamePreference.setTitle(accountName);
	}

	/**
	 * Only changes the checkbox; the service flag is untouched.
	 */
	public void setEnable(boolean enable) {
		enablePreference.setChecked(enable);
	}

	/**
	 * The title is the same in both branches; only the summary differs. The network-mode dialog
	 * reads that summary to choose its preselected item.
	 */
	public void setWifiOnly(boolean wifiOnly) {
		if (wifiOnly) {
			wifionlyPreference.setTitle(R.string.autoupnetworkmode);
			wifionlyPreference.setSummary(R.string.wifionly);
		} else {
			wifionlyPreference.setTitle(R.string.autoupnetworkmode);
			wifionlyPreference.setSummary(R.string.wifi3g);
		}
	}

	@Override
	public void onDestroy() {
		// Unbinds whenever the bind from onCreate succeeded. The field is cleared so later calls skip
		// the service.
		if (mServiceBound) {
			getActivity().unbindService(mAUserviceConn);
			mServiceBound = false;
		}
		mAutoUploadService = null;
		super.onDestroy();
	}

}
