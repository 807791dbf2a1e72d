/*
 * Exercises CommentDialog on a Picasa photo through SNSFunctionProxy, as the photo screens drive
 * it. setUp prepares the host and a signed-in Google account, then builds a bare Activity whose
 * content is a RelativeLayout with a focused view, and attaches the dialog to that container.
 * mHeard is the shared log that every listener and callback appends to and that waitFor polls. The
 * posting test syncs one album, stores the account's own profile row, then runs send, post,
 * refetch and redisplay before checking the list; the other test checks that an empty send only
 * hides the sheet.
 */
package com.teltario.gallery.cloud.SNS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.gallery.R;
import com.teltario.gallery.app.EPhotoAppImpl;
import com.teltario.host.Host;
import com.teltario.host.ProgramTestRunner;
import com.teltario.host.SocialNetworkHost;
import com.teltario.provider.SocialNetworkContract;
import com.teltario.socialnetwork.SocialNetworkManager;
import com.teltario.socialnetwork.callback.UpdateResponse;
import com.teltario.socialnetwork.model.SocialNetworkListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The comment sheet over a Picasa photo of the signed-in Google account (its albums on the Picasa
 * replacement), posting through the gallery's SNSFunctionProxy as the photo screens do.
 */
@RunWith(ProgramTestRunner.class)
public class CommentDialogTest {

    /**
     * The web-source code passed to setData and to every SNSFunctionProxy call, so the dialog and
     * the proxy address the same photo on the same network.
     */
    private static final int WEB_SRC_PICASA = 2;

