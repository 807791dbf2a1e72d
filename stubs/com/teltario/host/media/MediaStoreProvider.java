/*
 * Stand-in (host): the device's media store, which Robolectric lacks. A ContentProvider under the
 * authority "media" over one folder of pictures and videos: it lists them as the platform's
 * MediaStore does (content://media/external/{images,video}/media, .../file, a row for every folder
 * and file, an item's parent its folder's row), with the same columns, and takes inserts, updates
 * and deletes (a deleted row's file is deleted with it). It answers the media scanner's
 * "scan_file" call (MediaScannerConnection): the rows of the path are added, updated or dropped.
 * Host.prepare registers it with the folder that the start is given (--media DIR).
 */
package com.teltario.host.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import java.io.DataInput;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

public class MediaStoreProvider extends ContentProvider {
    private static final String TAG = "MediaStoreProvider";
    public static final String AUTHORITY = "media";

    private static final int IMAGES = 1;
    private static final int IMAGES_ID = 2;
    private static final int VIDEO = 3;
    private static final int VIDEO_ID = 4;
    private static final int FILES = 5;
    private static final int FILES_ID = 6;

    // media_type values of the platform's Files table (0: no media, e.g. a folder or a hidden file)
    private static final int TYPE_NONE = 0;
    private static final int TYPE_IMAGE = 1;
    private static final int TYPE_VIDEO = 3;
    // the format of a folder's row (MtpConstants.FORMAT_ASSOCIATION)
    private static final int FORMAT_FOLDER = 0x3001;
    // the uuid of an MP4's XMP box
    private static final UUID XMP_UUID = UUID.fromString("be7acfcb-97a9-42e8-9c71-999491e3afac");

    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        for (String volume : new String[] {"external", "external_primary"}) {
            sMatcher.addURI(AUTHORITY, volume + "/images/media", IMAGES);
            sMatcher.addURI(AUTHORITY, volume + "/images/media/#", IMAGES_ID);
            sMatcher.addURI(AUTHORITY, volume + "/video/media", VIDEO);
            sMatcher.addURI(AUTHORITY, volume + "/video/media/#", VIDEO_ID);
            sMatcher.addURI(AUTHORITY, volume + "/file", FILES);
            sMatcher.addURI(AUTHORITY, volume + "/file/#", FILES_ID);
        }
    }

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " _data TEXT UNIQUE, _display_name TEXT, title TEXT, mime_type TEXT,"
                + " media_type INTEGER, bucket_id INTEGER, bucket_display_name TEXT,"
                + " datetaken INTEGER, date_added INTEGER, date_modified INTEGER, _size INTEGER,"
                + " width INTEGER, height INTEGER, orientation INTEGER DEFAULT 0,"
                + " latitude REAL DEFAULT 0, longitude REAL DEFAULT 0, duration INTEGER DEFAULT 0,"
                + " resolution TEXT, description TEXT, is_pending INTEGER DEFAULT 0,"
                + " volume_name TEXT DEFAULT 'external_primary', relative_path TEXT, parent INTEGER, format INTEGER, xmp BLOB)");
        mDb.execSQL("CREATE VIEW images AS SELECT * FROM files WHERE media_type = " + TYPE_IMAGE);
        mDb.execSQL("CREATE VIEW video AS SELECT * FROM files WHERE media_type = " + TYPE_VIDEO);
        return true;
    }

    /**
     * What the platform's media scanner does for a path: a folder gets its row and those of what
     * it holds (its sub-folders too), a file its row; the rows of what is no longer there are
     * dropped. Returns the path's Uri, or null when it is gone.
     */
    public synchronized Uri scan(File file) {
        long id = scanPath(file);
        notifyChange();
        if (id < 0) return null;
        // an image's or video's Uri in its collection, another file's in the files table
        Cursor c = mDb.query("files", new String[] {"media_type"}, "_id = ?",
                new String[] {String.valueOf(id)}, null, null, null);
        try {
            int type = c.moveToFirst() ? c.getInt(0) : TYPE_NONE;
            String collection = type == TYPE_IMAGE ? "images/media" : type == TYPE_VIDEO ? "video/media" : "file";
            return ContentUris.withAppendedId(Uri.parse("content://" + AUTHORITY + "/external/" + collection), id);
        } finally {
            c.close();
        }
    }

    private long scanPath(File file) {
        String path = file.getAbsolutePath();
        if (!file.exists()) {
            mDb.delete("files", "_data = ? OR substr(_data, 1, ?) = ?",
                    new String[] {path, String.valueOf(path.length() + 1), path + "/"});
            return -1;
        }
        long id = rowOf(path);
        if (file.isDirectory()) {
            if (id < 0) id = insertFolder(file);
            File[] files = file.listFiles();
            if (files != null) {
                Arrays.sort(files);
                for (File child : files) {
                    scanPath(child);
                }
            }
            Cursor c = mDb.query("files", new String[] {"_data"}, "parent = ?",
                    new String[] {String.valueOf(id)}, null, null, null);
            try {
                while (c.moveToNext()) {
                    if (!new File(c.getString(0)).exists()) scanPath(new File(c.getString(0)));
                }
            } finally {
                c.close();
            }
        } else {
            ContentValues values = describe(file, mimeTypeOf(file.getName()), new ContentValues());
            values.put("_data", path);
            if (id < 0) {
                id = mDb.insert("files", null, values);
            } else {
                mDb.update("files", values, "_id = ?", new String[] {String.valueOf(id)});
            }
        }
        return id;
    }

    /** The media scanner's call: "scan_file" with the path, answered with the path's Uri. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        if ("scan_file".equals(method) && arg != null) {
            out.putParcelable(Intent.EXTRA_STREAM, scan(new File(arg)));
        }
        return out;
    }

    private long rowOf(String path) {
        Cursor c = mDb.query("files", new String[] {"_id"}, "_data = ?", new String[] {path},
                null, null, null);
        try {
            return c.moveToFirst() ? c.getLong(0) : -1;
        } finally {
            c.close();
        }
    }

    /** A folder's row, as the platform keeps one for every folder: its items' parent. */
    private long insertFolder(File folder) {
        ContentValues values = new ContentValues();
        values.put("_data", folder.getAbsolutePath());
        values.put("_display_name", folder.getName());
        values.put("title", folder.getName());
        values.put("format", FORMAT_FOLDER);
        values.put("media_type", TYPE_NONE);
        values.put("date_modified", folder.lastModified() / 1000);
        File parent = folder.getParentFile();
        values.put("parent", parent == null ? 0 : Math.max(0, rowOf(parent.getAbsolutePath())));
        return mDb.insert("files", null, values);
    }

    /** The folder's row id, its row made when it has none. */
    private long folderRow(File folder) {
        long id = rowOf(folder.getAbsolutePath());
        return id >= 0 ? id : insertFolder(folder);
    }

    /** In a folder whose name starts with a dot, or under one holding ".nomedia", a file is no media. */
    private static boolean hidden(File file) {
        for (File dir = file.getParentFile(); dir != null; dir = dir.getParentFile()) {
            if (dir.getName().startsWith(".") || new File(dir, ".nomedia").exists()) return true;
        }
        return false;
    }

    private static String mimeTypeOf(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        int dot = n.lastIndexOf('.');
        String ext = dot < 0 ? "" : n.substring(dot + 1);
        switch (ext) {
            case "jpg": case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            case "gif": return "image/gif";
            case "webp": return "image/webp";
            case "bmp": return "image/bmp";
            case "heic": return "image/heic";
            case "mp4": return "video/mp4";
            case "3gp": return "video/3gpp";
            case "mkv": return "video/x-matroska";
            case "webm": return "video/webm";
            case "mov": return "video/quicktime";
            default: return null;
        }
    }

    /** The columns that the file itself gives: folder, names, type, dates, size, pixel size, XMP. */
    private ContentValues describe(File file, String mime, ContentValues values) {
        String name = file.getName();
        File parent = file.getParentFile();
        boolean image = mime != null && mime.startsWith("image/");
        values.put("_display_name", name);
        if (!values.containsKey("title")) {
            int dot = name.lastIndexOf('.');
            values.put("title", dot > 0 ? name.substring(0, dot) : name);
        }
        values.put("mime_type", mime);
        values.put("media_type", mime == null || hidden(file) ? TYPE_NONE : image ? TYPE_IMAGE : TYPE_VIDEO);
        if (parent != null) {
            values.put("bucket_id", parent.getAbsolutePath().toLowerCase().hashCode());
            values.put("parent", folderRow(parent));
            values.put("bucket_display_name", parent.getName());
        }
        long modified = file.lastModified();
        values.put("date_modified", modified / 1000);
        values.put("date_added", modified / 1000);
        values.put("_size", file.length());
        long taken = modified;
        if (image) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            values.put("width", Math.max(0, options.outWidth));
            values.put("height", Math.max(0, options.outHeight));
            if ("image/jpeg".equals(mime)) {
                taken = readExif(file, values, taken);
            }
        } else if (mime != null) {
            try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                values.put("xmp", readXmp(in, "", 0, in.length()));
            } catch (IOException e) {
                Log.w(TAG, "no XMP in " + file, e);
            }
        }
        if (!values.containsKey("datetaken")) values.put("datetaken", taken);
        return values;
    }

    private static long readExif(File file, ContentValues values, long taken) {
        try {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            String date = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
            if (date != null) {
                taken = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(date).getTime();
            }
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90: values.put("orientation", 90); break;
                case ExifInterface.ORIENTATION_ROTATE_180: values.put("orientation", 180); break;
                case ExifInterface.ORIENTATION_ROTATE_270: values.put("orientation", 270); break;
                default: break;
            }
            float[] latLong = new float[2];
            if (exif.getLatLong(latLong)) {
                values.put("latitude", latLong[0]);
                values.put("longitude", latLong[1]);
            }
            values.put("xmp", exif.getAttributeBytes(ExifInterface.TAG_XMP));
        } catch (IOException | ParseException | RuntimeException e) {
            Log.w(TAG, "no exif in " + file, e);
        }
        return taken;
    }

    /**
     * The XMP packet of an MP4 in its boxes from start to end, as the platform's scanner reads it: the content of its
     * XMP box (uuid XMP_UUID, or moov/udta/XMP_), else null.
     */
    private static byte[] readXmp(RandomAccessFile in, String parent, long start, long end) throws IOException {
        for (long at = start, size; at + 8 <= end; at += size) {
            in.seek(at);
            byte[] type = new byte[4];
            size = boxSize(in, type, at, end);
            if (size < 0) return null;
            String path = parent + new String(type, StandardCharsets.ISO_8859_1);
            if (path.equals("moov") || path.equals("moov/udta")) {
                byte[] xmp = readXmp(in, path + "/", in.getFilePointer(), at + size);
                if (xmp != null) return xmp;
            } else if (path.equals("moov/udta/XMP_") || path.equals("uuid") && at + size - in.getFilePointer() >= 16
                    && new UUID(in.readLong(), in.readLong()).equals(XMP_UUID)) {
                byte[] xmp = new byte[(int) (at + size - in.getFilePointer())];
                in.readFully(xmp);
                return xmp;
            }
        }
        return null;
    }

    /**
     * The size of the MP4 box at 'at' whose header 'in' reads next (its type into 'type'); -1 when the box doesn't fit
     * between its header and end, as in a file cut short (the device's media framework and scanner then stop reading).
     */
    public static long boxSize(DataInput in, byte[] type, long at, long end) throws IOException {
        long size = in.readInt() & 0xFFFFFFFFL;
        in.readFully(type);
        int header = 8;
        if (size == 1) {
            size = in.readLong();
            header = 16;
        }
        if (size == 0) size = end - at;
        return size < header || at + size > end ? -1 : size;
    }

    private static String tableOf(int match) {
        switch (match) {
            case IMAGES:
            case IMAGES_ID:
                return "images";
            case VIDEO:
            case VIDEO_ID:
                return "video";
            case FILES:
            case FILES_ID:
                return "files";
            default:
                return null;
        }
    }

    private static boolean hasId(int match) {
        return match == IMAGES_ID || match == VIDEO_ID || match == FILES_ID;
    }

    /**
     * The selection limited to the uri's media type and id (updates and deletes go to files); the id is the first of
     * whereArgs.
     */
    private static String where(Uri uri, int match, String selection) {
        StringBuilder sb = new StringBuilder();
        if (match == IMAGES || match == IMAGES_ID) sb.append("media_type = " + TYPE_IMAGE);
        if (match == VIDEO || match == VIDEO_ID) sb.append("media_type = " + TYPE_VIDEO);
        if (hasId(match)) {
            if (sb.length() > 0) sb.append(" AND ");
            sb.append("_id = ?");
        }
        if (!TextUtils.isEmpty(selection)) {
            if (sb.length() > 0) sb.append(" AND ");
            sb.append('(').append(selection).append(')');
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    /** The selection's arguments, for an item's uri its id first. */
    private static String[] whereArgs(Uri uri, int match, String[] selectionArgs) {
        if (!hasId(match)) return selectionArgs;
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[n + 1];
        args[0] = String.valueOf(ContentUris.parseId(uri));
        if (n > 0) System.arraycopy(selectionArgs, 0, args, 1, n);
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        int match = sMatcher.match(uri);
        String table = tableOf(match);
        if (table == null) {
            Log.w(TAG, "unknown uri " + uri);
            return null;
        }
        Cursor cursor = mDb.query(table, projection, where(uri, match, selection), whereArgs(uri, match, selectionArgs),
                null, null, sortOrder, uri.getQueryParameter("limit"));
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        int match = sMatcher.match(uri);
        if (!hasId(match)) return null;
        Cursor c = mDb.query("files", new String[] {"mime_type"}, "_id = ?",
                new String[] {String.valueOf(ContentUris.parseId(uri))}, null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        int match = sMatcher.match(uri);
        if (tableOf(match) == null || hasId(match) || values == null) return null;
        ContentValues row = new ContentValues(values);
        String data = row.getAsString("_data");
        String mime = row.getAsString("mime_type");
        if (data != null) {
            File file = new File(data);
            if (mime == null) mime = mimeTypeOf(file.getName());
            if (mime != null) {
                describe(file, mime, row);
            } else if (!row.containsKey("parent") && file.getParentFile() != null) {
                row.put("parent", folderRow(file.getParentFile()));
            }
        }
        if (!row.containsKey("media_type")) {
            row.put("media_type", match == VIDEO ? TYPE_VIDEO : match == IMAGES ? TYPE_IMAGE : TYPE_NONE);
        }
        long id = mDb.insert("files", null, row);
        if (id < 0) return null;
        notifyChange();
        return ContentUris.withAppendedId(uri, id);
    }

    /** A change in the one table is a change of the images, the videos and the files. */
    private void notifyChange() {
        for (String path : new String[] {"images/media", "video/media", "file"}) {
            getContext().getContentResolver().notifyChange(
                    Uri.parse("content://" + AUTHORITY + "/external/" + path), null);
        }
    }

    /** As the platform's media store, deleting an item deletes its file (a folder only when empty). */
    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = sMatcher.match(uri);
        if (tableOf(match) == null) return 0;
        String where = where(uri, match, selection);
        String[] args = whereArgs(uri, match, selectionArgs);
        Cursor c = mDb.query("files", new String[] {"_data"}, where, args, null, null, null);
        try {
            while (c.moveToNext()) {
                if (c.getString(0) != null) new File(c.getString(0)).delete();
            }
        } finally {
            c.close();
        }
        int count = mDb.delete("files", where, args);
        if (count > 0) notifyChange();
        return count;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = sMatcher.match(uri);
        if (tableOf(match) == null) return 0;
        int count = mDb.update("files", values, where(uri, match, selection),
                whereArgs(uri, match, selectionArgs));
        if (count > 0) notifyChange();
        return count;
    }

    /** An item's file, opened for reading (or writing, as mode asks). */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        int match = sMatcher.match(uri);
        if (!hasId(match)) throw new FileNotFoundException(uri.toString());
        Cursor c = mDb.query("files", new String[] {"_data"}, "_id = ?",
                new String[] {String.valueOf(ContentUris.parseId(uri))}, null, null, null);
        try {
            if (!c.moveToFirst() || c.getString(0) == null) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
        } finally {
            c.close();
        }
    }
}
