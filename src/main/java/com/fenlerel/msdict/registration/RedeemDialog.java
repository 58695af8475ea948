/*
 * Builds its own form in code: a code field, a message line and a button. The button passes the
 * trimmed code to redeem. An empty or rejected code is reported in the message line. A successful
 * redeem records the registration in the default preferences and in RegistrationManager, then
 * closes the dialog. On dismissal the dialog notifies the optional listener. If it was started
 * with closeOnExit and nothing was redeemed, it also finishes the host activity.
 */
package com.fenlerel.msdict.registration;

import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.usage.DictionaryStore;
import com.fenlerel.msdict.viewer.usage.LicenseChecker;

/**
 * Takes a registration code and checks it for this device.
 */
public class RedeemDialog extends DialogFragment {
    private EditText codeField;
    private TextView messageView;
    /**
     * Set only by a successful redeem; onDismiss reads it to decide whether to finish the
     * activity.
     */
    private boolean redeemed;
    private DialogInterface.OnDismissListener dismissListener;

    public boolean isRedeemed() {
        return redeemed;
    }

    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        codeField = new EditText(getActivity());
        codeField.setHint(R.string.redeem_hint);
        messageView = new TextView(getActivity());
        Button button = new Button(getActivity());
        button.setText(R.string.redeem_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The code is trimmed, so " AB12 " is checked as "AB12".
                redeem(codeField.getText().toString().trim());
            }
        });
        layout.addView(codeField);
        layout.addView(messageView);
        layout.addView(button);
        return layout;
    }

    /**
     * Writes to messageView, so it works only after onCreateView has built the views.
     */
    void redeem(String code) {
        if (code.isEmpty()) {
            messageView.setText(R.string.redeem_empty_code);
            return;
        }
        DictionaryStore store = DictionaryStore.getInstance(getActivity());
        if (!LicenseChecker.getInstance(getActivity()).isRegistered(code, store.getRegistrationName())) {
            messageView.setText(R.string.redeem_invalid_code);
            return;
        }
        // Set before dismiss(), so the check in onDismiss sees the success and does not finish the
        // activity under closeOnExit.
        redeemed = true;
        // Both stores are written: MSDictApp.isLicensed reads this default-preferences flag, and
        // RegistrationManager reads its own.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("registered", true).putString("registration_key", code).apply();
        RegistrationManager.getInstance().setRegistered();
        dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null)
            dismissListener.onDismiss(dialog);
        // getActivity() is null once the fragment is detached, hence the check before finish.
        if (!redeemed && getArguments() != null && getArguments().getBoolean("closeOnExit") && getActivity() != null)
            getActivity().finish();
    }
}
