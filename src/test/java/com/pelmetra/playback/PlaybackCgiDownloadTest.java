/*
 * Runs the Backup path of PlaybackList end to end. The span is downloaded from RecorderStandIn
 * into an .avc file in the backup folder, cut into an .mp4 in the export folder, then handed to
 * the chosen target. While waiting, the tests poll the progress dialog and record each new
 * percent, with downloads and transcodes kept in separate lists. Each run ends by tapping OK on
 * the alert that closes PlaybackCgiDownload; failure cases check only that alert's message.
 * tearDown stops the recorder and resets FfmpegJniStandIn's work pace.
 */
package com.pelmetra.playback;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import com.pelmetra.avtechdvr.DeviceList;
import com.pelmetra.avtechdvr.PelmetraLib;
import com.pelmetra.avtechdvr.PlaybackList;
import com.pelmetra.avtechdvr.R;
import com.pelmetra.host.AppDriver;
import com.pelmetra.host.FfmpegJniStandIn;
import com.pelmetra.host.RecorderStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackCgiDownloadTest
{
	private final AppDriver app = new AppDriver();
	/**
	 * noteProgress fills these lists, and a test clears them before each new backup.
	 */
	private final List<Integer> downloading = new ArrayList<>(), transcoding = new ArrayList<>();

	@After
	public void tearDown()
	{
		app.close();
		FfmpegJniStandIn.workMsPerSecond = 0;
	}

	private RecorderStandIn.Settings recorder()
	{
		return new RecorderStandIn.Settings().user("admin", "admin", "SUPERVISOR").channels("Door", "Till");
	}

	/** the recorder, saved as "Shop front" (admin), opened from the device list */
	private PlaybackList open(RecorderStandIn.Settings settings) throws Exception
	{
		app.saveLocalDevice("Shop front", app.startRecorder(settings), "admin", "admin", 2);
		return app.openDevice(app.startDeviceList(), 0);
	}

	private String str(int id)
	{
		return app.ctx.getString(id);
	}

	/** Notes each new percent of the showing progress dialog under its kind (downloading or transcoding). */
	private void noteProgress()
	{
		// Only the most recent dialog is looked at; if it is not a showing ProgressDialog, nothing
		// is noted.
		Dialog d = ShadowDialog.getLatestDialog();
		if (!(d instanceof ProgressDialog) || !d.isShowing())
			return;
		// The message decides the list: text starting with the downloading string goes to
		// downloading, and any other text goes to transcoding.
		List<Integer> seen = shadowOf((ProgressDialog) d).getMessage().toString().startsWith(str(R.string.downloading))
				? downloading : transcoding;
		int p = ((ProgressDialog) d).getProgress();
		// A value is added only when it differs from the last one noted, so the lists record the
		// order in which percents appeared, e.g. [0, 12, 40, 100], not how often each was polled.
		if (seen.isEmpty() || seen.get(seen.size() - 1) != p)
			seen.add(p);
	}

	/** the message of the showing alert (not a progress dialog), or null */
	private static String alert()
	{
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// ProgressDialog extends AlertDialog, so it is excluded here, which leaves only a message
		// box that is showing.
		return d == null || d instanceof ProgressDialog || !d.isShowing() ? null : shadowOf(d).getMessage().toString();
	}

	/** Waits for the alert that ends the backup, taps OK on it; its message. */
	private String endAlert(PlaybackCgiDownload cd)
	{
		// noteProgress runs on every poll, so the percents shown before the alert appears are
		// recorded.
		app.waitUntil(() -> { noteProgress(); return alert() != null; }, 10000);
		String msg = alert();
		// OK is what finishes PlaybackCgiDownload, so it is tapped and the looper drained before
		// isFinishing is checked.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.idle();
		assertTrue(cd.isFinishing());
		return msg;
	}

	/** percents that rose from above 0 to below 100 and never fell */
	private static void assertFollowed(List<Integer> percents)
	{
		// At least one value strictly between 0 and 100 shows that progress was reported midway,
		// not only at the ends.
		assertTrue(percents.toString(), percents.stream().anyMatch(p -> p > 0 && p < 100));
		for (int i = 1; i < percents.size(); i++)
			assertTrue(percents.toString(), percents.get(i) >= percents.get(i - 1));
	}

	private static String[] names(String folder)
	{
		String[] n = new File(folder).list();
		// File.list returns null when the path is missing or is not a directory; that counts as
		// empty here.
		return n == null ? new String[0] : n;
	}

	@Test
	public void backsUpToEachExportTarget() throws Exception
	{
		Application ctx = (Application) app.ctx;
		// The device choice writes to the public Download folder, which needs this permission.
		shadowOf(ctx).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Slows the work per recorded second, so the 30 s span takes long enough for midway
		// percents to be seen.
		FfmpegJniStandIn.workMsPerSecond = 10;
		PlaybackList pl = open(recorder().record(2, "2024/05/01 10:00:00", "2024/05/01 10:01:00", false));
		app.setSpan(pl, 2, "2024/05/01 10:00:10", "2024/05/01 10:00:40");
		// Named from the span's start date and time (10:00:10, not the recording's 10:00:00), then
		// channel 2, then 00.
		String mp4 = "20240501_100010_2_00.mp4";

		for (int choice = 0; choice < 4; choice++)	// media, device, e-mail, other app
		{
			downloading.clear();
			transcoding.clear();
			PlaybackCgiDownload cd = app.backup(pl, choice);
			String msg = null;
			// Media and device end straight in the alert; e-mail and other app first start a
			// chooser whose result must come back.
			if (choice < 2)
				msg = endAlert(cd);
			else
			{
				// peek leaves the Intent queued, so getNextStartedActivity below can still take
				// it.
				app.waitUntil(() -> { noteProgress(); return shadowOf(cd).peekNextStartedActivity() != null; }, 10000);
				Intent chooser = shadowOf(cd).getNextStartedActivity();
				Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
				assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
				// E-mail shares the file as message/rfc822, and the other-app choice shares it as
				// video/mp4.
				assertEquals(choice == 2 ? "message/rfc822" : "video/mp4", send.getType());
				assertEquals(mp4, new File(send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, android.net.Uri.class).get(0).getPath()).getName());
				// Returning RESULT_OK for the chooser is what leads the screen to its export-done
				// alert.
				shadowOf(cd).receiveResult(chooser, Activity.RESULT_OK, null);
				assertEquals(str(R.string.exportBackupOk), endAlert(cd));
			}
			assertFollowed(downloading);
			assertFollowed(transcoding);
			// All four passes use the same span and names, so after each one, each folder must
			// hold exactly one file.
			assertArrayEquals(new String[] { "20240501_100010_2_00.avc" }, names(PelmetraLib.getFolderPath(ctx, "action=backup")));
			assertArrayEquals(new String[] { mp4 }, names(PelmetraLib.getFolderPath(ctx, "action=export")));
			if (choice == 0)
			{
				assertEquals(String.format(str(R.string.save2mediaOk), str(R.string.app_name)), msg);
				assertTrue(new File(PelmetraLib.getMediaFilesDirPath(ctx), mp4).isFile());
			}
			else if (choice == 1)
			{
				// Unlike the other messages, this one is compared with fixed text rather than a
				// string resource.
				assertEquals("Saved to the device.", msg);
				assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
						str(R.string.app_name) + "/" + mp4).isFile());
			}
		}
	}

	@Test
	public void notEnoughRoomShowsNoHddSize() throws Exception
	{
		// a year at 4K: Total_Size needs far more room than the disk has free
		RecorderStandIn.Settings s = recorder().record(1, "2023/05/01 00:00:00", "2024/05/01 00:00:00", false);
		s.width = 3840;
		s.height = 2160;
		// The span is a whole year at 3840x2160, so the size check fails before any download
		// starts.
		PlaybackList pl = open(s);
		app.setSpan(pl, 1, "2023/05/01 00:00:00", "2024/05/01 00:00:00");
		assertEquals(str(R.string.noHddSize), endAlert(app.backup(pl, 0)));
		// Refused before downloading, so no .avc file is created.
		assertArrayEquals(new String[0], names(PelmetraLib.getFolderPath(app.ctx, "action=backup")));
	}

	@Test
	public void refusalsShowTheirMessages() throws Exception
	{
		RecorderStandIn rec = app.startRecorder(recorder().user("guest", "guest", "GUEST").denyPlayback("GUEST")
				.record(1, "2024/05/01 10:00:00", "2024/05/01 10:01:00", false));
		// Started only to get a port and then stopped below, so the device saved for it points at
		// a port where nothing listens.
		RecorderStandIn gone = new RecorderStandIn(recorder()).start();
		app.saveLocalDevice("Shop front", rec, "admin", "admin", 2);
		app.saveLocalDevice("Guest", rec, "guest", "guest", 2);
		app.saveLocalDevice("Wrong password", rec, "admin", "nimda", 2);
		app.saveLocalDevice("Gone", gone, "admin", "admin", 2);
		gone.stop();
		// Rows follow the order in which the devices were saved: 0 Shop front, 1 Guest, 2 Wrong
		// password, 3 Gone.
		DeviceList list = app.startDeviceList();
		Object[][] cases = {	// row, start of a 20 s span, message
				{ 0, "2024/05/01 11:00:00", R.string.noRecData },
				{ 1, "2024/05/01 10:00:00", R.string.errInvalidUserLevel },
				{ 2, "2024/05/01 10:00:00", R.string.downFail },
				{ 3, "2024/05/01 10:00:00", R.string.downFail } };
		for (Object[] c : cases)
		{
			PlaybackList pl = app.openDevice(list, (Integer) c[0]);
			// Each span is 20 s from its start; row 0 starts at 11:00, after the 10:00–10:01
			// recording, so it finds no data.
			app.setSpan(pl, 1, (String) c[1], PelmetraLib.addSecond((String) c[1], 20));
			assertEquals("row " + c[0], str((Integer) c[2]), endAlert(app.backup(pl, 0)));
		}
	}

	@Test
	public void backupFolderThatCannotBeListedEndsTheBackup() throws Exception
	{
		PlaybackList pl = open(recorder().record(1, "2024/05/01 10:00:00", "2024/05/01 10:01:00", false));
		app.setSpan(pl, 1, "2024/05/01 10:00:00", "2024/05/01 10:00:20");
		File backup = new File(PelmetraLib.getFolderPath(app.ctx, "action=backup"));
		backup.delete();	// a plain file where the folder should be
		backup.createNewFile();
		try
		{
			PlaybackCgiDownload cd = app.backup(pl, 0);
			// Only closing is checked: with an unusable folder, the screen must finish rather than
			// wait forever.
			app.waitUntil(cd::isFinishing, 10000);
		}
		finally
		{
			// Removed in finally, so the plain file does not break later tests that use the same
			// folder path.
			backup.delete();
		}
	}

	@Test
	public void cancelStopsDownloadAndCutter() throws Exception
	{
		// 20 ms per recorded second makes both the download and the cut slow enough to cancel
		// midway.
		FfmpegJniStandIn.workMsPerSecond = 20;
		PlaybackList pl = open(recorder().record(1, "2024/05/01 10:00:00", "2024/05/01 10:01:00", false));
		app.setSpan(pl, 1, "2024/05/01 10:00:00", "2024/05/01 10:00:30");
		// Named from the span start 10:00:00 and channel 1.
		File avc = new File(PelmetraLib.getFolderPath(app.ctx, "action=backup"), "20240501_100000_1_00.avc");
		File mp4 = new File(PelmetraLib.getFolderPath(app.ctx, "action=export"), "20240501_100000_1_00.mp4");

		PlaybackCgiDownload cd = app.backup(pl, 0);
		// Cancels only after a percent above 0 shows, so the download is known to be under way.
		app.waitUntil(() -> { noteProgress(); return !downloading.isEmpty() && downloading.get(downloading.size() - 1) > 0; }, 10000);
		cancel();
		assertTrue(cd.isFinishing());
		// The size at the moment of cancel must stay the same over the time a full download would
		// take, showing that the transfer stopped.
		long got = avc.length();
		Thread.sleep(800);	// the whole download takes about 650 ms
		assertEquals(got, avc.length());
		assertFalse(mp4.exists());

		// The second run of the same span is cancelled during the cut instead, and no .mp4 may be
		// left behind.
		PlaybackCgiDownload cd2 = app.backup(pl, 0);
		app.waitUntil(() -> { noteProgress(); return !transcoding.isEmpty() && transcoding.get(transcoding.size() - 1) > 0; }, 10000);
		cancel();
		assertTrue(cd2.isFinishing());
		Thread.sleep(800);	// the whole cut takes about 650 ms
		assertFalse(mp4.exists());
	}

	/** taps Cancel on the showing progress dialog */
	private void cancel()
	{
		((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs the work the cancel posted before the caller checks isFinishing.
		app.idle();
	}
}
