/*
 * Lets the user choose which system albums appear: people, scenes, location, videos and panorama.
 * On creation, albums the device does not support are removed from the screen, and the supported
 * ones take their checkbox state from SettingUtils. While the fragment is resumed, each checkbox
 * change is reported as a switch event. It is also written to the settings database as 1.0 or 0.0
 * under the matching show_*_album name.
 */
package com.teltario.gallery.about;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.teltario.gallery.GoogleAnalytics.AsusGalleryTracker;
import com.teltario.gallery.R;
import com.teltario.gallery.settings.SettingUtils;
import com.teltario.gallery.settings.phonesettings.SettingFragment;
import com.teltario.gallery.util.PanoramaUtils;

public class ShowSystemAlbumFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.setting_show_system_album_preference);

        final PreferenceScreen setting = getPreferenceScreen();
        final Activity activity = getActivity();

        removeSystemAlbumIfNeed(setting, activity, "key_people_album");
        removeSystemAlbumIfNeed(setting, activity, "key_scene_album");
        removeSystemAlbumIfNeed(setting, activity, "key_location_album");
        removeSystemAlbumIfNeed(setting, activity, "key_video_album");
        removeSystemAlbumIfNeed(setting, activity, "key_panorama_album");
    }

    /**
     * The checkbox is looked up on the current screen but removed through the setting parameter;
     * onCreate passes that same screen. The panorama title comes from PanoramaUtils rather than
     * the XML. The checked state is set from the stored setting, not left to the XML default.
     */
    private void removeSystemAlbumIfNeed(PreferenceScreen setting, Context context, String key) {
        CheckBoxPreference checkbox = (CheckBoxPreference) getPreferenceScreen().findPreference(key);
        if (SettingUtils.isSupportSystemAlbum(context, key)) {
            if ("key_panorama_album".equals(key)) {
                checkbox.setTitle(PanoramaUtils.getStringForCategoryPanorama(context));
            }
            checkbox.setChecked(SettingUtils.isEnabledSystemAlbum(context, key));
        } else {
            setting.removePreference(checkbox);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so the listener is active only while the fragment
        // is resumed.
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
        // The new state is read back through SettingUtils rather than from the sharedPreferences
        // argument, so the event and the database both get the value SettingUtils reports.
        final Activity activity = getActivity();

        // Keys other than the five album keys are ignored. Each case sends the switch event before
        // writing the database value: turning the people album on sends "Show People Album" with
        // true and writes 1.0 to show_people_album.
        switch (key) {
            case "key_people_album": {
                boolean enabled = SettingUtils.isEnabledSystemAlbum(activity, key);
                AsusGalleryTracker.sendActionSwitchClick(activity, "Show People Album", enabled);
                SettingFragment.writeSettingDB(activity, "show_people_album", enabled ? 1.0F : 0.0F);
            }
            break;
            case "key_scene_album": {
                boolean enabled = SettingUtils.isEnabledSystemAlbum(activity, key);
                AsusGalleryTracker.sendActionSwitchClick(activity, "Show Scene Album", enabled);
                SettingFragment.writeSettingDB(activity, "show_scene_album", enabled ? 1.0F : 0.0F);
            }
            break;
            case "key_location_album": {
                boolean enabled = SettingUtils.isEnabledSystemAlbum(activity, key);
                AsusGalleryTracker.sendActionSwitchClick(activity, "Show Location Album", enabled);
                SettingFragment.writeSettingDB(activity, "show_location_album", enabled ? 1.0F : 0.0F);
            }
            break;
            case "key_video_album": {
                boolean enabled = SettingUtils.isEnabledSystemAlbum(activity, key);
                AsusGalleryTracker.sendActionSwitchClick(activity, "Show Video Album", enabled);
                SettingFragment.writeSettingDB(activity, "show_video_album", enabled ? 1.0F : 0.0F);
            }
            break;
            case "key_panorama_album": {
                boolean enabled = SettingUtils.isEnabledSystemAlbum(activity, key);
                AsusGalleryTracker.sendActionSwitchClick(activity, "Show Panorama Album", enabled);
                SettingFragment.writeSettingDB(activity, "show_panorama_album", enabled ? 1.0F : 0.0F);
            }
            break;
        }
    }
}
