/*
 * Sets up in-app billing and reports whether a premium purchase is active. onPreExecute derives a
 * 16-byte key from a SHA-1 digest, decrypts the hex-encoded key resource and builds the IabHelper
 * with the result, and doInBackground starts that helper's setup. onIabSetupFinished registers a
 * purchase-update receiver and queries the inventory, and onQueryInventoryFinished sets
 * Constants.hasValidPurchase and hands it to the listener. Each purchase-update broadcast re-runs
 * the query, and onDestroy unregisters the receiver and disposes the helper.
 */
package com.sylavan.sozluk.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.sylavan.sozluk.R;
import com.sylavan.sozluk.util.IabBroadcastReceiver;
import com.sylavan.sozluk.util.IabHelper;
import com.sylavan.sozluk.util.IabResult;
import com.sylavan.sozluk.util.Inventory;
import com.sylavan.sozluk.util.Purchase;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Implements {@link AsyncTask} to perform operations regarding In App Purchases using {@link IabHelper} class.
 *
 * This implementation establishes connection with `IabHelper`
 * and queries the inventory upon its setup is finished with success.
 * It dispose the helper when this object is destroyed.
 * In addition, this implementation notifies the interface {@link SatinalmaSonucListener}
 * when the setup fails or the inventory query is completed.
 */
