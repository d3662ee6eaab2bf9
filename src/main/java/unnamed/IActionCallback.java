/*
 * Binder interface, through IInterface, with a single no-argument onComplete callback.
 */
package unnamed;

import android.os.IInterface;

public interface IActionCallback extends IInterface {
  
  void onComplete();
}
