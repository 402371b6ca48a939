// Stand-in for Google Play's in-app billing helper: billing is a service that is not rebuilt here.
// It opens the store's purchase screen and answers every purchase unpaid, unless a test's own
// call to setPaidForTest has set it to pay.
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	private static boolean sPaid = false;

	private int mRequestCode;
	private String mSku;
	private String mPayload;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context context, String base64PublicKey) {
	}

	// For tests only.
	public static void setPaidForTest(boolean paid) {
		sPaid = paid;
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		mRequestCode = requestCode;
		mSku = sku;
		mPayload = extraData;
		mPurchaseListener = listener;
		Intent intent = new Intent("com.android.vending.billing.PURCHASE");
		intent.setPackage("com.android.vending");
		intent.putExtra("sku", sku);
		try {
			act.startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "No store app."), null);
		}
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode || mPurchaseListener == null)
			return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		if (sPaid)
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(mSku, mPayload));
		else
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Unpaid"), null);
		return true;
	}

	public void disposeWhenFinished() {
		mPurchaseListener = null;
	}
}
