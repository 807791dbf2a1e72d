/*
 * Keeps one process-wide set of resource ids for a light or a dark look (activity styles, colours,
 * a title layout, action bar drawables and dialog styles) and offers static helpers around that
 * choice. A boolean dark flag lives in a private preferences file. initializeTheme reads the flag
 * and fills the cached ids, and getResourceIdByAttribute hands back one id for an integer key.
 * Writing the flag with setDarkTheme leaves the cache alone, so updateTheme has to run afterwards,
 * as isChangeTheme does. Other helpers map the settings' colour scheme and the system night mode
 * onto the flag, tint drawables, wrap contexts in a chosen style, and read colours or dimensions
 * out of a theme.
 */
package com.teltario.gallery.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.preference.PreferenceManager;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;

import com.teltario.gallery.R;

public class AsusThemeUtility {
    public final static String TAG = AsusThemeUtility.class.getSimpleName();
    /**
     * Created lazily by getInstance and kept for the life of the process. It holds the context
     * from the first call, and later calls ignore their context argument.
     */
    private static AsusThemeUtility sThemeController = null;
    /**
     * The first context handed to getInstance; updateTheme rereads the dark flag through it.
     */
    private Context mContext;
    /**
     * Theme.
     */
    public final static String KEY_THEME_DATA = "AsusThemeUtility"; /* SharedPreference prefs name */
    /**
     * Boolean key in that file. When it has never been written, isDarkThemeEnable reports true, so
     * the dark look is the starting one.
     */
    public final static String KEY_THEME_DARK = "dark_theme"; /* on/off */

    /*
     * attr
     */
    public static final int ATTR_EPHOTO_ACTIVITY_THEME = 0;
    public static final int ATTR_ALBUM_SET_BACKGROUND = 1;
    public static final int ATTR_ALBUM_SET_LABEL_BACKGROUND = 2;
    public static final int ATTR_ALBUM_SET_LABEL_TITLE = 3;
    public static final int ATTR_EVENT_ALBUM_SET_BACKGROUND = 4;
    public static final int ATTR_EVENT_ALBUM_SET_LABEL_BACKGROUND = 5;
    public static final int ATTR_EVENT_ALBUM_SET_LABEL_TITLE = 6;
    public static final int ATTR_EVENT_ALBUM_SET_LABEL_DATE = 7;
    public static final int ATTR_EVENT_ALBUM_SET_LABEL_VIRTUAL_TITLE = 8;
    public static final int ATTR_ALBUM_PAGE_BACKGROUND = 9;
    public static final int ATTR_ALBUM_PAGE_TRASH_HINT_BACKGROUND = 10;
    public static final int ATTR_ALBUM_PAGE_TRASH_HINT_BACKGROUND_ON_SELECTION = 11;
    public static final int ATTR_ALBUM_PAGE_NO_ITEM_TEXTVIEW_COLOR = 12;
    public static final int ATTR_MAIN_ACTIONBAR_BACKGROUND = 13;
    public static final int ATTR_MAIN_ACTIONBAR_PRIMARY_TEXT = 14;
    public static final int ATTR_MAIN_ACTIONBAR_SECONDARY_TEXT = 15;
    public static final int ATTR_MAIN_ACTIONBAR_DROPDOWN_BACKGROUND = 16;
    public static final int ATTR_MAIN_ACTIONBAR_DROPDOWN_TEXT = 17;
    public static final int ATTR_MAIN_ACTIONBAR_TITLE_LAYOUT = 18;
    public static final int ATTR_MAIN_ACTIONBAR_DRAWER_DRAWABLE = 19;
    public static final int ATTR_MAIN_ACTIONBAR_SELECTION_DRAWABLE = 20;
    public static final int ATTR_MAIN_ACTIONBAR_MENUOVERFLOW_DRAWABLE = 21;
    public static final int ATTR_MAIN_ACTIONBAR_CLOUD_REFRESH_DRAWABLE = 22;
    public static final int ATTR_MAIN_ACTIONBAR_BACK_DRAWABLE = 23;
    public static final int ATTR_MAIN_ACTIONBAR_DRAWER_REDDOT_DRAWABLE = 24;
    public static final int ATTR_ALERT_DIALOG_STYLE = 25;
    public static final int ATTR_ALERT_DIALOG_MESSAGE_STYLE = 26;
    public final static int ATTR_SETTING_ACTIVITY_THEME = 27;
    public final static int ATTR_MOVIE_ACTIVITY_THEME = 28;
    public final static int ATTR_FILTERSHOW_ACTIVITY_THEME = 29;
    public final static int ATTR_CROP_ACTIVITY_THEME = 30;
    public final static int ATTR_DIALOGPICKER_ACTIVITY_THEME = 31;
    public final static int ATTR_ALBUMPICKER_2_ACTIVITY_THEME = 32;
    public final static int ATTR_COLLAGE_ACTIVITY_THEME = 33;
    public final static int ATTR_MICROMOVIE_ACTIVITY_THEME = 34;
    public final static int ATTR_COMPLETEANDSHARE_ACTIVITY_THEME = 35;
    public final static int ATTR_MICROFILM_ACTIVITY_THEME = 36;
    public final static int ATTR_SHOW_HIDE_ALBUM_ACTIVITY_THEME = 37;

