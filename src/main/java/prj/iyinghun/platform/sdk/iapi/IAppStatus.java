/*
 * Contract for the SDK's entry points: seven game-facing actions, ten Activity lifecycle forwards
 * and two nested report interfaces. Every method returns void, so results reach the game only
 * through ICallback. YH_Platform implements the outer interface and Update, while ChannelAPI
 * implements all three, including YH_Update.
 */
package prj.iyinghun.platform.sdk.iapi;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;

/**
 * SDK 对外接口 : 初始化、登录、支付、退出与 Activity 生命周期。
 * Update 为游戏数据上报 , YH_Update 为平台自身的统计上报。
 */
public interface IAppStatus {

    /** 初始化 */
    void init(Activity activity, int screenOrientation, boolean isDebug, String gameVersion, ICallback callback);

    /** 登录 */
    void login(Activity activity, ICallback callback);

    /** 登录返回处理 */
    void onLoginRsp(String loginRsp, ICallback callback);

    /** 注销 */
    void logout(Activity activity, ICallback callback);

    /** 支付 */
    void buy(Activity activity, HashMap<String, Object> orderInfo, ICallback callback);

    /** 显示游戏圈 */
    void showGameSpirit(Activity activity);

    /** 退出 */
    void exit(Activity activity, ICallback callback);

    /**
     * Lifecycle forwards: each one takes the Activity whose callback fired, plus that callback's
     * own arguments.
     */
    void onCreate(Activity activity);

    void onStart(Activity activity);

    void onRestart(Activity activity);

    void onPause(Activity activity);

    void onResume(Activity activity);

    void onStop(Activity activity);

    void onDestroy(Activity activity);

    /**
     * Carries the Intent the Activity received in its own onNewIntent.
     */
    void onNewIntent(Activity activity, Intent intent);

    void onWindowFocusChanged(Activity activity, boolean hasFocus);

    /**
     * Carries the request code, result code and result Intent exactly as the Activity received
     * them.
     */
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    /**
     * 游戏数据上报
     */
    interface Update {

        /** 创建角色 */
        void onUploadCreateRole(Activity activity, HashMap<String, Object> roleInfo);

        /** 角色登录 */
        void onLoginRoleInfo(Activity activity, HashMap<String, Object> roleInfo);

        /** 角色信息更新 */
        void onUpdateRoleInfo(Activity activity, HashMap<String, Object> roleInfo);

        /** 任务事件 */
        void onReportTaskEvent(Activity activity, String taskName, HashMap<String, Object> roleInfo);

        /** 道具购买 */
        void onBuyItem(Activity activity, HashMap<String, Object> roleInfo, HashMap<String, Object> orderInfo);
    }

    /**
     * 平台统计上报
     */
    interface YH_Update {

        /** 游戏启动 */
        void onUploadGameStart(Activity activity, HashMap<String, Object> info);

        /** 登录成功 */
        void onUploadLoginRsp(Activity activity, HashMap<String, Object> info);

        /** 支付失败 */
        void onPayFail(Activity activity, HashMap<String, Object> orderInfo);
    }
}
