/*
 * Checks how the purchase screen decides whether ads show. With no billing service, the screen
 * closes with a toast, stores no subscription flag, and the history screen keeps its ad view
 * visible. When the billing query reports a bought monthly subscription, the screen shows it,
 * stores the flag as true, and the history screen hides its ads. Each test first starts the local
 * servers, then builds the activity through create, start and resume.
 */
package com.sylavan.sozluk;

import static com.sylavan.sozluk.TestServers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest {
    PurchaseActivity activity;
    SharedPreferences preferences;

    @Before
    public void start() throws Exception {
        TestServers.start();
        activity = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    /**
     * Builds a fresh history screen after the purchase screen has run, so its ad view reflects
     * whatever that screen stored in preferences.
     */
    boolean adsShownOnHistory() {
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        return history.findViewById(R.id.cambly_webview).getVisibility() == View.VISIBLE;
    }

    @Test
    public void withoutThePlayStoreBillingIsUnavailableAndNothingIsBought() throws Exception {
        // Billing fails on a background callback, so the main looper is run until the activity
        // finishes; if that takes over ten seconds, waitFor throws "timed out".
        waitFor(activity::isFinishing);
        assertEquals("In-app billing is not available on this device", ShadowToast.getTextOfLatestToast());
        assertFalse(preferences.contains("SUBSCRIPTION_CHECK_OPTION"));
        assertTrue(adsShownOnHistory());
    }

    @Test
    public void aSubscriptionFoundByTheBillingClientHidesTheAds() throws Exception {
        // What the billing client would answer for a bought monthly subscription: set by the test alone.
        Purchase purchase = new Purchase("{\"productId\":\"sku_remove_ads_subscribe_monthly\",\"purchaseTime\":1700000000000,"
                + "\"purchaseState\":0,\"purchaseToken\":\"token\",\"acknowledged\":true}", "signature");
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
        // Feeds the query result straight into the screen's callback, so no billing service is
        // needed for this path.
        activity.onQueryCompleted(ok, Collections.singletonList(purchase), false, false);

        TextView info = activity.findViewById(R.id.subscription_info);
        assertEquals(View.VISIBLE, info.getVisibility());
        assertTrue(info.getText().toString(), info.getText().toString().contains("(monthly)"));
        assertTrue(preferences.getBoolean("SUBSCRIPTION_CHECK_OPTION", false));
        assertFalse(adsShownOnHistory());
    }
}
