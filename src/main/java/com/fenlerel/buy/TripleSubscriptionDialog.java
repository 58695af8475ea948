/*
 * Shows yearly, quarterly and monthly subscription plans. onResume calls loadProducts, which shows
 * the loading state and has BillingUtils load prices on a background looper thread, with the
 * dialog itself as the listener. When loading succeeds, showPrices builds one text per plan from
 * the offer or regular product id and reveals the buttons only if all three prices are known. A
 * plan click marks purchaseStarted, logs an event and passes the matching PurchaseType to the
 * PurchaseActivity host. onDismiss logs a close event only when no plan was chosen, then shows the
 * follow-up prompt.
 */
package com.fenlerel.buy;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.fenlerel.billing.BillingUtils;
import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.viewer.PurchaseActivity;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.fragments.BuyFragment;
import com.fenlerel.msdict.viewer.usage.DictionaryStore;

/**
 * Subscription dialog with yearly, quarterly and monthly plans; the discount badge is shown while the offer is active.
 */
public class TripleSubscriptionDialog extends BuyDialogBase
        implements View.OnClickListener, BillingUtils.BillingListener {
    public static final String TRIPLE_SUBSCRIPTION_TAG = TripleSubscriptionDialog.class.getCanonicalName();

    private ImageView discountBadge;
    private TextView discountText;
    private Button yearlyButton;
    private TextView buttonDiscountText;
    private Button threeMonthsButton;
    private Button monthButton;

    private ImageView closeIcon;

    private TextView title;
    private ProgressBar progressBar;
    /**
     * Reset in onCreateView and set by any of the three plan handlers; onDismiss reads it.
     */
    private boolean purchaseStarted;
    private String source;

    private void onYearlyClicked(View v) {
        // Each of the three plan handlers follows the same order: set the flag, log the click,
        // then start the purchase with its own PurchaseType.
        purchaseStarted = true;
        trackBuyClicked();
        startPurchase(BillingUtils.PurchaseType.SubscriptionYearly);
    }

    private void startPurchase(BillingUtils.PurchaseType purchase) {
        // A host that is not a BillingListener throws instead of starting a purchase.
        if (getActivity() instanceof BillingUtils.BillingListener) {
            ((PurchaseActivity) getActivity()).choosePurchase(purchase);
        } else {
            throw new IllegalStateException("BuyFragment must be called from activity that implements BillingUtils.BillingListener.");
        }
    }

    private void onQuarterlyClicked(View v) {
        purchaseStarted = true;
        trackBuyClicked();
        startPurchase(BillingUtils.PurchaseType.SubscriptionQuarterly);
    }

    private void onMonthlyClicked(View v) {
        purchaseStarted = true;
        trackBuyClicked();
        startPurchase(BillingUtils.PurchaseType.SubscriptionMonthly);
    }

    @Override
    public void onBillingSuccess(final String subscription) {
        // Price results can arrive after the dialog has closed, so the UI work is posted to the UI
        // thread and done only while the fragment is attached.
        if (getActivity() != null && isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        showPrices();
                    }
                    // The success is also forwarded to the activity when it is a BillingListener.
                    if (getActivity() instanceof BillingUtils.BillingListener) {
                        ((BillingUtils.BillingListener) getActivity()).onBillingSuccess(subscription);
                    }
                }
            });
        }
    }

    @Override
    public void onBillingError(String subscription) {

    }

    private String getYearlyPriceText() {
        String productId;
        // While the offer is active, the offer yearly product id is used; otherwise the regular
        // one is used.
        if (Notificator.isOfferActive(getActivity())) {
            productId = DictionaryStore.getInstance(getActivity()).getOfferYearlyProductId();
        } else {
            productId = DictionaryStore.getInstance(getActivity()).getYearlyProductId();
        }

        String priceYearly = BillingUtils.getPrice(productId);
        String result = null;

        // Returns null when no price is known for the id; for example, a price of "$9.99" gives
        // "then $9.99 per year".
        if (priceYearly != null) {
            result = String.format("then %s per year", priceYearly);
        }

        return result;
    }

    private String getThreeMonthsPriceText() {
        String productId;
        // While the offer is active, the offer quarterly product id is used; otherwise the regular
        // one is used.
        if (Notificator.isOfferActive(getActivity())) {
            productId = DictionaryStore.getInstance(getActivity()).getOfferQuarterlyProductId();
        } else {
            productId = DictionaryStore.getInstance(getActivity()).getQuarterlyProductId();
        }

        String priceQuarterly = BillingUtils.getPrice(productId);
        String result = null;

        // A price of "$4.99" gives "3 months $4.99"; with no known price, null is returned.
        if (priceQuarterly != null) {
            result = String.format("3 months %s", priceQuarterly);
        }

        return result;
    }

    private String getMonthPriceText() {
        String productId;
        // While the offer is active, the offer monthly product id is used; otherwise the regular
        // one is used.
        if (Notificator.isOfferActive(getActivity())) {
            productId = DictionaryStore.getInstance(getActivity()).getOfferMonthlyProductId();
        } else {
            productId = DictionaryStore.getInstance(getActivity()).getMonthlyProductId();
        }

        String priceMonthly = BillingUtils.getPrice(productId);
        String result = null;

        // A price of "$1.99" gives "1 month $1.99"; with no known price, null is returned.
        if (priceMonthly != null) {
            result = String.format("1 month %s", priceMonthly);
        }

        return result;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.subscription_triple;
    }

    private void showLoading() {
        // Hides the badge, both yearly texts and all three buttons behind the spinner until
        // showButtons reverses this.
        progressBar.setVisibility(View.VISIBLE);
        discountText.setVisibility(View.GONE);
        buttonDiscountText.setVisibility(View.GONE);
        yearlyButton.setVisibility(View.GONE);
        threeMonthsButton.setVisibility(View.GONE);
        monthButton.setVisibility(View.GONE);
        discountBadge.setVisibility(View.GONE);
    }

    private void trackBuyClicked() {
        com.fenlerel.monetization.Analytics.logEvent(getActivity(), BuyFragment.getClickEventName(source));
    }

    private void loadProducts() {
        showLoading();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Prepares a looper on the worker thread for loadPrices; the dialog checks again
                // that it is attached before passing itself as the listener.
                Looper.prepare();
                if (getActivity() != null) {
                    BillingUtils.loadPrices(getActivity(), TripleSubscriptionDialog.this);
                }
            }
        });

        thread.start();
    }

    private void showPrices() {
        String priceYearly = getYearlyPriceText();
        String priceQuarterly = getThreeMonthsPriceText();
        String priceMonthly = getMonthPriceText();

        // All three prices must be known. If any one is missing, nothing changes and the loading
        // state stays, so the plans are never shown partly priced.
        if (priceYearly != null && priceQuarterly != null && priceMonthly != null) {
            showButtons();
            // The yearly text goes both above the button and onto it, while the quarterly and
            // monthly buttons carry their own price text.
            discountText.setText(priceYearly, TextView.BufferType.SPANNABLE);
            buttonDiscountText.setText(priceYearly, TextView.BufferType.SPANNABLE);
            threeMonthsButton.setText(priceQuarterly, TextView.BufferType.SPANNABLE);
            monthButton.setText(priceMonthly, TextView.BufferType.SPANNABLE);
            yearlyButton.setOnClickListener(this);
            threeMonthsButton.setOnClickListener(this);
            monthButton.setOnClickListener(this);
        }
    }

    private void showButtons() {
        // The badge is shown only while the offer is active; every other hidden view is shown
        // unconditionally.
        if (Notificator.isOfferActive(getActivity())) {
            discountBadge.setVisibility(View.VISIBLE);
        }
        progressBar.setVisibility(View.GONE);
        discountText.setVisibility(View.VISIBLE);
        yearlyButton.setVisibility(View.VISIBLE);
        buttonDiscountText.setVisibility(View.VISIBLE);
        threeMonthsButton.setVisibility(View.VISIBLE);
        monthButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        // Each plan button starts its own purchase, and the dialog is dismissed after any click.
        if (view == closeIcon) {
            dismiss();
        } else if (view == yearlyButton) {
            onYearlyClicked(yearlyButton);
        } else if (view == threeMonthsButton) {
            onQuarterlyClicked(threeMonthsButton);
        } else if (view == monthButton) {
            onMonthlyClicked(monthButton);
        }
        dismiss();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a "comes-from" argument, source stays null and is passed as null when the
        // analytics event names are built.
        if (getArguments() != null) {
            if (getArguments().containsKey("comes-from")) {
                source = getArguments().getString("comes-from");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        closeIcon = v.findViewById(R.id.imageClose);
        discountBadge = v.findViewById(R.id.off_50);
        title = v.findViewById(R.id.title);
        discountText = v.findViewById(R.id.textDiscount);
        yearlyButton = v.findViewById(R.id.buy_button);
        buttonDiscountText = v.findViewById(R.id.textButtonDiscount);
        threeMonthsButton = v.findViewById(R.id.buy_button_three_months);
        monthButton = v.findViewById(R.id.buy_button_month);
        progressBar = v.findViewById(R.id.progressPrice);
        // All four listeners are attached as soon as the views are bound; showPrices attaches the
        // plan listeners again once prices are shown.
        closeIcon.setOnClickListener(this);
        yearlyButton.setOnClickListener(this);
        threeMonthsButton.setOnClickListener(this);
        monthButton.setOnClickListener(this);
        purchaseStarted = false;
        return v;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // A close event is logged only when no plan was chosen. The follow-up prompt shows at most once
        // per activity.
        if (!purchaseStarted) {
            com.fenlerel.monetization.Analytics.logEvent(getActivity(), BuyFragment.getCloseEventName(source));
        }
        if (!com.fenlerel.prompt.FollowUpPrompt.isShown(getActivity())) {
            com.fenlerel.prompt.FollowUpPrompt.show(getActivity());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Prices are loaded again on every resume, and the loading state is shown each time.
        loadProducts();
    }
}
