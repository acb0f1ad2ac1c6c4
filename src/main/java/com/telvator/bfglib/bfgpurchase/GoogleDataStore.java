/*
 * Keeps purchase records in the google_purchases table of a SQLite database, through one writable
 * connection opened when the shared instance is first created. add encrypts the receipt and
 * signature before inserting and returns the new row id. getEntries decrypts those values back
 * while rebuilding GooglePurchase objects. delete, entryCount and _clean remove one row, count the
 * rows and empty the table.
 */
package com.telvator.bfglib.bfgpurchase;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telvator.bfglib.bfgManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class GoogleDataStore extends DataStore
{
    public static final String  DATABASE_NAME_GOOGLE    = "dataStore.db";

    DataStoreOpenHelper mDbHelper;
    private SQLiteDatabase      db;

    private static GoogleDataStore instance = null;

    /**
     * Lazy, synchronized creation; the first call opens the database, so bfgManager must already
     * supply its base context.
     */
    public static synchronized GoogleDataStore sharedInstance()
    {
        if (instance == null)
        {
            instance = new GoogleDataStore();
        }

        return instance;
    }

    private GoogleDataStore()
    {
        mDbHelper = new DataStoreOpenHelper(bfgManager.getBaseContext(), "Google", DATABASE_NAME_GOOGLE);
        // The connection stays open for the instance's lifetime, and every method below uses it.
        db        = mDbHelper.getWritableDatabase();
    }

    public int add(GooglePurchase purchase)
    {
        ContentValues values = new ContentValues();

        // Encrypt the following values before storing them
        if (purchase.getReceipt() != null)
            values.put("originalJSON", _encrypt( purchase.getReceipt().getBytes() ) );
        if (purchase.getSignature() != null)
            values.put("signature",  _encrypt( purchase.getSignature().getBytes() ) );

        values.put("itemType",       purchase.getItemType() );
        // The receipt is encrypted into both originalJSON and receipt; a null receipt or signature
        // leaves those columns unset in the row.
        if (purchase.getReceipt() != null)
            values.put("receipt",  _encrypt( purchase.getReceipt().getBytes() ) );
        values.put("price",          purchase.getPrice() );
        values.put("priceMicros",    purchase.getPriceMicros() );
        values.put("currencyCode",   purchase.getCurrencyCode() );
        values.put("txTime",         purchase.getServerTxTime() );

        // SQLiteDatabase.insert returns -1 on error, so a result of -1 means no row was added.
        int id_row = (int)db.insert("google_purchases", null, values);
        return( id_row );
    }

    public void delete(int db_index)
    {
        // Deletes by primary key; an index with no matching row deletes nothing.
        String selection=       "_id = ?";
        String[] selectionArgs= { String.valueOf( db_index ) };

        db.delete( "google_purchases", selection, selectionArgs );
    }


    @Override
    public int entryCount()
    {
        Cursor    cCount            = db.rawQuery("SELECT COUNT(*) from google_purchases", null );
        int       entry_count       = 0;

        // COUNT(*) always yields exactly one row, so moving to it and reading column 0 works even
        // for an empty table.
        cCount.moveToFirst();

        entry_count = cCount.getInt( 0 );
        cCount.close();

        return( entry_count );
    }

    @Override
    protected void _clean()
    {
        // A null where-clause removes every row.
        db.delete( "google_purchases", null, null );
    }

    public List<GooglePurchase> getEntries() throws JSONException
    {
        List<GooglePurchase>  result;

        result = new ArrayList<GooglePurchase>();

        Cursor    cRow=   db.rawQuery("SELECT * from google_purchases", null );
        // On an empty table isAfterLast is already true, so the loop is skipped and an empty list
        // is returned.
        cRow.moveToFirst();
        while( !cRow.isAfterLast() )
        {
            // DO DECRYPTION OF ENCRYPTED ROWS
            GooglePurchase    receipt_from_row= new GooglePurchase( cRow.getString(3),
                                                                    new String( _decrypt(cRow.getBlob(1))),   // originalJSON
                                                                    new String( _decrypt(cRow.getBlob(2))));  // signature
            // Columns are read by position (0 _id, 1 originalJSON, 2 signature, 3 itemType, 4
            // receipt, then price, priceMicros, currencyCode and txTime), so this mapping must
            // match the table's column order.
            receipt_from_row.setDatabaseIndex(                      cRow.getInt(0) );        // _id
            receipt_from_row.setReceipt(     new String( _decrypt(  cRow.getBlob(4))));      // receipt
            receipt_from_row.setPrice(                              cRow.getString(5)  );    // price
            receipt_from_row.setPriceMicros(                        cRow.getString(6)  );    // priceMicros
            receipt_from_row.setCurrencyCode(                       cRow.getString(7)  );    // currencyCode
            receipt_from_row.setServerTxTime(                       cRow.getString(8)  );    // txTime

            result.add( receipt_from_row );

            cRow.moveToNext();
        }

        cRow.close();

        return( result );
    }
}
