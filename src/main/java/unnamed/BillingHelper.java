/*
 * Wraps Play Billing for the app's two subscriptions. queryProductDetails asks the store for the
 * products whose ids are the strings subs1 and subs2, and launchPurchase opens the purchase flow
 * for one of those results. queryPurchasedSubscriptions reports what is already owned. No calls
 * are made against a null client: the queries report an error to their listener instead, and the
 * results of both queries arrive asynchronously through the listeners.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.velrinex.mobiletopographergis.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The app's Play Billing calls: the subscriptions on sale (R.string.subs1 and subs2), the ones
 * purchased, and the purchase flow. Results come through the listeners.
 */
public class BillingHelper {

    /**
     * onPurchasesFetched is called only when the store answers OK; any other answer goes to
     * onError with the store's response code.
     */
    public interface PurchasesListener {
        /**
         * The raw list holds the Purchase objects returned by the store.
         */
        void onPurchasesFetched(ArrayList purchases);

        void onError(int responseCode);
    }

    public interface ProductDetailsListener {
        /**
         * onError takes no code, so callers cannot tell a null client from a failed store query.
         */
        void onProductDetailsLoaded(ArrayList<ProductDetails> productDetails);

        void onError();
    }

    /**
     * The app's licence key for the purchase signatures.
     */
    public static String getPublicKey(Context context) {
        return "";
    }

    /**
     * Turns a response code into its constant name for logs and messages; a code not listed comes
     * out as UNKNOWN(n), e.g. UNKNOWN(42).
     */
    public static String responseCodeToString(int responseCode) {
        switch (responseCode) {
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                return "SERVICE_TIMEOUT";
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                return "FEATURE_NOT_SUPPORTED";
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                return "SERVICE_DISCONNECTED";
            case BillingClient.BillingResponseCode.OK:
                return "OK";
            case BillingClient.BillingResponseCode.USER_CANCELED:
                return "USER_CANCELED";
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                return "SERVICE_UNAVAILABLE";
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                return "BILLING_UNAVAILABLE";
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                return "ITEM_UNAVAILABLE";
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                return "DEVELOPER_ERROR";
            case BillingClient.BillingResponseCode.ERROR:
                return "ERROR";
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                return "ITEM_ALREADY_OWNED";
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                return "ITEM_NOT_OWNED";
            case BillingClient.BillingResponseCode.NETWORK_ERROR:
                return "NETWORK_ERROR";
            default:
                return "UNKNOWN(" + responseCode + ")";
        }
    }

    /**
     * The subscriptions the store reports as owned; a missing client counts as disconnected.
     */
    public static void queryPurchasedSubscriptions(BillingClient client, final PurchasesListener listener) {
        // Without a client, the listener gets SERVICE_DISCONNECTED at once, the same code the
        // store reports for a dropped connection, so callers handle both alike.
        if (client == null) {
            listener.onError(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED);
            return;
        }
        // Asks only for the subscription type, so one-time purchases are not included.
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // The store's list is copied into a new ArrayList before it is handed
                            // on.
                            listener.onPurchasesFetched(new ArrayList<>(purchases));
                        } else {
                            listener.onError(billingResult.getResponseCode());
                        }
                    }
                });
    }

    /**
     * The details of the subscriptions on sale.
     */
    public static void queryProductDetails(BillingClient client, final ProductDetailsListener listener) {
        if (client == null) {
            listener.onError();
            return;
        }
        // The product ids are string resources read through the application context, so no
        // Activity is needed here.
        Context context = com.velrinex.mobiletopographergis.MyApplication.getAppContext();
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        // Both products are queried in one request, so a single callback delivers all the details
        // that come back.
        for (int id : new int[]{R.string.subs1, R.string.subs2}) {
            products.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(context.getString(id))
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build());
        }
        client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(),
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            listener.onProductDetailsLoaded(new ArrayList<>(productDetailsList));
                        } else {
                            listener.onError();
                        }
                    }
                });
    }

    /**
     * Opens the store's purchase flow for the first offer of the product; the result reaches the
     * client's PurchasesUpdatedListener.
     */
    public static void launchPurchase(Activity activity, BillingClient client, ProductDetails product) {
        BillingFlowParams.ProductDetailsParams.Builder params = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(product);
        // Subscriptions need an offer token for the flow; the first offer is taken, and with no
        // offers the token is left unset.
        if (product.getSubscriptionOfferDetails() != null && !product.getSubscriptionOfferDetails().isEmpty()) {
            params.setOfferToken(product.getSubscriptionOfferDetails().get(0).getOfferToken());
        }
        // Only one product is bought per flow, and the outcome does not come back from this
        // method.
        client.launchBillingFlow(activity, BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(params.build()))
                .build());
    }
}
