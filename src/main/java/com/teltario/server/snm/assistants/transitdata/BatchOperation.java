/*
 * Buffers ContentProviderOperation objects in the order they are added and hands the whole list to
 * ContentResolver.applyBatch for the one authority given at construction. The buffer is reused:
 * callers add operations, may check size, then call execute, which empties the buffer so the next
 * round starts fresh.
 */
package com.teltario.server.snm.assistants.transitdata;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.teltario.socialnetwork.util.LogUtils;

import java.util.ArrayList;

/**
 * Collects provider operations for one authority and applies them in one batch.
 */
public class BatchOperation {

    private final ContentResolver mResolver;
    private final String mAuthority;
    private final ArrayList<ContentProviderOperation> mOperations = new ArrayList<ContentProviderOperation>();

    public BatchOperation(Context context, String authority) {
        mResolver = context.getContentResolver();
        mAuthority = authority;
    }

    public int size() {
        return mOperations.size();
    }

    public void add(ContentProviderOperation cpo) {
        mOperations.add(cpo);
    }

    /**
     * Applies the pending operations and clears them; a failed batch is logged and dropped.
     */
    public ContentProviderResult[] execute() {
        // Null is returned both for an empty buffer and for a batch that threw, so the result
        // alone cannot tell these two cases apart.
        ContentProviderResult[] results = null;
        if (mOperations.size() == 0) {
            return results;
        }
        try {
            results = mResolver.applyBatch(mAuthority, mOperations);
        } catch (OperationApplicationException e) {
            LogUtils.e("BatchOperation", "storing social network data failed: " + e);
        } catch (RemoteException e) {
            LogUtils.e("BatchOperation", "storing social network data failed: " + e);
        }
        // Clearing runs after a failure too, so a failed batch is dropped rather than resent by
        // the next execute.
        mOperations.clear();
        return results;
    }
}
