/*
 * Base for objects built from an XML pull parser: the constructor runs the subclass's parseData
 * once and keeps its map, which stays null if parsing throws.
 */
package com.cf.common.android;

import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public abstract class XmlData {

	private Map<String,Object> data = null;
	
	protected abstract Map<String,Object> parseData(XmlPullParser parser) throws CommonException;
	
	public XmlData(XmlPullParser parser){
		try {
			data = parseData(parser); 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public Map<String,Object> getData(){
		return data;
	}
}
