package unnamed;

import android.os.IInterface;

/**
 * Binder interface that creates fragment delegates and hands each one back as an IObjectWrapper.
 */
public interface MapDelegateFactory extends IInterface {
   IObjectWrapper createStreetViewFragmentDelegate(ls1 wrapper);

   IObjectWrapper createMapFragmentDelegate(ls1 wrapper);
}
