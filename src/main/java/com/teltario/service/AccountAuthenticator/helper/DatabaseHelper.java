/*
 * Creates and seeds the SQLite catalog that CloudsProvider reads: cloud definitions, intent
 * actions, locale and caller-app bit flags, a relation table that links them, and an empty
 * authtokens table. SQLiteOpenHelper calls onCreate for a new file, and calls onUpgrade or
 * onDowngrade when the stored version differs from the constructor's. Both of those drop every
 * table and reseed it, discarding saved tokens.
 */
package com.teltario.service.AccountAuthenticator.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;

public class DatabaseHelper extends SQLiteOpenHelper {
    private final String TAG = "ASUSAccount";

    public DatabaseHelper(Context context, String name) {
        // Changing this version number in either direction triggers the drop-and-reseed path on
        // the next open.
        super(context, name, null, 20151225);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            createDataBase(db);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion,
                          int newVersion) {
        try {
            // Tables are dropped first because these CREATE TABLE statements lack IF NOT EXISTS
            // and would fail on existing tables.
            cleanDatabase(db);
            createDataBase(db);
        } catch (IOException e) {
            throw new Error("Error onUpgrade database");
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion,
                            int newVersion) {
        try {
            cleanDatabase(db);
            createDataBase(db);
        } catch (IOException e) {
            throw new Error("Error onDowngrade database");
        }
    }

    private void createDataBase(SQLiteDatabase db) throws IOException {
        db.execSQL("CREATE TABLE [clouds] ( [id] INT,[name] TEXT, [account_type] TEXT, [authtoken_type] TEXT, [package] TEXT, [version] TEXT); ");
        db.execSQL("INSERT INTO [clouds] VALUES(1,'googledrive','com.google','oauth2: https://www.googleapis.com/auth/drive','com.google.android.gsf.login','-1'),(2,'webstorage','com.teltario.account.asusservice','com.teltario.asusservice.aws',NULL,NULL),(3,'homecloud','com.teltario.account.asusservice','com.teltario.asusservice.aae',NULL,NULL),(4,'onedrive','com.teltario.account.skydriver','com.teltario.service.authentication.sd',NULL,NULL),(5,'dropbox','com.dropbox.android.account','',NULL,NULL),(6,'baidu','com.teltario.account.baidupcs','com.teltario.service.authentication.bd',NULL,NULL),(7,'aucloud','com.teltario.account.aucloud','com.teltario.service.authentication.auc',NULL,NULL),(8,'officalAWS','com.teltario.account.webstorage','','com.ecareme.asuswebstorage','2.1.3'),(9,'yandex','com.teltario.account.ydcloud','com.teltario.service.authentication.yd',NULL,NULL)");
        db.execSQL("CREATE TABLE [actions] ( [cloud_id] INT,  [intent] TEXT);");
        db.execSQL("INSERT INTO [actions] VALUES(8,'com.ecareme.asuswebstorage.awsaccountsetting'),(2,'android.intent.action.START_AUTOUPLOADSETTING');");
        db.execSQL("CREATE TABLE [locale] (  [id] INT,   [zone] CHAR);");
        // Ids are powers of two so that relation.locale_ids can hold a set: 29 = 1+4+8+16 means
        // ww, jp, ru and att, and 13 = 1+4+8 means ww, jp and ru.
        db.execSQL("INSERT INTO [locale] VALUES(1,'ww'),(2,'cn'),(4,'jp'),(8,'ru'),(16,'att')");
        db.execSQL("CREATE TABLE [relation] (  [cloud_id] INT,   [locale_ids] INT,   [caller_app_ids] INT,   [comment] TEXT);");
        // Rows with locale mask 0 (clouds 3, 6, 7 and 8) never match getAvailableClouds and are
        // exclude candidates in every locale.
        db.execSQL("INSERT INTO [relation] VALUES(1,29,7,'googledrive'),(2,13,7,'webstorage'),(3,0,0,'homecloud'),(4,13,7,'onedrive'),(5,29,7,'dropbox'),(6,0,0,'baidu'),(7,0,0,'aucloud'),(8,0,0,'officialAWS'),(9,13,3,'yandex')");
        db.execSQL("CREATE TABLE [caller_app] (  [id] INT,   [name] TEXT);");
        // Caller ids are bits as well; 'all' is 7 = 1|2|4, so it matches every relation row whose
        // caller mask is non-zero.
        db.execSQL("INSERT INTO [caller_app] VALUES(1,'filemanager'),(2,'gallery'),(4,'music'),(7,'all')");
        // cloud_id as INTEGER PRIMARY KEY limits storage to one token per cloud, which the OR
        // REPLACE in insertTokenBlock relies on.
        db.execSQL("CREATE TABLE [authtokens] ( [cloud_id] INTEGER PRIMARY KEY ,   [account_name] TEXT NOT NULL,  [authtoken] TEXT);");
    }

    private void cleanDatabase(SQLiteDatabase db) throws IOException {
        db.execSQL("DROP TABLE IF EXISTS [clouds];");
        db.execSQL("DROP TABLE IF EXISTS [actions];");
        db.execSQL("DROP TABLE IF EXISTS [locale];");
        db.execSQL("DROP TABLE IF EXISTS [relation];");
        db.execSQL("DROP TABLE IF EXISTS [caller_app];");
        db.execSQL("DROP TABLE IF EXISTS [authtokens];");
    }
}
