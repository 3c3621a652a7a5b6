// Stand-in for the separate BN union SDK (com.jaltano.sdk.union): only the members this app calls.
package com.jaltano.sdk.union;

import org.json.JSONArray;

/**
 * This app never initialises the union SDK, so it holds no H5 URL, orientation or replace list;
 * BnVersionAdapter2x then falls back to the platform's values.
 */
public class SDKManager {

    private static SDKManager sdkManager = new SDKManager();
    private static boolean isPayActivity = false;

    private SDKManager(){}

    public static SDKManager getInstance() {
        return sdkManager;
    }

    public String getH5Url() {
        return "";
    }

    public String getOrientation() {
        return "";
    }

    public JSONArray getReplaceH5Url() {
        return null;
    }

    public static void setIsPayActivity(boolean isPay) {
        isPayActivity = isPay;
    }
}
