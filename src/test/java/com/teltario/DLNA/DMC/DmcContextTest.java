/*
 * Exercises DmcContext against a stub DLNA media server that serves the folder named by the
 * DlnaMediaServerService.KEY_FOLDER system property. Each test sets that property itself, and it
 * is cleared after every test. A refresh binds the DLNA app's service, and results reach the test
 * only through mListener, which copies the reported names, UUIDs and refreshing flag into fields.
 * The Play-from tests carry those lists through NearbyDeviceListAdapter into PlayFromActivity and
 * then into the gallery's album and photo pages. The main looper is idled after each refresh so
 * the bind and the callbacks have run before anything is checked.
 */
package com.teltario.DLNA.DMC;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import com.teltario.gallery.R;
import com.teltario.gallery.app.AlbumPage;
import com.teltario.gallery.app.EPhotoActivity;
import com.teltario.gallery.app.PhotoPage;
import com.teltario.gallery.app.PlayFromActivity;
import com.teltario.gallery.data.MediaItem;
import com.teltario.gallery.util.ThreadPool;

import com.teltario.gallery.util.DMCUtils;
import com.teltario.host.Host;
import com.teltario.host.ProgramTestRunner;
import com.teltario.stubs.dlna.DlnaMediaServerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/** The nearby DLNA servers as the gallery finds them (bind the DLNA app, refresh, list them) and plays from. */
@RunWith(ProgramTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class DmcContextTest {
    /**
     * Gives each test fresh folders for the server to share and for the gallery's media, and
     * removes them afterwards.
     */
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    /**
     * The device names and UUIDs from the latest onDeviceListChanged call, kept index for index.
     */
    private final ArrayList<String> mNames = new ArrayList<String>();
    private final ArrayList<String> mUuids = new ArrayList<String>();
    private boolean mRefreshing;

    /**
     * The only path by which DmcContext's results reach the assertions. The Wi-Fi and broadcast
     * callbacks are accepted and ignored.
     */
    private final DmcContext.EventListener mListener = new DmcContext.EventListener() {
        @Override
        public void onDeviceListChanged(ArrayList<String> friendlyNameList, ArrayList<String> uuidList) {
            // Clears both lists before copying, so a report replaces the earlier one. A null name
            // list leaves both lists empty, which is how the unbind check sees an emptied list.
            mNames.clear();
            mUuids.clear();
            if (friendlyNameList != null) {
                mNames.addAll(friendlyNameList);
                mUuids.addAll(uuidList);
            }
        }

        @Override
        public void isDeviceListRefreshing(boolean isRefreshing) {
            mRefreshing = isRefreshing;
        }

        @Override
        public void onWifiAvailable(boolean isWifiAvailable) {
        }

        @Override
        public void broadcastIntent(Intent intent) {
        }
    };

    /**
     * The DMC service can only be bound once the DLNA app is installed on the host, so this runs
     * before every test.
     */
    @Before
    public void installDlnaApp() {
        Host.installDlnaApp(RuntimeEnvironment.getApplication());
    }

    /**
     * Without this clear, a later test would inherit the previous test's shared folder and its
     * path objects.
     */
    @After
    public void forgetFolder() throws Exception {
        System.clearProperty(DlnaMediaServerService.KEY_FOLDER);
        Host.forgetPathObjects();
    }

    @Test
    public void refreshListsTheServedFolderAndBuildsPlayFromExtras() throws Exception {
        File served = mTemp.newFolder("Living room");
        // The stub server shares this folder, and the folder's name becomes the device's friendly
        // name checked below.
        System.setProperty(DlnaMediaServerService.KEY_FOLDER, served.getPath());
        Application app = RuntimeEnvironment.getApplication();

        DmcContext dmc = new DmcContext(mListener);
        dmc.remoteRefreshDevices(app);
        // Idling lets the pending bind connect and the listener receive the device list.
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(DMCUtils.getDMCService());
        assertTrue(mRefreshing);
        assertEquals(1, mNames.size());
        assertEquals("Living room", mNames.get(0));

        // The adapter turns the lists into the extras that Play from reads. Order 0 selects the
        // first and only device.
        NearbyDeviceListAdapter adapter = new NearbyDeviceListAdapter(app);
        adapter.setData(mNames, mUuids);
        Bundle extras = adapter.getData(null, 0);
        assertEquals(mNames, extras.getStringArrayList("dms-friendly-name-list"));
        assertEquals(mUuids, extras.getStringArrayList("dms-uuid-list"));
        assertEquals(0, extras.getInt("dms-device-order"));

        // After unbinding, DMCUtils holds no service, and the listener has been handed an empty or
        // null list.
        dmc.unbindService(app);
        assertNull(DMCUtils.getDMCService());
        assertTrue(mNames.isEmpty());
    }

    /** The gallery's wall of the server's photos, opened from Play from's "All photos". */
    private EPhotoActivity photoWall(Application app, DmcContext dmc) throws Exception {
        // Points the gallery's local media at a fresh, empty folder, so only the server's photos
        // appear.
        Host.prepare(app, mTemp.newFolder("media").getPath());
        dmc.remoteRefreshDevices(app);
        shadowOf(Looper.getMainLooper()).idle();

        NearbyDeviceListAdapter adapter = new NearbyDeviceListAdapter(app);
        adapter.setData(mNames, mUuids);
        // Starts Play from with the same extras the device list would hand it.
        Intent intent = new Intent(app, PlayFromActivity.class).putExtras(adapter.getData(null, 0));
        PlayFromActivity playFrom = Robolectric.buildActivity(PlayFromActivity.class, intent).setup().get();
        ListView categories = (ListView) playFrom.findViewById(R.id.category_list);
        // Clicks the first category, the server's photos, which launches the gallery on the
        // Play-from image set.
        categories.performItemClick(categories.getChildAt(0), 0, 0);
        Host.settle();

        Intent wall = shadowOf(playFrom).getNextStartedActivity();
        // The media path names the Play-from image set of device 0.
        assertEquals("/playfrom/image/0", wall.getStringExtra("media-path"));
        EPhotoActivity gallery = Robolectric.buildActivity(EPhotoActivity.class, wall).setup().get();
        final AlbumPage album = (AlbumPage) gallery.getStateManager().getTopState();
        // The album loads asynchronously, so the test polls isLoaded with a limit of 5000 before
        // any caller reads its items.
        Host.waitFor(5000, album::isLoaded);
        return gallery;
    }

    @Test
    public void playFromOpensTheServersPhotosInTheGallery() throws Exception {
        File served = mTemp.newFolder("Living room");
        Host.writeJpeg(new File(served, "a.jpg"), Color.RED);
        // The second photo sits in a subfolder. The count of 2 below shows that subfolders are
        // included.
        Host.writeJpeg(new File(served, "trip/b.jpg"), Color.BLUE);
        System.setProperty(DlnaMediaServerService.KEY_FOLDER, served.getPath());
        Application app = RuntimeEnvironment.getApplication();
        DmcContext dmc = new DmcContext(mListener);
        EPhotoActivity gallery = photoWall(app, dmc);

        assertEquals(2, ((AlbumPage) gallery.getStateManager().getTopState()).getItemCount());
        MediaItem photo = gallery.getDataManager().getMediaSet("/playfrom/image/0").getMediaItem(0, 1).get(0);
        assertEquals("a", photo.getName());
        // Runs the thumbnail job directly with the stub job context, so the image must come back
        // over the server without a thread pool.
        assertNotNull(photo.requestImage(MediaItem.TYPE_THUMBNAIL).run(ThreadPool.JOB_CONTEXT_STUB));
        dmc.unbindService(app);
    }

    /** A server's photo's Download: the download manager fetches it from the server into the Download folder. */
    @Test
    public void aServersPhotosDownloadLandsInTheDownloadFolder() throws Exception {
        File served = mTemp.newFolder("Living room");
        Host.writeJpeg(new File(served, "harbour.jpg"), Color.BLUE);
        System.setProperty(DlnaMediaServerService.KEY_FOLDER, served.getPath());
        Application app = RuntimeEnvironment.getApplication();
        DmcContext dmc = new DmcContext(mListener);
        EPhotoActivity gallery = photoWall(app, dmc);
        Bundle data = new Bundle();
        data.putString(PhotoPage.KEY_MEDIA_SET_PATH, "/playfrom/image/0");
        data.putString(PhotoPage.KEY_MEDIA_ITEM_PATH, "/playfrom/image/item/0");
        // Opens the photo page on the server's item, as tapping it on the wall would.
        gallery.getStateManager().startState(PhotoPage.class, data);
        Host.settle();

        ((PhotoPage) gallery.getStateManager().getTopState())._onDownloadClick();
        String done = app.getString(R.string.cloud_download_done);
        // The download finishes asynchronously, so the test polls for the done toast with a limit
        // of 20000 before checking the file.
        Host.waitFor(20000, () -> done.equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(done, ShadowToast.getTextOfLatestToast());
        File landed = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "harbour.jpg");
        // The downloaded file must match the served file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(served, "harbour.jpg").toPath()),
                Files.readAllBytes(landed.toPath()));
        dmc.unbindService(app);
    }

    @Test
    public void aSecondRefreshWhileTheBindIsPendingBindsNoSecondConnection() {
        Application app = RuntimeEnvironment.getApplication();
        DmcContext dmc = new DmcContext(mListener);
        // The second refresh comes before the looper has run, so the first bind is still pending.
        dmc.remoteRefreshDevices(app);
        dmc.remoteRefreshDevices(app);
        shadowOf(Looper.getMainLooper()).idle();
        dmc.unbindService(app);

        // A single unbind leaves no bound connection, which is how the test checks that the second
        // call bound nothing more.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void noServerInReachLeavesTheListEmpty() {
        Application app = RuntimeEnvironment.getApplication();
        DmcContext dmc = new DmcContext(mListener);
        // KEY_FOLDER is not set here, so the server shares nothing.
        dmc.remoteRefreshDevices(app);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(mNames.isEmpty());
        // With no device reported, the refreshing flag is still set.
        assertTrue(dmc.isRefreshing());
        dmc.unbindService(app);
    }
}
