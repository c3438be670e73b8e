/*
 * Carries two calls across a Binder. On the caller's side, Proxy writes the interface token and
 * then the arguments into a Parcel and transacts. On the receiving side, Stub.onTransact checks
 * the token and reads the arguments back in the same order before calling the implementation. Both
 * transactions use flag 0, so the caller blocks until the reply and then rethrows any exception
 * the receiver wrote.
 */
package app.pathway;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.vivo.videopathway.RequestResultBean;

import java.util.List;

/**
 * The callback this app registers with a partner video app's video-pathway service: the partner
 * sends its cards (onResult) and its authorisation / login changes through it. Binder interface as
 * AIDL generates it; the descriptor is the interface's name.
 */
public interface VideoPathwayCallback extends IInterface {

    void onResult(String pkg, List<RequestResultBean> listData) throws RemoteException;

    void onStateChanged(String pkg, boolean isAuthorized, boolean isLogin) throws RemoteException;

    abstract class Stub extends Binder implements VideoPathwayCallback {
        private static final String DESCRIPTOR = "app.pathway.VideoPathwayCallback";
        /**
         * Codes count up from FIRST_CALL_TRANSACTION, and both sides must use the same numbers.
         */
        static final int TRANSACTION_onResult = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onStateChanged = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            // Registers this object under DESCRIPTOR, so asInterface given this binder in the same
            // process returns it directly instead of a Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        public static VideoPathwayCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A binder from another process has no local interface, so it falls through to a Proxy
            // that sends each call over transact.
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof VideoPathwayCallback) {
                return (VideoPathwayCallback) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code == TRANSACTION_onResult) {
                data.enforceInterface(DESCRIPTOR);
                // The list is rebuilt with RequestResultBean.CREATOR, matching writeTypedList in
                // Proxy.onResult.
                onResult(data.readString(), data.createTypedArrayList(RequestResultBean.CREATOR));
                reply.writeNoException();
                return true;
            }
            if (code == TRANSACTION_onStateChanged) {
                data.enforceInterface(DESCRIPTOR);
                // Booleans travel as ints, nonzero meaning true. Arguments are evaluated left to
                // right, so the first int read is isAuthorized and the second is isLogin, the
                // order Proxy writes them in.
                onStateChanged(data.readString(), data.readInt() != 0, data.readInt() != 0);
                reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements VideoPathwayCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onResult(String pkg, List<RequestResultBean> listData) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(pkg);
                    data.writeTypedList(listData);
                    remote.transact(TRANSACTION_onResult, data, reply, 0);
                    // Rethrows an exception the receiving side wrote into the reply; onResult
                    // returns void, so nothing more is read.
                    reply.readException();
                } finally {
                    // Both parcels go back to the pool even when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onStateChanged(String pkg, boolean isAuthorized, boolean isLogin) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(pkg);
                    data.writeInt(isAuthorized ? 1 : 0);
                    data.writeInt(isLogin ? 1 : 0);
                    remote.transact(TRANSACTION_onStateChanged, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
