/*
 * Reads the advertising ID and the limit-ad-tracking flag through AdvertisingIdClient, using the
 * Context held by the SensCore singleton, and caches both for the two getters. fetchAdvertisingId
 * must run off the main thread and before the getters are read. Until a fetch succeeds, or after
 * any failure, both getters return null.
 */
package jp.co.weltalin.android.yssens;

import android.content.Context;
import android.os.Build;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/* package */class AdvertisingIdFetcher {
	Context mContext = null;
	
	private String advertisingId = null;
	/**
	 * Boxed so that null can mean "not known", which is distinct from false.
	 */
	private Boolean isAdTrackingLimited = null;
	
	AdvertisingIdFetcher() {
		SensCore yssensSettings = SensCore.getInstance();
		mContext = yssensSettings.context;
	}
	
    protected void fetchAdvertisingId() {
		if (mContext == null) {
			return;
		}
		// Below ICE_CREAM_SANDWICH nothing is fetched, and both fields keep their previous values.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// The outer Throwable handler catches errors that the inner Exception handler lets
			// through, and resets both fields to null as well.
			try {
				// メインスレッド以外からのみ取得する
				if(Looper.myLooper() != Looper.getMainLooper()){
					try {
						AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
						if(adInfo != null){
							advertisingId = adInfo.getId();
							isAdTrackingLimited = adInfo.isLimitAdTrackingEnabled();
							SdkUtils.logDebug("GooglePlayService AdvertisingID 取得成功 : " + advertisingId);
						}
					} catch (Exception e) {
						SdkUtils.logError("GooglePlayService AdvertisingID 取得失敗");
						SdkUtils.logDebug(SdkUtils.getStackTraceString(e));
						advertisingId = null;
						isAdTrackingLimited = null;
					}
				} else {
					SdkUtils.logError("GooglePlayService メインスレッドからは呼び出せません。");
					advertisingId = null;
					isAdTrackingLimited = null;
				}
			} catch (Throwable e) {
				SdkUtils.logDebug("GooglePlayService から AdvertisingID 取得に失敗");
				SdkUtils.logDebug(SdkUtils.getStackTraceString(e));
				advertisingId = null;
				isAdTrackingLimited = null;
			}
		}
		
	}
	
	protected String getAdvertisingId() {
		return advertisingId;
	}
	
	protected Boolean getLimitAdTracking() {
		return isAdTrackingLimited;
	}
	
}
