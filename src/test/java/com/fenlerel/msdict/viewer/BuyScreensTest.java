/*
 * Robolectric tests of the buy screens against a recording app store. Each test swaps in
 * RecordingStore as AppStore.current and resets the launch offer; tearDown restores the previous
 * store. The tests open a screen from the drawer or show a subscription dialog directly, wait
 * until it is ready, click buy, pick the store payment method, and check the product ids asked
 * for. Other tests check analytics log entries, the follow-up prompt, the owned-offer licence and
 * the trial-over exit.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.fenlerel.buy.SingleSubscriptionDialog;
import com.fenlerel.buy.TripleSubscriptionDialog;
import com.fenlerel.msdict.viewer.fragments.BuyFragment;
import com.fenlerel.msdict.viewer.payment.PaymentMethodsFragment;
import com.fenlerel.prompt.FollowUpPrompt;
import com.fenlerel.stubs.AppStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BuyScreensTest {
    /** The store as it is, with a record of the purchases asked for, a product it can lack and products owned. */
    static class RecordingStore extends AppStore {
        /**
         * Product ids in the order purchase was called; a test's list keeps growing across several
         * dialogs.
         */
        final List<String> purchases = new ArrayList<String>();
        /**
         * Replaces the store's owned list: starts empty, so nothing is owned unless a test adds
         * it.
         */
        final List<String> owned = new ArrayList<String>();
        /**
         * Product whose price comes back null, which a test uses to simulate a price that has not
         * loaded.
         */
        String missing;

        @Override
        public boolean purchase(String productId) {
            // Recorded before delegating, so the list holds the attempt whatever the store
            // returns.
            purchases.add(productId);
            return super.purchase(productId);
        }

        @Override
        public String getPrice(String productId) {
            return productId.equals(missing) ? null : super.getPrice(productId);
        }

        @Override
        public List<String> getOwnedProducts() {
            return owned;
        }
    }

    final RecordingStore store = new RecordingStore();
    AppStore original;

    @Before
    public void setUp() {
        // AppStore.current is static, so the previous value is kept here and put back in tearDown;
        // otherwise the recording store would leak into other tests.
        original = AppStore.current;
        AppStore.current = store;
        // Each test starts with the offer off, whatever an earlier test stored in the shared
        // preferences.
        setOffer(false);
    }

    @After
    public void tearDown() {
        AppStore.current = original;
    }

    static void setOffer(boolean active) {
        // Now makes the launch offer current; 1 (one millisecond after the epoch) puts the first
        // start so far back that any offer tied to it has long expired.
        long firstStart = active ? System.currentTimeMillis() : 1;
        // commit writes synchronously, so the value is in place before the activity reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putLong("first_start", firstStart).commit();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of a 10 ms sleep plus a main-looper idle, about five seconds.
        // Sleeping gives background work time to finish; idling runs the callbacks it posts.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more after the loop, so a timeout fails the test instead of passing
        // silently.
        assertTrue(condition.getAsBoolean());
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static List<String> analytics() {
        List<String> events = new ArrayList<String>();
        // Collects the messages of every log entry tagged "Analytics".
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics"))
            events.add(item.msg);
        return events;
    }

    DialogFragment openFromDrawer(MainActivity activity) throws InterruptedException {
        ListView list = MainActivityTest.drawer(activity);
        // For an unlicensed user, the first drawer entry opens the buy screen. Once licensed, it
        // becomes "Home".
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        // Executes the pending transaction, so the fragment can be found by tag straight away.
        activity.getSupportFragmentManager().executePendingTransactions();
        final DialogFragment screen = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(BuyFragment.TAG);
        // The buy button becomes visible only once the screen is ready, so tests wait for that
        // before reading texts.
        waitFor(() -> screen.getView().findViewById(R.id.buy_button).getVisibility() == View.VISIBLE);
        return screen;
    }

    DialogFragment show(MainActivity activity, DialogFragment dialog) {
        android.os.Bundle args = new android.os.Bundle();
        // Subscription dialogs read "comes-from" from their arguments, so the test supplies one.
        args.putString("comes-from", "test");
        dialog.setArguments(args);
        dialog.show(activity.getSupportFragmentManager(), "dialog");
        // Without this, getView would still be null when the caller reads it.
        activity.getSupportFragmentManager().executePendingTransactions();
        return dialog;
    }

    void chooseStore(MainActivity activity) {
        // Idling lets the buy click's PaymentMethodsFragment be added before it is looked up.
        MainActivityTest.idle();
        DialogFragment methods = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(PaymentMethodsFragment.TAG);
        // Every method other than "card" gets this store label, which sends the purchase to the
        // recording store.
        MainActivityTest.click(methods.getView(), "Pay in the app store");
    }

    @Test
    public void oneTimeScreenShowsTrialAndPriceAndLeadsToPayment() throws Exception {
        MainActivity activity = MainActivityTest.start();
        DialogFragment screen = openFromDrawer(activity);
        View view = screen.getView();
        // With no usage file, the trial starts now: left is just under 7 days, and (left + DAY -
        // 1) / DAY rounds it up to 7.
        assertEquals("Trial: 7 days left", text(view, R.id.trial_days));
        assertEquals("Only $9.99", text(view, R.id.buy_button));

        view.findViewById(R.id.buy_button).performClick();
        chooseStore(activity);
        assertEquals("[dictionary.full]", store.purchases.toString());
        // The analytics event names the screen's source, here the drawer.
        assertTrue(analytics().contains("Buy_Screen_drawer_Click"));
    }

    @Test
    public void oneTimeScreenShowsAndBuysTheLaunchOffer() throws Exception {
        setOffer(true);
        MainActivity activity = MainActivityTest.start();
        View view = openFromDrawer(activity).getView();
        assertEquals("TODAY ONLY 50% OFF", text(view, R.id.top));
        Spanned price = (Spanned) ((TextView) view.findViewById(R.id.buy_button)).getText();
        // The old price, two non-breaking spaces, then the offer price.
        assertEquals("$9.99\u00a0\u00a0$4.99", price.toString());
        StrikethroughSpan[] struck = price.getSpans(0, price.length(), StrikethroughSpan.class);
        assertEquals(1, struck.length);
        // The strikethrough ends at 5, the length of "$9.99", so only the old price is struck.
        assertEquals(5, price.getSpanEnd(struck[0]));

        view.findViewById(R.id.buy_button).performClick();
        chooseStore(activity);
        assertEquals("[dictionary.full.offer]", store.purchases.toString());
    }

    @Test
    public void anOwnedOfferProductCountsAsTheOneTimePurchase() {
        // Owning only the offer product has to count as the one-time purchase.
        store.owned.add("dictionary.full.offer");
        MainActivity activity = MainActivityTest.start();
        assertTrue(MSDictApp.isLicensed(activity));
        // A licensed user's first drawer entry is "Home" instead of the buy screen.
        assertEquals("Home", ((DrawerItem) MainActivityTest.drawer(activity).getAdapter().getItem(0)).getTitle());
    }

    @Test
    public void closingLogsAndPromptsOncePerActivity() throws Exception {
        MainActivity activity = MainActivityTest.start();
        // Closing with the close image logs a Close event and shows the follow-up prompt.
        openFromDrawer(activity).getView().findViewById(R.id.imageClose).performClick();
        MainActivityTest.idle();
        assertTrue(analytics().contains("Buy_Screen_drawer_Close"));
        assertTrue(FollowUpPrompt.isShown(activity));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You can upgrade at any time from the menu.", shadowOf(prompt).getMessage().toString());

        // A second buy screen, closed the same way, must not raise another prompt, so the latest
        // dialog is still the first one.
        openFromDrawer(activity).dismiss();
        MainActivityTest.idle();
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
        // The trial is still running, so closing the screen leaves the activity open.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void closingWhenTheTrialIsOverFinishes() throws Exception {
        MainActivity activity = MainActivityTest.start();
        // Written after start but before the screen opens, so the screen reads this record instead
        // of creating a fresh trial.
        try (DataOutputStream out = new DataOutputStream(activity.openFileOutput("usage.dat", 0))) {
            // version, one record: the trial of licence 9, ended a day ago, no device id
            out.writeInt(2);
            out.writeInt(1);
            // The record is looked up by the edition's licence group, so it is written for group
            // 9.
            out.writeInt(9);
            out.writeInt(0);
            out.writeBoolean(false);
            // The end time lies one day in the past, so the days left come out as 0.
            out.writeLong(System.currentTimeMillis() - 86400000L);
            out.writeBoolean(false);
        }
        DialogFragment screen = openFromDrawer(activity);
        assertEquals("Your trial is over", text(screen.getView(), R.id.trial_days));
        screen.dismiss();
        MainActivityTest.idle();
        // Closing the screen once the trial is over finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void singleSubscriptionShowsYearlyPriceAndBuysIt() throws Exception {
        MainActivity activity = MainActivityTest.start();
        final View view = show(activity, new SingleSubscriptionDialog()).getView();
        waitFor(() -> view.findViewById(R.id.buy_button).getVisibility() == View.VISIBLE);
        assertEquals("then $19.99 per year", text(view, R.id.textDiscount));
        // The yearly price appears both in the body text and on the button.
        assertEquals("then $19.99 per year", text(view, R.id.textButtonDiscount));
        view.findViewById(R.id.buy_button).performClick();
        chooseStore(activity);
        assertEquals("[dictionary.yearly20]", store.purchases.toString());

        // The offer flag is read when a dialog is created, so only the second dialog shows the
        // offer.
        setOffer(true);
        final View offer = show(activity, new SingleSubscriptionDialog()).getView();
        waitFor(() -> offer.findViewById(R.id.buy_button).getVisibility() == View.VISIBLE);
        assertEquals("then $9.99 per year", text(offer, R.id.textButtonDiscount));
        // The 50%-off badge appears only with the offer.
        assertEquals(View.VISIBLE, offer.findViewById(R.id.off_50).getVisibility());
        offer.findViewById(R.id.buy_button).performClick();
        chooseStore(activity);
        // The store's list keeps both rounds, plain product first and offer product second.
        assertEquals("[dictionary.yearly20, dictionary.yearly20.offer]", store.purchases.toString());
    }

    @Test
    public void tripleSubscriptionWaitsForAllPricesAndBuysEachPlan() throws Exception {
        MainActivity activity = MainActivityTest.start();
        // With the monthly price missing, the dialog should keep waiting instead of showing a
        // partial set of plans.
        store.missing = "dictionary.monthly";
        DialogFragment loading = show(activity, new TripleSubscriptionDialog());
        // Gives the price loading time to run before checking that the spinner is still up and the
        // month button still hidden.
        Thread.sleep(200);
        MainActivityTest.idle();
        assertEquals(View.VISIBLE, loading.getView().findViewById(R.id.progressPrice).getVisibility());
        assertEquals(View.GONE, loading.getView().findViewById(R.id.buy_button_month).getVisibility());
        loading.dismiss();

        // With every price available, each round opens a fresh dialog and buys a different plan.
        store.missing = null;
        int[] buttons = { R.id.buy_button, R.id.buy_button_three_months, R.id.buy_button_month };
        for (int button : buttons) {
            final View view = show(activity, new TripleSubscriptionDialog()).getView();
            waitFor(() -> view.findViewById(R.id.buy_button_month).getVisibility() == View.VISIBLE);
            assertEquals("then $14.99 per year", text(view, R.id.textDiscount));
            assertEquals("3 months $5.99", text(view, R.id.buy_button_three_months));
            assertEquals("1 month $2.99", text(view, R.id.buy_button_month));
            view.findViewById(button).performClick();
            chooseStore(activity);
        }
        // The three clicks bought the yearly, quarterly and monthly products, in that order.
        assertEquals("[dictionary.yearly, dictionary.quarterly, dictionary.monthly]", store.purchases.toString());
    }
}
