/*
 * Edits the tags of one media item, whose gallery path arrives in the "media-item-path" extra;
 * without that extra it forwards to TagEditorActivityZenUI45 and closes. onCreate resolves the
 * MediaItem, inflates the tag content into the scroll view, and fills the suggestion list from
 * either the item's SceneTable rows or a TagTypeTable picker. It then fills the custom list from
 * the item's custom TaggedItemTable rows. Tag names from TagTypeTable are cached for duplicate
 * checks and for autocomplete. onClick adds a tag by inserting or bumping a TagTypeTable row and
 * linking the item to it. deleteItem unlinks the item, lowers used_count and removes the row at
 * zero. Loader 0 keeps the custom list in step after each change.
 */
package com.teltario.gallery.app;

import android.app.ActionBar;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.gallery.R;
import com.teltario.gallery.GoogleAnalytics.AsusGalleryTracker;
import com.teltario.gallery.data.MediaItem;
import com.teltario.gallery.data.Path;
import com.teltario.gallery.provider.MediaStoreHelper;
import com.teltario.gallery.provider.SceneTable;
import com.teltario.gallery.provider.TagTypeTable;
import com.teltario.gallery.provider.TaggedItemProviderHelper;
import com.teltario.gallery.provider.TaggedItemTable;
import com.teltario.gallery.ui.CustomScrollView;
import com.teltario.gallery.ui.TagCustomAdapter;
import com.teltario.gallery.ui.TagListPredicateLayout;
import com.teltario.gallery.ui.TagPickerAdapter;
import com.teltario.gallery.ui.TagSceneAdapter;
import com.teltario.gallery.util.AsusThemeUtility;
import com.teltario.gallery.util.PathUtils;

import java.util.ArrayList;
import java.util.Date;

/**
 * The activity serves as its own loader callbacks and click listener, and as the AdapterInterface
 * passed to TagCustomAdapter, which calls back into deleteItem and clearFocus.
 */
public class TagEditorActivity extends NonFullScreenActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        View.OnClickListener, TagCustomAdapter.AdapterInterface {
    /**
     * Its file path keys every TaggedItemTable and SceneTable query here; it is only assigned when
     * a path extra was given.
     */
    private MediaItem mMediaItem;

    private CustomScrollView mContentScrollView;

    private TagListPredicateLayout mSmartTagsList;
    private TagListPredicateLayout mCustomTagsList;

    private TagSceneAdapter mSceneTagsAdapter;
    private TagPickerAdapter mSmartTagsAdapter;
    private TagCustomAdapter mCustomTagsAdapter;

    private ImageView mAddTagButton;
    private AutoCompleteTextView mAddTagEditText;
    private ArrayAdapter<String> mAutoCompleteAdapter;
    /**
     * Backs mAutoCompleteAdapter directly, so refilling this list and calling
     * notifyDataSetChanged, or calling adapter.add, changes the suggestions shown.
     */
    private ArrayList<String> mAutoCompleteTextList = new ArrayList<String>();
    /**
     * Names already present in TagTypeTable, which onClick uses to choose between bumping an
     * existing row and inserting a new one; onClick adds names and deleteItem removes them to keep
     * it matching the table.
     */
    private ArrayList<String> mTagNameCheckList = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Extract the provided Options.
        Bundle extras = getIntent().getExtras();
        String data_path = extras.getString("media-item-path");

