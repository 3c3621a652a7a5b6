/*
 * Runs a browser- or app-based payment: it asks the payment server for an order through
 * IPay.PayAction, then sends the returned prepay URL either to an external app through an
 * ACTION_VIEW intent or to BuyWebViewActivity. The isPaying and isWeb flags record that a payment
 * screen was opened. When the host calls onResume, the result is taken from BuyJSInterface.buyCode
 * if the web page set one, or else fetched from the order-query endpoint after a two-second delay.
 * Outcomes go to payCallback with codes 32, 33, 34, 36 or 37.
 */
package prj.iyinghun.platform.sdk.buy.product;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONObject;

import prj.iyinghun.platform.sdk.buy.BuyManager;
import prj.iyinghun.platform.sdk.common.Log;
import prj.iyinghun.platform.sdk.iapi.ICallback;
import prj.iyinghun.platform.sdk.manager.ChannelManager;
import prj.iyinghun.platform.sdk.manager.MyCommon;
import prj.iyinghun.platform.sdk.network.AsyncHttpClientInstance;
import prj.iyinghun.platform.sdk.ui.webview.BuyJSInterface;
import prj.iyinghun.platform.sdk.ui.webview.BuyWebViewActivity;
import prj.iyinghun.platform.sdk.ui.webview.JavaInterface;

public class CommonH5Buy extends IPay {
    private Activity mActivity;

    /**
     * Static, so the order id is shared by all instances and stays until the next invokePay resets
     * it to empty; any result built before the server replies carries that empty id.
     */
    private static String orderId = "";
    /**
     * isPaying is set when an external app or URL is opened, and isWeb when the in-app web page is
     * opened; onResume only checks for a result while one of them is true, and every result path
     * clears both.
     */
    private boolean isPaying = false;
    private boolean isWeb = false;
    private WebView web;
    private String className = "CommonH5Buy";

    /**
     * Last prepay URL from an order response; it is static like orderId.
     */
    private static String prepay_url;

