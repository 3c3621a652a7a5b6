/*
 * Gives game 101 on the server a replace_lp list of three intercept and replace pairs, launches
 * the game page, and calls the game view's CacheWebViewBaseClient directly through both
 * shouldInterceptRequest overloads, the one taking a URL string and the one taking a
 * WebResourceRequest. A URL carrying an intercept path, even with a query string, gets the
 * replacement's body with status 200 and Access-Control-Allow-Origin set to *. A replacement that
 * fails falls back to the cache's answer for the original URL. Other URLs come from the resource
 * cache, fetched from the server once, or get null when they are not cached.
 */
package com.jaltano.h5sdk.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;

import com.jaltano.h5sdk.GamePage;
import com.jaltano.h5sdk.ui.GameWebViewActivity;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import platformstub.PlatformServer;

/** The game view's resource answers: replace_lp from the init config, else the resource cache. */
@RunWith(RobolectricTestRunner.class)
public class ReplaceTest {

    static final String HOST = "https://game.gamesdk.example";

    PlatformServer server;
    WebView view;
    CacheWebViewBaseClient client;

    @Before
    public void startWithReplaceList() throws Exception {
        server = GamePage.server();
        // Each entry maps a path to a full replacement URL; the third points under /missing/,
        // which the server answers with 404, so the fallback can be seen.
        server.game("101").put("replace_lp", new JSONArray()
                .put(new JSONObject().put("intercept", "/img/logo.png").put("replace", HOST + "/download/logo-new.png"))
                .put(new JSONObject().put("intercept", "/download/bg.png").put("replace", HOST + "/download/bg-new.png"))
                .put(new JSONObject().put("intercept", "/download/sky.png").put("replace", HOST + "/missing/sky.png")));
        GamePage.launch();
        // The view is read from a static field of GameWebViewActivity, so launch must run first.
        view = GameWebViewActivity.gameView;
        client = (CacheWebViewBaseClient) view.getWebViewClient();
    }

    /** A GET request of the X5 view for url. */
    static WebResourceRequest get(String url) {
        // Only the URL varies: every request built here is a GET that is not for the main frame,
        // not a redirect, without a gesture and with no headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    static byte[] body(WebResourceResponse response) throws Exception {
        // Reads the response's stream to its end, for a byte-by-byte comparison with the server's
        // file.
        return response.getData().readAllBytes();
    }

    @Test
    public void matchingUrlsGetTheReplacementsBody() throws Exception {
        // Not cached by the interceptor (the stand-in has no /img/): a new response is built.
        WebResourceResponse logo = client.shouldInterceptRequest(view, HOST + "/img/logo.png?v=3");
        // The ?v=3 query does not stop the match against /img/logo.png.
        assertArrayEquals(server.file("/download/logo-new.png"), body(logo));
        assertEquals(200, logo.getStatusCode());
        assertEquals("*", logo.getResponseHeaders().get("Access-Control-Allow-Origin"));

        // Cached by the interceptor: its response carries the replacement's body.
        WebResourceResponse bg = client.shouldInterceptRequest(view, get(HOST + "/download/bg.png"));
        assertArrayEquals(server.file("/download/bg-new.png"), body(bg));
        assertEquals(200, bg.getStatusCode());
        assertEquals("*", bg.getResponseHeaders().get("Access-Control-Allow-Origin"));
    }

    @Test
    public void failedReplacementKeepsTheCacheAnswer() throws Exception {
        WebResourceResponse sky = client.shouldInterceptRequest(view, HOST + "/download/sky.png");
        // The replacement was really requested and got 404; the answer still holds the original
        // sky.png bytes.
        assertEquals(404, server.received("/missing/sky.png").get(0).status);
        assertArrayEquals(server.file("/download/sky.png"), body(sky));
    }

    @Test
    public void otherUrlsGetTheCacheAnswer() throws Exception {
        String hero = HOST + "/download/hero.png";
        WebResourceResponse first = client.shouldInterceptRequest(view, hero);
        assertEquals("image/png", first.getMimeType());
        assertArrayEquals(server.file("/download/hero.png"), body(first));
        // The second request, through the other overload, must be served without another server
        // fetch, as the count of one below shows.
        WebResourceResponse again = client.shouldInterceptRequest(view, get(hero));
        assertArrayEquals(server.file("/download/hero.png"), body(again));
        assertEquals(1, server.received("/download/hero.png").size());

        // index.html gets null from both overloads, which leaves loading it to the view.
        assertNull(client.shouldInterceptRequest(view, HOST + "/index.html"));
        assertNull(client.shouldInterceptRequest(view, get(HOST + "/index.html")));
    }
}
