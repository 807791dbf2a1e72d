/*
 * Lists the activities that accept an ACTION_SEND of the current mode's MIME type in a four-column
 * RecyclerView grid, and sends the chosen content straight to the tapped app. The constructor
 * queries PackageManager, ranks the result with sortAppList, and installs itself and a
 * ShareLayoutManager on the given RecyclerView. With more than eight apps only eight cells show,
 * the eighth being a three-dot tile whose mMoreClick reveals the rest and scrolls down; reset()
 * restores that capped state. A tap asks ItemClickListener for the Uri, then share() launches the
 * app, raises its use count in SharedPreferences and re-sorts, so often-used apps move to the
 * front.
 */
package com.teltario.microfilm.preview;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.common.GaUtils;
import com.teltario.microfilm.R;
import com.teltario.microfilm.util.GeoInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareManager extends RecyclerView.Adapter<ShareManager.ViewHolder> {
    private static final String TAG = ShareManager.class.getSimpleName();

    /**
     * Tie-break ranking for video mode, read by compareAppDefaultPreference when two apps have the
     * same use count; a package later in the list ranks ahead of an earlier one, and any listed
     * package ranks ahead of an unlisted one.
     */
    private final ArrayList<String> APPS_VIDEO = new ArrayList<>(Arrays.asList(
            "com.google.android.apps.plus",
            "com.facebook.orca",
            "com.instagram.android",
            "jp.naver.line.android",
            "com.whatsapp",
            "com.facebook.katana",
            "com.google.android.youtube"));

    /**
     * Tie-break ranking for photo mode, applied the same way as APPS_VIDEO.
     */
    private final ArrayList<String> APPS_PHOTO = new ArrayList<>(Arrays.asList(
            "com.teltario.gallery",
            "com.google.android.apps.plus",
            "com.google.android.talk",
            "com.google.android.gm",
            "com.google.android.apps.docs",
            "com.facebook.orca",
            "jp.naver.line.android",
            "com.whatsapp",
            "com.instagram.android",
            "com.facebook.katana",
            "com.teltario.zencircle"));

    /**
     * Replaces both mode lists whenever GeoInfo reports a CN SKU or a CTA build, whatever the
     * mode.
     */
    private final ArrayList<String> APPS_CN = new ArrayList<>(Arrays.asList(
            "com.baidu.netdisk",
            "com.tencent.mobileqq",
            "com.tencent.mm"));

    /**
     * Icon for the "more" tile, shared by all instances; the static block below paints it once.
     */
    private static Bitmap sBmpOther = Bitmap.createBitmap(
            64,
            64,
            Bitmap.Config.ARGB_8888);

    static {
        Canvas canvas = new Canvas(sBmpOther);
        canvas.drawColor(Color.TRANSPARENT);

        Paint paint = new Paint();
        paint.setColor(Color.GRAY);
        paint.setAntiAlias(true);

        // Three grey dots of radius 4 at x = 16, 32 and 48 on the row y = 32, over a transparent
        // background.
        for (int i = 1; i <= 3; i++)
            canvas.drawCircle(16 * i, 32, 4, paint);
    }

    public interface ItemClickListener {
        /**
         * Returns the Uri to share for the tapped position; a null return makes share() log and
         * launch nothing.
         */
        Uri onItemClicked(int position);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private View root;
        ImageView appLogo;
        TextView appLabel;

        ViewHolder(View itemView) {
            super(itemView);
            root = itemView;
            appLogo = (ImageView) root.findViewById(R.id.app_logo);
            appLabel = (TextView) root.findViewById(R.id.app_name);

            // itemClick is already set here, because field initializers run after super() and
            // before the rest of the constructor body.
            root.setOnClickListener(itemClick);
            // Each cell gets half the grid's measured height so two rows fill it; before the grid
            // is measured the height is 0 and the layout's own height is kept.
            int parentHeight = mParent.getMeasuredHeight();
            if (parentHeight > 0) {
                ViewGroup.LayoutParams params = root.getLayoutParams();
                params.height = parentHeight / 2;
                root.setLayoutParams(params);
            }
        }

        /**
         * Holders are recycled, so a holder that showed the "more" tile must get its share click
         * back when it is rebound to an app.
         */
        void resetRootClick() {
            root.setOnClickListener(itemClick);
        }

        void setRootClick(View.OnClickListener clickListener) {
            root.setOnClickListener(clickListener);
        }

        View.OnClickListener itemClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mItemClickListener != null) {
                    // The holder's position indexes mListApp, which holds apps in the order the
                    // grid shows them.
                    int position = getPosition();
                    // The listener's Uri replaces any value given to setShareUri.
                    mContentUri = mItemClickListener.onItemClicked(position);
                    share(position, mContentUri);
                }
            }
        };
    }

    /**
     * Each mode carries the MIME type for the query and the share intent, and the
     * SharedPreferences file that holds its use counts, so photo and video counts are kept apart.
     */
    public enum Mode{
        PHOTO_MODE("image/*", "shared_pref_item_weight_photo"),
        VIDEO_MODE("video/*", "shared_pref_item_weight_video");

        private String type;
        private String sharedPref;
        Mode(String type, String sharedPref) {
            this.type = type;
            this.sharedPref = sharedPref;
        }

        public String getType() {
            return type;
        }

        public String getSharedPref() {
            return sharedPref;
        }
    }

    private Context mContext;
    private RecyclerView mParent;
    private ItemClickListener mItemClickListener;
    private Uri mContentUri;
    /**
     * True means every app is shown; false means the grid is capped at eight cells with position 7
     * as the "more" tile.
     */
    private boolean mIsCollapse = false;
    /**
     * Created in the constructor, so the scroll animation runs on the looper of the thread that
     * built the adapter.
     */
    private Handler mHandler;
    private List<ResolveInfo> mListApp;
    private PackageManager mPackageManager;
    private Mode mMode = Mode.PHOTO_MODE;
    private ShareLayoutManager mShareLayoutManager;
    /**
     * When true, share() sends no analytics event.
     */
    private boolean mCameraMode;

    private class ShareLayoutManager extends GridLayoutManager {

        /**
         * Starts false, so the user cannot scroll the grid until mMoreClick enables it; reset()
         * locks it again.
         */
        private boolean isScrollEnabled = false;

        ShareLayoutManager(Context context) {
            super(context, 4);
            setOrientation(GridLayoutManager.VERTICAL);
        }

        void setScrollEnabled(boolean flag) {
            this.isScrollEnabled = flag;
        }

        @Override
        public boolean canScrollVertically() {
            return isScrollEnabled && super.canScrollVertically();
        }
    }

    public ShareManager(Context context, RecyclerView parent,
                        ItemClickListener itemClickListener) {
        mContext = context;
        mHandler = new Handler();
        mParent = parent;
        mItemClickListener = itemClickListener;

        mPackageManager = mContext.getPackageManager();
        mListApp = sortAppList(showAllShareApp());
        // Example: six apps give true and six cells; twelve apps leave it false and show eight
        // cells, the last one being "more".
        if (mListApp.size() <= 8)
            mIsCollapse = true;
        mShareLayoutManager = new ShareLayoutManager(context);

        mParent.setLayoutManager(mShareLayoutManager);
        mParent.setAdapter(this);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.vh_grid_app, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Slot 7 becomes the "more" tile only while capped, and takes mMoreClick instead of the
        // share click.
        if (!mIsCollapse && position == 7) {
            holder.appLogo.setImageBitmap(sBmpOther);
            holder.appLabel.setText("");
            holder.setRootClick(mMoreClick);
        } else {
            holder.appLogo.setImageDrawable(mListApp.get(position).loadIcon(mPackageManager));
            holder.appLabel.setText(mListApp.get(position).loadLabel(mPackageManager));
            holder.resetRootClick();
        }
    }

    @Override
    public int getItemCount() {
        // Example: 12 apps give 12 cells when expanded and 8 when capped.
        return mIsCollapse ? mListApp.size() : Math.min(mListApp.size(), 8);
    }

    /**
     * A null mode is ignored. The app list is queried again for the new MIME type and ranked with
     * that mode's counts; mIsCollapse keeps its value.
     */
    public void setShareMode(Mode mode, boolean isCameraMode) {
        if (mode == null)
            return;

        mMode = mode;
        mCameraMode = isCameraMode;
        mListApp = sortAppList(showAllShareApp());
        notifyDataSetChanged();
    }

    public void setShareUri(Uri contentUri) {
        mContentUri = contentUri;
    }

    /**
     * position must index mListApp in its current order, as the grid shows it; a null uri is
     * logged and nothing is launched.
     */
    public void share(int position, Uri uri) {
        if (uri == null) {
            Log.e(TAG, "share content uri is null");
            return;
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work when mContext is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setType(mMode.getType());
        intent.putExtra(Intent.EXTRA_STREAM, uri);

        ResolveInfo info = mListApp.get(position);
        if (info != null) {
            // Naming the component sends the intent straight to the tapped activity instead of
            // showing a chooser.
            intent.setComponent(new ComponentName(
                    info.activityInfo.packageName,
                    info.activityInfo.name));

            // add item weight to decide the order of the list
            addItemWeight(info.activityInfo.packageName);

            // The analytics category is "Collage" in photo mode and "MiniMovie" in video mode.
            if (!mCameraMode)
                GaUtils.sendEvents(mMode == Mode.PHOTO_MODE ? "Collage"
                                : "MiniMovie",
                        "ShareApp", info.activityInfo.packageName, null);
        }
        mContext.startActivity(intent);

        // Re-ranks the current list with the count just raised, without querying PackageManager
        // again, so the used app moves forward for the next share.
        mListApp = sortAppList(mListApp);
        notifyDataSetChanged();
    }

    /**
     * Counts are keyed by package name, so all activities of one package share a count; for
     * example, a stored 2 becomes 3. commit() writes synchronously, so the sortAppList that
     * follows in share() already reads the new value.
     */
    private void addItemWeight(String pkgName) {
        SharedPreferences spf = mContext.getSharedPreferences(
                mMode.getSharedPref(),
                Context.MODE_PRIVATE);

        int itemWeight = spf.getInt(pkgName, 0);

        SharedPreferences.Editor editor = spf.edit();
        editor.putInt(pkgName, itemWeight + 1);
        editor.commit();
    }

    private List<ResolveInfo> showAllShareApp() {
        Intent intent = new Intent(Intent.ACTION_SEND, null);
        intent.setType(mMode.getType());
        // Flags 0: every activity whose filter accepts ACTION_SEND with this MIME type is
        // returned.
        return mPackageManager.queryIntentActivities(intent, 0);
    }

    /**
     * Returns a new list; the local mListApp shadows the field, so the field changes only when the
     * caller assigns the result. Order is higher use count first, then
     * compareAppDefaultPreference, then label ignoring case; for example, a package with count 3
     * comes before one with count 0 whatever their labels.
     */
    private List<ResolveInfo> sortAppList(List<ResolveInfo> listApp) {
        final List<ResolveInfo> mListApp = new ArrayList<>();
        // get the item weight from the shared preferences
        final Map<ResolveInfo, Integer> itemWeight = new HashMap<>();
        SharedPreferences spf = mContext.getSharedPreferences(
                mMode.getSharedPref(),
                Context.MODE_PRIVATE);

        for (ResolveInfo info : listApp) {
            itemWeight.put(info, spf.getInt(info.activityInfo.packageName, 0));
        }

        List<Map.Entry<ResolveInfo, Integer>> list = new ArrayList<>(itemWeight.entrySet());
        final PackageManager packageManager = mContext.getPackageManager();

        Collections.sort(list, new Comparator<Map.Entry<ResolveInfo, Integer>>() {
            @Override
            public int compare(Map.Entry<ResolveInfo, Integer> lhs, Map.Entry<ResolveInfo, Integer> rhs) {
                //lhs and rhs are reversed so the order descends

                int weightDiff = rhs.getValue() - lhs.getValue();
                if (weightDiff == 0) {
                    final String lhsLabel = lhs.getKey().loadLabel(packageManager).toString();
                    final String rhsLabel = rhs.getKey().loadLabel(packageManager).toString();

                    // Only when the preference lists cannot separate the two, as with two unlisted
                    // packages, do the labels decide.
                    if (compareAppDefaultPreference(lhs.getKey().activityInfo.packageName, rhs.getKey().activityInfo.packageName) != 0) {
                        return compareAppDefaultPreference(lhs.getKey().activityInfo.packageName, rhs.getKey().activityInfo.packageName);
                    }

                    //string compare should ignore case
                    return lhsLabel.compareToIgnoreCase(rhsLabel);
                } else {
                    return weightDiff;
                }
            }
        });

        for (Map.Entry<ResolveInfo, Integer> entry: list) {
            mListApp.add(entry.getKey());
        }

        return mListApp;
    }

    /**
     * Returns rhIndex - lhIndex, where indexOf gives -1 for an unlisted package. Example in photo
     * mode: lhs at index 3 and rhs at index 7 give 4, so rhs sorts first; lhs at index 0 and an
     * unlisted rhs at -1 give -1, so lhs sorts first.
     */
    private int compareAppDefaultPreference(String lhs, String rhs) {
        ArrayList<String> APPS;

        if (GeoInfo.isCNSku() || GeoInfo.isCTA())
            APPS = APPS_CN;
        else {
            switch (mMode) {
                case PHOTO_MODE:
                    APPS = APPS_PHOTO;
                    break;
                case VIDEO_MODE:
                default:
                    APPS = APPS_VIDEO;
                    break;
            }
        }

        int lhIndex = APPS.indexOf(lhs);
        int rhIndex = APPS.indexOf(rhs);
        return rhIndex - lhIndex;
    }

    /**
     * Scrolls back to the top and locks scrolling; with more than eight apps the grid is capped
     * again, with eight or fewer mIsCollapse stays as it is.
     */
    public void reset() {
        mShareLayoutManager.scrollToPositionWithOffset(0, 0);
        mShareLayoutManager.setScrollEnabled(false);
        if (mListApp.size() > 8)
            mIsCollapse = false;
        notifyDataSetChanged();
    }

    /**
     * Expands the capped grid and plays a short scroll-down animation to reveal the added rows.
     */
    private View.OnClickListener mMoreClick = new View.OnClickListener() {
        private final int timeRunning = 35;
        private final int delayedTime = 10;
        private int cntRunning = 0;
        private final int dx = 3;
        // Scrolls 3 px per step and reposts itself every 10 ms until 35 steps have run, about 105
        // px over roughly 340 ms; the step counter is shared, so onClick resets it before each
        // run.
        private Runnable runAnim = new Runnable() {
            @Override
            public void run() {
                mParent.scrollBy(0, dx);
                cntRunning++;
                if (cntRunning < timeRunning)
                    mHandler.postDelayed(runAnim, delayedTime);
            }
        };

        @Override
        public void onClick(View view) {
            mIsCollapse = true;
            mShareLayoutManager.setScrollEnabled(true);
            // Rebinds slot 7 so the "more" tile becomes the eighth app, and adds the apps after it.
            notifyItemChanged(7);
            // getItemCount() now counts the whole list, so the inserted range covers every app
            // past the first eight; for example, 12 apps insert 4 cells at position 8.
            notifyItemRangeInserted(8, getItemCount() - 8);

            if (mParent != null) {
                cntRunning = 0;
                mHandler.post(runAnim);
            }
        }
    };
}
