/*
 * Shows a web page in a WebViewBase and reports payment outcomes to the pay callback held by
 * BuyManager. onCreate reads the URL and a JSON parameter string from the intent extras, registers
 * itself as page loader, quit handler and pay handler, then shows a progress dialog and starts a
 * 10-second timeout. Either onPageFinished cancels that timeout, or onReceivedError, which the
 * timeout also triggers, closes the screen and reports code 33. invokePay, called from the page,
 * shows a static buy_dialog and hands the order to BuyManager; its result callback turns each
 * result code into a toast and a pay-callback report. Static state (buy_dialog, isPay, mContext)
 * is shared with callers through closeDialog and getContext.
 */
package prj.iyinghun.platform.sdk.ui.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONObject;

import prj.iyinghun.platform.sdk.buy.BuyFactory;
import prj.iyinghun.platform.sdk.buy.BuyManager;
import prj.iyinghun.platform.sdk.buy.common.IPageLoader;
import prj.iyinghun.platform.sdk.common.HttpParam;
import prj.iyinghun.platform.sdk.common.Log;
import prj.iyinghun.platform.sdk.common.SdkInfo;
import prj.iyinghun.platform.sdk.iapi.ICallback;
import prj.iyinghun.platform.sdk.manager.MyCommon;

@SuppressLint("StaticFieldLeak")
public class WebViewActivity extends Activity implements JavaInterface.QuitInterface, IPageLoader, JavaInterface.WebPayInterface {

    /**
     * Intent extra keys: PARAM_URL holds the page to load, and BASIC_PARAMS holds a JSON object
     * string that is parsed into basicParams.
     */
    public static final String PARAM_URL = "PARAM_URL";
    public static final String BASIC_PARAMS = "BASIC_PARAMS";

    private String url;
    private WebViewBase webViewBase;
    private String className = getClass().getSimpleName();
    /**
     * Static so that the static closeDialog can dismiss it without an instance; invokePay creates
     * it and closeDialog dismisses it.
     */
    private static ProgressDialog buy_dialog;
    private Dialog dialog;
    private HashMap<String, Object> basicParams;

    ProgressDialog progressDialog;
    /**
     * While set, the next onPageFinished only clears it, and does not dismiss the progress dialog
     * or cancel the timeout.
     */
    private static boolean isFail = false;
    /**
     * Set in onCreate and onResume and returned by getContext; invokePay and onReceivedError use
     * it for their dialog and toast.
     */
    private static Context mContext = null;
    private Handler handler;
    private Runnable run;
    private static int num = 1;

    /**
     * Blocks a second invokePay until closeDialog clears it. closeDialog clears it only while
     * buy_dialog is showing.
     */
    private static boolean isPay = false;

    /**
     * Returns null when the extras are missing or BASIC_PARAMS is not valid JSON, because parsing
     * then throws and basicParams is never assigned.
     */
    public HashMap<String, Object> getPayParams() {
        return this.basicParams;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(SdkInfo.getInstance().getOrientation());

        webViewBase = new WebViewBase(this);
        webViewBase.setPageLoader(this);
        Bundle bundle = getIntent().getExtras();
        // With no extras the URL is "", and that empty string is still passed to loadUrl.
        this.url = bundle != null ? bundle.getString(PARAM_URL) : "";
        webViewBase.loadUrl(this.url);
        // new JSONObject("") throws when the extras are missing. The exception is swallowed, so
        // basicParams stays null.
        try {
            String params = bundle != null ? bundle.getString(BASIC_PARAMS) : "";
            this.basicParams = HttpParam.jsonToMap(new JSONObject(params));
        } catch (Exception e) {
        }
        setContentView(webViewBase);
        webViewBase.setQuitInterface(this);
        webViewBase.setWebPayInterface(this);

        // This dialog is dismissed only by onPageFinished or onReceivedError, including the
        // timeout path.
        this.progressDialog = new ProgressDialog(this, 0);
        this.progressDialog.setMessage("努力加载中...");
        this.progressDialog.show();
        mContext = this;
        handler = new Handler();
        // On timeout the load is reported as an error with code -1, so it takes the same
        // close-and-report path as a real load failure.
        run = new Runnable() {
            @Override
            public void run() {
                Log.d("访问超时");
                WebViewActivity.this.onReceivedError(webViewBase, -1, "访问超时",
                        webViewBase.getUrl());
            }
        };
        // This timeout is cancelled in onPageFinished, onReceivedError and onDestroy.
        handler.postDelayed(run, 10000L);
    }

