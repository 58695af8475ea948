/*
 * Presents a purchase offer as a full-window dialog. onCreate turns licence and trial state into
 * isPremium and showDiscount, which onCreateView then uses to pick an edition-specific layout and
 * wire the click handlers. Each onResume either dismisses the dialog because the app is already
 * bought, or applies offer styling and loads the price on a worker thread; when the price arrives,
 * the buy button is filled in on the UI thread. A layout-change listener re-sizes the window on
 * every layout pass. Dismissal logs a close event unless buy was pressed, may finish the host
 * activity, and shows a follow-up prompt once.
 */
package com.fenlerel.msdict.viewer.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.fenlerel.billing.BillingUtils;
import com.fenlerel.monetization.Analytics;
import com.fenlerel.msdict.device.ScreenUtils;
import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.util.DiscountUtils;
import com.fenlerel.msdict.util.DisplayUtils;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.PurchaseActivity;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.usage.DictionaryStore;
import com.fenlerel.msdict.viewer.usage.LicenseChecker;
import com.fenlerel.msdict.viewer.ui.DrawableUtils;
import com.fenlerel.prompt.FollowUpPrompt;

/**
 * Acts as its own click listener for the close, buy and redeem views; onClick tells them apart by
 * comparing the clicked view with the stored field references.
 */
public class BuyFragment extends DialogFragment implements View.OnClickListener {

    public static final String TAG = BuyFragment.class.getCanonicalName();

    /**
     * Stays null when the "comes-from" argument is missing, and Java string concatenation then
     * yields event names such as "Buy_Screen_null_Close".
     */
    private String comesFrom;

