/*
 * A plain holder that PlaybackDownloadBase.getEditTime fills in. startTime and endTime stay null
 * whenever seconds is left at 0.
 */
package com.pelmetra.playback;

import java.util.Calendar;

/**
 * The span chosen with the timeline's edit range: its ends and its length in seconds (0 or less
 * when no range is set).
 */
public class PlaybackTVideoFile {
	public int seconds = 0;
	public Calendar startTime;
	public Calendar endTime;
}
