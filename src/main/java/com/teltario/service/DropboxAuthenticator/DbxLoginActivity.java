/*
 * Signs the user in to Dropbox by handing off to the installed Dropbox app and passing the outcome
 * back to TokenUtils. onResume builds an authentication intent carrying the app key, a short
 * signature of the app secret and a fresh random state value. It starts that intent only when
 * exactly one matching activity exists and its package is signed with an accepted signature;
 * otherwise it offers the store page. Dropbox replies through onNewIntent, which accepts the token
 * only when the returned state equals the pending one. Success, failure and cancellation all end
 * in authFinished, which clears the pending state, builds a result bundle and closes the activity
 * through feedBack.
 */
package com.teltario.service.DropboxAuthenticator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Messenger;
import android.widget.Toast;

import com.teltario.service.AccountAuthenticator.R;
import com.teltario.service.AccountAuthenticator.helper.TokenUtils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;

public class DbxLoginActivity extends Activity {
	
	/**
	 * TOKEN_KEY, TOKEN_SECRET and TOKEN_USER_ID are read from the Dropbox reply. All five names
	 * also serve as the extras of the result intent that onNewIntent builds and authFinished
	 * reads.
	 */
	private static final String TOKEN_ACCOUNT="ACCOUNT_NAME";
	private static final String TOKEN_TYPE="ACCOUNT_TYPE";
	private static final String TOKEN_USER_ID="UID";
	private static final String TOKEN_KEY="ACCESS_TOKEN";
	private static final String TOKEN_SECRET="ACCESS_SECRET";
	
	private static final String TAG = "DbxLoginActivity";
	
	/**
	 * These three values come from the launch extras or, after recreation, from saved state, and
	 * onSaveInstanceState saves them again. mCallbackId is added to the result bundle in feedBack.
	 */
	private int mMsgWhat;
	private Messenger mMessengerReplyTo;
	private int mCallbackId;
	
	/** The app key and secret. */
	private String appKey;
	private String appSecret;
	/** An arbitrary string used ensure the response is the one we want. */
	private String authStateNonce = null;
	
	private AccountManager mAccountManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		TokenUtils.setRotatable(this, false);
		
		Intent intent = getIntent();
		// The pending nonce is restored from saved state, so a recreated activity can still match
		// the Dropbox reply to its request.
		if(savedInstanceState == null){
			authStateNonce = null;
		}else{
			authStateNonce = savedInstanceState.getString("authStateNonce");
		}
		
