/*
 * Main screen showing a list of drawer entries built in code. Tapping entry id 104 opens the buy
 * dialog that matches the purchase_category resource. Id 501 opens SettingsActivity, and any other
 * entry becomes the selected one. Purchase, premium and subscription callbacks from
 * PurchaseActivity, and a successful price load, all rebuild the drawer entries. A failed price
 * load shows a toast.
 */
package com.fenlerel.msdict.viewer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.fenlerel.billing.BillingUtils;
import com.fenlerel.buy.SingleSubscriptionDialog;
import com.fenlerel.buy.TripleSubscriptionDialog;
import com.fenlerel.msdict.viewer.fragments.BuyFragment;

/**
 * The start: the navigation list of the dictionary.
 */
public class MainActivity extends PurchaseActivity implements BillingUtils.BillingListener {

    private DrawerAdapter drawerAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        drawerAdapter = new DrawerAdapter(this);
        ListView drawerList = new ListView(this);
        drawerList.setAdapter(drawerAdapter);
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's item id, narrowed to int, chooses the action; the position is used
                // only to mark the selection.
                onDrawerItemSelected(position, (int) id);
            }
        });
        setContentView(drawerList);
    }

    void onDrawerItemSelected(int position, int id) {
        switch (id) {
            case 104:
                showBuyScreen("drawer");
                break;
            case 501:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            default:
                // Changing the selection alone does not redraw the list, so the adapter is
                // notified right after.
                drawerAdapter.setSelectedPosition(position);
                drawerAdapter.notifyDataSetChanged();
                break;
        }
    }

    /** The buy screen of the configured purchase category. */
    void showBuyScreen(String comesFrom) {
        DialogFragment screen;
        String tag;
        // Same category strings as PurchaseConfig.getDefaultPurchaseType; any other value,
        // including an empty one, shows BuyFragment.
        switch (getString(R.string.purchase_category)) {
            case "subscription":
                screen = new SingleSubscriptionDialog();
                tag = SingleSubscriptionDialog.SINGLE_SUBSCRIPTION_TAG;
                break;
            case "subscription-triple":
                screen = new TripleSubscriptionDialog();
                tag = TripleSubscriptionDialog.TRIPLE_SUBSCRIPTION_TAG;
                break;
            default:
                screen = new BuyFragment();
                tag = BuyFragment.TAG;
                break;
        }
        Bundle args = new Bundle();
        // The dialog can read where it was opened from under "comes-from", for example "drawer"
        // for the drawer entry.
        args.putString("comes-from", comesFrom);
        screen.setArguments(args);
        // The tag identifies the dialog in the fragment manager.
        screen.show(getSupportFragmentManager(), tag);
    }

    private void rebuildDrawer() {
        // Skips the rebuild when no adapter has been set yet, so a callback before onCreate's
        // assignment does nothing.
        if (drawerAdapter != null)
            drawerAdapter.rebuildItems();
    }

    @Override
    protected void onPremiumDisabled() {
        rebuildDrawer();
    }

    @Override
    protected void onPremiumActivated() {
        rebuildDrawer();
    }

    @Override
    protected void onSubscriptionUpdated() {
        rebuildDrawer();
    }

    @Override
    protected void onPurchaseStateChanged() {
        rebuildDrawer();
    }

    @Override
    protected void onPremiumStatusChanged() {
        rebuildDrawer();
    }

    @Override
    protected boolean shouldQueryInventory() {
        return true;
    }

    @Override
    public void onBillingSuccess(String subscription) {
        rebuildDrawer();
    }

    @Override
    public void onBillingError(String subscription) {
        Toast.makeText(this, R.string.prices_unavailable, Toast.LENGTH_LONG).show();
    }
}
