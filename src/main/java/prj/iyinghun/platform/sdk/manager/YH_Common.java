/*
 * Acts as the single entry point the game calls for SDK work: init, login, login-response
 * handling, logout, purchase, activity lifecycle events and data reports. Most calls are checked
 * for the init flag, a stored user id and non-null arguments. They are then forwarded first to
 * YHSDK when ChannelManager says requests go there, and then to the ChannelAPI chosen at load
 * time. initCfg or initBnCfg must run before any forwarding call, because they fill the static
 * channelAPI that each forward dereferences. State lives in static fields shared by the one
 * instance: the init and login activities, the login callback, the init flag, and a
 * purchase-in-progress flag with its progress dialog.
 */
package prj.iyinghun.platform.sdk.manager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.text.TextUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONObject;

import prj.iyinghun.platform.sdk.UserInfo;
import prj.iyinghun.platform.sdk.common.Log;
import prj.iyinghun.platform.sdk.iapi.IAppStatus;
import prj.iyinghun.platform.sdk.iapi.ICallback;
import prj.iyinghun.platform.sdk.statistics.HttpProtobuf;
import prj.iyinghun.platform.sdk.test.TestInstantializer;
import prj.iyinghun.platform.sdk.ui.BulletinView;
import prj.iyinghun.platform.sdk.ui.UpdateView;

/**
 * Suppresses the lint warning about static fields holding Activity and dialog references, which
 * this class keeps in initContext, loginContext and buy_dialog.
 */
@SuppressLint("StaticFieldLeak")
public class YH_Common implements IAppStatus, IAppStatus.Update, IAppStatus.YH_Update {

    /**
     * Progress dialog shown while a purchase request is under way; closeDialog dismisses it.
     */
    private static ProgressDialog buy_dialog;
    /**
     * True from the moment buy shows the dialog until closeDialog runs; while it is set, further
     * buy calls return without any callback.
     */
    private static boolean isBuy;
    private static final YH_Common instance = new YH_Common();
    /**
     * Simple class name, used to tag the error data built in buy and getOrderInfo.
     */
    private String className = getClass().getSimpleName();
    /**
     * Channel implementation that receives forwarded calls. It is set by initCfg or initBnCfg
     * through reflection, or to the test implementation.
     */
    private static ChannelAPI channelAPI;
    /**
     * Becomes true only when the reflective channel load in initCfg succeeds; nothing here resets
     * it.
     */
    private static boolean isPlatform;
    /**
     * Activities saved by init and login; showGameSpirit and exit refuse to run while initContext
     * is still null.
     */
    private static Activity initContext, loginContext;
    private static ICallback loginCallback;
    /**
     * Gate checked by login, onLoginRsp, logout, buy and most report methods. Only setInitStatus
     * changes it; init reads it but never sets it.
     */
    private static boolean isInit;
    /**
     * Orientation passed to the channel's init; the default is replaced by init's argument or by
     * setMyOrientation.
     */
    private int myOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;

    public static YH_Common getInstance() {
        return instance;
    }

    /**
     * Null until init passes its argument checks.
     */
    public Activity getInitContext() {
        return initContext;
    }

    /**
     * Activity saved by the last login that passed its checks; null before that.
     */
    public Activity getLoginContext() {
        return loginContext;
    }

    /**
     * Callback saved alongside the login activity, the same object that login hands to YHSDK and
     * the channel.
     */
    public ICallback getLoginCallback() {
        return loginCallback;
    }

    /**
     * The nested callbacks in init read this field when YHSDK answers, so a call made after init
     * starts but before that answer changes what the channel receives.
     */
    public void setMyOrientation(int myOrientation) {
        this.myOrientation = myOrientation;
    }

