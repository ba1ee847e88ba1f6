/*
 * Wraps a binder to the install referrer service and gives subclasses a two-step call protocol.
 * newRequestParcel starts a request stamped with the interface descriptor, and the subclass writes
 * its arguments. transactForParcel then sends it as transaction code 1 and returns the reply.
 */
package app.referrer;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public abstract class InstallReferrerServiceProxy
        implements IInterface {

    public final IBinder binder;

    public final String descriptor;

    public InstallReferrerServiceProxy(IBinder binder) {
        this.binder = binder;
        descriptor = "com.google.android.finsky.externalreferrer.IGetInstallReferrerService";
    }

    @Override
    public final IBinder asBinder() {
        return binder;
    }

    public final Parcel newRequestParcel() {
        Parcel parcel = Parcel.obtain();
        parcel.writeInterfaceToken(descriptor);
        return parcel;
    }

    /**
     * Consumes the request: data is recycled whether or not the call succeeds. The reply is
     * recycled only on failure; otherwise it becomes the caller's to read and recycle.
     */
    public final Parcel transactForParcel(Parcel data) {
        try {
            Parcel reply = Parcel.obtain();
            try {
                binder.transact(1, data, reply, 0);
                reply.readException();
            } catch (Throwable e) {
                reply.recycle();
                throw e;
            } finally {
                data.recycle();
            }
            return reply;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable, including checked ones such as RemoteException, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
