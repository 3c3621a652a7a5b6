/*
 * Plain X5 WebView subclass built from a Context; WebViewBase extends it, and H5IPageLoader's
 * error callback receives it.
 */
package com.jaltano.h5sdk.webview;

import android.content.Context;

import com.tencent.smtt.sdk.WebView;

/**
 * 壳工程使用的 X5 WebView 基类
 */
public class MyWebView extends WebView {

    public MyWebView(Context context) {
        super(context);
    }
}
