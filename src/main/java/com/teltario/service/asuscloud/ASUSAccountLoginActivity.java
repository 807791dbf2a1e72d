/*
 * Runs the account sign-in screen for accounts of type com.teltario.account.asusservice, showing a
 * startup, a register or a sign-in page as a fragment inside a TabHost whose tab strip and tab
 * content are blank. onCreate records the app version, calls finish and shows a toast when
 * isRelogin reports an account already in place, then builds the view; initView picks the first
 * page from saved state or the KEY_EVENT extra, and onResume shows it through turnToPage. Back and
 * the action-bar up button go through TabsAdapter to whichever page fragment is visible. As
 * AsusLoginProxy it keeps the user name and password the pages hand it.
 */
package com.teltario.service.asuscloud;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.service.AccountAuthenticator.R;
import com.teltario.service.AccountAuthenticator.helper.TokenUtils;
import com.teltario.service.asuscloud.client.AccountFragment;
import com.teltario.service.asuscloud.client.AsusLoginFragment;
import com.teltario.service.asuscloud.client.AsusLoginProxy;
import com.teltario.service.asuscloud.client.AsusRegisterFragment;
import com.teltario.service.asuscloud.client.AsusStartupFragment;

import java.util.ArrayList;

public class ASUSAccountLoginActivity extends AccountAuthenticatorActivity
		implements AsusLoginProxy {
	/**
	 * Page ids double as TabHost tab indexes, matching the order of mFragmentTags and mClss, so
	 * ID_SIGNIN (2) selects AsusLoginFragment.
	 */
	public final int ID_NOACTION = -1;
	public final int ID_STARTUP = 0;
	public final int ID_REGISTER = 1;
	public final int ID_SIGNIN = 2;
	private static final String TAG = ASUSAccountLoginActivity.class
			.getSimpleName();

	/**
	 * Page that onResume shows: restored from saved state, defaulted to ID_STARTUP by initView,
	 * and updated by turnToPage.
	 */
	private int mSelectedTab = ID_NOACTION;
	private Context mContext;
	private TabsAdapter mTabAdapter;
	/**
	 * Set by isRelogin from the authTokenLabelKey extra, so it is null until onCreate has run that
	 * check.
	 */
	private String mAuthTokenLable = null;

	public String getmAuthTokenLable() {
		return mAuthTokenLable;
	}

	/**
	 * Held only in memory for the page fragments; onSaveInstanceState does not keep them, so they
	 * are lost when the activity is recreated.
	 */
	private String mUserName = null;
	private String mPassword = null;
	public static String mVersionName = null;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			mSelectedTab = savedInstanceState.getInt("selected_tab",
					ID_NOACTION);
		}

		// Get version name
		try {
			mVersionName = getPackageManager().getPackageInfo(getPackageName(),
					0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		TokenUtils.setRotatable(this, getResources().getBoolean(R.bool.ratatable));

		// Only one can logging in.
		if(isRelogin()) {
			// finish() only requests closing, so the toast still shows and initView below still
			// runs.
			finish();
			Toast.makeText(
					this,
					getResources().getString(
							R.string.asus_account_only_one_alert),
					Toast.LENGTH_LONG).show();
		}

		initView();		
	}

	/**
	 * Checks for any active or connecting network, not Wi-Fi specifically; with none it shows a
	 * dialog and returns true, a result onResume ignores.
	 */
	private boolean checkWiFiNetwork() {
		ConnectivityManager connectMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo info = connectMgr.getActiveNetworkInfo();
		if (info == null || !info.isConnectedOrConnecting()) {
			TokenUtils.alertWiFiDialog(this, getString(R.string.no_network));	
			return true;
		}		
		return false;
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		if (outState == null)
			return;

		super.onSaveInstanceState(outState);

		// The tab index equals the page id, so onCreate reads it straight back into mSelectedTab.
		outState.putInt("selected_tab", mTabAdapter.getCurrentTab());
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only the startup page is rebuilt here: initView inflates the layout again and makes a
		// new TabsAdapter, while the coloured bar is resized in either case.
		if (mSelectedTab == ID_STARTUP)
			initView();

		updateColorfulTextView();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			mTabAdapter.onHomeAsUp();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onStop() {
		super.onStop();		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void turnToPage(final int index) {
		try {
			mTabAdapter.turnToPage(index);
		} catch (Exception e) {
			Log.e(TAG, "turnToPage Exception:" + e.toString());
		}

	}

	@SuppressLint("ResourceAsColor")
	private void updateColorfulTextView() {
		TextView tv = (TextView) findViewById(R.id.textViewColorful);
		if (tv == null)
			return;

		// Covers the status bar and action bar together, e.g. 63 px plus 147 px gives 210 px;
		// below API 18 only the height changes.
		tv.setHeight(getStatusBarHeight() + getActionBarHeight());
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
			return;

		tv.setBackgroundColor(mContext.getResources().getColor(
				R.color.theme_color));

	}

	private void initView() {
		// Must come before new TabsAdapter, whose constructor looks up android.R.id.tabhost in
		// this layout.
		setContentView(R.layout.asus_account_activity);

		if (mSelectedTab == ID_NOACTION)
			mSelectedTab = ID_STARTUP;

		Bundle bundle = getIntent().getExtras();
		mContext = this;
		mTabAdapter = new TabsAdapter(this);
		if (bundle != null) {
			// "register" selects page 1 and "sign_in" page 2, overriding a restored page; any
			// other value keeps the page already chosen.
			String keyEvent = bundle.getString("KEY_EVENT", null);
			if (keyEvent != null && keyEvent.length() > 0) {
				if (keyEvent.equals("register"))
					mSelectedTab = ID_REGISTER;

				if (keyEvent.equals("sign_in"))
					mSelectedTab = ID_SIGNIN;
			}
		}

		mTabAdapter.setup();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each resume shows mSelectedTab again, resizes the bar and repeats the network warning.
		turnToPage(mSelectedTab);
		updateColorfulTextView();	
		checkWiFiNetwork();
	}

	private int getStatusBarHeight() {
		Display display = getWindowManager().getDefaultDisplay();
		if (display != null && display.getDisplayId() != Display.DEFAULT_DISPLAY)	
            return 0;        	                    

		int result = 0;
		// Reads the platform status_bar_height dimension; the height stays 0 if that resource is
		// not found.
		int resourceId = getResources().getIdentifier("status_bar_height",
				"dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	private int getActionBarHeight() {
		TypedValue tv = new TypedValue();
		getBaseContext().getTheme().resolveAttribute(
				android.R.attr.actionBarSize, tv, true);
		return getResources().getDimensionPixelSize(tv.resourceId);
	}

	@Override
	public void onBackPressed() {
		// Back never reaches the default handler; leaving the screen is up to the visible
		// fragment's onHomeAsUp.
		mTabAdapter.onHomeAsUp();
	}
	
	/**
	 * To check cloud across logining or not.
	 * @return boolean  relogin or not.
	 */
	public boolean isRelogin() {
		boolean relogin = false;
		boolean isRefresh = false;
		int isModify = 0;

		Intent intent = getIntent();
		AccountManager AM = AccountManager.get(this);

		mAuthTokenLable = intent.getStringExtra("authTokenLabelKey");
		Account[] account = AM.getAccountsByType("com.teltario.account.asusservice");
		isRefresh = intent.getBooleanExtra("REFRESH", false);

		// Accounts missing a saved token are removed so that login can be retried.
		for(Account acc : account) {
			boolean bInvalidAcct = false;
			// An account is kept only with both tokens: the aae token is read only when an aws
			// token exists, so missing either leaves authToken empty; e.g. aws present and aae
			// absent still removes the account.
			String authToken = AM.peekAuthToken(acc, "com.teltario.asusservice.aws");
			if(!TextUtils.isEmpty(authToken)){
				authToken = AM.peekAuthToken(acc, "com.teltario.asusservice.aae");
			}
			if (TextUtils.isEmpty(authToken)) {
				bInvalidAcct = true;
			}
			if (bInvalidAcct) {
				AM.removeAccount(acc, null, null);
				isModify = 1;
			}
		}	

		// Any removal lets the login go ahead even if other valid accounts remain.
		if(isModify == 1){
			return false;
		}	
        
		// Otherwise an existing account blocks a second login unless the REFRESH extra is true;
		// with no accounts the result is false.
		if(account != null && account.length > 0 && !isRefresh){
			relogin = true;
		}
		return relogin;
	}
		
	/**
	 * The TabHost only tracks the selected index; onTabChanged swaps the matching fragment into
	 * android.R.id.tabcontent.
	 */
	private class TabsAdapter implements TabHost.OnTabChangeListener {

		/**
		 * Index i gives the tag, the class in mClss and the page id of one page.
		 */
		private String[] mFragmentTags = new String[] { 
				AsusStartupFragment.TAG,
				AsusRegisterFragment.TAG, AsusLoginFragment.TAG };

		Class<?>[] mClss = new Class<?>[] { AsusStartupFragment.class,
				AsusRegisterFragment.class, AsusLoginFragment.class};

		private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();

		private Context mContext;
		private TabHost mTabHost;		

		final class TabInfo {
			private final Class<?> clss;
			private final Bundle args;

			TabInfo(final Class<?> pClss, final int i) {
				this.clss = pClss;
				this.args = new Bundle();
				this.args.putInt("tab_position", i);
			}
		}		
		
		/**
		 * Gives every tab an empty zero-size view, so only the page fragment is visible.
		 */
		class tabFactory implements TabHost.TabContentFactory {

		    private final Context mContext;

		    public tabFactory(Context context) {
		        mContext = context;
		    }

		    public View createTabContent(String tag) {
		        View v = new View(mContext);
		        v.setMinimumWidth(0);
		        v.setMinimumHeight(0);
		        return v;
		    }

		}

		public TabsAdapter(final Activity activity) {
			this.mContext = activity;
			mTabHost = (TabHost) activity.findViewById(android.R.id.tabhost);

		}

		/**
		 * Makes a new fragment on each call through Fragment.instantiate, so each page class needs
		 * a public no-argument constructor.
		 */
		public Fragment getItem(int position) {
			TabInfo info = mTabs.get(position);
			return Fragment.instantiate(this.mContext,
					info.clss.getName(), info.args);
		}

		public void addTab(final int index) {
			TabHost.TabSpec tabSpec = this.mTabHost.newTabSpec(mFragmentTags[index]);

			Class<?> clss = this.mClss[index];

			tabSpec.setIndicator(new View(mContext));
			tabSpec.setContent(new tabFactory(mContext));
			TabInfo tabInfo = new TabInfo(clss, index);
			this.mTabs.add(tabInfo);
			this.mTabHost.addTab(tabSpec);
		}
				
		public void setup() {
			// setup() is needed before addTab outside a TabActivity, and the listener is set first
			// so the tab TabHost selects while the first one is added already gets its fragment.
			this.mTabHost.setup();
			this.mTabHost.setOnTabChangedListener((TabHost.OnTabChangeListener) this);

			for (int i = 0; i < mFragmentTags.length; i++)
				addTab(i);
		}

		@Override
		public void onTabChanged(String tabId) {
			onPageSelected();
			
			FragmentManager fragmentManager = ((Activity) mContext)
					.getFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();

			// Detaches every page fragment already present, then reattaches the one tagged tabId
			// or adds a new one; e.g. AsusLoginFragment.TAG matches index 2 and uses getItem(2).
			for (int i = 0; i < mTabs.size(); i++) {
				String curTag = mFragmentTags[i];
				Fragment fragment = fragmentManager.findFragmentByTag(curTag);
				if (fragment != null){
					transaction.detach(fragment);
				}
				if (tabId.equals(curTag)) {
					if (fragment == null)
					{
						transaction.replace(android.R.id.tabcontent, getItem(i),curTag);
					} else {
						transaction.attach(fragment);
					}
				}
			}

			transaction.commit();
		}
		
		public void onPageSelected() {
			this.mTabHost.getTabWidget().setDescendantFocusability(
					ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		}

		/**
		 * Records the page for later resumes and switches the TabHost, which calls onTabChanged;
		 * an index outside 0 to 2 leaves mSelectedTab as it was.
		 */
		public void turnToPage(int index) {
			android.app.ActionBar ab = getActionBar();
			String abTitle = "";
			Boolean bHomeAsUpEnabled = true;

			switch (index) {
			case ID_STARTUP:
				abTitle = "";
				bHomeAsUpEnabled = false;
				mSelectedTab = ID_STARTUP;
				break;
			case ID_REGISTER:
				abTitle = mContext.getResources().getString(
						R.string.regist_asus_id);
				bHomeAsUpEnabled = true;
				mSelectedTab = ID_REGISTER;
				break;
			case ID_SIGNIN:
				abTitle = mContext.getResources().getString(
						R.string.login_asus_id);
				bHomeAsUpEnabled = true;
				mSelectedTab = ID_SIGNIN;
				break;
			}

			if (ab != null) {
				ab.setDisplayHomeAsUpEnabled(bHomeAsUpEnabled);
				ab.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP,
						ActionBar.DISPLAY_HOME_AS_UP);
				ab.setDisplayShowHomeEnabled(false);
				ab.show();
			}

			mTabHost.setCurrentTab(index);
		}

		public void onHomeAsUp() {
			FragmentManager fragmentManager = ((Activity) mContext)
					.getFragmentManager();
			for (int i = 0; i < mTabs.size(); i++) {
				Fragment fragment = fragmentManager
						.findFragmentByTag(mFragmentTags[i]);
				// Assumes every page fragment extends AccountFragment; a tag with no fragment
				// gives null and is skipped.
				AccountFragment accFragment = (AccountFragment) fragment;
				if (accFragment != null) {
					if (accFragment.isVisible()) {
						// The page handles the navigation first, then the soft keyboard is hidden
						// using that page's window token.
						accFragment.onHomeAsUp();
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(accFragment.getView()
								.getWindowToken(), 0);
					}
				}
			}
		}

		public int getCurrentTab() {
			return mTabHost.getCurrentTab();
		}
	}

	@Override
	public void setUserInfo(String username, String passwd) {
		mUserName = username;		
		mPassword = passwd; 
	}

	@Override
	public String getUserName() {
		return mUserName;
	}

	@Override
	public String getPassword() {
		return mPassword;
	}
}
