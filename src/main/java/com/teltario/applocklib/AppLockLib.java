package com.teltario.applocklib;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;

public class AppLockLib {
  /**
   * Names of boolean resources that updateLauncherConfig looks up inside the launcher package; any
   * that are missing are treated as false.
   */
  private final static String BOOL_SUPPORT_APPLOCK = "support_applocksdk";
  private final static String BOOL_SUPPORT_START_APPLOCK = "support_applocksdk_start_applock";
  private final static String BOOL_DISABLE_APPLOCK = "disable_applocksdk";

  /**
   * The secures URI holds name/value rows such as activated and applock_global_enabled, and
   * locked_apps holds a value for each package. locked_apps_sdk is only observed here, never
   * queried.
   */
  private final static Uri CONTENT_URI_SECURES = Uri.parse("content://com.teltario.launcher.applockprovider/secures");
  private final static Uri CONTENT_URI_LOCKED_APPS = Uri.parse("content://com.teltario.launcher.applockprovider/locked_apps");
  private final static Uri CONTENT_URI_LOCKED_APPS_SDK = Uri.parse("content://com.teltario.launcher.applockprovider/locked_apps_sdk");

  /**
   * Build.DEVICE values for which init skips every launcher and provider lookup and the menu item
   * stays hidden.
   */
  private static final String[] BLOCKED_DEVICES = new String[] {"P021", "TX201LA", "T10xTA", "K00E", "P023_1", "K00G",
      "TF300TG", "P01W", "TF502T", "K00Y", "ASUS-T008", "ASUS_Z00SD", "TF300TL", "P023_2", "ASUS-K00S", "P01V_2",
      "P022_1", "A68", "ASUS-A80", "K00C", "P1801-T", "P01Y_2", "P01Y", "P01V_1", "P01Z_2", "P022_2", "A80", "TF600T",
      "TF300T", "P01Z", "TF700T", "K00Z", "ME302C", "ASUS-A86", "P1802-T", "ME301T", "ME302KL", "ASUS-T00D", "ASUS_X005", "P008"};

  /**
   * Created by the first getIns(Context) call and reused after that; the content observers reach
   * it through getIns() without a context.
   */
  private static AppLockLib sInstance = null;

  private IAnalytics mAnalytics;
  private ContentObserverSecures mObserverSecures;
  private ContentObserverLockedApps mObserverLockedApps;

  private Context mHostContext;
  private String mHostName;
  private String mHostPkg;

  /**
   * Remembered from onMenuItemShow so that the later click can report a red-point click event.
   */
  private boolean mIsRedPoint;
  private boolean mIsDeviceBlocked;
  private boolean mIsAppLockActivated;
  private boolean mIsAppLockEnabled;
  private boolean mIsHostLock;
  /**
   * Records which title getMenuItemTitle last chose, so a click acts on the action the user
   * actually saw.
   */
  private boolean mIsHostLockWhenClick;

  /**
   * Launcher versionCode, or 0 when the launcher is not installed; updateIfLauncherVersionChanged
   * compares against it to detect an install or upgrade.
   */
  private int mLauncherVersion;
  private boolean mIsLauncherSupportLock;
  private boolean mIsLauncherSupportStartAppLock;
  private boolean mIsDisabledFromLauncher;

  /**
   * CorrectActivatedStatusIfNeeded runs this on a new thread when it is called on the main thread,
   * so the provider insert happens off that thread.
   */
  private Runnable mRunnableSetAppLockActivatedToDB = new Runnable() {
    @Override
    public void run() {
      setIsAppLockActivatedToDB(true);
    }
  };

  private List<String> mRecommendApps = null;

  /**
   * Keeps the context from the first getIns call for every later resource, package and provider
   * lookup.
   */
  private AppLockLib(Context context) {
    mHostContext = context;
    mHostPkg = context.getPackageName();
  }

  public static AppLockLib getIns(Context context) {
    if (sInstance == null) {
      sInstance = new AppLockLib(context);
    }
    return sInstance;
  }

  /**
   * Returns null until getIns(Context) has run once.
   */
  public static AppLockLib getIns() {
    if (sInstance != null) {
      return sInstance;
    }
    return null;
  }

