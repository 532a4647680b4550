/*
 * Chooses which parsed client to advertise next by walking a comma-separated list of client
 * indices stored in CpiAdPref. A saved next index persists between calls, so successive calls
 * rotate through the order.
 */
package com.cf.common.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

public class CpiAdManager {

	private CpiAdPref pref = null;
	private CpiAdXmlData xmlData = null;

	public CpiAdManager(final Context context, final CpiAdXmlData xmlData) {
		this.pref = new CpiAdPref(context);
		this.xmlData = xmlData;
	}

	/**
	 * Returns null when no order is saved. Example: order "2,0,5" with three clients and next
	 * index 2 reads "5", falls back to client 0 and saves 3; the following call wraps to 0.
	 */
	public HashMap<String, String> getNextClientData() {
		HashMap<String, String> client = null;
		final String order = this.pref.getOrder();
		final ArrayList<HashMap<String, String>> clients = this.xmlData.getClientData();
		if ("".equals(order)) {
		}
		else {
			int nextindex = this.pref.getNextIndex();
			final String[] orderArray = order.split(",");
			if (nextindex > orderArray.length - 1) {
				nextindex = 0;
			}

			int clientsindex = Integer.valueOf(orderArray[nextindex]);
			if (clientsindex > clients.size() - 1) {
				clientsindex = 0;
			}

			this.pref.setNextIndex(nextindex + 1);
			client = clients.get(clientsindex);
		}

		return client;
	}

	public int getClientsLength() {
		int length = 0;
		final ArrayList<HashMap<String, String>> clients = this.xmlData.getClientData();
		if (clients == null) {
		}
		else {
			length = clients.size();
		}

		return length;
	}

	public int getOrderLength() {
		int length = 0;
		final String order = this.pref.getOrder();
		if ("".equals(order)) {
		}
		else {
			// split drops trailing empty entries, so "1,2," counts 2.
			length = order.split(",").length;
		}

		return length;
	}
}
