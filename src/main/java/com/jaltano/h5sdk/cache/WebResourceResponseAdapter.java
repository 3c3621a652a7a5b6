/*
 * Turns a system WebResourceResponse into an X5 one by passing its fields to the X5 constructor. A
 * null input gives a null output.
 */
package com.jaltano.h5sdk.cache;

import com.tencent.smtt.export.external.interfaces.WebResourceResponse;

/**
 * 系统 WebResourceResponse 转为 X5 WebResourceResponse
 */
public class WebResourceResponseAdapter {

    public static WebResourceResponse adapter(android.webkit.WebResourceResponse response) {
        if (response == null) {
            return null;
        }
        // The body stream is handed over without being read, so the X5 response reads it from its
        // current position.
        return new WebResourceResponse(response.getMimeType(), response.getEncoding(),
                response.getStatusCode(), response.getReasonPhrase(),
                response.getResponseHeaders(), response.getData());
    }
}
