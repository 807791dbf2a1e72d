/*
 * Drives a chat's album page end to end under Robolectric, backed by the fake content provider and
 * fake bound service that OmletAlbumsTest supplies. The test clears the service and path caches,
 * seeds one feed with three picture objects, and resolves the chat's media set on a worker thread
 * while pumping the main looper. Only then does it open the activity on that same path. It checks
 * the item count and the kind of slot view, then calls the slot view's sort callback and re-reads
 * the set. The order matters: the set must be resolved before the activity asks for it.
 */
package com.teltario.gallery.omlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;

import com.teltario.gallery.app.AlbumPage;
import com.teltario.gallery.app.EPhotoActivity;
import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.ui.PinchableSlotViewForOmlet;
import com.teltario.host.Host;
import com.teltario.host.ProgramTestRunner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** An Omlet chat's album page: the chat's pictures on the Omlet photo wall. */
@RunWith(ProgramTestRunner.class)
public class OmletChatPageTest {
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    @Test
    public void chatPageShowsItsPicturesOnTheOmletWall() throws Exception {
        // Both resets run before Host.prepare, so the chat set built below starts from this test's
        // fresh media folder and provider, not from objects left over from an earlier test.
        OmletAlbumsTest.forgetOmletService();
        Host.forgetPathObjects();
        Host.prepare(RuntimeEnvironment.getApplication(), mTemp.newFolder("media").getPath());
        // A real 32x24 JPEG, encoded at quality 90, that is handed to the fake provider as its
        // blob below.
        File blob = mTemp.newFile("blob.jpg");
        try (FileOutputStream out = new FileOutputStream(blob)) {
            Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        OmletAlbumsTest.FakeOmletProvider provider = Robolectric.setupContentProvider(
                OmletAlbumsTest.FakeOmletProvider.class, OmletAPI.AUTHORITY);
        provider.blob = blob;
        // Feed id 7 is the number that ends the media path /omlet/chat/7 used below. The three
        // objects 70, 71 and 73 are added to it with fourth arguments 3, 4 and 3, so two of them
        // share a value; the sender check at the end needs that.
        provider.addFeed(7, "Family", 1000);
        provider.addObject(70, 7, "picture", 3, 500);
        provider.addObject(71, 7, "picture", 4, 600);
        provider.addObject(73, 7, "picture", 3, 650);
        // Robolectric's shadow application answers a bindService call for exactly this intent with
        // the given component name and the fake service, so the code under test can bind without
        // any such app being installed.
        Intent bind = new Intent("mobisocial.intent.action.BIND_SERVICE").setPackage("mobisocial.omlet");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("mobisocial.omlet", "mobisocial.omlet.OsmService"),
                new OmletAlbumsTest.FakeOmletService());

        // The chat is made off the main thread first, as the chats page does: making it waits
        // for the Omlet service, whose connection the main thread delivers.
        final com.teltario.gallery.data.DataManager data =
                ((EPhotoApp) RuntimeEnvironment.getApplication()).getDataManager();
        Thread resolve = new Thread() {
            @Override
            public void run() {
                data.getMediaSet("/omlet/chat/7");
            }
        };
        resolve.start();
        // Pumps the main looper every 20 ms until the worker finishes or 8 seconds pass. The loop
        // does not fail on timeout; the assertions after the page loads do.
        long end = System.currentTimeMillis() + 8000;
        while (resolve.isAlive() && System.currentTimeMillis() < end) {
            Host.idle();
            Thread.sleep(20);
        }

        // The extras name the chat's path and the AlbumPage state, so the top state can be cast to
        // AlbumPage straight after setup.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EPhotoActivity.class)
                .putExtra("media-path", "/omlet/chat/7")
                .putExtra("action_target_state", AlbumPage.class.getName());
        EPhotoActivity activity = Robolectric.buildActivity(EPhotoActivity.class, intent).setup().get();
        AlbumPage album = (AlbumPage) activity.getStateManager().getTopState();
        end = System.currentTimeMillis() + 8000;
        // The same bounded polling as above, this time until the album reports it has loaded.
        while (!album.isLoaded() && System.currentTimeMillis() < end) {
            Host.idle();
            Thread.sleep(20);
        }
        Host.settle();
        assertTrue(album.isLoaded());
        assertEquals(3, album.getItemCount());
        // Reads the private mSlotView field by reflection to check that the page chose
        // PinchableSlotViewForOmlet for this chat.
        java.lang.reflect.Field slotView = AlbumPage.class.getDeclaredField("mSlotView");
        slotView.setAccessible(true);
        assertTrue(slotView.get(album) instanceof PinchableSlotViewForOmlet);

        // a person's "shared photos" sorts the chat by sender: each sender's pictures together
        java.lang.reflect.Field callback = PinchableSlotViewForOmlet.class.getDeclaredField("mSortCallback");
        callback.setAccessible(true);
        ((PinchableSlotViewForOmlet.SortCallback) callback.get(slotView.get(album))).sortBy(26);
        Host.settle();
        java.util.ArrayList<com.teltario.gallery.data.MediaItem> items =
                data.getMediaSet("/omlet/chat/7").getMediaItem(0, 3);
        assertEquals(3, items.size());
        // With three items, two of which share a sender, grouping must put the middle item next to
        // a same-sender neighbour. For example, sender orders 3,3,4 and 4,3,3 both pass, while
        // 3,4,3 fails.
        assertTrue(items.get(1).getSenderId() == items.get(0).getSenderId()
                || items.get(1).getSenderId() == items.get(2).getSenderId());
    }
}
