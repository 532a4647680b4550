/*
 * Bound service that shares the stored device id with other apps through the Binder stub, but only
 * with callers whose package has the same signature as this app. getDuid returns a map with an
 * empty id and timestamp "0" unless the caller passes that check and a non-empty id is stored.
 * setDuid stores an offered id only when nothing is stored yet or the offered timestamp is older.
 */
package jp.co.weltalin.android.yssens;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class YSSensDataShareService extends Service {
    private final IYSSensDataShareService.Stub binder = new IYSSensDataShareService.Stub() {
        public Map<String, String> getDuid() {
            return YSSensDataShareService.this.getDuidImpl(getApplicationContext());
        }

        public boolean setDuid(String selfDuid, long selfDuidTimestamp) {
            return YSSensDataShareService.this.setDuidImpl(getApplicationContext(), selfDuid, selfDuidTimestamp);
        }
    };

    Map<String, String> getDuidImpl(Context context) {
        HashMap<String, String> hashMap = new HashMap<>();
        // Defaults ensure both keys are present even when the caller fails the check or nothing is
        // stored.
        hashMap.put("yssens_duid", "");
        hashMap.put("yssens_duid_timestamp", String.valueOf(0));
        if (isCalledFromSameVendorApp(context)) {
            DeviceIdStore deviceIdStore = new DeviceIdStore(context);
            String duid = deviceIdStore.getDuid();
            long duidTimestamp = deviceIdStore.getDuidTimestamp();
            if (SdkUtils.isNotEmpty(duid)) {
                hashMap.put("yssens_duid", duid);
                hashMap.put("yssens_duid_timestamp", String.valueOf(duidTimestamp));
            }
        }
        return hashMap;
    }

    boolean setDuidImpl(Context context, String duid, long timestamp) {
        boolean result = false;
        if (isCalledFromSameVendorApp(context)) {
            DeviceIdStore deviceIdStore = new DeviceIdStore(context);
            long duidTimestamp = deviceIdStore.getDuidTimestamp();
            // only an older id than the stored one replaces it
            if (!(duid == null || duid.equals("") || timestamp == 0 || (duidTimestamp != 0 && timestamp >= duidTimestamp))) {
                result = deviceIdStore.saveDuid(duid, timestamp);
            }
        }
        return result;
    }

    public boolean isCalledFromSameVendorApp(Context context) {
        // During a Binder call, getCallingUid gives the remote caller's uid; one uid can map to
        // several packages.
        String[] packagesForUid = getPackageManager().getPackagesForUid(Binder.getCallingUid());
        // Only the first package for the uid is compared against this app's signature; a null or
        // empty list fails.
        return packagesForUid != null && packagesForUid.length != 0 && SdkUtils.isSameSignature(context, packagesForUid[0], context.getPackageName());
    }

    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    public void onCreate() {
        super.onCreate();
    }
}
