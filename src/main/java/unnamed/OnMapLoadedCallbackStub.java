package unnamed;

import android.os.Parcel;

/**
 * Binder stub under the given interface descriptor that turns transaction code 1 into an
 * onMapLoaded call.
 */
public abstract class OnMapLoadedCallbackStub extends RemoteStub implements MapLoadedListener {
    public OnMapLoadedCallbackStub() {
        super("com.google.android.gms.maps.internal.IOnMapLoadedCallback");
    }

    @Override
    public final boolean handleTransaction(int code, Parcel parcel, Parcel parcel2, int k) {
        // Code 1 is the only code handled; every other code returns false and writes no reply.
        if (code == 1) {
            onMapLoaded();
            parcel2.writeNoException();
            return true;
        }

        return false;
    }
}
