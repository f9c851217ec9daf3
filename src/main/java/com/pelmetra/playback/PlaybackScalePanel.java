/*
 * Holds the centre time mTimeSec, the recorded spans and the edit ends, all in epoch seconds. xOf
 * and secAt convert between seconds and pixels relative to the centre line, and clamp bounds every
 * time the user can produce. onTouchEvent runs a small state machine on each gesture: a handle
 * chosen at touch-down, a timeline drag begun once the slop is passed, and cleanup on up or
 * cancel. setScrollToTime stays locked out until that cleanup, so playback cannot pull the
 * timeline from under a finger.
 */
package com.pelmetra.playback;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * The playback timeline. WINDOW_SECONDS span the view's width and the time under the centre line
 * is the selected one. Dragging sideways moves the timeline under that line (a finger moved dx
 * pixels to the right goes dx * WINDOW_SECONDS / width seconds back): selectTimeChange while
 * dragging, selectTimeEnd on release (a move within the touch slop is no drag). Recorded spans
 * are drawn as bars; once one is known, selected times stay between the first start and the last
 * end.
 * In edit mode a band with a handle at each end marks the edit range; a touch within HANDLE_DP of
 * a handle drags that end (showEditVideoRange while dragging, showEditVideoRangeEnd on release),
 * a touch elsewhere drags the timeline as above.
 */
public class PlaybackScalePanel extends View {
	/** seconds across the view's width */
	static final int WINDOW_SECONDS = 300;
	/** length of the edit range when edit mode starts */
	static final int EDIT_SECONDS = 30;
	/** reach of an edit handle, in dp */
	static final int HANDLE_DP = 24;
	/**
	 * At 300 seconds per width this puts about ten ticks across the view, and every 60-second tick
	 * gets a label.
	 */
	private static final int TICK_SECONDS = 30;

	private PlaybackDownloadBase.CaldroidSelectorCallback mCallback;
	/**
	 * Each entry is {start, end}, kept in arrival order and never sorted, so clamp scans them all.
	 */
	private final ArrayList<long[]> mSpans = new ArrayList<long[]>();
	/**
	 * Drawing, hit testing and secAt all measure from this value, so changing it scrolls
	 * everything.
	 */
	private long mTimeSec = 0;
	private boolean mEditMode = false;
	private long mEditStart = 0, mEditEnd = 0;

	private float mDownX;
	/**
	 * These are taken at touch-down, so each move measures its total offset from the down point
	 * rather than adding per-move steps that could pile up rounding error.
	 */
	private long mDownTimeSec;
	private boolean mDragging = false;
	/** 0 none, 1 start, 2 end */
	private int mHandle = 0;
	private final int mTouchSlop;
	private final float mDensity;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final SimpleDateFormat mLabelFormat = new SimpleDateFormat("HH:mm:ss");

