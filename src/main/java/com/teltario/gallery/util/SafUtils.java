/*
 * Requests, persists and uses Storage Access Framework tree grants for storage volumes, and
 * copies, moves and prunes documents inside granted trees. An AccessRequest names a volume, a
 * directory and read or write, and an AccessResult pairs it with the persisted tree URI found for
 * it. RequestMap subclasses group elements by the request they need, ask for each request in turn,
 * then merge the answers into a ResultMap. A request with no existing grant launches the system
 * picker and parks its callback in the static pendingCallbacks, keyed by the activity's hash. The
 * host activity must forward onActivityResult here so the chain can continue. Path helpers turn
 * absolute paths into document ids and URIs, which the copy and output-stream helpers then use.
 */
package com.teltario.gallery.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.teltario.gallery.R;

import com.teltario.gallery.common.Utils;
import com.teltario.gallery.data.Classification;

import androidx.core.util.Pair;



import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;

/**
 * Static helpers only; the private constructor keeps the class from being instantiated.
 */
public final class SafUtils {

    private SafUtils() {

    }

    /**
     * Groups elements under the AccessRequest they need. requestAccess asks for every valid key,
     * and requestAccessAs folds the answers back onto the grouped elements.
     */
    public static abstract class RequestMap<E> extends Classification<AccessRequest, E> {
        protected final boolean multiple;

        public RequestMap(boolean multiple) {
            this(multiple, new HashMap<>());
        }

        /**
         * The given map becomes the Classification's backing store, so entries put later by
         * subclasses land in it.
         */
        public RequestMap(boolean multiple, Map<AccessRequest, List<E>> requestMap) {
            super(requestMap);
            this.multiple = multiple;
        }

        /**
         * Valid keys are pushed in entrySet order, and requestNext serves them in that order,
         * bottom of the stack first. The callback gets one AccessResult per valid key, in the same
         * order.
         */
        public void requestAccess(Activity activity, ResultCallback next) {
            Stack<AccessRequest> requestedVolumes = new Stack<>();
            for (Entry<AccessRequest, List<E>> f : entrySet()) {
                // Keys that fail EPhotoUtils.isRequestValid are not asked for, so merge finds no
                // result for them and looks them up as null.
                if (EPhotoUtils.isRequestValid(f.getKey())) {
                    requestedVolumes.push(f.getKey());
                }
            }
            // With nothing to ask, next runs at once, synchronously, with an empty list, and no
            // activity is started.
            if (requestedVolumes.size() == 0) {
                next.onResult(new ArrayList<>());
                return;
            }
            SafUtils.requestChain(activity, requestedVolumes, next);
        }

