/*
 * Decides whether this client app and the installed AZS package have compatible versions, and
 * helps the caller act on the answer. checkVersion first requires the AZS system feature and both
 * package infos. It then decodes the AZS versionCode in one of two layouts and compares it with
 * the client's built-in constants, returning a RESULT_ code or 2. popupVersionResult turns such a
 * code into a non-cancelable dialog and reports button presses through OnDialogEventListener. The
 * dialog text comes from the AZS package's resources when they carry a vc_version string, and from
 * local resources otherwise. Other helpers pick a service package to use and build store intents
 * for updates.
 */
package com.teltario.azs.version.checker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

public class VersionChecker {

	/**
	 * Read as major*1000 + minor, so 2180 gives major 2 and minor 180 in the old scheme.
	 */
	private static final int VERSION_CODE = 2180;
	private static final String VERSION_NAME = String.format("%d.%d.%d.%d", 2, 18, 0, 150416);

	/**
	 * After subtracting 1500000000 the rest is 21800000. Dividing by 1000 gives 21800, so major =
	 * 21800/10000 = 2 and minor = 21800/100%100 = 18.
	 */
	private static final int APBS_VERSION_CODE = 1521800000;
	private static final String APBS_VERSION_NAME = String.format("%d.%d.%d_%d", 2, 18, 0, 150416);

	/**
	 * Results returned by checkVersion and popupVersionResult. The version comparers can also
	 * return the bare value 2, meaning same major and different minor.
	 */
	private static final int RESULT_NOTFOUND = 0;
	private static final int RESULT_EQUAL = 1;
	private static final int RESULT_HIGH = 3;
	private static final int RESULT_LOW = 4;
	private static final int RESULT_NONEED = 5;

	private final static String TAG = "VersionChecker";
	private static final String PACKAGE_NAME = "com.teltario.server.azs";
	private static final String FEATURE_NAME = "asus.software.azs";

	private static final String RES_STRING_ALERT_TITLE = "alert_title";
	private static final String RES_STRING_ALERT_TITLE_UPDATE = "alert_title_update";
	private static final String RES_STRING_ALERT_MSG_CLIENT_UPDATE = "alert_msg_client_update";
	private static final String RES_STRING_ALERT_MSG_AZS_UPDATE = "alert_msg_azs_update";
	private static final String RES_STRING_ALERT_MSG_NOT_FOUND = "alert_msg_not_found";

	@Deprecated
	private static boolean isDialogHidden = false;

	// Call this only if you need to pop up a Dialog to tell the user need to update the version manually.
	public interface OnDialogEventListener {
		public void onNagativeClick(int result);
		public void onPositiveClick(int result);
	}

	/**
	 * Scans the device's system features and stops at the first whose name is contained in
	 * FEATURE_NAME. A null context or an empty feature list gives false.
	 */
	public static boolean isAZSFeatureExist(Context context) {
		boolean exist = false;
		if (context != null) {
			FeatureInfo[] featureInfos = context.getPackageManager().getSystemAvailableFeatures();

			// If the array has length > 0, there are features exist in the device.
			if (featureInfos != null && featureInfos.length > 0) {
				for (FeatureInfo f : featureInfos) {
					// Check if FEATURE_NAME is available in this device
					if (f != null && f.name != null) {
						if (FEATURE_NAME.contains(f.name)) {
							exist = true;
							Log.d(TAG, "Got software feature = " + f.name);
							break;
						}
					}
				}
			}
		}
		return exist;
	}

