/*
 * Parses the ad XML into two parts: an order map holding the unixtime, order and referrer texts,
 * and a list of client maps, each holding pkgname, service and apilevel. parseData stores them in
 * a result map under "order" and "clients". getOrders and getClientData read them back through the
 * inherited getData.
 */
package com.cf.common.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class CpiAdXmlData extends XmlData {
	private final String orderKey = "order";
	private final String unixTimeKey = "unixtime";
	private final String clientKey = "client";
	private final String clientsKey = "clients";
	private final String serviceKey = "service";
	private final String pkgNameKey = "pkgname";
	private final String referrerKey = "referrer";
	private final String apiLevelKey = "apilevel";

	private final String orderTag = "order";
	private final String clientsTag = "clients";

	public CpiAdXmlData(final XmlPullParser xpp) {
		super(xpp);
	}

	@Override
	protected Map<String, Object> parseData(final XmlPullParser parser) throws CommonException {
		final Map<String, Object> result = new HashMap<String, Object>();
		int eventType;
		String tag;
		// The current client. It is replaced at each <client> start tag and appended to the list
		// at its end tag.
		HashMap<String, String> client = null;
		HashMap<String, String> order = new HashMap<String, String>();
		final ArrayList<HashMap<String, String>> clientsList = new ArrayList<HashMap<String, String>>();

		try {
			eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					tag = parser.getName();
					if (this.clientKey.equals(tag)) {
						client = new HashMap<String, String>();
					}
					else if (eventType == XmlPullParser.START_TAG && this.pkgNameKey.equals(tag)) {
						// nextText reads the element's text and leaves the parser on its end tag,
						// so the next() below moves past it. A pkgname, service or apilevel tag
						// before any <client> meets a null map and ends in the 501 error.
						client.put(this.pkgNameKey, parser.nextText());
					}
					else if (eventType == XmlPullParser.START_TAG && this.serviceKey.equals(tag)) {
						client.put(this.serviceKey, parser.nextText());
					}
					else if (eventType == XmlPullParser.START_TAG && this.apiLevelKey.equals(tag)) {
						client.put(this.apiLevelKey, parser.nextText());
					}
					else if (eventType == XmlPullParser.START_TAG && this.unixTimeKey.equals(tag)) {
						order.put(this.unixTimeKey, parser.nextText());
					}
					else if (eventType == XmlPullParser.START_TAG && this.orderKey.equals(tag)) {
						order.put(this.orderKey, parser.nextText());
					}
					else if (eventType == XmlPullParser.START_TAG && this.referrerKey.equals(tag)) {
						order.put(this.referrerKey, parser.nextText());
					}
				}
				else if (eventType == XmlPullParser.END_TAG) {
					tag = parser.getName();
					if (this.clientKey.equals(tag)) {
						clientsList.add(client);
					}
					else if (this.clientsKey.equals(tag)) {
						// Parsing stops at </clients>, so elements after it are never read.
						break;
					}
				}
				else if (eventType == XmlPullParser.END_DOCUMENT) {
					break;
				}

				eventType = parser.next();
			}
		}
		catch (final Exception e) {
			e.printStackTrace();
			throw new CommonException(501, "xml parse error.");
		}

		result.put(this.orderTag, order);
		result.put(this.clientsTag, clientsList);

		return result;
	}

	public ArrayList<HashMap<String, String>> getClientData() {
		final ArrayList<HashMap<String, String>> clients = new ArrayList<HashMap<String, String>>();

		// Returns an empty list when the clients key is missing, and getOrders does the same with
		// an empty map.
		if (this.getData().containsKey(this.clientsTag)) {
			return (ArrayList<HashMap<String, String>>) this.getData().get(this.clientsTag);
		}
		else {
			return clients;
		}
	}

	public HashMap<String, String> getOrders() {
		final HashMap<String, String> orders = new HashMap<String, String>();

		if (this.getData().containsKey(this.orderTag)) {
			return (HashMap<String, String>) this.getData().get(this.orderTag);
		}
		else {
			return orders;
		}
	}

}
