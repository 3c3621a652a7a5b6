/*
 * Builds a WebView that is fully set up in its constructor: JavaScript and cookies are on, one
 * JavaInterface bridge is registered for page scripts, and its own page and chrome clients are
 * attached. The bridge and both clients are created once per view, and later setters only pass
 * listeners into those same objects, so listeners set after loading still reach them.
 * setPageLoader gives one loader to both clients, and WebViewBaseClient calls it without a null
 * check, so it must be set before the first page finishes.
 */
package prj.iyinghun.platform.sdk.ui.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import prj.iyinghun.platform.sdk.buy.common.IPageLoader;

/**
 * These lint suppressions cover the JavaScript, bridge and newer-API calls made in initSetting.
 */
@SuppressLint({"NewApi","SetJavaScriptEnabled","AddJavascriptInterface"})
public class WebViewBase extends WebView {

    private Context context;
    // Field initializers run before the constructor body, so the bridge and the clients exist by
    // the time initSetting registers them.
    private JavaInterface javaInterface = new JavaInterface();
    private WebSettings settings;
    private WebViewBaseClient webViewBaseClient = new WebViewBaseClient();
    private WebViewBaseChromeClient webViewBaseChromeClient = new WebViewBaseChromeClient();

    public WebViewBase(Context context) {
        super(context);
        // The context is stored before initSetting because the debugging check reads its
        // application flags.
        this.context = context;
        initSetting();
    }

    private void initSetting() {
        settings = getSettings();
        settings.setJavaScriptEnabled(true); //支持JavaScript
        settings.setJavaScriptCanOpenWindowsAutomatically(true);//支持通过JS打开新窗口
        settings.setAppCacheEnabled(true);//支持缓存

        CookieManager.getInstance().setAcceptCookie(true);
        /*
         * addJavascriptInterface为调用安卓java代码的关键步骤。
         * 方法第一个参数为java类所创建的对象，第二个参数为java对象在JS脚本中的别名。
         * 在JS中调用“android.method()”就直接调用了java类中的“method()”方法。
         */
        addJavascriptInterface(javaInterface, "android");

        setWebViewClient(webViewBaseClient);
        setWebChromeClient(webViewBaseChromeClient);

        /**
         * 开启调试,支持谷歌调试工具
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

    }

    public void setQuitInterface(JavaInterface.QuitInterface quitInterface) {
        // The bridge registered in initSetting is this same instance, so a listener set later is
        // seen by page calls right away.
        javaInterface.setQuitInterface(quitInterface);
    }

    public JavaInterface getJavaInterface() {
        return javaInterface;
    }

    public void setWebPayInterface(JavaInterface.WebPayInterface webPayInterface) {
        javaInterface.setWebPayInterface(webPayInterface);
    }

    public void setPageLoader(IPageLoader pageLoader) {
        webViewBaseClient.setPageLoader(pageLoader);
        webViewBaseChromeClient.setPageLoader(pageLoader);
    }
}
