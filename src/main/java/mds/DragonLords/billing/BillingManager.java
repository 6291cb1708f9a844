/*
 * Wraps a Play Billing client for the app's in-app products. The constructor connects and, once
 * setup succeeds, consumes every purchase in the in-app history. startPurchaseFlow and
 * queryProductDetailsAsync run their work through startServiceConnectionIfNeeded, which reconnects
 * when the client is not ready and shows an alert if that fails. Completed purchases arrive in
 * onPurchasesUpdated, which hands the first one to MainActivity through its static LiveData and
 * consumes it. destroy ends the connection when the owning activity goes away.
 */
package mds.dragonlords.billing;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.firebase.crashlytics.internal.model.ImmutableList;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import mds.dragonlords.MainActivity;
import mds.dragonlords.R;
import mds.dragonlords.utils.CustomWebViewClient;
import mds.dragonlords.utils.LogUtils;

public class BillingManager implements PurchasesUpdatedListener {
    private static final String TAG = "BillingManager";
    /**
     * Product ids by product type. The static block fills only the INAPP entry, so getSkus returns
     * null for any other type.
     */
    public static HashMap<String, List<String>> listOfSKUs = new HashMap<>();

    static{
        // Arrays.asList gives a fixed-size list, so callers cannot add ids to it.
        listOfSKUs.put(BillingClient.ProductType.INAPP, Arrays.asList("android.test.purchased"));
    }

    /**
     * Built with this class as the purchases listener, so every purchase result reaches
     * onPurchasesUpdated.
     */
    private final BillingClient mBillingClient;
    /**
     * Used to launch the purchase flow and to show the failure alert.
     */
    private final FragmentActivity mActivity;

