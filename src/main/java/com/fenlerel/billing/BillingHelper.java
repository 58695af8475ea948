package com.fenlerel.billing;

import android.app.Activity;
import android.content.Context;

import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.viewer.usage.DictionaryStore;
import com.fenlerel.msdict.viewer.usage.LicenseChecker;
import com.fenlerel.stubs.AppStore;

import java.util.List;

/**
 * Purchases and the inventory through the app store.
 */
public class BillingHelper {
    public enum PurchaseType {
        OneTime, SubscriptionYearly20, SubscriptionYearly, SubscriptionQuarterly, SubscriptionMonthly
    }

    public interface Listener {
        void onInventoryQueried(String sku);

        void onLicensePurchased(String licenseCategory);
    }

    /**
     * Tells the listener what the user owns: the sku name of the first owned product, or
     * INAPP_NONE.
     */
    public static void queryInventory(Activity activity, Listener listener) {
        DictionaryStore store = DictionaryStore.getInstance(activity);
        List<String> owned = AppStore.current.getOwnedProducts();
        String sku = "INAPP_NONE";
        if (!owned.isEmpty()) {
            String productId = owned.get(0);
            if (productId.equals(store.getYearlyProductId()) || productId.equals(store.getYearly20ProductId()))
                sku = "INAPP_ID_YEARLY";
            else if (productId.equals(store.getQuarterlyProductId()))
                sku = "INAPP_ID_QUARTERLY";
            else if (productId.equals(store.getMonthlyProductId()))
                sku = "INAPP_ID_MONTHLY";
            else if (productId.equals(store.getOfferYearlyProductId()) || productId.equals(store.getOfferYearly20ProductId()))
                sku = "INAPP_ID_YEARLY_PROMO";
            else if (productId.equals(store.getOfferQuarterlyProductId()))
                sku = "INAPP_ID_QUARTERLY_PROMO";
            else if (productId.equals(store.getOfferMonthlyProductId()))
                sku = "INAPP_ID_MONTHLY_PROMO";
            else if (productId.equals(store.getProductSku()))
                sku = "INAPP_ID_NORMAL";
            else
                sku = "INAPP_OTHER";
        }
        listener.onInventoryQueried(sku);
    }

    /** The product of the purchase type: its offer product while the launch offer is active. */
    static String getProductId(Context context, PurchaseType type) {
        DictionaryStore store = DictionaryStore.getInstance(context);
        boolean offer = Notificator.isOfferActive(context);
        switch (type) {
            case SubscriptionYearly20:
                return offer ? store.getOfferYearly20ProductId() : store.getYearly20ProductId();
            case SubscriptionYearly:
                return offer ? store.getOfferYearlyProductId() : store.getYearlyProductId();
            case SubscriptionQuarterly:
                return offer ? store.getOfferQuarterlyProductId() : store.getQuarterlyProductId();
            case SubscriptionMonthly:
                return offer ? store.getOfferMonthlyProductId() : store.getMonthlyProductId();
            default:
                return offer ? store.getOfferProductSku() : store.getProductSku();
        }
    }

    /**
     * Buys the product of the purchase type. A declined purchase throws IllegalStateException
     * with the message for the user.
     */
    public static void purchase(Activity activity, boolean networkChecked, Listener listener, PurchaseType type) {
        if (!AppStore.current.purchase(getProductId(activity, type)))
            throw new IllegalStateException("The purchase was not completed.");
        listener.onLicensePurchased(type == PurchaseType.OneTime ? "one-time" : "subscription");
    }

    /** The one-time product, at full price or the offer's, is owned. */
    public static boolean isPurchased(Context context) {
        DictionaryStore store = DictionaryStore.getInstance(context);
        List<String> owned = AppStore.current.getOwnedProducts();
        return owned.contains(store.getProductSku()) || owned.contains(store.getOfferProductSku());
    }

    /** A purchase in the store or a licence registered for this device. */
    public static boolean hasValidLicense(Context context) {
        DictionaryStore store = DictionaryStore.getInstance(context);
        return isPurchased(context)
                || LicenseChecker.getInstance(context).isRegistered(store.getRegistrationKey(), store.getRegistrationName());
    }
}