        // With no path, the activity hands over to the global tag list and finishes, so none of
        // the setup below runs and every view field stays null.
        if (data_path == null) {
            Intent newIntent = new Intent(this, TagEditorActivityZenUI45.class);
            startActivity(newIntent);
            finish();
        } else {
            Path path;
            boolean launch_from_camera = extras.getBoolean("launch-from-camera", false);
            // A camera launch passes a content Uri, which must be converted to a gallery path
            // string first; other launches already pass the gallery path.
            if (launch_from_camera) {
                String mime_type = extras.getString("current-content-type");
                path = Path.fromString(PathUtils.uriToGalleryPathString(Uri.parse(data_path)));
            } else {
                path = Path.fromString(data_path);
            }
            // The data manager resolves the path to its media object, and the cast means any
            // object that is not a MediaItem throws here.
            mMediaItem = (MediaItem) ((EPhotoApp) getApplication()).getDataManager().getMediaObject(path);

            // Bundle.getInt returns 0 for a missing key, so without this extra the tag picker
            // branch below is taken.
            int scene_tag_count = extras.getInt("scene-tag-count");

            int themeId = AsusThemeUtility.getInstance(this).getResourceIdByAttribute(AsusThemeUtility.ATTR_EPHOTO_ACTIVITY_THEME);

            // The theme is applied before setContentView because theme attributes are resolved
            // when the layout is inflated.
            setThemeInternal();
            setContentView(R.layout.tag_editor_layout);

            ActionBar action_bar = getActionBar();
            if (action_bar != null) {
                action_bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP);
                action_bar.setDisplayShowHomeEnabled(true);
                action_bar.setHomeButtonEnabled(true);
                // The title is built from tag_editor_title_v2 with the album category string as
                // its format argument.
                action_bar.setTitle(getResources().getString(R.string.tag_editor_title_v2,
                        getResources().getString(R.string.albums_name_category)));
            }

            mContentScrollView = (CustomScrollView) findViewById(R.id.tag_content_scroll_view);

            // iniContent must run first because it sets mSmartTagsList and mCustomTagsList, which
            // each update/set pair below uses. Each update* call creates the adapter that its set*
            // partner then reads.
            iniContent();
            // A count of 0 fills the suggestion list from the TagTypeTable picker; any other value
            // fills the same list with this item's scene rows instead.
            if (scene_tag_count == 0) {
                updateTagPickerView();
                setTagPickerViewContent(mMediaItem);
            } else {
                updateTagSceneView();
                setTagSceneViewContent(mMediaItem);
            }
            updateCustomTagPickerView();
            setCustomTagPickerViewContent(mMediaItem);

            mAddTagButton = (ImageView) findViewById(R.id.add_tag_button);
            mAddTagButton.setOnClickListener(this);
            // The button starts disabled; the text watcher below enables it once the box holds any
            // text.
            mAddTagButton.setEnabled(false);
            mAddTagButton.setClickable(false);

            mAddTagEditText = (AutoCompleteTextView) findViewById(R.id.edit_text_category);

            mAddTagEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;

