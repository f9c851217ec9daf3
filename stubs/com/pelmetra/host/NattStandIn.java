/*
 * STAND-IN for the maker's NAT traversal library NATT (behind NATTJNILib's native methods) and the
 * relay servers it reaches, not the real thing: a Robolectric shadow of NATTJNILib. Its setting is a
 * registry held here: a cloud device's uuid -> the address of its recorder (the recorder stand-in on
 * 127.0.0.1), whether it is reachable by UDT or only through relay, its captcha and relay allowance.
 * The "virtual server port" of a connected uuid is a local TCP relay on 127.0.0.1 (port chosen when
 * it opens) that forwards to that recorder; what goes through a relay connection counts against the
 * device's and the account's quota, which it reports through NATTJNILib's InfoCB.
 */
package com.pelmetra.host;

import com.pelmetra.NATT.NATTJNILib;
import com.pelmetra.NATT.NattResult;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

@Implements(value = NATTJNILib.class, isInAndroidSdk = false)
public class NattStandIn {

	/** a cloud device as the relay knows it */
	public static class Device {
		public final String host;
		public final int port;
		/** reachable by UDT (peer to peer); false: only through relay */
		public volatile boolean udt = true;
		/** when set, a connect needs szCAPTCHAInput to be this */
		public volatile String captcha;
		/** relay bytes the device has left */
		public final AtomicLong quota = new AtomicLong(1L << 30);
		/** seconds a connection may last */
		public volatile long timeLimit = 3600;

		Device(String host, int port) {
			this.host = host;
			this.port = port;
		}
	}

	/** relay bytes each account may use */
	public static volatile long accountQuota = 1L << 30;

	private static final Map<String, Device> devices = new ConcurrentHashMap<>();
	private static final Map<String, Long> accountUsed = new ConcurrentHashMap<>();
	private static final Map<String, Conn> conns = new ConcurrentHashMap<>();
	private static final Map<String, Relay> relays = new ConcurrentHashMap<>();

	@RealObject
	private NATTJNILib natt;

	/** Registers a cloud device whose recorder listens on 127.0.0.1:port. */
	public static Device register(String uuid, int port) {
		Device d = new Device("127.0.0.1", port);
		devices.put(uuid, d);
		return d;
	}

	/** Forgets a device and closes its relay. */
	public static void forget(String uuid) {
		devices.remove(uuid);
		close(uuid);
	}

	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected int Init() {
		natt.errString = "";
		return 1;
	}

	/** Connects to szTargetHostName as szAccount: 48 by UDT, 50 by relay, 15 unknown uuid, 17 wrong captcha, -1 when the allowed way can't reach it. */
	@Implementation
	protected int HostNameConnect() {
		natt.errNo = connect(natt.szTargetHostName, natt.szAccount, natt.szCAPTCHAInput, natt.nConnectType);
		return natt.errNo;
	}

	@Implementation
	protected NattResult HostNameConnectEx(String uuid, String nattID, String nattPWD, String tokenID, String captcha, String captchaKey,
			String defaultServerAddr, int targetPort, int NeedVirtualPort, int IsRegister, int TryConnectionType) {
		NattResult r = new NattResult();
		r.errNo = r.result = connect(uuid, nattID, captcha, TryConnectionType);
		if (r.errNo == 48 || r.errNo == 50) {
			r.nLastConnectedType = r.errNo;
			if (NeedVirtualPort == 1)
				r.nConnectedPort = port(uuid);
		}
		return r;
	}

	/** the local port that reaches szTargetHostName's recorder; -1 when it is not connected */
	@Implementation
	protected int GetVirtualServerPortForHostName() {
		return port(natt.szTargetHostName);
	}

	/** 1 when szTargetHostName's connection was open and is closed now, else 0 */
	@Implementation
	protected int CloseNATSocketForHostName() {
		return close(natt.szTargetHostName) ? 1 : 0;
	}

	@Implementation
	protected int CloseAllNATSocket() {
		for (String uuid : conns.keySet())
			close(uuid);
		return 1;
	}

	private int connect(String uuid, String account, String captcha, int tryType) {
		Device d = uuid == null ? null : devices.get(uuid);
		if (d == null)
			return 15;
		if (d.captcha != null && !d.captcha.equals(captcha))
			return 17;
		int type = (tryType & 2) != 0 && d.udt ? 48 : (tryType & 1) != 0 ? 50 : -1;
		if (type < 0)
			return -1;
		Conn c = new Conn(natt, uuid, d, String.valueOf(account), type);
		conns.put(uuid, c);
		c.info();
		return type;
	}

