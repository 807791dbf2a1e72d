/*
 * Shows a friend-greeting publish dialog as soon as the activity is created, then closes itself
 * once the dialog reports back. onCreate takes the "params" bundle from the launching intent and
 * passes it, with mOnCompleteListener, to the shared FacebookApiWithGraphApi instance. It then
 * shows the built WebDialog, and the listener turns the outcome into a short toast before
 * finishing the activity.
 */
package com.teltario.socialnetwork.facebook.ui;

import android.accounts.AccountAuthenticatorActivity;
import android.os.Bundle;
import android.widget.Toast;

import com.teltario.socialnetwork.facebook.api.FacebookApiWithGraphApi;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.widget.WebDialog;

public class GreetingActivity extends AccountAuthenticatorActivity {

    private static final String TAG = GreetingActivity.class.getSimpleName();
    private FacebookApiWithGraphApi fbapi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	fbapi = FacebookApiWithGraphApi.getInstance(this);
	Bundle bundle = getIntent().getBundleExtra("params");
	WebDialog dialog = fbapi.publishGreetingToFriend(this, bundle, mOnCompleteListener).build();
	dialog.show();
    }

    WebDialog.OnCompleteListener mOnCompleteListener = new WebDialog.OnCompleteListener() {
	@Override
	public void onComplete(Bundle values, FacebookException error) {
	    try {
		if (error == null) {
		    // When the story is posted, echo the success
		    // and the post Id.
		    final String postId = values.getString("post_id");
		    // With no error but no post_id, the dialog closed without posting, so this case is
		    // reported the same way as an explicit cancellation.
		    if (postId != null) {
			Toast.makeText(GreetingActivity.this, "Posted story, id: " + postId, Toast.LENGTH_SHORT).show();
		    } else {
			Toast.makeText(getApplicationContext(), "Publish cancelled", Toast.LENGTH_SHORT).show();
		    }
		} else if (error instanceof FacebookOperationCanceledException) {
		    Toast.makeText(getApplicationContext(), "Publish cancelled", Toast.LENGTH_SHORT).show();
		} else {
		    Toast.makeText(getApplicationContext(), "Error posting story", Toast.LENGTH_SHORT).show();
		}
		// Reached after every toast branch; if anything above throws, the catch only prints the
		// trace and the activity stays open.
		GreetingActivity.this.finish();
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	}
    };

}
