/*
 * Click parameter store built on ParamStore. fromJson loads every top-level JSON key and value
 * through put, and putClickFields writes the fixed fields sec, slk and _p through putInternal.
 * BeaconSender fills these with the section, link and registered link number before calling
 * logClick.
 */
package jp.co.weltalin.android.yssens;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * クリック情報のマップにペイロードに設定すべきデータを設定する
 *
 */
class ClickParams extends ParamStore {
    /**
     * JSON文字列から自身を組み立てる
     * @param json JSON文字列
     * @return 自身のInstance
     */
    public static ClickParams fromJson(String json) {
        // Null or empty JSON gives an empty instance. On a parse or put error the error is logged
        // and the keys added before it are kept.
        ClickParams result = new ClickParams();
        try {
            if (SdkUtils.isNotEmpty(json)) {
                JSONObject obj = new JSONObject(json);

                Iterator<?> keys = obj.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    Object value = obj.get(key);
                    result.put(key, value);
                }
            }
        } catch (Exception ex) {
            SdkUtils.logError(SdkUtils.getStackTraceString(ex));
        }
        return result;
    }

    /**
     * 初期化
     */
    public ClickParams() {
        super();
    }

    /**
     * 送信対象となるフィールドが定まっていることを明記するクリックデータの生成用API
     * 
     * @param sec
     *            セクション
     * @param slk
     *            slk
     * @param pos
     *            セクションの位置
     */
    public boolean putClickFields(String sec, String slk, String pos) {
        // 存在する場合のみ上書きする
        if (sec != null) {
            // A null argument leaves any existing value in place. The third argument is stored
            // under "_p", not "pos", and the result is always true.
            putInternal("sec", sec);
        }
        // 存在する場合のみ上書きする
        if (slk != null) {
            putInternal("slk", slk);
        }
        // 存在する場合のみ上書きする
        if (pos != null) {
            putInternal("_p", pos);
        }
        return true;
    }

}