    private TextView titleView;
    private ProgressBar progressBar;
    private ImageView closeButton;
    private ImageView offlineIcon;
    private ImageView supportIcon;
    private ImageView noAdsIcon;
    private ImageView audioIcon;
    private TextView supportLabel;
    private Button buyButton;
    private TextView discountText;
    private TextView trialDaysText;
    private TextView redeemCodeView;
    private View noAdsSection;
    private View audioSection;
    private DictionaryStore appSettings;
    private LicenseChecker trialInfo;
    /**
     * Decided once in onCreate; it picks the layout, gates the redeem, no-ads and trial-text
     * setup, and makes shouldFinishOnDismiss return false.
     */
    private boolean isPremium;
    /**
     * Set only in trial mode when the stored registration key and name fail the check; it is
     * forwarded to the redeem dialog.
     */
    private boolean showDiscount;
    private TextView topText;
    private RelativeLayout topLayout;
    private View.OnLayoutChangeListener layoutChangeListener;
    private DialogInterface.OnDismissListener dismissListener;
    /**
     * Reset in onCreateView and set by a buy click, so onDismiss logs a close event only for
     * dismissals not preceded by a purchase attempt.
     */
    private boolean buyClicked;
    private boolean discountActive;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null && getArguments().containsKey("comes-from")) {
            comesFrom = getArguments().getString("comes-from");
        }

        // The singletons are fetched only if unset; later lifecycle methods such as onCreateView
        // and onResume rely on both being non-null.
        if (appSettings == null) {
            appSettings = DictionaryStore.getInstance(getContext());
        }

        if (trialInfo == null) {
            trialInfo = LicenseChecker.getInstance(getContext());
        }

        // In trial mode premium means full version or the one edition check shown; showDiscount is
        // first cleared, then raised only for unregistered users.
        if (appSettings.isTrialMode()) {
            showDiscount = false;
            isPremium = (DictionaryStore.getInstance(getContext()).isFullVersion() || MSDictApp.isAmericanHeritagePlus(getContext()));

            if (!trialInfo.isRegistered(appSettings.getRegistrationKey(), appSettings.getRegistrationName())) {
                showDiscount = true;
            }

        } else {
            // Outside trial mode, any of these five edition checks forces premium; otherwise
            // isPremium keeps its default false.
            if ((MSDictApp.isOxfordDictionaryOfEnglish(getActivity())) ||
                    MSDictApp.isCollins(getActivity()) ||
                    MSDictApp.isMiniBulgarian(getActivity()) ||
                    MSDictApp.isAmericanHeritageFree(getActivity()) ||
                    MSDictApp.isOxfordHindi(getActivity()) ){
                isPremium = true;
            }
        }

        // The dialog window size can only be set once the dialog exists, so each layout pass of
        // the root view re-applies it, choosing by the multi_pane_layout resource flag.
        layoutChangeListener = new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (isMultiPane()) {
                    applyDialogSize();
                } else {
                    applyFullscreenLayout();
                }
            }
        };

        // This default listener is replaced entirely if a caller later invokes setDismissListener.
        // The isAdded check keeps finish() from being called on a detached fragment, where
        // getActivity would be null.
        setDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                if (shouldFinishOnDismiss() && isAdded()) {
                    getActivity().finish();
                }
            }
        });

        // Captured at creation, while updatePriceButton and onResume query Notificator again each
        // time they run.
        discountActive = Notificator.isOfferActive(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // getLayoutId reads isPremium, so onCreate must already have run.
        View view = inflater.inflate(getLayoutId(), container, false);

        topLayout = view.findViewById(R.id.relativeTop);
        titleView = view.findViewById(R.id.title);
        discountText = view.findViewById(R.id.textDiscount);
        progressBar = view.findViewById(R.id.progressPrice);
        buyButton = view.findViewById(R.id.buy_button);
        closeButton = view.findViewById(R.id.imageClose);
        offlineIcon = view.findViewById(R.id.icon_offline);
        supportIcon = view.findViewById(R.id.icon_support);
        noAdsIcon = view.findViewById(R.id.icon_noads);
        audioIcon = view.findViewById(R.id.icon_audio);
        supportLabel = view.findViewById(R.id.label_support);
        trialDaysText = view.findViewById(R.id.trial_days);
        redeemCodeView = view.findViewById(R.id.redeem_code);
        noAdsSection = view.findViewById(R.id.section_noads);
        audioSection = view.findViewById(R.id.section_audio);
        topText = view.findViewById(R.id.top);

        // Clears the flag for each new view, so closing it logs the close event again.
        buyClicked = false;

        // Every view lookup is null-checked because not every layout variant contains every view.
        if (closeButton != null) {
            closeButton.setOnClickListener(this);
        }

        // The redeem link only gets a click listener for non-premium users; on premium layouts
        // tapping it does nothing.
        if (!isPremium) {
            // setup Redeem button
            setRedeemClickListener();
            // check if "NO ADs" Section is hidden
            hideNoAdsSection();
        }

        // The audio section survives only in free builds that are not the English edition package.
        if(!MSDictApp.isFreeVersion(getActivity()) || MSDictApp.isEnglishEditionPackage(getActivity())){
            hideAudioSection();
        }
        if(MSDictApp.isAmericanHeritageFree(getActivity()) && supportLabel!=null){
            supportLabel.setText(getString(R.string.label_thesaurus));
        }

        // Removed again in onStop.
        view.addOnLayoutChangeListener(layoutChangeListener);

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Runs on every dismissal, including the one onResume triggers for already-purchased
        // users; that path also logs a close event, because buyClicked is false there.
        super.onDismiss(dialogInterface);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialogInterface);
        }

        if (!buyClicked) {
            Analytics.logEvent(getActivity(), getCloseEventName(comesFrom));
        }

        // The isShown guard makes the follow-up prompt appear at most once, however often the
        // dialog is dismissed.
        if (!FollowUpPrompt.isShown(getActivity())) {
            FollowUpPrompt.show(getActivity());
        }
    }

    @Override
    public void onClick(View view) {
        // The flag is set before logging, so the onDismiss that may follow does not also record a
        // close event.
        if (view == buyButton) {
            buyClicked = true;
            Analytics.logEvent(getActivity(), getClickEventName(comesFrom));

            // A host activity without the billing listener interface is a programming error and
            // gets an IllegalStateException rather than being ignored.
            if (getActivity() instanceof BillingUtils.BillingListener) {
                ((PurchaseActivity) getActivity()).purchaseOneTime();
            } else {
                throw new IllegalStateException("BuyFragment must be called from activity that " +
                        "implements BillingUtils.BillingListener.");
            }
        } else if (view == closeButton) {
            // Only dismisses; logging and the optional activity finish happen in onDismiss.
            dismiss();
        } else if (view == redeemCodeView && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showRedeemDialog(showDiscount);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // An empty placeholder; DialogFragment later installs the view returned by onCreateView as
        // the dialog content.
        RelativeLayout dialogLayout = new RelativeLayout(getActivity());
        dialogLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        Dialog dialog = new Dialog(getActivity());
        // No title bar and a transparent background, so only the inflated layout draws. The
        // initial match-parent size is refined later by the layout listener.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogLayout);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        return dialog;
    }

    /**
     * Change the look of this fragment based on the type of the application installed.
     */
    private int getLayoutId() {
        // The first match wins, so the edition checks take precedence over isPremium; buy_fragment
        // is used only for other premium cases, and get_full is the fallback.
        if (MSDictApp.isCollins(getContext())) {
            return R.layout.go_premium_collins;
        } else if (MSDictApp.isWordNet(getContext())) {
            return R.layout.go_premium_wordnet_trial;
        } else if (MSDictApp.isAmericanHeritageFree(getContext())) {
            return R.layout.go_premium_ah_free;
        } else if (MSDictApp.isAmericanHeritagePlus(getContext())) {
            return R.layout.go_premium_ah_plus;
        } else if (isPremium) {
            return R.layout.buy_fragment;
        }

        return R.layout.get_full;
    }

    /**
     * For example, comesFrom "menu" gives "Buy_Screen_menu_Click".
     */
    public static String getClickEventName(String comesFrom) {
        return "Buy_Screen_" + comesFrom + "_Click";
    }

    public static String getCloseEventName(String comesFrom) {
        return "Buy_Screen_" + comesFrom + "_Close";
    }

    /**
     * Shows the original price struck through next to the discounted price.
     */
    private void showStrikethroughPrice(String discountedPrice) {
        // The original price comes from the product SKU; if it is null, the button keeps whatever
        // text the layout gave it.
        String price = BillingUtils.getPrice(DictionaryStore.getInstance(getActivity()).getProductSku());
        if (price != null) {
            // For an original price of "$9.99", the span covers characters 0 to 5. Two
            // non-breaking spaces separate it from the bold yellow discounted price that follows.
            Spanned prices = Html.fromHtml(price + "&nbsp;&nbsp;" +
                    "<b><font color=\"#fee92c\">" + discountedPrice + "</font></b>");
            buyButton.setText(prices, TextView.BufferType.SPANNABLE);
            // The cast holds because the text was set with BufferType.SPANNABLE, so the button
            // stores a SpannableString that can take the span in place.
            SpannableString spannableString = (SpannableString) buyButton.getText();
            StrikethroughSpan span = new StrikethroughSpan();
            spannableString.setSpan(span, 0, price.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    private boolean isMultiPane() {
        // A boolean resource, so its value follows the configuration qualifiers of the current
        // screen.
        return getResources().getBoolean(R.bool.multi_pane_layout);
    }

    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        // Holds one listener only; a new one replaces the default installed in onCreate.
        dismissListener = listener;
    }

    /**
     * Set up the redeem button click handling.
     */
    private void setRedeemClickListener() {
        if (redeemCodeView != null) {
            redeemCodeView.setOnClickListener(this);
        }
    }

    /**
     * Hide "NO ADs" section if applicable for specific edition.
     */
    private void hideNoAdsSection() {
        // A missing ads id means the edition has no ads, so the no-ads selling point is hidden.
        if (appSettings.getAdsId() == null) {
            if (noAdsSection != null) {
                noAdsSection.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hide "Audio" section
     */
    private void hideAudioSection() {
        if (audioSection != null) {
            audioSection.setVisibility(View.GONE);
        }
    }

    /**
     * Set the title to "Go Premium" and the feature icons.
     */
    private void setPremiumIcons() {
        if (titleView != null) {
            titleView.setText(getString(R.string.label_go_premium));
        }

        if (offlineIcon != null) {
            // All four feature icons get the same drawable from DrawableUtils.
            offlineIcon.setImageDrawable(DrawableUtils.getFeatureIcon(getActivity()));
        }

        if (supportIcon != null) {
            supportIcon.setImageDrawable(DrawableUtils.getFeatureIcon(getActivity()));
        }

        if (noAdsIcon != null) {
            noAdsIcon.setImageDrawable(DrawableUtils.getFeatureIcon(getActivity()));
        }

        if (audioIcon != null) {
            audioIcon.setImageDrawable(DrawableUtils.getFeatureIcon(getActivity()));
        }
    }

    private void updateDefaultPromo() {
    }

    /**
     * Set the discount layout when a discount has been applied.
     */
    private void setDiscountLayout() {
        if (titleView != null) {
            String discountTitle = DiscountUtils.getDiscountTitle(getActivity(), false);
            // Strips one trailing "!", so "Big Sale!" becomes "Big Sale", while "Sale!!" keeps one
            // mark.
            if (discountTitle.endsWith("!")) {
                discountTitle = discountTitle.substring(0, discountTitle.length() - 1);
            }
            titleView.setText(discountTitle);
        }

        if (discountText != null) {
            // A discount percent of 30 is shown as "30%".
            discountText.setText(DiscountUtils.getDiscountPercent(getActivity()) + "%");
        }

        if (offlineIcon != null) {
            offlineIcon.setImageResource(R.drawable.orange1_buy_tick);
        }

        if (supportIcon != null) {
            supportIcon.setImageResource(R.drawable.orange1_buy_tick);
        }

        if (noAdsIcon != null) {
            noAdsIcon.setImageResource(R.drawable.orange1_buy_tick);
        }

        if (audioIcon != null) {
            audioIcon.setImageResource(R.drawable.orange1_buy_tick);
        }
    }

    /**
     * Trims the title like setDiscountLayout, but shows a red "today only" label instead of the
     * percent and leaves the icons unchanged.
     */
    private void setCollinsDiscountLayout() {
        if (titleView != null) {
            String discountTitle = DiscountUtils.getDiscountTitle(getActivity(), false);
            if (discountTitle.endsWith("!")) {
                discountTitle = discountTitle.substring(0, discountTitle.length() - 1);
            }
            titleView.setText(discountTitle);
        }

        if (discountText != null) {
            discountText.setText(getString(R.string.today_only));
            discountText.setTextColor(getResources().getColor(R.color.color_red_1));
        }
    }

    /**
     * Whether the hosting activity should be closed when this dialog is dismissed.
     */
    private boolean shouldFinishOnDismiss() {
        // Premium users never close the host activity. Non-premium users without licence info
        // don't either.
        if (!isPremium) {
            LicenseChecker trial = LicenseChecker.getInstance(getActivity());
            DictionaryStore appSettings = DictionaryStore.getInstance(getActivity());

            // With licence info, the activity stays open if the user is registered or has trial
            // days left, unless shouldHideBuyButton applies. Example: unregistered with 0 days
            // left returns true; 5 days left returns false.
            if (appSettings.getLicenseInfo() != null) {
                int daysLeft = trial.getTrialDaysLeft();
                if ((trial.isRegistered(appSettings.getRegistrationKey(), appSettings.getRegistrationName())) || (daysLeft > 0)) {
                    if (!shouldHideBuyButton(daysLeft)) {
                        return false;
                    }
                }

                return true;
            }
        }

        return false;
    }

    private boolean shouldHideBuyButton(int daysLeft) {

        // All three conditions must hold; since daysLeft must be zero or less, any remaining trial
        // day keeps the button.
        if (DictionaryStore.getInstance(getActivity()).isTrialRestricted()
                && MSDictApp.isWordNet(getActivity())
                && daysLeft <= 0 ) {

            return true;
        }

        return false;
    }

    private String getTrialPeriodText() {
        String result;
        int daysLeft = trialInfo.getTrialDaysLeft();
        // Zero or negative days show the no-trial label; 7 days is formatted into the trial-period
        // string.
        if (daysLeft <= 0) {
            result = getString(R.string.label_about_no_trial);
        } else {
            result = String.format(getString(R.string.label_about_trial_period), daysLeft);
        }

        return result;
    }

    private void updatePriceButton() {

        // Runs on the UI thread once prices have loaded; it swaps the spinner for the button.
        progressBar.setVisibility(View.GONE);
        buyButton.setVisibility(View.VISIBLE);

        if (Notificator.isOfferActive(getActivity())) {
            if (discountText != null) {
                discountText.setVisibility(View.VISIBLE);
            }
            // During an offer, only these two editions get the discount button background; without
            // an offer, every edition gets the regular one.
            if (MSDictApp.isAmericanHeritageFree(getActivity()) || MSDictApp.isAmericanHeritagePlus(getActivity())) {
                buyButton.setBackground(DrawableUtils.getDiscountButtonBackground(getActivity()));
            }
        } else {
            if (discountText != null) {
                discountText.setVisibility(View.GONE);
            }
            buyButton.setBackground(DrawableUtils.getBuyButtonBackground(getActivity()));
        }
        String goPremium = getString(R.string.label_go_premium);
        String buttonPrice = BillingUtils.getCurrentPrice();
        // With no current price, the button just reads "Go Premium".
        if (buttonPrice != null) {
            if (Notificator.isOfferActive(getActivity())) {
                // With a 30 percent discount this reads "TODAY ONLY 30% OFF"; the two editions
                // excluded below keep their top text untouched.
                String subPromo = "TODAY ONLY " + DiscountUtils.getDiscountPercent(getActivity()) + "% OFF";
                if (topText != null && !MSDictApp.isAmericanHeritageFree(getActivity()) && !MSDictApp.isAmericanHeritagePlus(getActivity())) {
                    topText.setText(subPromo);
                    topText.setVisibility(View.VISIBLE);
                }
                showStrikethroughPrice(buttonPrice);
            } else {
                String text = String.format(getString(R.string.only), buttonPrice);
                buyButton.setText(text, TextView.BufferType.SPANNABLE);
                if (topText != null && !MSDictApp.isAmericanHeritageFree(getActivity()) && !MSDictApp.isAmericanHeritagePlus(getActivity())) {
                    // INVISIBLE rather than GONE keeps the top text's space in the layout, so the
                    // button does not shift.
                    topText.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            buyButton.setText(goPremium);
        }

        // The buy listener is attached only here, so the button is not clickable until a price
        // callback has arrived.
        buyButton.setOnClickListener(this);
    }

    /**
     * Loads the price on a background thread and updates the buy button when it arrives.
     */
    private void loadPrice() {
        // The spinner replaces the button until updatePriceButton runs.
        progressBar.setVisibility(View.VISIBLE);
        buyButton.setVisibility(View.INVISIBLE);
        Thread priceLoader = new Thread(new Runnable() {
            @Override
            public void run() {
                // Prepares a Looper for this worker thread so that anything loadPrices creates
                // needing one can be built here.
                Looper.prepare();
                if (getActivity() != null) {
                    BillingUtils.loadPrices(getActivity(), new BillingUtils.BillingListener() {
                        @Override
                        public void onBillingSuccess(final String price) {
                            // The fragment may have detached while prices loaded, so attachment is
                            // checked before posting, and isAdded is checked again inside the
                            // posted runnable, which runs later.
                            if (getActivity() != null && isAdded()) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(isAdded()) {
                                            updatePriceButton();
                                        }
                                        // The activity is told about the price even when the
                                        // fragment is no longer added; if the activity is null,
                                        // instanceof is simply false.
                                        if( getActivity() instanceof BillingUtils.BillingListener) {
                                            ((BillingUtils.BillingListener)getActivity()).onBillingSuccess(price); //notify activity if exists implementation
                                        }
                                    }
                                });
                            }
                        }

                        // Errors are ignored here, so the progress bar stays visible and the buy
                        // button stays hidden.
                        @Override
                        public void onBillingError(String error) {
                        }
                    });
                }
            }
        });
        // onResume calls loadPrice, so each resume starts a new loader thread.
        priceLoader.start();
    }

    public void applyFullscreenLayout() {
        // The catch covers a missing dialog or window, and a missing close button in the
        // edge-to-edge branch.
        try {
            if (ScreenUtils.isEdgeToEdge()) {
                //For layout_gravity, resize in full screen and attach it to the bottom of the screen
                getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                getDialog().getWindow().setGravity(Gravity.BOTTOM);

                // The cast assumes the close button's parent is a RelativeLayout. The 24 dp top
                // margin is converted to pixels for the current density.
                RelativeLayout.LayoutParams topLayoutParams = (RelativeLayout.LayoutParams) closeButton.getLayoutParams();
                topLayoutParams.setMargins(0, (int) DisplayUtils.dpToPx(24.0F), 0, 0);
                closeButton.setLayoutParams(topLayoutParams);
            } else {
                Configuration configuration = getResources().getConfiguration();
                float scale = getResources().getDisplayMetrics().density;
                //Calculate the width and height of the layout
                int widthWindow = Math.round(configuration.screenWidthDp * scale);
                int heightWindow = Math.round(configuration.screenHeightDp * scale);

                getDialog().getWindow().setLayout(widthWindow, heightWindow);
                //For layout_gravity
                getDialog().getWindow().setGravity(Gravity.BOTTOM);
            }
        } catch (NullPointerException npe) {
            // ignore it - the dialog currently isn't active
        }
    }

    public void applyDialogSize() {
        try {
            // Heights are in dp and converted to pixels. One edition caps them at 600 instead of
            // 650.
            int maxHeight = 650;
            if (MSDictApp.isAmericanHeritagePlus(getActivity())) {
                maxHeight=600;
            }
            Configuration configuration = getResources().getConfiguration();
            int width = WindowManager.LayoutParams.FILL_PARENT;
            int height = WindowManager.LayoutParams.FILL_PARENT;
            float scale = getResources().getDisplayMetrics().density;
            // A width of 800 dp at density 2.0 is capped to 400 dp, or 800 px; screens 400 dp or
            // narrower keep FILL_PARENT. Height works the same against maxHeight.
            if (configuration.screenWidthDp > 400) {
                width = Math.round(400 * scale);
            }
            if (configuration.screenHeightDp > maxHeight) {
                height = Math.round(maxHeight * scale);
            }
            getDialog().getWindow().setLayout(width, height);
        } catch (NullPointerException npe) {
            // ignore it - the dialog currently isn't active
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // show trial period text
        if (!isPremium) {
            if (trialDaysText != null) {
                trialDaysText.setText(getTrialPeriodText());
            }
        }

        // Dismisses only when the user is licensed or subscribed, BillingUtils reports a purchase,
        // and the edition test in the middle is false; every other case shows the offer.
        if (!(MSDictApp.isLicensed(getActivity()) || MSDictApp.isSubscribed(getActivity())) || MSDictApp.isWordNet(getActivity())
                || !BillingUtils.isPurchased(getActivity())) {
            // Picks the offer styling by edition. Without an offer, only one edition switches to
            // premium icons. The price load runs in every branch.
            if (Notificator.isOfferActive(getActivity())) {
                if (MSDictApp.isAmericanHeritageFree(getActivity())) {
                    setDiscountLayout();
                } else if (MSDictApp.isCollins(getActivity())) {
                    setCollinsDiscountLayout();
                } else {
                    updateDefaultPromo();
                }
            } else if (MSDictApp.isAmericanHeritageFree(getActivity())) {
                    setPremiumIcons();
            }
            loadPrice();
        } else {
            // Goes through onDismiss, so it can also finish the activity and show the follow-up
            // prompt.
            dismiss();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Detaches the listener added in onCreateView; getView is null if no view was created.
        if(getView()!=null && layoutChangeListener!=null) {
            getView().removeOnLayoutChangeListener(layoutChangeListener);
        }
    }
}
