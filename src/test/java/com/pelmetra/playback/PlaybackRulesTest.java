/*
 * Checks, under Robolectric, how PlaybackDownload's private chkEagleEyesBackupDir picks a free
 * index for a download file named from a time prefix and the static VideoChannel. Each test fills
 * the backup folder with chosen files and then calls the method through reflection. Each test sets
 * the storage state and VideoChannel before it asks, and tearDown puts VideoChannel back to 0
 * because a static value would otherwise carry into later tests.
 */
package com.pelmetra.playback;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import com.pelmetra.avtechdvr.PelmetraLib;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;

/** The backup folder check that names each download's file. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {
	/**
	 * Every name under test starts with this prefix, and freeIndex passes it as the method's only
	 * argument.
	 */
	private static final String PREFIX = "20240501_095957";
	// the screen without a device closes at once, but is there to ask
	private final PlaybackDownload screen = Robolectric.buildActivity(PlaybackDownload.class).create().get();
	/**
	 * Resolved once for each test instance, from the screen, before any test body sets the storage
	 * state.
	 */
	private final File backup = new File(PelmetraLib.getFolderPath(screen, "action=backup&createFolder=true"));

	@After
	public void tearDown() {
		// VideoChannel is static, so without this reset a test's channel 2 would still be set in
		// whatever test runs next.
		PlaybackDownload.VideoChannel = 0;
	}

	private int freeIndex() throws Exception {
		// Reflection is needed because the method is private, and the int it returns comes back
		// boxed as an Integer.
		Method m = PlaybackDownload.class.getDeclaredMethod("chkEagleEyesBackupDir", String.class);
		m.setAccessible(true);
		return (Integer) m.invoke(screen, PREFIX);
	}

	private void files(String... names) throws Exception {
		// Empties the folder first, so each call leaves exactly the named files. listFiles gives
		// null when backup is not a directory, so the second test calls files() before it turns
		// backup into a plain file.
		for (File f : backup.listFiles())
			f.delete();
		for (String n : names)
			new File(backup, n).createNewFile();
	}

	@Test
	public void backupCheckGivesTheFirstFreeIndexOfTheChannel() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PlaybackDownload.VideoChannel = 2;
		files();
		assertEquals(0, freeIndex());
		// other channels, other starts and other kinds of file don't count
		files(PREFIX + "_2_00.avc", PREFIX + "_2_01.avc", PREFIX + "_3_02.avc", PREFIX + "_2_02.mp4", "20240501_100000_2_02.avc");
		// Only the _2_00 and _2_01 .avc files share both the prefix and channel 2, so 00 and 01
		// are taken and 2 comes back.
		assertEquals(2, freeIndex());
		files(PREFIX + "_2_00.avc", PREFIX + "_2_02.avc");
		// With 00 and 02 taken, the gap at 01 is returned, so the result is the first unused
		// index, not one past the highest.
		assertEquals(1, freeIndex());
		files(PREFIX + "_2_01.avc");
		// With only 01 taken, 00 is free, so the answer is 0 even though a higher index exists.
		assertEquals(0, freeIndex());
		// a name that holds no number: refused while nothing before it counted
		files(PREFIX + "_2_xx.avc");
		assertEquals(-1, freeIndex());
		files(PREFIX + "_2_00.avc", PREFIX + "_2_xx.avc");
		// Here _2_00 counts first, so the xx name does not refuse the check and the next index, 1,
		// comes back.
		assertEquals(1, freeIndex());
		// no shared storage
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertEquals(-1, freeIndex());
		// Besides returning -1, the check shows this toast when shared storage is not mounted.
		assertEquals("No SD-Card.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backupCheckCountsInNumberOrderAndRefusesAFolderItCannotList() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PlaybackDownload.VideoChannel = 2;
		// 00 to 100 in use: "_100" sorts as text between "_10" and "_11"
		String[] names = new String[101];
		// Writes a name for every index from 0 through 100, so 101 is expected only if each index
		// is read as a number.
		for (int i = 0; i <= 100; i++)
			names[i] = PREFIX + "_2_" + PelmetraLib.getOneStr(i) + ".avc";
		files(names);
		assertEquals(101, freeIndex());
		// a plain file where the folder should be: it can't be made or listed
		files();
		backup.delete();
		// Puts a plain file at the folder's path, so the folder can neither be created nor listed
		// there.
		backup.createNewFile();
		try {
			assertEquals(-1, freeIndex());
		} finally {
			// Runs even when the assertion fails, so the path is never left behind as a plain
			// file.
			backup.delete();
		}
	}
}
