/*
 * Drives a game WebView: every navigation goes through one method, which rewrites the shared
 * server address when a redirect changes host and turns a purchase link into a Google Play Billing
 * purchase instead of loading it. A load failure or a lost connection sets hasError, stores the
 * view and url, shows the progress UI and starts timer, whose ticks keep calling
 * shouldOverrideUrlLoading on the stored url until the network is back. While hasError holds,
 * onPageStarted and onPageFinished do nothing. Otherwise a started page arms timeoutTimer, and a
 * finished page stops both timers and hides the progress UI. When either timer runs out with no
 * page, loading stops and showRetryDialog offers a retry of the same url, posting postData when it
 * is not empty.
 */
package mds.dragonlords.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

import mds.dragonlords.MainActivity;
import mds.dragonlords.R;
import mds.dragonlords.billing.BillingManager;
import mds.dragonlords.billing.BillingProvider;
import mds.dragonlords.utils.timer.CountDownTime;

/**
 * One instance serves one WebView at a time, since webView and url are overwritten by each
 * navigation or error and read later by the timers and the dialog.
 */
public class CustomWebViewClient extends WebViewClient {
    private static final String TAG = "CustomWebViewClient";
    /**
     * Holds the sid query parameter of the last purchase link; being static, it is shared by all
     * instances and outlives this one.
     */
    public static String sid = "";
    private MainActivity activity;
    private Handler timeoutHandler;
    /**
     * Set by a main-frame error or a missing connection, and cleared only when a navigation finds
     * the network up; while true, page start and finish callbacks are ignored and timer ticks
     * retry.
     */
    boolean hasError = false;
    /**
     * False from onPageStarted until onPageFinished; the timeout callbacks read it to tell a stuck
     * load from a finished one.
     */
    boolean pageLoaded = false;
    private String errorMessage = "";
    private WebView webView;
    private String url;
    private ImageView loading;
    private AlertDialog alert;
    /**
     * True once a page has started since the last failure; timer's finish shows the retry dialog
     * only while this is false.
     */
    private boolean isPageStarted = false;
    /**
     * When not empty, a retry from the dialog posts these bytes to the url instead of routing it
     * through shouldOverrideUrlLoading.
     */
    private String postData = "";
    /**
     * Retry countdown, started after a failure and never restarted while running, so repeated
     * errors share one countdown of 29000.
     */
    private CountDownTime timer;
    /**
     * Load watchdog, restarted by every onPageStarted, so each page of a redirect chain gets a
     * fresh countdown.
     */
    private CountDownTime timeoutTimer;
    View viewProgress;



    public CustomWebViewClient(MainActivity activity, ImageView loading, View viewProgress, String postData) {
        this.activity = activity;
        this.loading = loading;
        this.postData = postData;
        this.viewProgress = viewProgress;
        timeoutHandler = new Handler();
        // Uses the same checks as timeoutTimer's finish and returns at once after an error,
        // because the retry countdown handles that case.
        timeoutRunnable = () -> {
            if (hasError) {
                return;
            }
            LogUtils.Print(TAG,"onPageStarted"+pageLoaded);
            if(!pageLoaded) {
                LogUtils.Print(TAG,"onPageStarted onTimerFinish===>");
                webView.stopLoading();
                showRetryDialog(activity, activity.getString(R.string.timeout_msg), webView, url);
            }
        };
        LogUtils.Print(TAG,"postData->"+postData);

        // Each tick with a stored failure calls shouldOverrideUrlLoading, which loads the url once
        // the network is back and clears hasError, and that ends further retries.
        timer = new CountDownTime() {
            @Override
            public void onTimerTick(long millisUntilFinished) {
                LogUtils.Print(TAG,"Timer===>" + millisUntilFinished);
                if (millisUntilFinished != 0) {
                    // Asks again only after a failure, not while the page of the last try loads.
                    if(webView!=null && hasError){
                        shouldOverrideUrlLoading(webView, url);
                    }
                }
            }

            @Override
            public void onTimerFinish() {
                // Runs when the retry countdown ends before any page has started; it hides the
                // progress UI and offers a manual retry.
                if(!isPageStarted) {
                    LogUtils.Print(TAG,"onTimerFinish===>");
                    webView.stopLoading();
                    ProgressDialog.getInstance().dismiss();
                    viewProgress.setVisibility(View.GONE);
                    showRetryDialog(activity, activity.getString(R.string.timeout_msg), webView, url);
                }
            }
        };

        // Fires when a started page has not finished; it also checks progress, so a page already
        // at 100 whose finish callback is late gets no dialog.
        timeoutTimer = new CountDownTime() {
            @Override
            public void onTimerTick(long millisUntilFinished) {
                LogUtils.Print(TAG,"Timeout===>" + millisUntilFinished);
            }

            @Override
            public void onTimerFinish() {
                LogUtils.Print(TAG, String.valueOf(webView.getProgress()));
                //If the page has not loaded and its progress is still below 100, show the load fail alert dialog
                if(!pageLoaded && webView.getProgress()<100)  {
                    LogUtils.Print(TAG,"onPageStarted onTimerFinish===>");
                    webView.stopLoading();
                    showRetryDialog(activity, activity.getString(R.string.timeout_msg), webView, url);
                }
            }
        };
    }

