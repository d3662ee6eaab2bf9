/*
 * Wraps a billing-library Purchase for the subscriptions list, reading its purchase time and
 * auto-renew flag once from the purchase's original JSON in the constructor. Title and description
 * start empty and are filled in later through the setters, and getDate renders the stored time for
 * display.
 */
package unnamed;

import com.android.billingclient.api.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.DateFormat;
import java.util.Date;

/**
 * A purchased subscription as the subscriptions dialog lists it: the purchase, with the title and
 * description of its product.
 */
public class PurchasedSubscription {

    public final Purchase purchase;
    public final String productIds;
    public final long purchaseTime;
    public final boolean autoRenewing;
    public String title = "";
    public String description = "";

    public PurchasedSubscription(Purchase purchase, String productIds) throws JSONException {
        this.purchase = purchase;
        this.productIds = productIds;
        JSONObject json = new JSONObject(purchase.getOriginalJson());
        // getLong throws JSONException when "purchaseTime" is missing, so construction fails;
        // optBoolean instead falls back to false when "autoRenewing" is absent.
        purchaseTime = json.getLong("purchaseTime");
        autoRenewing = json.optBoolean("autoRenewing");
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getPurchaseState() {
        return purchase.getPurchaseState();
    }

    public String getDate() {
        // purchaseTime is in milliseconds, which is what Date expects; the format follows the
        // device's default locale and time zone.
        return DateFormat.getDateTimeInstance().format(new Date(purchaseTime));
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }
}