  public void plugAnalytics(IAnalytics analytics) {
    mAnalytics = analytics;
  }
  public static String getTrackerID() {
    return AnalyticsUtils.TRACKNAME;
  }
  public static double getSampleRate() {
    return 100.0;
  }

  /**
   * Must run before the menu methods, because they read only the flags filled here. On a blocked
   * device every flag keeps its default of false and the version stays 0.
   */
  public void init() {
    updateIsDeviceBlocked();
    if (!mIsDeviceBlocked) {
      updateLauncherVersionCode();
      updateLauncherConfig();
      updateIsAppLockActivatedFromDB();
      updateIsAppLockEnableFromDB();
      updateIsHostLockFromDB();
    }
  }

  /**
   * The secures observer also receives changes under child URIs. The locked-apps observer is
   * registered twice without descendants: once for the host's own child URI and once for the base
   * SDK URI. Unregistering that single instance removes both registrations.
   */
  public void registerContentObservers(Context context) {
    ContentResolver resolver = context.getContentResolver();
    mObserverSecures = new ContentObserverSecures();
    resolver.registerContentObserver(CONTENT_URI_SECURES, true, mObserverSecures);
    mObserverLockedApps = new ContentObserverLockedApps();
    Uri uri = Uri.withAppendedPath(CONTENT_URI_LOCKED_APPS_SDK, mHostPkg);
    resolver.registerContentObserver(uri, false, mObserverLockedApps);
    resolver.registerContentObserver(CONTENT_URI_LOCKED_APPS_SDK, false, mObserverLockedApps);
  }

  public void unregisterContentObservers(Context context) {
    ContentResolver resolver = context.getContentResolver();
    resolver.unregisterContentObserver(mObserverSecures);
    resolver.unregisterContentObserver(mObserverLockedApps);
  }

  /**
   * Allows state loss so the dismiss can run after the activity has saved its state; the tags must
   * match the ones onMenuItemClick shows the dialogs under.
   */
  public void dismissDialog(FragmentManager manager) {
    DialogFragment activateDialog = (DialogFragment)
        manager.findFragmentByTag("ActivateDialog");
    if (activateDialog != null) {
      activateDialog.dismissAllowingStateLoss();
    }
    DialogFragment upgradeDialog = (DialogFragment)
        manager.findFragmentByTag("UpgradeDialog");
    if (upgradeDialog != null) {
      upgradeDialog.dismissAllowingStateLoss();
    }
  }

  /**
   * For example, when the flags show activated and enabled but the host is unlocked, the result is
   * still true.
   */
  public boolean isRedPointBeforeClick() {
    if (mIsDeviceBlocked) {
      return false;
    }
    if (mIsDisabledFromLauncher) {
      return false;
    }
    // no red point once the launcher supports locking and the host is already locked
    if (mIsLauncherSupportLock &&
        mIsAppLockActivated &&
        mIsAppLockEnabled &&
        mIsHostLock) {
      return false;
    }
    return true;
  }

  public boolean getIsAppLockEnabled() {
    return mIsAppLockEnabled;
  }

  public boolean getIsHostLock() { return mIsHostLock; }

  /**
   * Refreshes the config and all three provider flags only when the installed versionCode differs
   * from the cached one, for example 0 before install and nonzero after. It stores the new code
   * last.
   */
  public void updateIfLauncherVersionChanged() {
    int launcherVersion = getLauncherVersionCode();
    if (mLauncherVersion != launcherVersion) {
      updateLauncherConfig();
      updateIsAppLockActivatedFromDB();
      updateIsAppLockEnableFromDB();
      updateIsHostLockFromDB();
      mLauncherVersion = launcherVersion;
    }
  }

  // get menu visible for real-time
  public boolean isMenuItemVisible(boolean defaultGTM,
                                   boolean isDefaultLauncherRequired, boolean isLockSupportQuery) {
    // A true defaultGTM hides the item outright. Otherwise the item also needs an installed
    // launcher (version not 0) that has not disabled the feature, and, when the caller asks, the
    // launcher must be the default home app and support locking.
    if (defaultGTM || isAppLockSDKGTMOff() ||
        mIsDeviceBlocked) {
      return false;
    }
    updateIfLauncherVersionChanged();
    // Checked after the version refresh, so a launcher installed or upgraded while the host is
    // running is picked up.
    if (mIsDisabledFromLauncher ||
        mLauncherVersion == 0 ||
        (isDefaultLauncherRequired && !isAsusLauncherDefault()) ||
        (isLockSupportQuery && !mIsLauncherSupportLock)) {
      return false;
    }
    return true;
  }

