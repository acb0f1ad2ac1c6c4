/*
 * Opens a SQLite database whose single table depends on the store name given to the constructor.
 * "Amazon" or "Google", in any case, selects the matching CREATE TABLE and DROP TABLE statements.
 * When the stored version differs from DATABASE_VERSION in either direction, the table is dropped
 * and recreated, so all its rows are lost.
 */
package com.telvator.bfglib.bfgpurchase;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

@SuppressWarnings("WeakerAccess")
public class DataStoreOpenHelper extends SQLiteOpenHelper {

    private String mDbCreate;
    private String mDbDelete;

    // Database table and column names
    private static final String TEXT_TYPE = " TEXT";
    private static final String BLOB_TYPE = " BLOB";
    private static final String INTEGER_TYPE = " INTEGER";
    private static final String UNIQUE_KEY = " UNIQUE";
    private static final String COMMA_SEP = ",";
    /**
     * Concatenation yields column definitions such as "originalJSON BLOB,"; _id INTEGER PRIMARY
     * KEY makes _id SQLite's rowid alias, so it is assigned automatically on insert.
     */
    private static final String SQL_CREATE_ENTRIES_GOOGLE =
            "CREATE TABLE google_purchases (" +
                    "_id INTEGER PRIMARY KEY," +
                    "originalJSON" + BLOB_TYPE + COMMA_SEP +
                    "signature" + BLOB_TYPE + COMMA_SEP +
                    "itemType" + TEXT_TYPE + COMMA_SEP +
                    "receipt" + BLOB_TYPE + COMMA_SEP +
                    "price" + TEXT_TYPE + COMMA_SEP +
                    "priceMicros" + TEXT_TYPE + COMMA_SEP +
                    "currencyCode" + TEXT_TYPE + COMMA_SEP +
                    "txTime" + TEXT_TYPE + COMMA_SEP +
                    "playSessionId" + TEXT_TYPE +
            " )";

    /**
     * The Amazon table stores testTransaction as an INTEGER, since SQLite has no boolean type.
     */
    private static final String SQL_CREATE_ENTRIES_AMAZON =
            "CREATE TABLE amazon_purchases (" +
                    "_id INTEGER PRIMARY KEY," +
                    "itemType" + TEXT_TYPE + COMMA_SEP +
                    "itemString" + BLOB_TYPE + COMMA_SEP +
                    "sku" + TEXT_TYPE + COMMA_SEP +
                    "receiptId" + BLOB_TYPE + COMMA_SEP +
                    "price" + TEXT_TYPE + COMMA_SEP +
                    "txTime" + TEXT_TYPE + COMMA_SEP +
                    "userId" + TEXT_TYPE + COMMA_SEP +
                    "testTransaction" + INTEGER_TYPE + COMMA_SEP +
                    "currency" + TEXT_TYPE + COMMA_SEP +
                    "receipt" + TEXT_TYPE + COMMA_SEP +
                    "playSessionId" + TEXT_TYPE +
            " )";

    private static final String SQL_DELETE_ENTRIES_GOOGLE =
            "DROP TABLE IF EXISTS google_purchases";

    private static final String SQL_DELETE_ENTRIES_AMAZON =
            "DROP TABLE IF EXISTS amazon_purchases";

    // *****IMPORTANT*****
    // If you change any part of the database schema, update this version number!
    public static final int DATABASE_VERSION = 5;

    public DataStoreOpenHelper(Context context, String aStore, String name) {
        // A null cursor factory means SQLite's default cursors are used.
        super(context, name, null, DATABASE_VERSION);

        // A null store name throws NullPointerException here; any name other than Amazon or Google
        // leaves both statements null.
        if (aStore.equalsIgnoreCase("Amazon")) {
            mDbCreate = SQL_CREATE_ENTRIES_AMAZON;
            mDbDelete = SQL_DELETE_ENTRIES_AMAZON;
        }
        else if (aStore.equalsIgnoreCase("Google")) {
            mDbCreate = SQL_CREATE_ENTRIES_GOOGLE;
            mDbDelete = SQL_DELETE_ENTRIES_GOOGLE ;
        }
    }
    /**
     * SQLiteOpenHelper calls this when it opens the database file and finds no stored version.
     */
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(mDbCreate);
    }
    /**
     * Dropping before calling onCreate matters: creating without the drop would fail, because the
     * table already exists.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The upgrade policy is to simply discard the data and start over
        db.execSQL(mDbDelete);
        onCreate(db);
    }
    /**
     * SQLiteOpenHelper's default onDowngrade throws; routing a downgrade through onUpgrade drops
     * and recreates the table instead.
     */
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }
}