    @Override
    public void invokePay(final Activity context, HashMap<String, Object> map, ICallback payCallback) {
        // The base hook does nothing in IPay; the callback is then stored so that onResume and the
        // order query can report to it later.
        super.invokePay(context, map, payCallback);

        this.payCallback = payCallback;
        mActivity = context;
        orderId = "";

        // The pay type comes from JavaInterface.getType(). The reply arrives asynchronously in the
        // callback below: requestOrder sends 38 for a created order, 39 for a refused or
        // unreadable reply, and 36 for a network failure.
        IPay.PayAction.getInstance().requestOrder(context, JavaInterface.getType(), map, new ICallback() {
            @Override
            public void onFinished(int retCode, JSONObject data) {
                Log.i(CommonH5Buy.class.getSimpleName() + ", requestOrder, retCode: " + retCode + ", data: " + data);

                switch (retCode) {
                    case 241:
                        JSONObject dataResult3 = MyCommon.jsonData("下单请求超时", orderId, 36, className + ",requestOrder()");
                        payCallback.onFinished(36, dataResult3);
                        break;
                    case 38:
                        // On 38, data is the server's content object; url decides where payment
                        // continues, and bnOrderId becomes the order id used by the later query
                        // and results.
                        prepay_url = data.optString("url");
                        orderId = data.optString("bnOrderId");
                        if (!TextUtils.isEmpty(prepay_url)) {
                            // A URL with the BuyManager.buyText prefix goes to an external app,
                            // but only after MyCommon.isWeixinAvilible passes; otherwise the
                            // payment ends at once with 33.
                            if (prepay_url.startsWith(BuyManager.buyText)) {
                                if (MyCommon.isWeixinAvilible(mActivity)) {
                                    startPay(prepay_url);
                                } else {
                                    JSONObject dataResult = MyCommon.jsonData("请检查是否已安装 微信客户端APP", orderId, 33, className + ",requestOrder()");
                                    payCallback.onFinished(33, dataResult);
                                }
                            } else if (prepay_url.startsWith(JavaInterface.getStartUrl())) {
                                startPay(prepay_url);
                            } else {
                                // Any other URL loads in BuyWebViewActivity; isWeb lets the next
                                // onResume pick up the result.
                                isWeb = true;
                                Intent intent = new Intent(context, BuyWebViewActivity.class);
                                intent.putExtra("PARAM_URL", prepay_url);
                                context.startActivity(intent);
                            }
                        } else {
                            JSONObject dataResult = MyCommon.jsonData("Url为空", orderId, 33, className + ",requestOrder()");
                            payCallback.onFinished(33, dataResult);
                        }
                        break;
                    case 39:
                        JSONObject dataResult2 = MyCommon.jsonData("创建订单失败", orderId, 39, className + ",requestOrder()");
                        payCallback.onFinished(33, dataResult2);
                        break;
                    // Any other code, including 36 from a network failure, ends as a generic order
                    // failure reported with 33.
                    default:
                        JSONObject dataResult1 = MyCommon.jsonData("下单失败", orderId, 39, className + ",requestOrder()");
                        payCallback.onFinished(33, dataResult1);
                        break;
                }
            }
        });
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        super.onActivityResult(activity, requestCode, resultCode, data);
    }


    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (url.startsWith(BuyManager.buyText)) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                mActivity.startActivity(intent);
                isPaying = true;
                web.destroy();
            } else if (url.startsWith(JavaInterface.getStartUrl())) {
                startPay(url);
                web.destroy();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            JSONObject dataResult = MyCommon.jsonData("加载失败", orderId, 33, className + ",onReceivedError()");
            payCallback.onFinished(33, dataResult);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            handler.cancel();
        }
    }

    @Override
    public void onResume(Context context) {
        // Resumes that come while no payment screen was opened are ignored.
        if (isWeb || isPaying) {
            Log.d("IS Client Buy CallBack , BuyCode : " + BuyJSInterface.buyCode);
            // -1 means the web page left no result, so the outcome must be fetched from the server
            // instead.
            if (BuyJSInterface.buyCode != -1) {
                buyCallBack(BuyJSInterface.buyCode);
            } else {
                checkingOrder();
            }
        }
    }

    private JSONObject getJsonData(String Msg_Info) {
        JSONObject data = new JSONObject();
        try {
            data.put("msg", Msg_Info);
            data.put("yh_order_id", orderId);
        } catch (Exception e) {

        }
        return data;
    }

    /**
     * Clears both flags and resets buyCode to -1 before reporting, so a later onResume does not
     * report the same result again. The page's code maps as follows: 1 gives success 32, 2 gives
     * failure 33, 3 gives cancel 34, and anything else gives unknown 37.
     */
    public void buyCallBack(int buyCode) {
        isPaying = false;
        isWeb = false;
        BuyJSInterface.buyCode = -1;

        switch (buyCode) {
            case 1:
                Log.d("Client Buy CallBack , Buy Success");
                payCallback.onFinished(32, null);
                break;
            case 2:
                Log.d("Client Buy CallBack , Buy Fail");
                JSONObject data = MyCommon.jsonData("支付失败", orderId, 33, className + ",buyCallBack()");
                payCallback.onFinished(33, data);
                break;
            case 3:
                Log.d("Client Buy CallBack , Buy Cancel");
                JSONObject data1 = MyCommon.jsonData("支付取消", orderId, 34, className + ",buyCallBack()");
                payCallback.onFinished(34, data1);
                break;
            default:
                Log.d("Client Buy CallBack , Buy Unknown");
                JSONObject data2 = MyCommon.jsonData("支付结果未知", orderId, 37, className + ",buyCallBack()");
                payCallback.onFinished(37, data2);
                break;
        }
    }

    /**
     * Waits two seconds on a Handler bound to the calling thread's Looper, so it must be called on
     * a thread that has one, such as the main thread in onResume. It then asks the order-info
     * endpoint for the state of orderId.
     */
    public void checkingOrder() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Object> mapData = new HashMap<String, Object>();
                mapData.put("orderId", orderId);
                mapData.put("gameId", ChannelManager.getInstance().getGameID());
                mapData.put("channelId", ChannelManager.getInstance().getChannelID());
                mapData.put("appId", ChannelManager.getInstance().getAppID());
                // The sign is computed over the four fields above and added last, so it does not
                // cover itself.
                mapData.put("sign", MyCommon.getSign(mapData));
                AsyncHttpClientInstance.post("https://pay.payment-service.example/api/getOrderInfo", new RequestParams(MyCommon.getMapString(mapData)), new TextHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        try {
                            JSONObject json = new JSONObject(responseString);
                            // A missing ret reads as 1, and that case is treated as a query error.
                            int ret = json.optInt("ret", 1);
                            if (ret == 0) {
                                JSONObject jsonData = json.optJSONObject("content");
                                // A missing content object throws here and lands in the catch,
                                // which also reports 37.
                                int status = jsonData.optInt("status");
                                // A status above 1 counts as paid and reports 32; a status of 0 or
                                // 1 reports 37 with the payment marked closed.
                                if (status > 1) {
                                    payCallback.onFinished(32, null);
                                } else {//支付关闭
                                    JSONObject dataResult = MyCommon.jsonData("支付关闭,结果以游戏币到账为准", orderId, 37, className + ",checkingOrder()");
                                    payCallback.onFinished(37, dataResult);
                                }
                            } else {//查询异常
                                JSONObject dataResult = MyCommon.jsonData("查询订单异常,结果以游戏币到账为准", orderId, 37, className + ",checkingOrder()");
                                payCallback.onFinished(37, dataResult);
                            }
                            // Both flags are cleared on every response path, including the catch
                            // and onFailure, so later resumes no longer start a query.
                            isPaying = false;
                            isWeb = false;
                        } catch (Exception e) {
                            e.printStackTrace();
                            isPaying = false;
                            isWeb = false;
                            JSONObject dataResult = MyCommon.jsonData("查询订单异常,结果以游戏币到账为准", orderId, 37, className + ",checkingOrder()");
                            payCallback.onFinished(37, dataResult);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        // A network failure reports 37, the unknown-result code, rather than 33.
                        isPaying = false;
                        isWeb = false;
                        JSONObject dataResult = MyCommon.jsonData("查询订单失败,网络异常~", orderId, 37, className + ",checkingOrder()");
                        payCallback.onFinished(37, dataResult);
                    }
                });
            }
        }, 2000);
    }

    /**
     * Opens the URL with whichever app handles its scheme and sets isPaying, so the next onResume
     * looks for the result; startActivity throws if no app handles the URL.
     */
    private void startPay(String payUrl) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(payUrl));
        mActivity.startActivity(intent);
        isPaying = true;
    }
}
