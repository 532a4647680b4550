/*
 * Turns the server's version XML into a map with one entry, "verinfo", whose value maps each
 * recognised tag name to its text. parseData walks pull-parser events from the parser's current
 * position until the closing verinfo tag or the end of the document. getInfo then hands callers
 * the inner map stored under a key. Any exception during the walk becomes a CommonException with
 * code 501.
 */
package com.privinex.selene.server;

import com.cf.common.android.CommonException;
import com.cf.common.android.XmlData;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class SeleneXmlData extends XmlData {

    public SeleneXmlData(XmlPullParser parser) {
        super(parser);
    }

    /**
     * Returns an empty map rather than null when there is no data or the key is absent; "verinfo"
     * is the only key parseData fills.
     */
    public HashMap<String, String> getInfo(String key) {

        HashMap<String, String> returnInfo = new HashMap<String, String>();

        Map<String, Object> data = getData();
        if (data != null && data.containsKey(key)) {
            @SuppressWarnings("unchecked")
            HashMap<String, String> info = (HashMap<String, String>) data.get(key);
            returnInfo = info;
        }

        return returnInfo;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    protected Map<String, Object> parseData(XmlPullParser parser)
            throws CommonException {

        Map<String, Object> data = new HashMap<String, Object>();
        Map<String, String> verinfo = new HashMap<String, String>();

        try {
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    // nextText returns the element's text and leaves the parser on its END_TAG, so
                    // the next() below moves past that element. Unlisted tags are skipped, and a
                    // repeated tag overwrites the earlier value.
                    if ("vername".equals(name)) {
                        verinfo.put("vername", parser.nextText());
                    }
                    if ("forceverup".equals(name)) {
                        verinfo.put("forceverup", parser.nextText());
                    }
                    if ("nekoballoonver".equals(name)) {
                        verinfo.put("nekoballoonver", parser.nextText());
                    }
                    if ("reviewflag".equals(name)) {
                        verinfo.put("reviewflag", parser.nextText());
                    }
                    if ("chateeflag".equals(name)) {
                        verinfo.put("chateeflag", parser.nextText());
                    }
                    if ("head".equals(name)) {
                        verinfo.put("head", parser.nextText());
                    }
                    if ("msg1".equals(name)) {
                        verinfo.put("msg1", parser.nextText());
                    }
                    if ("msg2".equals(name)) {
                        verinfo.put("msg2", parser.nextText());
                    }
                    if ("msg3".equals(name)) {
                        verinfo.put("msg3", parser.nextText());
                    }
                    if ("msg4".equals(name)) {
                        verinfo.put("msg4", parser.nextText());
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    String name = parser.getName();
                    // Stops at the closing verinfo tag, so any elements after it are never read.
                    if ("verinfo".equals(name)) {
                        break;
                    }
                } else if (eventType == XmlPullParser.END_DOCUMENT) {
                    break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new CommonException(501,
                    "xml parse error.");
        }
        // verinfo is stored even when no tag matched, so a successful parse always yields this
        // key, possibly with an empty map.
        data.put("verinfo", verinfo);

        return data;
    }

}
