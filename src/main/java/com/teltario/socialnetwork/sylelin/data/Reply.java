/*
 * Reply comment for a Sylelin post: the constructor gives it a SylelinUser author, and
 * setCommentCreatedTime parses the posted string into the inherited created time.
 */
package com.teltario.socialnetwork.sylelin.data;

import com.teltario.socialnetwork.data.SNSComment;
import com.teltario.socialnetwork.util.TimeDataTransfer;

public class Reply extends SNSComment {
    private String mLanguage;

    public Reply() {
        mCommentFrom = new SylelinUser();
    }

    public void setLang(String language){
        this.mLanguage = language;
    }

    public void setCommentCreatedTime(String posted) {
        mCreatedTime = TimeDataTransfer.parserSylelinTimeStampForAndroid8(posted);
    }
}
