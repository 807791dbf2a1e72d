/*
 * Observes the locked-apps URIs, rereading the host's lock flag and then repairing the activated
 * flag, in that order.
 */
package com.teltario.applocklib;

import android.database.ContentObserver;
import android.os.Handler;

public class ContentObserverLockedApps extends ContentObserver {

  public ContentObserverLockedApps() {
    super(new Handler());
  }

  @Override
  public void onChange(boolean selfChange) {
    AppLockLib.getIns().updateIsHostLockFromDB();
    AppLockLib.getIns().CorrectActivatedStatusIfNeeded();
  }
}