                    // A hardware Enter key (non-null event) or the IME Done action both go through
                    // performClick, so tags typed either way follow the same onClick path.
                    if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                            || (actionId == EditorInfo.IME_ACTION_DONE)) {
                        mAddTagButton.performClick();
                        handled = true;
                    }

                    return handled;
                }
            });

            mAddTagEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Losing focus hides the soft keyboard; this is also how the adapter's
                    // clearFocus callback dismisses it.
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
                    // Only the length is checked, so whitespace enables the button too; onClick
                    // trims the text and ignores a blank result.
                    if (s.length() == 0) {
                        mAddTagButton.setEnabled(false);
                        mAddTagButton.setClickable(false);
                    } else {
                        mAddTagButton.setEnabled(true);
                        mAddTagButton.setClickable(true);
                    }
                }
            });

            // Loads every tag name, most used first, into mTagNameCheckList; a null or empty
            // cursor leaves the list empty.
            String orderBy = "used_count DESC";
            ContentResolver cr = getContentResolver();
            Cursor cur = cr.query(TagTypeTable.CONTENT_URI, TagTypeTable.PROJECTION, null, null, orderBy);
            if (cur != null && cur.moveToFirst()) {
                do {
                    String column_name = cur.getString(cur.getColumnIndex("name"));
                    mTagNameCheckList.add(column_name);
                } while (cur.moveToNext());

            }
            if (cur != null) {
                cur.close();
            } // end of search TagTypeTable

            // This must come after mAddTagEditText is found, because it attaches the autocomplete
            // adapter to that view.
            setAutoCompleteTextList();

            // Loader 0 streams this item's custom tag links into mCustomTagsAdapter; deleteItem
            // and onClick restart the same id.
            getLoaderManager().initLoader(0, null, this);
        } // end of data_path != null

    }

    /**
     * Inflates tag_editor_content without a parent, makes it the only child of the scroll view and
     * scrolls to the top, then finds both tag lists inside their section containers. If inflation
     * throws, it logs and returns, leaving the list fields unchanged.
     */
    private void iniContent() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup tagLayout = null;

        try {
            tagLayout =
                    (ViewGroup) inflater.inflate(R.layout.tag_editor_content, null);
        } catch (Exception e) {
            Log.i("TagEditorActivity", "Exception: ", e);
            return;
        }

        mContentScrollView.removeAllViews();
        mContentScrollView.addView(tagLayout);
        mContentScrollView.setScrollY(0);

        ViewGroup suggestedTags = (ViewGroup) tagLayout.findViewById(R.id.smart_tag_list_layout);
        mSmartTagsList = (TagListPredicateLayout) suggestedTags
                .findViewById(R.id.smart_tags_list_items);

        ViewGroup myTags = (ViewGroup) tagLayout.findViewById(R.id.custom_tag_list_layout);
        mCustomTagsList = (TagListPredicateLayout) myTags
                .findViewById(R.id.custom_tags_list_items);
    }

    @Override
    protected int themeSupport() {
        return SUPPORT_APP_THEMED;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The up button closes the editor.
            case android.R.id.home: {
                finish();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public int deleteItem(TagTypeTable.UniqueKey key, String data) {
        TaggedItemProviderHelper.delete(this.getContentResolver(), key.first, data, key.second.toString());

        String selection = "name = ? AND type = ?";
        Cursor cursor = getContentResolver().query(TagTypeTable.CONTENT_URI, TagTypeTable.PROJECTION, selection
                , key.toStringArray(), null);
        int count = 0;
        String name = "";
        int _id = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                _id = cursor.getInt(cursor.getColumnIndex("_id"));
                name = cursor.getString(cursor.getColumnIndex("name"));
                count = cursor.getInt(cursor.getColumnIndex("used_count")) - 1;
            }
        }

        cursor.close();

        // Deleting the row also drops its name from mTagNameCheckList, so adding that name again
        // takes the new-tag branch in onClick and inserts a fresh row.
        if (count > 0) {
            // update count
            ContentValues updateValues = new ContentValues();
            updateValues.put("used_count", count);
            getContentResolver().update(TagTypeTable.CONTENT_URI, updateValues, "_id=?", new String[]{"" + _id});
        } else // delete
        {
            getContentResolver().delete(TagTypeTable.CONTENT_URI, "_id=?", new String[]{"" + _id});
            mTagNameCheckList.remove(name);
        }

        // Re-runs loader 0 so the custom list drops the removed tag.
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
                String clause = "_data=? AND _tag_type=?";
                String[] selectArg = new String[]{String.valueOf(mMediaItem.getFilePath()), "custom"};
                String orderBy = "_tag_id DESC";

                loader = new CursorLoader(this, TaggedItemTable.CONTENT_URI,
                        TaggedItemTable.PROJECTION, clause, selectArg, orderBy);
                break;
            }
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case 0: {
                // Hands each fresh result for loader 0 to the custom tag adapter.
                mCustomTagsAdapter.changeCursor(data);
                break;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaches the loader's cursor from the adapter when the loader is reset.
        mCustomTagsAdapter.changeCursor(null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_tag_button: {
                // Surrounding whitespace is trimmed, so "  beach " is stored as "beach", and blank
                // input falls through to break with nothing written.
                String tag = mAddTagEditText.getText().toString().trim();

                if (tag.length() > 0) {
                    ContentResolver cr = getContentResolver();
                    ContentValues values = new ContentValues();
                    // created_at and last_used_date share one timestamp; the same values object is
                    // used to insert a new row or to update an existing one.
                    Date now = new Date();
                    long timeMilliseconds = now.getTime();
                    values.put("created_at", timeMilliseconds);
                    values.put("last_used_date", timeMilliseconds);
                    values.put("type", "custom");

                    values.put("name", tag);

                    // With no MediaStore record for the item's image id, it logs and stops without
                    // touching either table, and the typed text stays in the box.
                    ContentValues item = MediaStoreHelper.find(cr, mMediaItem.getImageId());
                    if (item == null) {
                        Log.w("TagEditorActivity", "photo not found");
                        break;
                    }

                    Uri result = null;

                    String orderBy = "_tag_id DESC";
                    Cursor cur = null;
                    int nID = 0;

                    if (mTagNameCheckList != null) {
                        // For a known name, it reads the row's id and adds one to used_count. The
                        // count is written and the link inserted only when the item is not linked
                        // to that tag yet. For example, "beach" at used_count 2 and unlinked
                        // becomes 3 with a new link; if already linked, nothing changes. The
                        // update also rewrites created_at and last_used_date with the current
                        // time.
                        if (mTagNameCheckList.contains(tag)) {
                            String selection = "name= ?";
                            cur = cr.query(TagTypeTable.CONTENT_URI, TagTypeTable.PROJECTION
                                    , selection, new String[]{tag + ""}, null);
                            int itemCount = 0;
                            nID = 0;
                            if (cur != null) {
                                if (cur.moveToFirst()) {
                                    nID = cur.getInt(cur.getColumnIndex("_id"));
                                    itemCount = cur.getInt(cur.getColumnIndex("used_count")) + 1;
                                }
                            }

                            values.put("used_count", itemCount);

                            Cursor taggedItemTable_cur = TaggedItemProviderHelper.query
                                    (getContentResolver()
                                            , orderBy
                                            , mMediaItem.getFilePath()
                                            , nID);
                            if (taggedItemTable_cur.getCount() == 0) {
                                cr.update(TagTypeTable.CONTENT_URI, values, "name=?", new String[]{tag + ""});

                                TaggedItemProviderHelper.insert(cr, item, nID, tag, "custom");

                            }
                            taggedItemTable_cur.close();
                            cur.close();
                        } // end of "contains tag"
                        else // new tag
                        {
                            // A new name starts at used_count 1 and goes into the check list. Its
                            // row id is parsed from the Uri that insert returns, and the name is
                            // added to the autocomplete suggestions.
                            values.put("used_count", 1);
                            mTagNameCheckList.add(tag);
                            result = cr.insert(TagTypeTable.CONTENT_URI, values);

                            nID = (int) ContentUris.parseId(result);

                            Cursor taggedItemTable_cur = TaggedItemProviderHelper.query
                                    (this.getContentResolver()
                                            , orderBy
                                            , mMediaItem.getFilePath()
                                            , nID);
                            if (taggedItemTable_cur.getCount() == 0) {
                                TaggedItemProviderHelper.insert(cr, item, nID, tag, "custom");
                            }

                            taggedItemTable_cur.close();

                            if (mAutoCompleteAdapter != null) {
                                mAutoCompleteAdapter.add(tag);
                            }

                        }

                        // The tag event is only sent when a row id was found; nID stays 0 when the
                        // lookup finds no row.
                        if (0 != nID) {
                            AsusGalleryTracker.sendAddRemoveTag(this, true, nID, tag);
                        }
                    }

                    // After any add, it reloads loader 0 and clears the box, which disables the
                    // button through the watcher. It then calls invalidateInTagged on the item and
                    // rebuilds the custom list from a fresh query.
                    getLoaderManager().restartLoader(0, null, this);

                    mAddTagEditText.setText("");

                    mMediaItem.invalidateInTagged();
                    updateCustomTagPickerView();
                    setCustomTagPickerViewContent(mMediaItem);

                }

                break;
            }
        }
    }

    /**
     * method to set Scene data on your current MediaItem.
     */
    private void setTagSceneViewContent(MediaItem item) {
        // Relies on mSceneTagsAdapter, which updateTagSceneView must have created first.
        mSceneTagsAdapter.queryTags(item);
        mSmartTagsList.populate(mSceneTagsAdapter);
    }

    /**
     * Queries the item's SceneTable rows by file path, ordered by _scene_type descending. The
     * first call creates the adapter and attaches it; later calls swap its cursor. A null cursor
     * leaves the adapter as it was.
     */
    private void updateTagSceneView() {
        String selection = "_data=?";
        String[] selectArg = new String[]{String.valueOf(mMediaItem.getFilePath())};
        String orderBy = "_scene_type DESC";
        Cursor cur = getContentResolver().query(SceneTable.CONTENT_URI, SceneTable.PROJECTION
                , selection, selectArg, orderBy);
        if (cur != null) {
            if (mSceneTagsAdapter != null) {
                mSceneTagsAdapter.changeCursor(cur);
            } else {
                mSceneTagsAdapter = new TagSceneAdapter(this, cur, true);
                mSmartTagsList.setAdapter(mSceneTagsAdapter);
            }
        }
    }

    private void setTagPickerViewContent(MediaItem item) {
        // Relies on mSmartTagsAdapter, which updateTagPickerView must have created first.
        mSmartTagsAdapter.queryTags(item);
        mSmartTagsList.populate(mSmartTagsAdapter);
    }

    private void updateTagPickerView() {
        // Takes the TagTypeTable rows whose _id is below 5, highest id first. Unlike the scene
        // view, a null cursor is passed to the adapter as is.
        String selection = "_id<5";
        String orderBy = "_id DESC";

        Cursor cur = getContentResolver().query(TagTypeTable.CONTENT_URI, TagTypeTable.PROJECTION, selection, null,
                orderBy);

        if (mSmartTagsAdapter != null) {
            mSmartTagsAdapter.changeCursor(cur);
        } else {
            mSmartTagsAdapter = new TagPickerAdapter(this, cur, true);
            mSmartTagsAdapter.setContainer(mSmartTagsList);
            mSmartTagsList.setAdapter(mSmartTagsAdapter);
        }
    }

    private void setCustomTagPickerViewContent(MediaItem item) {
        // Relies on mCustomTagsAdapter, which updateCustomTagPickerView must have created first.
        mCustomTagsAdapter.queryTags(item);
        mCustomTagsList.populate(mCustomTagsAdapter);
    }

    private void updateCustomTagPickerView() {
        // This uses the same filter as loader 0 but orders by _id rather than _tag_id. The adapter
        // it creates gets this activity as its callback, which is how deleteItem and clearFocus
        // are reached.
        String selection = "_data=? AND _tag_type=?";
        String[] selectArg = new String[]{String.valueOf(mMediaItem.getFilePath()), "custom"};
        String orderBy = "_id DESC";

        Cursor cur = getContentResolver().query(TaggedItemTable.CONTENT_URI,
                TaggedItemTable.PROJECTION, selection,
                selectArg, orderBy);

        if (mCustomTagsAdapter != null) {
            mCustomTagsAdapter.changeCursor(cur);
        } else {
            mCustomTagsAdapter = new TagCustomAdapter(this, cur, true, this);
            mCustomTagsAdapter.setContainer(mCustomTagsList);
            mCustomTagsList.setAdapter(mCustomTagsAdapter);
        }
    }

    private void setAutoCompleteTextList() {
        // Rebuilds the suggestion list from every TagTypeTable name, most used first. The first
        // call creates the ArrayAdapter over mAutoCompleteTextList and attaches it to the text
        // box; later calls only notify the existing adapter.
        mAutoCompleteTextList.clear();

        String orderBy = "used_count DESC";
        ContentResolver cr = getContentResolver();
        Cursor cur = cr.query(TagTypeTable.CONTENT_URI
                , TagTypeTable.PROJECTION, null, null, orderBy);
        if (cur != null && cur.moveToFirst()) {
            do {
                String column_name = cur.getString(cur.getColumnIndex("name"));
                mAutoCompleteTextList.add(column_name);
            } while (cur.moveToNext());

        }
        if (cur != null) {
            cur.close();
        }

        if (mAutoCompleteAdapter != null) {
            mAutoCompleteAdapter.notifyDataSetChanged();
        } else {
            mAutoCompleteAdapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_list_item_1, mAutoCompleteTextList);
            mAddTagEditText.setAdapter(mAutoCompleteAdapter);
        }
    }
}
