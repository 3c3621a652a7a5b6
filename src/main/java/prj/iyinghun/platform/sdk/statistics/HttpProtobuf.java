/*
 * Builds protobuf analytics messages from channel, device, user and role data and sends them as
 * HTTP GET requests to a reporting endpoint. uploadData and uploadTaskData pick a message builder
 * by event, serialize the message, and hand the bytes to okHttpGet, which turns them into a
 * Base64, URL-encoded query string. Most messages embed the same sub-messages from getOutChannel
 * and getDeviceInfo. Online duration uses the shared fields initTimeID and startTime:
 * initStartTime sets them, and uploadOnlineTime measures the elapsed time. That duration payload
 * is saved in SharedPreferences before sending and removed on success, so retryOnlineTime can
 * resend it later.
 */
package prj.iyinghun.platform.sdk.statistics;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.loopj.android.http.TextHttpResponseHandler;

import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Response;

import org.apache.http.Header;

import prj.iyinghun.platform.sdk.UserInfo;
import prj.iyinghun.platform.sdk.common.Log;
import prj.iyinghun.platform.sdk.common.ScreenUtils;
import prj.iyinghun.platform.sdk.common.TimeUtil;
import prj.iyinghun.platform.sdk.iapi.OkHttpInterface;
import prj.iyinghun.platform.sdk.manager.ChannelManager;
import prj.iyinghun.platform.sdk.manager.YH_Common;
import prj.iyinghun.platform.sdk.network.IntenetUtil;
import prj.iyinghun.platform.sdk.network.OkHttpClientInstance;
import prj.iyinghun.platform.sdk.network.OkHttpInfo;

/**
 * Eagerly created singleton, so the timing fields below hold one value per process and are shared
 * by every caller of getInstance.
 */
public class HttpProtobuf {

    private static final HttpProtobuf instance = new HttpProtobuf();

    public static HttpProtobuf getInstance() { return instance; }

    // 数据上报接口
    private String url = "https://tj.example/fxa1";

    /**
     * Set once, by the first initStartTime, and then sent as the lifeid string of every duration
     * report. The value -1 means no measurement has started yet.
     */
    public long initTimeID = -1;
    /**
     * Start of the current measured interval. It is reset by every initStartTime call, including
     * the ones made after each duration upload attempt.
     */
    public long startTime = -1;

    /**
     * 上报接口
     *
     * @param type
     */
    public void uploadData(final String type, HashMap<String, Object> info, HashMap<String,Object> payInfo) {

        // Logs the inputs and then sends exactly one message for a known type; only the matching
        // builder reads info and payInfo.
        Log.d("uploadData Start , Type : [ " + type + " ]");
        if (info != null) {
            Log.d("uploadData UserInfo : " + info.toString());
        }
        if (payInfo != null) {
            Log.d("uploadData OrderInfo : " + payInfo.toString());
        }

        // A null type throws NullPointerException from the string switch. An unknown type falls to
        // default and sends nothing. START and ENTER ignore both maps, CONSUME needs both, and the
        // other types read only info.
        switch (type) {
            case "START":
                okHttpGet(url + "/start", getStartInfo().toByteArray());
                break;
            case "ENTER":
                okHttpGet(url + "/enter", getEnterInfo().toByteArray());
                break;
            case "ROLE":
                okHttpGet(url + "/role", getRoleInfo(info).toByteArray());
                break;
            case "GAME":
                okHttpGet(url + "/game", getGameInfo(info).toByteArray());
                break;
            case "ROLEUPDATE":
                okHttpGet(url + "/roleup", getRoleUpdateInfo(info).toByteArray());
                break;
            case "CONSUME":
                okHttpGet(url + "/gold", getGoldInfo(info, payInfo).toByteArray());
                break;
            default:
                break;
        }
    }

    /**
     * Always posts to the /task path, whatever the task name is; info supplies the role's server,
     * id and level.
     */
    public void uploadTaskData(final String task,HashMap<String,Object> info){
        Log.d("uploadData taskName : " + task);
        if (info != null) {
            Log.d("uploadData UserInfo : " + info.toString());
        }
        okHttpGet(url+"/task",getTaskInfo(task,info).toByteArray());
    }

