/*
 * Binds the current SDK user, identified by UserInfo's uid, to a second "bn" account and keeps a
 * record of it. startBnBind either reuses a record stored in the app's private SharedPreferences
 * or runs a chain of asynchronous requests: getBnSignUpInfo fetches generated credentials,
 * startBnSignUp registers them and reports code 16, then bnUserBind posts the bind. Every bind
 * outcome ends in savaBnBindInfo, which stores the record with an isBind flag. It then mirrors the
 * record, minus the password, into a JSON file on external storage. All inputs come from the
 * ChannelManager, UserInfo and YH_Common singletons, so UserInfo's uid must be set before any
 * call.
 */
package prj.iyinghun.platform.sdk.manager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

import prj.iyinghun.platform.sdk.UserInfo;
import prj.iyinghun.platform.sdk.common.Cryptography;
import prj.iyinghun.platform.sdk.common.HttpParam;
import prj.iyinghun.platform.sdk.common.Log;
import prj.iyinghun.platform.sdk.common.RC4;
import prj.iyinghun.platform.sdk.common.TimeUtil;
import prj.iyinghun.platform.sdk.iapi.ICallback;
import prj.iyinghun.platform.sdk.network.YH_RetryRequest;

/** 账号绑定信息类  */
@SuppressLint("WrongConstant")
public class BnBindInfo {
    
    /**
     * Eagerly created shared instance; the class has no fields, so all state lives in preferences,
     * the external file and the singletons.
     */
    public final static BnBindInfo instance = new BnBindInfo();
    public static BnBindInfo getInstance() { return instance; }


    /** 存储绑定账号信息  */
    public void savaBnUserInfo(Activity mActivity, String userData) {
       
        // Expected form is "uid,name,encodedPassword"; parts after the third are ignored.
        // String.split drops trailing empty strings, so "1001,alice," yields only two parts and
        // fails the length check below.
        String[] userInfo = userData.split(",");

        if (userInfo.length < 3) {
            Log.e("Bind Account : BnUser Info Incomplete");
            return;
        }

        String bnUid           = userInfo[0];
        String bnUserName      = userInfo[1];
        String bnEncryPassword = userInfo[2];

        // Empty inner fields such as ",alice,QUJD" pass the length check but are caught here.
        if (TextUtils.isEmpty(bnUid) || TextUtils.isEmpty(bnUserName) || TextUtils.isEmpty(bnEncryPassword)) {
            Log.e("No Bind Information Exists");
            return;
        }

        try {

            // Set before decoding, so UserInfo keeps this bnUid even if the decode below throws.
            UserInfo.getInstance().setBnUid(bnUid);

            // The third field is Base64 text; the decoded bytes and the channel's pay sign go to
            // RC4.decry_RC4 to recover the password. The record is then saved as bound without any
            // bind request.
            byte[] encodePW     = Base64.decode(bnEncryPassword.getBytes(),Base64.DEFAULT);
            String bnPassword   = RC4.decry_RC4(encodePW, ChannelManager.getInstance().getPaySign());
            savaBnBindInfo(mActivity, true, UserInfo.getInstance().getUid(), bnUid, bnUserName, bnPassword, null);

        } catch (Exception e) { 
            e.printStackTrace();
            Log.e("Bind Info Data Exception");
        }
    }


