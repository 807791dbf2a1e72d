/*
 * Callbacks from the native library for its asynchronous work: completion of library init and
 * deinit, of placing and hanging up calls, and events for IP changes, tunnel timeouts, NAT type
 * detection and the readiness of call and transaction ids. Each carries the user id it concerns.
 */
package com.teltario.natapi;

/**
 * The callbacks the native library makes when its asynchronous operations end.
 */
public interface NatCallback {
	void onIPChanged(String user_id, String device_id);

	void onTunnelTimeOut(String user_id, int call_id, boolean reconnect);

	void onDetectNATtype(String user_id, String device_id, String strNATtype);

	void onCallIdReady(String user_id, String device_id, int iCallID);

	void onTransIDReady(String user_id, String device_id, String strTransID);

	void onInitLibCompletion(String user_id, boolean bSuccess, boolean supportedUdp, int statusCode, String deviceId, int nat_type, int tnl_type);

	void onDeInitLibCompletion(String user_id, boolean bSuccess);

	void onMakeCallCompletion(String user_id, String device_id, boolean bSuccess, String strIceInfo, int statusCode, int nat_type, int tnl_type);

	void onHangUpCallCompletion(String user_id, String device_id, boolean bSuccess, int call_id);
}
