/*
 * Supplies the fixed URL, the cache file name and the SeleneXmlData parser that XmlGetterFromWeb
 * uses to fetch the version XML. All of this sits behind a singleton that keeps the Context it was
 * first created with.
 */
package com.privinex.selene.server;

import android.content.Context;

import com.cf.common.android.XmlData;
import com.cf.common.android.XmlGetterFromWeb;

import org.xmlpull.v1.XmlPullParser;

public class SeleneXmlGetter extends XmlGetterFromWeb {

	private Context context;
	private static SeleneXmlGetter instance = null;

	private SeleneXmlGetter(Context context) {
		this.context = context;
	}

	/**
	 * Later calls return the first instance and ignore their context argument.
	 */
	public static SeleneXmlGetter getInstance(Context context) {
		SeleneXmlGetter instance;
		if (SeleneXmlGetter.instance != null) {
			instance = SeleneXmlGetter.instance;
		} else {
			SeleneXmlGetter.instance = new SeleneXmlGetter(context);
			instance = SeleneXmlGetter.instance;
		}
		return instance;
	}

	@Override
	protected XmlData parseXmlData(XmlPullParser parser) {
		return new SeleneXmlData(parser);
	}

	public void getXmlData(XmlDataReceiver receiver) {
		// Uses the Context kept at construction and always passes true as the third argument of
		// getXmlDataAsync.
		super.getXmlDataAsync(context, receiver, true);
	}

	@Override
	protected String getHttpUrl() {
		return "https://content.example/selene.xml";
	}

	@Override
	protected String getFileName() {
		return "selene.xml";
	}

}
