/*
 * Binder stub for the map info-window click listener interface. Transaction code 1 unwraps the
 * marker binder, requires the parcel to hold no further data, calls onInfoWindowClick and writes
 * an empty success reply; any other code returns false.
 */
package unnamed;

import android.os.Parcel;

public abstract class InfoWindowClickListenerStub extends RemoteStub implements InfoWindowClickListener
{
    public InfoWindowClickListenerStub()
    {
        super("com.google.android.gms.maps.internal.IOnInfoWindowClickListener");
    }

    @Override
    public final boolean handleTransaction(int code, Parcel data, Parcel reply, int flags)
    {
        if (code == 1)
        {
            MarkerDelegate marker = ObjectWrapperFactory.fromBinder(data.readStrongBinder());
            ParcelUtil.enforceNoData(data);
            onInfoWindowClick(marker);
            reply.writeNoException();
            return true;
        }
        return false;
    }
}
