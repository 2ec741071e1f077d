/*
 * Stand-in for the Play expansion-file downloader library, which no registry serves:
 * the client's proxy of the download service, sending it messages.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloaderServiceMarshaller
{
	public static final int MSG_REQUEST_CLIENT_UPDATE = 1;

	public static IDownloaderService CreateProxy(final Messenger service)
	{
		// This proxy forwards only client updates; the library's proxy also sends pause, continue,
		// abort, flag and status requests to the service.
		return new IDownloaderService()
		{
			@Override
			public void onClientUpdated(Messenger clientMessenger)
			{
				Message msg = Message.obtain(null, MSG_REQUEST_CLIENT_UPDATE);
				msg.replyTo = clientMessenger;
				try
				{
					service.send(msg);
				} catch (RemoteException e)
				{
					e.printStackTrace();
				}
			}
		};
	}
}
