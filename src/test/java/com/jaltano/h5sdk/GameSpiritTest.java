/*
 * Checks the spirit dialog that the game page opens through the JavaInterface bridge once a role
 * has been reported. startAndReportRole must run before showSpirit, because the spirit URL carries
 * the reported role as its query. spiritPage walks the dialog's content view down to its WebView.
 * callPage then invokes that page's yhGameSpirit interface by reflection, as the page script
 * would.
 */
package com.jaltano.h5sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.jaltano.h5sdk.ui.JavaInterface;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import platformstub.PlatformServer;
import prj.iyinghun.platform.sdk.ui.GameSpiritView;

/** The game spirit dialog the page opens through the bridge after a role report. */
@RunWith(RobolectricTestRunner.class)
public class GameSpiritTest {

    static final String SPIRIT_URL = "https://game.gamesdk.example/spirit.html";
    /**
     * The query the spirit page is expected to get, built from the role report in
     * startAndReportRole: uid becomes user_id, server_id becomes service_id, vip_level becomes vip
     * and role_level becomes role_rank. The asserts compare whole strings, so the key order
     * matters too.
     */
    static final String ROLE = "role_id=r9&user_id=u1&service_id=s2&role_name=Hero&vip=3&role_rank=12";

    PlatformServer server;
    /**
     * Set by startAndReportRole, together with bridge; both stay null until it runs.
     */
    GamePage game;
    JavaInterface bridge;

    @Before
    public void resetServer() {
        // Runs before each test, so a test can change the game 101 config, such as gameSpiritUrl,
        // before it starts the game.
        server = GamePage.server();
    }

    /** Starts the game, logs in on the stand-in and reports the role, as the page does. */
    void startAndReportRole() throws Exception {
        game = GamePage.launch().onSdk();
        bridge = game.bridge;
        game.loginRsp(GamePage.newSid());
        bridge.onLoginRoleInfo("{\"uid\":\"u1\",\"role_id\":\"r9\",\"role_name\":\"Hero\",\"role_level\":12,"
                + "\"vip_level\":3,\"server_id\":\"s2\",\"server_name\":\"S2\",\"remain_coin\":0,\"party\":\"\"}");
    }

    /** Opens the spirit through the bridge and gives its dialog. */
    Dialog showSpirit() {
        bridge.onShowGameSpirit();
        // This must be the dialog just opened; if the bridge opened none, it would be an earlier
        // dialog or null and the assert would fail.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    static WebView spiritPage(Dialog dialog) {
        // The content view's first child is the GameSpiritView, and its first child is the page's
        // WebView.
        ViewGroup spirit = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        return (WebView) spirit.getChildAt(0);
    }

    /** Calls a method of the spirit page's bridge, as the page script would. */
    static void callPage(WebView page, String method, Object... args) throws Exception {
        Object inner = shadowOf(page).getJavascriptInterface("yhGameSpirit");
        // Declared methods include non-public ones, hence setAccessible. Every method with the
        // given name is invoked with the same arguments, and an unknown name calls nothing.
        for (java.lang.reflect.Method m : inner.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                m.invoke(inner, args);
            }
        }
    }

    @Test
    public void spiritLoadsWithTheRoleAndItsPageCopiesAndCloses() throws Exception {
        startAndReportRole();
        Dialog dialog = showSpirit();
        WebView page = spiritPage(dialog);
        // SPIRIT_URL has no query of its own, so the role is joined with a question mark.
        assertEquals(SPIRIT_URL + "?" + ROLE, shadowOf(page).getLastLoadedUrl());

        callPage(page, "copyText", "QQ 123456");
        ClipboardManager clipboard = (ClipboardManager) game.app.game.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("QQ 123456", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());

        callPage(page, "closeWebView");
        assertFalse(dialog.isShowing());
    }

    @Test
    public void roleIsAppendedWithAmpersandToAUrlWithQuery() throws Exception {
        // The configured URL already has a query, so the role is joined with an ampersand:
        // ...?from=game&role_id=r9&...
        server.game("101").put("gameSpiritUrl", SPIRIT_URL + "?from=game");
        startAndReportRole();
        assertEquals(SPIRIT_URL + "?from=game&" + ROLE, shadowOf(spiritPage(showSpirit())).getLastLoadedUrl());
    }

    @Test
    public void loadErrorShowsFailureAndCloses() throws Exception {
        startAndReportRole();
        Dialog dialog = showSpirit();
        WebView page = spiritPage(dialog);
        // Unlike the game page, which reloads on such an error, the spirit shows the failure toast
        // and closes.
        shadowOf(page).getWebViewClient().onReceivedError(page, -2, "net::ERR_FAILED", SPIRIT_URL);
        assertEquals("加载失败", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void noProgressPast60In10sShowsFailureAndCloses() throws Exception {
        startAndReportRole();
        Dialog dialog = showSpirit();
        // Exactly 60 is not past 60, so the timer keeps running: the dialog is still open at 9.9 s
        // and closed with the failure toast at 10.1 s.
        shadowOf(spiritPage(dialog)).getWebChromeClient().onProgressChanged(spiritPage(dialog), 60);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9900));
        assertTrue(dialog.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("加载失败", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void progressPast60KeepsTheSpiritOpenAlsoWhenShownAgain() throws Exception {
        startAndReportRole();
        Dialog dialog = showSpirit();
        // 61 is past 60, so the dialog is still open even 11 s later.
        shadowOf(spiritPage(dialog)).getWebChromeClient().onProgressChanged(spiritPage(dialog), 61);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(dialog.isShowing());

        GameSpiritView spirit = (GameSpiritView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        // Closing and showing the same view again must not start a new timeout, since this page
        // already got past 60.
        spirit.closeDialog();
        spirit.showDialog();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(dialog.isShowing());
    }

    @Test
    public void noSpiritUrlOpensNoDialog() throws Exception {
        // With an empty gameSpiritUrl, onShowGameSpirit opens nothing, so the latest dialog is
        // still the one from before.
        server.game("101").put("gameSpiritUrl", "");
        startAndReportRole();
        Dialog before = ShadowDialog.getLatestDialog();
        bridge.onShowGameSpirit();
        assertSame(before, ShadowDialog.getLatestDialog());
    }
}
