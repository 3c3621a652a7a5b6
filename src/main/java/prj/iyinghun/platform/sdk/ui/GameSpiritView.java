/*
 * Shows a web page in a centered dialog, sized to a 9:16 box in portrait or to the full screen in
 * landscape. Construction computes that size, configures the WebView and starts loading the URL
 * from ChannelManager, with the current role details appended as query parameters. showDialog then
 * displays the page and arms a 10 s load timeout. The handler, the runnable and isLoaded are
 * shared by showDialog, the chrome client that cancels the timeout, the error path that toasts and
 * closes, and closeDialog. Page script can copy text to the clipboard and close the dialog through
 * the yhGameSpirit bridge.
 */
package prj.iyinghun.platform.sdk.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.HashMap;

import prj.iyinghun.platform.sdk.common.AndroidBug5497Workaround;
import prj.iyinghun.platform.sdk.common.Log;
import prj.iyinghun.platform.sdk.common.ScreenUtils;
import prj.iyinghun.platform.sdk.manager.ChannelManager;
import prj.iyinghun.platform.sdk.manager.MyCommon;

public class GameSpiritView extends RelativeLayout {

    private WebView webView;

    private Handler handler;

    private Runnable run;

    /** Set once progress passes 60; a loaded page needs no timeout when shown again. */
    private boolean isLoaded = false;

    private Activity mActivity;
    private RelativeLayout view;

    private AlertDialog dialog;

    /**
     * Computed in initView and reused by showDialog for the dialog window, so the page and the
     * window share one size; in landscape both hold MATCH_PARENT.
     */
    private int width;
    private int height;

    private MyWebViewClient webViewClient;

    /**
     * Fraction of the limiting screen side that the portrait box uses.
     */
    private double size = 0.9;

    public GameSpiritView(Activity activity) {
        super(activity);
        mActivity = activity;
        view = this;
        initView();
    }

