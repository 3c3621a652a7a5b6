/*
 * Chooses a concrete IVersionAdapter at runtime and forwards every adapter call to it. The choice
 * is made once, in init, from the SDK config: a BN_SDK_VERSION value of "3" loads the 3.x class by
 * reflection, and any other value loads the 2.x class. Callers share the single instance from
 * getInstance and must call init before the getters. Until a child exists, the getters return ""
 * or null.
 */
package com.jaltano.h5sdk.ui;

import android.app.Activity;
import android.text.TextUtils;

import com.jaltano.h5sdk.common.H5Common;
import com.jaltano.h5sdk.iapi.IVersionAdapter;

import org.json.JSONArray;

public class BnVersionAdapter implements IVersionAdapter{

    /**
     * Holds the reflectively created delegate. Its presence is what makes later init calls do
     * nothing.
     */
    private IVersionAdapter childVersionAdapter;
    public static BnVersionAdapter bnVersionAdapter = new BnVersionAdapter();
    private boolean isSDKManager = false;
    private String version;

    private BnVersionAdapter(){}

    public static BnVersionAdapter getInstance(){
        return bnVersionAdapter;
    }

    @Override
    public void init(Activity activity) {
        if(childVersionAdapter == null) {
            try {
                String data = H5Common.getSDKConfig(activity);
                // An empty config string also falls through to the 2.x branch.
                if(!TextUtils.isEmpty(data) && H5Common.getJsonDataValue(data,"BN_SDK_VERSION").equals("3")){
                    //3.x版本
                    childVersionAdapter = (IVersionAdapter)Class.forName("com.jaltano.h5sdk.ui.bnSdk3x.BnVersionAdapter3x").getConstructor().newInstance();
                    childVersionAdapter.init(activity);
                }else {
                    //2.x版本
                    childVersionAdapter = (IVersionAdapter) Class.forName("com.jaltano.h5sdk.ui.bnSdk2x.BnVersionAdapter2x").getConstructor().newInstance();
                    childVersionAdapter.init(activity);
                }
            } catch (Exception e) {
                // If loading fails before the assignment, childVersionAdapter stays null, so a
                // later init call tries again.
                e.printStackTrace();
            }
        }
    }

    @Override
    public String getH5Url() {
        return (childVersionAdapter != null) ? childVersionAdapter.getH5Url() : "";
    }

    @Override
    public String getOrientation() {
        return (childVersionAdapter != null) ? childVersionAdapter.getOrientation() : "";
    }

    @Override
    public String getIMEI() {
        return (childVersionAdapter != null) ? childVersionAdapter.getIMEI() : "";
    }

    @Override
    public JSONArray getUrlArray() {
        return (childVersionAdapter != null) ? childVersionAdapter.getUrlArray() : null;
    }

    public boolean getIsSDKManager() {
        return isSDKManager;
    }

    public void setIsSDKManager(boolean isSDKManager) {
        this.isSDKManager = isSDKManager;
    }
}
