package com.teltario.socialnetwork.common;

public interface LoginListener {
	/**
	 * 
	 * @param snsType should be <code> int</code> and defined by SNSType class.
	 * @param accountID SNS server unique ID
	 */
	public void onLoginSuccess(int snsType, String accountID);
	/**
	 * 
	 * @param snsType should be <code> int</code> and defined by SNSType class.
	 * @param accountID SNS server unique ID
	 * @param reason failure reason
	 */
	public void onLoginFail(int snsType, int reason, String accountID);
}
