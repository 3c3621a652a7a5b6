/*
 * Sends GET and POST requests through AsyncHttpClientInstance and, after a failure, waits 5 s on a
 * CountDownTimer before sending the same request again with the attempt count raised by one. The
 * GET chain runs upload_get, then Upload, then upload_get again, and only logs its results. The
 * POST chain runs retryPost, then retry, then retryPost again, and reports to the caller's
 * handler.
 */
package prj.iyinghun.platform.sdk.network;

import android.os.CountDownTimer;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;

import prj.iyinghun.platform.sdk.common.Log;

/**
 * Re-sends requests after a fixed 5 s delay, with number counting attempts.
 */
public class YH_RetryRequest {

    /**
     * 传递要定时访问的URL ，超时请重新访问
     */
    public static void upload_get(final String url, final RequestParams params, final int number){
        AsyncHttpClientInstance.get(url, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.d("请求成功 URL : " + url);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.d(throwable.getMessage());
                // Starting at number 1, failures at attempts 1, 2 and 3 each pass number+1 to
                // Upload. At attempt 3 that value is 4, so Upload's own check ends the chain
                // without the log in the else branch.
                if (number<=3){
                    Log.d("请求失败 URL : "+url);
                    Upload(url,params,number+1);
                }else{
                    Log.d("当前 已经超过 重试次数 不再重试 Url : "+url);
                }
            }
        });
    }

    /**
     * 定时器，用于5秒后进行重新请求
     */
    private static void Upload(final String url, final RequestParams params, final int number){
        // A number above 3 schedules nothing, so no further request is sent.
        if (number<=3){
            // The 1 s ticks are unused; only onFinish after 5000 ms matters. CountDownTimer needs
            // a Looper on the creating thread.
            new CountDownTimer(5000,1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    Log.d("正在重试访问 第 "+number+"次");
                    upload_get(url,params,number);

                }
            }.start();
        }
    }

    /**
     * 请求
     */
    public static void retryPost(final String url, final RequestParams params, final int number,final TextHttpResponseHandler callback){
        AsyncHttpClientInstance.post(url, params, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // Success is forwarded as soon as any attempt succeeds.
                callback.onSuccess(statusCode, headers, responseString);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Starting at 1, attempts 1, 2 and 3 run. Only the failure of attempt 3 reaches
                // callback, and earlier failures are not reported to it.
                if (number < 3){
                    retry(url,params,number+1,callback);
                }else {
                    callback.onFailure(statusCode, headers, responseString,throwable);
                    Log.d("当前 已经超过 重试次数 不再重试 Url : " + url);
                }
            }
        });
    }


    private static void retry(final String url, final RequestParams params, final int number, final TextHttpResponseHandler callback){
        // From retryPost, number is at most 3 here, so on that path this check always holds.
        if (number<=3){
            // Same 5 s delay as Upload, re-entering retryPost with the incremented number.
            new CountDownTimer(5000,1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    Log.d("正在重试访问 第 "+number+"次");
                    retryPost(url,params,number,callback);
                }
            }.start();
        }
    }
}
