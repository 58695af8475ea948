/*
 * Shows the one-time "go premium" purchase sheet. onCreate reads the "comes-from" source and
 * decides whether the user already counts as premium. onCreateView binds whichever views the
 * layout from getLayoutId provides. onResume either dismisses the sheet when a purchase already
 * exists, or styles it for the current offer and starts loadPrice. loadPrice fetches prices on a
 * background thread and passes control back to the UI thread, where updateBuyButton fills the
 * button with the normal or discounted price. A buy click hands off to the hosting
 * PurchaseActivity. onDestroy may finish the activity when the trial is over, logs a close event
 * unless buy was clicked, and shows the follow-up prompt.
 */
package com.fenlerel.buy;

import android.os.Bundle;
import android.os.Looper;
import android.text.Html;
import android.text.Spannable;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.PurchaseActivity;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.fragments.BuyFragment;
import com.fenlerel.msdict.viewer.usage.DictionaryStore;
import com.fenlerel.msdict.viewer.usage.LicenseChecker;

public class BuyScreenFragment extends BuyDialogBase implements View.OnClickListener {
    private Button buyButton;
    private ImageView offlineIcon;
    private ImageView supportIcon;
    private ImageView noAdsIcon;
    private ImageView audioIcon;
    private TextView supportLabel;
    private TextView trialDaysView;
    private TextView redeemCodeView;
    private ProgressBar progressBar;
    private TextView discountView;
    private View audioSection;
    private View noAdsSection;
    private TextView titleView;
    /**
     * Set in onCreate. When true, onCreateView skips the redeem listener and the no-ads check,
     * onResume skips the trial text, and shouldFinishActivity returns false.
     */
    private boolean hasPremium;
    private String source;
    private DictionaryStore appSettings;
    private LicenseChecker trialManager;
    /**
     * True only in trial mode when the stored registration key and name fail the license check; it
     * is passed on to the redeem dialog.
     */
    private boolean priceChanged;
    private TextView topView;
    /**
     * Reset in onCreateView and set by a buy click, so onDestroy logs a close event only when the
     * sheet was left without buying.
     */
    private boolean buyClicked;

