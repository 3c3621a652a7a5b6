/*
 * Wraps an X5 WebResourceRequest so that code written against android.webkit.WebResourceRequest
 * can read it. The wrapper copies nothing: each of its getters reads the X5 request at the moment
 * it is called, so later changes to that request show through.
 */
package com.jaltano.h5sdk.cache;

import android.net.Uri;

import com.tencent.smtt.export.external.interfaces.WebResourceRequest;

import java.util.Map;

/**
 * X5 WebResourceRequest 转为系统 WebResourceRequest
 */
public class WebResourceRequestAdapter {

    /**
     * A null request still gives a wrapper, but each of its getters then throws
     * NullPointerException when called.
     */
    public static android.webkit.WebResourceRequest adapter(final WebResourceRequest request) {
        // The anonymous class captures the final request parameter and answers every system getter
        // by calling the X5 getter of the same name.
        return new android.webkit.WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return request.getUrl();
            }

            @Override
            public boolean isForMainFrame() {
                return request.isForMainFrame();
            }

            @Override
            public boolean isRedirect() {
                return request.isRedirect();
            }

            @Override
            public boolean hasGesture() {
                return request.hasGesture();
            }

            @Override
            public String getMethod() {
                return request.getMethod();
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return request.getRequestHeaders();
            }
        };
    }
}
