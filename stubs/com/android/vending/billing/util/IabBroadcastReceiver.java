// Stand-in for Google Play's in-app billing helper (see IabHelper): passes the store's
// purchases-updated broadcast to a listener.
package com.android.vending.billing.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IabBroadcastReceiver extends BroadcastReceiver {
	public static final String ACTION = "com.android.vending.billing.PURCHASES_UPDATED";

	public interface IabBroadcastListener {
		void receivedBroadcast();
	}

	private IabBroadcastListener mListener;

	public IabBroadcastReceiver(IabBroadcastListener listener) {
		mListener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		mListener.receivedBroadcast();
	}
}
