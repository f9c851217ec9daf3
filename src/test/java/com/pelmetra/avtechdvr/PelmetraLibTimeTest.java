/*
 * Pins how PelmetraLib reads and writes time text. isStartEndRange returns 0 only when both texts
 * parse in full and the end is strictly after the start. addSecond shifts text by whole seconds.
 * The epoch conversions keep the recorder's wall clock apart from the phone's zone. One test
 * changes the JVM's default zone, and tearDown restores it.
 */
package com.pelmetra.avtechdvr;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

/** The recorder's times against the phone's: the range rule and the conversions playback rests on. */
@RunWith(RobolectricTestRunner.class)
public class PelmetraLibTimeTest {
	/**
	 * Captured when the test object is built, before any setDefault, so tearDown can restore it
	 * for later tests.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
	}

	@Test
	public void rangeIsRefusedUnlessTheEndComesAfterTheStart() {
		assertEquals(0, PelmetraLib.isStartEndRange("2024/05/01 10:00:00", "2024/05/01 10:00:01"));
		assertEquals(1, PelmetraLib.isStartEndRange("2024/05/01 10:00:00", "2024/05/01 10:00:00"));
		assertEquals(1, PelmetraLib.isStartEndRange("2024/05/01 10:00:00", "2024/04/30 23:00:00"));
		// A date without its time does not parse, so it is refused with 1, the same as a backward
		// range.
		assertEquals(1, PelmetraLib.isStartEndRange("2024/05/01", "2024/05/01 10:00:00"));
		// playback starts 3 s early, over midnight and month ends alike
		assertEquals("2024/04/30 23:59:58", PelmetraLib.addSecond("2024/05/01 00:00:01", -3));
	}

	@Test
	public void recorderSecondsMeanItsWallClockWhereverThePhoneIs() {
		// 2024/03/31 02:30 does not exist on a Berlin phone's clock; the recorder's does
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		long rec = 1711852200L;	// the recorder's 2024/03/31 02:30:00
		assertEquals("2024/03/31 02:30:00", PelmetraLib.getTimeFrom1970Secs("" + rec));
		assertEquals("2024/03/31 02:30:00", PelmetraLib.addSecond("2024/03/31 02:29:59", 1));
		// the phone's epoch of a recorder time, and back to the text the recorder is asked for
		long phone = PelmetraLib.getTimeInMillisReal(1714557600L) / 1000;	// 2024/05/01 10:00:00
		// In May, Berlin runs two hours ahead of UTC, so the phone's epoch for the same wall time
		// is 7200 s smaller; the two conversions below must map that value back to the same text.
		assertEquals(1714557600L - 2 * 3600, phone);
		assertEquals("2024/05/01 10:00:00", PelmetraLib.getTimeFrom1970SecsReal(phone));
		assertEquals(phone * 1000, PelmetraLib.getCalendar("2024/05/01 10:00:00").getTimeInMillis());
	}
}