    /** 账号绑定流程  */
    public void startBnBind() {

        // No target app key means binding is off for this channel, and the method returns without
        // logging.
        if (TextUtils.isEmpty(ChannelManager.getInstance().getToBnAppKey())) return;
        Log.i("Current ToBnAppKey : " + ChannelManager.getInstance().getToBnAppKey());

        // The init activity from YH_Common serves as the Context for the preferences lookup.
        final JSONObject localInfo = getBnBindInfo(YH_Common.getInstance().getInitContext(), UserInfo.getInstance().getUid());

        // No record, or one that failed to parse: the full chain runs, from fetching credentials
        // through sign-up to bind.
        if (localInfo == null) {

            getBnSignUpInfo(new ICallback() {
                @Override
                public void onFinished(int resultCode, final JSONObject resultObj) {
                    // 16 is the success code sent by startBnSignUp; both requests report failure
                    // as 17.
                    if ( resultCode == 16) {

                        String bnUid        = resultObj.optString("user_id");
                        String bnUserName   = resultObj.optString("user_name");
                        String bnPassword   = resultObj.optString("password");

                        // user_id is "" when the sign-up response content lacks it, and that empty
                        // value is what gets bound.
                        bnUserBind(bnUid, bnUserName, bnPassword);
                      
                    } else Log.d("BnSignUp Fail , Msg : " + resultObj.optString("msg"));
                }
            });
            return;

        } else {

            boolean isBind      = localInfo.optBoolean("isBind", false);
            String bnUid        = localInfo.optString("user_id");
            String bnUserName   = localInfo.optString("user_name");
            String bnPassword   = localInfo.optString("pass");

            // An incomplete record is deleted and the flow restarts. apply() updates the in-memory
            // preferences at once, so the recursive call finds no record and takes the sign-up
            // branch.
            if ( TextUtils.isEmpty(bnUid) ||
                    TextUtils.isEmpty(bnUserName) ||
                    TextUtils.isEmpty(bnPassword)) {

                removeBnBindInfo(YH_Common.getInstance().getInitContext(), UserInfo.getInstance().getUid());
                startBnBind();
                return;
            }

            // A record saved after a failed bind keeps isBind false, so the bind is retried with
            // the stored credentials and no new account is made.
            if (!isBind) {
                bnUserBind(bnUid, bnUserName, bnPassword);
            } else {
                // Already bound: only the external-storage copy is refreshed.
                sdSavaBnBindInfo(localInfo);
                Log.d("BnBindInfo Status : Uid = " + UserInfo.getInstance().getUid() + ",isBind = " + isBind);
            }
        }
    }


