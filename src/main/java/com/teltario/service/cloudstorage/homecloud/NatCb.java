/*
 * Relays each callback it overrides to the one listener given to setOnCompletionListener, passing
 * every argument through unchanged. The listener field is read again on each call, so a replaced
 * listener gets the next callback and a cleared one gets none. Any callback that arrives before a
 * listener is set, or after it is set to null, is dropped without error.
 */
package com.teltario.service.cloudstorage.homecloud;

import com.teltario.natapi.NatCallback;

/**
 * The callback object handed to the native NAT library: hands each of its callbacks on to the
 * listener that was set (TunnelConnectionManager).
 */
public class NatCb implements NatCallback {

	/**
	 * It adds no methods, so a listener must implement the same callbacks that NatCb itself
	 * receives.
	 */
	public interface OnNATCBNativeListener extends NatCallback {
	}

	/**
	 * It is null until the setter runs, and every forwarding method checks it before use.
	 */
	private OnNATCBNativeListener mListener;

	/**
	 * A later call replaces the previous listener instead of adding a second one, and passing null
	 * stops forwarding.
	 */
	public void setOnCompletionListener(OnNATCBNativeListener listener) {
		mListener = listener;
	}

	@Override
	public void onIPChanged(String user_id, String device_id) {
		if (mListener != null) mListener.onIPChanged(user_id, device_id);
	}

	@Override
	public void onTunnelTimeOut(String user_id, int call_id, boolean reconnect) {
		if (mListener != null) mListener.onTunnelTimeOut(user_id, call_id, reconnect);
	}

	@Override
	public void onDetectNATtype(String user_id, String device_id, String strNATtype) {
		if (mListener != null) mListener.onDetectNATtype(user_id, device_id, strNATtype);
	}

	@Override
	public void onCallIdReady(String user_id, String device_id, int iCallID) {
		if (mListener != null) mListener.onCallIdReady(user_id, device_id, iCallID);
	}

	@Override
	public void onTransIDReady(String user_id, String device_id, String strTransID) {
		if (mListener != null) mListener.onTransIDReady(user_id, device_id, strTransID);
	}

	@Override
	public void onInitLibCompletion(String user_id, boolean bSuccess, boolean supportedUdp, int statusCode, String deviceId, int nat_type, int tnl_type) {
		if (mListener != null) mListener.onInitLibCompletion(user_id, bSuccess, supportedUdp, statusCode, deviceId, nat_type, tnl_type);
	}

	@Override
	public void onDeInitLibCompletion(String user_id, boolean bSuccess) {
		if (mListener != null) mListener.onDeInitLibCompletion(user_id, bSuccess);
	}

	@Override
	public void onMakeCallCompletion(String user_id, String device_id, boolean bSuccess, String strIceInfo, int statusCode, int nat_type, int tnl_type) {
		if (mListener != null) mListener.onMakeCallCompletion(user_id, device_id, bSuccess, strIceInfo, statusCode, nat_type, tnl_type);
	}

	@Override
	public void onHangUpCallCompletion(String user_id, String device_id, boolean bSuccess, int call_id) {
		if (mListener != null) mListener.onHangUpCallCompletion(user_id, device_id, bSuccess, call_id);
	}
}
