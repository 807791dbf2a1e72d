/*
 * Shows the gallery's main settings screen. onCreate loads the preferences from XML and sets each
 * control from values stored elsewhere. onCreateView drops the developer-options entry when that
 * feature is off, while keeping a reference so onResume can add it back. Between onResume and
 * onPause the fragment listens for shared preference changes. Each change is mirrored to the
 * gallery's own stores, reported to analytics, and most are written to the settings database
 * through a thread-pool job. Some entries open other activities when tapped.
 */
package com.teltario.gallery.settings.phonesettings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltario.commonres.AsusResUtils;
import com.teltario.gallery.GoogleAnalytics.AsusGalleryTracker;
import com.teltario.gallery.R;
import com.teltario.gallery.about.AboutActivity;
import com.teltario.gallery.about.DeveloperOptionsActivity;
import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.app.PhotoPage;
import com.teltario.gallery.provider.MediaStoreHelper;
import com.teltario.gallery.provider.SceneTable;
import com.teltario.gallery.settings.SettingUtils;
import com.teltario.gallery.settings.WriteGallerySettingsDb;
import com.teltario.gallery.util.AsusThemeUtility;
import com.teltario.gallery.util.EPhotoUtils;

import java.util.Arrays;

public class SettingFragment extends PreferenceFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    private Activity mActivity;
    private Preference mDeveloperOptionsPref = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        addPreferencesFromResource(R.xml.setting_preference);
        checkToShowPref();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        AsusResUtils.updateLayoutForPreferenceFragment(this, v);

        PreferenceCategory category = (PreferenceCategory)(
                getPreferenceScreen().findPreference("key_category_app_info"));
        // Kept in a field before any removal, so showDeveloperOptionPreference can add this same
        // object back later.
        mDeveloperOptionsPref = category.findPreference("key_developer_options");
        if (!SettingUtils.isDevelopFeatureEnabled(getContext())) {
            category.removePreference(mDeveloperOptionsPref);
        }

        return v;
    }

    private void checkToShowPref() {
        PreferenceCategory generalCategory = (PreferenceCategory) (
                getPreferenceScreen().findPreference("key_category_general"));

        // The default entry is labelled before the stored magnification selects its index; this
        // runs only from onCreate, so the label is added once.
        DropDownListPreference RatioPref = (DropDownListPreference) generalCategory
                .findPreference("scale_ratio_pref");
        float ratio = PhotoPage.getPhotoMagnification(mActivity);
        int ratioIndex = getPhotoMagnificationIndex(ratio);
        setPhotoMagnificationDefaultStr(RatioPref);
        RatioPref.setValueIndex(ratioIndex);

        SwitchPreference fastDeletePref = (SwitchPreference) generalCategory
                .findPreference("fastdelete_support_pref");
        boolean isFastDeleteEnable = PhotoPage.isFastDeleteEnable(mActivity);
        fastDeletePref.setChecked(isFastDeleteEnable);

        DropDownListPreference colorSchemePref = (DropDownListPreference) generalCategory
                .findPreference("key_color_scheme_pref");
        int sharedColorScheme = AsusThemeUtility.getColorScheme(mActivity);
        CharSequence[] entryValues = mActivity.getResources().getStringArray(R.array.setting_theme_entry_value);
        CharSequence[] entries = mActivity.getResources().getStringArray(R.array.setting_theme_entries);
        // Both arrays lose their last item together so entries and values stay aligned.
        if (!EPhotoUtils.isZenUISixAndAbove()) {
            entryValues = Arrays.copyOf(entryValues, entryValues.length - 1);
            entries = Arrays.copyOf(entries, entries.length - 1);
        }
        // A stored scheme that no longer fits, e.g. index 3 with only three entries, falls back to
        // the older stored theme.
        if (sharedColorScheme >= entries.length) {
            sharedColorScheme = AsusThemeUtility.getOldLastTheme(mActivity);
        }
        colorSchemePref.setEntryValues(entryValues);
        colorSchemePref.setEntries(entries);
        colorSchemePref.setValueIndex(sharedColorScheme);
        colorSchemePref.setSummary(String.valueOf(colorSchemePref.getEntry()));
        // Theme changes are blocked while the app is in lock task mode.
        colorSchemePref.setEnabled(!EPhotoUtils.isAppInLockTaskMode(mActivity));

        SwitchPreference rawPref = (SwitchPreference) generalCategory
                .findPreference("key_raw_file_display");
        boolean rawDisplay = SettingUtils.isRawFileDisplay(mActivity);
        rawPref.setChecked(rawDisplay);

        DropDownListPreference printPref = (DropDownListPreference) generalCategory
                .findPreference("photo_print_pref");
        int printMode = PhotoPage.getPhotoPrintMode(mActivity);
        // Any nonzero stored print mode selects the second entry, e.g. mode 2 gives index 1.
        printPref.setValueIndex(printMode != 0 ? 1 : 0);
        CharSequence entry = printPref.getEntry();
        printPref.setSummary(entry);

        SwitchPreference nearbySwitch =(SwitchPreference) generalCategory
                .findPreference("key_nearby_source_switch");
        // The nearby source switch is removed on devices without Play From support.
        if (!EPhotoUtils.supportPlayFrom()) {
            generalCategory.removePreference(nearbySwitch);
        }

    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
            Preference preference) {
        // The three keys handled here open their activities and return true to consume the click;
        // all other keys go to the base class.
        switch(preference.getKey()) {
            case "key_hide_system_albums":
                Intent intent = new Intent();
                intent.setClass(mActivity, ShowSystemAlbumSettingActivity.class);
                startActivity(intent);
                return true;
            case "key_about":
                Intent aboutIntent = new Intent();
                aboutIntent.setClass(mActivity, AboutActivity.class);
                startActivity(aboutIntent);
                return true;
            case "key_developer_options":
                Intent optionsIntent = new Intent();
                optionsIntent.setClass(mActivity, DeveloperOptionsActivity.class);
                startActivity(optionsIntent);
                return true;
            default:
                return super.onPreferenceTreeClick(preferenceScreen, preference);
        }
    }

    /**
     * Appends the localized default label in parentheses to the entry at the default
     * magnification's index, then puts the edited array back.
     */
    private void setPhotoMagnificationDefaultStr(DropDownListPreference pref){
        int index = getPhotoMagnificationIndex(PhotoPage.getPhotoManificationDefault());
        CharSequence[] entries = pref.getEntries();
        String normalStr = getResources().getString(R.string.string_default);
        String normalStr2 = " (" + normalStr + ")";
        entries[index] = entries[index].toString() + normalStr2;
        pref.setEntries(entries);
    }

    /**
     * Only called while registered, i.e. between onResume and onPause.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        PreferenceCategory generalCategory = (PreferenceCategory)(
                        getPreferenceScreen().findPreference("key_category_general"));

        switch(key) {
            case "scale_ratio_pref":
                // The list stores its value as a string, so it is parsed as a float before being
                // saved and written.
                String value = sharedPreferences.getString("scale_ratio_pref",
                        String.valueOf(PhotoPage.getPhotoMagnification(mActivity)));
                PhotoPage.putPhotoMagnification(mActivity, Float.parseFloat(value));
                AsusGalleryTracker.sendActionRadioClick(mActivity, "Magnification",
                        PhotoPage.getPhotoMagnificationLabel(mActivity));       // GA report
                writeSettingDB(mActivity,
                        "photo_magnification",
                        Float.parseFloat(value));
                break;
            case "fastdelete_support_pref":
                boolean onOff = sharedPreferences.getBoolean("fastdelete_support_pref",
                        PhotoPage.isFastDeleteEnable(mActivity));
                PhotoPage.setFastDeleteEnable(mActivity, onOff);
                AsusGalleryTracker.sendActionSwitchClick(mActivity, "Fast Delete", onOff);     // GA report
                // Booleans are written as 1 or 0 because the database job holds a float.
                writeSettingDB(mActivity,
                        "fast_delete",
                        onOff ? 1 : 0);
                break;
            case "key_color_scheme_pref":
                DropDownListPreference colorSchemePref = (DropDownListPreference) generalCategory
                        .findPreference(key);
                // The chosen value is parsed as an index into the colour-scheme label table used
                // for the report.
                int sharedColorScheme = Integer.parseInt(colorSchemePref.getValue());
                AsusThemeUtility.isChangeTheme(mActivity);

                // GA report
                AsusGalleryTracker.sendActionRadioClick(mActivity, "Color Scheme",
                        AsusThemeUtility.COLOR_SCHEME_TEXT[sharedColorScheme]);

                writeSettingDB(mActivity,
                        "dark_theme",
                        sharedColorScheme);
                // Recreate the activity to update the theme
                mActivity.recreate();
                break;
            case "key_raw_file_display":
                boolean isRawFileDisplay = sharedPreferences.getBoolean("key_raw_file_display",
                        SettingUtils.isRawFileDisplay(mActivity));
                SettingUtils.setRawFileDisplay(mActivity, isRawFileDisplay);
                // These three content URIs are notified so observers reload and RAW files appear
                // or vanish.
                mActivity.getContentResolver().notifyChange(MediaStoreHelper.CONTENT_URI, null);
                mActivity.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
                mActivity.getContentResolver().notifyChange(SceneTable.CONTENT_URI, null);

                AsusGalleryTracker.sendActionSwitchClick(mActivity, "RAW management", isRawFileDisplay);
                writeSettingDB(mActivity,
                        "raw_management",
                        isRawFileDisplay ? 1 : 0);
                break;
            case "photo_print_pref":
                DropDownListPreference printPref = (DropDownListPreference) generalCategory
                        .findPreference(key);
                // The stored mode is also used as the index into the entries to pick the summary
                // text.
                int printMode = Integer.parseInt(printPref.getValue());
                PhotoPage.setPhotoPrintMode(mActivity, printMode);

                CharSequence[] entry = printPref.getEntries();
                printPref.setSummary(entry[printMode]);
                AsusGalleryTracker.sendActionRadioClick(mActivity, "Print",
                        PhotoPage.getPhotoPrintModeLabel(mActivity));
                break;
            default:
                break;
        }

    }

    /**
     * Static so other callers can use it; it needs an application context of type EPhotoApp, and
     * each call queues one WriteGallerySettingsDb job on the application's thread pool.
     */
    public static void writeSettingDB(Context context, String settingName, float settingValue) {
        EPhotoApp eApp = (EPhotoApp) context.getApplicationContext();
        eApp.getThreadPool().submit(new WriteGallerySettingsDb(context, settingName, settingValue));
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences()
            .registerOnSharedPreferenceChangeListener(this);
        // Refreshed on every resume, so returning from the system-albums screen shows the current
        // summary.
        showSystemAlbumPreference((PreferenceCategory) (getPreferenceScreen().findPreference(
                "key_category_general")));

        showDeveloperOptionPreference();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistered here so changes made while paused do not reach this fragment.
        getPreferenceScreen().getSharedPreferences()
            .unregisterOnSharedPreferenceChangeListener(this);
    }

    private void showSystemAlbumPreference(PreferenceCategory generalCategory) {
        Preference systemAlbumsPreference = generalCategory.findPreference("key_hide_system_albums");
        systemAlbumsPreference.setSummary(SettingUtils.getShowSystemAlbumsSummary(getContext()));
    }

    private void showDeveloperOptionPreference() {
        PreferenceCategory category = (PreferenceCategory)(getPreferenceScreen()
                .findPreference("key_category_app_info"));
        Preference developerOptions = category.findPreference("key_developer_options");

        boolean featureEnabled = SettingUtils.isDevelopFeatureEnabled(getContext());
        // Checks whether the entry is present before adding or removing it, so it is never added
        // twice or removed when absent.
        if (featureEnabled && developerOptions == null) {
            category.addPreference(mDeveloperOptionsPref);
        } else if (!featureEnabled && developerOptions != null) {
            category.removePreference(mDeveloperOptionsPref);
        }
    }

    private int getPhotoMagnificationIndex(float ratio) {
        // ratio: 1 -> 0, 2 -> 1, otherwise -> 2
        if (ratio == 1.00) {
            return 0;
        } else if (ratio == 2.00) {
            return 1;
        } else {
            // Floats are compared exactly, so a ratio such as 1.5 or 1.0001 selects the third
            // entry.
            return 2;
        }
    }
}
