/*
 * Keeps billing results in an SQLite file with two tables. history holds one row per order ID with
 * its state, payload, JSON, signature and an ack flag; purchased holds a per-product count derived
 * from history. One shared instance, obtained through getPurchaseDatabase, owns a single writable
 * connection, and each query or write first calls dirtyHack so that a closed connection is
 * reopened. updatePurchase is the main write path: it upserts the order, recounts the product,
 * then rewrites or deletes that product's purchased row. queryItemsNotAcked and ackItem form the
 * acknowledgement loop, with ack 0 marking rows still to be handled.
 */
package mds.DragonLords.nowe.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

/**
 * A database for purchase transactions.
 */
public class PurchaseDatabase {
    private static final String TAG = "PurchaseDatabase";

    private static final String DATABASE_NAME = "purchase.db";
    private static final int DATABASE_VERSION = 4;
    private static final String PURCHASE_HISTORY_TABLE_NAME = "history";
    private static final String PURCHASED_ITEMS_TABLE_NAME = "purchased";

    /**
     * The single instance, created lazily under the class lock in getPurchaseDatabase and never
     * replaced afterwards.
     */
    private static PurchaseDatabase self;

    /**
     * The columns that will be returned when this cursor is requested.
     */
    public static final String HISTORY_ORDER_ID_COL = BaseColumns._ID;
    public static final String HISTORY_PRODUCT_ID_COL = "productId";
    public static final String HISTORY_STATE_COL = "state";
    public static final String HISTORY_PURCHASE_TIME_COL = "purchaseTime";
    public static final String HISTORY_DEVELOPER_PAYLOAD_COL = "developerPayload";
    public static final String HISTORY_JSON_COL = "json";
    public static final String HISTORY_ACK_COL = "ack";
    public static final String HISTORY_SIGNATURE_COL = "signature";

    /**
     * The order of this array fixes the cursor indexes: updatePurchase reads the state at index 2
     * because it is listed third.
     */
    private static final String[] HISTORY_COLUMNS = {
        HISTORY_ORDER_ID_COL, HISTORY_PRODUCT_ID_COL, HISTORY_STATE_COL,
        HISTORY_PURCHASE_TIME_COL, HISTORY_DEVELOPER_PAYLOAD_COL, HISTORY_JSON_COL,
        HISTORY_ACK_COL, HISTORY_SIGNATURE_COL
    };

    /**
     * The product ID is stored in _id as the primary key, so each product has at most one row in
     * purchased.
     */
    public static final String PURCHASED_PRODUCT_ID_COL = BaseColumns._ID;
    public static final String PURCHASED_QUANTITY_COL = "quantity";
    private static final String[] PURCHASED_COLUMNS = {
        PURCHASED_PRODUCT_ID_COL, PURCHASED_QUANTITY_COL
    };

    private DatabaseHelper mDatabaseHelper;
    /**
     * Opened in the constructor and reopened by dirtyHack; all queries and writes in this class go
     * through it, while getDb and getReadableDatabase hand out the helper instead.
     */
    private SQLiteDatabase mDb;

    public SQLiteDatabase getReadableDatabase(){
    	return mDatabaseHelper.getReadableDatabase();
    }
    /**
     * Returns the shared PurchaseDatabase, creating it on first use.
     * @param ctx the context in which to create the database
     */
    public static synchronized PurchaseDatabase getPurchaseDatabase(Context ctx){
    	// The first caller's context builds the helper; contexts passed on later calls are
    	// ignored.
    	if(self==null){
    		self=new PurchaseDatabase(ctx);
    	}
    	return self;
    }

    private PurchaseDatabase(Context context) {
        mDatabaseHelper = new DatabaseHelper(context);
        // Opening for writing here creates or upgrades the schema immediately, so any failure
        // surfaces on the first getPurchaseDatabase call.
        mDb = mDatabaseHelper.getWritableDatabase();
	
    }
    /**
     * Reopens the writable database if it has been closed.
     */
    private void dirtyHack(){
    	
		 // Once this connection has been closed, isOpen returns false; the next call then reopens
		 // it instead of failing on a closed database.
		 if(!mDb.isOpen()){
			 Log.w("@@@","Database was closed. Disturbing");
			 mDb = mDatabaseHelper.getWritableDatabase();
		 }
    }

