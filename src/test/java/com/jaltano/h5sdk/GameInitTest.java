/*
 * Robolectric tests that start the H5 app from its launcher with GameApp against PlatformServer
 * and check how init ends. Before each test, GamePage.initAgain resets the server, marks init to
 * run again and fixes the pid. Tests change game "101"'s config on the server before launching to
 * steer orientation, URL placeholders, the channel switch or failure. launch() waits until the
 * game URL is loaded or an alert dialog other than the progress dialog is shown, so each test then
 * checks either the game or the failure dialog.
 */
package com.jaltano.h5sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;

import com.jaltano.h5sdk.ui.GameWebViewActivity;
import com.jaltano.h5sdk.ui.JavaInterface;
import com.jaltano.h5sdk.webview.WebViewBase;

import java.lang.reflect.Field;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import platformstub.PlatformServer;
import prj.iyinghun.platform.sdk.manager.ChannelManager;
import prj.iyinghun.platform.sdk.manager.YHSDK;

/** The H5 app started from its launcher: init on to the game, and the ways init fails. */
@RunWith(RobolectricTestRunner.class)
public class GameInitTest {

    /**
     * ShadowProcess gets this pid, so ShadowProcess.wasKilled(PID) tells whether the app killed
     * its own process.
     */
    static final int PID = 4242;
    static final String FAILED = "游戏初始化加载失败 , 请尝试重新打开游戏";
    PlatformServer server;

    @Before
    public void setUp() {
        server = GamePage.initAgain(PID);
    }

    static boolean failDialogShown() {
        // The progress dialog shown while init runs does not count; any other latest alert dialog
        // is taken as init's outcome.
        return !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
    }

    static GameApp launch() {
        GameApp app = new GameApp().start();
        // Waiting for either outcome lets a failing init end in an assertion instead of a timeout.
        GameApp.waitFor("the game or a dialog", () -> GamePage.loaded() != null || failDialogShown());
        return app;
    }

    static void assertFailDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("系统提示", shadowOf(dialog).getTitle().toString());
        assertEquals(FAILED, shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void demoConfigLoadsTheGameLandscapeWithThePageBridge() {
        GameApp app = launch();

        // With the unchanged config, the game loads the configured h5 URL, orientation is sensor
        // landscape and the user agent has no FusionApp suffix.
        assertEquals("https://game.gamesdk.example/index.html", GamePage.loaded());
        assertTrue(shadowOf(GamePage.view()).getJavascriptInterface(JavaInterface.INTERFACE_NAME) instanceof JavaInterface);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, app.game.getRequestedOrientation());
        assertFalse(GameWebViewActivity.gameView.getSettings().getUserAgentString().endsWith("FusionApp/android"));
    }

    @Test
    public void aRecreatedGameActivityLoadsTheGameInItsNewView() {
        GameApp app = launch();
        // recreate builds a new activity; the static gameView must become its first content child
        // and load the game again.
        app.controller.recreate();
        GameApp.waitFor("the game in the new view", () -> GamePage.loaded() != null);

        assertEquals("https://game.gamesdk.example/index.html", GamePage.loaded());
        assertEquals(GameWebViewActivity.gameView, ((ViewGroup) app.controller.get().findViewById(android.R.id.content)).getChildAt(0));
    }

    @Test
    public void orientationZeroIsPortrait() throws Exception {
        // Orientation comes as the string "0", and that value selects sensor portrait.
        server.game("101").put("orientation", "0");

        GameApp app = launch();

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, app.game.getRequestedOrientation());
    }

    @Test
    public void fusionAppUrlGetsOsAndMuidAndTheUserAgent() throws Exception {
        // Permission and device id are set so the {muid} placeholder can be filled; {os} becomes
        // "android", which gives os=android&muid=864000000000001&g=101.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setDeviceId("864000000000001");
        server.game("101").put("h5Url", "https://oauth.sdkhost.example/fusion/app?os={os}&muid={muid}&g=101");

        launch();

        assertEquals("https://oauth.sdkhost.example/fusion/app?os=android&muid=864000000000001&g=101", GamePage.loaded());
        assertEquals(WebViewBase.ua, GameWebViewActivity.gameView.getSettings().getUserAgentString());
        assertTrue(WebViewBase.ua.endsWith(" FusionApp/android"));
    }

    @Test
    public void channelSwitchAnswers3SkipsTheNoticeAndStillStartsTheGame() throws Exception {
        // With isSwBn set, the boardMsg notice is skipped and the game still loads; a later
        // sdkInitConfig answers with code 3.
        server.game("101").put("isSwBn", 1).put("boardMsg", "公告内容");

        launch();

        assertEquals("https://game.gamesdk.example/index.html", GamePage.loaded());
        assertTrue(ChannelManager.getInstance().isSwitchChannel());
        // The one-element array is a mutable holder the lambda can write; -1 means no answer yet.
        int[] code = {-1};
        YHSDK.getInstance().sdkInitConfig((c, data) -> code[0] = c);
        GameApp.waitFor("the config answer", () -> code[0] != -1);
        assertEquals(3, code[0]);
    }

    @Test
    public void unknownGameShowsTheFailureDialogWhoseButtonEndsTheApp() throws Exception {
        // Reflection removes game "101" from the server's private map; the test then pins the init
        // reply's ret at 1 while the app still shows the failure dialog.
        Field games = PlatformServer.class.getDeclaredField("games");
        games.setAccessible(true);
        ((JSONObject) games.get(server)).remove("101");

        GameApp app = launch();

        assertNull(GamePage.loaded());
        assertEquals(1, new JSONObject(server.received("/app/init/v2").get(0).reply).getInt("ret"));
        assertFailDialog();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the button, which finishes the activity and kills the
        // process with PID.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.game.isFinishing());
        assertTrue(ShadowProcess.wasKilled(PID));
    }

    @Test
    public void unreachableServerFailsAfterTheThirdTry() {
        GameApp app = new GameApp();
        // The server is stopped before start, so every init request fails; the looper clock is
        // read first so the wait can be measured.
        app.server.stop();
        long start = SystemClock.uptimeMillis();
        app.start();

        // Each pass moves the looper clock 1 s forward, so retry delays pass in little real time;
        // 90 s of wall time is the limit.
        long end = System.currentTimeMillis() + 90000;
        while (!failDialogShown()) {
            if (System.currentTimeMillis() > end) {
                fail("no failure dialog after the retries");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }

        assertNull(GamePage.loaded());
        assertFailDialog();
        // At least 10000 ms of looper time must pass, which means the two 5 s waits between the
        // three tries.
        assertTrue("two 5 s retries came first", SystemClock.uptimeMillis() - start >= 10000);
    }
}
