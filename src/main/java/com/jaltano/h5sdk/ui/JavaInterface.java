/*
 * Bridges a web game running in a WebView to the native platform SDK. The page calls the
 * @JavascriptInterface methods, which forward to BN_Platform (and to YH_Platform for task events)
 * with the shared activity, and the SDK's ICallback result codes become small JSON replies that
 * carry ret and msg. Every reply goes through sendMessage, which calls the JavaScript function
 * named in onInit with a TYPE string and the JSON text, on the main thread, in the shared web
 * view. setActivity and setWebView must run before the page uses the bridge, and onInit must run
 * before any reply can reach the page, because until then the stored function name is null and
 * sendMessage drops the message.
 */
package com.jaltano.h5sdk.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.jaltano.h5sdk.webview.WebViewBase;
import com.jaltano.sdk.platform.BN_Platform;

import java.util.HashMap;

import org.json.JSONObject;

import prj.iyinghun.platform.sdk.YH_Platform;
import prj.iyinghun.platform.sdk.common.Log;
import prj.iyinghun.platform.sdk.iapi.ICallback;

public class JavaInterface {

    public static final String INTERFACE_NAME="android";
    public static final String ACCESS_TOKEN_URL="https://oauth.sdk-platform.example/oauth/token";
    /**
     * Held statically so every instance and every callback that runs later use the same activity
     * and web view, as set by setActivity and setWebView.
     */
    private static Activity mActivity;
    private static WebViewBase gameView;
    /**
     * Kept in a field because result code 2 passes this same callback back into login, so the
     * repeated login reports through the same handler.
     */
    private ICallback loginCallBack;
    /**
     * Name of the page's JavaScript function that receives every reply. onInit sets it and each
     * callback method reads it. It is static, so a new bridge instance still reaches the same page
     * function.
     */
    private static String onCallback;

    public static void setActivity(Activity activity){
        mActivity=activity;
    }

    public static void setWebView(WebViewBase webView){
        gameView=webView;
    }

    /**
     * Each value is passed as the first argument to the page function, so one JavaScript handler
     * can tell the kinds of reply apart.
     */
    public class TYPE{
        public static final String INIT="init";
        public static final String LOGIN="login";
        public static final String SWITCH_ACCOUNT="switch_account";
        public static final String LOGOUT="logout";
        public static final String LOGIN_RSP="login_rsp";
        public static final String SDK_INFO="get_sdk_info";
        public static final String USER_INFO="user_info";
        public static final String PAY="pay";
    }

    /**************************************
     * 初始化
     ***************************************/
    @JavascriptInterface
    public void onInit(int debugFlag,String function){
        // Stored before initCallBack runs, because initCallBack sends its reply through this name.
        onCallback=function;
        Log.d("YH_onInit");
        /**HTML回调**/
        initCallBack(1,"初始化成功");
    }

    /**************************************
     * 登录
     ***************************************/
    @JavascriptInterface
    public void onLogin(){
        Log.d("YH_onLogin");

        // One callback handles every login-related result. Code 0 sends a login reply, 2 starts
        // login again with this callback, 5 sends a switch_account reply, 6 sends a logout reply,
        // and any other code sends a failed login reply with empty extra, uid and sid.
        loginCallBack=new ICallback() {
            @Override
            public void onFinished(int resultCode,final JSONObject jsonObject) {
                if(resultCode==0){
                    //登录成功
                    String uid="";
                    // The has checks leave uid and extra as empty strings when the SDK result
                    // lacks those keys.
                    if(jsonObject.has("uid")){
                        uid=jsonObject.optString("uid");
                    }
                    String ext="";
                    if(jsonObject.has("extra")){
                        ext=jsonObject.optString("extra");
                    }
                    // optString gives an empty string when sid is missing, so the reply always
                    // carries a sid field.
                    String sid=jsonObject.optString("sid");
                    /**HTML回调**/
                    loginCallBack(TYPE.LOGIN,1,"登录成功",ext,uid,sid);
                }else if(2==resultCode){
                    //绑定成功 调用登录接口
                    BN_Platform.getInstance().login(mActivity,loginCallBack);
                }else if(5==resultCode){
                    //切换账号成功
                    String uid="";
                    if(jsonObject.has("uid")){
                        uid=jsonObject.optString("uid");
                    }
                    String ext="";
                    if(jsonObject.has("extra")){
                        ext=jsonObject.optString("extra");
                    }
                    String sid=jsonObject.optString("sid");
                    /**HTML回调*/
                    loginCallBack(TYPE.SWITCH_ACCOUNT,1,"切换登录成功",ext,uid,sid);
                }else if(6==resultCode){
                    //退出登录成功
                    logoutCallBack(1,"注销成功");
                }else{
                    //登录失败
                    loginCallBack(TYPE.LOGIN,0,"登录失败","","","");
                }
            }
        };

        // login only starts the flow. Results arrive later in onFinished above, so this method
        // returns before any reply reaches the page.
        BN_Platform.getInstance().login(mActivity, loginCallBack);
    }


