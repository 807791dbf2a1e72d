/*
 * Builds analytics events for gallery settings, filters, tips, tags, promotions and video editor
 * saves, and hands each to AsusTracker.sendEvents under a fixed category. Settings are tracked as
 * a running status count: a per-action flag in a private preferences file named after this class
 * records that the default value was reported, and each later change moves one unit of count from
 * the old label to the new one. The change methods only log a warning until the matching default
 * method has set that flag.
 */
package com.teltario.gallery.GoogleAnalytics;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.teltario.gallery.app.EPhotoAppImpl;
import com.teltario.gallery.data.MediaSet;
import com.teltario.gallery.filtershow.filters.FilterRepresentation;
import com.teltario.gallery.util.EPhotoUtils;

import com.teltario.videoeditor.main.AspectRatio;
import com.teltario.videoeditor.main.AudioItem;
import com.teltario.videoeditor.main.VideoContext;
import com.teltario.videoeditor.main.VideoItem;

import java.util.List;
import java.util.Locale;

public class AsusGalleryTracker {
    private static final String TAG = AsusGalleryTracker.class.getSimpleName();

    public static void sendActionRadioDefault(Context context, String action, String labelDefault) {
        String defaultKey = getActionDefaultKey(action);
        SharedPreferences sp = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        // Sends the default label with value 1 only while the flag is unset, then sets it, so
        // repeated calls do not add to the status total.
        if (sp.getBoolean(defaultKey, false) == false) {
            AsusTracker.sendEvents(EPhotoAppImpl.getAppContext(),
                    "Settings Current Status", action, labelDefault, 1L);
            sp.edit().putBoolean(defaultKey, true).commit();
        }

    }

    public static void sendActionRadioChange(Context context, String action, String labelCurrent, String labelChange) {
        String defaultKey = getActionDefaultKey(action);
        SharedPreferences sp = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        // Without a prior default report there is no unit to move, so the change is only logged.
        if (sp.getBoolean(defaultKey, false) == false) {
            Log.w(TAG, "sendActionSwitchChange failed, need to sendActionSwitchDefault first");
        } else {
            // labelCurrent is the old value here: e.g. going from "Grid" to "List" sends -1 for
            // Grid and +1 for List, keeping the total for the action at one.
            AsusTracker.sendEvents(EPhotoAppImpl.getAppContext(),
                    "Settings Current Status", action, labelCurrent, -1L);
            AsusTracker.sendEvents(EPhotoAppImpl.getAppContext(),
                    "Settings Current Status", action, labelChange, 1L);
        }
    }

    public static void sendActionRadioClick(Context context, String action, String labelClick) {
        AsusTracker.sendEvents(EPhotoAppImpl.getAppContext(),
                "Settings Click Count", action, labelClick, 1L);
    }

    public static void sendActionSwitchDefault(Context context, String action, boolean labelDefault) {
        String defaultKey = getActionDefaultKey(action);
        SharedPreferences sp = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        if (sp.getBoolean(defaultKey, false) == false) {
            AsusTracker.sendEvents(EPhotoAppImpl.getAppContext(),
                    "Settings Current Status", action, labelDefault ? "On" : "Off", 1L);
            sp.edit().putBoolean(defaultKey, true).commit();
        }

    }

    public static void sendActionSwitchChange(Context context, String action, boolean labelCurrent) {
        String defaultKey = getActionDefaultKey(action);
        SharedPreferences sp = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        if (sp.getBoolean(defaultKey, false) == false) {
            Log.w(TAG, "sendActionSwitchChange failed, need to sendActionSwitchDefault first");
        } else {
            // Here labelCurrent is the new state: true sends +1 to "On" and -1 to "Off", the
            // reverse of the argument role in the radio method.
            AsusTracker.sendEvents(EPhotoAppImpl.getAppContext(),
                    "Settings Current Status", action, labelCurrent ? "On" : "Off", 1L);
            AsusTracker.sendEvents(EPhotoAppImpl.getAppContext(),
                    "Settings Current Status", action, labelCurrent ? "Off" : "On", -1L);
        }
    }

    /**
     * Click counts use a separate category, always add 1 and check no flag.
     */
    public static void sendActionSwitchClick(Context context, String action, boolean labelClick) {
        AsusTracker.sendEvents(EPhotoAppImpl.getAppContext(),
                "Settings Click Count", action, labelClick ? "On" : "Off", 1L);
    }

    public static String getActionDefaultKey(String action) {
        // E.g. action "Theme" gives "GA_settings_Theme"; radio and switch methods for the same
        // action share this one flag.
        return "GA_settings_" + action;
    }

