package com.fenlerel.msdict.viewer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.fenlerel.billing.BillingUtils;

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
                onDrawerItemSelected(position, (int) id);
            }
        });
        setContentView(drawerList);
    }

    void onDrawerItemSelected(int position, int id) {
        switch (id) {
            case 501:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            default:
                drawerAdapter.setSelectedPosition(position);
                drawerAdapter.notifyDataSetChanged();
                break;
        }
    }

    private void rebuildDrawer() {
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