        /**
         * Wraps the raw result list into a Result of resultClass via ResultMap.merge. If
         * reflection fails, the stack trace is printed and callback is never called.
         */
        public <Result extends ResultMap<E>> void requestAccessAs(Activity host, Class<Result> resultClass, Class<E> eClass, ResultMap.ResultMapCallback<Result> callback) {
            requestAccess(host, new ResultCallback() {

                @Override
                public void onResult(List<AccessResult> results) {

                    try {
                        callback.onResult(ResultMap.merge(results, RequestMap.this, resultClass,
                                eClass));
                    } catch (IllegalAccessException | InstantiationException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    public static class ResultMap<E> extends Classification<AccessResult, E> {

        /**
         * Builds a Result from the chained results and the grouped request. Example: one result
         * and one request key holding one path take the fast path, which calls resultClass's
         * (AccessResult, E) constructor, as PathAccessResult has. Otherwise, or if that
         * constructor is missing or throws, each request's element list is filed under the result
         * whose getRequest equals that key. Requests that resolve to the same result have their
         * lists joined.
         */
        public static <E, Request extends RequestMap<E>, Result extends ResultMap<E>> Result merge(List<AccessResult> results, Request requests, Class<Result> resultClass, Class<E> eClass) throws IllegalAccessException, InstantiationException {
            // A single result for a single request is built directly through the (AccessResult, E) constructor.
            if (results.size() == 1 && requests.size() == 1) {
                Entry<AccessRequest, List<E>> entry = requests.entrySet().iterator().next();
                if (entry.getValue().size() == 1) {
                    AccessResult result = results.get(0);
                    E request = entry.getValue().get(0);
                    try {
                        return resultClass.getDeclaredConstructor(AccessResult.class, eClass).newInstance(result, request);
                    } catch (InvocationTargetException | NoSuchMethodException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Indexes the results by their request so that each request entry below finds its
            // result in one lookup. A load factor of 1 fits exactly results.size() entries.
            Map<AccessRequest, AccessResult> map = new HashMap<>(results.size(), 1);
            for (AccessResult r : results) {
                map.put(r.getRequest(), r);
            }
            // Needs a public no-argument constructor on resultClass; a missing or failing one
            // surfaces as the declared reflection exceptions.
            Result result = resultClass.newInstance();
            for (Entry<AccessRequest, List<E>> f : requests.entrySet()) {
                AccessResult access = map.get(f.getKey());
                List<E> path = f.getValue();
                List<E> existingPath = result.get(access);
                if (existingPath == null) {
                    result.put(access, path);
                } else {
                    existingPath.addAll(path);
                }
            }
            return result;
        }

        /**
         * Collects the entries whose key EPhotoUtils does not consider empty. The returned set is
         * new, but it holds the map's own entries.
         */
        public Set<Entry<AccessResult, List<E>>> getValidEntries() {
            Set<Entry<AccessResult, List<E>>> validEntrySet = new HashSet<>();
            for (Entry<AccessResult, List<E>> entry : entrySet()) {
                if (!EPhotoUtils.isResultEmpty(entry.getKey())) {
                    validEntrySet.add(entry);
                }
            }
            return validEntrySet;
        }

        public ResultMap() {
            super(new HashMap<>());
        }

        public interface ResultMapCallback<Result extends ResultMap<?>> {

            void onResult(Result result);
        }
    }

    public interface ResultCallback {

        void onResult(List<AccessResult> results);
    }

    /**
     * Carries the results gathered by earlier requests in a chain. Each later answer is appended
     * to that list, and the combined list goes to the next step, so the final callback sees every
     * result in request order.
     */
    private static final class ChainedCallback implements ResultCallback {
        private final ResultCallback next;
        private final List<AccessResult> results;

        private ChainedCallback(ResultCallback next, List<AccessResult> results) {
            this.next = next;
            this.results = results;
        }

        @Override
        public void onResult(List<AccessResult> results) {
            this.results.addAll(results);
            next.onResult(this.results);
        }
    }

    /**
     * Masking with 0xFFFF keeps the code in 0..65535. onActivityResult compares against the same
     * value to claim results launched by this class.
     */
    private static final int requestCode = SafUtils.class.hashCode() & 0XFFFF;

    /**
     * One pending request per activity, keyed by Activity.hashCode(). A second launch from the
     * same activity before the first returns replaces the stored callback. The map is static, so
     * it is shared by every caller.
     */
    private static SparseArray<Pair<AccessRequest, ResultCallback>> pendingCallbacks = new SparseArray<>();


    /**
     * True only for a non-null URI that is both a tree URI and a document URI, that is, a document
     * reached through a granted tree.
     */
    public static boolean isSafTreeUri(Context context, Uri uri) {
        return uri != null && DocumentsContract.isTreeUri(uri) && DocumentsContract.isDocumentUri(context, uri);
    }

    public static String resolveDocumentPath(String path, StorageVolume volume) {
        return null;
    }

    /**
     * Starts the chain. It returns what the first requestAccess returned, or false when the stack
     * is empty.
     */
    static boolean requestChain(Activity activity, Stack<AccessRequest> requestStack, ResultCallback next) {
        return requestNext(activity, requestStack, next);
    }

    /**
     * Builds the callbacks from the top of the stack down and then fires the bottom request first.
     * Example: a stack A,B,C (C on top) gives C's callback, which asks for C and forwards to next,
     * and B's callback, which asks for B and forwards to C's callback. requestAccess(A) then
     * starts it all. Each step wraps the list so far in a ChainedCallback, so A's list collects
     * B's and C's results before the original next gets it.
     */
    private static boolean requestNext(Activity activity, Stack<AccessRequest> requestStack, ResultCallback next) {
        if (requestStack.size() == 0) {
            return false;
        }
        AccessRequest current = requestStack.pop();
        // Stops early if a null request is popped; any requests still below it in the stack are
        // never asked for.
        while (requestStack.size() != 0 && current != null) {
            AccessRequest request = requestStack.pop();
            AccessRequest finalCurrent = current;
            ResultCallback finalNext = next;
            current = request;
            next = new ResultCallback() {
                @Override
                public void onResult(List<AccessResult> results) {
                    requestAccess(activity, finalCurrent, new ChainedCallback(finalNext, results));
                }
            };
        }
        if (current != null) {
            return requestAccess(activity, current, next);
        }
        return false;
    }

    /**
     * Must be called from the host activity's onActivityResult; it returns true when the request
     * code was this class's. The pending entry is removed before anything else, so a repeated
     * delivery finds nothing. On RESULT_OK the picked tree is persisted with read and write
     * access. The callback then gets a fresh AccessResult, which looks up persisted grants again,
     * so a cancelled picker yields a result with a null URI unless an earlier grant still covers
     * the request.
     */
    public static boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == SafUtils.requestCode) {
            Pair<AccessRequest, ResultCallback> pair = pendingCallbacks.get(activity.hashCode());
            pendingCallbacks.delete(activity.hashCode());
            if (resultCode == Activity.RESULT_OK && data != null) {
                Uri uri = data.getData();
                if (uri != null) {
                    int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                    activity.getContentResolver().takePersistableUriPermission(uri, flags);
                }
            }
            if (pair != null && pair.second != null) {
                List<AccessResult> results = new ArrayList<>();
                results.add(new AccessResult(activity, pair.first));
                pair.second.onResult(results);
            }
            return true;
        }
        return false;
    }

    /**
     * Scans the children of parentUri's document and returns the tree URI of the first child whose
     * display name equals displayName. It returns null when none matches or the query gives no
     * cursor. displayName must not be null.
     */
    public static Uri findChildDocumentUri(ContentResolver resolver, Uri parentUri, String displayName) {
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(parentUri, DocumentsContract.getDocumentId(parentUri));
        Cursor childCursor = null;
        try {
            childCursor = resolver.query(children, null, null, null, null);
            if (childCursor != null) {
                int nameIndex = childCursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
                while (childCursor.moveToNext()) {
                    if (displayName.equals(childCursor.getString(nameIndex))) {
                        int documentIdIndex = childCursor.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID);
                        return DocumentsContract.buildDocumentUriUsingTree(parentUri, childCursor.getString(documentIdIndex));
                    }
                }
            }
        } finally {
            if (childCursor != null) {
                childCursor.close();
            }
        }
        return null;
    }

    /**
     * Null when the result is not valid per EPhotoUtils or when the path lies on no known volume
     * (the FileNotFoundException is printed).
     */
    public static Uri buildDocumentUri(AccessResult accessResult, String absPath) {
        if (!EPhotoUtils.isResultValid(accessResult)) {
            return null;
        }
        try {
            // Example: if the volume's root for the path is /storage/v1 with root id v1, then
            // /storage/v1/DCIM/a.jpg becomes v1:/DCIM/a.jpg and then the document id v1:DCIM/a.jpg
            // under the granted tree.
            absPath = toDocumentId(toDocumentPath(absPath, accessResult.getRequest().getVolume()));
            return DocumentsContract.buildDocumentUriUsingTree(accessResult.getUri(), absPath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Write access for a file to be made at absPath: asked for on a volume that needs a document
     * tree grant; the listener gets that grant, or null where the file can be written directly.
     */
    public static void requestAccessForPath(Activity activity, String absPath,
                                            final common.AccessListener<AccessResult> listener) {
        // A path on the primary volume, or one the StorageManager maps to no volume, is treated as
        // directly writable and gets null at once. Other volumes go through the tree grant flow,
        // and a path that no StorageEntry recognises also gets null.
        StorageVolume volume = activity.getSystemService(android.os.storage.StorageManager.class)
                .getStorageVolume(new java.io.File(absPath));
        if (volume == null || volume.isPrimary()) {
            listener.onAccessGranted(null);
            return;
        }
        try {
            requestAccess(activity, AccessRequest.create(absPath, volume, true), new ResultCallback() {
                @Override
                public void onResult(List<AccessResult> results) {
                    listener.onAccessGranted(results.isEmpty() ? null : results.get(0));
                }
            });
        } catch (FileNotFoundException e) {
            listener.onAccessGranted(null);
        }
    }

    /**
     * With a persisted grant already present, the callback runs synchronously and no UI is shown.
     * Otherwise the volume's picker intent is launched and the callback waits in pendingCallbacks
     * for onActivityResult. If no intent can be made, the callback is never called and false is
     * returned.
     */
    public static boolean requestAccess(Activity activity, AccessRequest request, ResultCallback callback) {
        AccessResult result = new AccessResult(activity, request);
        if (result.getUri() != null) {
            List<AccessResult> results = new ArrayList<>();
            results.add(result);
            callback.onResult(results);
            return true;
        }
        Intent intent = request.createIntent();
        if (intent != null) {
            pendingCallbacks.put(activity.hashCode(), Pair.create(request, callback));
            activity.startActivityForResult(intent, requestCode);
            return true;
        }
        new IllegalArgumentException(request.toString()).printStackTrace();
        return false;
    }

    /**
     * Identifies the access wanted: a storage volume, an optional directory on it, and whether
     * writing is needed. equals and hashCode cover all three fields, so equal requests share one
     * key in a RequestMap.
     */
    public static final class AccessRequest implements Parcelable {

        /**
         * Reads fields in the exact order writeToParcel writes them: volume, directory, then the
         * writing flag as one byte.
         */
        protected AccessRequest(Parcel in) {
            volume = in.readParcelable(StorageVolume.class.getClassLoader());
            standardDirectory = in.readString();
            writing = in.readByte() != 0;
        }

        public static final Creator<AccessRequest> CREATOR = new Creator<AccessRequest>() {
            @Override
            public AccessRequest createFromParcel(Parcel in) {
                return new AccessRequest(in);
            }

            @Override
            public AccessRequest[] newArray(int size) {
                return new AccessRequest[size];
            }
        };

        /**
         * With a null volume, the volume is taken from the StorageEntry that holds absPath. Its
         * FileNotFoundException passes through to the caller.
         */
        public static AccessRequest create(String absPath, StorageVolume volume, boolean writing) throws FileNotFoundException {
            if (volume == null) {
                StorageEntry helper = StorageEntry.findByAbsPath(absPath);
                volume = helper.mVolume;
            }
            // standardDirectory comes from resolveDocumentPath, which returns null here, so
            // getDisplayPath ends at the bare colon.
            return new AccessRequest(volume, resolveDocumentPath(absPath, volume), writing);
        }

        private final StorageVolume volume;

        private final String standardDirectory;

        public final boolean writing;

        /**
         * Gives rootId followed by a colon and the directory, for example v1:Pictures, or v1: when
         * the directory is empty or null. findPersistedUri compares it against tree document ids.
         */
        private String getDisplayPath() {
            return StorageEntry.getRootId(volume) + ":" + (TextUtils.isEmpty(standardDirectory) ? "" : standardDirectory);
        }

        /**
         * From Android Q on, the volume's open-document-tree intent is used and standardDirectory
         * plays no part. Earlier releases use the scoped directory access intent for that
         * directory.
         */
        public Intent createIntent() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return volume.createOpenDocumentTreeIntent();
            }
            return volume.createAccessIntent(standardDirectory);
        }

        /**
         * Returns the first persisted grant whose tree document id is a prefix of this request's
         * display path. Example: display path v1:Pictures matches a grant on tree v1: but not one
         * on v1:DCIM. The writing flag is not checked. A permission whose URI is not a tree URI
         * makes getTreeDocumentId throw IllegalArgumentException; that one is skipped and the scan
         * goes on.
         */
        public Uri findPersistedUri(@NonNull Context context) {
            Uri uri;
            String displayPath = getDisplayPath();
            for (UriPermission p : context.getContentResolver().getPersistedUriPermissions()) {
                try {
                    uri = p.getUri();
                    if (DocumentsContract.isDocumentUri(context,
                            DocumentsContract.buildDocumentUriUsingTree(uri,
                                    DocumentsContract.getTreeDocumentId(uri))) &&
                            displayPath.startsWith(DocumentsContract.getTreeDocumentId(uri))) {
                        return uri;
                    }
                } catch (IllegalArgumentException e) {
                }
            }
            return null;
        }

        public AccessRequest(StorageVolume volume, String standardDirectory, boolean writing) {
            this.volume = volume;
            this.standardDirectory = standardDirectory;
            this.writing = writing;
        }

        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(volume, flags);
            dest.writeString(standardDirectory);
            dest.writeByte((byte) (writing ? 1 : 0));
        }

        public StorageVolume getVolume() {
            return volume;
        }

        public StorageVolume getStorageVolume() {
            return volume;
        }

        /**
         * Same as create.
         */
        public static AccessRequest fromAbsolutePath(String absPath, StorageVolume volume, boolean writing)
                throws FileNotFoundException {
            return create(absPath, volume, writing);
        }

        /**
         * Volumes are compared through StorageVolume.equals, and directories through
         * Objects.equals, so two null directories match.
         */
        @Override
        public boolean equals(Object obj) {
            return obj instanceof AccessRequest &&
                    Objects.equals(volume, ((AccessRequest) obj).volume) &&
                    Objects.equals(standardDirectory, ((AccessRequest) obj).standardDirectory) &&
                    writing == ((AccessRequest) obj).writing;
        }

        @Override
        public int hashCode() {
            return Objects.hash(volume, standardDirectory, writing);
        }

        @Override
        public String toString() {
            return "{\n" +
                    "StorageVolume:" + volume + "\n" +
                    "StandardDirectory:" + standardDirectory + " (" + (writing ? "Writing" : "Reading") + ") " +
                    "}";
        }
    }

    /**
     * A request plus the persisted tree URI found for it when the result was made. A null URI
     * means no grant covered the request at that moment.
     */
    public static final class AccessResult implements Parcelable {

        private AccessRequest request;
        private Uri uri;

        /**
         * The lookup happens once, here. A result made before the user grants access keeps a null
         * URI; onActivityResult therefore builds a new one after the grant is persisted.
         */
        public AccessResult(Context context, AccessRequest request) {
            this.request = request;
            this.uri = request.findPersistedUri(context);
        }

        /**
         * Reads the request, then the URI, the same order writeToParcel uses.
         */
        protected AccessResult(Parcel in) {
            request = in.readParcelable(AccessRequest.class.getClassLoader());
            uri = in.readParcelable(Uri.class.getClassLoader());
        }

        public static final Creator<AccessResult> CREATOR = new Creator<AccessResult>() {
            @Override
            public AccessResult createFromParcel(Parcel in) {
                return new AccessResult(in);
            }

            @Override
            public AccessResult[] newArray(int size) {
                return new AccessResult[size];
            }
        };

        public AccessRequest getRequest() {
            return request;
        }

        public AccessRequest getAccessRequest() {
            return request;
        }

        public Uri getUri() {
            return uri;
        }

        // The granted tree the result's documents are under.
        public Uri getTreeUri() {
            return uri;
        }

        @Override
        public int describeContents() {
            return 0;
        }


        @Override
        public String toString() {
            return "{" + request + "," + uri + "}";
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(request, flags);
            dest.writeParcelable(uri, flags);
        }
    }

    public static String toDocumentPath(String absPath, StorageVolume volume) throws FileNotFoundException {
        StorageEntry helper = volume == null ?
                StorageEntry.findByAbsPath(absPath) :
                StorageEntry.findByVolume(volume);
        String mountRoot = helper.findRootAbsPath(absPath);
        if (mountRoot == null) {
            throw new FileNotFoundException("Unrecognized absPath:" + absPath + " in StorageVolume:" + helper);
        }
        return helper.mRootId + ":" + absPath.substring(mountRoot.length());
    }

    public static String toDocumentId(String documentPath) throws FileNotFoundException {
        // Searching from index 1 keeps a colon in the first position from being taken as the
        // separator, so the storage name always has at least one character.
        int firstComma = documentPath.indexOf(':', 1);
        String storageName = documentPath.substring(0, firstComma);
        String subpath = documentPath.substring(firstComma + 1);
        // For "v1:DCIM/a", the storage name is "v1" and the subpath "DCIM/a" is escaped and
        // appended to that volume's document root. An empty subpath gives the root itself.
        // A document id has no slash after the colon: "v1:/DCIM/a" names "v1:DCIM/a".
        while (subpath.startsWith("/")) {
            subpath = subpath.substring(1);
        }
        // The storage name is looked up again, and the entry's own root id is what goes in front
        // of the colon.
        return StorageEntry.findByRootId(storageName).mRootId + ":" + (TextUtils.isEmpty(subpath) ? "" : subpath);
    }

    /**
     * True when querying the URI returns at least one row. A provider that rejects the URI with
     * IllegalArgumentException counts as absent. The cursor is closed on every path.
     */
    public static boolean documentExists(ContentResolver resolver, Uri uri) {
        Cursor c = null;
        try {
            c = resolver.query(uri, null, null, null, null);
            int count = c != null ? c.getCount() : 0;
            return count > 0;
        } catch (IllegalArgumentException e) {
            return false;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * With a usable grant, the document is created in its parent folder if it is missing, with a
     * MIME type guessed from the extension. It is then opened in "wt" mode, so existing content is
     * truncated. Without a result, or when no document URI can be built, the path is opened as a
     * plain file.
     */
    public static OutputStream openOutputStream(ContentResolver resolver, AccessResult result, String absPath) throws FileNotFoundException {
        if (result != null) {
            Uri documentUri = buildDocumentUri(result, absPath);
            if (documentUri != null) {
                if (!documentExists(resolver, documentUri)) {
                    Uri parentUri = buildDocumentUri(result, FileNames.parentOf(absPath));
                    String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(FileNames.extensionOf(absPath));
                    DocumentsContract.createDocument(resolver, parentUri, mime, FileNames.fileNameOf(absPath));
                }
                return resolver.openOutputStream(documentUri, "wt");
            }
        }
        return new FileOutputStream(absPath);
    }

    /**
     * A snapshot of one document row, taken when it was queried. depth is 0 for a document from
     * query and grows by one at each listChildren level.
     */
    public static final class DocumentInfo {
        public final int depth;

        public final Uri uri;

        public final String documentId, mimeType, displayName;
        public final int flags;
        public final long lastModified, size;

        /**
         * Reads the cursor's current row. Each column named here must be present, or
         * getColumnIndex gives -1 and the read fails.
         */
        private DocumentInfo(Uri documentUri, Cursor cursor, int depth) {
            this.depth = depth;
            uri = documentUri;
            documentId = cursor.getString(cursor.getColumnIndex(Document.COLUMN_DOCUMENT_ID));
            mimeType = cursor.getString(cursor.getColumnIndex(Document.COLUMN_MIME_TYPE));
            displayName = cursor.getString(cursor.getColumnIndex(Document.COLUMN_DISPLAY_NAME));
            lastModified = cursor.getLong(cursor.getColumnIndex(Document.COLUMN_LAST_MODIFIED));
            flags = cursor.getInt(cursor.getColumnIndex(Document.COLUMN_FLAGS));
            size = cursor.getLong(cursor.getColumnIndex(Document.COLUMN_SIZE));
        }

        /**
         * Reads the first row for uri and closes the cursor. An empty or null cursor raises
         * FileNotFoundException, and a rejected URI is rethrown as IOException.
         */
        public static DocumentInfo query(ContentResolver resolver, Uri uri) throws IOException {
            DocumentInfo info;
            try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
                if (cursor == null || !cursor.moveToFirst()) {
                    throw new FileNotFoundException("Uri query fails:" + uri);
                }
                info = new DocumentInfo(uri, cursor, 0);
            } catch (IllegalArgumentException e) {
                throw new IOException("Uri query fails:" + uri, e);
            }
            return info;
        }


        public List<DocumentInfo> listChildren(ContentResolver resolver) {
            return listChildrenFiltered(resolver, null);
        }

        /**
         * Must be called on a directory (asserted). Each child's URI is built under the same tree
         * as this one, and the child is at depth + 1. A null filter keeps every child. A rejected
         * child is still read from the cursor before it is dropped.
         */
        public List<DocumentInfo> listChildrenFiltered(ContentResolver resolver, Predicate<DocumentInfo> filter) {
            Utils.assertTrue("vnd.android.document/directory".equals(mimeType));
            List<DocumentInfo> childInfo = new ArrayList<>();
            try (Cursor cursor = resolver.query(DocumentsContract.buildChildDocumentsUriUsingTree(uri, documentId), null, null, null, null)) {
                if (cursor != null && cursor.getCount() != 0) {
                    int documentIdIndex = cursor.getColumnIndex(Document.COLUMN_DOCUMENT_ID);
                    while (cursor.moveToNext()) {
                        Uri _uri = DocumentsContract.buildDocumentUriUsingTree(uri, cursor.getString(documentIdIndex));
                        DocumentInfo _info = new DocumentInfo(_uri, cursor, depth + 1);
                        if (filter != null && !filter.test(_info)) {
                            continue;
                        }
                        childInfo.add(_info);
                    }
                }
            }
            return childInfo;
        }

        @NonNull
        @Override
        public String toString() {
            return "\n" + super.toString() + ":{" +
                    "\n\tDirectoryDepth:" + depth +
                    "\n\tUri:" + uri +
                    "\n\tDocumentId:" + documentId +
                    "\n\tDisplayName:" + displayName +
                    "\n\tMimeType:" + mimeType +
                    "\n\tFlags:" + flags +
                    "\n\tLastModified:" + lastModified +
                    "\n\tSize:" + size +
                    "}";
        }
    }

    /**
     * Hooks for copyDocuments and moveDocuments; the defaults copy everything and only log
     * failures. reuseExisting merges into an existing target directory of the same name.
     * includeParent makes moveDocuments also move sources that already sit directly in the target
     * folder.
     */
    public static class CopyListener {
        public boolean reuseExisting = true, includeParent = false;

        public void onCopied(Uri targetUri) {
        }

        /**
         * Called after each chunk written, with that chunk's byte count, not the running total.
         * Returning false cancels the copy, which then stops after the current document.
         */
        public boolean onProgress(int size) {
            return true;
        }

        /**
         * Called after each document is handled, with a null target if its creation failed.
         * Returning false stops the whole copy.
         */
        public boolean onCreated(DocumentInfo source, Uri target) {
            return true;
        }

        /**
         * Returning false skips this document, with its whole subtree if it is a directory, and
         * copying continues.
         */
        public boolean shouldCopy(DocumentInfo source) {
            return true;
        }

        public void onException(Uri sourceUri, Uri targetUri, Exception e) {
            Log.e("SafUtils", "onHandleException:\nsourceUri:" + sourceUri + "\ncreatedUri:" + targetUri);
            e.printStackTrace();
        }

        /**
         * The name given to the created target, and the name a reused directory is looked up by.
         */
        public String getTargetName(DocumentInfo source) {
            return source.displayName;
        }
    }

    /**
     * Copies the source bytes into the already created target through the shared buffer. It
     * returns false when either stream cannot be opened or onProgress cancels; bytes already
     * written stay in the target. Both streams are closed in finally, so a cancelled or failed
     * copy still releases them.
     */
    private static boolean copyStream(Context context, Uri sourceDocumentUri, Uri targetDocumentUri, CopyListener listener, byte[] buffer) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        BufferedInputStream is = null;
        BufferedOutputStream os = null;
        boolean copied = false;
        try {
            InputStream in = resolver.openInputStream(sourceDocumentUri);
            if (in != null) {
                is = new BufferedInputStream(in);
            }
            OutputStream out = resolver.openOutputStream(targetDocumentUri);
            if (out != null) {
                os = new BufferedOutputStream(out);
            }
            if (is == null || os == null) {
                return false;
            }
            int bytes;
            while ((bytes = is.read(buffer)) != -1) {
                os.write(buffer, 0, bytes);
                if (!listener.onProgress(bytes)) {
                    return false;
                }
            }
            copied = true;
            return true;
        } finally {
            if (is != null) {
                is.close();
            }
            if (os != null) {
                // The listener is told after the target stream is closed, and only when the copy completed.
                os.close();
                if (copied) {
                    listener.onCopied(targetDocumentUri);
                }
            }
        }
    }


    /**
     * Copies one document into targetParentUri and returns false when the whole operation should
     * stop. Files always get a newly created target. Directories reuse a same-named child when
     * reuseExisting is set, or else are created, and their children are copied into that target in
     * order. results records only files: source URI to target URI on success, or to null on
     * failure.
     */
    private static boolean copyDocument(Context context, DocumentInfo info, Uri targetParentUri, CopyListener listener, Map<Uri, Uri> results, byte[] buffer) {
        if (!listener.shouldCopy(info)) {
            return true;
        }
        // Set to false once a child asks to stop, so the remaining siblings are skipped and the
        // stop flows up to the caller.
        boolean recursively = true;

        ContentResolver contentResolver = context.getContentResolver();
        final boolean directory = DocumentsContract.Document.MIME_TYPE_DIR.equals(info.mimeType);
        // Without reuse, the children of a directory are copied straight into the target parent.
        Uri targetDocUri = targetParentUri;
        if (directory) {
            if (listener.reuseExisting) {
                targetDocUri = findChildDocumentUri(contentResolver, targetParentUri, listener.getTargetName(info));
            }
        } else {
            targetDocUri = null;
        }

        // If creation fails, the exception is reported and targetDocUri stays null. Only onCreated
        // is then called, with a null target.
        if (targetDocUri == null) {
            try {
                targetDocUri = DocumentsContract.createDocument(contentResolver, targetParentUri, info.mimeType, listener.getTargetName(info));
            } catch (FileNotFoundException | IllegalArgumentException e) {
                listener.onException(info.uri, null, e);
            }
        }

        if (targetDocUri != null) {
            if (DocumentsContract.Document.MIME_TYPE_DIR.equals(info.mimeType)) {
                for (DocumentInfo sub : info.listChildren(contentResolver)) {
                    if (recursively) {
                        recursively = copyDocument(context, sub, targetDocUri, listener, results, buffer);
                    } else {
                        break;
                    }
                }
            } else {
                boolean isSuccess;
                try {
                    isSuccess = copyStream(context, info.uri, targetDocUri, listener, buffer);
                } catch (IOException e) {
                    listener.onException(info.uri, targetDocUri, e);
                    isSuccess = false;
                }

                // A failed file copy maps to null and its partly written target is deleted, so the
                // target tree holds no truncated files.
                results.put(info.uri, isSuccess ? targetDocUri : null);
                if (!isSuccess) {
                    try {
                        DocumentsContract.deleteDocument(contentResolver, targetDocUri);
                    } catch (FileNotFoundException e) {
                        listener.onException(info.uri, targetDocUri, e);
                    }
                }
            }
        }
        // Stops the copy if the listener refuses after creation or if any descendant asked to
        // stop.
        return listener.onCreated(info, targetDocUri) && recursively;
    }

    /**
     * Both the target and every source must be document URIs inside granted trees. A source that
     * is not is reported and skipped. The target's folder chain is created once, just before the
     * first source that can be queried. A source whose query fails is printed and skipped. The
     * result map, of source file to target or null, is returned early when the listener stops the
     * copy.
     */
    public static Map<Uri, Uri> copyDocuments(Context context, @NonNull List<Uri> sourceDocuments, Uri targetParent, CopyListener listener) {
        Map<Uri, Uri> results = new HashMap<>();
        if (DocumentsContract.isTreeUri(targetParent) && DocumentsContract.isDocumentUri(context, targetParent)) {
            boolean directoryCreated = false;
            // One 8 KiB buffer is shared by every file copied in this call.
            byte[] buffer = new byte[8192];

            ContentResolver resolver = context.getContentResolver();
            for (int i = 0; i < sourceDocuments.size(); i++) {
                Uri sourceUri = sourceDocuments.get(i);
                if (!DocumentsContract.isTreeUri(sourceUri) || !DocumentsContract.isDocumentUri(context, sourceUri)) {
                    listener.onException(sourceUri, null, new IllegalArgumentException("Tree document uri is expected! sourceUri:" + sourceUri));
                    continue;
                }
                try {
                    DocumentInfo source = DocumentInfo.query(resolver, sourceUri);
                    if (!directoryCreated) {
                        directoryCreated = true;
                        createDirectories(context, targetParent);
                    }
                    if (!copyDocument(context, source, targetParent, listener, results, buffer)) {
                        return results;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            listener.onException(null, null, new IllegalArgumentException("Tree document uri is expected! targetParentUri:" + targetParent));
        }
        return results;
    }

    /**
     * Creates, one level at a time, each folder in treeUri's document id below the tree's root.
     * treeUri must carry a document id, because DocumentsContract.getDocumentId rejects a bare
     * tree URI with an uncaught IllegalArgumentException. It returns true also when the id is not
     * under the root and nothing is made. It returns false if a query or creation fails with
     * IOException.
     */
    public static boolean createDirectories(Context context, Uri treeUri) {
        if (!DocumentsContract.isTreeUri(treeUri)) {
            new IllegalArgumentException("Tree Uri is desired, but found:" + treeUri).printStackTrace();
            return false;
        }
        ContentResolver resolver = context.getContentResolver();
        Uri rootUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
        try {
            DocumentInfo currentDirectory = DocumentInfo.query(resolver, rootUri);
            String treeDocumentId = DocumentsContract.getDocumentId(treeUri);
            String parentDocumentId = DocumentsContract.getDocumentId(currentDirectory.uri);
            if (treeDocumentId.startsWith(parentDocumentId)) {
                // Example: a root id of v1: and a document id of v1:DCIM/Trips leave DCIM/Trips,
                // so DCIM is found or created under the root and then Trips under DCIM. Empty
                // pieces from doubled or leading slashes are skipped.
                String[] paths = treeDocumentId.substring(parentDocumentId.length()).split("/");
                for (String path : paths) {
                    if (!path.isEmpty()) {
                        List<DocumentInfo> childInfoList = currentDirectory.listChildrenFiltered(resolver, new Predicate<DocumentInfo>() {
                            @Override
                            public boolean test(DocumentInfo input) {
                                return input != null && DocumentsContract.Document.MIME_TYPE_DIR.equals(input.mimeType) && Objects.equals(path, input.displayName);
                            }
                        });
                        // Only directories with that exact display name count, and the first match
                        // is used when there are several.
                        if (childInfoList.size() == 0) {
                            // path directory not found, so create.
                            Uri childDocumentUri = DocumentsContract.createDocument(resolver, currentDirectory.uri, DocumentsContract.Document.MIME_TYPE_DIR, path);
                            currentDirectory = DocumentInfo.query(resolver, childDocumentUri);
                        } else {
                            currentDirectory = childInfoList.get(0);
                        }
                    }
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns true when the directory holds nothing but directories for which this also returns
     * true, including when it is empty. Example: if A holds an empty B and a file, B is deleted
     * and false is returned. If A holds only an empty B, nothing is deleted and true is returned,
     * leaving the deletion to the level above.
     */
    public static boolean pruneEmptyDirectories(ContentResolver resolver, DocumentInfo directory) {
        List<DocumentInfo> emptyDirectories = new ArrayList<>();
        boolean onlyEmptyDirectories = true;
        for (DocumentInfo child : directory.listChildren(resolver)) {
            if (DocumentsContract.Document.MIME_TYPE_DIR.equals(child.mimeType) && pruneEmptyDirectories(resolver, child)) {
                emptyDirectories.add(child);
            } else {
                onlyEmptyDirectories = false;
            }
        }
        // Empty subdirectories are only deleted here when this directory holds something else too.
        if (!onlyEmptyDirectories) {
            for (DocumentInfo child : emptyDirectories) {
                try {
                    if (!DocumentsContract.deleteDocument(resolver, child.uri)) {
                        Log.e("SafUtils", "deleteDocument fails:" + child.uri);
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        return onlyEmptyDirectories;
    }

    /**
     * Copies the sources with copyDocuments, then deletes each source file whose copy succeeded.
     * results holds only files, so source directories are never deleted here and remain, emptied
     * of moved files. Example: target v1:DCIM/ is trimmed to v1:DCIM, and source v1:DCIM/a.jpg,
     * whose parent is v1:DCIM, is skipped unless includeParent is set.
     */
    public static Map<Uri, Uri> moveDocuments(Context context, List<Uri> sourceUris, Uri targetParentUri, CopyListener listener) {
        String targetParentDocumentId = DocumentsContract.getDocumentId(targetParentUri);
        if (targetParentDocumentId.endsWith(File.separator)) {
            targetParentDocumentId = targetParentDocumentId.substring(0, targetParentDocumentId.length() - 1);
        }
        List<Uri> includedUris = new ArrayList<>(sourceUris.size());
        for (Uri uri : sourceUris) {
            if (!targetParentDocumentId.equals(FileNames.parentOf(DocumentsContract.getDocumentId(uri))) || listener.includeParent) {
                includedUris.add(uri);
            }
        }
        Map<Uri, Uri> copyResults = copyDocuments(context, includedUris, targetParentUri, listener);
        for (Map.Entry<Uri, Uri> entry : copyResults.entrySet()) {
            if (entry.getValue() != null) {
                try {
                    DocumentsContract.deleteDocument(context.getContentResolver(), entry.getKey());
                } catch (FileNotFoundException e) {
                    listener.onException(entry.getKey(), entry.getValue(), e);
                }
            }
        }
        return copyResults;
    }

    /**
     * Asks for write access to one path and passes the granted result to callback only when no
     * path was refused; a refusal shows a toast instead and callback is not called. A path on no
     * known volume makes an empty PathAccessResult, which has nothing refused, so callback then
     * receives null.
     */
    public static void requestAccessForPath(Activity activity, String path, Callback<AccessResult> callback){
        ResultMap.ResultMapCallback<PathAccessResult> legacyPermission = new ResultMap.ResultMapCallback<PathAccessResult>() {
            @Override
            public void onResult(PathAccessResult result) {
                if(result.getDenied().isEmpty()){
                    SafUtils.AccessResult accessResult = result.getResult();
                    callback.onResult(accessResult);
                }
                else{
                    Toast.makeText(activity, R.string.permission_deny, Toast.LENGTH_LONG).show();
                }
            }
        };

        try {
            new PathAccessRequest(true, path).requestAccessAs(activity, PathAccessResult.class, String.class, legacyPermission);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            legacyPermission.onResult(new PathAccessResult());
        }
    }

    /**
     * Does nothing for non-SAF writes. For SAF writes it closes closeParam, or logs a warning with
     * a stack trace when none was given.
     */
    public static void updateMediaStore(@NonNull Context context, String absPath, long dateTaken, String type,
                                        int size, @Nullable Integer width, @Nullable Integer height, String documentUri,
                                        double latitude, double longitude, boolean isSaf, @Nullable CloseParam closeParam) {
        if (! isSaf) {
            return;
        }
        if (closeParam != null) {
            closeParam.close();
        } else {
            Log.w("SafUtils", "updateMediaStoreIfNeed failed: isSAF but no closeParam", new Throwable());
        }
    }

    public interface Callback<T> {
        void onResult(T result);
    }

    /** The parts of a file path: its folder, its name and its extension (without the dot). */
    private static final class FileNames {
        /**
         * The text before the last slash: "a/b/c.jpg" gives "a/b", "/c" gives "", and a path with
         * no slash gives "".
         */
        static String parentOf(String path) {
            int slash = path.lastIndexOf('/');
            return slash < 0 ? "" : path.substring(0, slash);
        }

        /**
         * The text after the last slash, or the whole path when there is none.
         */
        static String fileNameOf(String path) {
            return path.substring(path.lastIndexOf('/') + 1);
        }

        /**
         * Taken from the file name only, so dots in folder names are ignored: "a.b/c.tar.gz" gives
         * "gz", "c" gives "", and ".nomedia" gives "nomedia".
         */
        static String extensionOf(String path) {
            String name = fileNameOf(path);
            int dot = name.lastIndexOf('.');
            return dot < 0 ? "" : name.substring(dot + 1);
        }
    }

    /** The document id of an absolute path on the volume (null: the volume that holds it). */
    public static String getDocIdFromAbsolutePath(String absPath, StorageVolume volume)
            throws FileNotFoundException {
        // Runs the same two steps as buildDocumentUri, stopping at the id: a FileNotFoundException
        // comes from a path outside the chosen volume's root.
        return toDocumentId(toDocumentPath(absPath, volume));
    }

    /** The absolute path of a document id of a storage volume ("primary:DCIM/a.jpg"). */
    public static String getAbsolutePathFromDocId(String docId) throws FileNotFoundException {
        // An id with no colon is taken to be a bare root id and maps to that root's absolute path.
        // Example: for "primary:DCIM/a.jpg", the primary entry's root path followed by
        // "/DCIM/a.jpg" is returned, and a subpath already starting with a slash gets no extra
        // one.
        int colon = docId.indexOf(':');
        String rootId = colon < 0 ? docId : docId.substring(0, colon);
        String subpath = colon < 0 ? "" : docId.substring(colon + 1);
        String root = StorageEntry.findByRootId(rootId).mRootAbsPath;
        return subpath.isEmpty() ? root : root + (subpath.startsWith("/") ? "" : "/") + subpath;
    }

    /** The access that the paths of a list need, one request for each volume and folder. */
    public static abstract class RequestClassifier<E> extends RequestMap<E> {
        /**
         * Passed to each AccessRequest that onClassify makes, so every request of one classifier
         * asks for the same access.
         */
        protected final boolean mIsWriting;

        /**
         * A null map is replaced by a new HashMap.
         */
        public RequestClassifier(boolean isWriting, Map<AccessRequest, List<E>> map) {
            super(false, map == null ? new HashMap<AccessRequest, List<E>>() : map);
            mIsWriting = isWriting;
        }

        /**
         * Maps one element to the request it needs. Equal requests collapse into one key, so
         * elements on the same volume and folder share one grant.
         */
        protected abstract AccessRequest onClassify(E element) throws FileNotFoundException;
    }

    /** The results of a RequestClassifier, each with the elements it grants. */
    public static class ResultMapping<E> extends ResultMap<E> {
    }

    /** The access one path needs. */
    public static class PathAccessRequest extends RequestClassifier<String> {
        /**
         * Classifies the single path straight away, so a path on no known volume fails here with
         * FileNotFoundException, before any access is asked for.
         */
        public PathAccessRequest(boolean isWriting, String absPath) throws FileNotFoundException {
            super(isWriting, null);
            List<String> paths = new ArrayList<>();
            paths.add(absPath);
            put(onClassify(absPath), paths);
        }

        @Override
        protected AccessRequest onClassify(String absPath) throws FileNotFoundException {
            return AccessRequest.fromAbsolutePath(absPath, null, mIsWriting);
        }
    }

    /** The result for the paths asked: the grant, and the paths it was refused for. */
    public static class PathAccessResult extends ResultMap<String> {
        /**
         * Needed by merge's general path, which builds results through the no-argument
         * constructor.
         */
        public PathAccessResult() {
        }

        /**
         * The (AccessResult, String) constructor that merge finds by reflection for the one-path,
         * one-result case.
         */
        public PathAccessResult(AccessResult result, String path) {
            List<String> paths = new ArrayList<>();
            paths.add(path);
            put(result, paths);
        }

        /**
         * Paths filed under results that EPhotoUtils considers empty, meaning their access was not
         * obtained.
         */
        public List<String> getDenied() {
            List<String> denied = new ArrayList<>();
            for (Entry<AccessResult, List<String>> entry : entrySet()) {
                if (EPhotoUtils.isResultEmpty(entry.getKey())) {
                    denied.addAll(entry.getValue());
                }
            }
            return denied;
        }

        /**
         * The first key that EPhotoUtils does not consider empty, or null when every key is empty
         * or there are none.
         */
        public AccessResult getResult() {
            for (AccessResult result : keySet()) {
                if (!EPhotoUtils.isResultEmpty(result)) return result;
            }
            return null;
        }
    }
}
