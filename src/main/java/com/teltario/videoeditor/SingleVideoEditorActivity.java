/*
 * Activity that starts an editing session for the single video given as the intent's data URI.
 * initData obtains the shared VideoContext and adds that video, reporting the outcome to
 * mAddVideoListener. The add action hands off to MultiVideoEditorActivity in pick mode and closes
 * this screen.
 */
package com.teltario.videoeditor;

import android.content.Intent;
import android.view.MenuItem;

import com.teltario.gallery.R;
import com.teltario.videoeditor.main.VideoContext;
import com.teltario.videoeditor.ui.MultiVideoEditorActivity;

public class SingleVideoEditorActivity extends BasicVideoEditorActivity {

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add) {
            Intent intent = new Intent(SingleVideoEditorActivity.this, MultiVideoEditorActivity.class);
            // FLAG_ACTIVITY_FORWARD_RESULT passes the result of the new activity back to whoever
            // started this one, since this activity finishes right away.
            intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            intent.putExtra("KEY_PICK_VIDEO", true);
            startActivity(intent);
            finish();
        }
        // Even after handling the add action, the item is still passed on to the base class.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getMenuId(){return R.menu.single_video_editor_menu;}

    @Override
    protected VideoContext initData() {
        // Returns the shared, reference-counted context with audio not muted; if one already
        // exists, it is reused as is.
        VideoContext context = VideoContext.createContext(this, false);
        context.addVideo(SingleVideoEditorActivity.this, getIntent().getData(), mAddVideoListener);
        return context;
    }

    @Override
    protected int getButtonViewMenu() {
        return R.menu.single_video_editor_nav_menu;
    }

    @Override
    protected int getNavGraph() {
        return R.xml.single_video_editor_navigation;
    }
}
