/*
 * Builds an account settings screen titled with the cloud_album string, from a layout whose list
 * container holds an AccountSettingView and whose preference container holds an
 * AccountSettingFragment. Each onResume first runs initApp, which has the application reset its
 * login status, run its version check and refresh its SNS and CFS data, and then resumes the view.
 * The view can also ask for a resume by sending message 1 to refreshHandler. onDestroy empties the
 * container and tears the view down.
 */
package com.teltario.gallery.settings.phonesettings;

import android.app.ActionBar;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.widget.LinearLayout;

import com.teltario.gallery.R;
import com.teltario.gallery.app.EPhotoAppImpl;
import com.teltario.gallery.app.BaseActivity;

/**
 * Settings screen that puts an AccountSettingView in the setting_cloudalbum_list container, with an
 * AccountSettingFragment in setting_cloudalbum_pref.
 */
public class AccountSettingActivity extends BaseActivity {
    private AccountSettingView settingView;
    private LinearLayout container;
    /**
     * This handler is passed to AccountSettingView. Only message code 1 refreshes the view; any other
     * code is ignored. It runs on the looper of the thread that built the activity.
     */
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 1) {
                Log.d("AccountSettingFragment","REFRESH_ACCOUNT");

                if(AccountSettingActivity.this.settingView != null) {
                    AccountSettingActivity.this.settingView.resume();
                }
            }
        }
    };

    @Override
    protected int themeSupport() {
        return SUPPORT_APP_THEMED;
    }

    private void initApp() {
        EPhotoAppImpl app = ((EPhotoAppImpl) getApplication());
        app.invalidLoginStatus();
        app.AZSVersionCheckForInit(getApplicationContext());
        app.refreshSNSData();
        app.refreshCFSData();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_cloudalbum);
        // The view is built before it is added below, and it is given refreshHandler so it can
        // post the refresh message.
        settingView = new AccountSettingView(this,refreshHandler);
        getFragmentManager().beginTransaction().replace(R.id.setting_cloudalbum_pref, new AccountSettingFragment()).commit();
        container = findViewById(R.id.setting_cloudalbum_list);
        // Removes whatever the layout put in the container, so the settings view is its only
        // child, at index 0.
        container.removeAllViews();
        container.addView(settingView,0);

        setTitle(getString(R.string.cloud_album));
        ActionBar actionBar = getActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);  //顯示返回按钮
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        container.removeAllViews();
        if(settingView != null) {
            settingView.onDestroy();
            settingView.removeAllViews();
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == android.R.id.home){
            onBackPressed();
        }
        // Returns true for every item, so each selection counts as handled even when it is not
        // home.
        return true;
    }

    public void onResume() {
        super.onResume();
        // initApp runs before the view's resume, so the application's refresh calls have already
        // been made when the view resumes.
        initApp();
        if(settingView != null) {
            settingView.resume();
        }
    }
}
