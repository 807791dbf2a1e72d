/*
 * Drives a developer settings screen. On creation it sets three switches from SettingUtils and
 * fills two dropdown summaries: the feature level, and an estimated user profile read from a
 * content provider. While the fragment is resumed it listens for preference changes. A
 * feature-level change resets that feature and refreshes its summary. A user-profile change posts
 * an inference job to a shared background HandlerThread, and the new result is shown by reading
 * the provider again on the UI thread.
 */
package com.teltario.gallery.about;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltario.commonres.AsusResUtils;
import com.teltario.gallery.R;
import com.teltario.gallery.common.Utils;
import com.teltario.gallery.settings.SettingUtils;
import com.teltario.gallery.settings.phonesettings.DropDownListPreference;
import com.teltario.gallery.util.InstalledAppInferenceJob;

import java.lang.ref.WeakReference;

public class DeveloperOptionsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = DeveloperOptionsFragment.class.getSimpleName();

    /**
     * Shared by every instance of this fragment. It is created on the first user-profile change
     * and quit in onDestroy; the next change after that creates a new one.
     */
    private static HandlerThread sAsyncHandlerThread;
    /**
     * Posts work to the looper of sAsyncHandlerThread and is replaced whenever that thread is
     * recreated.
     */
    private static Handler sAsyncHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.setting_developer_options_preference);

        SwitchPreference enableSmartPicker = (SwitchPreference) getPreferenceScreen().findPreference("key_smart_picker");
        enableSmartPicker.setChecked(SettingUtils.isDevelopSmartPicker(getContext()));

        SwitchPreference enablePeopleCoverValue = (SwitchPreference) getPreferenceScreen().findPreference("key_people_cover_value");
        enablePeopleCoverValue.setChecked(SettingUtils.isDevelopPeopleCoverValue(getContext()));

        SwitchPreference enableUserProfileFaceImage = (SwitchPreference) getPreferenceScreen().findPreference("key_user_profile_face_image");
        enableUserProfileFaceImage.setChecked(SettingUtils.isDevelopUserProfileFaceImage(getContext()));

        showZenfoneFeature();
        showEstimatedResult();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        AsusResUtils.updateLayoutForPreferenceFragment(this, view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listening only between onResume and onPause means changes made while the screen is
        // paused are not acted on here.
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        switch (key) {
            case "key_zenfone_feature":
                // Runs before showZenfoneFeature so the summary reflects the state after the
                // reset.
                SettingUtils.resetZenfoneFeature(getContext(), true);
                showZenfoneFeature();
                break;
            case "key_userprofile":
                // A null thread means none has started yet, or onDestroy quit the last one.
                if (null == sAsyncHandlerThread) {
                    sAsyncHandlerThread = new HandlerThread("sAsyncHandlerThread",
                            android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    sAsyncHandlerThread.start();
                    sAsyncHandler = new Handler(sAsyncHandlerThread.getLooper());
                }

                DropDownListPreference userProfile = (DropDownListPreference) getPreferenceScreen().findPreference("key_userprofile");
                // Placeholder text until the background job finishes and showEstimatedResult
                // replaces it.
                userProfile.setSummary("Inferencing...");

                sAsyncHandler.post(new InferenceRunnable(this));

                break;
        }
    }

    /**
     * Runs on the background thread. It holds the fragment only weakly, so a queued job does not
     * keep a destroyed fragment alive; if the fragment has been collected, the job does nothing.
     */
    private static class InferenceRunnable implements Runnable {
        WeakReference<DeveloperOptionsFragment> mPreferenceFragmentRef;

        InferenceRunnable(DeveloperOptionsFragment preferenceFragment) {
            mPreferenceFragmentRef = new WeakReference<>(preferenceFragment);
        }

        @Override
        public void run() {
            if (null != mPreferenceFragmentRef) {
                DeveloperOptionsFragment preferenceFragment = mPreferenceFragmentRef.get();
                if (null != preferenceFragment) {
                    DropDownListPreference userProfile = (DropDownListPreference) preferenceFragment.getPreferenceScreen().findPreference("key_userprofile");
                    int userProfileIdx = SettingUtils.getDevelopUserProfile(preferenceFragment.getContext());
                    // Only profile index 1 runs the inference work; any other selection goes
                    // straight to refreshing the summary.
                    if (1 == userProfileIdx) {
                        InstalledAppInferenceJob.doWork(preferenceFragment.getContext());
                    }

                    // getView() returns null once the fragment's view is destroyed, and the
                    // refresh is then dropped. Otherwise View.post runs it on the UI thread, where
                    // the preference views may be touched.
                    View view = preferenceFragment.getView();
                    if (null != view) {
                        view.post(new Runnable() {
                            @Override
                            public void run() {
                                preferenceFragment.showEstimatedResult();
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Chooses which dropdown entry to show for the stored feature level. -1 means nothing is
     * stored, and a SettingUtils capability check then picks a default of 5 or 3. The index is
     * matched as a string against the entry values, so 5 selects the entry whose value is "5". If
     * no value matches, the dropdown and its summary are left unchanged.
     */
    private void showZenfoneFeature() {
        DropDownListPreference zenuiFeature = (DropDownListPreference) getPreferenceScreen().findPreference("key_zenfone_feature");
        int zenuiFeatureIdx = SettingUtils.getDevelopZenfoneFeature(getContext());

        if (-1 == zenuiFeatureIdx) {
            if (SettingUtils.isZenUIFiveFeatureAndAbove(getContext())) {
                zenuiFeatureIdx = 5;
            } else {
                zenuiFeatureIdx = 3;
            }
        }

        String[] entries = getResources().getStringArray(R.array.developer_zefone_feature_entries);
        String[] entriesValue = getResources().getStringArray(R.array.developer_zefone_feature_entryValues);
        for (int i = 0; i < entriesValue.length; i++) {
            String item = entriesValue[i];
            if (item.equals(String.valueOf(zenuiFeatureIdx))) {
                zenuiFeature.setValueIndex(i);
                zenuiFeature.setSummary(entries[i]);
                break;
            }
        }
    }

    /**
     * Reads the first row from the profile provider and writes a readable summary. If the query
     * returns null or no rows, the summary keeps its previous text. In every case the dropdown is
     * then reset to its first entry.
     */
    private void showEstimatedResult() {
        DropDownListPreference userProfile = (DropDownListPreference) getPreferenceScreen().findPreference("key_userprofile");
        String[] entries = getResources().getStringArray(R.array.developer_userprofile_entries);
        String[] entriesValue = getResources().getStringArray(R.array.developer_userprofile_entryValues);

        Uri collection = Uri.parse("content://com.teltario.gallery.provider.UserProfileProvider/user_profile");
        String[] projection = {
                "_id",
                "recommend_gender",
                "recommend_elder",
        };
        Cursor cursor = null;
        try {
            cursor = getContext().getApplicationContext().getContentResolver().query(collection
                    , projection
                    , null
                    , null
                    , null);
            if (null != cursor && 0 != cursor.getCount()) {
                cursor.moveToFirst();
                Log.v(TAG, "Cursor=" + DatabaseUtils.dumpCursorToString(cursor));

                // Gender 1 is Male, 0 is unknown and any other value is Female.
                int gender = cursor.getInt(cursor.getColumnIndex("recommend_gender"));
                String genderText = "unknown";
                if (1 == gender) {
                    genderText = "Male";
                } else if (0 != gender) {
                    genderText = "Female";
                }

                // Elder 2 is elder, 0 is unknown and any other value is not elder. For example,
                // gender 1 with elder 3 gives "Gender = Male, elder = not elder".
                int elder = cursor.getInt(cursor.getColumnIndex("recommend_elder"));
                String elderText = "unknown";
                if (2 == elder) {
                    elderText = "elder";
                } else if (0 != elder) {
                    elderText = "not elder";
                }

                userProfile.setSummary("Gender = " + genderText + ", elder = " + elderText);
            }
        } finally {
            // Closing in finally releases the cursor even when reading a column throws.
            if (null != cursor) {
                Utils.closeSilently(cursor);
            }
        }

        userProfile.setValueIndex(0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Quitting the looper ends the shared thread; setting the field to null lets the next
        // user-profile change start a fresh one.
        if (null != sAsyncHandlerThread) {
            sAsyncHandlerThread.getLooper().quit();
            sAsyncHandlerThread = null;
        }
    }
}
