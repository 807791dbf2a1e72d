/*
 * Holds the values of a folder remove call, fixed at construction, and builds the XML body with
 * toXml. The body has the same <remove> shape as the one FileRemoveRequest builds.
 */
package net.obmevia.aws.api.entity;

import android.text.TextUtils;

/**
 * Removes a folder of the account.
 */
public class FolderRemoveRequest {
    private final String userid;
    private final String token;
    private final String id;
    private final String isgroupaware;

    public FolderRemoveRequest(String userid, String token, String id, String isgroupaware) {
        this.userid = userid;
        this.token = token;
        this.id = id;
        this.isgroupaware = isgroupaware;
    }

    /**
     * Escapes token, userid and id with htmlEncode, so an id of a<b is sent as a&lt;b;
     * isgroupaware goes in unchanged.
     */
    public String toXml() {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><remove><token>" + TextUtils.htmlEncode(token)
                + "</token><userid>" + TextUtils.htmlEncode(userid) + "</userid><id>" + TextUtils.htmlEncode(id)
                + "</id><isgroupaware>" + isgroupaware + "</isgroupaware></remove>";
    }
}