	public PlaybackScalePanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mDensity = context.getResources().getDisplayMetrics().density;
	}

	void setTimeSelectorCallback(PlaybackDownloadBase.CaldroidSelectorCallback callback) {
		mCallback = callback;
	}

	void addRecordData(long startSec, long endSec) {
		mSpans.add(new long[] { startSec, endSec });
		invalidate();
	}

	void clearRecordData() {
		mSpans.clear();
		invalidate();
	}

	/** Follows the play time; ignored while the user drags. */
	void setScrollToTime(long timeSec) {
		// Both the drag flag and the handle are checked, so neither a timeline drag nor a handle
		// drag is overridden by playback updates.
		if (mDragging || mHandle != 0)
			return;
		mTimeSec = timeSec;
		invalidate();
	}

	/** Turning it on puts a range of EDIT_SECONDS from the selected time and reports it. */
	void setEditMode(boolean on) {
		mEditMode = on;
		mHandle = 0;
		if (on) {
			// Worked example with spans 1000–2000 and mTimeSec 1990: start is 1990 and end clamps
			// to 2000, which is only 10 seconds, so start is moved back to 1970. With no spans,
			// clamp passes values through unchanged. If the whole recording is shorter than 30 s,
			// the range covers all of it.
			mEditStart = clamp(mTimeSec);
			mEditEnd = clamp(mTimeSec + EDIT_SECONDS);
			if (mEditEnd - mEditStart < EDIT_SECONDS)
				mEditStart = clamp(mEditEnd - EDIT_SECONDS);
			if (mCallback != null) {
				// The date is null because no end is being dragged, and the end notice follows
				// straight away, so listeners see a finished range.
				mCallback.showEditVideoRange(toCalendar(mEditStart), toCalendar(mEditEnd), null);
				mCallback.showEditVideoRangeEnd();
			}
		}
		invalidate();
	}

	long getEditStart() {
		return mEditStart;
	}

	long getEditEnd() {
		return mEditEnd;
	}

	/**
	 * Only the earliest start and the latest end are used, so gaps between spans are allowed.
	 * Example with spans 100–200 and 500–600: 50 becomes 100, 300 stays 300, and 700 becomes 600.
	 */
	private long clamp(long sec) {
		if (mSpans.isEmpty())
			return sec;
		long min = Long.MAX_VALUE, max = Long.MIN_VALUE;
		for (long[] s : mSpans) {
			min = Math.min(min, s[0]);
			max = Math.max(max, s[1]);
		}
		return Math.max(min, Math.min(max, sec));
	}

	private float secondsPerPixel() {
		// Math.max avoids dividing by zero before layout gives a width. A 600 px view gives 0.5 s
		// per pixel.
		return (float) WINDOW_SECONDS / Math.max(1, getWidth());
	}

	private float xOf(long sec) {
		// Example with width 600 and mTimeSec 1000: second 1060 lies at 300 + 60 / 0.5 = 420 px.
		return getWidth() / 2f + (sec - mTimeSec) / secondsPerPixel();
	}

	private long secAt(float x) {
		// This is the inverse of xOf, rounded to the nearest second.
		return mTimeSec + Math.round((x - getWidth() / 2f) * secondsPerPixel());
	}

	private static Calendar toCalendar(long sec) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(sec * 1000);
		return c;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = event.getX();
			mDownTimeSec = mTimeSec;
			mDragging = false;
			mHandle = 0;
			if (mEditMode) {
				float reach = HANDLE_DP * mDensity;
				float dStart = Math.abs(mDownX - xOf(mEditStart));
				float dEnd = Math.abs(mDownX - xOf(mEditEnd));
				// The nearer handle wins, and an exact tie goes to the end handle. A touch beyond
				// the reach of both handles falls through to a timeline drag.
				if (Math.min(dStart, dEnd) <= reach)
					mHandle = (dStart < dEnd) ? 1 : 2;
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			if (mHandle != 0) {
				long t = clamp(secAt(event.getX()));
				if (mHandle == 1)
					mEditStart = Math.min(t, mEditEnd - 1);
				else
					mEditEnd = Math.max(t, mEditStart + 1);
				invalidate();
				if (mCallback != null)
					mCallback.showEditVideoRange(toCalendar(mEditStart), toCalendar(mEditEnd),
							toCalendar(mHandle == 1 ? mEditStart : mEditEnd));
				return true;
			}
			float dx = event.getX() - mDownX;
			// Below the slop the time does not move. Once dragging starts, it continues even if
			// the finger comes back within the slop.
			if (!mDragging && Math.abs(dx) <= mTouchSlop)
				return true;
			mDragging = true;
			// A finger moving right goes back in time. With width 600, dx = 60 moves the time 30 s
			// before the down time.
			mTimeSec = clamp(mDownTimeSec - Math.round(dx * secondsPerPixel()));
			invalidate();
			if (mCallback != null)
				mCallback.selectTimeChange(toCalendar(mTimeSec));
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Cancel is handled like up. A handle gesture reports only its end, a drag reports
			// selectTimeEnd, and a plain tap reports nothing.
			if (mHandle != 0) {
				mHandle = 0;
				if (mCallback != null)
					mCallback.showEditVideoRangeEnd();
			} else if (mDragging) {
				mDragging = false;
				if (mCallback != null)
					mCallback.selectTimeEnd(toCalendar(mTimeSec));
			}
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth(), h = getHeight();
		canvas.drawColor(0xFF2A2A2A);

		// recorded spans
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(0xFF2E9E48);
		for (long[] s : mSpans)
			canvas.drawRect(xOf(s[0]), h * 0.45f, xOf(s[1]), h * 0.8f, mPaint);

		// ticks every TICK_SECONDS, a label every second one
		mPaint.setColor(0xFFDDDDDD);
		mPaint.setTextSize(10 * mDensity);
		mPaint.setStrokeWidth(mDensity);
		// Integer division rounds the left edge down to a tick. For mTimeSec 1000, the first tick
		// is (850 / 30) * 30 = 840. The loop runs to 1180, one tick past the right edge, so a
		// label partly in view is still drawn.
		long first = ((mTimeSec - WINDOW_SECONDS / 2) / TICK_SECONDS) * TICK_SECONDS;
		for (long t = first; t <= mTimeSec + WINDOW_SECONDS / 2 + TICK_SECONDS; t += TICK_SECONDS) {
			float x = xOf(t);
			// Multiples of 60 are major: 840 gets a long tick and a label, and 870 a short tick
			// only.
			boolean major = (t % (2 * TICK_SECONDS)) == 0;
			canvas.drawLine(x, h, x, major ? h * 0.8f : h * 0.9f, mPaint);
			if (major)
				canvas.drawText(mLabelFormat.format(new Date(t * 1000)), x + 2 * mDensity, h * 0.35f, mPaint);
		}

		// edit range: a band and a handle at each end
		if (mEditMode) {
			float xs = xOf(mEditStart), xe = xOf(mEditEnd), hw = 3 * mDensity;
			mPaint.setColor(0x66FFD000);
			canvas.drawRect(xs, 0, xe, h, mPaint);
			mPaint.setColor(0xFFFFD000);
			canvas.drawRect(xs - hw, 0, xs + hw, h, mPaint);
			canvas.drawRect(xe - hw, 0, xe + hw, h, mPaint);
		}

		// the selected time
		mPaint.setColor(0xFFE53935);
		mPaint.setStrokeWidth(2 * mDensity);
		canvas.drawLine(w / 2f, 0, w / 2f, h, mPaint);
	}
}
