/*
 * Drives PBJNILib's handling of the library's reports directly. report() stores a text in
 * chCallErrorString and calls AVCPB_GetCallError with a code. An anonymous PlaybackDownload
 * override notes every callback it receives as a short string in calls, so each assertion compares
 * the exact callbacks, in order, that one report produced. The codes used are 5 for download
 * status, 1 and 2 for the ends of forward and rewind play, 7 for the cutter and 8 for thumbnails.
 */
package push.plus.pelmetra.com;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;

import com.pelmetra.playback.PlaybackDownload;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** PBJNILib's reading of the library's "Key=value" reports and where it hands them on. */
@RunWith(RobolectricTestRunner.class)
public class PBJNILibTest {
	/**
	 * Filled only by the screen's overrides below and cleared at the start of every report.
	 */
	private final List<String> calls = new ArrayList<>();

	/** the playback screen as PBJNILib's parent, noting what it is told */
	private final PlaybackDownload screen = new PlaybackDownload() {
		@Override public void _UpdateDownloadPercent(int percent) { calls.add("percent " + percent); }
		@Override public void _PlayDownloadEnd() { calls.add("downloadEnd"); }
		@Override public void _ErrNoRecordData() { calls.add("noRecordData"); }
		@Override public void _ErrDownloadFail() { calls.add("downloadFail"); }
		@Override public void _ErrNoHddSize() { calls.add("noHddSize"); }
		@Override public void _CanShowAudio() { calls.add("audio"); }
		@Override public void _UpdateTimerBar(int start, int end) { calls.add("range " + start + "-" + end); }
		@Override public void _UpdateCutterPercent(int percent) { calls.add("cut " + percent); }
		@Override public void _CutterEnd() { calls.add("cutEnd"); }
		@Override public void _CutterFail(String reason) { calls.add("cutFail " + reason); }
		@Override public void _SetThumbnail(String file) { calls.add("thumb " + file); }
		@Override public void _PlayForwardEnd() { calls.add("forwardEnd"); }
		@Override public void _PlayRewindEnd() { calls.add("rewindEnd"); }
	};
	/**
	 * The screen is made with new rather than through Robolectric, so no activity lifecycle runs.
	 * PARENT_DOWNLOAD is the parent kind under which these tests expect reports to reach the
	 * PlaybackDownload callbacks.
	 */
	private final PBJNILib lib = new PBJNILib(screen, PBJNILib.PARENT_DOWNLOAD);

	private List<String> report(int code, String text) {
		calls.clear();
		lib.chCallErrorString = text;
		// Every report goes out as channel 101. Only the code and the text differ between calls.
		lib.AVCPB_GetCallError(101, code);
		// Returns a copy, because the next report's clear() would otherwise empty a result that
		// has already been returned.
		return new ArrayList<>(calls);
	}

	@Test
	public void getValReadsToTheLineEnd() {
		String text = "Status=NORMAL\nPercent=40\nFileSaved=\n";
		assertEquals("40", PBJNILib.getVal(text, "Percent="));
		assertEquals("NORMAL", PBJNILib.getVal(text, "Status="));
		// A key missing from the text yields the empty string, not null.
		assertEquals("", PBJNILib.getVal(text, "Time.Start="));
		// the default stands only for a missing key, not for an empty value
		assertEquals("0", PBJNILib.getValWithDefault(text, "DVR.Percent=", "0"));
		// FileSaved= is present with nothing after it, so the empty value wins over the default
		// "x".
		assertEquals("", PBJNILib.getValWithDefault(text, "FileSaved=", "x"));
	}

	@Test
	public void downloadReportsReachTheScreen() {
		// the percent goes on only when it changes (and it starts at 0)
		assertEquals(emptyList(), report(5, "Status=normal\nDVR.Percent=0\n"));
		// The last percent sent is kept in lib between reports, so these assertions depend on
		// running in this order within one test. Going from 0 to 12 sends "percent 12", and a
		// second 12 sends nothing.
		assertEquals(asList("percent 12"), report(5, "Status=normal\nDVR.Percent=12\n"));
		assertEquals(emptyList(), report(5, "Status=normal\nDVR.Percent=12\n"));
		// Upper-case NORMAL is not treated as the lower-case normal status, so nothing goes out
		// even though 20 differs from the last value, 12.
		assertEquals(emptyList(), report(5, "Status=NORMAL\nDVR.Percent=20\n"));	// the case counts
		// A download_end report sends its DVR.Percent of 100 first, and then the end callback.
		assertEquals(asList("percent 100", "downloadEnd"), report(5, "Status=download_end\nFile.Path=/x.avc\nDVR.Percent=100\n"));
		// The start and end times arrive unchanged as the two arguments of _UpdateTimerBar.
		assertEquals(asList("range 1714557600-1714557659"), report(5, "Status=DataRange\nTime.Start=1714557600\nTime.End=1714557659\n"));
		// An empty Time.Start gives no range callback at all, even though Time.End holds a number.
		assertEquals(emptyList(), report(5, "Status=DataRange\nTime.Start=\nTime.End=5\n"));
		assertEquals(asList("audio"), report(5, "Status=get_audio\n"));
		assertEquals(asList("noRecordData"), report(5, "Status=no_record_data\n"));
		assertEquals(asList("downloadFail"), report(5, "Status=download_fail\n"));
		assertEquals(asList("noHddSize"), report(5, "Status=hdd_no_size\n"));
		// An unknown status is passed over without any callback.
		assertEquals(emptyList(), report(5, "Status=something_else\n"));
		// Codes 1 and 2 need only a File.Path line and end forward or rewind play, with no Status
		// line at all.
		assertEquals(asList("forwardEnd"), report(1, "File.Path=/x.avc\n"));
		assertEquals(asList("rewindEnd"), report(2, "File.Path=/x.avc\n"));
	}

	@Test
	public void cutterAndThumbnailReportsReachTheScreen() {
		assertEquals(asList("cut 40"), report(7, "Status=NORMAL\nPercent=40\n"));
		assertEquals(asList("cut 40"), report(7, "Status=NORMAL\nPercent=x\n"));	// a bad percent keeps the last
		// FILE_CUT is not NORMAL, so its Percent of 50 is not passed on.
		assertEquals(emptyList(), report(7, "Status=FILE_CUT\nPercent=50\n"));
		assertEquals(asList("cutEnd"), report(7, "Status=END\n"));
		// The status is matched with the spelling DISK_FUILL as it stands, and the reason handed
		// on is the text "No space.".
		assertEquals(asList("cutFail No space."), report(7, "Status=DISK_FUILL\n"));
		assertEquals(asList("cutFail Failed on open MOV file."), report(7, "Status=OPEN_FAIL\n"));
		assertEquals(emptyList(), report(7, "Status=WHATEVER\n"));
		assertEquals(asList("thumb GT_1714557600_1.jpg"), report(8, "Status=NORMAL\nFileSaved=GT_1714557600_1.jpg\n"));
		// A NORMAL thumbnail report with an empty FileSaved gives no _SetThumbnail call.
		assertEquals(emptyList(), report(8, "Status=NORMAL\nFileSaved=\n"));
		// END under code 8 produces no callback, unlike END under code 7, which calls _CutterEnd.
		assertEquals(emptyList(), report(8, "Status=END\n"));
	}
}
