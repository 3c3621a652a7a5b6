/*
 * Builds the game's X5 view. The constructor turns on JavaScript, cookies and the app cache,
 * records a user agent, exposes JavaInterface to page scripts, and attaches a cache-aware
 * WebViewClient and a WebChromeClient. setPageLoader gives one H5IPageLoader to both clients, so
 * page events and progress reach the same listener. Web content debugging is turned on only when
 * the app is debuggable and runs on KitKat or later.
 */
package com.jaltano.h5sdk.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.jaltano.h5sdk.cache.CacheWebViewBaseClient;
import com.jaltano.h5sdk.iapi.H5IPageLoader;
import com.jaltano.h5sdk.ui.JavaInterface;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

/**
 * 游戏视图：开启 JavaScript，挂载页面桥接 JavaInterface，资源请求经缓存客户端处理
 */
@SuppressLint({"NewApi","SetJavaScriptEnabled","AddJavascriptInterface"})
public class WebViewBase extends MyWebView {

    /**
     * fusion app 地址使用的 UA：默认 UA 后追加 App 标识，创建视图时设置
     */
    public static String ua;

    // Kept so initSetting can read the application flags for the debuggable check.
    private Context context;
    private WebSettings settings;
    // Both clients are created with the view and held in fields, so setPageLoader can later reach
    // the same objects the view uses.
    private CacheWebViewBaseClient webViewBaseClient = new CacheWebViewBaseClient();
    private GameChromeClient gameChromeClient = new GameChromeClient();

    public WebViewBase(Context context) {
        super(context);
        this.context = context;
        initSetting();
    }

    private void initSetting() {
        settings = getSettings();
        settings.setJavaScriptEnabled(true); //支持JavaScript
        settings.setJavaScriptCanOpenWindowsAutomatically(true);//支持通过JS打开新窗口
        settings.setAppCacheEnabled(true);//支持缓存

        // Every new view overwrites this shared static value with its default user agent plus the
        // suffix, for example "<default UA> FusionApp/android".
        ua = settings.getUserAgentString() + " FusionApp/android";

        CookieManager.getInstance().setAcceptCookie(true);
        // 在JS中调用“android.method()”即调用JavaInterface中的method()
        addJavascriptInterface(new JavaInterface(), JavaInterface.INTERFACE_NAME);

        // The two clients passed here are the ones held in the fields, so a later setPageLoader
        // call updates the clients the view actually calls.
        setWebViewClient(webViewBaseClient);
        setWebChromeClient(gameChromeClient);

        /**
         * 开启调试,支持谷歌调试工具
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))) {
            // This call is static: it applies to every WebView in the process, not just this one.
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    // Both clients get the same loader. Calling this again replaces the loader on both clients.
    public void setPageLoader(H5IPageLoader pageLoader) {
        webViewBaseClient.setPageLoader(pageLoader);
        gameChromeClient.setPageLoader(pageLoader);
    }

    /**
     * 将加载进度转给 H5IPageLoader
     */
    private static class GameChromeClient extends WebChromeClient {

        private H5IPageLoader pageLoader;

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // setPageLoader must be called before the first load, as in GameWebViewActivity.startGame.
            pageLoader.onProgressChanged(newProgress);
        }

        public void setPageLoader(H5IPageLoader pageLoader) {
            this.pageLoader = pageLoader;
        }
    }
}
