/*
 * Shows the cloud album preference screen from its XML resource and passes the view built by the
 * base class to the shared layout helper before returning it.
 */
package com.teltario.gallery.settings.phonesettings;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltario.commonres.AsusResUtils;
import com.teltario.gallery.R;

public class AccountSettingFragment extends PreferenceFragment{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.setting_cloudalbum_preference);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        AsusResUtils.updateLayoutForPreferenceFragment(this, v);
        return v;
    }
}
