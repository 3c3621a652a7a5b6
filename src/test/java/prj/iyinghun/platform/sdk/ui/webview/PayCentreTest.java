/*
 * Drives a native game's pay flow into the web pay centre (WebViewActivity) and through the
 * JavaInterface bridge it registers, under Robolectric. loggedIn initialises YH_Platform with the
 * game's pay switch on, clears the buy-activity flag and accepts a token reply, so every test
 * starts signed in. payCentre then calls buy and builds the activity from the intent it started,
 * with its page still loading. Because Robolectric's WebView loads nothing, loaded fires
 * onPageFinished by hand, and the 10-second load timeout is reached by advancing the main looper.
 * The buy callback writes code and data; -1 means it was never called.
 */
package prj.iyinghun.platform.sdk.ui.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.jaltano.h5sdk.GameApp;
import com.jaltano.h5sdk.GamePage;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import platformstub.PlatformServer;
import prj.iyinghun.platform.sdk.YH_Platform;
import prj.iyinghun.platform.sdk.manager.ChannelManager;
import prj.iyinghun.platform.sdk.manager.YH_Common;

/** A native game's YH_Platform.buy without the buy-activity flag: the pay centre and its bridge. */
@RunWith(RobolectricTestRunner.class)
public class PayCentreTest {

    PlatformServer server;
    Activity game;
    int code = -1;
    JSONObject data;

    @Before
    public void loggedIn() throws Exception {
        server = GamePage.server();
        // Edits the live game config, so the pay-init reply that follows carries switch 1.
        server.game("101").put("switch", 1);
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // Clears the flag so that init really runs again in this test.
        YH_Common.getInstance().setInitStatus(false);
        int[] init = {-1};
        YH_Platform.getInstance().init(game, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, true, "1.6.1",
                (c, d) -> init[0] = c);
        // The init callback may come from another thread, so the test polls until it has set a
        // code.
        GameApp.waitFor("init", () -> init[0] != -1);
        // Set after init, so it is not overwritten by init; with false, buy opens WebViewActivity
        // rather than BuyActivity.
        ChannelManager.getInstance().setBuyActivity(false);
        int[] rsp = {-1};
        YH_Platform.getInstance().onLoginRsp(GamePage.tokenReply(), (c, d) -> rsp[0] = c);
        // Read without waiting, so the callback must have run before onLoginRsp returned.
        assertEquals(7, rsp[0]);
    }

    /** YH_Platform.buy up to the pay centre it opens (its page not finished yet). */
    ActivityController<WebViewActivity> payCentre() {
        HashMap<String, Object> order = new HashMap<>();
        // Every order field not checked below is set to "1"; only product_name and amount are
        // looked at.
        for (String key : new String[]{"cp_order_id", "role_id", "role_name", "server_id", "product_id",
                "product_count", "notify_url", "role_level", "vip_level"}) {
            order.put(key, "1");
        }
        order.put("product_name", "60 钻石");
        order.put("amount", 600);
        YH_Platform.getInstance().buy(game, order, (c, d) -> {
            code = c;
            data = d;
        });
        Intent intent = GamePage.started(game);
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs onCreate and onResume but does not finish the page load, so the loading
        // dialog and the load timeout are both still pending.
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup();
    }

