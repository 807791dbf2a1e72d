/*
 * Checks MusicProvider, which serves a single file under a content URI. A 42-byte file whose
 * 61-second duration is registered with the metadata retriever gets a URI from getUriForFile. A
 * query on that URI returns the file's path, name, size and duration, and opening it for reading
 * gives a descriptor of the same size. A path outside /file is refused with FileNotFoundException.
 */
package com.teltario.videoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/** The read-only file provider through which the music picker hands the chosen music to the editor. */
@RunWith(com.teltario.host.ProgramTestRunner.class)
public class MusicProviderTest {

    @Test
    public void servesTheChosenMusicFileWithItsNameAndLength() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Registers the provider under its authority, so the resolver routes these URIs to it.
        Robolectric.buildContentProvider(MusicProvider.class).create("com.teltario.videoeditor.MusicProvider");
        File song = new File(context.getFilesDir(), "my song.mp3");
        try (FileOutputStream out = new FileOutputStream(song)) {
            out.write(new byte[42]);
        }
        // The duration is registered against the file's absolute path and must come back in the
        // DURATION column as 61000.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(song.getAbsolutePath()),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "61000");

        Uri uri = MusicProvider.getUriForFile(song);
        // The URI is the authority, then /file, then the file path with each segment
        // percent-encoded and the slashes kept, so the space in "my song.mp3" becomes %20.
        assertEquals("content://com.teltario.videoeditor.MusicProvider/file" + Uri.encode(song.getPath(), "/"),
                uri.toString());
        ContentResolver resolver = context.getContentResolver();
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(song.getAbsolutePath(), cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA)));
            assertEquals("my song.mp3", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(42, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
            assertEquals(61000, cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.DURATION)));
        }
        // The descriptor's stat size equals the 42 bytes written.
        assertEquals(42, resolver.openFileDescriptor(uri, "r").getStatSize());

        try {
            // A path without the /file prefix must fail to open.
            resolver.openFileDescriptor(Uri.parse("content://com.teltario.videoeditor.MusicProvider/etc/hosts"), "r");
            fail("only /file paths are served");
        } catch (FileNotFoundException expected) {
        }
    }
}