    /**
     * Keys 38 to 42 select colours shared across screens rather than tied to one: main text, icon,
     * widget divider, and the album set and album page placeholders.
     */
    public final static int ATTR_TEXT = 38;
    public final static int ATTR_ICON = 39;
    public final static int ATTR_WIDGET_DIVIDER = 40;
    public final static int ATTR_ALBUMSET_PLACEHOLDER = 41;
    public final static int ATTR_ALBUMPAGE_PLACEHOLDER = 42;

    /**
     * Builds the single instance on the first call, which reads the dark flag at once, and returns
     * that same object on every later call.
     */
    public static AsusThemeUtility getInstance(Context context) {
        if (sThemeController == null) {
            sThemeController = new AsusThemeUtility(context);
        }
        return sThemeController;
    }

    /**
     * Rereads the dark flag through the stored context and refills the cached ids. Without this,
     * getResourceIdByAttribute keeps answering with ids for whatever flag was seen at the last
     * load.
     */
    public void updateTheme() {
        if (mContext != null) {
            initializeTheme(mContext);
        }
    }

    /**
     * Cached resource ids, written together by initializeTheme and handed out one at a time by
     * getResourceIdByAttribute; they hold ids, not resolved colours or drawables.
     */
    private int mEphotoActivityThemeId;
    private int mAlbumSetBackgroundColorId;
    private int mAlbumSetLabelBackgroundColorId;
    private int mAlbumSetLabelTitleColorId;
    private int mEventAlbumSetBackgroundColorId;
    private int mEventAlbumSetLabelBackgroundColorId;
    private int mEventAlbumSetLabelTitleColorId;
    private int mEventAlbumSetLabelDateColorId;
    private int mEventAlbumSetLabelVirtualTitleColorId;
    private int mAlbumPageBackgroundColorId;
    private int mAlbumPageTrashHintColorId;
    private int mAlbumPageTrashHintSelectionColorId;
    private int mAlbumPageNoItemColorId;
    private int mMainActionBarBackgroundColorId;
    private int mMainActionBarPrimaryTextColorId;
    private int mMainActionBarSecondaryTextColorId;
    private int mMainActionBarDropdownBackgroundColorId;
    private int mMainActionBarDropdownTextColorId;
    /**
     * The primary action bar text colour as a hex string rather than an id: "#000000" in the light
     * branch and "#ffffff" in the dark branch.
     */
    private String mMainActionBarPrimaryTextColorStr;
    private int mMainActionBarTitleLayoutId;
    private int mMainActionBarDrawerDrawableId;
    private int mMainActionBarSelectionDrawableId;
    private int mMainActionBarMenuOverflowDrawableId;
    private int mMainActionBarCloudRefreshDrawableId;
    private int mMainActionBarBackDrawableId;
    private int mMainActionBarDrawerReddotDrawableId;
    private int mAlertDialogStyleId;
    private int mAlertDialogMessageStyleId;
    private int mSettingActivityThemeId;
    private int mMovieActivityThemeId;
    private int mFiltershowActivityThemeId;
    private int mCropActivityThemeId;
    private int mDialogpickerActivityThemeId;
    private int mAlbumpicker2ActivityThemeId;
    private int mCollageActivityThemeId;
    private int mMicromovieActivityThemeId;
    private int mCompleteandshareActivityThemeId;
    private int mMicrofilmActivityThemeId;
    private int mShowhidealbumActivityThemeId;
    private int mMainTextColorId;
    private int mWidgetDividerColorId;
    private int mIconColorId;
    private int mAlbumSetPlaceholderColorId;
    private int mAlbumPagePlaceholderColorId;

    /**
     * Loads the ids before storing the context. A null context fails inside isDarkThemeEnable, so
     * no instance is kept in that case.
     */
    private AsusThemeUtility(Context context) {
        initializeTheme(context);
        mContext = context;
    }

