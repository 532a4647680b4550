/*
 * Wraps a BeaconSender and forwards click, event and view beacons to it, catching and logging
 * every Throwable from the sender. If construction fails, delegate stays null, and each later call
 * throws a NullPointerException inside its own try, which is logged rather than passed on.
 */
package jp.co.weltalin.android.yssens;

import android.content.Context;

import java.util.HashMap;

public class YSSensBeaconer
{
    /**
     * Null when the constructor's BeaconSender creation threw.
     */
    BeaconSender delegate;

    @Deprecated
    public YSSensBeaconer()
    {
        // Passes a null context and an empty site id.
        this(null, "");
    }

    @Deprecated
    public YSSensBeaconer(Context context, String siteID)
    {
        try
        {
            delegate = new BeaconSender(context, siteID);
        }
        catch (Throwable t)
        {
            // 初期化失敗
            SdkUtils.logException("YSSensBeaconer.YSSensBeaconer", t);
        }
    }

    public YSSensBeaconer(final Context context, final String siteID, final String spaceID)
    {
        try
        {
            delegate = new BeaconSender(context, siteID, spaceID);
        }
        catch (Throwable t)
        {
            // 初期化失敗
            SdkUtils.logException("YSSensBeaconer.YSSensBeaconer", t);
        }
    }

    public void doClickBeacon(final String eventName, final String sec, final String slk)
    {
        // Defaults pos to an empty string.
        doClickBeacon(eventName, sec, slk, "");
    }

    public void doClickBeacon(final String eventName, final String sec, final String slk, final String pos)
    {
        // Defaults the extra data to null.
        doClickBeacon(eventName, sec, slk, pos, null);
    }

    public void doClickBeacon(final String eventName, final String sec, final String slk, final String pos, final HashMap<String, String> data)
    {
        try
        {
            delegate.sendClick(eventName, sec, slk, pos, data);
        }
        catch (Throwable t)
        {
            SdkUtils.logException("YSSensBeaconer.doClickBeacon", t);
        }
    }

    public void doEventBeacon(final String eventName, final HashMap<String, String> data) {
        try
        {
            delegate.sendEvent(eventName, data);
        }
        catch (Throwable t)
        {
            SdkUtils.logException("YSSensBeaconer.doEventBeacon", t);
        }
    }

    public void doViewBeacon(final String eventName, final YSSensList linkData, final HashMap<String, String> data)
    {
        try
        {
            delegate.sendViewWithLinks(eventName, linkData, data);
        }
        catch (Throwable t)
        {
            SdkUtils.logException("YSSensBeaconer.doViewBeacon", t);
        }
    }
}
