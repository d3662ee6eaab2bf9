/*
 * Adapts a binder to the bitmap descriptor factory delegate interface. The class is an abstract
 * binder-side base whose constructor passes null to its parent, and asInterface is the client-side
 * entry that picks between a local object and a proxy wrapper.
 */
package unnamed;

import android.os.IBinder;
import android.os.IInterface;

public abstract class BitmapDescriptorFactoryStub extends RemoteStub implements BitmapDescriptorFactoryDelegate {
    protected BitmapDescriptorFactoryStub() {
        super(null);
    }

    public static BitmapDescriptorFactoryDelegate asInterface(IBinder iBinder) {
        BitmapDescriptorFactoryDelegate bitmapDescriptorFactoryDelegate;
        if (iBinder == null) {
            bitmapDescriptorFactoryDelegate = null;
            return bitmapDescriptorFactoryDelegate;
        }
        // queryLocalInterface returns an object only when the binder was created in this process
        // under that descriptor. A remote binder gives null, which fails the instanceof test and
        // falls through to the proxy.
        IInterface iInterfaceQueryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");
        if (iInterfaceQueryLocalInterface instanceof BitmapDescriptorFactoryDelegate) {
            bitmapDescriptorFactoryDelegate = (BitmapDescriptorFactoryDelegate) iInterfaceQueryLocalInterface;
        } else {
            bitmapDescriptorFactoryDelegate = new BitmapDescriptorFactoryProxy(iBinder);
            return bitmapDescriptorFactoryDelegate;
        }
        return bitmapDescriptorFactoryDelegate;
    }
}
