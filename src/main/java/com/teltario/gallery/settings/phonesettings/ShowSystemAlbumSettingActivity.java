/*
 * Sets the title, shows an up arrow when an action bar exists, and places ShowSystemAlbumFragment
 * in the content view; the up arrow closes the activity.
 */
package com.teltario.gallery.settings.phonesettings;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

import com.teltario.gallery.R;
import com.teltario.gallery.about.ShowSystemAlbumFragment;

/**
 * Hosts ShowSystemAlbumFragment.
 */
public class ShowSystemAlbumSettingActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.show_system_albums);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Only on first creation: after recreation the fragment manager restores the existing
        // fragment, and adding another would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new ShowSystemAlbumFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // finish() returns to whichever activity is below, not to a fixed parent.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
