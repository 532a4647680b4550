/*
 * Fetches an ad-order XML document for a configured service, caches it under a fixed file name and
 * parses it into CpiAdXmlData through the inherited getXmlDataAsync. The shared instance holds
 * service and hostName, so both must be set before getCpiAdXml, and every later caller sees them.
 * The caller's CpiAdXmlReceiver is wrapped in CpiAdXmlDataReceiver, which checks the parsed orders
 * and, when their unixtime is newer than the one in CpiAdPref, stores the new order and restarts
 * the index at 0 before passing the data on.
 */
package com.cf.common.android;

import android.content.Context;

import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class CpiAdXmlGetter extends XmlGetterFromWeb{

	private final String baseUrl = "https://calendar.apps.vendor.example/cpiad/1.0.0/xml/android/";
	private final String pathPrefix = "/cpiad/1.0.0/xml/android/";
	private String service = "";
	private String hostName = ""; 
	private static CpiAdXmlGetter instance = null;

	private CpiAdXmlGetter() {}
	
	public static CpiAdXmlGetter getInstance() {
	    if (instance != null) return instance;
	    instance = new CpiAdXmlGetter();
	    return instance;
	}

	public void setService(String _service) {
		service = _service;
	}

	public void setHostName(String _hostName) {
		hostName = _hostName;
	}

	@Override
	protected String getHttpUrl() {
		String url = "";
		if(("").equals(hostName)) {
			url = baseUrl +service +".xml";
		} else {
			url = hostName +pathPrefix +service +".xml";
		}
		return url;
	}
	
	@Override
	protected String getFileName() {
		return "cpiad_info.xml";
	}
	
	@Override
	protected XmlData parseXmlData(XmlPullParser _parser) {
		return new CpiAdXmlData(_parser);
	}

	public interface CpiAdXmlReceiver {
		public void onParseData(CpiAdXmlData _data);
		public void onParseDataError();
		public void onSaveDataError();
    	public void onGetDataError(int _responseCode);
	}

	/**
	 * Updates CpiAdPref before forwarding parsed data, and passes the three error callbacks
	 * straight through.
	 */
	private class CpiAdXmlDataReceiver implements XmlDataReceiver {
		
		private CpiAdXmlReceiver receiver = null;
	    private Context context = null;
		
	    public CpiAdXmlDataReceiver(Context _context ,CpiAdXmlReceiver _receiver){
	    	context =_context;
	    	receiver =_receiver;
	    }
	    
		@Override
		public void onParseData(XmlData _data) {
			CpiAdXmlData data = (CpiAdXmlData) _data;
			if(data == null || data.getData() == null){
				this.onParseDataError();
			}else{
			  HashMap<String, String> resultData = data.getOrders();
			  // A missing unixtime or order key is reported as a parse error, and the receiver
			  // never gets the data.
			  if(!resultData.containsKey("unixtime") || !resultData.containsKey("order")){
				this.onParseDataError();
			  }else{
				// Long.valueOf throws NumberFormatException if unixtime is not a decimal number,
				// and it is not caught here.
				long unixtime =Long.valueOf(resultData.get("unixtime"));
				String order =resultData.get("order");
				CpiAdPref pref = new CpiAdPref(context);
				// 日時を比較して新しい順序を取得する場合のみインデックスをリセットする
				if(unixtime > pref.getXmlUpTime()){
					pref.setOrder(order);
					pref.setNextIndex(0);
					pref.setXmlUpTime(unixtime);
				}
				// The receiver gets the data whether or not the order was newer.
				receiver.onParseData(data);
			  }
			}
		}
		
		@Override
		public void onParseDataError() {
			receiver.onParseDataError();
		}
		@Override
		public void onSaveDataError() {
			receiver.onSaveDataError();
		}
		@Override
		public void onGetDataError(int _responseCode) {
			receiver.onGetDataError(_responseCode);
		}
		
	}

	public void getCpiAdXml(Context _context, final CpiAdXmlReceiver _receiver, boolean _isRefresh) {
		getXmlDataAsync(_context, new CpiAdXmlDataReceiver(_context, _receiver), _isRefresh);
	}
	
}
