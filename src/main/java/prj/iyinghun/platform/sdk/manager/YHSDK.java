/*
 * Connects the game to the platform server through one shared instance. `init` fills channel
 * settings, asynchronously fetches remote configuration and reports through the callback code
 * which screen the game should show next. A login response starts the real-name lookup and the
 * heartbeat. Purchases go to `BuyManager`, and the statistics hooks forward role, task and order
 * data to `HttpProtobuf` and `UploadData`. State is shared through the `ChannelManager`,
 * `YH_Common` and `UserInfo` singletons, which `init` and login must fill before the payment and
 * real-name requests read them. `onStop` and `onResume` use a static background flag to pause and
 * resume the online-time tracking and the heartbeat.
 */
package prj.iyinghun.platform.sdk.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

import prj.iyinghun.platform.sdk.UserInfo;
import prj.iyinghun.platform.sdk.buy.BuyManager;
import prj.iyinghun.platform.sdk.common.HttpParam;
import prj.iyinghun.platform.sdk.common.Log;
import prj.iyinghun.platform.sdk.common.SdkInfo;
import prj.iyinghun.platform.sdk.data.StartGameTimeModel;
import prj.iyinghun.platform.sdk.iapi.IAppStatus;
import prj.iyinghun.platform.sdk.iapi.ICallback;
import prj.iyinghun.platform.sdk.network.AsyncHttpClientInstance;
import prj.iyinghun.platform.sdk.network.YH_RetryRequest;
import prj.iyinghun.platform.sdk.statistics.HeartBeatKick;
import prj.iyinghun.platform.sdk.statistics.HttpProtobuf;
import prj.iyinghun.platform.sdk.statistics.UploadData;
import prj.iyinghun.platform.sdk.ui.GameSpiritView;
import prj.iyinghun.platform.sdk.ui.RealNamePopupWindow;

/**
 * Eager singleton that implements the lifecycle, update and statistics interfaces together, so one
 * object receives every call the game makes into this layer.
 */
public class YHSDK implements IAppStatus, IAppStatus.Update, IAppStatus.YH_Update {
	/**
	 * Created when the class loads, so `getInstance` returns the same object on every call and
	 * from any thread.
	 */
	private static final YHSDK instance = new YHSDK();
	/**
	 * Static flag that is set only when `onStop` sees the whole app leave the foreground and
	 * cleared by the next `onResume`. The resume work therefore runs once for each trip to the
	 * background.
	 */
	private static boolean isBackground = false;
	
	public static YHSDK getInstance() {
		return instance;
	}

	/**
	 * `ChannelManager.init` must run before `isRequestYh` and `sdkInitConfig`, because both read
	 * the IDs it loads. When no server request is configured, the callback finishes at once with
	 * code 0 and null data.
	 */
	@Override
	public void init(Activity activity, int screenOrientation, boolean isDebug,
			String gameVersion, ICallback callback) {
		Log.i("Nimbus init Start");
		SdkInfo.getInstance().setOrientation(screenOrientation);
		ChannelManager.getInstance().init(activity);
		Log.i("FxGame : " + ChannelManager.getInstance().isFxGame());
		Log.i("PurePlatform : " + ChannelManager.getInstance().isPurePlatform());
		if (ChannelManager.getInstance().isRequestYh()) {
			this.sdkInitConfig(callback);
			// Runs right after the asynchronous request is queued, not after its response, so the
			// start time is recorded even if the configuration request later fails.
			HttpProtobuf.getInstance().initStartTime();
		} else {
			callback.onFinished(0, null);
		}
	}
	
	/**
	 * Only logs; the follow-up work for a login happens in `onLoginRsp`.
	 */
	@Override
	public void login(Activity activity, ICallback callback) {
		Log.i("Nimbus Login Start");
	}
	
	@Override
	public void onLoginRsp(String loginRsp, ICallback callback) {
		Log.i("Nimbus onLoginRsp Start : " + loginRsp);
		if (YH_Common.getInstance().getLoginContext() != null) {
			Log.i("Nimbus getRealNameInfo Start");
			this.getRealNameInfo(YH_Common.getInstance().getLoginContext());
			HeartBeatKick.getInstance().init(YH_Common.getInstance().getInitContext());
			HeartBeatKick.getInstance().startKickTime();
		} else {
			Log.i("getRealNameInfo Activity Null");
		}
	}
	
