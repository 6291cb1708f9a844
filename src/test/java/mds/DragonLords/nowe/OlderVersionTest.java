/*
 * Robolectric tests for the purchase history screen, the purchase store, item lookup, the tab
 * strip and the account-based uid. Every test reaches PurchaseDatabase through the application, so
 * rows written in one step are read back by queries in the next. The column helper drains and
 * closes a cursor, so assertions compare plain lists of strings.
 */
package mds.DragonLords.nowe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import mds.DragonLords.nowe.billing.Consts.PurchaseState;
import mds.DragonLords.nowe.billing.Item;
import mds.DragonLords.nowe.billing.PurchaseDatabase;

@RunWith(RobolectricTestRunner.class)
public class OlderVersionTest {

    /**
     * Each call asks getPurchaseDatabase for the application's database, and the tests rely on
     * writes made through one call being seen by queries made through the next.
     */
    private static PurchaseDatabase database() {
        return PurchaseDatabase.getPurchaseDatabase(getApplication());
    }

    /**
     * Reads one column of every remaining row as a string and then closes the cursor, so the
     * caller must not use it afterwards; an unknown column name makes getColumnIndexOrThrow throw
     * IllegalArgumentException.
     */
    private static List<String> column(Cursor cursor, String column) {
        List<String> values = new ArrayList<>();
        while (cursor.moveToNext()) {
            values.add(cursor.getString(cursor.getColumnIndexOrThrow(column)));
        }
        cursor.close();
        return values;
    }

    // The purchase history screen.

    @Test
    public void testerListsTheHistoryAndAddsAFakePurchase() {
        database().updatePurchase("order-7", "t1_30coins1", PurchaseState.PURCHASED, 1000L, "", "{}", "sig");
        Tester tester = Robolectric.buildActivity(Tester.class,
                new Intent(getApplication(), Tester.class).putExtra("lastHost", "game.example")).setup().get();
        // The list must show one row per stored purchase, however many rows earlier steps left in
        // the database.
        assertEquals(database().queryItems().getCount(), tester.getListAdapter().getCount());

        shadowOf(tester).clickMenuItem(1);
        assertTrue(column(database().queryItemsNotAcked(), PurchaseDatabase.HISTORY_DEVELOPER_PAYLOAD_COL)
                .contains("https://game.example/buy.php"));

        // Menu item 3 must start this same screen again, seen as the next started activity.
        shadowOf(tester).clickMenuItem(3);
        assertEquals(Tester.class.getName(), shadowOf(tester).getNextStartedActivity().getComponent().getClassName());
    }

    // PurchaseDatabase.

    @Test
    public void updatePurchaseCountsPurchasedAndRefundedOrders() {
        // Each call returns the product's purchased quantity after the order: a purchase gives 1,
        // a cancel of a different order leaves it at 1, and the refund is expected to give 2, the
        // figure queryAllPurchasedItems then reports.
        assertEquals(1, database().updatePurchase("order-8a", "t4_450coins1", PurchaseState.PURCHASED, 1L, "", "{}", "sig"));
        assertEquals(1, database().updatePurchase("order-8b", "t4_450coins1", PurchaseState.CANCELED, 2L, "", "{}", "sig"));
        assertEquals(2, database().updatePurchase("order-8c", "t4_450coins1", PurchaseState.REFUNDED, 3L, "", "{}", "sig"));
        assertTrue(column(database().queryAllPurchasedItems(), PurchaseDatabase.PURCHASED_QUANTITY_COL).contains("2"));

        assertEquals(1, database().updatePurchase("order-8d", "t5_950coins1", PurchaseState.PURCHASED, 4L, "", "{}", "sig"));
        // Cancelling the very order id that was purchased brings the quantity back to 0, and a
        // product at 0 is then left out of queryAllPurchasedItems.
        assertEquals(0, database().updatePurchase("order-8d", "t5_950coins1", PurchaseState.CANCELED, 5L, "", "{}", "sig"));
        assertFalse(column(database().queryAllPurchasedItems(), PurchaseDatabase.PURCHASED_PRODUCT_ID_COL).contains("t5_950coins1"));
    }

    @Test
    public void ackItemTakesAnOrderOutOfTheUnacknowledged() {
        database().updatePurchase("order-8e", "t6_2000coins1", PurchaseState.PURCHASED, 6L, "", "{}", "sig");
        assertTrue(column(database().queryItemsNotAcked(), PurchaseDatabase.HISTORY_ORDER_ID_COL).contains("order-8e"));
        // ackItem is keyed by order id; after it the order no longer appears in
        // queryItemsNotAcked.
        database().ackItem("order-8e");
        assertFalse(column(database().queryItemsNotAcked(), PurchaseDatabase.HISTORY_ORDER_ID_COL).contains("order-8e"));
    }

    // Item.

    @Test
    public void itemsAreFoundByIdAndInText() {
        // fromItemId takes the product id (t3_170coins1 for T3_170coins) and throws on an unknown
        // one, while extractFromString finds the constant's own name, such as T2_80coins, anywhere
        // in a text and gives null when none is there.
        assertSame(Item.T3_170coins, Item.fromItemId("t3_170coins1"));
        assertThrows(IllegalArgumentException.class, () -> Item.fromItemId("t9_unknown"));
        assertSame(Item.T2_80coins, Item.extractFromString("https://game.example/buy.php?coins=T2_80coins"));
        assertNull(Item.extractFromString("https://game.example/index.php"));
    }

    // FakeTabView.

    @Test
    public void aClickedTabIsSelectedAloneAndHandsOnItsToken() {
        FakeTabView tabs = new FakeTabView(getApplication());
        List<Object> clicked = new ArrayList<>();
        // The listener receives the token given to addTab, not the tab's view or its title.
        tabs.setTabClickedListener((source, token) -> clicked.add(token));
        tabs.addTab("Home", android.R.drawable.ic_menu_view, "home");
        tabs.addTab("Realm", android.R.drawable.ic_menu_view, "realm");
        // Tabs become children in the order they are added, and each shows its label in an
        // android.R.id.title TextView.
        assertEquals("Realm", ((TextView) tabs.getChildAt(1).findViewById(android.R.id.title)).getText().toString());

        // Clicking the second tab after the first must clear the first one's selection, and both
        // tokens must reach the listener in click order.
        tabs.getChildAt(0).performClick();
        tabs.getChildAt(1).performClick();
        assertFalse(tabs.getChildAt(0).isSelected());
        assertTrue(tabs.getChildAt(1).isSelected());
        assertEquals(List.of("home", "realm"), clicked);
    }

    // Uid.

    @Test
    public void uidIsTheFirstGoogleAccount() {
        // With no accounts on the device the uid is the empty string.
        assertEquals("", new Uid(getApplication()).uID);
        shadowOf(AccountManager.get(getApplication())).addAccount(new Account("player@mail.example", "com.example"));
        shadowOf(AccountManager.get(getApplication())).addAccount(new Account("player@gmail.example", "com.google"));
        // The com.example account added first is passed over; the com.google one gives its name
        // with the prefix xda2.
        assertEquals("xda2player@gmail.example", new Uid(getApplication()).uID);
    }
}
