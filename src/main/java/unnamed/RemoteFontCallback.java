/*
 * Binder interface through which a remote side delivers a callback payload.
 */
package unnamed;

import android.os.IInterface;

public interface RemoteFontCallback extends IInterface {
    void onCallback(CallbackPayload payload);
}
