/*
 * Loads every identity row once into in-memory maps keyed by identity id, then answers lookups of
 * name, linking token and ownership from those maps without touching the provider again. Head
 * pictures are different: getThumbnail opens and decodes a blob lazily on the first request for an
 * id and caches it, and clear or pause limit that work. withBackground turns whatever picture is
 * found, or the default head, into a fixed-size round badge. All map access is synchronized on the
 * holder, and init wipes and refills every map, so readers never see a mix of old and new
 * identities.
 */
package com.teltario.gallery.omlet;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.coremedia.iso.Hex;
import com.teltario.gallery.R;
import com.teltario.gallery.data.DataManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * The Omlet identities (the people of the chats, from OmletAPI.IDENTITY_URI): their names, the
 * linking token that ties the identities of one person together, which of them are the user's
 * own, and their round head pictures. One instance for the process, made by
 * getInstance(Context, DataManager) and read again by init.
 */
public class OmletIdentitiesThumbnailHolder {
    private static final String TAG = "OmletIdentitiesThumbnailHolder";
    /**
     * Side of the round head picture in pixels; with the padding on both sides a badge is 96 + 2 ×
     * 6 = 108 pixels wide and high.
     */
    private static final int HEAD_SIZE = 96;
    private static final int BACKGROUND_PADDING = 6;

    /**
     * Volatile so that the no-argument getInstance, which takes no lock, sees a holder only after
     * it has been fully read; it returns null until the two-argument getInstance has run.
     */
    private static volatile OmletIdentitiesThumbnailHolder sInstance;

    private final SparseArray<String> mNames = new SparseArray<String>();
    private final SparseIntArray mLinkingTokenIds = new SparseIntArray();
    private final SparseArray<String> mThumbnailUrls = new SparseArray<String>();
    private final SparseArray<Bitmap> mThumbnails = new SparseArray<Bitmap>();
    private final HashSet<Integer> mOwned = new HashSet<Integer>();
    private Context mContext;
    private Bitmap mDefaultHead;
    private boolean mPaused;

    private OmletIdentitiesThumbnailHolder() {
    }

    public static OmletIdentitiesThumbnailHolder getInstance() {
        return sInstance;
    }

    /**
     * Synchronized on the class, so two first callers can't build two holders; init finishes
     * before the holder is published.
     */
    public static synchronized OmletIdentitiesThumbnailHolder getInstance(Context context,
            DataManager dataManager) {
        if (sInstance == null) {
            OmletIdentitiesThumbnailHolder holder = new OmletIdentitiesThumbnailHolder();
            holder.init(context);
            sInstance = holder;
        }
        return sInstance;
    }

    /** Reads the identities again from the Omlet app; none without it. */
    public synchronized void init(Context context) {
        // The application context is kept, so the holder never holds on to an activity.
        mContext = context.getApplicationContext();
        // A new init undoes pause, so head pictures are read again.
        mPaused = false;
        mNames.clear();
        mLinkingTokenIds.clear();
        mThumbnailUrls.clear();
        mThumbnails.clear();
        mOwned.clear();
        Cursor cursor = mContext.getContentResolver().query(OmletAPI.IDENTITY_URI,
                new String[] {"Id", "Name", "Owned", "LinkingTokenId", "ThumbnailHash"},
                null, null, null);
        // A null cursor means the identity provider isn't there; the maps stay empty, every name
        // is null and every token is -1.
        if (cursor == null) return;
        try {
            while (cursor.moveToNext()) {
                int id = cursor.getInt(0);
                mNames.put(id, cursor.getString(1));
                if (cursor.getInt(2) != 0) mOwned.add(id);
                // A null token is stored as -1, the same value getLinkingTokenId returns for an
                // unknown id, so both look unlinked.
                mLinkingTokenIds.put(id, cursor.isNull(3) ? -1 : cursor.getInt(3));
                byte[] hash = cursor.getBlob(4);
                if (hash != null) {
                    mThumbnailUrls.put(id, "content://mobisocial.osm/blobs/" + Hex.encodeHex(hash));
                }
            }
        } finally {
            cursor.close();
        }
    }