    public DatabaseHelper getDb() {
		return mDatabaseHelper;
	}


    /**
     * Inserts the specified purchase order into the database.
     * @param orderId an order ID (a String)
     * @param productId a product ID (a String)
     * @param state the {@link Consts.PurchaseState}
     * @param purchaseTime the purchase time (a long)
     * @param developerPayload the developer-specified String
     */
    private void insertOrder(String orderId, String productId, Consts.PurchaseState state,
            long purchaseTime, String developerPayload,String json,String signature) {
        dirtyHack();
        ContentValues values = new ContentValues();
        values.put(HISTORY_ORDER_ID_COL, orderId);
        values.put(HISTORY_PRODUCT_ID_COL, productId);
        // The purchase state is stored as its enum ordinal, and updatePurchase reads it back as an
        // int.
        values.put(HISTORY_STATE_COL, state.ordinal());
        values.put(HISTORY_PURCHASE_TIME_COL, purchaseTime);
        values.put(HISTORY_DEVELOPER_PAYLOAD_COL, developerPayload);
        // Only purchased orders still need to be acknowledged
        values.put(HISTORY_ACK_COL, state==Consts.PurchaseState.PURCHASED ? 0 : 1);
        values.put(HISTORY_JSON_COL, json);
        values.put(HISTORY_SIGNATURE_COL, signature);
        
        // replace first deletes any row with the same _id, so a repeated order ID overwrites the
        // earlier row; a repeated PURCHASED order therefore resets ack to 0.
        mDb.replace(PURCHASE_HISTORY_TABLE_NAME, null, values);
        
    }

    /**
     * Updates the PURCHASED_ITEMS_TABLE with the new quantity.
     * If the quantity is 0, then the item is deleted from the table.
     * @param productId the product ID (a String)
     * @param quantity the quantity purchased
     */
    private void updatePurchasedItem(String productId, int quantity) {
        dirtyHack();
        // A zero count removes the row, so queryAllPurchasedItems lists only products with a
        // nonzero count.
        if (quantity == 0) {
            mDb.delete(PURCHASED_ITEMS_TABLE_NAME,
                    PURCHASED_PRODUCT_ID_COL + "=?",
                    new String[] { productId });
        } else {
            ContentValues values = new ContentValues();
            values.put(PURCHASED_PRODUCT_ID_COL, productId);
            values.put(PURCHASED_QUANTITY_COL, quantity);
            // replace is keyed on the product ID, so the new count overwrites the old one instead
            // of adding to it.
            mDb.replace(PURCHASED_ITEMS_TABLE_NAME, null, values);
        }
    }

