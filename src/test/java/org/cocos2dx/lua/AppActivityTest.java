/*
 * Checks through ShadowApplication that launching the activity with AppStart.start starts the
 * MsgReceiver service and binds one connection to it, and that destroying the activity unbinds
 * that connection.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.AlriFen.util.MsgReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest
{
	@After
	public void tearDown()
	{
		AppStart.stop();
	}

	@Test
	public void startStartsAndBindsTheReceiverAndDestroyUnbindsIt() throws Exception
	{
		ActivityController<AppActivity> activity = AppStart.start();
		ShadowApplication app = shadowOf(AppStart.app());
		// getNextStartedService takes the first started intent off the list, so the receiver must
		// be the first service the launch started.
		Intent started = app.getNextStartedService();
		assertEquals(MsgReceiver.class.getName(), started.getComponent().getClassName());
		assertEquals(1, app.getBoundServiceConnections().size());
		assertEquals(0, app.getUnboundServiceConnections().size());

		activity.destroy();
		assertEquals(1, app.getUnboundServiceConnections().size());
	}
}
