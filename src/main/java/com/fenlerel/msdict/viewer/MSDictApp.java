/*
 * Prepares process-wide state before any activity starts: the default uncaught-exception handler,
 * the registration preferences and the target SDK that ScreenUtils reads. Its static helpers
 * answer edition questions from the editions string array. They also read and write account flags
 * in the default shared preferences.
 */
package com.fenlerel.msdict.viewer;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import com.fenlerel.msdict.device.ScreenUtils;
import com.fenlerel.msdict.registration.RegistrationManager;

import java.util.Arrays;

public class MSDictApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Sets the handler for uncaught exceptions on threads that set none of their own.
        Thread.setDefaultUncaughtExceptionHandler(new GmsExceptionHandler());
        // Runs first so that RegistrationManager flags read real preferences on every later
        // screen; no callback is needed here.
        RegistrationManager.load(this, null);
        // ScreenUtils.isEdgeToEdge reads this value; until this line runs it is 0, so the method
        // answers false.
        ScreenUtils.targetSdkVersion = getApplicationInfo().targetSdkVersion;
    }

    /** Whether the edition is one of those named in config.xml. */
    private static boolean isEdition(Context context, String name) {
        // Exact, case-sensitive match against the whole array, reread on each call. Several
        // editions can hold at once: {"freemium", "english"} makes isFreemiumEdition and
        // isEnglishEditionPackage both true.
        return Arrays.asList(context.getResources().getStringArray(R.array.editions)).contains(name);
    }

    public static boolean isWordNet(Context context) {
        return isEdition(context, "wordnet");
    }

    public static boolean isFreemiumEdition(Context context) {
        return isEdition(context, "freemium");
    }

    public static boolean isThesaurusEdition(Context context) {
        return isEdition(context, "thesaurus");
    }

    public static boolean isPartnerEdition(Context context) {
        return isEdition(context, "partner");
    }

    public static boolean isPublisherEdition(Context context) {
        return isEdition(context, "publisher");
    }

    public static boolean isLicensedEdition(Context context) {
        return isEdition(context, "licensed");
    }

    public static boolean isCobrandedEdition(Context context) {
        return isEdition(context, "cobranded");
    }

    public static boolean isCustomEdition(Context context) {
        return isEdition(context, "custom");
    }

    public static boolean isWhiteLabelEdition(Context context) {
        return isEdition(context, "white-label");
    }

    public static boolean isFreeVersion(Context context) {
        return isEdition(context, "free");
    }

    public static boolean isEnglishEditionPackage(Context context) {
        return isEdition(context, "english");
    }

    public static boolean isCollins(Context context) {
        return isEdition(context, "collins");
    }

    public static boolean isAmericanHeritageFree(Context context) {
        return isEdition(context, "american-heritage-free");
    }

    public static boolean isAmericanHeritagePlus(Context context) {
        return isEdition(context, "american-heritage-plus");
    }

    public static boolean isOxfordDictionaryOfEnglish(Context context) {
        return isEdition(context, "oxford-english");
    }

    public static boolean isOxfordHindi(Context context) {
        return isEdition(context, "oxford-hindi");
    }

    public static boolean isMiniBulgarian(Context context) {
        return isEdition(context, "mini-bulgarian");
    }

    /**
     * A missing key reads as false.
     */
    private static boolean getFlag(Context context, String name) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(name, false);
    }

    private static void setFlag(Context context, String name, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(name, value).apply();
    }

    /**
     * Reads the "registered" key that RedeemDialog writes to the default preferences;
     * RegistrationManager.isRegistered reads its own store instead.
     */
    public static boolean isLicensed(Context context) {
        return getFlag(context, "registered");
    }

    public static boolean isSubscribed(Context context) {
        return getFlag(context, "subscribed");
    }

    /**
     * The value comes before the context, the reverse of setFlag.
     */
    public static void setSubscribed(boolean subscribed, Context context) {
        setFlag(context, "subscribed", subscribed);
    }

    /**
     * This premium flag lives in the default preferences and is independent of
     * RegistrationManager.isPremium; setting one leaves the other unchanged.
     */
    public static boolean isPremium(Context context) {
        return getFlag(context, "premium");
    }

    public static void setPremium(boolean premium, Context context) {
        setFlag(context, "premium", premium);
    }
}