public class SatinalmaHelper extends AsyncTask<Void, Void, Void> implements IabBroadcastReceiver.IabBroadcastListener,
        IabHelper.OnIabSetupFinishedListener, IabHelper.QueryInventoryFinishedListener {

    /**
     * Used for resources, toasts and receiver registration; showError casts it to Activity, so it
     * must be one.
     */
    public final Context context;

    /**
     * Only checked for null in onPreExecute, before the helper is built.
     */
    public final Application application;

    /**
     * Null until onPreExecute builds it, and null again after onDestroy or when that build failed;
     * doInBackground and onIabSetupFinished skip their work while it is null.
     */
    public IabHelper iabHelper;

    // Callback for when the purchase query is finished
    public final SatinalmaSonucListener listener;

    // Provides purchase notification while app is running
    public IabBroadcastReceiver broadcastReceiver;

    /**
     * Decrypts inputBytes with keyBytes as a raw secret key, using a key algorithm and cipher
     * whose names are built at run time from byte arrays; any exception is printed and rethrown so
     * the catch in onPreExecute receives it.
     */
    public final byte[] decrypt(byte[] inputBytes, byte[] keyBytes) throws Exception {
        SecretKeySpec key = new SecretKeySpec(keyBytes, new Object() {
            public int t;

            public String toString() {
                // Each byte is the low eight bits of an int shifted right without sign.
                byte[] buf = new byte[3];
                t = 136902993;
                buf[0] = (byte) (t >>> 21);
                t = -778580715;
                buf[1] = (byte) (t >>> 2);
                t = -2103601657;
                buf[2] = (byte) (t >>> 19);
                return new String(buf);
            }
        }.toString());
        Cipher cipher;
        try {
            cipher = Cipher.getInstance(new Object() {
                public int t;

                public String toString() {
                    byte[] buf = new byte[20];
                    t = -1680305913;
                    buf[0] = (byte) (t >>> 2);
                    t = -1563340053;
                    buf[1] = (byte) (t >>> 23);
                    t = -1712834228;
                    buf[2] = (byte) (t >>> 2);
                    t = -1608884484;
                    buf[3] = (byte) (t >>> 9);
                    t = -1036636905;
                    buf[4] = (byte) (t >>> 2);
                    t = 101849673;
                    buf[5] = (byte) (t >>> 11);
                    t = -2046482367;
                    buf[6] = (byte) (t >>> 5);
                    t = 1995983848;
                    buf[7] = (byte) (t >>> 6);
                    t = 1296123278;
                    buf[8] = (byte) (t >>> 18);
                    t = -1322377386;
                    buf[9] = (byte) (t >>> 18);
                    t = 582290731;
                    buf[10] = (byte) (t >>> 10);
                    t = 1666510857;
                    buf[11] = (byte) (t >>> 14);
                    t = 1773058769;
                    buf[12] = (byte) (t >>> 19);
                    t = 847258949;
                    buf[13] = (byte) (t >>> 19);
                    t = -251554425;
                    buf[14] = (byte) (t >>> 2);
                    t = 1956655726;
                    buf[15] = (byte) (t >>> 7);
                    t = 1058139275;
                    buf[16] = (byte) (t >>> 5);
                    t = -524276418;
                    buf[17] = (byte) (t >>> 5);
                    t = 1535816264;
                    buf[18] = (byte) (t >>> 22);
                    t = 405532366;
                    buf[19] = (byte) (t >>> 1);
                    return new String(buf);
                }
            }.toString());
            // Initialising needs a key length the algorithm accepts, otherwise init throws;
            // onPreExecute supplies 16 bytes.
            cipher.init(Cipher.DECRYPT_MODE, key);
            return cipher.doFinal(inputBytes);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Turns each pair of hex digits into one byte, high digit first: "4f" gives (4 << 4) + 15 =
     * 79. With an odd length, the last pass reads charAt(len) and throws
     * StringIndexOutOfBoundsException; a non-hex character makes Character.digit return -1 for
     * that digit.
     */
    public final byte[] hexToBytes(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Posts the toast to the UI thread, so billing callbacks on any thread can call it; a context
     * that is not an Activity makes the cast throw ClassCastException.
     */
    public final void showError(final Context context, final String text) {
        Activity activity = ((Activity) context);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The owner must call this itself. It unregisters the receiver only if setup registered it,
     * and it clears iabHelper so doInBackground and onIabSetupFinished see no helper afterwards.
     */
    public void onDestroy() {
        if (broadcastReceiver != null) {
            //unregister broadcast listener
            context.unregisterReceiver(broadcastReceiver);
        }
        if (iabHelper != null) {
            iabHelper.disposeWhenFinished();
            iabHelper = null;
        }
    }

    @Override
    public void onIabSetupFinished(IabResult result) {
        // On setup failure the user sees ERRPCH01, and the listener still gets
        // Constants.hasValidPurchase, which this call leaves unchanged.
        if (!result.isSuccess()) {
            Log.d("purchase", "Problem setting up In-app Billing: " + result);
            showError(context, "ERRPCH01: " + context.getString(R.string.in_app_purchase_failed));
            listener.satinalmaSorgulamaBitti(Constants.hasValidPurchase);
            return;
        }

        // the helper may be missing if its creation failed
        if (iabHelper == null) {
            return;
        }

        // Dynamically register for broadcast messages about updated purchases.
        broadcastReceiver = new IabBroadcastReceiver(this);
        // The receiver is given this object as its listener; its receivedBroadcast re-runs the
        // query.
        IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
        context.registerReceiver(broadcastReceiver, broadcastFilter);

        try {
            // Only one async operation may run on the helper at a time; if another is running, the
            // query is skipped, ERRPCH02 is shown and the listener is not called.
            iabHelper.queryInventoryAsync(this);
        } catch (IabHelper.IabAsyncInProgressException e) {
            Log.d("purchase", "Problem querying inventory In-app Billing");
            showError(context, "ERRPCH02: " + context.getString(R.string.unable_to_parse_purchase_data));
        }
    }

    public final void onQueryFailed() {
    }

    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        // On a failed query, the method returns before the listener is notified, and
        // Constants.hasValidPurchase keeps its old value.
        if (result.isFailure()) {
            // handle error here
            onQueryFailed();
            return;
        } else {
            // Reset before checking, so a purchase that has vanished from the inventory clears an
            // earlier true.
            Constants.hasValidPurchase = false;
        }
        // does the user has the premium upgrade?
        Purchase premiumPurchase = null;

        // The monthly SKU is checked first; the annual one only when there is no monthly purchase.
        if (inventory.hasPurchase("sku_remove_ads_subscribe_monthly")) {
            premiumPurchase = inventory.getPurchase("sku_remove_ads_subscribe_monthly");
        } else if (inventory.hasPurchase("sku_remove_ads_subscribe_annual")) {
            premiumPurchase = inventory.getPurchase("sku_remove_ads_subscribe_annual");
        }

        if (premiumPurchase != null) {
            // Purchase state 0 counts as valid; any other state leaves the flag false.
            switch (premiumPurchase.getPurchaseState()) {
                case 0:
                    Constants.hasValidPurchase = true;
                    break;
                default:
                    Constants.hasValidPurchase = false;
                    break;
            }
        }

        // Reached only after a successful query, with the flag just recomputed.
        listener.satinalmaSorgulamaBitti(Constants.hasValidPurchase);
    }

    /**
     * Runs when the purchase-update receiver fires and repeats the inventory query; the result
     * arrives in onQueryInventoryFinished.
     */
    @Override
    public void receivedBroadcast() {
        try {
            iabHelper.queryInventoryAsync(this);
            // Listener will be called when we get updated purchase info.
        } catch (IabHelper.IabAsyncInProgressException e) {
            Log.d("purchase", "Problem querying inventory In-app Billing");
            showError(context, "ERRPCH03: " + context.getString(R.string.unable_to_parse_purchase_data));
        }
    }

    // we must know about request outcome
    public interface SatinalmaSonucListener {
        /**
         * Receives the purchase flag after a successful inventory query or after a setup failure.
         */
        void satinalmaSorgulamaBitti(boolean result);
    }

    /**
     * Only stores its arguments; billing starts when the task is executed, with onPreExecute
     * running on the calling thread before doInBackground.
     */
    public SatinalmaHelper(Context context, Application app, SatinalmaSonucListener listener) {
        this.context = context;
        this.application = app;
        this.listener = listener;
    }

    /**
     * Builds the billing helper before the background step. Any failure is printed and swallowed,
     * which leaves iabHelper null, so doInBackground does nothing and the listener is never
     * called.
     */
    @Override
    public void onPreExecute() {
        super.onPreExecute();
        try {
            // A 48-byte text built at run time serves as the passphrase, and it is converted to
            // UTF-8 bytes before hashing.
            byte[] plainKeyBytes = new Object() {
                public int t;
                public String toString() {
                    byte[] buf = new byte[48];
                    t = -2059131637;
                    buf[0] = (byte) (t >>> 20);
                    t = -2116200136;
                    buf[1] = (byte) (t >>> 14);
                    t = 2040313731;
                    buf[2] = (byte) (t >>> 14);
                    t = -516582093;
                    buf[3] = (byte) (t >>> 10);
                    t = -214929695;
                    buf[4] = (byte) (t >>> 8);
                    t = 1573714485;
                    buf[5] = (byte) (t >>> 13);
                    t = -641177090;
                    buf[6] = (byte) (t >>> 13);
                    t = -1213522304;
                    buf[7] = (byte) (t >>> 23);
                    t = 767648794;
                    buf[8] = (byte) (t >>> 21);
                    t = -790195512;
                    buf[9] = (byte) (t >>> 17);
                    t = -1170053378;
                    buf[10] = (byte) (t >>> 23);
                    t = -194919180;
                    buf[11] = (byte) (t >>> 16);
                    t = -1948488095;
                    buf[12] = (byte) (t >>> 8);
                    t = -1086002906;
                    buf[13] = (byte) (t >>> 9);
                    t = -2001875060;
                    buf[14] = (byte) (t >>> 10);
                    t = 2098296568;
                    buf[15] = (byte) (t >>> 11);
                    t = 1441994544;
                    buf[16] = (byte) (t >>> 4);
                    t = 863358313;
                    buf[17] = (byte) (t >>> 5);
                    t = 717254103;
                    buf[18] = (byte) (t >>> 2);
                    t = 1678500023;
                    buf[19] = (byte) (t >>> 13);
                    t = -85718872;
                    buf[20] = (byte) (t >>> 17);
                    t = 1536783765;
                    buf[21] = (byte) (t >>> 2);
                    t = 1222299568;
                    buf[22] = (byte) (t >>> 17);
                    t = -771410017;
                    buf[23] = (byte) (t >>> 7);
                    t = 616265837;
                    buf[24] = (byte) (t >>> 15);
                    t = -2113097004;
                    buf[25] = (byte) (t >>> 13);
                    t = -2129136883;
                    buf[26] = (byte) (t >>> 14);
                    t = -875884572;
                    buf[27] = (byte) (t >>> 11);
                    t = -1114479416;
                    buf[28] = (byte) (t >>> 18);
                    t = 416185923;
                    buf[29] = (byte) (t >>> 13);
                    t = -648035703;
                    buf[30] = (byte) (t >>> 16);
                    t = -2112660227;
                    buf[31] = (byte) (t >>> 6);
                    t = 1917939379;
                    buf[32] = (byte) (t >>> 5);
                    t = -1883014382;
                    buf[33] = (byte) (t >>> 3);
                    t = 298685410;
                    buf[34] = (byte) (t >>> 18);
                    t = 290220581;
                    buf[35] = (byte) (t >>> 13);
                    t = 693560592;
                    buf[36] = (byte) (t >>> 9);
                    t = 730694052;
                    buf[37] = (byte) (t >>> 2);
                    t = 414788218;
                    buf[38] = (byte) (t >>> 22);
                    t = 1564003291;
                    buf[39] = (byte) (t >>> 9);
                    t = -10253341;
                    buf[40] = (byte) (t >>> 5);
                    t = 1356559789;
                    buf[41] = (byte) (t >>> 17);
                    t = 575076311;
                    buf[42] = (byte) (t >>> 12);
                    t = -1183314494;
                    buf[43] = (byte) (t >>> 5);
                    t = 1187464211;
                    buf[44] = (byte) (t >>> 12);
                    t = -975557345;
                    buf[45] = (byte) (t >>> 5);
                    t = 1324986404;
                    buf[46] = (byte) (t >>> 10);
                    t = 1500649362;
                    buf[47] = (byte) (t >>> 4);
                    return new String(buf);
                }
            }.toString().getBytes("UTF-8");
            // SHA-1 gives a 20-byte digest, and copyOf keeps its first 16 bytes as the key.
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            byte[] keyBytes = Arrays.copyOf(sha.digest(plainKeyBytes), 16);

            // decode the hex string to get bytes
            byte[] encrypted = hexToBytes(context.getString(R.string.public_key_encrypted));

            // The decrypted text, read as UTF-8, is what IabHelper is constructed with.
            byte[] keyRawData = decrypt(encrypted, keyBytes);
            String keyData = new String(keyRawData, "UTF8");

            // These checks run after decryption, so a null application only shows up as a printed
            // exception and no helper.
            if (application == null) {
                throw new Exception("this.getApplication() is null");
            }

            if (application.getApplicationContext() == null) {
                throw new Exception("this.getApplication().getApplicationContext() is null");
            }

            // Built with context, not with the application context that was just checked.
            iabHelper = new IabHelper(context, keyData);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // to perform work in background thread
    @Override
    public Void doInBackground(Void... voids) {
        //for IAB setup & trigger listener point
        if(iabHelper != null) {
            // startSetup reports through onIabSetupFinished; the task returns at once, and
            // onPostExecute does nothing beyond the base call.
            iabHelper.startSetup(this);
        }
        return null;
    }

    /**
     * This override and the two below it only call the base class.
     */
    @Override
    public void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }

    @Override
    public void onCancelled(Void aVoid) {
        super.onCancelled(aVoid);
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
    }
}
