/*
 * Binder interface exposing a count and a remote session handle.
 */
package unnamed;

import android.os.IInterface;

public interface IBoundService extends IInterface {
    int getCount();
    RemoteObjectHandle getSession();
}