    /** The page's load ends, as the web view's client reports it. */
    static WebViewActivity loaded(ActivityController<WebViewActivity> controller) {
        WebView view = GamePage.webView(controller.get());
        // Calls the client's onPageFinished directly, because Robolectric's WebView never finishes
        // a load on its own.
        shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());
        return controller.get();
    }

    static JavaInterface bridge(Activity activity) {
        // The bridge object the page reaches under INTERFACE_NAME.
        return (JavaInterface) shadowOf(GamePage.webView(activity)).getJavascriptInterface(JavaInterface.INTERFACE_NAME);
    }

    @Test
    public void payCentreRunsThePayThroughItsBridgeAndReportsTheResult() {
        ActivityController<WebViewActivity> centre = payCentre();
        String url = shadowOf(GamePage.webView(centre.get())).getLastLoadedUrl();
        // Amount and product name travel in the query; the space in the product name is encoded as
        // %20, not '+'.
        assertEquals("https://pay.shop.example/pay/center?total_fee=600&product=60%20%E9%92%BB%E7%9F%B3", url);
        // The loading dialog stays up until onPageFinished and is dismissed by it.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        WebViewActivity page = loaded(centre);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        JavaInterface bridge = bridge(page);
        // The pay type goes to /pay/request unchanged. The URL in the reply is then opened in
        // BuyWebViewActivity.
        bridge.invokePay(1000, bridge.getPayParams());
        Intent opened = GamePage.started(page);
        assertEquals("1000", server.received("/pay/request").get(0).params.get("payType"));
        assertEquals(BuyWebViewActivity.class.getName(), opened.getComponent().getClassName());
        BuyWebViewActivity web = Robolectric.buildActivity(BuyWebViewActivity.class, opened).setup().get();
        // The buy page's bridge closes it with result 1. Resuming the pay centre afterwards is
        // what delivers code 32 and the toast.
        GamePage.buyBridge(web).back2Game(1);
        GamePage.comeBack(centre);

        assertEquals(32, code);
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        assertTrue(page.isFinishing());
    }

    @Test
    public void onPayResultToastsAndCloses() {
        WebViewActivity page = loaded(payCentre());
        // A result of 0 gives the failure toast and closes the pay centre.
        bridge(page).onPayResult(0);

        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        assertTrue(page.isFinishing());
    }

    @Test
    public void backOnThePayCentreShowsTheQuitDialogWhoseContinueKeepsIt() {
        WebViewActivity page = loaded(payCentre());
        // Back on a loaded pay centre shows the quit dialog instead of finishing.
        page.onBackPressed();
        Dialog quit = ShadowDialog.getLatestDialog();
        assertTrue(quit.isShowing());
        quit.findViewById(GamePage.id(page, "iyh_dialog_buy_quit_btn_continue")).performClick();
        assertFalse(quit.isShowing());
        assertFalse(page.isFinishing());

        // The page can show the same dialog through the bridge. Neither path calls the buy
        // callback by itself.
        bridge(page).showPayQuitDialog();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(-1, code);
    }

    @Test
    public void aPayCentreLeftBeforeItLoadsReportsNothingLater() {
        // Destroyed before onPageFinished. Idling 11 seconds, past the 10-second timeout, must not
        // report, so destroy has to cancel the pending timeout.
        payCentre().pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(-1, code);
    }

    @Test
    public void aPayCentreNotLoadedIn10SecondsReports33() {
        WebViewActivity page = payCentre().get();
        // At 9.9 seconds nothing has fired. A further 200 ms brings the total to 10.1 seconds,
        // past the timeout, which then reports 33.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9900));
        assertEquals(-1, code);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        assertEquals(33, code);
        assertEquals("打开支付界面失败", data.optString("msg"));
        assertEquals("加载失败", ShadowToast.getTextOfLatestToast());
        assertTrue(page.isFinishing());
    }

    @Test
    public void theBridgesOtherCallsDoWhatTheySay() throws Exception {
        ActivityController<WebViewActivity> centre = payCentre();
        WebViewActivity page = loaded(centre);
        JavaInterface bridge = bridge(page);
        // getPayParams returns the order as JSON, with amount kept as a number.
        JSONObject params = new JSONObject(bridge.getPayParams());
        assertEquals(600, params.getInt("amount"));
        assertEquals("60 钻石", params.getString("product_name"));
        assertEquals("1001", bridge.getAppID());
        assertEquals("101", bridge.getGameID());
        assertEquals("1", bridge.getChannelID());
        assertEquals("demopaysign", bridge.getPaySign());

        bridge.openUrl("https://game.gamesdk.example/spirit.html");
        Intent view = GamePage.started(page);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://game.gamesdk.example/spirit.html", view.getDataString());
        // startOpenUrl takes JSON and opens its shareUrl with ACTION_VIEW, as openUrl does with a
        // plain URL.
        bridge.startOpenUrl("{\"shareUrl\":\"https://game.gamesdk.example/share.html\"}");
        Intent share = GamePage.started(page);
        assertEquals(Intent.ACTION_VIEW, share.getAction());
        assertEquals("https://game.gamesdk.example/share.html", share.getDataString());
        // Unlike openWebUrl below, openWebUrl2 opens BuyWebViewActivity with the URL in PARAM_URL.
        bridge.openWebUrl2("https://game.gamesdk.example/index.html");
        Intent buyWeb = GamePage.started(page);
        assertEquals(BuyWebViewActivity.class.getName(), buyWeb.getComponent().getClassName());
        assertEquals("https://game.gamesdk.example/index.html", buyWeb.getStringExtra(BuyWebViewActivity.PARAM_URL));

        // Two history entries make goBack possible, so back2LastPage must call it exactly once.
        shadowOf(GamePage.webView(page)).pushEntryToHistory("https://game.gamesdk.example/index.html");
        shadowOf(GamePage.webView(page)).pushEntryToHistory("https://game.gamesdk.example/spirit.html");
        bridge.back2LastPage();
        assertEquals(1, shadowOf(GamePage.webView(page)).getGoBackInvocations());

        // a page opened by openWebUrl closes through its own bridge; the first one's acts on it again
        for (Consumer<JavaInterface> close : List.<Consumer<JavaInterface>>of(JavaInterface::backPress,
                JavaInterface::onQuit, JavaInterface::back2Game)) {
            // Each pass opens a second pay-centre page. It is closed by a different call on its
            // own bridge, and the first page must stay open after resuming.
            bridge.openWebUrl("https://game.gamesdk.example/spirit.html");
            Intent next = GamePage.started(page);
            assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
            assertEquals("https://game.gamesdk.example/spirit.html", next.getStringExtra(WebViewActivity.PARAM_URL));
            ActivityController<WebViewActivity> opened = Robolectric.buildActivity(WebViewActivity.class, next).setup();
            close.accept(bridge(loaded(opened)));
            assertTrue(opened.get().isFinishing());
            // The opened page is destroyed before the first page resumes, as Android would do.
            opened.pause().stop().destroy();
            GamePage.comeBack(centre);
            assertFalse(page.isFinishing());
        }
        // No further activity was started by any of the three close calls.
        assertNull(shadowOf(page).getNextStartedActivity());
        // back2Game on the first page's own bridge finishes it.
        bridge.back2Game();
        assertTrue(page.isFinishing());
    }
}