    /**
     * Turns the boolean flag into a mode number, then assigns the fields from the branch for that
     * mode, so the result depends only on the flag at the moment of the call.
     */
    private void initializeTheme(Context context) {
        // Mode 0 selects the light branch and mode 1 the dark one. With nothing stored the flag
        // reads true, so the mode is 1.
        int theme_mode = 0;
        if (isDarkThemeEnable(context)) {
            theme_mode = 1;
        }

        switch (theme_mode) {
            // Light look: the LightBackground activity styles, the default colour set, black title
            // text, the plain drawables and the Light dialog styles.
            case 0: // Light theme
            {
                Log.d(TAG, "Light theme");
                mEphotoActivityThemeId = R.style.EphotoTheme_LightBackground;
                mSettingActivityThemeId = R.style.SettingActivityTheme_LightBackground;
                mMovieActivityThemeId = R.style.MovieActivityTheme_LightBackground;
                mFiltershowActivityThemeId = R.style.FiltershowActivityTheme_LightBackground;
                mCropActivityThemeId = R.style.CropActivityTheme_LightBackground;
                mDialogpickerActivityThemeId = R.style.DialogpickerActivityTheme_LightBackground;
                mAlbumpicker2ActivityThemeId = R.style.Albumpicker2ActivityTheme_LightBackground;
                mCollageActivityThemeId = R.style.CollageActivityTheme_LightBackground;
                mMicromovieActivityThemeId = R.style.MicromovieActivityTheme_LightBackground;
                mCompleteandshareActivityThemeId = R.style.CompleteandshareActivityTheme_LightBackground;
                mMicrofilmActivityThemeId = R.style.MicrofilmActivityTheme_LightBackground;
                mShowhidealbumActivityThemeId = R.style.ShowhidealbumActivityTheme_LightBackground;

                mMainTextColorId = R.color.asus_theme_default_main_text_color;
                // The divider takes the dark text colour in this branch, while the dark branch
                // gives it the light text colour.
                mWidgetDividerColorId = R.color.asus_theme_default_dark_text_color;
                mIconColorId = R.color.asus_theme_default_icon_color;
                mAlbumSetBackgroundColorId = R.color.asus_theme_default_album_set_background;
                mAlbumSetLabelBackgroundColorId = R.color.asus_theme_default_album_set_label_background;
                mAlbumSetLabelTitleColorId = R.color.asus_theme_default_album_set_label_title;
                mAlbumSetPlaceholderColorId = R.color.asus_theme_default_albumset_placeholder;
                // Event album sets reuse the ordinary album set background and label background
                // colours; the dark branch pairs them the same way.
                mEventAlbumSetBackgroundColorId = R.color.asus_theme_default_album_set_background;
                mEventAlbumSetLabelBackgroundColorId = R.color.asus_theme_default_album_set_label_background;
                mEventAlbumSetLabelTitleColorId = R.color.asus_theme_default_event_album_set_label_title;
                mEventAlbumSetLabelDateColorId = R.color.asus_theme_default_event_album_set_label_date;
                mEventAlbumSetLabelVirtualTitleColorId = R.color.asus_theme_default_event_album_set_label_virtual_title;
                mAlbumPageBackgroundColorId = R.color.asus_theme_default_album_page_background;
                mAlbumPageTrashHintColorId = R.color.asus_theme_default_album_page_trash_hint_color;
                mAlbumPageTrashHintSelectionColorId = R.color.asus_theme_default_album_page_trash_hint_color_selection;
                mAlbumPageNoItemColorId = R.color.asus_theme_default_album_page_no_item_color;
                mAlbumPagePlaceholderColorId = R.color.asus_theme_default_albumpage_placeholder;
                mMainActionBarBackgroundColorId = R.color.asus_theme_default_main_actionbar_background;
                mMainActionBarPrimaryTextColorId = R.color.asus_theme_default_main_actionbar_title_color_prmary;
                mMainActionBarSecondaryTextColorId = R.color.asus_theme_default_main_actionbar_title_color_secondary;
                mMainActionBarDropdownBackgroundColorId = R.color.asus_theme_default_main_actionbar_dropdown_background_color;
                mMainActionBarDropdownTextColorId = R.color.asus_theme_default_main_actionbar_dropdown_text_color;
                mMainActionBarPrimaryTextColorStr = "#000000";
                mMainActionBarTitleLayoutId = R.layout.app_name_with_abc_action_bar_title;
                mMainActionBarDrawerDrawableId = R.drawable.asus_action_bar_drawer_drawable;
                mMainActionBarSelectionDrawableId = R.drawable.asus_action_bar_selection_drawable;
                mMainActionBarMenuOverflowDrawableId = R.drawable.asus_action_bar_menu_overflow_drawable;
                mMainActionBarCloudRefreshDrawableId = R.drawable.asus_action_bar_cloud_refresh_drawable;
                mMainActionBarBackDrawableId = R.drawable.asus_action_bar_back_drawable;
                mMainActionBarDrawerReddotDrawableId = R.drawable.asus_action_bar_drawer_reddot_drawable;
                mAlertDialogStyleId = R.style.MessageDialogStyle_Light;
                mAlertDialogMessageStyleId = R.style.MyMessageTextAppearance_Light;
                break;
            }
            // Dark look: the HoloBackground activity styles, the dark colour set, white title
            // text, the drawables with a _dark suffix and the Dark dialog styles.
            case 1: // Dark theme
            {
                Log.d(TAG, "Dark theme");
                mEphotoActivityThemeId = R.style.EphotoTheme_HoloBackground;
                mSettingActivityThemeId = R.style.SettingActivityTheme_HoloBackground;
                mMovieActivityThemeId = R.style.MovieActivityTheme_HoloBackground;
                mFiltershowActivityThemeId = R.style.FiltershowActivityTheme_HoloBackground;
                mCropActivityThemeId = R.style.CropActivityTheme_HoloBackground;
                mDialogpickerActivityThemeId = R.style.DialogpickerActivityTheme_HoloBackground;
                mAlbumpicker2ActivityThemeId = R.style.Albumpicker2ActivityTheme_HoloBackground;
                mCollageActivityThemeId = R.style.CollageActivityTheme_HoloBackground;
                mMicromovieActivityThemeId = R.style.MicromovieActivityTheme_HoloBackground;
                mCompleteandshareActivityThemeId = R.style.CompleteandshareActivityTheme_HoloBackground;
                mMicrofilmActivityThemeId = R.style.MicrofilmActivityTheme_HoloBackground;
                mShowhidealbumActivityThemeId = R.style.ShowhidealbumActivityTheme_HoloBackground;

                mMainTextColorId = R.color.asus_theme_holo_main_text_color;
                mWidgetDividerColorId = R.color.asus_theme_holo_light_text_color;
                mIconColorId = R.color.asus_theme_holo_icon_color;
                mAlbumSetLabelTitleColorId = R.color.asus_theme_holo_album_set_label_title;
                mAlbumSetPlaceholderColorId = R.color.asus_theme_holo_albumset_placeholder;
                mAlbumSetBackgroundColorId = R.color.asus_theme_holo_album_set_background;
                mAlbumSetLabelBackgroundColorId = R.color.asus_theme_holo_album_set_label_background;

                mEventAlbumSetBackgroundColorId = R.color.asus_theme_holo_album_set_background;
                mEventAlbumSetLabelBackgroundColorId = R.color.asus_theme_holo_album_set_label_background;
                mEventAlbumSetLabelTitleColorId = R.color.asus_theme_holo_event_album_set_label_title;
                mEventAlbumSetLabelDateColorId = R.color.asus_theme_holo_event_album_set_label_date;
                mEventAlbumSetLabelVirtualTitleColorId = R.color.asus_theme_holo_event_album_set_label_virtual_title;

                mAlbumPageBackgroundColorId = R.color.asus_theme_holo_album_page_background;
                mAlbumPageTrashHintColorId = R.color.asus_theme_holo_album_page_trash_hint_color;
                mAlbumPageTrashHintSelectionColorId = R.color.asus_theme_holo_album_page_trash_hint_color_selection;
                mAlbumPageNoItemColorId = R.color.asus_theme_holo_album_page_no_item_color;
                mAlbumPagePlaceholderColorId = R.color.asus_theme_holo_albumpage_placeholder;

                mMainActionBarBackgroundColorId = R.color.asus_theme_holo_main_actionbar_background;
                mMainActionBarPrimaryTextColorId = R.color.asus_theme_holo_main_actionbar_title_color_prmary;
                mMainActionBarSecondaryTextColorId = R.color.asus_theme_holo_main_actionbar_title_color_secondary;
                mMainActionBarDropdownBackgroundColorId = R.color.asus_theme_holo_main_actionbar_dropdown_background_color;
                mMainActionBarDropdownTextColorId = R.color.asus_theme_holo_main_actionbar_dropdown_text_color;
                mMainActionBarPrimaryTextColorStr = "#ffffff";
                mMainActionBarTitleLayoutId = R.layout.app_name_with_dark_action_bar_title;
                mMainActionBarDrawerDrawableId = R.drawable.asus_action_bar_drawer_drawable_dark;
                mMainActionBarSelectionDrawableId = R.drawable.asus_action_bar_selection_drawable_dark;
                mMainActionBarMenuOverflowDrawableId = R.drawable.asus_action_bar_menu_overflow_drawable_dark;
                mMainActionBarCloudRefreshDrawableId = R.drawable.asus_action_bar_cloud_refresh_drawable_dark;
                mMainActionBarBackDrawableId = R.drawable.asus_action_bar_back_drawable_dark;
                mMainActionBarDrawerReddotDrawableId = R.drawable.asus_action_bar_drawer_reddot_drawable_dark;
                mAlertDialogStyleId = R.style.MessageDialogStyle_Dark;
                mAlertDialogMessageStyleId = R.style.MyMessageTextAppearance_Dark;
                break;
            }
            default:
            {
                Log.d(TAG, "Default theme");
                mEphotoActivityThemeId = R.style.EphotoTheme_LightBackground;
                mSettingActivityThemeId = R.style.SettingActivityTheme_LightBackground;
                mMovieActivityThemeId = R.style.MovieActivityTheme_LightBackground;
                mFiltershowActivityThemeId = R.style.FiltershowActivityTheme_LightBackground;
                mCropActivityThemeId = R.style.CropActivityTheme_LightBackground;
                mDialogpickerActivityThemeId = R.style.DialogpickerActivityTheme_LightBackground;
                mAlbumpicker2ActivityThemeId = R.style.Albumpicker2ActivityTheme_LightBackground;
                mCollageActivityThemeId = R.style.CollageActivityTheme_LightBackground;
                mMicromovieActivityThemeId = R.style.MicromovieActivityTheme_LightBackground;
                mCompleteandshareActivityThemeId = R.style.CompleteandshareActivityTheme_LightBackground;
                mMicrofilmActivityThemeId = R.style.MicrofilmActivityTheme_LightBackground;
                mShowhidealbumActivityThemeId = R.style.ShowhidealbumActivityTheme_LightBackground;

                mMainTextColorId = R.color.asus_theme_default_main_text_color;
                mWidgetDividerColorId = R.color.asus_theme_default_dark_text_color;
                mIconColorId = R.color.asus_theme_default_icon_color;
                mAlbumSetBackgroundColorId = R.color.asus_theme_default_album_set_background;
                mAlbumSetLabelBackgroundColorId = R.color.asus_theme_default_album_set_label_background;
                mAlbumSetLabelTitleColorId = R.color.asus_theme_default_album_set_label_title;
                mAlbumSetPlaceholderColorId = R.color.asus_theme_default_albumset_placeholder;
                mEventAlbumSetBackgroundColorId = R.color.asus_theme_default_album_set_background;
                mEventAlbumSetLabelBackgroundColorId = R.color.asus_theme_default_album_set_label_background;
                mEventAlbumSetLabelTitleColorId = R.color.asus_theme_default_event_album_set_label_title;
                mEventAlbumSetLabelDateColorId = R.color.asus_theme_default_event_album_set_label_date;
                mEventAlbumSetLabelVirtualTitleColorId = R.color.asus_theme_default_event_album_set_label_virtual_title;
                mAlbumPageBackgroundColorId = R.color.asus_theme_default_album_page_background;
                mAlbumPageTrashHintColorId = R.color.asus_theme_default_album_page_trash_hint_color;
                mAlbumPageTrashHintSelectionColorId = R.color.asus_theme_default_album_page_trash_hint_color_selection;
                mAlbumPageNoItemColorId = R.color.asus_theme_default_album_page_no_item_color;
                mAlbumPagePlaceholderColorId = R.color.asus_theme_default_albumpage_placeholder;
                mMainActionBarPrimaryTextColorId = R.color.asus_theme_default_main_actionbar_title_color_prmary;
                mMainActionBarSecondaryTextColorId = R.color.asus_theme_default_main_actionbar_title_color_secondary;
                mMainActionBarDropdownBackgroundColorId = R.color.asus_theme_default_main_actionbar_dropdown_background_color;
                mMainActionBarDropdownTextColorId = R.color.asus_theme_default_main_actionbar_dropdown_text_color;
                mMainActionBarPrimaryTextColorStr = "#000000";
                mMainActionBarTitleLayoutId = R.layout.app_name_with_abc_action_bar_title;
                mMainActionBarDrawerDrawableId = R.drawable.asus_action_bar_drawer_drawable;
                mMainActionBarSelectionDrawableId = R.drawable.asus_action_bar_selection_drawable;
                mMainActionBarMenuOverflowDrawableId = R.drawable.asus_action_bar_menu_overflow_drawable;
                mMainActionBarCloudRefreshDrawableId = R.drawable.asus_action_bar_cloud_refresh_drawable;
                mMainActionBarBackDrawableId = R.drawable.asus_action_bar_back_drawable;
                mMainActionBarDrawerReddotDrawableId = R.drawable.asus_action_bar_drawer_reddot_drawable;
                mAlertDialogStyleId = R.style.MessageDialogStyle_Light;
                mAlertDialogMessageStyleId = R.style.MyMessageTextAppearance_Light;
                break;
            }
        }
    }

