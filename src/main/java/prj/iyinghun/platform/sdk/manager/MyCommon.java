/*
 * Builds the JSON payloads handed back to callbacks, shows short toasts, signs request parameters
 * and checks the app's own state. getSign and getMapString work on the same parameter map. Both
 * turn each value into text the same way, so the signed string matches the values actually sent.
 * The two state checks query system services afresh on every call and keep no state between calls.
 */
package prj.iyinghun.platform.sdk.manager;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.widget.Toast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

import prj.iyinghun.platform.sdk.common.Cryptography;

/**
 * SDK 通用工具 : 回调数据、提示、签名与应用状态。
 */
public class MyCommon {

    /**
     * 回调数据 : {"msg": msg}
     */
    public static JSONObject jsonMsg(String msg) {
        JSONObject json = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key, so a null msg gives an empty
            // object rather than "msg": null.
            json.put("msg", msg);
        } catch (JSONException e) {
            // The catch only prints, and the object is returned either way, so a caller always
            // gets a non-null JSONObject.
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 支付回调数据 : {"msg", "yh_order_id", "code", "class"} , class 为出错的类与方法。
     */
    public static JSONObject jsonData(String msg, String orderId, int code, String className) {
        JSONObject json = new JSONObject();
        try {
            json.put("msg", msg);
            // As with msg, a null orderId or className leaves that key out, while code is always
            // present.
            json.put("yh_order_id", orderId);
            json.put("code", code);
            json.put("class", className);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 短时 Toast 提示 ; context 为 null 时不提示 (登录回传可能在未保存登录界面时调用)。
     */
    public static void showText(Context context, String text) {
        if (context == null) {
            return;
        }
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * 签名 : 参数按 key 排序拼成 k=v&k=v… , 直接接上 PaySign 后取 md5 (小写)。
     * null 值按 "null" 拼接 , 与 getMapString 发送的值一致。
     */
    public static String getSign(Map<String, Object> map) {
        // The copy sorts keys in natural String order, so the caller's map order does not matter;
        // a null key would throw here. Example: {b=2, a=1} becomes "a=1&b=2" before PaySign is
        // appended.
        TreeMap<String, Object> sorted = new TreeMap<>(map);
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, Object> entry : sorted.entrySet()) {
            // The separator goes only between pairs, never before the first one or before PaySign;
            // an empty map signs PaySign alone.
            if (builder.length() > 0) {
                builder.append("&");
            }
            // String concatenation writes a null value as "null", the same text String.valueOf
            // gives in getMapString.
            builder.append(entry.getKey()).append("=").append(entry.getValue());
        }
        builder.append(ChannelManager.getInstance().getPaySign());
        return Cryptography.md5(builder.toString());
    }

    /**
     * 参数值转为 String , 供 RequestParams(Map) 使用。
     */
    public static Map<String, String> getMapString(Map<String, Object> map) {
        // The HashMap loses key order, which is harmless because getSign sorts on its own.
        Map<String, String> result = new HashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            result.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return result;
    }

    /**
     * 应用进程是否处于前台。
     */
    public static boolean isAppOnForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        // getRunningAppProcesses can return null, and that is treated as not in the foreground.
        if (processes == null) {
            return false;
        }
        String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // The process name must equal the package name exactly, so only the main process
            // counts, and only at IMPORTANCE_FOREGROUND.
            if (packageName.equals(process.processName)
                    && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    /**
     * 是否安装了微信客户端 (com.tencent.mm)。
     */
    public static boolean isWeixinAvilible(Context context) {
        // Flags 0 fetches bare package entries; the list is scanned linearly for the exact package
        // name.
        List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
        if (packages != null) {
            for (PackageInfo info : packages) {
                if ("com.tencent.mm".equals(info.packageName)) {
                    return true;
                }
            }
        }
        return false;
    }
}
