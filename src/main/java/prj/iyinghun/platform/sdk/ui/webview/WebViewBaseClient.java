package prj.iyinghun.platform.sdk.ui.webview;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import prj.iyinghun.platform.sdk.buy.common.IPageLoader;

/**
 * Client of WebViewBase: reports page finished and load errors to the page loader.
 */
public class WebViewBaseClient extends WebViewClient {

    private IPageLoader pageLoader;

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // setPageLoader must be called before the first page finishes.
        pageLoader.onPageFinished(url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        pageLoader.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        handler.cancel();//证书校验失败时取消加载
    }

    public void setPageLoader(IPageLoader pageLoader) {
        this.pageLoader = pageLoader;
    }
}
