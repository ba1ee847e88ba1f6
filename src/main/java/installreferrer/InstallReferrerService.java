/*
 * Declares a binder interface with one remote call that takes a Bundle and returns one, plus a
 * Stub whose asInterface turns an IBinder into that interface. A binder from the same process that
 * already implements the interface is returned directly; any other binder is wrapped in a Proxy
 * that sends the call as a parcel transaction.
 */
package installreferrer;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import app.referrer.InstallReferrerServiceProxy;

public interface InstallReferrerService extends IInterface {

    Bundle getInstallReferrer(Bundle bundle) throws RemoteException;

    abstract class Stub extends com.google.android.a.b implements InstallReferrerService {

        public static InstallReferrerService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            // A null binder gives null, and this lookup by descriptor returns an object only when
            // the service implementation lives in this process.
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.finsky.externalreferrer.IGetInstallReferrerService");
            if (queryLocalInterface instanceof InstallReferrerService) {
                return (InstallReferrerService) queryLocalInterface;
            }
            return new Proxy(iBinder);
        }

        public static class Proxy extends InstallReferrerServiceProxy implements InstallReferrerService {
            public Proxy(IBinder iBinder) {
                super(iBinder);
            }

            @Override
            public final Bundle getInstallReferrer(Bundle bundle) throws RemoteException {
                Parcel data = newRequestParcel();
                com.google.android.a.c.b(data, bundle);
                Parcel reply = transactForParcel(data);
                Bundle referrer = com.google.android.a.c.a(reply, Bundle.CREATOR);
                // The reply parcel goes back to the pool once the Bundle has been read from it.
                reply.recycle();
                return referrer;
            }
        }
    }
}
