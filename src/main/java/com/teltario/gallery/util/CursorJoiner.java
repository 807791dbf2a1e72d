/*
 * Keeps the result of the last step so that the next call first advances the cursor or cursors
 * that step used up, then compares the rows now under both cursors. hasNext works out from that
 * same result whether any row is left. Both cursors must be sorted ascending on the key columns,
 * in the order that compare uses: string order, or numeric order when the flag is set. After each
 * next, the caller reads the current rows straight from the two cursors.
 */
package com.teltario.gallery.util;

import android.database.Cursor;

import java.util.Iterator;

/**
 * Walks two cursors sorted on the same key columns side by side, as android.database.CursorJoiner
 * does, and tells for each step whether the key is in the left cursor only, the right only, or
 * both. With numeric keys (the flag), the columns compare as numbers ("9" before "10").
 */
public final class CursorJoiner implements Iterator<CursorJoiner.Result>, Iterable<CursorJoiner.Result> {
    private final Cursor mCursorLeft;
    private final Cursor mCursorRight;
    private final int[] mColumnsLeft;
    private final int[] mColumnsRight;
    private final boolean mNumeric;
    private boolean mCompareResultIsValid;
    private Result mCompareResult;

    public enum Result {
        RIGHT,
        LEFT,
        BOTH
    }

    public CursorJoiner(Cursor cursorLeft, String[] columnNamesLeft,
            Cursor cursorRight, String[] columnNamesRight, boolean numeric) {
        // A column-count mismatch throws before either cursor is moved.
        if (columnNamesLeft.length != columnNamesRight.length) {
            throw new IllegalArgumentException(
                    "you must have the same number of columns on the left and right");
        }
        mCursorLeft = cursorLeft;
        mCursorRight = cursorRight;
        mNumeric = numeric;
        // Both cursors start on their first rows, and the result is invalid, so the first next
        // compares these rows without advancing.
        mCursorLeft.moveToFirst();
        mCursorRight.moveToFirst();
        mCompareResultIsValid = false;
        mColumnsLeft = buildColumnIndiciesArray(cursorLeft, columnNamesLeft);
        mColumnsRight = buildColumnIndiciesArray(cursorRight, columnNamesRight);
    }

    public Iterator<Result> iterator() {
        return this;
    }

    private int[] buildColumnIndiciesArray(Cursor cursor, String[] columnNames) {
        int[] columns = new int[columnNames.length];
        for (int i = 0; i < columnNames.length; i++) {
            columns[i] = cursor.getColumnIndexOrThrow(columnNames[i]);
        }
        return columns;
    }

    public boolean hasNext() {
        if (mCompareResultIsValid) {
            switch (mCompareResult) {
                case BOTH:
                    // BOTH: the next call advances both cursors, so a row remains if either cursor
                    // is not on its last row. For example, left on its last row and right not
                    // gives true.
                    return !mCursorLeft.isLast() || !mCursorRight.isLast();
                case LEFT:
                    // LEFT: only the left cursor will advance, so a row remains if left is not on
                    // its last row or right still has a row of its own.
                    return !mCursorLeft.isLast() || !mCursorRight.isAfterLast();
                case RIGHT:
                    // RIGHT mirrors LEFT, with the roles of the two cursors swapped.
                    return !mCursorLeft.isAfterLast() || !mCursorRight.isLast();
                default:
                    throw new IllegalStateException("bad value for mCompareResult, " + mCompareResult);
            }
        } else {
            // Before the first next, a step exists if either cursor has any row; two empty cursors
            // give false.
            return !mCursorLeft.isAfterLast() || !mCursorRight.isAfterLast();
        }
    }

    public Result next() {
        if (!hasNext()) {
            throw new IllegalStateException("you must only call next() when hasNext() is true");
        }
        incrementCursors();

        // After advancing, a cursor past its end means only the other side still has rows.
        boolean hasLeft = !mCursorLeft.isAfterLast();
        boolean hasRight = !mCursorRight.isAfterLast();

        if (hasLeft && hasRight) {
            int compare = compare();
            // A negative result means the left key is smaller and has no match yet, so LEFT. For
            // example, left "a" and right "b" give LEFT, and the following next advances only the
            // left cursor.
            mCompareResult = compare < 0 ? Result.LEFT : compare > 0 ? Result.RIGHT : Result.BOTH;
        } else if (hasLeft) {
            mCompareResult = Result.LEFT;
        } else {
            // This branch is reached only with the right cursor holding a row, because hasNext
            // passed and the left cursor has none.
            mCompareResult = Result.RIGHT;
        }
        mCompareResultIsValid = true;
        return mCompareResult;
    }

    public void remove() {
        throw new UnsupportedOperationException("not implemented");
    }

    private int compare() {
        for (int i = 0; i < mColumnsLeft.length; i++) {
            int c;
            if (mNumeric) {
                // Numeric keys compare as longs, so 9 comes before 10. As strings, "10" would come
                // before "9".
                c = Long.compare(mCursorLeft.getLong(mColumnsLeft[i]),
                        mCursorRight.getLong(mColumnsRight[i]));
            } else {
                String left = mCursorLeft.getString(mColumnsLeft[i]);
                String right = mCursorRight.getString(mColumnsRight[i]);
                // A null sorts before any string, and two nulls count as equal.
                c = left == null ? (right == null ? 0 : -1) : right == null ? 1 : left.compareTo(right);
            }
            // The first column that differs decides; later columns only break ties.
            if (c != 0) return c;
        }
        return 0;
    }

    private void incrementCursors() {
        // Nothing advances on the first call. After advancing, the flag is cleared until next
        // stores the new result.
        if (mCompareResultIsValid) {
            switch (mCompareResult) {
                case LEFT:
                    mCursorLeft.moveToNext();
                    break;
                case RIGHT:
                    mCursorRight.moveToNext();
                    break;
                case BOTH:
                    mCursorLeft.moveToNext();
                    mCursorRight.moveToNext();
                    break;
            }
            mCompareResultIsValid = false;
        }
    }
}