    @Override
    @SuppressLint("NewApi")
    public void onBackPressed() {
        Log.i(getClass().getSimpleName() + ", onBackPressed");
        // The URL must be strictly longer than this prefix. A URL equal to the bare prefix fails
        // the length test and falls through to super.onBackPressed.
        int url_length = "https://pay.shop.example/pay/center".length();
        // Page history is used first. Only a pay-center page with no history asks through the quit
        // dialog instead of closing.
        if (webViewBase.canGoBack()) {
            webViewBase.goBack();
        } else if (null != this.url && this.url.length() > url_length && this.url.startsWith("https://pay.shop.example/pay/center")) {
            Log.i(getClass().getSimpleName() + ", on buy webview, back press");
            showPayQuitDialog();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onQuit() {
        finish();
    }

    @Override
    public void back2Game() {
        Log.i("back2Game");
        finish();
    }

    @Override
    public void back2LastPage() {
        // WebView methods must run on the UI thread, and this call can arrive from page script on
        // another thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i("back2LastPage");
                if (webViewBase.canGoBack()) {
                    webViewBase.goBack();
                }
            }
        });
    }

    @Override
    public void onProgressChanged(int newProgress) {

    }

    @Override
    public void onPageFinished(String url) {
        Log.i("onPageFinished");
        // On a normal load, the progress dialog is dismissed and the pending timeout is removed,
        // so the timeout can no longer report a failure.
        if (!isFail) {
            Log.d("加载成功");
            num = 1;
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            handler.removeCallbacks(run);
        } else {
            isFail = false;
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // The timeout is cancelled first, so a real error followed by the timeout cannot report
        // twice.
        handler.removeCallbacks(run);
        num = 1;
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        finish();
        Toast.makeText(mContext, "加载失败", Toast.LENGTH_SHORT).show();
        // Every load failure reaches the pay callback as code 33, whatever errorCode was.
        JSONObject jo = MyCommon.jsonData("打开支付界面失败", "",
                33,className+",onReceivedError()");
        BuyManager.getInstance().getPayCallback().onFinished(33, jo);
    }

    @Override
    public void invokePay(int typeId, final String data) {
        if (!isPay) {
            isPay = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d("WebViewActivity, invokePay");
                    try {
                        // The dialog is indeterminate and cannot be cancelled by the user, so it
                        // stays up until closeDialog.
                        buy_dialog = ProgressDialog.show(mContext, null, "努力加载中，请稍候……", true, false);

                        final BuyFactory.BuyType type = mapPayType(typeId);
                        JSONObject dataJSON = new JSONObject(data);
                        BuyManager.getInstance().invokePay(WebViewActivity.this, type, dataJSON, new ICallback() {
                            @Override
                            public void onFinished(int code, JSONObject data) {
                                Log.i("WebViewActivity, buy finished. retCode: "+code+", data: "+data);

                                // Code 32 is reported with a fresh {"msg":"支付成功"}. Codes 33, 34
                                // and 37 pass data through. Code 36 is reported as 33 but does not
                                // finish, so the user stays on the page. Any other code is
                                // reported as 33 and finishes.
                                switch (code) {
                                    case 32:
                                        Toast.makeText(WebViewActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
                                        BuyManager.getInstance().getPayCallback().onFinished(32,jsonData("支付成功"));
                                        finish();
                                        break;

                                    case 33:
                                        // The toast uses the non-empty msg from data, and the
                                        // generic failure text otherwise.
                                        if (data.has("msg") && !TextUtils.isEmpty(data.optString("msg"))) {
                                            Toast.makeText(WebViewActivity.this, data.optString("msg"), Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(WebViewActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                                        }
                                        BuyManager.getInstance().getPayCallback().onFinished(33, data);
                                        finish();
                                        break;

                                    case 34:
                                        Toast.makeText(WebViewActivity.this, "支付取消", Toast.LENGTH_SHORT).show();
                                        BuyManager.getInstance().getPayCallback().onFinished(34, data);
                                        finish();
                                        break;

                                    case 37:
                                        Toast.makeText(mContext, "支付关闭,结果请以游戏币到账为准", Toast.LENGTH_LONG).show();
                                        BuyManager.getInstance().getPayCallback().onFinished(37,data);
                                        finish();
                                        break;

                                    case 36:
                                        Toast.makeText(WebViewActivity.this, "网络异常~", Toast.LENGTH_SHORT).show();
                                        BuyManager.getInstance().getPayCallback().onFinished(33, data);
                                        break;

                                    default:
                                        BuyManager.getInstance().getPayCallback().onFinished(33, data);
                                        finish();
                                        break;
                                }
                                // This runs after every code, so isPay is cleared and another
                                // payment can start.
                                closeDialog();
                            }
                        });

                    } catch (Exception e) {
                        Toast.makeText(WebViewActivity.this, "获取订单参数出错", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                        Log.e("WebViewActivity, invokePay error: " + e.getMessage());
                        closeDialog();
                    }
                }
            });
        }
    }

    @Override
    public void onPayResult(final int result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only 1 counts as success; any other value shows the failure toast. This path
                // toasts and finishes without calling the pay callback.
                if (result == 1) {
                    Toast.makeText(WebViewActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(WebViewActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                }
                closeDialog();
                finish();
            }
        });
    }

    private BuyFactory.BuyType mapPayType(int typeId) {
        return BuyFactory.BuyType.UNKNOWN;
    }

    @Override
    public void showPayQuitDialog() {
        Log.i(getClass().getSimpleName() + ", buy quit dialog call");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The Dialog object is reused between calls, but its layout is inflated again each
                // time.
                if (null == dialog) {
                    dialog = new Dialog(WebViewActivity.this, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
                }

                // The layout and button ids are resolved by name at runtime with getIdentifier.
                View quitDialogView = LayoutInflater.from(WebViewActivity.this).inflate(
                        getResources().getIdentifier("iyh_dialog_buy_quit", "layout", getPackageName()), null
                );

                dialog.setContentView(quitDialogView);
                dialog.getWindow().setGravity(Gravity.CENTER);
                dialog.setCancelable(true);

                Button continueBtn = (Button) quitDialogView.findViewById(getResources().getIdentifier(
                        "iyh_dialog_buy_quit_btn_continue", "id", getPackageName()));
                Button closeBtn = (Button) quitDialogView.findViewById(getResources().getIdentifier(
                        "iyh_dialog_buy_quit_btn_close", "id", getPackageName()));

                continueBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog is dismissed but kept for reuse, and the payment page stays
                        // open.
                        dialog.dismiss();
                    }
                });

                closeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Toast.makeText(WebViewActivity.this,"支付取消",Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                        // The dialog is dropped here so that the next showPayQuitDialog builds a
                        // new one.
                        dialog = null;
                        finish();
                        JSONObject jo = MyCommon.jsonData("支付取消", "",
                                34,className+",showPayQuitDialog()");
                        BuyManager.getInstance().getPayCallback().onFinished(34, jo);
                    }
                });

                dialog.show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back on top, e.g. after a page opened by openWebUrl closed: getContext is this again.
        mContext = this;
        // BuyManager is given this activity on every resume.
        BuyManager.getInstance().onResume(mContext);
    }

    @Override
    protected void onDestroy() {
        Log.d("WebViewActivity onDestroy......");
        // Removing the timeout here stops it from firing after destruction and calling finish and
        // the pay callback on a dead activity.
        handler.removeCallbacks(run);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Any exception from dismiss is printed and swallowed. When buy_dialog is null or already
     * hidden, the method does nothing and isPay keeps its value.
     */
    public static void closeDialog() {
        try {
            if (buy_dialog != null) {
                if (buy_dialog.isShowing()) {
                    isPay = false;
                    buy_dialog.dismiss();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The result always has a "msg" key. For example, jsonData(null) and jsonData("") both give
     * {"msg":""}.
     */
    public JSONObject jsonData(String msg) {
        JSONObject responseObject = new JSONObject();
        try {
            responseObject.put("msg", "");
            if (!TextUtils.isEmpty(msg)) {
                responseObject.put("msg", msg);
            }
        } catch (Exception e) {
        }
        return responseObject;
    }

    /**
     * Returns the latest WebViewActivity set in onCreate or onResume, or null before any has been
     * created.
     */
    public static Context getContext() {
        return mContext;
    }
}