  /**
   * Stores the name for getHostName. The title offers unlock only when App Lock is globally
   * enabled and the host is locked; otherwise it offers lock.
   */
  public String getMenuItemTitle(String name) {
    mHostName = name;
    String menuTitle;

    if (mIsAppLockEnabled && mIsHostLock) {
      mIsHostLockWhenClick = true;
      menuTitle = mHostContext.getResources().getString(R.string.action_unlock,
          mHostName);
    } else {
      mIsHostLockWhenClick = false;
      menuTitle = mHostContext.getResources().getString(R.string.action_lock,
          mHostName);
    }
    return menuTitle;
  }

  // set menu for real-time
  public void setMenuItem(MenuItem item, boolean defaultGTM, String name) {
    if (!isMenuItemVisible(defaultGTM, false, false)) {
      item.setVisible(false);
    } else {
      item.setVisible(true);
      item.setTitle(getMenuItemTitle(name));
    }
  }

  public void onMenuItemShow(MenuItem item, Context context, boolean isRedPoint) {
    if (!item.isVisible()) {
      return;
    }
    mIsRedPoint = isRedPoint;
    if (isRedPoint) {
      sendGA("Menu", "Menu Item with RedPoint", "Show");
    }

    Intent intent = new Intent();
    intent.setAction("asus.intent.action.APP_LOCK");
    intent.putExtra("ToDo", 1);
    intent.putExtra("PackageName", mHostPkg);
    context.sendBroadcast(intent);
  }

  public void onMenuItemClick(Context context, FragmentManager manager) {
    boolean isLock = true;

    // Repairs a stale activated flag first, so a locked host never lands in the activate dialog.
    CorrectActivatedStatusIfNeeded();

    // Without launcher lock support, a locked host gets the one-tap unlock dialog and an unlocked
    // one gets the upgrade dialog. With support, App Lock must be activated and then globally
    // enabled before any request is sent.
    if (!mIsLauncherSupportLock) {
      if (mIsHostLockWhenClick) {
        OneTapUnlockDialog oneTabUnlockDialog = new OneTapUnlockDialog();
        oneTabUnlockDialog.show(manager, "OneTapUnlockDialog");
      } else {
        DialogFragment fragment = UpgradeDialog.newInstance(1);
        fragment.show(manager, "UpgradeDialog");
      }
    } else {
      if (!mIsAppLockActivated) {
        DialogFragment fragment = ActivateDialog.newInstance(1);
        fragment.show(manager, "ActivateDialog");
      } else {
        if (!mIsAppLockEnabled) {
          AppLockConfirmDialog appLockConfirmDialog = new AppLockConfirmDialog();
          appLockConfirmDialog.show(manager, "AppLockConfirmDialog");
        } else {
          sendLockRequest(context, mIsHostLockWhenClick?!isLock:isLock);
          if (!mIsHostLockWhenClick) {
            sendGA("Menu", "Lock Action", "Lock");
          } else {
            sendGA("Menu", "Lock Action", "Unlock");
          }
        }
      }
    }
    if (mIsRedPoint) {
      sendGA("Menu", "Menu Item with RedPoint", "Click");
    }
  }

  private boolean isAppLockSDKGTMOff() {
    return false;
  }

  /**
   * Matches Build.DEVICE exactly and case-sensitively against each entry in the list.
   */
  private void updateIsDeviceBlocked() {
    for (String blockedDevice: BLOCKED_DEVICES) {
      if (blockedDevice.equals(Build.DEVICE)) {
        if (AnalyticsUtils.USERDEBUG) {
          Log.d("AppLockLib", Build.DEVICE + " is in Launcher blocked list");
        }
        mIsDeviceBlocked = true;
        return;
      }
    }
    mIsDeviceBlocked = false;
  }

  private void updateLauncherVersionCode() {
    mLauncherVersion = getLauncherVersionCode();
  }

