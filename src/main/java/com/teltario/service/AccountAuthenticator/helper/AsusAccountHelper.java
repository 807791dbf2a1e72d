/*
 * Holds two public string keys and a static map from account type to the fully qualified class
 * name of the activity that signs in accounts of that type; the map is filled once when the class
 * loads.
 */
package com.teltario.service.AccountAuthenticator.helper;

import java.util.HashMap;

public class AsusAccountHelper {
public static String KEY_MESSENGER_REPLYTO = "asus_account_messenger_replyTo";
public static String KEY_MSG_WHAT = "asus_account_msg_what";
/**
 * get returns null for an account type that is not listed, and because the map is public and
 * mutable, other code can add entries.
 */
public static HashMap<String, String> sAccountTypeAuthenticator = new HashMap<String, String>();
static {
	sAccountTypeAuthenticator.put("com.teltario.account.asusservice",
			"com.teltario.service.asuscloud.ASUSAccountLoginActivity");
	sAccountTypeAuthenticator.put("com.teltario.account.skydriver",
			"com.teltario.service.OneDriveAuthenticator.SDAuthenticatorActivity");
	sAccountTypeAuthenticator.put("com.teltario.account.baidupcs",
			"com.teltario.service.BaiduPCS.BaiduAuthenticatorActivity");
	sAccountTypeAuthenticator.put("com.teltario.account.aucloud",
			"com.teltario.service.AuCloud.AucAuthenticatorActivity");
	sAccountTypeAuthenticator.put("com.teltario.account.ydcloud",
			"com.teltario.service.yandex.YandexAuthenticatorActivity");
}


}
