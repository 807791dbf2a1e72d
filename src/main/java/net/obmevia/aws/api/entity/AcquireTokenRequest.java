/*
 * Builds the XML body of a sign-in from the user id, the password and an optional second password.
 */
package net.obmevia.aws.api.entity;

import android.text.TextUtils;

/**
 * The sign-in of a WebStorage account.
 */
public class AcquireTokenRequest {
    private final String userid;
    private final String password;
    private final String auxpassword;

    /**
     * Passes null for the second password, so toXml leaves out its element.
     */
    public AcquireTokenRequest(String userid, String password) {
        this(userid, password, null);
    }

    public AcquireTokenRequest(String userid, String password, String auxpassword) {
        this.userid = userid;
        this.password = password;
        this.auxpassword = auxpassword;
    }

    public String toXml() {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?><aaa>");
        // Each value is HTML-escaped, so a password a<b&c is sent as a&lt;b&amp;c inside its
        // element.
        sb.append("<userid>").append(TextUtils.htmlEncode(userid)).append("</userid>");
        sb.append("<password>").append(TextUtils.htmlEncode(password)).append("</password>");
        // Only null omits the element; an empty string still emits an empty one.
        if (auxpassword != null) {
            sb.append("<auxpassword>").append(TextUtils.htmlEncode(auxpassword)).append("</auxpassword>");
        }
        sb.append("</aaa>");
        return sb.toString();
    }
}
