/*
 * Binder interface with callbacks for a service connecting and disconnecting.
 */
package unnamed;

import android.os.IInterface;

public interface ServiceCallback extends IInterface {
   void onConnected();

   void onDisconnected();
}