	private static synchronized int port(String uuid) {
		if (uuid == null || !conns.containsKey(uuid))
			return -1;
		Relay r = relays.get(uuid);
		if (r == null) {
			try {
				r = new Relay(uuid);
			} catch (IOException e) {
				return -1;
			}
			relays.put(uuid, r);
			r.start();
		}
		return r.ss.getLocalPort();
	}

	private static synchronized boolean close(String uuid) {
		if (uuid == null)
			return false;
		Relay r = relays.remove(uuid);
		if (r != null)
			r.close();
		return conns.remove(uuid) != null;
	}

	private static void close(java.io.Closeable c) {
		try {
			c.close();
		} catch (IOException e) {
		}
	}

	/** one connected uuid */
	private static class Conn {
		final NATTJNILib natt;
		final String uuid, account;
		final Device dev;
		final int type;
		final long since = System.currentTimeMillis();

		Conn(NATTJNILib natt, String uuid, Device dev, String account, int type) {
			this.natt = natt;
			this.uuid = uuid;
			this.dev = dev;
			this.account = account;
			this.type = type;
		}

		long timeLeft() {
			return Math.max(0, dev.timeLimit - (System.currentTimeMillis() - since) / 1000);
		}

		boolean usable() {
			return timeLeft() > 0 && (type == 48 || dev.quota.get() > 0);
		}

		/** relay traffic uses up the device's and the account's quota */
		void count(int n) {
			if (type == 50) {
				dev.quota.addAndGet(-n);
				accountUsed.merge(account, (long) n, Long::sum);
			}
		}

		/** InfoCB(QoA, host name, remaining time, remaining quota, my remaining quota, event) */
		void info() {
			long rt = timeLeft(), rq = Math.max(0, dev.quota.get());
			long mrq = Math.max(0, accountQuota - accountUsed.getOrDefault(account, 0L));
			int ev = rq == 0 ? NATTJNILib.LINE_DROP_EVENT_OUTOFQUOTA : rt == 0 ? NATTJNILib.LINE_DROP_EVENT_TIMEOUT : NATTJNILib.LINE_DROP_EVENT_NORMAL;
			ReflectionHelpers.callInstanceMethod(natt, "InfoCB",
					ClassParameter.from(String.class, type == 48 ? "UDT" : "RELAY"), ClassParameter.from(String.class, uuid),
					ClassParameter.from(long.class, rt), ClassParameter.from(long.class, rq),
					ClassParameter.from(long.class, mrq), ClassParameter.from(int.class, ev));
		}
	}

	/** the virtual server port of one uuid: forwards each local connection to its recorder */
	private static class Relay extends Thread {
		final String uuid;
		final ServerSocket ss = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		final List<Socket> open = new CopyOnWriteArrayList<>();

		Relay(String uuid) throws IOException {
			this.uuid = uuid;
			setDaemon(true);
		}

		@Override
		public void run() {
			while (!ss.isClosed()) {
				final Socket a;
				try {
					a = ss.accept();
				} catch (IOException e) {
					return;
				}
				final Conn c = conns.get(uuid);
				if (c == null || !c.usable()) {
					NattStandIn.close(a);
					if (c != null)
						c.info();
					continue;
				}
				final Socket b;
				try {
					b = new Socket(c.dev.host, c.dev.port);
				} catch (IOException e) {
					NattStandIn.close(a);
					continue;
				}
				open.add(a);
				open.add(b);
				final AtomicInteger ends = new AtomicInteger(2);
				Runnable done = () -> {
					if (ends.decrementAndGet() == 0) {
						open.remove(a);
						open.remove(b);
						c.info();
					}
				};
				pump(a, b, c, done);
				pump(b, a, c, done);
			}
		}

		void close() {
			NattStandIn.close(ss);
			for (Socket s : open)
				NattStandIn.close(s);
		}

		private static void pump(final Socket from, final Socket to, final Conn c, final Runnable done) {
			Thread t = new Thread(() -> {
				byte[] buf = new byte[8192];
				try {
					InputStream in = from.getInputStream();
					OutputStream out = to.getOutputStream();
					for (int n; (n = in.read(buf)) > 0; ) {
						out.write(buf, 0, n);
						c.count(n);
					}
				} catch (IOException e) {
				} finally {
					NattStandIn.close(from);
					NattStandIn.close(to);
					done.run();
				}
			});
			t.setDaemon(true);
			t.start();
		}
	}
}
