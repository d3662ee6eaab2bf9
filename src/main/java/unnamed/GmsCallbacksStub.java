/*
 * Decodes incoming binder transactions for the descriptor passed to BinderBase and forwards them
 * to onConnected, onStatus and onSessionStarted. Codes 1, 2 and 3 each read their arguments from
 * the parcel and invoke one of these. Any other code returns false without writing a reply.
 */
package unnamed;

import android.os.Bundle;
import android.os.Parcel;

public abstract class GmsCallbacksStub extends BinderBase implements ClientCallback {

   public GmsCallbacksStub() {
      super( "com.google.android.gms.common.internal.IGmsCallbacks" );
   }

   @Override
   public final boolean dispatchTransaction( int type, Parcel in, Parcel out, int flags ) {
      switch( type ) {
         case 1: {
            // Arguments are read in the order the sender wrote them, and reordering these reads
            // would misparse the parcel.
            onConnected( in.readInt(), in.readStrongBinder(), (Bundle)ParcelReader.readTyped( in, Bundle.CREATOR ) );
            break;
         }
         case 2: {
            onStatus( in.readInt(), (Bundle)ParcelReader.readTyped( in, Bundle.CREATOR ) );
            break;
         }
         case 3: {
            onSessionStarted( in.readInt(), in.readStrongBinder(), (SessionInfo)ParcelReader.readTyped( in, SessionInfo.CREATOR ) );
            break;
         }
         default:
            return false;
      }
      out.writeNoException();
      return true;
   }
}
