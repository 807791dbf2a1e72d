/*
 * Observes the secures URI, rereading the activated and globally enabled flags whenever the
 * provider reports a change.
 */
package com.teltario.applocklib;

import android.database.ContentObserver;
import android.os.Handler;

public class ContentObserverSecures extends ContentObserver {

  public ContentObserverSecures() {
    super(new Handler());
  }

  @Override
  public void onChange(boolean selfChange) {
    AppLockLib.getIns().updateIsAppLockActivatedFromDB();
    AppLockLib.getIns().updateIsAppLockEnableFromDB();
  }
}
