/*
 * Opens the multi-clip editor. When the launching intent carries a string list under
 * "multi-select-picker", a new VideoContext is created and every path in it is added. Otherwise
 * the base activity's initData is used. The other overrides supply the multi-video menus and
 * navigation graph.
 */
package com.teltario.videoeditor.ui;

import com.teltario.gallery.R;
import com.teltario.videoeditor.BasicVideoEditorActivity;
import com.teltario.videoeditor.main.VideoContext;

import java.util.ArrayList;

public class MultiVideoEditorActivity extends BasicVideoEditorActivity {
    @Override
    protected VideoContext initData() {
        ArrayList<String> path = getIntent().getStringArrayListExtra("multi-select-picker");
        if (path != null) {
            VideoContext context = VideoContext.createContext(this, false);
            context.addVideo(this, path, mAddVideoListener);
            return context;
        }
        return super.initData();
    }

    @Override
    protected int getButtonViewMenu() {
        return R.menu.multi_video_editor_nav_menu;
    }

    @Override
    protected int getMenuId() {
        return R.menu.multi_video_editor_menu;
    }

    @Override
    protected int getNavGraph() {
        return R.xml.multi_video_editor_navigation;
    }
}