    /**
     * Shows the full price struck through, followed by the highlighted one-time price.
     * Html.fromHtml drops the tags and turns each &nbsp; into one character, so the full price
     * fills the first characters. For example, "$9.99" is struck over the range 0..5. If the
     * full-price product has no price, the button text is left as it was.
     */
    private void showDiscountPrice(String onePrice) {
        // The struck-through price comes from the regular product SKU, while onePrice is the
        // current price shown beside it.
        String fullPrice = com.fenlerel.billing.BillingUtils.getPrice(DictionaryStore.getInstance(getActivity()).getProductSku());
        if (fullPrice != null) {
            String text = fullPrice + "&nbsp;&nbsp;<b><font color=\"#fee92c\">" + onePrice + "</font></b>";
            buyButton.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);

            // The cast relies on the text having been set with BufferType.SPANNABLE just above;
            // the span needs a Spannable buffer to attach to.
            Spannable spannable = (Spannable) buyButton.getText();
            StrikethroughSpan span = new StrikethroughSpan();
            spannable.setSpan(span, 0, fullPrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Returns true only for trial-restricted WordNet builds with no days left. For example,
     * trialDays = 0 gives true only when both build checks pass, and any other build gets false
     * whatever trialDays is.
     */
    private boolean isTrialOver(int trialDays) {
        DictionaryStore appSettings = DictionaryStore.getInstance(getActivity());
        boolean isTrialOver = false;
        if (appSettings.isTrialRestricted() && MSDictApp.isWordNet(getActivity())) {
            isTrialOver = trialDays <= 0;
        }
        return isTrialOver;
    }

    /**
     * Zero or negative days left select the no-trial label; otherwise the day count fills the
     * trial template, so 5 days left puts 5 into its placeholder.
     */
    private String getTrialText() {
        int trialPeriod = trialManager.getTrialDaysLeft();

        String trialText;
        if (trialPeriod <= 0) {
            trialText = getString(R.string.label_about_no_trial);
        } else {
            String trialTemplate = getString(R.string.label_about_trial_period);
            trialText = String.format(trialTemplate, trialPeriod);
        }

        return trialText;
    }

    /**
     * The no-ads row is hidden only when no ads id is configured; the inner null check covers a
     * layout without that section.
     */
    private void hideNoAdsSection() {
        if (appSettings.getAdsId() == null) {
            if (noAdsSection != null) {
                noAdsSection.setVisibility(View.GONE);
            }
        }
    }

    private void hideAudioSection() {
        if (audioSection != null) {
            audioSection.setVisibility(View.GONE);
        }
    }

    private void loadPrice() {
        // The spinner replaces the button until updateBuyButton swaps them back; INVISIBLE keeps
        // the button's space in the layout while it is hidden.
        progressBar.setVisibility(View.VISIBLE);
        buyButton.setVisibility(View.INVISIBLE);
        // for this to be done it needs to be on a thread with looper
        Thread thread = new Thread (new Runnable() {
            @Override
            public void run()
            {
                Looper.prepare();
                // The fragment may already be detached when the thread runs; with no activity, no
                // prices are requested.
                if (getActivity() != null) {
                    com.fenlerel.billing.BillingUtils.loadPrices(getActivity(), new com.fenlerel.billing.BillingUtils.BillingListener() {
                        @Override
                        public void onBillingSuccess(final String subscription) {

                            // Results can arrive after the sheet has closed, so the update happens
                            // only while the fragment is attached, and it is posted to the UI
                            // thread because views may be changed only there.
                            if (getActivity() != null && isAdded()) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isAdded()) {
                                            updateBuyButton();
                                        }
                                        // The success is also forwarded to the activity when it is
                                        // a BillingListener, even if the fragment was detached
                                        // before the posted runnable ran.
                                        if (getActivity() instanceof com.fenlerel.billing.BillingUtils.BillingListener) {
                                            ((com.fenlerel.billing.BillingUtils.BillingListener) getActivity()).onBillingSuccess(subscription);
                                        }
                                    }
                                });
                            }
                        }

                        @Override
                        public void onBillingError(String subscription) {

                        }

                    });

                }
            }
        });

        thread.start();
    }

    @Override
    protected int getLayoutId() {
        // American Heritage Plus builds get their own layout, so views bound in onCreateView are
        // null-checked before use because either layout may lack some of them.
        if (MSDictApp.isAmericanHeritagePlus(getActivity())) {
            return R.layout.buy_screen_bottom_hmh_plus;
        } else {
            return R.layout.buy_screen_bottom;
        }
    }

    private void setRedeemClickListener() {
        if (redeemCodeView != null) {
            redeemCodeView.setOnClickListener(this);
        }
    }

    /**
     * Method to set correct premium icons for American Heritage
     */
    private void setPremiumIcons() {
        // The title is reset to the go-premium label, and each feature icon that exists gets the
        // drawable returned by getFeatureIcon.
        if (titleView != null) {
            String title = getString(R.string.label_go_premium);
            titleView.setText(title);
        }

        if (offlineIcon != null) {
            offlineIcon.setImageDrawable(com.fenlerel.msdict.viewer.ui.DrawableUtils.getFeatureIcon(getActivity()));
        }
        if (supportIcon != null) {
            supportIcon.setImageDrawable(com.fenlerel.msdict.viewer.ui.DrawableUtils.getFeatureIcon(getActivity()));
        }
        if (noAdsIcon != null) {
            noAdsIcon.setImageDrawable(com.fenlerel.msdict.viewer.ui.DrawableUtils.getFeatureIcon(getActivity()));
        }
        if (audioIcon != null) {
            audioIcon.setImageDrawable(com.fenlerel.msdict.viewer.ui.DrawableUtils.getFeatureIcon(getActivity()));
        }
    }

    /**
     * Runs on the UI thread after prices load. With the offer active, the discount view is shown
     * and American Heritage builds get the discount background; otherwise the discount view is
     * hidden and the normal buy background is used. The click listener is attached here, after the
     * button is made visible.
     */
    private void updateBuyButton() {
        progressBar.setVisibility(View.GONE);
        buyButton.setVisibility(View.VISIBLE);

        if (Notificator.isOfferActive(getActivity())) { // launch offer

            if (discountView != null) {
                discountView.setVisibility(View.VISIBLE);
            }

            if (MSDictApp.isAmericanHeritageFree(getActivity()) || MSDictApp.isAmericanHeritagePlus(getActivity())) {
                buyButton.setBackground(com.fenlerel.msdict.viewer.ui.DrawableUtils.getDiscountButtonBackground(getActivity()));
            }

        } else { // normal offer

            if (discountView != null) {
                discountView.setVisibility(View.GONE);
            }

            buyButton.setBackground(com.fenlerel.msdict.viewer.ui.DrawableUtils.getBuyButtonBackground(getActivity()));
        }

        String defaultTitle = getString(R.string.label_go_premium);
        String onePrice = com.fenlerel.billing.BillingUtils.getCurrentPrice();
        // With no current price the button shows the plain go-premium title. With the offer
        // active, the top line announces the discount and the button shows the struck-through
        // price; otherwise the "only" template is filled with the price.
        if (onePrice != null) {
            if (Notificator.isOfferActive(getActivity())) {
                String offQuantity = com.fenlerel.msdict.util.DiscountUtils.getDiscountPercent(getActivity());
                // For example, a discount percent of "50" gives "TODAY ONLY 50% OFF".
                String todayOnlyText = "TODAY ONLY " + offQuantity + "% OFF";
                topView.setText(todayOnlyText);
                topView.setVisibility(View.VISIBLE);
                showDiscountPrice(onePrice);
            } else {
                String text = String.format(getString(R.string.only), onePrice);
                buyButton.setText(text, TextView.BufferType.SPANNABLE);
                // INVISIBLE rather than GONE keeps the top line's space when no offer text is
                // shown.
                topView.setVisibility(View.INVISIBLE);

            }
        } else {
            buyButton.setText(defaultTitle);
        }

        buyButton.setOnClickListener(this);
    }

    private void updateDefaultOffer() {
    }

    /**
     * Used for the American Heritage free build while the offer is active. The discount view shows
     * the percent, and each feature icon that exists gets the same tick drawable.
     */
    private void setDiscountLayout() {
        // discounted
        if (discountView != null) {
            String percent = com.fenlerel.msdict.util.DiscountUtils.getDiscountPercent(getActivity());
            discountView.setText(percent);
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
     * Used for Collins while the offer is active. One trailing "!" is dropped from the title, so
     * "50% off!" becomes "50% off", and the discount view shows the today-only text in red.
     */
    private void setTodayOnlyOffer() {
        if (titleView != null) {
            String title = com.fenlerel.msdict.util.DiscountUtils.getDiscountTitle(getActivity(), false);
            if (title.endsWith("!")) {
                title = title.substring(0, title.length() - 1);
            }
            titleView.setText(title);
        }
        if (discountView != null) {
            String today = getString(R.string.today_only);
            discountView.setText(today);
            discountView.setTextColor(getResources().getColor(R.color.color_red_1));
        }
    }

    private boolean shouldFinishActivity() {
        if (!hasPremium) {
            LicenseChecker licensingCheckerNullable = LicenseChecker.getInstance(getActivity());
            DictionaryStore appSettings = DictionaryStore.getInstance(getActivity());
            // Users without stored license info never cause the activity to finish, even when the
            // trial has ended.
            if (appSettings.getLicenseInfo() != null) {
                int trialDays = licensingCheckerNullable.getTrialDaysLeft();
                // && binds tighter than ||, so this reads as (unregistered and trialDays <= 0) or
                // isTrialOver(trialDays). For example, a registered WordNet build with a
                // restricted trial and 0 days left still returns true.
                if (!licensingCheckerNullable.isRegistered(appSettings.getRegistrationKey(), appSettings.getRegistrationName()) && trialDays <= 0
                        || isTrialOver(trialDays)) {
                    return true;
                }
            }
        }

        return false;
    }


    @Override
    public void onClick(View v) {
        if (v == buyButton) {
            // buyClicked is set before anything else, so the close event is skipped even if the
            // host check below throws.
            buyClicked = true;
            com.fenlerel.monetization.Analytics.logEvent(getActivity(), BuyFragment.getClickEventName(source));
            // A host that is not a BillingListener is treated as a programming error and throws.
            if (getActivity() instanceof com.fenlerel.billing.BillingUtils.BillingListener) {
                ((PurchaseActivity)getActivity()).purchaseOneTime();
            } else {
                throw new IllegalStateException("BuyFragment must be called from activity that implements BillingUtils.BillingListener.");
            }
        } else if (v == redeemCodeView) {
            // The redeem dialog opens only when the host is a MainActivity; priceChanged tells it
            // whether the stored registration failed the check.
            if (getActivity() instanceof MainActivity) {
                ((MainActivity)getActivity()).showRedeemDialog(priceChanged);
            }
        }
        // Every click, including one on the redeem link, dismisses the sheet afterwards.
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

        // The null checks keep any instances assigned earlier and fetch the shared instances
        // otherwise.
        if (appSettings == null) {
            appSettings = DictionaryStore.getInstance(getContext());
        }

        if (trialManager == null) {
            trialManager = LicenseChecker.getInstance(getContext());
        }

        // In trial mode, premium means the full version or an American Heritage Plus build.
        // Outside trial mode, only the four listed builds set hasPremium; any other build leaves
        // it at its current value.
        if (appSettings.isTrialMode()) {
            priceChanged = false;
            hasPremium = DictionaryStore.getInstance(getContext()).isFullVersion() || MSDictApp.isAmericanHeritagePlus(getContext());
            boolean isValid = trialManager.isRegistered(appSettings.getRegistrationKey(), appSettings.getRegistrationName());
            if (!isValid) {
                priceChanged = true;
            }
        } else {
            if (MSDictApp.isOxfordDictionaryOfEnglish(getActivity()) ||
                    MSDictApp.isCollins(getActivity()) ||
                    MSDictApp.isMiniBulgarian(getActivity()) ||
                    MSDictApp.isAmericanHeritageFree(getActivity())) {
                hasPremium = true;
            }
        }

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The base class inflates the layout chosen by getLayoutId; each lookup below may return
        // null when that layout lacks the id.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        titleView = v.findViewById(R.id.title);
        discountView = v.findViewById(R.id.textDiscount);
        progressBar = v.findViewById(R.id.progressPrice);
        buyButton = v.findViewById(R.id.buy_button);
        offlineIcon = v.findViewById(R.id.icon_offline);
        supportIcon = v.findViewById(R.id.icon_support);
        noAdsIcon = v.findViewById(R.id.icon_noads);
        audioIcon = v.findViewById(R.id.icon_audio);
        supportLabel = v.findViewById(R.id.label_support);
        trialDaysView = v.findViewById(R.id.trial_days);
        redeemCodeView = v.findViewById(R.id.redeem_code);
        noAdsSection = v.findViewById(R.id.section_noads);
        audioSection = v.findViewById(R.id.section_audio);
        topView = v.findViewById(R.id.top);

        buyClicked = false;

        if (!hasPremium) {
            setRedeemClickListener();
            hideNoAdsSection();
        }

        // The audio row stays visible only in free builds that are not the English edition
        // package.
        if (!MSDictApp.isFreeVersion(getActivity()) || MSDictApp.isEnglishEditionPackage(getActivity())) {
            hideAudioSection();
        }

        // In the American Heritage free build, the support row is relabelled as the thesaurus
        // feature.
        if (MSDictApp.isAmericanHeritageFree(getActivity())) {
            if (supportLabel != null) {
                String label = getString(R.string.label_thesaurus);
                supportLabel.setText(label);
            }
        }
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // When the user has neither a registration nor trial days left, closing the sheet also
        // finishes the activity.
        if (shouldFinishActivity()) {
            getActivity().finish();
        }

        if (!buyClicked) {
            com.fenlerel.monetization.Analytics.logEvent(getActivity(), BuyFragment.getCloseEventName(source));
        }

        // The follow-up prompt shows at most once per activity.
        if (!com.fenlerel.prompt.FollowUpPrompt.isShown(getActivity())) {
            com.fenlerel.prompt.FollowUpPrompt.show(getActivity());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // update trial/purchase texts
        if (!hasPremium && trialDaysView != null) {
            trialDaysView.setText(getTrialText());
        }

        // WordNet builds never take this branch, so they style the sheet and reload prices even
        // when a purchase exists.
        if ((MSDictApp.isLicensed(getActivity()) || MSDictApp.isSubscribed(getActivity())) &&
                !MSDictApp.isWordNet(getActivity()) && com.fenlerel.billing.BillingUtils.isPurchased(getActivity())) {
            // don't show the buy dialog when the user has already purchased it
            dismiss();
        } else {
            // The offer styling is chosen per build before prices load; Collins and American
            // Heritage free have their own layouts, and every other build goes to
            // updateDefaultOffer.
            if (Notificator.isOfferActive(getActivity())) {
                if (MSDictApp.isAmericanHeritageFree(getActivity())) {
                    setDiscountLayout();
                } else if (MSDictApp.isCollins(getActivity())) {
                    setTodayOnlyOffer();
                } else {
                    updateDefaultOffer();
                }
            } else {
                if (MSDictApp.isAmericanHeritageFree(getActivity())) {
                    setPremiumIcons();
                }
            }

            // Prices are fetched again on every resume that does not dismiss the sheet.
            loadPrice();
        }

    }

}
