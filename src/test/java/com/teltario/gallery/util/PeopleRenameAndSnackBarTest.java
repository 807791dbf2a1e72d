/*
 * Covers two UI flows: naming a person album and undoing a moment album's deletion. The first
 * inserts a smart label row and gets the album at /smart/album/7 from the data manager. It then
 * drives RenamePeopleDialogFragment's field and OK button and waits on a latch for the done
 * callback before reading the name. The second inserts a photo event and shows
 * DeleteMomentAlbumSnackBar over an EPhotoActivity. After an undo tap it checks the listener
 * outcome and the event's stored state, and that a second tap reports nothing.
 */
package com.teltario.gallery.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.teltario.gallery.R;
import com.teltario.gallery.app.EPhotoActivity;
import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.data.SmartAlbum;
import com.teltario.gallery.provider.SmartLabelTable;
import com.teltario.host.Host;
import com.teltario.photoclusteringservice.PhotoEvent;
import com.teltario.photoclusteringservice.PhotoEventContentProvider;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.teltario.host.ProgramTestRunner;

/** The people album's name dialog and the undo snack bar of a deleted moment album. */
@RunWith(ProgramTestRunner.class)
public class PeopleRenameAndSnackBarTest {

    @Test
    public void namingAPersonStoresTheNameOfItsLabel() throws Exception {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues label = new ContentValues();
        // Original and present label are both 7, the same number used in the album path and given
        // to the dialog, so all three refer to one person.
        label.put(SmartLabelTable.ORIGINAL_LABEL, 7);
        label.put(SmartLabelTable.PRESENT_LABEL, 7);
        cr.insert(SmartLabelTable.CONTENT_URI, label);
        SmartAlbum album = (SmartAlbum) ((EPhotoApp) RuntimeEnvironment.getApplication())
                .getDataManager().getMediaSet("/smart/album/7");

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The latch waits for the dialog's callback, which may come off the test thread; await
        // below gives up after five seconds instead of hanging.
        final CountDownLatch renamed = new CountDownLatch(1);
        RenamePeopleDialogFragment dialog = RenamePeopleDialogFragment.newInstance(null, 7, album,
                new RenamePeopleDialogFragment.OnRenamePersonDoneListener() {
                    @Override
                    public void onRenamePersonDone() {
                        renamed.countDown();
                    }
                }, null);
        dialog.show(activity.getFragmentManager(), "rename");
        // show posts a fragment transaction; idling the main looper creates the dialog and its
        // views.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog shown = (AlertDialog) dialog.getDialog();
        EditText name = (EditText) shown.findViewById(R.id.edit_name);
        TextView error = (TextView) shown.findViewById(R.id.error_message);

        // a name with a special character is refused
        name.setText("Anna/B");
        // The error shows as soon as setText returns, since the field's watchers fire
        // synchronously.
        assertEquals(View.VISIBLE, error.getVisibility());
        assertFalse(shown.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());

        name.setText("Anna");
        assertTrue(shown.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        // performClick runs the positive button's handler; the idle after it runs any work the
        // handler posts to the main looper.
        shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(renamed.await(5, TimeUnit.SECONDS));
        // The name is read after the callback, through the same SmartAlbum instance the dialog was
        // given.
        assertEquals("Anna", album.getName());
    }

    @Test
    public void undoingTheDeleteOfAMomentKeepsTheMoment() {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues event = new ContentValues();
        event.put("title", "Trip");
        // The event is inserted as CONCRETE; the check after undo expects VIRTUAL, so the undo
        // path writes the state itself.
        event.put("state", PhotoEvent.EVENT_STATE.CONCRETE.ordinal());
        event.put("count", 2);
        event.put("start", 1000);
        event.put("end", 2000);
        event.put("cover", "/sdcard/DCIM/a.jpg");
        event.put("momentType", 0);
        // The inserted row's URI, as a string, is what the snack bar is given to find the event.
        Uri uri = cr.insert(PhotoEventContentProvider.photoEventsUri, event);
        EPhotoActivity activity = Robolectric.buildActivity(EPhotoActivity.class).setup().get();
        // A one-element array lets the anonymous listener record which callback ran.
        final String[] outcome = new String[1];
        DeleteMomentAlbumSnackBar bar = new DeleteMomentAlbumSnackBar(activity,
                new GallerySnackBar.GallerySnackBarListener() {
                    @Override
                    public void finishUndo() {
                        outcome[0] = "undo";
                    }

                    @Override
                    public void finishProceed() {
                        outcome[0] = "proceed";
                    }
                }, "Moment deleted", uri.toString());
        // show attaches the bar's views under the activity's content view, where they are looked
        // up next.
        bar.show();
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        View undo = content.findViewById(R.id.undo_area);
        assertEquals("Moment deleted",
                ((TextView) content.findViewById(R.id.done_message)).getText().toString());

        // No looper idle comes between the tap and the checks, so the listener and the state write
        // must finish within performClick.
        undo.performClick();
        assertEquals("undo", outcome[0]);
        Cursor c = cr.query(uri, new String[] {"state"}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(PhotoEvent.EVENT_STATE.VIRTUAL.ordinal(), c.getInt(0));
        c.close();
        // one outcome only: a second tap does nothing
        outcome[0] = null;
        // Clearing the outcome first makes any second callback visible.
        undo.performClick();
        assertEquals(null, outcome[0]);
    }
}
