/*
 * Parses a JSON object string into page params, copying each top-level key and its value through
 * _put. Empty input yields an empty instance. When an exception is thrown, its stack trace is
 * logged and the instance is still returned.
 */
package jp.co.weltalin.android.yssens;

import java.util.Iterator;

import org.json.JSONObject;

public class YSSensPageParams extends ParamStore
{
    static YSSensPageParams fromJSON(String json)
    {
        YSSensPageParams instance = new YSSensPageParams();
        try
        {
            if (SdkUtils.isNotEmpty(json))
            {
                JSONObject jsonObj = new JSONObject(json);

                Iterator i = jsonObj.keys();
                while (i.hasNext())
                {
                    // JSONObject keys are strings, so the cast on the raw iterator holds.
                    String name = (String) i.next();
                    instance._put(name, jsonObj.get(name));
                }
            }
        }
        catch (Exception e)
        {
            SdkUtils.logError(SdkUtils.getStackTraceString(e));
        }
        return instance;
    }

}
