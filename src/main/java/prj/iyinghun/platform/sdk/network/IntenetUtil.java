/*
 * Describes the current connection as a short label built from the carrier name and the network
 * generation. getNetworkState sorts the active connection into private codes, checking Wi-Fi
 * before mobile. getType maps the SIM operator code to a carrier label. getNetworkType joins the
 * two, leaving the carrier out for Wi-Fi and generic mobile.
 */
package prj.iyinghun.platform.sdk.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class IntenetUtil {

    /**
     * Internal codes returned by getNetworkState and read only by getNetworkType.
     */
    private static final int NETWORN_NONE = 0;
    private static final int NETWORN_WIFI = 1;
    private static final int NETWORN_2G = 2;
    private static final int NETWORN_3G = 3;
    private static final int NETWORN_4G = 4;
    private static final int NETWORN_MOBILE = 5;

    /**
     * 判断当前网络状态
     */
    private static int getNetworkState(Context context){
        ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without the connectivity service nothing can be checked, so the state counts as no
        // network.
        if (null == connManager)
            return NETWORN_NONE;
        NetworkInfo activeNetInfo = connManager.getActiveNetworkInfo();

        // No active network, or one that is not available, ends the check before any per-type
        // lookup.
        if (activeNetInfo == null || !activeNetInfo.isAvailable()) {
            return NETWORN_NONE;
        }

        // Wi-Fi wins whenever it is connected or connecting, even if mobile data is also up.
        NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiInfo != null) {
            NetworkInfo.State state = wifiInfo.getState();
            if(null != state)
                if (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING) {
                    return NETWORN_WIFI;
                }
        }

        NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (networkInfo != null) {
            NetworkInfo.State state = networkInfo.getState();
            String strSubTypeName = networkInfo.getSubtypeName();
            if (null != state) {
                if (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING) {
                    // The mobile info only gates that mobile is connected or connecting; the
                    // generation comes from the active network's subtype.
                    switch (activeNetInfo.getSubtype()) {
                        //=====2G======
                        case TelephonyManager.NETWORK_TYPE_GPRS :
                        case TelephonyManager.NETWORK_TYPE_EDGE :
                        case TelephonyManager.NETWORK_TYPE_CDMA :
                        case TelephonyManager.NETWORK_TYPE_1xRTT :
                        case TelephonyManager.NETWORK_TYPE_IDEN :
                            return NETWORN_2G;
                        //=====3G=====
                        case TelephonyManager.NETWORK_TYPE_UMTS :
                        case TelephonyManager.NETWORK_TYPE_EVDO_0 :
                        case TelephonyManager.NETWORK_TYPE_EVDO_A :
                        case TelephonyManager.NETWORK_TYPE_HSDPA :
                        case TelephonyManager.NETWORK_TYPE_HSUPA :
                        case TelephonyManager.NETWORK_TYPE_HSPA :
                        case TelephonyManager.NETWORK_TYPE_EVDO_B :
                        case TelephonyManager.NETWORK_TYPE_EHRPD :
                        case TelephonyManager.NETWORK_TYPE_HSPAP :
                            return NETWORN_3G;
                        //=====4G========
                        case TelephonyManager.NETWORK_TYPE_LTE :
                            return NETWORN_4G;
                        default:
                            // Subtypes not listed above fall back to the subtype name: these three
                            // names count as 3G, anything else as generic mobile.
                            if ((strSubTypeName.equalsIgnoreCase("TD-SCDMA")) || (strSubTypeName.equalsIgnoreCase("WCDMA")) || (strSubTypeName.equalsIgnoreCase("CDMA2000"))){
                                return NETWORN_3G;
                            } else {
                                return NETWORN_MOBILE;
                            }
                    }
                }
            }
        }
        // Reached when mobile is absent or neither connected nor connecting.
        return NETWORN_NONE;
    }

    /**
     *  获得当前的网络类型
     */
    public static String getNetworkType(Context context){
        int     networkState    = getNetworkState(context);
        String  type            = getType(context);
        // Kept for NETWORN_NONE, which has no case below.
        String netType          = "未知";
        switch (networkState){
            case NETWORN_2G:
                // Example: a carrier label followed by "2G"; when getType returns "" the label is
                // just "2G".
                netType         = type + "2G";
                break;
            case NETWORN_3G:
                netType         = type + "3G";
                break;
            case NETWORN_4G:
                netType         = type + "4G";
                break;
            case NETWORN_MOBILE:
                // Generic mobile drops the carrier prefix.
                netType         = "移动网络";
                break;
            case NETWORN_WIFI:
                netType         = "WIFI";
                break;
        }
        return netType;
    }

    /**
     * 获取当前的电信类型
     */
    private static String getType(Context context){
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // Without telephony the carrier part is empty.
        if(telephonyManager == null)
            return "";
        String simOperator = telephonyManager.getSimOperator();
        String display = "";
        if (simOperator != null){
            // Operator codes not listed leave display empty, so no carrier prefix is added.
            switch (simOperator){
                case "46000":
                case "46002":
                case "46007":
                    display = "移动";
                    break;
                case "46001":
                    display = "联通";
                    break;
                case "46003":
                    display = "电信";
                    break;
            }
        }
        return display;
    }
}
