/*
 * Maps the purchase_category string resource to the purchase type that billing prices and sells by
 * default.
 */
package com.fenlerel.config;

import android.content.Context;

import com.fenlerel.billing.BillingHelper;
import com.fenlerel.msdict.viewer.R;

public class PurchaseConfig {
    /** The purchase of the configured category: one-time, subscription or subscription-triple. */
    public static BillingHelper.PurchaseType getDefaultPurchaseType(Context context) {
        // An unknown or empty category falls back to OneTime; MainActivity.showBuyScreen switches
        // on the same strings, so change both together.
        switch (context.getString(R.string.purchase_category)) {
            case "subscription":
                return BillingHelper.PurchaseType.SubscriptionYearly20;
            case "subscription-triple":
                return BillingHelper.PurchaseType.SubscriptionYearly;
            default:
                return BillingHelper.PurchaseType.OneTime;
        }
    }
}
