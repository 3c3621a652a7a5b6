/*
 * A test channel for the SDK's ChannelAPI. It shows login and register dialogs that post
 * credentials to an account service, and it has no payment. Results reach the game through
 * ICallback status codes: 64 after init, 0 after login, 1 on login failure and 2 passed through
 * from the dialog. Account switch, logout and exit from the exit menu report 5, 6 and 27. The
 * logout method reports 21 or 22. The views and the activity are static so that the static login
 * and reg requests can close dialogs and show messages. They stay null until login(Activity,
 * ICallback) has run.
 */
package prj.iyinghun.platform.sdk.test;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONObject;

import prj.iyinghun.platform.sdk.UserInfo;
import prj.iyinghun.platform.sdk.common.Log;
import prj.iyinghun.platform.sdk.iapi.ICallback;
import prj.iyinghun.platform.sdk.manager.ChannelAPI;
import prj.iyinghun.platform.sdk.manager.ChannelManager;
import prj.iyinghun.platform.sdk.manager.MyCommon;
import prj.iyinghun.platform.sdk.manager.YH_Common;
import prj.iyinghun.platform.sdk.network.AsyncHttpClientInstance;

@SuppressLint("StaticFieldLeak")
public class TestActivity extends ChannelAPI {

    private String className = this.getClass().getSimpleName();
    /**
     * Replaced by new views on every login(Activity, ICallback) call. Until that call they are
     * null, so the static login and reg requests and the exit menu's switch option depend on it.
     */
    private static TestLoginView login;
    private static TestRegView reg;
    public static TestLoginView getLoginView () {
        return login;
    }
    public static TestRegView getRegView () {
        return reg;
    }

    private ICallback initCallback;
    private ICallback loginCallback;
    private ICallback buyCallback;
    private ICallback exitCallback;
    /**
     * Set by init and by login. The static methods use it for toasts and for the "userInfo"
     * preferences.
     */
    private static Activity mActivity;

