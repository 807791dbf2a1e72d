/*
 * Adds an account id, a gender code and a nickname to SNSUser; only the gender has a getter here.
 */
package com.teltario.socialnetwork.googleplus.type.common;

import com.teltario.socialnetwork.data.SNSUser;

public class PicasaUser extends SNSUser {
    String mAccountId;
    /**
     * Defaults to 0 until setGender is called.
     */
    int mGender;
    String mNickName;

    public void setAccountId(String accountId) {
        this.mAccountId = accountId;
    }

    public void setNickName(String mNickName) {
        this.mNickName = mNickName;
    }


    public void setGender(int gender) {
        this.mGender = gender;
    }

    public int getGender() {
        return mGender;
    }

}