    /**
     * Loads the channel implementation by reflection from the Instantializer class in this package
     * and returns true only if that succeeded. Each of the five caught reflection failures is
     * logged and swallowed, so a build without that class runs on the test implementation instead.
     */
    public boolean initCfg() {
        Log.i("开始加载 SDK 配置");
        try {
            // invoke is given a null receiver, which requires instantialize to be a public static
            // method taking no arguments.
            Method method = Class.forName("prj.iyinghun.platform.sdk.manager.Instantializer").getMethod("instantialize");
            channelAPI = (ChannelAPI) method.invoke(null);
            YH_Common.isPlatform = true;
            Log.i("加载 渠道 SDK 配置 成功");
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            Log.e("while initing current channel imp, 当前为母包 忽略此错误 . error:" + e.getMessage());
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            Log.e("while initing current channel imp, 当前为母包 忽略此错误 . error:" + e.getMessage());
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            Log.e("while initing current channel imp, 当前为母包 忽略此错误 . error:" + e.getMessage());
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            Log.e("while initing current channel imp, 当前为母包 忽略此错误 . error:" + e.getMessage());
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            Log.e("while initing current channel imp, 当前为母包 忽略此错误 . error:" + e.getMessage());
        }

        // No channel implementation found: fall back to the test implementation
        if (!isPlatform) {
            Log.i("开始加载 test SDK 配置");
            channelAPI = TestInstantializer.instantialize();
        }

        return YH_Common.isPlatform;
    }

    /**
     * Replaces channelAPI with the implementation from Bn_Instantializer in the same reflective
     * way. On any exception the previous channelAPI stays in place and only a debug line is
     * logged. init calls this when YHSDK answers with code 3.
     */
    public void initBnCfg() {
        Log.i("开始加载 冰鸟SDK 配置");
        try {
            Method method = Class.forName("prj.iyinghun.platform.sdk.manager.Bn_Instantializer").getMethod("instantialize");
            channelAPI = (ChannelAPI) method.invoke(null);
            Log.i("加载 冰鸟 SDK 配置 成功");
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("加载 冰鸟 SDK 配置 失败 , 切换渠道失败");
        }
    }

    /**
     * Until something passes true here, login, logout, buy and the report methods that check the
     * flag reject their calls.
     */
    public void setInitStatus(boolean isInit) {
        YH_Common.isInit = isInit;
    }

    /**
     * Runs a two-stage start: YHSDK.init first fetches the platform configuration, and its answer
     * code decides whether and when the channel's own init gets the game's callback. A repeat call
     * after the flag is set answers 64 at once. A null activity or callback, or an empty game
     * version, answers 65 when a callback exists. The game callback is handed on to the channel,
     * so the final init result comes from the channel rather than from this method.
     */
    @Override
    public void init(Activity activity, int myOrientation, boolean isDebug, String gameVersion, ICallback callback) {
        if (isInit) {
            callback.onFinished(64, null);
            return;
        }
        if (activity == null || callback == null || TextUtils.isEmpty(gameVersion)) {
            Log.e("init Fail : Parameter Can Not Be Empty");
            if (callback != null) {
                callback.onFinished(65, MyCommon.jsonMsg("参数不能为null"));
            }
            return;
        }
        Log.i("init Start");
        // Saved before the asynchronous YHSDK call, so it is set even if the configuration later
        // fails.
        initContext = activity;
        this.myOrientation = myOrientation;
        // Each branch below reads YH_Common.this.myOrientation rather than the parameter, so the
        // channel gets the value current when YHSDK answers.
        YHSDK.getInstance().init(activity, myOrientation, isDebug, gameVersion, new ICallback() {
            @Override
            public void onFinished(int ret, JSONObject jsonObject) {
                // Code 0: start the channel SDK directly.
                if (ret == 0) {
                    Log.i("init Config ENTER_GAME");
                    YH_Common.channelAPI.getIAppStatus().init(activity, YH_Common.this.myOrientation, isDebug, gameVersion, callback);

                } else if (ret == 1) {
                    // Code 1: shows a bulletin dialog and does not start the channel init here.
                    // forceMsg defaults to 1 when absent, and the dialog receives this inner
                    // callback together with the full response.
                    Log.i("init Config NO_OPEN_SERVICE");
                    int isForce = jsonObject.optJSONObject("content").optInt("forceMsg", 1);
                    BulletinView dialog = new BulletinView(activity, isForce);
                    dialog.setText(jsonObject.optJSONObject("content").optString("boardMsg"));
                    dialog.setCallBack(this, jsonObject);
                    dialog.showDialog();
                } else if (ret == 2) {
                    // Code 2: shows an update dialog with the message and download URL. isForce
                    // defaults to 0 here, unlike forceMsg above, and the channel init starts only
                    // when the dialog answers 0.
                    Log.i("init Config UPDATE_GAME");
                    final String apkURL = jsonObject.optJSONObject("content").optString("updateUrl");
                    String msg = jsonObject.optJSONObject("content").optString("updateMsg");
                    int isForce = jsonObject.optJSONObject("content").optInt("isForce");
                    UpdateView dialog = new UpdateView(activity);
                    dialog.showDialog(isForce, msg, apkURL, new ICallback() {
                        @Override
                        public void onFinished(int resultCode, JSONObject jsonObject) {
                            if (resultCode == 0) {
                                YH_Common.channelAPI.getIAppStatus().init(activity, YH_Common.this.myOrientation, isDebug, gameVersion, callback);
                            }
                        }
                    });

                } else if (ret == 3) {
                    // Code 3: switches channelAPI before starting it, so the channel init and each
                    // later forward go to the replacement, or to the old implementation if loading
                    // failed.
                    Log.i("init Config SWITCH_CHANNELS");
                    initBnCfg();
                    YH_Common.channelAPI.getIAppStatus().init(activity, YH_Common.this.myOrientation, isDebug, gameVersion, callback);
                } else if (ret == 65) {
                    // Code 65: the failure response is passed to the game unchanged. Any other
                    // code matches no branch, and the game callback is not called from here.
                    Log.i("init Config INIT_FAIL");
                    callback.onFinished(65, jsonObject);
                }
                // Runs after every answer code, failures included. The null info map passes
                // onUploadGameStart's check, which tests only the activity.
                onUploadGameStart(activity, null);

                HttpProtobuf.getInstance().retryOnlineTime(activity);
            }
        });
    }

