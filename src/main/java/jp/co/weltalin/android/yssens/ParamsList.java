/*
 * A list of ParamsMap objects read from, or written as, a JSON array. parse turns each array
 * element into a ParamsMap, and toJsonArray does the reverse in list order.
 */
package jp.co.weltalin.android.yssens;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/* package */class ParamsList extends ArrayList<ParamsMap> {
    public static ParamsList parse(String str) {
        ParamsList ret = new ParamsList();
        try {
            // Empty input gives an empty list. On a parse error the error is logged, and the
            // elements read so far are kept while the rest are dropped.
            if (SdkUtils.isNotEmpty(str)) {
                JSONArray jsonArray = new JSONArray(str);
                for (int i = 0; i < jsonArray.length(); i++) {
                    ret.add(ParamsMap.parse(jsonArray.getJSONObject(i).toString()));
                }
            }
        } catch (Exception e) {
            SdkUtils.logError(SdkUtils.getStackTraceString(e));
        }
        return ret;
    }

    public JSONArray toJsonArray() {
        JSONArray ret = new JSONArray();
        Integer size = this.size();
        for (int i = 0; i < size; i++) {
            ParamsMap map = this.get(i);
            JSONObject jsonObj = map.toJSONObject();
            ret.put(jsonObj);
        }
        return ret;
    }
}
