/*
 * Static helpers that read the bundled version config from the app's assets as a single string and
 * pull one value out of a JSON object string.
 */
package com.jaltano.h5sdk.common;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONObject;

/**
 * H5常量类,例如sdkConfig
 */
public class H5Common {
    /**
     * 获取sdkconfig的内容
     * @param context 上下文
     * @return
     */
    public static String getSDKConfig(Context context){
        // The asset path is fixed, and an empty string comes back when the asset cannot be read.
        return getJson(context,"yhsdk/config/yh_version.json");//读取assets目录下的版本信息
    }

    /**
     * 读取assets目录下的json文件
     * @param context
     * @return
     */
    private static String getJson(Context context,String path){
        StringBuilder stringBuilder = new StringBuilder();
        AssetManager assetManager = context.getAssets();
        try (BufferedReader bf = new BufferedReader(new InputStreamReader(
                    assetManager.open(path)))) {
            String line = null;
            // Lines are concatenated without separators, and the final trim removes whitespace at
            // both ends.
            while((line = bf.readLine()) != null) {
                stringBuilder.append(line);
            }
        } catch (IOException e) {
            // On IOException the partial text is discarded and an empty string is returned, so
            // callers never see the exception.
            stringBuilder.delete(0,stringBuilder.length());
            e.printStackTrace();
            return  "";
        }

        return stringBuilder.toString().trim();
    }

    /**
     * 获取Json内容对应key的值
     * @param jsonData 待解析json数据
     * @param key 要找寻数据对应的key
     * @return
     */
    public static String getJsonDataValue(String jsonData, String key) {
        String data = "";
        try {
            // Malformed or absent JSON throws into the empty catch, so the caller gets an empty
            // string, just as for a missing key.
            JSONObject jsonObject = new JSONObject(jsonData);
            if (jsonObject.has(key)) {
                data = jsonObject.optString(key, "");
            }
        } catch (Exception e) {

        }
        return data;
    }
}
