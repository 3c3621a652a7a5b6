/*
 * Single public object, created when the class loads, that games call for init, login, payment,
 * exit, Activity lifecycle events and game data reports. Each of those methods passes its
 * arguments unchanged to the YH_Common singleton, so the behavior lives there. The three ID
 * getters instead read the channel configuration straight from ChannelManager. This class
 * implements Update but not YH_Update, so platform statistics are not reachable through it.
 */
package prj.iyinghun.platform.sdk;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;

import prj.iyinghun.platform.sdk.iapi.IAppStatus;
import prj.iyinghun.platform.sdk.iapi.ICallback;
import prj.iyinghun.platform.sdk.manager.ChannelManager;
import prj.iyinghun.platform.sdk.manager.YH_Common;

/**
 * SDK 对外入口 , 每个调用原样转交 YH_Common ; 参数检查与渠道分发都在 YH_Common 中进行。
 */
public class YH_Platform implements IAppStatus, IAppStatus.Update {

    /**
     * Eager instance: getInstance needs no locking and always returns this same object.
     */
    private static final YH_Platform instance = new YH_Platform();

    public static YH_Platform getInstance() {
        return instance;
    }

    @Override
    public void init(Activity activity, int screenOrientation, boolean isDebug, String gameVersion, ICallback callback) {
        YH_Common.getInstance().init(activity, screenOrientation, isDebug, gameVersion, callback);
    }

    @Override
    public void login(Activity activity, ICallback callback) {
        YH_Common.getInstance().login(activity, callback);
    }

    @Override
    public void onLoginRsp(String loginRsp, ICallback callback) {
        // Unlike the other actions, this takes the raw login response text instead of an Activity.
        YH_Common.getInstance().onLoginRsp(loginRsp, callback);
    }

    @Override
    public void logout(Activity activity, ICallback callback) {
        YH_Common.getInstance().logout(activity, callback);
    }

    @Override
    public void buy(Activity activity, HashMap<String, Object> orderInfo, ICallback callback) {
        // The order map is passed by reference, not copied, so YH_Common and the caller share the
        // same map.
        YH_Common.getInstance().buy(activity, orderInfo, callback);
    }

    @Override
    public void showGameSpirit(Activity activity) {
        YH_Common.getInstance().showGameSpirit(activity);
    }

    @Override
    public void exit(Activity activity, ICallback callback) {
        YH_Common.getInstance().exit(activity, callback);
    }

    /** 渠道配置中的 YH_GAME_ID */
    public String getGameID() {
        // Before ChannelManager.init has stored a Context, the lazy load fails into an empty
        // config and this returns "". BN_Application runs that init when the process starts.
        return ChannelManager.getInstance().getGameID();
    }

    /** 渠道配置中的 YH_CHANNEL_ID */
    public String getChannelID() {
        return ChannelManager.getInstance().getChannelID();
    }

    /** 渠道配置中的 YH_APP_ID */
    public String getAppID() {
        return ChannelManager.getInstance().getAppID();
    }

    @Override
    public void onCreate(Activity activity) {
        // Each lifecycle method passes the same Activity, plus that callback's own arguments, to
        // the YH_Common method of the same name.
        YH_Common.getInstance().onCreate(activity);
    }

    @Override
    public void onStart(Activity activity) {
        YH_Common.getInstance().onStart(activity);
    }

    @Override
    public void onRestart(Activity activity) {
        YH_Common.getInstance().onRestart(activity);
    }

    @Override
    public void onPause(Activity activity) {
        YH_Common.getInstance().onPause(activity);
    }

    @Override
    public void onResume(Activity activity) {
        YH_Common.getInstance().onResume(activity);
    }

    @Override
    public void onStop(Activity activity) {
        YH_Common.getInstance().onStop(activity);
    }

    @Override
    public void onDestroy(Activity activity) {
        YH_Common.getInstance().onDestroy(activity);
    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {
        YH_Common.getInstance().onNewIntent(activity, intent);
    }

    @Override
    public void onWindowFocusChanged(Activity activity, boolean hasFocus) {
        YH_Common.getInstance().onWindowFocusChanged(activity, hasFocus);
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // requestCode, resultCode and data are passed through untouched.
        YH_Common.getInstance().onActivityResult(activity, requestCode, resultCode, data);
    }

    @Override
    public void onUploadCreateRole(Activity activity, HashMap<String, Object> roleInfo) {
        // The role and order maps from the game are passed on as they are, without copying.
        YH_Common.getInstance().onUploadCreateRole(activity, roleInfo);
    }

    @Override
    public void onLoginRoleInfo(Activity activity, HashMap<String, Object> roleInfo) {
        YH_Common.getInstance().onLoginRoleInfo(activity, roleInfo);
    }

    @Override
    public void onUpdateRoleInfo(Activity activity, HashMap<String, Object> roleInfo) {
        YH_Common.getInstance().onUpdateRoleInfo(activity, roleInfo);
    }

    @Override
    public void onReportTaskEvent(Activity activity, String taskName, HashMap<String, Object> roleInfo) {
        YH_Common.getInstance().onReportTaskEvent(activity, taskName, roleInfo);
    }

    @Override
    public void onBuyItem(Activity activity, HashMap<String, Object> roleInfo, HashMap<String, Object> orderInfo) {
        YH_Common.getInstance().onBuyItem(activity, roleInfo, orderInfo);
    }
}