    /**************************************
     * 获取SDK信息
     ***************************************/
    @JavascriptInterface
    public void getSDKConfigInfo(){
        // Calls the three bridge getters directly, so each of them also writes its own log line.
        String gameID=getGameID();
        String channelID=getChannelID();
        String appID=getAppID();
        try {
            JSONObject info=new JSONObject();
            // On success the page receives a call such as
            // fn('get_sdk_info','{"ret":1,"msg":"Success","gameID":...}').
            info.put("ret",1);
            info.put("msg","Success");
            info.put("gameID",gameID);
            info.put("channelID",channelID);
            info.put("appID",appID);
            /**HTML回调*/
            sendMessage(onCallback,TYPE.SDK_INFO,info.toString());
        }catch (Exception e){
            // If building the object throws, a fixed JSON with ret 2 and empty IDs is sent
            // instead, so the page still gets exactly one reply.
            e.printStackTrace();
            /**HTML回调*/
            sendMessage(onCallback,TYPE.SDK_INFO,"{\"ret\":2,\"msg\":\"Fail\",\"gameID\":\"\",\"channelID\":\"\",\"appID\":\"\"}");
        }

    }

    /**************************************
     * 获取游戏ID
     ***************************************/
    @JavascriptInterface
    public String getGameID() {
        // Returns its value straight to the calling script, unlike most bridge methods, which
        // reply later through sendMessage.
        Log.d("YH_getGameID");
        return BN_Platform.getInstance().getGameID();
    }

    /**************************************
     * 获取渠道ID
     ***************************************/
    @JavascriptInterface
    public String getChannelID() {
        Log.d("YH_getChannelID");
        return BN_Platform.getInstance().getChannelID();
    }

    /**************************************
     * 获取appID
     ***************************************/
    @JavascriptInterface
    public String getAppID() {
        Log.d("YH_getAppID");
        return BN_Platform.getInstance().getAppID();
    }

    /**************************************
     * 文本拷贝
     ***************************************/
    @JavascriptInterface
    public void copyText(String text) {
        // If the clipboard service is not available, the text is not copied and no toast is shown.
        ClipboardManager cmb = (ClipboardManager) mActivity
                .getSystemService(Context.CLIPBOARD_SERVICE);
        if (cmb != null) {
            cmb.setText(text);
            Toast.makeText(mActivity, "复制成功", Toast.LENGTH_SHORT).show();
        }
    }

    /**************************************
     * 登录数据回传
     ***************************************/
    @JavascriptInterface
    public void onLoginRsp(String rspData) {
        Log.d("YH_onLoginRsp");
        // Only result code 7 counts as accepted. Any other code sends ret 0, and the message tells
        // the page to send the player back to login.
        BN_Platform.getInstance().onLoginRsp(rspData, new ICallback() {
            @Override
            public void onFinished(int resultCode, JSONObject jsonObject) {
                if(resultCode==7){
                    //回传数据成功
                    /**HTML回调*/
                    loginRspCallBack(1,"回传成功  , 可进入游戏");
                }else{
                    //回传数据失败
                    /**HTML回调*/
                    loginRspCallBack(0,"回传失败 , 引导玩家进行重新登录");
                }
            }
        });
    }

