/*
 * Shows the phone settings pager. The start page comes from saved state or an intent extra, is
 * clamped and is stored in shared preferences. onResume reads it back and writes every later page
 * selection there too. Devices of resolution type 2 are sent to the pad SettingActivity instead.
 * Each onStop tears down the page views and each onResume builds a new adapter. onDestroy clears
 * the stored preferences.
 */
package com.teltario.gallery.settings.phonesettings;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import com.teltario.gallery.R;
import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.app.EPhotoAppImpl;
import com.teltario.gallery.settings.SettingUtils;
import com.teltario.gallery.settings.padsettings.SettingActivity;
import com.teltario.gallery.util.AutoBrightnessControl;
import com.teltario.gallery.util.EPhotoUtils;
import com.teltario.gallery.util.StringUtils;

public class ViewPagerSettingActivity extends Activity {	
	private EPhotoApp mApp;
	private ViewPager mPager;
	private MyPagerAdapter mAdapter;
	private ActionBar mActionBar;
	private SharedPreferences mSharePrefs;
	private PageIndicator mIndicator;
	/**
	 * Page to open first; after onCreate clamps it, its value reaches onResume only through shared
	 * preferences.
	 */
	private int mStartPage = 0;
	private String[] titles = null;
	
	private AutoBrightnessControl mBrightnessControl = null;
	
	// handler that refreshes the account page on request
    private Handler mHandler = new Handler() {
      @Override
      public void handleMessage(Message message) {
          switch (message.what) {
              case 1:// update data
  		    		Log.d("ViewPagerSettingActivity", "REFRESH_ACCOUNT");
  		        	// The account page may not exist yet, so getView can return null; otherwise
  		        	// resume reloads its data.
  		        	AccountSettingView v = (AccountSettingView) mAdapter.getView("account_setting_view");
  		        	if(v != null)
  		        		v.resume();
                  break;
              default:
                  break;
          }
      }
    };
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// A saved page index takes priority over the intent extra, so recreation returns to the
		// last page shown.
		if (savedInstanceState != null) {
            mStartPage = savedInstanceState.getInt("saved-page-index");
		} else {
			mStartPage = getIntent().getIntExtra("start-page", 0);
		}
		
		mBrightnessControl = new AutoBrightnessControl(this);
		