    /**
     * Returns the cached id for a key from the ATTR_ constants under the current look. For
     * example, ATTR_ALBUM_SET_BACKGROUND (1) with the dark flag on yields the dark album set
     * background colour id, and the same key after the flag turns off and updateTheme runs yields
     * the light one.
     */
    public int getResourceIdByAttribute(int keyIdAttribute) {
        // This value stays when the key matches no case, for example 43 or any negative number. It
        // names no resource.
        int resourceId = -1;
        switch (keyIdAttribute) {
            case ATTR_EPHOTO_ACTIVITY_THEME:
                resourceId = mEphotoActivityThemeId;
                break;
            case ATTR_ALBUM_SET_BACKGROUND:
                resourceId = mAlbumSetBackgroundColorId;
                break;
            case ATTR_ALBUM_SET_LABEL_BACKGROUND:
                resourceId = mAlbumSetLabelBackgroundColorId;
                break;
            case ATTR_ALBUM_SET_LABEL_TITLE:
                resourceId = mAlbumSetLabelTitleColorId;
                break;
            case ATTR_EVENT_ALBUM_SET_BACKGROUND:
                resourceId = mEventAlbumSetBackgroundColorId;
                break;
            case ATTR_EVENT_ALBUM_SET_LABEL_BACKGROUND:
                resourceId = mEventAlbumSetLabelBackgroundColorId;
                break;
            case ATTR_EVENT_ALBUM_SET_LABEL_TITLE:
                resourceId = mEventAlbumSetLabelTitleColorId;
                break;
            case ATTR_EVENT_ALBUM_SET_LABEL_DATE:
                resourceId = mEventAlbumSetLabelDateColorId;
                break;
            case ATTR_EVENT_ALBUM_SET_LABEL_VIRTUAL_TITLE:
                resourceId = mEventAlbumSetLabelVirtualTitleColorId;
                break;
            case ATTR_ALBUM_PAGE_BACKGROUND:
                resourceId = mAlbumPageBackgroundColorId;
                break;
            case ATTR_ALBUM_PAGE_TRASH_HINT_BACKGROUND:
                resourceId = mAlbumPageTrashHintColorId;
                break;
            case ATTR_ALBUM_PAGE_TRASH_HINT_BACKGROUND_ON_SELECTION:
                resourceId = mAlbumPageTrashHintSelectionColorId;
                break;
            case ATTR_ALBUM_PAGE_NO_ITEM_TEXTVIEW_COLOR:
                resourceId = mAlbumPageNoItemColorId;
                break;
            case ATTR_MAIN_ACTIONBAR_BACKGROUND:
                resourceId = mMainActionBarBackgroundColorId;
                break;
            case ATTR_MAIN_ACTIONBAR_PRIMARY_TEXT:
                resourceId = mMainActionBarPrimaryTextColorId;
                break;
            case ATTR_MAIN_ACTIONBAR_SECONDARY_TEXT:
                resourceId = mMainActionBarSecondaryTextColorId;
                break;
            case ATTR_MAIN_ACTIONBAR_DROPDOWN_BACKGROUND:
                resourceId = mMainActionBarDropdownBackgroundColorId;
                break;
            case ATTR_MAIN_ACTIONBAR_DROPDOWN_TEXT:
                resourceId = mMainActionBarDropdownTextColorId;
                break;
            case ATTR_MAIN_ACTIONBAR_TITLE_LAYOUT:
                resourceId = mMainActionBarTitleLayoutId;
                break;
            case ATTR_MAIN_ACTIONBAR_DRAWER_DRAWABLE:
                resourceId = mMainActionBarDrawerDrawableId;
                break;
            case ATTR_MAIN_ACTIONBAR_SELECTION_DRAWABLE:
                resourceId = mMainActionBarSelectionDrawableId;
                break;
            case ATTR_MAIN_ACTIONBAR_MENUOVERFLOW_DRAWABLE:
                resourceId = mMainActionBarMenuOverflowDrawableId;
                break;
            case ATTR_MAIN_ACTIONBAR_CLOUD_REFRESH_DRAWABLE:
                resourceId = mMainActionBarCloudRefreshDrawableId;
                break;
            case ATTR_MAIN_ACTIONBAR_BACK_DRAWABLE:
                resourceId = mMainActionBarBackDrawableId;
                break;
            case ATTR_MAIN_ACTIONBAR_DRAWER_REDDOT_DRAWABLE:
                resourceId = mMainActionBarDrawerReddotDrawableId;
                break;
            case ATTR_ALERT_DIALOG_STYLE:
                resourceId = mAlertDialogStyleId;
                break;
            case ATTR_ALERT_DIALOG_MESSAGE_STYLE:
                resourceId = mAlertDialogMessageStyleId;
                break;

            case ATTR_SETTING_ACTIVITY_THEME:
                resourceId = mSettingActivityThemeId;
                break;
            case ATTR_MOVIE_ACTIVITY_THEME:
                resourceId = mMovieActivityThemeId;
                break;
            case ATTR_FILTERSHOW_ACTIVITY_THEME:
                resourceId = mFiltershowActivityThemeId;
                break;
            case ATTR_CROP_ACTIVITY_THEME:
                resourceId = mCropActivityThemeId;
                break;
            case ATTR_DIALOGPICKER_ACTIVITY_THEME:
                resourceId = mDialogpickerActivityThemeId;
                break;
            case ATTR_ALBUMPICKER_2_ACTIVITY_THEME:
                resourceId = mAlbumpicker2ActivityThemeId;
                break;
            case ATTR_COLLAGE_ACTIVITY_THEME:
                resourceId = mCollageActivityThemeId;
                break;
            case ATTR_MICROMOVIE_ACTIVITY_THEME:
                resourceId = mMicromovieActivityThemeId;
                break;
            case ATTR_COMPLETEANDSHARE_ACTIVITY_THEME:
                resourceId = mCompleteandshareActivityThemeId;
                break;
            case ATTR_MICROFILM_ACTIVITY_THEME:
                resourceId = mMicrofilmActivityThemeId;
                break;
            case ATTR_SHOW_HIDE_ALBUM_ACTIVITY_THEME:
                resourceId = mShowhidealbumActivityThemeId;
                break;
            case ATTR_TEXT:
                resourceId = mMainTextColorId;
                break;
            case ATTR_ICON:
                resourceId = mIconColorId;
                break;
            case ATTR_WIDGET_DIVIDER:
                resourceId = mWidgetDividerColorId;
                break;
            case ATTR_ALBUMSET_PLACEHOLDER:
                resourceId = mAlbumSetPlaceholderColorId;
                break;
            case ATTR_ALBUMPAGE_PLACEHOLDER:
                resourceId = mAlbumPagePlaceholderColorId;
                break;
        }

        return resourceId;
    }

