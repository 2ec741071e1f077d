/*
 * start clears the singletons' static instances by reflection and makes AppActivity the top task.
 * It then routes the app's bindService for MsgReceiver to a receiver it creates, sets the activity
 * up and drains the main looper. Every receiver goes into sReceivers so that stop, called from
 * each test's tearDown, can destroy it. idleUntil runs the main looper while background threads
 * work.
 */
package org.cocos2dx.lua;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.AlriFen.util.MsgReceiver;
import com.AlriFen.util.NotifyMgr;
import com.AlriFen.util.PayGoogle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Plays Android's part for the tests: the running task, the services that bindService reaches, the main looper. */
public class AppStart
{
	/**
	 * Static, so it spans tests until stop empties it.
	 */
	static final List<ServiceController<MsgReceiver>> sReceivers = new ArrayList<>();

	public static Application app()
	{
		return RuntimeEnvironment.getApplication();
	}

	public static void setTopActivity(ComponentName top)
	{
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = top;
		shadowOf(app().getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
	}

	/** A MsgReceiver as Android creates it. */
	public static MsgReceiver createReceiver()
	{
		ServiceController<MsgReceiver> receiver = Robolectric.buildService(MsgReceiver.class).create();
		sReceivers.add(receiver);
		return receiver.get();
	}

	/** Android launching the app: a new process has none of the singletons yet. */
	public static ActivityController<AppActivity> start() throws Exception
	{
		for (Class<?> c : new Class<?>[] { ExpansionFileMgr.class, NotifyMgr.class, PayGoogle.class })
		{
			// PayGoogle holds its instance in mInstance and the other two hold theirs in mIns; a
			// field under any other name makes this throw NoSuchFieldException.
			java.lang.reflect.Field ins = c.getDeclaredField(c == PayGoogle.class ? "mInstance" : "mIns");
			ins.setAccessible(true);
			// Setting the static field to null leaves the class as a new process would have it.
			ins.set(null, null);
		}
		setTopActivity(new ComponentName(app(), AppActivity.class));
		// bindService for MsgReceiver then hands back this receiver's binder.
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), MsgReceiver.class),
				createReceiver().onBind(new Intent()));
		ActivityController<AppActivity> activity = Robolectric.buildActivity(AppActivity.class).setup();
		// Runs what the setup posted to the main looper, such as service connection callbacks.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Ends the receivers' threads. */
	public static void stop()
	{
		for (ServiceController<MsgReceiver> receiver : sReceivers)
			receiver.destroy();
		sReceivers.clear();
	}

	/** Runs the main looper until the condition holds or the time is up; gives the condition. */
	public static boolean idleUntil(BooleanSupplier condition, long millis) throws InterruptedException
	{
		// Deadline in nanoseconds: 5000 ms becomes 5,000,000,000 ns.
		long end = System.nanoTime() + millis * 1000000L;
		while (!condition.getAsBoolean() && System.nanoTime() < end)
		{
			// Sleeping 50 ms between idles lets background threads post work; the condition is
			// read once more after the loop, so a success at the deadline still counts.
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return condition.getAsBoolean();
	}
}
