/*
 * Builds a ParamStore from a JSON object string by copying each top-level key and value unchanged.
 */
package jp.co.weltalin.android.yssens;

import java.util.Iterator;

import org.json.JSONObject;

/* package */class ParamsMap extends ParamStore {
    public static ParamsMap parse(String str) {
        ParamsMap ret = new ParamsMap();
        try {
            // Empty input gives an empty map. A parse error is logged, and the map is returned
            // holding whatever was copied, possibly nothing.
            if (SdkUtils.isNotEmpty(str)) {
                JSONObject jsonObject = new JSONObject(str);
                Iterator<String> iterator = jsonObject.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    ret.put(key, jsonObject.get(key));
                }
            }
        } catch (Exception e) {
            SdkUtils.logError(SdkUtils.getStackTraceString(e));
        }
        return ret;
    }
}
