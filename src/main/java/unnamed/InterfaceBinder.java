package unnamed;

import android.os.Binder;
import android.os.IInterface;

/**
 * Base class for binder objects that are also their own interface.
 */
public abstract class InterfaceBinder extends Binder implements IInterface {
}
