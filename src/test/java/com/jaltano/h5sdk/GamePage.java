package com.jaltano.h5sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.jaltano.h5sdk.ui.GameWebViewActivity;
import com.jaltano.h5sdk.ui.JavaInterface;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import prj.iyinghun.platform.sdk.UserInfo;
import prj.iyinghun.platform.sdk.manager.YH_Common;
import prj.iyinghun.platform.sdk.test.TestLoginView;

/**
 * The game page as the tests play it: the app started and initialised again, the page bridge the
 * game view carries, and the results it loads into the view as javascript:onSdk('type','json').
 */
final class GamePage {

    final GameApp app;
    final JavaInterface bridge;
    /** The last page message taken by next(). */
    private String taken;

    /** Starts the app with init run again and no user signed in; the page registers onSdk. */
    GamePage() throws Exception {
        YH_Common.getInstance().setInitStatus(false);
        UserInfo.getInstance().Logout();
        TestLoginView.dialog = null;
        app = new GameApp().start();
        GameApp.waitFor("the game page", () -> GameWebViewActivity.gameView.getUrl() != null);
        WebView inner = (WebView) GameWebViewActivity.gameView.getView();
        bridge = (JavaInterface) shadowOf(inner).getJavascriptInterface(JavaInterface.INTERFACE_NAME);
        bridge.onInit(0, "onSdk");
        assertEquals(1, next("init").getInt("ret"));
    }

    /** Waits for the page's next message of this type and returns its data. */
    JSONObject next(String type) throws Exception {
        String prefix = "javascript:onSdk('" + type + "','";
        // Each message is a new String, so identity tells a repeated message from the one taken.
        GameApp.waitFor("the page's " + type, () -> {
            String url = GameWebViewActivity.gameView.getUrl();
            return url != taken && url.startsWith(prefix);
        });
        taken = GameWebViewActivity.gameView.getUrl();
        return new JSONObject(taken.substring(prefix.length(), taken.length() - 2));
    }

    /** Registers a test-channel account (as from another device) and signs in with it; the sid. */
    String signIn(String name, String password) throws Exception {
        post("https://oauth.game-sdk.example/account/register", "username=" + name + "&password=" + password);
        bridge.onLogin();
        fill(TestLoginView.dialog, name, password);
        click(TestLoginView.dialog, "立即登录");
        JSONObject login = next("login");
        assertEquals(1, login.getInt("ret"));
        return login.getString("sid");
    }

    /** What the game server gets from /oauth/token for the sid, handed to onLoginRsp. */
    String loginRsp(String sid) throws Exception {
        String rsp = post(JavaInterface.ACCESS_TOKEN_URL, "sid=" + sid);
        bridge.onLoginRsp(rsp);
        assertEquals(1, next("login_rsp").getInt("ret"));
        return rsp;
    }

    static void fill(Dialog dialog, String name, String password) {
        ((TextView) find(dialog, "请输入用户名")).setText(name);
        ((TextView) find(dialog, "请输入密码")).setText(password);
    }

    static void click(Dialog dialog, String text) {
        find(dialog, text).performClick();
    }

    /** The view of a dialog showing this text or hint. */
    static View find(Dialog dialog, String text) {
        View view = find(dialog.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" in the dialog");
        }
        return view;
    }

    private static View find(View view, String text) {
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            if (text.contentEquals(tv.getText()) || (tv.getHint() != null && text.contentEquals(tv.getHint()))) {
                return view;
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A form POST to the stand-in, as a game server or another client sends it. */
    static String post(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
