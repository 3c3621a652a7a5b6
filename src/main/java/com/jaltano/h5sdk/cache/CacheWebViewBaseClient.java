/*
 * Serves a Tencent X5 WebView's resource requests from the cache interceptor and, for URLs that
 * match the shared replacement list, from a different address fetched over HTTP. init copies that
 * list from BnVersionAdapter into the static gameUrlArray, so replacement only happens after init
 * has run. Both shouldInterceptRequest overloads first take the cache interceptor's answer. They
 * then look up the URL with getImgUrl, fetch the replacement with sendGetRequest, and return its
 * stream, headers and Content-Type in place of the cached answer. Page-finished and error
 * callbacks go to the H5IPageLoader that setPageLoader supplies, so it must be set before a page
 * finishes loading.
 */
package com.jaltano.h5sdk.cache;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;

import com.jaltano.h5sdk.iapi.H5IPageLoader;
import com.jaltano.h5sdk.ui.BnVersionAdapter;
import com.jaltano.h5sdk.webview.MyWebView;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

import prj.iyinghun.platform.sdk.common.Log;

import ren.yale.android.cachewebviewlib.WebViewCacheInterceptorInst;

public class CacheWebViewBaseClient extends WebViewClient {

    private H5IPageLoader pageLoader;
    /**
     * Static, so every client instance shares one list; it stays null until init runs, and until
     * then getImgUrl matches nothing.
     */
    public static JSONArray gameUrlArray = null;
    public static void init(){
        Log.d("H5Game replace_lp Start");
        gameUrlArray = BnVersionAdapter.getInstance().getUrlArray();
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
        super.onPageStarted(webView, url, bitmap);
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);
        pageLoader.onPageFinished(url);
    }

    @Override
    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        super.onReceivedError(webView, errorCode, description, failingUrl);
        // The cast requires the view handed to this client to be a MyWebView.
        pageLoader.onReceivedError((MyWebView) webView,errorCode,description,failingUrl);
    }

    @Override
    public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
        // super is not called, so the handler's cancel is the only outcome for every SSL error.
        sslErrorHandler.cancel();//证书校验失败时取消加载
    }

    public void setPageLoader(H5IPageLoader pageLoader){
        this.pageLoader = pageLoader;
    }

    @Override
    public void onLoadResource(WebView webView, String url) {
        super.onLoadResource(webView, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        return super.shouldOverrideUrlLoading(webView,url);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // This cache answer is the default result, and it is returned unchanged when no rule
        // matches or the replacement fetch fails.
        WebResourceResponse webResourceResponse = WebResourceResponseAdapter.adapter(WebViewCacheInterceptorInst.getInstance().interceptRequest(url));
        //这里要将网络图片的地址和图片设置为json文件,并在这里检索,如果命中,替换内容
        //replace_lp
        String url_lp = getImgUrl(url);

        if(!TextUtils.isEmpty(url_lp)){
            try {
                // If sendGetRequest returns null because of a non-200 status or a failure, the
                // next call throws and the catch keeps the cache answer.
                HttpResponse httpResponse = sendGetRequest(url_lp);
                // The CORS header is added to the fetched response before its headers are copied,
                // so it ends up in the header map. Only the new-response branch sends that map,
                // though.
                httpResponse.addHeader("Access-Control-Allow-Origin","*");
                HashMap<String,String> header = getHeader(httpResponse.getAllHeaders());
                String mimeType = header.get("Content-Type");
                InputStream inputStream = httpResponse.getEntity().getContent();

                // The interceptor is asked again to get a platform response object whose MIME
                // type, encoding and data can be overwritten.
                android.webkit.WebResourceResponse oldResponse = WebViewCacheInterceptorInst.getInstance().interceptRequest(url);
                //此处可以去替换这次网络资源对应的返回资源,相当于是缓存查看器
                if(oldResponse != null){
                    oldResponse.setMimeType(mimeType);
                    oldResponse.setEncoding("UTF-8");
                    oldResponse.setData(inputStream);
                    webResourceResponse =  WebResourceResponseAdapter.adapter(oldResponse);
                }else{
                    // With no cached response, a new one is built that reports status 200 and
                    // carries the fetched headers.
                    webResourceResponse = new WebResourceResponse(mimeType,"UTF-8",200,"Success",header, inputStream);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        return  webResourceResponse;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // This overload follows the same flow as the String overload, but it also copies the
        // headers and the 200 status onto a reused cached response.
        WebResourceResponse webResourceResponse = WebResourceResponseAdapter.adapter(WebViewCacheInterceptorInst.getInstance().interceptRequest(WebResourceRequestAdapter.adapter(request)));
        //这里要将网络图片的地址和图片设置为json文件,并在这里检索,如果命中,替换内容

        String url_lp = getImgUrl(request.getUrl().toString());

        if(!TextUtils.isEmpty(url_lp)){
            try {
                HttpResponse httpResponse = sendGetRequest(url_lp);
                HashMap<String,String> header = getHeader(httpResponse.getAllHeaders());
                // The header is put into the copied map rather than into the HttpResponse, and
                // both branches below send this map.
                header.put("Access-Control-Allow-Origin","*");
                InputStream inputStream = httpResponse.getEntity().getContent();
                String mimeType = header.get("Content-Type");
                android.webkit.WebResourceResponse oldResponse = WebViewCacheInterceptorInst.getInstance().interceptRequest(WebResourceRequestAdapter.adapter(request));
                //此处可以去替换这次网络资源对应的返回资源,相当于是缓存查看器
                if(oldResponse != null){
                    oldResponse.setMimeType(mimeType);
                    oldResponse.setEncoding("UTF-8");
                    oldResponse.setResponseHeaders(header);
                    oldResponse.setData(inputStream);
                    oldResponse.setStatusCodeAndReasonPhrase(200,"Success");
                    webResourceResponse =  WebResourceResponseAdapter.adapter(oldResponse);
                }else{
                    webResourceResponse = new WebResourceResponse(mimeType,"UTF-8",200,"Success",header, inputStream);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return  webResourceResponse;
}

    private String getImgUrl(String url){
        try {

            if(gameUrlArray != null && gameUrlArray.length() > 0){
                for (int i=0;i<gameUrlArray.length();i++){
                    JSONObject item = gameUrlArray.optJSONObject(i);
                    //replace_lp
                    String url_lp = item.optString("intercept");
                    String url_lp_new = item.optString("replace");
                    if(url.contains(url_lp)){
                        Log.d("H5game replace_lp Success , Url : "+url+"\nreplace : "+url_lp_new);
                        return url_lp_new;
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 从图片配置文件读取图片的路径
     * @param context 上下文
     * @param url 图片的网络地址
     */
    private String getImgConfig(Context context,String url) {
        // The asset is read on every call, and a missing asset yields an empty string, which skips
        // the lookup.
        String json = getJson(context,"h5sdk/config/imgConfig.json");
        if(!TextUtils.isEmpty(json) && !TextUtils.isEmpty(url)){
            try {
                JSONObject jsonObject = new JSONObject(json);
                JSONArray array = jsonObject.optJSONArray("image");
                if(array != null && array.length() > 0){
                    for (int i=0;i<array.length();i++){
                        JSONObject item = array.getJSONObject(i);
                        // The Java literal removes each two-character sequence backslash-slash, so
                        // "a\/b.png" becomes "ab.png" before the containment check.
                        String imgUrl = item.optString("url").replace("\\/","");
                        if(url.contains(imgUrl)){
                            String img = item.optString("img");
                            return img;
                        }
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return  "";
    }

    private String getJson(Context context,String path){
        StringBuilder stringBuilder = new StringBuilder();
        AssetManager assetManager = context.getAssets();
        try (BufferedReader bf = new BufferedReader(new InputStreamReader(
                    assetManager.open(path)))) {
            String line = null;
            // Lines are appended without separators, so the result is the file joined into one
            // line.
            while((line = bf.readLine()) != null) {
                stringBuilder.append(line);
            }
        } catch (IOException e) {
            // A missing or unreadable asset gives an empty string instead of an exception, after
            // any partly read text has been discarded.
            stringBuilder.delete(0,stringBuilder.length());
            e.printStackTrace();
            return  "";
        }

        return stringBuilder.toString().trim();
    }

    private HashMap<String,String> getHeader(Header[] headers){
        HashMap<String,String> map = new HashMap<>();
        if(headers != null && headers.length > 0){
            for (Header header : headers){
                // When a header name repeats, the later value overwrites the earlier one, so only
                // the last value of each name is kept.
                map.put(header.getName(),header.getValue());
            }
        }

        return map;
    }

    /**
     * Blocks the calling thread and creates a new client on every call. Returns null on any
     * non-200 status or on failure, after shutting that client down.
     */
    public HttpResponse sendGetRequest(final String path) {
        HttpGet httpGet = new HttpGet(path);
        HttpClient httpClient = new DefaultHttpClient();
        HttpResponse httpResponse = null;
        try {
            httpResponse = httpClient.execute(httpGet);
            // On a 200 the client is left open, because the caller still has to read the entity
            // stream.
            if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == 200) {
                return httpResponse;
            }
        } catch (Exception e) {
            e.printStackTrace();
            httpClient.getConnectionManager().shutdown();
            return null;
        }
        httpClient.getConnectionManager().shutdown();
        return null;
    }

}
