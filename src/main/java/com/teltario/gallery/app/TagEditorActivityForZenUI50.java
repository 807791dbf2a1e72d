/*
 * Shows the tags of one media item and lets the user add new ones. onCreate resolves the item from
 * the "media-item-path" extra and fills a smart-tag list with either default or scene tags, chosen
 * by the "scene-tag-count" extra. It then builds a TagLoader from the item path and that list's
 * suggestions, and the loader drives the custom-tag list. A tag typed into the
 * AutoCompleteTextView is checked against the adapter of its own type and written through
 * TagHelper. Loader 0 is then restarted, so onLoadFinished swaps the fresh cursor into the custom
 * adapter.
 */
package com.teltario.gallery.app;

import android.app.ActionBar;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.ArraySet;
import android.util.Log;
import android.util.Pair;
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
import com.teltario.gallery.provider.TagContract;
import com.teltario.gallery.provider.TagContract.TagItem;
import com.teltario.gallery.provider.TagContract.TagType;
import com.teltario.gallery.provider.TagContract.TagUtils;
import com.teltario.gallery.provider.TagHelper;
import com.teltario.gallery.ui.CustomScrollView;
import com.teltario.gallery.ui.TagListPredicateLayout;

import b4.DeviceUtils;

import d2.MediaItem;
import d2.MediaPath;

import f4.CustomTagAdapter;
import f4.DefaultTagAdapter;
import f4.SceneTagAdapter;
import f4.TagAdapterBase;

import j4.MediaFiles;
import j4.TagLoader;