    /** The identity's linking token; -1 for an identity that is linked to none. */
    public synchronized int getLinkingTokenId(int id) {
        return mLinkingTokenIds.get(id, -1);
    }

    /**
     * A scan over all identities; asked for -1 it returns every identity stored without a token.
     */
    public synchronized ArrayList<Integer> getIdsWithSameLinkingTokenId(int linkingTokenId) {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i < mLinkingTokenIds.size(); i++) {
            if (mLinkingTokenIds.valueAt(i) == linkingTokenId) ids.add(mLinkingTokenIds.keyAt(i));
        }
        return ids;
    }

    public synchronized boolean isOwner(int id) {
        return mOwned.contains(id);
    }

    public synchronized String getName(int id) {
        return mNames.get(id);
    }

    /** The identity's head picture, null when it has none on the device. */
    public synchronized Bitmap getThumbnail(int id) {
        Bitmap thumbnail = mThumbnails.get(id);
        String url = mThumbnailUrls.get(id);
        // The blob is opened only when nothing is cached, the identity has a hash and the holder
        // isn't paused; a failed decode isn't cached, so the read is tried again on the next call.
        if (thumbnail == null && url != null && !mPaused) {
            try (InputStream in = mContext.getContentResolver().openInputStream(Uri.parse(url))) {
                thumbnail = in == null ? null : BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.w(TAG, "no head picture for " + id, e);
            }
            if (thumbnail != null) mThumbnails.put(id, thumbnail);
        }
        return thumbnail;
    }

    /** The head picture (or the default head) in a round frame. */
    public Bitmap getThumbnailWithBackground(int id) {
        Bitmap thumbnail = getThumbnail(id);
        // Any identity without a readable picture gets the default head in the same frame.
        return withBackground(thumbnail != null ? thumbnail : getDefaultHead());
    }

    public Bitmap getDefaultHeadIconWithBackground() {
        return withBackground(getDefaultHead());
    }

    public int getRoundBitmapWithBackgroundsHeight() {
        return HEAD_SIZE + BACKGROUND_PADDING * 2;
    }

    /** Drops the loaded pictures; they are read again when asked for. */
    public synchronized void clear(Context context) {
        mThumbnails.clear();
    }

    /** No more pictures are read until init runs again. */
    public synchronized void pause() {
        mPaused = true;
    }

    /**
     * Decoded from resources on first use and kept until the process ends; clear doesn't drop it.
     */
    private synchronized Bitmap getDefaultHead() {
        if (mDefaultHead == null) {
            mDefaultHead = BitmapFactory.decodeResource(mContext.getResources(),
                    R.drawable.ic_default_contact_small);
        }
        return mDefaultHead;
    }

    private static Bitmap withBackground(Bitmap head) {
        int size = HEAD_SIZE + BACKGROUND_PADDING * 2;
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        // A white disc over the whole 108-pixel square forms the ring.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        if (head != null) {
            // The head is stretched to 96 × 96 whatever its shape, so a non-square picture is
            // distorted rather than cropped.
            Bitmap scaled = Bitmap.createScaledBitmap(head, HEAD_SIZE, HEAD_SIZE, true);
            Paint headPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            headPaint.setShader(new android.graphics.BitmapShader(scaled,
                    android.graphics.Shader.TileMode.CLAMP, android.graphics.Shader.TileMode.CLAMP));
            // The shift comes before the draw because the shader follows the canvas matrix; the
            // picture's 0..96 area then lines up with the circle at 6..102, leaving a 6-pixel
            // white ring.
            canvas.translate(BACKGROUND_PADDING, BACKGROUND_PADDING);
            canvas.drawCircle(HEAD_SIZE / 2f, HEAD_SIZE / 2f, HEAD_SIZE / 2f, headPaint);
        }
        return result;
    }
}
