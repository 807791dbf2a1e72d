/*
 * Connects a gallery activity to the shared AppLockLib instance: the constructor initializes the
 * library, plugs in an analytics sink and registers content observers, and release must be called
 * later to unregister them. Two red-point flags live in a private preferences file and default to
 * the library's isRedPointBeforeClick until written. updateMenu sets up the lock menu item through
 * the library and marks its title, while the other methods forward lock status, clicks and
 * configuration changes to the library.
 */
package com.teltario.gallery.CMapplock;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.teltario.applocklib.AppLockLib;
import com.teltario.applocklib.IAnalytics;
import com.teltario.gallery.GoogleAnalytics.AsusTracker;
import com.teltario.gallery.app.AbstractEPhotoActivity;
import com.teltario.gallery.app.EPhotoAppImpl;
import com.teltario.gallery.util.AsusThemeUtility;
import com.teltario.gallery.util.EPhotoUtils;

import java.util.HashMap;

public class AppLockBridge {
    private AbstractEPhotoActivity mActivity;
    private SharedPreferences mSharedPreferences;
    private AppLockLib appLockLib;
    private boolean isHostGTMOff = false;
    public static String PKG_NAME = "com.teltario.gallery";

    public AppLockBridge(AbstractEPhotoActivity activity) {
        this.mActivity = activity;
        // Overwrites the static PKG_NAME with the running package name, so any later reader sees
        // it rather than the literal default.
        PKG_NAME = mActivity.getPackageName();
        mSharedPreferences = mActivity.getSharedPreferences("CM_APPLock_pref", Context.MODE_PRIVATE);
        appLockLib = AppLockLib.getIns(mActivity.getApplicationContext());
        appLockLib.init();
        initAnalytics();
        AppLockLib.getIns().registerContentObservers(activity);
    }

    public void release() {
        AppLockLib.getIns().unregisterContentObservers(mActivity);
    }

    public boolean getMenuOptionRedPoint() {
        // Until written, the result follows whatever the library reports for
        // isRedPointBeforeClick.
        return mSharedPreferences.getBoolean("menu_option_redpoint", AppLockLib.getIns().isRedPointBeforeClick());
    }

    public void setMenuOptionRedPoint(boolean show) {
        mSharedPreferences.edit().putBoolean("menu_option_redpoint", show).commit();
    }

    public boolean getMenuOpenRedPoint() {
        return mSharedPreferences.getBoolean("menu_open_redpoint", AppLockLib.getIns().isRedPointBeforeClick());
    }

    public void setMenuOpenRedPoint(boolean show) {
        mSharedPreferences.edit().putBoolean("menu_open_redpoint", show).commit();
    }

    public void onConfigurationChanged() {
        AppLockLib.getIns().dismissDialog(mActivity.getFragmentManager());
    }

    public void updateMenu(Menu menu) {
        // A null menu, or a menu without the lock item, leaves everything unchanged.
        if (null != menu) {
            MenuItem mi = menu.findItem(2131493517);
            if (null != mi) {
                AppLockLib.getIns().setMenuItem(mi, isHostGTMOff, mActivity.getResources().getString(2131296924));
                // The open red point is read before the next line clears it, so the library sees
                // it set only on the first menu show after it was stored.
                AppLockLib.getIns().onMenuItemShow(mi, mActivity, getMenuOpenRedPoint());
                setMenuOpenRedPoint(false);
                EPhotoUtils.setOverflowButton(mActivity,
                        AsusThemeUtility.getInstance(mActivity)
                                .getResourceIdByAttribute(AsusThemeUtility.ATTR_MAIN_ACTIONBAR_MENUOVERFLOW_DRAWABLE), false);
                Log.d("AppLockBridge", "send CM applock GA when menu open");
                // When the option red point is set, a space is appended to the title and, if the
                // new-feature hint is on, the new icon after it; otherwise the title stays as
                // setMenuItem left it.
                if (getMenuOptionRedPoint()) {
                    SpannableStringBuilder s = new SpannableStringBuilder(mi.getTitle() + " ");
                    if (EPhotoUtils.hasNewFeatureHint()) {
                        s = EPhotoUtils.appendNewIcon(mActivity, s);
                    }
                    mi.setTitle(s);
                }
            }
        }
    }

    public void initAnalytics() {
        // Each event goes to the tracker with the library's tracker ID and sample rate, then is
        // logged with its dimensions flattened, e.g. {1:"a", 2:"b"} becomes "<1, a><2, b>" in the
        // map's iteration order.
        appLockLib.plugAnalytics(new IAnalytics() {

            @Override
            public void onSendGA(String category, String action,
                    String label, HashMap<Integer, String> dimensions) {
                AsusTracker.sendCMlockEvents(EPhotoAppImpl.getAppContext(), AppLockLib.getTrackerID(),
                        AppLockLib.getSampleRate(), category, action, label, dimensions);
                String dimension = "";
                for (Integer key : dimensions.keySet()) {
                     dimension += "<" + key + ", " + dimensions.get(key) + ">";
                }
                Log.d("AppLockBridge", "Tracker ID = " + AppLockLib.getTrackerID() + " / category = "
                        + category + " / action = " + action + " / label = " + label
                        + " / dimension = " + dimension);
            }
        });
    }

    public boolean getLockStatus() {
        // True only when the library reports the host locked and app lock enabled.
        return AppLockLib.getIns().getIsHostLock() && AppLockLib.getIns().getIsAppLockEnabled();
    }

    public void onLockThis() {
        AppLockLib.getIns().onMenuItemClick(mActivity, mActivity.getFragmentManager());
    }
}