    /**
     * 初始化
     */
    @Override
    public void init(final Activity act, int screenOrientation, boolean isDebug, String gameVersion, ICallback cb) {
        // Completes synchronously: it records the activity, sets the platform tag, marks init done
        // and reports 64 before returning.
        Log.d("Test Init");
        mActivity = act;
        initCallback = cb;

        //填写自己的包名 标识
        ChannelManager.getInstance().setPlatform("test");
        //记录已经初始化完成
        YH_Common.getInstance().setInitStatus(true);
        cb.onFinished(64, null);

    }
    /**
     * 登录
     */
    @Override
    public void login(Activity act, ICallback cb) {
        Log.d("Test Login");
        mActivity = act;
        loginCallback = cb;

        login = new TestLoginView(mActivity);
        reg = new TestRegView(mActivity);

        //直接打开登录
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog's status is mapped: 0 becomes a success through onLoginSuccess, 2 is
                // forwarded as is, and any other value becomes 1.
                login.showDialog(new ICallback() {
                    @Override
                    public void onFinished(int status, JSONObject data) {
                        if (status == 0){
                            String uid = data.optString("uid", "");
                            String sid = data.optString("sid", "");
                            onLoginSuccess(sid, uid, 0);
                        } else if(status == 2) {
                            loginCallback.onFinished(2, data);
                        } else {
                            loginCallback.onFinished(1, data);
                        }
                    }
                });
            }
        });
    }

    private void onLoginSuccess(String sid, String uid, int status){
        // Shared by first login (status 0) and account switch (status 5). The uid arrives empty,
        // because the static login puts "" in its result.
        JSONObject data = new JSONObject();
        try {
            data.put("sid", sid);
            data.put("uid", uid);
            data.put("msg", "登录成功");
        } catch (Exception e){
            e.printStackTrace();
        }
        UserInfo.getInstance().setSessionID(sid);
        loginCallback.onFinished(status, data);
    }
    /**
     * 注销
     */
    @Override
    public void logout(Activity act, ICallback cb) {
        // A missing channel uid is reported as 22 with no logout. Otherwise the user is logged out
        // and 21 is reported.
        if (TextUtils.isEmpty(UserInfo.getInstance().getcUid())){
            cb.onFinished(22, MyCommon.jsonMsg("渠道账号 未登录"));
            return;
        }

        UserInfo.getInstance().Logout();
        // 注销成功
        cb.onFinished(21, null);

    }
    /**
     * 支付
     */
    @Override
    public void buy(Activity act, HashMap<String, Object> payInfo, ICallback cb) {
        Log.d("Test Pay");
        // Only logs; cb is not called on either path.
        if (act == null) {
            return;
        }

        Log.d("当前母包测试渠道 不包含支付功能 , 可联系技术 打开支付功能");

    }

    /**
     * 退出
     */
    @Override
    public void exit(Activity act, final ICallback cb) {

        exitCallback = cb;
        // The index of each chosen item decides the action. 0 reports 27 on cb. 1 only closes the
        // dialog. 2 shows login again and reports 5 on the login callback. 3 logs out and reports
        // 6 there.
        final String[] strs = new String[]{"退出游戏","继续游戏", "切换账号", "注销账号"};
        new AlertDialog.Builder(act).setItems(strs, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                if (which == 0){
                    cb.onFinished(27, null);
                } else if (which == 2){

                    // A null loginCallback means login(Activity, ICallback) has not run, so the
                    // login view would also be null.
                    if (loginCallback != null) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                login.showDialog(new ICallback() {
                                    @Override
                                    public void onFinished(int status, JSONObject data) {
                                        // Only a successful switch is reported; a failed or
                                        // cancelled dialog reports nothing.
                                        if (status == 0){
                                            String uid = data.optString("uid", "");
                                            String sid = data.optString("sid", "");
                                            onLoginSuccess(sid, uid, 5);

                                        }
                                    }
                                });
                            }
                        });

                    } else {
                        Toast.makeText(act, "当前未进行登录 , 切换账号失败", Toast.LENGTH_SHORT).show();
                    }

                } else if (which == 3) {

                    //注销账号
                    if (loginCallback != null) {
                        UserInfo.getInstance().Logout();
                        loginCallback.onFinished(6, MyCommon.jsonMsg("注销成功"));

                    } else {
                        Toast.makeText(act, "当前未进行登录 , 注销账号失败", Toast.LENGTH_SHORT).show();
                    }

                }
            }
        }).show();

    }

    /**
     * 渠道登录
     * @param type 登录  reg:注册信息
     * @param username 账号
     * @param password 密码
     */
    public static void login(final String type, final String username, final String password, final ICallback cb){
        // type "reg" chooses which view's dialogs to close. Success needs "ret" equal to 0 and a
        // non-empty "content.sid"; a missing "ret" counts as 1. A null "content" throws inside the
        // try and ends up as the generic failure.
        RequestParams params = new RequestParams();
        params.put("username", username);
        params.put("password", password);

        AsyncHttpClientInstance.post("https://oauth.game-sdk.example/account/login", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject jData = new JSONObject(responseString);
                    if (jData.optInt("ret", 1) == 0){
                        //返回具体的信息内容
                        JSONObject jContent = jData.optJSONObject("content");
                        String sid = jContent.optString("sid", "");
                        if (TextUtils.isEmpty(sid)) {
                            if (type.equals("reg")){
                                reg.closeRegDialog();
                            }else {
                                login.closeLoginDialog();
                            }
                            cb.onFinished(1, MyCommon.jsonMsg("登录失败,用户信息异常"));
                            MyCommon.showText(mActivity, "登录失败,用户信息异常");
                            return;
                        }

                        JSONObject data = new JSONObject();
                        data.put("sid", sid);
                        // The uid is left empty here, so callers receive only the session id.
                        data.put("uid", "");

                        if (type.equals("reg")){
                            reg.closeRegDialog();
                            reg.closeDialog();
                        }else {
                            login.closeLoginDialog();
                            login.closeDialog();
                        }

                        // The username is saved only after a successful login.
                        savaLoginInfo(username, password);
                        cb.onFinished(0, data);
                        MyCommon.showText(mActivity, "登录成功");

                    }else {
                        cb.onFinished(1, MyCommon.jsonMsg(jData.optString("msg")));

                        if (jData.has("msg")) {
                            MyCommon.showText(mActivity, jData.optString("msg"));
                        } else {
                            MyCommon.showText(mActivity, "登录失败");
                        }
                    }
                } catch (Exception e) {
                    cb.onFinished(1, MyCommon.jsonMsg("登录失败"));
                    MyCommon.showText(mActivity, "登录失败");
                }
                // Runs after every outcome of onSuccess except the empty-sid branch, which has
                // already closed the dialog and returned.
                if (type.equals("reg")){
                    reg.closeRegDialog();
                }else {
                    login.closeLoginDialog();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (type.equals("reg")){
                    reg.closeRegDialog();
                }else {
                    login.closeLoginDialog();
                }
                cb.onFinished(1, MyCommon.jsonMsg("登录失败,网络异常~"));
            }
        });
    }

    /**
     * 注册
     * @param username 账号
     * @param password 密码
     */
    public static void reg(final String username, final String password, final ICallback cb){
        // On success it chains into login with type "reg" and the same cb, so cb gets the login
        // result. A failed registration only shows a message and closes the register dialog, and
        // cb is not called.
        RequestParams params = new RequestParams();
        params.put("username", username);
        params.put("password", password);

        AsyncHttpClientInstance.post("https://oauth.game-sdk.example/account/register", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject jData = new JSONObject(responseString);
                    if (jData.optInt("ret", 1) == 0){
                        MyCommon.showText(mActivity, "注册成功 开始登录");
                        login("reg", username, password, cb);

                    }else {
                        String msg = jData.optString("msg", "");
                        MyCommon.showText(mActivity, "注册失败 , " + msg);
                        reg.closeRegDialog();
                    }
                } catch (Exception e) {
                    MyCommon.showText(mActivity, "注册失败");
                    reg.closeRegDialog();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                MyCommon.showText(mActivity, "注册失败 , 网络异常~");
                reg.closeRegDialog();
            }
        });

    }

    private static void savaLoginInfo(String name, String pass){
        // Needs mActivity to be set, so init or login must have run first.
        SharedPreferences sp = mActivity.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        editor.putString("name", name);
        // Only the name is kept; a password saved by an earlier version is removed.
        editor.remove("pass");
        editor.apply();
    }
}