    /**
     * Reads the private file named by KEY_THEME_DATA, not the default preferences that hold the
     * colour scheme. The default of true makes an untouched file count as dark.
     */
    public static boolean isDarkThemeEnable(Context context) {
        SharedPreferences sp = context.getSharedPreferences(KEY_THEME_DATA, Context.MODE_PRIVATE);
        return sp.getBoolean(KEY_THEME_DARK, true);
    }

    public static void setDarkTheme(Context context, boolean mode) {
        SharedPreferences sp = context.getSharedPreferences(KEY_THEME_DATA, Context.MODE_PRIVATE);
        // commit() writes to disk synchronously on the calling thread. The singleton's cached ids
        // stay as they were until updateTheme runs.
        sp.edit().putBoolean(KEY_THEME_DARK, mode).commit();
    }

    /**
     * Loads a drawable and tints it with a colour, both given as resource ids, and returns the
     * tinted copy.
     */
    public static Drawable getDrawableWithColorFilter(Context context, int drawableIdFromSwitch, int colorIdFromSwitch){
        // mutate() gives this drawable its own state, so the colour filter does not spread to
        // other drawables loaded from the same resource.
        Drawable outputDrawable = context.getResources().getDrawable(drawableIdFromSwitch).mutate();
        // SRC_ATOP paints the colour only where the drawable already has pixels and keeps their
        // alpha, so the shape stays and only its colour changes.
        outputDrawable.setColorFilter(context.getResources().getColor(colorIdFromSwitch), PorterDuff.Mode.SRC_ATOP);
        return outputDrawable;
    }

