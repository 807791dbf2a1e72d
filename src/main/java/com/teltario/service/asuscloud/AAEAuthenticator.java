/*
 * Registers, logs in and authenticates a device user against a remote account service, returning
 * each outcome as an Android Bundle. The constructor builds a device identifier as the MD5 of the
 * IMEI, else of the Wi-Fi MAC, else of a fixed string, and records the Wi-Fi IPv4 address.
 * Registration and login put a JSON parameter string into an argument map, start a static client
 * service, then read its result. AAEAuthentication reuses a service area cached in shared
 * preferences or fetches one, logs in, caches the area only on success, and joins the returned
 * IDs, tickets and server lists into one "@@"-separated token.
 */
package com.teltario.service.asuscloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import com.teltario.service.asuscloud.client.AAEGetServiceArea;
import com.teltario.service.asuscloud.client.AAERegisteService;
import com.teltario.service.asuscloud.client.AESEncryptor;
import com.teltario.service.asuscloud.client.ASUSAccountLoginService;
import com.teltario.service.asuscloud.client.ASUSWebStorage;
import com.teltario.service.asuscloud.client.LoginAAE;
import com.teltario.service.asuscloud.client.Provision;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class AAEAuthenticator {
	
    private Context mContext = null;
	
	private String mstrServerAreaURL = null;
	private String mstrCUSID = null;
	private String mstrDeviceID = null;
	private String mstrDeviceTicket = null;
	private String mstrUserTicket = null;
	/**
	 * Passed to LoginAAE as the device identifier; the constructor always leaves it set.
	 */
	private String mUniqueID_MD5 = null;
	/**
	 * These counts are static, so every instance shares the values from the latest login, and they
	 * bound the loops that copy the server arrays into the token.
	 */
	private static int mSIPCount = 0;
	private String[] mSIPServer = null;
	private static int mStunCount = 0;
	private String[] mStunServer = null;
	private static int mTurnCount = 0;
	private String[] mTurnServer = null;
	private String mSSOFlag = null;
	private String ipAddress = null;
	
	/**
	 * The IMEI is read only when READ_PHONE_STATE is granted and a telephony service exists;
	 * otherwise the MAC path below supplies the identifier.
	 */
	public AAEAuthenticator(Context context) {		
		mContext = context;
        String imei = null;
        TelephonyManager telephonyManager = null;
        WifiManager w = null;
        WifiInfo wifiInfo = null;
        String mac = null;
        
        
        telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (mContext.checkCallingOrSelfPermission("android.permission.READ_PHONE_STATE") ==
                PackageManager.PERMISSION_GRANTED && telephonyManager != null) {
        	imei = telephonyManager.getDeviceId();
        }
        
        if (imei != null) {
        	mUniqueID_MD5 = AESEncryptor.convertToMD5(imei);
        }
        
        // mac info
        w = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
        wifiInfo = w.getConnectionInfo();
        // ipAddress is still null here, so this records the current Wi-Fi address whenever
        // connection info exists; AAERegiste falls back to it.
        if (ipAddress == null && wifiInfo != null) {
        	ipAddress =  intToIp(wifiInfo.getIpAddress());
        }
        
        // Runs only when no IMEI hash was made, trying the MAC next.
        if (mUniqueID_MD5 == null) {
            Log.d("AAEAuthenticator", "no imei");
            
            // get the mac address
            mac = null;
            if (wifiInfo != null) {
                mac = wifiInfo.getMacAddress();
            }
            
            if (mac != null) {
            	Log.d("AAEAuthenticator", "get MAC address");
            	Log.d("AAEAuthenticator", "MAC address= " + mac);
            	mUniqueID_MD5 = AESEncryptor.convertToMD5(mac);
            } else {
            	Log.d("AAEAuthenticator", "no mac address");
            	// A fixed input keeps the identifier defined on devices with neither IMEI nor MAC.
            	mUniqueID_MD5 = AESEncryptor.convertToMD5("04:16:65:22:51:20");
            }     
            
            Log.d("AAEAuthenticator", "mUniqueID_MD5= " + mUniqueID_MD5);
        }
	}
	
    private String intToIp(int i) {
        return ( i & 0xFF)+ "." +
               ((i >> 8 ) & 0xFF) + "." +
               ((i >> 16 ) & 0xFF) + "." +
               ( i >> 24 & 0xFF );
    }
	
	/**
	 * Returns an empty Bundle if building the JSON throws; otherwise RegistResult holds the
	 * service's code, and RegistReturn is added only when that code is 0.
	 */
	public Bundle AAERegiste(String strEmail, String strPassword, String strRegion ) {
		Bundle result = new Bundle();
		Map<String, String> mapInputArgs = new HashMap<String, String>(); 
		mapInputArgs.put("AppID", "YOUR_APP_ID");
		mapInputArgs.put("AppKey", "YOUR_APP_KEY");
		mapInputArgs.put("ApiID", "w000000012");

		JSONObject json = new JSONObject();
		try {
			json.put("login", strEmail);
			json.put("passwd", strPassword);
			json.put("country", strRegion);

			// Prefers the public address from the lookup service and uses the Wi-Fi address when
			// the lookup yields null.
			String externalIP = getExternalIP();
			Log.d("AAEAuthenticator", "externalIP:" + externalIP);
			if (externalIP == null) json.put("ip", ipAddress);
			else json.put("ip", externalIP);
			json.put("sso_flag", "0,1");

			json.put("provision", Provision.main(mContext));
			json.put("client_sid", ASUSWebStorage.SID);
			json.put("sn", android.os.Build.SERIAL);
			
		} catch (JSONException e) {    			
			e.printStackTrace();
			return result;
		} catch (Exception e) {    			
			e.printStackTrace();
			return result;	
		}
		mapInputArgs.put("ParaJson", json.toString());
		AAERegisteService.fnStart(mapInputArgs);
		
		// Read only after fnStart has run, since the service keeps its outcome in static state.
		int intResult = AAERegisteService.fnIsSuccess();
		result.putInt("RegistResult" ,intResult);
		if (intResult == 0) {
			result.putString("RegistReturn",AAERegisteService.fneGetRegistStatusDesc());
		}

		return result;
	}

	/**
	 * Returns null on a non-200 status, a missing entity, a missing "ip" field or any exception;
	 * the connection manager is shut down in every case.
	 */
	private String getExternalIP() {
		String externalIP = null;
		HttpClient httpClient = new DefaultHttpClient();
		
		try { 			
	    	HttpGet request = new HttpGet("http://ipinfo.io/json");
	    	HttpResponse response = httpClient.execute(request);
	    	JSONObject json = null;						
	    	if(response.getStatusLine().getStatusCode() == 200){
	    		HttpEntity entity = response.getEntity();
				if (entity != null) {    		    		
					InputStream instream = entity.getContent();
					String result = convertStreamToString(instream);					
					Log.d("AAEAuthenticator", "content:" + result);
					json = new JSONObject(result);
					// The null fallback makes an absent field return null, which sends AAERegiste
					// to the local address.
					externalIP = json.optString("ip", null);
				}
			}
	    	
		} catch (Exception e) {			
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		
		return externalIP;
	}
	
	/**
	 * The password as the token carries it: PBKDF2 with a random salt, written as salt:hash in
	 * Base64, which holds no "@@".
	 */
	private static String passwordHash(String password) {
		try {
			// Each call draws a new salt, so the same password gives a different string every
			// time; 16 salt bytes encode to 24 characters and the 32-byte hash to 44, making 69
			// with the colon.
			byte[] salt = new byte[16];
			new SecureRandom().nextBytes(salt);
			byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
					.generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded();
			return Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(hash, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			// An unavailable algorithm surfaces as an unchecked exception rather than an empty
			// string.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Every line, the last included, gets a trailing newline; on a read error the text gathered so
	 * far is returned, and the stream is closed either way.
	 */
	private static String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			} 
		}

		return sb.toString();
	}

	/**
	 * Same flow as AAERegiste with a different ApiID and only login, password and serial, reusing
	 * the RegistResult and RegistReturn keys.
	 */
	public Bundle ASUSAccountLogin(String strEmail, String strPassword) {
		
		Bundle result = new Bundle();
		Map<String, String> mapInputArgs = new HashMap<String, String>(); 
		mapInputArgs.put("AppID", "YOUR_APP_ID");
		mapInputArgs.put("AppKey", "YOUR_APP_KEY");
		mapInputArgs.put("ApiID", "w000000011");

		JSONObject json = new JSONObject();
		try {
			json.put("login", strEmail);
			json.put("passwd", strPassword);
			json.put("sn", android.os.Build.SERIAL);
			
		} catch (JSONException e) {    			
			e.printStackTrace();
			return result;
		} catch (Exception e) {    			
			e.printStackTrace();
			return result;	
		}
		mapInputArgs.put("ParaJson", json.toString());
		ASUSAccountLoginService.fnStart(mapInputArgs);
		
		int intResult = ASUSAccountLoginService.fnIsSuccess();
		result.putInt("RegistResult",intResult);
		if (intResult == 0) {
			result.putString("RegistReturn",ASUSAccountLoginService.fneGetLoginStatusDesc());
		}

		return result;
	}

	/**
	 * Any failure returns errorCode; success returns the account name, account type, SSO flag and
	 * the joined token.
	 */
	public Bundle AAEAuthentication(String strEmail, String strPassword, int intAccountID) {
		
		Bundle result = new Bundle();
		int intRet = -1;
		
        final String ALIS = "pref.asus.account.authenticator";    
        final SharedPreferences sharedPref = mContext.getSharedPreferences(ALIS,0);
        SharedPreferences.Editor editor = null;
		
		mstrServerAreaURL = sharedPref.getString("ServerArea",null);
		
		// With no cached area, the area service is queried with the same credentials before login.
		if (mstrServerAreaURL == null) {
			Log.d("AAEAuthenticator", "no available service area, get service area again...");
			
		    // Get service area			
			AAEGetServiceArea.fnStart(strEmail, strPassword);
			intRet = AAEGetServiceArea.fnIsSuccess();
			if (intRet != 0) {
				// On failure the token keeps the "@@"-separated shape: an empty first field, the
				// password hash, "error" and 0.
				result.putInt("errorCode", intRet);
				result.putString("ssoflag", null);
				result.putString("com.teltario.asusservice.aae","@@" + passwordHash(strPassword) + "@@error@@" + 0);
				return result;				
			}
			mstrServerAreaURL = AAEGetServiceArea.fneGetServerAreaURL();
			
		    if (mstrServerAreaURL == null) {
		    	Log.e("AAEAuthenticator", "======= Error!! Failed to get Service Area URL. =======");
		    	// Code 10 marks a call that reported success but gave no URL.
		    	result.putInt("errorCode", 10);
		    	return result;		
		    }
			
			// Prefix the service area with the https scheme.
			mstrServerAreaURL = "https://" + mstrServerAreaURL;
			
		}
		
		
	    // Login to AAE
	    LoginAAE.fnStart(mstrServerAreaURL, mUniqueID_MD5, strEmail, strPassword);
	    intRet = LoginAAE.fnIsSuccess();
	    
	    // Code 2 with a cached area clears the cache and retries once: the recursive call fetches
	    // a new area, and because the cache is written only on success, it finds no stored area
	    // here and cannot recurse again.
	    if (2 == intRet && sharedPref.getString("ServerArea",null) != null ) {
	    	// if the stored service area couldn't be used, reset it and get the service area again
	    	
	    	editor = sharedPref.edit();
	    	editor.putString("ServerArea",null);
	    	editor.commit();
	    	
	    	result = AAEAuthentication(strEmail, strPassword, intAccountID);
	    	return result;
	    }
	    
	    if (intRet != 0) {
	    	result.putInt("errorCode", intRet);
	    	result.putString("ssoflag", null);
	    	result.putString("com.teltario.asusservice.aae","@@" + passwordHash(strPassword) + "@@error@@" + 0);
	    	return result;
	    }else {
	    	// Caching only after success keeps an area that failed login out of preferences.
	    	editor = sharedPref.edit();
	    	editor.putString("ServerArea",mstrServerAreaURL);
	    	editor.commit();
	    }

		mstrCUSID = LoginAAE.fnGetCUSID();
		mstrDeviceID = LoginAAE.fnGetDeviceID();
		mstrDeviceTicket = LoginAAE.fnGetDeviceTicket();
		mstrUserTicket = LoginAAE.fnGetUserTicket();

		mSIPCount = LoginAAE.fnGetSIPCount();
		mStunCount = LoginAAE.fnGetSTUNCount();
		mTurnCount = LoginAAE.fnGetTURNCount();

		mSIPServer = LoginAAE.fnGetSIPServer();
		mStunServer = LoginAAE.fnGetSTUNServer();
		mTurnServer = LoginAAE.fnGetTURNServer();
		
   
		// Token layout: area, CUSID, device ID, device ticket, user ticket, SIP count, STUN count,
		// TURN count, then the servers, password hash and SSO flag; with counts 1, 2 and 0 exactly
		// three server fields follow, which lets a reader split the variable part.
		String[] tmp = { mstrCUSID, mstrDeviceID, mstrDeviceTicket,	mstrUserTicket,(String.valueOf(mSIPCount)), (String.valueOf(mStunCount)), (String.valueOf(mTurnCount)) };

        StringBuilder buf = new StringBuilder(mstrServerAreaURL);
        for (int i = 0; i < tmp.length ; i++){
                buf.append("@@");
                buf.append(tmp[i]);
        }
        // Each server array must hold at least as many entries as its count.
        for (int i = 0; i < mSIPCount ; i++){
        	buf.append("@@");
            buf.append(mSIPServer[i]);
        }
        for (int i = 0; i < mStunCount; i++){
        	buf.append("@@");
            buf.append(mStunServer[i]);
        }
        for (int i = 0; i < mTurnCount ; i++){
        	buf.append("@@");
            buf.append(mTurnServer[i]);
        }
        
        buf.append("@@");
        buf.append(passwordHash(strPassword));
        
        mSSOFlag = LoginAAE.fnGetSSOFlag();
		buf.append("@@").append(mSSOFlag);

        result.putString("ssoflag", mSSOFlag);
        // These keys match AccountManager's account name and account type keys.
        result.putString("authAccount",strEmail);
        result.putString("accountType","com.teltario.account.asusservice");
        result.putString("com.teltario.asusservice.aae",buf.toString());
        
		return result;
	}
}