	@Override
	public void logout(Activity activity, ICallback callback) {
		Log.i("Nimbus Logout Start");
	}
	
	@Override
	public void buy(Activity activity, HashMap<String, Object> orderInfo, ICallback callback) {
		Log.i("Nimbus Buy Start");
		// Any channel that is not B goes to `BuyManager`; channel B answers at once with error
		// code 33.
		if (!ChannelManager.getInstance().isChannelB()) {
			BuyManager.getInstance().invokePay(activity, orderInfo, callback);
		} else {
			try {
				// The order ID falls back to an empty string when `yh_order_id` is absent. A null
				// `orderInfo` throws inside this try, so the catch only logs and the callback is
				// never called.
				String orderId = "";
				if (orderInfo.containsKey("yh_order_id")) {
					orderId = orderInfo.get("yh_order_id").toString();
				}
				callback.onFinished(33, MyCommon.jsonData("支付异常 , 对象缺失", orderId, 33, this.getClass().getName()));
			} catch (Exception e) {
				e.printStackTrace();
				Log.i("Buy Fail , Payment Exception");
			}
		}
	}
	
	@Override
	public void showGameSpirit(Activity activity) {
		Log.i("Nimbus ShowGameSpirit Start");
		// A new view is built on each call, so repeated calls show separate dialogs.
		new GameSpiritView(activity).showDialog();
	}

	@Override
	public void exit(Activity activity, ICallback callback) {
		Log.i("Nimbus Exit Start");
	}

	@Override
	public void onCreate(Activity activity) {
		// This hook and the `onStart`, `onRestart`, `onPause`, `onDestroy`, `onNewIntent`,
		// `onWindowFocusChanged` and `onActivityResult` hooks only log.
		Log.i("Nimbus onCreate Start");
	}

	@Override
	public void onStart(Activity activity) {
		Log.i("Nimbus onStart Start");
	}

	@Override
	public void onRestart(Activity activity) {
		Log.i("Nimbus onRestart Start");
	}

	@Override
	public void onPause(Activity activity) {
		Log.i("Nimbus onPause Start");
	}

	@Override
	public void onResume(Activity activity) {
		Log.i("Nimbus onResume Start");
		// Nothing happens before an init context exists. Example: the user presses Home, `onStop`
		// sets the flag, and on return this branch runs; a plain resume after a dialog finds the
		// flag false and does nothing.
		if (YH_Common.getInstance().getInitContext() != null) {
			if (isBackground && MyCommon.isAppOnForeground(activity)) {
				Log.i("Nimbus Application Into The Foreground");
				// Cleared before the restart work, so a second `onResume` while in the foreground
				// does not reset the start time again.
				isBackground = false;
				HttpProtobuf.getInstance().initStartTime();
				// 退出后台后
				HeartBeatKick.getInstance().heartBeat();
				HeartBeatKick.getInstance().startKickTime();
			}
		}
	}

	@Override
	public void onStop(Activity activity) {
		Log.i("Nimbus onStop Start");
		if (YH_Common.getInstance().getInitContext() != null) {
			// `onStop` can fire while another activity of the app stays visible; this check makes
			// only a move of the whole app to the background count.
			if (!MyCommon.isAppOnForeground(activity)) {
				Log.i("Nimbus Application Into The Background");
				isBackground = true;
				// Online time is uploaded before the heartbeat timer stops, closing the session
				// that `initStartTime` opened.
				HttpProtobuf.getInstance().uploadOnlineTime();
				HeartBeatKick.getInstance().stopKickTime();
			}
		}
	}

	@Override
	public void onDestroy(Activity activity) {
		Log.i("Nimbus onDestroy Start");
	}

	@Override
	public void onNewIntent(Activity activity, Intent intent) {
		Log.i("Nimbus onNewIntent Start");
	}
	
