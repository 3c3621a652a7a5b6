/*
 * Sends game statistics events to a remote statistics service as GET requests and tracks online
 * duration. uploadData merges device, channel and role data, each serialized as URL-encoded JSON,
 * with an MD5 sign. Duration tracking is a cycle: initStartTime fixes a session id once and resets
 * the start time. uploadOnlineTime then reports the elapsed time and restarts the clock. A normal
 * duration report that fails is saved in the "onlineTimeInfo" preferences, keyed by its send time.
 * retryOnlineTime resends those entries and deletes each one on success.
 */
package prj.iyinghun.platform.sdk.statistics;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.json.JSONObject;

import prj.iyinghun.platform.sdk.UserInfo;
import prj.iyinghun.platform.sdk.common.Cryptography;
import prj.iyinghun.platform.sdk.common.HttpParam;
import prj.iyinghun.platform.sdk.common.Log;
import prj.iyinghun.platform.sdk.common.ScreenUtils;
import prj.iyinghun.platform.sdk.common.TimeUtil;
import prj.iyinghun.platform.sdk.manager.ChannelManager;
import prj.iyinghun.platform.sdk.manager.YH_Common;
import prj.iyinghun.platform.sdk.network.AsyncHttpClientInstance;
import prj.iyinghun.platform.sdk.network.IntenetUtil;
import prj.iyinghun.platform.sdk.network.YH_RetryRequest;

public class UploadData {
    /**
     * Session id sent as "lifeid" with every duration report. Only the first initStartTime call
     * sets it, so every report in one process shares it. -1 means not yet set, which
     * uploadOnlineTime rejects with its > 0 check.
     */
    public static long initTimeID = -1;
    /**
     * Start of the current duration interval. It is reset after every normal duration upload,
     * whether it succeeds or fails, so each report covers only the time since the previous one.
     */
    public static long startTime = -1;

    /**
     * 信息上传
     */
    public static void uploadData(String event, HashMap<String, Object> role, HashMap<String, Object> order) {
        // role is read only for events other than START, ENTER and PAYFAIL, so it may be null for
        // those three. order is read only for PAYFAIL and CONSUME and must be non-null there.
        Log.d("GameSdk uploadData Start");

        String device_info = HttpParam.map2JsonURLEncodeString(getDeviceInfo());
        Log.d("device_info:\n" + device_info);
        String OCID = HttpParam.map2JsonURLEncodeString(getOCID());

        String AppID = ChannelManager.getInstance().getAppID();
        String ChannelID = ChannelManager.getInstance().getChannelID();
        String GameID = ChannelManager.getInstance().getGameID();
        String PaySign = ChannelManager.getInstance().getPaySign();

        String unixTime = TimeUtil.unixTimeString();

        // The sign is an MD5 over the five values joined with no separators, in this order. The
        // same unixTime string is sent as "time", so the two must come from this one value.
        String sign = Cryptography.md5(unixTime + AppID + ChannelID + GameID + PaySign);
        Log.d("sign:" + sign);

        RequestParams params = new RequestParams();
        params.put("event", event);
        params.put("aid", AppID);
        params.put("cid", ChannelID);
        params.put("gid", GameID);
        params.put("di", device_info);
        params.put("ocid", OCID);

        params.put("time", unixTime);
        params.put("sign", sign);
        // "ui" goes with every event except START, ENTER and PAYFAIL. ROLE gets the reduced map
        // from getUserInfoRole. Every other event, for example CONSUME, gets the full map with
        // level, VIP, coin and party.
        if (!event.equals("START") && !event.equals("ENTER") && !event.equals("PAYFAIL")) {
            // For ROLE, getUserInfo still runs first and is then replaced, so setRole_info is
            // called twice and the reduced map is the one left stored.
            String user_info = HttpParam.map2JsonURLEncodeString(getUserInfo(role));
            if (event.equals("ROLE")) {
                user_info = HttpParam.map2JsonURLEncodeString(getUserInfoRole(role));
            }
            Log.d("user_info:\n" + user_info);
            params.put("ui", user_info);
        }
        if (event.equals("ENTER")) {
            params.put("uid", UserInfo.getInstance().getUid());
            //bnUID
            if (!TextUtils.isEmpty(UserInfo.getInstance().getBnUid())) {
                params.put("bnuid", UserInfo.getInstance().getBnUid());
            }
        }
        // PAYFAIL reads the "yh_order_id", "error", "code" and "class" keys from order. A missing
        // key yields a null value from the map.
        if (event.equals("PAYFAIL")) {
            //用户id
            params.put("uid", UserInfo.getInstance().getUid());
            //订单id
            params.put("order", order.get("yh_order_id"));
            //错误说明
            params.put("error", order.get("error"));
            //错误码
            params.put("code", order.get("code"));
            //错误表
            params.put("class", order.get("class"));

            //bnUID
            if (!TextUtils.isEmpty(UserInfo.getInstance().getBnUid())) {
                params.put("bnuid", UserInfo.getInstance().getBnUid());
            }
        }


        // CONSUME sends the caller's whole order map, serialized as is, under "oi".
        if (event.equals("CONSUME")) {
            String order_info = HttpParam.map2JsonURLEncodeString(order);
            Log.d("order_info:\n" + order_info);
            params.put("oi", order_info);
        }

        Log.d("Request body:\n" + params.toString());

        // Event uploads go through the retry helper. Duration uploads instead call the HTTP client
        // directly and persist their own failures.
        YH_RetryRequest.upload_get("https://tj.game-sdk.example/fxapp", params, 1);

    }

