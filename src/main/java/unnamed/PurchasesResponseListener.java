/*
 * Single-method callback invoked with a result value and a list of purchases.
 */
package unnamed;

import java.util.List;

public interface PurchasesResponseListener {

  void onPurchasesResponse(com.android.billingclient.api.c billingResult, List purchases);
}
