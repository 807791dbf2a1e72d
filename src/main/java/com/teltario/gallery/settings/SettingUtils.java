package com.teltario.gallery.settings;

import android.content.Context;

import com.teltario.gallery.R;
import com.teltario.gallery.cloud.CloudUtils;
import com.teltario.gallery.cloud.LogFunction;
import com.teltario.gallery.face.FaceUtils;
import com.teltario.gallery.util.EPhotoUtils;

import java.util.ArrayList;

public class SettingUtils {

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
}
