package com.teltario.socialnetwork.model;

public class SocialNetworkCheckin extends SocialNetworkObject {

    
    /**
     * Every check-in is tagged with source bit 1, the Facebook source.
     */
    public SocialNetworkCheckin() {
        // Facebook
        mSource = 1;
    }
}
