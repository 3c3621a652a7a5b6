package com.jaltano.h5sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.jaltano.h5sdk.ui.GameWebViewActivity;
import com.jaltano.h5sdk.ui.JavaInterface;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

import platformstub.PlatformServer;
import prj.iyinghun.platform.sdk.UserInfo;
import prj.iyinghun.platform.sdk.manager.YH_Common;
import prj.iyinghun.platform.sdk.test.TestLoginView;
import prj.iyinghun.platform.sdk.ui.webview.BuyJSInterface;

/**
 * The game page as the tests play it: the app started, the page bridge the game view carries, and
 * the results it loads into the view as javascript:onSdk('type','json'); with the stand-in, the
 * test-channel accounts and the views the tests reach.
 */
public final class GamePage {

    public final GameApp app;
    public final JavaInterface bridge;
    /** The last page message taken by next(). */
    private String taken;

    /** Waits for the game page of a started app and takes the bridge its view carries. */
    public GamePage(GameApp app) {
        this.app = app;
        GameApp.waitFor("the game page", () -> GameWebViewActivity.gameView.getUrl() != null);
        bridge = bridge();
    }

    /** Starts the app with init run again and the current config, and waits for the game page. */
    public static GamePage launch() {
        YH_Common.getInstance().setInitStatus(false);
        return new GamePage(new GameApp().start());
    }

    /** As launch(), with no user signed in; the page registers onSdk and gets init's answer. */
    public static GamePage signedOut() throws Exception {
        UserInfo.getInstance().Logout();
        TestLoginView.dialog = null;
        GamePage page = launch().onSdk();
        assertEquals(1, page.next("init").getInt("ret"));
        return page;
    }

    /** The page registers onSdk as its callback, as its script does first. */
    public GamePage onSdk() {
        bridge.onInit(0, "onSdk");
        return this;
    }

    /** The stand-in up and reset: the demo config, no accounts, nothing received. */
    public static PlatformServer server() {
        PlatformServer server = PlatformServer.start();
        server.reset();
        return server;
    }

    /** As server(), with init to run again at the next start and the pid killProcess is checked against. */
    public static PlatformServer initAgain(int pid) {
        PlatformServer server = server();
        YH_Common.getInstance().setInitStatus(false);
        ShadowProcess.setPid(pid);
        return server;
    }

    /** The system web view inside the X5 game view (X5 falls back to it here). */
    public static WebView view() {
        return (WebView) GameWebViewActivity.gameView.getView();
    }

    /** The page bridge the game view carries. */
    public static JavaInterface bridge() {
        return (JavaInterface) shadowOf(view()).getJavascriptInterface(JavaInterface.INTERFACE_NAME);
    }

    /** The URL last loaded into the game view. */
    public static String loaded() {
        return shadowOf(view()).getLastLoadedUrl();
    }

    /** Waits for the page's next message of this type and returns its data, decoded and unescaped as the web view does. */
    public JSONObject next(String type) throws Exception {
        String prefix = "javascript:onSdk('" + type + "','";
        // Each message is a new String, so identity tells a repeated message from the one taken.
        GameApp.waitFor("the page's " + type, () -> {
            String url = GameWebViewActivity.gameView.getUrl();
            return url != taken && String.valueOf(url).startsWith(prefix);
        });
        taken = GameWebViewActivity.gameView.getUrl();
        return new JSONObject(Uri.decode(taken.substring(prefix.length(), taken.length() - 2))
                .replace("\\'", "'").replace("\\\\", "\\"));
    }

    /** Registers a test-channel account (as from another device) and signs in with it; the sid. */
    public String signIn(String name, String password) throws Exception {
        register(name, password);
        bridge.onLogin();
        fill(TestLoginView.dialog, name, password);
        click(TestLoginView.dialog, "立即登录");
        JSONObject login = next("login");
        assertEquals(1, login.getInt("ret"));
        return login.getString("sid");
    }

    /** What the game server gets from /oauth/token for the sid, handed to onLoginRsp. */
    public String loginRsp(String sid) throws Exception {
        String rsp = token(sid);
        bridge.onLoginRsp(rsp);
        assertEquals(1, next("login_rsp").getInt("ret"));
        return rsp;
    }

    /** Registers a test-channel account on the stand-in, as another client does. */
    public static void register(String name, String password) throws Exception {
        post("https://oauth.game-sdk.example/account/register", "username=" + name + "&password=" + password);
    }

    /** The sid of a new test-channel account, registered and signed in on the stand-in. */
    public static String newSid() throws Exception {
        String user = "u" + System.nanoTime();
        register(user, "pw");
        return new JSONObject(post("https://oauth.game-sdk.example/account/login",
                "username=" + user + "&password=pw")).getJSONObject("content").getString("sid");
    }

    /** The stand-in's /oauth/token reply for the sid, as a game server gets it. */
    public static String token(String sid) throws Exception {
        return post(JavaInterface.ACCESS_TOKEN_URL, "sid=" + sid);
    }

    /** The /oauth/token reply for a new test-channel account. */
    public static String tokenReply() throws Exception {
        return token(newSid());
    }

    /** A form POST to the stand-in, as a game server or another client sends it. */
    public static String post(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public static void fill(Dialog dialog, String name, String password) {
        ((TextView) find(dialog, "请输入用户名")).setText(name);
        ((TextView) find(dialog, "请输入密码")).setText(password);
    }

    public static void click(Dialog dialog, String text) {
        find(dialog, text).performClick();
    }

    /** The view of a dialog showing this text or hint. */
    public static View find(Dialog dialog, String text) {
        View view = find(dialog.getWindow().getDecorView(), v -> v instanceof TextView
                && (text.contentEquals(((TextView) v).getText())
                || ((TextView) v).getHint() != null && text.contentEquals(((TextView) v).getHint())));
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" in the dialog");
        }
        return view;
    }

    /** The first view, depth first from view itself, that matches; or null. */
    public static View find(View view, Predicate<View> matches) {
        if (matches.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), matches);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A view's id by its resource name. */
    public static int id(Activity activity, String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    /** The web view an SDK web activity (pay centre, BuyWebViewActivity) shows as its content. */
    public static WebView webView(Activity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The bridge a BuyWebViewActivity's page calls. */
    public static BuyJSInterface buyBridge(Activity web) {
        return (BuyJSInterface) shadowOf(webView(web)).getJavascriptInterface("android");
    }

    /** The next activity this one starts, waited for. */
    public static Intent started(Activity activity) {
        Intent[] started = new Intent[1];
        GameApp.waitFor("an activity started by " + activity.getClass().getSimpleName(),
                () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** The activity left (a pay app or page opened over it) and come back to. */
    public static void comeBack(ActivityController<?> controller) {
        controller.pause().stop().restart().start().resume();
    }
}
