/*
 * STAND-IN for the maker's native playback library ffmpeg_jni (behind PBJNILib's native methods),
 * not the real thing: a Robolectric shadow of PBJNILib. It is no codec. It downloads a span from the
 * recorder stand-in (RecorderStandIn's /standin/RecordData) and writes it in its own plain text
 * format: a line "RES=<width>x<height>", then one line "<second> <channel> <1 with sound, else 0>"
 * per recorded second, counted in the recorder's seconds since 1970 (RecorderStandIn.epoch), which
 * is also how it reports times in DataRange and thumbnail names. It plays such a file as one picture
 * per recorded second, computed from channel and time (the channel's colour, an upright white bar
 * whose place from the left is the second of the minute, a level black bar whose place from the top
 * is the minute of the hour), with a tone for seconds with sound; it cuts such files and draws
 * thumbnails (JPEG) of them. It reports through PBJNILib's callbacks from its own threads, as the
 * library does.
 */
package com.pelmetra.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import push.plus.pelmetra.com.PBJNILib;

@Implements(value = PBJNILib.class, isInAndroidSdk = false)
public class FfmpegJniStandIn {

	/** how long one recorded second plays at 1x, ms */
	public static volatile long playMsPerSecond = 1000;
	/** how long the download and the cutter spend on each recorded second, ms (0: as fast as they can) */
	public static volatile long workMsPerSecond = 0;

	/** the channel the cutter runs as: the callers stop it with AVCPB_Stop(17) */
	static final int CUTTER_CH = 17;

	private static final int[] COLOURS = { 0xFFB03030, 0xFF30A040, 0xFF3050C0, 0xFFC0A020,
			0xFFA030A0, 0xFF20A0A0, 0xFFD07020, 0xFF606060 };

	@RealObject
	private PBJNILib lib;

	/** held while a callback runs, so two threads never share chCallErrorString */
	private final Object cb = new Object();
	private final List<Job> jobs = new CopyOnWriteArrayList<>();
	private ByteBuffer img;

	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected int PB_Init() {
		return 1;
	}

	@Implementation
	protected int PB_Deinit() {
		return AVCPB_Remove();
	}

	@Implementation
	protected int AVCPB_Remove() {
		for (Job j : jobs)
			j.halt();
		return 1;
	}

	@Implementation
	protected int AVCPB_Stop(int ch) {
		return stop(ch);
	}

	@Implementation
	protected int AVCPB_DL_Stop(int ch) {
		return stop(ch);
	}

	@Implementation
	protected int AVCPB_QueryThreadCount() {
		return jobs.size();
	}

