/*
 * Shows a dialog with one button per payment-method name from its arguments, and forwards the
 * chosen method and the purchase type to the hosting PurchaseActivity. Build it with newInstance,
 * because onCreateView reads both "methods" and "selection" from the arguments bundle. A click
 * dismisses the dialog and then calls purchaseByPaymentMethod, so the host must be a
 * PurchaseActivity or the cast fails.
 */
package com.fenlerel.msdict.viewer.payment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import com.fenlerel.billing.BillingHelper;
import com.fenlerel.msdict.viewer.PurchaseActivity;
import com.fenlerel.msdict.viewer.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lets the user choose how to pay for the chosen purchase: through the app store or by card.
 */
public class PaymentMethodsFragment extends DialogFragment {
    public static final String TAG = "PaymentMethodsFragment";

    public static ArrayList<String> getPaymentMethods() {
        // Returns a new mutable list on each call, so a caller can drop methods without affecting
        // later calls.
        return new ArrayList<String>(Arrays.asList("google", "card"));
    }

    /**
     * Both values go into the arguments bundle rather than fields, because the framework restores
     * arguments when it recreates the fragment.
     */
    public static PaymentMethodsFragment newInstance(ArrayList<String> methods, BillingHelper.PurchaseType selection) {
        PaymentMethodsFragment fragment = new PaymentMethodsFragment();
        Bundle args = new Bundle();
        args.putStringArrayList("methods", methods);
        args.putSerializable("selection", selection);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        // Buttons follow the list order; an empty list yields an empty vertical layout.
        for (final String method : getArguments().getStringArrayList("methods")) {
            Button button = new Button(getActivity());
            // Only the exact name "card" gets the card label; "google" and any other name get the
            // store label.
            button.setText(method.equals("card") ? R.string.payment_method_card : R.string.payment_method_store);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PurchaseActivity activity = (PurchaseActivity) getActivity();
                    dismiss();
                    // The purchase type is read from the arguments at click time and cast back
                    // from Serializable.
                    activity.purchaseByPaymentMethod(method, (BillingHelper.PurchaseType) getArguments().getSerializable("selection"));
                }
            });
            layout.addView(button);
        }
        return layout;
    }
}
