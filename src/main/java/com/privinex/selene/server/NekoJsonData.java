/*
 * Parses the downloaded neko word JSON into a map. Under "VERSION" it stores the version code and
 * language, and under "NEKOS" it maps each phase name to a list of word entries. parseData, the
 * JsonData hook, keeps the raw text in the static rawJson and delegates to parseNekoBalloon. That
 * method is public and static, so it can also parse JSON without building an object. A
 * JSONException becomes a CommonException with code 502.
 */
package com.privinex.selene.server;

import com.cf.common.android.CommonException;
import com.cf.common.android.JsonData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NekoJsonData extends JsonData {

    public static final String[] languages = {"en", "ja", "ko", "zh-rCN", "zh-rTW"};

    /**
     * Read by position during parsing; phaseKeys holds the matching key at the same index.
     */
    final static public String[] phaseNames = {
            "menstrual",
            "follicular",
            "ovulation",
            "luteal"
    };

    final static public String[] phaseKeys = {
            "PHASE1",
            "PHASE2",
            "PHASE3",
            "PHASE4"
    };

    /**
     * Shared by every instance, so each text parsed through parseData overwrites the previous one.
     */
    static public String rawJson = null;

    public NekoJsonData(String objJson) {
        super(objJson);
    }

    @Override
    protected Map<String, Object> parseData(String objJson)
            throws CommonException {
        rawJson = objJson;
        return parseNekoBalloon(objJson);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    static public Map<String, Object> parseNekoBalloon(String objJson)
            throws CommonException {

        Map<String, Object> mapData = new HashMap<String, Object>();
        Map<String, Object> mapNekoWord = new HashMap<String, Object>();
        try {

            JSONObject jsobjMain = new JSONObject(objJson);

            // バージョン情報をパース
            JSONObject jsobjVersion = jsobjMain.getJSONObject("version");
            Map<String, String> mapVersion = new HashMap<String, String>();
            mapVersion.put("VERSION_CODE",
                    jsobjVersion.getString("VERSION_CODE"));
            mapVersion.put("LANGUAGE", jsobjVersion.getString("LANGUAGE"));
            mapData.put("VERSION", mapVersion);

            // ねこワードをパース
            JSONObject jsobjNeko = jsobjMain.getJSONObject("neko");
            // With the four expected keys, i runs from 0 to 3 and reads "menstrual" through
            // "luteal". A missing phase name makes getJSONArray throw JSONException, which is
            // reported as code 502.
            for (int i = 0; i < jsobjNeko.length(); i++) {

                JSONArray jsary = jsobjNeko.getJSONArray(phaseNames[i]);

                ArrayList<Map<String, String>> listNekoWord = new ArrayList<Map<String, String>>();
                for (int j = 0; j < jsary.length(); j++) {
                    Map<String, String> mapNekoInfo = new HashMap<String, String>();
                    JSONObject jsobjNekoWord = jsary.getJSONObject(j);

                    mapNekoInfo.put("PHASE", phaseNames[i]);
                    // All values are kept as Strings; getString also accepts JSON numbers and
                    // returns their text form.
                    mapNekoInfo.put("INDEX", jsobjNekoWord.getString("INDEX"));
                    mapNekoInfo.put("WORD", jsobjNekoWord.getString("WORD"));
                    mapNekoInfo.put("EXPRESSION",
                            jsobjNekoWord.getString("EXPRESSION"));
                    listNekoWord.add(mapNekoInfo);
                }
                mapNekoWord.put(phaseNames[i], listNekoWord);
            }
            mapData.put("NEKOS", mapNekoWord);

        } catch (JSONException e) {
            e.printStackTrace();
            throw new CommonException(502,
                    "json parse error.");
        }

        return mapData;
    }
}