    public void initView() {
        webView = new WebView(mActivity);
        webView.setBackgroundColor(Color.TRANSPARENT);


        width = ScreenUtils.getScreenWidth(mActivity);
        height = ScreenUtils.getScreenHeight(mActivity);
        int orientation = mActivity.getResources().getConfiguration().orientation;

        // Portrait keeps a 9:16 box and fits it to whichever side limits it. On a 1080x2400
        // screen, 2400/16*9 = 1350 > 1080, so width becomes 972 and height becomes 972/9*16 =
        // 1728. Integer division floors each step, so the ratio is only approximate.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (height / 16 * 9 > width) {
                width = (int) (width * size);
                height = width / 9 * 16;
            } else {
                height = (int) (height * size);
                width = height / 16 * 9;
            }
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape fills the screen; any other orientation value keeps the raw screen width
            // and height.
            width = LayoutParams.MATCH_PARENT;
            height = LayoutParams.MATCH_PARENT;
        }

        RelativeLayout.LayoutParams params = new LayoutParams(width, height);
        params.addRule(CENTER_IN_PARENT, RelativeLayout.TRUE);
        webView.setLayoutParams(params);
        // The load starts here, during construction, before the view is attached and before any
        // dialog exists.
        initWebView();
        view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        view.addView(webView);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public void initWebView() {
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptCanOpenWindowsAutomatically(true);
        ws.setUseWideViewPort(true);
        ws.setLoadWithOverviewMode(true);
        ws.setDisplayZoomControls(false);
        // JavaScript is enabled, which the page needs in order to call the yhGameSpirit bridge
        // added below.
        ws.setJavaScriptEnabled(true);
        ws.setAllowFileAccess(true);
        ws.setBuiltInZoomControls(true); // 启用内置缩放
        ws.setSupportZoom(true); // 可以缩放
        ws.setTextSize(WebSettings.TextSize.NORMAL);
        ws.setDefaultTextEncodingName("utf-8"); // 设置编码格式
        CookieManager.getInstance().setAcceptCookie(true);

        DisplayMetrics metrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int densityDpi = metrics.densityDpi;
        // Maps screen density to a default zoom: high, xhigh and TV use FAR, low uses CLOSE, and
        // medium and every other density use MEDIUM.
        if (densityDpi == DisplayMetrics.DENSITY_HIGH) {
            ws.setDefaultZoom(WebSettings.ZoomDensity.FAR);// 最远
        } else if (densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
            ws.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);// 适中
        } else if (densityDpi == DisplayMetrics.DENSITY_LOW) {
            ws.setDefaultZoom(WebSettings.ZoomDensity.CLOSE);// 最近
        } else if (densityDpi == DisplayMetrics.DENSITY_XHIGH) {
            ws.setDefaultZoom(WebSettings.ZoomDensity.FAR);// 最远
        } else if (densityDpi == DisplayMetrics.DENSITY_TV) {
            ws.setDefaultZoom(WebSettings.ZoomDensity.FAR);// 最远
        } else {
            ws.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);// 适中
        }
        //页面自适应设备大小
        ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

        webViewClient = new MyWebViewClient();

        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(new WebViewBaseChromeClient());
        // Page script reaches the JavaInterface methods through a global object named
        // yhGameSpirit.
        webView.addJavascriptInterface(new JavaInterface(), "yhGameSpirit");
        HashMap role_info = ChannelManager.getInstance().getRole_info();
        String gameSpiritUrl = ChannelManager.getInstance().getGameSpiritUrl();

        // With no URL, the method returns before loading anything, so the page stays blank and the
        // keyboard helper is never installed. closeDialog has no effect here because no dialog has
        // been built yet.
        if (TextUtils.isEmpty(gameSpiritUrl)) {
            closeDialog();
            return;
        }

        // Each of rid, uid, sid, rn, vl and rl is read with toString, so the map must hold all
        // six. Values are URL-encoded. A URL that already has a query, such as x?a=1, gets
        // &role_id=… appended; otherwise ?role_id=… is added.
        if (role_info != null) {
            String roleQuery = "role_id=" + Uri.encode(role_info.get("rid").toString()) + "&user_id=" + Uri.encode(role_info.get("uid").toString()) + "&service_id=" + Uri.encode(role_info.get("sid").toString()) +
                    "&role_name=" + Uri.encode(role_info.get("rn").toString()) + "&vip=" + Uri.encode(role_info.get("vl").toString()) + "&role_rank=" + Uri.encode(role_info.get("rl").toString());

            gameSpiritUrl = gameSpiritUrl + (gameSpiritUrl.contains("?") ? "&" : "?") + roleQuery;
        }

        // After the load starts, the keyboard helper is attached to the activity; its isKeyBoard
        // flag is what the back-key listener checks.
        webView.loadUrl(gameSpiritUrl);

        //键盘弹出问题
        AndroidBug5497Workaround.assistActivity(mActivity, webView);
    }

    @SuppressLint({"NewApi", "ResourceType"})
    public void showDialog() {
        // Built once and kept. The window reuses width and height from initView, and the content
        // is set after show() so it replaces the default alert layout.
        if (dialog == null) {
            dialog = new AlertDialog.Builder(mActivity, AlertDialog.THEME_TRADITIONAL).create();
            dialog.setOnKeyListener(keylistener);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            dialog.getWindow().setLayout(width, height);
            dialog.setContentView(view);
            // Clearing this flag lets the page's inputs bring up the soft keyboard.
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        } else {
            dialog.show();
        }

        // Load timeout. If progress has not passed 60 within 10 s, a -1 error goes through the
        // client, which shows a failure toast and closes the dialog. A timeout still pending from
        // an earlier call is dropped first.
        if (handler != null) {
            handler.removeCallbacks(run);
        }
        // A new Handler binds to the calling thread's looper, so showDialog must run on a thread
        // that has one, normally the UI thread.
        handler = new Handler();
        run = new Runnable() {
            @Override
            public void run() {
                Log.d("访问超时");
                // Sends the timeout through the same client method as real load errors, with error
                // code -1.
                webViewClient.onReceivedError(webView, -1, "访问超时", webView.getUrl());
            }
        };
        if (!isLoaded) {
            handler.postDelayed(run, 10000);
        }
    }

    DialogInterface.OnKeyListener keylistener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
            // The first back press is always consumed. It closes the dialog only when the keyboard
            // helper reports no keyboard, so back with the keyboard open leaves the page up.
            if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getRepeatCount() == 0) {
                if (!AndroidBug5497Workaround.isKeyBoard) {
                    closeDialog();
                }
                return true;
            }
            return false;
        }
    };

    public void closeDialog() {
        try {
            if (dialog != null && dialog.isShowing()) {
                // Cancels a pending timeout before dismissing, so it cannot later fire a failure
                // toast for a closed dialog. The handler is set by the same showDialog call that
                // built the dialog, so it exists whenever a showing dialog does.
                handler.removeCallbacks(run);
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * dp to px
     */
    public int dip2px(Context context, float dpValue) {
        // Rounds to the nearest pixel: 30 dp at density 2.75 gives 82.5 + 0.5 = 83.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning super's result keeps navigation inside this WebView.
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
            // Any reported error, including the -1 timeout, shows a failure toast and closes the
            // dialog. The WebView and its page remain, so a later showDialog shows them again and
            // re-arms the timeout unless progress had passed 60.
            super.onReceivedError(view, errorCode, description, failingUrl);
            MyCommon.showText(mActivity, "加载失败");
            closeDialog();
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancelling refuses the page on any certificate error instead of proceeding.
            handler.cancel();
        }
    }

    /**
     * 继承自WebChromeClient，加载进度超过60时取消超时检测
     */
    private class WebViewBaseChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // isLoaded is never reset, so once one load passes 60, every later showDialog skips
            // the timeout.
            if (newProgress > 60) {
                isLoaded = true;
                handler.removeCallbacks(run);
            }
        }
    }

    private class JavaInterface {
        @JavascriptInterface
        public void copyText(String text) {
            // The success toast appears only when the clipboard service is available.
            ClipboardManager cm = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm != null) {
                cm.setText(text);
                Toast.makeText(mActivity, "复制成功", Toast.LENGTH_SHORT).show();
            }
        }

        @JavascriptInterface
        public void closeWebView() {
            // Lets the page dismiss the dialog; the timeout is cancelled through the same path.
            closeDialog();
        }

    }
}
