/*
 * Receives content shared from other apps, turns it into local file paths and passes them to
 * AutoUploadSetShareFolder. onCreate prepares a cache subdirectory and a single-thread executor,
 * then starts an AsyncTask whose background step reads the launching intent. Screenshot bitmaps
 * and plain text are written into the cache directory, and stream URIs are resolved by
 * paseRealPathFromUri, which either reads a path from the provider or copies the content into the
 * cache. The activity finishes in onStart, and onPostExecute later shows an "unsupported" toast or
 * starts the folder chooser with the collected paths.
 */
package com.teltario.service.cloudstorage.autoupload;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.teltario.service.cloudstorage.FileUtility;
import com.teltario.service.cloudstorage.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ShareViaReceiveActivity extends Activity {

    private final boolean DBG = ConstantValues.DBG;
    private final String TAG = "ShareViaReceiveActivity.java";
    /**
     * Cache subdirectory set up in onCreate; text, screenshots and copied provider content are all
     * written here, and isInsideDir checks copy targets against it.
     */
    private File tempDir;

    /**
     * Single-thread executor that runs the share AsyncTask, so provider queries and file copies
     * happen off the main thread.
     */
    private ExecutorService mIOTaskExecutor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String cache_path = getCacheDir().getAbsolutePath() + File.separator + ConstantValues.AUTO_UPLOAD_CACHE;
        tempDir = new File(cache_path);
        // The directory must exist before executeShareTask, because the background step writes
        // into it; getFilePath and getFilePathFromBitmap recreate it if it has disappeared since.
        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }
        mIOTaskExecutor = Executors.newSingleThreadExecutor();
        executeShareTask();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Finishing here closes the activity as soon as it starts, but the background task keeps
        // running, and onPostExecute still uses this activity as the context for the toast or the
        // next activity.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown rejects new submissions but lets the share task that is already queued run to
        // completion.
        mIOTaskExecutor.shutdown();
    }

    /**
     * True only for an ACTION_SEND with a text/plain type whose EXTRA_TEXT passes isLink. The type
     * check is a prefix match, so a charset suffix still passes.
     */
    private boolean isFromBrowser(Intent intent){
        if(!intent.getAction().equals(Intent.ACTION_SEND))
            return false;

        String receivedType = intent.getType();
        if(receivedType == null || receivedType == "")
            return false;
        if(!receivedType.startsWith("text/plain"))
            return false;

        String receivedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        if(receivedText == null || receivedText == "")
            return false;
        else
            return isLink(receivedText);
    }

    private boolean isLink(String sharedText){
        if(sharedText == null || sharedText == "")
            return false;
        else if (sharedText.contains(" "))
            return false;
        else if (sharedText.startsWith("http://") || sharedText.startsWith("https://"))
            return true;
        else
            return false;
    }

    /**
     * The background result is a list of local paths or null; onPostExecute treats null and an
     * empty list alike as unsupported.
     */
    private void executeShareTask() {
        new AsyncTask<Void, Long, ArrayList<String>>(){
            @Override
            protected ArrayList<String> doInBackground(Void... params) {
                ArrayList<String> realPathList = new ArrayList<String>();
                Intent intent = getIntent();
                if (intent != null) {
                    // A shared link is accepted only together with a Bitmap under the
                    // share_screenshot extra, which is saved as a JPEG. The link text itself is
                    // never saved, and any other case on this branch returns null.
                    if (isFromBrowser(intent)){
                        if(DBG) Log.d(TAG, "isFromBrowser");
                        if(intent.hasExtra("share_screenshot")){
                            if (DBG) Log.d(TAG,"isFromBrowser hasExtra(share_screenshot)");
                            Parcelable temp_share_image = intent.getParcelableExtra("share_screenshot");
                            if(temp_share_image instanceof Bitmap){
                                final String realPath = getFilePathFromBitmap((Bitmap) temp_share_image);
                                if(realPath != null) {
                                    realPathList.add(realPath);
                                    return realPathList;
                                } else
                                    Log.e(TAG,"isFromBrowser realPath == null");
                            }
                        }
                        return null;
                    }
                    String action = intent.getAction();
                    if (DBG) Log.d(TAG, "executeShareTask action:"+action);
                    if (Intent.ACTION_SEND.equals(action)) {
                        String type = intent.getType();
                        final Uri contentUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                        if (DBG) Log.d(TAG, "ACTION_SEND type="+type+", uri="+contentUri);
                        if (type != null) {
                            if ("text/plain".equals(type)) {
                                // For text/plain with a file or media stream attached, the stream
                                // is resolved to a path instead of saving the text, and a failed
                                // resolution returns null.
                                if (contentUri != null && (contentUri.toString().startsWith("file://") || contentUri.toString().startsWith("content://media"))) {
                                    final String realPath = paseRealPathFromUri(contentUri);
                                    if(realPath != null)
                                        realPathList.add(realPath);
                                    else{
                                        Log.e(TAG,"ACTION_SEND text/plain realPath == null");
                                        return null;
                                    }
                                    return realPathList;
                                } else {
                                    if (DBG) Log.d(TAG, "share text");
                                    String textConent = intent.getStringExtra(Intent.EXTRA_TEXT);
                                    // Empty or missing text writes no file and falls through to
                                    // the final return null.
                                    if (textConent == null || textConent.equals("")) {
                                        Log.e(TAG, "in getRealPath,text file content is null.");
                                    } else {
                                        if (DBG) Log.d(TAG, "textConent=" + textConent);
                                        FileOutputStream fileOutputStream = null;
                                        try {
                                            // The name is the current time in milliseconds, e.g.
                                            // <cache>/<millis>.txt, and the text is written as
                                            // UTF-8 bytes.
                                            final String filePath =
                                                    tempDir.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".txt";
                                            fileOutputStream = new FileOutputStream(new File(filePath));
                                            fileOutputStream.write(textConent.getBytes("UTF-8"));
                                            if (DBG) Log.d(TAG, "create text file, new path = " + filePath);
                                            realPathList.add(filePath);
                                            // The finally block still flushes and closes the
                                            // stream after this return.
                                            return realPathList;
                                        } catch (FileNotFoundException e) {
                                            e.printStackTrace();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        } finally {
                                            if (fileOutputStream != null) {
                                                try {
                                                    fileOutputStream.flush();
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                                try {
                                                    fileOutputStream.close();
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                // Non-text types are accepted only from file URIs and the listed
                                // media, downloads and blob provider authorities; any other URI is
                                // logged and ends in the final return null.
                                if (contentUri != null && (contentUri.toString().startsWith("file://") || contentUri.toString().startsWith("content://media")
                                        || contentUri.toString().startsWith("content://downloads")
                                        || contentUri.toString().startsWith("content://com.android.providers.downloads.documents")
                                        || contentUri.toString().startsWith("content://mobisocial.osm"))) {
                                    final String realPath = paseRealPathFromUri(contentUri);
                                    if (realPath != null)
                                        realPathList.add(realPath);
                                    else{
                                        Log.e(TAG,"ACTION_SEND other realPath == null");
                                        return null;
                                    }
                                    return realPathList;
                                } else{
                                    Log.e(TAG,"ACTION_SEND URI is illegal.");
                                }
                            }
                        }
                    } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                        // Paths are collected in order. The first accepted-scheme URI that cannot
                        // be resolved, or whose prefix is not on the list, stops the loop and
                        // returns only the paths collected before it.
                        Bundle bundle = intent.getExtras();
                        if (bundle.containsKey(Intent.EXTRA_STREAM)) {
                            ArrayList<Parcelable> list;
                            list = bundle.getParcelableArrayList(Intent.EXTRA_STREAM);
                            for (Parcelable uri : list) {
                                if (DBG) Log.d(TAG, "ACTION_SEND_MULTIPLE uri=" + uri);
                                String scheme = ((Uri) uri).getScheme();
                                if (DBG) Log.d(TAG, "ACTION_SEND_MULTIPLE scheme=" + scheme);
                                // Entries with other or missing schemes are skipped
                                if (scheme != null && (scheme.equals("content") || scheme.equals("file"))) {
                                    if (uri != null && (((Uri) uri).toString().startsWith("file://") || ((Uri) uri).toString().startsWith
                                            ("content://media")
                                            || ((Uri) uri).toString().startsWith("content://downloads")
                                            || ((Uri) uri).toString().startsWith("content://com.android.providers.downloads.documents")
                                            || ((Uri) uri).toString().startsWith("content://mobisocial.osm"))) {
                                        String realPath;
                                        realPath = paseRealPathFromUri((Uri) uri);
                                        if (realPath != null)
                                            realPathList.add(realPath);
                                        else {
                                            Log.e(TAG,"ACTION_SEND_MULTIPLE realPath == null");
                                            return realPathList;
                                        }
                                    } else{
                                        Log.e(TAG,"ACTION_SEND_MULTIPLE URI is illegal.");
                                        return realPathList;
                                    }
                                }
                            }
                            return realPathList;
                        }
                        // Without an EXTRA_STREAM key the empty list is returned, which
                        // onPostExecute turns into the unsupported toast.
                        return realPathList;
                    }
                }
                // Reached for a null intent, an action other than the two send actions, a null
                // type, unsaved text, or a rejected single URI.
                return null;
            }

            @Override
            protected void onPostExecute(ArrayList<String> realPathList) {
                // Runs on the main thread after the background step, so showing the toast and
                // starting the activity are done here.
                if(realPathList == null || realPathList.size() == 0)
                    showToast();
                else
                    setShareFolder(realPathList);
            }
        }.executeOnExecutor(mIOTaskExecutor);
    }

    private void showToast(){
        Toast.makeText(this, R.string.sharevia_unsupport, Toast.LENGTH_LONG).show();
    }

    private void setShareFolder(ArrayList<String> realPathList){
        if(DBG) Log.d(TAG,"setShareFolder realPathList.size():"+realPathList.size());
        final Bundle b = new Bundle();
        b.putStringArrayList("share_path_list", realPathList);
        final Intent intent2 = new Intent(this, AutoUploadSetShareFolder.class);
        // A fresh action string on each call keeps this intent from comparing equal to an earlier
        // one.
        intent2.setAction(String.valueOf(System.currentTimeMillis()));
        // CLEAR_TASK only takes effect together with NEW_TASK, so the chooser starts as the root
        // of a cleared task that stays out of recents.
        intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent2.putExtras(b);
        startActivity(intent2);
    }

    /**
     * Returns a readable local path for the URI, or null. For blob URIs and named download
     * documents, the path points to a fresh copy in tempDir; otherwise it is the provider's own
     * path.
     */
    private String paseRealPathFromUri(Uri contentUri) {
        if (DBG) Log.d(TAG, "paseRealPathFromUri contentUri:" + contentUri);
        String realPath = null;
        if(contentUri.toString().startsWith("file://")){
            realPath = contentUri.getPath();
        }
        else if(contentUri.toString().startsWith("content://mobisocial.osm")){
            // Strip the blob prefix and query part to get the file name
            String fileName = contentUri.toString().replace("content://mobisocial.osm/blobs/","");
            int index = fileName.indexOf("?localOnly=");
            if (index != -1)
                fileName = fileName.substring(0, index);
            if (DBG) Log.d(TAG,"parseRealPathFromURI fileName:"+fileName);
            File target = new File(tempDir.getAbsolutePath() + File.separator + fileName + ".jpg");
            // A name such as "../x" canonicalizes outside tempDir and is rejected, which leaves
            // realPath null.
            if (isInsideDir(tempDir, target))
                realPath=getFilePath(contentUri,target);
            else
                Log.e(TAG,"parseRealPathFromURI file name outside cache dir");
        }
        else if (contentUri.toString().startsWith("content://com.android.providers.downloads.documents")){
            Cursor cursor = null;
            try {
                String docId = DocumentsContract.getDocumentId(contentUri);
                // "raw:" ids carry the file path itself, so dropping those four characters turns
                // "raw:/storage/x.pdf" into "/storage/x.pdf".
                if (docId.startsWith("raw:")) {
                    realPath = docId.substring(4);
                } else if (!TextUtils.isDigitsOnly(docId)) {
                    cursor = this.getContentResolver().query(contentUri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        // getName keeps only the last segment of the display name, so the copy
                        // lands directly in tempDir under that name.
                        File target = new File(tempDir, new File(cursor.getString(0)).getName());
                        if (isInsideDir(tempDir, target))
                            realPath = getFilePath(contentUri, target);
                    }
                } else {
                // A numeric id is looked up as a row of the public downloads table, and the data
                // column supplies the path.
                Uri uri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
                cursor = this.getContentResolver().query(uri, new String[]{MediaStore.Files.FileColumns.DATA}, null, null, null);
                if (cursor != null) {
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
                    if (cursor.moveToFirst())
                        realPath = cursor.getString(column_index);
                }
                }
            }catch (Exception e){
                // Any failure, such as a digit id too long for Long.valueOf or a missing column,
                // is logged and leaves realPath null.
                Log.e(TAG,"parseRealPathFromURI Exception:"+e.toString());
            }finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        else {
            Cursor cursor = null;
            try {
                String[] proj = {MediaStore.Files.FileColumns.DATA};
                // Any other content URI is queried for the data column; getColumnIndexOrThrow
                // throws if it is absent, which ends in null.
                cursor = this.getContentResolver().query(contentUri, proj, null, null, null);
                if (cursor != null) {
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
                    if (cursor.moveToFirst())
                        realPath = cursor.getString(column_index);
                }
            } catch (Exception e) {
                Log.e(TAG, "parseRealPathFromURI 11 Exception:" + e.toString());
                realPath = null;
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        if (DBG) Log.d(TAG,"devtest realPath:"+realPath);
        return realPath;
    }

    /**
     * Appending the separator to the base keeps a sibling such as "<cache>2/x" from matching the
     * prefix "<cache>". Canonical paths resolve ".." and links before the comparison, and an
     * IOException counts as outside.
     */
    private boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Writes the bitmap as a quality-100 JPEG named <millis>.jpg in tempDir and returns its path,
     * or null after any exception; the stream is closed either way.
     */
    private String getFilePathFromBitmap(Bitmap bitmap){
        if (DBG) Log.d(TAG,"getFilePathFromBitmap");
        FileOutputStream fileOutputStream = null;
        try {
            if (!tempDir.exists()) {
                tempDir.mkdirs();
            }
            File file = new File(tempDir.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg");
            fileOutputStream = new FileOutputStream(file);

            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            fileOutputStream.flush();

            return file.getAbsolutePath();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * Copies the URI's content into tmpfile in 1 MiB chunks and returns the final path. Returns
     * null if the provider gives no stream or any step throws.
     */
    private String getFilePath(Uri uri, File tmpfile) {
        InputStream is = null;
        BufferedOutputStream bos = null;
        try {
            if (!tempDir.exists()) {
                tempDir.mkdirs();
            }
            // Existing files are never overwritten: FileUtility.getNextAvailableFileName is asked
            // for another name until one is free.
            while (tmpfile.exists()) {
                tmpfile = new File(FileUtility.getNextAvailableFileName(tmpfile.getAbsolutePath()));
            }
            if (DBG) Log.d(TAG, "getFilePath tmpfile:" + tmpfile.getAbsolutePath());
            is = getContentResolver().openInputStream(uri);
            if (is == null) {
                Log.e(TAG, "is == null");
                return null;
            }
            bos = new BufferedOutputStream(new FileOutputStream(tmpfile));
            byte[] data = new byte[1024 * 1024];
            int len = -1;
            while ((len = is.read(data)) != -1)
                bos.write(data, 0, len);
            bos.flush();
            return tmpfile.getAbsolutePath();
        } catch (FileNotFoundException e) {
            Log.e(TAG, "getFilePath FileNotFoundException:" + e.toString());
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            Log.e(TAG, "getFilePath Exception:" + e.toString());
            return null;
        } finally {
            // Each stream is closed in its own try, so a failure closing one still lets the other
            // close.
            try {
                if (is != null)
                    is.close();
            } catch (Exception e) {
            }
            try {
                if (bos != null)
                    bos.close();
            } catch (Exception e) {
            }
        }
    }
}
