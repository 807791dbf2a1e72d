/*
 * Activity for editing one video's settings inside the shared VideoContext. onCreate enters edit
 * mode on the index passed as "KEY_SELECTED_VIDEO" (0 if absent). The apply action leaves edit
 * mode keeping the changes. Showing the confirm dialog or finishing any other way leaves edit mode
 * discarding them.
 */
package com.teltario.videoeditor;

import android.os.Bundle;
import android.view.MenuItem;

import com.teltario.gallery.R;

public class SingleVideoArgsChooserActivity extends BasicVideoEditorActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run after super.onCreate, which sets up mVideoContext.
        mVideoContext.enterEditMode(getIntent().getIntExtra("KEY_SELECTED_VIDEO", 0));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected int getMenuId() {
        return R.menu.single_video_args_chooser_menu;
    }

    @Override
    protected int getButtonViewMenu() {
        return R.menu.single_video_args_chooser_nav_menu;
    }

    @Override
    protected int getNavGraph() {
        return R.xml.single_video_editor_navigation;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_apply) {
            mVideoContext.leaveEditMode(true);
            // Calls super.finish() directly so the overridden finish below does not call
            // leaveEditMode(false) again after the changes were applied.
            super.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void showConfirmDialog() {
        mVideoContext.leaveEditMode(false);
        super.showConfirmDialog();
    }

    @Override
    public void finish() {
        mVideoContext.leaveEditMode(false);
        super.finish();
    }

}