    Runnable timeoutRunnable;

    /**
     * True only during the WebResourceRequest overload's call, so the String overload, also called
     * by the timer and the retry dialog, never treats a load as a redirect.
     */
    private boolean isRedirect = false;

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        isRedirect = request.isRedirect();
        boolean result = shouldOverrideUrlLoading(view, request.getUrl().toString());
        // Reset at once so the flag cannot carry over into a later direct call.
        isRedirect = false;
        return result;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (!Connectivity.checkInternetConnection(activity)) {
            // A failure too: the retry timer asks again once the network returns.
            hasError = true;
            isPageStarted = false;
            webView = view;
            this.url = url;
            if(!timer.isRunning()) {
                try {
                    view.stopLoading();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            ProgressDialog.getInstance().show(activity);

            viewProgress.setVisibility(View.VISIBLE);

            startTimer();
            LogUtils.Print(TAG,"shouldOverrideUrlLoading not internet");

        } else {
            hasError = false;
            // Set before loading so the timeout callbacks see no stuck load until onPageStarted
            // clears it for the new page.
            pageLoaded = true;
            ProgressDialog.getInstance().show(activity);

            viewProgress.setVisibility(View.VISIBLE);

            if (view.getVisibility()==View.GONE) {
                view.setVisibility(View.VISIBLE);
            }

            LogUtils.Print(TAG,"Loading url = " + url);
            StringTokenizer st = new StringTokenizer(url, "//");
            String domain = st.nextToken();
            // A mail or phone link has no "//": its one token stands for the domain.
            domain = st.hasMoreTokens() ? st.nextToken() : domain;
            // The host token contains no slash, so this split leaves it whole and newDomain is the
            // host.
            StringTokenizer st1 = new StringTokenizer(domain, "/");
            String newDomain = st1.nextToken();

            // ServerUrl must hold a scheme and a host, because its second token is taken without a
            // check and nextToken throws NoSuchElementException when there is none.
            StringTokenizer st2 = new StringTokenizer(MainActivity.ServerUrl, "//");
            domain = st2.nextToken();
            domain = st2.nextToken();
            StringTokenizer st3 = new StringTokenizer(domain, "/");
            String oldDomain = st3.nextToken();

            LogUtils.Print(TAG, "All the cookies in a string:" + CookieManager.getInstance().getCookie(url));

            // If the server redirected to a different url.
            if (isRedirect && !newDomain.equalsIgnoreCase(oldDomain)) {
                LogUtils.Print(TAG,"****************** URL CHANGE: " + oldDomain + " to " + newDomain);
                // Every occurrence of the old host in ServerUrl becomes the new one, so later
                // comparisons and loads use the redirected host.
                MainActivity.ServerUrl = MainActivity.ServerUrl.replace(oldDomain, newDomain);
                LogUtils.Print(TAG,MainActivity.ServerUrl);
            }

            // Opening the events page clears the shared badge and resets its count string.
            if (url.contains("events.php")) {
                MainActivity.badge.setVisibility(View.GONE);
                MainActivity.count = "0";
            }
            if (url.contains(AppConstant.BuyURL)) {
                if (url.contains(AppConstant.BuyCoins)) {
                    ProgressDialog.getInstance().dismiss();
                    viewProgress.setVisibility(View.GONE);

                    // The purchase link carries sid and the product key as query parameters; the
                    // key is lowercased and prefixed to name the INAPP product, so key GOLD
                    // becomes com.dragonlordsmobile.gold, while the test product id is used as it
                    // stands.
                    Uri uri = Uri.parse(url);
                    sid = uri.getQueryParameter("sid");
                    String skuId = uri.getQueryParameter(AppConstant.BuyCoins);
                    if (skuId.equalsIgnoreCase("android.test.purchased")) {
                        BillingManager.listOfSKUs.put(BillingClient.ProductType.INAPP, Arrays.asList("android.test.purchased"));
                    }else {
                        BillingManager.listOfSKUs.put(BillingClient.ProductType.INAPP, Arrays.asList("com.dragonlordsmobile."+uri.getQueryParameter(AppConstant.BuyCoins).toLowerCase()));
                    }


                    // The activity serves as the BillingProvider; this starts the async product
                    // query that ends in startPurchase.
                    onManagerReady(activity);
                    isPurchase = true;
                }
            }
            LogUtils.Print(TAG,"Sub url = " + newDomain);
            LogUtils.Print(TAG,"url = " + url);
            // Any url containing BuyURL or BuyCoins is not loaded here, so the WebView stays on
            // the page that linked to it.
            if (!url.contains(AppConstant.BuyURL) && !url.contains(AppConstant.BuyCoins)) {
                view.loadUrl(url);
            }
        }

        return true;
    }

    public static boolean isPurchase = false;

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        LogUtils.Print(TAG, "Depricated onReceivedError  ==>" + description + "WebResourceRequest==>" + failingUrl);
        hasError = true;
        if (!Connectivity.checkInternetConnection(activity)) {
            if(!timer.isRunning()) {
                try {
                    view.stopLoading();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (loading.getVisibility() == View.VISIBLE) {
            loading.setVisibility(View.GONE);
        }
        isPageStarted = false;
        webView = view;
        url = "" + failingUrl;
        if(!timer.isRunning()) {
            try {
                view.stopLoading();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Going back happens only before the retry countdown starts, so a chain of failed retries
        // moves back one page, not one per error.
        if(!timer.isRunning() && webView.canGoBack()) {
            webView.goBack();
        }
        ProgressDialog.getInstance().show(activity);

        viewProgress.setVisibility(View.VISIBLE);

        startTimer();
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        LogUtils.Print(TAG, "onReceivedError  ==>" + error.getDescription() + "WebResourceRequest==>" + request.getUrl());
        // A failed image or script leaves the page as it is.
        if (!request.isForMainFrame()) {
            return;
        }
        hasError = true;
        if (!Connectivity.checkInternetConnection(activity) && !timer.isRunning()) {
            try {
                view.stopLoading();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (loading.getVisibility() == View.VISIBLE) {
            loading.setVisibility(View.GONE);
        }
        isPageStarted = false;
        webView = view;
        url = "" + request.getUrl();
        try {
            view.stopLoading();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(!timer.isRunning() && webView.canGoBack()) {
            webView.goBack();
        }
        ProgressDialog.getInstance().show(activity);

        viewProgress.setVisibility(View.VISIBLE);

        startTimer();
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        // HTTP error statuses are only logged; they set no flag and start no retry, so the error
        // response stays on screen.
        super.onReceivedHttpError(view, request, errorResponse);
        LogUtils.Print(TAG, "onReceivedHttpError  ==>" + errorResponse.getData());
        LogUtils.Print(TAG, "WebResourceRequest==>" + request.getUrl());

    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // After a failure the retry loop owns the UI, so a page that starts then neither shows
        // progress nor arms the watchdog.
        if (hasError) {
            return;
        }
        super.onPageStarted(view, url, favicon);
        webView = view;
        this.url = url;

        LogUtils.Print(TAG, "onPageStarted==>" + url);
        isPageStarted = true;
        ProgressDialog.getInstance().show(activity);

        viewProgress.setVisibility(View.VISIBLE);
        pageLoaded = false;
        startTimeOut();
    }

    /**
     * Restarts rather than stacks: a running watchdog is stopped first, so only one countdown of
     * 29000 runs, counted from the latest page start.
     */
    private void startTimeOut() {
        if(!timeoutTimer.isRunning()) {
            LogUtils.Print(TAG, "startTimeOut  not running");
            timeoutTimer.setTime(29000L);
            timeoutTimer.setInterval(1000L);
            timeoutTimer.startTimer();
        } else {
            LogUtils.Print(TAG, "startTimeOut running");
            timeoutTimer.stopTimer();
            timeoutTimer.setTime(29000L);
            timeoutTimer.setInterval(1000L);
            timeoutTimer.startTimer();
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (hasError) {
            return;
        }
        super.onPageFinished(view, url);

        LogUtils.Print(TAG, "onPageFinished==>" + url);
        // A finished buy page without BuyCoins clears the purchase state.
        if (url.contains(AppConstant.BuyURL)) {
            if (!url.contains(AppConstant.BuyCoins)) {
                isPurchase = false;
            }
        }

        // Reaching here means hasError is false; stopping timer ends the retry countdown so its
        // finish cannot raise a dialog over a loaded page.
        if (timer.isRunning()) {
            timer.stopTimer();
        }


        pageLoaded = true;
        if(timeoutTimer.isRunning()) {
            timeoutTimer.stopTimer();
        }

        LogUtils.Print(TAG, "onPageFinished"+pageLoaded);
        LogUtils.Print(TAG, "onPageFinished"+ timeoutTimer.isRunning());
        ProgressDialog.getInstance().dismiss();

        viewProgress.setVisibility(View.GONE);
        if (view.getVisibility()==View.GONE) {
            view.setVisibility(View.VISIBLE);
        }

        if (loading.getVisibility() == View.VISIBLE) {
            loading.setVisibility(View.GONE);
        }
    }

    /**
     * Only one dialog shows at a time: while alert is showing, later timeouts return at once.
     */
    public void showRetryDialog(Context context, String msg, WebView webView, String url) {
        if (alert != null) {
            if (alert.isShowing()) {
                return;
            }
        }
        if (activity != null) {
            if (!activity.isFinishing()) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogCustom));
                alertDialog.setTitle(context.getResources().getString(R.string.app_name));
                alertDialog.setIcon(R.mipmap.ic_launcher_round);
                alertDialog.setMessage(msg);
                // The retry reads the fields webView and url at click time, not the parameters, so
                // it reloads the latest stored url; the webView parameter only decides whether a
                // reload happens.
                alertDialog.setPositiveButton(context.getResources().getString(R.string.retry), (dialog, which) -> {
                    dialog.dismiss();
                    // Still offline: fall back to the tick loop instead of loading.
                    if (!Connectivity.checkInternetConnection(activity)) {
                        ProgressDialog.getInstance().show(activity);

                        viewProgress.setVisibility(View.VISIBLE);

                        startTimer();

                    } else if (webView != null) {
                        if (postData.isEmpty()) {
                            shouldOverrideUrlLoading(this.webView, this.url);
                        } else {
                            this.webView.postUrl(this.url, postData.getBytes());
                        }
                    }
                });
                alertDialog.setNegativeButton(context.getResources().getString(R.string.cancel), (dialog, which) -> dialog.dismiss());
                alert = alertDialog.create();
                alert.setCanceledOnTouchOutside(false);
                alert.setCancelable(false);
                if (!alert.isShowing() && !activity.isFinishing()) {
                    alert.show();
                } else {
                    if (!activity.isFinishing()) {
                        alert.dismiss();
                        alert.show();
                    }
                }
            }
        }
    }


    /**
     * Unlike startTimeOut, this never restarts a running countdown, so repeated failures keep the
     * first deadline.
     */
    private void startTimer() {
        if(!timer.isRunning()) {
            timer.setTime(29000L);
            timer.setInterval(1000L);
            timer.startTimer();
        }
    }

    ProductDetails selectedProductObj;
    private BillingProvider mBillingProvider;
    /**
     * Function to call on in-app billing
     * @param billingReady is used for billing provider
     */
    public void onManagerReady(BillingProvider billingReady) {
        mBillingProvider = billingReady;
        handleManagerAndUiReady();
    }

    /**
     * Asks the billing manager for the details of each INAPP id in its list, which
     * shouldOverrideUrlLoading filled with a single id; the listener buys the first product
     * returned.
     */
    private void handleManagerAndUiReady() {
        final List<ProductDetails> inList= new ArrayList<>();

        ProductDetailsResponseListener productDetailListener = new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> skuDetailsList) {
                LogUtils.Print(TAG, "responseCode" + billingResult.getResponseCode());
                LogUtils.Print(TAG, "responseCode" + skuDetailsList.toString());
                // A code other than OK, or a null list, ends the flow with no action; an OK
                // response with an empty list goes to displayAnErrorIfNeeded.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                    for (ProductDetails skuDetails : skuDetailsList) {
                        inList.add(skuDetails);
                    }
                    if(inList.size() == 0) {
                        displayAnErrorIfNeeded();
                    }else {
                        LogUtils.Print(TAG, "inList.size()" + inList.size());
                        selectedProductObj = inList.get(0);
                        startPurchase();
                        setWaitScreen(false);
                    }
                }
            }
        };

        List<String> skuList = mBillingProvider.getBillingManager()
                .getSkus(BillingClient.ProductType.INAPP);
        ArrayList<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (String item : skuList) {
            productList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(item)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build());
        }
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();

        mBillingProvider.getBillingManager().queryProductDetailsAsync(params, productDetailListener);
    }


    /**
     * Needs selectedProductObj, which the details listener sets just before calling this.
     */
    private void startPurchase() {
        mBillingProvider.getBillingManager().startPurchaseFlow(selectedProductObj.getProductId(),selectedProductObj.getProductType());
    }


    /**
     * Returns without any action when the activity is gone or finishing, since nothing can be
     * shown then.
     */
    private void displayAnErrorIfNeeded() {
        if (activity == null || activity.isFinishing()) {
            LogUtils.Print(TAG,  "No need to show an error - activity is finishing already");
            return;
        }

            setWaitScreen(false);
    }

    private void setWaitScreen(boolean set)
    {
    }

}
