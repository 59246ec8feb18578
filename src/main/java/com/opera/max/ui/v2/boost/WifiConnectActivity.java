/*
 * Hosts a two-step Wi-Fi connection flow. It starts with a WifiScanFragment in the fragments
 * container. When the scan fragment reports a chosen network through showPasswordFragment, it
 * swaps in a WifiPasswordFragment whose arguments describe that network. The red screen colors
 * come from two getters that subclasses can override. Permission results are passed on to each
 * non-null attached fragment, and finish also runs UiUtils.onActivityFinish after the superclass
 * finish.
 */
package com.opera.max.ui.v2.boost;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.appcompat.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.opera.max.global.R;
import com.opera.max.ui.v2.CardHostActivity;
import com.opera.max.ui.v2.UiUtils;
import com.opera.max.web.WifiNetworks;

import java.util.List;

public class WifiConnectActivity extends CardHostActivity implements WifiScanFragment.OnWifiSelectedListener {

    private View layoutView;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v2_activity_wifi_connect);

        layoutView = findViewById(R.id.v2_activity_wifi_connect_layout);
        toolbar = (Toolbar) findViewById(R.id.v2_toolbar);

        // The fragment is added only on a fresh start, because after recreation the fragment
        // manager restores the fragment it already had. Adding it again would stack a second scan
        // fragment in the container.
        if (savedInstanceState == null) {
            final WifiScanFragment fragment = new WifiScanFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.v2_wifi_fragments_container, fragment)
                    .commit();
        }

        // initViews reads layoutView and toolbar, so it must run after the findViewById calls
        // above.
        initViews();
    }

    private void initViews() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        UiUtils.setActivityColors(this, getBackgroundColor(), getStatusBarColor());

        layoutView.setBackgroundColor(getBackgroundColor());
        getSupportActionBar().setTitle(R.string.v2_connecting_to_wifi);
    }

    /**
     * Used both for the window colors in UiUtils and for the root layout background, so an
     * override recolors both at once.
     */
    protected int getBackgroundColor() {
        return 0xffc62828;
    }

    protected int getStatusBarColor() {
        return 0xffb22424;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item != null) {
            switch (item.getItemId()) {
                // The Up arrow enabled in initViews simply closes this activity rather than
                // navigating to a parent screen.
                case android.R.id.home:
                    finish();
                    return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        super.finish();
        UiUtils.onActivityFinish(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forward the result to the attached fragments
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // Both the list and each entry are null-checked, so a missing list or an empty slot is
        // skipped instead of throwing.
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment != null) {
                    fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            }
        }
    }

    @Override
    public void showPasswordFragment(WifiNetworks.WifiNetwork wifiNetwork, String password) {
        final WifiPasswordFragment fragment = new WifiPasswordFragment();
        final Bundle bundle = new Bundle();

        // A network without a saved configuration is passed as -1; a saved one passes its
        // configuration's networkId.
        bundle.putInt("netId", wifiNetwork.isSaved() ? wifiNetwork.configuration.networkId : -1);
        bundle.putString("SSID", wifiNetwork.ssid);
        // This needs at least one scan result, and the first result's capabilities string stands
        // for the whole network.
        bundle.putString("capabilities", wifiNetwork.scanResults.get(0).capabilities);
        bundle.putString("psw", password);
        fragment.setArguments(bundle);

        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // The replace is not added to the back stack, so Back leaves the activity rather than
        // returning to the scan list.
        transaction.replace(R.id.v2_wifi_fragments_container, fragment);
        transaction.commit();

    }
}
