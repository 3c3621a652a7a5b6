/*
 * Passes each loading-progress update from the WebView to the IPageLoader given to setPageLoader.
 * Because onProgressChanged calls that loader without a null check, setPageLoader must be called
 * before loading starts.
 */
package prj.iyinghun.platform.sdk.ui.webview;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

import prj.iyinghun.platform.sdk.buy.common.IPageLoader;

public class WebViewBaseChromeClient extends WebChromeClient {

    private IPageLoader pageLoader;

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        pageLoader.onProgressChanged(newProgress);
    }

    public void setPageLoader(IPageLoader pageLoader) {
        this.pageLoader = pageLoader;
    }

}