  /**
   * Reads the three booleans from the launcher's own resources through a package context; if the
   * launcher is missing, the context is null and the previous values stay. getIdentifier returns 0
   * for an unknown name, so getBoolean throws NotFoundException and the flag becomes false.
   */
  private void updateLauncherConfig() {
    Context context = getPackageContext(mHostContext, "com.teltario.launcher");
    if (context != null) {
      try {
        int resId = context.getResources().
            getIdentifier(BOOL_SUPPORT_APPLOCK, "bool", "com.teltario.launcher");
        mIsLauncherSupportLock = context.getResources().getBoolean(resId);
      } catch (Resources.NotFoundException e) {
        Log.e("AppLockLib", e.toString());
        mIsLauncherSupportLock = false;
      }
      try {
        int resId = context.getResources().
            getIdentifier(BOOL_DISABLE_APPLOCK, "bool", "com.teltario.launcher");
        mIsDisabledFromLauncher = context.getResources().getBoolean(resId);
        if (AnalyticsUtils.USERDEBUG) {
          Log.d("AppLockLib", "Launcher res " + BOOL_DISABLE_APPLOCK + " = " + mIsDisabledFromLauncher);
        }
      } catch (Resources.NotFoundException e) {
        Log.e("AppLockLib", e.toString());
        mIsDisabledFromLauncher = false;
      }
      try {
        int resId = context.getResources().
            getIdentifier(BOOL_SUPPORT_START_APPLOCK, "bool", "com.teltario.launcher");
        mIsLauncherSupportStartAppLock = context.getResources().getBoolean(resId);
      } catch (Resources.NotFoundException e) {
        Log.e("AppLockLib", e.toString());
        mIsLauncherSupportStartAppLock = false;
      }
    }
  }

  public void updateIsAppLockActivatedFromDB() {
    mIsAppLockActivated = checkIfActivated();
  }

  public void updateIsAppLockEnableFromDB() {
    mIsAppLockEnabled = checkIfEnabled();
  }

  public void updateIsHostLockFromDB() {
    mIsHostLock = checkIfLocked();
  }

  public String getHostName() {
    return mHostName;
  }

  /**
   * When the host is locked but activated is false, sets activated in memory at once and writes
   * true to the provider. The write happens directly on a background thread, or through a new
   * thread on the main thread.
   */
  public void CorrectActivatedStatusIfNeeded() {
    // a locked host implies App Lock is activated; store that if the DB says otherwise
    if (!mIsAppLockActivated && mIsHostLock) {
      mIsAppLockActivated = true;
      if (Looper.myLooper() != Looper.getMainLooper()) {
        setIsAppLockActivatedToDB(true);
      } else {
        Thread setActivated = new Thread(mRunnableSetAppLockActivatedToDB);
        setActivated.start();
      }
    }
  }

  /**
   * Resolves the default HOME activity and compares its package with the launcher package.
   */
  private boolean isAsusLauncherDefault() {
    final Intent intent = new Intent(Intent.ACTION_MAIN);
    intent.addCategory(Intent.CATEGORY_HOME);
    final ResolveInfo res = mHostContext.getPackageManager().resolveActivity(intent,
        PackageManager.MATCH_DEFAULT_ONLY);
    return "com.teltario.launcher".
        equals(res.activityInfo.packageName);
  }

  public void onOneTabUnlockDialogShow() {
    sendGA("Dialog", "One tap unlock", "Show");
  }

  public void onOneTabUnlockDialogOKClick(Context context) {
    toPlay(context);
    sendGA("Dialog", "One tap unlock", "Click");
  }

  public void onUpgradeDialogShow() {
    sendGA("Dialog", "Upgrade", "Show");
  }

  /**
   * intentFrom 1, which onMenuItemClick passes to the dialog, reports an Upgrade click. 2 is
   * reported as an Activate click tagged Start AppLock, and any other value only opens the store.
   */
  public void onUpgradeDialogOKClick(Context context, int intentFrom) {
    toPlay(context);
    switch (intentFrom) {
      case 1:
        sendGA("Dialog", "Upgrade", "Click");
        break;
      case 2:
        HashMap<Integer, String> dimensions = new HashMap<>();
        dimensions.put(1, mHostPkg);
        dimensions.put(2, "Start AppLock");
        sendGA("Dialog", "Activate", "Click", dimensions);
        break;
    }
  }

