/*
 * Bridge object for page JavaScript that closes its host screen through the registered
 * BuyQuitInterface; the int overload first records the page's result code in the shared static
 * buyCode.
 */
package prj.iyinghun.platform.sdk.ui.webview;

import android.webkit.JavascriptInterface;

import prj.iyinghun.platform.sdk.common.Log;

public class BuyJSInterface {
	/** 
	 * 返回游戏时的回调代码，默认为-1
	 */
	public static int buyCode = -1;

	public interface BuyQuitInterface {
		public void onQuit();
		public void back2LastPage();
		public void back2Game();
	}

	/**
	 * 退出回调接口
	 */
	private BuyQuitInterface quitInterface;

	
	/**
	 * 关闭webview
	 */
	@JavascriptInterface
	public void back2Game(){
		quitInterface.back2Game();
	}
	
	/**
	 * 关闭webview,并记录回调代码
	 */
	@JavascriptInterface
	public void back2Game(int code){
		// buyCode is static, so the latest code from any instance replaces earlier ones until set
		// again.
		buyCode = code;
		Log.d("Buy a Callback For The Client Callback , Code : " + buyCode);
		quitInterface.back2Game();
	}

	/**
	 * 设置退出回调接口
	 */
	public void setQuitInterface(BuyQuitInterface closeCallback) {
		this.quitInterface = closeCallback;
	}
}
