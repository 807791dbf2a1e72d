/*
 * Runs the photo page's download path for an untitled Flickr photo and follows it to the platform
 * download manager. The test inserts a Media row through the content resolver, registers a
 * FlickrSource with the activity's DataManager, and opens PhotoPage on the row's /flickr/item
 * path. After the download click it polls the application's broadcasts for the start intent and
 * checks the info toast. It then reads the request the shadow DownloadManager recorded and waits
 * for the failure toast.
 */
package com.teltario.gallery.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;

import com.teltario.gallery.R;
import com.teltario.gallery.app.EPhotoActivity;
import com.teltario.gallery.app.PhotoPage;
import com.teltario.host.Host;
import com.teltario.host.ProgramTestRunner;
import com.teltario.host.SocialNetworkHost;
import com.teltario.provider.SocialNetworkContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * The photo page's download button over a Flickr photo the service synced without a title: the
 * page hands the photo to DownloadWebSource, which names the file by the photo's media id.
 */
@RunWith(ProgramTestRunner.class)
public class DownloadWebSourceTest {

    @Test
    public void downloadOfAnUntitledFlickrPhotoStartsUnderItsMediaId() throws Exception {
        Host.forgetPathObjects();
        Application app = RuntimeEnvironment.getApplication();
        SocialNetworkHost.grantPermissions(app);
        Host.prepare(app, null);
        // No media_name is put, so the photo has no title and the file must be named by media_id;
        // the _id parsed from the insert's URI becomes the item path below.
        ContentValues row = new ContentValues();
        row.put("media_id", "53120001");
        row.put("media_mimetype", "image/jpeg");
        row.put("raw_album_id", 1);
        row.put("source", SocialNetworkHost.SOURCE_FLICKR);
        row.put("account", SocialNetworkHost.FLICKR_NAME);
        row.put("media_type", "photo");
        row.put("author_id", SocialNetworkHost.FLICKR_ID);
        row.put("thumbnail_url", "");
        row.put("tiny_thumbnail_url", "");
        row.put("media_url", "http://127.0.0.1:1/photos/53120001_o.jpg");
        row.put("dirty", 0);
        row.put("tiny_dirty", 0);
        long id = ContentUris.parseId(app.getContentResolver().insert(SocialNetworkContract.Media.CONTENT_URI, row));

        EPhotoActivity activity = Robolectric.buildActivity(EPhotoActivity.class).setup().get();
        // Flickr offered on this device, as the cloud list adds it when the service supports it
        java.lang.reflect.Method addSource = com.teltario.gallery.data.DataManager.class
                .getDeclaredMethod("addSource", com.teltario.gallery.data.MediaSource.class);
        // addSource is found with getDeclaredMethod and made accessible because the test cannot
        // call it directly; the registered source lets the DataManager serve the /flickr/item
        // path.
        addSource.setAccessible(true);
        addSource.invoke(activity.getDataManager(),
                new com.teltario.gallery.cloud.SNS.flickr.FlickrSource((com.teltario.gallery.app.EPhotoApp) app));
        Bundle data = new Bundle();
        data.putString(PhotoPage.KEY_MEDIA_ITEM_PATH, "/flickr/item/" + id);
        activity.getStateManager().startState(PhotoPage.class, data);
        Host.settle();
        PhotoPage page = (PhotoPage) activity.getStateManager().getTopState();
        // Confirms the page loaded the inserted row before downloading, by matching its media id.
        assertEquals("53120001", ((com.teltario.gallery.cloud.SNS.SNSPhotoEntry)
                ((com.teltario.gallery.cloud.SNS.flickr.FlickrImage) page.getCurrentItem()).getPhotoEntry()).mediaId);

        page._onDownloadClick();
        Intent start = null;
        // Polls up to 100 rounds of 20 ms, about 2 s, idling the host each round, since the start
        // broadcast arrives only after the click's work has run.
        for (int i = 0; i < 100 && start == null; i++) {
            Thread.sleep(20);
            Host.idle();
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            for (Intent intent : sent) {
                if ("asus.intent.action.DOWNLOAD_START".equals(intent.getAction())) start = intent;
            }
        }
        assertTrue(ShadowToast.showedToast(app.getString(R.string.str_download_msg)));
        assertTrue(start != null);
        // One photo was handed over, so the start intent counts 1.
        assertEquals(1, start.getIntExtra("download_count", 0));
        // the network's photo, requested from the download manager under the media id
        android.app.DownloadManager manager = (android.app.DownloadManager) app.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
        // The request is enqueued asynchronously, so this waits up to about 2 s for the shadow to
        // record one.
        for (int i = 0; i < 100 && shadowOf(manager).getRequestCount() == 0; i++) {
            Thread.sleep(20);
        }
        android.app.DownloadManager.Request request = shadowOf(manager).getRequest(0);
        if (request == null) request = shadowOf(manager).getRequest(1);
        assertEquals("http://127.0.0.1:1/photos/53120001_o.jpg", shadowOf(request).getUri().toString());
        // The destination holds the media id as the file name, which is the fallback for a photo
        // with no title.
        assertTrue(shadowOf(request).getDestination().toString(), shadowOf(request).getDestination().toString().contains("/53120001"));
        // nothing serves that address: the download fails, and the gallery says so
        String failed = app.getString(R.string.cloud_download_failed);
        // Waits up to 10000 ms for the latest toast to become the failure text; the assert after
        // it fails if it never did.
        Host.waitFor(10000, () -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
    }
}
