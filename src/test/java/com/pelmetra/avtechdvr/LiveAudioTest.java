/*
 * Checks that LiveAudio plays PCM through its AudioTrack byte for byte and in the order given, and
 * that release tears the track down. A ShadowAudioTrack listener copies every write into a buffer
 * that the test shares with the audio thread. The test polls that buffer, because the writes
 * arrive off the test thread. addAudioDataListener is a static registration that would outlive the
 * test, so tearDown removes the listener again.
 */
package com.pelmetra.avtechdvr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class LiveAudioTest
{
	/**
	 * The audio thread writes this buffer and the test reads it, so both sides lock on it.
	 */
	private final ByteArrayOutputStream written = new ByteArrayOutputStream();
	private final ShadowAudioTrack.OnAudioDataWrittenListener listener =
			(track, data, format) -> { synchronized (written) { written.write(data, 0, data.length); } };

	@After
	public void tearDown()
	{
		ShadowAudioTrack.removeAudioDataListener(listener);
	}

	@Test
	public void playsPcmInOrderAndReleaseStops() throws Exception
	{
		// The listener is registered before init, so no write to the new track is missed.
		ShadowAudioTrack.addAudioDataListener(listener);
		LiveAudio audio = new LiveAudio();
		// a recording's sound: 8 kHz, 16 bits, 320-byte frames
		audio.init(8000, 16, 320);
		AudioTrack track = audio.at;
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());

		// Packet p holds the bytes p*7+i, so packet 1 starts at 7 and packet 2 at 14; a dropped or
		// reordered packet changes the expected image.
		byte[] expected = new byte[3 * 320];
		for (int p = 0; p < 3; p++)
		{
			byte[] pcm = new byte[320];
			for (int i = 0; i < pcm.length; i++)
				pcm[i] = (byte) (p * 7 + i);
			System.arraycopy(pcm, 0, expected, p * 320, 320);
			audio.playAudio(pcm, pcm.length);
		}
		// Waits up to 5 s for all 960 bytes, since they reach the track from another thread.
		long until = System.currentTimeMillis() + 5000;
		while (written.size() < expected.length && System.currentTimeMillis() < until)
			Thread.sleep(10);
		synchronized (written) { assertArrayEquals(expected, written.toByteArray()); }

		audio.release();
		// The track's state changes as soon as release returns, but the field is cleared later, so
		// the loop below polls it.
		assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
		until = System.currentTimeMillis() + 5000;
		while (audio.at != null && System.currentTimeMillis() < until)
			Thread.sleep(10);
		assertNull(audio.at);
		audio.playAudio(new byte[4], 4); // dropped once released
	}
}
