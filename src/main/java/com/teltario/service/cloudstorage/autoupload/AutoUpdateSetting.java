package com.teltario.service.cloudstorage.autoupload;

import android.app.Activity;
import android.os.Bundle;

/**
 * The screen of the auto upload settings (action android.intent.action.START_AUTOUPLOADSETTING):
 * hosts AutoUploadSetting, handing it the account (userid) and token the caller gave. The service
 * closes it (instance) when the account it shows is removed.
 */
public class AutoUpdateSetting extends Activity {
    public static AutoUpdateSetting instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        if (savedInstanceState == null) {
            AutoUploadSetting settings = new AutoUploadSetting();
            settings.setArguments(getIntent().getExtras());
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, settings)
                    .commit();
        }
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
