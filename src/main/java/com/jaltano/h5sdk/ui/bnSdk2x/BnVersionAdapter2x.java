/*
 * Answers the H5 game's questions about its start URL, orientation, IMEI and replacement URL list,
 * taking values from SDKManager when that class is present and from ChannelManager otherwise.
 * getH5Url probes for SDKManager and stores the result in the BnVersionAdapter singleton.
 * getOrientation and getUrlArray read that stored flag, so their SDKManager branches follow the
 * probe only once getH5Url has run.
 */
package com.jaltano.h5sdk.ui.bnSdk2x;

import android.app.Activity;
import android.text.TextUtils;

import com.jaltano.h5sdk.cache.CacheWebViewBaseClient;
import com.jaltano.h5sdk.iapi.IVersionAdapter;
import com.jaltano.h5sdk.ui.BnVersionAdapter;
import com.jaltano.sdk.union.SDKManager;

import org.json.JSONArray;
import org.json.JSONObject;

import prj.iyinghun.platform.sdk.common.Log;
import prj.iyinghun.platform.sdk.manager.ChannelManager;

/**
 * - 2.x 版本适配
 */
public class BnVersionAdapter2x implements IVersionAdapter {
    
    @Override
    public void init(Activity activity) {
    }
    
    @Override
    public String getH5Url() {
        String url = "";
        boolean bnSDK = true;
        try {
            // Loading the class by name tells whether SDKManager is on the classpath; a missing
            // class is caught and only clears bnSDK.
            Class.forName("com.jaltano.sdk.union.SDKManager");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            bnSDK = false;
        }
        BnVersionAdapter.getInstance().setIsSDKManager(bnSDK);
        
        //若有BN的SDK，则打印H5替换路径
        if(bnSDK) {
            JSONArray bnArr = SDKManager.getInstance().getReplaceH5Url();
            if(bnArr != null) {
                Log.d("H5Game ReplaceH5Url : " + bnArr.toString());
            }
        }
        
        // Both branches set a pay flag, on SDKManager for a non-YH request and on ChannelManager
        // for a YH request, but only the YH branch checks bnSDK before asking SDKManager for the
        // URL.
        if (!ChannelManager.getInstance().isRequestYh()) {//非YH请求，取BN的H5地址
            SDKManager.setIsPayActivity(true);// 设置充值标记
            url = SDKManager.getInstance().getH5Url();
        } else {
            if (bnSDK) {
                url = SDKManager.getInstance().getH5Url();
            }
            ChannelManager.getInstance().setBuyActivity(true);//设置充值标记
        }
        // Empty covers null too, so a YH request with no SDKManager, for example, leaves url as ""
        // and the channel's H5 game URL is returned.
        if (TextUtils.isEmpty(url)) {
            url = ChannelManager.getInstance().getH5GameUrl();
        }
        return url;
    }
    
    
    @Override
    public String getOrientation() {
        CacheWebViewBaseClient.init();
        String orientation = ChannelManager.getInstance().getOrientation();
        // The channel's orientation wins; SDKManager is asked only when the channel gives none and
        // the stored probe found the class.
        if(TextUtils.isEmpty(orientation) && BnVersionAdapter.getInstance().getIsSDKManager()) {
            orientation = SDKManager.getInstance().getOrientation();
        }
        return orientation;
    }
    
    @Override
    public String getIMEI() {
        return ChannelManager.getInstance().getIMEI();
    }
    
    @Override
    public JSONArray getUrlArray() {
        JSONArray urlArray = null;
        
        //bn sdk
        if (BnVersionAdapter.getInstance().getIsSDKManager()) {
            Log.d("H5Game replace_lp Success , BN Data");
            urlArray = SDKManager.getInstance().getReplaceH5Url();
        }
        
        //fx
        if(urlArray == null || urlArray.length() <= 0) {
            try {
                JSONObject initObj = ChannelManager.getInstance().getInitData();
                // If content is absent, optJSONObject returns null and has() throws; the catch
                // below logs this and leaves urlArray as it was.
                if (initObj != null && initObj.optJSONObject("content").has("replace_lp")) {
                    urlArray = initObj.optJSONObject("content").optJSONArray("replace_lp");
                    Log.d("H5Game replace_lp Success , FX Data");
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("H5Game replace_lp Fail , FX Data parsing exception");
            }
        }  
        return urlArray;
    }
}
