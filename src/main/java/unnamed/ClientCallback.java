/*
 * Binder callback interface that receives session-start, connection and status events, each tagged
 * with an integer code.
 */
package unnamed;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;

public interface ClientCallback extends IInterface {

    void onSessionStarted(int code, IBinder binder, SessionInfo info);
    void onConnected(int code, IBinder binder, Bundle extras);
    void onStatus(int code, Bundle extras);
}
