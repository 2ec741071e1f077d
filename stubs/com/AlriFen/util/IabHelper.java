/*
 * Stand-in for the in-app billing helper: Google Play's billing service can't be had here, so it answers unpaid.
 * A purchase flow fails and nothing is owned, unless a test's own call to SetBoughtForTest says otherwise.
 */
package com.AlriFen.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IabHelper
{
	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnConsumeMultiFinishedListener
	{
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	static final String TAG = "IabHelper";
	//items whose next purchase flow succeeds, and the purchases owned and not consumed
	static final Set<String> sBought = new HashSet<String>();
	static final List<Purchase> sOwned = new ArrayList<Purchase>();
	boolean mDebugLog = false;

	/**
	 * Ignores the context and key, where the billing helper keeps the key to verify purchase
	 * signatures.
	 */
	public IabHelper(Context ctx, String base64PublicKey)
	{
	}

	//Only a test calls this: the item is bought at its next purchase flow, or owned at once
	static void SetBoughtForTest(String sku, boolean owned)
	{
		if (owned)
			sOwned.add(new Purchase(sku, ""));
		else
			sBought.add(sku);
	}

	public void enableDebugLogging(boolean enable)
	{
		mDebugLog = enable;
	}

	public void startSetup(OnIabSetupFinishedListener listener)
	{
		listener.onIabSetupFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener)
	{
		// Answers at once on the caller's thread, where the billing helper queries on a background
		// thread.
		listener.onQueryInventoryFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."),
				new Inventory(new ArrayList<Purchase>(sOwned)));
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData)
	{
		if (mDebugLog)
			Log.d(TAG, "Purchase flow for " + sku + ", payload: " + extraData);
		if (!sBought.remove(sku))
		{
			listener.onIabPurchaseFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, "Not paid: " + sku), null);
			return;
		}
		Purchase purchase = new Purchase(sku, extraData);
		sOwned.add(purchase);
		listener.onIabPurchaseFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
	}

	//No purchase screen is shown here, so no activity result belongs to the helper
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		return false;
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener)
	{
		// Also answers at once, where the billing helper consumes on a background thread.
		if (sOwned.remove(purchase))
			listener.onConsumeFinished(purchase, new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Successful consume"));
		else
			listener.onConsumeFinished(purchase, new IabResult(IabResult.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Not owned"));
	}

	public void dispose()
	{
	}
}
