/*
 * Wraps one float setting write as a thread-pool job; the context, name and value are captured at
 * construction and passed to the settings provider helper when the job runs.
 */
package com.teltario.gallery.settings;

import android.content.Context;

import com.teltario.gallery.provider.GallerySettingsProviderHelper;
import com.teltario.gallery.util.ThreadPool;

public class WriteGallerySettingsDb implements ThreadPool.Job<Void> {

    private Context mContext;
    private String mSettingName;
    private float mSettingValue;

    public WriteGallerySettingsDb(Context context, String settingName, float settingValue) {
        mContext = context;
        mSettingName = settingName;
        mSettingValue = settingValue;
    }

    @Override
    public Void run(ThreadPool.JobContext jobContext) {
        // The job has no result, so run returns null.
        GallerySettingsProviderHelper.updateSettingValue(mContext.getContentResolver(), mSettingName, mSettingValue);
        return null;
    }
}
