/*
 * Billing's purchase states. valueOf(int) maps a stored ordinal back by position, so the
 * constants' order must stay fixed, and an index outside 0 to 2 throws.
 */
package mds.DragonLords.nowe.billing;

public class Consts {

    /**
     * The state of an order; PurchaseDatabase stores its ordinal.
     */
    public enum PurchaseState {
        PURCHASED,
        CANCELED,
        REFUNDED;

        public static PurchaseState valueOf(int index) {
            return values()[index];
        }
    }
}
