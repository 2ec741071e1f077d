package com.AlriFen.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.cocos2dx.lua.AppStart;
import org.cocos2dx.lua.GameServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NotifyTest
{
	/**
	 * JUnit makes a new instance for each test, so each test gets its own server on a free port;
	 * the constructor only passes on the exception GameServer may throw.
	 */
	private final GameServer mServer = new GameServer();

	public NotifyTest() throws Exception
	{
	}

	@After
	public void tearDown()
	{
		// Ends the receivers' threads before the server closes, so that no receiver goes on
		// polling a closed server.
		AppStart.stop();
		mServer.close();
	}

	/** Each notification shown, as "title|text", in sorted order */
	private static List<String> shown()
	{
		List<String> shown = new ArrayList<>();
		NotificationManager mgr = AppStart.app().getSystemService(NotificationManager.class);
		for (Notification n : shadowOf(mgr).getAllNotifications())
			shown.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + "|" + n.extras.getCharSequence(Notification.EXTRA_TEXT));
		// Sorting makes the comparison independent of the order in which notifications were
		// posted.
		Collections.sort(shown);
		return shown;
	}

	private static int now()
	{
		// Seconds since the epoch, the unit these tests give AddNotifyS; now() - 60 is a minute
		// ago.
		return (int) (System.currentTimeMillis() / 1000);
	}

	@Test
	public void pastNotificationsShowAtOnceFutureOneWhenDue() throws Exception
	{
		AppStart.start();
		NotifyMgr.AddNotifyS("Harvest", "Your farms are full", now() - 60);
		NotifyMgr.AddNotifyS("Troops", "Training done", now() - 1);
		NotifyMgr.AddNotifyS("Later", "Not yet", now() + 2);
		// Checked with no looper idling in between, so notifications already due must be shown by
		// the time AddNotifyS returns.
		assertEquals(List.of("Harvest|Your farms are full", "Troops|Training done"), shown());

		// The one due 2 s later must appear within 6 s of idling the main looper.
		assertTrue(AppStart.idleUntil(() -> shown().size() == 3, 6000));
		assertTrue(shown().contains("Later|Not yet"));
	}

	@Test
	public void callsBeforeTheReceiverIsConnectedAreDropped() throws Exception
	{
		// Android has not connected the receiver yet
		shadowOf(AppStart.app()).declareComponentUnbindable(new ComponentName(AppStart.app(), MsgReceiver.class));
		AppStart.start();
		NotifyMgr.AddNotifyS("Harvest", "Your farms are full", now() - 60);
		NotifyMgr.SetRemoteURL("http://" + mServer.addr() + "push");
		NotifyMgr.SetToken("tok", 42);
		// A notification 60 s past due shows at once when the call gets through, as the first test
		// shows, so an empty list means the call was dropped.
		assertEquals(List.of(), shown());
	}

	@Test
	public void pushSettingsAreSavedAndReadBackByANewReceiver() throws Exception
	{
		AppStart.start();
		String url = "http://" + mServer.addr() + "push";
		NotifyMgr.SetRemoteURL(url);
		NotifyMgr.SetToken("tok", 42);
		// The receiver keeps url, token and id as JSON in msgReceiver.cfg, in the app's files
		// folder.
		File cfg = new File(AppStart.app().getFilesDir(), "msgReceiver.cfg");
		JSONObject saved = new JSONObject(new String(Files.readAllBytes(cfg.toPath()), "UTF-8"));
		assertEquals(url, saved.getString("url"));
		assertEquals("tok", saved.getString("token"));
		assertEquals(42, saved.getInt("id"));

		// a new process, the game not in front (another app's task on top, or no task listed): each receiver polls with what it read back
		AppStart.stop();
		// This answer carries ret 1 and one notification, and the test expects nothing to be shown
		// from it, unlike the ret 0 answer in the last test.
		mServer.mAnswer = "{\"ret\":1,\"notify\":[{\"type\":1,\"tarName\":\"Kim\",\"time\":1700000000}]}";
		AppStart.setTopActivity(new ComponentName("com.other", "com.other.Main"));
		AppStart.createReceiver();
		shadowOf(AppStart.app().getSystemService(ActivityManager.class)).setTasks(Collections.emptyList());
		AppStart.createReceiver();
		// Each of the two receivers polls once, with the saved token and id as query parameters
		// and an empty body, hence the trailing space.
		assertTrue(AppStart.idleUntil(() -> mServer.mRequests.size() == 2, 3000));
		assertEquals(List.of("GET /push?token=tok&id=42 ", "GET /push?token=tok&id=42 "), mServer.mRequests);
		// Gives the answers time to be handled before checking that nothing was shown.
		AppStart.idleUntil(() -> false, 300);
		assertEquals(List.of(), shown());
	}

	@Test
	public void serverMessagesArePolledOnlyOnceTheGameLeavesTheFront() throws Exception
	{
		ActivityController<?> activity = AppStart.start();
		NotifyMgr.SetRemoteURL("http://" + mServer.addr() + "push");
		NotifyMgr.SetToken("tok", 7);
		mServer.mAnswer = "{\"ret\":0,\"notify\":["
				+ "{\"type\":1,\"tarName\":\"Kim\",\"time\":1700000000},"
				+ "{\"type\":2,\"tarName\":\"Lee\",\"time\":1700000001},"
				+ "{\"type\":3,\"tarName\":\"Spring Feast\",\"time\":1700000002},"
				+ "{\"type\":4,\"tarName\":\"Park\",\"time\":1700000003}]}";
		// For 5.5 s while the game's activity is running, no poll may reach the server.
		AppStart.idleUntil(() -> false, 5500);
		assertEquals(List.of(), mServer.mRequests);

		// After destroy, the receiver must poll within 7 s and show all four messages.
		activity.destroy();
		assertTrue(AppStart.idleUntil(() -> shown().size() == 4, 7000));
		assertEquals("GET /push?token=tok&id=7 ", mServer.mRequests.get(0));
		// Sorted by title: type 1 with Kim gives the raid line, 2 with Lee the conquest, 3 with
		// Spring Feast the event and 4 with Park the mail, with tarName opening each text.
		assertEquals(List.of("New event|Spring Feast has begun.", "New mail|Park sent you a mail.",
				"Your city was conquered|Lee conquered your city.", "Your city was raided|Kim raided your city."), shown());
	}
}
