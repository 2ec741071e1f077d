/*
 * Gives the game a single static entry point to the MsgReceiver service. Ini starts the service
 * and then binds to it, so the service keeps running after unbinding. The static setters forward
 * over the binder, but only once onServiceConnected has stored the interface. Until then, and
 * after a disconnect, their calls are dropped without error.
 */
package com.AlriFen.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

public class NotifyMgr
{
	static final String TAG = "NotifyMgr";
	private Activity mActivity;
	private INotifyService mService = null;
	/**
	 * Lazily created singleton; the private constructor also stores itself here.
	 */
	private static NotifyMgr mIns = null;
	///////////////////////////////////////////////////////
	private ServiceConnection mSvrConnection = new ServiceConnection()
	{
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			Log.d(TAG, "Disconnect OK");
			mService = null;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			Log.d(TAG, "Connect To Server OK");
			// Converts the raw binder into the proxy that the static forwarding methods use.
			mService = INotifyService.Stub.asInterface(service);
		}		
	};
	
	private NotifyMgr()
	{
		mIns = this;
	}
	
	public static NotifyMgr GetInstance()
	{
		if( mIns == null )
			mIns = new NotifyMgr();
		return mIns;
	}
	
	/**
	 * The int time is widened to long and read as seconds since the epoch by the service.
	 */
	public static void AddNotifyS( String title, String msg, int time )
	{
		try
		{
			if( GetInstance().mService != null )
				GetInstance().mService.NotifyAdd(title, msg, time);
		} catch (RemoteException e)
		{
			e.printStackTrace();
		}
	}
	
	public static void SetRemoteURL( String url )
	{
		try
		{
			if( GetInstance().mService != null )
				GetInstance().mService.SetRemoteURL(url);
		} catch (RemoteException e)
		{
			e.printStackTrace();
		}
	}
	
	public static void SetToken( String token, int id )
	{
		try
		{
			if( GetInstance().mService != null )
				GetInstance().mService.SetToken(token, id);
		} catch (RemoteException e)
		{
			e.printStackTrace();
		}
	}
	
	public void Ini( Activity activity )
	{
		mActivity = activity;
		// Started before binding so the service outlives the binding, and its polling resumes
		// after OnDestroy unbinds.
		mActivity.startService(new Intent(mActivity, MsgReceiver.class));
		Log.d(TAG, "Service Create End");
		mActivity.bindService(new Intent(mActivity, MsgReceiver.class), 
				mSvrConnection, Context.BIND_AUTO_CREATE);	
	}
	
	public void OnDestroy()
	{
		Log.d(TAG, "OnDestroy");
		// Requires Ini to have been called first, because mActivity is null until then.
		mActivity.unbindService(mSvrConnection);
		try
		{
			if( mService != null )
				mService.ClientDestroy();
		} catch (RemoteException e)
		{
			e.printStackTrace();
		}
	}
}
