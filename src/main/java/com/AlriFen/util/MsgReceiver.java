/*
 * Runs a background service that turns server-side events and scheduled local reminders into
 * status-bar notifications while the game is not in front. One thread polls a remote URL every 5
 * seconds, and a second thread checks the delayed-notification queue every second. Both threads
 * post title/message/time lists to a main-thread Handler, which builds the notification. The game
 * binds through the INotifyService stub to set the URL, token and role id, which are saved to a
 * private JSON file and read back in onCreate. Binding turns polling off and unbinding or
 * ClientDestroy turns it back on.
 */
package com.AlriFen.util;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.AlriFen.ArtOfWar.R;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EncodingUtils;
import org.cocos2dx.lua.AppActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MsgReceiver extends Service
{
	static final String
		TAG = "MsgReceiver";
	/**
	 * Server notification types read from the "type" field in ParseMsg; any other value still
	 * posts a notification, but with an empty title and message.
	 */
	static final int
		// 通知 类型
		NOTIFY_ROB = 1,
		NOTIFY_CONQUER = 2,
		NOTIFY_ACTIVITY = 3,
		NOTIFY_MAIL = 4;
	// Msg.What
	public static final int
		NEW_MSG = 0;
	/**
	 * 本地可设定推送
	 */
	public class NotifyData
	{
		public String mTitleString;
		public String mMsgString;
		/**
		 * Fire time in seconds since the epoch, compared against System.currentTimeMillis() /
		 * 1000.
		 */
		public long mTime;
	}
	///////////////////////////////////////////////////////////////
	// 配置相关
	///////////////////////////////////////////////////////////////
	private final String mCfgName = "msgReceiver.cfg";
	///////////////////////////////////////////////////////////////
	// 属性
	///////////////////////////////////////////////////////////////
	private boolean mWork = true;
	/**
	 * The URL, token and role id all start empty or zero, and GetMsg skips the request until all
	 * three are set by the binder or by ReadConfig.
	 */
	private String mURLString = "";
	private String mTokenString = "";
	private int mRoleId = 0;
	/**
	 * Volatile because both worker threads read it in their loop condition while onDestroy sets it
	 * on the main thread.
	 */
	private volatile boolean mEnd = false;
	/**
	 * Pre-incremented before each notify, so the first notification id is 1 and later ones get new
	 * ids instead of replacing earlier notifications.
	 */
	private int mMsgIdCounter = 0;
	/**
	 * Guards mDelayNotify, which binder calls in NotifyAdd add to while the one-second thread
	 * removes from it in ProcLocalNotify.
	 */
	private Lock mLock = new ReentrantLock();
	@Override
	public IBinder onBind(Intent intent)
	{
		Log.i(TAG, "MsgReceiver bind");
		// A bound client means the game is active, so server polling is paused.
		mWork = false;
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		Log.i(TAG, "MsgReceiver Unbind");
		// onUnbind returns the superclass result, so onBind runs again on the next bind and pauses
		// polling once more.
		mWork = true;
		return super.onUnbind(intent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		Log.d(TAG, "Create");
		
		ReadConfig();
		// Polling starts on only if the game's own package is not the top task when the service is
		// created.
		if (IsAppRun())
			mWork = false;
		else
			mWork = true;
		Log.d(TAG, "App Is Work: " + !mWork);
		
		// Neither thread is interrupted by onDestroy; each loop stops within one sleep period
		// after mEnd becomes true.
		new Thread( new Runnable()
		{
			@Override
			public void run()
			{
				while( !mEnd )
				{
					try
					{
						GetMsg();
						Thread.sleep(5000);
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}
		}).start();
		new Thread( new Runnable()
		{
			
			@Override
			public void run()
			{
				while( !mEnd )
				{
					try
					{
						ProcLocalNotify();
						Thread.sleep(1000);
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
	
	@Override
	public void onDestroy()
	{
		Log.d(TAG, "Destroy");
		mEnd = true;
		super.onDestroy();
	}

	private void GetMsg()
	{
		Log.d(TAG, "GetMsg");
		// The poll is skipped while the game is bound, or until a URL, token and nonzero role id
		// have all been set.
		if( mWork && !mURLString.isEmpty() && !mTokenString.isEmpty() && mRoleId != 0)
		{
			Log.d(TAG, "GetMsg Real");
			HttpClient client = new DefaultHttpClient();
			// Token and id are appended as raw query parameters without encoding.
			HttpGet get = new HttpGet(mURLString + "?token=" + mTokenString + "&id=" + mRoleId);
			HttpResponse response;
			try
			{
				response = client.execute(get);
				HttpEntity entity = response.getEntity();
				ParseMsg(entity.getContent());
				// This shutdown is skipped when execute or parsing throws, because the catch block
				// only logs.
				client.getConnectionManager().shutdown();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Expects the whole reply on its first line, as a JSON object whose "ret" is 0 and whose
	 * "notify" array holds objects with "type", "time" and "tarName". A nonzero ret posts nothing,
	 * and a malformed entry throws and drops it together with all later entries.
	 */
	private void ParseMsg(InputStream in)
	{
		InputStreamReader reader = new InputStreamReader(in);
		BufferedReader bReader = new BufferedReader(reader);
		try
		{
			String json = bReader.readLine();
			JSONObject jsonObj = new JSONObject(json);
			int ret = jsonObj.getInt("ret");
			if( ret == 0 )
			{
				JSONArray notifys = jsonObj.getJSONArray("notify");
				for( int i = 0; i < notifys.length(); i++ )
				{
					JSONObject notify = notifys.getJSONObject(i);
					int type = notify.getInt("type");
					String title = "";
					String msg = "";
					// The integer time is turned into text here and parsed back with
					// Long.parseLong in the handler; for example 1700 becomes "1700" and then
					// 1700L.
					String time = String.format("%d", notify.getInt("time"));
					switch( type )
					{
					case NOTIFY_ROB:
					{
						title = getString(R.string.msg_rob);
						msg = String.format( getString(R.string.msg_rob_info), notify.getString("tarName"));
					}
						break;
					case NOTIFY_CONQUER:
					{
						title = getString(R.string.msg_conquer);
						msg = String.format( getString(R.string.msg_conquer_info), notify.getString("tarName"));
					}
						break;
					case NOTIFY_ACTIVITY:
					{
						title = getString(R.string.msg_activity);
						msg = String.format( getString(R.string.msg_activity_info), notify.getString("tarName"));
					}
						break;
					case NOTIFY_MAIL:
					{
						title = getString(R.string.msg_mail);
						msg = String.format( getString(R.string.msg_mail_info), notify.getString("tarName"));
					}
						break;
					}
					// The list order title, message, time is what handleMessage reads back by
					// index 0, 1 and 2.
					ArrayList<String> msgInfo = new ArrayList<String>();
					msgInfo.add(title);
					msgInfo.add(msg);
					msgInfo.add(time);
					Message mess = mHandler.obtainMessage();
					mess.what = NEW_MSG;
					mess.obj = msgInfo;
					mHandler.sendMessage(mess);
				}
			}
		} catch (IOException e)
		{
			e.printStackTrace();
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows the notification at once; the time argument has no effect on it. Tapping the
	 * notification opens AppActivity, and the notification clears itself.
	 */
	public void AddNotify( String title, String msg, long time )
	{
		Log.d(TAG, "Call AddNotify Title: " + title + " Msg: " + msg);
		NotificationManager mgr = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setContentTitle(title)
		.setContentText(msg)
		.setContentIntent(GetDefaultIntent(17))
		.setPriority(Notification.PRIORITY_DEFAULT)
		.setAutoCancel(true)
		.setOngoing(false)
		.setDefaults( Notification.DEFAULT_LIGHTS )
		.setSmallIcon(R.drawable.icon);
        
        Notification notification = builder.build();
        // Replaces all flags set by the builder with auto-cancel alone.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        mgr.notify(++mMsgIdCounter, notification);
	}
	
	private PendingIntent GetDefaultIntent(int flags)
	{
		Intent gameIntent = new Intent(this, AppActivity.class);
		return PendingIntent.getActivity(this, 1, gameIntent, flags);
	}
	
	/**
	 * Writes url, token and id as one JSON object in private app storage, overwriting the previous
	 * file; ReadConfig reads the same keys.
	 */
	private void SaveConfig()
	{
		Log.d(TAG, "Save Cfg");
		FileOutputStream cfg;
		try
		{
			cfg = openFileOutput(mCfgName, Context.MODE_PRIVATE);
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("url", mURLString);
			jsonObject.put("token", mTokenString);
			jsonObject.put("id", mRoleId);
			cfg.write(jsonObject.toString().getBytes());
			cfg.close();
			Log.d(TAG, "Save Cfg OK");
		} catch (FileNotFoundException e)
		{
			Log.d(TAG, "Create File Failed");
		} catch (JSONException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	private void ReadConfig()
	{
		Log.d(TAG, "Read Cfg");
		FileInputStream cfg;
		try
		{
			cfg = openFileInput(mCfgName);
			// The buffer is sized from available(), and a single read fills it.
			int len = cfg.available();
			byte[] buff = new byte[len];
			cfg.read(buff);
			cfg.close();
			String jStr = EncodingUtils.getString(buff, "UTF-8");
			// A missing key throws JSONException. Fields read before that key keep their new
			// values, and the later ones stay at their defaults.
			JSONObject jsonObject = new JSONObject(jStr);
			mURLString = jsonObject.getString("url");
			mTokenString = jsonObject.getString("token");
			mRoleId = jsonObject.getInt("id");
			Log.d(TAG, "Read Cfg OK");
		} catch (FileNotFoundException e)
		{
			Log.d(TAG, "File Not Exist");
		} catch (JSONException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Binder interface the game calls through NotifyMgr; these methods run on binder threads, not
	 * on the main thread.
	 */
	final private INotifyService.Stub mBinder = new INotifyService.Stub()
	{
		@Override
		public void NotifyAdd( String title, String msg, long time )
				throws RemoteException
		{
			// Times already in the past fire at once. For example, with now at 1000, time 990
			// notifies immediately, while time 1005 is queued and fires on the first one-second
			// check where now exceeds 1005.
			if( time < System.currentTimeMillis() / 1000 )
				AddNotify(title, msg, time);
			else
			{
				Log.d(TAG, "NotifyAdd: " + title + " Msg: " + msg + "Burst at: " + time);
				NotifyData notifyData = new NotifyData();
				notifyData.mTitleString = title;
				notifyData.mMsgString = msg;
				notifyData.mTime = time;
				mLock.lock();
				mDelayNotify.add( notifyData );
				mLock.unlock();
			}
		}

		@Override
		public void SetRemoteURL(String url) throws RemoteException
		{
			mURLString = url;
			SaveConfig();
		}

		@Override
		public void SetToken(String token, int id) throws RemoteException
		{
			mTokenString = token;
			mRoleId = id;
			SaveConfig();
		}

		@Override
		public void ClientDestroy() throws RemoteException
		{
			// Turns server polling back on when the client says it is going away.
			mWork = true;
		}
	};
	
    /**
     * Uses only the single most recent running task, and counts the app as running when that
     * task's top activity belongs to this package.
     */
    public boolean IsAppRun()
    {
        ActivityManager actMgr = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = actMgr.getRunningTasks(1);
        if (tasks.isEmpty())
            return false;
        ComponentName cn = tasks.get(0).topActivity;
        return getPackageName().equals(cn.getPackageName()) ;
    }
	
	/**
	 * Created with the service on the main thread, so notifications are built there regardless of
	 * which worker thread posted the message.
	 */
	private Handler mHandler = new Handler()
	{
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch( msg.what )
			{
				case NEW_MSG:
				{
					ArrayList<String> info = (ArrayList<String>) msg.obj;
					AddNotify(info.get(0), info.get(1),
							Long.parseLong(info.get(2)));
				}
				break;
			}
		}
	};
	private ArrayList<NotifyData> mDelayNotify = new ArrayList<NotifyData>();
	/**
	 * Holds the lock for the whole scan. Each due entry is posted to the handler and removed
	 * through the iterator, so it fires only once; entries not yet due stay queued.
	 */
	private void ProcLocalNotify()
	{
		mLock.lock();
		long now = System.currentTimeMillis() / 1000;
		Iterator<NotifyData> iterator = mDelayNotify.iterator();
		while( iterator.hasNext() )
		{
			NotifyData notify = iterator.next();
			if( notify.mTime < now )
			{
				ArrayList<String> msgInfo = new ArrayList<String>();
				msgInfo.add(notify.mTitleString);
				msgInfo.add(notify.mMsgString);
				msgInfo.add(String.format("%d", notify.mTime));
				Message mess = mHandler.obtainMessage();
				mess.what = NEW_MSG;
				mess.obj = msgInfo;
				mHandler.sendMessage(mess);
				iterator.remove();
			}
		}
		mLock.unlock();
	}
}
