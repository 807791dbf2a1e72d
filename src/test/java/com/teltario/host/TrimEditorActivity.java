// Stand-in (host): the trim editor of the companion app com.teltario.ephotoburst (its .app.TrimEditorActivity), one of
// the other programs of the device (OtherPrograms), which the quick video editor opens to trim its clip
// (editor.EditorFeatures). A plain stand-in: no screen; it answers at once, as its user would, with the range the start
// command gives (./start --trim START-END, the system property com.teltario.ephotoburst.trim, in milliseconds), else
// the whole clip of its data Uri, in KEY_START_MS / KEY_END_MS. Given no clip, it has nothing to trim and is cancelled.
package com.teltario.host;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;

public class TrimEditorActivity extends Activity {
    /** The range its user chooses, "START-END" in milliseconds (the start command's --trim). */
    public static final String RANGE = "com.teltario.ephotoburst.trim";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri clip = getIntent().getData();
        String range = System.getProperty(RANGE);
        if (clip == null) {
            System.out.println("[host] trim editor: no clip given");
            setResult(RESULT_CANCELED);
        } else {
            long start = 0;
            long end;
            if (range != null && !range.isEmpty()) {
                start = Long.parseLong(range.substring(0, range.indexOf('-')));
                end = Long.parseLong(range.substring(range.indexOf('-') + 1));
            } else {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(this, clip);
                    end = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                } finally {
                    try {
                        retriever.release();
                    } catch (java.io.IOException e) {
                        System.out.println("[host] trim editor: " + e);
                    }
                }
            }
            System.out.println("[host] trim editor: " + start + "-" + end + " ms of " + clip);
            setResult(RESULT_OK, new Intent().putExtra("KEY_START_MS", start).putExtra("KEY_END_MS", end));
        }
        finish();
    }
}
