/*
 * Drives MainActivity under Robolectric through its drawer, billing, redeem, settings and progress
 * paths, checking what the user sees and the licence state that MSDictApp reports. Each test
 * builds a fresh activity through start, which also drains the main looper so that posted work has
 * run before any assertion. The click helper idles again after every tap for the same reason.
 * Views are found by their visible English text, and the drawer is taken to be the first child of
 * the content view.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.PreferenceFragment;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.fenlerel.billing.BillingHelper;
import com.fenlerel.msdict.ProgressHelper;
import com.fenlerel.msdict.registration.RedeemDialog;
import com.fenlerel.msdict.registration.RegistrationManager;
import com.fenlerel.msdict.viewer.payment.PaymentMethodsFragment;
import com.fenlerel.msdict.viewer.usage.DictionaryStore;
import com.fenlerel.msdict.viewer.views.ThemesListPreference;
import com.fenlerel.msdict.viewer.widgets.ProgressIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * setup moves the activity through create, start, post-create, resume and visible; idle then
     * runs whatever those steps posted to the main looper.
     */
    static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Casts the first child of the content frame to ListView, so this throws ClassCastException if
     * the activity puts any other view there.
     */
    static ListView drawer(Activity activity) {
        return (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * findViewsWithText matches text by case-insensitive containment, so a longer label that holds
     * text is found too.
     */
    static ArrayList<View> find(View root, String text) {
        ArrayList<View> found = new ArrayList<View>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found;
    }

    /**
     * Clicks only the first match and throws IndexOutOfBoundsException when nothing matches;
     * idling afterwards lets the dialogs and fragment transactions the click posted take effect.
     */
    static void click(View root, String text) {
        find(root, text).get(0).performClick();
        idle();
    }

    @Test
    public void opensOnTheDrawerWithTheUpgradeEntry() {
        ListView list = drawer(start());
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            titles.add(((DrawerItem) list.getAdapter().getItem(i)).getTitle());
        // The order is compared as one string, so any added, removed or moved entry fails; the two
        // empty strings are entries with no title.
        assertEquals("[Get full version, Home, English Dictionary, Contents, Favourites, Recent, , "
                + "Word of the day, Invite friends, Settings, , Help, About]", titles.toString());
        // The upgrade entry at position 0 must report item id 104.
        assertEquals(104, list.getAdapter().getItemId(0));
    }

    @Test
    public void inventorySubscribesAndUnsubscribes() {
        MainActivity activity = start();
        assertFalse(MSDictApp.isSubscribed(activity));
        assertFalse(MSDictApp.isLicensed(activity));

        // A yearly product in the inventory marks the user subscribed; a query that returns no
        // product then unsubscribes.
        activity.onInventoryQueried("INAPP_ID_YEARLY");
        assertTrue(MSDictApp.isSubscribed(activity));

        // Selecting dictionary 1 first shows that losing the subscription resets the selection to
        // the default dictionary.
        android.preference.PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("selected_dictionary", 1).commit();
        activity.onInventoryQueried("INAPP_NONE");
        assertFalse(MSDictApp.isSubscribed(activity));
        assertTrue(DictionaryStore.getInstance(activity).isDefaultSelected());
        // After unsubscribing, the drawer offers the upgrade again at the top.
        assertEquals("Get full version", ((DrawerItem) drawer(activity).getAdapter().getItem(0)).getTitle());
    }

    @Test
    public void storeAndCardPaymentsAreDeclined() {
        MainActivity activity = start();
        // choosePurchase shows PaymentMethodsFragment; idle lets it attach and inflate before the
        // lookup by its tag.
        activity.choosePurchase(BillingHelper.PurchaseType.OneTime);
        idle();
        DialogFragment methods = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(PaymentMethodsFragment.TAG);
        // AppStore.current answers every purchase unpaid, which must show up as a toast and leave
        // the user without premium.
        click(methods.getView(), "Pay in the app store");
        assertEquals("The purchase was not completed.", ShadowToast.getTextOfLatestToast());
        assertFalse(MSDictApp.isPremium(activity));

        activity.choosePurchase(BillingHelper.PurchaseType.OneTime);
        idle();
        methods = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(PaymentMethodsFragment.TAG);
        click(methods.getView(), "Pay by card");
        // Card payment runs in a separate activity started for a result. The test builds that
        // activity from the same intent and passes its result code and data back through
        // receiveResult, as the framework does when it finishes.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PayWithCardWebActivity.class.getName(), started.getComponent().getClassName());

        Activity card = Robolectric.buildActivity(PayWithCardWebActivity.class, started).setup().get();
        shadowOf(activity).receiveResult(started, shadowOf(card).getResultCode(), shadowOf(card).getResultIntent());
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A declined card payment ends in an alert dialog, and premium stays off.
        assertEquals("Payment failed: Billing error.", shadowOf(dialog).getMessage().toString());
        assertFalse(MSDictApp.isPremium(activity));
    }

    @Test
    public void redeemRefusesEmptyAndUnknownCodes() {
        MainActivity activity = start();
        activity.showRedeemDialog(false);
        // Runs the pending transaction so that RedeemDialog is attached and has a view before it
        // is looked up by tag.
        activity.getSupportFragmentManager().executePendingTransactions();
        RedeemDialog dialog = (RedeemDialog) activity.getSupportFragmentManager().findFragmentByTag("RedeemDialog");
        View view = dialog.getView();
        click(view, "Redeem");
        // An empty code is refused with a message shown inside the dialog itself.
        assertEquals(1, find(view, "Please enter your code.").size());

        // The code field is taken to be the first child of the dialog's root view.
        EditText code = (EditText) ((ViewGroup) view).getChildAt(0);
        code.setText("7777-ABCD-1234");
        click(view, "Redeem");
        // A well-formed but unknown code is refused for this device; the dialog stays unredeemed
        // and nothing is licensed.
        assertEquals(1, find(view, "This code is not valid for this device.").size());
        assertFalse(dialog.isRedeemed());
        assertFalse(MSDictApp.isLicensed(activity));
    }

    @Test
    public void settingsEntryOpensThemeChoiceThatNewActivitiesUse() throws Exception {
        MainActivity activity = start();
        ListView list = drawer(activity);
        // Position 9 is Settings in the order checked by the first test; performItemClick with a
        // null view still fires the list's item click listener.
        list.performItemClick(null, 9, list.getAdapter().getItemId(9));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
        idle();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ThemesListPreference themes = (ThemesListPreference) fragment.findPreference("theme");
        // DialogPreference.onClick is protected, so it is called through reflection to open the
        // theme dialog as a tap on the preference would.
        Method onClick = DialogPreference.class.getDeclaredMethod("onClick");
        onClick.setAccessible(true);
        onClick.invoke(themes);
        ListView choices = ((AlertDialog) themes.getDialog()).getListView();
        // Position 4 of the theme choices is the orange theme; getView builds its row, and
        // clicking that row selects it.
        View orange = choices.getAdapter().getView(4, null, choices);
        orange.performClick();
        assertEquals("orange", ThemeUtils.getColorThemeName(activity));

        // A newly started MainActivity must resolve colorPrimary to the orange colour resource.
        MainActivity next = start();
        TypedValue primary = new TypedValue();
        next.getTheme().resolveAttribute(android.R.attr.colorPrimary, primary, true);
        assertEquals(next.getResources().getColor(R.color.color_orange_1), primary.data);
    }

    @Test
    public void progressIsNotShownToTheUnpaidUser() {
        MainActivity activity = start();
        TextView view = new TextView(activity);
        ProgressBar bar = new ProgressBar(activity);
        bar.setVisibility(View.GONE);
        // For a user who has not paid, showProgress returns null and changes neither view: the
        // text stays visible and the bar stays hidden.
        assertNull(ProgressHelper.showProgress(activity, view, bar));
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void taskProgressKeepsTheViewDisabledUntilTheTaskEnds() {
        MainActivity activity = start();
        RegistrationManager.getInstance().setRegistered();
        TextView view = new TextView(activity);
        ProgressIndicator indicator = new ProgressIndicator(activity, null);
        ProgressHelper.ProgressCallback callback = ProgressHelper.showTaskProgress(activity, view, indicator);
        // Between onStart and onEnd the view is disabled and the indicator shown; onEnd reverses
        // both.
        callback.onStart();
        assertFalse(view.isEnabled());
        assertEquals(View.VISIBLE, indicator.getVisibility());
        callback.onEnd();
        assertTrue(view.isEnabled());
        assertEquals(View.GONE, indicator.getVisibility());
    }
}