	/**
	 * Downloads chStartDateTime..chEndDateTime of the channel in chTargetSubChannelString from
	 * the recorder at chIPaddress:wPort into chDownloadFilename, and plays it while bIsDisplay is 1.
	 * 1 when started; -2 login refused, -9 the user's level may not play back, -16 no recording in
	 * the span, -1 no answer.
	 */
	@Implementation
	protected int AVCPB_DL_Add(int ch) {
		int vch = firstNumber(lib.chTargetSubChannelString);
		HttpURLConnection c;
		int code;
		try {
			c = (HttpURLConnection) new URL("http://" + lib.chIPaddress + ":" + lib.wPort + "/standin/RecordData?ch=" + vch
					+ "&start=" + RecorderStandIn.epoch(lib.chStartDateTime) + "&end=" + RecorderStandIn.epoch(lib.chEndDateTime)
					+ "&w=" + lib.nPreferredDLResW + "&h=" + lib.nPreferredDLResH).openConnection();
			c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
					(lib.chUsername + ":" + lib.chPassword).getBytes(StandardCharsets.UTF_8)));
			c.setConnectTimeout(5000);
			c.setReadTimeout(10000);
			code = c.getResponseCode();
		} catch (IOException e) {
			return -1;
		}
		if (code != 200)
			return code == 401 ? -2 : code == 403 ? -9 : code == 404 ? -16 : -1;
		Download d = new Download(ch, c, lib.chDownloadFilename);
		d.begin();
		if (lib.bIsDisplay == 1)
			new Player(ch, d.rec, d.path, false).begin();
		return 1;
	}

	/** Plays the already downloaded chDownloadFilename; -1 when it can't be read. */
	@Implementation
	protected int AVCPB_Add(int ch) {
		Recording rec = read(lib.chDownloadFilename, 0xFFFF, 0, "", "");
		if (rec == null)
			return -1;
		new Player(ch, rec, lib.chDownloadFilename, true).begin();
		return 1;
	}

	/** attr 0 play (dir 0 forward, 1 rewind; speed 0..4 = 1x..16x; 255 keeps either), 1 pause, 2 step (dir) */
	@Implementation
	protected int AVCPB_Control(int ch, int attr, int dir, int speed) {
		Player p = player(ch);
		if (p == null)
			return 0;
		synchronized (p) {
			if (attr == 0) {
				if (dir != 255)
					p.forward = dir == 0;
				if (speed != 255)
					p.speed = Math.min(speed, 4);
				p.paused = false;
			} else if (attr == 1) {
				p.paused = true;
			} else if (attr == 2) {
				p.paused = true;
				p.step = dir == 1 ? -1 : 1;
			}
			p.changed();
		}
		return 1;
	}

	@Implementation
	protected int AVCPB_DL_Control(int ch, int attr, int dir, int speed) {
		return AVCPB_Control(ch, attr, dir, speed);
	}

	/** attr 0 slider: to value percent of the recording; attr 6: to ExactSeekTime */
	@Implementation
	protected int AVCPB_ExtraControl(int ch, int attr, int value) {
		Player p = player(ch);
		if (p == null || (attr != 0 && attr != 6))
			return 0;
		long to = attr == 6 ? RecorderStandIn.epoch(lib.ExactSeekTime) : p.rec.percent(value);
		if (to < 0)
			return 0;
		synchronized (p) {
			p.pos = to;
			p.showOnce = p.paused;
			p.changed();
		}
		return 1;
	}

	@Implementation
	protected int AVCPB_DL_ExtraControl(int ch, int attr, int value) {
		return AVCPB_ExtraControl(ch, attr, value);
	}

	/** attr 2 sound off, 3 sound on */
	@Implementation
	protected int AVCPB_AVControl(int ch, int attr, int v1, int v2) {
		Player p = player(ch);
		if (p == null || (attr != 2 && attr != 3))
			return 0;
		p.audioOn = attr == 3;
		return 1;
	}

	@Implementation
	protected int AVCPB_DL_AVControl(int ch, int attr, int v1, int v2) {
		return AVCPB_AVControl(ch, attr, v1, v2);
	}

	/**
	 * One Width x Height picture per Interval seconds of AVCFile (StartTime..EndTime, "" for all)
	 * into OutFilePath as "<FileTag>_<second>_<channel>.jpg"; -1 when AVCFile can't be read.
	 */
	@Implementation
	protected int AVCPB_GetThumbnail() {
		final Recording rec = read(lib.AVCFile, lib.wTargetSubChannel, firstNumber(lib.chTargetSubChannelString), lib.StartTime, lib.EndTime);
		if (rec == null)
			return -1;
		final Thumbs th = new Thumbs();
		new Job(0) {
			@Override
			void work() throws Exception {
				for (long[] r : rec.secs) {
					if (stopped)
						return;
					th.take(r);
				}
				report(0, 8, "Status=END\n");
			}
		}.begin();
		return 1;
	}

	/**
	 * Cuts StartTime..EndTime of the channel out of AVCFile into OutFile (the same plain format),
	 * reporting Percent and then END; OPEN_FAIL when AVCFile can't be read, DISK_FUILL when less
	 * than MinDiskRemainMB is free where OutFile goes.
	 */
	@Implementation
	protected int AVCPB_VideoCutter() {
		final String in = lib.AVCFile, out = lib.OutFile, start = lib.StartTime, end = lib.EndTime;
		final int all = lib.wTargetSubChannel, vch = firstNumber(lib.chTargetSubChannelString);
		final long minFree = lib.MinDiskRemainMB * 1024L * 1024L;
		new Job(CUTTER_CH) {
			@Override
			void work() throws Exception {
				Recording rec = read(in, all, vch, start, end);
				if (rec == null) {
					report(ch, 7, "Status=OPEN_FAIL\n");
					return;
				}
				File f = new File(out);
				if (f.getAbsoluteFile().getParentFile().getUsableSpace() < minFree) {
					report(ch, 7, "Status=DISK_FUILL\n");
					return;
				}
				int n = rec.secs.size(), percent = 0;
				try (Writer w = new FileWriter(f)) {
					w.write("RES=" + rec.w + "x" + rec.h + "\n");
					for (int i = 0; i < n; i++) {
						if (stopped)
							break;
						long[] r = rec.secs.get(i);
						w.write(r[0] + " " + r[1] + " " + r[2] + "\n");
						if ((i + 1) * 100 / n != percent) {
							percent = (i + 1) * 100 / n;
							report(ch, 7, "Status=NORMAL\nPercent=" + percent + "\n");
						}
						try {
							pace();
						} catch (InterruptedException e) {
							break;	// stopped: the part written is deleted below
						}
					}
				}
				if (stopped) {
					f.delete();
					return;
				}
				report(ch, 7, "Status=END\n");
			}
		}.begin();
		return 1;
	}

	private int stop(int ch) {
		int n = 0;
		for (Job j : jobs)
			if (j.ch == ch) {
				j.halt();
				n++;
			}
		return n > 0 ? 1 : 0;
	}

	private Player player(int ch) {
		for (Job j : jobs)
			if (j.ch == ch && j instanceof Player)
				return (Player) j;
		return null;
	}

	private void report(int ch, int code, String text) {
		synchronized (cb) {
			lib.chCallErrorString = text;
			lib.AVCPB_GetCallError(ch, code);
		}
	}

	private static int firstNumber(String s) {
		for (String n : (s == null ? "" : s).split("\\D+"))
			if (!n.isEmpty())
				return Integer.parseInt(n);
		return 0;
	}

	/** { second, channel, sound } of a record line, or null */
	private static long[] record(String line) {
		String[] f = line.trim().split(" ");
		if (f.length != 3)
			return null;
		try {
			return new long[] { Long.parseLong(f[0]), Long.parseLong(f[1]), Long.parseLong(f[2]) };
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * The records of a file in this plain format, of channel vch (every channel when all is
	 * 0xFFFF) from start to end (either "" for no bound; end excluded); null when it can't be read.
	 */
	private static Recording read(String path, int all, int vch, String start, String end) {
		long from = RecorderStandIn.epoch(start), to = RecorderStandIn.epoch(end);
		Recording rec = new Recording();
		try (BufferedReader in = new BufferedReader(new FileReader(path))) {
			String res = in.readLine();
			if (res == null || !res.startsWith("RES=") || !rec.size(res))
				return null;
			for (String line; (line = in.readLine()) != null; ) {
				long[] r = record(line);
				if (r != null && (all == 0xFFFF || r[1] == vch) && (from < 0 || r[0] >= from) && (to < 0 || r[0] < to))
					rec.add(r);
			}
		} catch (IOException e) {
			return null;
		}
		rec.finish();
		return rec;
	}

	private static void pace() throws InterruptedException {
		if (workMsPerSecond > 0)
			Thread.sleep(workMsPerSecond);
	}

	/** the channel's colour, an upright white bar at the second of the minute, a level black bar at the minute of the hour */
	private static int pixel(int ch, int sec, int min, int x, int y, int w, int h) {
		if (x >= sec * w / 60 && x < sec * w / 60 + Math.max(1, w / 60))
			return 0xFFFFFFFF;
		if (y >= min * h / 60 && y < min * h / 60 + Math.max(1, h / 60))
			return 0xFF000000;
		return COLOURS[Math.floorMod(ch - 1, COLOURS.length)];
	}

	/** the picture of record r as ARGB_8888 pixels (bytes R, G, B, A) */
	private ByteBuffer frame(long[] r, int w, int h) {
		if (img == null || img.capacity() != w * h * 4)
			img = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.LITTLE_ENDIAN);
		int sec = (int) Math.floorMod(r[0], 60L), min = (int) Math.floorMod(r[0] / 60, 60L);
		byte[] plain = new byte[w * 4], bar = new byte[w * 4];
		for (int x = 0; x < w; x++) {
			rgba(plain, x, pixel((int) r[1], sec, min, x, -1, w, h));
			rgba(bar, x, pixel((int) r[1], sec, min, x, min * h / 60, w, h));
		}
		img.clear();
		for (int y = 0; y < h; y++)
			img.put(y >= min * h / 60 && y < min * h / 60 + Math.max(1, h / 60) ? bar : plain);
		img.rewind();
		return img;
	}

	private static void rgba(byte[] row, int x, int argb) {
		row[x * 4] = (byte) (argb >> 16);
		row[x * 4 + 1] = (byte) (argb >> 8);
		row[x * 4 + 2] = (byte) argb;
		row[x * 4 + 3] = (byte) (argb >> 24);
	}

	/** one second of 16-bit mono PCM at 8000 Hz: a tone of 200 Hz times the channel */
	private static ByteBuffer tone(int ch) {
		ByteBuffer b = ByteBuffer.allocate(16000).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < 8000; i++)
			b.putShort((short) (8000 * Math.sin(2 * Math.PI * 200 * ch * i / 8000)));
		b.rewind();
		return b;
	}

	private void audioFormat() {
		lib.nAudioChannels = 1;
		lib.nAudioSamplesPerSec = 8000;
		lib.wAudioBitsPerSample = 16;
	}

	/** what a download or a file holds: its resolution and its recorded seconds in time order */
	static class Recording {
		int w, h;
		final List<long[]> secs = new ArrayList<>();
		boolean complete;

		synchronized boolean size(String res) {
			String[] f = res.substring(4).split("x");
			try {
				w = Integer.parseInt(f[0].trim());
				h = Integer.parseInt(f[1].trim());
			} catch (RuntimeException e) {
				return false;
			}
			return true;
		}

		synchronized void add(long[] r) {
			secs.add(r);
			notifyAll();
		}

		synchronized void finish() {
			complete = true;
			notifyAll();
		}

		/** forward: the first second from t on (after t when strict); rewind: the last up to t (before t when strict) */
		synchronized long[] find(long t, boolean forward, boolean strict) {
			if (forward) {
				for (long[] r : secs)
					if (r[0] > t || (r[0] == t && !strict))
						return r;
			} else {
				for (int i = secs.size() - 1; i >= 0; i--)
					if (secs.get(i)[0] < t || (secs.get(i)[0] == t && !strict))
						return secs.get(i);
			}
			return null;
		}

		synchronized long percent(int p) {
			if (secs.isEmpty())
				return -1;
			long first = secs.get(0)[0], last = secs.get(secs.size() - 1)[0];
			return first + (last - first) * Math.max(0, Math.min(p, 100)) / 100;
		}

		synchronized void waitMore(long ms) throws InterruptedException {
			if (!complete)
				wait(ms);
		}
	}

	/** a thread of the library; it counts in AVCPB_QueryThreadCount until it ends */
	abstract class Job extends Thread {
		final int ch;
		volatile boolean stopped;

		Job(int ch) {
			this.ch = ch;
			setDaemon(true);
		}

		void begin() {
			jobs.add(this);
			start();
		}

		void halt() {
			stopped = true;
			interrupt();
		}

		abstract void work() throws Exception;

		@Override
		public void run() {
			try {
				work();
			} catch (InterruptedException e) {
			} catch (Exception e) {
				failed(e);
			} finally {
				jobs.remove(this);
			}
		}

		void failed(Exception e) {
		}
	}

	/** draws one thumbnail per Interval seconds, as the caller set it up when the job began */
	private class Thumbs {
		final String dir = lib.OutFilePath, tag = lib.FileTag;
		final int every = Math.max(1, lib.Interval), w = lib.Width, h = lib.Height;
		long first = -1;

		void take(long[] r) throws IOException {
			if (first < 0)
				first = r[0];
			if ((r[0] - first) % every != 0)
				return;
			int sec = (int) Math.floorMod(r[0], 60L), min = (int) Math.floorMod(r[0] / 60, 60L);
			BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++)
					bi.setRGB(x, y, pixel((int) r[1], sec, min, x, y, w, h));
			String name = tag + "_" + r[0] + "_" + r[1] + ".jpg";
			ImageIO.write(bi, "jpg", new File(dir, name));
			report(0, 8, "Status=NORMAL\nFileSaved=" + name + "\n");
		}
	}

	/** reads the recorder's answer into the file, reporting its percent, data ranges and sound */
	private class Download extends Job {
		final HttpURLConnection conn;
		final String path;
		final Recording rec = new Recording();
		final Thumbs thumbs = lib.GTEnable == 1 ? new Thumbs() : null;

		Download(int ch, HttpURLConnection conn, String path) {
			super(ch);
			this.conn = conn;
			this.path = path;
		}

		@Override
		void halt() {
			super.halt();
			conn.disconnect();
		}

		@Override
		void work() throws Exception {
			long total = conn.getContentLengthLong(), got = 0, runStart = -1, last = -1;
			int percent = 0;
			boolean sound = false;
			StringBuilder line = new StringBuilder();
			try (InputStream in = new BufferedInputStream(conn.getInputStream()); Writer out = new FileWriter(path)) {
				for (int b; !stopped && (b = in.read()) != -1; ) {
					got++;
					if (total > 0 && got * 100 / total != percent && got < total) {
						percent = (int) (got * 100 / total);
						report(ch, 5, "Status=normal\nDVR.Percent=" + percent + "\n");
					}
					if (b != '\n') {
						line.append((char) b);
						continue;
					}
					out.write(line + "\n");
					out.flush();
					long[] r = record(line.toString());
					if (r == null && line.toString().startsWith("RES="))
						rec.size(line.toString());
					line.setLength(0);
					if (r == null)
						continue;
					if (r[0] != last + 1) {
						if (runStart >= 0)
							report(ch, 5, "Status=DataRange\nTime.Start=" + runStart + "\nTime.End=" + last + "\n");
						runStart = r[0];
					}
					last = r[0];
					if (r[2] == 1 && !sound) {
						sound = true;
						audioFormat();
						report(ch, 5, "Status=get_audio\n");
					}
					rec.add(r);
					if (thumbs != null)
						thumbs.take(r);
					pace();
				}
			}
			if (stopped)
				return;
			rec.finish();
			if (runStart < 0) {
				report(ch, 5, "Status=no_record_data\n");
				return;
			}
			report(ch, 5, "Status=DataRange\nTime.Start=" + runStart + "\nTime.End=" + last + "\n");
			report(ch, 5, "Status=normal\nDVR.Percent=100\n");
			report(ch, 5, "Status=download_end\nFile.Path=" + path + "\nDVR.Percent=100\n");
			if (thumbs != null)
				report(ch, 8, "Status=END\n");
		}

		@Override
		void failed(Exception e) {
			rec.finish();
			if (!stopped)
				report(ch, 5, "Status=download_fail\n");
		}
	}

	/** shows the recording one picture per recorded second, under the controls (guarded by this) */
	private class Player extends Job {
		final Recording rec;
		final String path;
		final boolean announce;
		boolean forward = true, paused, showOnce;
		volatile boolean audioOn;
		int speed, step, gen;
		long pos = Long.MIN_VALUE;

		Player(int ch, Recording rec, String path, boolean announce) {
			super(ch);
			this.rec = rec;
			this.path = path;
			this.announce = announce;
		}

		/** called with this held, after a control */
		void changed() {
			gen++;
			notifyAll();
		}

		@Override
		void work() throws Exception {
			if (announce && !announce())
				return;
			while (!stopped) {
				int g, st;
				boolean fwd, once, playing;
				long at;
				synchronized (this) {
					while (paused && step == 0 && !showOnce)
						wait();
					g = gen;
					st = step;
					once = showOnce;
					fwd = st != 0 ? st > 0 : forward;
					at = pos;
					playing = !paused;
					step = 0;
					showOnce = false;
				}
				long[] r = rec.find(at, fwd, st != 0);
				if (r == null) {
					if (fwd && !rec.complete) {
						rec.waitMore(200);
						continue;
					}
					if (!playing)
						continue;
					synchronized (this) {
						if (g != gen)
							continue;
						paused = true;
					}
					report(ch, fwd ? 1 : 2, "File.Path=" + path + "\n");
					continue;
				}
				synchronized (this) {
					if (g != gen)
						continue;
					pos = r[0];
				}
				show(r, playing && fwd && speed == 0 && audioOn);
				if (!playing)
					continue;
				long until = System.currentTimeMillis() + (playMsPerSecond >> speed);
				synchronized (this) {
					for (long left; g == gen && (left = until - System.currentTimeMillis()) > 0; )
						wait(left);
					if (g == gen)
						pos = r[0] + (fwd ? 1 : -1);
				}
			}
		}

		/** a file's ranges and sound, as a download reports them; false when it holds nothing */
		boolean announce() {
			if (rec.secs.isEmpty()) {
				report(ch, 5, "Status=no_record_data\n");
				return false;
			}
			long runStart = -1, last = -1;
			boolean sound = false;
			for (long[] r : rec.secs) {
				if (r[0] != last + 1) {
					if (runStart >= 0)
						report(ch, 5, "Status=DataRange\nTime.Start=" + runStart + "\nTime.End=" + last + "\n");
					runStart = r[0];
				}
				last = r[0];
				sound |= r[2] == 1;
			}
			report(ch, 5, "Status=DataRange\nTime.Start=" + runStart + "\nTime.End=" + last + "\n");
			if (sound) {
				audioFormat();
				report(ch, 5, "Status=get_audio\n");
			}
			return true;
		}

		void show(long[] r, boolean sound) {
			int w = rec.w, h = rec.h;
			synchronized (cb) {
				lib.nOutImageWidth = w;
				lib.nOutImageHeight = h;
				lib.nVideoType = 8;
				lib.bSubChannel = (byte) r[1];
				lib.stServerTime = RecorderStandIn.text(r[0]);
				lib.AVCPB_GetRawImage(ch, frame(r, w, h), w <= 320 ? 7 : w <= 640 ? 8 : w <= 1280 ? 9 : 12);
				if (sound && r[2] == 1) {
					ByteBuffer pcm = tone((int) r[1]);
					lib.AVCPB_GetRawAudio(ch, pcm.capacity(), pcm);
				}
			}
		}
	}
}
