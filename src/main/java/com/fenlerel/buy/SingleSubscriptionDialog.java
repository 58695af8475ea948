/*
 * Shows a yearly subscription offer and lets the user start buying it. onResume calls loadProduct,
 * which hides the content behind a spinner and has BillingUtils load prices on a background looper
 * thread, with the dialog itself as the listener. onBillingSuccess moves to the UI thread, picks
 * the offer or regular yearly product through getProduct, and displays its price. A buy click
 * marks purchaseStarted, logs an analytics event and asks the PurchaseActivity host to start the
 * purchase. onDismiss logs a close event only when no purchase was started, then shows the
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
import com.fenlerel.billing.ProductInfo;
import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.viewer.PurchaseActivity;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.fragments.BuyFragment;
import com.fenlerel.msdict.viewer.usage.DictionaryStore;

/**
 * Subscription dialog with a single yearly plan; the discount badge is shown while the offer is active.
 */
public class SingleSubscriptionDialog extends BuyDialogBase
        implements View.OnClickListener, BillingUtils.BillingListener {
    public static final String SINGLE_SUBSCRIPTION_TAG = SingleSubscriptionDialog.class.getCanonicalName();

    private ImageView discountBadge;
    private TextView discountText;
    private Button buyButton;
    private TextView buttonDiscountText;

    private ImageView closeIcon;

    private ProgressBar progressBar;
    /**
     * Reset in onCreateView and set by the buy click; onDismiss reads it to decide whether to log
     * a close event.
     */
    private boolean purchaseStarted;
    private DictionaryStore appSettings;
    private String source;

    private void onYearlyBuyClicked(View v) {
        // The flag and the click event are recorded before startPurchase, so both happen even if
        // the host check there throws.
        purchaseStarted = true;
        trackBuyClicked();
        startPurchase(BillingUtils.PurchaseType.SubscriptionYearly20);
    }

    private void startPurchase(BillingUtils.PurchaseType purchase) {
        // A host that is not a BillingListener throws instead of starting a purchase.
        if (getActivity() instanceof BillingUtils.BillingListener) {
            ((PurchaseActivity) getActivity()).choosePurchase(purchase);
        } else {
            throw new IllegalStateException("BuyFragment must be called from activity that implements BillingUtils.BillingListener.");
        }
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
                        ProductInfo product = getProduct();
                        // When no product details exist for the chosen id, showPrice is not called
                        // and the loading state stays on screen.
                        if (product != null) {
                            showPrice(product);
                        }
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

    /**
     * The same formatted yearly text goes both to the text above the button and to the text on the
     * button; showProduct makes them visible first.
     */
    private void showPrice(ProductInfo product) {
        String priceText = product.getPrice();
        priceText = String.format(getString(R.string.price_then_per_year), priceText);
        showProduct();
        discountText.setText(priceText, TextView.BufferType.SPANNABLE);
        buttonDiscountText.setText(priceText, TextView.BufferType.SPANNABLE);
        buyButton.setOnClickListener(this);
    }

    private ProductInfo getProduct() {
        String productId;
        // While the offer is active, the offer yearly product id is used; otherwise the regular
        // one is used.
        if (Notificator.isOfferActive(getActivity())) {
            productId = appSettings.getOfferYearly20ProductId();
        } else {
            productId = appSettings.getYearly20ProductId();
        }

        return BillingUtils.getProduct(productId);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.subscription_single;
    }

    /**
     * Hides the badge, both price texts and the button behind the spinner; showProduct reverses
     * this, and shows the badge only while the offer is active.
     */
    private void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        discountText.setVisibility(View.GONE);
        buttonDiscountText.setVisibility(View.GONE);
        buyButton.setVisibility(View.GONE);
        discountBadge.setVisibility(View.GONE);
    }

    private void trackBuyClicked() {
        com.fenlerel.monetization.Analytics.logEvent(getActivity(), BuyFragment.getClickEventName(source));
    }

    private void loadProduct() {
        showLoading();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Prepares a looper on the worker thread for loadPrices; the dialog checks again
                // that it is attached before passing itself as the listener.
                Looper.prepare();
                if (getActivity() != null) {
                    BillingUtils.loadPrices(getActivity(), SingleSubscriptionDialog.this);
                }
            }
        });

        thread.start();
    }

    private void showProduct() {
        if (Notificator.isOfferActive(getActivity())) {
            discountBadge.setVisibility(View.VISIBLE);
        }
        progressBar.setVisibility(View.GONE);
        discountText.setVisibility(View.VISIBLE);
        buttonDiscountText.setVisibility(View.VISIBLE);
        buyButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        // A buy click starts the purchase, and the dialog is dismissed after any click.
        if (view == closeIcon) {
            dismiss();
        } else if (view == buyButton) {
            onYearlyBuyClicked(buyButton);
        }
        dismiss();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            if (getArguments().containsKey("comes-from")) {
                source = getArguments().getString("comes-from");
            }
        }
        // appSettings is set here because getProduct reads the product ids from it when prices
        // arrive.
        appSettings = DictionaryStore.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        closeIcon = v.findViewById(R.id.imageClose);
        discountBadge = v.findViewById(R.id.off_50);
        discountText = v.findViewById(R.id.textDiscount);
        buyButton = v.findViewById(R.id.buy_button);
        buttonDiscountText = v.findViewById(R.id.textButtonDiscount);
        progressBar = v.findViewById(R.id.progressPrice);
        // Both listeners are attached as soon as the views are bound; showPrice attaches the buy
        // listener again once prices are shown.
        closeIcon.setOnClickListener(this);
        buyButton.setOnClickListener(this);
        purchaseStarted = false;
        return v;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // A close event is logged only when no purchase was started. The follow-up prompt shows at most
        // once per activity.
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
        loadProduct();
    }
}
