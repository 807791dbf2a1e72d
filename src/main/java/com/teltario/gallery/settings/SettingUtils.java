package com.teltario.gallery.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.teltario.gallery.R;
import com.teltario.gallery.cloud.CloudUtils;
import com.teltario.gallery.cloud.LogFunction;
import com.teltario.gallery.face.FaceUtils;
import com.teltario.gallery.util.EPhotoUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class SettingUtils {
    private static final String TAG = "SettingUtils";
    private static final String KEY_RAW_FILE_DISPLAY = "key_raw_file_display";
    private static final String KEY_DEVELOP_FEATURE = "key_develop_feature";
    private static final String KEY_ZENFONE_FEATURE = "key_zenfone_feature";
    /**
     * The hosts of the terms and privacy pages. A value stored under this key (scheme and host,
     * e.g. "http://127.0.0.1:8080") stands for both, so the pages can be served on this machine.
     */
    public static final String KEY_TERMS_HOST = "key_terms_host";
    private static final String TERMS_HOST = "http://www.vendor.example";
    private static final String TERMS_HOST_CN = "http://www.vendor-cn.example";
    private static final String[] SYSTEM_ALBUM_KEYS = {"key_people_album", "key_scene_album",
            "key_location_album", "key_video_album", "key_panorama_album"};
    /** The feature level picked in the developer options; null until read. */
    private static Integer sZenfoneFeature = null;


    public static int getPhotoMagnificationSettingDialogTitle() {
        return R.string.settings_photo_magnification;
    }

    public static int getFaceConfirmDialogTitle() {
        return R.string.face_confirm_title_text;
    }

    /**
     * Maps a setting type code (0 to 5) to its entry title. Any other code returns null. getItems
     * depends on these codes.
     */
    public static String getString(Context context, int settingType) {
        String title = null;
        switch (settingType) {
        case 0:
            title = context.getString(R.string.settings_entry_generalsettings);
            break;
        case 1:
            title = context.getString(R.string.settings_entry_account);
            break;
        case 2:
            title = context.getString(R.string.settings_entry_people);
            break;
        case 3:
            title = context.getString(R.string.play_from_other_device);
            break;
        case 4:
            title = context.getString(R.string.aucloud_auto_sync_from);
            break;
        case 5:
            title = context.getString(R.string.settings_entry_about);
            break;
        }
        return title;
    }

    public static int getFaceExampleId(boolean isKorea) {
        if (isKorea) {
            return R.drawable.face_example_korea;
        } else {
            return R.drawable.face_example;
        }
    }

    /**
     * State 0 selects the disabled text. Every other state, including unknown ones, keeps the
     * default people content text.
     */
    public static int getFaceStateTextId(int faceState) {
        int textId = R.string.settings_people_content;
        switch (faceState) {
        case 0:
            textId = R.string.settings_people_content_disabled;
            break;
        }

        return textId;
    }

    /**
     * Builds the list of visible setting entries. General is always first and About is always
     * last, and the optional entries keep this order between them. Skipped entries shift the
     * positions, so an array index does not equal the type code passed to getString.
     */
    public static String[] getItems(Context context) {
        String general = getString(context, 0);
        String account = getString(context, 1);
        String face = getString(context, 2);
        String nearby = getString(context, 3);
        String aucloud = getString(context, 4);
        String about = getString(context, 5);

        ArrayList<String> itemsList = new ArrayList<String>();
        itemsList.add(general);

        /* Check if the tag for 'Account' item is necessary */
        if (!EPhotoUtils.isHideCloudFeature()) {
            // Account is shown only when cloud features are not hidden and at least one of the two
            // services is available.
            if (CloudUtils.isSNSAvailable(context) || CloudUtils.isCFSAvailable(context)) {
                itemsList.add(account);
            }
        }

        /*  Check if face detection is supported */
        if (FaceUtils.IsSoFileExist()) {
            itemsList.add(face);
        }

        /*  Check if nearby is supported */
        if (EPhotoUtils.supportPlayFrom()) {
            itemsList.add(nearby);
        }

        if (isSupportAuCloudAutoSync(context)) {
            itemsList.add(aucloud);
        }

        itemsList.add(about);

        String[] items = new String[itemsList.size()];
        items = itemsList.toArray(items);

        return items;
    }

    /**
     * Returns true only when the system is logged in to the cloud and the first system account is
     * syncable. Only the first account name is checked. With no account names, email stays null
     * and is passed on unchanged.
     */
    public static boolean isSupportAuCloudAutoSync(Context context) {
        boolean isSupport = false;
        String aucloudCloud = CloudUtils.STR_AUCLOUD;
        if (LogFunction.isSystemLogined(aucloudCloud, context)) {
            String email = null;
            String[] systemAccounts = LogFunction.getSystemAccountName(aucloudCloud, context);
            if (null != systemAccounts && systemAccounts.length > 0) {
                email = systemAccounts[0];
            }

            isSupport = LogFunction.isSyncable(aucloudCloud, context, email);
        }
        return isSupport;
    }

    private static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean isRawFileDisplay(Context context) {
        return getPrefs(context).getBoolean(KEY_RAW_FILE_DISPLAY, false);
    }

    public static void setRawFileDisplay(Context context, boolean display) {
        getPrefs(context).edit().putBoolean(KEY_RAW_FILE_DISPLAY, display).commit();
    }

    /**
     * The system albums' switches of ShowSystemAlbumFragment; each album is shown until switched off.
     */
    public static boolean isEnabledSystemAlbum(Context context, String key) {
        return getPrefs(context).getBoolean(key, true);
    }

    /**
     * The people album needs the face engine; the others every device has.
     */
    public static boolean isSupportSystemAlbum(Context context, String key) {
        if ("key_people_album".equals(key)) {
            return FaceUtils.IsSoFileExist();
        }
        for (String albumKey : SYSTEM_ALBUM_KEYS) {
            if (albumKey.equals(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The names of the system albums shown, as the settings entry's summary.
     */
    public static String getShowSystemAlbumsSummary(Context context) {
        int[] names = {R.string.people_album, R.string.scene_album, R.string.location_album,
                R.string.video_album, R.string.panorama_album};
        StringBuilder summary = new StringBuilder();
        for (int i = 0; i < SYSTEM_ALBUM_KEYS.length; i++) {
            if (isSupportSystemAlbum(context, SYSTEM_ALBUM_KEYS[i])
                    && isEnabledSystemAlbum(context, SYSTEM_ALBUM_KEYS[i])) {
                if (summary.length() > 0) {
                    summary.append(", ");
                }
                summary.append(context.getString(names[i]));
            }
        }
        return summary.toString();
    }

    public static boolean isDevelopFeatureEnabled(Context context) {
        return getPrefs(context).getBoolean(KEY_DEVELOP_FEATURE, false);
    }

    public static void setDevelopFeatureEnabled(Context context, boolean enabled) {
        getPrefs(context).edit().putBoolean(KEY_DEVELOP_FEATURE, enabled).commit();
        resetZenfoneFeature(context, false);
    }

    /**
     * The developer switches count only while the develop features are on.
     */
    private static boolean isDevelopSwitchOn(Context context, String key) {
        return isDevelopFeatureEnabled(context) && getPrefs(context).getBoolean(key, false);
    }

    public static boolean isDevelopSmartPicker(Context context) {
        return isDevelopSwitchOn(context, "key_smart_picker");
    }

    public static boolean isDevelopPeopleCoverValue(Context context) {
        return isDevelopSwitchOn(context, "key_people_cover_value");
    }

    public static boolean isDevelopUserProfileFaceImage(Context context) {
        return isDevelopSwitchOn(context, "key_user_profile_face_image");
    }

    public static int getDevelopUserProfile(Context context) {
        return Integer.parseInt(getPrefs(context).getString("key_userprofile", "0"));
    }

    /**
     * The feature level picked in the developer options, or -1 when none is picked or the develop
     * features are off.
     */
    public static int getDevelopZenfoneFeature(Context context) {
        if (sZenfoneFeature == null) {
            int feature = -1;
            if (isDevelopFeatureEnabled(context)) {
                feature = Integer.parseInt(getPrefs(context).getString(KEY_ZENFONE_FEATURE, "-1"));
            }
            sZenfoneFeature = feature;
        }
        return sZenfoneFeature;
    }

    /**
     * Drops the remembered feature level, so the next call reads the developer option again;
     * reload reads it at once.
     */
    public static void resetZenfoneFeature(Context context, boolean reload) {
        sZenfoneFeature = null;
        if (reload) {
            getDevelopZenfoneFeature(context);
        }
    }

    /**
     * The features of ZenUI 5 (cloud and system albums in the album list): on unless the developer
     * options pick a lower level.
     */
    public static boolean isZenUIFiveFeatureAndAbove(Context context) {
        int feature = getDevelopZenfoneFeature(context);
        return feature == -1 || feature >= 5;
    }

    /**
     * The scheme and host of the terms and privacy pages: the one stored under KEY_TERMS_HOST, else
     * the vendor's (its CN site for China).
     */
    public static String getTermsHost(Context context, boolean isCN) {
        String host = getPrefs(context).getString(KEY_TERMS_HOST, null);
        if (host != null && host.length() > 0) {
            return host;
        }
        return isCN ? TERMS_HOST_CN : TERMS_HOST;
    }

    public static void openPrivacyPolicy(Activity activity) {
        openLocalizedPage(activity, "Privacy_Policy");
    }

    public static void openUseNotice(Activity activity) {
        openLocalizedPage(activity, "Official-Site");
    }

    /**
     * Opens the page of the user's country when a HEAD request finds it, else the US page, in the
     * browser. The request runs on its own thread.
     */
    private static void openLocalizedPage(final Activity activity, final String page) {
        new Thread(new Runnable() {
            public void run() {
                String country = activity.getResources().getConfiguration().locale.getCountry();
                String url = getTermsHost(activity, false) + "/us/Terms_of_Use_Notice_Privacy_Policy/" + page + "/";
                HttpURLConnection huc = null;
                try {
                    String localizeUrl;
                    if (country.equalsIgnoreCase("CN")) {
                        localizeUrl = getTermsHost(activity, true) + "/Terms_of_Use_Notice_Privacy_Policy/" + page + "/";
                    } else {
                        localizeUrl = getTermsHost(activity, false) + "/" + country
                                + "/Terms_of_Use_Notice_Privacy_Policy/" + page + "/";
                    }
                    huc = (HttpURLConnection) new URL(localizeUrl).openConnection();
                    huc.setRequestMethod("HEAD");
                    huc.setInstanceFollowRedirects(false);
                    if (huc.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        url = localizeUrl;
                    }
                } catch (IOException e) {
                    Log.w(TAG, "openLocalizedPage: " + e);
                } finally {
                    if (huc != null) {
                        huc.disconnect();
                    }
                }
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                activity.startActivity(intent);
            }
        }).start();
    }
}
