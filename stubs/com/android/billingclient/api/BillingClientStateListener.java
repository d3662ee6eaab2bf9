// Stand-in for com.android.billingclient.api.BillingClientStateListener (Play Billing Library), which
// can't be had on these machines: hears the end of BillingClient.startConnection.
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
