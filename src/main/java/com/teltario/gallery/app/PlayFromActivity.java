/*
 * Shows one nearby media server, chosen by index from two parallel lists of names and UUIDs passed
 * in the intent, and offers a photo or video category list. A tap stores the category in
 * mQueryType, shows a blocking progress dialog and asks the application object to query that
 * server. The public enterPhotoWall then uses mQueryType to build the media path and launch the
 * album view, and hideLoadingDialog dismisses the dialog. A broadcast with the finish action
 * closes the screen while the receiver is registered.
 */
package com.teltario.gallery.app;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Messenger;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.gallery.R;
import com.teltario.gallery.data.Path;
import com.teltario.gallery.util.AsusThemeUtility;
import com.teltario.gallery.util.DMCUtils;
import com.teltario.microfilm.util.Typefaces;

import java.util.ArrayList;

public class PlayFromActivity extends Activity{
    private static final String TAG = "PlayFromActivity";
    private static final String FINISH_PLAYFROM_ACTIVITY = "com.teltario.gallery.playfrom.activity.finish";
    private static final int ASUS_NEARBY_DMS_INDEX_IMAGE = 0;
    private static final int ASUS_NEARBY_DMS_INDEX_VIDEO = 1;
    private static final String FONTTYPEFACE_PATH = "fonts/Roboto-Medium.ttf";
    /**
     * Kept so the anonymous listeners and the adapter can reach the activity without qualifying
     * this.
     */
    private Activity mActivity;
    private ActionBar mActionBar;
    /**
     * Starts at -1 but is always replaced in onCreate by the intent value, which falls back to 0
     * when absent.
     */
    private int nowNearbyPosition = -1;
    private ArrayList<String> mDMSFriendlyNameList = null;
    /**
     * Parallel to mDMSFriendlyNameList: the same index picks a server's UUID here and its display
     * name there.
     */
    private ArrayList<String> mDMSUUIDList = null;
    private Messenger mDMCService;
    private TextView mSelectDMSName;
    private String mDMSName;
    private String[] category;
    private ListView mListView;
    private CategoryAdapter mCategoryAdapter;
    private ProgressDialog mProgressDialog;
    /**
     * Written by the item click handler and read by enterPhotoWall; until a row is tapped it holds
     * 0, the image index, so an early call opens the image path.
     */
    private int mQueryType;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so the inflated layout picks up its attributes.
        setTheme(AsusThemeUtility.getInstance(this).getResourceIdByAttribute(AsusThemeUtility.ATTR_SHOW_HIDE_ALBUM_ACTIVITY_THEME));
        mActivity = this;
        ((EPhotoAppImpl)getApplication()).setPlayFromActivity(this);
        Log.d(TAG, "PlayFromActivity onCreate in !!!");

        fullscreen();

        setContentView(R.layout.content_from_main);
        category = getResources().getStringArray(R.array.content_from_list_item);

