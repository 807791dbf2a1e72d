/*
 * Callback the host supplies to forward each analytics event along with its numbered custom
 * dimensions.
 */
package com.teltario.applocklib;

import java.util.HashMap;

public interface IAnalytics {
  public void onSendGA(String category, String action, String label, HashMap<Integer, String> dimensions);
}
