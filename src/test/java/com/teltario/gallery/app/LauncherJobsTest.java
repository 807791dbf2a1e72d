/*
 * Checks what the gallery needs from its launcher activity: the current-activity link and
 * reverse-geocoded place albums, the dark and light theme colors, the lock menu item, the
 * navigation drawer with its nearby media server, and the places screen. Every test starts from
 * two JPEGs in a Trip folder, and launch() prepares the host, builds the activity and settles it.
 * Process-wide singletons are cleared by reflection around the tests that rely on them. System
 * properties a test sets are restored in finally blocks.
 */
package com.teltario.gallery.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.exifinterface.media.ExifInterface;

import com.teltario.applocklib.AppLockLib;
import com.teltario.gallery.R;
import com.teltario.gallery.util.AsusThemeUtility;
import com.teltario.gallery.util.DMCUtils;
import com.teltario.gallery.util.ReverseGeocoder;
import com.teltario.host.Host;
import com.teltario.host.ProgramTestRunner;
import com.teltario.stubs.dlna.DlnaMediaServerService;
import com.teltario.stubs.geocoder.GeocodingServer;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * What the gallery's code expects of its launcher: the current activity for the places'
 * sync, the dark theme, the app lock item, the drawer's rows and the Places screens.
 */
@RunWith(ProgramTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherJobsTest {
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private Application mApp;
    private File mMedia;

    @Before
    public void setUp() throws Exception {
        Host.forgetPathObjects();
        mApp = RuntimeEnvironment.getApplication();
        mMedia = mTemp.newFolder("media");
        // Both photos share one Trip album. Their file names matter only once the location test
        // writes GPS tags into them.
        Host.writeJpeg(new File(mMedia, "Trip/harbour.jpg"), Color.BLUE);
        Host.writeJpeg(new File(mMedia, "Trip/paris.jpg"), Color.RED);
    }

    @After
    public void forgetThisDevicesObjects() throws Exception {
        Host.forgetPathObjects();
    }

    /** A process-wide singleton keeps the first host it was made for: forgets it. */
    private static void forget(Class<?> cls, String field) throws Exception {
        // getDeclaredField sees only fields declared on cls itself, and set(null, null) clears a
        // static field. A missing or non-static field makes this throw and fails the test.
        java.lang.reflect.Field instance = cls.getDeclaredField(field);
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Host.settle after setup lets work posted during creation run before callers look at the
     * activity. Pages that load later still need waitForPage.
     */
    private EPhotoActivity launch() {
        Host.prepare(mApp, mMedia.getPath());
        EPhotoActivity activity = Robolectric.buildActivity(EPhotoActivity.class).setup().get();
        Host.settle();
        return activity;
    }

    /**
     * The condition holds once the top state is an instance of page. For AlbumSetPage it also
     * needs isLoaded, while any other page class counts as reached as soon as it is on top. The
     * wait is up to 10000 ms.
     */
    private static void waitForPage(final EPhotoActivity activity, final Class<?> page) {
        Host.waitFor(10000, () -> page.isInstance(activity.getStateManager().getTopState())
                && ((AlbumSetPage.class != page) || ((AlbumSetPage) activity.getStateManager().getTopState()).isLoaded()));
    }

    /**
     * Registers a locality for a coordinate with the geocoding stub. It sends an HTTP PUT to
     * /place with lat and lng in the query and a locale and locality body, one key=value per line.
     * The stub must answer 201 or the test fails.
     */
    private static void place(GeocodingServer server, double lat, double lng, String locality) throws Exception {
        HttpURLConnection put = (HttpURLConnection) new URL(server.getHost() + "/place?lat=" + lat + "&lng=" + lng)
                .openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        try (OutputStream out = put.getOutputStream()) {
            out.write(("locale=en-US\nlocality=" + locality + "\n").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(201, put.getResponseCode());
    }

    @Test
    public void theLocationRowListsThePlacesOfTheGeotaggedPhotos() throws Exception {
        // Each row is a file name, latitude and longitude. The tags are written into the JPEGs
        // before launch, so the photos already carry coordinates when the gallery starts.
        for (Object[] photo : new Object[][] {{"harbour.jpg", 25.03, 121.56}, {"paris.jpg", 48.85, 2.35}}) {
            ExifInterface exif = new ExifInterface(new File(mMedia, "Trip/" + photo[0]).getPath());
            exif.setLatLong((Double) photo[1], (Double) photo[2]);
            exif.saveAttributes();
        }
        // The stub's getHost() address is stored under the key the reverse geocoder reads its host
        // from. Lookups for the two coordinates then return Taipei and Paris.
        GeocodingServer server = new GeocodingServer(0);
        try {
            place(server, 25.03, 121.56, "Taipei");
            place(server, 48.85, 2.35, "Paris");
            PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                    .putString(ReverseGeocoder.KEY_GEOCODER_HOST, server.getHost()).commit();
            EPhotoActivity activity = launch();
            assertEquals(activity, ((EPhotoApp) mApp).getCurrentActivity());

            ViewGroup row = (ViewGroup) activity.findViewById(R.id.virtual_album_linearLayoutTop);
            // The Location entry may be either of the row's first two children, so the child whose
            // visible texts contain Location is the one clicked.
            row.getChildAt(Host.visibleTexts(row.getChildAt(0)).contains("Location") ? 0 : 1).performClick();
            waitForPage(activity, AlbumSetPage.class);
            final AlbumSetPage places = (AlbumSetPage) activity.getStateManager().getTopState();
            // The wait is 20000 ms for both places to appear. Each photo forms its own place of
            // one item, in either order.
            Host.waitFor(20000, () -> places.getAlbumCount() == 2);
            int taipei = "Taipei".equals(places.getAlbumName(0)) ? 0 : 1;
            assertEquals("Taipei", places.getAlbumName(taipei));
            assertEquals("Paris", places.getAlbumName(1 - taipei));
            assertEquals(1, places.getAlbumItemCount(taipei));
        } finally {
            server.stop();
        }
    }

    @Test
    public void theDarkThemeSwitchRethemesTheLauncher() throws Exception {
        // The theme controller singleton is cleared before setup so it is made again for this
        // test, and it is cleared again in finally so later tests do not get the light one.
        forget(AsusThemeUtility.class, "sThemeController");
        Host.prepare(mApp, mMedia.getPath());
        ActivityController<EPhotoActivity> controller = Robolectric.buildActivity(EPhotoActivity.class).setup();
        // a fresh install is dark
        assertEquals(mApp.getColor(R.color.asus_theme_holo_album_set_background),
                AsusThemeUtility.getColorAttrInStyleHierarchy(controller.get(), android.R.attr.colorBackground));

        // the settings' switch stores the flag, updates the theme and closes the settings
        AsusThemeUtility.setDarkTheme(mApp, false);
        // setDarkTheme stores the flag and updateTheme applies it. A pause and resume of the same
        // controller is then enough for the activity to show the light album set background.
        AsusThemeUtility.getInstance(mApp).updateTheme();
        try {
            controller.pause().resume();
            Host.settle();
            EPhotoActivity light = controller.get();
            assertEquals(mApp.getColor(R.color.asus_theme_default_album_set_background),
                    AsusThemeUtility.getColorAttrInStyleHierarchy(light, android.R.attr.colorBackground));
        } finally {
            // Restores the dark default that the first assertion expects of a fresh install.
            AsusThemeUtility.setDarkTheme(mApp, true);
            forget(AsusThemeUtility.class, "sThemeController");
        }
    }

    @Test
    public void theAppLockItemIsOfferedWhereTheVendorLauncherIs() throws Exception {
        // The lock library's singleton is cleared here and again at the end, so this test neither
        // reuses nor leaves behind an instance.
        forget(AppLockLib.class, "sInstance");
        EPhotoActivity activity = launch();
        Menu menu = shadowOf(activity).getOptionsMenu();
        // Visibility is checked by calling onPrepareOptionsMenu again on the same menu. The item
        // is hidden with no launcher package installed and visible once a package with that name
        // and versionCode 1 is.
        activity.onPrepareOptionsMenu(menu);
        MenuItem lock = menu.findItem(2131493517);
        assertFalse(lock.isVisible());

        PackageInfo launcher = new PackageInfo();
        launcher.packageName = "com.teltario.launcher";
        launcher.versionCode = 1;
        launcher.applicationInfo = new ApplicationInfo();
        launcher.applicationInfo.packageName = launcher.packageName;
        shadowOf(mApp.getPackageManager()).installPackage(launcher);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(lock.isVisible());
        assertTrue(lock.getTitle().toString().startsWith("Lock Gallery"));
        // a launcher without the lock feature: the library offers its upgrade
        assertTrue(activity.onOptionsItemSelected(lock));
        // executePendingTransactions makes the dialog fragment that the item added findable by its
        // UpgradeDialog tag right away.
        activity.getFragmentManager().executePendingTransactions();
        assertNotNull(activity.getFragmentManager().findFragmentByTag("UpgradeDialog"));
        forget(AppLockLib.class, "sInstance");
    }

    @Test
    public void theDrawerListsTheDeviceRowsAndTheNearbyServersThatOpenPlayFrom() throws Exception {
        // The DLNA stub serves the Trip folder, and the nearby-source switch turns on the drawer's
        // nearby list, whose one server shows as Trip.
        System.setProperty(DlnaMediaServerService.KEY_FOLDER, new File(mMedia, "Trip").getPath());
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("key_nearby_source_switch", true).commit();
        try {
            EPhotoActivity activity = launch();
            ((androidx.drawerlayout.widget.DrawerLayout) activity.findViewById(R.id.drawer_layout))
                    .openDrawer(activity.findViewById(R.id.drawer_pane), false);
            Host.settle();
            // The drawer shows four device rows, then the nearby header and the server, so Trash
            // is index 3 in the device list.
            assertEquals(java.util.Arrays.asList("Photos", "Videos", "Albums", "Trash", "Nearby devices", "Trip"),
                    Host.visibleTexts(activity.findViewById(R.id.drawer_pane)));
            ListView devices = (ListView) activity.findViewById(R.id.drawer_device_list);
            View trash = devices.getChildAt(3);
            // Trash's new icon shows until its row is clicked once, after which the rebuilt row
            // shows it INVISIBLE.
            assertEquals(View.VISIBLE, trash.findViewById(R.id.drawer_new_icon).getVisibility());
            devices.performItemClick(trash, 3, 3);
            Host.settle();
            assertEquals(View.INVISIBLE, devices.getChildAt(3).findViewById(R.id.drawer_new_icon).getVisibility());
            // Row 0 opens an album page with both photos, and row 1 opens the video album set
            // titled Videos.
            devices.performItemClick(devices.getChildAt(0), 0, 0);
            waitForPage(activity, AlbumPage.class);
            final AlbumPage photos = (AlbumPage) activity.getStateManager().getTopState();
            Host.waitFor(5000, photos::isLoaded);
            assertEquals(2, photos.getItemCount());
            devices.performItemClick(devices.getChildAt(1), 1, 1);
            waitForPage(activity, AlbumSetPage.class);
            assertEquals("Videos", activity.getTitle().toString());

            ListView nearby = (ListView) activity.findViewById(R.id.drawer_nearby_list);
            // The first nearby server opens PlayFromActivity with its friendly name first in
            // dms-friendly-name-list. That activity is built from the same intent so its title can
            // be checked.
            nearby.performItemClick(nearby.getChildAt(0), 0, 0);
            Intent playFrom = shadowOf(activity).getNextStartedActivity();
            assertEquals(PlayFromActivity.class.getName(), playFrom.getComponent().getClassName());
            assertEquals("Trip", playFrom.getStringArrayListExtra("dms-friendly-name-list").get(0));
            PlayFromActivity from = Robolectric.buildActivity(PlayFromActivity.class, playFrom).setup().get();
            assertEquals("Trip", from.getActionBar().getTitle());

            // All photos opens the server's wall; Back closes it, and the server still answers All videos
            ListView categories = (ListView) from.findViewById(R.id.category_list);
            categories.performItemClick(categories.getChildAt(0), 0, 0);
            Host.settle();
            // The wall intent from All photos is built and taken through pause, stop and destroy
            // to stand in for Back. After that, the second category must leave no dialog showing,
            // and the drawer must still list Trip.
            Robolectric.buildActivity(EPhotoActivity.class, shadowOf(from).getNextStartedActivity())
                    .setup().pause().stop().destroy();
            categories.performItemClick(categories.getChildAt(1), 1, 1);
            Host.settle();
            assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
            assertTrue(Host.visibleTexts(activity.findViewById(R.id.drawer_pane)).contains("Trip"));
        } finally {
            // The folder property and the DMC service are cleared even when an assertion fails.
            System.clearProperty(DlnaMediaServerService.KEY_FOLDER);
            DMCUtils.setDMCService(null);
        }
    }

    @Test
    public void placesOpensTheBuildsPlacesScreenForTheDrawerRowItHandsBack() {
        // The first Places click only shows the location rationale dialog. Once
        // ACCESS_FINE_LOCATION is granted, the second click starts the map activity for a result,
        // with the set title and location clustering.
        EPhotoActivity activity = launch();
        // the places page's entry asks for the location permission first
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_places));
        assertEquals(mApp.getString(R.string.permission_location_for_place),
                shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        shadowOf(mApp).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_places));
        Intent places = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.teltario.gallery.mapv2.MapActivity", places.getComponent().getClassName());
        assertEquals("Albums", places.getStringExtra("set-title"));
        assertEquals(FilterUtils.CLUSTER_BY_LOCATION, places.getIntExtra("selected-cluster", 0));

        // the Places screen's drawer: the photos row
        shadowOf(activity).receiveResult(places, 1, new Intent().putExtra("drawer_list", 1).putExtra("drawer_position", 0));
        waitForPage(activity, AlbumPage.class);
        assertEquals(1, activity.getStateManager().getStateCount());
        // from an album page the screen still shows the top set, and its title
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_places));
        assertEquals("Albums", shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("set-title"));

        // a build with the Baidu map
        ShadowSystemProperties.override("ro.build.asus.sku", "CN");
        try {
            // Back closes the current activity before a new one is launched under the override.
            activity.onBackPressed();
            activity = launch();
            assertTrue(shadowOf(activity).clickMenuItem(R.id.action_places));
            assertEquals(CNPlaceActivity.class.getName(),
                    shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        } finally {
            ShadowSystemProperties.override("ro.build.asus.sku", "");
        }
    }
}
