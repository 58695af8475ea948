/*
 * Activity with no screen that runs the card payment in onCreate, puts the outcome in the result
 * intent and finishes at once.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fenlerel.stubs.AppStore;

import java.io.Serializable;

/**
 * The card payment: asks the payment service and returns its answer as the activity's result.
 */
public class PayWithCardWebActivity extends Activity {

    /**
     * Serializable so that it can travel as an intent extra.
     */
    public static class PaymentResult implements Serializable {
        public String transactionId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent data = new Intent();
        String transactionId = AppStore.current.payByCard();
        // A null transaction id gives RESPONSE_CODE 6 and no purchase data.
        if (transactionId == null) {
            data.putExtra("RESPONSE_CODE", 6);
        } else {
            PaymentResult result = new PaymentResult();
            result.transactionId = transactionId;
            data.putExtra("RESPONSE_CODE", 0);
            data.putExtra("INAPP_PURCHASE_DATA", result);
        }
        // RESULT_OK is returned in both cases, so callers must read RESPONSE_CODE, which is 0 with
        // INAPP_PURCHASE_DATA on success.
        setResult(RESULT_OK, data);
        finish();
    }
}
