package com.teltario.socialnetwork.common;

public interface MultiLoginListener {
    /**
     * @param snsType should be <code> int</code> and defined by SNSType class.
     * @param name the name of user SNS profile
     * @param tokenOrId
     *            twitter : tokenSecret/facebook : ID/renren : accessToken
     */
    public void onLoginSuccess(int snsType, String name, String tokenOrId);

    /**
     * @param snsType should be <code> int</code> and defined by SNSType class.
     * @param name the name of user SNS profile
     * @param errCode failure reason
     */
    public void onLoginFail(int snsType, String name, int errCode);
}
