/*
 * Stand-in for the Baidu map SDK's BMapManager (a vendor jar with native code, not served by any
 * registry): the SDK's engine handle. init() starts nothing and reports no error.
 */
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {
    private final Context mContext;
    private MKGeneralListener mListener;

    public BMapManager(Context context) {
        mContext = context;
    }

    public boolean init(MKGeneralListener listener) {
        mListener = listener;
        return true;
    }
}
