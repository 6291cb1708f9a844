/*
 * Stand-in for Google Play Billing (not served on Maven Central): only the members this app calls.
 */
package com.android.billingclient.api;

public class PurchaseHistoryRecord {
    private final Purchase purchase;

    PurchaseHistoryRecord(Purchase purchase) {
        this.purchase = purchase;
    }

    public String getPurchaseToken() {
        return purchase.getPurchaseToken();
    }

    @Override
    public String toString() {
        return "PurchaseHistoryRecord. Json: " + purchase.getOriginalJson();
    }
}
