/*
 * Callbacks through which the game view reports load progress, a finished page and load errors to
 * the screen that shows the game.
 */
package com.jaltano.h5sdk.iapi;

import com.jaltano.h5sdk.webview.MyWebView;

/**
 * 游戏页面加载状态回调
 */
public interface H5IPageLoader {

    void onProgressChanged(int progress);

    void onPageFinished(String url);

    void onReceivedError(MyWebView view, int errorCode, String description, String failingUrl);
}
