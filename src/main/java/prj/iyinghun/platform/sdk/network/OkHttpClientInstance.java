/*
 * Sends form POSTs and query-string GETs through OkHttp asynchronously and delivers results to an
 * OkHttpInterface.CallBack on the main thread. Each request builds a fresh OkHttpClient whose read
 * timeout and headers come from an OkHttpInfo, with TLS set to the platform's default trust store.
 * Results pass through OkHttpClientCallBack, which re-enqueues failed requests up to the
 * configured retry count before reporting failure. Errors while building a request are reported at
 * once through onFailure(-1, null, ...) and the method returns null.
 */
package prj.iyinghun.platform.sdk.network;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import prj.iyinghun.platform.sdk.iapi.OkHttpInterface;

public class OkHttpClientInstance {

    /**
     * Created eagerly; the instance holds no fields, so all callers share it freely.
     */
    private static final OkHttpClientInstance instance = new OkHttpClientInstance();
    public static OkHttpClientInstance getInstance() {
        return instance;
    }

    /**
     * 获取 OkHttpClient 实例
     * @param time  超时时间，超过则抛出exception
     */
    private OkHttpClient getOkHttpClient(long time){
        OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
        //使用系统默认证书校验
        setSSL(builder);
        // Connect timeout is fixed at 10 seconds; the caller's time, in seconds, sets only the
        // read timeout.
        return builder.connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(time, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Null headerData yields a builder with no headers; each value is turned into text with
     * String.valueOf.
     */
    private Request.Builder addHeaders(HashMap<String, Object> headerData){
        Request.Builder  requestBuilder   = new Request.Builder();
        if (headerData != null)
            for (String key: headerData.keySet()) {
                requestBuilder.addHeader(key, String.valueOf(headerData.get(key)));
            }
        return requestBuilder;
    }

    /**
     *
     * @param url           地址
     * @param requestData   携带参数
     * @param callBack      返回回调
     */
    public Call post(String url, HashMap<String, Object> requestData, OkHttpInterface.CallBack callBack){
        // Uses default settings: 15-second read timeout, no retries, no extra headers.
        return post(url,requestData,new OkHttpInfo(),callBack);
    }

    /**
     *
     * @param url           地址
     * @param requestData   携带参数
     * @param okHttpInfo    请求配置 包含时间等
     * @param callBack      返回回调
     */
    public Call post(String url, HashMap<String, Object> requestData, OkHttpInfo okHttpInfo, OkHttpInterface.CallBack callBack){
        Call call = null;
        try {
            FormBody.Builder formBuilder= new FormBody.Builder();
            // Null requestData sends an empty form body.
            if (requestData != null)
                for (String key: requestData.keySet()) {
                    formBuilder.add(key,String.valueOf(requestData.get(key)));
                }
            //创建表单请求体
            FormBody formBody    = formBuilder.build();

            //请求配置
            Request.Builder requestBuilder   = addHeaders(okHttpInfo.getHeaderData());
            Request request         = requestBuilder.url(url).post(formBody).build();

            call = getOkHttpClient(okHttpInfo.getTime()).newCall(request);
            // Runs asynchronously; the returned Call is the first attempt only, since retries
            // start new Calls.
            call.enqueue(new OkHttpClientCallBack(callBack,okHttpInfo));
        }catch (Exception e){
            e.printStackTrace();
            // Reported on the calling thread, not posted to the main looper like normal results.
            callBack.onFailure(-1,null,"调用网络请求错误");
            return null;
        }
        return call;
    }

    /**
     *
     * @param url           地址
     * @param requestData   携带参数
     * @param callBack      返回回调
     */
    public Call get(String url, HashMap<String, Object> requestData, OkHttpInterface.CallBack callBack){
        // Uses default settings: 15-second read timeout, no retries, no extra headers.
        return get(url,requestData,new OkHttpInfo(),callBack);
    }

    /**
     *
     * @param url           地址
     * @param requestData   携带参数
     * @param okHttpInfo    请求配置 包含时间等
     * @param callBack      返回回调
     */
    public Call get(String url, HashMap<String, Object> requestData, OkHttpInfo okHttpInfo, OkHttpInterface.CallBack callBack){
        // Only values are URL-encoded; keys are appended as given. As in post(), an exception
        // here calls callBack.onFailure(-1, null, ...) and returns null.
        StringBuilder   builder = new StringBuilder();
        Call            call;
        try {
            if (requestData != null)
                for (String key: requestData.keySet()) {
                    if (builder.length() > 0){
                        builder.append("&");
                    }
                    // HashMap iteration order is unspecified, so parameter order in the query can
                    // vary.
                    builder.append(String.format("%s=%s",key,URLEncoder.encode(String.valueOf(requestData.get(key)),"utf-8")));
                }
            url = String.format("%s%s",url,TextUtils.isEmpty(builder) ? builder.toString() : "?" + builder.toString());
            Request.Builder requestBuilder   = addHeaders(okHttpInfo.getHeaderData());
            Request request         = requestBuilder.url(url).build();
            call = getOkHttpClient(okHttpInfo.getTime()).newCall(request);
            call.enqueue(new OkHttpClientCallBack(callBack,okHttpInfo));
            return call;
        }catch (Exception e){
            e.printStackTrace();
            callBack.onFailure(-1,null,"调用网络请求错误");
        }
        return null;
    }

    public void setSSL(OkHttpClient.Builder okBuilder){
        try {

            //使用系统默认的证书校验
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trusted certificates;
            // the first manager is taken as the X509 one.
            trustManagerFactory.init((KeyStore) null);
            final X509TrustManager trustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];

            final SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
            final javax.net.ssl.SSLSocketFactory sslSocketFactory = sslContext
                    .getSocketFactory();
            okBuilder.sslSocketFactory(sslSocketFactory, trustManager);

        }catch (Exception e){
            // On any error the builder keeps OkHttp's own SSL defaults.
            e.printStackTrace();
        }
    }

    /**
     * Inner (non-static) so retries can call getOkHttpClient; one object is created per request
     * and reused across its retries.
     */
    private class OkHttpClientCallBack extends OkHttpInterface{

        private CallBack            callBack;
        private OkHttpInfo          info;
        /**
         * Retries already made for this request; it persists because the same object is
         * re-enqueued.
         */
        private int                 num     = 0;

        private OkHttpClientCallBack(CallBack callBack, OkHttpInfo info) {
            this.callBack   = callBack;
            this.info       = info;
        }

        @Override
        public void onSuccess(final int code, final Call call, final Response response, final String data) {
            // Posted to the main looper so the caller's callback can touch the UI.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callBack.onSuccess(code,call,response,data);
                }
            });
        }

        @Override
        public void onFailure(final int code, final Call call, final String msg) {
            // Example: retryNum 2 allows up to three attempts; each retry rebuilds the same
            // request on a new client with the same timeout, and only the last failure reaches the
            // caller.
            if (num < info.getRetryNum()){
                num++;
                getOkHttpClient(info.getTime()).newCall(call.request()).enqueue(this);
            }else{
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callBack.onFailure(code,call,msg);
                    }
                });
            }
        }

    }

}
