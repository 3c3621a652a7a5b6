/*
 * Page-facing bridge whose @JavascriptInterface methods let script read payment and channel data
 * and hand actions back to native code. Getters return payParams or payInfo or forward to the
 * ChannelManager singleton; navigation calls go to the QuitInterface from setQuitInterface,
 * payment calls to the WebPayInterface from setWebPayInterface, and URL openers start activities
 * from WebViewActivity.getContext(). Payment requests also store type, payType and startUrl in
 * static fields that native code reads back through static getters, which turn empty values into
 * the string "null". Both callbacks must be set before the page calls the methods that use them.
 */
package prj.iyinghun.platform.sdk.ui.webview;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import org.json.JSONObject;

import prj.iyinghun.platform.sdk.common.Log;
import prj.iyinghun.platform.sdk.manager.ChannelManager;

public class JavaInterface {
	/**
	 * Bridge name; BuyWebViewActivity registers its own bridge under this value too.
	 */
	public static final String INTERFACE_NAME = "android";

	/**
	 * These statics are shared by all instances, so the latest payment request overwrites the
	 * previous one.
	 */
	private static int type;
	private static int action;
	private static String payType = "";
	private static String startUrl = "";
	
	
	/**
	 * Static and set natively through setPayParams; the page reads null until it is set.
	 */
	private static String payParams;
	private String payInfo;
	private WebPayInterface webPayInterface;
	private String userInfo;

	// 获取支付参数
	@JavascriptInterface
	public String getPayParams() {
		return payParams;
	}

	public static void setPayParams(String payParams){
		JavaInterface.payParams = payParams;
	}
	
	// 设置支付信息
	public void setPayInfo(String payInfo){
		this.payInfo = payInfo;
	}
	
	// 获取支付信息
	@JavascriptInterface
	public String getPayInfo() {
		return payInfo;
	}

	/**
	 * 按下返回键的时候，关闭包含webview的界面
	 */
	@JavascriptInterface
	public void backPress(){
		// Same effect as onQuit: both route to the QuitInterface's onQuit.
		quitInterface.onQuit();
	}
	
	public interface QuitInterface {
		public void onQuit();

		public void back2LastPage();

		public void back2Game();
	}

	/**
	 * 退出回调接口
	 */
	private QuitInterface quitInterface;

	/**
	 * 设置退出回调接口
	 */
	public void setQuitInterface(QuitInterface closeCallback) {
		this.quitInterface = closeCallback;
	}

	/**
	 * 关闭webview
	 */
	@JavascriptInterface
	public void onQuit() {
    	quitInterface.onQuit();
	}

	/**
	 * 返回上一级页面
	 */
	@JavascriptInterface
	public void back2LastPage() {
    	quitInterface.back2LastPage();
	}

	/**
	 * 获取应用ID
	 */
	@JavascriptInterface
	public String getAppID() {
		Log.i("JavaInterface, getAppID");
		// The IDs and the pay sign come straight from the ChannelManager singleton; nothing is
		// cached here.
		return ChannelManager.getInstance().getAppID();
	}

	/**
	 * 获取游戏ID
	 */
	@JavascriptInterface
	public String getGameID() {
		Log.i("JavaInterface, getGameID");
		return ChannelManager.getInstance().getGameID();
	}

	/**
	 * 获取渠道ID
	 */
	@JavascriptInterface
	public String getChannelID() {
		Log.i("JavaInterface, getChannelID");
		return ChannelManager.getInstance().getChannelID();
	}

	/**
	 * 获取支付签名
	 */
	@JavascriptInterface
	public String getPaySign() {
		Log.i("JavaInterface, getPaySign");
		return ChannelManager.getInstance().getPaySign();
	}

	
	@JavascriptInterface
	public void showPayQuitDialog() {
		Log.i("webview call showPayQuitDialog");
		webPayInterface.showPayQuitDialog();
	}
	/**
	 * 调起支付
	 */
	@JavascriptInterface
	public void invokePay(int type, String params) {
		Log.i(getClass().getSimpleName() + ", webview call invokePay( type: " + type + ", params: " + params + ")");
		// type is stored before delegating so getType() reflects this request while the payment
		// runs.
		JavaInterface.type = type;
		webPayInterface.invokePay(type, params);
	}
	public void setWebPayInterface(WebPayInterface webPayInterface) {
		this.webPayInterface = webPayInterface;
	}

    /**
     * 调起直接支付
     */
    @JavascriptInterface
    public void requestPayOrder(int type, String params, String payType) {
        Log.i(getClass().getSimpleName() + ", webview call requestPayOrder(type: " + type + ",params: " + params + ",payType: " + payType + ",action: " + action + ")");
        JavaInterface.type = type;
        // payType is static, so this write replaces the value for every instance; native code
        // reads it through getPayType().
        this.payType = payType;
        this.action = action;
        // Only type and params reach invokePay; payType and startUrl travel through the static
        // getters.
        webPayInterface.invokePay(type, params);
    }
    
