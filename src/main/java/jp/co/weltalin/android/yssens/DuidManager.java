/*
 * Keeps one device-wide ID (DUID) in agreement across the packages returned by
 * SdkUtils.getSignedPackages, by binding to each package's YSSensDataShareService. initDuid acts
 * once per instance: if DeviceIdStore holds no DUID, it calls requestDuid, which binds a
 * GetDuidConnection per package. Each connection reads that peer's DUID and timestamp and
 * decrements mPendingGetCount. When the count reaches zero, the oldest-stamped DUID, or a new
 * UUID, is chosen, the get bindings are released, and setDuid binds SetDuidConnections to push the
 * DUID to every package. Those bindings are released once mPendingSetCount reaches zero. The inner
 * connections read and write the outer fields directly.
 */
package jp.co.weltalin.android.yssens;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/* package */class DuidManager {
    /* package */DuidManager(Context context) {
        mContext = context;
        mDuidHelper = new DeviceIdStore(mContext);
    }

    /* package */synchronized void initDuid() {
        // mDuidTimestamp doubles as a once-only guard, so later calls do nothing. It also becomes
        // the bound that a peer's timestamp must beat: if init runs at 1000, a peer stamped 900
        // wins and one stamped 1200 is ignored.
        if (mDuidTimestamp == 0) {
            mDuidTimestamp = System.currentTimeMillis();

            String storedDuid = mDuidHelper.getDuid();
            // An empty string means no DUID is stored here, so the peers are asked for one.
            if (storedDuid.equals("")) {
                requestDuid();
            } else {
                SdkUtils.logDebug("DUID保持済み: " + storedDuid);
            }
        }
    }

    /**
     * YSSensDataShareServiceを保持するパッケージにDUIDを設定
     */
    /* package */void setDuid(String duid, long duidTimestamp) {
        // An empty DUID or a zero timestamp skips the push entirely, and no bindings are made.
        if (SdkUtils.isNotEmpty(duid) && (duidTimestamp != 0)) {
            // Counts only the bindService calls that succeed. Each onServiceConnected decrements
            // it, and the last one releases all set bindings.
            mPendingSetCount = 0;
            List<String> packages = SdkUtils.getSignedPackages(mContext);
            // Holds the bound connections so that releaseSetDuidConnections can unbind them
            // together.
            mSetDuidConnections = new ArrayList<SetDuidConnection>();
            for (String packageName : packages) {
                SetDuidConnection connection = new SetDuidConnection(duid, duidTimestamp);
                connection.setOwner(this);
                // The intent uses the service class name as its action and also targets that class
                // explicitly inside each package.
                Intent intent = new Intent(YSSensDataShareService.class.getName());
                intent.setClassName(packageName, YSSensDataShareService.class.getName());

                if (mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                    mSetDuidConnections.add(connection);
                    mPendingSetCount++;
                } else {
                    mContext.unbindService(connection);
                }
            }
        }
    }

    /**
     * YSSensDataShareServiceを保持するパッケージにDUID発行要求
     */
    /* package */void requestDuid() {
        // If no package binds, the count stays zero and no callback runs, so this call chooses and
        // pushes no DUID.
        mPendingGetCount = 0;
        List<String> packages = SdkUtils.getSignedPackages(mContext);
        mGetDuidConnections = new ArrayList<GetDuidConnection>();
        for (String packageName : packages) {
            GetDuidConnection connection = new GetDuidConnection();
            connection.setOwner(this);
            Intent intent = new Intent(YSSensDataShareService.class.getName());
            intent.setClassName(packageName, YSSensDataShareService.class.getName());

            if (mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                mGetDuidConnections.add(connection);
                mPendingGetCount++;
            } else {
                mContext.unbindService(connection);
            }
        }
    }

    /**
     * バインドしたService群を解放(get)
     */
    /* package */void releaseGetDuidConnections() {
        // The null check makes a second release do nothing, and clearing the field drops the
        // connections.
        if (mGetDuidConnections != null) {
            for (GetDuidConnection connection : mGetDuidConnections) {
                mContext.unbindService(connection);
            }
            mGetDuidConnections = null;
        }
    }

    /**
     * バインドしたService群を解放(set)
     */
    /* package */void releaseSetDuidConnections() {
        if (mSetDuidConnections != null) {
            for (SetDuidConnection connection : mSetDuidConnections) {
                mContext.unbindService(connection);
            }
            mSetDuidConnections = null;
        }
    }

    /**
     * YSSensDataShareServiceを保持するパッケージにDUIDを通知
     */
    private class SetDuidConnection implements ServiceConnection {
        private String duid;
        private long duidTimestamp = 0L;
        private DuidManager owner = null;

        SetDuidConnection(String duid, long duidTimestamp) {
            this.duid = duid;
            this.duidTimestamp = duidTimestamp;
        }

        void setOwner(DuidManager owner) {
            this.owner = owner;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            try {
                mDataShareService = IYSSensDataShareService.Stub.asInterface(service);
                mDataShareService.setDuid(duid, duidTimestamp);
            } catch (Exception e) {
                SdkUtils.logException("YSSensSetDuidConnection.onServiceConnected", e);
            }
            // Decremented whether the remote setDuid succeeded or threw, so one failing peer does
            // not block the release.
            mPendingSetCount--;
            if (mPendingSetCount <= 0 && owner != null) {
                owner.releaseSetDuidConnections();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mDataShareService = null;
        }
    }

    /**
     * YSSensDataShareServiceを保持するパッケージからDUIDを取得
     */
    private class GetDuidConnection implements ServiceConnection {
        private DuidManager owner = null;

        void setOwner(DuidManager owner) {
            this.owner = owner;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            try {
                // Decremented before the remote call. If the last peer to answer throws, control
                // goes to the catch, and the final choose-and-push step is not reached.
                mPendingGetCount--;
                mDataShareService = IYSSensDataShareService.Stub.asInterface(service);
                Map<String, String> map = mDataShareService.getDuid();
                String duid = map.get("yssens_duid");
                // A missing or non-numeric timestamp makes Long.valueOf throw, which ends this
                // callback in the catch.
                long duidTimestamp = Long.valueOf(map.get("yssens_duid_timestamp")).longValue();
                /* DUID取得 */
                if (SdkUtils.isNotEmpty(duid) || mPendingGetCount <= 0) {
                    // A peer's DUID is adopted only if its timestamp is nonzero and older than the
                    // current mDuidTimestamp, so the earliest-issued DUID among the peers wins.
                    if (SdkUtils.isNotEmpty(duid) && (duidTimestamp != 0) && duidTimestamp < mDuidTimestamp) {
                        SdkUtils.logDebug("DUID取得: " + duid);
                        mDuid = duid;
                        mDuidTimestamp = duidTimestamp;
                    }
                    if (mPendingGetCount <= 0 && owner != null) {
                        /* empty duid, new duid. */
                        if (mDuid.equals("")) {
                            mDuid = SdkUtils.generateUuid();
                            SdkUtils.logDebug("DUID新規作成: " + mDuid);
                        }

                        // The get bindings are released before setDuid opens the new set bindings.
                        owner.releaseGetDuidConnections();
                        owner.setDuid(mDuid, mDuidTimestamp);
                    }
                }
            } catch (Exception e) {
                SdkUtils.logException("YSSensGetDuidConnection.onServiceConnected", e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mDataShareService = null;
        }
    }

    private String mDuid = "";

    private long mDuidTimestamp = 0L;

    private Context mContext = null;

    private DeviceIdStore mDuidHelper = null;

    /**
     * Shared by both connection types; each new connection overwrites it.
     */
    private IYSSensDataShareService mDataShareService = null;

    private List<GetDuidConnection> mGetDuidConnections;

    private int mPendingGetCount = 0;

    private List<SetDuidConnection> mSetDuidConnections;

    private int mPendingSetCount = 0;

}
