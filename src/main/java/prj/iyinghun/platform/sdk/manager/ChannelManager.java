/*
 * Keeps process-wide channel state in one eager singleton. It holds static config read from a
 * Properties XML asset, device details read through the Context stored by init, and values that
 * the init response and reports write through setters. Config getters go through getChannelXml,
 * which loads the file on first use if init has not run. A failed load leaves an empty Properties,
 * so every key reads as "" and every boolean flag as false. The String getters pass their fields
 * through notNull, while the JSON, map, int and boolean getters return raw values. The device
 * getters that use mContext need init to have run first.
 */
package prj.iyinghun.platform.sdk.manager;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

import prj.iyinghun.platform.sdk.common.Log;
import prj.iyinghun.platform.sdk.params.YH_Params;

/**
 * 渠道配置与初始化返回的状态。
 * 配置来自 assets/yhsdk/config/channel.xml (java.util.Properties 的 XML 格式) ,
 * 其余字段由初始化返回 (YHSDK.sdkInitConfig) 与数据上报写入。
 * String 的 getter 不返回 null , 未设置时返回 "" (HttpProtobuf 的 setter 不接受 null)。
 */
@SuppressLint("StaticFieldLeak")
public class ChannelManager {

    private static final String CHANNEL_XML = "yhsdk/config/channel.xml";

    /**
     * Property keys exactly as they appear in channel.xml.
     */
    private static final String YH_GAME_ID = "YH_GAME_ID";
    private static final String YH_CHANNEL_ID = "YH_CHANNEL_ID";
    private static final String YH_APP_ID = "YH_APP_ID";
    private static final String YH_PAY_SIGN = "YH_PAY_SIGN";
    private static final String YH_SDK_VERSION = "YH_SDK_VERSION";
    private static final String JH_CHANNEL = "JH_CHANNEL";
    private static final String BN_APP_ID = "BN_APP_ID";
    private static final String BN_APP_KEY = "BN_APP_KEY";

    /**
     * Eager instance, so every caller shares the same state.
     */
    private static final ChannelManager instance = new ChannelManager();

    /** init() 传入的 Context , 供不带 Context 的 getter 使用 */
    private Context mContext;
    /**
     * Null until the first load. After that it is never null, even when the file failed to load.
     */
    private Properties channelProperties;

    /** 初始化返回写入的状态 */
    private String platform = "";
    private String toBnAppKey = "";
    private String h5GameUrl = "";
    private String gameSpiritUrl = "";
    private JSONObject initData;
    private boolean switchChannel;
    private int isChecking;
    private String orientation = "";
    private JSONArray replaceH5Url;
    private String gameVersion = "";
    private HashMap<String, Object> role_info;
    private boolean buyActivity;

    public static ChannelManager getInstance() {
        return instance;
    }

    /**
     * 读取渠道配置 , 并保留 context 供设备信息使用。每次调用都会重新读取配置文件。
     */
    public void init(Context context) {
        // Stored before the load so the getters without a Context work afterwards.
        mContext = context;
        // Replaces any Properties an earlier lazy load left behind, including the empty one from a
        // load attempted with no Context.
        loadChannelXml(context);
    }

    /**
     * 读取 channel.xml ; 文件缺失或格式错误时配置为空 , 所有 key 都返回 ""。
     */
    private void loadChannelXml(Context context) {
        // Filled locally and assigned after the try, so even a failed load leaves
        // channelProperties non-null.
        Properties properties = new Properties();
        try {
            // With a null context this line throws NullPointerException inside the try, and the
            // catch turns that into an empty config.
            InputStream in = context.getAssets().open(CHANNEL_XML);
            // loadFromXML closes the stream itself.
            properties.loadFromXML(in);
            Log.i("Load channel.xml Success");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Load channel.xml Fail : " + e.getMessage());
        }
        channelProperties = properties;
    }

    /**
     * 读取渠道配置中的 key ; 不存在时返回 ""。配置尚未读取时先用传入的 context 读取。
     */
    public String getChannelXml(Context context, String key) {
        // Lazy load for callers that run before init. The context passed in is used only here;
        // once a config is loaded it is ignored.
        if (channelProperties == null) {
            loadChannelXml(context);
        }
        return channelProperties.getProperty(key, "");
    }

    /**
     * Uses mContext, which is null before init. The lazy load then fails into an empty config, so
     * the result is "".
     */
    private String getChannelXml(String key) {
        return getChannelXml(mContext, key);
    }

    private boolean getChannelBoolean(String key) {
        // Boolean.parseBoolean is true only for "true" in any letter case, so "", "1", "yes" or a
        // missing key all give false.
        return Boolean.parseBoolean(getChannelXml(key));
    }

    private static String notNull(String value) {
        // Maps null to "", so the string getters keep their no-null rule even when a setter was
        // given null.
        return value == null ? "" : value;
    }

    /* ---------------- 渠道配置 ---------------- */

    public String getGameID() {
        // Like every getter in this group, this reads the key through mContext and gives "" when
        // the key is missing.
        return getChannelXml(YH_GAME_ID);
    }

    public String getChannelID() {
        return getChannelXml(YH_CHANNEL_ID);
    }

    public String getAppID() {
        return getChannelXml(YH_APP_ID);
    }

    public String getPaySign() {
        return getChannelXml(YH_PAY_SIGN);
    }

    public String getMySDKVersion() {
        return getChannelXml(YH_SDK_VERSION);
    }

    public String getJHChannel() {
        return getChannelXml(JH_CHANNEL);
    }

    public String getBnAppID() {
        return getChannelXml(BN_APP_ID);
    }