  public void onActivateDialogShow() {
    sendGA("Dialog", "Activate", "Show");
  }

  public void onActivateDialogOKClick(Context context, int intentFrom) {
    switch (intentFrom) {
      case 1:
        sendLockRequest(context, true);
        sendGA("Dialog", "Activate", "Click");
        break;
      case 2:
        startAppLock(context);
        HashMap<Integer, String> dimensions = new HashMap<>();
        dimensions.put(1, mHostPkg);
        dimensions.put(2, "Start AppLock");
        sendGA("Dialog", "Activate", "Click", dimensions);
        break;
    }
  }

  public void onEnableDialogShow() {
    sendGA("Dialog", "Enable", "Show");
  }

  public void onEnableDialogOKClick(Context context, Boolean isLock) {
    sendLockRequest(context, isLock);
    sendGA("Dialog", "Enable", "Click");
  }

  private void sendLockRequest(Context context, Boolean isLock) {
    Intent intent = new Intent();
    intent.setAction("asus.intent.action.APP_LOCK");
    if (isLock) {
      intent.putExtra("ToDo", 2);
    } else {
      intent.putExtra("ToDo", 3);
    }
    intent.putExtra("PackageName", mHostPkg);
    context.sendBroadcast(intent);
  }
  /**
   * Tries the market: URI first. If no app handles it, opens a store web page in a browser,
   * choosing a different site for China SKUs; any other exception is only logged.
   */
  private void toPlay(Context context) {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.teltario.launcher"));
    int flags = Intent.FLAG_ACTIVITY_NEW_TASK;
    intent.addFlags(flags);
    try {
      context.startActivity(intent);
    } catch (ActivityNotFoundException e) {
      Uri uri;
      if (isCnSku()) {
        uri = Uri.parse("http://www.wandoujia.com/apps/" + "com.teltario.launcher");
      } else {
        uri = Uri.parse("http://play.google.com/store/apps/details?id=" + "com.teltario.launcher");
      }
      Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
      browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivitySafely(context, browserIntent);
    } catch (Exception e) {
      Log.e("AppLockLib", e.toString());
    }
  }

  /**
   * Default dimensions: 1 is the host package and 2 marks the lock-host flow.
   */
  private void sendGA(String category, String action, String label) {
    HashMap<Integer, String> dimensions = new HashMap<>();
    dimensions.put(1, mHostPkg);
    dimensions.put(2, "Lock host");
    sendGA(category, action, label, dimensions);
  }

  /**
   * Requires plugAnalytics to have been called before any event is sent; the debug log only joins
   * the dimensions as key/value pairs.
   */
  private void sendGA(String category, String action, String label, HashMap<Integer, String> dimensions) {
    mAnalytics.onSendGA(category, action, label, dimensions);
    if (AnalyticsUtils.USERDEBUG) {
      String dimensionsString = "";
      for (Integer key : dimensions.keySet()) {
        dimensionsString += "<" + key + ", " + dimensions.get(key) + ">";
      }
      Log.d("AppLockLib", "category = " + category + " / action = " + action + " / label = " + label +
          " / dimension = " + dimensionsString);
    }
  }

  /**
   * Returns 0 when the launcher package is not installed.
   */
  private int getLauncherVersionCode() {
    int launcherVersion = 0;
    try {
      launcherVersion = mHostContext.getPackageManager().getPackageInfo("com.teltario.launcher", 0).versionCode;
    } catch (PackageManager.NameNotFoundException nnfe) {
    }
    return launcherVersion;
  }

  /**
   * Scans every secures row and returns true only if a row named activated has the exact string
   * value true. A null cursor or no matching row gives false, and the cursor is closed on every
   * path.
   */
  private boolean checkIfActivated() {
    boolean isActivated;
    Cursor cursor = mHostContext.getContentResolver().query(CONTENT_URI_SECURES,new String[]{"name", "value"}, null, null, null);
    if (cursor != null) {
      try {
        while (cursor.moveToNext()) {
          if ("activated".equals(cursor.getString(0))) {
            if ("true".equals(cursor.getString(1))) {
              isActivated = true;
              return isActivated;
            }
          }
        }
      } finally {
        cursor.close();
      }
    }
    isActivated = false;
    return isActivated;
  }

