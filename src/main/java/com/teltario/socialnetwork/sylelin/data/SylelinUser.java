/*
 * Sylelin user with counters, karma, gender and avatar data. getUserImageUrl picks an image URL
 * from the profile image flag, a stored URL and the avatar number.
 */
package com.teltario.socialnetwork.sylelin.data;

import com.teltario.socialnetwork.data.SNSUser;

public class SylelinUser extends SNSUser {
    /**
     * Stays -1 when getUserInfo finds no count in the response.
     */
    private int fans_count = -1;
    private int Has_Profile_Image = 1;
    private int friends_count = -1;
    private float Karma = 0;
    private int Gender = 0;
    private int Avatar = 0;

    public SylelinUser() {
        super();
    }

    /**
     * Flag 0 gives the default image even when a URL is stored. Otherwise a non-empty stored URL
     * wins, and failing that flag 1 builds an avatar URL from the user id, adding the avatar
     * number when it is nonzero; id 42 with avatar 3 ends in 42-big3.jpg. Any other flag returns
     * the stored URL, which may be null or empty.
     */
    @Override
    public String getUserImageUrl() {
        String Image = this.mUserImageUrl;
        if(Has_Profile_Image == 0) {
            Image = "http://www.sylelin.com/static/default_big.gif";
        } else if(Image != null && !Image.isEmpty()) {
            return Image;
        }

        if (Has_Profile_Image == 1 && Avatar != 0) {
            Image = "http://avatars.sylelin.com/" + this.mUserId + "-big" + Integer.toString(Avatar) + ".jpg";
        } else if (Has_Profile_Image == 1 && Avatar == 0) {
            Image = "http://avatars.sylelin.com/" + this.mUserId + "-big.jpg";
        }

        return Image;
    }

    public void setFansCount(int fansCount){
        fans_count = fansCount;
    }

    public int getFansCount(){
        return fans_count;
    }

    public void setHas_Profile_Image(int value){
        Has_Profile_Image = value;
    }

    public void setFriendsCount(int friendsCount){
        friends_count = friendsCount;
    }

    public int getFriendsCount(){
        return friends_count;
    }

    public void setKarma(float karma){
        Karma = karma;
    }

    public float getKarma(){
        return Karma;
    }

    /**
     * Maps input 0 to 1 and 1 to 2; any other value leaves the previous Gender, 0 by default.
     */
    public void setGender(int gender){
        if(gender == 0) {
            Gender = 1;
        } else if(gender == 1) {
            Gender = 2;
        }
    }

    public int getGender(){
        return Gender;
    }

    public void setAvatar(int avatar){
        Avatar = avatar;
    }

    public int getAvatar(){
        return Avatar;
    }
}
