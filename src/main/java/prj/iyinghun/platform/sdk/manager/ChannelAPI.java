/*
 * Gives channels an implementation of all three SDK interfaces in which every method is empty,
 * plus three fields that point at the objects YH_Common should call. The fields start null and
 * have no setters here, so only subclasses or code in the same package can fill them. Each getter
 * returns null until its field is set.
 */
package prj.iyinghun.platform.sdk.manager;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;

import prj.iyinghun.platform.sdk.iapi.IAppStatus;
import prj.iyinghun.platform.sdk.iapi.ICallback;

/**
 * 渠道接入基类。YH_Common 通过 getIAppStatus / getIAppsUpdate / getIAppsYH_Update 取得渠道实现并转发调用;
 * 三个字段由实例化类 (如 TestInstantializer.SingleSDKInstantializer) 设置。
 * 所有接口方法默认不做任何事 , 渠道只覆写自己需要处理的方法。
 */
public abstract class ChannelAPI implements IAppStatus, IAppStatus.Update, IAppStatus.YH_Update {

    /**
     * These may point at this object or at separate objects; nothing here ties them to this
     * instance.
     */
    protected IAppStatus iAppStatus;
    protected IAppStatus.Update iUpdate;
    protected IAppStatus.YH_Update iYH_Update;

    /**
     * Returns the field as it stands, which is null if no subclass ever assigned it.
     */
    public IAppStatus getIAppStatus() {
        return iAppStatus;
    }

    /**
     * The getter names differ from the field names, so callers must use getIAppsUpdate and
     * getIAppsYH_Update as written.
     */
    public IAppStatus.Update getIAppsUpdate() {
        return iUpdate;
    }

    public IAppStatus.YH_Update getIAppsYH_Update() {
        return iYH_Update;
    }

    /**
     * Empty default: a channel that does not override init never calls the callback, so the game
     * gets no init result from it.
     */
    @Override
    public void init(Activity activity, int screenOrientation, boolean isDebug, String gameVersion, ICallback callback) {
    }

    /**
     * Same for login, logout, buy and exit: without an override, their callbacks are never called.
     */
    @Override
    public void login(Activity activity, ICallback callback) {
    }

    @Override
    public void onLoginRsp(String loginRsp, ICallback callback) {
    }

    @Override
    public void logout(Activity activity, ICallback callback) {
    }

    @Override
    public void buy(Activity activity, HashMap<String, Object> orderInfo, ICallback callback) {
    }

    @Override
    public void showGameSpirit(Activity activity) {
    }

    @Override
    public void exit(Activity activity, ICallback callback) {
    }

    /**
     * Lifecycle defaults do nothing, so a channel overrides only the callbacks it uses.
     */
    @Override
    public void onCreate(Activity activity) {
    }

    @Override
    public void onStart(Activity activity) {
    }

    @Override
    public void onRestart(Activity activity) {
    }

    @Override
    public void onPause(Activity activity) {
    }

    @Override
    public void onResume(Activity activity) {
    }

    @Override
    public void onStop(Activity activity) {
    }

    @Override
    public void onDestroy(Activity activity) {
    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {
    }

    @Override
    public void onWindowFocusChanged(Activity activity, boolean hasFocus) {
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    /**
     * Game report defaults: these reports are dropped unless a subclass overrides them.
     */
    @Override
    public void onUploadCreateRole(Activity activity, HashMap<String, Object> roleInfo) {
    }

    @Override
    public void onLoginRoleInfo(Activity activity, HashMap<String, Object> roleInfo) {
    }

    @Override
    public void onUpdateRoleInfo(Activity activity, HashMap<String, Object> roleInfo) {
    }

    @Override
    public void onReportTaskEvent(Activity activity, String taskName, HashMap<String, Object> roleInfo) {
    }

    @Override
    public void onBuyItem(Activity activity, HashMap<String, Object> roleInfo, HashMap<String, Object> orderInfo) {
    }

    /**
     * Platform statistics defaults: game start, login success and payment failure reports do
     * nothing here.
     */
    @Override
    public void onUploadGameStart(Activity activity, HashMap<String, Object> info) {
    }

    @Override
    public void onUploadLoginRsp(Activity activity, HashMap<String, Object> info) {
    }

    @Override
    public void onPayFail(Activity activity, HashMap<String, Object> orderInfo) {
    }
}
