/*
 * Holds the cached status of one web source: its integer source, an optional account name, and
 * whether it is logged in and supported.
 */
package com.teltario.gallery.cloud;

public class LoginStatus {

    private int mWebSource = -1;
    private boolean mIsLogin = false;
    private boolean mIsSupport = false;
    private String mAccountName = null;

    /**
     * Login and support start false and the account name null; LoginStatusManager fills them in
     * through the setters after construction.
     */
    public LoginStatus(int webSource) {
        super();
        this.mWebSource = webSource;
        this.mIsLogin = false;
        this.mIsSupport = false;
        this.mAccountName = null;
    }

    public int getWebType() {
        return mWebSource;
    }

    public void setLogin(boolean mIsLogin) {
        this.mIsLogin = mIsLogin;
    }

    public boolean isLogin() {
        return mIsLogin;
    }

    public void setAccountName(String mAccountName) {
        this.mAccountName = mAccountName;
    }

    public String getAccountName() {
        return mAccountName;
    }

    public void setIsSupport(boolean mIsSupport) {
        this.mIsSupport = mIsSupport;
    }

    public boolean isSupport() {
        return mIsSupport;
    }
}
