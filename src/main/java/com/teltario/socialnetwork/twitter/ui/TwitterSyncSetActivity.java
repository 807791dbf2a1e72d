/*
 * Supplies the Twitter-specific values for the shared sync-settings screen: its icon, name,
 * account type and source type. It also opts out of calendar sync and restores the stored Twitter
 * sign-in when created.
 */
package com.teltario.socialnetwork.twitter.ui;

import android.os.Bundle;

import com.teltario.socialnetwork.twitter.R;
import com.teltario.socialnetwork.twitter.api.TwitterApi;
import com.teltario.socialnetwork.ui.SyncSetActivity;
import com.teltario.socialnetwork.util.LogUtils;

public class TwitterSyncSetActivity extends SyncSetActivity {

    @Override
    public int getSNIconResourceId() {
        return R.drawable.sync_auth_icon_twitter;
    }

    @Override
    public String getSNName() {
        return this.getResources().getString(R.string.twitter);
    }

    @Override
    public void onCreate(Bundle bundle) {
    	LogUtils.d("Twitter", "Sync/onCreate");
        super.onCreate(bundle);
        // Runs after the base class has set up the screen, restoring the credentials that
        // TwitterSSOActivity stored just before launching this activity.
        TwitterApi.getInstance(this).restoreSignin();
    }
    
	@Override
    protected void onResume() {
		LogUtils.d("Twitter", "Sync/onResume()");
        super.onResume();
    }
    
    @Override
    protected void onPause() {
    	LogUtils.d("Twitter", "Sync/onPause()");
        super.onPause();
    }
    
    @Override
    protected void onDestroy() {
    	LogUtils.d("Twitter", "Sync/onDestroy()");
        super.onDestroy();
    }

    @Override
    public boolean getIsNeedSyncCalendar() {
        return false;
    }

    @Override
    public String getSNAccountType() {
        // The account type and the official account return the same string.
        return "com.twitter.android.auth.login";
    }

    @Override
    public String getOfficialAccount() {
        return "com.twitter.android.auth.login";
    }

    @Override
    public int getSourceType() {
        // The same 1 that TwitterSSOActivity passes as the first argument of onLoginFail.
        return 1;
    }
	
}
