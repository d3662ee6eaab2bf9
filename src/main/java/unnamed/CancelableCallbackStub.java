/*
 * Binder stub that maps incoming transaction codes for a cancelable-callback interface descriptor
 * onto the ServiceCallback connection hooks.
 */
package unnamed;

import android.os.Parcel;

public abstract class CancelableCallbackStub extends BinderStubBase implements ServiceCallback {
    public CancelableCallbackStub() {
        super("com.google.android.gms.maps.internal.ICancelableCallback");
    }

    @Override
    public final boolean handleTransaction(int code, Parcel data, Parcel reply, int flags) {
        // Code 1 runs onDisconnected and code 2 runs onConnected, and each writes a no-exception
        // reply header and returns true. Any other code returns false, which reports the
        // transaction as unhandled.
        switch (code) {
            case 1 -> {
                onDisconnected();
                reply.writeNoException();
                return true;
            }
            case 2 -> {
                onConnected();
                reply.writeNoException();
                return true;
            }
            default -> {
                return false;
            }
        }
    }
}
