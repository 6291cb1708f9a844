/*
 * Lists every row of the purchase history table and offers a menu action that writes a hand-built
 * purchase record into that table. onCreate reads the lastHost extra and binds the history cursor
 * of the shared PurchaseDatabase to a two-line list. test() later uses lastHost to build the
 * developer payload of the row it inserts. Because that row gets ack 0, queryItemsNotAcked returns
 * it like any order still waiting to be acknowledged.
 */
package mds.DragonLords.nowe;

import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SimpleCursorAdapter;

import java.util.Random;

import mds.DragonLords.nowe.billing.Item;
import mds.DragonLords.nowe.billing.PurchaseDatabase;

public class Tester extends ListActivity {

	
	
	/**
	 * Comes from the starting intent and is handed to Main.makeBuyUrl in test(); getStringExtra
	 * leaves it null when the extra is absent.
	 */
	String lastHost;
	
	Random r=new Random();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		

		Cursor c = PurchaseDatabase.getPurchaseDatabase(getApplicationContext()).queryItems();
		// startManagingCursor ties this cursor to the activity lifecycle, so it is not closed
		// here, unlike the cursor in test().
		startManagingCursor(c);
		lastHost=this.getIntent().getStringExtra("lastHost");
		
		// Each history row shows its order ID above its purchase time; CursorAdapter requires a
		// column named _id, which the order ID column provides.
		setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, c, new String[] {
				PurchaseDatabase.HISTORY_ORDER_ID_COL, PurchaseDatabase.HISTORY_PURCHASE_TIME_COL }, new int[] { android.R.id.text1,
				android.R.id.text2 }));
		
		super.onCreate(savedInstanceState);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) { 
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu id 1 runs test() and id 3 opens another Tester; every id still falls through to the
		// superclass.
		switch(item.getItemId()){
		case 1:
			test();
			break;
		case 3:
			startActivity(new Intent(this, Tester.class));
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}	
	
	/**
	 * Logs the purchased items and inserts a fake, unacknowledged purchase into the history table.
	 */
	private void test(){


		
		Cursor c = PurchaseDatabase.getPurchaseDatabase(getApplicationContext()).queryAllPurchasedItems();
		while(c.moveToNext()){
			// Columns 0 and 1 of the purchased table are the product ID and its quantity, logged
			// back to back.
			Log.i("@@@",c.getString(0)+c.getString(1));
		}
		c.close();
		
		// Writes through the helper instead of updatePurchase, so the count in the purchased table
		// is not recomputed for this product.
		SQLiteOpenHelper dba = PurchaseDatabase.getPurchaseDatabase(getApplicationContext()).getDb();
		ContentValues cv=new ContentValues();
		// A random int as the order ID means each run normally adds a new row instead of replacing
		// one under the primary key.
		cv.put(PurchaseDatabase.HISTORY_ORDER_ID_COL, r.nextInt());
		cv.put(PurchaseDatabase.HISTORY_PRODUCT_ID_COL, Item.T3_170coins.itemId);
		cv.put(PurchaseDatabase.HISTORY_DEVELOPER_PAYLOAD_COL, Main.makeBuyUrl(lastHost));
		cv.put(PurchaseDatabase.HISTORY_JSON_COL, "{\"nonce\":8830813919879362861,\"orders\":[{\"notificationId\":\"-1544692648768362169\",\"orderId\":\"340129690445452\",\"packageName\":\"mds.DragonLords\",\"productId\":\"t3_170coins1\",\"purchaseTime\":1332586308000,\"purchaseState\":0}]}");
		// ack 0 makes the row appear in queryItemsNotAcked.
		cv.put(PurchaseDatabase.HISTORY_ACK_COL,0);
		dba.getWritableDatabase().insert("history", null, cv);
	}
	
}
