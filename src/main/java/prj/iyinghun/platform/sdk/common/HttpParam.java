package prj.iyinghun.platform.sdk.common;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 请求参数转换
 */
public class HttpParam {

    /**
     * The map as JSON text, for example {"a":"1","b":2}. A null value becomes JSON null.
     */
    public static String map2JsonString(Map map) {
        return new JSONObject(map).toString();
    }

    /**
     * The map2JsonString text, URL-encoded as UTF-8 (a space becomes "+").
     */
    public static String map2JsonURLEncodeString(Map map) {
        String json = map2JsonString(map);
        try {
            return URLEncoder.encode(json, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("HttpParam map2JsonURLEncodeString, " + e.getMessage());
        }
        return "";
    }

    /**
     * Top-level entries of the JSON object. Nested objects and arrays stay JSONObject and
     * JSONArray, and JSON null stays JSONObject.NULL.
     */
    public static HashMap<String, Object> jsonToMap(JSONObject json) {
        HashMap<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, json.opt(key));
        }
        return map;
    }
}
