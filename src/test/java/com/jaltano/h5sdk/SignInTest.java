/*
 * Tests sign-in through the test channel, started from the game page's bridge. Each test gets the
 * server and a signed-out page. page.signIn logs a user in and returns the sid, and page.next
 * reads the page's next callback for an event such as login or logout. The login form is the
 * static TestLoginView.dialog, which is null until a login view opens. Besides the form, the tests
 * cover one-click register, the login response, the real-name popup, logout, and the exit list
 * that the back key opens.
 */
package com.jaltano.h5sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import platformstub.PlatformServer;
import prj.iyinghun.platform.sdk.UserInfo;
import prj.iyinghun.platform.sdk.statistics.FxReportData;
import prj.iyinghun.platform.sdk.test.TestLoginView;

/** Sign-in through the test channel, driven from the game page's bridge as the page calls it. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    PlatformServer server;
    GamePage page;

    @Before
    public void startGame() throws Exception {
        server = GamePage.server();
        page = GamePage.signedOut();
    }

    @Test
    public void loginSendsTheSidAndTheNextDialogShowsThatAccount() throws Exception {
        // signIn returns the sid, which must match the one in the first /account/login reply.
        String sid = page.signIn("player1", "secret1");

        assertEquals(sid, sidOfLogin(0));
        // The form closes after a login; opening it again shows the last user name and an empty
        // password.
        assertFalse(TestLoginView.dialog.isShowing());
        page.bridge.onLogin();
        assertTrue(TestLoginView.dialog.isShowing());
        assertEquals("player1", ((TextView) GamePage.find(TestLoginView.dialog, "请输入用户名")).getText().toString());
        assertEquals("", ((TextView) GamePage.find(TestLoginView.dialog, "请输入密码")).getText().toString());
    }

    @Test
    public void loginAfterTheGameActivityIsRecreatedShowsTheDialogOnTheNewActivity() {
        page.bridge.onLogin();
        // After recreate, GamePage.bridge() gives the new activity's bridge, and the dialog's
        // context must wrap that activity, not the old one.
        page.app.controller.recreate();
        GamePage.bridge().onLogin();

        assertTrue(TestLoginView.dialog.isShowing());
        assertSame(page.app.controller.get(), ((ContextWrapper) TestLoginView.dialog.getContext()).getBaseContext());
    }

    @Test
    public void wrongPasswordToastsTheServersMessageAndAnswersRet0() throws Exception {
        // The account exists but the password is wrong, so login answers ret 0 and the toast
        // carries the server's message.
        GamePage.register("player2", "right");
        page.bridge.onLogin();
        GamePage.fill(TestLoginView.dialog, "player2", "wrong");
        GamePage.click(TestLoginView.dialog, "立即登录");

        assertEquals(0, page.next("login").getInt("ret"));
        assertEquals("wrong username or password", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyFieldToastsAndSendsNoRequest() {
        page.bridge.onLogin();
        // An empty password is caught before any request: a toast appears, no /account/login call
        // is made, and the form stays open.
        GamePage.fill(TestLoginView.dialog, "player3", "");
        GamePage.click(TestLoginView.dialog, "立即登录");

        assertEquals("账号 或 密码 不能为空", ShadowToast.getTextOfLatestToast());
        assertTrue(server.received("/account/login").isEmpty());
        assertTrue(TestLoginView.dialog.isShowing());
    }

    @Test
    public void backOnTheLoginDialogOpensItAgain() {
        page.bridge.onLogin();
        Dialog dialog = TestLoginView.dialog;
        // Reset, so that the latest dialog after the back key is whatever the key showed; it must
        // be the same form, shown again.
        ShadowDialog.reset();

        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void oneClickRegisterCreatesTheAccountAndLogsIn() throws Exception {
        page.bridge.onLogin();
        GamePage.click(TestLoginView.dialog, "一键注册");
        // Idling 200 ms lets the register dialog appear after the click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Dialog reg = ShadowDialog.getLatestDialog();
        assertNotSame(TestLoginView.dialog, reg);
        GamePage.find(reg, "注册账号");
        // Its back button closes the register dialog and shows the login form again.
        GamePage.click(reg, "返回");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(reg.isShowing());
        assertTrue(TestLoginView.dialog.isShowing());

        GamePage.click(TestLoginView.dialog, "一键注册");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(reg.isShowing());
        String name = ((EditText) GamePage.find(reg, "请输入用户名")).getText().toString();
        String password = ((EditText) GamePage.find(reg, "请输入密码")).getText().toString();
        // The form comes prefilled with a 17-digit name and a 6-digit password whose first digit
        // is not zero.
        assertTrue(name, name.matches("\\d{17}"));
        assertTrue(password, password.matches("[1-9]\\d{5}"));
        // Registering also logs in under the same name, answering login with ret 1 and closing the
        // dialog.
        GamePage.click(reg, "立即注册");

        assertEquals(1, page.next("login").getInt("ret"));
        assertFalse(reg.isShowing());
        assertEquals(name, server.received("/account/register").get(0).params.get("username"));
        assertEquals(name, server.received("/account/login").get(0).params.get("username"));
    }

    @Test
    public void loginResponseFromTheTokenAnswersRet1AndReportsEnter() throws Exception {
        String rsp = page.loginRsp(page.signIn("player4", "secret4"));

        // The uid comes from content.data.userId of the login response and becomes the current
        // user.
        String uid = new JSONObject(rsp).getJSONObject("content").getJSONObject("data").getString("userId");
        assertEquals(uid, UserInfo.getInstance().getUid());
        // The ENTER report comes after the login answer, so waitFor polls for it.
        GameApp.waitFor("the ENTER report", () -> !server.reports("enter").isEmpty());
        assertEquals(uid, ((FxReportData.FxSDKPushLogEnter) server.reports("enter").get(0)).getUid());
        assertEquals(uid, server.received("/user/info/v2").get(0).params.get("userId"));
    }

    @Test
    public void malformedLoginResponseAnswersRet0() throws Exception {
        // A response without content answers ret 0, and no user is set.
        page.bridge.onLoginRsp("{\"accessToken\":\"t\"}");

        assertEquals(0, page.next("login_rsp").getInt("ret"));
        assertEquals("", UserInfo.getInstance().getUid());
    }

    @Test
    public void realNamePopupBindsTheNameForTheNextLookup() throws Exception {
        // With isNeedReal set to 1, a real-name popup appears after the login.
        server.game("101").put("isNeedReal", 1);
        String rsp = page.loginRsp(page.signIn("player5", "secret5"));
        GameApp.waitFor("the real-name popup", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(id("iyh_real_etx_name")) != null);
        Dialog popup = ShadowDialog.getLatestDialog();
        EditText name = popup.findViewById(id("iyh_real_etx_name"));
        EditText idCard = popup.findViewById(id("iyh_real_etx_idc"));

        // With only the name filled, the popup toasts and sends no /user/bind request.
        name.setText("张三");
        popup.findViewById(id("iyh_real_btn_ok")).performClick();
        assertEquals("姓名 和 身份证 不能为 空", ShadowToast.getTextOfLatestToast());
        assertTrue(server.received("/user/bind").isEmpty());
        // With both fields filled, the bind succeeds, the success toast shows and the popup
        // closes.
        idCard.setText("110101199003071234");
        popup.findViewById(id("iyh_real_btn_ok")).performClick();
        GameApp.waitFor("认证成功", () -> "认证成功".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(popup.isShowing());

        // The second lookup now returns the bound name, and no new popup opens: the latest dialog
        // is still the old one.
        page.bridge.onLoginRsp(rsp);
        GameApp.waitFor("the second lookup", () -> server.reports("enter").size() == 2);
        assertTrue(server.received("/user/info/v2").get(1).reply.contains("\"name\":\"张三\""));
        assertSame(popup, ShadowDialog.getLatestDialog());
    }

    @Test
    public void logoutAfterLoginResponseAnswersRet1() throws Exception {
        page.loginRsp(page.signIn("player6", "secret6"));

        // With a channel user logged in, logout answers ret 1 and clears the uid.
        page.bridge.onLogout();

        assertEquals(1, page.next("logout").getInt("ret"));
        assertEquals("", UserInfo.getInstance().getUid());
    }

    @Test
    public void logoutWithoutChannelUserAnswersRet0() throws Exception {
        page.bridge.onLogout();

        assertEquals(0, page.next("logout").getInt("ret"));
    }

    @Test
    public void exitListContinueDoesNothingAndQuitEndsTheApp() {
        // A fixed pid lets wasKilled check that quitting killed this process.
        ShadowProcess.setPid(4242);
        // The back key opens the exit list; item 0 quits, and item 1 only closes the list.
        page.app.game.onBackPressed();
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("退出游戏", shadowOf(list).getItems()[0].toString());
        shadowOf(list).clickOnItem(1);
        assertFalse(list.isShowing());
        assertFalse(page.app.game.isFinishing());

        page.app.game.onBackPressed();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(list, again);
        // Each back press builds a new list; quitting finishes the activity and kills the process.
        shadowOf(again).clickOnItem(0);
        assertTrue(page.app.game.isFinishing());
        assertTrue(ShadowProcess.wasKilled(4242));
    }

    @Test
    public void exitListSwitchesAccountAndLogsOut() throws Exception {
        // player7 gives a logged-in user to switch from; player8 is the account switched to.
        page.signIn("player7", "secret7");
        GamePage.register("player8", "secret8");

        page.app.game.onBackPressed();
        // Item 2 switches account: it opens the login form, and the new login answers
        // switch_account with the second login's sid.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertTrue(TestLoginView.dialog.isShowing());
        GamePage.fill(TestLoginView.dialog, "player8", "secret8");
        GamePage.click(TestLoginView.dialog, "立即登录");
        JSONObject switched = page.next("switch_account");
        assertEquals(1, switched.getInt("ret"));
        assertEquals(sidOfLogin(1), switched.getString("sid"));

        page.app.game.onBackPressed();
        // Item 3 logs out.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertEquals(1, page.next("logout").getInt("ret"));
    }

    @Test
    public void exitListSwitchBeforeAnyLoginOnlyToasts() {
        page.app.game.onBackPressed();
        // With no login yet, switching only toasts, and no login form is made.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);

        assertEquals("当前未进行登录 , 切换账号失败", ShadowToast.getTextOfLatestToast());
        assertEquals(null, TestLoginView.dialog);
    }

    /** The sid the stand-in gave for the i-th test-channel login. */
    String sidOfLogin(int i) throws Exception {
        // The sid sits at content.sid in the reply the server sent for that login.
        return new JSONObject(server.received("/account/login").get(i).reply).getJSONObject("content").getString("sid");
    }

    int id(String name) {
        return GamePage.id(page.app.game, name);
    }
}