	@Override
	public void onWindowFocusChanged(Activity activity, boolean hasFocus) {
		Log.i("Nimbus onWindowFocusChanged Start , hasFocus : " + hasFocus);
	}
	
	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		Log.i("Nimbus onActivityResult Start , requestCode = " + requestCode + ",resultCode = " + resultCode + ",data = " + data);
	}
	
	@Override
	public void onUploadGameStart(Activity activity, HashMap<String, Object> info) {
		// Only the activity is checked; `info` is logged on failure but not sent, and the `START`
		// event carries no role or order data.
		if (activity != null) {
			Log.i("Nimbus onUploadGameStart Start");
			HttpProtobuf.getInstance().uploadData("START", null, null);
		} else {
			Log.i("Nimbus onUploadGameStart Parameter is empty , info = " + info);
		}
	}

	@Override
	public void onUploadLoginRsp(Activity activity, HashMap<String, Object> info) {
		if (activity != null) {
			Log.i("Nimbus onUploadLoginRsp Start");
			// Same shape as the game-start hook, with the `ENTER` event; `getRealNameInfo` calls
			// it through `YH_Common` after its request ends.
			HttpProtobuf.getInstance().uploadData("ENTER", null, null);
		} else {
			Log.i("Nimbus onUploadLoginRsp Parameter is empty , info = " + info);
		}
	}

	@Override
	public void onUploadCreateRole(Activity activity, HashMap<String, Object> roleInfo) {
		// Both arguments are required. The same role map goes to the statistics upload as a `ROLE`
		// event and to `BnBindInfo`, and the next two hooks do the same with `GAME` and
		// `ROLEUPDATE`.
		if (activity != null && roleInfo != null) {
			Log.i("Nimbus onUploadCreateRole Start");
			HttpProtobuf.getInstance().uploadData("ROLE", roleInfo, null);
			BnBindInfo.getInstance().updateBnBindInfo(activity, roleInfo);
		} else {
			Log.i("Nimbus onUploadCreateRole Parameter is empty , userInfo = " + roleInfo);
		}
	}

	@Override
	public void onLoginRoleInfo(Activity activity, HashMap<String, Object> roleInfo) {
		if (activity != null && roleInfo != null) {
			Log.i("Nimbus onLoginRoleInfo Start");
			HttpProtobuf.getInstance().uploadData("GAME", roleInfo, null);
			BnBindInfo.getInstance().updateBnBindInfo(activity, roleInfo);
		} else {
			Log.i("Nimbus onLoginRoleInfo Parameter is empty , userInfo = " + roleInfo);
		}
	}

	@Override
	public void onUpdateRoleInfo(Activity activity, HashMap<String, Object> roleInfo) {
		if (activity != null && roleInfo != null) {
			Log.i("Nimbus onUpdateRoleInfo Start");
			HttpProtobuf.getInstance().uploadData("ROLEUPDATE", roleInfo, null);
			BnBindInfo.getInstance().updateBnBindInfo(activity, roleInfo);
		} else {
			Log.i("Nimbus onUpdateRoleInfo Parameter is empty , userInfo = " + roleInfo);
		}
	}

	@Override
	public void onReportTaskEvent(Activity activity, String taskId, HashMap<String, Object> roleInfo) {
		// `TextUtils.isEmpty` treats a null and an empty task ID alike, so both are rejected along
		// with a null activity or role map.
		if (activity != null && roleInfo != null && !TextUtils.isEmpty(taskId)) {
			Log.i("Nimbus onReportTaskEvent Start");
			HttpProtobuf.getInstance().uploadTaskData(taskId, roleInfo);
		} else {
			Log.i("Nimbus onReportTaskEvent Parameter is empty , userInfo = " + roleInfo);
		}
	}

	@Override
	public void onBuyItem(Activity activity, HashMap<String, Object> userInfo, HashMap<String, Object> orderInfo) {
		// All three arguments must be non-null; user and order maps go together as one `CONSUME`
		// event.
		if (activity != null && userInfo != null && orderInfo != null) {
			Log.i("Nimbus onBuyItem Start");
			HttpProtobuf.getInstance().uploadData("CONSUME", userInfo, orderInfo);
		} else {
			Log.i("Nimbus onBuyItem Parameter is empty , userInfo = " + userInfo + ", orderInfo = " + orderInfo);
		}
	}

	@Override
	public void onPayFail(Activity activity, HashMap<String, Object> orderInfo) {
		if (activity != null && orderInfo != null) {
			Log.i("Nimbus onPayFail Start");
			// Uses the static `UploadData` path instead of `HttpProtobuf`, with no user data and
			// only the order map.
			UploadData.uploadData("PAYFAIL", null, orderInfo);
		} else {
			Log.i("Nimbus onPayFail Parameter is empty , orderInfo = " + orderInfo);
		}
	}
	
	/***
	 * 请求初始化配置 , 结果通过initCallback返回
	 * @param initCallback
	 */
	public void sdkInitConfig(ICallback initCallback) {
		
		// Request fields come from `ChannelManager`, so this must run after `ChannelManager.init`.
		RequestParams params = new RequestParams();
		params.put("gameId", ChannelManager.getInstance().getGameID());
		params.put("channelId", ChannelManager.getInstance().getChannelID());
		params.put("appId", ChannelManager.getInstance().getAppID());
		// The version is read from channel config key `YH_VERSION` and stored in `ChannelManager`
		// before it is sent.
		String gameVersion = ChannelManager.getInstance().getChannelXml(
				YH_Common.getInstance().getInitContext(), "YH_VERSION");
		ChannelManager.getInstance().setGameVersion(gameVersion);
		params.put("gameVersion", gameVersion);
		params.put("sdkVersion", ChannelManager.getInstance().getMySDKVersion());
		params.put("os", 1);
		params.put("channel", HttpParam.map2JsonURLEncodeString(UploadData.getOCID()));
		params.put("fst_start", StartGameTimeModel.getInstance().getStartGameTime());
		// The handler below runs once when the retried request finally succeeds or fails, and in
		// both cases it ends in exactly one `initCallback.onFinished` call, unless the callback
		// itself throws.
		YH_RetryRequest.retryPost("https://oauth.sdk-platform.example/app/init/v2", params, 
				1, new TextHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseString) {

				try {
					// A body that is not JSON, or a `ret` of 0 without a `content` object, makes
					// the reads below throw; the outer catch turns that into code 65.
					JSONObject mdata = new JSONObject(responseString);
					int ret = mdata.optInt("ret");
					if (ret == 0) {
						String boardMsg = mdata.optJSONObject("content").optString("boardMsg");
						String updateUrl = mdata.optJSONObject("content").optString("updateUrl");
						String h5Url = mdata.optJSONObject("content").optString("h5Url");
						String gameSpiritUrl = mdata.optJSONObject("content").optString("gameSpiritUrl");
						String tobnapp = mdata.optJSONObject("content").optString("tobnapp");
						int isChecking = mdata.optJSONObject("content").optInt("isChecking");
						String orientation = mdata.optJSONObject("content").optString("orientation");
						int isForce = mdata.optJSONObject("content").optInt("isForce");
						// Only an integer 1 switches; a missing `isSwBn` key defaults to 0 and
						// leaves it false.
						boolean isSwBn = false;
						if (mdata.optJSONObject("content").optInt("isSwBn", 0) == 1) {
							isSwBn = true;
						}
						// Has its own try, so a malformed `replace_lp` only loses the replacement
						// URLs and does not fail the whole init.
						try {
							if (mdata.optJSONObject("content").has("replace_lp")){
								JSONArray replaceLp = mdata.optJSONObject("content").optJSONArray("replace_lp");
								if (replaceLp != null){
									ChannelManager.getInstance().setReplaceH5Url(replaceLp);
									Log.d("H5Game replace_lp Success");
								}
							}
						}catch (Exception e){
							e.printStackTrace();
							Log.d("H5Game replace_lp Fail , Data parsing exception");
						}
						ChannelManager.getInstance().setToBnAppKey(tobnapp);
						ChannelManager.getInstance().setH5GameUrl(h5Url);
						ChannelManager.getInstance().setGameSpiritUrl(gameSpiritUrl);
						// The whole response is stored, and the same object is handed to the
						// callback for codes 1, 2 and 3.
						ChannelManager.getInstance().setInitData(mdata);
						ChannelManager.getInstance().setSwitchChannel(isSwBn);
						ChannelManager.getInstance().setIsChecking(isChecking);
						ChannelManager.getInstance().setOrientation(orientation);
						Log.i("isSwBn : " + isSwBn);
						// isSwBn时 , 如果是bn游戏则切登录
						if (isSwBn) {
							// When switching is on and the game is not an Fx game, init ends with
							// code 3 and skips the notice and update checks. An Fx game loads the
							// Bn configuration and continues.
							if (!ChannelManager.getInstance().isFxGame()) {
								Log.i("Current is BnGame And SwBn");
								initCallback.onFinished(3 , mdata);
								return;
							} else {
								YH_Common.getInstance().initBnCfg();
							}
						}
						// A notice takes priority over an update. Example: both `boardMsg` and
						// `updateUrl` set gives 1, only `updateUrl` gives 2, neither gives 0 with
						// null data.
						if (!TextUtils.isEmpty(boardMsg)) {
							// 公告
							initCallback.onFinished(1 , mdata);
						} else if (!TextUtils.isEmpty(updateUrl)) {
							// 更新
							initCallback.onFinished(2 , mdata);
						} else {
							// 无公告也无更新
							initCallback.onFinished(0 , null);
						}
					} else {
						// ret错误码
						initCallback.onFinished(65 , MyCommon.jsonMsg(mdata.optString("msg")));
					}
				} catch (Exception e) {
					initCallback.onFinished(65 , MyCommon.jsonMsg("初始化配置错误"));
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				// Network failure and a server error share code 65; only the message differs.
				initCallback.onFinished(65 , MyCommon.jsonMsg("请求初始化配置失败"));
			}
		});
	}
	
	/**
	 * `isForce` 1 selects the texts that warn cancelling will exit. The dialog cannot be
	 * cancelled, so one of the two buttons must be pressed.
	 */
	public void showDownloadDialog(final Activity activity,
			final String updateUrl, final int isForce , final ICallback initCallback) {
		String deaultMsg = "有新版本需要更新，请前往进行下载更新。请点击“确定”自动跳转下载";
		if (isForce == 1) {
			deaultMsg = "有新版本需要更新，请前往进行下载更新。请点击“确定”自动跳转下载，取消将退出游戏";
		}
		String channelID = ChannelManager.getInstance().getChannelID();
		String dialogMassage = deaultMsg;
		// The emptiness check comes first, so a null channel ID never reaches `equals`. Channel
		// IDs 17 and 8 get their own message.
		if (!TextUtils.isEmpty(channelID) && (channelID.equals("17") || channelID.equals("8"))) {
			dialogMassage = "有新版本需要更新，请前往应用宝商店下载更新。请点击“确定”自动跳转下载";
			if (isForce == 1) {
				dialogMassage = "有新版本需要更新，请前往应用宝商店下载更新。请点击“确定”自动跳转下载，取消将退出游戏";
			}
		}
		new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT)
				.setTitle("当前游戏有更新")
				.setMessage(dialogMassage)
				.setCancelable(false)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Log.d("Update The Game , Open The Download Link");
						Log.d("Download Link : " + updateUrl);
						Intent intent = new Intent();
						intent.setAction("android.intent.action.VIEW");
						Uri content_url = Uri.parse(updateUrl);
						intent.setData(content_url);
						// A chooser is shown instead of opening the link directly, so the user
						// picks which app handles the URL.
						activity.startActivity(Intent.createChooser(
								intent, "请选择浏览器"));
						// Only `isForce` 0 lets the game continue after opening the link. With 1,
						// no callback follows and init does not proceed; with any other value, the
						// OK button also leaves the callback uncalled.
						if (isForce == 0) {
							// 非强制更新
							Log.d("No Forced To Update The Game , Callback Enter Game");
							initCallback.onFinished(0 , null);
						}
					}

				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel on a forced update kills the app's own process. Any other
						// `isForce` value, such as 2, dismisses the dialog and continues with code
						// 0.
						if (isForce == 1) {
							Log.d("Forced To Update The Game , Click Cancel Exit The Game");
							int pid = android.os.Process.myPid();
							if (pid != 0) {
								android.os.Process.killProcess(pid);
							}
						} else {
							Log.d("No Forced To Update The Game , Click Cancel Dismiss Dialog");
							dialog.dismiss();
							initCallback.onFinished(0 , null);
						}
					}
				}).show();
	}
	
	/***
	 * 获取是否实名认证
	 * @param activity
	 */
	public void getRealNameInfo(final Activity activity) {
		// The map holds the IDs, the current user ID and the URL-encoded channel and device JSON.
		// `getSign` signs it before the `sign` entry is added, and `getMapString` then turns it
		// into string pairs for `RequestParams`.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("gameId", ChannelManager.getInstance().getGameID());
		map.put("channelId", ChannelManager.getInstance().getChannelID());
		map.put("appId", ChannelManager.getInstance().getAppID());
		map.put("userId", UserInfo.getInstance().getUid());
		map.put("channel", HttpParam.map2JsonURLEncodeString(UploadData.getOCID()));
		map.put("info", HttpParam.map2JsonURLEncodeString(UploadData.getDeviceInfo()));
		String sign = MyCommon.getSign(map);
		map.put("sign", sign);
		RequestParams params = new RequestParams(MyCommon.getMapString(map));
		YH_RetryRequest.retryPost("https://oauth.sdk-platform.example/user/info/v2", params, 1, new TextHttpResponseHandler() {
		    @Override
		    public void onSuccess(int statusCode, Header[] headers, String responseString) {

		        try {
		        	Log.i("Request realNameInfo Response : " + responseString);
		            JSONObject jsonObject = new JSONObject(responseString);
		            // `ret` defaults to 1, so a body without it counts as failure and skips the
		            // content handling.
		            int ret = jsonObject.optInt("ret", 1);
		            if (ret == 0 && jsonObject.has("content")) {
		            	JSONObject content = jsonObject.optJSONObject("content");
		            	String userId = content.optString("userId", "");
		            	int isNeedReal = content.optInt("isNeedReal", 0);
		            	String name = content.optString("name", "");
		            	String idCard = content.optString("idCard", "");
		            	String bnUser = content.optString("bnuser", "");
		            	// isNeedReal为1时才需要实名认证
		            	if (isNeedReal == 1) {
		            		if (TextUtils.isEmpty(name) || TextUtils.isEmpty(idCard)) {
		            			Log.i("Start RealName Certification...");
		            			if (activity != null) {
		            				new RealNamePopupWindow(activity).showDialog();
		            			}
		            		} else {
		            			Log.i("Already RealName Certification...");
		            		}
		            	}
		            	// Bind information is saved whether or not real-name verification was
		            	// needed.
		            	if (!TextUtils.isEmpty(bnUser)) {
	            			Log.i("Bind Account Start");
	            			BnBindInfo.getInstance().savaBnUserInfo(activity, bnUser);
		            	} else {
		            		Log.e("Bind Account : No Bind Information Exists");
		            	}
		            }
		        } catch (Exception e) {
		        	e.printStackTrace();
					Log.e("Get RealNameInfo Fail...");
		        } 
		        // Reached after success, a non-zero `ret` and a parse exception alike, and
		        // `onFailure` does the same, so the login-response upload runs once whatever the
		        // outcome.
		        YH_Common.getInstance().onUploadLoginRsp(activity, null);
		    }
		    
		    @Override
		    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
		    	Log.e("Request RealNameInfo Fail...");
		    	YH_Common.getInstance().onUploadLoginRsp(activity, null);
		    	
		    }
		});
	}
	
	/***
	 * 实名认证提交
	 * @param name
	 * @param idCard
	 * @param callback
	 */
	public void realNameRegister(String name, String idCard, final ICallback callback) {
		// The signature covers the IDs, user ID, name and ID card; `channel` is put after signing,
		// so it is not part of the signed input.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("gameId", ChannelManager.getInstance().getGameID());
		map.put("channelId", ChannelManager.getInstance().getChannelID());
		map.put("appId", ChannelManager.getInstance().getAppID());
		map.put("userId", UserInfo.getInstance().getUid());
		map.put("name", name);
		map.put("idCard", idCard);
		String sign = MyCommon.getSign(map);
		map.put("sign", sign);
		map.put("channel", HttpParam.map2JsonURLEncodeString(UploadData.getOCID()));
		RequestParams params = new RequestParams(MyCommon.getMapString(map));
		// Posts directly instead of through `YH_RetryRequest`, so one failed attempt reports code
		// 37 at once.
		AsyncHttpClientInstance.post("https://oauth.sdk-platform.example/user/bind", params,new TextHttpResponseHandler() {
		    @Override
		    public void onSuccess(int statusCode, Header[] headers, String responseString){
		    	
		        try {
		        	Log.d("Request realNameRegister Response : " + responseString);
		            JSONObject jsonObject = new JSONObject(responseString);
		            int ret = jsonObject.optInt("ret", 1);
		            String message = jsonObject.optString("msg");
		            // Success is code 36 with no data; every failure path uses 37, with the server
		            // message or a fixed text.
		            if (ret == 0) {
		            	callback.onFinished(36, null);
		            } else {
		            	callback.onFinished(37, MyCommon.jsonMsg(message));
		            }
		        } catch (Exception e) {
		        	e.printStackTrace();
		        	Log.d("RealNameRegister Fail...");
		        	callback.onFinished(37, MyCommon.jsonMsg("实名认证失败"));
		        }
		    }
		    @Override
		    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
		        Log.d("Request realNameRegister Fail...");
		        callback.onFinished(37, MyCommon.jsonMsg("请求失败"));
		    }
		});
	}
	
	/***
	 * 根据发现是否开启Http支付
	 * @param amount
	 * @param userLevel
	 * @param vipLevel
	 * @param callback
	 */
	public void isOpen(String amount, String userLevel, String vipLevel, final ICallback callback) {
		// These parameters are sent unsigned, and `userLevel` goes out under the key `roleLevel`.
		RequestParams params = new RequestParams();
		params.put("gameId", ChannelManager.getInstance().getGameID());
		params.put("channelId", ChannelManager.getInstance().getChannelID());
		params.put("appId", ChannelManager.getInstance().getAppID());
		params.put("userId", UserInfo.getInstance().getUid());
		params.put("amount", amount);
		params.put("roleLevel", userLevel);
		params.put("vipLevel", vipLevel);
		params.put("channel", HttpParam.map2JsonURLEncodeString(UploadData.getOCID()));
		String gameVersion = ChannelManager.getInstance().getChannelXml(
				YH_Common.getInstance().getInitContext(), "YH_VERSION");
		params.put("gameVersion", gameVersion);
		AsyncHttpClientInstance.post("https://pay.sdk-platform.example/api/init", params,new TextHttpResponseHandler() {
		    @Override
		    public void onSuccess(int statusCode, Header[] headers, String responseString) {
		    	
		        try {
		        	Log.d("Request isOpen Response : " + responseString);
		            JSONObject jsonObject = new JSONObject(responseString);
		            int ret = jsonObject.optInt("ret", 1);
		            // Code 48 only when `ret` is 0 and `content.switch` is 1. Every other outcome
		            // is 49, including a missing `content` that throws into the catch, and a
		            // network failure.
		            if (ret == 0) {
		            	int switchI = jsonObject.optJSONObject("content").optInt("switch" , 0);
		            	if (switchI == 1) {
		            		callback.onFinished(48, null);
		            	} else {
		            		callback.onFinished(49, null);
		            	}
		            } else {
		            	callback.onFinished(49, null);
		            }
		        } catch (Exception e) {
		        	e.printStackTrace();
		        	Log.d("Request isOpen Fail...");
		        	callback.onFinished(49, null);
		        }
		    }

		    @Override
		    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
		        Log.d("Request isOpen Fail...");
		        callback.onFinished(49, null);
		    }
		});
	}
	
	/***
	 * 请求服务端的下单
	 * @param map
	 * @param callback
	 */
	public void requestOrder(Map<String, Object> map, final ICallback callback){
		// The game's snake_case order keys are copied to the server's camelCase names; a missing
		// key puts a null value.
		String deviceInfo = HttpParam.map2JsonURLEncodeString(UploadData.getDeviceInfo());
		Map<String, Object> mapParam = new HashMap<String, Object>();
		mapParam.put("gameId", ChannelManager.getInstance().getGameID());
		mapParam.put("channelId", ChannelManager.getInstance().getChannelID());
		mapParam.put("appId", ChannelManager.getInstance().getAppID());
		mapParam.put("roleUid", map.get("role_id"));
		mapParam.put("roleName", map.get("role_name"));
		mapParam.put("serverId", map.get("server_id"));
		mapParam.put("productId", map.get("product_id"));
		mapParam.put("productName", map.get("product_name"));
		mapParam.put("productCount", map.get("product_count"));
		mapParam.put("amount", map.get("amount"));
		mapParam.put("notifyUrl", map.get("notify_url"));
		mapParam.put("cpOrderId", map.get("cp_order_id"));
		mapParam.put("userId", UserInfo.getInstance().getUid());
		mapParam.put("channel", HttpParam.map2JsonURLEncodeString(UploadData.getOCID()));
		mapParam.put("info", deviceInfo);
		// Signing happens before `sign` and `sandbox` are put, so the signature covers only the
		// entries above.
		String sign = MyCommon.getSign(mapParam);
		mapParam.put("sign", sign);
		
		String isSandBoxData = ChannelManager.getInstance().getChannelXml(
				YH_Common.getInstance().getInitContext(), "YH_IS_SANDBOX");
		// 沙盒模式配置 , 未配置时默认为2
		if (!TextUtils.isEmpty(isSandBoxData)) {
			mapParam.put("sandbox", isSandBoxData);
		} else {
			mapParam.put("sandbox", 2);
		}
		Map<String, String> urlContent = MyCommon.getMapString(mapParam);
		RequestParams params = new RequestParams(urlContent);
		AsyncHttpClientInstance.post("https://pay.sdk-platform.example/api/request", params, new TextHttpResponseHandler() {
		    @Override
		    public void onSuccess(int statusCode, Header[] headers, String responseString){
		    	
		        try {
		        	Log.d("Request OrderInfo Response : " + responseString);
		            JSONObject jsonObject = new JSONObject(responseString);
		            int ret = jsonObject.optInt("ret", 1);
		            if (ret == 0) {
		            	String orderId = jsonObject.optJSONObject("content").optString("orderId" , "");
		            	String sign = jsonObject.optJSONObject("content").optString("sign" , "");
		            	String notifyUrl = jsonObject.optJSONObject("content").optString("notifyUrl" , "");
		            	String exchangeRate = jsonObject.optJSONObject("content").optString("exchangeRate" , "");
		            	// This is an error only when all three fields are empty. Example:
		            	// `orderId` `A1` with empty `sign` and `notifyUrl` still succeeds with
		            	// code 38 and empty strings in the result.
		            	if(TextUtils.isEmpty(orderId) && TextUtils.isEmpty(sign) && TextUtils.isEmpty(notifyUrl)){
		            		callback.onFinished(39, MyCommon.jsonMsg("下单返回参数有误"));
		            	} else {
		            		JSONObject orderObj = new JSONObject();
		            		orderObj.put("orderId", orderId);
		            		orderObj.put("sign", sign);
		            		orderObj.put("notifyUrl", notifyUrl);
		            		orderObj.put("exchangeRate", exchangeRate);
		            		callback.onFinished(38, orderObj);
		            	}
		            } else {
		            	// A non-zero `ret` passes the server's `msg` through with code 39, the
		            	// same code used for parse errors and network failure.
		            	callback.onFinished(39, MyCommon.jsonMsg(jsonObject.optString("msg")));
		            }
		        } catch (Exception e) {
		        	e.printStackTrace();
		        	Log.d("GET OrderInfo Fail...");
		        	callback.onFinished(39, MyCommon.jsonMsg("下单失败"));
		        }
		    }
		    
		    @Override
		    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
		    	Log.d("Request OrderInfo Fail...");
		    	callback.onFinished(39, MyCommon.jsonMsg("请求下单失败"));
		    }
		});
	}
}