    public String getBnAppKey() {
        return getChannelXml(BN_APP_KEY);
    }

    /** 纯冰鸟渠道 : 不请求 YH 服务 */
    public boolean isPurePlatform() {
        return getChannelBoolean(YH_Params.SDKConfig.IS_PURE_BN);
    }

    /** 是否请求 YH 服务 */
    public boolean isRequestYh() {
        // This is the exact negation, so a missing or unreadable config counts as not pure and YH
        // services are requested.
        return !isPurePlatform();
    }

    public boolean isFxGame() {
        return getChannelBoolean(YH_Params.SDKConfig.IS_FX_GAME);
    }

    public boolean isChannelB() {
        return getChannelBoolean(YH_Params.SDKConfig.IS_CHANNEL_B);
    }

    /* ---------------- 设备信息 ---------------- */

    /**
     * IMEI ; 无 READ_PHONE_STATE 权限或系统不允许读取时返回 ""。
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public String getIMEI() {
        // Starts as "", so the path where the permission is not granted also returns "".
        String imei = "";
        try {
            // Checks the permission first, because getDeviceId throws SecurityException without
            // it.
            if (mContext.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                // getDeviceId may return null, and notNull below turns that into "". On newer
                // Android versions it throws SecurityException for ordinary apps, which the catch
                // handles.
                imei = tm.getDeviceId();
            }
        } catch (SecurityException e) {
            // The denied read is logged as a warning and the value reset, so the caller gets ""
            // rather than an exception.
            Log.w("getIMEI Fail : " + e.getMessage());
            imei = "";
        }
        return notNull(imei);
    }

    @SuppressLint("HardwareIds")
    public String getAndroidID() {
        // Settings.Secure.getString returns null when the setting is absent, and notNull maps that
        // to "".
        return notNull(Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    /** 设备 ID : IMEI , 取不到时使用 Android ID */
    public String getDeviceId() {
        // Example: with no phone permission getIMEI gives "", so the Android ID is returned; with
        // a readable IMEI the Android ID is never read.
        String imei = getIMEI();
        if (!imei.isEmpty()) {
            return imei;
        }
        return getAndroidID();
    }

    /** 广告 ID : 未接入广告 ID 服务 , 固定为 "" */
    public String getADID() {
        return "";
    }

    public String getDeviceName() {
        return notNull(Build.MODEL);
    }

    public String getAndroidVersion() {
        return notNull(Build.VERSION.RELEASE);
    }

    public int getAndroidSDKLevel() {
        // Returns the int API level, for example 29 on Android 10, unlike the version string from
        // getAndroidVersion.
        return Build.VERSION.SDK_INT;
    }

    public String getApkPackageName() {
        // Needs init to have stored a Context.
        return notNull(mContext.getPackageName());
    }

    /* ---------------- 初始化返回的状态 ---------------- */

    public String getPlatform() {
        return notNull(platform);
    }

    public void setPlatform(String platform) {
        // Setters store values as given, null included; the matching getter hides null by
        // returning "".
        this.platform = platform;
    }

    public String getToBnAppKey() {
        return notNull(toBnAppKey);
    }

    public void setToBnAppKey(String toBnAppKey) {
        this.toBnAppKey = toBnAppKey;
    }

    public String getH5GameUrl() {
        return notNull(h5GameUrl);
    }

    public void setH5GameUrl(String h5GameUrl) {
        this.h5GameUrl = h5GameUrl;
    }

    public String getGameSpiritUrl() {
        return notNull(gameSpiritUrl);
    }

    public void setGameSpiritUrl(String gameSpiritUrl) {
        this.gameSpiritUrl = gameSpiritUrl;
    }

    /** 初始化返回的完整数据 ; 未初始化时为 null */
    public JSONObject getInitData() {
        return initData;
    }

    public void setInitData(JSONObject initData) {
        this.initData = initData;
    }

    public boolean isSwitchChannel() {
        // This flag is not read from the config; it stays false until setSwitchChannel is called.
        return switchChannel;
    }

    public void setSwitchChannel(boolean switchChannel) {
        this.switchChannel = switchChannel;
    }

    public int getIsChecking() {
        // 0 until set; the value is stored and returned without any check.
        return isChecking;
    }

    public void setIsChecking(int isChecking) {
        this.isChecking = isChecking;
    }

    public String getOrientation() {
        // A String, unlike SdkInfo's int orientation; it is "" until set.
        return notNull(orientation);
    }

    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }

    /** H5 地址替换列表 (replace_lp) ; 未下发时为 null */
    public JSONArray getReplaceH5Url() {
        // Returns the stored JSONArray object itself, so changes a caller makes to it change the
        // stored list.
        return replaceH5Url;
    }

    public void setReplaceH5Url(JSONArray replaceH5Url) {
        this.replaceH5Url = replaceH5Url;
    }

    public String getGameVersion() {
        return notNull(gameVersion);
    }

    public void setGameVersion(String gameVersion) {
        this.gameVersion = gameVersion;
    }

    /** 最近一次上报的角色信息 ; 未上报时为 null */
    public HashMap<String, Object> getRole_info() {
        // The map is kept by reference, not copied, so later changes made by the reporter show up
        // here.
        return role_info;
    }

    public void setRole_info(HashMap<String, Object> role_info) {
        this.role_info = role_info;
    }

    /** true : 支付走原生充值界面 BuyActivity ; false : 走 WebView 支付页 */
    public boolean isBuyActivity() {
        // false by default, so payment uses the WebView page until setBuyActivity(true) is called.
        return buyActivity;
    }

    public void setBuyActivity(boolean buyActivity) {
        this.buyActivity = buyActivity;
    }
}