    /**************************************
     * 登出
     ***************************************/
    @JavascriptInterface
    public void onLogout()
    {
        Log.d("YH_onLogout");
        // Only code 21 is success here. The login callback also sends a logout reply when it
        // receives code 6, so logout replies can come from either path.
        BN_Platform.getInstance().logout(mActivity, new ICallback() {
            @Override
            public void onFinished(int resultCode, JSONObject jsonObject) {

                if(resultCode==21){
                    //注销成功
                    /**HTML回调*/
                    logoutCallBack(1,"注销成功");
                }else{
                    //注销失败
                    /**HTML回调*/
                    logoutCallBack(0,"注销失败");
                }
            }
        });
    }


    /**************************************
     * 创建角色上报
     ***************************************/
    @JavascriptInterface
    public void onUploadCreateRole( String userInfo) {
        Log.d("YH_onUploadCreateRole");
        // getUploadUserInfo turns the page's JSON field names into the short keys the report
        // methods take.
        BN_Platform.getInstance().onUploadCreateRole(mActivity, getUploadUserInfo(userInfo));
    }



    /**************************************
     * 登录数据上报
     * <p>
     * 参数名         说明
     * -----------------------------
     * uid           手机上玩家的唯一标示
     * rid           角色id
     * rn            角色名
     * rl            角色等级
     * rcoin         剩余游戏币
     * vl            VIP等级
     * sid           服务器id
     * sn            服务器名称
     * party         工会
     * rctime        角色创建时间
     ***************************************/
    @JavascriptInterface
    public void onLoginRoleInfo(String userInfo) {
        Log.d("YH_onLoginRoleInfo");
        BN_Platform.getInstance().onLoginRoleInfo(mActivity, getUploadUserInfo(userInfo));
    }

    /**************************************
     * 用户信息变更上报
     *
     * 参数名         说明
     * --------------------------------
     * uid           手机上玩家的唯一标示
     * rid           角色id
     * rn            角色名
     * rl            角色等级
     * rcoin         剩余游戏币
     * vl            VIP等级
     * sid           服务器id
     * sn            服务器名称
     * party         工会
     ***************************************/
    @JavascriptInterface
    public void onUpdateRoleInfo(String userInfo) {
        Log.d("YH_onUpdateRoleInfo");
        BN_Platform.getInstance().onUpdateRoleInfo(mActivity, getUploadUserInfo(userInfo));
    }


    /**************************************
     * 任务事件上报，任务名取自task字段
     * ***************************************/
    @JavascriptInterface
    public void onReportTaskEvent(String userInfo) {
        // The task name stays empty if userInfo does not parse. The event is still reported, and
        // getUploadUserInfo then returns an empty map for the same text.
        String jsonTaskName="";
        try {
            JSONObject jobj=new JSONObject(userInfo);
            jsonTaskName=jobj.optString("task","");
        }catch (Exception e){
            e.printStackTrace();
        }
        YH_Platform.getInstance().onReportTaskEvent(mActivity, jsonTaskName,
                getUploadUserInfo(userInfo));
    }


    /**************************************
     * 购买上报,背包购买道具
     ***************************************/
    @JavascriptInterface
    public void onBuyItem(String userInfo,
                          String productInfo) {
        Log.d("YH_onBuyItem");
        // Both helpers return partial or empty maps instead of throwing, so the purchase is
        // reported even when either string fails to parse.
        BN_Platform.getInstance().onBuyItem(
                mActivity,
                getUploadUserInfo(userInfo),
                getUploadProductInfo(productInfo));
    }

