/*
 * STAND-IN for the video recorder (a device on the network), not the real thing.
 * A small HTTP server on 127.0.0.1, on a port chosen when it starts, that answers the recorder CGIs
 * this app sends (Login.cgi, NetworkBk.cgi calculate_size, Capability.cgi, Config.cgi DVR.Camera.*)
 * and computes every answer from its Settings. It also serves /standin/RecordData: a span of
 * recording in this stand-in's own plain format, which the ffmpeg_jni stand-in (FfmpegJniStandIn)
 * downloads as the maker's library downloads from a recorder.
 */
package com.pelmetra.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RecorderStandIn {

	/** One stretch of recording on one channel, from start (included) to end (excluded), in the recorder's seconds (see epoch). */
	public static class Span {
		public final int channel;
		public final long start, end;
		public final boolean audio;

		public Span(int channel, long start, long end, boolean audio) {
			this.channel = channel;
			this.start = start;
			this.end = end;
			this.audio = audio;
		}
	}

	/** The recorder's state; it may be changed while the recorder runs. */
	public static class Settings {
		/** user name -> { password, user level } */
		public final Map<String, String[]> users = new LinkedHashMap<>();
		/** user levels that may not play back or back up */
		public final Set<String> noPlaybackLevels = new HashSet<>();
		/** titles of channel 1, 2, …; their number is the recorder's channel count */
		public final List<String> titles = new ArrayList<>();
		/** channels (1-based) fed by IP cameras */
		public final Set<Integer> ipChannels = new HashSet<>();
		public final List<Span> recordings = new ArrayList<>();
		/** the recorder's clock (its wall-clock time in the clock's zone): nothing is recorded from its "now" on */
		public volatile Clock clock = Clock.systemDefaultZone();
		/** free space on the recorder's disk, MB */
		public volatile long freeMB = 500000;
		/** resolution the channels record at */
		public volatile int width = 1280, height = 720;
		/** DVR, NVR, HYBRID or IPCAM */
		public volatile String type = "DVR";
		public volatile boolean sdCard = false;

		public synchronized Settings user(String name, String password, String level) {
			users.put(name, new String[] { password, level });
			return this;
		}

		public synchronized Settings denyPlayback(String level) {
			noPlaybackLevels.add(level);
			return this;
		}

		public synchronized Settings channels(String... channelTitles) {
			titles.clear();
			for (String t : channelTitles)
				titles.add(t);
			return this;
		}

		public synchronized Settings ipChannel(int ch) {
			ipChannels.add(ch);
			return this;
		}

		/** start and end as "yyyy/MM/dd HH:mm:ss" (the recorder's wall-clock time); end is excluded */
		public synchronized Settings record(int ch, String start, String end, boolean audio) {
			recordings.add(new Span(ch, epoch(start), epoch(end), audio));
			return this;
		}
	}

	private final Settings s;
	private HttpServer server;
	private ExecutorService pool;

	public RecorderStandIn(Settings settings) {
		s = settings;
	}

	public Settings settings() {
		return s;
	}

	public synchronized RecorderStandIn start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "recorder-stand-in");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(pool);
		server.createContext("/", this::handle);
		server.start();
		return this;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public synchronized void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	/**
	 * "yyyy/MM/dd HH:mm:ss" or "Y M D h m s" (six numbers, any separators) to the recorder's seconds
	 * since 1970: its wall-clock time counted as if it were UTC, as recorders count (and as
	 * PelmetraLib.getTimeFrom1970Secs reads them); -1 when not six numbers.
	 */
	public static long epoch(String text) {
		String[] f = text == null ? new String[0] : text.trim().split("\\D+");
		if (f.length != 6 || f[0].isEmpty())
			return -1;
		try {
			return LocalDateTime.of(Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]),
					Integer.parseInt(f[3]), Integer.parseInt(f[4]), Integer.parseInt(f[5])).toEpochSecond(ZoneOffset.UTC);
		} catch (RuntimeException e) {
			return -1;
		}
	}

	/** the recorder's seconds since 1970 to "yyyy/MM/dd HH:mm:ss" */
	public static String text(long epoch) {
		return LocalDateTime.ofEpochSecond(epoch, 0, ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss"));
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			int code = 200;
			String body = "";
			String[] user = login(ex.getRequestHeaders().getFirst("Authorization"));
			if (user == null) {
				ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"recorder\"");
				code = 401;
			} else {
				Map<String, String> q = query(ex.getRequestURI().getRawQuery());
				boolean mayPlay;
				synchronized (s) {
					mayPlay = !s.noPlaybackLevels.contains(user[1]);
					switch (ex.getRequestURI().getPath()) {
						case "/Login.cgi":
							body = loginCgi(user[1]);
							break;
						case "/cgi-bin/power/NetworkBk.cgi":
							body = "calculate_size".equals(q.get("action")) ? calculateSize(q) : null;
							code = !mayPlay ? 403 : body == null ? 400 : 200;
							break;
						case "/cgi-bin/nobody/Capability.cgi":
							body = "get".equals(q.get("action")) ? capability(q.get("channel")) : null;
							break;
						case "/cgi-bin/user/Config.cgi":
							body = "get".equals(q.get("action")) ? config(q.get("category")) : null;
							break;
						case "/standin/RecordData":
							body = recordData(q);
							code = !mayPlay ? 403 : body == null ? 400 : body.isEmpty() ? 404 : 200;
							break;
						default:
							code = 404;
					}
				}
				if (body == null && code == 200)
					code = 400;
			}
			byte[] b = (code == 200 ? body : "").getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/plain");
			ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
			if (b.length > 0) {
				OutputStream out = ex.getResponseBody();
				out.write(b);
			}
		} finally {
			ex.close();
		}
	}

	/** { name, level } of the Basic auth user, or null */
	private String[] login(String auth) {
		if (auth == null || !auth.startsWith("Basic "))
			return null;
		String up;
		try {
			up = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
		int i = up.indexOf(':');
		if (i < 0)
			return null;
		synchronized (s) {
			String[] u = s.users.get(up.substring(0, i));
			if (u == null || !u[0].equals(up.substring(i + 1)))
				return null;
			return new String[] { up.substring(0, i), u[1] };
		}
	}

	private String loginCgi(String level) {
		return "Video-NbrOfSources=" + s.titles.size() + "\n"
				+ "Device-Type=" + s.type + "\n"
				+ "SD-Card=" + (s.sdCard ? "YES" : "NO") + "\n"
				+ "User-Level=" + level + "\n"
				+ "DVR-Time=" + text(now()) + "\n"
				+ "HDD-Free=" + s.freeMB + "\n";
	}

	/** bytes of the asked channel's recording in the span at the asked (or the recorded, if lower) resolution */
	private String calculateSize(Map<String, String> q) {
		long from = epoch(q.get("start_time")), to = epoch(q.get("end_time"));
		int ch = num(q.get("ch"));
		if (from < 0 || to < 0 || ch < 1)
			return null;
		int w = res(num(q.get("MaxResolution-X")), s.width), h = res(num(q.get("MaxResolution-Y")), s.height);
		return "Total_Size=" + recordedSeconds(ch, from, to) * bytesPerSecond(w, h) + "\n";
	}

	/** how many seconds of ch in [from, to) before the recorder's now are recorded (counted by span, so long spans cost nothing) */
	private long recordedSeconds(int ch, long from, long to) {
		List<long[]> parts = new ArrayList<>();
		long end = Math.min(to, now());
		for (Span sp : s.recordings)
			if (sp.channel == ch && Math.max(from, sp.start) < Math.min(end, sp.end))
				parts.add(new long[] { Math.max(from, sp.start), Math.min(end, sp.end) });
		parts.sort((a, b) -> Long.compare(a[0], b[0]));
		long n = 0, upTo = Long.MIN_VALUE;
		for (long[] p : parts) {
			n += Math.max(0, p[1] - Math.max(p[0], upTo));
			upTo = Math.max(upTo, p[1]);
		}
		return n;
	}

	private String capability(String channels) {
		Set<Integer> asked = new HashSet<>();
		if (channels != null)
			for (String n : channels.split("\\D+"))
				if (!n.isEmpty())
					asked.add(Integer.parseInt(n));
		StringBuilder b = new StringBuilder();
		for (int ch = 1; ch <= s.titles.size(); ch++)
			if (asked.isEmpty() || asked.contains(ch))
				b.append("Capability.Video.SourceType.CH").append(ch).append('=')
						.append(s.ipChannels.contains(ch) ? "IP" : "ANALOG").append('\n');
		return b.toString();
	}

	/** the keys of a category ("X.*") or one key */
	private String config(String category) {
		if (category == null)
			return null;
		StringBuilder b = new StringBuilder();
		for (int ch = 1; ch <= s.titles.size(); ch++) {
			String key = "DVR.Camera.CH" + ch + ".Title";
			if (category.endsWith(".*") ? key.startsWith(category.substring(0, category.length() - 1)) : key.equals(category))
				b.append(key).append('=').append(s.titles.get(ch - 1)).append('\n');
		}
		return b.toString();
	}

	/**
	 * /standin/RecordData?ch=&start=&end=&w=&h= (start, end in the recorder's seconds, end excluded):
	 * "RES=<w>x<h>" and then one line "<second> <channel> <1 with sound, else 0>" per
	 * recorded second; "" when the span holds no recording of the channel.
	 */
	private String recordData(Map<String, String> q) {
		int ch = num(q.get("ch"));
		long from = lnum(q.get("start")), to = lnum(q.get("end"));
		if (ch < 1 || from < 0 || to < 0)
			return null;
		TreeMap<Long, Boolean> secs = recorded(ch, from, to);
		if (secs.isEmpty())
			return "";
		StringBuilder b = new StringBuilder();
		b.append("RES=").append(res(num(q.get("w")), s.width)).append('x').append(res(num(q.get("h")), s.height)).append('\n');
		for (Map.Entry<Long, Boolean> e : secs.entrySet())
			b.append(e.getKey()).append(' ').append(ch).append(' ').append(e.getValue() ? 1 : 0).append('\n');
		return b.toString();
	}

	/** the recorded seconds of ch in [from, to) before the recorder's now, each with whether it has sound */
	private TreeMap<Long, Boolean> recorded(int ch, long from, long to) {
		TreeMap<Long, Boolean> secs = new TreeMap<>();
		long end = Math.min(to, now());
		for (Span sp : s.recordings)
			if (sp.channel == ch)
				for (long t = Math.max(from, sp.start); t < Math.min(end, sp.end); t++)
					secs.put(t, sp.audio || secs.getOrDefault(t, false));
		return secs;
	}

	/** the recorder's clock in its seconds */
	private long now() {
		return LocalDateTime.now(s.clock).toEpochSecond(ZoneOffset.UTC);
	}

	/** the asked resolution, or the recorded one when none or a higher one is asked */
	private static int res(int asked, int recorded) {
		return asked > 0 && asked < recorded ? asked : recorded;
	}

	/** what one recorded second takes at w x h (about 2 bits a pixel) */
	private static long bytesPerSecond(int w, int h) {
		return (long) w * h / 4;
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> m = new HashMap<>();
		if (raw != null)
			for (String p : raw.split("&")) {
				int i = p.indexOf('=');
				m.put(URLDecoder.decode(i < 0 ? p : p.substring(0, i), StandardCharsets.UTF_8),
						i < 0 ? "" : URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
			}
		return m;
	}

	private static int num(String v) {
		return (int) lnum(v);
	}

	private static long lnum(String v) {
		try {
			return Long.parseLong(v.trim());
		} catch (RuntimeException e) {
			return -1;
		}
	}
}
