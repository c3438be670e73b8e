/*
 * Carries four calls across a Binder: three that each return one boolean, and one that hands over
 * a callback binder. Stub.onTransact checks the interface token, calls the implementation, then
 * writes the no-exception marker followed by the result. Proxy writes the token and any argument
 * and transacts with flag 0, so it waits for the reply. It then rethrows any exception written
 * into the reply, and only after that reads the result that follows the marker.
 */
package app.pathway;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The video-pathway service a partner video app exports (action
 * com.vivo.videopathway.VIDEO_PATHWAY_SERVICE): its authorisation, login and young-mode states,
 * and the callback through which it sends its cards. Binder interface as AIDL generates it; the
 * descriptor is the interface's name.
 */
public interface VideoPathwayService extends IInterface {

    boolean isAuthorized() throws RemoteException;

    boolean isLogin() throws RemoteException;

    boolean isYoung() throws RemoteException;

    void registerCallback(VideoPathwayCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements VideoPathwayService {
        private static final String DESCRIPTOR = "app.pathway.VideoPathwayService";
        static final int TRANSACTION_isAuthorized = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_isLogin = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_isYoung = IBinder.FIRST_CALL_TRANSACTION + 2;
        /**
         * Numbered from FIRST_CALL_TRANSACTION in declaration order; both sides must agree on
         * every code.
         */
        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static VideoPathwayService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            // A binder in this process with this descriptor is used directly, with no parceling.
            if (local instanceof VideoPathwayService) {
                return (VideoPathwayService) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_isAuthorized:
                case TRANSACTION_isLogin:
                case TRANSACTION_isYoung:
                    data.enforceInterface(DESCRIPTOR);
                    // The three state queries share one path: the code alone picks the method, and
                    // each answer is written as 1 or 0.
                    boolean state = code == TRANSACTION_isAuthorized ? isAuthorized()
                            : code == TRANSACTION_isLogin ? isLogin() : isYoung();
                    // The marker goes before the result, the order in which Proxy.readState reads
                    // them back.
                    reply.writeNoException();
                    reply.writeInt(state ? 1 : 0);
                    return true;
                case TRANSACTION_registerCallback:
                    data.enforceInterface(DESCRIPTOR);
                    // The received binder is wrapped by VideoPathwayCallback.Stub.asInterface, so
                    // a callback from another process becomes a callback Proxy. A null binder
                    // gives a null callback.
                    registerCallback(VideoPathwayCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements VideoPathwayService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Shared by the three state getters: sends only the interface token under the given
             * code, and returns whether the int after the exception check is nonzero.
             */
            private boolean readState(int code) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    // Both parcels are recycled on every path, including when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isAuthorized() throws RemoteException {
                return readState(TRANSACTION_isAuthorized);
            }

            @Override
            public boolean isLogin() throws RemoteException {
                return readState(TRANSACTION_isLogin);
            }

            @Override
            public boolean isYoung() throws RemoteException {
                return readState(TRANSACTION_isYoung);
            }

            @Override
            public void registerCallback(VideoPathwayCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The callback is sent as its binder rather than as data, so calls the service
                    // makes on it reach this same object. A null callback is sent as a null
                    // binder.
                    data.writeStrongBinder(callback == null ? null : callback.asBinder());
                    remote.transact(TRANSACTION_registerCallback, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