    /**
     * Stores the activity and callback for getLoginContext and getLoginCallback. It then forwards
     * to YHSDK when enabled and to the channel in either case, handing the same callback object to
     * both. Failures report code 1.
     */
    @Override
    public void login(Activity context, ICallback callback) {
        if (!isInit) {
            Log.e("Login Fail : The Game is Not Initialized");
            callback.onFinished(1, MyCommon.jsonMsg("未初始化"));
            return;
        }
        if (context == null || callback == null) {
            Log.e("Login Fail : Parameter Can Not Be Empty");
            if (callback != null) {
                callback.onFinished(1, MyCommon.jsonMsg("参数不能为null"));
            }
            return;
        }
        Log.i("login Start");
        loginContext = context;
        loginCallback = callback;
        if (ChannelManager.getInstance().isRequestYh()) {
            YHSDK.getInstance().login(context, callback);
        }
        channelAPI.getIAppStatus().login(context, callback);
    }

    /**
     * Parses the login response that the game passes back, stores the user id, channel user id and
     * access token in UserInfo, and reports 7 on success or 8 on failure before forwarding the raw
     * string. Two shapes are accepted: a wrapper with ret 0 whose content.data holds the fields,
     * or a flat object that must contain userId. Example:
     * {"ret":0,"content":{"data":{"userId":"u1","accessToken":"t","sdkData":{"channelUid":"c1"}}}}
     * sets uid u1, token t and cUid c1.
     */
    @Override
    public void onLoginRsp(String loginRsp, ICallback callback) {
        if (!isInit) {
            Log.e("onLoginRsp Fail : The Game is Not Initialized");
            callback.onFinished(8, MyCommon.jsonMsg("未初始化"));
            return;
        }
        // With an empty response or no callback there is nothing to report to, so only a toast is
        // shown on the activity saved by login.
        if (TextUtils.isEmpty(loginRsp) || callback == null) {
            Log.e("onLoginRsp Fail : Parameter Can Not Be Empty");
            MyCommon.showText(getLoginContext(), "参数不能为null");
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(loginRsp);
            Log.i("onLoginRsp Start : " + loginRsp);
            if (jsonObject.has("ret")) {
                // A ret value that is not numeric counts as 1, so it takes the failure branch.
                if (jsonObject.optInt("ret", 1) == 0) {
                    jsonObject = jsonObject.optJSONObject("content");
                    jsonObject = jsonObject.optJSONObject("data");
                } else {
                    Log.e("onLoginRsp Fail : The Server Returns ret != 0");
                    callback.onFinished(8, MyCommon.jsonMsg("服务器返回状态码错误"));
                    return;
                }
            } else {
                if (!jsonObject.has("userId")) {
                    Log.e("onLoginRsp Fail : Parameter is Empty");
                    callback.onFinished(8, MyCommon.jsonMsg("回传的数据异常 或 格式错误"));
                    return;
                }
            }
            // Missing keys yield empty strings, which the test below turns into code 8. A missing
            // content, data or sdkData object makes optJSONObject return null, and the resulting
            // exception is caught below as a data error.
            String uid = jsonObject.optString("userId", "");
            String token = jsonObject.optString("accessToken", "");
            String cUid = jsonObject.optJSONObject("sdkData").optString("channelUid", "");
            if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(token) || TextUtils.isEmpty(cUid)) {
                Log.e("onLoginRsp Fail : Parameter is Empty");
                callback.onFinished(8, MyCommon.jsonMsg("回传的数据异常 或 格式错误"));
                return;
            } else {
                UserInfo.getInstance().setUid(uid);
                UserInfo.getInstance().setcUid(cUid);
                UserInfo.getInstance().setToken(token);
                callback.onFinished(7, MyCommon.jsonMsg("回传数据成功"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("onLoginRsp Fail : Data Exception");
            callback.onFinished(8, MyCommon.jsonMsg("回传的数据异常 或 格式错误"));
            return;
        }
        // Only a response that parsed and set the uid above is forwarded.
        if (!TextUtils.isEmpty(UserInfo.getInstance().getUid())) {
            // YHSDK and the channel receive the original string, not the extracted fields, with
            // the same callback that was just called with 7.
            if (ChannelManager.getInstance().isRequestYh()) {
                YHSDK.getInstance().onLoginRsp(loginRsp, callback);
            }
            channelAPI.getIAppStatus().onLoginRsp(loginRsp, callback);
        }
    }

    /**
     * Uses the same gating as login but with failure code 22. It does not clear UserInfo or the
     * stored login activity.
     */
    @Override
    public void logout(Activity context, ICallback callback) {
        if (!isInit) {
            Log.e("Logout Fail : The Game is Not Initialized");
            callback.onFinished(22, MyCommon.jsonMsg("未初始化"));
            return;
        }
        if (context == null || callback == null) {
            Log.e("Logout Fail : Parameter Can Not Be Empty");
            if (callback != null) {
                callback.onFinished(22, MyCommon.jsonMsg("参数不能为 null"));
            }
            return;
        }
        Log.i("Logout Start");
        if (ChannelManager.getInstance().isRequestYh()) {
            YHSDK.getInstance().logout(context, callback);
        }
        channelAPI.getIAppStatus().logout(context, callback);
    }

    /**
     * Starts a purchase. After the init and argument checks (code 33), a progress dialog is shown
     * and the busy flag set, and then ChannelManager decides the route. Without YHSDK requests the
     * channel buys directly. The bingniao platform or channel B first fetches a server order
     * through getOrderInfo. The yinghun platform buys through YHSDK. Any other platform asks
     * YHSDK.isOpen whether to buy through YHSDK (answer 48) or fall back to getOrderInfo.
     */
    @Override
    public void buy(final Activity context, final HashMap<String, Object> orderInfo, final ICallback callback) {
        if (!isInit) {
            Log.e("Buy Fail : The Game is Not Initialized");
            callback.onFinished(33, MyCommon.jsonData("未初始化", "", 33, className + ",buy()"));
            return;
        }
        if (context == null || orderInfo == null || callback == null) {
            Log.e("Buy Fail : Parameter Can Not Be Empty");
            JSONObject object = MyCommon.jsonData("参数不能为 null", "", 33, className + ",buy()");
            if (callback != null) {
                callback.onFinished(33, object);
            }
            return;
        }
        // A second buy while the first is pending returns silently without calling its callback;
        // the flag is cleared only by closeDialog.
        if (isBuy) {
            return;
        }
        // The dialog is indeterminate and not cancelable, so the user cannot dismiss it; each
        // route below reaches closeDialog.
        buy_dialog = ProgressDialog.show(context, null, "请求订单中，请稍候……", true, false);
        isBuy = true;
        Log.i("Buy Start");
        // Login must have stored a uid; otherwise the dialog is closed and code 33 is reported.
        if (TextUtils.isEmpty(UserInfo.getInstance().getUid())) {
            Log.e("Buy Fail : 用户 UID 为 null");
            MyCommon.showText(context, "用户信息异常 请尝试重新登陆");
            callback.onFinished(33, MyCommon.jsonData("当前用户 UserID 为 null", "", 33, className + ",buy()"));
            closeDialog();
            return;
        }
        if (!ChannelManager.getInstance().isRequestYh()) {
            Log.i("Current Platform : PurePlatform");
            channelAPI.getIAppStatus().buy(context, orderInfo, callback);
            // The direct routes close the dialog right after handing off. The getOrderInfo routes
            // close it in that method's callback once the order answer arrives.
            closeDialog();
        } else if (ChannelManager.getInstance().getPlatform().equals("bingniao") || ChannelManager.getInstance().isChannelB()) {
            Log.i("Current Platform : bingniao or PureChannelB ");
            getOrderInfo(context, orderInfo, callback);
        } else if (ChannelManager.getInstance().getPlatform().equals("yinghun")) {
            Log.i("Current Platform : yinghun");
            YHSDK.getInstance().buy(context, orderInfo, callback);
            closeDialog();
        } else {
            // These are read with toString, so amount, role_level and vip_level must each be
            // present in orderInfo on this route.
            String amount = orderInfo.get("amount").toString();
            String roleLevel = orderInfo.get("role_level").toString();
            String vipLevel = orderInfo.get("vip_level").toString();
            YHSDK.getInstance().isOpen(amount, roleLevel, vipLevel, new ICallback() {
                @Override
                public void onFinished(int resultCode, JSONObject jsonObject) {
                    if (resultCode == 48) {
                        YHSDK.getInstance().buy(context, orderInfo, callback);
                        closeDialog();
                    } else {
                        getOrderInfo(context, orderInfo, callback);
                    }
                }
            });
        }
    }

    /**
     * Asks YHSDK for a server order. On answer 38 it adds yh_order_id, sign, yh_notify_url and
     * rate to the caller's orderInfo map in place and hands that map to the channel's buy. The
     * order is rejected with code 33 only when order id, sign and notify URL are all empty; if any
     * one is present, the purchase goes ahead. The dialog is closed after either outcome.
     */
    public void getOrderInfo(final Activity context, final HashMap<String, Object> orderInfo, final ICallback callback) {
        Log.i("GetOrderInfo Start");
        YHSDK.getInstance().requestOrder(orderInfo, new ICallback() {
            @Override
            public void onFinished(int resultCode, JSONObject data) {
                if (resultCode == 38) {
                    String yhOrderId = data.optString("orderId", "");
                    String sign = data.optString("sign", "");
                    String notifyUrl = data.optString("notifyUrl", "");
                    String rate = data.optString("exchangeRate", "");
                    if (TextUtils.isEmpty(yhOrderId) && TextUtils.isEmpty(sign) && TextUtils.isEmpty(notifyUrl)) {
                        MyCommon.showText(context, "订单数据异常");
                        JSONObject object = MyCommon.jsonData("订单数据异常", "", 33, className + ",getOrderInfo()");
                        callback.onFinished(33, object);
                    } else {
                        orderInfo.put("yh_order_id", yhOrderId);
                        orderInfo.put("sign", sign);
                        orderInfo.put("yh_notify_url", notifyUrl);
                        orderInfo.put("rate", rate);
                        channelAPI.getIAppStatus().buy(context, orderInfo, callback);
                    }
                } else {
                    // Any other result code: the server message is shown and returned inside a
                    // code 33 error.
                    MyCommon.showText(context, data.optString("msg"));
                    JSONObject object = MyCommon.jsonData(data.optString("msg"), "", 33, className + ",getOrderInfo()");
                    callback.onFinished(33, object);
                }
                closeDialog();
            }
        });
    }

    /**
     * Ends the purchase-in-progress state so buy accepts the next call; the try block keeps
     * exceptions from dismiss out of the callers.
     */
    public void closeDialog() {
        try {
            // The flag is reset even when the dialog is already gone.
            isBuy = false;
            if (buy_dialog != null && buy_dialog.isShowing()) {
                buy_dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing unless ChannelManager has a game spirit URL and init has stored an activity.
     * There is no init-flag check and no callback; failures are only logged.
     */
    @Override
    public void showGameSpirit(Activity activity) {
        if (TextUtils.isEmpty(ChannelManager.getInstance().getGameSpiritUrl())) {
            Log.e("ShowGameSpirit Fail : URL IS NULL");
            return;
        }
        if (activity == null || initContext == null) {
            Log.e("ShowGameSpirit Fail : Parameter Can Not Be Empty");
            return;
        }
        Log.i("ShowGameSpirit Start");
        if (ChannelManager.getInstance().isRequestYh()) {
            YHSDK.getInstance().showGameSpirit(activity);
        }
        channelAPI.getIAppStatus().showGameSpirit(activity);
    }

    /**
     * Requires init to have stored an activity but not the init flag. Invalid input is only logged
     * and the callback is not called.
     */
    @Override
    public void exit(Activity context, ICallback callback) {
        if (context == null || callback == null || initContext == null) {
            Log.e("ExitGame Fail : Parameter Can Not Be Empty");
            return;
        }
        Log.i("Exit Start");
        if (ChannelManager.getInstance().isRequestYh()) {
            YHSDK.getInstance().exit(context, callback);
        }
        channelAPI.getIAppStatus().exit(context, callback);
    }

    /**
     * The lifecycle forwards from here to onActivityResult follow one pattern. A null activity is
     * logged and dropped; otherwise YHSDK gets the event when enabled, then the channel. They skip
     * the init check, so they reach the channel even before init, provided initCfg has set
     * channelAPI.
     */
    @Override
    public void onCreate(Activity context) {
        if (context == null) {
            Log.e("onCreate Activity Null");
            return;
        }
        Log.i("onCreate Start");
        if (ChannelManager.getInstance().isRequestYh()) {
            YHSDK.getInstance().onCreate(context);
        }
        channelAPI.getIAppStatus().onCreate(context);
    }

    @Override
    public void onStart(Activity context) {
        if (context == null) {
            Log.e("onStart Activity Null");
            return;
        }
        Log.i("onStart Start");
        if (ChannelManager.getInstance().isRequestYh()) {
            YHSDK.getInstance().onStart(context);
        }
        channelAPI.getIAppStatus().onStart(context);
    }

    @Override
    public void onRestart(Activity context) {
        if (context == null) {
            Log.e("onRestart Activity Null");
            return;
        }
        Log.i("onRestart Start");
        if (ChannelManager.getInstance().isRequestYh()) {
            YHSDK.getInstance().onRestart(context);
        }
        channelAPI.getIAppStatus().onRestart(context);
    }

    @Override
    public void onPause(Activity context) {
        if (context == null) {
            Log.e("onPause Activity Null");
            return;
        }
        Log.i("onPause Start");
        if (ChannelManager.getInstance().isRequestYh()) {
            YHSDK.getInstance().onPause(context);
        }
        channelAPI.getIAppStatus().onPause(context);
    }

    @Override
    public void onResume(Activity context) {
        if (context == null) {
            Log.e("onResume Activity Null");
            return;
        }
        Log.i("onResume Start");
        if (ChannelManager.getInstance().isRequestYh()) {
            YHSDK.getInstance().onResume(context);
        }
        channelAPI.getIAppStatus().onResume(context);
    }

    @Override
    public void onStop(Activity context) {
        if (context == null) {
            Log.e("onStop Activity Null");
            return;
        }
        Log.i("onStop Start");
        if (ChannelManager.getInstance().isRequestYh()) {
            YHSDK.getInstance().onStop(context);
        }
        channelAPI.getIAppStatus().onStop(context);

    }

    @Override
    public void onDestroy(Activity context) {
        if (context == null) {
            Log.e("onDestroy Activity Null");
            return;
        }
        Log.i("onDestroy Start");
        if (ChannelManager.getInstance().isRequestYh()) {
            YHSDK.getInstance().onDestroy(context);
        }
        channelAPI.getIAppStatus().onDestroy(context);

    }

    /**
     * Only the activity is checked; the intent is forwarded as given, null included.
     */
    @Override
    public void onNewIntent(Activity context, Intent intent) {
        if (context == null) {
            Log.e("onNewIntent Activity Null");
            return;
        }
        Log.i("onNewIntent Start");
        if (ChannelManager.getInstance().isRequestYh()) {
            YHSDK.getInstance().onNewIntent(context, intent);
        }
        channelAPI.getIAppStatus().onNewIntent(context, intent);
    }

    @Override
    public void onWindowFocusChanged(Activity context, boolean hasFocus) {
        if (context == null) {
            Log.e("onWindowFocusChanged Activity Null");
            return;
        }
        Log.i("onWindowFocusChanged Start , hasFocus : " + hasFocus);
        if (ChannelManager.getInstance().isRequestYh()) {
            YHSDK.getInstance().onWindowFocusChanged(context, hasFocus);
        }
        channelAPI.getIAppStatus().onWindowFocusChanged(context, hasFocus);
    }

    @Override
    public void onActivityResult(Activity context, int requestCode, int resultCode, Intent data) {
        if (context == null) {
            Log.e("onActivityResult Activity Null");
            return;
        }
        Log.i("onActivityResult Start , requestCode = " + requestCode + ",resultCode = " + resultCode + ",data = " + data);
        if (ChannelManager.getInstance().isRequestYh()) {
            YHSDK.getInstance().onActivityResult(context, requestCode, resultCode, data);
        }
        channelAPI.getIAppStatus().onActivityResult(context, requestCode, resultCode, data);
    }

    /**
     * Unlike the other reports, this needs neither the init flag nor a uid, which lets init call
     * it with a null info map after YHSDK's configuration answer. It forwards through the
     * channel's YH_Update interface.
     */
    @Override
    public void onUploadGameStart(Activity context, HashMap<String, Object> info) {
        if (context == null) {
            Log.e("onUploadGameStart Parameter is empty , info = " + info);
            return;
        }
        Log.i("onUploadGameStart Start");
        if (ChannelManager.getInstance().isRequestYh()) {
            YHSDK.getInstance().onUploadGameStart(context, info);
        }
        channelAPI.getIAppsYH_Update().onUploadGameStart(context, info);
    }

    /**
     * Requires the init flag and a stored uid. info is not null-checked and is passed on as given.
     */
    @Override
    public void onUploadLoginRsp(Activity context, HashMap<String, Object> info) {

        if (!isInit) {
            Log.e("onUploadLoginRsp Fail : The Game is Not Initialized");
            return;
        }
        if (TextUtils.isEmpty(UserInfo.getInstance().getUid())) {
            Log.e("onUploadLoginRsp Fail : UsetID 为 null ");
            return;
        }
        if (context == null) {
            Log.e("onUploadLoginRsp Parameter is empty , info = ");
            return;
        }
        Log.i("onUploadLoginRsp Start");
        if (ChannelManager.getInstance().isRequestYh()) {
            YHSDK.getInstance().onUploadLoginRsp(context, info);
        }
        channelAPI.getIAppsYH_Update().onUploadLoginRsp(context, info);
    }

    /**
     * The reports from here through onBuyItem share one guard order: init flag, then stored uid,
     * then arguments. Each failure is only logged, and the channel is reached through its Update
     * interface.
     */
    @Override
    public void onUploadCreateRole(Activity context, HashMap<String, Object> userInfo) {
        if (!isInit) {
            Log.e("onUploadCreateRole Fail : The Game is Not Initialized");
            return;
        }
        if (TextUtils.isEmpty(UserInfo.getInstance().getUid())) {
            Log.e("onUploadCreateRole Fail : UsetID 为 null ");
            return;
        }
        if (context == null || userInfo == null) {
            Log.e("onUploadCreateRole Parameter is empty , userInfo = " + userInfo);
            return;
        }
        Log.i("onUploadCreateRole Start");
        if (ChannelManager.getInstance().isRequestYh()) {
            YHSDK.getInstance().onUploadCreateRole(context, userInfo);
        }
        channelAPI.getIAppsUpdate().onUploadCreateRole(context, userInfo);
    }

    /**
     * Same guards and routing as onUploadCreateRole.
     */
    @Override
    public void onLoginRoleInfo(Activity context, HashMap<String, Object> userInfo) {
        if (!isInit) {
            Log.e("onLoginRoleInfo Fail : The Game is Not Initialized");
            return;
        }
        if (TextUtils.isEmpty(UserInfo.getInstance().getUid())) {
            Log.e("onLoginRoleInfo Fail : UsetID 为 null ");
            return;
        }
        if (context == null || userInfo == null) {
            Log.e("onLoginRoleInfo Parameter is empty , userInfo = " + userInfo);
            return;
        }
        Log.i("onLoginRoleInfo Start");
        if (ChannelManager.getInstance().isRequestYh()) {
            YHSDK.getInstance().onLoginRoleInfo(context, userInfo);
        }
        channelAPI.getIAppsUpdate().onLoginRoleInfo(context, userInfo);
    }

    /**
     * Same guards and routing as onUploadCreateRole.
     */
    @Override
    public void onUpdateRoleInfo(Activity context, HashMap<String, Object> userInfo) {
        if (!isInit) {
            Log.e("onUpdateRoleInfo Fail : The Game is Not Initialized");
            return;
        }
        if (TextUtils.isEmpty(UserInfo.getInstance().getUid())) {
            Log.e("onUpdateRoleInfo Fail : UsetID 为 null ");
            return;
        }
        if (context == null || userInfo == null) {
            Log.e("onUpdateRoleInfo Parameter is empty , userInfo = " + userInfo);
            return;
        }
        Log.i("onUpdateRoleInfo Start");
        if (ChannelManager.getInstance().isRequestYh()) {
            YHSDK.getInstance().onUpdateRoleInfo(context, userInfo);
        }
        channelAPI.getIAppsUpdate().onUpdateRoleInfo(context, userInfo);
    }

    /**
     * An empty task name is replaced with unknown rather than rejected, so the emptiness test on
     * taskName below does not stop the report; only a null activity or map does.
     */
    @Override
    public void onReportTaskEvent(Activity context, String taskName, HashMap<String, Object> userInfo) {
        if (!isInit) {
            Log.e("onReportTaskEvent Fail : The Game is Not Initialized");
            return;
        }
        if (TextUtils.isEmpty(UserInfo.getInstance().getUid())) {
            Log.e("onReportTaskEvent Fail : UsetID 为 null ");
            return;
        }
        if (TextUtils.isEmpty(taskName)) {
            Log.d("onReportTaskEvent , taskName is Null");
            taskName = "unknown";
        }
        if (context == null || userInfo == null || TextUtils.isEmpty(taskName)) {
            Log.e("onReportTaskEvent Parameter is empty , userInfo = " + userInfo);
            return;
        }
        Log.i("onReportTaskEvent Start");
        if (ChannelManager.getInstance().isRequestYh()) {
            YHSDK.getInstance().onReportTaskEvent(context, taskName, userInfo);
        }
        channelAPI.getIAppsUpdate().onReportTaskEvent(context, taskName, userInfo);
    }

    /**
     * Both maps must be non-null; they are forwarded unchanged.
     */
    @Override
    public void onBuyItem(Activity context, HashMap<String, Object> userInfo, HashMap<String, Object> orderInfo) {
        if (!isInit) {
            Log.e("onBuyItem Fail : The Game is Not Initialized");
            return;
        }
        if (TextUtils.isEmpty(UserInfo.getInstance().getUid())) {
            Log.e("onBuyItem Fail : UsetID 为 null ");
            return;
        }
        if (context == null || userInfo == null || orderInfo == null) {
            Log.e("onBuyItem Parameter is empty , userInfo = " + userInfo + ", orderInfo = " + orderInfo);
            return;
        }
        Log.i("onBuyItem Start");
        if (ChannelManager.getInstance().isRequestYh()) {
            YHSDK.getInstance().onBuyItem(context, userInfo, orderInfo);
        }
        channelAPI.getIAppsUpdate().onBuyItem(context, userInfo, orderInfo);
    }

    /**
     * Same guards as the role reports, but forwarded through the channel's YH_Update interface
     * rather than Update.
     */
    @Override
    public void onPayFail(Activity context, HashMap<String, Object> orderInfo) {
        if (!isInit) {
            Log.e("onPayFail Fail : The Game is Not Initialized");
            return;
        }
        if (TextUtils.isEmpty(UserInfo.getInstance().getUid())) {
            Log.e("onPayFail Fail : UsetID 为 null ");
            return;
        }
        if (context == null || orderInfo == null) {
            Log.e("onPayFail Parameter is empty , orderInfo = " + orderInfo);
            return;
        }
        Log.i("onPayFail Start");
        if (ChannelManager.getInstance().isRequestYh()) {
            YHSDK.getInstance().onPayFail(context, orderInfo);
        }
        channelAPI.getIAppsYH_Update().onPayFail(context, orderInfo);
    }
}
