package unnamed;

import android.app.Activity;
import android.content.Context;

/** Billing client, created through its {@link BillingClientBuilder}. */
public abstract class BillingClient {

  /** Builder to configure and create a {@link BillingClient} instance. */
  public static final class BillingClientBuilder {
    /**
     * volatile makes values set on one thread visible to the thread that calls build().
     */
    public volatile PurchasesUpdatedListener purchasesListener;
    public final Context appContext;
    public volatile PendingPurchasesParams pendingPurchases;

    /** Enables handling of pending purchases. */
    public BillingClientBuilder enablePendingPurchases() {

      // Only one-time products are enabled. build() rejects a builder on which this was never
      // called.
      PendingPurchasesConfigBuilder builderBase = new PendingPurchasesConfigBuilder(null);
      builderBase.enableOneTimeProducts();
      this.pendingPurchases = builderBase.build();
      return this;
    }

    /** Specifies purchases listener for the new {@link BillingClient}. */
    public BillingClientBuilder setPurchasesListener(
            PurchasesUpdatedListener listener) {
      this.purchasesListener = listener;
      return this;
    }

    /** Creates the {@link BillingClient} object with provided settings. */
    public BillingClient build() {
      // Checks run in the order context, listener, pending purchases. The first missing one throws
      // IllegalArgumentException.
      if (appContext == null) {
        throw new IllegalArgumentException("Please provide a valid Context.");
      }
      if (purchasesListener == null) {
        throw new IllegalArgumentException(
                "Please provide a valid listener for purchases updates."
        );
      }
      if (pendingPurchases == null) {
        throw new IllegalArgumentException(
                "Pending purchases for one-time products must be supported."
        );
      }
      return this.purchasesListener != null
              ? new com.android.billingclient.api.a(null, pendingPurchases, appContext, this.purchasesListener, null, null)
              : new com.android.billingclient.api.a(
              null, pendingPurchases, appContext, null, null);
    }

    /**
     * The marker argument is ignored. Instances come from newBuilder().
     */
    public BillingClientBuilder(Context context, BuilderAccessMarker marker) {
      this.appContext = context;
    }

  }

  /**
   * Returns a builder instance to configure and create a {@link BillingClient}.
   */
  public static BillingClientBuilder newBuilder(
          Context context) {
    return new BillingClientBuilder(context, null);
  }

  /**
   * Starts the service connection.
   *
   * @param listener notified about the connection state
   */
  public abstract void startConnection(BillingClientStateListener listener);

  /**
   * Launches the billing flow from the given activity.
   *
   * @param activity the activity from which the billing flow is launched
   * @param params the billing flow parameters
   */
  public abstract com.android.billingclient.api.c launchBillingFlow(
          Activity activity, com.android.billingclient.api.b params);

  public abstract void d(
          es0 params,
          zr0 listener);

  public abstract void c(
          com.android.billingclient.api.e params,
          ir0 listener);
}
