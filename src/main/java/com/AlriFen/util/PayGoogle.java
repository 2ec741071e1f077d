/*
 * Wraps in-app billing for the game as a static singleton. Ini must store the activity before
 * SetPublicKey, because SetPublicKey starts the billing helper with that activity. After setup
 * succeeds, purchases can be launched, and any owned purchase found in inventory is retried. Each
 * completed purchase goes through mHandler to PayOK, which posts its JSON and signature to a
 * confirmation server and consumes the item only when the reply is exactly "ok".
 */
package com.AlriFen.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class PayGoogle
{
	static final String TAG = "PayGoogle";
	
	
	/**
	 * Key/value pair used as a form field in the confirmation POST.
	 */
	class PostData implements NameValuePair
	{
		private String mKey;
		private String mVal;
	
		public PostData(String key, String val)
		{
			mKey = key;
			mVal = val;
		}
	
		@Override
		public String getValue() { return mVal; }
	
		@Override
		public String getName() { return mKey; }
	}
	
	static PayGoogle mInstance = null;
	IabHelper mHelper = null;
	String mBase64EncodedPublicKey = "";
	Activity mActivity;
	int mUserId;
	String mConfirmAddr = "";
	boolean mIsIniOK = false;
	
	/**
	 * Delivers purchases to PayOK on the thread that created the singleton, whether they come from
	 * the inventory query or from the purchase listener.
	 */
	private Handler mHandler = new Handler()
	{
        @Override
        public void handleMessage(Message msg) 
        {
            super.handleMessage(msg);            
            Purchase result = (Purchase) msg.obj;
            PayOK( result );
        }
    };
	
	public static PayGoogle GetInstance()
	{
		if( mInstance == null )
			mInstance = new PayGoogle();
		return mInstance;
	}
	
	/**
	 * Runs only while no helper exists; calling SetPublicKey again has no effect until Release
	 * clears mHelper.
	 */
	private void IniHelper()
	{
		if( mHelper == null )
		{		
			mHelper = new IabHelper(mActivity, mBase64EncodedPublicKey);
			mHelper.enableDebugLogging(true);
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
			{
				@Override			
				public void onIabSetupFinished(IabResult result)
				{							
					Log.d(TAG, "Setup finished.");
			
					if (!result.isSuccess())
					{						
						 Log.d(TAG, "Problem setting up in-app billing: " + result);
						 return;					
					}
					// Guards against Release having disposed the helper before setup finished.
					if (mHelper == null) return;
					mIsIniOK = true;
					mHelper.queryInventoryAsync(mGotInventoryListener);
				}
			});		
		}
	}
	
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
	{
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory)
		{
			Log.d(TAG, "Query inventory finished.");
			if (mHelper == null) return;
			if (result.isFailure())
				Log.d(TAG, "Failed to query inventory: " + result);
			else
			{
				Log.d(TAG, "Query inventory was successful.");
				List<Purchase> purchases = inventory.getAllPurchases();
				for( Purchase purchase : purchases)
				{
					// Purchase state 0 entries are still owned and unconsumed, so they are sent
					// for confirmation again.
					if( purchase.mPurchaseState == 0 )
					{
						Message msg = mHandler.obtainMessage();
						msg.obj = purchase;
						mHandler.sendMessage( msg );
					}
				}
			}
		}
	};
	
	public void Ini( Activity activity )
	{
		mActivity = activity;
	}
	
	public void Release()
	{
		Log.d(TAG, "Destroying helper");
		
		if (mHelper != null) 
		{
			mHelper.dispose();
			mHelper = null;
		}
		mIsIniOK = false;
	}
	
	// Public key
	public static void SetPublicKey(String key)
	{
		// Sets the key and starts billing setup in one call, so this is the call that makes
		// BuyItem usable.
		Log.d(TAG, "Set Public Key: " + key);
		GetInstance().mBase64EncodedPublicKey = key;
		GetInstance().IniHelper();
	}
	
	// Set User Id
	public static void SetUserId(int id)
	{
		GetInstance().mUserId = id;
	}
	
	public boolean BuyItem( String itemName )
	{
		boolean  bOK = false;
		if( mIsIniOK )
		{
			// The user id travels as the developer payload, so the confirmation server can see
			// whose purchase it is.
			String payload = String.valueOf(mUserId);
			// Request code 0 is what handleActivityResult later matches when onActivityResult
			// forwards the result.
			mHelper.launchPurchaseFlow(mActivity, itemName, 0, mPurchaseFinishedListener, payload);
			bOK = true;
		}
		return bOK;
	}
	
	public static boolean Recharge( String itemName )
	{
		return GetInstance().BuyItem(itemName);
	}
	
	// 充值确认地址
	public static void SetConfirmAddr( String url )
	{
		GetInstance().mConfirmAddr = url;
	}
	
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
	{
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase)
		{
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
			if (mHelper == null) return;
			if (result.isFailure()) {
				Log.d(TAG, "Error purchasing: " + result);
				return;
			} else {			
				Log.d(TAG, "Purchase successful.");
				Message msg = mHandler.obtainMessage();
				msg.obj = purchase;
				mHandler.sendMessage( msg );				
			}
		}
	};
	
	IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener()
	{		
		@Override
		public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results)
		{			
			int cnt = results.size();
			Log.d(TAG, "Consume Item Cnt:" + cnt );
		}
	};
	
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
	{
		public void onConsumeFinished(Purchase purchase, IabResult result)
		{
			Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
			if (mHelper == null) return;
			if (result.isSuccess())
			{
				Log.d(TAG, "Consumption successful. Provisioning.");				
			}
			else 
				Log.d(TAG, "Error while consuming: " + result);
		}		
	};
		
	private void PayOK( final Purchase purchase )
	{
		Log.d(TAG, "PayOK");
		// mConfirmAddr is joined to the script name with no separator, so it must already end with
		// a slash.
		String url = "http://" + mConfirmAddr + "payBackGoogle.php";   
        ArrayList<NameValuePair> kv = new ArrayList<NameValuePair>();
        kv.add(new PostData("purchase", purchase.getOriginalJson()));
        kv.add(new PostData("signature", purchase.getSignature()));
        SdkHttpTask sSdkHttpTask = new SdkHttpTask(mActivity);
        sSdkHttpTask.doPost(new SdkHttpListener(){		
			@Override
			public void onResponse(String response)
			{		
				Log.d(TAG, "onResponse=" + response);				
				// Any reply other than exactly "ok" leaves the item unconsumed, so the next
				// inventory query sends it again.
				if (response.compareTo("ok") == 0)
				{
					mHelper.consumeAsync( purchase, mConsumeFinishedListener);
				}
			}
			@Override
			public void onCancelled() {}
			}, kv, url);
	}
	
	/**
	 * The hosting activity must forward its results here. The method returns true only when the
	 * helper recognised and handled the result.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{		
		boolean bResult = false;
	    Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		if (mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, data))
		{
			Log.d(TAG, "onActivityResult handled by IABUtil.");
			bResult = true;
		}
		return bResult;
	}
}
