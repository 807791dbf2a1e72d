/*
 * Lists the supported themes, applies the tapped one to the shared VideoContext, and offers a
 * dialog for editing the theme title. The toolbar holding the title button is shown only while the
 * applied theme has a title. The dialog is built once and cached in mEditTitleDialog until it is
 * cancelled. A TextWatcher keeps its save button disabled while the title is too long.
 */
package com.teltario.videoeditor.ui;

import android.app.AlertDialog;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teltario.gallery.R;
import com.teltario.videoeditor.main.VideoContext;

import java.util.List;

public class ThemeFragment extends BasicEditorFragment {

    private AlertDialog mEditTitleDialog;
    private RecyclerView mThemeList;
    /**
     * The limit counts bytes of the encoded text, not characters, so multi-byte characters use it
     * up faster.
     */
    private final int TITLE_LENGTH_LIMIT = 36;

    @Override
    protected void addChildControl(LayoutInflater inflater, ViewGroup parent) {
        View v = inflater.inflate(R.layout.fragment_filter, parent, true);
        mThemeList = v.findViewById(R.id.filter_list);
        BasicRecyclerViewAdapter adapter = new ThemeAdapter(mVideoContext.getSupportThemes(),
                (item) -> {
                    mVideoContext.applyTheme(item);
                    showToolbar(mVideoContext.hasThemeTitle());
                });

        mThemeList.setAdapter(adapter);

        // Marks the theme VideoContext already holds as selected when the list is first built.
        adapter.setSelected(mVideoContext.getTheme());

        initToolBar(new ToolbarAdapter.ToolbarItem[]{
                new ToolbarAdapter.ToolbarItem(R.drawable.gallery_decoration_text)
        }, (i) -> {
            showEditTitleDialog();
        }, false);
    }

    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            if (mEditTitleDialog != null) {
                Button ok = mEditTitleDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                TextView titleLengthErr = (TextView) mEditTitleDialog.findViewById(R.id.err_text);
                // The error is hidden on every edit and shown again only if the new text is still
                // too long.
                titleLengthErr.setVisibility(View.GONE);
                boolean bNameTooLong = false;
                // getBytes uses the platform default charset, UTF-8 on Android; for example, 12
                // characters of three bytes each make exactly 36 bytes and still pass, while one
                // more character disables save.
                byte[] bytes = s.toString().getBytes();
                if (bytes.length > TITLE_LENGTH_LIMIT) {
                    bNameTooLong = true;
                }
                if (bNameTooLong) {
                    titleLengthErr.setText(R.string.name_too_long);
                    titleLengthErr.setVisibility(View.VISIBLE);
                    titleLengthErr.setTextColor(Color.RED);
                }
                ok.setEnabled(bNameTooLong ? false : true);
            }
        }
    };

    private void showEditTitleDialog() {
        // After a save the dialog stays cached, so the next opening reuses the same EditText with
        // its current text instead of reloading the title.
        if (mEditTitleDialog == null) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            dialogBuilder.setTitle(R.string.title_edit_video_story_text);
            View view = getLayoutInflater().inflate(R.layout.layout_edit_story_title,null);
            final EditText titleText = view.findViewById(R.id.edit_title);
            titleText.setText(mVideoContext.getThemeTitle());
            titleText.addTextChangedListener(mTextWatcher);
            dialogBuilder.setView(view)
                    .setPositiveButton(R.string.save, (dialog, id) -> {
                        mVideoContext.setThemeTitle(titleText.getText().toString());
                    })
                    .setNegativeButton(R.string.cancel, (dialog, id) -> {
                        dialog.cancel();
                    })
                    .setOnCancelListener((dialog) -> {
                        titleText.removeTextChangedListener(mTextWatcher);
                        mEditTitleDialog.dismiss();
                        mEditTitleDialog = null;
                    });

            mEditTitleDialog = dialogBuilder.create();
        }
        mEditTitleDialog.show();
    }

    private class ThemeAdapter extends BasicRecyclerViewAdapter<VideoContext.Theme> {
        private ThemeAdapter(List<VideoContext.Theme> items,
                             OnItemSelectedListener<VideoContext.Theme> listener) {
            super(R.layout.basic_thumbnail_list_item_layout, items, listener);
        }
    }
}
