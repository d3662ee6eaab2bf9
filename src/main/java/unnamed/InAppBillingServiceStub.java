/*
 * Turns an IBinder into an IInAppBillingService. A null binder yields null. A binder whose local
 * interface for the billing descriptor is already an IInAppBillingService is returned directly.
 * Any other binder is wrapped in InAppBillingServiceProxy.
 */
package unnamed;

import android.os.IBinder;
import android.os.IInterface;

public abstract class InAppBillingServiceStub extends InterfaceBinder implements IInAppBillingService
{
    public static IInAppBillingService asInterface(IBinder iBinder)
    {
        if (iBinder == null) {
            return null;
        }
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.android.vending.billing.IInAppBillingService");
        if (queryLocalInterface instanceof IInAppBillingService) {
            return (IInAppBillingService) queryLocalInterface;
        }
        return new InAppBillingServiceProxy(iBinder);
    }
}
