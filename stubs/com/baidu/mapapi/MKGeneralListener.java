/*
 * Stand-in for the Baidu map SDK's MKGeneralListener (a vendor jar with native code, not served
 * by any registry): the SDK's permission and network state callbacks.
 */
package com.baidu.mapapi;

public interface MKGeneralListener {
    void onGetPermissionState(int iError);

    void onGetNetworkState(int iError);
}
