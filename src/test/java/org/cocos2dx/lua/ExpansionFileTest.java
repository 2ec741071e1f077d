/*
 * Robolectric tests of ExpansionFileMgr: checking for the main expansion file, unzipping it into
 * the app's files folder, and falling back to the download service. Tests write a real obb zip,
 * set the expected length and version to match it, and then read GetState and GetUnZipState while
 * AppStart.idleUntil drives the main looper, since the unzip runs off the main thread. The
 * download service and alarm receiver are driven by hand, over the stubbed downloader library.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class ExpansionFileTest
{
	private final ShadowApplication mApp = shadowOf(AppStart.app());
	private final File mFiles = AppStart.app().getFilesDir();

	@After
	public void tearDown()
	{
		AppStart.stop();
	}

	/** The main expansion file of version 1: a zip with a file at the top, one in a sub-folder and the extra ones. */
	private File writeObb(String... extra) throws Exception
	{
		// The app looks for version 1's main expansion file at this path under external storage,
		// so the test must write it here.
		File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.AlriFen.ArtOfWar/main.1.com.AlriFen.ArtOfWar.obb");
		obb.getParentFile().mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb)))
		{
			zip.putNextEntry(new ZipEntry("config.lua"));
			zip.write("return 1".getBytes("UTF-8"));
			// A folder entry, so the unzip must create folders rather than write a file for it.
			zip.putNextEntry(new ZipEntry("res/"));
			zip.putNextEntry(new ZipEntry("res/ui/map.png"));
			zip.write(new byte[] { 1, 2, 3 });
			// Extra entries are empty and named as given, for the escape and long-name tests.
			for (String name : extra)
				zip.putNextEntry(new ZipEntry(name));
		}
		// The expected length is set to the written file's length, so the length check passes; a
		// test that wants a mismatch overrides it afterwards.
		ExpansionFileMgr.GetInstance().SetFileInfo((int) obb.length(), 1);
		return obb;
	}

	/** The app started, the receiver's start already seen */
	private ActivityController<AppActivity> start() throws Exception
	{
		ActivityController<AppActivity> activity = AppStart.start();
		// Drops the start of MsgReceiver, so getNextStartedService later sees only the services
		// the test itself caused.
		mApp.clearStartedServices();
		return activity;
	}

	private static boolean unzipped() throws InterruptedException
	{
		// Waits up to 5 s for unzip state 2, which these tests take as finished.
		return AppStart.idleUntil(() -> ExpansionFileMgr.GetUnZipState() == 2, 5000);
	}

	@Test
	public void checkUpdateSeesAnUnpackedOrDeliveredFile() throws Exception
	{
		start();
		// A srcComplete marker alone makes CheckUpdate give state 5 without starting any service.
		new File(mFiles, "srcComplete").createNewFile();
		ExpansionFileMgr.CheckUpdate();
		assertEquals(5, ExpansionFileMgr.GetState());
		assertNull(mApp.getNextStartedService());
		AppStart.idleUntil(() -> ExpansionFileMgr.GetUnZipState() != 1, 2000); // the unzip finds no obb and ends

		// With ExpansionDone present as well, the unzip state is 2 at once, with no idling.
		new File(mFiles, "ExpansionDone").createNewFile();
		ExpansionFileMgr.CheckUpdate();
		assertEquals(5, ExpansionFileMgr.GetState());
		assertEquals(2, ExpansionFileMgr.GetUnZipState());
	}

	@Test
	public void checkUpdateUnpacksADeliveredObb() throws Exception
	{
		start();
		// A matching obb gives state 5 at once, and the unzip then extracts map.png without any
		// download service starting.
		writeObb();
		ExpansionFileMgr.CheckUpdate();
		assertEquals(5, ExpansionFileMgr.GetState());
		assertTrue(unzipped());
		assertTrue(new File(mFiles, "res/ui/map.png").exists());
		assertNull(mApp.getNextStartedService());
	}

	@Test
	public void unZipWritesEveryEntryOnce() throws Exception
	{
		start();
		// Written as named, ../escape.lua would land beside the files folder, and the test expects
		// it not to be there.
		writeObb("../escape.lua");
		ExpansionFileMgr.UnZip();
		assertTrue(unzipped());
		assertFalse(new File(mFiles.getParentFile(), "escape.lua").exists());
		assertEquals("return 1", new String(Files.readAllBytes(new File(mFiles, "config.lua").toPath()), "UTF-8"));
		assertEquals(3, new File(mFiles, "res/ui/map.png").length());
		assertTrue(new File(mFiles, "ExpansionDone").exists());

		// ExpansionDone now marks the unzip finished, so a second UnZip writes nothing and the
		// deleted config.lua stays gone.
		new File(mFiles, "config.lua").delete();
		ExpansionFileMgr.UnZip();
		AppStart.idleUntil(() -> false, 300);
		assertFalse(new File(mFiles, "config.lua").exists());
	}

	@Test
	public void aFailedUnZipMarksNothingDoneAndCanRunAgain() throws Exception
	{
		start();
		// No obb exists yet, so the unzip fails and falls back to state 0.
		ExpansionFileMgr.UnZip();
		assertTrue(AppStart.idleUntil(() -> ExpansionFileMgr.GetUnZipState() == 0, 2000));

		// an entry that cannot be written: its name is longer than the file system allows
		writeObb("res/" + "x".repeat(300) + ".png");
		ExpansionFileMgr.UnZip();
		assertTrue(AppStart.idleUntil(() -> ExpansionFileMgr.GetUnZipState() == 0, 2000));
		// Entries before the bad one stay written, but no ExpansionDone marker is left, so a later
		// UnZip can run again.
		assertTrue(new File(mFiles, "config.lua").exists());
		assertFalse(new File(mFiles, "ExpansionDone").exists());
	}

	@Test
	public void checkUpdateDeletesAWrongLengthObbAndDownloadsWhichTheLicenceCheckRefuses() throws Exception
	{
		ActivityController<AppActivity> activity = start();
		File obb = writeObb();
		// One byte more than the written file, so CheckUpdate deletes it as the wrong length and
		// starts FileDownloaderService.
		ExpansionFileMgr.GetInstance().SetFileInfo((int) obb.length() + 1, 1);
		ExpansionFileMgr.CheckUpdate();
		assertFalse(obb.exists());
		Intent start = mApp.getNextStartedService();
		assertEquals(FileDownloaderService.class.getName(), start.getComponent().getClassName());

		// Android starts the download service, and binds it when the game comes back to the front
		ServiceController<FileDownloaderService> service =
				Robolectric.buildService(FileDownloaderService.class, start).create().startCommand(0, 1);
		mApp.setComponentNameAndServiceForBindService(new ComponentName(AppStart.app(), FileDownloaderService.class),
				service.get().onBind(start));
		// Pausing and resuming makes the manager connect to the bound service, whose state must
		// reach 15 within 2 s.
		activity.pause().resume();
		assertTrue(AppStart.idleUntil(() -> ExpansionFileMgr.GetState() == 15, 2000));

		DownloadProgressInfo progress = new DownloadProgressInfo();
		progress.mOverallTotal = 1000;
		progress.mOverallProgress = 250;
		progress.mTimeRemaining = 30;
		progress.mCurrentSpeed = 12.5f;
		// Progress is passed across unchanged: 250 of 1000, 30 remaining, speed 12.5.
		ExpansionFileMgr.GetInstance().onDownloadProgress(progress);
		assertEquals(1000, ExpansionFileMgr.GetTotal());
		assertEquals(250, ExpansionFileMgr.GetProgress());
		assertEquals(30, ExpansionFileMgr.GetTimeRemain());
		assertEquals(12.5f, ExpansionFileMgr.GetCurSpeed(), 0);

		// State 16 makes the manager disconnect, as the one unbound connection shows.
		ExpansionFileMgr.GetInstance().onDownloadStateChanged(16);
		assertEquals(1, mApp.getUnboundServiceConnections().size());

		writeObb();
		// State 5, with the obb now in place, starts the unzip.
		ExpansionFileMgr.GetInstance().onDownloadStateChanged(5);
		assertTrue(unzipped());
	}

	@Test
	public void ignoreSkipsTheExpansionFile() throws Exception
	{
		start();
		ExpansionFileMgr.GetInstance().Ignore();
		assertEquals(5, ExpansionFileMgr.GetState());
		assertEquals(2, ExpansionFileMgr.GetUnZipState());
	}

	@Test
	public void downloadServiceHoldsSaltKeyAndAlarmReceiver()
	{
		// The key is static and is set before the service exists; getSALT must give between 20 and
		// 24 bytes.
		FileDownloaderService.SetPublicKey("MIIBIjANBgkq");
		FileDownloaderService service = Robolectric.buildService(FileDownloaderService.class).create().get();
		assertTrue(service.getSALT().length >= 20 && service.getSALT().length <= 24);
		assertEquals("MIIBIjANBgkq", service.getPublicKey());
		assertEquals(DownloaderAlarmReceiver.class.getName(), service.getAlarmReceiverClassName());
	}

	@Test
	public void alarmStartsTheDownloadServiceOnlyWhileADownloadIsRequired() throws Exception
	{
		// The pending intent that the alarm carries must be passed on unchanged in the start
		// intent.
		PendingIntent client = PendingIntent.getActivity(AppStart.app(), 0, new Intent(AppStart.app(), AppActivity.class), 0);
		Intent alarm = new Intent().putExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT, client);
		new DownloaderAlarmReceiver().onReceive(AppStart.app(), alarm);
		Intent start = mApp.getNextStartedService();
		assertEquals(FileDownloaderService.class.getName(), start.getComponent().getClassName());
		assertEquals(client, start.getParcelableExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT));

		// Once the obb is in place, the same alarm starts nothing.
		writeObb();
		new DownloaderAlarmReceiver().onReceive(AppStart.app(), alarm);
		assertNull(mApp.getNextStartedService());
	}
}
