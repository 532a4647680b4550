/*
 * Defines a Binder IPC contract with two calls: one reads a stored device id map and one offers an
 * id with a timestamp to be saved. Stub is the service side: onTransact checks the interface
 * token, dispatches code 1 to getDuid and code 2 to setDuid, and writes each result into the
 * reply. Proxy is the client side and packs the same arguments in the same order. Both sides must
 * agree on transaction codes and field order, or the data is misread.
 */
package jp.co.weltalin.android.yssens;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

public interface IYSSensDataShareService extends IInterface {
    abstract class Stub extends Binder implements IYSSensDataShareService {
        private static final String DESCRIPTOR = "jp.co.weltalin.android.yssens.IYSSensDataShareService";

        private static class Proxy implements IYSSensDataShareService {
            /**
             * The caller's binder; every proxy call is sent through it with transact.
             */
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public Map getDuid() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Code 1 must match case 1 in onTransact; flags 0 makes this a blocking
                    // two-way call.
                    this.remote.transact(1, data, reply, 0);
                    // Rethrows any exception the service wrote into the reply, before the result
                    // is read.
                    reply.readException();
                    // Reads back the map that case 1 wrote with writeMap.
                    return reply.readHashMap(getClass().getClassLoader());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public boolean setDuid(String duid, long timestamp) throws RemoteException {
                boolean result = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // The string, then the long, are written in the order that case 2 reads them.
                    data.writeString(duid);
                    data.writeLong(timestamp);
                    this.remote.transact(2, data, reply, 0);
                    reply.readException();
                    // The service writes 1 for true and 0 for false.
                    if (reply.readInt() != 0) {
                        result = true;
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public Stub() {
            // Registers this object under the descriptor so queryLocalInterface finds it in the
            // same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IYSSensDataShareService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A non-null result means the binder lives in this process, so calls can skip
            // marshalling.
            IInterface localInterface = obj.queryLocalInterface(DESCRIPTOR);
            // Returns the local object directly when it implements this interface; otherwise wraps
            // the binder in a Proxy.
            return (localInterface == null || !(localInterface instanceof IYSSensDataShareService)) ? new Proxy(obj) : (IYSSensDataShareService) localInterface;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    // Rejects a parcel whose interface token is not this descriptor before any
                    // argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    Map duid = getDuid();
                    reply.writeNoException();
                    reply.writeMap(duid);
                    return true;
                case 2:
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so readString runs before readLong,
                    // matching the proxy's write order.
                    boolean saved = setDuid(data.readString(), data.readLong());
                    reply.writeNoException();
                    reply.writeInt(saved ? 1 : 0);
                    return true;
                // Answers the framework's descriptor query without a token check.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    Map getDuid() throws RemoteException;

    boolean setDuid(String duid, long timestamp) throws RemoteException;
}
