/*
 * Holds one shared instance, created when the class loads, that points the WebView cache
 * interceptor at a folder under the app's cache directory and loads game addresses into an X5
 * WebView. init gives the interceptor its folder, and loadUrl only passes the address on to the
 * view.
 */
package com.jaltano.h5sdk.cache;

import android.content.Context;

import com.tencent.smtt.sdk.WebView;

import java.io.File;

import prj.iyinghun.platform.sdk.common.Log;

import ren.yale.android.cachewebviewlib.WebViewCacheInterceptorInst;

/**
 * 游戏预热：准备静态资源缓存并加载游戏地址
 */
public class CacheWebViewManager {

    private static final String CACHE_DIR_NAME = "h5_web_cache";
    private static CacheWebViewManager cacheWebViewManager = new CacheWebViewManager();

    private CacheWebViewManager(){}

    public static CacheWebViewManager getInstance(){
        return cacheWebViewManager;
    }

    /**
     * 资源缓存放在应用缓存目录下
     */
    public void init(Context context) {
        // The folder sits under context.getCacheDir(), so the system may delete its files when
        // storage runs low.
        File cacheDir = new File(context.getCacheDir(), CACHE_DIR_NAME);
        WebViewCacheInterceptorInst.getInstance().init(cacheDir);
        Log.d("H5Game cache dir : " + cacheDir.getAbsolutePath());
    }

    public void loadUrl(WebView webView, String url) {
        webView.loadUrl(url);
    }
}
