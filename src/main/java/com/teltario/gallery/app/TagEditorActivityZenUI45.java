/*
 * Manages the global list of custom tags, with no media item involved. Loader 0 feeds every
 * TagTypeTable row of type "custom", most used first, into a TagEditorAdapter built with this
 * activity as its callback. The add button inserts a new row, and deleteItem removes a tag's item
 * links and then its row. Loader 0 is restarted after each change and on every resume, so the list
 * is queried again each time.
 */
package com.teltario.gallery.app;

import android.app.ActionBar;
import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.teltario.gallery.provider.TagTypeTable;
import com.teltario.gallery.provider.TaggedItemTable;
import com.teltario.gallery.ui.TagEditorAdapter;
import com.teltario.gallery.R;

import java.util.Date;

/**
 * Implements TagEditorAdapter.AdapterInterface, so adapter rows call deleteItem with a
 * TagTypeTable id and call clearFocus to dismiss the keyboard.
 */
public class TagEditorActivityZenUI45 extends FullScreenActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        View.OnClickListener, TagEditorAdapter.AdapterInterface {

    ListView mTagList;
    private TagEditorAdapter mAdapter = null;
    private ImageView mAddTagButton;
    private EditText mAddTagEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tag_editor_list);

        ActionBar action_bar = getActionBar();
        if (action_bar != null) {
            action_bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP);
            action_bar.setDisplayShowHomeEnabled(true);
            action_bar.setHomeButtonEnabled(true);
            action_bar.setTitle(getResources().getString(R.string.tag_editor_title));
        }

        mTagList = (ListView) findViewById(R.id.tag_list_view);
        mAddTagButton = (ImageView) findViewById(R.id.add_tag_button);
        mAddTagButton.setOnClickListener(this);
        mAddTagEditText = (EditText) findViewById(R.id.add_tag_edittext);
        // Losing focus hides the soft keyboard, which is what clearFocus relies on.
        mAddTagEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });

        mAddTagEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only the tint changes: the action_up_key colour when empty and white otherwise.
                // The button stays clickable, and onClick ignores blank text.
                if (s.length() == 0) {
                    mAddTagButton.setColorFilter(getResources().getColor(R.color.action_up_key));
                } else {
                    mAddTagButton.setColorFilter(getResources().getColor(R.color.white));
                }
            }
        });

        // The adapter starts with no cursor; loader 0 supplies the first one.
        mAdapter = new TagEditorAdapter(this, null, true, this);
        mTagList.setAdapter(mAdapter);

        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected int themeSupport() {
        return SUPPORT_ONLY_DARK_THEME;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs after initLoader on the first resume too, so the custom tags are queried again
        // every time the screen returns.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public int deleteItem(int _id) {
        // The items' links to the tag go first, then the TagTypeTable row is deleted outright,
        // with no used_count check.
        getContentResolver().delete(TaggedItemTable.CONTENT_URI, "_tag_id=?", new String[]{"" + _id});
        getContentResolver().delete(TagTypeTable.CONTENT_URI, "_id=?", new String[]{"" + _id});
        // Re-running loader 0 removes the deleted tag from the list. The method always returns 0.
        getLoaderManager().restartLoader(0, null, this);
        return 0;
    }

    @Override
    public void clearFocus() {
        mAddTagEditText.clearFocus();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;
        switch (id) {
            case 0: {
                String clause = "type=?";
                String[] selectArg = new String[]{"custom"};
                String orderBy = "used_count DESC";

                loader = new CursorLoader(this, TagTypeTable.CONTENT_URI,
                        TagTypeTable.PROJECTION, clause, selectArg, orderBy);
                break;
            }
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Each fresh cursor from loader 0 replaces the adapter's current one.
        mAdapter.changeCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaches the loader's cursor from the adapter when the loader is reset.
        mAdapter.changeCursor(null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_tag_button: {
                String tag = mAddTagEditText.getText().toString().trim();

                // A trimmed, non-blank name is inserted with used_count 0, since no item is linked
                // to it yet. The loader is then restarted and the box cleared. Blank input writes
                // nothing.
                if (tag.length() > 0) {
                    ContentValues values = new ContentValues();
                    Date now = new Date();
                    long timeMilliseconds = now.getTime();
                    values.put("created_at", timeMilliseconds);
                    values.put("last_used_date", timeMilliseconds);
                    values.put("type", "custom");
                    values.put("used_count", 0);
                    values.put("name", tag);
                    getContentResolver().insert(TagTypeTable.CONTENT_URI, values);
                    getLoaderManager().restartLoader(0, null, this);
                    mAddTagEditText.setText("");
                }
                break;
            }
        }
    }
}