    private void okHttpGet(String urlP, byte[] data){
        // The Base64 text of the protobuf bytes, on one line and URL-encoded, is the whole query string.
        String query = Uri.encode(new String(Base64.encode(data,Base64.NO_WRAP)));
        // Time and retry settings for this request go through OkHttpInfo; the duration upload
        // below does not pass one.
        OkHttpInfo okHttpInfo = new OkHttpInfo();
        okHttpInfo.setTime(15);
        okHttpInfo.setRetryNum(3);
        // Both callbacks only log. A failed event report is not saved or queued, unlike the
        // duration data.
        OkHttpClientInstance.getInstance().get(urlP+"?"+query, null, okHttpInfo, new OkHttpInterface.CallBack() {
            @Override
            public void onSuccess(int reqCode, Call call, Response response, String result) {
                Log.d("HttpProtobuf Success");
            }

            @Override
            public void onFailure(int reqCode, Call call, String errorMsg) {
                Log.d("HttpProtobuf Fail , msg : "+errorMsg);
            }
        });
    }

    /** 上报数据结构处理 */
    // 状态信息 游戏信息
    public FxReportData.FxSDKPushLogStart getStartInfo(){
        // Start messages carry only game, channel and app ids plus channel and device data, with
        // no user id, since no login is required.
        return FxReportData.FxSDKPushLogStart.newBuilder()
                .setGid(ChannelManager.getInstance().getGameID())
                .setCid(ChannelManager.getInstance().getChannelID())
                .setAid(ChannelManager.getInstance().getAppID())
                .setOc(getOutChannel())
                .setDi(getDeviceInfo())
                .build();
    }

    // 状态信息 账号信息
    public FxReportData.FxSDKPushLogEnter getEnterInfo(){
        // Same fields as the start message plus the current user id from UserInfo.
        return FxReportData.FxSDKPushLogEnter.newBuilder()
                .setGid(ChannelManager.getInstance().getGameID())
                .setCid(ChannelManager.getInstance().getChannelID())
                .setAid(ChannelManager.getInstance().getAppID())
                .setUid(UserInfo.getInstance().getUid())
                .setOc(getOutChannel())
                .setDi(getDeviceInfo())
                .build();
    }

    // 状态信息 角色信息
    public FxReportData.FxSDKPushLogRole getRoleInfo(HashMap<String,Object> info){
        // getUserInfo also stores info in ChannelManager as the current role, so sending ROLE,
        // GAME or ROLEUPDATE changes what later duration reports read.
        return FxReportData.FxSDKPushLogRole.newBuilder()
                .setGid(ChannelManager.getInstance().getGameID())
                .setCid(ChannelManager.getInstance().getChannelID())
                .setAid(ChannelManager.getInstance().getAppID())
                .setOc(getOutChannel())
                .setDi(getDeviceInfo())
                .setUi(getUserInfo(info))
                .build();
    }

    // 状态信息 登录信息
    public FxReportData.FxSDKPushLogGame getGameInfo(HashMap<String,Object> info){
        return FxReportData.FxSDKPushLogGame.newBuilder()
                .setGid(ChannelManager.getInstance().getGameID())
                .setCid(ChannelManager.getInstance().getChannelID())
                .setAid(ChannelManager.getInstance().getAppID())
                .setOc(getOutChannel())
                .setDi(getDeviceInfo())
                .setUi(getUserInfo(info))
                .build();
    }

    /**
     * Builds the same fields as getRoleInfo, with the same role-storing side effect, but as a
     * role-update message.
     */
    public FxReportData.FxSDKPushLogRoleUpdate getRoleUpdateInfo(HashMap<String,Object> info){
        return FxReportData.FxSDKPushLogRoleUpdate.newBuilder()
                .setGid(ChannelManager.getInstance().getGameID())
                .setCid(ChannelManager.getInstance().getChannelID())
                .setAid(ChannelManager.getInstance().getAppID())
                .setOc(getOutChannel())
                .setDi(getDeviceInfo())
                .setUi(getUserInfo(info))
                .build();
    }

    // 状态信息 在线时长信息
    public FxReportData.FxSDKPushLogDur getDurInfo(String sid,String roleId,int level, int dur,int st,String lifeId){
        // Every value comes from the arguments except the ids, channel and device data. Callers
        // pass dur and st already narrowed to int.
        return FxReportData.FxSDKPushLogDur.newBuilder()
                .setGid(ChannelManager.getInstance().getGameID())
                .setCid(ChannelManager.getInstance().getChannelID())
                .setAid(ChannelManager.getInstance().getAppID())
                .setUid(UserInfo.getInstance().getUid())
                .setSid(encodeText(sid))
                .setRid(encodeText(roleId))
                .setRl(level)
                .setLifeid(encodeText(lifeId))
                .setDur(dur)
                .setSt(st)
                .setOc(getOutChannel())
                .setDi(getDeviceInfo())
                .build();
    }

