/*
 * Provides the shared purchase flow that concrete screens extend. It routes a chosen plan to
 * either store billing or a card payment web screen, and turns billing results into local
 * subscription, premium and registration flags. Store inventory is queried on first creation, and
 * again on resume after a stop while subscribed; onInventoryQueried maps the returned SKU string
 * to a code and updates state. Card payments come back through onActivityResult with request code
 * 4101 and either activate premium or show an error dialog. Subclasses supply the hooks that react
 * to each change.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.fenlerel.billing.BillingHelper;
import com.fenlerel.config.PurchaseConfig;
import com.fenlerel.monetization.Analytics;
import com.fenlerel.msdict.registration.RedeemDialog;
import com.fenlerel.msdict.registration.RegistrationManager;
import com.fenlerel.msdict.registration.RegistrationSupport;
import com.fenlerel.msdict.viewer.payment.PaymentMethodsFragment;
import com.fenlerel.msdict.viewer.usage.DictionaryStore;
import com.fenlerel.msdict.viewer.usage.LicenseChecker;

import java.util.ArrayList;

public abstract class PurchaseActivity extends ThemeUtils implements BillingHelper.Listener {

    /**
     * Set in onStop and cleared in onResume, so inventory is re-queried only when the screen
     * returns after being stopped, not on its first resume.
     */
    private boolean wasStopped = false;

    protected abstract void onPremiumDisabled();

    protected abstract void onPremiumActivated();

    protected abstract void onSubscriptionUpdated();

    protected abstract void onPurchaseStateChanged();

    protected abstract void onPremiumStatusChanged();

    /**
     * Decides whether onCreate queries inventory on a fresh start.
     */
    protected abstract boolean shouldQueryInventory();

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Only request code 4101, the one startCardPayment uses, is handled; any other result is
        // ignored here.
        if (requestCode == 4101)
            handlePurchaseResult(resultCode, data);
    }

    /**
     * The first argument is the result code from onActivityResult. Anything other than -1, which
     * is Activity.RESULT_OK, such as a cancelled payment, exits with no message.
     */
    protected void handlePurchaseResult(int requestCode, Intent data) {

        if (requestCode != -1)
            return;

        String errorMessage = "";

        if (data != null) {
            // A missing RESPONSE_CODE yields -1, which falls to the default branch and returns
            // silently, just as any code other than 0 or 6 does.
            int responseCode = data.getIntExtra("RESPONSE_CODE", -1);
            switch (responseCode) {
                case 0:
                    // Success needs a serialized PaymentResult with a non-empty transaction id;
                    // each missing piece sets its own error text instead.
                    if (data.hasExtra("INAPP_PURCHASE_DATA")) {
                        Object inappPurchaseData = data.getSerializableExtra("INAPP_PURCHASE_DATA");
                        if (inappPurchaseData != null && inappPurchaseData instanceof PayWithCardWebActivity.PaymentResult) {
                            PayWithCardWebActivity.PaymentResult paymentData = (PayWithCardWebActivity.PaymentResult) inappPurchaseData;
                            if (!TextUtils.isEmpty(paymentData.transactionId)) {
                                // Records the transaction id, runs choosePurchase with the
                                // configured default purchase type, then fires the premium and
                                // subscription hooks, returning before any error is shown.
                                RegistrationManager.getInstance().setTransactionId(paymentData.transactionId);
                                choosePurchase(PurchaseConfig.getDefaultPurchaseType(this));
                                onPremiumActivated();
                                onSubscriptionUpdated();
                                return;
                            } else {
                                errorMessage = "No transaction id";
                            }
                        } else {
                            errorMessage = "Cannot cast serializable";
                        }
                    } else {
                        errorMessage = "No purchase data.";
                    }
                    break;
                case 6:
                    errorMessage = "Billing error.";
                    break;
                default: {
                    return;
                }
            }
        } else {
            errorMessage = "No response data";
        }

        // Reached when the data is missing, the purchase data is missing or invalid, or the
        // response code is 6.
        showPaymentError(errorMessage);
    }

    protected void showPaymentError(String errorMessage) {

        final String message = getString(R.string.alipay_payment_error_msg) + ": " + errorMessage;
        // The analytics event name turns every space and colon into an underscore; for example,
        // "Error: No data" is logged as "Error__No_data".
        Analytics.logEvent(this, message.replace(" ", "_").replace(":", "_"));

        // Posted to the UI thread so it also works when called from a billing callback; the dialog
        // cannot be cancelled, so only OK closes it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(PurchaseActivity.this)
                        .setMessage(message)
                        .setPositiveButton(R.string.btn_ok, null)
                        .setCancelable(false)
                        .show();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A null saved state means a fresh start, so a recreation such as a rotation does not
        // query again.
        if (savedInstanceState == null && shouldQueryInventory()) {
            queryInventory();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!wasStopped)
            return;

        // Re-check the subscription when returning after the activity was stopped
        if (MSDictApp.isSubscribed(this)) {
            queryInventory();
        }
        wasStopped = false;
    }

    @Override
    protected void onStop() {
        wasStopped = true;
        super.onStop();
    }

    @Override
    public void onInventoryQueried(String sku) {
        int skuType;
        // Maps each known SKU name to a code from 0 to 14; any unknown name becomes -1, matches no
        // case below, and only triggers onPurchaseStateChanged.
        switch (sku) {
            case "INAPP_NONE":
                skuType = 0;
                break;

            case "INAPP_ID_MONTHLY":
                skuType = 1;
                break;

            case "INAPP_ID_QUARTERLY":
                skuType = 2;
                break;

            case "INAPP_ID_YEARLY":
                skuType = 3;
                break;

            case "INAPP_ID_MONTHLY_PROMO":
                skuType = 4;
                break;

            case "INAPP_ID_QUARTERLY_PROMO":
                skuType = 5;
                break;

            case "INAPP_ID_YEARLY_PROMO":
                skuType = 6;
                break;

            case "INAPP_ID_MONTHLY_YEARLY":
                skuType = 7;
                break;

            case "INAPP_ID_MONTHLY_YEARLY_PROMO":
                skuType = 8;
                break;

            case "INAPP_ID_MONTHLY_YEARLY_20":
                skuType = 9;
                break;

            case "INAPP_ID_MONTHLY_YEARLY_20_PROMO":
                skuType = 10;
                break;

            case "INAPP_ID_PERSONAL_PROMO":
                skuType = 11;
                break;

            case "INAPP_ID_BULK_PROMO":
                skuType = 12;
                break;
            case "INAPP_ID_NORMAL":
                skuType = 13;
                break;

            case "INAPP_OTHER":
                skuType = 14;
                break;

            default:
                skuType = -1;
                break;
        }

        switch (skuType) {
            case 1: // INAPP_ID_MONTHLY
            case 2: // INAPP_ID_QUARTERLY
            case 3: // INAPP_ID_YEARLY
            case 4: // INAPP_ID_MONTHLY_PROMO
            case 5: // INAPP_ID_QUARTERLY_PROMO
            case 6: // INAPP_ID_YEARLY_PROMO
            case 7: // INAPP_ID_MONTHLY_YEARLY
            case 8: // INAPP_ID_MONTHLY_YEARLY_PROMO
            case 9: // INAPP_ID_MONTHLY_YEARLY_20
            case 10: // INAPP_ID_MONTHLY_YEARLY_20_PROMO
                // Any subscription SKU turns the subscribed flag on; if it is already on, nothing
                // changes and no hook fires.
                if (!MSDictApp.isSubscribed(this))
                    MSDictApp.setSubscribed(true, this);
                break;

            case 0: // INAPP_NONE
                // With no purchase found, a previously subscribed user loses the flag, the premium
                // features are reset and the default dictionary is selected again. A user who was
                // not subscribed is left untouched.
                if (MSDictApp.isSubscribed(this)) {
                    MSDictApp.setSubscribed(false, this);
                    onPremiumDisabled();
                    DictionaryStore.getInstance(this).resetPremiumFeatures();
                    if (!DictionaryStore.getInstance(this).isDefaultSelected())
                        DictionaryStore.getInstance(this).selectDefault();
                }
                break;

            case 11: // INAPP_ID_PERSONAL_PROMO
            case 12: // INAPP_ID_BULK_PROMO
            case 13: // INAPP_ID_NORMAL
            case 14: // INAPP_OTHER
                // For license-type SKUs the stored "registered" preference mirrors
                // hasValidLicense. When it is valid, premium state is synced and the payment
                // method is marked as inapp, and any exception from that call is ignored.
                boolean isLicensed = BillingHelper.hasValidLicense(this);
                if (isLicensed) {
                    syncPremiumState();
                    try {
                        RegistrationManager.getInstance().setPaymentMethod("inapp");
                    } catch (Exception ex) {
                    }
                } else
                    isLicensed = false;
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                editor.putBoolean("registered", isLicensed);
                editor.apply();
                break;

        }

        // Fired after every inventory result, whatever the SKU.
        onPurchaseStateChanged();
    }

    /**
     * "google" goes to store billing and "card" to the card web screen; a null or any other method
     * does nothing.
     */
    public void purchaseByPaymentMethod(String method, BillingHelper.PurchaseType selection) {
        if (method != null) {
            switch (method) {
                case "google":
                    startPurchase(selection);
                    break;
                case "card":
                    startCardPayment();
                    break;
            }
        }
    }

    public void showFragment(ArrayList<String> paymentMethods, BillingHelper.PurchaseType selection) {
        // The new Handler uses the calling thread's looper, so the fragment is added after the
        // current work on that thread finishes. commitAllowingStateLoss lets the commit go through
        // even after the activity has saved its state.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(PaymentMethodsFragment.newInstance(paymentMethods, selection), PaymentMethodsFragment.TAG);
                transaction.commitAllowingStateLoss();
            }
        });
    }

    public void choosePurchase(BillingHelper.PurchaseType selection) {
        final ArrayList<String> methodsList = PaymentMethodsFragment.getPaymentMethods();
        // A single available method skips the chooser; zero or several methods open the payment
        // methods fragment with the list.
        if (methodsList.size() == 1) {
            final String method = methodsList.get(0);
            purchaseByPaymentMethod(method, selection);
        } else {
            showFragment(methodsList, selection);
        }
    }

    protected void queryInventory() {
        // This activity is both the context and the listener, so the result arrives in
        // onInventoryQueried.
        BillingHelper.queryInventory(this, this);
    }

    /**
     * Does nothing unless registration is supported. After loading, a server-side premium state
     * that the local flag lacks turns the flag on and fires onPremiumStatusChanged. A local
     * premium flag the server does not confirm makes the manager revoke premium. When both agree,
     * nothing happens.
     */
    public void syncPremiumState() {
        if (RegistrationSupport.isSupported(this))
            RegistrationManager.load(this, new RegistrationManager.Callback() {
                @Override
                public void onLoaded() {
                    if (RegistrationManager.getInstance().isPremium() && !MSDictApp.isPremium(PurchaseActivity.this)) {
                        MSDictApp.setPremium(true, PurchaseActivity.this);
                        onPremiumStatusChanged();
                    } else if (!RegistrationManager.getInstance().isPremium() && MSDictApp.isPremium(PurchaseActivity.this))
                        RegistrationManager.getInstance().revokePremium();
                }
            });
    }

    public void startCardPayment() {
        Intent i = new Intent(this, PayWithCardWebActivity.class);
        // The payment screen reports back with request code 4101, which onActivityResult passes to
        // handlePurchaseResult.
        i.putExtra("show_progress_bar", true);
        i.putExtra("show_error_on_warning", false);
        startActivityForResult(i, 4101);
    }

    protected void startPurchase(BillingHelper.PurchaseType selection) {
        try {
            // The network check flag passed to billing is true when the license count is zero or
            // less. An IllegalStateException from billing is shown to the user as a long toast.
            boolean networkChecked = LicenseChecker.getInstance(this).getLicenseCount() <= 0;
            BillingHelper.purchase(this, networkChecked, this, selection);
        } catch (IllegalStateException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    public void purchaseOneTime() {
        // Goes through choosePurchase, so the payment method chooser applies to one-time purchases
        // too.
        choosePurchase(BillingHelper.PurchaseType.OneTime);
    }

    @Override
    public void onLicensePurchased(String licenseCategory) {
        // Both subscription categories set the subscribed flag and fire three hooks. A one-time
        // purchase sets premium, records the inapp payment method and fires only the state hook.
        // Any other category is ignored.
        switch (licenseCategory) {
            case "subscription-triple":
            case "subscription":
                MSDictApp.setSubscribed(true, this);
                onPurchaseStateChanged();
                onPremiumActivated();
                onSubscriptionUpdated();

                break;
            case "one-time":
                MSDictApp.setPremium(true, PurchaseActivity.this);
                RegistrationManager.getInstance().setPaymentMethod("inapp");
                onPurchaseStateChanged();

                break;
        }
    }

    public void showRedeemDialog(final boolean finishOnExit) {
        RegistrationManager manager = RegistrationManager.getInstance();
        // The dialog is offered only when a registration manager exists and the user is not
        // registered yet.
        if (manager != null && !manager.isRegistered()) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // Any earlier dialog with the same tag is removed in its own transaction first, so
            // only one redeem dialog is shown at a time.
            Fragment prev = getSupportFragmentManager().findFragmentByTag("RedeemDialog");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);
            ft.commit();

            final RedeemDialog dialog = new RedeemDialog();

            Bundle bundle = new Bundle();
            // Passes the caller's finishOnExit choice to the dialog as "closeOnExit".
            bundle.putBoolean("closeOnExit", finishOnExit);
            dialog.setArguments(bundle);

            dialog.setDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // Closes this screen when registration is still required and the dialog ended
                    // without a redeemed code.
                    if (RegistrationManager.getInstance().isRegistrationRequired() && !dialog.isRedeemed())
                        finish();
                }

            });
            dialog.show(getSupportFragmentManager(), "RedeemDialog");
        }
    }

}