		// Resolution type 2 forwards the same start page to the pad SettingActivity and finishes;
		// no layout, titles or app reference are set up in that case.
		if(EPhotoUtils.getResolutionType() == 2) {
			Intent i = new Intent(this, SettingActivity.class);
			i.putExtra("start-page", mStartPage);
			startActivity(i);
			this.finish();
		} else {
			setContentView(R.layout.viewpager_main);
			titles = SettingUtils.getItems(this);
			
			// An index in range is stored as is. One past the end or beyond falls back to 0: with
			// 5 titles, 7 becomes 0. -1 maps to the last page, index 4. Values below -1 are
			// neither changed nor stored.
			if(mStartPage>=0 && mStartPage < titles.length) {
				mSharePrefs = getSharedPreferences("setting-shareprefs", 0);
				mSharePrefs.edit().putInt("setting-shareprefs-startpage", mStartPage).commit();
			} else if(mStartPage >= titles.length) {
				mStartPage = 0;
				
				mSharePrefs = getSharedPreferences("setting-shareprefs", 0);
				mSharePrefs.edit().putInt("setting-shareprefs-startpage", mStartPage).commit();
			} else if(mStartPage == -1) {//Invalid
				mStartPage = titles.length-1;
				
				mSharePrefs = getSharedPreferences("setting-shareprefs", 0);
				mSharePrefs.edit().putInt("setting-shareprefs-startpage", mStartPage).commit();
			}
			
			mApp = (EPhotoApp) getApplication();
		}
	}
	
	@Override
	public void onBackPressed() {
		// The caller receives RESULT_OK on back, and the home button also leads here.
		setResult(Activity.RESULT_OK);
		super.onBackPressed();
	}
	
	@Override
    public void onStop() {
        // Page views are released on every stop; onResume creates a fresh adapter to rebuild them.
        freeAndFinish();
        super.onStop();
        EPhotoAppImpl.activityStopped(this);
    }
	public AutoBrightnessControl getBrightnessControl() {
        return mBrightnessControl;
    }
    
    /**
     * Looks up each page by tag and releases it. The null checks cover pages that were never
     * instantiated. Finally the pager's own children are cleared.
     */
    private void freeAndFinish() {
    	// General
    	GeneralView gv = (GeneralView) mAdapter.getView("general_view");
    	if(gv != null) {
    		gv.removeAllViews();
        	gv.dismissDialog();
    	}
    	
        // Face Detect
        FaceDetectionView fdv = (FaceDetectionView) mAdapter.getView("face_detect_setting_view");
        if(fdv != null) {
        	fdv.removeAllViews();
        	fdv.free();
        }
        
        // Account setting
        AccountSettingView asv = (AccountSettingView) mAdapter.getView("account_setting_view");
        if(asv != null) {
        	asv.onDestroy();
        	asv.removeAllViews();
        }
        
        // Nearby source
        NearbySourceView nsv = (NearbySourceView) mAdapter.getView("nearby_source_setting_view");
        if(nsv != null) {
        	nsv.removeAllViews();
        }
        
        // About
        AboutView av = (AboutView) mAdapter.getView("about_setting_view");
        if(av != null)
        	av.removeAllViews();
        
        mPager.removeAllViews();
    }
    
    @Override
    protected void onDestroy() {
    	// Clearing every stored setting drops the remembered page, so the next onCreate stores a
    	// new one.
    	mSharePrefs = getSharedPreferences("setting-shareprefs", 0);
    	mSharePrefs.edit().clear().commit();
    	
    	super.onDestroy();
    }
	
    @Override
  	public boolean onCreateOptionsMenu(Menu menu) {
  		return super.onCreateOptionsMenu(menu);
  	}
    
    @Override
  	public boolean onOptionsItemSelected(MenuItem item) {
  		int id = item.getItemId();
    	switch(id) {
    		case android.R.id.home:
    			onBackPressed();
    			break;
    		default:
    			break;
    	}
    	// Every item is reported as handled, including unmatched ones.
    	return true;
  	}
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	Log.v("ViewPagerSettingActivity", "CurrentItem: "+ mPager.getCurrentItem());
    	// onCreate reads this index back under the same key.
    	outState.putInt("saved-page-index", mPager.getCurrentItem());
    	
    	super.onSaveInstanceState(outState);
    }
    
	@Override
	public void onResume() {
		super.onResume();
        ((EPhotoAppImpl) getApplication()).invalidLoginStatus();
        
        // to initial SNS status
        ((EPhotoAppImpl) getApplication()).AZSVersionCheckForInit(getApplicationContext());
        ((EPhotoAppImpl) getApplication()).refreshSNSData();
        
        // to initial CFS status
        ((EPhotoAppImpl) getApplication()).refreshCFSData();
        
		// The adapter is created here rather than in onCreate because onStop removed all page
		// views.
		mAdapter = new MyPagerAdapter(this, mApp, titles, mHandler);
		mActionBar = getActionBar();
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		// With the limit equal to the page count, every page stays instantiated, so getView can
		// find any tag.
		mPager.setOffscreenPageLimit(titles.length);
		
		mSharePrefs = getSharedPreferences("setting-shareprefs", 0);
		// Reads the page stored by onCreate or by onPageSelected, defaulting to 0.
		mStartPage = mSharePrefs.getInt("setting-shareprefs-startpage", 0);
		
		mIndicator = (TitlePageIndicator) findViewById(R.id.indicator);
	    mIndicator.setViewPager(mPager);
	    mIndicator.setCurrentItem(mStartPage);
	    mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
	    		@Override
	            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

	            @Override
	            public void onPageScrollStateChanged(int state) {}

	            @Override
	            public void onPageSelected(int position) {
	            	Log.e("ViewPagerSettingActivity", ""+mPager.getCurrentItem());
	            	mSharePrefs = getSharedPreferences("setting-shareprefs", 0);
	    			// Each selection is stored so the next resume reopens the same page.
	    			mSharePrefs.edit().putInt("setting-shareprefs-startpage", mPager.getCurrentItem()).commit();
	            }
	        });
	    
		mActionBar.setDisplayShowHomeEnabled(true);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(true);
        mActionBar.setBackgroundDrawable(getResources().getDrawable(R.color.action_bar_color));
        mActionBar.setHomeAsUpIndicator(R.drawable.mtk_fragment_tab_icon_background_24x24);
        mActionBar.setTitle(StringUtils.getStringSetting(this));
        
        // A transparent icon hides the app icon while keeping the up indicator.
        mActionBar.setIcon(new ColorDrawable(this.getResources().getColor(android.R.color.transparent)));
        
        // Started here and stopped in onPause, so brightness control runs only while the screen is
        // in the foreground.
        if (mBrightnessControl != null) {
            mBrightnessControl.start(this);
        }
	}
	
	@Override
    protected void onPause() {
        super.onPause();
        if (mBrightnessControl != null) {
            mBrightnessControl.stop();
        }
    }
	
	@Override
    protected void onStart() {
        super.onStart();
        // Paired with activityStopped in onStop.
        EPhotoAppImpl.activityStarted(this);
    }
}
