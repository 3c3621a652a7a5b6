/*
 * Turns the pay switch of game 101 on, logs a user in through GamePage, then drives an order from
 * the page's onPay to BuyActivity, picks the Alipay or WeChat row, confirms, and feeds results
 * back through BuyWebViewActivity's bridge or the WeChat intent. Each test reads the result the
 * page receives with game.next("pay") and checks ret and msg, alongside what reached the server's
 * /pay/request, /api/getOrderInfo and /api/request. Helpers build the pay screen from the intent
 * the game activity started, click views by resource name, compare shown bitmaps with the SDK's
 * images, and read fields from the last /pay/request reply.
 */
package prj.iyinghun.platform.sdk.buy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.jaltano.h5sdk.GameApp;
import com.jaltano.h5sdk.GamePage;
import com.jaltano.h5sdk.ui.JavaInterface;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import platformstub.PlatformServer;
import prj.iyinghun.platform.sdk.UserInfo;
import prj.iyinghun.platform.sdk.common.UIManager;
import prj.iyinghun.platform.sdk.ui.webview.BuyWebViewActivity;

/** The H5 page's onPay, through BuyActivity and its two ways to pay, to the page's pay result. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {

    /**
     * amount is 600 here; the pay screen shows it divided by 100, as 6.0.
     */
    static final String ORDER = "{\"cp_order_id\":\"cp-1\",\"role_id\":\"r1\",\"role_name\":\"Hero\","
            + "\"role_level\":\"30\",\"vip_level\":\"2\",\"server_id\":\"s1\",\"server_name\":\"One\","
            + "\"amount\":\"600\",\"product_count\":\"1\",\"product_name\":\"60 钻石\",\"product_id\":\"p60\"}";

    PlatformServer server;
    GameApp app;
    GamePage game;
    JavaInterface page;

    @Before
    public void loggedIn() throws Exception {
        server = GamePage.server();
        // With switch 1 onPay opens BuyActivity; with 0 the order goes to the test channel
        // instead, as the switch-off test shows.
        server.game("101").put("switch", 1);
        app = new GameApp().start();
        // Drains the activities the game has already started, so later reads of the next started
        // activity see only what a pay opens.
        while (shadowOf(app.game).getNextStartedActivity() != null) {
            // the splash screen, already run by GameApp
        }
        game = new GamePage(app).onSdk();
        page = game.bridge;
        // A fresh session id logs a user in, which onPay needs; without a user the pay answers ret
        // 0 with a toast.
        game.loginRsp(GamePage.newSid());
    }

    ActivityController<BuyActivity> payScreen() {
        // onPay starts BuyActivity from the game activity; its intent is then used to build the
        // screen through setup.
        page.onPay(ORDER);
        Intent intent = GamePage.started(app.game);
        assertEquals(BuyActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(BuyActivity.class, intent).setup();
    }

    /** Picks 支付宝 or 微信 by its row, presses 确定充值 and returns what the pay opened. */
    static Intent confirm(BuyActivity buy, String row) {
        // Clicking the row selects the way to pay; the OK button then requests the order and opens
        // what the reply names.
        buy.findViewById(GamePage.id(buy, row)).performClick();
        buy.findViewById(GamePage.id(buy, "iyh_btn_ok")).performClick();
        return GamePage.started(buy);
    }

    static boolean shows(Activity activity, String view, String png) {
        // Compares the bitmaps pixel by pixel with sameAs, so the background only has to look like
        // the named image, not be the same object.
        Bitmap shown = ((BitmapDrawable) activity.findViewById(GamePage.id(activity, view)).getBackground()).getBitmap();
        return shown.sameAs(((BitmapDrawable) UIManager.getDrawableImg(activity, png)).getBitmap());
    }

    String lastPayReply(String key) throws Exception {
        // Takes the last /pay/request, since a test may make several, and reads a field from the
        // content object of its reply.
        PlatformServer.Request r = server.received("/pay/request").get(server.received("/pay/request").size() - 1);
        return new JSONObject(r.reply).getJSONObject("content").getString(key);
    }

    @Test
    public void aliPayLinkOpensInBuyWebViewAndItsSuccessCodeReachesThePage() throws Exception {
        ActivityController<BuyActivity> buy = payScreen();
        BuyActivity screen = buy.get();
        assertEquals("6.0", ((TextView) screen.findViewById(GamePage.id(screen, "iyh_tv_product_amount"))).getText().toString());
        // Alipay is marked by default; clicking the WeChat row swaps the two marks.
        assertTrue(shows(screen, "iyh_iv_ali_buyment_select", "iyh_buyment_select.png"));
        assertTrue(shows(screen, "iyh_iv_wx_buyment_select", "iyh_buyment_unselect.png"));
        screen.findViewById(GamePage.id(screen, "iyh_wx_view")).performClick();
        assertTrue(shows(screen, "iyh_iv_ali_buyment_select", "iyh_buyment_unselect.png"));
        assertTrue(shows(screen, "iyh_iv_wx_buyment_select", "iyh_buyment_select.png"));

        // Going back to the Alipay row before confirming makes the request carry payType 1000; the
        // WeChat row sends 2000.
        Intent opened = confirm(screen, "iyh_ali_view");
        PlatformServer.Request request = server.received("/pay/request").get(0);
        assertEquals("1000", request.params.get("payType"));
        assertEquals("600", request.params.get("amount"));
        assertEquals("2", request.params.get("sandbox"));
        assertEquals(BuyWebViewActivity.class.getName(), opened.getComponent().getClassName());
        BuyWebViewActivity web = Robolectric.buildActivity(BuyWebViewActivity.class, opened).setup().get();
        // The buy web view loads exactly the url from the server's pay reply.
        assertEquals(lastPayReply("url"), shadowOf(GamePage.webView(web)).getLastLoadedUrl());

        // Bridge code 1 finishes the web view; once the pay screen comes back, the page gets ret 1
        // with the success msg and the pay screen finishes too.
        GamePage.buyBridge(web).back2Game(1);
        assertTrue(web.isFinishing());
        GamePage.comeBack(buy);

        JSONObject result = game.next("pay");
        assertEquals(1, result.getInt("ret"));
        assertEquals("支付成功", result.getString("msg"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void bridgeCodesTwoThreeAndOthersReachThePageAsFailCancelAndPending() throws Exception {
        // Parallel arrays: code 2 gives ret 0 with the fail msg, 3 gives ret 2 with the cancel
        // msg, and any other code, here 9, gives ret 0 with the unknown-result msg.
        int[] codes = {2, 3, 9};
        int[] rets = {0, 2, 0};
        String[] msgs = {"支付失败", "支付取消", "支付结果未知"};
        for (int i = 0; i < codes.length; i++) {
            // Each round runs a whole pay again, and the page must get one result per round.
            ActivityController<BuyActivity> buy = payScreen();
            Intent opened = confirm(buy.get(), "iyh_ali_view");
            GamePage.buyBridge(Robolectric.buildActivity(BuyWebViewActivity.class, opened).setup().get()).back2Game(codes[i]);
            GamePage.comeBack(buy);
            JSONObject result = game.next("pay");
            assertEquals("code " + codes[i], rets[i], result.getInt("ret"));
            assertEquals(msgs[i], result.getString("msg"));
        }
    }

    @Test
    public void aPayWhoseDialogWentWithItsScreenLeavesTheNextPayFree() throws Exception {
        ActivityController<BuyActivity> buy = payScreen();
        // OK is pressed without picking a row, so the default Alipay row is used.
        buy.get().findViewById(GamePage.id(buy.get(), "iyh_btn_ok")).performClick();
        // the screen recreated while the order is requested takes its dialog with it
        ShadowDialog.getLatestDialog().dismiss();
        // The pay still completes: code 3 reaches the page as ret 2.
        GamePage.buyBridge(Robolectric.buildActivity(BuyWebViewActivity.class, GamePage.started(buy.get())).setup().get()).back2Game(3);
        GamePage.comeBack(buy);
        assertEquals(2, game.next("pay").getInt("ret"));

        // A second pay must then run normally, with its own screen, order and result.
        ActivityController<BuyActivity> next = payScreen();
        Intent opened = confirm(next.get(), "iyh_ali_view");
        GamePage.buyBridge(Robolectric.buildActivity(BuyWebViewActivity.class, opened).setup().get()).back2Game(3);
        GamePage.comeBack(next);
        assertEquals(2, game.next("pay").getInt("ret"));
    }

    @Test
    public void aPageThatNoAppOpensEndsTheBuyWebViewAndThePayIsChecked() throws Exception {
        ActivityController<BuyActivity> buy = payScreen();
        BuyWebViewActivity web = Robolectric.buildActivity(BuyWebViewActivity.class, confirm(buy.get(), "iyh_ali_view")).setup().get();
        // With checkActivities on, starting an intent that no activity resolves throws, so loading
        // a page whose link no app opens makes the client finish the web view.
        shadowOf(web.getApplication()).checkActivities(true);
        WebView view = GamePage.webView(web);
        shadowOf(view).getWebViewClient().onPageStarted(view, "about:blank", null);
        assertTrue(web.isFinishing());

        GamePage.comeBack(buy);
        // The order check runs about two seconds after the return, so the looper is advanced that
        // far before the result is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("支付关闭,结果以游戏币到账为准", game.next("pay").getString("msg"));
    }

    @Test
    public void weChatLinkOpensWeChatAndAnUnpaidOrderIsReportedPendingTwoSecondsLater() throws Exception {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // Installing a package named com.tencent.mm lets the WeChat pay go on; without it the pay
        // fails at once, as the next test shows.
        shadowOf(app.game.getPackageManager()).installPackage(weChat);
        ActivityController<BuyActivity> buy = payScreen();

        Intent opened = confirm(buy.get(), "iyh_wx_view");
        assertEquals("2000", server.received("/pay/request").get(0).params.get("payType"));
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertTrue(opened.getDataString().startsWith("weixin://"));
        assertEquals(lastPayReply("url"), opened.getDataString());

        GamePage.comeBack(buy);
        // 1900 ms after the return no order check has been sent, by 2100 ms one has, so the check
        // is scheduled about two seconds after the return.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertTrue(server.received("/api/getOrderInfo").isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        JSONObject result = game.next("pay");
        // The check asks for the bnOrderId from the pay reply; an unpaid order ends as ret 0 with
        // the pay-closed msg and a toast whose text differs slightly from that msg.
        assertEquals(lastPayReply("bnOrderId"), server.received("/api/getOrderInfo").get(0).params.get("orderId"));
        assertEquals(0, result.getInt("ret"));
        assertEquals("支付关闭,结果以游戏币到账为准", result.getString("msg"));
        assertEquals("支付关闭,结果请以游戏币到账为准", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void weChatLinkWithoutWeChatReports33() throws Exception {
        ActivityController<BuyActivity> buy = payScreen();
        // No com.tencent.mm is installed here, so confirming WeChat fails at once: ret 0, a toast,
        // nothing started and the screen finished.
        buy.get().findViewById(GamePage.id(buy.get(), "iyh_wx_view")).performClick();
        buy.get().findViewById(GamePage.id(buy.get(), "iyh_btn_ok")).performClick();

        JSONObject result = game.next("pay");
        assertEquals(0, result.getInt("ret"));
        assertEquals("请检查是否已安装 微信客户端APP", result.getString("msg"));
        assertEquals("请检查是否已安装 微信客户端APP", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(buy.get()).getNextStartedActivity());
        assertTrue(buy.get().isFinishing());
    }

    @Test
    public void buyWebViewClosedWithoutACodeReportsAnOrderMarkedPaidAsSuccess() throws Exception {
        ActivityController<BuyActivity> buy = payScreen();
        Intent opened = confirm(buy.get(), "iyh_ali_view");
        // back2Game without a code; the order is marked paid before the return, so the two-second
        // check finds it paid and reports ret 1.
        GamePage.buyBridge(Robolectric.buildActivity(BuyWebViewActivity.class, opened).setup().get()).back2Game();
        server.markPaid(lastPayReply("bnOrderId"));
        GamePage.comeBack(buy);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals(1, game.next("pay").getInt("ret"));
    }

    @Test
    public void closeOrBackOnThePayScreenReachesThePageAsCancel() throws Exception {
        ActivityController<BuyActivity> buy = payScreen();
        // The close button and back both cancel with ret 2, finish the screen and never request an
        // order.
        buy.get().findViewById(GamePage.id(buy.get(), "iyh_btn_close")).performClick();
        JSONObject closed = game.next("pay");
        assertEquals(2, closed.getInt("ret"));
        assertEquals("支付取消", closed.getString("msg"));
        assertTrue(buy.get().isFinishing());

        buy = payScreen();
        buy.get().onBackPressed();
        assertEquals(2, game.next("pay").getInt("ret"));
        assertTrue(buy.get().isFinishing());
        assertTrue(server.received("/pay/request").isEmpty());
    }

    @Test
    public void paySwitchOffSendsTheServerOrderToTheTestChannelWhichHasNoPay() throws Exception {
        // With the switch at 0 the order is sent to /api/request, and the test channel only logs
        // that it has no pay, so no activity is started.
        server.game("101").put("switch", 0);
        page.onPay(ORDER);

        // That log line under the YINGHUN tag is the only sign the channel's buy was reached, so
        // the log is polled.
        GameApp.waitFor("the test channel's buy", () -> ShadowLog.getLogsForTag("YINGHUN").stream()
                .anyMatch(l -> l.msg.contains("不包含支付功能")));
        PlatformServer.Request order = server.received("/api/request").get(0);
        assertEquals("600", order.params.get("amount"));
        assertEquals("cp-1", order.params.get("cpOrderId"));
        assertEquals(0, new JSONObject(order.reply).getInt("ret"));
        assertNull(shadowOf(app.game).getNextStartedActivity());
    }

    @Test
    public void noUserReports33WithAToast() throws Exception {
        // Logging out leaves no user id; onPay then answers ret 0 with a toast and sends no
        // /api/init.
        UserInfo.getInstance().Logout();
        page.onPay(ORDER);

        JSONObject result = game.next("pay");
        assertEquals(0, result.getInt("ret"));
        assertEquals("当前用户 UserID 为 null", result.getString("msg"));
        assertEquals("用户信息异常 请尝试重新登陆", ShadowToast.getTextOfLatestToast());
        assertTrue(server.received("/api/init").isEmpty());
    }

    @Test
    public void aSecondOnPayWhileTheOrderIsRequestedIsIgnored() throws Exception {
        // payScreen calls onPay again while the first order is still requested; for the two calls
        // only one progress dialog with the order message is shown and only one /api/init is sent.
        page.onPay(ORDER);
        ActivityController<BuyActivity> buy = payScreen();

        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog
                && "请求订单中，请稍候……".equals(String.valueOf(shadowOf((ProgressDialog) d).getMessage()))).count());
        assertEquals(1, server.received("/api/init").size());
        assertNull(shadowOf(app.game).getNextStartedActivity());
        assertFalse(buy.get().isFinishing());
    }
}
