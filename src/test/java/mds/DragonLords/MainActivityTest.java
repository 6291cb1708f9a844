/*
 * Robolectric tests of MainActivity against a local GameServer on loopback. PostRecordingWebView
 * records the posted URL and data and counts loads. The qualifiers give a 360x640 dp screen at
 * xxhdpi, three pixels per dp, hence the 1080x1920 pixelsize. idleFor jumps the main looper's
 * clock past the one-second retries and thirty-second limits, while waitFor sleeps for real so the
 * server can answer.
 */
package mds.dragonlords;

import static android.os.Looper.getMainLooper;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import gameserver.GameServer;
import mds.dragonlords.utils.AppConstant;
import mds.dragonlords.utils.CustomWebViewClient;
import mds.dragonlords.utils.ProgressDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostRecordingWebView.class, qualifiers = "w360dp-h640dp-xxhdpi")
public class MainActivityTest {

    private GameServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView wb;
    /**
     * The active network found at setUp, which setOnline(true) hands back after a test has gone
     * offline.
     */
    private NetworkInfo network;

    @Before
    public void setUp() throws IOException {
        server = new GameServer();
        // Each test gets a fresh server and puts the app's static state back to its starting
        // values, so no test depends on what ran before it. The "device1" id later shows up as
        // auth in the buy post.
        MainActivity.ServerUrl = server.url();
        MainActivity.url = AppConstant.HOME_TAB;
        MainActivity.count = "0";
        CustomWebViewClient.isPurchase = false;
        Settings.Secure.putString(getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device1");
        network = connectivity().getActiveNetworkInfo();
    }

    @After
    public void tearDown() {
        // The controller is null when a test never started the activity.
        if (controller != null) {
            controller.destroy();
        }
        server.stop();
        // Service availability is static, so the billing test that turns it off must not leave it
        // off for later tests.
        BillingClient.setServiceAvailable(true);
    }

    /** Starts MainActivity as the launcher does. */
    static ActivityController<MainActivity> launch() {
        // setup() takes the activity through create, start, post-create and resume and makes it
        // visible, as a normal launch does.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Lets the main looper and the loopback server work until the condition holds, 5 s at most. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 250 rounds of 20 ms, five seconds in all. Each sleep lets the server thread
        // answer, and idle then runs what that answer posted to the main looper. It returns
        // without failing on a timeout, so the asserts that follow report the miss.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
    }

    private void start() {
        controller = launch();
        activity = controller.get();
        wb = activity.findViewById(R.id.wb);
    }

    private void startAndWaitForSession() throws InterruptedException {
        start();
        // The session is done once the WebView has recorded its first POST.
        waitFor(() -> web().postedUrl != null);
    }

    private PostRecordingWebView web() {
        return Shadow.extract(wb);
    }

    private CustomWebViewClient client() {
        // The client MainActivity registered on the WebView, so tests can call its callbacks
        // directly.
        return (CustomWebViewClient) shadowOf(wb).getWebViewClient();
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private void setOnline(boolean online) {
        // Connectivity.checkInternetConnection reads a null active network as offline.
        shadowOf(connectivity()).setActiveNetworkInfo(online ? network : null);
    }

    private static void idleFor(int seconds) {
        // Advances the looper clock and runs every task due in that span, with no real waiting.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static AlertDialog latestAlert() {
        // Also null when the newest dialog is the ProgressDialog's plain Dialog.
        return ShadowDialog.getLatestDialog() instanceof AlertDialog ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
    }

    /** A request as the WebView hands it to its client. */
    private static WebResourceRequest request(String url, boolean mainFrame, boolean redirect) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return redirect; }
            // A tapped link has a gesture and a server redirect has none, so the two kinds of
            // request differ in both flags.
            public boolean hasGesture() { return !redirect; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs the work the click posted before the test checks its effects.
        shadowOf(getMainLooper()).idle();
    }

    private static List<Purchase> ownedPurchases() {
        List<Purchase> owned = new ArrayList<>();
        BillingClient.newBuilder(getApplication()).setListener((result, purchases) -> { }).build()
                .queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                        (result, purchases) -> owned.addAll(purchases));
        // Returns right after the query, so it holds only purchases the listener delivered before
        // queryPurchasesAsync returned.
        return owned;
    }

    // Session and first page.

