/*
 * Per-version source of the game address, screen orientation, device id and URL replacement list,
 * which init sets up from an Activity.
 */
package com.jaltano.h5sdk.iapi;

import android.app.Activity;

import org.json.JSONArray;

/**
 * BN SDK 版本适配：游戏地址、屏幕方向、设备号及资源替换列表
 */
public interface IVersionAdapter {

    void init(Activity activity);

    String getH5Url();

    String getOrientation();

    String getIMEI();

    JSONArray getUrlArray();
}
