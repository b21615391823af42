/*
 * Offers ad-removal subscriptions through Google Play Billing, and shows the subscription the user
 * already holds. onCreate connects the BillingClient. A successful setup on a device that supports
 * subscriptions calls checkPurchases(false, true). That queries owned subscriptions, then loads
 * the two SKU details that fill the spinner. Query results are moved to the UI thread and handled
 * by onQueryCompleted. onQueryCompleted shows the active subscription, acknowledges it and writes
 * the subscription flags to shared preferences. A purchase made here only sets purchasedNow in
 * purchasesUpdatedListener. Later queries, such as the one onResume makes, then show the success
 * dialog. The restore button queries purchase history and re-checks with the restore alert
 * enabled.
 */
package com.sylavan.sozluk;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.sylavan.sozluk.utils.GlobalUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PurchaseActivity extends CustomAppCompatActivity {

    Context context = this;
    GlobalUtils globalUtils;
    ScrollView subScrollView;
    Spinner subSpinner;
    Button subButton;
    Button restoreButton;
    TextView subInfoTextView;
    TextView subResultInfoTextView;
    SharedPreferences.Editor prefsEditor;
    /**
     * Spinner labels, kept in the same order as skuDetailsListGlobal, so a spinner position
     * indexes both lists.
     */
    List<String> skuStringList;
    /**
     * SKU details behind the spinner entries, filled once in the SKU details callback of
     * onQueryCompleted.
     */
    List<SkuDetails> skuDetailsListGlobal;
    ArrayAdapter<String> spinnerArrayAdapter;
    ProgressDialog progressDialog;
    BillingClient billingClient;
    /**
     * Set by purchasesUpdatedListener when the flow returns a completed purchase. Nothing in this
     * class resets it, so it stays true for the rest of the activity's life.
     */
    boolean purchasedNow = false;
    private SharedPreferences appSharedPrefs;
    boolean darkModeEnabled;

    @Override
    protected void onResume() {
        super.onResume();
        // The first onResume after onCreate does nothing, because the client is not yet ready.
        // Later resumes re-query owned subscriptions without the alert or SKU loading.
        checkPurchases(false, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Check for Dark Mode
        appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The theme is chosen before super.onCreate and setContentView so the layout inflates with
        // the dark theme.
        darkModeEnabled = appSharedPrefs.getBoolean("ENABLE_DARK_MODE_OPTION", false);

        if (darkModeEnabled) {
            setTheme(R.style.AppThemeDark);

        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);

        globalUtils = new GlobalUtils(context);
        subScrollView = findViewById(R.id.sub_scroll_view);
        subInfoTextView = findViewById(R.id.info_sub_type);
        subSpinner = findViewById(R.id.sub_spinner);
        subButton = findViewById(R.id.sub_button);
        restoreButton = findViewById(R.id.restore_button);
        subResultInfoTextView = findViewById(R.id.subscription_info);
        prefsEditor = appSharedPrefs.edit();
        skuStringList = new ArrayList<>();
        // The dialog cannot be cancelled and stays up until the SKU details arrive or the activity
        // is destroyed.
        progressDialog = new ProgressDialog(context);

        progressDialog.setMessage(getString(R.string.getting_results));
        progressDialog.setCancelable(false);
        progressDialog.show();

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.action_purchase));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // finish only schedules the close; the rest of onCreate, including the billing connection,
        // still runs.
        if (!globalUtils.getInternetAvailability()) {
            globalUtils.showToast(getString(R.string.internet_required_warning));
            finish();
        }

        // Results of launchBillingFlow come back through purchasesUpdatedListener rather than as a
        // return value.
        billingClient = BillingClient.newBuilder(context).setListener(purchasesUpdatedListener).enablePendingPurchases().build();

        // Connecting to Google Billing Servers
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

                int billingResponseCode = billingResult.getResponseCode();

                // Only an OK setup with subscription support continues; every other outcome shows
                // a toast and closes the screen.
                if (billingResponseCode == BillingClient.BillingResponseCode.OK) {
                    /* The billing client is ready, purchases can be queried */

                    if (billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode() == BillingClient.BillingResponseCode.OK) {

                        // This is the only call that passes isExecForSkus as true, so the SKU
                        // lists are built once per activity.
                        checkPurchases(false, true);

                    } else {

                        globalUtils.showToast(getString(R.string.your_device_does_not_support_inapp_billing));
                        finish();

                    }
                } else if (billingResponseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE || billingResponseCode == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) {

                    globalUtils.showToast(getString(R.string.your_device_does_not_support_inapp_billing));
                    finish();

                } else {

                    // The numeric response code is appended to the message. For example,
                    // SERVICE_UNAVAILABLE would show the text followed by 2.
                    globalUtils.showToast(getString(R.string.error_occurred_please_try_again) + billingResult.getResponseCode());
                    finish();

                }
            }

            @Override
            public void onBillingServiceDisconnected() {

                // No reconnect is tried; a lost connection closes the screen.
                globalUtils.showToast(getString(R.string.error_occurred_please_try_again));

                finish();
            }
        });

        // Subscribe Button Click Event
        subButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Check internet
                if (!globalUtils.getInternetAvailability()) {
                    globalUtils.showToast(getString(R.string.internet_required_warning));
                } else if (billingClient.isReady()) {

                    int selectedSubID = subSpinner.getSelectedItemPosition();

                    // The position maps straight to skuDetailsListGlobal because both lists were
                    // built in the same order. With both SKUs loaded, 0 is monthly and 1 is
                    // annual.
                    SkuDetails skuDetails = skuDetailsListGlobal.get(selectedSubID);

                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();

                    // Launch the billing flow
                    int responseCode = billingClient.launchBillingFlow(PurchaseActivity.this, billingFlowParams).getResponseCode();

                    // Only a failure to open the flow is handled here; the purchase outcome
                    // arrives later in purchasesUpdatedListener.
                    if (responseCode != BillingClient.BillingResponseCode.OK) {
                        globalUtils.showToast(getString(R.string.error_occurred_please_try_again));
                    }

                } else {
                    globalUtils.showToast(getString(R.string.error_occurred_please_try_again));
                    finish();
                }
            }
        });

        // Restore Purchase Button Click Event
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Check internet
                if (!globalUtils.getInternetAvailability()) {

                    globalUtils.showToast(getString(R.string.internet_required_warning));

                } else {

                    progressDialog.setMessage(getString(R.string.restore_purchase_dialog_message));
                    progressDialog.show();

                    if (billingClient.isReady()) {

                        // The returned history records are not read; completion just triggers
                        // checkPurchases(true, false) to re-check owned subscriptions and possibly
                        // show the restore alert.
                        billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, new PurchaseHistoryResponseListener() {
                            @Override
                            public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> list) {
                                progressDialog.dismiss();
                                checkPurchases(true, false);
                            }
                        });

                    } else {

                        // The progress dialog was shown just above, so it is dismissed on this
                        // path as well.
                        progressDialog.dismiss();
                        globalUtils.showToast(getString(R.string.error_occurred_please_try_again));
                    }
                }
            }
        });

        // Passes a screen name and class name to GlobalUtils.
        globalUtils.setCurrentScreen("Satın Alma Ekranı", "PurchaseActivity");

    }

    /**
     * Handles results of the billing flow. On OK it takes the first purchase in PURCHASED state
     * and acknowledges it if needed. It then sets purchasedNow and stops. Pending or other states
     * are skipped, and the on-screen subscription text is not updated here.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {

                if (purchases.size() > 0) {

                    for (Purchase purchase : purchases) {

                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

                            if (!purchase.isAcknowledged()) {

                                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();
                                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);

                            }
                            purchasedNow = true;
                            break;
                        }

                    }
                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                // A cancelled flow gets its own message; every other non-OK code, or OK with a
                // null list, ends in the generic error toast.
                globalUtils.showToast(getString(R.string.user_canceled_purchase));
            } else {
                globalUtils.showToast(getString(R.string.error_occurred_please_try_again));
            }
        }
    };

    /**
     * Queries owned subscriptions asynchronously. It silently does nothing while the client is
     * null or not ready. showAlert asks for the restore dialog when nothing stops early.
     * isExecForSkus asks for SKU details to be loaded afterwards.
     */
    void checkPurchases(final boolean showAlert, final boolean isExecForSkus) {

        if (billingClient != null) {

            if (billingClient.isReady()) {

                billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(final BillingResult billingResult, final List<Purchase> purchases) {

                        // The listener may not run on the main thread, and onQueryCompleted
                        // touches views and shows dialogs, so it is posted to the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onQueryCompleted(billingResult, purchases, showAlert, isExecForSkus);
                            }
                        });

                    }
                });

            }

        }
    }

    /**
     * Shows each PURCHASED subscription, acknowledges it if needed and stores the flags. It
     * returns after the first one unless isExecForSkus is true. In that case it goes through every
     * purchase and still loads the SKU details. The restore alert is therefore only reached when
     * no purchased subscription stopped the loop early. purchaseList is read without a null check.
     */
    void onQueryCompleted(BillingResult billingResult, List<Purchase> purchaseList, final boolean showAlert, final boolean isExecForSkus) {

        if (purchaseList.size() > 0) {

            for (final Purchase purchase : purchaseList) {

                // Only completed purchases grant the subscription
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    continue;
                }

                // Display Result View
                Date subDate = new Date(purchase.getPurchaseTime());
                DateFormat format = DateFormat.getDateInstance();
                String formattedSubDate = format.format(subDate);

                String subscriptionType;

                // Any purchase whose SKUs lack the monthly id is labelled annual.
                if (purchase.getSkus().contains("sku_remove_ads_subscribe_monthly")) {
                    subscriptionType = getString(R.string.monthly_sub);
                } else {
                    subscriptionType = getString(R.string.annually_sub);
                }

                // Hides the chooser (spinner and buttons inside the scroll view) and shows the
                // subscription text instead. The format string takes the date first, then the
                // type.
                subScrollView.setVisibility(View.GONE);
                subResultInfoTextView.setVisibility(View.VISIBLE);
                subResultInfoTextView.setText(String.format(getString(R.string.you_have_subscription_since_date), formattedSubDate, subscriptionType));

                // Acknowledging here also covers purchases that were not acknowledged when the
                // flow returned. The result is ignored by acknowledgePurchaseResponseListener.
                if (!purchase.isAcknowledged()) {

                    AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
                }

                // Because purchasedNow is not reset, every later query that finds a purchase, such
                // as one from onResume, shows this dialog again.
                if (purchasedNow) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(getString(R.string.successfully_purchased));
                    builder.setMessage(getString(R.string.alert_after_purchase));
                    builder.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }

                // Marks the subscription as active and turns the ads preference off; apply writes
                // asynchronously.
                prefsEditor.putBoolean("SUBSCRIPTION_CHECK_OPTION", true);
                prefsEditor.putBoolean("ADS_SHOW_PREF_KEY", false);
                prefsEditor.apply();

                // Stop after the first purchase unless SKU details are still needed
                if (!isExecForSkus) {
                    return;
                }

            }

        }

        // Shows whether or not a purchase was found. With a purchase and isExecForSkus false, the
        // method has already returned above.
        if (showAlert) {

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(getString(R.string.restore_purchase));
            builder.setMessage(getString(R.string.restore_purchase_alert_message));
            builder.setNeutralButton(getString(R.string.subscriptions), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Opens Google Play's subscription management page.
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions"));
                    startActivity(i);
                }
            });
            builder.setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();

        }

        // Continue to Sku Details
        if (isExecForSkus) {

            // Requests details for both subscription SKUs. The result order is rearranged below so
            // the monthly one comes first.
            List<String> skuList = new ArrayList<>();
            skuList.add("sku_remove_ads_subscribe_annual");
            skuList.add("sku_remove_ads_subscribe_monthly");
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);

            billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, final List<SkuDetails> skuDetailsList) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // skuDetailsListGlobal is recreated while skuStringList is only
                            // appended to. The two stay aligned because this callback runs once
                            // per activity.
                            skuDetailsListGlobal = new ArrayList<>();

                            for (SkuDetails skuDetails : skuDetailsList) {
                                String sku = skuDetails.getTitle();
                                // Keeps the title text before the first parenthesis, then adds the
                                // price. For example, title "Annual (X)" with price "$5" becomes
                                // "Annual  - $5", keeping the space before the parenthesis.
                                if (sku.contains("(")) {
                                    sku = sku.split("\\(")[0];
                                }
                                sku = sku.concat(" - ").concat(skuDetails.getPrice());

                                // Monthly subscription is listed first
                                if (skuDetails.getSku().equals("sku_remove_ads_subscribe_monthly")) {
                                    // The monthly entry is inserted at index 0 in both lists at
                                    // once, so labels and details keep matching positions.
                                    skuStringList.add(0, sku);
                                    skuDetailsListGlobal.add(0, skuDetails);
                                } else {
                                    skuStringList.add(sku);
                                    skuDetailsListGlobal.add(skuDetails);
                                }

                            }

                            // The spinner is filled before the progress dialog started in onCreate
                            // is dismissed.
                            manageSpinner();
                            progressDialog.dismiss();
                        }
                    });

                }
            });
        }
    }


    /**
     * Shows the description and price of the SKU at the given position. If the position is past
     * the end, the screen closes with an error instead. For example, an empty SKU response gives
     * size 0, so position 0 closes the screen. Any exception thrown while showing the toast or
     * finishing is swallowed.
     */
    void putInfoText(int selectedSubID) {

        if (skuDetailsListGlobal.size() > selectedSubID) {
            SkuDetails skuDetails = skuDetailsListGlobal.get(selectedSubID);
            String infoText = skuDetails.getDescription().concat(" - ").concat(skuDetails.getPrice());
            subInfoTextView.setText(infoText);
        } else {
            try {
                globalUtils.showToast(getString(R.string.error_occurred_please_try_again));
                finish();
            } catch (Exception ignore) {

            }
        }
    }

    void manageSpinner() {

        // Fills the info text for the first entry before the adapter exists, which also closes the
        // screen when no SKU details came back.
        putInfoText(0);
        spinnerArrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, skuStringList);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        subSpinner.setAdapter(spinnerArrayAdapter);
        subSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The info text follows the selected position, which is also the index that
                // subButton uses.
                putInfoText(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });
    }

    /**
     * Acknowledgement results are ignored, whether they succeed or fail.
     */
    AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar's up arrow acts like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // The dismiss is wrapped so that any exception it throws cannot stop super.onDestroy from
        // running.
        try {
            progressDialog.dismiss();
        } catch (Exception ignore) {

        }
        super.onDestroy();
    }

}
