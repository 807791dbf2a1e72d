package com.teltario.gallery.drawer;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Configuration;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

/**
 * Ties a drawer to the action bar's home button: the drawer icon shows while the drawer
 * indicator is enabled, and the open and close descriptions follow the drawer's state. Unlike
 * the support library's toggle, its icon can be changed (setToggleIcon), e.g. to drop the
 * new-feature dot once the drawer has been seen. Opening on the home button is the screen's
 * own menu handling.
 */
public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {
    private final Activity mActivity;
    private final DrawerLayout mDrawerLayout;
    private final int mOpenDescription;
    private final int mCloseDescription;
    private int mDrawerImageResource;
    private boolean mDrawerIndicatorEnabled = true;

    public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, int drawerImageRes,
            int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        mActivity = activity;
        mDrawerLayout = drawerLayout;
        mDrawerImageResource = drawerImageRes;
        mOpenDescription = openDrawerContentDescRes;
        mCloseDescription = closeDrawerContentDescRes;
    }

    /** Shows the icon and description that the drawer's state and the indicator switch ask for. */
    public void syncState() {
        ActionBar actionBar = mActivity.getActionBar();
        if (actionBar == null || !mDrawerIndicatorEnabled) {
            return;
        }
        actionBar.setHomeAsUpIndicator(mDrawerImageResource);
        boolean open = mDrawerLayout.isDrawerOpen(android.view.Gravity.START);
        actionBar.setHomeActionContentDescription(open ? mCloseDescription : mOpenDescription);
    }

    public void setDrawerIndicatorEnabled(boolean enable) {
        ActionBar actionBar = mActivity.getActionBar();
        if (mDrawerIndicatorEnabled && !enable && actionBar != null) {
            // back to the theme's up indicator; a screen may set its own after this
            actionBar.setHomeAsUpIndicator(0);
            actionBar.setHomeActionContentDescription(0);
        }
        mDrawerIndicatorEnabled = enable;
        syncState();
    }

    /** The drawer icon from now on. */
    public void setToggleIcon(int drawerImageRes) {
        mDrawerImageResource = drawerImageRes;
        syncState();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        syncState();
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        syncState();
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        syncState();
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }
}
