/*
 * Singleton facade for the platform interface: each method other than getInstance hands its
 * arguments straight to the YH_Platform singleton, returning its value where there is one. Only
 * buy and exit wrap the caller's callback: buy passes every result through, and exit passes on
 * just one code. The class keeps no state besides its single instance. The three constants are the
 * ActivityInfo sensor orientations that init accepts as orientationMode.
 */
package com.jaltano.sdk.platform;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import java.util.HashMap;

import org.json.JSONObject;

import prj.iyinghun.platform.sdk.YH_Platform;
import prj.iyinghun.platform.sdk.iapi.IAppStatus;
import prj.iyinghun.platform.sdk.iapi.ICallback;

/**
 * 平台接口，请求与回调均转交给 YH_Platform 处理
 *
 */
@SuppressLint("InlinedApi")
public class BN_Platform implements IAppStatus, IAppStatus.Update {

    /** 横向显示 */
    public final static int LANDSCAPE           = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
    /** 竖向显示 */
    public final static int PORTRAIT            = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
    /** 纵向横向随传感器改变 */
    public final static int SENSOR              = ActivityInfo.SCREEN_ORIENTATION_SENSOR;

    /** instance */
    private static final BN_Platform instance   = new BN_Platform();

    /**
     * The instance is built eagerly when the class loads, so every call returns the same object.
     */
    public static BN_Platform getInstance() {
        return instance;
    }

    /**
     * 初始化
     *
     * @param activity 界面
     * @param orientationMode 横竖模式 {@link #LANDSCAPE} {@link #PORTRAIT} {@link #SENSOR}
     * @param debug 是否调试模式
     * @param appID appID
     * @param callback 回调（errorCode）
     */
    @Override
    public void init(final Activity activity, int orientationMode,  boolean debug, final String appID, final ICallback callback) {
        // Nothing is checked here; orientationMode, debug and appID reach YH_Platform as given,
        // and YH_Platform decides when callback fires.
        YH_Platform.getInstance().init(activity, orientationMode, debug, appID, callback);
    }

    /**
     * 登陆
     *
     * @param activity 界面
     * @param callback 回调 {@link #onLoginRsp} （errorCode）
     */
    @Override
    public void login(Activity activity, ICallback callback) {
        YH_Platform.getInstance().login(activity, callback);
    }
    
    
    /**
     * 登录返回处理
     * @param rsp 登录回调
     * @param callBack 回调（errorCode）
     */
    @Override
    public void onLoginRsp(String rsp, ICallback callBack) {
        // The raw response string is not read here and goes to YH_Platform untouched, along with
        // the same callBack object.
        YH_Platform.getInstance().onLoginRsp(rsp, callBack);
    }
    
    /**
     * [注销]
     *
     */
    @Override
    public void logout(Activity activity, ICallback callback) {
        YH_Platform.getInstance().logout(activity, callback);
    }

    /**
     * 支付
     *
     * @param activity 界面
     * @param orderInfo 订单信息
     * @param callback 回调（errorCode）
     */
    @Override
    public void buy(Activity activity, HashMap<String, Object> orderInfo, final ICallback callback) {
        // The wrapper relays every errorCode and object unchanged, so callback must not be null,
        // or the wrapper throws when YH_Platform reports.
        YH_Platform.getInstance().buy(activity, orderInfo, new ICallback() {
            @Override
            public void onFinished(int errorCode, JSONObject object) {
                callback.onFinished(errorCode, object);
            }
        });
    }

    /**
     * [ 显示游戏圈 ]
     *
     */
    @Override
    public void showGameSpirit(Activity activity) {
        YH_Platform.getInstance().showGameSpirit(activity);
    }

    /**
     * [退出]
     * 仅在渠道SDK支持退出时回调
     *
     * @param activity 界面
     * @param callback 回调（errorCode）
     */
    @Override
    public void exit(Activity activity, final ICallback callback) {
        YH_Platform.getInstance().exit(activity, new ICallback() {
            @Override
            public void onFinished(int errorCode, JSONObject object) {
                // Any other errorCode is dropped, so the caller hears nothing; even for 27, the
                // JSON object from YH_Platform is replaced by null.
                if (errorCode == 27) {// 渠道SDK支持退出
                    callback.onFinished(27, null);
                }
            }
        });
    }

    /**
     * 获取gameId
     *
     * @return gameId
     */
    public String getGameID() {
        // Returns whatever YH_Platform holds; getChannelID and getAppID below work the same way.
        return YH_Platform.getInstance().getGameID();
    }

    /**
     * 获取渠道ID
     *
     * @return 渠道ID
     */
    public String getChannelID() {
        return YH_Platform.getInstance().getChannelID();
    }

    /**
     * 获取appID
     *
     * @return appID
     */
    public String getAppID() {
        return YH_Platform.getInstance().getAppID();
    }

    @Override
    public void onCreate(Activity activity) {
        // Each lifecycle hook from here to onActivityResult forwards the same activity, plus any
        // extra argument, to YH_Platform, with nothing done before or after.
        YH_Platform.getInstance().onCreate(activity);
    }

    @Override
    public void onStart(Activity activity) {
        YH_Platform.getInstance().onStart(activity);
    }

    @Override
    public void onRestart(Activity activity) {
        YH_Platform.getInstance().onRestart(activity);
    }

    @Override
    public void onPause(Activity activity) {
        YH_Platform.getInstance().onPause(activity);
    }

    @Override
    public void onResume(Activity activity) {
        YH_Platform.getInstance().onResume(activity);
    }

    @Override
    public void onStop(Activity activity) {
        YH_Platform.getInstance().onStop(activity);
    }

    @Override
    public void onDestroy(Activity activity) {
        YH_Platform.getInstance().onDestroy(activity);
    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {
        YH_Platform.getInstance().onNewIntent(activity, intent);
    }

    @Override
    public void onWindowFocusChanged(Activity activity, boolean hasFocus) {
        YH_Platform.getInstance().onWindowFocusChanged(activity, hasFocus);
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Request code, result code and intent pass through unchanged.
        YH_Platform.getInstance().onActivityResult(activity, requestCode, resultCode, data);
    }
    
    @Override
    public void onUploadCreateRole(Activity context, HashMap<String, Object> roleInfo) {
        // Role and event reports from here down forward the caller's map objects as given, without
        // checking their keys or values.
        YH_Platform.getInstance().onUploadCreateRole(context, roleInfo);
    }
    
    @Override
    public void onLoginRoleInfo(Activity context, HashMap<String, Object> roleInfo) {
        YH_Platform.getInstance().onLoginRoleInfo(context, roleInfo);
    }
    
    @Override
    public void onUpdateRoleInfo(Activity context, HashMap<String, Object> roleInfo) {
        YH_Platform.getInstance().onUpdateRoleInfo(context, roleInfo);
    }
    
    @Override
    public void onReportTaskEvent(Activity context, String eventName, HashMap<String, Object> param) {
        YH_Platform.getInstance().onReportTaskEvent(context, eventName, param);
    }

    @Override
    public void onBuyItem(Activity activity, HashMap<String, Object> roleInfo, HashMap<String, Object> orderInfo) {
        // Both the role map and the order map reach YH_Platform unchanged.
        YH_Platform.getInstance().onBuyItem(activity, roleInfo, orderInfo);
    }
}
