/*
 * Colors the navigation bar for BaseActivity subclasses to match their theme. It is light when an
 * app-themed screen has the system dark setting off or only the light theme is supported, and dark
 * otherwise.
 */
package com.teltario.gallery.app;

import com.teltario.commonres.AsusResUtils;
import com.teltario.gallery.util.AsusThemeUtility;

abstract public class CommonNavBarColorActivity extends BaseActivity {
    @Override
    protected void setNavigationBarBackground() {
        if (themeSupport() == SUPPORT_APP_THEMED) {
            AsusResUtils.setNavigationBar(this, !AsusThemeUtility.isDarkThemeEnable(this));
        } else {
            AsusResUtils.setNavigationBar(this, themeSupport() == SUPPORT_ONLY_LIGHT_THEME);
        }
    }
}