    public BillingManager(FragmentActivity activity) {
        mActivity = activity;
        mBillingClient = BillingClient.newBuilder(mActivity).enablePendingPurchases().setListener(this).build();
        // Connects as soon as the manager is built. A failed setup here is only logged, unlike the
        // alert in startServiceConnectionIfNeeded.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    LogUtils.Print(TAG, "onBillingSetupFinished()-> response: " + billingResult);
                    // After a good setup, past in-app purchases are consumed so the same products
                    // can be bought again.
                    queryPurchaseHistoryFromGoogle();
                } else {
                    LogUtils.Print(TAG, "onBillingSetupFinished() ->error code: " + billingResult);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                LogUtils.Print(TAG, "onBillingServiceDisconnected()");

            }
        });
    }

    /**
     * Looks up details for one product id and type and opens the purchase screen for it,
     * connecting first if needed. Only the first details entry is used.
     */
    public void startPurchaseFlow(String skuId, String productType) {
        startServiceConnectionIfNeeded(() -> {

            ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.from(QueryProductDetailsParams.Product.newBuilder().setProductId(skuId).setProductType(productType).build());

            QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
            mBillingClient.queryProductDetailsAsync(params, (billingResult, productDetailsList) -> {

                // A null or empty details list ends here without launching anything.
                if (productDetailsList == null || productDetailsList.isEmpty()) return;

                if (productDetailsList.size() > 0) {
                    ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                            ImmutableList.from(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetailsList.get(0)).build());

                    BillingFlowParams billingFlowParams =
                            BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build();
                    // The outcome of the flow is reported later to onPurchasesUpdated, not here.
                    mBillingClient.launchBillingFlow(mActivity, billingFlowParams);
                }
            });
        });
    }

    /**
     * Queries the in-app purchase history and consumes each record's token. A non-OK result or a
     * null history is ignored, and consume results are only logged.
     */
    public void queryPurchaseHistoryFromGoogle() {

        QueryPurchaseHistoryParams params = QueryPurchaseHistoryParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();

       mBillingClient.queryPurchaseHistoryAsync(params, (billingResult, purchaseHistory) -> {

            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                if (purchaseHistory == null) return;

                // Each record gets its own consume call; the calls run independently and none
                // waits for another.
                for (PurchaseHistoryRecord purchase : purchaseHistory) {
                    LogUtils.Print(TAG, "onPurchaseHistoryResponse purchase:- " + purchase);

                    ConsumeParams consumeParams =
                            ConsumeParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();

                    mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                        @Override
                        public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken) {
                            LogUtils.Print(TAG, "purchaseToken: " + purchaseToken);
                            LogUtils.Print(TAG, "responseCode: " + billingResult.getResponseCode());
                        }
                    });
                }
            }
        });
    }

    public List<String> getSkus(String type) {
        return listOfSKUs.get(type);
    }

    /**
     * Defers the product details query until the client is connected, then passes the library's
     * result to listener unchanged. If the connection fails, listener is never called.
     */
    public void queryProductDetailsAsync(final QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
        LogUtils.Print(TAG, "-->skuList<--" + params.toString());
        Runnable queryToExecute = new Runnable() {
            @Override
            public void run() {
                mBillingClient.queryProductDetailsAsync(params, (billingResult, skuDetailsList) -> listener.onProductDetailsResponse(billingResult, skuDetailsList));
            }
        };

        startServiceConnectionIfNeeded(queryToExecute);
    }

    /**
     * Runs executeOnSuccess at once when the client is ready; otherwise it connects first. On
     * success it also queries current purchases, whose response is discarded, and consumes the
     * history before running the action. On failure it logs and shows showAlertDialog, so the
     * action never runs. A null action only connects.
     */
    private void startServiceConnectionIfNeeded(final Runnable executeOnSuccess) {

        if (mBillingClient.isReady()) {
            if (executeOnSuccess != null) {
                executeOnSuccess.run();
            }
        } else {
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        LogUtils.Print(TAG, "onBillingSetupFinished() response: " + billingResult);

                        mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), new PurchasesResponseListener() {
                            @Override
                            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases) {

                            }
                        });
                        // The history query is asynchronous, so its consumes may finish after
                        // executeOnSuccess has started.
                        queryPurchaseHistoryFromGoogle();

                        if (executeOnSuccess != null) {
                            executeOnSuccess.run();
                        }
                    } else {
                        LogUtils.Print(TAG, "onBillingSetupFinished() error code: " + billingResult);
                        showAlertDialog(mActivity);
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    LogUtils.Print(TAG, "onBillingServiceDisconnected()");
                }
            });
        }
    }
    /**
     * Non-cancelable alert for a failed billing connection. Pressing OK clears
     * CustomWebViewClient.isPurchase, which lets MainActivity.callsIDAPI request a session again.
     */
    public static void showAlertDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(R.string.app_name));
        builder.setIcon(R.mipmap.ic_launcher_round);
        builder.setMessage(context.getResources().getString(R.string.alert_msg));
        builder.setPositiveButton(context.getResources().getString(R.string.Ok), (dialog, which) -> {
            dialog.dismiss();
            CustomWebViewClient.isPurchase = false;
        });

        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(false);
        alert.setCancelable(false);
        alert.show();
    }

    /**
     * Ends the connection only when the client is ready; a client that is still connecting is left
     * alone.
     */
    public void destroy() {
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
        }
    }

    /**
     * Acts only on an OK result with at least one purchase; other results are logged and dropped.
     * Every purchase is logged, but only the first is forwarded and consumed.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        LogUtils.Print(TAG, "onPurchasesUpdated() response: " + billingResult.getResponseCode());
        LogUtils.Print(TAG, "onPurchasesUpdated() purchases: " + purchases);
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null && purchases.size() > 0) {
            for (int i = 0; i < purchases.size(); i++) {
                LogUtils.Print(TAG, "onPurchasesUpdated() purchases: " + purchases.get(i));
                LogUtils.Print(TAG, "onPurchasesUpdated() getSignature: " + purchases.get(i).getSignature());
                LogUtils.Print(TAG, "onPurchasesUpdated() purchases: " + purchases.get(i).toString());
            }
            // liveDataInAppPurchase is set in MainActivity.onCreate, so it is null until a
            // MainActivity has been created. postValue can be called from any thread and delivers
            // the value on the main thread.
            if (MainActivity.liveDataInAppPurchase != null) {
                MainActivity.liveDataInAppPurchase.postValue(purchases.get(0));
            }

            // Consuming the first purchase's token lets that product be bought again; other
            // purchases in the list are not consumed here.
            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(purchases.get(0).getPurchaseToken())
                            .build();

            mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken) {
                    LogUtils.Print(TAG, "purchaseToken: " + purchaseToken);
                    LogUtils.Print(TAG, "responseCode: " + billingResult.getResponseCode());
                }
            });
        }
    }
}
