/*
 * Drives the game page's JavaInterface bridge and the game WebView's clients the way the page and
 * the WebView would. startGame launches the game for every test and keeps the app, the system
 * WebView and the bridge. Bridge answers arrive as loads of javascript:callback('event','json')
 * URLs, which lastUrl reads off the page.
 */
package com.jaltano.h5sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import com.jaltano.h5sdk.ui.JavaInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The game page's bridge and the game view, reached as the page reaches them. */
@RunWith(RobolectricTestRunner.class)
public class PageBridgeTest {

    static final String GAME_URL = "https://game.gamesdk.example/index.html";

    GameApp app;
    /** The X5 game view's system web view (X5 falls back to it here), and the bridge it holds. */
    WebView page;
    JavaInterface bridge;

    static String lastUrl() {
        // Idles the main looper first, so loads posted to it have run before the last URL is read.
        shadowOf(Looper.getMainLooper()).idle();
        return GamePage.loaded();
    }

    @Before
    public void startGame() {
        GamePage.server();
        GamePage game = GamePage.launch();
        app = game.app;
        page = GamePage.view();
        bridge = game.bridge;
    }

    @Test
    public void initAndSdkInfoAnswerThePageCallback() {
        // The callback is a dotted name; it is called with the event name and a JSON result.
        bridge.onInit(0, "game.onSdk");
        assertEquals("javascript:game.onSdk('init','{\"ret\":1,\"msg\":\"初始化成功\"}')", lastUrl());

        bridge.getSDKConfigInfo();
        assertEquals("javascript:game.onSdk('get_sdk_info','{\"ret\":1,\"msg\":\"Success\","
                + "\"gameID\":\"101\",\"channelID\":\"1\",\"appID\":\"1001\"}')", lastUrl());
        assertEquals("101", bridge.getGameID());
        assertEquals("1", bridge.getChannelID());
        assertEquals("1001", bridge.getAppID());
    }

    @Test
    public void callbackThatIsNoNameGetsNothing() {
        String before = lastUrl();
        // a();b is not a plain callback name, so neither call loads anything and the last URL
        // stays the same.
        bridge.onInit(0, "a();b");
        bridge.getSDKConfigInfo();
        assertEquals(before, lastUrl());
    }

    @Test
    public void callbackDataIsEscapedForTheScript() {
        // The data holds a single quote and two backslashes. In the loaded script the quote
        // becomes \' and each backslash is doubled, so two become four.
        bridge.sendMessage("onSdk", "pay", "{\"msg\":\"it's \\\\ done\"}");
        assertEquals("javascript:onSdk('pay','{\"msg\":\"it\\'s \\\\\\\\ done\"}')", lastUrl());
        // A percent sign becomes %25, so 100% arrives as 100%25 in the javascript: URL.
        bridge.sendMessage("onSdk", "pay", "{\"msg\":\"100% done\"}");
        assertEquals("javascript:onSdk('pay','{\"msg\":\"100%25 done\"}')", lastUrl());
    }

    @Test
    public void copyTextFillsTheClipboard() {
        bridge.copyText("GIFT-2024-XYZ");

        ClipboardManager clipboard = (ClipboardManager) app.game.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("GIFT-2024-XYZ", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openGameUrlLoadsTheTypedUrlOrCloses() {
        bridge.onOpenGameUrl();
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(input).getView()).setText(GAME_URL + "?server=2");
        assertEquals("确定", input.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(GAME_URL + "?server=2", lastUrl());
        assertFalse(input.isShowing());

        bridge.onOpenGameUrl();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(again).getView()).setText("https://elsewhere.example/");
        assertEquals("取消", again.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // The negative button dismisses without loading, so the last URL is still the one from the
        // first round.
        again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(GAME_URL + "?server=2", lastUrl());
        assertFalse(again.isShowing());
    }

    @Test
    public void httpLoadErrorReloadsOthersAreOnlyLogged() {
        // An error on the https game URL reloads the page once.
        shadowOf(page).getWebViewClient().onReceivedError(page, -2, "net::ERR_FAILED", GAME_URL);
        assertEquals(1, shadowOf(page).getReloadInvocations());

        // An error on a file URL is only logged, so the reload count stays at 1.
        shadowOf(page).getWebViewClient().onReceivedError(page, -1, "bad", "file:///android_asset/game.html");
        assertEquals(1, shadowOf(page).getReloadInvocations());
    }

    @Test
    public void progressPast60ClosesTheLoadingDialog() {
        // Right after launch, the latest alert dialog is the loading dialog.
        ProgressDialog loading = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
        // 60 is not past 60, so the dialog stays open; 61 closes it.
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 60);
        assertTrue(loading.isShowing());
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 61);
        assertFalse(loading.isShowing());
    }
}
