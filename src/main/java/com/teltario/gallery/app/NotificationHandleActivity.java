/*
 * Handles the slideshow notification's actions without any UI of its own. The open action launches
 * the slideshow and then marks the promotion invalid, while the remove action only marks it
 * invalid. The activity finishes right after, whatever the intent held.
 */
package com.teltario.gallery.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.teltario.gallery.provider.PromoteProviderHelper;
import com.teltario.gallery.util.SmartGroupUtils;

public class NotificationHandleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null intent or action, or an unknown action, skips all handling but still reaches
        // finish().
        if (getIntent() != null && getIntent().getAction() != null) {
            Log.d("NotificationHandleActivity", "Action: " + getIntent().getAction());
            switch (getIntent().getAction()) {
                case "asus.intent.action.OPEN_SLIDESHOW":
                    SmartGroupUtils.handleOpenSlideShow(this, 1);
                    PromoteProviderHelper.setPromotionInvalid(this.getApplicationContext().getContentResolver(),
                            0);
                    break;
                case "asus.intent.action.REMOVE_OPEN_SLIDESHOW":
                    PromoteProviderHelper.setPromotionInvalid(this.getApplicationContext().getContentResolver(),
                            0);
                    break;
            }
        }
        finish();
    }

}
