/*
 * Drives PlaybackDownload from the device list against RecorderStandIn and FfmpegJniStandIn. It
 * checks what the screen shows: the play time text, pixels of the picture, timeline fields read by
 * reflection, icons by drawable resource id, and dialogs and toasts. setUp makes playback fifty
 * times faster and puts the phone in a zone other than UTC. Phone-epoch values such as timeline
 * fields go through sec, and the shown text goes through RecorderStandIn.epoch; the two never mix.
 * tearDown finishes the screen and waits for PbLibReleased, because a following start waits on
 * that flag. Native graphics mode gives bitmaps and screenshots real pixels.
 */
package com.pelmetra.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelmetra.avtechdvr.LiveViewMobile;
import com.pelmetra.avtechdvr.PelmetraLib;
import com.pelmetra.avtechdvr.PlaybackList;
import com.pelmetra.avtechdvr.R;
import com.pelmetra.host.AppDriver;
import com.pelmetra.host.FfmpegJniStandIn;
import com.pelmetra.host.RecorderStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.ShortBuffer;
import java.util.List;
import java.util.TimeZone;

/** The jobs of the playback download screen, each from the device list against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaybackDownloadTest {
	/**
	 * Every time in these tests falls on this day; the helpers put it in front of a clock time.
	 */
	private static final String DAY = "2024/05/01 ";
	private final AppDriver app = new AppDriver();
	/**
	 * Saved before setUp changes the default, so tearDown can restore it for other test classes.
	 */
	private final TimeZone zone = TimeZone.getDefault();
	private PlaybackList pl;
	private PlaybackDownload pd;

	@Before
	public void setUp() {
		// At 20 ms per recorded second, fifty seconds of recording play in about one second.
		FfmpegJniStandIn.playMsPerSecond = 20;
		// the phone is not on UTC: the recorder's times must still line up with the screen's
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Taipei"));
	}

	@After
	public void tearDown() {
		if (pd != null && !pd.isFinishing())
			pd.finish();
		app.waitUntil(() -> PlaybackDownload.PbLibReleased, 5000);
		app.close();
		// Restores real-time pace and zero extra work time; both are static and would leak into
		// other tests.
		FfmpegJniStandIn.playMsPerSecond = 1000;
		FfmpegJniStandIn.workMsPerSecond = 0;
		TimeZone.setDefault(zone);
	}

	/** A 4-channel recorder with small pictures. */
	private static RecorderStandIn.Settings recorder() {
		RecorderStandIn.Settings s = new RecorderStandIn.Settings().user("admin", "admin", "SUPERVISOR")
				.channels("Door", "Till", "Back", "Street");
		// Small frames keep each picture cheap, and the tests map a second to x as second*160/60.
		s.width = 160;
		s.height = 120;
		return s;
	}

	/** Device list, tap the device, the channel and span into PlaybackList, Play. */
	private void play(RecorderStandIn.Settings s, int ch, String start, String end) throws Exception {
		RecorderStandIn rec = app.startRecorder(s);
		app.saveLocalDevice("Shop front", rec, "admin", "admin", 4);
		// The only saved device is row 0 of the list.
		pl = app.openDevice(app.startDeviceList(), 0);
		app.setSpan(pl, ch, DAY + start, DAY + end);
		pd = app.play(pl);
	}

	@SuppressWarnings("unchecked")
	private <T extends View> T view(int id) {
		return (T) pd.findViewById(id);
	}

	private String time() {
		return ((TextView) view(R.id.tvPlaybackTime)).getText().toString();
	}

	/** the window as a PNG (README: how to see the playing screen) */
	private void screenshot(File png) throws Exception {
		View window = pd.getWindow().getDecorView();
		// Draws the decor view at its laid-out size into an ARGB bitmap, which is written as a
		// lossless PNG.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** the shown play time in the recorder's seconds */
	private long shown() {
		// Reads the shown text as recorder wall time, so results compare with
		// RecorderStandIn.epoch values, not with sec.
		return RecorderStandIn.epoch(time());
	}

	private void click(int id) {
		view(id).performClick();
		app.idle();
	}

	private void sleep(long ms) throws InterruptedException {
		Thread.sleep(ms);
		app.idle();
	}

	private int iconOf(int id) {
		// Compares the resource id the drawable was created from, so an icon check needs no
		// pixels.
		return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
	}

	/** the picture on screen (null while loading) */
	private Bitmap frame() {
		BitmapDrawable d = (BitmapDrawable) ((ImageView) view(R.id.ivPlaybackView)).getDrawable();
		return d == null ? null : d.getBitmap();
	}

	/** the stand-in's channel colours differ in green (the host may swap red and blue) */
	private static int green(int pixel) {
		// Takes bits 8 to 15 of an ARGB int: for 0xFF10A020 this gives 0xA0.
		return (pixel >> 8) & 0xFF;
	}

	private Object timeline(String field) throws Exception {
		// Reads a private field of the on-screen PlaybackScalePanel; if the field is renamed,
		// NoSuchFieldException fails the test.
		Field f = PlaybackScalePanel.class.getDeclaredField(field);
		f.setAccessible(true);
		return f.get(view(R.id.scalePanel));
	}

	/** the epoch second of a recorder time as the phone shows it */
	private static long sec(String time) {
		// Goes through getCalendar in the phone's zone, so it differs from RecorderStandIn.epoch
		// of the same text; timeline fields are compared with this value.
		return PelmetraLib.getCalendar(DAY + time).getTimeInMillis() / 1000;
	}

	@Test
	public void playsASpanUntilItsEnd() throws Exception {
		// Extra work per recorded second keeps the download percent below 100 long enough to be
		// seen.
		FfmpegJniStandIn.workMsPerSecond = 10;
		// One minute is recorded but three are asked for, so play must stop at the recording's
		// last second.
		play(recorder().record(2, DAY + "10:00:00", DAY + "10:01:00", false), 2, "10:00:00", "10:03:00");
		TextView percent = view(R.id.tvDownPercent);
		// One or two digits without a leading zero, 1 to 99: a download under way.
		app.waitUntil(() -> percent.getText().toString().matches("[1-9][0-9]?"), 5000);
		app.waitUntil(() -> time().startsWith(DAY + "10:00:"), 5000);
		assertEquals(160, frame().getWidth());
		assertEquals(0xA0, green(frame().getPixel(0, 100)));	// channel 2's colour

		// the timeline holds the recorded span and follows the play time
		List<long[]> spans = (List<long[]>) timeline("mSpans");
		// mSpans fills only after the search answers, so it is polled.
		app.waitUntil(() -> !spans.isEmpty(), 5000);
		// Each entry is {start, end} in phone epoch seconds, hence sec.
		assertEquals(sec("10:00:00"), spans.get(0)[0]);
		assertEquals(sec("10:01:00"), spans.get(0)[1]);
		app.waitUntil(() -> time().compareTo(DAY + "10:00:30") > 0, 5000);
		// mTimeSec is in phone epoch seconds and must lie inside the part already played.
		long at = (Long) timeline("mTimeSec");
		assertTrue(at >= sec("10:00:30") && at <= sec("10:01:00"));
		screenshot(new File("target/screens/playback.png"));

		// download done: the ring gives way to the 100 % mark; at the span's end play stops
		app.waitUntil(() -> iconOf(R.id.ivPbStatus) == R.drawable.pbv_status_stop, 5000);
		// The last second of a 10:00:00–10:01:00 recording is 10:00:59; the span's other two
		// minutes never show.
		assertEquals(DAY + "10:00:59", time());
		assertEquals(R.drawable.pb_down_percent_100, shadowOf(percent.getBackground()).getCreatedFromResId());
		assertEquals(View.VISIBLE, view(R.id.ivPbViewPlay).getVisibility());
		assertEquals(View.GONE, view(R.id.ivPBAudio).getVisibility());	// a recording without sound
	}

	@Test
	public void pausePlayFastRewindAndStep() throws Exception {
		play(recorder().record(1, DAY + "10:00:00", DAY + "10:10:00", false), 1, "10:00:00", "10:10:00");
		app.waitUntil(() -> time().compareTo(DAY + "10:00:05") > 0, 5000);
		click(R.id.ivPbViewPause);
		assertEquals(R.drawable.pbv_status_pause, iconOf(R.id.ivPbStatus));
		sleep(100);
		// Two readings 100 ms apart, five recorded seconds at this pace, must match while paused.
		long paused = shown();
		sleep(100);
		assertEquals(paused, shown());
		// the picture is of the shown second: its white bar stands at the second of the minute
		assertEquals(0xFFFFFFFF, frame().getPixel((int) (paused % 60) * 160 / 60, 60));

		// while paused, fast steps one second on, a long press on rewind steps back until let go
		click(R.id.ivPbViewFast);
		// Fast while paused steps exactly one second and does not start 2x play.
		app.waitUntil(() -> shown() == paused + 1, 5000);
		// A long press starts stepping back, and the plain click after it ends the stepping.
		view(R.id.ivPbViewRewind).performLongClick();
		app.waitUntil(() -> shown() < paused, 5000);
		click(R.id.ivPbViewRewind);
		sleep(400);
		// Two readings 400 ms apart must match, which shows the stepping stopped after that click.
		long stepped = shown();
		sleep(400);
		assertEquals(stepped, shown());

		click(R.id.ivPbViewPlay);
		assertEquals(R.drawable.pbv_status_play, iconOf(R.id.ivPbStatus));
		// More than two seconds past the last step means normal play resumed.
		app.waitUntil(() -> shown() > stepped + 2, 5000);

		// fast forward 2x, 4x, 8x, 16x: at 16x the library's clock runs far ahead of 1x
		int[] fast = { R.drawable.pbv_status_fast, R.drawable.pbv_status_fast_4x, R.drawable.pbv_status_fast_8x,
				R.drawable.pbv_status_fast_16x };
		// Each tap raises the speed one step, and the status icon follows: 2x, 4x, 8x, 16x.
		for (int icon : fast) {
			click(R.id.ivPbViewFast);
			assertEquals(icon, iconOf(R.id.ivPbStatus));
		}
		long before = shown();
		sleep(200);
		assertTrue(shown() - before > 10);	// 1x shows at most 200 ms / 20 ms seconds

		// rewind 1x, 2x, 4x, 8x, 16x: the clock runs back
		int[] rewind = { R.drawable.pbv_status_rewind, R.drawable.pbv_status_rewind_2x, R.drawable.pbv_status_rewind_4x,
				R.drawable.pbv_status_rewind_8x, R.drawable.pbv_status_rewind_16x };
		// From 16x forward, the first rewind tap gives 1x backwards, and each further tap doubles
		// it up to 16x.
		for (int icon : rewind) {
			click(R.id.ivPbViewRewind);
			assertEquals(icon, iconOf(R.id.ivPbStatus));
		}
		long back = shown();
		// At 16x backwards, the shown time soon falls more than ten seconds below where it was.
		app.waitUntil(() -> shown() < back - 10, 5000);
	}

	@Test
	public void soundPlaysThroughLiveAudio() throws Exception {
		// Written on the audio thread and read by the test, so both sides lock it.
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		ShadowAudioTrack.OnAudioDataWrittenListener heard = (track, data, format) -> {
			synchronized (written) {
				written.write(data, 0, data.length);
			}
		};
		// Registered before play so no write is missed; the finally block removes it because
		// registration is static.
		ShadowAudioTrack.addAudioDataListener(heard);
		try {
			play(recorder().record(1, DAY + "10:00:00", DAY + "10:10:00", true), 1, "10:00:00", "10:10:00");
			app.waitUntil(() -> view(R.id.ivPBAudio).getVisibility() == View.VISIBLE, 5000);
			app.waitUntil(() -> time().compareTo(DAY + "10:00:05") > 0, 5000);
			// The recording has sound, yet nothing may reach the track before the audio button is
			// tapped.
			assertEquals(0, written.size());
			click(R.id.ivPBAudio);
			assertEquals(R.drawable.audio_on, iconOf(R.id.ivPBAudio));
			// the recording's tone reaches the audio track
			app.waitUntil(() -> written.size() > 4000, 5000);
			// Reads the bytes as 16-bit little-endian samples; a peak magnitude above 4000 shows a
			// tone rather than silence.
			ShortBuffer pcm = ByteBuffer.wrap(written.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
			int loudest = 0;
			while (pcm.hasRemaining())
				loudest = Math.max(loudest, Math.abs(pcm.get()));
			assertTrue(loudest > 4000);
			click(R.id.ivPBAudio);
			assertEquals(R.drawable.audio_off, iconOf(R.id.ivPBAudio));
		} finally {
			ShadowAudioTrack.removeAudioDataListener(heard);
		}
	}

	/** drags the timeline by dx pixels from its centre: returns the time it was dragged to */
	private long drag(float dx) throws Exception {
		View panel = view(R.id.scalePanel);
		// Starts at the panel's centre so there is room to move either way.
		float x = panel.getWidth() / 2f, y = panel.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// All events share t as their down time; only the event times move forward.
		panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// a first move past the touch slop pauses; the last frames on their way show, then the drag goes on
		panel.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + dx / 2, y, 0));
		Thread.sleep(100);
		app.idle();
		// The second move reaches the full dx, and mTimeSec read afterwards is the dragged-to time
		// in phone epoch seconds.
		panel.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_MOVE, x + dx, y, 0));
		app.idle();
		return (Long) timeline("mTimeSec");
	}

	private void release() {
		View panel = view(R.id.scalePanel);
		long t = SystemClock.uptimeMillis();
		// A lone ACTION_UP ends the drag that drag started.
		panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
		app.idle();
	}

	@Test
	public void seekByDraggingTheTimeline() throws Exception {
		play(recorder().record(1, DAY + "10:00:00", DAY + "10:03:00", false), 1, "10:00:00", "10:03:00");
		app.waitUntil(() -> time().compareTo(DAY + "10:00:05") > 0, 5000);
		// dragging left goes on in time: the picture is that time's thumbnail
		long to = drag(-view(R.id.scalePanel).getWidth() / 3f);
		assertTrue(to > sec("10:01:00"));
		assertEquals(R.drawable.pbv_status_pause, iconOf(R.id.ivPbStatus));
		// to is a phone epoch second, and the zone offset here is whole hours, so to % 60 is also
		// the recorder's second of the minute.
		int second = (int) (to % 60);
		assertTrue((frame().getPixel(second * 160 / 60, 60) & 0xFFFFFF) > 0xE0E0E0);	// its white bar
		// let go: play goes on from there
		release();
		assertEquals(R.drawable.pbv_status_play, iconOf(R.id.ivPbStatus));
		// Turns the phone second into text and then into recorder seconds, so it can be compared
		// with shown.
		long target = RecorderStandIn.epoch(PelmetraLib.getTimeFrom1970SecsReal(to));
		app.waitUntil(() -> shown() > target, 5000);
		// Play must resume near the target: within 20 recorded seconds, about 400 ms at this pace.
		assertTrue(shown() < target + 20);
	}

	@Test
	public void thumbnailStripFills() throws Exception {
		play(recorder().record(1, DAY + "10:00:00", DAY + "10:01:00", false), 1, "10:00:00", "10:03:00");
		LinearLayout strip = (LinearLayout) pd.findViewById(R.id.llThumbStrip);
		// One minute recorded gives 60 thumbnails, one per second, although the span is three
		// minutes.
		app.waitUntil(() -> strip.getChildCount() == 60, 5000);
		// one picture a second in time order, at the times the timeline shows
		for (int i = 0; i < 60; i++)
			assertEquals(sec("10:00:00") + i, (long) (Integer) strip.getChildAt(i).getTag());
		// Thumbnails keep the recorder's 160-pixel frame width.
		Bitmap first = ((BitmapDrawable) ((ImageView) strip.getChildAt(0)).getDrawable()).getBitmap();
		assertEquals(160, first.getWidth());
	}

	/** Transcode, then the export target at index item; the cut's progress shows until the export runs. */
	private void export(int item) {
		click(R.id.ivEvTranscodeBtn);
		// The Transcode tap shows a list titled with backupt; item 0 is media, 1 device, 3 other
		// app.
		AlertDialog where = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(pd.getString(R.string.backupt), shadowOf(where).getTitle());
		shadowOf(where).clickOnItem(item);
		app.idle();
		// the last progress dialog shown is the cut's; on a slow machine it may be done already
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().stream()
				.filter(d -> d instanceof ProgressDialog).reduce((a, b) -> b).get();
		// A percent above 0 and then the dialog closing mark a finished cut.
		app.waitUntil(() -> progress.getProgress() > 0, 5000);
		app.waitUntil(() -> !progress.isShowing(), 5000);
	}

	@Test
	public void editARangeAndExportIt() throws Exception {
		// Slow enough that the percent can be caught between 1 and 29.
		FfmpegJniStandIn.workMsPerSecond = 5;
		play(recorder().record(1, DAY + "10:00:00", DAY + "10:03:00", false), 1, "10:00:00", "10:03:00");
		// the edit button comes once 30 % are downloaded
		TextView percent = view(R.id.tvDownPercent);
		// While the percent is 1 to 29, the edit button must stay hidden.
		app.waitUntil(() -> percent.getText().toString().matches("[1-9]|[12][0-9]"), 5000);
		assertEquals(View.GONE, view(R.id.ivEvEnableBtn).getVisibility());
		app.waitUntil(() -> view(R.id.ivEvEnableBtn).getVisibility() == View.VISIBLE, 5000);
		// Once the button shows, the percent is no longer in 1 to 29.
		assertTrue(!percent.getText().toString().matches("[1-9]|[12][0-9]"));
		app.waitUntil(() -> time().compareTo(DAY + "10:00:10") > 0, 5000);
		click(R.id.ivEvEnableBtn);
		// edit on: paused, a 30 s range from the play time with its label, and Transcode
		assertEquals(R.drawable.pbv_status_pause, iconOf(R.id.ivPbStatus));
		TextView label = view(R.id.tvEditVideoRange);
		assertEquals(View.VISIBLE, label.getVisibility());
		// Two pairs of two digits either side of a tilde, two spaces, then (30s).
		assertTrue(label.getText().toString(), label.getText().toString().matches("\\d\\d:\\d\\d ~ \\d\\d:\\d\\d  \\(30s\\)"));
		// mEditStart is in phone epoch seconds; as text, it is the recorder time the cut must
		// start at.
		String from = PelmetraLib.getTimeFrom1970SecsReal((Long) timeline("mEditStart"));

		// Slower work, so the cut's progress shows before it ends.
		FfmpegJniStandIn.workMsPerSecond = 10;
		export(0);	// media
		assertEquals(pd.getString(R.string.save2mediaOk, pd.getString(R.string.app_name)),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Exactly one .mp4 in the media folder means one export landed there.
		File[] saved = new File(PelmetraLib.getMediaFilesDirPath(pd)).listFiles((d, n) -> n.endsWith(".mp4"));
		assertEquals(1, saved.length);
		List<String> cut = Files.readAllLines(saved[0].toPath());
		assertEquals(31, cut.size());	// the RES line and the range's 30 seconds
		// The first line after RES is the range's first second: the recorder epoch of from, then 1
		// and 0.
		assertEquals(RecorderStandIn.epoch(from) + " 1 0", cut.get(1));

		// Exporting to the device writes to the public Download folder, which needs this
		// permission.
		shadowOf(pd.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		export(1);	// device: its Download folder
		// The message is compared with the %SDCard% placeholder removed.
		assertEquals(pd.getString(R.string.saveDeviceOk).replace("%SDCard%", ""), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		File download = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), pd.getString(R.string.app_name));
		// The copy in the app-named Download folder has the same lines as the media copy.
		assertEquals(cut, Files.readAllLines(new File(download, saved[0].getName()).toPath()));

		export(3);	// other app: the chooser with the file
		Intent chooser = shadowOf(pd).getNextStartedActivity();
		// The chooser wraps the send Intent, whose stream list must name the same file.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		List<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(saved[0].getName(), new File(files.get(0).getPath()).getName());
	}

	private static ListView listIn(View v) {
		// A depth-first search for the first ListView under v; it returns null when there is none.
		if (v instanceof ListView)
			return (ListView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (listIn(((ViewGroup) v).getChildAt(i)) != null)
				return listIn(((ViewGroup) v).getChildAt(i));
		return null;
	}

	/** waits until channel ch plays the span from its start again */
	private void playsChannel(int ch, int green, String title) {
		// The time must be back in 10:00, past its first second, and the frame must carry the
		// channel's green, so a leftover frame of the old channel fails the wait.
		app.waitUntil(() -> time().startsWith(DAY + "10:00:") && shown() > RecorderStandIn.epoch(DAY + "10:00:01")
				&& frame() != null && green(frame().getPixel(0, 100)) == green, 10000);
		assertEquals(title, ((TextView) view(R.id.tvChannelTitle)).getText().toString());
		// VideoChannel is static and holds the 1-based channel number.
		assertEquals(ch, PlaybackDownload.VideoChannel);
	}

	@Test
	public void switchChannelsByDialogAndSwipe() throws Exception {
		RecorderStandIn.Settings s = recorder();
		// All four channels record the same three minutes, so any switch finds data.
		for (int ch = 1; ch <= 4; ch++)
			s.record(ch, DAY + "10:00:00", DAY + "10:03:00", false);
		play(s, 2, "10:00:00", "10:03:00");
		playsChannel(2, 0xA0, "Till");
		app.waitUntil(() -> time().compareTo(DAY + "10:00:30") > 0, 5000);

		// the channel button: the device's channels to pick from
		click(R.id.ivPlaybackCH);
		// Advances looper time by 200 ms before the dialog is looked up.
		app.idleFor(200);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ChannelSelectDialog);
		ListView channels = listIn(dialog.getWindow().getDecorView());
		assertEquals(4, channels.getCount());
		// Position 2 is the third channel, Back.
		channels.performItemClick(channels.getChildAt(2), 2, 2);
		playsChannel(3, 0x50, "Back");

		// a swipe to the left goes to the next channel
		View picture = view(R.id.ivPlaybackView);
		long t = SystemClock.uptimeMillis();
		// A 200 px move to the left within 60 ms counts as a swipe to the next channel.
		picture.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, 200, 0));
		picture.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 200, 0));
		picture.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 50, 200, 0));
		app.idleFor(1000);	// it slides out first
		playsChannel(4, 0xA0, "Street");
	}

	private static MotionEvent touch(long t, int action, float... xy) {
		// xy holds x,y pairs, one per finger; pointer ids follow their order, from 0.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Down time and event time are both t; the two 1s are the x and y precision, and the rest
		// are zero.
		return MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private float[] matrix() {
		// getValues fills the 3x3 matrix row by row; MSCALE_X and MTRANS_X index into it.
		float[] m = new float[9];
		((ImageView) view(R.id.ivPlaybackView)).getImageMatrix().getValues(m);
		return m;
	}

	@Test
	public void zoomDragFitAndTurn() throws Exception {
		play(recorder().record(1, DAY + "10:00:00", DAY + "10:10:00", false), 1, "10:00:00", "10:10:00");
		app.waitUntil(() -> time().compareTo(DAY + "10:00:03") > 0, 5000);
		app.idleFor(400);	// the picture is fitted again 300 ms after the first frame
		View picture = view(R.id.ivPlaybackView);
		// The scale after fitting; the pinch must double it.
		float scale = matrix()[Matrix.MSCALE_X];
		// pinch: two fingers 100 px apart spread to 200 px
		long t = SystemClock.uptimeMillis();
		// Pointer index 1 shifted into the action's index bits marks the second finger going down.
		int second = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		picture.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 110, 200));
		picture.dispatchTouchEvent(touch(t, second, 110, 200, 210, 200));
		// Each finger moves 50 px outward, so 100 px apart becomes 200, a factor of 2.
		picture.dispatchTouchEvent(touch(t, MotionEvent.ACTION_MOVE, 60, 200, 260, 200));
		picture.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 200, 260, 200));
		picture.dispatchTouchEvent(touch(t, MotionEvent.ACTION_UP, 60, 200));
		app.idle();
		assertEquals(2 * scale, matrix()[Matrix.MSCALE_X], 0.01f);
		// zoomed in, one finger drags the picture
		float x = matrix()[Matrix.MTRANS_X];
		picture.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 160, 200));
		picture.dispatchTouchEvent(touch(t, MotionEvent.ACTION_MOVE, 200, 200));
		picture.dispatchTouchEvent(touch(t, MotionEvent.ACTION_UP, 200, 200));
		app.idle();
		// A 40 px finger move, from 160 to 200, must shift the picture by the same 40 px.
		assertEquals(x + 40, matrix()[Matrix.MTRANS_X], 0.01f);
		assertEquals(1, PlaybackDownload.VideoChannel);	// no channel swipe

		// landscape: the controller panel and header hide; the arrow shows the panel again
		app.rotate(pd, true);
		assertEquals(View.GONE, view(R.id.rlPbController).getVisibility());
		assertEquals(View.GONE, view(R.id.llPlaybackHeader).getVisibility());
		click(R.id.imgPbControllerSwitch);
		assertEquals(View.VISIBLE, view(R.id.rlPbController).getVisibility());
		// fit and fill
		assertEquals(View.VISIBLE, view(R.id.ivSwitchScale).getVisibility());
		click(R.id.ivSwitchScale);
		// The first tap switches to fitting and the second back to the matrix, and the icon
		// follows each time.
		assertEquals(ImageView.ScaleType.FIT_CENTER, ((ImageView) picture).getScaleType());
		assertEquals(R.drawable.uoi_live_scale_full, iconOf(R.id.ivSwitchScale));
		click(R.id.ivSwitchScale);
		assertEquals(ImageView.ScaleType.MATRIX, ((ImageView) picture).getScaleType());
		assertEquals(R.drawable.uoi_live_scale_on, iconOf(R.id.ivSwitchScale));
		click(R.id.imgPbControllerSwitch);
		assertEquals(View.GONE, view(R.id.rlPbController).getVisibility());

		// back to portrait: all of it shows again, and play went on throughout
		app.rotate(pd, false);
		assertEquals(View.VISIBLE, view(R.id.rlPbController).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.llPlaybackHeader).getVisibility());
		// The fit and fill button is shown only in landscape.
		assertEquals(View.GONE, view(R.id.ivSwitchScale).getVisibility());
		long now = shown();
		// Play time still advances after two rotations.
		app.waitUntil(() -> shown() > now, 5000);
	}

	/** plays again from the list (the library of the last screen released) until a picture shows */
	private void playAgain() {
		// The previous screen's library must be released before the new start.
		app.waitUntil(() -> PlaybackDownload.PbLibReleased, 5000);
		pd = app.play(pl);
		app.waitUntil(() -> frame() != null, 5000);
		// Once a picture shows, the new screen holds the library, so the flag is false again.
		assertTrue(!PlaybackDownload.PbLibReleased);
	}

	private void leftAndReleased() {
		assertTrue(pd.isFinishing());
		app.waitUntil(() -> PlaybackDownload.PbLibReleased, 5000);
	}

	@Test
	public void leaveByLiveBackAndHome() throws Exception {
		play(recorder().record(1, DAY + "10:00:00", DAY + "10:10:00", false), 1, "10:00:00", "10:10:00");
		app.waitUntil(() -> view(R.id.btnPBGoLive).getVisibility() == View.VISIBLE, 5000);
		// live: the device's live screen opens, playback ends
		click(R.id.btnPBGoLive);
		// LiveViewMobile's content is a TextView whose text begins with the device title and a
		// newline.
		TextView live = (TextView) ((ViewGroup) app.next(pd, LiveViewMobile.class).findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(live.getText().toString().startsWith("Shop front\n"));
		leftAndReleased();

		// back: the list is there to play again
		playAgain();
		click(R.id.ivBack);
		leftAndReleased();
		// Back closes only the playback screen; PlaybackList stays.
		assertTrue(!pl.isFinishing());

		// home during playback: the list closes too once it comes back
		playAgain();
		// The close-dialogs broadcast with the reason homekey is how the screen learns that Home
		// was pressed.
		pd.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
		app.idle();
		leftAndReleased();
		// PlaybackList coming to the front again is when it closes itself.
		app.returnTo(pl);
		assertTrue(pl.isFinishing());
	}

	/** plays pl's span again and waits for the alert that it ends in: returns its message */
	private String alertOnPlay() {
		app.waitUntil(() -> PlaybackDownload.PbLibReleased, 5000);
		// The latest alert is noted first, so the wait below is for a new alert and not an old one
		// still on record.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		pd = app.play(pl);
		app.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before, 10000);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void errorsEndInTheirMessages() throws Exception {
		RecorderStandIn.Settings s = recorder().record(1, DAY + "10:00:00", DAY + "10:01:00", false);
		RecorderStandIn rec = app.startRecorder(s);
		app.saveLocalDevice("Shop front", rec, "admin", "admin", 4);
		pl = app.openDevice(app.startDeviceList(), 0);

		// a span without recordings
		app.setSpan(pl, 1, DAY + "11:00:00", DAY + "11:03:00");
		assertEquals(text(R.string.noRecData), alertOnPlay());
		assertEquals(View.VISIBLE, view(R.id.ivReplay).getVisibility());
		// With no data, the picture shows pictures_no and a replay button appears.
		assertEquals(R.drawable.pictures_no, iconOf(R.id.ivPlaybackView));
		click(R.id.ivBack);

		// a refused login: its alert closes the screen
		s.user("admin", "changed", "SUPERVISOR");
		// The saved device still logs in as admin with the old password, which the recorder now
		// refuses.
		app.setSpan(pl, 1, DAY + "10:00:00", DAY + "10:03:00");
		assertEquals(text(R.string.downFail), alertOnPlay());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		app.idle();
		assertTrue(pd.isFinishing());

		// a recorder that doesn't answer
		app.close();
		// With the recorder stopped, nothing listens on its port, and that also ends in downFail.
		assertEquals(text(R.string.downFail), alertOnPlay());
		click(R.id.ivBack);

		// an end before the start: the screen closes at once
		app.setSpan(pl, 1, DAY + "10:03:00", DAY + "10:00:00");
		// An end before the start is caught before any request: a toast, and the screen finishes
		// at once.
		pd = app.play(pl);
		assertEquals(text(R.string.errTimeRange), ShadowToast.getTextOfLatestToast());
		assertTrue(pd.isFinishing());
	}

	private String text(int id) {
		// Strings come from PlaybackList because pd is replaced between cases.
		return pl.getString(id);
	}
}
