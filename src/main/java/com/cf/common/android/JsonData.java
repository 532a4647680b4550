/*
 * Base for JSON-backed data: the constructor runs the subclass's parseData at once and keeps the
 * resulting map, which stays null if parsing throws.
 */
package com.cf.common.android;

import java.util.Map;

public abstract class JsonData {

	private Map<String,Object> data = null;
	
	// コンストラクタ
	public JsonData(String json) {
		try {
			// This runs before subclass field initializers, so parseData cannot use subclass
			// instance fields.
			data =parseData(json);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Map<String,Object> getData() {
		return data;
	}

	/**************************************************************************
	 * JsonDataのデータをparseする独自メソッド
	 **************************************************************************/
	protected abstract Map<String,Object> parseData(String _json) throws CommonException;

}
