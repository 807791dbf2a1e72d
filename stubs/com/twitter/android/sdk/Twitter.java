/*
 * Stand-in for the old Twitter-for-Android single-sign-on helper (com.twitter.android.sdk.Twitter),
 * which no registry serves. Plain stand-in of the sign-in hand-off: it asks the official Twitter
 * app's sign-in screen for a token with the consumer key and secret; where that app is missing
 * it reports false and starts nothing.
 */
package com.twitter.android.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

public class Twitter {

    public static final String EXTRA_CONSUMER_KEY = "ck";
    public static final String EXTRA_CONSUMER_SECRET = "cs";

    private final String mConsumerKey;
    private final String mConsumerSecret;

    public Twitter(String consumerKey, String consumerSecret) {
        mConsumerKey = consumerKey;
        mConsumerSecret = consumerSecret;
    }

    public boolean startAuthActivityForResult(Activity activity, int requestCode) {
        Intent intent = new Intent();
        intent.setClassName("com.twitter.android", "com.twitter.android.SingleSignOnActivity");
        intent.putExtra(EXTRA_CONSUMER_KEY, mConsumerKey);
        intent.putExtra(EXTRA_CONSUMER_SECRET, mConsumerSecret);
        if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
            return false;
        }
        try {
            activity.startActivityForResult(intent, requestCode);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
