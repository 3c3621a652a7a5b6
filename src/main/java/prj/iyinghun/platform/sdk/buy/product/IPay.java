/*
 * Base type for payment products, plus the shared order request. Subclasses override invokePay,
 * onResume and onActivityResult, which do nothing here, and keep their result callback in
 * payCallback. PayAction is a singleton created eagerly. Its requestOrder turns the caller's
 * snake_case parameters into the server's order fields, signs them and posts them. It reports 38
 * with the server content, 39 on a refused or unreadable reply, and 36 on a network failure.
 */
package prj.iyinghun.platform.sdk.buy.product;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

import prj.iyinghun.platform.sdk.UserInfo;
import prj.iyinghun.platform.sdk.buy.common.BuyParamKey;
import prj.iyinghun.platform.sdk.common.HttpParam;
import prj.iyinghun.platform.sdk.common.Log;
import prj.iyinghun.platform.sdk.iapi.ICallback;
import prj.iyinghun.platform.sdk.manager.ChannelManager;
import prj.iyinghun.platform.sdk.manager.MyCommon;
import prj.iyinghun.platform.sdk.network.AsyncHttpClientInstance;
import prj.iyinghun.platform.sdk.statistics.UploadData;

public class IPay {
	public static final String TAG = "YINGHUN";
	/**
	 * Set by subclasses in invokePay; it is null until then.
	 */
	protected ICallback payCallback = null;

	public void invokePay(Activity context, HashMap<String, Object> map, ICallback callback) {
	}

	public void onResume(final Context context) {

	}

	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
	}

	public static class PayAction {
		/**
		 * Created when the class loads, so getInstance never returns null and needs no locking.
		 */
		private static PayAction instance = new PayAction();

		private PayAction() {
		}

		public static PayAction getInstance() {
			return instance;
		}

		/**
		 * The map holds values keyed by BuyParamKey.PAY names; a missing key puts null under the
		 * matching server field.
		 */
		public void requestOrder(final Activity context, int payType, HashMap<String, Object> map, final ICallback callback) {
			Log.i("IPay, requestOrder, params from web: " + map);

			// Device info, and the channel info below, are each sent as URL-encoded JSON strings.
			String deviceStr = HttpParam.map2JsonURLEncodeString(UploadData.getDeviceInfo());

			Map<String, Object> mapData = new HashMap<String, Object>();
			mapData.put("gameId", ChannelManager.getInstance().getGameID());
			mapData.put("channelId", ChannelManager.getInstance().getChannelID());
			mapData.put("appId", ChannelManager.getInstance().getAppID());
			mapData.put("roleUid", map.get(BuyParamKey.PAY.ROLE_ID));
			mapData.put("roleName", map.get(BuyParamKey.PAY.ROLE_NAME));
			mapData.put("serverId", map.get(BuyParamKey.PAY.SERVER_ID));
			mapData.put("payType", payType);  //支付方式
			mapData.put("productId", map.get(BuyParamKey.PAY.PRODUCT_ID));
			mapData.put("productName", map.get(BuyParamKey.PAY.PRODUCT_NAME));
			mapData.put("productCount", map.get(BuyParamKey.PAY.PRODUCT_COUNT));
			mapData.put("amount", map.get(BuyParamKey.PAY.AMOUNT));
			mapData.put("notifyUrl", map.get(BuyParamKey.PAY.NOTIFY_URL));
			mapData.put("cpOrderId", map.get(BuyParamKey.PAY.CP_ORDER_ID));
			mapData.put("userId", UserInfo.getInstance().getUid());
			mapData.put("channel", HttpParam.map2JsonURLEncodeString(UploadData.getOCID()));
			mapData.put("info", deviceStr);
			// aliAppPay is added only when some app answers the alipays scheme; otherwise the
			// field is left out.
			if (checkAliPayInstalled(context)) {
				mapData.put("aliAppPay","Y"); // 支付宝app支付
			}
			// Follows every mapData.put but sandbox's, so the signature covers all sent fields but
			// sandbox, as in YHSDK.requestOrder.
			mapData.put("sign", MyCommon.getSign(mapData));

			// The sandbox value comes from the channel config key YH_IS_SANDBOX and defaults to 2
			// when that value is null or empty.
			String sandBoxStr = ChannelManager.getInstance().getChannelXml(context, "YH_IS_SANDBOX");
			if (!TextUtils.isEmpty(sandBoxStr)) {
				mapData.put("sandbox", sandBoxStr);
			} else {
				mapData.put("sandbox", 2);
			}
			AsyncHttpClientInstance.post("https://pay.payment-service.example/pay/request", new RequestParams(MyCommon.getMapString(mapData)), new TextHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, String responseString) {
					Log.i("requestOrder, server response: " + responseString);

					try {
						JSONObject json = new JSONObject(responseString);
						int ret = json.optInt("ret", 1);//获取“ret”键值，如果找不到，默认值为1

						if (ret == 0) { // ret:0 表示正常
							// If the reply has no content object, data is null and is passed on as
							// null.
							JSONObject data = json.optJSONObject("content");
							callback.onFinished(38, data);
						} else { //ret:1 表示不正常
							JSONObject data = new JSONObject();
							// getString throws when msg is absent; the catch then reports 39 with
							// null data instead of a message.
							data.put("msg", json.getString("msg"));
							callback.onFinished(39, data);
						}
					} catch (Exception e) {
						e.printStackTrace();
						callback.onFinished(39, null);
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					throwable.printStackTrace();
					Log.e("connect to server fail, header: "+ Arrays.toString(headers) + "\n, errorBody: " + responseString
							+ ", exception: " + throwable.getMessage());

					// The callback runs first; the toast that follows shows the HTTP status code
					// and the exception message.
					callback.onFinished(36, null);
					Toast.makeText(context, "状态码:" + statusCode + "\n信息:" + throwable.getMessage(), Toast.LENGTH_SHORT).show();
				}
			});
		}

		//判断是否安装了支付宝程序
		public boolean checkAliPayInstalled(Context context) {
			// resolveActivity returns null when no installed activity handles this URI, and that
			// is read as the app not being installed.
			Uri uri = Uri.parse("alipays://platformapi/startApp");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			ComponentName componentName = intent.resolveActivity(context.getPackageManager());
			return componentName != null;
		}
	}
}
