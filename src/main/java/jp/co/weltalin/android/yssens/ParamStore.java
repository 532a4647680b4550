/*
 * Holds string-keyed parameters in a ConcurrentHashMap and renders them as JSON for the SDK's
 * page, click and map parameter types. Callers add values through put. One path stores the raw
 * object when its text form is non-empty (_put); the other stores the text form after UltUtil key
 * and value checks (putInternal). A null return from either means the value was rejected.
 * toJSONObject walks the map recursively, turning nested stores and lists into nested JSON, and
 * equals and hashCode depend only on the exact class and the map contents.
 */
package jp.co.weltalin.android.yssens;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * params管理用のベースクラス。
 * 集約、内部のデータ管理、JSON出力を実装する。
 */
abstract class ParamStore {
	
	// データは内部でConcurrentHashMapで保持する。
	private ConcurrentHashMap<String, Object> map;
	
	public ParamStore(){
		map = new ConcurrentHashMap<String,Object>();
	}
	
	/**
	 * Stores the original object, not its string, but only when the key is non-empty and
	 * value.toString() is non-empty. A null value becomes "" and is dropped, which also keeps
	 * nulls out of the ConcurrentHashMap, since it throws on them. Returns the stored object or
	 * null.
	 */
	Object _put(String key, Object value){
		Object val = null;
		String valStr = "";
		
		if(!SdkUtils.isNotEmpty(key)) return val;
		
		val = value;
		if(val == null){
			valStr = "";
		} else {
			valStr = val.toString();
		}
		if(SdkUtils.isNotEmpty(valStr)){
			map.put(key, val);
		} else {
			val = null;
		}
		
		return val;
	}

	/**
	 * Returns the backing map's entry set directly, so removals made through it change this store.
	 */
	protected Set<Map.Entry<String,Object>> entrySet(){
		return map.entrySet();
	}

	/**
	 * Two stores are equal only when they are the same concrete class and hold equal maps;
	 * hashCode below uses the same map, so the two stay consistent.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		
		ParamStore other = (ParamStore) obj;
		if (map == null) {
			if (other.map != null) {
				return false;
			}
		} else if (!map.equals(other.map)) {
			return false;
		}
		return true;
	}

	protected ConcurrentHashMap<String, Object> get() {
		return map;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((map == null) ? 0 : map.hashCode());
		return result;
	}

	/**
	 * The long is stored as its decimal text, for example 42L becomes "42", so it goes through the
	 * same key and value checks as strings.
	 */
	public Object put(String key, long value) {
		return putInternal(key, Long.toString(value));
	}

	/**
	 * Unlike the String and long overloads, this path skips UltUtil validation and keeps the
	 * object's own type in the map.
	 */
	public Object put(String key, Object value) {
		return _put(key, value);
	}

	public Object put(String key, String value) {
		return putInternal(key, value);
	}
	
	protected void putAll(HashMap<String, String> param) {
		map.putAll(param);
	}

	protected void putAll(ConcurrentHashMap<String, Object> param) {
		map.putAll(param);
	}

	/**
	 * The map always receives the string form, while the caller's original value is returned on
	 * success. Null is returned when validateKey rejects the key or validateVariable rejects the
	 * text; a null value is checked as "".
	 */
	protected Object putInternal(String key,
			Object value) {
		Object result = null;
        String valueString = "";
		
        if(!UltUtil.validateKey(key)){
        	result = null;
        }
        else{
            if(value != null){
                valueString = value.toString();
            }
            
			if(UltUtil.validateVariable(valueString)){
				map.put(key, valueString);
				result = value;
			}else{
				result = null;
			}
        }

        return result;
	}

	/**
	 * map の大きさを取得する。
	 * @return map の size
	 */
	protected int size() {
		return map.size();
	}
	
	// JSON変換
	/**
	 * ParamsListクラス、ParamsMapクラス構造をJSONに出力する。
	 * @return JSON文字列
	 */
	public String toJSON() {
		return toJSONObject().toString();
	}
	
	/**
	 * ParamsListクラス、ParamsMapクラス構造をJsonObjecet型で取得する。
	 * @return JsonObject
	 * @see #toJSON()
	 */
	public JSONObject toJSONObject(){
		return toJSONObject(map);
	}

	/**
	 * ParamsListクラス、ParamsMapクラス構造をJsonObjecet型で取得する
	 * @param obj 変換対象
	 * @return JsonObject
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected JSONObject toJSONObject(Object obj) {
		// Returns a JSONObject argument unchanged. Only the three named ParamStore subclasses,
		// ConcurrentHashMap and LinkedHashMap are read; anything else yields an empty object. Any
		// exception during conversion, such as from JSONObject.put, discards the partly built
		// result and returns an empty object.
		JSONObject jsonobject = new JSONObject();
		Map map = null;

		if (obj instanceof JSONObject) {
			return (JSONObject) obj;
		}

		try {
			if (obj instanceof YSSensPageParams || 
				obj instanceof ParamsMap || obj instanceof ClickParams) {
				map = ((ParamStore) obj).get();
			} else if (obj instanceof ConcurrentHashMap) {
				map = (ConcurrentHashMap) obj;
			} else if (obj instanceof LinkedHashMap) {
				map = (LinkedHashMap<String, Object>) obj;
			}

			if (map != null) {
				for (Iterator entries = map.entrySet().iterator(); entries
						.hasNext();) {
					Map.Entry entry = (Map.Entry<String, Object>) entries
							.next();
					Object value = map.get(entry.getKey());
					// String values go in as they are and a ParamsList becomes a JSON array. Any
					// ParamStore is converted by recursion, so subclasses not listed above come
					// out as empty objects. All other values are handed to JSONObject as they are.
					if (value instanceof String) {
						jsonobject.put((String)entry.getKey(), value.toString());
						continue;
					} else if (value instanceof ParamsList) {
						jsonobject.put((String)entry.getKey(), ((ParamsList) value).toJsonArray());
						continue;
					} else if (value instanceof ParamStore) {
						jsonobject.put((String) entry.getKey(), toJSONObject(value));
						continue;
					} else {
						jsonobject.put((String) entry.getKey(), value);
					}
				}
			}
		} catch (Exception e) {
			SdkUtils.logError(SdkUtils.getStackTraceString(e));
			jsonobject = new JSONObject();
		}

		return jsonobject;
	}
	
	@Override
	public String toString() {
		return map.toString();
	}
}