    /**
     * 设备参数
     */
    public static HashMap<String, Object> getDeviceInfo() {
        // Shared by uploadData and uploadOnlineTime. The network type and screen are read from the
        // activity that YH_Common holds from initialization.
        Activity act = YH_Common.getInstance().getInitContext();

        int osType = 1;
        String net = IntenetUtil.getNetworkType(act);
        String device_id = ChannelManager.getInstance().getDeviceId();
        String device_name = ChannelManager.getInstance().getDeviceName();
        String screen = ScreenUtils.getScreen(act);
        String osv = ChannelManager.getInstance().getAndroidVersion();
        String imei = ChannelManager.getInstance().getIMEI();
        String ad_id = ChannelManager.getInstance().getADID();
        String and_id = ChannelManager.getInstance().getAndroidID();
        String sdkv = ChannelManager.getInstance().getMySDKVersion();
        String gv = ChannelManager.getInstance().getGameVersion();

        HashMap<String, Object> device_info = new HashMap<>();
        // The OS type is fixed at 1 for every report from this code.
        device_info.put("os", osType);
        device_info.put("net", net);
        device_info.put("did", device_id);
        device_info.put("dn", device_name);
        device_info.put("sc", screen);
        device_info.put("osv", osv);

        device_info.put("imei", imei);
        device_info.put("ad_id", ad_id);
        device_info.put("and_id", and_id);

        device_info.put("sdkv", sdkv);
        device_info.put("gv", gv);

        return device_info;
    }

    /**
     * 用户参数
     */
    private static HashMap<String, Object> getUserInfo(HashMap<String, Object> role) {
        // Copies eight role keys plus the current uid into a new map; role must be non-null. A key
        // absent from role is stored as null. "bnuid" is added only when non-empty.
        HashMap<String, Object> user = new HashMap<>();

        String uid = UserInfo.getInstance().getUid();
        Object sid = role.get("sid");
        Object sn = role.get("sn");
        Object rid = role.get("rid");
        Object rn = role.get("rn");
        Object rl = role.get("rl");
        Object vl = role.get("vl");
        Object rcoin = role.get("rcoin");
        Object party = role.get("party");

        user.put("uid", uid);
        user.put("sid", sid);
        user.put("sn", sn);
        user.put("rid", rid);
        user.put("rn", rn);
        user.put("rl", rl);
        user.put("vl", vl);
        user.put("rcoin", rcoin);
        user.put("party", party);


        //bnUID
        if (!TextUtils.isEmpty(UserInfo.getInstance().getBnUid())) {
            user.put("bnuid", UserInfo.getInstance().getBnUid());
        }

        // Side effect: the map just built becomes the channel manager's current role info,
        // replacing any earlier one.
        ChannelManager.getInstance().setRole_info(user);

        return user;
    }

