/*
 * Shows the About settings screen. It puts the gallery version name on the version entry, opens
 * the open-source and licence screens as activities of this package, and passes the privacy and
 * terms entries to SettingUtils. A run of rapid taps on the version entry toggles the develop
 * features. The tap count and the time of the last tap are kept in fields, so a sequence carries
 * across clicks but starts over when the fragment is recreated.
 */
package com.teltario.gallery.about;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.teltario.commonres.AsusResUtils;
import com.teltario.gallery.R;
import com.teltario.gallery.settings.SettingUtils;
import com.teltario.gallery.util.EPhotoUtils;

public class AboutFragment extends PreferenceFragment {

    private static final String TAG = AboutFragment.class.getSimpleName();
    /**
     * Number of quick taps after the first one in the current run on the version entry; reaching 6
     * toggles the develop features.
     */
    private int mCountClickVersion = 0;
    /**
     * Time in milliseconds of the previous version tap, or -1 when a new run must start.
     */
    private long mLastTimeClickVersion = -1;

    private Activity mActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = getActivity();
        addPreferencesFromResource(R.xml.setting_about_preference);
        Preference version = getPreferenceScreen().findPreference("key_version");
        version.setSummary(EPhotoUtils.getGalleryVersionName());
        // Enabled so that taps on the version entry reach onPreferenceTreeClick.
        version.setEnabled(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        AsusResUtils.updateLayoutForPreferenceFragment(this, view);
        return view;
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        final String key = preference.getKey();
        switch (key) {
            case "key_open_source":
                Intent openSource = new Intent();
                openSource.setClassName(mActivity.getApplicationContext().getPackageName(), AboutOpenSourceActivity.class.getName());
                mActivity.startActivity(openSource);
                return true;
            case "key_end_user_license":
                Intent eula = new Intent();
                eula.setClassName(mActivity.getApplicationContext().getPackageName(), AboutEULAActivity.class.getName());
                mActivity.startActivity(eula);
                return true;
            case "key_version":
                // Rapid taps on the version entry toggle the develop features
                long now = System.currentTimeMillis();
                // The first tap leaves the count at 0. Each later tap within 500 ms of the
                // previous one adds 1, and a slower tap starts over at 0, so seven taps each under
                // 500 ms apart reach 6.
                if (-1 == mLastTimeClickVersion) {
                    mCountClickVersion = 0;
                } else if (now - mLastTimeClickVersion < 500L) {
                    mCountClickVersion++;
                } else {
                    mCountClickVersion = 0;
                }

                Log.v(TAG, "onPreferenceTreeClick key_version=" + mCountClickVersion + ", " + mLastTimeClickVersion + ", " + now);
                mLastTimeClickVersion = now;

                // Resetting both fields means another seven quick taps are needed to toggle back.
                if (6 == mCountClickVersion) {
                    mCountClickVersion = 0;
                    mLastTimeClickVersion = -1;

                    SettingUtils.setDevelopFeatureEnabled(mActivity, !SettingUtils.isDevelopFeatureEnabled(mActivity));
                    // The state is read again after the write so the toast shows what was stored.
                    if (SettingUtils.isDevelopFeatureEnabled(mActivity)) {
                        Toast.makeText(mActivity, "Enable Develop Feature", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(mActivity, "Disable Develop Feature", Toast.LENGTH_SHORT).show();
                    }
                }

                return true;
            case "key_privacy_policy":
                SettingUtils.openPrivacyPolicy(mActivity);
                return true;
            case "key_terms_of_service":
                SettingUtils.openUseNotice(mActivity);
                return true;
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }
}
