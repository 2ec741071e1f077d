/*
 * Stand-in for the in-app billing helper's purchase: Google Play's billing service can't be had here,
 * so nothing signs the purchase and its signature is empty.
 */
package com.AlriFen.util;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase
{
	public int mPurchaseState = 0;
	private final String mOriginalJson;

	/**
	 * Builds its JSON from two values; the real Purchase parses the JSON Play sends.
	 */
	Purchase(String sku, String developerPayload)
	{
		JSONObject json = new JSONObject();
		try
		{
			json.put("productId", sku);
			json.put("purchaseState", mPurchaseState);
			json.put("developerPayload", developerPayload);
			json.put("purchaseToken", UUID.randomUUID().toString());
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		mOriginalJson = json.toString();
	}

	public String getOriginalJson()
	{
		return mOriginalJson;
	}

	public String getSignature()
	{
		return "";
	}

	@Override
	public String toString()
	{
		return "PurchaseInfo:" + mOriginalJson;
	}
}
