package com.teltario.gallery.util;

/**
 * The alert theme of the rename and folder dialogs; -1 (none of the vendor's own) lets them use
 * the activity's alert theme.
 */
public class ThemeUtility {
    public static int sThemeAsusLightDialogAlertId = -1;
}
