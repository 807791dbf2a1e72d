/*
 * Checks AlbumPicker2's paste into a new folder. Starting the picker with item paths shows the
 * add-folder dialog. Its OK button stays disabled for a blank name or a name containing a slash.
 * Confirming a valid name copies the items into that folder under CREATE_FOLDER_PATH and closes
 * the picker. When a file of the same name is already in the target, a file-exists dialog asks
 * first, and the old content stays until the user agrees.
 */
package com.teltario.gallery.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import com.teltario.gallery.R;
import com.teltario.gallery.util.AddFolderDialogFragment;
import com.teltario.gallery.util.FileExistDialogFragment;
import com.teltario.host.ProgramTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The album picker: the chosen items go into a new folder; a file already there is asked about. */
@RunWith(ProgramTestRunner.class)
public class AlbumPickerPasteTest {
    /**
     * Creates any missing parent folders and writes the text as UTF-8, so its content can be
     * compared as a string later.
     */
    private static File write(File dir, String name, String text) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return f;
    }

    /**
     * Polls up to 250 times, idling the main looper and then sleeping 20 ms each time, for about 5
     * seconds in all. It then asserts the condition, with what as the failure message.
     */
    private static void waitFor(AlbumPicker2 picker, String what, java.util.concurrent.Callable<Boolean> done)
            throws Exception {
        for (int i = 0; i < 250 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(what, done.call());
    }

    /**
     * Idling after setup lets the add-folder dialog fragment be committed before a test looks it
     * up.
     */
    private static AlbumPicker2 start(ArrayList<String> items) {
        Intent intent = new Intent().putStringArrayListExtra(AlbumPicker2.KEY_ITEMS_PATH, items);
        AlbumPicker2 picker = Robolectric.buildActivity(AlbumPicker2.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return picker;
    }

    @Test
    public void newFolderIsMadeAndTheItemsArePastedIntoIt() throws Exception {
        File photo = write(new File(Environment.getExternalStorageDirectory(), "DCIM"), "a.jpg", "photo");
        ArrayList<String> items = new ArrayList<>();
        items.add(photo.getAbsolutePath());
        final AlbumPicker2 picker = start(items);

        // The fragment is found under the tag as the picker spells it.
        AddFolderDialogFragment dialog = (AddFolderDialogFragment) picker.getFragmentManager()
                .findFragmentByTag("AddFolerDialogFragment");
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        EditText name = (EditText) alert.findViewById(R.id.path_name);
        // A name with a slash keeps OK disabled, so it cannot be confirmed.
        name.setText("a/b");
        assertTrue(!alert.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        name.setText("Trip");
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The pasted copy lands in the named folder under CREATE_FOLDER_PATH with the item's file
        // name.
        final File copy = new File(AddFolderDialogFragment.CREATE_FOLDER_PATH, "Trip/a.jpg");
        waitFor(picker, "the item is pasted and the picker closes", () -> picker.isFinishing());
        assertEquals("photo", new String(Files.readAllBytes(copy.toPath()), "UTF-8"));
        // The source file still exists, so the paste copies rather than moves.
        assertTrue(photo.exists());
    }

    @Test
    public void aBlankNameCannotBeConfirmed() throws Exception {
        AlbumPicker2 picker = start(new ArrayList<String>());
        AddFolderDialogFragment dialog = (AddFolderDialogFragment) picker.getFragmentManager()
                .findFragmentByTag("AddFolerDialogFragment");
        // With no name typed, OK starts disabled.
        assertTrue(!((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    }

    @Test
    public void aFileThatExistsIsAskedAboutBeforeItIsOverwritten() throws Exception {
        File target = new File(AddFolderDialogFragment.CREATE_FOLDER_PATH, "Pets");
        final File old = write(target, "cat.jpg", "old");
        File photo = write(new File(Environment.getExternalStorageDirectory(), "DCIM"), "cat.jpg", "new");
        ArrayList<String> items = new ArrayList<>();
        items.add(photo.getAbsolutePath());
        // Starts with no item list at all. The items are handed to displayDialog directly below.
        final AlbumPicker2 picker = start(null);

        // Pastes straight into the existing target, so cat.jpg collides with the old file.
        picker.displayDialog(AlbumPicker2.DIALOG_PASTE_TO_NEW_FOLDER, items, target.getAbsolutePath());
        waitFor(picker, "the file-exists dialog asks",
                () -> picker.getFragmentManager().findFragmentByTag("FileExistDialogFragment") != null);
        FileExistDialogFragment ask = (FileExistDialogFragment) picker.getFragmentManager()
                .findFragmentByTag("FileExistDialogFragment");
        assertNotNull(ask.getDialog());
        // Until the question is answered, the old file keeps its content.
        assertEquals("old", new String(Files.readAllBytes(old.toPath()), "UTF-8"));

        ((AlertDialog) ask.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(picker, "the paste ends", () -> picker.isFinishing());
        // Agreeing replaces the old content with the new photo's.
        assertEquals("new", new String(Files.readAllBytes(old.toPath()), "UTF-8"));
    }
}
