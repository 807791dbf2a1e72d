/*
 * Shows the cloud account list in an account settings view and opens the cloud settings screen
 * from the action bar. The view is given a handler that holds the activity weakly, and a refresh
 * message makes it resume the view again. On each resume the activity finishes if the dark theme
 * state has changed since creation. It then still resumes the view and asks the application to
 * refresh its data.
 */
package com.teltario.gallery.app;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.core.graphics.drawable.DrawableCompat;

import com.teltario.gallery.R;
import com.teltario.gallery.cta.CtaChecker;
import com.teltario.gallery.settings.phonesettings.AccountSettingActivity;

import com.teltario.gallery.GoogleAnalytics.AsusTracker;
import com.teltario.gallery.settings.phonesettings.AccountSettingView;
import com.teltario.gallery.util.AsusThemeUtility;
import com.teltario.gallery.util.EPhotoUtils;

import java.lang.ref.WeakReference;
import java.util.Objects;

public class AccountPicker extends BaseActivity {

    private AccountSettingView contentView;
    /**
     * Dark theme state read in onCreate. onResume compares the current state against it and
     * finishes when the two differ.
     */
    private boolean cloudEnabledAtCreate;

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        cloudEnabledAtCreate = AsusThemeUtility.isDarkThemeEnable(this);

        setTitle(R.string.cloud_icon_title);

        contentView = new AccountSettingView(this, new PickerHandler(this));
        setContentView(contentView);

        ActionBar mActionBar = getActionBar();
        // Throws at once if the theme gives no action bar, instead of failing on the next line.
        Objects.requireNonNull(mActionBar);
        mActionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected int themeSupport() {
        return SUPPORT_APP_THEMED;
    }

    @Override
    protected Dialog requestCtaPermission() {
        // the cloud accounts and their settings use the network
        return CtaChecker.requestPermission(this, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_account_picker, menu);

        Drawable drawable = menu.findItem(R.id.action_settings).getIcon();
        // The inflated settings icon is tinted with the theme's main foreground color.
        DrawableCompat.setTint(drawable, AsusThemeUtility.getColorAttrInStyleHierarchy(this, R.attr.themeMainForegroundColor));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                super.onBackPressed();
                return true;
            case R.id.action_settings:
                // When the network permission check fails, the tap is still reported as handled
                // and the settings screen is not opened.
                if (!EPhotoUtils.checkCTANetworkPermission(this)) {
                    return true;
                }
                AsusTracker.sendEvents(this, "Cloud", "Open Gallery Cloud Settings", null, null);
                startActivity(new Intent(this, AccountSettingActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        if (cloudEnabledAtCreate != AsusThemeUtility.isDarkThemeEnable(this)) {
            // finish does not end this method, so the view is still resumed and the data still
            // refreshed below.
            finish();
        }
        super.onResume();

        contentView.resume();

        ((EPhotoAppImpl)getApplication()).refreshSNSData();
        ((EPhotoAppImpl)getApplication()).refreshCFSData();
    }

    private static class PickerHandler extends Handler {

        private static final int REFRESH_MESSAGE_CODE = 1;

        /**
         * Held weakly so that queued messages do not keep the activity reachable; once it is
         * collected, incoming messages are dropped.
         */
        private final WeakReference<AccountPicker> activityRef;

        private PickerHandler(AccountPicker activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message m) {
            AccountPicker accountPicker = activityRef.get();
            if (accountPicker != null) {
                switch (m.what) {
                    case REFRESH_MESSAGE_CODE:
                        accountPicker.contentView.resume();
                        break;
                    default:
                        // Any code other than REFRESH_MESSAGE_CODE throws, but only while the
                        // activity is still reachable.
                        throw new UnsupportedOperationException("AccountPicker: Unhandled message: " + m);
                }
            }
        }
    }
}
