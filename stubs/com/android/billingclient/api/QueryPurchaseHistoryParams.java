/*
 * Stand-in for Google Play Billing (not served on Maven Central): only the members this app calls.
 */
package com.android.billingclient.api;

public final class QueryPurchaseHistoryParams {

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {

        /** The stand-in sells in-app products alone, so the type is not kept. */
        public Builder setProductType(String productType) {
            return this;
        }

        public QueryPurchaseHistoryParams build() {
            return new QueryPurchaseHistoryParams();
        }
    }
}