        Intent intent = getIntent();
        mDMSFriendlyNameList = intent.getStringArrayListExtra("dms-friendly-name-list");
        mDMSUUIDList = intent.getStringArrayListExtra("dms-uuid-list");
        // Both extras lists must be present and hold an entry at this index, or the get calls
        // below fail.
        nowNearbyPosition = intent.getIntExtra("dms-device-order", 0);
        mDMCService = DMCUtils.getDMCService();
        // When there is no service the activity finishes before any view, adapter or dialog is set
        // up, so mProgressDialog stays null.
        if (mDMCService == null) {
            Log.e(TAG, "PlayFromActivity onCreate in !!!   mDMCService == null and finish activity");
            finish();
        } else {
            Log.i(TAG, "PlayFromActivity onCreate in !!! mDMCService != null");
            DMCUtils.setAccessDMSUUID(mDMSUUIDList.get(nowNearbyPosition));
            mDMSName = mDMSFriendlyNameList.get(nowNearbyPosition);
            Log.i(TAG, "mDMSName = "+mDMSName);
            mSelectDMSName = (TextView) findViewById(R.id.select_dms_name);
            // ORing keeps the view's existing paint flags and only adds underlining.
            mSelectDMSName.setPaintFlags(mSelectDMSName.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            Typeface mSelectDMSNameTypeface = Typefaces.getFromAsset(mActivity, FONTTYPEFACE_PATH);
            mSelectDMSName.setTypeface(mSelectDMSNameTypeface);
            mSelectDMSName.setText(mDMSName);

            mListView = (ListView)findViewById(R.id.category_list);
            mCategoryAdapter = new CategoryAdapter(this, category);
            mListView.setAdapter(mCategoryAdapter);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The dialog cannot be dismissed by touch or back; it stays up until
                    // hideLoadingDialog runs, which onStop also calls.
                    mProgressDialog.setMessage(getString(R.string.loading_nearby_content_from));
                    mProgressDialog.setCanceledOnTouchOutside(false);
                    mProgressDialog.setCancelable(false);
                    // Skips showing the dialog on a window that is already closing.
                    if (!isFinishing()) {
                        mProgressDialog.show();
                    }

                    ((EPhotoAppImpl)getApplication()).enterPhotoWall();
                    // Row positions follow the string array order: row 0 queries images, row 1
                    // queries videos, each with the UUID stored in onCreate.
                    if (position == 0) {
                        Log.i(TAG, "All Photos is pressed");
                        mQueryType = ASUS_NEARBY_DMS_INDEX_IMAGE;
                        ((EPhotoAppImpl)getApplication()).queryDMSContent(ASUS_NEARBY_DMS_INDEX_IMAGE, 0, DMCUtils.getAccessDMSUUID(), 0);

                    } else if (position == 1) {
                        Log.i(TAG, "All Videos is pressed");
                        mQueryType = ASUS_NEARBY_DMS_INDEX_VIDEO;
                        ((EPhotoAppImpl)getApplication()).queryDMSContent(ASUS_NEARBY_DMS_INDEX_VIDEO, 0, DMCUtils.getAccessDMSUUID(), 0);
                    }
                }
            });
            mActionBar = getActionBar();
            // For ActionBar, show the home element.
            mActionBar.setDisplayShowHomeEnabled(true);
            // For ActionBar, set ActionBar to support app icon to navigation.
            mActionBar.setDisplayHomeAsUpEnabled(true);
            // For ActionBar, show title on the action bar.
            mActionBar.setDisplayShowTitleEnabled(true);
            // The up indicator drawable comes from the current theme attribute rather than a fixed
            // resource.
            mActionBar.setHomeAsUpIndicator(AsusThemeUtility.getInstance(this).getResourceIdByAttribute(AsusThemeUtility.ATTR_MAIN_ACTIONBAR_BACK_DRAWABLE));
            mActionBar.setTitle(mDMSName);
            // A transparent drawable keeps the home area enabled without drawing a visible icon.
            mActionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

            // Safe to create after the listener is attached, since no click can be delivered
            // before onCreate returns.
            mProgressDialog = new ProgressDialog(this);
        }
    }
    @Override
    protected void onStart() {
        super.onStart();
        EPhotoAppImpl.activityStarted(this);
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "PlayFromActivity onResume()");
        super.onResume();
        // The receiver is registered on each resume but removed only in onDestroy.
        registerReceiver(mFinishActivityBroadcast, new IntentFilter(FINISH_PLAYFROM_ACTIVITY));
    }

    @Override
    protected void onStop() {
        super.onStop();
        EPhotoAppImpl.activityStopped(this);
        // Dismissing here keeps the loading dialog from lingering once another activity covers
        // this one.
        hideLoadingDialog();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "PlayFromActivity onDestroy()");
        try {
            // If onCreate finished early, onResume never ran and unregistering an unregistered
            // receiver throws IllegalArgumentException, which is caught and logged here.
            unregisterReceiver(mFinishActivityBroadcast);
        } catch (Exception e) {
            Log.e(TAG, "e:"+e);
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean hs = false;
        int id = item.getItemId();
        switch(id){
            case android.R.id.home:{
                Log.d(TAG, "PlayFromActivity onOptionsItemSelected, android.R.id.home is clicked");
                // The up button behaves exactly like the back key instead of navigating to a
                // parent activity.
                super.onBackPressed();
                hs = true;
                break;
            }
            default:{
                hs = super.onOptionsItemSelected(item);
            }
        }
        return hs;
    }

    public void enterPhotoWall() {
        Bundle data = new Bundle();
        String mediaPath;
        // For example, mQueryType 1 gives "/playfrom/video/0", and any value other than 0 also
        // yields the video path.
        mediaPath = (mQueryType == ASUS_NEARBY_DMS_INDEX_IMAGE) ? "/playfrom/image/0":"/playfrom/video/0";
        // Path.clearPlayFrom is called before the new play-from path is handed to the launched
        // activity.
        Path.clearPlayFrom();
        data.putString("media-path", mediaPath);
        data.putBoolean("launch-from-playfrom", true);
        data.putInt("sort-type", 20);
        Intent intent = new Intent();
        intent.setClass(mActivity, EPhotoActivity.class);
        // Tells EPhotoActivity which page state to open with.
        data.putString("action_target_state", AlbumPage.class.getName());
        intent.putExtras(data);
        // Started for a result with request code 0, though this class handles no result.
        startActivityForResult(intent, 0);
    }

    /**
     * Backs the category list with one row per string; getItem returns the position itself, not
     * the string.
     */
    public class CategoryAdapter extends BaseAdapter {
        private String[] data;
        private Activity activity;
        private LayoutInflater inflater = null;

        public CategoryAdapter(Activity context, String[] category) {
            activity = context;
            data = category;
            // The inflater is wrapped by the theme utility so rows inflate with the themed
            // context.
            inflater = AsusThemeUtility.getThemeLayoutInflater(activity, LayoutInflater.from(activity));
        }

        @Override
        public int getCount() {
            return data.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            // Recycled rows are reused as is; only a missing convertView causes inflation, with no
            // parent attached.
            if (convertView == null) {
                vi = inflater.inflate(R.layout.content_from_sub_list_item, null);
            }
            TextView text = (TextView) vi.findViewById(R.id.text_category);
            ImageView image = (ImageView) vi.findViewById(R.id.badge_category);
            // The typeface is looked up and applied for every row bound, including recycled ones.
            Typeface mItemTitleTypeface = Typefaces.getFromAsset(mActivity, FONTTYPEFACE_PATH);
            text.setTypeface(mItemTitleTypeface);
            text.setText(data[position]);

            // Positions 0 and 1 get the photo and movie icons, tinted through a color filter taken
            // from the theme's icon attribute.
            if (0 == position) {
                int id = R.drawable.asus_ic_nearby_photo_normal;
                int themeId = AsusThemeUtility.getInstance(activity).getResourceIdByAttribute(AsusThemeUtility.ATTR_ICON);
                Drawable drawable = AsusThemeUtility.getDrawableWithColorFilter(activity, id, themeId);
                image.setImageDrawable(drawable);
            } else if (1 == position) {
                int id = R.drawable.asus_ic_nearby_movie_normal;
                int themeId = AsusThemeUtility.getInstance(activity).getResourceIdByAttribute(AsusThemeUtility.ATTR_ICON);
                Drawable drawable = AsusThemeUtility.getDrawableWithColorFilter(activity, id, themeId);
                image.setImageDrawable(drawable);
            }
            return vi;
        }
    }

    public void hideLoadingDialog() {
        // The null check covers the case where onCreate finished before creating the dialog, and
        // isShowing avoids dismissing one that is not visible.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    private BroadcastReceiver mFinishActivityBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "PlayFromActivity mFinishActivityBroadcast onReceive");
            // The filter already limits this receiver to the finish action; the check guards the
            // single case that acts.
            if (intent.getAction().equals(FINISH_PLAYFROM_ACTIVITY)) {
                Log.d(TAG, "PlayFromActivity mFinishActivityBroadcast onReceive, ASUS_PLAYFROM_ACTIVITY_FINISH");
                finish();
            }
        }
    };

    private void fullscreen() {
        // Called before setContentView so the window hides the status bar from the first layout.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
