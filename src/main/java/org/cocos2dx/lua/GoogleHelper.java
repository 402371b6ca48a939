/*
 * Runs in-app billing for SpecialInterfaces. initIab starts the billing setup without waiting for
 * it; only a successful setup registers the purchases-updated receiver, and a failed one clears
 * iabHelper. startBuyProcess either fails at once when iabHelper is null or launches the store's
 * purchase screen. Every outcome is reported back through SpecialInterfaces.endBuyProcess with the
 * game's order id. Messages go to the log or, as a toast, to SpecialInterfaces' activity.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.util.Log;

import com.android.vending.billing.util.IabBroadcastReceiver;
import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Purchase;

import org.cocos2dx.lib.common.ResProxy;

public class GoogleHelper {
	public static final String TAG = GoogleHelper.class.getSimpleName();

	// Outside UploadHelper's request codes (8448 to 8454)
	static final int PURCHASE_REQUEST_CODE = 10001;

	/**
	 * Set before setup finishes, so it is non-null while setup is still pending; it is null before
	 * initIab and after a failed setup.
	 */
	static IabHelper iabHelper = null;
	static IabBroadcastReceiver iabBroadcastReceiver = null;
	// The order in flight; SpecialInterfaces.endBuyProcess clears it.
	static String badamOrderIdPurchasing = null;

	static public void initIab(final Activity activity, String key) {
		iabHelper = new IabHelper(activity, key);
		iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					messageD("Problem setting up in-app billing: " + result.getMessage());
					iabHelper = null;
					return;
				}
				// Purchases made outside the app are announced by this broadcast.
				iabBroadcastReceiver = new IabBroadcastReceiver(new IabBroadcastReceiver.IabBroadcastListener() {
					@Override
					public void receivedBroadcast() {
						messageD("Received purchases updated broadcast.");
					}
				});
				// Exported because the purchases-updated broadcast is sent from outside the app.
				activity.registerReceiver(iabBroadcastReceiver,
						new IntentFilter(IabBroadcastReceiver.ACTION), Context.RECEIVER_EXPORTED);
				messageD("In-app billing set up.");
			}
		});
	}

	static public void startBuyProcess(Activity activity, final String orderid, String product, int price, String gid) {
		if (iabHelper == null) {
			messageD("in-app billing is not set up");
			// The "-2" suffix marks the not-set-up case in the toast, while a store failure
			// appends the store's response code instead.
			messageS(getMsgString("errorMsg1") + "-2");
			SpecialInterfaces.endBuyProcess(orderid, false);
			return;
		}
		iabHelper.launchPurchaseFlow(activity, gid, PURCHASE_REQUEST_CODE, new IabHelper.OnIabPurchaseFinishedListener() {
			@Override
			public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
				if (result.isFailure()) {
					messageD("Error purchasing: " + result.getMessage());
					messageS(getMsgString("errorMsg1") + result.getResponse());
					SpecialInterfaces.endBuyProcess(orderid, false);
					return;
				}
				messageD("Purchase of " + purchase.getSku() + " finished.");
				// Success needs the returned payload to equal the order id; a different or null
				// payload ends the order as failed even though the store finished the purchase.
				SpecialInterfaces.endBuyProcess(orderid, orderid.equals(purchase.getDeveloperPayload()));
			}
		}, orderid);
	}

	static public void messageD(String msg) {
		Log.d(TAG, msg);
	}

	static public void messageS(String msg) {
		BadamToast.show(SpecialInterfaces.sActivity, msg);
	}

	static public String getMsgString(String name) {
		// getIdentifier gives 0 for a name that has no string resource, and getString(0) then
		// throws Resources.NotFoundException.
		return SpecialInterfaces.sActivity.getString(ResProxy.getInt(SpecialInterfaces.sActivity, "string", name));
	}
}