    /**
     * 用户参数
     */
    private static HashMap<String, Object> getUserInfoRole(HashMap<String, Object> role) {
        // Reduced variant used only for ROLE events: uid, server and role id and name, plus bnuid
        // when non-empty. It also overwrites the stored role info.
        HashMap<String, Object> user = new HashMap<>();

        String uid = UserInfo.getInstance().getUid();
        Object sid = role.get("sid");
        Object sn = role.get("sn");
        Object rid = role.get("rid");
        Object rn = role.get("rn");

        user.put("uid", uid);
        user.put("sid", sid);
        user.put("sn", sn);
        user.put("rid", rid);
        user.put("rn", rn);

        //bnUID
        if (!TextUtils.isEmpty(UserInfo.getInstance().getBnUid())) {
            user.put("bnuid", UserInfo.getInstance().getBnUid());
        }

        ChannelManager.getInstance().setRole_info(user);

        return user;
    }


    /**
     * 三方数据
     */
    public static HashMap<String, Object> getOCID() {
        String app_key;
        // app_key selection: for an fx game the Bn app id is used, or the Bn app key when that id
        // is empty. Any other game uses the channel AppID. For example, an fx game with an empty
        // Bn app id and the app key "k" sends app_key "k".
        if (ChannelManager.getInstance().isFxGame()) {
            app_key = ChannelManager.getInstance().getBnAppID();
            if (TextUtils.isEmpty(app_key)) {
                app_key = ChannelManager.getInstance().getBnAppKey();
            }

        } else {
            app_key = ChannelManager.getInstance().getAppID();
        }

        String cid = ChannelManager.getInstance().getJHChannel();

        HashMap<String, Object> ocid = new HashMap<>();
        ocid.put("app_key", app_key);
        ocid.put("jh_channel", cid);

        return ocid;
    }
    /**
     * 初始化 在线时长统计
     */
    public static void initStartTime() {
        // Later calls leave the session id alone and only move startTime.
        if(initTimeID < 0){
            initTimeID = TimeUtil.unixTime();
        }
        startTime = TimeUtil.unixTime();
    }

    /**
     * 上传 在线时长
     */
    public static void uploadOnlineTime() {
        long unixTime = TimeUtil.unixTime();
        // Elapsed time is now minus startTime, in TimeUtil units. For example, startTime 1000 and
        // now 1300 give dur 300. If startTime is still -1 the result is meaningless, but the check
        // below keeps it from being sent.
        long gTime = unixTime - startTime;

        Log.i("Current : " + TimeUtil.unixTime() + " - " + startTime + " = " + gTime);

        Log.d("Online Time : " + gTime);

        String appID = ChannelManager.getInstance().getAppID();
        String channelID = ChannelManager.getInstance().getChannelID();
        String gameID = ChannelManager.getInstance().getGameID();

        String ocID = HttpParam.map2JsonURLEncodeString(getOCID());
        String uid = UserInfo.getInstance().getUid();

        String device_info = HttpParam.map2JsonURLEncodeString(getDeviceInfo());

        String bnUid = "";
        if(!TextUtils.isEmpty(UserInfo.getInstance().getBnUid())){
            bnUid = UserInfo.getInstance().getBnUid();
        }

        // Both timestamps must be positive. Otherwise the clock is initialized and nothing is
        // sent, so the elapsed time is dropped and counting restarts from now.
        if (initTimeID > 0 && startTime > 0){
            // The current time is passed as cTime. It is sent as "st" and is also the preference
            // key used if this report has to be saved.
            startOnlineTime(1, initTimeID, device_info, gTime, appID, channelID, gameID, ocID, uid, bnUid, TimeUtil.unixTime());
        }else {
            initStartTime();
            Log.i("onUploadOnlineTime Fail , Time or ID Error , ID : " + initTimeID + " , StartTime : " + startTime);
        }
    }