    @Test
    public void resumePostsTheSessionToThePage() throws InterruptedException {
        startAndWaitForSession();
        // The session is posted to the home tab's page, index.php on the server.
        assertEquals(server.url() + "index.php", web().postedUrl);
        // sid is 32 hex digits and game_session is 36 hex digits and dashes. The sizes follow the
        // qualifiers: 360x640 dp times three is 1080x1920 pixels.
        assertTrue(web().postedData, web().postedData.matches(
                "sid=[0-9a-f]{32}&game_session=[-0-9a-f]{36}&pixelsize=1080x1920&viewport=360x640"));
    }

    // Unread badge.

    @Test
    public void unreadCountShowsOnTheBadgeAndVibrates() throws InterruptedException {
        // count starts at "0" from setUp, so four unread is a change, and the badge shows it with
        // a vibration.
        server.unread = 4;
        startAndWaitForSession();
        assertEquals(View.VISIBLE, MainActivity.badge.getVisibility());
        assertEquals("4", MainActivity.tv.getText().toString());
        assertEquals(500, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void zeroOrARepeatedCountLeavesTheBadge() throws InterruptedException {
        startAndWaitForSession();
        assertEquals(View.GONE, MainActivity.badge.getVisibility());

        // The app already holds "4" and the server answers 4 again, so nothing has changed: no
        // badge and no vibration.
        MainActivity.count = "4";
        server.unread = 4;
        // Cleared so the wait below sees only the post made after pause and resume.
        web().postedUrl = null;
        client().onPageFinished(wb, server.url() + "index.php");
        // Pausing and resuming sends the session again, and the new count comes with that answer.
        controller.pause().resume();
        waitFor(() -> web().postedUrl != null);
        assertEquals(server.url() + "index.php", web().postedUrl);
        assertEquals(View.GONE, MainActivity.badge.getVisibility());
        assertEquals(0, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    // Tabs.

    @Test
    public void choosingATabLoadsItsPage() throws InterruptedException {
        startAndWaitForSession();
        // The click goes through NavigationEventHandler: MenuKingdom picks the KINGDOM screen,
        // whose page is loaded with loadUrl rather than posted.
        activity.findViewById(R.id.MenuKingdom).performClick();
        assertEquals("mykingdom.php", MainActivity.url);
        assertEquals(server.url() + "mykingdom.php", shadowOf(wb).getLastLoadedUrl());
    }

    // Session errors.

    @Test
    public void httpErrorShowsTheServersMessage() throws InterruptedException {
        // The server answers an empty device id with an HTTP error, and its message is shown as a
        // toast. The progress view is hidden again and no session is posted.
        Settings.Secure.putString(getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "");
        start();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("The device id is missing.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.viewProgress).getVisibility());
        assertNull(web().postedUrl);
    }

    @Test
    public void noNetworkAsksAgainEverySecondUntilItReturns() throws InterruptedException {
        // Offline from the start, the app asks again every second, so three seconds pass with no
        // post.
        setOnline(false);
        start();
        idleFor(3);
        assertNull(web().postedUrl);
        setOnline(true);
        // One second after the network returns, the next check passes and the session is posted;
        // within thirty seconds no retry dialog appears.
        idleFor(1);
        waitFor(() -> web().postedUrl != null);
        assertEquals(server.url() + "index.php", web().postedUrl);
        assertNull(latestAlert());
    }

    @Test
    public void thirtySecondsWithoutNetworkShowTheRetryDialog() throws InterruptedException {
        setOnline(false);
        start();
        // After thirty seconds offline the retry dialog shows, and its positive button asks again
        // and closes it.
        idleFor(31);
        AlertDialog retry = latestAlert();
        assertTrue(retry.isShowing());
        setOnline(true);
        press(retry, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> web().postedUrl != null);
        assertFalse(retry.isShowing());
        assertEquals(server.url() + "index.php", web().postedUrl);
    }

    @Test
    public void otherErrorsShowTheRetryDialogAtOnce() throws IOException, InterruptedException {
        GameServer stopped = new GameServer();
        // A server stopped before use refuses the connection. That is an error other than being
        // offline, so the dialog comes at once with no thirty-second wait.
        stopped.stop();
        MainActivity.ServerUrl = stopped.url();
        start();
        waitFor(() -> latestAlert() != null);
        AlertDialog retry = latestAlert();
        assertTrue(retry.isShowing());
        press(retry, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(retry.isShowing());
    }

    @Test
    public void pauseStopsTheRetrying() {
        setOnline(false);
        start();
        // Pausing cancels the retries: going online and waiting 31 s brings neither a post nor the
        // dialog.
        controller.pause();
        setOnline(true);
        idleFor(31);
        assertNull(web().postedUrl);
        assertNull(latestAlert());
    }

    // Links inside the game.

    @Test
    public void aLinkLoadsAndItsFinishedPageHidesTheProgress() throws InterruptedException {
        startAndWaitForSession();
        String link = server.url() + "champion.php";
        // The string form of shouldOverrideUrlLoading loads the link itself and keeps the progress
        // dialog up until onPageFinished reports that page.
        client().shouldOverrideUrlLoading(wb, link);
        assertEquals(link, shadowOf(wb).getLastLoadedUrl());
        assertTrue(ProgressDialog.getInstance().isShowing());

        client().onPageFinished(wb, link);
        assertFalse(ProgressDialog.getInstance().isShowing());
        assertEquals(View.GONE, activity.findViewById(R.id.viewProgress).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());
    }

    @Test
    public void aServerRedirectToAnotherDomainMovesTheServer() throws InterruptedException {
        startAndWaitForSession();
        client().shouldOverrideUrlLoading(wb, request("http://other.example/index.php", true, true));
        assertEquals("http://other.example/", MainActivity.ServerUrl);
    }

    @Test
    public void aTappedLinkElsewhereLeavesTheServer() throws InterruptedException {
        startAndWaitForSession();
        // A tapped link elsewhere opens in the WebView, and neither it nor a mailto link changes
        // ServerUrl.
        client().shouldOverrideUrlLoading(wb, request("http://other.example/forum.php", true, false));
        assertEquals("http://other.example/forum.php", shadowOf(wb).getLastLoadedUrl());
        client().shouldOverrideUrlLoading(wb, request("mailto:help@example.com", true, false));
        assertEquals(server.url(), MainActivity.ServerUrl);
    }

    @Test
    public void theEventsPageHidesTheBadge() throws InterruptedException {
        server.unread = 2;
        startAndWaitForSession();
        // With two unread showing, opening events.php puts the static count back to "0" and hides
        // the badge.
        client().shouldOverrideUrlLoading(wb, server.url() + "events.php");
        assertEquals(View.GONE, MainActivity.badge.getVisibility());
        assertEquals("0", MainActivity.count);
    }

    @Test
    public void anOfflineLinkRetriesThenShowsTheRetryDialog() throws InterruptedException {
        startAndWaitForSession();
        // The first page is reported finished, so the link below is the one page in flight.
        client().onPageFinished(wb, server.url() + "index.php");
        setOnline(false);
        String link = server.url() + "champion.php";
        client().shouldOverrideUrlLoading(wb, link);
        assertTrue(ProgressDialog.getInstance().isShowing());
        // Thirty seconds offline end the retries: the progress dialog closes and the retry dialog
        // opens. Its positive button posts the session to the link itself, not to index.php.
        idleFor(30);
        assertFalse(ProgressDialog.getInstance().isShowing());
        AlertDialog retry = latestAlert();
        assertTrue(retry.isShowing());
        setOnline(true);
        press(retry, DialogInterface.BUTTON_POSITIVE);
        assertEquals(link, web().postedUrl);
    }

    @Test
    public void aFailedPageIsLoadedAgain() throws InterruptedException {
        startAndWaitForSession();
        String page = server.url() + "ranking.php";
        // The four-argument onReceivedError for a failed lookup shows progress and loads the same
        // URL again one second later.
        client().onReceivedError(wb, WebViewClient.ERROR_HOST_LOOKUP, "failed", page);
        assertTrue(ProgressDialog.getInstance().isShowing());
        idleFor(1);
        assertEquals(page, shadowOf(wb).getLastLoadedUrl());
    }

    @Test
    public void aRetryIsNotLoadedAgainWhileItsPageLoads() throws InterruptedException {
        startAndWaitForSession();
        client().onPageFinished(wb, server.url() + "index.php");
        setOnline(false);
        String link = server.url() + "champion.php";
        client().shouldOverrideUrlLoading(wb, link);
        setOnline(true);
        // One second after the network returns the link is loaded. The load count then stays put
        // for three more seconds, because a page already loading is not retried.
        idleFor(1);
        assertEquals(link, shadowOf(wb).getLastLoadedUrl());
        int loads = web().loads;
        idleFor(3);
        assertEquals(loads, web().loads);
    }

    @Test
    public void onlyAFailedPageIsRetriedNotItsImages() throws InterruptedException {
        startAndWaitForSession();
        client().onPageFinished(wb, server.url() + "index.php");
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            public CharSequence getDescription() { return "failed"; }
        };
        int loads = web().loads;
        // A failed image is not a main-frame request, so it gets no progress and no reload. The
        // same error on the main frame reloads ranking.php after one second.
        client().onReceivedError(wb, request(server.url() + "images/map.png", false, false), error);
        assertFalse(ProgressDialog.getInstance().isShowing());
        idleFor(1);
        assertEquals(loads, web().loads);

        client().onReceivedError(wb, request(server.url() + "ranking.php", true, false), error);
        idleFor(1);
        assertEquals(server.url() + "ranking.php", shadowOf(wb).getLastLoadedUrl());
    }

    @Test
    public void aPageThatDoesNotFinishShowsTheRetryDialog() throws InterruptedException {
        startAndWaitForSession();
        // A page that starts and does not finish within thirty seconds brings up the retry dialog.
        client().onPageStarted(wb, server.url() + "alliance.php", null);
        idleFor(30);
        assertTrue(latestAlert().isShowing());
    }

    // Buying coins.

    @Test
    public void paidCoinsArePostedToTheBuyPageAndConsumed() throws InterruptedException {
        startAndWaitForSession();
        // Makes the next billing flow end paid.
        BillingClient.payNextPurchase();
        // The link's query supplies the post's fields: sid S1 is posted back as it is, and
        // T3_170coins becomes the lower-case product id ending in t3_170coins. auth is the device
        // id from setUp. The purchase is then consumed, so none stays owned.
        client().shouldOverrideUrlLoading(wb, server.url() + "buy.php?sid=S1&coins=T3_170coins");
        waitFor(() -> web().postedUrl.endsWith("buy.php"));
        assertEquals(server.url() + "buy.php", web().postedUrl);
        assertTrue(web().postedData, web().postedData.matches(
                "sid=S1&auth=device1&pt=com\\.dragonlordsmobile\\.t3_170coins&rcpt=\\{.*\\}&sig=.+"));
        assertTrue(ownedPurchases().isEmpty());
    }

    @Test
    public void anUnpaidFlowPostsNothing() throws InterruptedException {
        startAndWaitForSession();
        // Without payNextPurchase the flow ends unpaid: the last post is still the session's, and
        // isPurchase stays true.
        client().shouldOverrideUrlLoading(wb, server.url() + "buy.php?sid=S1&coins=T1_30coins");
        idleFor(1);
        assertEquals(server.url() + "index.php", web().postedUrl);
        assertTrue(CustomWebViewClient.isPurchase);
    }

    @Test
    public void pastPurchasesAreConsumedWhenBillingConnects() {
        // A separate client buys t2_80coins before the app starts, leaving one purchase owned;
        // starting MainActivity consumes it during setup, with no waiting.
        BillingClient store = BillingClient.newBuilder(getApplication()).setListener((result, purchases) -> { }).build();
        QueryProductDetailsParams.Product coins = QueryProductDetailsParams.Product.newBuilder()
                .setProductId("com.dragonlordsmobile.t2_80coins").setProductType(BillingClient.ProductType.INAPP).build();
        store.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(Collections.singletonList(coins)).build(),
                (result, details) -> {
                    BillingClient.payNextPurchase();
                    store.launchBillingFlow(null, BillingFlowParams.newBuilder().setProductDetailsParamsList(Collections.singletonList(
                            BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details.get(0)).build())).build());
                });
        assertEquals(1, ownedPurchases().size());
        start();
        assertTrue(ownedPurchases().isEmpty());
    }

    @Test
    public void aFailedReconnectShowsTheBillingAlert() throws InterruptedException {
        // With the billing service down, the buy link brings up the billing alert at once, and
        // isPurchase holds until the positive button clears it.
        BillingClient.setServiceAvailable(false);
        startAndWaitForSession();
        client().shouldOverrideUrlLoading(wb, server.url() + "buy.php?sid=S1&coins=T1_30coins");
        AlertDialog alert = latestAlert();
        assertTrue(alert.isShowing());
        assertTrue(CustomWebViewClient.isPurchase);
        press(alert, DialogInterface.BUTTON_POSITIVE);
        assertFalse(CustomWebViewClient.isPurchase);
    }
}
