/*
 * Declares the three calls that partner apps make and the Binder stub that decodes them.
 * onTransact checks the interface token, reads the arguments in declaration order, calls the
 * abstract method and writes the reply. Subclasses of the stub implement setState,
 * setStateWithYoung and pushData.
 */
package push;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.vivo.videopathway.RequestResultBean;

import java.util.List;

/**
 * The push channel this app offers partner video apps (AppPushDataService): their state changes
 * and the cards they push. Binder interface as AIDL generates it; the descriptor is the interface's
 * name.
 */
public interface PushDataCallback extends IInterface {

    void setState(boolean authorized, boolean login) throws RemoteException;

    void setStateWithYoung(boolean authorized, boolean login, boolean young) throws RemoteException;

    boolean pushData(List<RequestResultBean> beanList) throws RemoteException;

    abstract class PushDataCallbackStub extends Binder implements PushDataCallback {
        private static final String DESCRIPTOR = "push.PushDataCallback";
        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION in method order, and the caller's proxy
         * must use the same numbers, so reordering them breaks existing clients.
         */
        static final int TRANSACTION_setState = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_setStateWithYoung = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_pushData = IBinder.FIRST_CALL_TRANSACTION + 2;

        public PushDataCallbackStub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's interface query with the descriptor, without checking a
                // token.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_setState:
                    // Rejects a parcel whose interface token is not this descriptor before any
                    // argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    // Booleans arrive as ints, any non-zero value meaning true, read as authorized
                    // and then login.
                    setState(data.readInt() != 0, data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setStateWithYoung:
                    data.enforceInterface(DESCRIPTOR);
                    setStateWithYoung(data.readInt() != 0, data.readInt() != 0, data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_pushData:
                    data.enforceInterface(DESCRIPTOR);
                    // The list is rebuilt with RequestResultBean.CREATOR; the result goes back as
                    // 1 or 0 after the no-exception marker, the order in which the caller reads
                    // them.
                    boolean result = pushData(data.createTypedArrayList(RequestResultBean.CREATOR));
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                default:
                    // Unknown codes fall through to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
