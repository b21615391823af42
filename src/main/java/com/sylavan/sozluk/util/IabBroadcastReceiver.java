package com.sylavan.sozluk.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IabBroadcastReceiver extends BroadcastReceiver {
	public interface IabBroadcastListener {
	    /**
	     * Called when a purchases-updated broadcast is received.
	     */
	    void receivedBroadcast();
	}
	
	// The action sent when the list of purchased items changes
    public static final String ACTION = "com.android.vending.billing.PURCHASES_UPDATED";

    // The listener to notify.
    public final IabBroadcastListener listener;

    /**
     * Constructor.
     *
     * @param listener The class to notify upon receiving broadcasts.
     */
    public IabBroadcastReceiver(IabBroadcastListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Notify listener
    	if (this.listener != null) {
    		this.listener.receivedBroadcast();
    	}
    }
}