		Bundle arg = intent.getExtras();
		// Without launch extras, the request details are taken from the saved state instead.
		if(arg == null){
			mMsgWhat = savedInstanceState.getInt("asus_account_msg_what");
			mMessengerReplyTo = (Messenger)savedInstanceState.getParcelable("asus_account_messenger_replyTo");
			mCallbackId = savedInstanceState.getInt("key_callback_id");
		}else{
			mMsgWhat = arg.getInt("asus_account_msg_what");
			mMessengerReplyTo = (Messenger)arg.getParcelable("asus_account_messenger_replyTo");
			mCallbackId = arg.getInt("key_callback_id");
		}
		mAccountManager = AccountManager.get(this);
	}
	
	  @Override
	    protected void onResume() {
	        super.onResume();
	        if (isFinishing()) {
	            return;
	        }

	        if (authStateNonce != null) {
	            // A request is already pending, so report it as cancelled
	        	authFinished(null);
	            return;
	        }
	        
			String state_Nonce = createStateNonce();
			
			appKey = getResources().getString(R.string.dropbox_app_key);
			appSecret = getResources().getString(R.string.dropbox_app_secret);
			
			Intent intent = new Intent();
			intent.setPackage("com.dropbox.android");
			intent.setAction("com.dropbox.android.AUTHENTICATE_V2");
			intent.putExtra("CONSUMER_KEY", appKey);
			// CONSUMER_SIG holds only the last eight hex digits of the secret's SHA-1 (see
			// getConsumerSig), so the secret itself is not put into the intent.
			intent.putExtra("CONSUMER_SIG", getConsumerSig());
			intent.putExtra("CALLING_PACKAGE", getPackageName());
			intent.putExtra("CALLING_CLASS", getClass().getName());
			intent.putExtra("AUTH_STATE", state_Nonce);
			intent.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK | android.content.Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			
			// The key, signature and state go only to a package whose signature matches an entry
			// in DROPBOX_APP_SIGNATURES.
			if(hasDropboxApp(intent)){
				startActivity(intent);
				
			}else{//no Dropbox
				// Cancel, dismissal and the store button each call authFinished with null, so the
				// caller gets a cancelled result from the dialog whichever way it closes.
				AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.ASUSAccount_AlertDailogStyle);
				alert.setTitle(R.string.dbx_install_title);
				alert.setMessage(R.string.dbx_install_contnet);
				alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						authFinished(null);
					}
				});
				alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
						authFinished(null);
					}
				});
				alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						//Open Dropbox Google Play page
						String storeURL = "market://details?id=com.dropbox.android";
				    	Uri uri = Uri.parse(storeURL);
				    	Intent intent = new Intent(Intent.ACTION_VIEW);
				    	intent.setData(uri);
						// If no app can open market links, startActivity throws and only a toast
						// is shown.
						try{
							startActivity(intent);
						}catch(Exception e){
							Toast.makeText(DbxLoginActivity.this, getResources().getString(R.string.market_app_error), Toast.LENGTH_SHORT).show();
						}
						
						authFinished(null);
					}
				});
				alert.create().show();
			}
			// The nonce is recorded only after the launch decision. If the user later returns from
			// Dropbox without a reply, the next onResume sees it and reports a cancel.
			authStateNonce = state_Nonce;
	  }
	  
	  @Override
	    protected void onNewIntent(Intent intent) {
	        String authStateNoncePrevious = this.authStateNonce;
	        if (authStateNoncePrevious == null) {
	            // no auth request is pending
	            authFinished(null);
	            return;
	        }

	        // A reply without an access token is treated as a cancel.
	        if (!intent.hasExtra(TOKEN_KEY)) {
	        	authFinished(null);
	            return;
	        }
	        
	        // grab the keys
	        String accountName = null;
	        String accountType = null;
	        // The account name and type come from the first Dropbox account on the device, not
	        // from the reply. Both stay null when there is no such account.
	        Account[] accs = mAccountManager.getAccountsByType("com.dropbox.android.account");
	        if (accs != null && accs.length > 0) {
	        	accountName = accs[0].name;
	        	accountType = accs[0].type;
	        }
	        String token = intent.getStringExtra(TOKEN_KEY);
	        String secret = intent.getStringExtra(TOKEN_SECRET);
	        
	        String uid = intent.getStringExtra(TOKEN_USER_ID);
	        String authStateCurrent = intent.getStringExtra("AUTH_STATE");
	        // validate the state is the same
	        Intent resultIntent = null;
	        // All four values must be non-null and non-empty, and the returned state must equal
	        // the nonce saved before launch. Otherwise resultIntent stays null and authFinished
	        // reports a cancel.
	        if (token != null
	                && !token.equals("")
	                && secret != null
	                && !secret.equals("")
	                && uid != null
	                && !uid.equals("")
	                && authStateCurrent != null
	                && !authStateCurrent.equals("")) {
	            if (authStateNoncePrevious.equals(authStateCurrent)) {
	            	resultIntent = new Intent();
	            	resultIntent.putExtra(TOKEN_ACCOUNT, accountName);
		            resultIntent.putExtra(TOKEN_TYPE, accountType);
	                resultIntent.putExtra(TOKEN_KEY, token);
	                resultIntent.putExtra(TOKEN_SECRET, secret);
	                resultIntent.putExtra(TOKEN_USER_ID, uid);
	                
	            }
	        }
        	authFinished(resultIntent);
	  } 
	  
	private void authFinished(Intent intent) {
		// Clearing the nonce first means a later onResume or onNewIntent no longer sees a pending
		// request.
		authStateNonce = null;
		Bundle arg = new Bundle();
		arg.putString("TOKEN_ACTION_COMMAND", "token_action_get");
		if (intent != null) {
			arg.putString("authAccount", intent.getStringExtra(TOKEN_ACCOUNT));
			arg.putString("accountType", intent.getStringExtra(TOKEN_TYPE));
			// The uid must be a decimal number that fits in a long, or Long.parseLong throws.
			// DbxResult then renders uid, token and secret as the token text.
			DbxResult dbxResult = new DbxResult(Long.parseLong(intent.getStringExtra(TOKEN_USER_ID)),
					intent.getStringExtra(TOKEN_KEY), intent.getStringExtra(TOKEN_SECRET));
			arg.putString("authtoken", dbxResult.toString());
			
			// save the last account and token
			SharedPreferences pref = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("dropbox_account", intent.getStringExtra(TOKEN_ACCOUNT));
			editor.putString("dropbox_token", dbxResult.toString());
			// apply writes asynchronously, so the activity does not wait for storage before
			// finishing.
			editor.apply();
			
		}else{//token request cancelled or failed
			arg.putString("KEY_TOKEN_ACTION_RESULT", "token_action_result_cancel");
		}
		feedBack(arg);
	}
	  
	  
	
	private boolean hasDropboxApp(Intent intent) {
        PackageManager pm = getPackageManager();
        List<ResolveInfo> matches = pm.queryIntentActivities(intent, 0);
        // Zero matches or more than one both fail, so the intent is not launched when another app
        // also answers the Dropbox action.
        if (matches == null || 1 != matches.size()) {
            return false;
        }

        ResolveInfo ri = pm.resolveActivity(intent, 0);
        if (ri == null) {
            return false;
        }

        PackageInfo info;
        try {
            // GET_SIGNATURES fills info.signatures, which the loop below compares with the
            // accepted list.
            info = pm.getPackageInfo(ri.activityInfo.packageName,
                    PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }

        // Check that the installed Dropbox app has one of the acceptable
        // signatures.
        for (Signature signature : info.signatures) {
            for (String signatureString : DROPBOX_APP_SIGNATURES) {
                // toCharsString gives the signature bytes as hex text, compared as whole strings.
                // One matching signature in the package is enough.
                if (signatureString.equals(signature.toCharsString())) {
                    return true;
                }
            }
        }
        return false;
    }

    private String getConsumerSig() {
        MessageDigest md;
        try {
            // If no SHA-1 provider exists, the signature is an empty string rather than an
            // exception.
            md = MessageDigest.getInstance( "SHA-1" );
        } catch (NoSuchAlgorithmException x) {
        	x.printStackTrace();
        	return "";
        }
        md.update(appSecret.getBytes(), 0, appSecret.length());
        byte[] result = md.digest();
        BigInteger bigInt = new BigInteger(1, result);
        // SHA-1 gives 20 bytes, which %040X prints as 40 uppercase hex digits with leading zeros
        // kept. substring(32) then returns the last 8. Even a digest that starts with 0x00 yields
        // 40 characters, so the cut always takes the same tail.
        String hashtext = String.format("%1$040X", bigInt);
        return hashtext.substring(32);
    }

    private static String createStateNonce() {
        // 16 random bytes become 32 lowercase hex characters. Masking with 0xff keeps negative
        // bytes two digits wide, so byte -1 prints as ff.
        SecureRandom sr = new SecureRandom();
        byte[] bytes = new byte[16];
        sr.nextBytes(bytes);

        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private void feedBack(Bundle bundle){
    	// Every result bundle gets the callback id read at launch before TokenUtils receives it.
    	// The activity then finishes, whatever the result.
    	bundle.putInt("key_callback_id", mCallbackId);
    	TokenUtils.getInstance(getApplicationContext()).feedBack(bundle);
    	finish();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
		 if(outState==null) return;
         super.onSaveInstanceState(outState);
         
         outState.putInt("asus_account_msg_what", mMsgWhat);
         outState.putParcelable("asus_account_messenger_replyTo", mMessengerReplyTo);
         outState.putInt("key_callback_id", mCallbackId);
         outState.putString("authStateNonce", authStateNonce);
    }

    /**
     * Holds two accepted signatures in toCharsString form. hasDropboxApp accepts the Dropbox
     * package only if one of its signatures equals an entry here.
     */
    static private final String[] DROPBOX_APP_SIGNATURES = {
        "308202223082018b02044bd207bd300d06092a864886f70d01010405003058310b3009060355040613025553310b3009060355040813024341311630140603550407130d53616e204672616e636973636f3110300e060355040a130744726f70626f783112301006035504031309546f6d204d65796572301e170d3130303432333230343930315a170d3430303431353230343930315a3058310b3009060355040613025553310b3009060355040813024341311630140603550407130d53616e204672616e636973636f3110300e060355040a130744726f70626f783112301006035504031309546f6d204d6579657230819f300d06092a864886f70d010101050003818d0030818902818100ac1595d0ab278a9577f0ca5a14144f96eccde75f5616f36172c562fab0e98c48ad7d64f1091c6cc11ce084a4313d522f899378d312e112a748827545146a779defa7c31d8c00c2ed73135802f6952f59798579859e0214d4e9c0554b53b26032a4d2dfc2f62540d776df2ea70e2a6152945fb53fef5bac5344251595b729d4810203010001300d06092a864886f70d01010405000381810055c425d94d036153203dc0bbeb3516f94563b102fff39c3d4ed91278db24fc4424a244c2e59f03bbfea59404512b8bf74662f2a32e37eafa2ac904c31f99cfc21c9ff375c977c432d3b6ec22776f28767d0f292144884538c3d5669b568e4254e4ed75d9054f75229ac9d4ccd0b7c3c74a34f07b7657083b2aa76225c0c56ffc",

        "308201e53082014ea00302010202044e17e115300d06092a864886f70d01010505003037310b30090603550406130255533110300e060355040a1307416e64726f6964311630140603550403130d416e64726f6964204465627567301e170d3131303730393035303331375a170d3431303730313035303331375a3037310b30090603550406130255533110300e060355040a1307416e64726f6964311630140603550403130d416e64726f696420446562756730819f300d06092a864886f70d010101050003818d003081890281810096759fe5abea6a0757039b92adc68d672efa84732c3f959408e12efa264545c61f23141026a6d01eceeeaa13ec7087087e5894a3363da8bf5c69ed93657a6890738a80998e4ca22dc94848f30e2d0e1890000ae2cddf543b20c0c3828deca6c7944b5ecd21a9d18c988b2b3e54517dafbc34b48e801bb1321e0fa49e4d575d7f0203010001300d06092a864886f70d0101050500038181002b6d4b65bcfa6ec7bac97ae6d878064d47b3f9f8da654995b8ef4c385bc4fbfbb7a987f60783ef0348760c0708acd4b7e63f0235c35a4fbcd5ec41b3b4cb295feaa7d5c27fa562a02562b7e1f4776b85147be3e295714986c4a9a07183f48ea09ae4d3ea31b88d0016c65b93526b9c45f2967c3d28dee1aff5a5b29b9c2c8639"
    };
}
