/*
 * Binder proxy that forwards a street view panorama fragment's lifecycle and setup calls to a
 * remote delegate, one transaction code per method. Arguments are written into a parcel obtained
 * from the base class. Most calls read no result; onSaveInstanceState and onCreateView read a
 * reply and recycle it afterwards.
 */
package unnamed;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.StreetViewPanoramaOptions;

public final class StreetViewFragmentDelegateProxy extends BaseProxy implements Session {
   public StreetViewFragmentDelegateProxy(IBinder binder) {
      super(binder, "com.google.android.gms.maps.internal.IStreetViewPanoramaFragmentDelegate");
   }

   @Override
   public final void setOnReadyCallback(RemoteFontCallback callback) throws RemoteException {
      // The callback travels as a strong binder so the remote side can call back into this
      // process.
      Parcel parcel = this.obtainParcel();
      ParcelUtil.writeStrongInterface(parcel, callback);
      this.transactVoid(12, parcel);
   }

   @Override
   public final void onResume() throws RemoteException {
      this.transactVoid(5, this.obtainParcel());
   }

   @Override
   public final void onStart() throws RemoteException {
      this.transactVoid(13, this.obtainParcel());
   }

   @Override
   public final void onDestroyView() throws RemoteException {
      this.transactVoid(7, this.obtainParcel());
   }

   @Override
   public final void onPause() throws RemoteException {
      this.transactVoid(6, this.obtainParcel());
   }

   @Override
   public final void onSaveInstanceState(Bundle bundle) throws RemoteException {
      Parcel parcel = this.obtainParcel();
      ParcelUtil.writeParcelable(parcel, bundle);
      // The reply replaces the request variable. Its leading int says whether bundle data follows;
      // if so, the remote state is read into the caller's bundle in place.
      parcel = this.transactForReply(10, parcel);
      if (parcel.readInt() != 0) {
         bundle.readFromParcel(parcel);
      }

      parcel.recycle();
   }

   @Override
   public final void onDestroy() throws RemoteException {
      this.transactVoid(8, this.obtainParcel());
   }

   @Override
   public final void onCreate(Bundle bundle) throws RemoteException {
      Parcel parcel = this.obtainParcel();
      ParcelUtil.writeParcelable(parcel, bundle);
      this.transactVoid(3, parcel);
   }

   @Override
   public final void onLowMemory() throws RemoteException {
      this.transactVoid(9, this.obtainParcel());
   }

   @Override
   public final void onStop() throws RemoteException {
      this.transactVoid(14, this.obtainParcel());
   }

   @Override
   public final void initialize(IObjectWrapper wrapper, StreetViewPanoramaOptions options, Bundle bundle) throws RemoteException {
      // Parcel contents are positional, so the wrapper, options and bundle must keep this order.
      Parcel parcel = this.obtainParcel();
      ParcelUtil.writeStrongInterface(parcel, wrapper);
      ParcelUtil.writeParcelable(parcel, options);
      ParcelUtil.writeParcelable(parcel, bundle);
      this.transactVoid(2, parcel);
   }

   @Override
   public final IObjectWrapper onCreateView(IObjectWrapper inflater, IObjectWrapper container, Bundle bundle) throws RemoteException {
      Parcel parcel = this.obtainParcel();
      ParcelUtil.writeStrongInterface(parcel, inflater);
      ParcelUtil.writeStrongInterface(parcel, container);
      ParcelUtil.writeParcelable(parcel, bundle);
      parcel = this.transactForReply(4, parcel);
      // The reply carries a binder for the created view, wrapped back as an IObjectWrapper before
      // the reply is recycled.
      IObjectWrapper result = IObjectWrapper.Stub.asInterface(parcel.readStrongBinder());
      parcel.recycle();
      return result;
   }
}
