/*
 * Holds a check-in record that can be filled from the current row of a database Cursor, matching
 * columns by name. It records whether the created time was set explicitly.
 */
package com.teltario.socialnetwork.model;

import android.database.Cursor;

public class SocialNetworkCheckin extends SocialNetworkObject {

    
    /**
     * mSource is inherited; 1 is the source bit that SocialNetworkSource names "Facebook".
     */
    public SocialNetworkCheckin() {
        // Facebook
        mSource = 1;
    }

    /**
     * Calls this() first, so the source stays 1 when the row has no "source" column.
     * getColumnIndex returns -1 for a missing column, which skips that setter. The cursor must
     * already be positioned on a row.
     */
    public SocialNetworkCheckin(Cursor cursor) {
        this();
        int index;
        index = cursor.getColumnIndex("source");
        if (index >= 0) {
            setSource(cursor.getInt(index));
        }
        index = cursor.getColumnIndex("account");
        if (index >= 0) {
            setAccountName(cursor.getString(index));
        }
        index = cursor.getColumnIndex("checkin_id");
        if (index >= 0) {
            setId(cursor.getString(index));
        }
        index = cursor.getColumnIndex("author_id");
        if (index >= 0) {
            setAuthorId(cursor.getString(index));
        }
        index = cursor.getColumnIndex("created_time");
        if (index >= 0) {
            setCreatedTime(cursor.getLong(index));
        }
    }

    protected String mAuthorId;
    protected String mId;
    protected long mCreatedTime;
    protected SocialNetworkPage mPage;
    /**
     * Set to true only by setCreatedTime. A cursor with a created_time column therefore marks the
     * time as overridden even when its value is 0.
     */
    protected boolean mIsCreatedTimeOverrided;

    public void setAuthorId(String authorId) {
        mAuthorId = authorId;
    }

    public void setId(String id) {
        mId = id;
    }

    public void setCreatedTime(long createdTime) {
        mCreatedTime = createdTime;
        mIsCreatedTimeOverrided = true;
    }

    public void setPage(SocialNetworkPage page) {
        mPage = page;
    }

    public String getId() {
        return mId;
    }

    public String getAuthorId() {
        return mAuthorId;
    }

    public boolean isCreatedTimeOverrided() {
        return mIsCreatedTimeOverrided;
    }

    public long getCreatedTime() {
        return mCreatedTime;
    }

    public SocialNetworkPage getPage() {
        return mPage;
    }
}
