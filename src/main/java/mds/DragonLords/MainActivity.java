/*
 * Shows the game in a WebView after requesting a session id from HomeViewModel, then POSTs to the
 * server page with the session id, cookie and screen data as form data. Each onResume measures the
 * real screen and asks the view model for a session. The observed Resource then drives the
 * progress views, a retry dialog, or a countdown timer that repeats the request while the error
 * message equals the no-internet string. A successful result updates the unread badge on the first
 * bottom navigation tab and loads the page. Purchases that BillingManager posts into the static
 * liveDataInAppPurchase are sent to the server's purchase URL through the same WebView.
 */
package mds.dragonlords;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProviders;

import com.android.billingclient.api.Purchase;
import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;

import javax.inject.Inject;

import mds.dragonlords.base.BaseActivity;
import mds.dragonlords.billing.BillingManager;
import mds.dragonlords.billing.BillingProvider;
import mds.dragonlords.data.network.main.Resource;
import mds.dragonlords.databinding.ActivityMainBinding;
import mds.dragonlords.ui.HomeViewModel;
import mds.dragonlords.ui.NavigationEventHandler;
import mds.dragonlords.utils.AppConstant;
import mds.dragonlords.utils.CodingKeys;
import mds.dragonlords.utils.CustomWebViewClient;
import mds.dragonlords.utils.JsonParser;
import mds.dragonlords.utils.LogUtils;
import mds.dragonlords.utils.Preferences;
import mds.dragonlords.utils.ProgressDialog;
import mds.dragonlords.utils.timer.CountDownTime;

import retrofit2.HttpException;

public class MainActivity extends BaseActivity implements BillingProvider {

    /**
     * Static, so the badge views stay reachable without a reference to this activity; each
     * onCreate replaces them.
     */
    public static View badge;
    /**
     * Last unread count shown on the badge, kept as text. It starts at "0", so the first non-zero
     * count shows the badge and vibrates.
     */
    public static String count = "0";
    public static TextView tv;
    /**
     * BillingManager.onPurchasesUpdated posts the first new purchase here; this activity observes
     * it and forwards it to the server.
     */
    public static MutableLiveData<Purchase> liveDataInAppPurchase;
    public static BottomNavigationItemView itemView;
    public static BottomNavigationMenuView bottomNavigationMenuView;
    /**
     * Static, so the full-screen loading view appears only on the first LOADING state in the
     * process, not on later refreshes.
     */
    public static Boolean isLoading = true;
    private static final String TAG = "MainActivity";
    public static String ServerUrl = "https://game-portal.example/";
    /**
     * Path appended to ServerUrl when setWebUrl loads the page.
     */
    public static String url = AppConstant.HOME_TAB;
    ActivityMainBinding activityMainBinding;
    @Inject
    Preferences preferences;
    CookieManager cookieManager;
    Vibrator vibrator;
    private BillingManager mBillingManager;
    private AlertDialog alert;
    /**
     * Session id cut from the view model's data string in setWebUrl.
     */
    String sid = "";
    /**
     * Real screen size in pixels and the density, filled by callsIDAPI before each session request
     * and read by setWebUrl.
     */
    int realWidth = 0;
    int realHeight = 0;
    float density = 0;
    private HomeViewModel homeViewModel;
    private CountDownTime timer;
    /**
     * Set true on SUCCESS and false on LOADING; onTimerFinish reads it to decide whether to show
     * the retry dialog.
     */
    private boolean isSessionLoaded = false;

