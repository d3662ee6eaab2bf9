// Stand-in for com.android.billingclient.api.AcknowledgePurchaseResponseListener (Play Billing
// Library), which can't be had on these machines: hears the answer of BillingClient.acknowledgePurchase.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {

    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
