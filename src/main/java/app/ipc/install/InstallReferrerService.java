/*
 * Declares one remote call that takes a Bundle of extras and answers with a Bundle of referrer
 * details. Stub.asInterface turns an IBinder into this interface, and Proxy is the wrapper used
 * when the binder is not a local implementation.
 */
package app.ipc.install;

import com.google.android.a.a;
import com.google.android.a.b;
import com.google.android.a.c;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

// Binder interface for the external install referrer service.
public interface InstallReferrerService extends IInterface {

    Bundle getInstallReferrer(Bundle extras) throws RemoteException;

    abstract class Stub extends b implements InstallReferrerService {

        /**
         * A null binder gives null. A binder whose local interface under this descriptor already
         * implements the interface is returned directly, without a Proxy.
         */
        public static InstallReferrerService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iface = binder.queryLocalInterface("com.google.android.finsky.externalreferrer.IGetInstallReferrerService");
            if (iface instanceof InstallReferrerService) {
                return (InstallReferrerService) iface;
            }
            return new Proxy(binder);
        }

        public static class Proxy extends a implements InstallReferrerService {

            Proxy(IBinder remote) {
                super(remote);
            }

            @Override
            public final Bundle getInstallReferrer(Bundle extras) throws RemoteException {
                Parcel request = a();
                c.b(request, extras);

                Parcel result = this.b(request);
                // The reply Bundle is read out before the reply Parcel is recycled, because a
                // recycled Parcel must not be read again.
                Bundle referrerDetails = c.a(result, Bundle.CREATOR);
                result.recycle();
                return referrerDetails;
            }
        }
    }
}
