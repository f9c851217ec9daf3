/*
 * Plays back a saved cloud device from the device list; its login goes through NattStandIn instead
 * of a direct address. setUp speeds up FfmpegJniStandIn, starts a recorder and saves the device
 * under UUID. Each test then registers that UUID with the recorder's port, or leaves it unknown.
 * The NATT path writes static fields on LiveViewMobile, DeviceList and PlaybackDownload that
 * outlive the test, so tearDown resets them after the playback library is released.
 */
package com.pelmetra.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.pelmetra.avtechdvr.DeviceList;
import com.pelmetra.avtechdvr.LiveViewMobile;
import com.pelmetra.avtechdvr.PlaybackList;
import com.pelmetra.avtechdvr.R;
import com.pelmetra.host.AppDriver;
import com.pelmetra.host.AppStart;
import com.pelmetra.host.FfmpegJniStandIn;
import com.pelmetra.host.NattStandIn;
import com.pelmetra.host.RecorderStandIn;
import com.pelmetra.playback.PlaybackDownload;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.Socket;

/** A saved cloud device played back from the device list: TryLogin logs in through NATT (the stand-in). */
@RunWith(RobolectricTestRunner.class)
public class CloudLoginTest {
	/**
	 * The same key is saved as the device's id in setUp, registered by the tests and forgotten in
	 * tearDown.
	 */
	private static final String UUID = "SHOP-CLOUD-0001";
	private final AppDriver app = new AppDriver();
	private RecorderStandIn rec;
	private PlaybackDownload pd;

	@Before
	public void setUp() throws Exception {
		// At 20 ms per recorded second, playback runs fifty times faster, so ten shown seconds
		// take about 200 ms.
		FfmpegJniStandIn.playMsPerSecond = 20;
		rec = app.startRecorder(new RecorderStandIn.Settings().user("admin", "admin", "SUPERVISOR").channels("Door", "Till")
				.record(1, "2024/05/01 10:00:00", "2024/05/01 10:01:00", false));
		AppStart.saveCloudDevice(app.ctx, "Shop (cloud)", UUID, "DVR", "2");
	}

	@After
	public void tearDown() {
		if (pd != null && !pd.isFinishing())
			pd.finish();
		app.waitUntil(() -> PlaybackDownload.PbLibReleased, 10000);	// the next start waits for it
		app.close();
		NattStandIn.forget(UUID);
		FfmpegJniStandIn.playMsPerSecond = 1000;
		// These fields are static and shared by every test in the run; leftover values would let a
		// later wait on them succeed at once.
		LiveViewMobile.nattCurrentRemainingTime = LiveViewMobile.nattCurrentRemainingQuota = LiveViewMobile.nattMyRemainingQuota = 0;
		LiveViewMobile.nattEvent = 0;
		DeviceList.nattRemainingTime = 0;
		PlaybackDownload.isLiveOONATTConnected = false;
	}

	private PlaybackDownload play() {
		PlaybackList pl = app.openDevice(app.startDeviceList(), 0);
		app.setSpan(pl, 1, "2024/05/01 10:00:00", "2024/05/01 10:01:00");
		return pd = app.play(pl);
	}

	private static boolean accepts(int port) {
		// A connection that is accepted means something listens on the port; any exception, such
		// as a refused connection, counts as no listener.
		try (Socket s = new Socket("127.0.0.1", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Test
	public void cloudDevicePlaysBackThroughNattAndClosingClosesItsSocket() {
		NattStandIn.register(UUID, rec.port());
		play();
		TextView time = (TextView) pd.findViewById(R.id.tvPlaybackTime);
		// Comparing the text works because the fixed-width date format sorts the same way as the
		// times it shows.
		app.waitUntil(() -> time.getText().toString().compareTo("2024/05/01 10:00:10") >= 0, 15000);
		// The port the app used differs from the recorder's, so a listener set up for this session
		// must be open while playing and gone once the screen is left.
		int port = Integer.parseInt(PlaybackDownload.o.Port);
		assertEquals(3, PlaybackDownload.o.LoginMethod);
		assertNotEquals(rec.port(), port);
		assertTrue(accepts(port));

		pd.findViewById(R.id.ivBack).performClick();
		// The flag turns false only after the close has run off the main thread, so the probe
		// waits for it.
		app.waitUntil(() -> !PlaybackDownload.isLiveOONATTConnected, 10000);
		assertFalse(accepts(port));
	}

	@Test
	public void unknownUuidEndsInCloudTryFailed() {
		// No register call here, so NattStandIn does not know the UUID, and the screen closes with
		// the download-failed toast.
		play();
		app.waitUntil(pd::isFinishing, 10000);
		assertEquals(app.ctx.getString(R.string.downFail), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void relayFiguresReachLiveViewMobileAndDeviceList() {
		NattStandIn.Device d = NattStandIn.register(UUID, rec.port());
		// The device is set to udt off with a 600 s time limit, so the remaining time reported to
		// both screens can only count down from 600.
		d.udt = false;
		d.timeLimit = 600;
		play();
		// The quota must be set and below 2^30, so an unset or huge value fails the wait.
		app.waitUntil(() -> LiveViewMobile.nattCurrentRemainingQuota > 0 && LiveViewMobile.nattCurrentRemainingQuota < 1L << 30, 15000);
		assertTrue(LiveViewMobile.nattCurrentRemainingTime > 0 && LiveViewMobile.nattCurrentRemainingTime <= 600);
		assertTrue(DeviceList.nattRemainingTime > 0 && DeviceList.nattRemainingTime <= 600);
		// The user's remaining quota must have fallen below NattStandIn.accountQuota after
		// playing.
		assertTrue(LiveViewMobile.nattMyRemainingQuota < NattStandIn.accountQuota);
		assertEquals(0, LiveViewMobile.nattEvent);
	}
}
