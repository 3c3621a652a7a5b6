/*
 * Shows a payment page in a WebView built in code and routes some of its links to other apps.
 * onCreate reads the URL from the PARAM_URL extra, configures JavaScript, storage, cookies and a
 * BuyJSInterface bridge, then loads the page. MyWebViewClient hands alipay links to an app that
 * can handle them; for links starting with BuyManager.buyText, or any URL not starting with http,
 * it fires an ACTION_VIEW intent and finishes the screen. The page bridge and the back key both
 * end in finish(), the back key only after a one-second delay. The newest instance is kept in
 * static mContext for the client and getContext().
 */
package prj.iyinghun.platform.sdk.ui.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;

import prj.iyinghun.platform.sdk.buy.BuyManager;
import prj.iyinghun.platform.sdk.common.Log;
import prj.iyinghun.platform.sdk.common.SdkInfo;
import prj.iyinghun.platform.sdk.manager.MyCommon;

@SuppressLint("StaticFieldLeak")
public class BuyWebViewActivity extends Activity implements
		BuyJSInterface.BuyQuitInterface {
	/**
	 * Intent extra key for the page URL; when the intent has no extras at all, an empty string is
	 * loaded instead.
	 */
	public static final String PARAM_URL = "PARAM_URL";

	private WebView webView;

	/**
	 * Static reference to the most recently created instance, read by the client callbacks and
	 * getContext(); onDestroy clears it only if it still points at the dying instance, so a newer
	 * screen's reference survives.
	 */
	private static Context mContext;
	private String url;
	// 标记返回键是否可用
	private boolean isClick = false;

	private BuyJSInterface javaInterface;
	//是否被回调
	private boolean isCallBack = false;

	private boolean isAliPay = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(SdkInfo.getInstance().getOrientation());

		webView = new WebView(this);
		// init must run before loadUrl so the client and the bridge are attached before the first
		// page starts.
		init();
		Bundle extras = getIntent().getExtras();
		url = extras != null ? extras.getString(PARAM_URL) : "";

		webView.loadUrl(url);
		setContentView(webView);
		mContext = this;

		 // 延时，使返回键暂时不能退出webview
		 new Handler().postDelayed(new Runnable() {
		 @Override
		 public void run() {
		 // One second after onCreate the back key becomes active; until then onBackPressed ignores
		 // presses.
		 isClick = true;
		 }
		 }, 1000);
	}

	@SuppressLint({ "NewApi", "AddJavascriptInterface", "SetJavaScriptEnabled" })
	private void init() {
		WebSettings webSettings = webView.getSettings();
		// 启用javascript
		webSettings.setJavaScriptEnabled(true);
		// 开启 DOM Storage
		webSettings.setDomStorageEnabled(true);
		webSettings.setAppCacheEnabled(true);
		// 接受Cookie
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		
		WebViewClient client = new MyWebViewClient();
		webView.setWebViewClient(client);

		// 设置J-B通道
		javaInterface = new BuyJSInterface();
		// Registered under the same name as JavaInterface, so page script reaches this bridge as
		// the global android object.
		webView.addJavascriptInterface(javaInterface, JavaInterface.INTERFACE_NAME);
		// 可调试的应用开启WebView调试
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Remote WebView debugging is switched on only on API 19+ and only when the app's
			// debuggable flag is set.
			if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
				WebView.setWebContentsDebuggingEnabled(true);
			}
		}
		// The quit callback is set here, before loadUrl, so page calls to back2Game find a
		// receiver.
		javaInterface.setQuitInterface(this);
	}

	private class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// An alipay link is opened externally only when an activity resolves the check intent;
			// otherwise it is neither launched nor loaded, because the method returns true either
			// way.
			if ((url.startsWith("alipay")) && checkAliPayInstalled(mContext)) {
				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");
				Uri content_url = Uri.parse(url);
				intent.setData(content_url);
				mContext.startActivity(intent);
				isAliPay = true;
			}
			if (!url.startsWith("alipay")) {
				// Other links are loaded into the same view by hand; returning true stops the
				// WebView from loading them itself as well.
				view.loadUrl(url);
			}
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Links with the BuyManager.buyText prefix go to an external app when the checked
			// package is installed, otherwise a toast is shown; the screen finishes in both cases.
			if (url.startsWith(BuyManager.buyText)) {
				// 跳转微信支付
				if (isWeixinAvilible(mContext)) {
					Intent intent = new Intent();
					intent.setAction("android.intent.action.VIEW");
					Uri content_url = Uri.parse(url);
					intent.setData(content_url);
					mContext.startActivity(intent);
				} else {
					MyCommon.showText(mContext, "请检查是否已安装 微信客户端APP");
				}
				finish();
			} else {
				if (!url.startsWith("http")) {
					// 非http链接交给外部应用处理
					Intent intent = new Intent();
					intent.setAction("android.intent.action.VIEW");
					Uri content_url = Uri.parse(url);
					intent.setData(content_url);
					try {
						mContext.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Log.e("No app opens " + url);
					}
					finish();
				}
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {

			super.onPageFinished(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String message, String failingUrl) {
			super.onReceivedError(view, errorCode, message, failingUrl);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Cancelling the handler stops loading of any page whose certificate check fails.
			handler.cancel();
		}
	}

	/**
	 * Reports whether any activity resolves a VIEW intent for the fixed alipays URI.
	 */
	public boolean checkAliPayInstalled(Context context) {
		Uri uri = Uri.parse("alipays://platformapi/startApp");
		Intent intent = new Intent("android.intent.action.VIEW", uri);
		ComponentName componentName = intent.resolveActivity(context.getPackageManager());
		return componentName != null;
	}

    /**
     * 判断微信是否安装
     */
    public  boolean isWeixinAvilible (Context context) {
            final PackageManager packageManager = context.getPackageManager();// 获取packagemanager
            // Scans every installed package for an exact match on the hard-coded name; a null list
            // yields false.
            List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);// 获取所有已安装程序的包信息
            if (pinfo != null) {
                for (int i = 0; i < pinfo.size(); i++) {
                    String pn = pinfo.get(i).packageName;
                    if (pn.equals("com.tencent.mm")) {
                        return true;
                    }
                }
            }
            return false;
    }	

	@SuppressLint("NewApi")
	@Override
	public void onBackPressed() {
		Log.i(getClass().getSimpleName() + ", onBackPressed");
		// super is not called, so before the delay ends a back press does nothing at all.
		if (isClick) {
			back2Game();
		}
	}

	@Override
	public void onQuit() {
		finish();
	}

	@Override
	public void back2Game() {
		Log.i("back2Game");
		// Reached from the page bridge and from onBackPressed; both paths simply finish the
		// screen.
		finish();
	}

	@Override
	public void back2LastPage() {
		// Posted to the UI thread because WebView must be touched there, while a caller may be on
		// a JavaScript bridge thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.i("back2LastPage");
				if (webView.canGoBack()) {
					webView.goBack();
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.e("Buy onResume");

	}

	@Override
	protected void onDestroy() {
		Log.d("WebViewActivity onDestroy......");
		// The WebView is destroyed before the static reference is cleared and before
		// super.onDestroy.
		webView.destroy();
		if (mContext == this) {
			mContext = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Log.e("onActivityResult......");
	}

	public static Context getContext() {
		// Returns null before any instance is created and after the latest one is destroyed.
		return mContext;
	}

}
