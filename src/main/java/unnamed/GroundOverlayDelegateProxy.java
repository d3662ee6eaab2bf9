/*
 * Client-side binder proxy for a remote ground overlay delegate. Each method fills a parcel from
 * the base class and sends a fixed transaction code. When a result is expected, it reads that
 * result from the reply.
 */
package unnamed;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class GroundOverlayDelegateProxy extends BaseProxy implements IGroundOverlayDelegate {
   public GroundOverlayDelegateProxy(IBinder binder) {
      super(binder, "com.google.android.gms.maps.model.internal.IGroundOverlayDelegate");
   }

   @Override
   public final int getZIndex() throws RemoteException {
      // The int is read before the reply is recycled; after recycling the parcel must not be
      // touched.
      Parcel reply = this.transactForReply(20, this.obtainParcel());
      int value = reply.readInt();
      reply.recycle();
      return value;
   }

   @Override
   public final void remove() throws RemoteException {
      this.transactVoid(1, this.obtainParcel());
   }

   @Override
   public final boolean isSameOverlay(IGroundOverlayDelegate other) throws RemoteException {
      Parcel parcel = this.obtainParcel();
      // The other delegate travels as a strong binder, so the remote side receives its binder
      // rather than a copy of its state.
      ParcelUtil.writeStrongInterface(parcel, other);
      Parcel reply = this.transactForReply(19, parcel);
      boolean same = ParcelUtil.readBoolean(reply);
      reply.recycle();
      return same;
   }
}
