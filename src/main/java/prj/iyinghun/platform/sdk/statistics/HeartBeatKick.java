/*
 * Sends a periodic heartbeat for the logged-in user and logs the user out when the server answers
 * with status 403. The eager singleton must be given an Activity through init before anything
 * runs. init builds a five-minute countdown whose onFinish sends one heartbeat and restarts the
 * countdown, so startKickTime begins a loop and stopKickTime ends it. kick clears the session,
 * notifies the login callback and shuts the loop down.
 */
package prj.iyinghun.platform.sdk.statistics;

import android.app.Activity;
import android.os.CountDownTimer;
import android.text.TextUtils;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.HashMap;

import org.apache.http.Header;

import prj.iyinghun.platform.sdk.UserInfo;
import prj.iyinghun.platform.sdk.common.Log;
import prj.iyinghun.platform.sdk.manager.ChannelManager;
import prj.iyinghun.platform.sdk.manager.MyCommon;
import prj.iyinghun.platform.sdk.manager.YH_Common;
import prj.iyinghun.platform.sdk.network.AsyncHttpClientInstance;

public class HeartBeatKick {
    private Activity mActivity;
    private CountDownTimer countDownTimer;
    /**
     * Set by init and cleared by kick; heartBeat does nothing while it is false.
     */
    private boolean isInit = false;

    public static HeartBeatKick getInstance() {
        return instance;
    }

    private static final HeartBeatKick instance = new HeartBeatKick();

    public void init(Activity activity) {
        mActivity = activity;
        isInit = true;
        // The countdown runs 300000 ms with a 1000 ms tick; the ticks do nothing, and only
        // onFinish has an effect.
        countDownTimer = new CountDownTimer(5 * 60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                heartBeat();
                // The request in heartBeat is asynchronous, so the countdown restarts at once; a
                // later kick cancels this restarted timer.
                startKickTime();
            }
        };
    }

    public void startKickTime() {
        Log.d("startKickTime");
        // The timer is null until init runs, so calls made before init are ignored.
        if (countDownTimer != null) {
            countDownTimer.start();
        }
    }


    public void stopKickTime() {
        Log.d("stopKickTime");
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    public void heartBeat() {
        Log.d("YingHun heartBeat Start");
        if (!isInit) {
            return;
        }
        if (TextUtils.isEmpty(UserInfo.getInstance().getUid())) {
            Log.d("YingHun heartBeat Fail , UserID is Null");
            return;
        }
        RequestParams params = new RequestParams();
        params.put("app_id", ChannelManager.getInstance().getAppID());
        params.put("uid", UserInfo.getInstance().getUid());
        params.put("type", 2);
        HashMap<String, Object> roleInfo = ChannelManager.getInstance().getRole_info();
        // Role id and server are optional and are sent only when role info holds the literal keys
        // "rid" and "sid".
        if (roleInfo != null && roleInfo.containsKey("rid")) {
            params.put("role_id", roleInfo.get("rid"));
        }
        if (roleInfo != null && roleInfo.containsKey("sid")) {
            params.put("server", roleInfo.get("sid"));
        }

        AsyncHttpClientInstance.get("https://heartbeat.example/kick", params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String str, Throwable throwable) {
                Log.d(throwable.getMessage());
                // A 403 answer arrives here as a failure status and triggers the logout.
                if (statusCode == 403) {
                    kick();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String str) {
                Log.d("HeartBeat Success , Code : " + statusCode);
                if (statusCode == 403) {
                    kick();
                }
            }
        });
    }

    private void kick() {
        try {
            UserInfo.getInstance().Logout();
            // Only with a registered login callback does kick also show the message, report code
            // 6, clear isInit and stop the timer; otherwise the loop keeps running after logout.
            if(YH_Common.getInstance().getLoginCallback()!=null){
                String text = "用户信息异常, 请尝试重新登陆";
                MyCommon.showText(mActivity,text);
                YH_Common.getInstance().getLoginCallback().onFinished(6, MyCommon.jsonMsg(text));
                isInit=false;
                stopKickTime();
            }
            Log.d("kick Logout Success");
        } catch (Exception e) {
            Log.d("kick Logout Fail");
            e.printStackTrace();
        }
    }
}
