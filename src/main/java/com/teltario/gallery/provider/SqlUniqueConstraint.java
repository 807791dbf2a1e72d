/*
 * Builds, from a list of column names, the SQL pieces for a unique constraint over those columns.
 * It also builds an ORDER BY clause and a ContentValues comparator, both of which sort by the text
 * form of each column in turn. The columns keep their given order in all three pieces.
 */
package com.teltario.gallery.provider;

import android.content.ContentValues;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class SqlUniqueConstraint {
    public final String[] mColumnNames;
    public final String mCreateClause;
    public final String mOrderClause;
    public final Comparator<ContentValues> mContentValuesComparator;

    public SqlUniqueConstraint(final String... columnNames) {
        mColumnNames = columnNames;
        // For columns ("a", "b") this gives "unique (a, b)".
        mCreateClause = "unique (" + TextUtils.join(", ", columnNames) + ")";
        List<String> orders = new ArrayList<>(columnNames.length);
        for (String columnName : columnNames) {
            // Each column is cast to text and ordered with binary collation.
            orders.add("cast(" + columnName + " as text) collate binary ASC");
        }
        // For ("a", "b") this gives "cast(a as text) collate binary ASC, cast(b as text) collate
        // binary ASC", so numbers sort as text and "10" comes before "9".
        mOrderClause = TextUtils.join(", ", orders);
        mContentValuesComparator = new Comparator<ContentValues>() {
            @Override
            public int compare(ContentValues lhs, ContentValues rhs) {
                // Compares the columns as strings from first to last, like mOrderClause, and stops
                // at the first column that differs. Both sides must hold a value for every column.
                for (int i = 0; i < columnNames.length; i++) {
                    String columnName = columnNames[i];
                    int columnResult = lhs.getAsString(columnName).compareTo(rhs.getAsString(columnName));
                    // The last column's result is returned even when it is zero, so the return
                    // below is reached only for an empty column list.
                    if (i == columnNames.length - 1 || columnResult != 0) {
                        return columnResult;
                    }
                }
                return 0;
            }
        };
    }
}
