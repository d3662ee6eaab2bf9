/*
 * Parcelable creator that rebuilds a ConnectionRequest from a field-tagged parcel, reading headers
 * until the object's end offset: field 1 is the running version code, 2 a binder, 3 a nested
 * ConnectionStatus, 4 the send-to-server flag and 5 the offline flag.
 */
package unnamed;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

public final class ConnectionRequestCreator implements Parcelable.Creator
{

    public final Object createFromParcel(Parcel paramParcel)
    {
        int end = ParcelReader.validateObjectHeader(paramParcel);
        boolean offline = false;
        boolean sendToServerAB = false;
        int runningVersionCode = 0;

        IBinder binder = null;
        ConnectionStatus permissionNeeded = null;

        // Reading stops at the end offset that validateObjectHeader returned, not at the end of
        // the parcel, so only this object's fields are consumed.
        while (paramParcel.dataPosition() < end)
        {
            int p = ParcelReader.readHeader(paramParcel);
            switch (ParcelReader.getFieldId(p))
            {
                case 1:
                    runningVersionCode = ParcelReader.readInt(paramParcel, p);
                    break;
                case 2:
                    binder = ParcelReader.readIBinder(paramParcel, p);
                    break;
                case 3:
                    permissionNeeded = (ConnectionStatus) ParcelReader.createParcelable(paramParcel, p, ConnectionStatus.CREATOR);
                    break;
                case 4:
                    sendToServerAB = ParcelReader.readBoolean(paramParcel, p);
                    break;
                case 5:
                    offline = ParcelReader.readBoolean(paramParcel, p);
                    break;
                default:
                    // Unknown field ids are skipped rather than rejected.
                    ParcelReader.skipUnknownField(paramParcel, p);
            }
        }
        ParcelReader.ensureAtEnd(paramParcel, end);
        // Fields absent from the parcel keep 0, null or false; the constructor's argument order
        // differs from the field-id order.
        return new ConnectionRequest(runningVersionCode, binder, permissionNeeded, sendToServerAB, offline);
    }

    public final Object[] newArray(int paramInt)
    {
        return new ConnectionRequest[paramInt];
    }
}
