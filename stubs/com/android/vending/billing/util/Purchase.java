// Stand-in for Google Play's in-app billing helper (see IabHelper): a paid purchase.
package com.android.vending.billing.util;

public class Purchase {
	private String mSku;
	private String mDeveloperPayload;

	public Purchase(String sku, String developerPayload) {
		mSku = sku;
		mDeveloperPayload = developerPayload;
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}
}