    public static LayoutInflater getThemeLayoutInflater(Context context, LayoutInflater originInflater) {
        // Builds a wrapper context around the caller's context, carrying the style cached for the
        // current look.
        ContextThemeWrapper darkThemeContext = getThemeContext(context);
        // cloneInContext returns a new inflater, so views it inflates resolve theme attributes
        // against the wrapper's style, and the original inflater stays as it was.
        return originInflater.cloneInContext(darkThemeContext);
    }

    public static ContextThemeWrapper getThemeContext(Context context) {
        // Uses the style cached for ATTR_ALERT_DIALOG_MESSAGE_STYLE, the light or dark message
        // text appearance. Calling this also creates the singleton if it does not exist yet.
        return new ContextThemeWrapper(context, AsusThemeUtility.getInstance(context).getResourceIdByAttribute(AsusThemeUtility.ATTR_ALERT_DIALOG_MESSAGE_STYLE));
    }

    /**
     * The colour schemes of the settings' colour scheme entry, by index, as analytics names them:
     * light, dark, and the one that follows the system's night mode.
     */
    public static final String[] COLOR_SCHEME_TEXT = {"Light", "Dark", "System"};
    /** The colour scheme entry's key, in the default preferences. */
    public static final String KEY_COLOR_SCHEME = "key_color_scheme_pref";
    /** The last light or dark scheme picked, in the KEY_THEME_DATA preferences. */
    private static final String KEY_OLD_LAST_THEME = "old_last_theme";

