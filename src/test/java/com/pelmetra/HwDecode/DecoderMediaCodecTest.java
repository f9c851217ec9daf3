/*
 * Tests DecoderMediaCodec under Robolectric, with MediaCodec shadowed by DeviceCodec. It checks a
 * surface that never becomes valid, configure failures, busy input buffers, a surface swap before
 * the codec exists, releasing the instance during a decode, and NV21 to ARGB conversion. Each test
 * registers a fake H.264 decoder with codec(), sets up a slot with decoderInit, feeds frames and
 * joins that slot's thread. tearDown stops every slot, releases the instance and resets
 * DeviceCodec's static state so no test leaks into the next.
 */
package com.pelmetra.HwDecode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/** The hardware decoder's slots, each fed by PBJNILib and run by its own thread over a MediaCodec. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DecoderMediaCodecTest.DeviceCodec.class)
public class DecoderMediaCodecTest {

	/** a codec as a device has it: flush fails before start; it counts releases, and can be held busy or slow to create */
	@Implements(MediaCodec.class)
	public static class DeviceCodec extends ShadowMediaCodec {
		/**
		 * Static because each codec gets its own shadow instance; the count covers every codec in
		 * a test and is reset in tearDown.
		 */
		static final AtomicInteger released = new AtomicInteger();
		/**
		 * Each dequeue call decrements this counter and gets -1 (no buffer) while the counter was
		 * positive. Once it reaches 0 or below, dequeues go through to the real shadow.
		 */
		static final AtomicInteger busyInputs = new AtomicInteger();
		/**
		 * The codec constructor waits on this latch for up to 5 s, which lets a test hold off
		 * codec creation. A count of 0 lets construction go ahead at once.
		 */
		static volatile CountDownLatch mayCreate = new CountDownLatch(0);
		private volatile boolean started;

		@Override @Implementation
		protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
			await(mayCreate);
			super.__constructor__(name, nameIsType, encoder);
		}
		@Override @Implementation
		protected void native_start() { super.native_start(); started = true; }
		@Override @Implementation
		protected void native_flush() {
			// Models a device that throws on a flush before start; the configure-failure test
			// relies on the codec still being released afterwards.
			if (!started) throw new IllegalStateException("flush before start");
			super.native_flush();
		}
		@Override @Implementation
		protected int native_dequeueInputBuffer(long timeoutUs) {
			return busyInputs.getAndDecrement() > 0 ? -1 : super.native_dequeueInputBuffer(timeoutUs);
		}
		@Implementation
		protected void native_release() { released.incrementAndGet(); }
	}

	private final AtomicReference<Surface> configuredOn = new AtomicReference<>();
	private final DecoderMediaCodec dmc = DecoderMediaCodec.getInstance(1);

	private void codec(RuntimeException onConfigure) {
		// Registers an H.264 decoder with 1024-byte input and output buffers whose processing
		// copies input to output. It records the configure surface first, then throws onConfigure
		// if one is given.
		ShadowMediaCodec.addDecoder(DecoderMediaCodec.MIME_TYPE_H264, new ShadowMediaCodec.CodecConfig(1024, 1024,
				new ShadowMediaCodec.CodecConfig.Codec() {
					@Override public void process(ByteBuffer in, ByteBuffer out) { out.put(in); }
					@Override public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
						configuredOn.set(surface);
						if (onConfigure != null) throw onConfigure;
					}
				}));
	}

	private static Surface surface(boolean valid) {
		Surface s = new Surface(new SurfaceTexture(0));
		// A released Surface reports itself as not valid, which is the state the first test needs.
		if (!valid) s.release();
		return s;
	}

	private int frame(boolean key) {
		// Sends one 8-byte frame to slot 0 at 64×48. Tests expect a return of 1 when the frame is
		// accepted.
		return dmc.decoderDecode(0, ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x65, 1, 2, 3}), 8, key, 64, 48);
	}

	private Thread slotThread(int slot) {
		return dmc.decThread[slot];
	}

	private static void await(CountDownLatch latch) {
		try {
			// The latch wait is capped at 5 s, and a timeout is not reported.
			latch.await(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	@After
	public void tearDown() throws InterruptedException {
		// The thread is read before DecoderStopAll so it can still be joined afterwards, whatever
		// the stop does to the slot.
		Thread running = slotThread(0);
		dmc.DecoderStopAll(true);
		if (running != null) running.join(2000);
		DecoderMediaCodec.ReleaseInstance();
		// cb is static, so it is cleared to keep one test's callback from firing in the next.
		DecoderMediaCodec.cb = null;
		ShadowMediaCodec.clearCodecs();
		DeviceCodec.released.set(0);
		DeviceCodec.busyInputs.set(0);
		DeviceCodec.mayCreate = new CountDownLatch(0);
	}

	@Test
	public void aSlotWhoseSurfaceNeverTurnsValidFreesItsCodecAndItsFeeder() throws Exception {
		codec(null);
		dmc.decoderInit(0, surface(false), 1);
		for (int i = 0; i < 3; i++)
			assertEquals(1, frame(true));
		// the queue is full, and the thread gives up on the surface after about two seconds
		Thread feeder = new Thread(() -> frame(true));
		feeder.start();
		feeder.join(5000);
		// The fourth frame must return once the thread gives up, not hang on the full queue.
		assertFalse("the fourth frame still waits for a thread that gave up", feeder.isAlive());
		slotThread(0).join(5000);
		assertTrue(dmc.errorFlag);
		// The slot must end with its error flag set and its codec released exactly once.
		assertEquals(1, DeviceCodec.released.get());
	}

	@Test
	public void aCodecThatFailsToConfigureIsReleased() throws Exception {
		codec(new IllegalStateException("no such profile"));
		dmc.decoderInit(0, surface(true), 1);
		// Even a non-key frame leads to codec creation and configure, which then fails.
		frame(false);
		slotThread(0).join(5000);
		assertEquals(1, DeviceCodec.released.get());

		// a codec left unconfigured by any other failure cannot flush, and is released all the same
		DeviceCodec.released.set(0);
		codec(new IllegalArgumentException("bad format"));
		dmc.decoderInit(1, surface(true), 1);
		// straight to the slot: the wrapper refuses every slot once one has failed
		dmc.DecoderDecode(1, ByteBuffer.wrap(new byte[8]), 8, false, 64, 48);
		slotThread(1).join(5000);
		assertEquals(1, DeviceCodec.released.get());
	}

	@Test
	public void busyInputBuffersOnlyDelayTheFrame() throws Exception {
		codec(null);
		CountDownLatch shown = new CountDownLatch(1);
		dmc.SetCallback(slot -> shown.countDown());
		// The first input dequeue finds no buffer; the frame must still reach the callback without
		// an error.
		DeviceCodec.busyInputs.set(1);
		dmc.decoderInit(0, surface(true), 1);
		assertEquals(1, frame(true));
		assertTrue(shown.await(5, TimeUnit.SECONDS));
		assertFalse(dmc.errorFlag);
	}

	/**
	 * The timeout bounds the polling loop below if configure never runs.
	 */
	@Test(timeout = 5000)
	public void aSurfaceSwitchedBeforeTheCodecExistsIsTheOneItDrawsOn() throws Exception {
		codec(null);
		// Holding creation back makes setSlotSurface run before the codec exists.
		DeviceCodec.mayCreate = new CountDownLatch(1);
		dmc.decoderInit(0, surface(true), 1);
		frame(false);
		Surface moved = surface(true);
		dmc.setSlotSurface(0, moved);
		DeviceCodec.mayCreate.countDown();
		while (configuredOn.get() == null) Thread.sleep(10);
		assertFalse(dmc.errorFlag);
		assertSame(moved, configuredOn.get());
	}

	@Test
	public void releasingTheInstanceUnderARunningThreadDoesNotCrashIt() throws Exception {
		codec(null);
		CountDownLatch shown = new CountDownLatch(1), released = new CountDownLatch(1);
		// The callback keeps the decoder thread inside the callback until after ReleaseInstance,
		// so the release happens while the thread is still running.
		dmc.SetCallback(slot -> { shown.countDown(); await(released); });
		dmc.decoderInit(0, surface(true), 1);
		frame(true);
		frame(true);
		await(shown);
		AtomicReference<Throwable> crash = new AtomicReference<>();
		Thread t = slotThread(0);
		// Any exception thrown on the slot thread after the release is captured here, and the test
		// requires none.
		t.setUncaughtExceptionHandler((th, e) -> crash.set(e));
		DecoderMediaCodec.ReleaseInstance();
		released.countDown();
		t.join(500);
		assertNull(crash.get());
	}

	@Test
	public void nv21ChromaGoesToTheRightChannels() {
		// 4x2 pixels of grey luma, then two V,U pairs: V well above its midpoint, U at it
		byte[] nv21 = {(byte) 128, (byte) 128, (byte) 128, (byte) 128, (byte) 128, (byte) 128, (byte) 128, (byte) 128,
				(byte) 228, (byte) 128, (byte) 228, (byte) 128};
		int[] argb = DecoderMediaCodec.convertYUV420_NV21toRGB8888(nv21, 4, 2);
		// red 128 + 1.402 * 100 clamps to 255, green 128 - 0.714 * 100, blue stays 128 (blue in bits 16-23)
		assertEquals(0xff000000 | (128 << 16) | (57 << 8) | 255, argb[0]);
		// The last pixel uses the second chroma pair, which matches the first pair, so it must
		// equal pixel 0.
		assertEquals(argb[0], argb[7]);
	}
}