    public FxReportData.FxSDKPushLogTask getTaskInfo(String taskname,HashMap<String,Object> curRoleInfo){
        // Defaults used when a key is missing or curRoleInfo is null.
        String serverId = "";
        String roleId = "";
        int roleLevel = 0;
        // Parsing stops at the first failure and keeps what came before. For example, with sid and
        // rid present but rl missing, both ids are set and the level stays 0.
        try {
            serverId = encodeText(curRoleInfo.get("sid").toString());
            roleId = encodeText(curRoleInfo.get("rid").toString());
            roleLevel = Integer.valueOf(curRoleInfo.get("rl").toString());
        }catch (Exception e){
            e.printStackTrace();
        }
        return FxReportData.FxSDKPushLogTask.newBuilder()
                .setGid(ChannelManager.getInstance().getGameID())
                .setCid(ChannelManager.getInstance().getChannelID())
                .setAid(ChannelManager.getInstance().getAppID())
                .setUid(UserInfo.getInstance().getUid())
                .setSid(serverId)
                .setRid(roleId)
                .setRl(roleLevel)
                .setTask(encodeText(taskname))
                .setOc(getOutChannel())
                .setDi(getDeviceInfo())
                .build();
    }

    // 状态信息 游戏充值信息
    public FxReportData.FxSDKPushLogGold getGoldInfo(HashMap<String,Object> curRoleInfo,HashMap<String,Object> payInfo){

        // Defaults: not a gain, counted as paid, zero coins and one item.
        String serverId = "";
        String roleId = "";
        int roleLevel = 0;
        String iName = "";
        String aName = "";
        boolean isGain = false;
        boolean isPay = true;
        int coins = 0;
    	int iCount = 1;

        // Statements run in order and stop at the first exception. If "coin" is missing, rl is
        // already parsed but icount is never read, so the count stays 1.
        try{
            serverId = encodeText(curRoleInfo.get("sid").toString());
            roleId = encodeText(curRoleInfo.get("rid").toString());
            aName = encodeText(payInfo.get("aname").toString());
            iName = encodeText(payInfo.get("iname").toString());
            // Boolean.valueOf returns true only for the text "true", ignoring case. A value of "1"
            // or "yes" therefore gives false.
            isGain = payInfo.containsKey("isGain") ? Boolean.valueOf(payInfo.get("isGain").toString()) : false;
            isPay = payInfo.containsKey("isPay") ? Boolean.valueOf(payInfo.get("isPay").toString()) : true;
            roleLevel = Integer.valueOf(curRoleInfo.get("rl").toString());
            coins = Integer.valueOf(payInfo.get("coin").toString());
            // An empty icount string keeps the count at 1. A missing icount key throws, which is
            // caught, and it is the last step, so all earlier values remain.
            if(!TextUtils.isEmpty(payInfo.get("icount").toString())){
                iCount = Integer.valueOf(payInfo.get("icount").toString());
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return FxReportData.FxSDKPushLogGold.newBuilder()
                .setGid(ChannelManager.getInstance().getGameID())
                .setCid(ChannelManager.getInstance().getChannelID())
                .setAid(ChannelManager.getInstance().getAppID())
                .setUid(UserInfo.getInstance().getUid())
                .setSid(serverId)
                .setRid(roleId)
                .setRl(roleLevel)
                .setGain(isGain)
                .setCoin(coins)
                .setPay(isPay)
                .setAction(aName)
                .setItem(iName)
                .setItemc(iCount)
                .setOc(getOutChannel())
                .setDi(getDeviceInfo())
                .build();
    }


    /** 通用数据 */
    // 渠道信息
    public FxReportData.FxSDKPushLogOutChannel getOutChannel(){

        String appId = "";
        String channel = "";
        // For this game type the BN app id is preferred and the BN app key is used only when the
        // id is empty. Other games report the plain app id.
        if(ChannelManager.getInstance().isFxGame()){
            appId = ChannelManager.getInstance().getBnAppID();
            if(TextUtils.isEmpty(appId)){
                appId = ChannelManager.getInstance().getBnAppKey();
            }
        }else{
            appId = ChannelManager.getInstance().getAppID();
        }
        // The channel always comes from getJHChannel, whichever branch chose the app id.
        channel = ChannelManager.getInstance().getJHChannel();

        return FxReportData.FxSDKPushLogOutChannel.newBuilder()
                .setAk(encodeText(appId))
                .setCh(encodeText(channel))
                .build();
    }

    // 设备信息
    public FxReportData.FxSDKPushLogDeviceInfo getDeviceInfo(){
        // The activity saved at SDK init is used for both the network type and the screen size.
        Activity activity = YH_Common.getInstance().getInitContext();
        String net = IntenetUtil.getNetworkType(activity);
        return FxReportData.FxSDKPushLogDeviceInfo.newBuilder()
                .setOs(1)
                .setDid(encodeText(ChannelManager.getInstance().getDeviceId()))
                .setDn(encodeText(ChannelManager.getInstance().getDeviceName()))
                .setSs(encodeText(ScreenUtils.getScreen(activity)))
                .setOsv(encodeText(ChannelManager.getInstance().getAndroidVersion()))
                .setNet(encodeText(net))
                .setSdkv(encodeText(ChannelManager.getInstance().getMySDKVersion()))
                .setImei(encodeText(ChannelManager.getInstance().getIMEI()))
                .setAdId(encodeText(ChannelManager.getInstance().getADID()))
                .setAndId(encodeText(ChannelManager.getInstance().getAndroidID()))
                .setGv(encodeText(ChannelManager.getInstance().getGameVersion()))
                .setPn(encodeText(ChannelManager.getInstance().getApkPackageName()))
                .build();
    }

    // 用户信息
    public FxReportData.FxSDKPushLogUserInfo getUserInfo(HashMap<String,Object> info){

        // Numeric fields default to 0 when a key is missing or not a number.
        int rl = 0;
        int vl = 0;
        int rcoin = 0;

        // Stops at the first failure. If "vl" is missing, rl is kept while vl and rcoin stay 0.
        try{
            rl = Integer.valueOf(info.get("rl").toString());
            vl = Integer.valueOf(info.get("vl").toString());
            rcoin = Integer.valueOf(info.get("rcoin").toString());
        }catch (Exception e){
            e.printStackTrace();
        }

        // info must contain sid, sn, rid, rn and party. These are read outside the try, so a
        // missing one throws out of this method.
        FxReportData.FxSDKPushLogUserInfo userInfo = FxReportData.FxSDKPushLogUserInfo.newBuilder()
                .setSid(encodeText(info.get("sid").toString()))
                .setSn(encodeText(info.get("sn").toString()))
                .setRid(encodeText(info.get("rid").toString()))
                .setRn(encodeText(info.get("rn").toString()))
                .setRl(rl)
                .setVl(vl)
                .setRcoin(rcoin)
                .setParty(encodeText(info.get("party").toString()))
                .setUid(encodeText(UserInfo.getInstance().getUid()))
                .build();

        // Saved as the current role so uploadOnlineTime can read its sid, rid and rl later.
        ChannelManager.getInstance().setRole_info(info);
        return userInfo;
    }


    public void initStartTime(){
        // The session id is taken from the first call only; later calls keep it and move only
        // startTime.
        if(initTimeID < 0){
            initTimeID = TimeUtil.unixTime();
        }
        startTime = TimeUtil.unixTime();
    }

    /**
     * 上报在线时长处理
     */
    public void uploadOnlineTime(){
        // Elapsed time in TimeUtil.unixTime units. For example, a start of 1000 and a current
        // value of 1600 give 600. This is computed before the guard, so with unset fields it is
        // only logged.
        long onlineTime = TimeUtil.unixTime() - startTime;
        Log.i("Current : " + TimeUtil.unixTime() + " - " + startTime + " = " + onlineTime);
        Log.d("Online Time : " + onlineTime);
        // Both fields must already be set. Otherwise the call just starts timing and sends
        // nothing, so the first call without initStartTime only starts the clock.
        if(initTimeID > 0 && startTime > 0){
            try {
                String sid = "";
                String rid = "";
                int rl = 0;
                // End time of the interval, sent as st after narrowing to int.
                long et = TimeUtil.unixTime();
                // Uses the role saved by the last getUserInfo. Each key is optional, and a missing
                // one leaves "" or 0.
                if(ChannelManager.getInstance().getRole_info() != null){
                    if(ChannelManager.getInstance().getRole_info().containsKey("sid")){
                        sid = encodeText(ChannelManager.getInstance().getRole_info().get("sid").toString());
                    }
                    if(ChannelManager.getInstance().getRole_info().containsKey("rid")){
                        rid = encodeText(ChannelManager.getInstance().getRole_info().get("rid").toString());
                    }
                    if(ChannelManager.getInstance().getRole_info().containsKey("rl")){
                        rl = Integer.valueOf(ChannelManager.getInstance().getRole_info().get("rl").toString());
                    }
                }
                // lifeid is initTimeID in decimal, so every report in one process shares it.
                FxReportData.FxSDKPushLogDur data = getDurInfo(sid,rid,rl,(int)onlineTime,(int)et,String.valueOf(initTimeID));
                // Encoded the same way as okHttpGet, so the stored string can be used as the query
                // as-is.
                String enData = Uri.encode(new String(Base64.encode(data.toByteArray(),Base64.NO_WRAP)));
                // Type 1 stores the payload before sending so it survives a failed request.
                startOnlineTime(1,enData);
            }catch (Exception e){
                e.printStackTrace();
                Log.i("onUploadOnlineTime Fail , Error : " + e.getMessage());
            }
        }else{
            initStartTime();
            Log.i("onUploadOnlineTime Fail , Time or ID Error , ID : " + initTimeID+" , StartTime : "+ startTime);
        }
    }

    /**
     * 开始在线时长上传任务
     * @param type 1 为新产生的数据（先保存到本地），2 为重传本地保存的数据
     * @param str
     */
    private void startOnlineTime(final int type, final String str){
        // Type 1 is a new measurement and is saved locally first; type 2 resends the stored one.
        // There is a single storage slot, so each new save replaces the previous payload.
        Log.d("uploadData Start , Type : [ OnlineTime ]");

        // Saving happens before the request starts, so the data is on disk even if the process
        // ends mid-request.
        if(type == 1){
            savaOnlineTimeInfo(str);
        }
        TextHttpResponseHandler handler = new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if(type == 1){
                    initStartTime();
                }
                delOnlineTimeInfo();
                Log.i("uploadData OnlineTime Success");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if(type == 1){
                    initStartTime();
                }
                Log.i("uploadData OnlineTime Fail");
            }
        };
        // The encoded payload is the whole query of the /dur request. For type 1, both outcomes
        // restart the interval. Only success deletes the stored payload, which leaves a failed one
        // for retryOnlineTime.
        OkHttpClientInstance.getInstance().get(url + "/dur?"+str, null, new OkHttpInterface.CallBack() {
            @Override
            public void onSuccess(int reqCode, Call call, Response response, String result) {
                // Restarting on success as well as on failure means the next report counts only
                // time after this upload attempt, never time already sent.
                if(type == 1){
                    initStartTime();
                }
                // Removes whatever sits in the slot, which for type 2 is the payload just resent.
                delOnlineTimeInfo();
                Log.i("uploadData OnlineTime Success");
            }

            @Override
            public void onFailure(int reqCode, Call call, String errorMsg) {
                if(type == 1){
                    initStartTime();
                }
                Log.i("uploadData OnlineTime Fail");
            }
        });
    }

