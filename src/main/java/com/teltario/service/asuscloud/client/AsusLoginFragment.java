/*
 * Sign-in screen that collects a username and password, authenticates them off the main thread
 * against two backends, stores the account and its tokens, and returns a result to the hosting
 * activity. A sign-in click, or credentials stashed in the host and picked up in onResume, starts
 * the login task. Its bundle flows through onAuthenticationResult. From there it goes either to
 * onAuthenticationFailed, which shows a message and restores the form, or to addAccount and then
 * setResult, which finish the activity. The host activity is cast both to its login-activity class
 * and to the proxy interface, so it must implement both.
 */
package com.teltario.service.asuscloud.client;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.service.AccountAuthenticator.R;
import com.teltario.service.AccountAuthenticator.helper.CloudsProvider;
import com.teltario.service.AccountAuthenticator.helper.TokenUtils;
import com.teltario.service.asuscloud.AAEAuthenticator;
import com.teltario.service.asuscloud.ASUSAccountLoginActivity;
import com.teltario.service.asuscloud.ConstantValue;

public class AsusLoginFragment extends AccountFragment implements View.OnClickListener, View.OnFocusChangeListener {
	public static String TAG = "AsusLoginFragment";
	private AccountManager mAccountManager;
	private AutoCompleteTextView loginIdEdit;
	private EditText passwordEdit;
	private TextView errorMessage;
	private Button signinBtn;
	private TextView forgetPassword;
	private LinearLayout loadingView;
	private ScrollView uiView;
	private CheckBox cb_showPasswd;
	private AlertDialog mAlertAbout;
	private Context mContext;
	/**
	 * Credentials captured on the main thread before the task starts and read by doInBackground;
	 * onResume may fill them from the host instead of the form.
	 */
	public String mUsername = null;
	private String mPassword = null;
	private boolean isAutoLogin = false;
	/**
	 * Chooses which rememberaccount value addAccount writes.
	 */
	private boolean isRemoveAccount = false;
	private AESEncryptor mEncryptor;
	/**
	 * Set by signinAccount; onHomeAsUp cancels the task and clears this field.
	 */
	private ASUSLoginTask mASUSLoginTask = null;
	/**
	 * Success bundle saved by onAuthenticationResult; setResult reads the account name, type and
	 * token from it, so it must be set before addAccount runs.
	 */
	private Bundle mResult = null;
	/**
	 * Token label requested by the host; setResult returns the aae or aws token only when it
	 * equals that exact string, otherwise no auth token is put in the result.
	 */
	private String mAuthTokenLable = null;
	public static String INTEGRATE_REPLAY = "asus_account_integrate_replay";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If the host is in relogin mode it is finished and the one-account alert is shown, but
		// creation still continues.
		checkRelogin();
		mContext = getActivity();
		mEncryptor = new AESEncryptor(mContext);
		mAccountManager = AccountManager.get(getActivity()
				.getApplicationContext());
		// The host must be the login activity class, or this cast throws ClassCastException.
		mAuthTokenLable = ((ASUSAccountLoginActivity)getActivity()).getmAuthTokenLable();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.asus_login_fragment, container, false);
		
		initView(view);

		// Start with the form shown and the spinner hidden; signinAccount swaps these.
		loadingView.setVisibility(View.INVISIBLE);
		uiView.setVisibility(View.VISIBLE);
		
		return view;
	}

	@Override
	public void onDestroy() {
		// Runs first, so when the fragment is still visible, the override of onHomeAsUp below
		// cancels any running login task before references are dropped.
		super.onDestroy();
		Log.d(TAG, "onDestroy");
		if (loginIdEdit != null)
			loginIdEdit.setOnFocusChangeListener(null);
		if (passwordEdit != null)
			passwordEdit.setOnFocusChangeListener(null);
		mAccountManager = null;
		mEncryptor = null;
		if (mAlertAbout != null) {
			mAlertAbout.dismiss();
			mAlertAbout = null;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result code other than 100000 closes the hosting activity.
		if (resultCode != 100000)
			((ASUSAccountLoginActivity)getActivity()).finish();
	}

	private void initView(View view){
		// The id field also handles clicks, so tapping it opens the suggestion dropdown.
		loginIdEdit = (AutoCompleteTextView)view.findViewById(R.id.login_id_edit);
		loginIdEdit.setOnClickListener(this);
		passwordEdit = (EditText)view.findViewById(R.id.login_password_edit);
		
		errorMessage = (TextView)view.findViewById(R.id.error_message);
		forgetPassword = (TextView)view.findViewById(R.id.forget_password);
		forgetPassword.setOnClickListener(this);
		cb_showPasswd = (CheckBox) view.findViewById(R.id.login_show_passwd);
		cb_showPasswd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Checked shows the password as plain text; unchecked masks it again.
				if (cb_showPasswd.isChecked() == true) {
				    	passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				    } else {
				    	passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
				    }
				    // Puts the cursor at the end so typing continues after the existing characters
				    // once the transformation changes.
				    setCursor();
			}
			
		});
		
		loadingView = (LinearLayout)view.findViewById(R.id.loading);
		uiView = (ScrollView)view.findViewById(R.id.login_ui);
		signinBtn = (Button)view.findViewById(R.id.sign_in);
		signinBtn.setOnClickListener(this);
		
		Intent intent = getActivity().getIntent();
		// "authAccount" is the AccountManager account-name key; when the caller passes a name, it
		// is prefilled and made non-focusable so only the password is entered.
		mUsername = intent.getStringExtra("authAccount");
		if (mUsername != null) {
			loginIdEdit.setText(mUsername);
			loginIdEdit.setFocusable(false);
		}
		
	}
	
	
	/**
	 * Used for credentials handed over by the host; the flag makes setResult show a success toast.
	 */
	private void autoLogin() {
		checkRelogin();
		isAutoLogin = true;
		signinAccount();
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		int viewId = v.getId();
		switch (viewId) {
		case R.id.login_id_edit:
			// Opens the suggestion list whenever the id field gains focus.
			if (hasFocus) {
				Log.d("ASUSServiceAccountAuthenticator", "show dropdown");
				loginIdEdit.showDropDown();
			}
			break;

		
		}
	}
	
	@Override
	public void onHomeAsUp(){
		// While a sign-in is in progress, up cancels it and returns to the form instead of leaving
		// the page.
		if(loadingView.getVisibility() == View.VISIBLE){
			loadingView.setVisibility(View.GONE);
			uiView.setVisibility(View.VISIBLE);
			if(mASUSLoginTask != null){
				// Per AsyncTask, a cancelled task does not run onPostExecute, so a late result
				// cannot finish the activity.
				mASUSLoginTask.cancel(true);
				mASUSLoginTask = null;
			}
		}else{
			// No login is running, so the base class asks the host to show page 0.
			super.onHomeAsUp();
		}
		
	}
	

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (R.id.login_id_edit == viewId) {
			loginIdEdit.showDropDown();
		}else if (R.id.forget_password == viewId) {
			// Opens the password-recovery page in whatever app handles VIEW for that address.
			Intent intent = new Intent("android.intent.action.VIEW", Uri
					.parse("https://account.example/forgot.aspx"));
			startActivity(intent);
		}else if (R.id.sign_in == viewId) {
			// "input_method" is Context.INPUT_METHOD_SERVICE; the keyboard is hidden before the
			// spinner replaces the form.
			InputMethodManager imm = ((InputMethodManager) getActivity().getSystemService("input_method"));
			imm.hideSoftInputFromWindow(loginIdEdit.getWindowToken(), 0);
	
			// Snapshot the fields now, because the background task reads these members, not the
			// views.
			mUsername = loginIdEdit.getText().toString();
			mPassword = passwordEdit.getText().toString();
			
			checkRelogin();
			signinAccount();
		}
	}
	
	private void signinAccount() {
		// Clears earlier failure text; execute returns at once, so the spinner appears before any
		// result arrives.
		errorMessage.setText("");
		mASUSLoginTask = new ASUSLoginTask();
        mASUSLoginTask.execute();
	    loadingView.setVisibility(View.VISIBLE);
	    uiView.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Runs the network logins off the main thread and returns one bundle, which
	 * onAuthenticationResult interprets on the main thread.
	 */
	public class ASUSLoginTask extends AsyncTask<Void, Void, Bundle>{

		@Override
		protected Bundle doInBackground(Void... params) {
			Bundle data = new Bundle();
			// Empty input short-circuits with codes 11 and 12 without contacting any server;
			// onAuthenticationFailed maps them to the no-username and no-password messages.
			if (mUsername == null || mUsername.length() == 0) {
				data.putInt("errorCode", 11);
				return data;
			}
			if (mPassword == null || mPassword.length() == 0) {
				data.putInt("errorCode", 12);
				return data;
			}
			
			// The three calls run one after another; the third call's return value is not used.
			AAEAuthenticator aaeAuth = new AAEAuthenticator(mContext);
    		Bundle aae_result = aaeAuth.AAEAuthentication(mUsername, mPassword ,0);
    		
    		Bundle aws_result = new AWSLogin(mContext).authenticate(mUsername, mPassword);
    		
    		aaeAuth.ASUSAccountLogin(mUsername, mPassword);
    		
    		String aae_ssoflag = aae_result.getString("ssoflag", null);
    		String aws_ssoflag = aws_result.getString("ssoflag", null);
    		Log.d(TAG, "ASUSLoginTask aws_ssoflag:"+aws_ssoflag+", aae_ssoflag:"+aae_ssoflag);
    		int aae_errorcode = aae_result.getInt("errorCode", 0);
    		int aws_errorcode = aws_result.getInt("errorCode", 0);
    		Log.d(TAG, "ASUSLoginTask aae_errorCode:"+aae_errorcode+", aws_errorCode:"+aws_errorcode);
    		// Only the AWSLogin code decides success, and the AAEAuthenticator code is only
    		// logged. Example: aws 0 with aae 3 still succeeds, while aws 3 yields a bundle
    		// holding just errorCode 3.
    		int errorCode = aws_errorcode;
    		if(aws_errorcode == 0){
    			data.putString(AccountManager.KEY_ACCOUNT_NAME, mUsername);
        		data.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.teltario.account.asusservice");
        		// aws_result is merged last, so its value wins on duplicate keys such as ssoflag;
        		// addAccount later reads the two token entries from this merged bundle.
        		data.putAll(aae_result);
        		data.putAll(aws_result);
       		
    		}
    		// Overwrites any errorCode copied in by putAll, so the bundle carries the AWSLogin
    		// code.
    		data.putInt("errorCode", errorCode);
    		return data;
		}
		
		@Override
	    protected void onPostExecute(final Bundle bundle){
	    	onAuthenticationResult(bundle);
	    }
		
	}
	

	public void onAuthenticationResult(Bundle result) {
		// The task can finish after the fragment is detached or while the host is finishing; the
		// result is then dropped.
		if (getActivity() == null
		      || (getActivity() != null && getActivity().isFinishing())) {
			
			return;
		}
		String accountType = result.getString("accountType");
		String AuthAccount = result.getString(AccountManager.KEY_ACCOUNT_NAME);
		// doInBackground puts errorCode on each of its return paths, so the default 5 matters only
		// for bundles from other callers.
		int error = result.getInt("errorCode", 5);
		
		// The account name is present only when the AWSLogin code was 0, so its absence means
		// failure.
		if (AuthAccount == null || AuthAccount == "" || AuthAccount.length() == 0) {
			int errorCode = result.getInt("errorCode");
			onAuthenticationFailed(errorCode);
		} else {
			if (error == 0){
				// Stored before addAccount because setResult, called at its end, reads from
				// mResult.
				mResult = result;
				// accountType is the KEY_ACCOUNT_TYPE entry, whose key string is "accountType",
				// set in doInBackground.
				addAccount(new Account(AuthAccount, accountType), result);
			}
			else
				onAuthenticationFailed(error);
		}
	}

	public void addAccount(Account account, Bundle data) {
		// Stored encrypted with AESEncryptor; the copy in the activity result is instead an MD5 of
		// the trimmed, lowercased password.
		String password = mEncryptor.encryption(mPassword);
		String aae_authToken = data.getString("com.teltario.asusservice.aae", null);
		String aws_authToken = data.getString("com.teltario.asusservice.aws", null);
		// Reads ssoflag from the merged bundle, where the AWSLogin value replaced the AAE one if
		// both were present.
		String aae_ssoflag = data.getString("ssoflag", null);
		
		TokenUtils tokenutils = TokenUtils.getInstance(getActivity());
		
		// With a registered authenticator for this type, the data goes into AccountManager;
		// otherwise only the two tokens are written to CloudsProvider, with no account or password
		// stored.
		if (tokenutils.hasAuthenticator(account.type)) {
				// addAccountExplicitly returns false when the account already exists, so the
				// password is updated in place instead.
				if (!mAccountManager.addAccountExplicitly(account, password, null)) {
					Log.w(TAG, "===== already has this account, setPassword instead =====");
					mAccountManager.setPassword(account, password);
				}
				
				if(isRemoveAccount){
					mAccountManager.setUserData(account, "com.teltario.account.rememberaccount", "remove account");
				}else{
					mAccountManager.setUserData(account, "com.teltario.account.rememberaccount", ConstantValue.REMEMBER_ACCOUNT);
				}
				// Tokens are cached under the same labels that setResult uses to pick the returned
				// token.
				mAccountManager.setAuthToken(account, "com.teltario.asusservice.aae", aae_authToken);
				mAccountManager.setAuthToken(account, "com.teltario.asusservice.aws", aws_authToken);
				if(aae_ssoflag != null)
					mAccountManager.setUserData(account, "ssoflag", aae_ssoflag);
		} else {
			CloudsProvider provider = CloudsProvider.getInstance(mContext);
			provider.insertToken(account, "com.teltario.asusservice.aae", aae_authToken);
			provider.insertToken(account, "com.teltario.asusservice.aws", aws_authToken);
		}
		// Runs after both branches and finishes the activity with the success result.
		setResult();
	}

	private void onAuthenticationFailed(int errorCode) {
		
		// Restores the form so the user can edit the input and retry.
		loadingView.setVisibility(View.GONE);
		uiView.setVisibility(View.VISIBLE);
		
		String failed = null;
		// Example: an AWSLogin code of 3 shows no_device; codes not listed here, such as 8, fall
		// back to signin_failed.
		switch (errorCode) {
		case 1:
			failed = getResources().getString(R.string.signin_failed);
			break;
		case 2:
			failed = getResources().getString(R.string.invalid_server_id);
			break;
		case 3:
			failed = getResources().getString(R.string.no_device);
			break;
		case 4:
			failed = getResources().getString(R.string.no_right);
			break;
		case 5:
			failed = getResources().getString(R.string.no_user_exist);
			break;
		case 6:
			failed = getResources().getString(R.string.server_error);
			break;
		case 7:
			failed = getResources().getString(R.string.invalid_xml);
			break;
		case 10:
			failed = getResources().getString(R.string.unsupported_area);
			break;
		case 11:
			failed = getResources().getString(R.string.no_username);
			break;
		case 12:
			failed = getResources().getString(R.string.no_password);
			break;
		default:
			failed = getResources().getString(R.string.signin_failed);
			break;
		}
		errorMessage.setText(failed);
		Log.d(TAG, "AAE error:" + String.valueOf(errorCode));
	}

	private void setResult() {
		Intent intent = new Intent("com.teltario.accounts.addasus");
		Bundle bundle = new Bundle();
		// Only the token matching the requested label is returned; any other label leaves
		// KEY_AUTHTOKEN out.
		if ("com.teltario.asusservice.aae".equals(mAuthTokenLable))
			bundle.putString(AccountManager.KEY_AUTHTOKEN, mResult.getString("com.teltario.asusservice.aae"));
		else if ("com.teltario.asusservice.aws".equals(mAuthTokenLable))
			bundle.putString(AccountManager.KEY_AUTHTOKEN, mResult.getString("com.teltario.asusservice.aws"));
		bundle.putString(AccountManager.KEY_ACCOUNT_NAME, mResult.getString(AccountManager.KEY_ACCOUNT_NAME));
		bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, mResult.getString(AccountManager.KEY_ACCOUNT_TYPE));
		bundle.putString("authTokenLabelKey", mAuthTokenLable);
		// mPassword is non-null here because the task rejects a null or empty password before
		// success is possible.
		bundle.putString(AccountManager.KEY_PASSWORD, AESEncryptor.convertToMD5(mPassword.trim().toLowerCase()));
		// The same bundle goes into the result intent and, below, to the host's
		// setAccountAuthenticatorResult.
		intent.putExtras(bundle);

		
		((ASUSAccountLoginActivity)getActivity()).setResult(Activity.RESULT_OK, intent);
		((ASUSAccountLoginActivity)getActivity()).setAccountAuthenticatorResult(bundle);
		// Only credential handoffs from onResume show the success toast; the flag is reset so a
		// later manual sign-in does not.
		if(isAutoLogin){
			isAutoLogin = false;
			Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.asus_registe_success_title), Toast.LENGTH_LONG).show();
		}
		
		loadingView.setVisibility(View.GONE);
		getActivity().finish();
	    
	}
	
	
	
	
	
	/**
	 * Selection applies only to Spannable text; for other CharSequence types the cursor is left
	 * alone.
	 */
	private void setCursor(){
		CharSequence text = passwordEdit.getText();
		if(text instanceof Spannable){
			Spannable spanText = (Spannable) text;
			Selection.setSelection(spanText, text.length());
		}
	}
	
	
	@Override
	public void onResume() {
		AsusLoginProxy asusLoginProxy = ((AsusLoginProxy)getActivity());
		// Credentials stashed in the host trigger an automatic login; clearing them first stops
		// the next resume from logging in again.
		if (asusLoginProxy.getUserName() != null) {
			mUsername = asusLoginProxy.getUserName();
			mPassword = asusLoginProxy.getPassword();
			asusLoginProxy.setUserInfo(null, null);
			autoLogin();
		}
		super.onResume();
	}
	
	private void checkRelogin() {
		ASUSAccountLoginActivity activity = (ASUSAccountLoginActivity)getActivity();
		// In relogin mode the host is finished and the only-one-account alert is shown; callers
		// continue regardless.
		if(activity.isRelogin()){
			activity.finish();
			Toast.makeText(activity, activity.getResources().getString(R.string.asus_account_only_one_alert), Toast.LENGTH_LONG)
			.show();
		}
	}
}