    /**
     * Wires the layout, view model, badge and observers, and creates the timer and billing
     * manager. The first session request is left to onResume, which runs after this.
     * consumeResponse uses timer, so initTimer must have run before results arrive.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityMainBinding = DataBindingUtil.setContentView(this, R.layout.activity_main);
        // Passing null removes the tint, so the menu icons keep their own colors.
        activityMainBinding.BottomNavigation.setItemIconTintList(null);
        activityMainBinding.setHandler(new NavigationEventHandler(this));
        activityMainBinding.setLifecycleOwner(this);

        homeViewModel = ViewModelProviders.of(this, providerFactory).get(HomeViewModel.class);
        activityMainBinding.setSelectedItemId(R.id.MenuHome);

        // The code takes the bottom navigation's first child as its menu view, and that view's
        // first child as the first tab, which receives the badge.
        bottomNavigationMenuView = (BottomNavigationMenuView) activityMainBinding.BottomNavigation.getChildAt(0);
        itemView = (BottomNavigationItemView) bottomNavigationMenuView.getChildAt(0);
        // Inflated without attaching (false) so it can be added to the tab item itself. It stays
        // hidden until setWebUrl finds a new non-zero count.
        badge = LayoutInflater.from(this).inflate(R.layout.unread_notification, bottomNavigationMenuView, false);
        tv = badge.findViewById(R.id.tvUnreadChats);
        itemView.addView(badge);
        badge.setVisibility(View.GONE);

        // Created here, before initInApp builds the BillingManager that posts into it.
        liveDataInAppPurchase = new MutableLiveData<>();

        CookieSyncManager.createInstance(this);
        cookieManager = CookieManager.getInstance();
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        activityMainBinding.wb.setBackgroundColor(Color.BLACK);
        // Session results and purchases both go to consumeResponse; the LiveData's value type
        // selects the overload.
        homeViewModel.getdata().observe(this, this::consumeResponse);

        liveDataInAppPurchase.observe(this, this::consumeResponse);
        // JavaScript and script-opened windows are enabled before setWebUrl posts any page.
        activityMainBinding.wb.getSettings().setJavaScriptEnabled(true);
        activityMainBinding.wb.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        initInApp();
        initTimer();
    }

    /**
     * Does nothing until the view model holds data. The data string carries an unread count before
     * its first ":" and the session id after its last ":::", so "3:x:::AB12" gives countSt "3" and
     * sid "AB12". postData joins the sid, cookie name=value, pixel size and viewport with "&". The
     * viewport is in density-independent units: 1080x2340 pixels at density 2.75 gives 392x850,
     * because the int casts truncate 392.7 and 850.9.
     */
    private void setWebUrl(WebView wb, HomeViewModel viewModel) {
        if (viewModel.getdata().getValue() != null) {
            sid = viewModel.getdata().getValue().data.substring(viewModel.getdata().getValue().data.lastIndexOf(":::") + 3);
            LogUtils.Print(TAG, sid);
            String postData = AppConstant.SID + sid + "&" + viewModel.cookieName.getValue() + "=" + viewModel.cookieValue.getValue() + "&" + AppConstant.pixelsize + "=" + realWidth + "x" + realHeight + "&" +
                    AppConstant.viewport + "=" + (int) (realWidth / density) + "x" + (int) (realHeight / density);
            LogUtils.Print("postData", postData);
            LogUtils.Print("url", url);

            String countSt = viewModel.getdata().getValue().data.substring(0, viewModel.getdata().getValue().data.indexOf(":"));
            // Shows the badge and vibrates for 500 ms only for a non-empty count other than "0"
            // that differs, ignoring case, from the last one shown. count then stores it, so the
            // same value does not vibrate again.
            if (!countSt.isEmpty() && !countSt.equals("0")) {
                if (!count.equalsIgnoreCase(countSt)) {
                    // One-shot VibrationEffect exists only from API 26; older devices use the
                    // plain duration call.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
                    } else {
                        vibrator.vibrate(500);
                    }
                    tv.setText(countSt);
                    badge.setVisibility(View.VISIBLE);
                    count = countSt;
                }
            }
            wb.getSettings().setDomStorageEnabled(true);
            wb.clearHistory();
            // Each load gets a new CustomWebViewClient holding this postData and the progress
            // views.
            wb.setWebViewClient(new CustomWebViewClient(this, activityMainBinding.loading, activityMainBinding.viewProgress, postData));
            wb.setWebChromeClient(new WebChromeClient());
            wb.getSettings().setBuiltInZoomControls(true);
            wb.getSettings().setDisplayZoomControls(false);
            wb.getSettings().setTextZoom(100);
            // Sends the bytes of postData as the body of a POST to ServerUrl plus url.
            wb.postUrl(ServerUrl + url, postData.getBytes());
            LogUtils.Print("cookie", "" + cookieManager.getCookie(wb.getUrl()));
        }
    }

    /**
     * Forwards a purchase to ServerUrl + BuyURL as POST data. The fields are the session id kept
     * by CustomWebViewClient, the device id, the purchase's first product id, its original JSON
     * receipt and its signature. A null purchase sends nothing.
     */
    private void consumeResponse(Purchase purchase) {
        if (purchase != null) {
            String postData = AppConstant.SID + CustomWebViewClient.sid +
                    "&auth=" + homeViewModel.deviceId.getValue() +
                    "&pt=" + purchase.getProducts().get(0) +
                    "&rcpt=" + purchase.getOriginalJson() +
                    "&sig=" + purchase.getSignature();
            LogUtils.Print("postData", postData);
            activityMainBinding.wb.postUrl(ServerUrl + AppConstant.BuyURL, postData.getBytes());
        }
    }

    /**
     * Requests a session on every resume, unless callsIDAPI's checks skip it, so each return to
     * the screen can reload the page.
     */
    @Override
    public void onResume() {
        super.onResume();
        callsIDAPI();
    }

    /**
     * Measures the screen and asks the view model for a session id; the result comes back through
     * getdata to consumeResponse. Called from onResume, from each timer tick and from the retry
     * button.
     */
    private void callsIDAPI() {
        LogUtils.Print(TAG, "isPurchase" + CustomWebViewClient.isPurchase);
        // Skipped while CustomWebViewClient.isPurchase is set or the progress dialog is showing,
        // so neither a purchase nor a pending request is cut off by a reload.
        if (!CustomWebViewClient.isPurchase && !ProgressDialog.getInstance().isShowing()) {
            cookieManager.setAcceptCookie(true);
            LogUtils.Print(TAG, "cookieManager" + cookieManager.getCookie("mode"));
            LogUtils.Print(TAG, "cookieManager" + cookieManager.getCookie("$mode"));

            // Get the real screen size
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // setWebUrl divides by the density for the viewport.
            density = displayMetrics.density;

            Point size = new Point();
            // getRealSize counts the areas taken by system bars too, so the pixel size sent is the
            // whole display.
            getWindowManager().getDefaultDisplay().getRealSize(size);

            realWidth = size.x;
            realHeight = size.y;

            homeViewModel.getSid(realHeight, realWidth, density);
        }
    }

    /**
     * Maps session Resource states to the UI. LOADING clears the session flag, removes any retry
     * dialog and shows progress. SUCCESS stops the retry timer, copies the stored cookie name and
     * value into the view model and posts the page. ERROR takes one of three paths, shown below; a
     * null error does nothing.
     */
    private void consumeResponse(Resource<String> resource) {
        switch (resource.status) {
            case LOADING:
                isSessionLoaded = false;
                closeRetryDialog();
                showProgress();
                activityMainBinding.viewProgress.setVisibility(View.VISIBLE);
                if (isLoading) {
                    activityMainBinding.loading.setVisibility(View.VISIBLE);
                }
                isLoading = false;
                break;

            case SUCCESS:
                isSessionLoaded = true;
                // Stopping the timer here ends the retries that a no-internet error started, once
                // a session arrives.
                timer.stopTimer();
                // setWebUrl reads cookieName and cookieValue from the view model, so they are
                // filled from preferences first.
                homeViewModel.cookieValue.setValue(preferences.getString(CodingKeys.CookieValue_KEY.getKey()));
                homeViewModel.cookieName.setValue(preferences.getString(CodingKeys.CookieName_KEY.getKey()));
                LogUtils.Print(TAG, cookieManager.getCookie(MainActivity.ServerUrl));
                setWebUrl(activityMainBinding.wb, homeViewModel);
                break;

            case ERROR:
                // An HTTP error hides progress and shows the message parsed from the response's
                // error body.
                if (resource.error instanceof HttpException) {
                    hideProgress();
                    activityMainBinding.viewProgress.setVisibility(View.GONE);
                    showMessage(JsonParser.getErrorMessage(((HttpException) resource.error).response().errorBody()));
                } else if (resource.error != null) {
                    // Only an error whose message equals the no_internet_connection string,
                    // ignoring case, starts the timer, and only if it is not already running. It
                    // is set to 30000 and 1000; each tick with a non-zero duration calls
                    // callsIDAPI again, until SUCCESS stops the timer or it finishes.
                    if (resource.error.getMessage() != null && resource.error.getMessage().equalsIgnoreCase(getResources().getString(R.string.no_internet_connection))) {
                        if (!timer.isRunning()) {
                            timer.setTime(30000);
                            timer.setInterval(1000);
                            timer.startTimer();
                        }
                    } else {
                        // Any other error hides progress and offers the retry dialog.
                        hideProgress();
                        activityMainBinding.viewProgress.setVisibility(View.GONE);
                        showRetryDialog(this);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds the countdown used for no-internet retries. It must exist before the first
     * consumeResponse, which calls stopTimer and isRunning on it.
     */
    private void initTimer() {
        timer = new CountDownTime() {
            @Override
            public void onTimerTick(long duration) {
                LogUtils.Print(TAG, "Timer===>" + duration);
                // A tick with zero duration sends no request.
                if (duration != 0) {
                    callsIDAPI();
                }
            }

            @Override
            public void onTimerFinish() {
                // isSessionLoaded is true once a SUCCESS has arrived. In that case the timer ends
                // without a dialog.
                if (!isSessionLoaded) {
                    LogUtils.Print(TAG, "onTimerFinish===>");
                    hideProgress();
                    showRetryDialog(MainActivity.this);
                }
            }
        };
    }

    /**
     * The manager connects to billing in its constructor and keeps this activity for launching
     * purchase flows.
     */
    private void initInApp() {
        mBillingManager = new BillingManager(this);
    }

    /**
     * Gives code that holds a BillingProvider access to this activity's manager.
     */
    @Override
    public BillingManager getBillingManager() {
        return mBillingManager;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The progress dialog is a shared instance, dismissed here so it does not outlive the
        // activity.
        ProgressDialog.getInstance().dismiss();
        // Ends the billing connection tied to this activity.
        if (mBillingManager != null) {
            mBillingManager.destroy();
        }
    }

    /**
     * Shows one non-cancelable timeout dialog. Retry calls callsIDAPI and Cancel only closes it.
     */
    public void showRetryDialog(Context context) {
        // Returns if a dialog is already showing, so repeated errors or timer ends never stack
        // dialogs. It also returns if the activity is finishing, so no dialog is built for a
        // closing screen.
        if (alert != null && alert.isShowing()) {
            return;
        }
        if (isFinishing()) {
            return;
        }
        // Wrapped in a ContextThemeWrapper to apply the AlertDialogCustom style.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogCustom));
        builder.setTitle(context.getResources().getString(R.string.app_name));
        builder.setIcon(R.mipmap.ic_launcher_round);
        builder.setMessage(getResources().getString(R.string.timeout_msg));
        builder.setPositiveButton(context.getResources().getString(R.string.retry), (dialog, which) -> {
            dialog.dismiss();
            callsIDAPI();
        });
        builder.setNegativeButton(context.getResources().getString(R.string.cancel), (dialog, which) -> dialog.dismiss());
        alert = builder.create();
        // Outside touches and back do not close it; only the two buttons do.
        alert.setCanceledOnTouchOutside(false);
        alert.setCancelable(false);
        alert.show();
    }

    /**
     * Called on LOADING, so a request that has started removes the dialog.
     */
    private void closeRetryDialog() {
        if (alert != null && alert.isShowing()) {
            alert.dismiss();
        }
    }

    /**
     * Stops the retry timer first so its ticks do not call callsIDAPI after the screen is left.
     */
    @Override
    public void onBackPressed() {
        if (timer.isRunning()) {
            timer.stopTimer();
        }
        super.onBackPressed();
    }

    /**
     * Stops the timer on pause for the same reason; onResume starts a new request anyway.
     */
    @Override
    protected void onPause() {
        if (timer.isRunning()) {
            timer.stopTimer();
        }
        super.onPause();
    }
}