import w3.TagQuery;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class TagEditorActivityForZenUI50 extends ThemedActivity
        implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, CustomTagAdapter.OnTagAddedListener {
    private static final String TAG = "TagEditorActivityForZenUI50";

    private CustomScrollView mScrollView;
    private TagListPredicateLayout mSmartTagList;
    private TagListPredicateLayout mCustomTagList;

    private DefaultTagAdapter mDefaultTagAdapter;
    private SceneTagAdapter mSceneTagAdapter;
    private CustomTagAdapter mCustomTagAdapter;
    private ArrayAdapter<String> mSuggestionAdapter;
    /**
     * Adapters keyed by their tag type, each added only when that adapter is first created;
     * onClick looks up the entry for a new tag's type to reject duplicates, and a type with no
     * entry skips that check.
     */
    private final Map<TagType, TagAdapterBase> mTagAdapters = new HashMap<>();

    /**
     * Filled by whichever smart adapter is created first; stays null when its query returned no
     * cursor, and is passed as is to TagHelper.buildQuery.
     */
    private List<TagItem> mSuggestions = null;

    private MediaItem mMediaItem;
    /**
     * Type given to every tag typed by the user; onCreate sets it to SCENE or DEFAULT to match the
     * smart list it shows.
     */
    private TagType mCurrentTagType;

    private AutoCompleteTextView mTagEditText;
    private ImageView mAddTagButton;
    private TagLoader mLoader;

    @Override
    protected int themeSupport() {
        return 0;
    }

    /**
     * Runs the loader's query at once on the content resolver rather than waiting for the async
     * loader, so the custom list has data during onCreate; mLoader must already be set. The first
     * call creates and registers the adapter, later calls only swap its cursor.
     */
    private void updateCustomTagView() {
        Cursor cursor = mLoader.query(getContentResolver());
        if (mCustomTagAdapter != null) {
            mCustomTagAdapter.changeCursor(cursor);
        } else {
            mCustomTagAdapter = new CustomTagAdapter(this, cursor, true, this);
            mTagAdapters.put(TagType.CUSTOM, mCustomTagAdapter);
            mCustomTagAdapter.attachTo(mCustomTagList);
            mCustomTagList.setAdapter(mCustomTagAdapter);
        }
    }

    /**
     * A null cursor only logs and returns, leaving mDefaultTagAdapter and mSuggestions unset;
     * attachDefaultTags then does nothing.
     */
    private void updateDefaultTagView() {
        Cursor cursor = DefaultTagAdapter.queryCursor(this);
        if (null == cursor) {
            Log.e(TAG, "updateTagPickerView failed: null suggestion cursor");
            return;
        }
        if (mDefaultTagAdapter != null) {
            mDefaultTagAdapter.changeCursor(cursor);
        } else {
            mDefaultTagAdapter = new DefaultTagAdapter(this, cursor, true);
            mTagAdapters.put(TagType.DEFAULT, mDefaultTagAdapter);
            mDefaultTagAdapter.attachTo(mSmartTagList);
            mSmartTagList.setAdapter(mDefaultTagAdapter);

            // Suggestions are taken only on first creation; later cursor swaps leave them as they
            // were.
            mSuggestions = DefaultTagAdapter.extractSuggestions(this, cursor);
        }
    }

    /**
     * Same pattern as the default view, but a null cursor is skipped without a log. Both smart
     * adapters bind to mSmartTagList, so whichever is set later replaces the earlier one there.
     */
    private void updateSceneTagView() {
        Cursor cursor = SceneTagAdapter.queryCursor(this, mMediaItem.getPath());
        if (null != cursor) {
            if (mSceneTagAdapter != null) {
                mSceneTagAdapter.changeCursor(cursor);
            } else {
                mSceneTagAdapter = new SceneTagAdapter(this, cursor, true);
                mTagAdapters.put(TagType.SCENE, mSceneTagAdapter);
                mSceneTagAdapter.attachTo(mSmartTagList);
                mSmartTagList.setAdapter(mSceneTagAdapter);

                mSuggestions = SceneTagAdapter.extractSuggestions(this, cursor);
            }
        }
    }

    /**
     * Removing all views first keeps a repeat call from stacking a second copy of the content, and
     * the scroll is reset to the top. If inflation throws, the method returns before the two list
     * fields are set, and the update methods still use those fields.
     */
    private void setupTagContentView() {
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        ViewGroup tagEditorContent;
        try {
            tagEditorContent = (ViewGroup) inflater.inflate(R.layout.tag_editor_content, null);
        } catch (Exception ex) {
            Log.i(TAG, "Exception: ", ex);
            return;
        }

        // reset mScrollView
        mScrollView.removeAllViews();
        mScrollView.addView(tagEditorContent);
        mScrollView.setScrollY(0);

        ViewGroup smartTagParent = (ViewGroup) tagEditorContent.findViewById(R.id.smart_tag_list_layout);
        mSmartTagList = (TagListPredicateLayout) smartTagParent.findViewById(R.id.smart_tags_list_items);

        ViewGroup customTagParent = (ViewGroup) tagEditorContent.findViewById(R.id.custom_tag_list_layout);
        mCustomTagList = (TagListPredicateLayout) customTagParent.findViewById(R.id.custom_tags_list_items);
    }

    /**
     * Merges two sources into one set, so a stored tag and an identical localized name appear
     * once. Stored rows come from the provider sorted by used_count descending, and rows whose
     * type string does not map to a TagType are dropped. The cursor is closed in the finally block
     * even if reading a row throws.
     */
    private void loadSuggestions() {
        Set<String> suggestionSet = new ArraySet<String>();
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(TagContract.CONTENT_URI, TagContract.PROJECTION, null, null, "used_count DESC");
            if (null != cursor && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex("name");
                int typeIndex = cursor.getColumnIndex("type");
                do {
                    String tagName = cursor.getString(nameIndex);
                    TagType tagType = TagType.fromString(cursor.getString(typeIndex));
                    if (null != tagType) {
                        suggestionSet.add(TagUtils.makeTagItem(tagName, tagType));
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        // Adds the built-in tag names in the current default locale; names with no translation
        // (null) are left out.
        for (TagUtils.LocalizedTagName t : TagUtils.getLocalizedTags()) {
            String localizedName = t.localize(Locale.getDefault());
            if (null != localizedName) {
                suggestionSet.add(localizedName);
            }
        }

        if (null != mSuggestionAdapter) {
            mSuggestionAdapter.clear();
            mSuggestionAdapter.addAll(suggestionSet);
            mSuggestionAdapter.notifyDataSetChanged();
        } else {
            // The set is copied into a new ArrayList because ArrayAdapter's add and clear change
            // the backing list, and onClick later calls add on this adapter.
            mSuggestionAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1,
                    new ArrayList<String>(suggestionSet));
            mTagEditText.setAdapter(mSuggestionAdapter);
        }
    }

    /**
     * There is no null check here, so updateCustomTagView must run first to create
     * mCustomTagAdapter.
     */
    private void attachCustomTags(MediaItem item) {
        mCustomTagAdapter.setMediaItem(item);
        mCustomTagList.populate(mCustomTagAdapter);
    }

    private void attachDefaultTags(MediaItem item ) {
        if (mDefaultTagAdapter == null) {
            return;
        }
        mDefaultTagAdapter.setMediaItem(item);
        mSmartTagList.populate(mDefaultTagAdapter);
    }

    private void attachSceneTags(MediaItem item ) {
        if (mSceneTagAdapter == null) {
            return;
        }
        mSceneTagAdapter.setMediaItem(item);
        mSmartTagList.populate(mSceneTagAdapter);
    }

    /**
     * Stores the tag under the given path and, when the device is not offline, also under the
     * media file's absolute path. It then restarts loader 0 so the custom list reloads, and it
     * always returns 0.
     */
    @Override
    public int onTagAdded(TagItem item, String filePath) {
        TagHelper.insertTag(this, item, filePath);
        if (!DeviceUtils.isOffline(this)) {
            File file = MediaFiles.getFile(mMediaItem);
            if (null != file) {
                TagHelper.insertTag(this, item, file.getAbsolutePath());
            }
        }

        // reload the custom tags
        getLoaderManager().restartLoader(0, null, this);
        return 0;
    }

    @Override
    public void clearEditTextFocus() {
        mTagEditText.clearFocus();
    }

    /**
     * Only the add button is handled. The trimmed text becomes a TagItem whose second element is
     * its type. A tag already in that type's adapter just clears the field, so entering "beach"
     * twice leaves one entry.
     */
    @Override public void onClick(View v) {
        if (v.getId() == R.id.add_tag_button) {
            String inputText = mTagEditText.getText().toString().trim();
            if (inputText.length() > 0) {
                TagItem tagItem = TagUtils.createTagItem(inputText, mCurrentTagType);
                Log.v(TAG, "inputText=" + inputText + ": " +tagItem);

                TagAdapterBase adapter = mTagAdapters.get(tagItem.second);
                if (null != adapter) {
                    if (adapter.containsTag(tagItem)) {
                        mTagEditText.setText("");
                        return;
                    }
                }

                // A result of -1 stops here and keeps the typed text. Any other result is mirrored
                // to the media file's absolute path when online, then refreshes the view.
                int ret = TagHelper.addTag(this, tagItem, mMediaItem.getPath());
                if (-1 == ret) {
                    return;
                } else if(!DeviceUtils.isOffline(this)) {
                    File file = MediaFiles.getFile(mMediaItem);
                    if (null != file) {
                        TagHelper.addTag(this, tagItem, file.getAbsolutePath());
                    }
                }

                // A result of 1 for a CUSTOM tag puts the untrimmed-free input text into the
                // autocomplete list right away, without reloading suggestions.
                if (1 == ret) {
                    // on result 1, offer the new custom tag as a suggestion
                    if (mSuggestionAdapter != null && tagItem.second == TagType.CUSTOM) {
                        mSuggestionAdapter.add(inputText);
                    }
                }
                // succeed, restart loader to update view
                getLoaderManager().restartLoader(0, null, this);
                mTagEditText.setText("");
                mMediaItem.refresh();
            }
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String mediaItemPath = null;
        boolean isSceneTagExisted = true;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mediaItemPath = extras.getString("media-item-path");
        }
        // A missing extras bundle or a missing path both end the activity. Past this point extras
        // is non-null, because the path could only come from it.
        if (mediaItemPath == null ) {
            finish();
            return;
        }

        if (extras.getBoolean("launch-from-camera", false)) {
            String currentContentType =
                    extras.getString("current-content-type");
            // launch from camera need to convert media-item-path to localpath.
            mediaItemPath = InfoPageActivity.buildLocalItemPath(mediaItemPath, currentContentType);
        }

        // The path must be resolved to mMediaItem before any update or attach call, because they
        // all read it.
        MediaPath mediaPath = MediaPath.fromString(mediaItemPath);
        GalleryApplication app = (GalleryApplication) getApplication();
        mMediaItem = (MediaItem) app.getDataManager().getMediaObject(mediaPath);

        setContentView(R.layout.tag_editor_layout);
        ActionBar actionBar = getActionBar();
        if (null != actionBar) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(getResources().getString(R.string.tag_editor_title_v2,
                    getResources().getString(R.string.albums_name_category)));
        }

        // init content view
        mScrollView = (CustomScrollView) findViewById(R.id.tag_content_scroll_view);
        // Must run before the update methods, which bind adapters to the list views found here.
        setupTagContentView();

        // create SceneTag related views
        if (0 == extras.getInt("scene-tag-count", 0)) {
            isSceneTagExisted = false;
        }
        if (false == isSceneTagExisted) {
            mCurrentTagType = TagType.DEFAULT;
            updateDefaultTagView();
            attachDefaultTags(mMediaItem);
        } else {
            mCurrentTagType = TagType.SCENE;
            updateSceneTagView();
            attachSceneTags(mMediaItem);
        }

        // Built after the smart view so that mSuggestions is already set; the custom view below
        // needs mLoader, so this order can't change.
        Pair<String, String[]> pair = TagHelper.buildQuery(mMediaItem.getPath(), mSuggestions);
        mLoader = new TagLoader(TagQuery.URI, TagQuery.PROJECTION, pair.first,
                pair.second, TagHelper.getSortOrder());
        // create CustomTag related Items
        updateCustomTagView();
        attachCustomTags(mMediaItem);
        Log.v(TAG, "suggestion list=" + mSuggestions);

        mAddTagButton = (ImageView) findViewById(R.id.add_tag_button);
        mAddTagButton.setOnClickListener(this);
        // The button starts disabled and the text watcher below enables it once the field has
        // text.
        mAddTagButton.setEnabled(false);
        mAddTagButton.setClickable(false);


        mTagEditText = (AutoCompleteTextView) findViewById(R.id.edit_text_category);
        mTagEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // The Enter key or the IME Done action forwards to the add button's click, so
                // onClick does the work. onClick still ignores input that trims to empty.
                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                        || actionId == EditorInfo.IME_ACTION_DONE) {
                    mAddTagButton.performClick();
                    handled = true;
                }
                return handled;
            }
        });

        mTagEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Hides the soft keyboard when the field loses focus; clearEditTextFocus
                    // reaches this path.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });

        mTagEditText.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Uses the raw length, so whitespace alone enables the button; onClick trims
                    // and ignores such input.
                    if (s.length() == 0) {
                        mAddTagButton.setEnabled(false);
                        mAddTagButton.setClickable(false);
                    } else {
                        mAddTagButton.setEnabled(true);
                        mAddTagButton.setClickable(true);
                    }

                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });

        TagUtils.initialize(this);
        // Runs after mTagEditText is assigned, because the first call attaches the new adapter to
        // that field.
        loadSuggestions();
        // Id 0 is the only id onCreateLoader accepts and the only one onLoadFinished handles.
        getLoaderManager().initLoader(0, null, this);
    }

    /**
     * Any id other than 0 yields null; id 0 reuses the loader spec built in onCreate.
     */
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id != 0) {
            return null;
        }
        return mLoader.createLoader(this);
    }

    /**
     * Hands each existing adapter a null cursor so none keeps a cursor after the activity is gone.
     */
    @Override protected void onDestroy() {
        super.onDestroy();
        if (mCustomTagAdapter != null) {
            mCustomTagAdapter.changeCursor(null);
        }
        if (mSceneTagAdapter != null) {
            mSceneTagAdapter.changeCursor(null);
        }
        if (mDefaultTagAdapter != null) {
            mDefaultTagAdapter.changeCursor(null);
        }
    }

    /**
     * Only the custom adapter is fed by the loader, so only its cursor is dropped on reset.
     */
    public void onLoaderReset(Loader<Cursor> loader) {
        mCustomTagAdapter.changeCursor(null);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // Only the action bar's home/up item is handled, and it closes the editor.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        finish();
        return true;
    }

    @Override protected void onPause() {
        super.onPause();
    }

    @Override protected void onResume() {
        super.onResume();
    }

    public void onLoadFinished(Loader<Cursor> loader, Cursor item) {
        int id = loader.getId();
        if (id == 0) {
            mCustomTagAdapter.changeCursor(item);
        }
    }
}
