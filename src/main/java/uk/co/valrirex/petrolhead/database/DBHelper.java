/*
 * Opens the app's SQLite database and creates the history and favourite tables, each keyed by a
 * text id with an integer time.
 */
package uk.co.valrirex.petrolhead.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database helper.
 */
public class DBHelper extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "petrolhead.db";

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // These column names must match the contract's COLUMN_ID and COLUMN_TIME. The primary key
        // lets a replace-on-conflict insert update an existing row.
        db.execSQL("CREATE TABLE history (id TEXT PRIMARY KEY NOT NULL,time INTEGER NOT NULL);");
        db.execSQL("CREATE TABLE favourite (id TEXT PRIMARY KEY NOT NULL,time INTEGER NOT NULL);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

}