    private EPhotoAppImpl mApp;
    private Activity mActivity;
    private CommentDialog mDialog;
    /**
     * Tokens written here: "finish", "failure:" with a code, "shown", "error", "hidden" and
     * "sent".
     */
    private final List<String> mHeard = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        mApp = (EPhotoAppImpl) RuntimeEnvironment.getApplication();
        // a device with the services program installed and a Google account signed in to it
        SocialNetworkHost.prepare(mApp);
        Host.prepare(mApp, null);
        // the services program, as the start of the Application finds it on a device
        EPhotoAppImpl.SNS_PACKAGE_NAME = "com.teltario.server.azs";
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        RelativeLayout container = new RelativeLayout(mActivity);
        // the photo under the sheet holds the focus, as on the photo screens
        View photo = new View(mActivity);
        // requestFocus only succeeds on a view focusable in touch mode, so without this the photo
        // would not hold the focus.
        photo.setFocusableInTouchMode(true);
        container.addView(photo);
        mActivity.setContentView(container);
        photo.requestFocus();
        // The tests look up the dialog's views through the activity, so the dialog places them
        // inside this container.
        mDialog = new CommentDialog(mActivity, container);
        idle();
    }

    private static void idle() {
        // Runs every task queued on the paused main looper, where posted callbacks and view
        // updates wait.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitFor(String what) throws InterruptedException {
        // Up to 300 rounds of 50 ms, about 15 s, idling the looper each time so main-thread
        // callbacks can append; on failure the message lists what was heard.
        for (int i = 0; i < 300 && !mHeard.contains(what); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue("heard " + mHeard, mHeard.contains(what));
    }

    /**
     * Success is ignored; a failure logs its code so a waitFor timeout shows it, and the end of an
     * update logs "finish".
     */
    private SocialNetworkListener.OnUpdateListener updated() {
        return new SocialNetworkListener.OnUpdateListener() {
            public void onUpdateSuccess(int source, int type) {
            }

            public void onUpdateFailure(int errorCode, int type, int source) {
                mHeard.add("failure:" + errorCode);
            }

            public void onFinishUpdate(int type, UpdateResponse response) {
                mHeard.add("finish");
            }
        };
    }

    /** The Media row of the one photo of a new album, as the gallery's sync leaves it. */
    private long syncOnePhoto(SocialNetworkManager manager) throws Exception {
        // One photo in a new album; clearing mHeard between the albums sync and the photos sync
        // makes the second waitFor wait for the photos' own "finish".
        String albumId = SocialNetworkHost.addAlbum("Beach", 1);
        manager.updateUserAlbums(SocialNetworkHost.SOURCE_GOOGLE, SocialNetworkHost.ACCOUNT,
                SocialNetworkHost.USER_ID, updated());
        waitFor("finish");
        mHeard.clear();
        manager.updatePhotos(SocialNetworkHost.SOURCE_GOOGLE, SocialNetworkHost.ACCOUNT, albumId, updated());
        waitFor("finish");
        // The query has no filter and takes the first Media row, so it relies on this sync having
        // stored the only photo.
        Cursor cursor = mApp.getContentResolver().query(SocialNetworkContract.Media.CONTENT_URI,
                new String[] {"_id"}, null, null, null);
        try {
            assertTrue("heard " + mHeard, cursor.moveToFirst());
            return cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }

    private List<String> shownComments() {
        ListView list = (ListView) mActivity.findViewById(R.id.comment_list);
        List<String> shown = new ArrayList<String>();
        // ListView's adapter counts header views in its positions, so rows start after them.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            shown.add(((TextView) row.findViewById(R.id.comment_content)).getText().toString());
        }
        return shown;
    }

    @Test
    public void aCommentPostsAndShows() throws Exception {
        SocialNetworkManager manager = mApp.getSocialNetworkManager();
        assertNotNull(manager);
        idle();
        final long photo = syncOnePhoto(manager);
        // the account's own profile row, as the profile update stores it from the Google profile
        ContentValues me = new ContentValues();
        me.put("account", SocialNetworkHost.ACCOUNT);
        me.put("source", SocialNetworkHost.SOURCE_GOOGLE);
        me.put("user_id", SocialNetworkHost.USER_ID);
        // The same name is passed to setData as the poster's name below.
        me.put("user_name", "Photographer");
        me.put("relation", "ME");
        me.put("gender", "UNKNOWN");
        mApp.getContentResolver().insert(SocialNetworkContract.Users.CONTENT_URI, me);
        // After a post, onPostComplete fetches the comments again; onGetComplete then sets the
        // same data so the dialog reloads its list, and logs "shown" for the test to wait on.
        final SNSFunctionProxy.CommentCallback callback = new SNSFunctionProxy.CommentCallback() {
            public void onGetComplete() {
                mDialog.setData(photo, WEB_SRC_PICASA, "Photographer", 0, "Beach-0", 0, false);
                mHeard.add("shown");
            }

            public void onPostComplete() {
                SNSFunctionProxy.requestCommentData(WEB_SRC_PICASA, photo, mApp, this);
            }

            public void onError() {
                mHeard.add("error");
            }
        };
        mDialog.setListener(new CommentDialog.PostListener() {
            public void onSendClick(String text) {
                SNSFunctionProxy.addPhotoComment(WEB_SRC_PICASA, photo, text, mApp, callback);
            }

            public void onHideDialog() {
                mHeard.add("hidden");
            }

            public void onPhotoLike(boolean like) {
            }

            public void onCommentLike(boolean like, String id) {
            }
        });
        // Nothing has been posted yet, so the list shows no comments.
        mDialog.setData(photo, WEB_SRC_PICASA, "Photographer", 0, "Beach-0", 0, false);
        mDialog.showDialog();
        idle();
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.comment_dialog_bg).getVisibility());
        assertTrue(shownComments().isEmpty());

        TextView field = (TextView) mActivity.findViewById(R.id.comment_text);
        field.setText("Lovely light");
        mActivity.findViewById(R.id.send_comment).performClick();
        waitFor("shown");
        idle();

        // After a send the field is cleared, the list holds the one comment ending in its text,
        // and the count reads 1.
        assertEquals("", field.getText().toString());
        assertEquals(1, shownComments().size());
        assertTrue(shownComments().get(0), shownComments().get(0).endsWith("Lovely light"));
        assertEquals("1", ((TextView) mActivity.findViewById(R.id.post_num)).getText().toString());
    }

    @Test
    public void sendWithAnEmptyFieldClosesTheSheet() throws Exception {
        // "sent" would appear if an empty send reached onSendClick; the test expects it never
        // does.
        mDialog.setListener(new CommentDialog.PostListener() {
            public void onSendClick(String text) {
                mHeard.add("sent");
            }

            public void onHideDialog() {
                mHeard.add("hidden");
            }

            public void onPhotoLike(boolean like) {
            }

            public void onCommentLike(boolean like, String id) {
            }
        });
        mDialog.showDialog();
        mActivity.findViewById(R.id.send_comment).performClick();
        // Advances the main looper's clock by 2 s so any delayed work of hiding the sheet runs
        // before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));

        assertEquals(java.util.Arrays.asList("hidden"), mHeard);
        assertEquals(View.INVISIBLE, mActivity.findViewById(R.id.comment_dialog_bg).getVisibility());
    }
}
