/*
 * Sets up the launcher screen. It restores the "active" switch from the "positions" preferences,
 * fetches the pack catalogue in the background and hands the parsed packs to a PacksListAdapter on
 * the main thread. PacksOperation runs JsonData.getPacks off the main thread, and onPostExecute
 * passes the text to showPacks, which either builds the adapter or shows the error toast. The
 * activity is also the billing handler: billingProcessor must see activity results for a purchase
 * to finish, it is released in onDestroy, and showProDialog is where the Pro purchase starts.
 */
package com.welledor.notificationanimations;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: lists the packs of the content server, turns the animations on and off, and
 * offers the Pro purchase for gold packs.
 */
public class MainActivity extends AppCompatActivity implements BillingProcessor.IBillingHandler {
    private static final String TAG = "MainActivity";
    /**
     * The product id that showProDialog passes to the billing processor when the user buys.
     */
    static final String PRO_ID = "com.notificationanimations.pro";

    public BillingProcessor billingProcessor;
    public RecyclerView mHomeListRV;
    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // There is no licence key, so no purchase can be verified.
        billingProcessor = new BillingProcessor(this, null, this);
        // This is the same preferences file AppListActivity writes "wlist" to. The "active" flag
        // kept here is what the switch below reads and writes.
        prefs = getSharedPreferences("positions", MODE_PRIVATE);

        mHomeListRV = findViewById(R.id.homeList);
        mHomeListRV.setLayoutManager(new LinearLayoutManager(this));

        SwitchCompat activeSwitch = findViewById(R.id.activeSwitch);
        activeSwitch.setChecked(prefs.getBoolean("active", false));
        activeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // The flag is saved before the access check, so a switch turned on stays on even
                // when the user then leaves for the settings screen.
                prefs.edit().putBoolean("active", checked).commit();
                // Only switching on asks for access, and only when this package is not among the
                // enabled notification listeners. Switching off opens nothing.
                if (checked && !hasNotificationAccess()) {
                    startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
                }
            }
        });

        findViewById(R.id.settingsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
            }
        });

        // Starts the catalogue download. The list has no adapter until onPostExecute runs
        // showPacks.
        new PacksOperation().execute();
    }

    boolean hasNotificationAccess() {
        return NotificationManagerCompat.getEnabledListenerPackages(this).contains(getPackageName());
    }

    public void showProDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.pro_title)
                .setMessage(R.string.pro_msg)
                .setPositiveButton(R.string.buy, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        billingProcessor.purchase(MainActivity.this, PRO_ID);
                    }
                })
                .setNegativeButton(R.string.later, null)
                .show();
    }

    private void showPacks(String catalogue) {
        // Six parallel lists: index i of each list describes pack i of the catalogue.
        List<String> names = new ArrayList<>(), ids = new ArrayList<>(), types = new ArrayList<>(),
                prefixes = new ArrayList<>(), thumbs = new ArrayList<>(), colors = new ArrayList<>();
        try {
            // The empty string JsonData returns on a failed fetch, or any text that is not a JSON
            // array, throws here and lands in the catch.
            JSONArray packs = new JSONArray(catalogue);
            for (int i = 0; i < packs.length(); i++) {
                // A pack lacking any of the six keys also throws, so one bad entry drops the whole
                // catalogue rather than showing part of it.
                JSONObject pack = packs.getJSONObject(i);
                names.add(pack.getString("name"));
                ids.add(pack.getString("id"));
                types.add(pack.getString("type"));
                prefixes.add(pack.getString("prefix"));
                thumbs.add(pack.getString("thumb"));
                colors.add(pack.getString("color"));
            }
        } catch (Exception e) {
            Log.e(TAG, "catalogue: " + e);
            Toast.makeText(this, getString(R.string.error_msg), Toast.LENGTH_SHORT).show();
            return;
        }
        // Reached only when every pack parsed. After a failure the list is left without an
        // adapter.
        mHomeListRV.setAdapter(new PacksListAdapter(this, names, ids, types, prefixes, thumbs, colors));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing processor sees the result first, and only a result it does not claim goes on
        // to the superclass.
        if (!billingProcessor.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the processor created in onCreate.
        billingProcessor.release();
        super.onDestroy();
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
    }

    @Override
    public void onPurchaseHistoryRestored() {
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        // Billing errors are only logged; nothing is shown to the user.
        Log.e(TAG, "billing error " + errorCode);
    }

    @Override
    public void onBillingInitialized() {
    }

    /**
     * Only the network read runs in the background. showPacks touches views, so it waits for
     * onPostExecute on the main thread.
     */
    private class PacksOperation extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            return new JsonData(MainActivity.this).getPacks();
        }

        @Override
        protected void onPostExecute(String catalogue) {
            showPacks(catalogue);
        }
    }
}