    /**
     * The colour scheme picked in the settings; before any pick, the one the dark theme flag
     * gives.
     */
    public static int getColorScheme(Context context) {
        // The scheme is kept as a decimal string in the default preferences, separate from the
        // dark flag's private file. The values "0", "1" and "2" line up with COLOR_SCHEME_TEXT.
        String scheme = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_COLOR_SCHEME, null);
        if (scheme == null) {
            // Before any scheme is stored, the result follows the dark flag. For example, an
            // unwritten flag reads true and gives 1.
            return isDarkThemeEnable(context) ? 1 : 0;
        }
        // A stored value that is not a decimal number makes parseInt throw NumberFormatException.
        return Integer.parseInt(scheme);
    }

    /**
     * The last light (0) or dark (1) scheme, for where following the system is not offered.
     */
    public static int getOldLastTheme(Context context) {
        SharedPreferences sp = context.getSharedPreferences(KEY_THEME_DATA, Context.MODE_PRIVATE);
        // When isChangeTheme has never stored a value, falls back to the dark flag. For example,
        // with nothing written at all it returns 1.
        return sp.getInt(KEY_OLD_LAST_THEME, isDarkThemeEnable(context) ? 1 : 0);
    }

    /**
     * Brings the dark theme flag in line with the picked colour scheme (the system's night mode for
     * scheme 2). True when the flag changed, so the caller's screen has to be themed again.
     */
    public static boolean isChangeTheme(Context context) {
        // Worked case: the flag is unwritten (true) and "0" is stored. Then dark is false and
        // differs from the flag, so the flag is written false, the cache is refilled and the
        // method returns true. A second call finds false equal to false and returns false.
        int scheme = getColorScheme(context);
        boolean dark;
        if (scheme == 2) {
            // Masking with UI_MODE_NIGHT_MASK keeps only the night bits (yes, no or undefined) and
            // drops the UI mode type. Anything other than yes counts as light.
            int nightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            dark = nightMode == Configuration.UI_MODE_NIGHT_YES;
        } else {
            // Any scheme other than 2 counts as dark only when it is 1. It is saved as the last
            // explicit choice with apply(), which writes to disk in the background. Scheme 2
            // leaves that saved value alone, so getOldLastTheme keeps the last explicit pick.
            dark = scheme == 1;
            context.getSharedPreferences(KEY_THEME_DATA, Context.MODE_PRIVATE).edit()
                    .putInt(KEY_OLD_LAST_THEME, scheme).apply();
        }
        // When the flag already agrees, nothing is written and the cache is untouched, so a change
        // is reported once and not on later calls.
        if (dark == isDarkThemeEnable(context)) {
            return false;
        }
        // The flag has to be written before updateTheme, because updateTheme rereads it to choose
        // the ids. In the other order the cache would reload the old look.
        setDarkTheme(context, dark);
        getInstance(context).updateTheme();
        return true;
    }

    /**
     * The colour that the context's theme, or a style it inherits, gives the attribute; 0 when none
     * does.
     */
    public static int getColorAttrInStyleHierarchy(Context context, int attr) {
        // With resolveRefs set to true, resolveAttribute searches the theme and the styles it
        // inherits, follows reference chains, and returns false when nothing sets the attribute.
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // A literal colour in the theme arrives in data as a packed ARGB int, whatever hex form it
        // was written in.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        // Otherwise a resource reference, such as a colour selector, is loaded as a ColorStateList
        // against the same theme, and its default colour is returned.
        if (value.resourceId != 0) {
            return context.getResources().getColorStateList(value.resourceId, context.getTheme()).getDefaultColor();
        }
        // 0 is also the packed value of fully transparent black, so the result alone cannot tell
        // "not set" apart from a transparent colour.
        return 0;
    }

    /**
     * The dimension, in pixels, that the context's theme, or a style it inherits, gives the
     * attribute; 0 when none does.
     */
    public static int getDimensionAttrInStyleHierarchy(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Resolves the attribute the same way as the colour helper, through inherited styles and
        // references, and gives 0 when nothing sets it.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // getDimension converts dp, sp and other units to pixels using the display metrics, and
        // the cast drops the fraction. For example, 4dp at density 2.625 gives 10.5 and returns
        // 10.
        return (int) value.getDimension(context.getResources().getDisplayMetrics());
    }

    /** The window background colour of the context's theme (android:windowBackground). */
    /** A float kept as a dimen item (format="float"), e.g. an alpha. */
    public static float getDimensionFloat(Context context, int id) {
        // getValue follows references down to a final value. getFloat then reads the raw data bits
        // as a float, so the result is meaningful only for an item stored as a float.
        android.util.TypedValue value = new android.util.TypedValue();
        context.getResources().getValue(id, value, true);
        return value.getFloat();
    }

    public static int getCardViewBackgroundColor(Context context) {
        // Resolves android:colorBackground through the hierarchy helper, giving 0 when the theme
        // sets none.
        return getColorAttrInStyleHierarchy(context, android.R.attr.colorBackground);
    }

    public static int getWindowBackgroundColorFromAttr(Context context) {
        // Goes through the same helper with android:windowBackground. A literal colour gives its
        // ARGB value, and a colour resource gives its default colour.
        return getColorAttrInStyleHierarchy(context, android.R.attr.windowBackground);
    }

    /** The context under the Asus resource theme, dark or light. */
    public static Context getAsusTheme(Context context, boolean dark) {
        // The dark flag is negated before it reaches the style lookup, so dark = true passes false
        // to that lookup.
        return new ContextThemeWrapper(context, com.teltario.commonres.AsusResUtils.getAsusResThemeStyle(context, !dark));
    }
}
