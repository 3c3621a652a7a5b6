/*
 * Callback contract for reporting a WebView page's load progress, its finish and any load error to
 * a listener.
 */
package prj.iyinghun.platform.sdk.buy.common;

import android.webkit.WebView;

/**
 * page load change
 *
 */
public interface IPageLoader {
    void onProgressChanged(int progress);

    void onPageFinished(String url);

    void onReceivedError(WebView view, int errorCode, String description, String failingUrl);
}
