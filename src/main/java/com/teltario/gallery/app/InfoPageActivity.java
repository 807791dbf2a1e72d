/*
 * Shows a details page for one media item: its tags, capture time, location, camera values and
 * file path, with scene recognition results added under the path. Creation first checks storage
 * permission and sends the user to a permission screen if it is missing. Otherwise loadMedia
 * resolves the item from a path in the saved state or the intent extras, starts a background scene
 * count, inflates the content and fills it through populateDetails. Location and resolution data
 * that the item does not store arrive later through the MapLoader listener callbacks, which update
 * the same views and the shared hasTime and hasLatLng flags. The tag list is reloaded on resume,
 * and onDestroy unregisters the connectivity receiver and releases the map loader.
 */
package com.teltario.gallery.app;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.gallery.R;
import com.teltario.gallery.data.LocalImage;
import com.teltario.gallery.data.LocalVideo;
import com.teltario.gallery.data.MediaDetails;
import com.teltario.gallery.data.MediaItem;
import com.teltario.gallery.data.Path;
import com.teltario.gallery.data.SceneUtils;
import com.teltario.gallery.details.LocationCallbacks;
import com.teltario.gallery.details.MapLoader;
import com.teltario.gallery.location.LocationJob;
import com.teltario.gallery.provider.TaggedItemTable;
import com.teltario.gallery.ui.CustomScrollView;
import com.teltario.gallery.ui.TagInfoAdapter;
import com.teltario.gallery.ui.TagListPredicateLayout;
import com.teltario.gallery.util.AsusSystemProperties;
import com.teltario.gallery.util.EPhotoUtils;
import com.teltario.gallery.util.GalleryUtils;
import com.teltario.gallery.util.InferenceTool;