    /**
     * 上传本地保存的时长信息
     */
    public void retryOnlineTime(Activity activity){

        // With no activity, nothing is read or resent.
        if(activity == null){
            return;
        }
        SharedPreferences sp = activity.getSharedPreferences("onlineTimeInfo", Context.MODE_PRIVATE);
        // Reads the one saved payload; an empty string counts as nothing to resend.
        if(sp.contains("data")){
            String s = sp.getString("data","");
            if(!TextUtils.isEmpty(s)){
                // Type 2 leaves startTime alone, so a retry does not disturb a measurement in
                // progress.
                startOnlineTime(2,s);
            }
        }
    }

    /**
     * 保存在线时间信息
     * @param msg
     */
    private void savaOnlineTimeInfo(String msg){
        try {
            // Without the init activity, the payload is not stored and cannot be retried later.
            Activity act = YH_Common.getInstance().getInitContext();
            if (act == null) {
                return;
            }
            SharedPreferences sp = act.getSharedPreferences("onlineTimeInfo", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("data", msg);
            // apply writes to disk in the background, and this call returns before the write
            // finishes.
            editor.apply();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 删除在线时间信息
     */
    private void delOnlineTimeInfo(){
        // Uses the same preferences file and key as the save and retry paths.
        Activity act = YH_Common.getInstance().getInitContext();
        if (act == null) {
            return;
        }
        SharedPreferences sp = act.getSharedPreferences("onlineTimeInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove("data");
        editor.apply();
    }

    // 编码处理方法，目前原样返回
    private String encodeText(String msg){
        return msg;
    }
}
