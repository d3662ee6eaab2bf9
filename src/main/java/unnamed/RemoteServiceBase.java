/*
 * Base for a binder client: a request parcel is created with the interface token, then passed to
 * transactAndRead, which sends it to the remote binder and returns the reply.
 */
package unnamed;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class RemoteServiceBase implements IInterface {

    public final IBinder remote;

    public final Parcel createRequestParcel() {
        Parcel request = Parcel.obtain();
        request.writeInterfaceToken(descriptor);

        return request;
    }

    /**
     * The data parcel is always recycled here, so callers must not reuse it; on success the caller
     * owns the returned reply.
     */
    public final Parcel transactAndRead(int transactionCode, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();

        try {
            this.remote.transact(transactionCode, data, reply, 0);
            // Rethrows any exception the remote side wrote into the reply.
            reply.readException();

        } catch (RuntimeException error) {
            reply.recycle();

            throw error;

        } finally {
            data.recycle();
        }

        return reply;
    }

    public final String descriptor;

    public RemoteServiceBase(IBinder remote, String interfaceDescriptor) {
        this.remote = remote;
        this.descriptor = "com.android.vending.billing.IInAppBillingService";
    }

    @Override
    public final IBinder asBinder() {
        return this.remote;
    }
}