    /**
     * 上传 在线时长信息
     * @param type 1  正常上传 ； 2 补传
     */
    private static void startOnlineTime(final int type, final long id, final String device_info, final long gTime, final String appID,
                                        final String cID, final String gID, final String ocID, final String uid, final String bnUid, final long cTime){
        Log.d("GameSdk uploadData Start");
        // type 1 is a live report; type 2 resends a saved entry. The other arguments are passed as
        // values so that a saved entry can be replayed unchanged.
        RequestParams params = new RequestParams();
        params.put("event", "DUR");
        params.put("aid", appID);
        params.put("cid", cID);
        params.put("gid", gID);
        params.put("ocid", ocID);
        params.put("di", device_info);
        params.put("uid", uid);

        if (!TextUtils.isEmpty(bnUid)) {
            params.put("bnuid", bnUid);
        }

        params.put("lifeid", id);
        params.put("dur", gTime);
        params.put("st", cTime);

        AsyncHttpClientInstance.get("https://tj.game-sdk.example/fxapp", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // A live success restarts the interval. A resend success removes the saved entry
                // whose key is its cTime.
                if (type == 1){
                    initStartTime();
                }else if (type == 2){
                    delOnlineTimeInfo(cTime);
                }
                Log.i("Upload OnlineTime Success");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                // Only live reports are saved on failure, and the clock restarts anyway. A failed
                // resend leaves its entry in place for the next retryOnlineTime. bnUid is not
                // passed to the save, which reads the current one from UserInfo.
                if (type == 1){
                    initStartTime();
                    savaOnlineTimeInfo(id, device_info, gTime, appID, cID, gID, ocID, uid, cTime);
                }
                Log.i("Upload OnlineTime Fail , Need To Save The Data");
            }
        });
    }

    /**
     *  重传日志
     */
    public static void retryOnlineTime(Activity act){
        // Resends every saved duration report. Each key is a cTime string and each value the JSON
        // written by savaOnlineTimeInfo. The requests are asynchronous, so all entries go out at
        // once, and each removes itself only when it succeeds.
        if (null == act)
            return;
        //读取 待补传的列表
        SharedPreferences sp = act.getSharedPreferences("onlineTimeInfo", Context.MODE_PRIVATE);
        Map<String, ?> datas = sp.getAll();
        if (datas.size() > 0){
            Set<String> key_str = datas.keySet();
            for (Object time:key_str) {
                try {
                    // Empty values are skipped. A JSON error is caught per entry, so one bad entry
                    // does not stop the rest.
                    String resp = sp.getString(time.toString(), "");
                    if (!TextUtils.isEmpty(resp)){
                        JSONObject jData = new JSONObject(resp);
                        // A missing "bnuid" defaults to "", which makes startOnlineTime omit the
                        // param.
                        startOnlineTime(2, jData.optLong("id"), jData.optString("device_info"), jData.optLong("gTime"),
                                jData.optString("appID"), jData.optString("channelID"), jData.optString("gameID"), jData.optString("ocID"),
                                jData.optString("uid"), jData.optString("bnuid", ""), jData.optLong("cTime"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 保存日志
     */
    private static void savaOnlineTimeInfo(final long id, final String device_info, final long gTime, final String appID,
                                        final String cID, final String gID, final String ocID, final String uid, final long cTime){
        // The JSON field names here must match those read in retryOnlineTime, such as "channelID"
        // and "gameID". Without an init activity, the report is not saved.
        try {
            Activity act = YH_Common.getInstance().getInitContext();
            if (null == act)
                return;

            SharedPreferences sp = act.getSharedPreferences("onlineTimeInfo", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            JSONObject jData = new JSONObject();
            jData.put("id", id);
            jData.put("device_info",  device_info);
            jData.put("gTime", gTime);
            jData.put("appID",  appID);
            jData.put("channelID", cID);
            jData.put("gameID", gID);
            jData.put("ocID", ocID);
            jData.put("uid",  uid);
            if (!TextUtils.isEmpty(UserInfo.getInstance().getBnUid())) {
                jData.put("bnuid", UserInfo.getInstance().getBnUid());
            }
            jData.put("cTime", cTime);

            //记录 时间戳 补传数据
            editor.putString(String.valueOf(cTime), jData.toString());
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     *  删除日志
     */
    private static void delOnlineTimeInfo(long cTime){
        // Removing a key that is not present leaves the preferences unchanged. Without an init
        // activity, nothing is removed.
        Activity act = YH_Common.getInstance().getInitContext();
        if (null == act)
            return;

        SharedPreferences sp = act.getSharedPreferences("onlineTimeInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(String.valueOf(cTime));
        editor.apply();
    }
}