  /**
   * Same scan as checkIfActivated, but looks for applock_global_enabled with the string value 1.
   */
  private boolean checkIfEnabled() {
    boolean isEnabled ;
    Cursor cursor = mHostContext.getContentResolver().query(CONTENT_URI_SECURES,new String[]{"name", "value"}, null, null, null);
    if (cursor != null) {
      try {
        while (cursor.moveToNext()) {
          if ("applock_global_enabled".equals(cursor.getString(0))) {
            if ("1".equals(cursor.getString(1))) {
              isEnabled = true;
              return isEnabled;
            }
          }
        }
      } finally {
        cursor.close();
      }
    }
    isEnabled = false;
    return isEnabled;
  }

  /**
   * Returns true only if a locked_apps row whose name column equals the host package has the
   * integer value 1.
   */
  private boolean checkIfLocked() {
    boolean isLock;
    Cursor c = mHostContext.getContentResolver().query(CONTENT_URI_LOCKED_APPS, new String[]{"name","value"}, null, null, null);
    if (c != null) {
      try {
        while (c.moveToNext()) {
          if (mHostPkg.equals(c.getString(0))) {
            if (1 == c.getInt(1) ) {
              isLock = true;
              return isLock;
            }
          }
        }
      } finally {
        c.close();
      }
    }
    isLock = false;
    return isLock;
  }

  /**
   * Logs the problem and returns null when the package is not installed.
   */
  private Context getPackageContext(Context context, String packageName) {
    Context pkgContext = null;
    try {
      pkgContext = context.createPackageContext(packageName,
          Context.CONTEXT_IGNORE_SECURITY | Context.CONTEXT_INCLUDE_CODE);
    } catch (PackageManager.NameNotFoundException e) {
      Log.e("AppLockLib", "Package name " + packageName + " not found");
    }
    return pkgContext;
  }

  private boolean isCnSku() {
    return isSku("cn") || isSku("cucc") || isSku("cta") || isSku("lr") || isSku("iqy");
  }

  /**
   * Compares the trimmed SKU system property without regard to case.
   */
  private boolean isSku(String sku) {
    String prop = getSystemProperties("ro.build.asus.sku", "");
    return (sku.equalsIgnoreCase(prop.trim())) ;
  }

  /**
   * Calls android.os.SystemProperties.get by reflection with a null receiver because that method
   * is static; any reflection failure returns defaultValue.
   */
  private String getSystemProperties(String name, String defaultValue) {
    String value = defaultValue;
    try {
      Class<?> clazz = Class.forName("android.os.SystemProperties");
      Object instance = null;
      Method method = clazz.getMethod("get", String.class, String.class);
      value = (String) method.invoke(instance, name, defaultValue);
    } catch (Exception e) {
      Log.e("AppLockLib", e.toString());
    }
    return value;
  }

  /**
   * Shows a short toast instead of throwing when no app can open the intent.
   */
  private void startActivitySafely(Context context, Intent intent) {
    try {
      context.startActivity(intent);
    } catch (ActivityNotFoundException e) {
      Toast.makeText(context, "App isn't installed.", Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Inserts a name/value row into secures; SQL errors are logged as warnings and then ignored.
   */
  private void setIsAppLockActivatedToDB(boolean isActivated) {
    try {
      ContentValues contentValues = new ContentValues();
      contentValues.put("name", "activated");
      String isActivatedStr = isActivated ? "true" : "false";
      contentValues.put("value", isActivatedStr);
      mHostContext.getContentResolver().insert(CONTENT_URI_SECURES, contentValues);
    } catch (SQLException sqlException) {
      Log.w("AppLockLib", sqlException.toString());
    }
  }

  private void startAppLock(Context context) {
    Intent intent = new Intent();
    intent.setAction("asus.intent.action.APP_LOCK");
    intent.putExtra("ToDo", 4);
    intent.putExtra("PackageName", mHostPkg);
    context.sendBroadcast(intent);
  }
}
