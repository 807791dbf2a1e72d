package com.teltario.gallery.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public final class SqlUtils {
  public static List<String> getColumnNames(SQLiteDatabase db, String tableName) {
    List<String> columnNameList = new ArrayList<String>();
    Cursor cursor = null;
    String sql = "PRAGMA table_info("+tableName+")";
    try {
      cursor = db.rawQuery(sql, null);
      while (cursor.moveToNext()) {
        columnNameList.add(cursor.getString(1));
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return columnNameList;
  }
}
