/*
 * Per-application singleton that reads the edition's settings from resources and the user's state
 * from the default shared preferences. config turns an empty string resource into null, so every
 * id getter needs only a null check. The selected dictionary is an index stored under
 * "selected_dictionary", defaulting to 0, which is also what selectDefault writes.
 */
package com.fenlerel.msdict.viewer.usage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.fenlerel.msdict.registration.RegistrationManager;
import com.fenlerel.msdict.viewer.DictionaryInfo;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.R;

import java.util.Arrays;
import java.util.List;

/**
 * The edition's configuration (res/values/config.xml) and the state stored for it.
 */
public class DictionaryStore {
    /**
     * Cached instance; getInstance replaces it when it was built for a different application
     * context.
     */
    private static DictionaryStore instance;

    private final Context context;

    private DictionaryStore(Context context) {
        this.context = context;
    }

    /**
     * Keeps only the application context, so the singleton never holds an activity. The method is
     * synchronized so that concurrent first calls end up sharing one instance.
     */
    public static synchronized DictionaryStore getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app)
            instance = new DictionaryStore(app);
        return instance;
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * An edition that leaves a setting blank gets null here; getAdsId, for example, returns null
     * when ads_id is "".
     */
    private String config(int id) {
        String value = context.getString(id);
        return TextUtils.isEmpty(value) ? null : value;
    }

    public DictionaryInfo[] getDictionaries() {
        String[] titles = context.getResources().getStringArray(R.array.dictionaries);
        // A dictionary counts as wholesale when its title appears, by exact string equality, in
        // the wholesale array; two equal titles get the same flag.
        List<String> wholesale = Arrays.asList(context.getResources().getStringArray(R.array.wholesale_dictionaries));
        DictionaryInfo[] result = new DictionaryInfo[titles.length];
        for (int i = 0; i < titles.length; i++)
            result[i] = new DictionaryInfo(titles[i], wholesale.contains(titles[i]));
        return result;
    }

    /** The title of the selected dictionary. */
    public String getTitle() {
        DictionaryInfo[] dictionaries = getDictionaries();
        int selected = prefs().getInt("selected_dictionary", 0);
        // A stored index at or past the end yields null; for example, index 3 with two
        // dictionaries configured.
        return selected < dictionaries.length ? dictionaries[selected].getTitle() : null;
    }

    public boolean isDefaultSelected() {
        return prefs().getInt("selected_dictionary", 0) == 0;
    }

    public void selectDefault() {
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        prefs().edit().putInt("selected_dictionary", 0).apply();
    }

    public void resetPremiumFeatures() {
        MSDictApp.setPremium(false, context);
    }

    public boolean hasContents() {
        return context.getResources().getBoolean(R.bool.has_contents);
    }

    public boolean isFreemium() {
        return context.getResources().getBoolean(R.bool.freemium);
    }

    public boolean isLoggedIn() {
        return RegistrationManager.getInstance().isRegistered();
    }

    public boolean isTrialMode() {
        return context.getResources().getBoolean(R.bool.trial_mode);
    }

    public boolean isTrialRestricted() {
        return context.getResources().getBoolean(R.bool.trial_restricted);
    }

    public boolean isFullVersion() {
        // Full either when the build resource says so or when the premium flag has been set at
        // runtime.
        return context.getResources().getBoolean(R.bool.full_version) || MSDictApp.isPremium(context);
    }

    /** The licence id of the edition, null for an edition without one. */
    public String getLicenseInfo() {
        return config(R.string.license_id);
    }

    public String getRegistrationKey() {
        // Both registration values are null until something has stored them.
        return prefs().getString("registration_key", null);
    }

    public String getRegistrationName() {
        return prefs().getString("registration_name", null);
    }

    public String getAdsId() {
        return config(R.string.ads_id);
    }

    /**
     * From here on, every product getter reads one config string and returns null when it is
     * empty. Each Offer variant names a separate product id paired with its plain counterpart.
     */
    public String getProductSku() {
        return config(R.string.product_one_time);
    }

    public String getOfferProductSku() {
        return config(R.string.product_one_time_offer);
    }

    public String getYearly20ProductId() {
        return config(R.string.product_yearly_20);
    }

    public String getOfferYearly20ProductId() {
        return config(R.string.product_yearly_20_offer);
    }

    public String getYearlyProductId() {
        return config(R.string.product_yearly);
    }

    public String getOfferYearlyProductId() {
        return config(R.string.product_yearly_offer);
    }

    public String getQuarterlyProductId() {
        return config(R.string.product_quarterly);
    }

    public String getOfferQuarterlyProductId() {
        return config(R.string.product_quarterly_offer);
    }

    public String getMonthlyProductId() {
        return config(R.string.product_monthly);
    }

    public String getOfferMonthlyProductId() {
        return config(R.string.product_monthly_offer);
    }
}
