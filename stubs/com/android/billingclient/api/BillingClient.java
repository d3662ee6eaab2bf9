// Stand-in for com.android.billingclient.api.BillingClient (Play Billing Library), which can't be had on
// these machines (no Google Play). It answers unpaid: startConnection finishes with OK; the owned
// purchases are those in OWNED_PURCHASES, which stays empty unless a test fills it (the stand-in never
// adds to it); product details are made with plain data for each product asked for; a purchase flow
// launches and ends without a purchase (USER_CANCELED). Answers come on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BillingClient {

    public @interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
        int NETWORK_ERROR = 12;
    }

    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface ConnectionState {
        int DISCONNECTED = 0;
        int CONNECTING = 1;
        int CONNECTED = 2;
        int CLOSED = 3;
    }

    /**
     * The purchases Google Play would report as owned. For tests only: a test may add a Purchase here
     * to stand for a paid subscription (and must clear it again); the stand-in itself never adds one.
     */
    public static final List<Purchase> OWNED_PURCHASES = new CopyOnWriteArrayList<>();

    private final Context context;
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int connectionState = ConnectionState.DISCONNECTED;

    BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /**
     * This stub never calls onBillingServiceDisconnected, while the Play Billing Library calls it
     * when its connection to Google Play drops.
     */
    public void startConnection(final BillingClientStateListener listener) {
        if (connectionState == ConnectionState.CONNECTED) {
            handler.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
            return;
        }
        connectionState = ConnectionState.CONNECTING;
        handler.post(() -> {
            if (connectionState == ConnectionState.CONNECTING) {
                connectionState = ConnectionState.CONNECTED;
                listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
            }
        });
    }

    public void endConnection() {
        connectionState = ConnectionState.CLOSED;
    }

    public boolean isReady() {
        return connectionState == ConnectionState.CONNECTED;
    }

    public int getConnectionState() {
        return connectionState;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        if (!isReady()) {
            handler.post(() -> listener.onQueryPurchasesResponse(disconnected(), Collections.emptyList()));
            return;
        }
        // The params are ignored, so purchases of every product type come back; the Play Billing
        // Library returns only purchases of the type asked for.
        final List<Purchase> owned = new ArrayList<>(OWNED_PURCHASES);
        handler.post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), owned));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params,
                                         final ProductDetailsResponseListener listener) {
        if (!isReady()) {
            handler.post(() -> listener.onProductDetailsResponse(disconnected(), Collections.emptyList()));
            return;
        }
        final List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.getProductList()) {
            details.add(details(product.getProductId(), product.getProductType()));
        }
        handler.post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), details));
    }

    /** Opens the flow (OK); the user leaves it without buying, so the listener hears USER_CANCELED. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!isReady()) {
            return disconnected();
        }
        handler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(
                result(BillingResponseCode.USER_CANCELED, "User canceled."), null));
        return result(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    final AcknowledgePurchaseResponseListener listener) {
        final BillingResult result;
        if (!isReady()) {
            result = disconnected();
        } else {
            // A token counts as owned only if it is in OWNED_PURCHASES; the Play Billing Library
            // asks Google Play instead.
            boolean owned = false;
            for (Purchase purchase : OWNED_PURCHASES) {
                owned |= params.getPurchaseToken().equals(purchase.getPurchaseToken());
            }
            result = owned ? result(BillingResponseCode.OK, "")
                    : result(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned.");
        }
        handler.post(() -> listener.onAcknowledgePurchaseResponse(result));
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Service connection is disconnected.");
    }

    /** Plain details for a product: its id as name and title, one yearly offer at 1.00 EUR. */
    private static ProductDetails details(String productId, String productType) {
        ProductDetails.PricingPhase price = new ProductDetails.PricingPhase("€1.00", 1000000L, "EUR",
                ProductType.SUBS.equals(productType) ? "P1Y" : "", 0,
                ProductType.SUBS.equals(productType) ? ProductDetails.RecurrenceMode.INFINITE_RECURRING
                        : ProductDetails.RecurrenceMode.NON_RECURRING);
        if (ProductType.SUBS.equals(productType)) {
            ProductDetails.SubscriptionOfferDetails offer = new ProductDetails.SubscriptionOfferDetails(
                    productId + "-base", null, "offer-" + productId,
                    new ProductDetails.PricingPhases(Collections.singletonList(price)));
            return new ProductDetails(productId, productType, productId, productId,
                    "Subscription " + productId, null, Collections.singletonList(offer));
        }
        return new ProductDetails(productId, productType, productId, productId, "Product " + productId,
                new ProductDetails.OneTimePurchaseOfferDetails(price), null);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchases;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            this.pendingPurchases = true;
            return this;
        }

        public BillingClient build() {
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            if (!pendingPurchases) {
                throw new IllegalArgumentException("Pending purchases for one-time products must be supported.");
            }
            return new BillingClient(context, listener);
        }
    }
}