    /**
     * 调起直接支付
     */
    @JavascriptInterface
    public void requestPayOrder2(int type, String params, String payType,String startUrl) {
        Log.i(getClass().getSimpleName() + ", webview call requestPayOrder(type: " + type + ",params: " + params + ",payType: " + payType + ",action: " + action + ")");
        JavaInterface.type = type;
        this.payType = payType;
        this.action = action;
        // Stored for getStartUrl(); empty values are later reported as "null".
        this.startUrl = startUrl;
        webPayInterface.invokePay(type, params);
    }
    
	/**
	 * 关闭dialog或者退出APP
	 */
	@JavascriptInterface
	public void back2Game(){
		quitInterface.back2Game();
	}

	/**
	 * 关闭dialog窗口
	 */
	public void closeDialog(){
		// Without @JavascriptInterface this is not callable from page script; any exception from
		// closing the dialog is printed and swallowed.
		try{
		WebViewActivity.closeDialog();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 在新的WebViewActivity中打开指定url
	 * 
	 * @param url
	 *            --指定的url
	 */
	@JavascriptInterface
	public void openWebUrl(String url) {
		// Opens the URL in a new WebViewActivity, using that activity's static context both to
		// build and to start the intent.
		Intent intent = new Intent(WebViewActivity.getContext(), WebViewActivity.class);
		intent.putExtra("PARAM_URL", url);
		WebViewActivity.getContext().startActivity(intent);
	}

	@JavascriptInterface
	public void openWebUrl2(String url) {
		// Same as openWebUrl but targets BuyWebViewActivity, so the URL gets that screen's
		// external-app routing.
		Intent intent = new Intent(WebViewActivity.getContext(), BuyWebViewActivity.class);
		intent.putExtra(BuyWebViewActivity.PARAM_URL, url);
		WebViewActivity.getContext().startActivity(intent);
	}

	/**
	 * 交给系统打开指定url
	 *
	 * @param url
	 *            --指定的url
	 */
	@JavascriptInterface
	public void openUrl(String url) {
		// Leaves the choice of app to the system through a plain ACTION_VIEW intent.
		Intent intent = new Intent();
		intent.setAction("android.intent.action.VIEW");
		Uri uri = Uri.parse(url);
		intent.setData(uri);
		WebViewActivity.getContext().startActivity(intent);
	}

	/**
	 * 解析json中的shareUrl并交给系统打开
	 * @param json
	 *            --包含shareUrl的json
	 */
	@JavascriptInterface
	public void startOpenUrl(String json) {
		try {
			JSONObject jsonObject = new JSONObject(json);
			// For {"shareUrl":"x"} this yields "x"; a missing key throws JSONException, which the
			// catch prints, and nothing is opened.
			String shareUrl = jsonObject.get("shareUrl").toString();
			Intent intent = new Intent();
			intent.setAction("android.intent.action.VIEW");
			Uri uri = Uri.parse(shareUrl);
			intent.setData(uri);
			WebViewActivity.getContext().startActivity(intent);
		}catch (Exception e){
			e.printStackTrace();
		}

	}

	public static int getType() {
		return type;
	}

	public static void setType(int type) {
		JavaInterface.type = type;
	}

	public static String getPayType(){
		//WebViewActivity/JsInterface.WebPayInterface.InvokePay 需要空指针处理
		if(TextUtils.isEmpty(payType)) {
			payType = "null";
		}
		return payType;
	}

	public static int getAction(){
		return action;
	}

	public static String getStartUrl(){
		//WebViewActivity/JsInterface.WebPayInterface.InvokePay 需要空指针处理
		if(TextUtils.isEmpty(startUrl)) {
			// Same rule as getPayType: empty or null becomes and stays the string "null".
			startUrl = "null";
		}
		return startUrl;
	}
	
	@JavascriptInterface
	public void onPayResult(int code){
		// Forwards the page's result code unchanged to the WebPayInterface.
		webPayInterface.onPayResult(code);
	}

	public interface PayWebPayInterface {
		public void invokePay(int type, String params);

		public void onPayResult(int code);

		public void showPayQuitDialog();
	}
	
	/**
	 * WebView调起的支付接口
	 */
	public interface WebPayInterface {

		public void invokePay(int type, String params);

		public void showPayQuitDialog();
		
		public void onPayResult(int code);
	}
	
	public interface CallBackInterface{
		
		public void onUnionChangePasswordFinished(int flag);
	}
}
