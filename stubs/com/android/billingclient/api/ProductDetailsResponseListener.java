// Stand-in for com.android.billingclient.api.ProductDetailsResponseListener (Play Billing Library),
// which can't be had on these machines: hears the answer of BillingClient.queryProductDetailsAsync.
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {

    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
