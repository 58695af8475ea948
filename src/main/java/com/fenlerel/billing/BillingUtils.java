/*
 * Loads the store prices of the app's one-time and subscription products, full and offer, into a
 * shared map, then tells the listener whether the default purchase type's product got a price. The
 * map and the one-time current price are guarded by the map's own lock, so a reader on another
 * thread sees a whole load. BillingHelper.getProductId chooses the full or offer product id in
 * both places.
 */
package com.fenlerel.billing;

import android.app.Activity;

import com.fenlerel.msdict.viewer.usage.DictionaryStore;
import com.fenlerel.stubs.AppStore;

import java.util.HashMap;
import java.util.Map;

/**
 * Prices of the store's products.
 */
public class BillingUtils extends BillingHelper {
    public interface BillingListener {
        void onBillingSuccess(String subscription);

        void onBillingError(String subscription);
    }

    /**
     * Maps product id to price; it is cleared and refilled on every load, and is empty before the
     * first.
     */
    private static final Map<String, ProductInfo> products = new HashMap<String, ProductInfo>();
    private static String currentPrice;

    /**
     * Loads the prices of every product of the app. It answers on the calling thread.
     */
    public static void loadPrices(Activity activity, BillingListener listener) {
        DictionaryStore store = DictionaryStore.getInstance(activity);
        String[] productIds = {
                store.getProductSku(), store.getOfferProductSku(),
                store.getYearly20ProductId(), store.getOfferYearly20ProductId(),
                store.getYearlyProductId(), store.getOfferYearlyProductId(),
                store.getQuarterlyProductId(), store.getOfferQuarterlyProductId(),
                store.getMonthlyProductId(), store.getOfferMonthlyProductId() };
        String defaultProduct = getProductId(activity, com.fenlerel.config.PurchaseConfig.getDefaultPurchaseType(activity));
        synchronized (products) {
            products.clear();
            for (String productId : productIds) {
                String price = AppStore.current.getPrice(productId);
                // A product the store gives no price for is left out, so getPrice returns null for
                // it.
                if (price != null)
                    products.put(productId, new ProductInfo(price));
            }
            // Set inside the lock so it matches the map just filled; the nested getPrice takes the
            // same monitor again, which Java allows.
            currentPrice = getPrice(getProductId(activity, PurchaseType.OneTime));
        }
        // Success depends only on the default product. For example, a "subscription" category
        // whose Yearly20 product has a price succeeds even when the one-time price is missing.
        if (getPrice(defaultProduct) != null)
            listener.onBillingSuccess(defaultProduct);
        else
            listener.onBillingError(defaultProduct);
    }

    public static ProductInfo getProduct(String productId) {
        synchronized (products) {
            return products.get(productId);
        }
    }

    public static String getPrice(String productId) {
        ProductInfo product = getProduct(productId);
        return product == null ? null : product.getPrice();
    }

    /** The price the one-time purchase costs now: the offer's during the launch offer. */
    public static String getCurrentPrice() {
        synchronized (products) {
            return currentPrice;
        }
    }
}
