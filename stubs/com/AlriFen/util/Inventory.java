/*
 * Stand-in for the in-app billing helper's inventory: Google Play's billing service can't be had here.
 */
package com.AlriFen.util;

import java.util.List;

public class Inventory
{
	private final List<Purchase> mPurchases;

	Inventory(List<Purchase> purchases)
	{
		mPurchases = purchases;
	}

	public List<Purchase> getAllPurchases()
	{
		// Hands back the stored list itself; Inventory returns a new list.
		return mPurchases;
	}
}