    /**
     * Updates the database to record the {@link Consts.PurchaseState} for the
     * specified order and then updates the quantity stored for the product.
     * @param orderId an order ID (a String)
     * @param productId a product ID (a String)
     * @param purchaseState the purchase state of the item
     * @param purchaseTime the purchase time (a long)
     * @param developerPayload the developer-specified String
     * @return the number of items purchased, or 0 if the query returned no cursor
     */
    public synchronized int updatePurchase(String orderId, String productId, Consts.PurchaseState purchaseState,
            long purchaseTime, String developerPayload,String json,String signature) {
    	dirtyHack();
        insertOrder(orderId, productId, purchaseState, purchaseTime, developerPayload,json,signature);
        // Update the purchased_items table with the quantity purchased.
        Cursor c = mDb.query(PURCHASE_HISTORY_TABLE_NAME, HISTORY_COLUMNS,
                HISTORY_PRODUCT_ID_COL + "=?", new String[] { productId },
                null, null, null, null);
        // Counts every history row for this product, including the one just written; for example,
        // two PURCHASED orders, one REFUNDED order and one order in another state give 3.
        int quantity = 0;
        if (c == null) {
            // There is a problem with the database.
            return quantity;
        }        
        
        try {
            while (c.moveToNext()) {
                int state = c.getInt(2);
                Consts.PurchaseState ps = Consts.PurchaseState.valueOf(state);
                if (ps == Consts.PurchaseState.PURCHASED ||
                        ps == Consts.PurchaseState.REFUNDED) {
                    // Refunded orders are counted as well.
                    ++quantity;
                }
            }
            // The count is written even when it is 0, which deletes the product's row through
            // updatePurchasedItem.
            updatePurchasedItem(productId, quantity);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return quantity;
    }

    /**
     * Returns a cursor over all of the purchases in the database.
     * @return a cursor over all purchases with IDs.
     */
    public Cursor queryAllPurchasedItems() {
    	dirtyHack();
        return mDb.query(PURCHASED_ITEMS_TABLE_NAME, PURCHASED_COLUMNS,
                null, null, null, null, null);
    }
    
    
    /**
     * Returns a cursor over the orders in the history that are not acknowledged yet.
     * @return a cursor over the unacknowledged history rows.
     */
    public Cursor queryItemsNotAcked() {
    	dirtyHack();
    	// Rows with ack 0 are PURCHASED orders not yet acknowledged, because insertOrder gives
    	// every other state ack 1 from the start.
    	return mDb.query(PURCHASE_HISTORY_TABLE_NAME, HISTORY_COLUMNS, "ack = ? ", new String[] {"0"}, null, null, null, null);
    }
    public Cursor queryItems() {
    	dirtyHack();
    	// Returns every history column including _id, which the list adapter in Tester needs.
    	return mDb.query(PURCHASE_HISTORY_TABLE_NAME, HISTORY_COLUMNS,null, null, null,null, null, null);
    }
    /**
     * mark purchases as aknownleged
     * @param orderId the order to mark
     */
    public void ackItem(String orderId) {
    	dirtyHack();
    	Log.i("@@@","acking: "+orderId);
    	// orderId is bound as a parameter; an order ID with no matching row updates nothing and
    	// raises no error.
    	mDb.execSQL("update "+PURCHASE_HISTORY_TABLE_NAME+" set "+HISTORY_ACK_COL+" = 1 where "+HISTORY_ORDER_ID_COL+" = ?", new Object[] { orderId });
    }

    /**
     * This is a helper class that is used to create and upgrade the
     * database.
     */
    public class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            // Any increase of DATABASE_VERSION over the stored version runs onUpgrade, which drops
            // all existing rows.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Creates the database tables.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            createPurchaseTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Database upgrade from old: " + oldVersion + " to: " + newVersion);
            // Both tables are dropped before being recreated, so every stored order, ack flag and
            // count is lost on upgrade.
            db.execSQL("DROP TABLE IF EXISTS " + PURCHASE_HISTORY_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + PURCHASED_ITEMS_TABLE_NAME);
            createPurchaseTable(db);
        }
 
        private void createPurchaseTable(SQLiteDatabase db) {
            // The order ID is a TEXT primary key, so each order appears at most once in history.
            db.execSQL(
                    "CREATE TABLE " + PURCHASE_HISTORY_TABLE_NAME + "("
                    + HISTORY_ORDER_ID_COL + " TEXT PRIMARY KEY, "
                    + HISTORY_STATE_COL + " INTEGER, "
                    + HISTORY_PRODUCT_ID_COL + " TEXT, "
                    + HISTORY_DEVELOPER_PAYLOAD_COL + " TEXT, "
                    + HISTORY_JSON_COL +" TEXT, "
                    + HISTORY_SIGNATURE_COL + " TEXT, "
                    + HISTORY_ACK_COL + " INTEGER, "
                    + HISTORY_PURCHASE_TIME_COL + " INTEGER)");
            // Only the product ID and its count are kept here; updatePurchase recomputes the count
            // from history each time instead of incrementing it.
            db.execSQL(
                    "CREATE TABLE " + PURCHASED_ITEMS_TABLE_NAME + "("
                    + PURCHASED_PRODUCT_ID_COL + " TEXT PRIMARY KEY, "
                    + PURCHASED_QUANTITY_COL + " INTEGER)");
        }
    }
}