    /**
     * The label comes from the serialization name or the English string of the text ID, so it does
     * not vary with device language; the type and that label then pick the action through
     * getFilterCategoryName, and the event value is null.
     */
    public static void sendFileterRepresentation(FilterRepresentation rep) {
        Context context = EPhotoAppImpl.getAppContext();
        int type = rep.getFilterType();
        String name = null;
        String typeName = null;
        // This filter reports its serialization name instead of the English label
        if (2131296826 == rep.getTextId()) {
            name = rep.getSerializationName();
        } else {
            name = EPhotoUtils.getLocaleString(context,
                    Locale.ENGLISH, rep.getTextId());
        }
        typeName = getFilterCategoryName(type, name);
        AsusTracker.sendEvents(context, "Filter Representation", typeName, name, null);
    }

    private static String getFilterCategoryName(int type, String name) {
        String typeName = null;
        // Types 3, 5 and 6 share "PhotoEnhancement"; type 4 splits by name, so exactly "DRAW" is a
        // Tool and any other name an enhancement; unmapped types give "Unknown".
        switch (type) {
            case 1:
                typeName = "Border";
                break;
            case 2:
                typeName = "PhotoFilter";
                break;
            case 3:
            case 5:
            case 6:
                typeName = "PhotoEnhancement";
                break;
            case 7:
                typeName = "Tool";
                break;
            case 8:
                typeName = "Beautification";
                break;
            case 4:
                if ("DRAW".equals(name)) {
                    typeName = "Tool";
                } else {
                    typeName = "PhotoEnhancement";
                }
                break;
            default:
                typeName = "Unknown";
                break;
        }
        return typeName;
    }

    public static void sendTipClick(Context context, String tab, String tip) {
        AsusTracker.sendEvents(context, "Tips Click Count", tab, tip, 1L);
    }

    /**
     * promoteType 0 is the promotion card in the gallery, 1 the notification.
     */
    public static void sendSmartPickerPromote(Activity activity, int promoteType) {
        // Every promoteType other than 1 is labeled "Card", not just 0.
        AsusTracker.sendEvents(activity, "Smart Picker Promotion", "Open Slideshow",
                promoteType == 1 ? "Notification" : "Card", 1L);
    }

    public static void sendAddRemoveTag(boolean isAdd, String tag) {
        AsusTracker.sendEvents(EPhotoAppImpl.getAppContext(), "Tag", isAdd ? "Add Tag" : "Remove Tag", tag, 1L);
    }

    public static void sendAddRemoveTag(Context context, boolean isAdd, int tagId, String tag) {
        // The tag ID becomes the event value, while the other overload always sends 1.
        AsusTracker.sendEvents(context, "Tag", isAdd ? "Add Tag" : "Remove Tag", tag, (long) tagId);
    }

    /**
     * The album's name as events and logs give it.
     */
    public static String getNonLocalizedAlbumName(MediaSet album) {
        return album.getName();
    }

    /**
     * One save of the video editor: the clip count and the chosen height, aspect ratio, video volume,
     * music and theme, each as an event of the "Video Editor" category.
     */
    public static void sendVideoEditorEvent(List<? extends VideoItem> videos, int height, AspectRatio aspectRatio,
            int videoVolume, AudioItem audioItem, VideoContext.Theme theme) {
        Context context = EPhotoAppImpl.getAppContext();
        // Six events per save, each with value 1; e.g. three clips at height 720 send labels "3"
        // and "720P". A null aspect ratio or audio item gives "None", music is only ever "None" or
        // "Custom", and a null theme or one whose isNone is true also gives "None".
        AsusTracker.sendEvents(context, "Video Editor", "Clips", String.valueOf(videos.size()), 1L);
        AsusTracker.sendEvents(context, "Video Editor", "Resolution", height + "P", 1L);
        AsusTracker.sendEvents(context, "Video Editor", "Aspect Ratio",
                aspectRatio == null ? "None" : String.valueOf(aspectRatio), 1L);
        AsusTracker.sendEvents(context, "Video Editor", "Video Volume", String.valueOf(videoVolume), 1L);
        AsusTracker.sendEvents(context, "Video Editor", "Music", audioItem == null ? "None" : "Custom", 1L);
        AsusTracker.sendEvents(context, "Video Editor", "Theme",
                theme == null || theme.isNone() ? "None" : theme.getTitle(context, Locale.ENGLISH), 1L);
    }
}