import com.teltario.gallery.util.ThreadPool;
import com.teltario.scenedetectlib.AISceneDetectInterface.recognition.SceneRecognition;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class InfoPageActivity extends BaseActivity implements View.OnClickListener, LocationCallbacks.LatLngListener, LocationCallbacks.PlaceNameListener {

    private static final String TAG = "InfoPageActivity";

    private ImageView closeButton;
    private ViewGroup tagBlock;
    private TagListPredicateLayout tagListLayout;
    private ViewGroup detailsBlock;
    private TextView editTagsButton;
    private TextView timeTextView;
    private TextView dateTextView;
    private TextView placeNameTextView;
    private TextView latLngTextView;
    private TextView resolutionTextView;
    private ImageView mapImageView;
    private TextView mapLoadingTextView;
    /**
     * Latitude then longitude, taken from the stored details or from onLatLngAvailable;
     * onLocationPermissionResult reads it again to re-request the lat-lng text.
     */
    private double[] latLng;
    private LayoutInflater inflater;
    private MediaDetails mediaDetails;
    private MediaItem mediaObject;
    private ViewGroup contentView;
    private CustomScrollView scrollView;
    private TextView fileNameTextView;
    /**
     * Both flags are written only by updateMapVisibility; showPlaceName is true only when the map
     * is not blocked and the network is connected.
     */
    private boolean isMapBlocked;
    private boolean showPlaceName;
    /**
     * Last state reported by connectivityReceiver; it stays false until the first broadcast
     * arrives.
     */
    private boolean connected = false;
    /**
     * Built in the constructor so that loadMedia can register the receiver with it.
     */
    private IntentFilter connectivityFilter;

    private TagInfoAdapter tagAdapter;

    /**
     * Captured once, when the activity is constructed, so digits written by formatInt and the
     * lat-lng text follow the locale in force at that time.
     */
    private final Locale locale = Locale.getDefault();
    /**
     * No required integer digits and up to four fraction digits, so 3.14159 becomes "3.1416" and
     * 0.5 becomes ".5".
     */
    private final DecimalFormat decimalFormat = new DecimalFormat(".####");
    /**
     * Reset at the start of populateDetails; onLatLngAvailable passes the current hasTime so that
     * a late location does not hide the time block.
     */
    boolean hasTime = false;
    boolean hasLatLng = false;

    /**
     * Holds the result of setTagBlockVisible; when it is false, neither populateDetails nor
     * refreshOnResume queries or binds tags.
     */
    private boolean needsRefresh = true;

    /**
     * The path string exactly as received, not the rebuilt camera path; onSaveInstanceState and
     * the tag editor get it with launchedFromCamera and currentContentType so they can rebuild it
     * the same way.
     */
    private String mediaItemPath;

    private Boolean launchedFromCamera = Boolean.FALSE;

    private String currentContentType;

    /**
     * Written by the background thread started in loadMedia and read on the UI thread in onClick,
     * hence volatile; it is still 0 if the editor is opened before that thread finishes.
     */
    private volatile int sceneTagCount = 0;

    public InfoPageActivity() {
        connectivityFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
    }

    /**
     * Reads the "networkInfo" extra: only a CONNECTED state sets connected, and a missing
     * NetworkInfo counts as disconnected. An intent with no extras changes nothing and does not
     * refresh the map views.
     */
    public BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Network mConnectivity change");
            Bundle extras = intent.getExtras();
            if (extras != null) {
                NetworkInfo ni = (NetworkInfo) extras.get("networkInfo");
                if (ni != null && NetworkInfo.State.CONNECTED == ni.getState()) {
                    Log.d(TAG, "ni.getState()=NetworkInfo.State.CONNECTED");
                    connected = true;
                } else {
                    Log.d(TAG, "ni.getState()= " + (ni != null ? ni.getState() : null));
                    connected = false;
                }
                updateMapVisibility();
            }
        }
    };

    /**
     * Runs on every resume and after the storage dialog is confirmed. It closes the page when the
     * item's file has been deleted, and it re-queries tags so edits made in TagEditorActivity show
     * up on return.
     */
    private void refreshOnResume() {
        if (!EPhotoUtils.hasStoragePermission(this))
            return;
        // close this activity if the media file no longer exists
        if (mediaObject != null && !TextUtils.isEmpty(mediaObject.getFilePath())) {
            File file = new File(mediaObject.getFilePath());
            if (!file.exists()) {
                finish();
                return;
            }
        }
        // Only true when the tag block is shown, which also means loadTagCursor has a tagBlock to
        // work with.
        if (needsRefresh) {
            loadTagCursor();
            bindTags(mediaObject);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        // All layout and data setup happens through this call. Without storage permission no
        // content view is set and the activity finishes.
        checkStoragePermission(savedInstanceState);
    }

    /**
     * Keeps the existing text, adds a blank line, then the scene text. For example, a path row
     * "/a/b.jpg" becomes "/a/b.jpg", an empty line, then "scene size=..." below it.
     */
    private static void appendText(TextView textView, StringBuilder sceneTexts) {
        textView.setText(textView.getText() + "\n\n" + sceneTexts);
    }

    /**
     * Runs as a job on the scene thread pool. It builds the text off the UI thread, for example
     * "scene size=2", "sky=0.912", "beach=0.405" on separate lines, then posts it to the row. The
     * job's return value is null.
     */
    private Object loadSceneInfo(String path, TextView textView, ThreadPool.JobContext jobContext) {
        InferenceTool scenePredictor = new InferenceTool(getApplication());
        List<SceneRecognition> sceneResults = scenePredictor.getInferenceResultFromPath(path);
        StringBuilder sceneTexts = new StringBuilder();
        sceneTexts.append("scene size=");
        sceneTexts.append(sceneResults.size());
        sceneTexts.append("\n");
        for (SceneRecognition result : sceneResults) {
            sceneTexts.append(result.getName());
            sceneTexts.append("=");
            sceneTexts.append(String.format("%.3f", result.getConfidence()));
            sceneTexts.append("\n");
        }
        // The predictor is closed once the results are in the builder; only the finished text is
        // handed to the UI thread.
        scenePredictor.close();
        runOnUiThread(() -> appendText(textView, sceneTexts));

        return null;
    }

    /**
     * The current intent is passed as "pendingIntent" so the permission screen has the request
     * that opened this page; this activity then finishes instead of loading.
     */
    private void checkStoragePermission(Bundle savedInstanceState) {
        if (!EPhotoUtils.hasStoragePermission(this)) {
            Intent intent = new Intent(this, PermissionSettingActivity.class);
            intent.putExtra("pendingIntent", getIntent());
            startActivity(intent);
            finish();
            return;
        }
        if (!EPhotoUtils.hasStoragePermission(this))
            return;

        loadMedia(savedInstanceState);
    }

    /**
     * Without location permission, stores a runnable for the permission result and shows the
     * permission dialog. With permission, it opens the map only when geo features are enabled.
     */
    private void onLocationClicked(View view) {
        if (!EPhotoUtils.hasLocationPermission(this)) {
            setRequestPermissionResultRunnable(() -> onLocationPermissionResult(true));
            EPhotoUtils.showLocationPermissionDialog(this, null, null, 3);
        } else if (GalleryUtils.isGeoEnabled())
            this.openPlaceMap();
    }

    private void openPlaceMap() {
        // The places map, opened on this item's place (the place album of its media id).
        startActivity(new Intent().setClassName(this, "com.teltario.gallery.mapv2.MapActivity")
                .putExtra("media-path", "/place/0/" + mediaObject.getPath().getSuffix())
                .putExtra("set-title", mediaObject.getName()));
    }

    /**
     * On a grant, refreshes the location text, asks MapLoader again for the lat-lng text if
     * coordinates are known, and schedules the background location job.
     */
    private void onLocationPermissionResult(Boolean granted) {
        if (granted != null && granted) {
            updateLocationText(null);
            if (latLng != null)
                MapLoader.requestLatLngText(this, latLng, this, true);
            LocationJob.scheduleLocationJob(this);
        }
    }

    /**
     * Saved state takes precedence over the launch intent, so after recreation the item is
     * restored from the values written in onSaveInstanceState.
     */
    private void loadMedia(Bundle savedInstanceState) {
        Bundle currentBundle;
        if (savedInstanceState != null) {
            currentBundle = savedInstanceState;
        } else {
            currentBundle = getIntent().getExtras();
        }
        String pathString = (currentBundle != null) ? currentBundle.getString("media-item-path") : null;
        // With no path there is nothing to show, so the activity finishes before any layout is
        // set.
        if (pathString == null) {
            Log.e(TAG, "onCreateWithGrantedStoragePermission KEY_MEDIA_ITEM_PATH null");
            finish();
            return;
        }

        Path path = null;

        // A camera launch carries a raw item path that must be rebuilt into a local image or video
        // path before the data manager can resolve it.
        if (currentBundle.getBoolean("launch-from-camera", false)) {
            launchedFromCamera = true;
            currentContentType = currentBundle.getString("current-content-type");
            if (savedInstanceState == null && currentContentType == null) {
                Log.e(TAG, "from camera mCurrentContentType null");
            }
            path = Path.fromString(buildLocalItemPath(pathString,
                    currentContentType));
        } else {
            path = Path.fromString(pathString);
        }

        mediaItemPath = pathString;

        // Resolves the item through the application's data manager. A null result, for example
        // when the item was deleted, shows a toast and finishes.
        mediaObject = ((EPhotoAppImpl) getApplication()).getDataManager().getMediaItem(path);

        if (mediaObject == null) {
            Log.e(TAG, "onCreateWithGrantedStoragePermission getMediaObject null");
            Toast.makeText(this, R.string.file_not_exist, 0).show();
            finish();
            return;
        }

        // Registered only once an item was found, so early exits leave it unregistered; onDestroy
        // catches the resulting IllegalArgumentException.
        registerReceiver(connectivityReceiver, connectivityFilter);

        // Counts the item's scene types off the UI thread so the tag editor can receive the count;
        // it runs only when inference is supported on this device.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (GalleryUtils.isInferenceSupported(InfoPageActivity.this)) {
                        InferenceTool resolver = new InferenceTool(getApplication());
                        List<SceneUtils.SceneType> results;
                        try {
                            results = resolver.getSceneTypeFromPath(mediaObject.getFilePath());
                        } finally {
                            resolver.closeWithoutBroadcastSceneDone();
                        }
                        if (results != null) {
                            // Adds one to the count per returned scene type, provided the item has
                            // a file path.
                            for (SceneUtils.SceneType result : results) {
                                if (mediaObject.getFilePath() != null)
                                    sceneTagCount++;
                            }
                        }
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
        }).start();

        // The layout must be set before the scroll view and the detail views can be found.
        setContentView(R.layout.activity_info_page);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.details);
        }

        // scrollView has to be assigned first, because inflateDetailContent attaches the inflated
        // content to it.
        scrollView = (CustomScrollView) findViewById(R.id.info_content_scroll_view);
        inflateDetailContent();
        populateDetails(contentView, mediaObject);
    }

    public static String buildLocalItemPath(String itemPath, String currentContentType) {
        StringBuilder path = new StringBuilder();
        String dataDetectPath = null;
        if (itemPath != null) {
            if (currentContentType == null) {
                if (itemPath.contains("video")) {
                    currentContentType = "video";
                } else {
                    currentContentType = "image";
                }
                Log.i(TAG, "currentIContentType null set:" + currentContentType);
            }
            // lastIndexOf returns -1 when there is no slash, so the whole string becomes the id.
            dataDetectPath = itemPath.substring(itemPath.lastIndexOf('/') + 1);
            if (dataDetectPath != null) {
                // Any type that starts with "video" maps to the video item path; every other type
                // maps to the image item path.
                if (currentContentType.startsWith("video")) {
                    path.append("/local/video/item/");
                } else {
                    path.append("/local/image/item/");
                }
                path.append(dataDetectPath);
                return path.toString();
            }
        }
        return null;
    }

    /**
     * Puts the larger number first, so ("3000", "4000") gives "4000 x 3000". When either string is
     * not a plain integer, for example because it carries a unit, the order is kept as given.
     */
    private String formatResolution(String width, String height) {
        StringBuilder ret = new StringBuilder();
        try {
            int w = Integer.parseInt(width);
            int h = Integer.parseInt(height);
            if (w > h) {
                ret.append(width);
                ret.append(" x ");
                ret.append(height);
            } else {
                ret.append(height);
                ret.append(" x ");
                ret.append(width);
            }
        } catch (NumberFormatException nfe) {
            ret.append(width);
            ret.append(" x ");
            ret.append(height);
        }

        return ret.toString();
    }

    /**
     * Inflates the detail content into the scroll view, scrolls it to the top, caches the block
     * views, sets the section titles and wires the location and edit-tag clicks. If inflation
     * fails, contentView stays null and nothing else is wired.
     */
    private void inflateDetailContent() {
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        try {
            contentView = (ViewGroup) inflater.inflate(R.layout.asus_detail_content_phone, null);
        } catch (Exception ex) {
            Log.i(TAG, "Exception: ", ex);
            contentView = null;
            return;
        }

        scrollView.removeAllViews();
        scrollView.addView(contentView);
        scrollView.setScrollY(0);

        // The activity-level lookup finds these views because the content was attached just above.
        fileNameTextView = (TextView) findViewById(R.id.detail_file_name);
        closeButton = (ImageView) findViewById(R.id.detail_close_btn);
        closeButton.setVisibility(View.VISIBLE);

        tagBlock = (ViewGroup) contentView.findViewById(R.id.tag_block);
        // tagBlock must be assigned before this call, which shows or hides it and decides whether
        // tags are loaded.
        needsRefresh = setTagBlockVisible(mediaObject);
        final ViewGroup timeBlock = (ViewGroup) contentView.findViewById(R.id.time_block);
        final ViewGroup detailsBlock = (ViewGroup) contentView.findViewById(R.id.details_block);
        final ViewGroup locationBlock = (ViewGroup) contentView.findViewById(R.id.location_block);
        final TextView tagDivider = (TextView) tagBlock.findViewById(R.id.detail_divider_textview);
        final TextView timeDivider = (TextView) timeBlock.findViewById(R.id.detail_divider_textview);
        final TextView detailsDivider = (TextView) detailsBlock.findViewById(R.id.detail_divider_textview);
        final TextView locationDivider = (TextView) locationBlock.findViewById(R.id.detail_divider_textview);

        // A null argument shows either the permission prompt or the insufficient-geo-info text,
        // depending on location permission.
        updateLocationText(null);

        locationBlock.setOnClickListener(this::onLocationClicked);

        tagDivider.setText(R.string.albums_name_category);
        timeDivider.setText(R.string.time);
        detailsDivider.setText(R.string.details);
        locationDivider.setText(R.string.location);

        tagListLayout = (TagListPredicateLayout) tagBlock.findViewById(R.id.listItems);
        editTagsButton = (TextView) tagBlock.findViewById(R.id.edit_tags_button);
        editTagsButton.setOnClickListener(this);
        // An empty listener makes the block clickable, so taps on it are consumed and do nothing.
        tagBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
    }

    /**
     * Shows the tag block only below Android 10, when the item's supported-operations bitmask has
     * 0x2000000 set and the item has a file path. The return value becomes needsRefresh.
     */
    private boolean setTagBlockVisible(MediaItem mediaItem) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                (mediaItem.getSupportedOperations() & 0x2000000) != 0
                && mediaItem.getFilePath() != null) {
            tagBlock.setVisibility(View.VISIBLE);
            return true;
        } else {
            tagBlock.setVisibility(View.GONE);
            return false;
        }
    }

    /**
     * Integers and numeric strings are rewritten with locale digits, so "1080" becomes
     * formatInt(1080). Text that does not parse, such as "abc", is returned unchanged.
     */
    private String formatValue(Object value) {
        if (value instanceof Integer) {
            return formatInt((Integer) value);
        } else {
            String val = value.toString();
            try {
                val = formatInt(Integer.parseInt(val));
            } catch (NumberFormatException e) {
                // keep the raw text
            }
            return val;
        }
    }

    /**
     * Rebuilds the details block from the item's MediaDetails. It fills the time views, adds one
     * row per handled key, adds the path row and starts the async scene, place-name and lat-lng
     * lookups. It then binds tags, sets the file name and updates block visibility.
     */
    private void populateDetails(ViewGroup contentView, MediaItem mediaItem) {
        // This searches the field contentView rather than the parameter; loadMedia passes that
        // same field, so both are the same view.
        int childCount = (detailsBlock = (ViewGroup) this.contentView.findViewById(R.id.details_block)).getChildCount();
        // Drops the rows from any earlier call and keeps only the first child; the block must have
        // at least one child.
        detailsBlock.removeViews(1, childCount - 1);
        mediaDetails = mediaItem.getDetails();

        hasTime = false;
        hasLatLng = false;
        boolean resolutionValid = true;
        String filePath = null;

        // time
        Object detail = mediaDetails.getDetail(3);
        // The stored value is epoch milliseconds, formatted with the user's time format and long
        // date format.
        if (detail != null) {
            hasTime = true;
            timeTextView = (TextView) contentView.findViewById(R.id.time_tv);
            dateTextView = (TextView) contentView.findViewById(R.id.date_tv);
            timeTextView.setText(DateFormat.getTimeFormat(this).format(new Date((Long) detail)));
            dateTextView.setText(DateFormat.getLongDateFormat(this).format(new Date((Long) detail)));
        }
        placeNameTextView = (TextView) contentView.findViewById(R.id.place_name_tv);
        latLngTextView = (TextView) contentView.findViewById(R.id.lat_lng_tv);
        mapImageView = (ImageView) contentView.findViewById(R.id.map_imageview);
        mapLoadingTextView = (TextView) contentView.findViewById(R.id.map_loading_tv);
        // asus details
        int index = 0;
        // Entries whose key has no case, or whose case leaves value null, add no row.
        for (Iterator iterator = mediaDetails.iterator(); iterator.hasNext(); ) {
            Map.Entry entry = (Map.Entry) iterator.next();
            String value = null;
            String title = null;
            switch ((Integer) entry.getKey()) {
                // Key 3 is shown in the time block and key 101 is merged into the device row, so
                // neither adds a row of its own.
                case (3):
                    break;
                case (101):
                    break;
                case (107): { // exposure time
                    title = getString(R.string.exposure_time);
                    double d = Double.valueOf((String) entry.getValue()).doubleValue();
                    String exposureValue = null;
                    if (d < 1.0D) {
                        // A value under one second becomes a fraction rounded to the nearest
                        // denominator: 0.008 gives 1/0.008 + 0.5 = 125.5, truncated to 125, so the
                        // text is "1/125".
                        int n = (int) (1.0 / d + 0.5D);
                        exposureValue = String.format(locale, "%d/%d", new Object[]{Integer.valueOf(1), Integer.valueOf(n)});
                    } else {
                        // One second or more is shown with up to two decimals and a double-prime
                        // mark, so 2.5 becomes 2.5''.
                        exposureValue = new DecimalFormat("#0.##").format(d) + "''";
                    }
                    value = formatWithUnit(entry, exposureValue);
                    break;
                }
                case (105): { // aperture
                    title = getString(R.string.aperture);
                    value = "f/" + formatWithUnit(entry, entry.getValue().toString());
                    break;
                }
                case (108): { // ISO
                    title = getString(R.string.iso);
                    // The stored string is parsed as an int and rewritten with locale digits
                    // before any unit is added.
                    value = formatWithUnit(entry, formatInt(Integer.parseInt((String) entry.getValue())));
                    break;
                }
                case (104): { // white balance
                    title = getString(R.string.white_balance);
                    // Only the exact string "1" means manual; any other value shows auto.
                    int resId = "1".equals(entry.getValue()) ? R.string.manual : R.string.auto;
                    String manualAutoValue = getString(resId);
                    value = formatWithUnit(entry, manualAutoValue);
                    break;
                }
                case (103): { // focal length
                    title = getString(R.string.focal_length);
                    value = formatWithUnit(entry,
                            formatDecimal(Double.parseDouble(entry.getValue().toString())));
                    break;
                }
                case (102): { // flash
                    title = getString(R.string.flash);
                    String flashValue = getString(
                            ((MediaDetails.FlashValue) entry.getValue()).isFlashOn() ? R.string.flash_on
                                    : R.string.flash_off);
                    value = formatWithUnit(entry, flashValue);
                    break;
                }
                case 4: { // location
                    hasLatLng = true;
                    // No row is added for the location; the coordinates fill the lat-lng text in
                    // the location block and set hasLatLng.
                    latLng = (double[]) entry.getValue();
                    String latLngText = MapLoader.requestLatLngText(this, latLng, this, true);
                    latLngTextView.setText(latLngText);
                    break;
                }
                case 100: { // device maker, joined with the model
                    if (entry.getValue() != null) {
                        title = getString(R.string.device);
                        value = entry.getValue().toString();
                        Object valueModel = mediaDetails.getDetail(101);
                        if (valueModel != null) {
                            String model = valueModel.toString();
                            // If the model already starts with the maker's first two letters,
                            // ignoring case, only the model is shown. For maker "Acme", model
                            // "ACME X1" gives "ACME X1", while model "Z9" gives "Acme Z9". A maker
                            // of one character is always joined with the model.
                            if (value.length() > 1 && model.toLowerCase(Locale.ENGLISH).startsWith(value.substring(0, 2).toLowerCase(Locale.ENGLISH)))
                                value = model;
                            else
                                value = value + " " + model;
                        }
                    }
                    break;
                }
                case 5: // width, shown together with the height
                    title = getString(R.string.resolution);
                    String width = "";
                    // A width of "0" shows the unknown string and marks the resolution invalid, so
                    // the row is kept for a later update.
                    if (entry.getValue().toString().equalsIgnoreCase("0")) {
                        width = getString(R.string.unknown);
                        resolutionValid = false;
                    } else {
                        width = formatValue(entry.getValue());
                    }
                    width = formatWithUnit(entry, width);

                    // The height is read directly from the details because key 6 adds no row of
                    // its own.
                    Object valueH = mediaDetails.getDetail(6);

                    if (valueH.toString().equalsIgnoreCase("0")) {
                        valueH = getString(R.string.unknown);
                        resolutionValid = false;
                    } else {
                        valueH = formatValue(valueH);
                    }

                    // The height uses the unit of the width's key, since entry is still the width
                    // entry.
                    valueH = formatWithUnit(entry, valueH.toString());
                    value = formatResolution(width, valueH.toString());
                    break;
                case 6: // height
                    break;
                case 10: // file size
                    title = getString(R.string.file_size);
                    String sizeValue = Formatter.formatFileSize(this, ((Long) entry.getValue()).longValue());
                    value = formatWithUnit(entry, sizeValue);
                    break;
            }
            // Each row is a fresh inflated item added to the end of the details block.
            if (value != null) {
                View itemView = inflater
                        .inflate(R.layout.asus_detail_list_one_item_phone, null);
                detailsBlock.addView(itemView);

                int divider = getResources().getDimensionPixelSize(
                        R.dimen.photopage_detail_details_listview_liseitem_gap);
                LinearLayout.LayoutParams bodyLp = (LinearLayout.LayoutParams) itemView.getLayoutParams();
                // The first row gets the larger top margin and later rows get the item gap; index
                // counts only rows actually added.
                if (index == 0) {
                    bodyLp.topMargin = getResources().getDimensionPixelSize(
                            R.dimen.photopage_detail_details_listview_margintop);
                } else {
                    bodyLp.topMargin = divider;
                }
                TextView titleTextView = (TextView) itemView.findViewById(R.id.first_title_tv);
                TextView contentTextView = (TextView) itemView.findViewById(R.id.first_content_tv);
                titleTextView.setText(title);
                contentTextView.setText(value);

                // keep the resolution row so it can be filled in later
                if (!resolutionValid && ((Integer) entry.getKey()).intValue() == 5) {
                    resolutionTextView = contentTextView;
                }

                index++;
            }
        }
        // file path
        Object obj = mediaDetails.getDetail(200);
        if (obj != null) {
            // Kept final so the scene job can use the path after this method returns.
            final String pathValue = String.format("%s", obj.toString());
            View itemView = inflater
                    .inflate(R.layout.asus_detail_list_one_item_phone, null);
            detailsBlock.addView(itemView);
            ((LinearLayout.LayoutParams) itemView.getLayoutParams()).topMargin = getResources()
                    .getDimensionPixelSize(R.dimen.photopage_detail_details_listview_liseitem_gap);
            TextView titleTextView = (TextView) itemView.findViewById(R.id.first_title_tv);
            final TextView contentTextView = (TextView) itemView.findViewById(R.id.first_content_tv);
            titleTextView.setText(getString(R.string.path));
            contentTextView.setText(pathValue);
            // scene results
            if (GalleryUtils.isInferenceSupported(this)) {
                ThreadPool loader = ((EPhotoAppImpl) getApplication()).getSceneThreadPool();
                loader.submit(jobContext -> loadSceneInfo(pathValue, contentTextView, jobContext));
            }
            filePath = pathValue;
        }
        // Only a row with an unknown width or height, on an item that has a path, starts this
        // MapLoader request with the file path.
        if (!resolutionValid && filePath != null) {
            MapLoader.requestPlaceName(this, filePath, this);
        }

        // get lat lng

        if (GalleryUtils.isLocationAlbumEnabled(this)
                && mediaDetails.getDetail(4) == null) {
            MapLoader.requestLatLng(this, mediaItem, this);
        }

        if (needsRefresh) {
            loadTagCursor();
            bindTags(mediaItem);
        }

        // set file name
        updateFileName(mediaItem);

        updateBlockVisibility(hasTime, hasLatLng);
    }

    /**
     * Local images and videos show the last segment of their stored path, so
     * "/sdcard/DCIM/IMG_1.jpg" becomes "IMG_1.jpg". Other items, or local ones without a stored
     * path, show getName().
     */
    private void updateFileName(MediaItem mediaItem) {
        String fileName = null;
        if (mediaItem instanceof LocalImage || mediaItem instanceof LocalVideo) {
            Object obj = mediaItem.getDetails().getDetail(200);
            if (obj != null) {
                fileName = obj.toString();
                fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
                fileNameTextView.setText(fileName);
            } else {
                fileNameTextView.setText(mediaItem.getName());
            }
        } else {
            fileNameTextView
                    .setText(mediaItem.getName());
        }
    }

    /**
     * Needs tagAdapter, which loadTagCursor creates, so the two are always called in that order.
     */
    private void bindTags(MediaItem mediaItem) {
        tagAdapter.queryTaggedTags(mediaItem);
        tagListLayout.populate(tagAdapter);
    }

    /**
     * Hides the time and location blocks when they have no data. Without a time block, the details
     * block spans the full width in landscape or loses its top margin in portrait.
     */
    private void updateBlockVisibility(boolean time, boolean location) {
        boolean isLandScape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        final ViewGroup timeBlock = (ViewGroup) contentView.findViewById(R.id.time_block);
        final ViewGroup detailsBlock = (ViewGroup) contentView.findViewById(R.id.details_block);
        final ViewGroup locationBlock = (ViewGroup) contentView.findViewById(R.id.location_block);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) detailsBlock.getLayoutParams();

        timeBlock.setVisibility(time ? View.VISIBLE : View.GONE);
        locationBlock.setVisibility(location ? View.VISIBLE : View.GONE);

        if (isLandScape) {
            if (!time) {
                layoutParams.leftMargin = 0;
                layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
            } else {
                // With a time block present, the layout params are left as they are; nothing
                // restores margins changed by an earlier call.
                return;
            }
        } else {
            if (!time) {
                layoutParams.topMargin = 0;
            } else {
                return;
            }
        }
        detailsBlock.setLayoutParams(layoutParams);
    }

    /**
     * Adds a space and the unit string resource for the entry's key when MediaDetails has a unit
     * for it; otherwise returns str unchanged.
     */
    private String formatWithUnit(Map.Entry entry, String str) {
        int i = (Integer) entry.getKey();
        if (this.mediaDetails.hasUnit(i)) {
            return String.format("%s %s", str, getString(this.mediaDetails.getUnit(i)));
        }
        return String.format("%s", str);
    }

    private String formatDecimal(double d) {
        return decimalFormat.format(d);
    }

    private String formatInt(int i) {
        return String.format(locale, "%d", i);
    }

    /**
     * Sets the place-name text and colours the text, icon and lat-lng text together. Without
     * location permission it shows the enable prompt in the accent colour. With permission it
     * shows str, or the insufficient-info text when str is empty, in the secondary text colour if
     * geo is disabled.
     */
    private void updateLocationText(String str) {
        Log.v(TAG, "updateLocationTextAndColor " + str);
        TextView locationTextView = (TextView) findViewById(R.id.place_name_tv);
        ImageView locationImageView = (ImageView) findViewById(R.id.locationIcon);
        TextView latLngTextView = (TextView) findViewById(R.id.lat_lng_tv);
        // The views exist only after the content is inflated; before that, the call only logs.
        if (locationTextView == null || locationImageView == null || latLngTextView == null) {
            Log.e(TAG, "updateLocationTextAndColor failed: findViewById null");
            return;
        }
        int i = resolveAttr(android.R.attr.colorAccent);
        int themeColor = resolveAttr(android.R.attr.textColorSecondary);
        if (!EPhotoUtils.hasLocationPermission(this))
            locationTextView.setText(R.string.geo_info_permission_enable);
        else {
            locationTextView.setText(TextUtils.isEmpty(str) ? getString(R.string.insufficient_geo_info) : str);
            if (!GalleryUtils.isGeoEnabled()) {
                i = themeColor;
            }
        }
        locationTextView.setTextColor(i);
        locationImageView.setImageTintList(ColorStateList.valueOf(i));
        latLngTextView.setTextColor(i);
    }

    /**
     * Hides the map container in both outcomes. When the map is not blocked and the network is
     * connected, it shows the place name; otherwise it removes the lat-lng text's bottom margin.
     */
    private void updateMapVisibility() {
        boolean z = AsusSystemProperties.isCNSku() || EPhotoUtils.isLowMemoryDevice();
        isMapBlocked = z;
        // The non-short-circuit & still gives true only when the map is not blocked and connected
        // is true.
        z = !z & connected;
        showPlaceName = z;
        if (z) {
            placeNameTextView.setVisibility(View.VISIBLE);
            ((ViewGroup) mapImageView.getParent()).setVisibility(View.GONE);
            return;
        }
        ((ViewGroup) mapImageView.getParent()).setVisibility(View.GONE);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) latLngTextView.getLayoutParams();
        layoutParams.bottomMargin = 0;
        latLngTextView.setLayoutParams(layoutParams);
    }

    /**
     * Queries the tags stored for this item's file path, ordered by tag type then tag name. The
     * first call creates the adapter and attaches it to tagListLayout; later calls swap in the new
     * cursor. A null file path is matched as the string "null".
     */
    private void loadTagCursor() {
        if (tagBlock != null) {
            Cursor query = this.getContentResolver().query(TaggedItemTable.CONTENT_URI, TaggedItemTable.PROJECTION, "_data=?",
                    new String[]{String.valueOf(mediaObject.getFilePath())}, "_tag_type ASC, _tag_name ASC");

            if (tagAdapter != null) {
                tagAdapter.changeCursor(query);
            } else {
                tagAdapter = new TagInfoAdapter(this, query, true);
                tagAdapter.setContainer(tagListLayout);
                tagListLayout.setAdapter(tagAdapter);
            }
        }
    }

    /**
     * Fills the resolution row kept by populateDetails, with the larger side first; zero
     * dimensions leave it unchanged.
     */
    @Override
    public void onResolutionAvailable(int width, int height) {
        if (width != 0 && height != 0) {
            resolutionTextView.setText(formatResolution(String.format(locale, "%d", width), String.format(locale, "%d", height)));
        }
    }

    /**
     * Rejects invalid coordinates, then shows them to three decimals, for example 25.03312,
     * 121.56472 becomes "25.033, 121.565". It then shows the location block and requests the
     * place-name text.
     */
    @Override
    public void onLatLngAvailable(double[] latLng) {
        if (!EPhotoUtils.isValidLocation(latLng[0], latLng[1])) {
            Log.w(TAG, "onLatLngAvailable isValidLocation false");
            return;
        }
        this.latLng = latLng;
        latLngTextView.setText(String.format(locale, "%.3f, %.3f", latLng[0], latLng[1]));
        hasLatLng = true;
        updateBlockVisibility(hasTime, true);
        MapLoader.requestLatLngText(this, latLng, this, true);
    }

    /**
     * The place-name view is made visible before its text and colours are updated.
     */
    @Override
    public void onPlaceNameAvailable(String placeName) {
        placeNameTextView.setVisibility(View.VISIBLE);
        updateLocationText(placeName);
    }

    public int bigTitleSupport() {
        return 5;
    }

    @Override
    public void onClick(View view) {
        // Only the edit-tags button is handled; it opens TagEditorActivity with the raw item path,
        // the scene tag count and, for camera launches, the values needed to rebuild the path.
        switch (view.getId()) {
            case R.id.edit_tags_button:
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putInt("scene-tag-count", sceneTagCount);
                bundle.putString("media-item-path", mediaItemPath);
                if (launchedFromCamera) {
                    bundle.putBoolean("launch-from-camera", true);
                    bundle.putString("current-content-type", currentContentType);
                }
                intent.putExtras(bundle);
                intent.setClass(this, TagEditorActivity.class);
                startActivity(intent);
            break;
        }
    }

    @Override
    protected int themeSupport() {
        return SUPPORT_APP_THEMED;
    }

    /**
     * After the storage dialog is confirmed, the page loads from the launch intent as in onCreate,
     * then refreshes the tags.
     */
    @Override
    public void onCtaDialogConfirmed() {
        Log.d(TAG, "onCtaStoragePermissionGranted");
        super.onCtaDialogConfirmed();
        checkStoragePermission(null);
        refreshOnResume();
    }

    /**
     * Without storage permission loadMedia never ran, so there is nothing to unregister or
     * release.
     */
    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        if (!EPhotoUtils.hasStoragePermission(this))
            return;
        try {
            unregisterReceiver(connectivityReceiver);
        } catch (IllegalArgumentException ex) {
        }
        if (tagAdapter != null) {
            // Detaches the tag cursor from the adapter when the page goes away.
            tagAdapter.changeCursor(null);
        }
        // The map loader is paused in onStop and released here, and its cache is cleared.
        MapLoader.release();
        MapLoader.clearCache();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // The action bar's home arrow closes the page.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        refreshOnResume();
    }

    /**
     * Saves the three values that loadMedia reads back from savedInstanceState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.i(TAG, "onSaveInstanceState:" + launchedFromCamera + "," + currentContentType);
        outState.putString("media-item-path", mediaItemPath);
        outState.putBoolean("launch-from-camera", launchedFromCamera);
        outState.putString("current-content-type", currentContentType);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
        if (!EPhotoUtils.hasStoragePermission(this))
            return;
        // Skipped without storage permission, matching onDestroy.
        MapLoader.pause();
    }

    /** The colour that the theme gives the attribute. */
    private int resolveAttr(int attr) {
        TypedArray a = obtainStyledAttributes(new int[] {attr});
        // A missing attribute falls back to an opaque grey; the TypedArray is recycled once the
        // colour is read.
        int color = a.getColor(0, 0xff808080);
        a.recycle();
        return color;
    }
}
