package com.teltario.provider.socialnetwork;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteTransactionListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The database transactions of one provider call or batch: databases are started on first use,
 * marked successful when the work is done, and ended together when the call finishes.
 */
public class SocialNetworkTransaction {

    private final boolean mBatch;
    private final List<SQLiteDatabase> mDatabasesForTransaction = new ArrayList<SQLiteDatabase>();
    private final HashMap<String, SQLiteDatabase> mDatabaseTagMap = new HashMap<String, SQLiteDatabase>();
    private boolean mIsDirty;
    private boolean mYieldFailed;

    public SocialNetworkTransaction(boolean batch) {
        mBatch = batch;
    }

    public boolean isBatch() {
        return mBatch;
    }

    public boolean isDirty() {
        return mIsDirty;
    }

    public void markYieldFailed() {
        mYieldFailed = true;
    }

    public void startTransactionForDb(SQLiteDatabase db, String tag, SQLiteTransactionListener listener) {
        if (!hasDbInTransaction(tag)) {
            mDatabasesForTransaction.add(0, db);
            mDatabaseTagMap.put(tag, db);
            if (listener != null) {
                db.beginTransactionWithListener(listener);
            } else {
                db.beginTransaction();
            }
        }
    }

    public boolean hasDbInTransaction(String tag) {
        return mDatabaseTagMap.containsKey(tag);
    }

    public SQLiteDatabase getDbForTag(String tag) {
        return mDatabaseTagMap.get(tag);
    }

    /**
     * Marks every open transaction successful; a batch caller's mark is ignored by a non-batch
     * transaction and the other way round.
     */
    public void markSuccessful(boolean callerIsBatch) {
        if (!mBatch || callerIsBatch) {
            for (SQLiteDatabase db : mDatabasesForTransaction) {
                db.setTransactionSuccessful();
            }
        }
    }

    /**
     * Ends every open transaction (after a failed yield the database is no longer in one).
     */
    public void finish(boolean callerIsBatch) {
        if (!mBatch || callerIsBatch) {
            for (SQLiteDatabase db : mDatabasesForTransaction) {
                if (mYieldFailed && !db.isDbLockedByCurrentThread()) {
                    continue;
                }
                db.endTransaction();
            }
            mDatabasesForTransaction.clear();
            mDatabaseTagMap.clear();
            mIsDirty = false;
        }
    }
}