    /** 获取注册信息  */
    private void getBnSignUpInfo(final ICallback callback) {

        String appBnID      = ChannelManager.getInstance().getToBnAppKey();
        String jhChannel    = ChannelManager.getInstance().getJHChannel();

        // Fallback channel name, e.g. app ID "123" gives "bind_123".
        if (TextUtils.isEmpty(jhChannel)) jhChannel = "bind_" + ChannelManager.getInstance().getAppID();

        // The same timestamp string goes into both the signed text and the params; the server can
        // only match the sign if they agree.
        String time = TimeUtil.unixTimeString();

        Map<String,Object> extraDateMap = new HashMap<>();
        extraDateMap.put("android_sdk_level", ChannelManager.getInstance().getAndroidSDKLevel());
        extraDateMap.put("android_version", ChannelManager.getInstance().getAndroidVersion());
        extraDateMap.put("device_id", ChannelManager.getInstance().getDeviceId());
        extraDateMap.put("device_name", ChannelManager.getInstance().getDeviceName());
        extraDateMap.put("imei", ChannelManager.getInstance().getIMEI());
        extraDateMap.put("ad_id", ChannelManager.getInstance().getADID());
        extraDateMap.put("and_id", ChannelManager.getInstance().getAndroidID());
        extraDateMap.put("os", "Android");
        extraDateMap.put("jh_channel", jhChannel);
        extraDateMap.put("sdk_version", ChannelManager.getInstance().getMySDKVersion());

        // Device details travel as one JSON string in extra_data and are signed in that exact
        // serialized form.
        String extraData    = HttpParam.map2JsonString(extraDateMap);

        String bnJhSign     = "JH_SIGN_PLACEHOLDER";
        String bindSign     = null;
        // The signed text lists keys in alphabetical order with URL-encoded values. jh_sign is
        // included in the text but is not sent as a param. The MD5 of this text becomes "sign".
        // UTF-8 is a charset every Java platform must support, so the catch is not reached in
        // practice.
        try { bindSign = "extra_data="+ URLEncoder.encode(extraData,"UTF-8") +
                        "&jh_app_id="+ URLEncoder.encode(appBnID,"UTF-8") +
                        "&jh_channel="+ URLEncoder.encode(jhChannel,"UTF-8") +
                        "&jh_sign="+ bnJhSign +
                        "&time="+ URLEncoder.encode(time,"UTF-8"); } 
        catch (UnsupportedEncodingException e) {  e.printStackTrace(); }
        String sign = Cryptography.md5(bindSign);

        RequestParams params = new RequestParams();
        params.put("jh_app_id", appBnID);
        params.put("jh_channel", jhChannel);
        params.put("extra_data", extraData);
        params.put("time", time);
        params.put("sign", sign);

        String url = COMMON_URL.URL.GET_SIGN_UP_INFO;
        YH_RetryRequest.retryPost(url, params, 1, new TextHttpResponseHandler() {

            @Override public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Network failure is reported as 17 with a message object built by
                // MyCommon.jsonMsg.
                callback.onFinished(17, MyCommon.jsonMsg("\u83b7\u53d6\u6ce8\u518c\u4fe1\u606f\u5931\u8d25~"));
            }
            @Override public void onSuccess(int statusCode, Header[] headers, String responseString) {

                try {

                    // The response carries the generated user name and password, so it is not logged
                    Log.d("Request GetBnSignUpInfo Response Received");

                    JSONObject jsonObject = new JSONObject(responseString);
                    // This service marks success with ret 1; the bind endpoint below uses ret 0.
                    if (jsonObject.optInt("ret",0) == 1) {

                        // content is "name|pass"; the pipe is escaped because split takes a regex.
                        // Without a pipe, content[1] throws, and the catch reports 17.
                        String[] content = jsonObject.getString("content").split("\\|");

                        String name = content[0];
                        String pass = content[1];

                        // The callback is passed through, so the caller of getBnSignUpInfo only
                        // sees the final sign-up result.
                        startBnSignUp(name, pass, callback);

                    } else callback.onFinished(17, MyCommon.jsonMsg(jsonObject.optString("msg")));

                } catch (Exception exception) {
                    exception.printStackTrace();
                    callback.onFinished(17, MyCommon.jsonMsg("\u83b7\u53d6\u6ce8\u518c\u4fe1\u606f\u5f02\u5e38~"));
                }
            }
        });
    }


    /** 账号注册  */
    private void startBnSignUp(final String userName, final String password, final ICallback callback) {

        final String appBnID      = ChannelManager.getInstance().getToBnAppKey();
        String jhChannel    = ChannelManager.getInstance().getJHChannel();

        if (TextUtils.isEmpty(jhChannel)) jhChannel = "bind_" + ChannelManager.getInstance().getAppID();

        String time = TimeUtil.unixTimeString();

        Map<String,Object> extraDateMap = new HashMap<>();
        extraDateMap.put("android_sdk_level", ChannelManager.getInstance().getAndroidSDKLevel());
        extraDateMap.put("android_version", ChannelManager.getInstance().getAndroidVersion());
        extraDateMap.put("device_id", ChannelManager.getInstance().getDeviceId());
        extraDateMap.put("device_name", ChannelManager.getInstance().getDeviceName());
        extraDateMap.put("imei", ChannelManager.getInstance().getIMEI());
        extraDateMap.put("ad_id", ChannelManager.getInstance().getADID());
        extraDateMap.put("and_id", ChannelManager.getInstance().getAndroidID());
        extraDateMap.put("os", "Android");
        extraDateMap.put("jh_channel", jhChannel);
        extraDateMap.put("sdk_version", ChannelManager.getInstance().getMySDKVersion());

        String extraData = HttpParam.map2JsonString(extraDateMap);

        // Only a hash of the password is sent: signPass = md5(password + md5(password)). For
        // password "p", that is the MD5 of "p" followed by the MD5 hex of "p".
        String MD5Passwd    = password + Cryptography.md5(password);
        String signPass     = Cryptography.md5(MD5Passwd);

        String bnJhSign     = "JH_SIGN_PLACEHOLDER";

        String bindSign     = null;
        // Same scheme as the credential request, extended with need_uid, the password hash and
        // user_name in alphabetical order. user_name is appended without URL-encoding.
        try { bindSign = "extra_data="+ URLEncoder.encode(extraData,"UTF-8") +
                "&jh_app_id="+ URLEncoder.encode(appBnID,"UTF-8") +
                "&jh_channel="+ URLEncoder.encode(jhChannel,"UTF-8") +
                "&jh_sign="+ bnJhSign +
                "&need_uid="+1+
                "&password="+ signPass +
                "&time="+ URLEncoder.encode(time,"UTF-8") +
                "&user_name="+ userName; }
        catch (UnsupportedEncodingException e) { e.printStackTrace(); }
        String sign = Cryptography.md5(bindSign);

        RequestParams params = new RequestParams();
        params.put("jh_app_id", appBnID);
        params.put("jh_channel", jhChannel);
        params.put("extra_data", extraData);
        params.put("user_name", userName);
        params.put("password", signPass);
        params.put("time", time);
        // Must stay equal to the need_uid=1 inside the signed text, or the sign will not match.
        params.put("need_uid", 1);
        params.put("sign", sign);

        String url = COMMON_URL.URL.SIGN_UP;
        YH_RetryRequest.retryPost(url, params, 1, new TextHttpResponseHandler() {

            @Override public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                callback.onFinished(17, MyCommon.jsonMsg("\u7f51\u7edc\u51fa\u9519\u5566~"));
            }
            @Override public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.d("Request BnSignUp Response : " + responseString);

                try {

                    JSONObject jsonObject = new JSONObject(responseString);
                    if (jsonObject.optInt("ret",0) == 1) {

                        // If content is missing, optJSONObject returns null and has() throws; the
                        // catch then reports 17.
                        String userId = jsonObject.optJSONObject("content").has("user_id") ? jsonObject.optJSONObject("content"
                        ).optString("user_id") : "";

                        JSONObject registerInfo = new JSONObject();
                        registerInfo.put("user_name",userName);
                        // The plaintext password, not signPass, is handed on, because the bind
                        // record stores the plaintext.
                        registerInfo.put("password", password);
                        registerInfo.put("user_id",userId);

                        callback.onFinished(16, registerInfo);

                    } else {

                        // The server's msg is passed on when non-empty; otherwise a fixed failure
                        // message is sent.
                        if ( jsonObject.has("msg") && !TextUtils.isEmpty(jsonObject.optString("msg"))) {
                            callback.onFinished(17, MyCommon.jsonMsg(jsonObject.optString("msg")));
                        } else callback.onFinished(17, MyCommon.jsonMsg("\u6ce8\u518c\u5931\u8d25"));
                    }

                } catch (Exception exception) {
                    exception.printStackTrace();
                    callback.onFinished(17, MyCommon.jsonMsg("\u6ce8\u518c\u5f02\u5e38~"));
                }
            }
        });
    }


    /** 账号绑定  */
    private void bnUserBind(final String bnUid, final String bnNickName, final String bnPW) {

        // MyCommon.getSign evaluates the map before "sign" is put, so the signature covers the
        // five fields only. The full map is then converted by MyCommon.getMapString into request
        // params.
        Map<String,Object> signMap = new HashMap<>();

        signMap.put("gameId", ChannelManager.getInstance().getGameID());
        signMap.put("channelId", ChannelManager.getInstance().getChannelID());
        signMap.put("appId", ChannelManager.getInstance().getAppID());
        signMap.put("userId", UserInfo.getInstance().getUid());
        signMap.put("bnUid", bnUid);
        signMap.put("sign", MyCommon.getSign(signMap));

        RequestParams params = new RequestParams(MyCommon.getMapString(signMap));
        // Captured now because the callbacks run later and need a Context for preferences.
        final Activity mActivity = YH_Common.getInstance().getInitContext();

        YH_RetryRequest.retryPost(COMMON_URL.URL.BN_USER_BIND, params, 1, new TextHttpResponseHandler() {

            @Override public void onSuccess(int statusCode, Header[] headers, String responseString) {

                try {

                    Log.d("Request bnUserBind Response : " + responseString);

                    JSONObject jsonObject = new JSONObject(responseString);
                    // A missing ret defaults to 1, so it counts as failure; only ret 0 saves the
                    // record as bound.
                    if (jsonObject.optInt("ret",1) == 0) {

                        savaBnBindInfo(mActivity, true, UserInfo.getInstance().getUid(),
                                bnUid, bnNickName, bnPW, null);

                    } else {
                        // A failed bind still saves the credentials with isBind false, which makes
                        // the next startBnBind retry the bind rather than register again.
                        savaBnBindInfo(mActivity, false, UserInfo.getInstance().getUid(),
                                bnUid, bnNickName, bnPW, null);
                    }

                } catch (Exception exception) {
                    exception.printStackTrace();

                    Log.d("BnUserBind Fail...");

                    savaBnBindInfo(mActivity, false, UserInfo.getInstance().getUid(),
                            bnUid, bnNickName, bnPW, null);
                }
            }
            @Override public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                Log.d("Request BnUserBind Fail...");

                savaBnBindInfo(mActivity, false, UserInfo.getInstance().getUid(),
                        bnUid, bnNickName, bnPW, null);
            }
        });
    }



    /** 获取账号绑定信息  */
    private JSONObject getBnBindInfo(Activity mActivity, String uid) {

        // One preferences file per app ID; each key is an SDK uid and each value is the record as
        // a JSON string.
        SharedPreferences bnBindInfo = mActivity.getSharedPreferences(
                ChannelManager.getInstance().getAppID(),
                Context.MODE_PRIVATE);

        String bindInfo = bnBindInfo.getString(uid,"");

        if ( !TextUtils.isEmpty(bindInfo)) {

            try {

                JSONObject bnSignUpObject = new JSONObject(bindInfo);

                boolean isBind      = bnSignUpObject.optBoolean("isBind");
                String bnUid        = bnSignUpObject.optString("user_id");
                String bnUserName   = bnSignUpObject.optString("user_name");
                String bnPW         = bnSignUpObject.optString("pass");
                String appID        = bnSignUpObject.optString("app_id");
                String gameName     = bnSignUpObject.optString("game_name");
                String roleName     = bnSignUpObject.optString("role_name","");
                String serverId     = bnSignUpObject.optString("server_id","");
                String serverName   = bnSignUpObject.optString("server_name","");

                // Returns the parsed record as stored; the method returns null for a missing key
                // or unparsable JSON.
                return bnSignUpObject;

            } catch (Exception exception) {
                exception.printStackTrace();
                return null;
            }

        } else {
            return null;
        }
    }
    
    
    /** 存储账号绑定信息  */
    private void savaBnBindInfo(Activity mActivity, boolean isBind, String uid, String bnUid, String bnNickName,
            String bnPW, Map<String,Object> localInfo) {

        // Builds a fresh record each time, so role fields from an earlier save are lost unless
        // localInfo carries them again.
        try {

            JSONObject bindInfo = new JSONObject();
            bindInfo.put("isBind",isBind);

            bindInfo.put("user_id", bnUid);
            bindInfo.put("user_name", bnNickName);
            bindInfo.put("pass", bnPW);
            bindInfo.put("app_id", ChannelManager.getInstance().getAppID());
            // game_name is the app's label from the package manager; a lookup failure lands in the
            // catch and nothing is saved.
            bindInfo.put("game_name", mActivity.getPackageManager().getPackageInfo(mActivity.getApplication().getPackageName(), 0
                    ).applicationInfo.loadLabel(mActivity.getPackageManager()).toString());

            // Role keys rn, sid and sn map to role_name, server_id and server_name, each
            // defaulting to "". With null localInfo these fields are left out entirely.
            if (localInfo != null) {
                bindInfo.put("role_name", localInfo.containsKey("rn") ? localInfo.get("rn") : "");
                bindInfo.put("server_id", localInfo.containsKey("sid") ? localInfo.get("sid") : "");
                bindInfo.put("server_name", localInfo.containsKey("sn") ? localInfo.get("sn") : "");
            }

            SharedPreferences bnBindInfo = mActivity.getSharedPreferences( ChannelManager.getInstance().getAppID(), Context.MODE_PRIVATE);
          
            SharedPreferences.Editor editor = bnBindInfo.edit();
            // Overwrites any earlier record for this uid.
            editor.putString(uid, bindInfo.toString());

            // apply() writes to disk in the background but updates the in-memory map immediately,
            // so reads that follow see the new record.
            editor.apply();

            Log.d("BnBindInfo Sava Success , Uid : " + uid);

            // The external copy is written only after the private record; its own failures are
            // logged inside sdSavaBnBindInfo.
            sdSavaBnBindInfo(bindInfo);

        } catch (Exception exception) {
            exception.printStackTrace();
            Log.d("Sava BnBindInfo Fail , Data Exception");
        }
    }
    
    
    /** 更新账号绑定信息  */
    public void updateBnBindInfo(Activity mActivity, Map<String,Object> roleInfo) {

        // Role info is only merged into records that are bound and complete; anything else just
        // logs.
        String uid = UserInfo.getInstance().getUid();
       
        JSONObject bindInfo = getBnBindInfo(mActivity, uid);

        if (bindInfo != null) {

            boolean  isBind      = bindInfo.optBoolean("isBind");
            String bnUid         = bindInfo.optString("user_id");
            String bnUserName    = bindInfo.optString("user_name");
            String bnPW          = bindInfo.optString("pass");
            String appID         = bindInfo.optString("app_id");
            String gameName      = bindInfo.optString("game_name");

            // All six checks must pass, including a non-empty game_name, which every record from
            // savaBnBindInfo carries.
            if (isBind && !TextUtils.isEmpty(bnUid) && !TextUtils.isEmpty(bnUserName) &&
                    !TextUtils.isEmpty(bnPW) && !TextUtils.isEmpty(appID) && !TextUtils.isEmpty(gameName)) {

                if (roleInfo != null) {
                    savaBnBindInfo(mActivity, isBind, uid, bnUid, bnUserName, bnPW, roleInfo);
                } else 
                    Log.d("Update BnBindInfo Fail , Missing Parameters");

            } else 
                Log.d("Update BnBindInfo Fail , Missing Parameters");

        } else 
            Log.d("Current Account Does Not Exist BnBindInfo");
    }


    /** 删除账号绑定信息  */
    private void removeBnBindInfo(Activity activity, String uid) {

        try {

            SharedPreferences bnBindInfo = activity.getSharedPreferences(ChannelManager.getInstance().getAppID(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = bnBindInfo.edit();

            String bindInfo = bnBindInfo.getString(uid,"");

            if (!TextUtils.isEmpty(bindInfo)) {
                // The removal stays in the editor until apply() below, which clears it from memory
                // at once and from disk later.
                editor.remove(uid);

                editor.apply();

                Log.d("Remove BnBindInfo Success , UID : " + uid);
            } else 
                Log.d("Remove BnBindInfo Fail UID Does Not Exist, uid : " + uid);

            // The external copy is cleared whether or not the preferences held an entry.
            sdRemoveBnBindInfo(uid);

        } catch (Exception e) { 
            e.printStackTrace();
            Log.d("Remove BnBindInfo Fail , Data Exception"); 
        }
    }


    /** 获取SD卡账号绑定信息  */
    private JSONObject sdGetBnBindInfo(String uid) {

        try {

            StringBuilder returnString = new StringBuilder();

            // The file sits at the external storage root under a fixed folder whose last segment
            // is the MD5 hex of a constant, named after the app ID. Each file holds one JSON
            // object mapping each uid to its record.
            String filePath     = Environment.getExternalStorageDirectory() + "/accounthub/" + Cryptography.md5("bnBindInfo");
            String fileName     = ChannelManager.getInstance().getAppID();
            String appBnBindInfo = filePath + "/" + fileName;

            File file = new File(appBnBindInfo);

            // A missing file throws FileNotFoundException, which the catch turns into a null
            // result.
            BufferedReader bufferedReader = new BufferedReader(new FileReader(file));
            String line;
            
            while ((line = bufferedReader.readLine()) != null) returnString.append(line);

            bufferedReader.close();
            return new JSONObject(returnString.toString());

        } catch (Exception e) {
            e.printStackTrace();
            Log.d("Get SD Card BnBindInfo Fail , Data Exception");
        }

        return null;
    }

    
    /**  存储SD卡账号绑定信息 ; null 删除当前uid的信息 */
    private void sdSavaBnBindInfo(JSONObject bindInfo) {
        
        try {
            
            // Writes only when external storage is mounted; otherwise it logs and keeps the old
            // file.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

                JSONObject localBnBindInfo = sdGetBnBindInfo(UserInfo.getInstance().getUid());

                // A missing or unparsable file gives an empty map, so the write below replaces
                // whatever was there.
                if (localBnBindInfo == null) localBnBindInfo = new JSONObject();

                // null means delete. The entry removed is always the one for UserInfo's current
                // uid.
                if (bindInfo == null) {
                    localBnBindInfo.remove(UserInfo.getInstance().getUid());
                } else {
                    // The password stays in the app's private preferences; the shared copy leaves it out.
                    JSONObject sdBindInfo = new JSONObject(bindInfo.toString());
                    sdBindInfo.remove("pass");
                    // Stored as a string value rather than a nested object, so readers must parse
                    // twice.
                    localBnBindInfo.put(UserInfo.getInstance().getUid(), sdBindInfo.toString());
                }

                String filePath = Environment.getExternalStorageDirectory() + "/accounthub/" + Cryptography.md5("bnBindInfo");
                String fileName = ChannelManager.getInstance().getAppID();

                File dirFile = new File(filePath);
                // mkdirs creates the fixed folder and any missing parents on the first save.
                if (!dirFile.exists()) { dirFile.mkdirs(); }

                String file = filePath + "/" + fileName;
                
                // FileWriter truncates the file, so the whole uid map is rewritten each time.
                FileWriter fileWriter = new FileWriter(file);
                fileWriter.flush();
                fileWriter.write(localBnBindInfo.toString());
                fileWriter.close();

                Log.d("BnBindInfo SD Card Sava Success");

            } else Log.d("No Permission Read SD Card , Sava Fail");
            
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("Sava SD Card Fail , Data Exception");
        }
    }
    
    
    /** 更新SD卡账号绑定信息  */
    private void sdUpdateBnBindInfo(Map<String,Object> roleInfo) {

        try {

            String uid = UserInfo.getInstance().getUid();
            JSONObject localBnBindInfo = sdGetBnBindInfo(uid);

            // null when the file is missing or unreadable.
            if (localBnBindInfo != null) {

                if (localBnBindInfo.has(uid)) {

                    // The entry is a JSON string, as written by sdSavaBnBindInfo, so it is parsed
                    // a second time.
                    String bindInfoStr = localBnBindInfo.optString(uid);
                    JSONObject bindInfo = new JSONObject(bindInfoStr);

                    boolean isBind          = bindInfo.optBoolean("isBind");
                    String bnUid            = bindInfo.optString("user_id");
                    String bnUserName       = bindInfo.optString("user_name");
                    String bnPW             = bindInfo.optString("pass");
                    String appID            = bindInfo.optString("app_id");
                    String gameName         = bindInfo.optString("game_name");

                    if (isBind && !TextUtils.isEmpty(bnUid) && !TextUtils.isEmpty(bnUserName) &&
                            !TextUtils.isEmpty(bnPW) && !TextUtils.isEmpty(appID) && !TextUtils.isEmpty(gameName)) {

                        if (roleInfo != null) {

                            // Writes the parsed entry back unchanged through the normal save path.
                            sdSavaBnBindInfo(bindInfo);

                        } else Log.d("Update BnBindInfo Fail , Missing Parameters");
                    } else Log.d("Update BnBindInfo Fail , Missing Parameters");
                }
            } else Log.d("Current Game Does Not Exist BnBindInfo");

        } catch (Exception e) { 
            // Unlike the other catches, no stack trace is printed.
            Log.d("UpDate SD Card BnBindInfo Fail , Data Exception"); 
        }
    }

    
    /** 删除SD卡账号绑定信息  */
    private void sdRemoveBnBindInfo(String uid) {

        try {
           
            // A missing file gives null here, and optString then throws; the catch below only
            // logs.
            JSONObject localBnBindInfo = sdGetBnBindInfo(uid);

            String bindInfo = localBnBindInfo.optString(uid);

            if (!TextUtils.isEmpty(bindInfo)) {

                // Passing null deletes the entry for UserInfo's current uid, not for the uid
                // argument.
                sdSavaBnBindInfo(null);

                Log.d("Remove SD Card BnBindInfo Success");
            }
        } catch (Exception e) { 
            Log.d("Remove SD Card BnBindInfo Fail , Data Exception"); 
        }
    }
}
