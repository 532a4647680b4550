/*
 * Holds one tracking record: its type, space ID, second and millisecond timestamps, page params,
 * link views and click info. init fills these fields and stamps the current time into both the
 * event and its page params. toJson writes them under short keys and includes each optional part
 * only when it is non-empty.
 */
package jp.co.weltalin.android.yssens;

import org.json.JSONException;
import org.json.JSONObject;

/* package */class Event {
    enum EventType {
        EVENT, CLICK, LINKVIEWS, DUMMY;

        @Override
        public String toString() {
            // These short codes become the "t" value that toJson writes.
            String ret = "";
            switch (this) {
            case EVENT:
                ret = "ev";
                break;
            case CLICK:
                ret = "cl";
                break;
            case LINKVIEWS:
                ret = "lv";
                break;
            case DUMMY:
                ret = "dummy";
                break;
            default:
                ret = "";
            }
            return ret;
        }
    }

    public EventType type;

    public YSSensPageParams pageParams = new YSSensPageParams();

    public ParamsList linkViews = null;

    public ClickParams clickInfo = null;

    public String typeName = null;

    public String spaceId = null;

    public String timestampSec = null;

    public String timestampMs = null;

    public JSONObject toJson() {
        JSONObject retObj = new JSONObject();
        try {
            retObj.put("s", spaceId);
            retObj.put("t", typeName);
            retObj.put("_ts", timestampSec);
            retObj.put("_ms", timestampMs);
            if (pageParams != null && pageParams.size() > 0) {
                retObj.put("pp", pageParams.toJSONObject());
            }
            if (linkViews != null && linkViews.size() > 0) {
                retObj.put("lv", linkViews.toJsonArray());
            }
            if (clickInfo != null && clickInfo.size() > 0) {
                retObj.put("ci", clickInfo.toJSONObject());
            }
        } catch (JSONException e) {
            // On a JSONException, the partly built object is dropped and an empty one is returned.
            SdkUtils.logError(SdkUtils.getStackTraceString(e));
            retObj = new JSONObject();
        }
        return retObj;
    }

    public void init(EventType eventType, long spaceId, YSSensPageParams pageParams, ParamsList linkViews,
            ClickParams clickInfo) {
        type = eventType;
        typeName = eventType.toString();
        this.spaceId = String.valueOf(spaceId);

        /* set timestamp */
        long t = System.currentTimeMillis();
        // Splits the epoch milliseconds into two parts: t = 12345678 gives "12345" seconds and
        // "678" milliseconds.
        timestampSec = String.valueOf((int) (t / 1000L));
        timestampMs = String.valueOf((int) (t % 1000L));

        // The caller's params replace the default empty object only when they are non-empty.
        // Either way, that object then receives _ts and _ms, so a caller's object is changed in
        // place.
        if (pageParams != null && pageParams.size() > 0) {
            this.pageParams = pageParams;
        }
        /* set timestamp as pageParams */
        this.pageParams._put("_ts", timestampSec);
        this.pageParams._put("_ms", timestampMs);

        if (linkViews != null && linkViews.size() > 0) {
            this.linkViews = linkViews;
        }
        if (clickInfo != null && clickInfo.size() > 0) {
            this.clickInfo = clickInfo;
        }
    }
}