    /**************************************
     * 支付
     ***************************************/
    @JavascriptInterface
    public void onPay(String  orderInfo) {
        Log.d("YH_onPay");
        // The order is built and submitted on the main thread, because JavaScript interface calls
        // arrive on a background thread of the WebView.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // If orderInfo is not valid JSON, the exception is only printed. buy is not
                // called, and the page receives no pay reply.
                try {
                    JSONObject jsonObject=new JSONObject(orderInfo);
                    HashMap<String,Object> orderMap=new HashMap<String,Object>();
                    // Every field goes through getJsonKey, so a missing key becomes an empty
                    // string and a number becomes its text; for example, amount 6 is sent as "6".
                    String cpOrderId=getJsonKey(jsonObject,"cp_order_id");
                    orderMap.put("cp_order_id",cpOrderId);
                    String roleId=getJsonKey(jsonObject,"role_id");
                    orderMap.put("role_id",roleId);
                    String roleName=getJsonKey(jsonObject,"role_name");
                    orderMap.put("role_name",roleName);
                    String roleLevel=getJsonKey(jsonObject,"role_level");
                    orderMap.put("role_level",roleLevel);
                    String vipLevel=getJsonKey(jsonObject,"vip_level");
                    orderMap.put("vip_level",vipLevel);
                    String serverId=getJsonKey(jsonObject,"server_id");
                    orderMap.put("server_id",serverId);
                    String serverName=getJsonKey(jsonObject,"server_name");
                    orderMap.put("server_name",serverName);
                    String amount=getJsonKey(jsonObject,"amount");
                    orderMap.put("amount",amount);

                    String productCount=getJsonKey(jsonObject,"product_count");
                    orderMap.put("product_count",productCount);

                    /**商品名称*/
                    String productName=getJsonKey(jsonObject,"product_name");
                    orderMap.put("product_name",productName);

                    /**商品类型*/
                    String productType=getJsonKey(jsonObject,"product_type");
                    orderMap.put("product_type",productType);

                    /**cp商品ID*/
                    String productId=getJsonKey(jsonObject,"product_id");
                    orderMap.put("product_id",productId);

                    /**商品描述*/
                    String pdesc=getJsonKey(jsonObject,"product_desc");
                    // The page's product_desc is stored under desc. It is the only key in this
                    // order map whose name differs from the page's key.
                    orderMap.put("desc",pdesc);

                    /**比例*/
                    String rate=getJsonKey(jsonObject,"rate");
                    orderMap.put("rate",rate);

                    /**cp后台通知充值结果的通知地址*/
                    String notifyUrl=getJsonKey(jsonObject,"notify_url");
                    orderMap.put("notify_url",notifyUrl);

                    // Result code 32 sends ret 1, code 34 sends ret 2 (cancelled), and any other
                    // code sends ret 0. The jsonObject inside onFinished is the SDK's result,
                    // which shadows the parsed order of the same name.
                    BN_Platform.getInstance().buy(mActivity, orderMap,new ICallback() {
                        @Override
                        public void onFinished(int resultCode, JSONObject jsonObject) {
                            if(resultCode==32){
                                //支付成功
                                /**HTML回调*/
                                payCallBack(1,"支付成功");
                            }else if(resultCode==34){
                                //支付取消
                                /**HTML回调*/
                                payCallBack(2,"支付取消");
                            }else{
                                //支付失败
                                String msg="";
                                // Uses the SDK's msg when the result has one, and otherwise the
                                // fixed failure text.
                                if(jsonObject.has("msg")){
                                    msg=jsonObject.optString("msg","支付失败");
                                }else{
                                    msg="支付失败";
                                }
                                /**HTML回调*/
                                payCallBack(0,msg);
                            }
                        }
                    });
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    @JavascriptInterface
    public void onExit(){

    }

    @JavascriptInterface
    public void onShowGameSpirit(){
        // Runs on the UI thread, because bridge calls arrive on a background thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("YH_onShowGameSpirit");
                BN_Platform.getInstance().showGameSpirit(mActivity);
            }
        });
    }

    /**
     * Maps the page's field names to the short keys used in reports, such as role_id to rid,
     * role_name to rn, remain_coin to rcoin and role_ctime to rctime. A missing field becomes an
     * empty string. If the text does not parse, the map comes back empty rather than null, because
     * the parse fails before any put.
     */
    public HashMap<String,Object> getUploadUserInfo(String userInfo){

        HashMap<String,Object> map=new HashMap<String,Object>();
        try {
            JSONObject jobj=new JSONObject(userInfo);
            String  uid=getJsonKey(jobj,"uid");
            map.put("uid",uid);

            String rid=getJsonKey(jobj,"role_id");
            map.put("rid",rid);

            String rn=getJsonKey(jobj,"role_name");
            map.put("rn",rn);

            String rl=getJsonKey(jobj,"role_level");
            map.put("rl",rl);

            String  vl=getJsonKey(jobj,"vip_level");
            map.put("vl",vl);

            String sid=getJsonKey(jobj,"server_id");
            map.put("sid",sid);

            String   sn=getJsonKey(jobj,"server_name");
            map.put("sn",sn);

            String rcoin=getJsonKey(jobj,"remain_coin");
            map.put("rcoin",rcoin);

            String party=getJsonKey(jobj,"party");
            map.put("party",party);

            String rctime=getJsonKey(jobj,"role_ctime");
            map.put("rctime",rctime);
        }catch (Exception e){
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Builds the product map for onBuyItem. For example, {"coin":10} gives isPay true, isGain
     * false, coin "10" and empty strings for the other fields. If the text does not parse, the map
     * is empty and has no isPay or isGain key at all.
     */
    public HashMap<String,Object> getUploadProductInfo(String productInfo){
        HashMap<String,Object> map=new HashMap<String,Object>();

        try {
            JSONObject jsonObject=new JSONObject(productInfo);
            // isPay is true when fromPay is missing, and optBoolean also falls back to true when
            // the value is not a boolean.
            boolean isPay=true;
            if(jsonObject.has("fromPay")){
                isPay=jsonObject.optBoolean("fromPay",true);
            }else{
                isPay=true;
            }
            map.put("isPay",isPay);

            // isGain defaults the other way: it is false when the key is missing or the value is
            // not a boolean.
            boolean isGain=true;
            if(jsonObject.has("isGain")){
                isGain=jsonObject.optBoolean("isGain",false);
            }else{
                isGain=false;
            }
            map.put("isGain",isGain);

            String coin=getJsonKey(jsonObject,"coin");
            map.put("coin",coin);

            String rcoin=getJsonKey(jsonObject,"remain_coin");
            map.put("rcoin",rcoin);

            String icount=getJsonKey(jsonObject,"item_count");
            map.put("icount",icount);

            String idecs=getJsonKey(jsonObject,"item_desc");
            map.put("idecs",idecs);

            String iname=getJsonKey(jsonObject,"item_name");
            map.put("iname",iname);

            String aname=getJsonKey(jsonObject,"action_name");
            map.put("aname",aname);
        }catch (Exception e){
            e.printStackTrace();
        }

        return map;
    }

    @JavascriptInterface
    public void onOpenGameUrl(){
        // Shows an input dialog. On confirm, the typed text is loaded in the game web view exactly
        // as entered.
        final EditText editText = new EditText(mActivity);
        AlertDialog.Builder inputDialog = new AlertDialog.Builder(mActivity);
        inputDialog.setTitle("输入要跳转的游戏链接").setIcon(android.R.drawable.ic_dialog_info).setView(editText);
        inputDialog.setPositiveButton("确定",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The load is posted, so it runs after onClick returns, which means the
                        // dialog is dismissed before the new address starts loading.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                gameView.loadUrl(editText.getText().toString());
                            }
                        });
                        dialog.dismiss();
                    }
                });
        inputDialog.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        inputDialog.show();
    }

    /**
     * Returns the value as text, or an empty string when the key is absent; for example,
     * {"role_level":5} with key role_level gives "5".
     */
    public String getJsonKey(JSONObject jsonObject,String key){
        String value="";
        if(jsonObject.has(key)){
            value=jsonObject.optString(key,"");
        }else{
            value="";
        }
        return value;
    }
    /**************************************
     * HTML回调方法
     ***************************************/

    public void sendMessage(final String function,final String type,final String data){
        // Accepts only a dotted chain of Java-style identifiers, such as cb or game.sdk.onMsg,
        // because the name is placed in the script unquoted. A null name (before onInit) also
        // stops here.
        if(!isFunctionName(function)){
            Log.d("YH_sendMessage invalid callback name");
            return;
        }
        // With no web view set, the reply is dropped without any log.
        if(gameView!=null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    //转义后放入单引号字符串，避免数据内容破坏脚本
                    String escapedData=String.valueOf(data).replace("\\","\\\\").replace("'","\\'").replace("%","%25");
                    // For type "pay" and data {"ret":1} this builds
                    // javascript:fn('pay','{"ret":1}'). Backslashes are doubled before quotes get
                    // escaped, so the backslash added before a quote is not doubled again. The web
                    // view percent-decodes a javascript: address, so each % is sent as %25.
                    String callJS="javascript:"+function+"('"+type+"'"+",'"+escapedData+"')";
                    // loadUrl with a javascript: address runs the script in the page that is
                    // already loaded and does not navigate away from it.
                    gameView.loadUrl(callJS);
                }
            });
        }
    }

    /**
     * The -1 limit on split keeps empty parts, so names such as "a.", ".a" or "a..b" fail. A name
     * such as "a.b()" fails at the bracket. isIdentifierIgnorable also rejects format and control
     * characters that Java identifiers allow but that would be invisible in the script text.
     */
    private static boolean isFunctionName(String name){
        if(name==null||name.isEmpty()){
            return false;
        }
        for(String part:name.split("\\.",-1)){
            if(part.isEmpty()||!Character.isJavaIdentifierStart(part.charAt(0))
                    ||Character.isIdentifierIgnorable(part.charAt(0))){
                return false;
            }
            for(int i=1;i<part.length();i++){
                char c=part.charAt(i);
                if(!Character.isJavaIdentifierPart(c)||Character.isIdentifierIgnorable(c)){
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * 初始化回调
     * */
    public void initCallBack(int flag,String msg){
        // Sends a reply such as {"ret":1,"msg":...} with type init.
        JSONObject jsonObject=new JSONObject();
        try{
            jsonObject.put("ret",flag);
            jsonObject.put("msg",msg);
            sendMessage(onCallback,TYPE.INIT,jsonObject.toString());
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * 登录回调
     * @param type 登录或者切换登录
     * @param flag 结果值 ，1成功，0失败
     * @param msg 提示文字
     * @param ext 扩展属性
     * @param uid 用户id
     * @param sid  用户token
     *
     *
     * */
    public void loginCallBack(String type,int flag, String msg, String ext,String uid, String sid){
        // type is either login or switch_account. The reply always has all five fields, with empty
        // strings where the login result had no value.
        JSONObject object=new JSONObject();
        try{
            object.put("ret",flag);
            object.put("msg",msg);
            object.put("extra",ext);
            object.put("uid",uid);
            object.put("sid",sid);
            sendMessage(onCallback,type,object.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 退出登录回调
     * @param stateFlag 结果值，1成功，0失败
     * @param msg 提示文字
     *
     */
    public void logoutCallBack(int stateFlag,String msg){
        JSONObject object=new JSONObject();
        try{
            object.put("ret",stateFlag);
            object.put("msg",msg);
            sendMessage(onCallback,TYPE.LOGOUT,object.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 登录校验接口回调
     * @param stateFlag 结果值，1成功，0失败
     * @param msg 提示文字
     *
     */
    public void loginRspCallBack(int stateFlag,String msg){
        JSONObject object=new JSONObject();
        try{
            object.put("ret",stateFlag);
            object.put("msg",msg);
            sendMessage(onCallback,TYPE.LOGIN_RSP,object.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * 获取用户信息回调
     * @param stateFlag 结果值1成功，0失败
     * @param msg 提示文字
     * @param loginRspData 校验接口的数据
     * */
    public void getUserInfoCallBack(int stateFlag,String msg,String user_id,JSONObject loginRspData){
        // loginRspData is nested as a JSON object rather than as a string. If it is null,
        // org.json's put leaves the key out of the reply.
        JSONObject userInfo=new JSONObject();
        try {
            userInfo.put("ret",stateFlag);
            userInfo.put("msg",msg);
            userInfo.put("user_id",user_id);
            userInfo.put("loginRspData",loginRspData);
            sendMessage(onCallback,TYPE.USER_INFO,userInfo.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * 支付返回
     * @param ret 结果值，1成功，0失败，2取消
     * @param msg 提示文字
     * */
    public void payCallBack(int ret,String msg){
        // ret is 1 for paid, 0 for failed and 2 for cancelled, as set by the buy callback in
        // onPay.
        JSONObject object=new JSONObject();
        try{
            object.put("ret",ret);
            object.put("msg",msg);
            sendMessage(onCallback,TYPE.PAY,object.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
