/*
 * Stand-in for the Play expansion-file downloader library, which no registry serves: the download service.
 * The address of a download comes from Google Play's licence check, which can't be had here: that check
 * always refuses, so the service reports STATE_FAILED_UNLICENSED to its client and downloads nothing.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

public abstract class DownloaderService extends Service
{
	private int mState = 0;
	private Messenger mClientMessenger;

	private final Messenger mServiceMessenger = new Messenger(new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE)
			{
				mClientMessenger = msg.replyTo;
				SendState();
			}
		}
	});

	public abstract String getPublicKey();

	public abstract byte[] getSALT();

	public abstract String getAlarmReceiverClassName();

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		//The licence check against Google Play's licence server, which can't be reached from here, always refuses
		mState = IDownloaderClient.STATE_FAILED_UNLICENSED;
		SendState();
		return START_NOT_STICKY;
	}

	private void SendState()
	{
		if (mClientMessenger == null || mState == 0)
			return;
		try
		{
			// Only state changes go to the client, never progress messages, so unlike the
			// library's service, this one never triggers the client's onDownloadProgress.
			mClientMessenger.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, mState, 0));
		} catch (RemoteException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return mServiceMessenger.getBinder();
	}
}
