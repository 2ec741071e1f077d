/*
 * Stand-in for the in-app billing helper's result: Google Play's billing service can't be had here.
 */
package com.AlriFen.util;

public class IabResult
{
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	private final int mResponse;
	private final String mMessage;

	IabResult(int response, String message)
	{
		mResponse = response;
		mMessage = message;
	}

	public boolean isSuccess()
	{
		return mResponse == BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure()
	{
		return !isSuccess();
	}

	@Override
	public String toString()
	{
		// Shows the response number, where the billing helper gives its description.
		return "IabResult: " + mMessage + " (response: " + mResponse + ")";
	}
}
