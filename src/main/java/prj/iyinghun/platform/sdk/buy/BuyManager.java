/*
 * Drives a payment in two steps. The map overload of invokePay stores the result callback, pushes
 * the params to JavaInterface, and opens either BuyActivity with the order JSON or WebViewActivity
 * with a pay URL and the params, as ChannelManager.isBuyActivity decides. The JSON overload,
 * called from those screens, gets an IPay from BuyFactory and runs it, taking params from the JSON
 * or from the WebViewActivity. The chosen IPay is kept so onActivityResult and onResume can be
 * forwarded to it. BuyActivity reports final codes through getPayCallback, so the map overload
 * must run first.
 */
package prj.iyinghun.platform.sdk.buy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONObject;

import prj.iyinghun.platform.sdk.buy.product.IPay;
import prj.iyinghun.platform.sdk.common.HttpParam;
import prj.iyinghun.platform.sdk.common.Log;
import prj.iyinghun.platform.sdk.iapi.ICallback;
import prj.iyinghun.platform.sdk.manager.ChannelManager;
import prj.iyinghun.platform.sdk.ui.webview.JavaInterface;
import prj.iyinghun.platform.sdk.ui.webview.WebViewActivity;

/**
 * 调用支付的管理类
 */
public class BuyManager {

    /**
     * Decoded into buyText at the start of each call to the map overload of invokePay; buyText
     * stays empty before that.
     */
    public static String base64Text = "d2VpeGluOi8vd2FwL3BheT8=";
    public static String buyText = "";

    /**
     * Eager singleton; its callback and IPay are shared by every screen in the payment flow.
     */
    private static BuyManager instance = new BuyManager();
    private boolean isPay = false;
    private IPay iPay;
    private ICallback payCallback;

    private BuyManager() {

    }

    public static BuyManager getInstance() {
        return instance;
    }

    /**
     * Replaces payCallback on each call, so results go to the most recent caller; params must hold
     * amount and product_name.
     */
    public void invokePay(final Activity activity, final HashMap<String, Object> params, final ICallback callback) {

        payCallback = callback;
        buyText = new String(Base64.decode(base64Text, Base64.DEFAULT));
        setPayParams(params);

        // product_name is percent-encoded with Uri.encode, while amount is appended through its
        // toString; a missing key yields the text null.
        String buyUrl = "https://pay.shop.example/pay/center?total_fee=" + params.get("amount")+"&product=" + Uri.encode(String.valueOf(params.get("product_name")));

        // Both branches pass the order as a JSON string; BuyActivity reads it under ORDER_INFO.
        if(ChannelManager.getInstance().isBuyActivity()){

            Intent intent = new Intent(activity, BuyActivity.class);
            intent.putExtra(BuyActivity.ORDER_INFO, HttpParam.map2JsonString(params));
            activity.startActivity(intent);

        } else{

            Intent intent = new Intent(activity, WebViewActivity.class);
            Log.i("buy url: " + buyUrl);
            Log.i("启动 WebViewActivity..................................................");
            intent.putExtra("PARAM_URL", buyUrl);
            intent.putExtra("BASIC_PARAMS", HttpParam.map2JsonString(params));
            //启动activity
            activity.startActivity(intent);
        }
    }


    private void setPayParams(HashMap<String, Object> params){
        Log.i("buy params: " + params);

        // JavaInterface gets the same order JSON that the launched screen receives.
        JavaInterface.setPayParams(HttpParam.map2JsonString(params));

    }


    public ICallback getPayCallback(){
        return payCallback;
    }

    /**
     *  进行支付操作
     * @param activity  支付的参数 context
     * @param buyType   支付的types
     * @param params    数据参数
     */
    public void invokePay(Activity activity, BuyFactory.BuyType buyType, JSONObject params, ICallback callback) {
        if(!isPay){
            Log.i(getClass().getSimpleName() + ", invokePay(context, buyType, prams), buyType: " + buyType + ", params: " + params);
            // A new IPay replaces the previous one on each call, so onActivityResult and onResume
            // reach only the latest payment.
            iPay = BuyFactory.getInstance().getBuy(buyType);
            if(iPay != null){
                if(ChannelManager.getInstance().isBuyActivity()){
                    Log.d(params.toString());
                    // The JSON from BuyActivity is turned back into a map for the IPay.
                    iPay.invokePay(activity, HttpParam.jsonToMap(params), callback);
                }else{
                    // Here activity must be a WebViewActivity; its own stored params are used and
                    // the params argument is ignored.
                    iPay.invokePay(activity, ((WebViewActivity) activity).getPayParams(), callback);
                }
            }else{
                // On an unsupported type only a toast is shown; the callback is not called.
                Toast.makeText(activity, "不支持的支付类型", Toast.LENGTH_SHORT).show();
                Log.e("invalid buy type");
            }
        }
    }

    /**
     * 用于支付sdk需要操作onActivityResult的回调
     * @param activity  支付时所用的Activity实例
     * @param requestCode   请求码
     * @param resultCode    结果码
     * @param data  intent
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data){

        // Does nothing before the first payment, while iPay is still null.
        if(iPay != null){
            iPay.onActivityResult(activity,requestCode, resultCode, data);
        }
    }
    /**
     * 用于支付sdk支付后恢复界面就需要调用
     * @param context  支付时所用的Activity实例
     *
     */
    public void onResume(Context context){
        // Does nothing while no IPay has been created.
        if(iPay != null){
            iPay.onResume(context);
        }
    }


}
