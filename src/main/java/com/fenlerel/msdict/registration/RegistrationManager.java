/*
 * Holds one process-wide registration state, backed by the private "registration" preferences once
 * load has run. Until then every flag reads false and every write is dropped. load also caches the
 * registration_required resource, then calls the optional callback on the calling thread.
 */
package com.fenlerel.msdict.registration;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenlerel.msdict.viewer.R;

/**
 * The registration of this installation, kept in its own preferences once loaded.
 */
public class RegistrationManager {
    public interface Callback {
        void onLoaded();
    }

    /**
     * Created eagerly; load fills its fields in place, so references taken earlier see the loaded
     * state.
     */
    private static final RegistrationManager instance = new RegistrationManager();

    private SharedPreferences prefs;
    private boolean registrationRequired;

    public static RegistrationManager getInstance() {
        return instance;
    }

    public static void load(Context context, Callback callback) {
        instance.prefs = context.getSharedPreferences("registration", Context.MODE_PRIVATE);
        instance.registrationRequired = context.getResources().getBoolean(R.bool.registration_required);
        if (callback != null)
            callback.onLoaded();
    }

    /**
     * A missing key, or preferences not yet loaded, reads as false.
     */
    private boolean getFlag(String name) {
        return prefs != null && prefs.getBoolean(name, false);
    }

    /**
     * A Boolean goes through putBoolean; any other value is cast to String, so a value of another
     * type throws ClassCastException.
     */
    private void put(String name, Object value) {
        if (prefs == null)
            return;
        if (value instanceof Boolean)
            prefs.edit().putBoolean(name, (Boolean) value).apply();
        else
            prefs.edit().putString(name, (String) value).apply();
    }

    public boolean isPremium() {
        return getFlag("premium");
    }

    public void revokePremium() {
        put("premium", false);
    }

    public boolean isRegistered() {
        return getFlag("registered");
    }

    public void setRegistered() {
        put("registered", true);
    }

    public boolean isRegistrationRequired() {
        return registrationRequired;
    }

    /** A paid transaction makes the registration premium. */
    public void setTransactionId(String transactionId) {
        // The id and the premium flag are written by two separate applies, in this order.
        put("transaction_id", transactionId);
        put("premium", true);
    }

    public void setPaymentMethod(String method) {
        put("payment_method", method);
    }
}
