// Stand-in for Google Play's in-app billing helper (see IabHelper): the result of a billing call.
package com.android.vending.billing.util;

public class IabResult {
	private int mResponse;
	private String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public int getResponse() {
		return mResponse;
	}

	public String getMessage() {
		return mMessage;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}
}