	/**
	 * Defaults to RESULT_NONEED, which is kept only when the context is non-null but the AZS
	 * feature is absent. With the feature present, RESULT_NOTFOUND stands unless both the AZS
	 * package and the calling app's own package resolve; in that case the AZS version decides.
	 */
	public static int checkVersion(Context context) {
		int result = RESULT_NONEED;
		PackageManager pm = null;
		if (context == null) {
			result = RESULT_NOTFOUND;
		} else {
			pm = context.getPackageManager();
			// check if Feature exist
			if (isAZSFeatureExist(context)) {
				result = RESULT_NOTFOUND;
				if (pm != null) {
					PackageInfo AZSpinfo = getPackageInfoFromPkgName(pm, PACKAGE_NAME);
					PackageInfo Clientpinfo = getPackageInfoFromPkgName(pm, context.getPackageName());
					if (AZSpinfo != null && Clientpinfo != null) {
						// check if version name and version code are matched
						result = isVersionMatch(AZSpinfo);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Returns null rather than throwing when the package is not installed or pm is null.
	 */
	private static PackageInfo getPackageInfoFromPkgName(PackageManager pm, String packageName) {
		PackageInfo pi = null;
		if (pm != null) {
			try {
				pi = pm.getPackageInfo(packageName, 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return pi;
	}

	/**
	 * Codes above 99999 use the APBS layout: 2180 goes to the old decoder, and 1521800000 goes to
	 * the APBS one.
	 */
	private static int isVersionMatch(PackageInfo host) {
		return (host.versionCode > 99999) ?
				isVersionMatchAPBS(host) : isVersionMatchOld(host);
	}

	/**
	 * Example: host 3005 gives major 3 > 2, so RESULT_HIGH; 1999 gives major 1, so RESULT_LOW;
	 * 2180 gives RESULT_EQUAL; 2175 gives 2. The three branches cover every major value, so the
	 * initial RESULT_NOTFOUND is never returned.
	 */
	private static int isVersionMatchOld(PackageInfo host) {
		int result = RESULT_NOTFOUND;
		int verCode = host.versionCode;
		int MajorCode = verCode / 1000;
		int MinorCode = verCode % 1000;

		Log.d(TAG, "AZS package = " + host.packageName + ", versionName = " + host.versionName + ", versionCode = " + verCode + ", MajorCode = " + MajorCode + ", MinorCode = " + MinorCode);
		Log.d(TAG, "Client version code = " + VERSION_CODE);
		Log.d(TAG, "Client version name = " + VERSION_NAME);

		if (MajorCode > VERSION_CODE / 1000) {
			// Need to update client
			result = RESULT_HIGH;
		} else if (MajorCode < VERSION_CODE / 1000) {
			// Need to pop up to update AZS
			result = RESULT_LOW;
		} else if (MajorCode == VERSION_CODE / 1000) {
			// 2: same major version, different minor version
			result = (MinorCode == VERSION_CODE % 1000) ?
					RESULT_EQUAL : 2;
		}
		return result;
	}

	/**
	 * Example: host 1521900000 minus 1500000000 is 21900000, and /1000 gives 21900, so major is 2
	 * and minor is 19. Against the client minor of 18 the result is 2. Major is compared with
	 * VERSION_CODE/1000, which is also 2.
	 */
	private static int isVersionMatchAPBS(PackageInfo host) {
		int result = RESULT_NOTFOUND;
		int verCode = host.versionCode - 1500000000;
		int MajorCode = verCode / 1000 / 10000;
		int MinorCode = verCode / 1000 / 100 % 100;
		int BuildCode = verCode / 1000 % 100;

		Log.d(TAG, "AZS package = " + host.packageName + ", versionName = " + host.versionName + ", versionCode = " + verCode + ", MajorCode = " + MajorCode + ", MinorCode = " + MinorCode);
		Log.d(TAG, "Client version code = " + APBS_VERSION_CODE);
		Log.d(TAG, "Client version name = " + APBS_VERSION_NAME);

		if (MajorCode > VERSION_CODE / 1000) {
			// Need to update client
			result = RESULT_HIGH;
		} else if (MajorCode < VERSION_CODE / 1000) {
			// Need to pop up to update AZS
			result = RESULT_LOW;
		} else if (MajorCode == VERSION_CODE / 1000) {
			// 2: same major version, different minor version
			result = (MinorCode == (APBS_VERSION_CODE - 1500000000) / 1000 / 100 % 100) ?
					RESULT_EQUAL : 2;
		}
		return result;
	}

	/**
	 * Shows a dialog only for RESULT_NOTFOUND, RESULT_HIGH and RESULT_LOW, and returns the state
	 * it acted on. A null or non-Activity context forces RESULT_NOTFOUND with no dialog. Any other
	 * input, such as 2 or RESULT_NONEED, is returned unchanged with nothing shown.
	 */
	public static int popupVersionResult(Context context, int versionResult, final OnDialogEventListener onDialogEnentListener) {

		int state = versionResult;
		if (context == null) {
			state = RESULT_NOTFOUND;
		} else {
			if (!(context instanceof Activity)) {
				// The context must be an activity instance!
				Log.d(TAG, "Wrong context: Activity context is required.");
				state = RESULT_NOTFOUND;
			} else {

				String title = null;
				String msg = null;
				Resources localRes = context.getResources();
				Resources azsRes = getAZSResources(context);
				// The app label is passed to String.format as the argument of both update
				// messages.
				String appName = localRes.getString(context.getApplicationInfo().labelRes);
				switch (versionResult) {
				case RESULT_NOTFOUND:
					title = getStringFromRes(localRes, azsRes, RES_STRING_ALERT_TITLE, R.string.alert_title);
					msg = getStringFromRes(localRes, azsRes, RES_STRING_ALERT_MSG_NOT_FOUND, R.string.alert_msg_not_found);
					break;
				case RESULT_HIGH:
					title = getStringFromRes(localRes, azsRes, RES_STRING_ALERT_TITLE_UPDATE, R.string.alert_title_update);
					msg = String.format(getStringFromRes(localRes, azsRes, RES_STRING_ALERT_MSG_CLIENT_UPDATE, R.string.alert_msg_client_update), appName);
					break;
				case RESULT_LOW:
					title = getStringFromRes(localRes, azsRes, RES_STRING_ALERT_TITLE_UPDATE, R.string.alert_title_update);
					msg = String.format(getStringFromRes(localRes, azsRes, RES_STRING_ALERT_MSG_AZS_UPDATE, R.string.alert_msg_azs_update), appName);
					break;
				case RESULT_EQUAL:
					// Do nothing
					state = RESULT_EQUAL;
					break;
				default:
					break;
				}

				if (state == RESULT_NOTFOUND ||
						state == RESULT_HIGH ||
						state == RESULT_LOW) {

					// Captured as a final copy so the anonymous listener reports the state the
					// dialog was shown for.
					final int resultState = state;
					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								if (onDialogEnentListener != null) {
									onDialogEnentListener.onPositiveClick(resultState);
								}
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								if (onDialogEnentListener != null) {
									onDialogEnentListener.onNagativeClick(resultState);
								}
								break;
							default:
								break;
							}
						}
					};

					View rootView = View.inflate(context, R.layout.azs_vc_dialog, null);
					if (rootView != null) {
						TextView tv = (TextView) rootView.findViewById(R.id.tv);
						if (tv != null) {
							tv.setText(msg);
						}

						// Not cancelable, so the dialog closes only through OK or Cancel, which
						// are the presses the listener forwards.
						new AlertDialog.Builder(context)
						.setTitle(title)
						.setView(rootView)
						.setPositiveButton(android.R.string.ok, listener)
						.setNegativeButton(android.R.string.cancel, listener)
						.setCancelable(false)
						.show();
					}
				}
			}
		}
		return state;
	}

	/**
	 * Returns the AZS package whenever the AZS feature exists. Otherwise it returns the snm
	 * package only if that service is declared and its app is enabled, and null if not.
	 */
	public static String getSNSPackage(Context context) {
		String pkgName = null;
		if (isAZSFeatureExist(context)) {
			pkgName = "com.teltario.server.azs";
		} else {
			pkgName = isServiceExist(context, "com.teltario.server.snm", "com.teltario.server.snm.SocialNetworkManagerService") ?
					"com.teltario.server.snm" : null;
		}
		return pkgName;
	}

	/**
	 * Same choice as getSNSPackage, but the fallback is the cloudstorage service package.
	 */
	public static String getCFSPackage(Context context) {
		String pkgName = null;
		if (isAZSFeatureExist(context)) {
			pkgName = "com.teltario.server.azs";
		} else {
			pkgName = isServiceExist(context, "com.teltario.service.cloudstorage", "com.teltario.service.cloudstorage.CloudStorageService") ?
					"com.teltario.service.cloudstorage" : null;
		}
		return pkgName;
	}

	/**
	 * getServiceInfo throws NameNotFoundException when the component is not declared, which leaves
	 * false. A declared service still counts only if its application's enabled setting passes
	 * isEnable.
	 */
	private static boolean isServiceExist(Context context, String packageName, String serviceClass) {
		boolean isServiceExist = false;
		if (packageName != null && context != null) {
			try {
				ServiceInfo info = context.getPackageManager().getServiceInfo(
						new ComponentName(packageName, serviceClass),
						PackageManager.GET_META_DATA);
				if (info != null) {
					int enable = context.getPackageManager().getApplicationEnabledSetting(packageName);
					isServiceExist = isEnable(enable);
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}

		return isServiceExist;
	}

	/**
	 * Only DEFAULT and ENABLED count as enabled; DEFAULT means the manifest value stands.
	 */
	private static boolean isEnable(int status) {
		boolean isEnable = false;
		switch (status) {
		case PackageManager.COMPONENT_ENABLED_STATE_DEFAULT:
			isEnable = true;
			break;
		case PackageManager.COMPONENT_ENABLED_STATE_DISABLED:
			isEnable = false;
			break;
		case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED:
			isEnable = false;
			break;
		case PackageManager.COMPONENT_ENABLED_STATE_ENABLED:
			isEnable = true;
			break;
		default:
			isEnable = false;
			break;
		}

		return isEnable;
	}

	/**
	 * Builds a view intent for the store page of packageName; starting it is left to the caller.
	 */
	public static Intent getClientUpdateIntent(String packageName) {
		Intent intent = new Intent();
		// Set the intent action
		intent.setAction(Intent.ACTION_VIEW);
		// Set the data field with the Uri
		intent.setData(Uri.parse("market://details?id=" + packageName));

		return intent;
	}

	public static Intent getAZSUpdateIntent() {
		Intent intent = new Intent();
		// Set the intent action
		intent.setAction(Intent.ACTION_VIEW);
		// Set the data field with the Uri
		intent.setData(Uri.parse("market://details?id=" + PACKAGE_NAME));

		return intent;		
	}

	/**
	 * Loads the AZS package's resources and keeps them only if they hold a non-empty vc_version
	 * string. Otherwise it returns null so getStringFromRes falls back to local strings.
	 */
	private static Resources getAZSResources(Context context) {
		Resources res = null;
		PackageManager pm = context.getPackageManager();
		try {
			res = pm.getResourcesForApplication(PACKAGE_NAME);
			if (res != null) {
				// Check the resources if we got it.
				// hardcoded it to be "vc_version"
				int id = getAZSStringId(res, "vc_version");
				if (id > 0) {
					String version = res.getString(id);
					if (version == null || version.length() <= 0) {
						// The version string is not as expected.
						// FORCE to use our own resources.
						res = null;
					}
				} else {
					// No version string, use our own resources.
					res = null;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			res = null;
			Log.e(TAG, "AZS not found.");
		}
		return res;
	}

	// To get the string from the resources.
	// The strings are kept in our project,
	// but the ones from AZS are preferred when available.
	private static String getStringFromRes(Resources localRes, Resources azsRes, String azsString, int id) {
		String str = null;
		if (azsRes == null) {
			Log.w(TAG, "AZS Resources not found, use local Recources");
			if (localRes == null) {
				Log.e(TAG, "local Recources not found.");
				// if both Resources are null, we return nothing.
				return str;
			}
		}

		if (azsString != null) {
			// Looks the string up by name in the AZS resources; getAZSStringId gives 0 when azsRes
			// is null, which skips this step.
			int mId = getAZSStringId(azsRes, azsString);
			if (mId > 0) {
				str = azsRes.getString(mId);
				if (str != null) {
					return str;
				}
			}
		}

		// Don't find string in AZS, use local one
		str = localRes.getString(id);
		if (str == null) {
			// A placeholder keeps callers from receiving null.
			str = new String("NONE");
		}
		return str;
	}

	// a wrapper for getIdentifier
	private static int getAZSStringId(Resources azsRes, String azsString) {
		if (azsRes != null && azsString != null) {
			return azsRes.getIdentifier(azsString, "string", PACKAGE_NAME);
		} else {
			return 0;
		}
	}
}
