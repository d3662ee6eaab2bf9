/*
 * Dispatches incoming binder transactions by code to two abstract factory methods. For code 1 or
 * code 2 it reads a strong binder and wraps it as a StreetViewDelegateFactoryProxy. It then calls
 * ParcelUtil.enforceNoDataAvail and invokes the matching create method. Finally it writes a
 * no-exception marker followed by the returned object as a strong interface. Any other code
 * returns false.
 */
package unnamed;

import android.os.Parcel;

public abstract class InfoWindowAdapterStub extends RemoteStub implements MapDelegateFactory {
	public InfoWindowAdapterStub() {
		super("com.google.android.gms.maps.internal.IInfoWindowAdapter");
	}

	@Override
	public final boolean handleTransaction(int num, Parcel data, Parcel reply,
			int flags) {
		final StreetViewDelegateFactoryProxy proxy;
		switch (num) {
			case 1:
				// Wraps the binder from the incoming parcel before the factory method receives it.
				proxy = StreetViewDelegateFactoryStub.asInterface(data.readStrongBinder());
				ParcelUtil.enforceNoDataAvail(data);
				final IObjectWrapper newStreetViewFragment =
					InfoWindowAdapterStub.this.createStreetViewFragmentDelegate(proxy);
				
				// The no-exception marker is written before the result, so the caller reads the
				// status first and the object second.
				reply.writeNoException();
				ParcelUtil.writeStrongInterface(reply, newStreetViewFragment);
				return true;
				
			case 2:
				proxy = StreetViewDelegateFactoryStub.asInterface(data.readStrongBinder());
				ParcelUtil.enforceNoDataAvail(data);
				final IObjectWrapper newMapFragment =
					InfoWindowAdapterStub.this.createMapFragmentDelegate(proxy);
				
				reply.writeNoException();
				ParcelUtil.writeStrongInterface(reply, newMapFragment);
				return true;
				
			default:
				// Codes other than 1 and 2 are reported as not handled.
				return false;
		}
	}
}
