/*
 * Base for client-side binder proxies. A subclass builds each request with newRequestParcel, which
 * writes the interface descriptor first, and sends it with transactWithReply or transactOneWay.
 * Both send methods recycle the request parcel, so the caller must not use it after sending. Any
 * failure, checked or not, is rethrown unchanged.
 */
package app.ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class RemoteProxy implements IInterface {

    private final IBinder binder;
    private final String descriptor;

    protected RemoteProxy(IBinder binder, String descriptor) {
        this.binder = binder;
        this.descriptor = descriptor;
    }

    protected final Parcel newRequestParcel() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(descriptor);
        return data;
    }

    @Override
    public final IBinder asBinder() {
        return binder;
    }

    /**
     * Sends a blocking transaction, then calls readException so an exception written into the
     * reply by the remote side is thrown here. Both parcels are recycled in finally before any
     * failure is rethrown.
     */
    protected final void transactWithReply(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        Throwable failure = null;
        try {
            binder.transact(code, data, reply, 0);
            reply.readException();
        } catch (Throwable t) {
            failure = t;
        } finally {
            data.recycle();
            reply.recycle();
            if (failure != null) {
                throw rethrowUnchecked(failure);
            }
        }
    }

    // One-way call; sent with the given transaction code.
    protected final void transactOneWay(int code, Parcel data) {
        Throwable failure = null;
        try {
            // FLAG_ONEWAY returns without waiting for the remote side, so there is no reply parcel
            // and null is passed.
            binder.transact(code, data, null, IBinder.FLAG_ONEWAY);
        } catch (Throwable t) {
            failure = t;
        } finally {
            data.recycle();
            if (failure != null) {
                throw rethrowUnchecked(failure);
            }
        }
    }

    // Rethrows any throwable without having to declare it.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        // The cast to T is erased, so the original throwable propagates as-is. The
        // RuntimeException return type lets callers write throw, so the compiler sees the path end
        // there.
        throw (T) t;
    }
}
