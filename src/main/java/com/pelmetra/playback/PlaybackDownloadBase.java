/*
 * Links the hosting screen to a PlaybackScalePanel and a thumbnail LinearLayout, and forwards to
 * them: recorded spans, play-time scrolling, edit mode and the selector callback.
 * setScalePanelView must run before any other method here, because each of them dereferences
 * mScalePanel or mThumbStrip without a null check. Times go to the panel as epoch seconds, and
 * times come back from it the same way, wrapped in Calendars.
 */
package com.pelmetra.playback;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import com.pelmetra.avtechdvr.PelmetraLib;
import com.pelmetra.avtechdvr.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * The playback screen's timeline: the scale panel (recorded spans, the selected time, the edit
 * range) and the strip of thumbnails above it.
 */
public class PlaybackDownloadBase extends Activity {

	/**
	 * Told what the user does on the timeline: a time dragged to and let go, and the edit range
	 * while one of its ends is dragged (date: that end, or null when the range is only shown).
	 */
	public interface CaldroidSelectorCallback {
		void selectTimeChange(Calendar date);
		void selectTimeEnd(Calendar date);
		void showEditVideoRange(Calendar start, Calendar end, Calendar date);
		void showEditVideoRangeEnd();
	}

	/**
	 * Mirrors the panel's edit mode. toggleEditVideoBar flips both together, and getEditTime reads
	 * this field to decide whether to fill in a range.
	 */
	protected boolean isEditVideo = false;
	/** first and last second of the recorded data (epoch seconds), 0 before any is reported */
	protected int realStartTime = 0;
	/**
	 * Only clearTimeLineData writes these two fields in this class, and it resets them to 0; they
	 * are protected so subclasses can read or set them.
	 */
	protected int realEndTime = 0;

	private PlaybackScalePanel mScalePanel;
	private LinearLayout mThumbStrip;

	/**
	 * thumbStrip: the layout that takes the thumbnails; null takes the container's llThumbStrip.
	 */
	public void setScalePanelView(FrameLayout container, PlaybackScalePanel scalePanel, LinearLayout thumbStrip) {
		mScalePanel = scalePanel;
		// A non-null thumbStrip wins. Otherwise the container is searched, so that container must
		// then be non-null.
		mThumbStrip = (thumbStrip != null) ? thumbStrip : (LinearLayout) container.findViewById(R.id.llThumbStrip);
	}

	public void setTimeSelectorCallback(CaldroidSelectorCallback callback) {
		mScalePanel.setTimeSelectorCallback(callback);
	}

	/**
	 * A recorded span onto the timeline; the library counts in the recorder's seconds (its wall
	 * clock as UTC), the timeline in epoch seconds of that wall-clock time on the phone.
	 */
	public void AddRecordDataByPBCallback(int startSec, int endSec) {
		// Dividing by 1000 turns the milliseconds into the whole seconds the panel uses. Spans are
		// appended and never merged, so overlapping reports are each drawn.
		mScalePanel.addRecordData(PelmetraLib.getTimeInMillisReal(startSec) / 1000,
				PelmetraLib.getTimeInMillisReal(endSec) / 1000);
	}

	/** Moves the timeline to the play time. */
	public void setScrollToTime(Calendar time) {
		// The value is truncated to whole seconds. The panel drops this call while a finger drags
		// the timeline or an edit handle.
		mScalePanel.setScrollToTime(time.getTimeInMillis() / 1000);
	}

	/** Forgets the recorded spans and the thumbnails (a new channel or a new start). */
	public void clearTimeLineData() {
		realStartTime = 0;
		realEndTime = 0;
		mScalePanel.clearRecordData();
		// Thumbnails are removed together with the spans, so no tag from an old timeline stays in
		// the strip to affect later inserts.
		mThumbStrip.removeAllViews();
	}

	/**
	 * The thumbnail of second timeSec into the strip, which stays in time order; a second one of
	 * the same time replaces the first. A file that does not decode is left out.
	 */
	public void SetFancyCoverFlowItem(int timeSec, String thumbPath) {
		// The file is decoded before the strip is touched, so an unreadable file leaves the strip
		// exactly as it was.
		Bitmap bmp = BitmapFactory.decodeFile(thumbPath);
		if (bmp == null)
			return;
		int index = 0;
		// This is a linear scan over children whose tags are Integer seconds in ascending order.
		// Example: with tags 100, 200 and 300, timeSec 250 stops at index 2 and is inserted before
		// 300, while timeSec 400 runs off the end and index 3 appends it. The cast assumes every
		// child carries an Integer tag, which holds while only this method adds children.
		for (; index < mThumbStrip.getChildCount(); index++) {
			int t = (Integer) mThumbStrip.getChildAt(index).getTag();
			if (t == timeSec) {
				((ImageView) mThumbStrip.getChildAt(index)).setImageBitmap(bmp);
				return;
			}
			if (t > timeSec)
				break;
		}
		float density = getResources().getDisplayMetrics().density;
		ImageView iv = new ImageView(this);
		iv.setTag(timeSec);
		iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iv.setImageBitmap(bmp);
		// The width is 64 dp in pixels and the height fills the strip. Margins are 1 dp on each
		// side, so at density 2 a thumbnail is 128 px wide with 2 px gaps.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (64 * density),
				LinearLayout.LayoutParams.MATCH_PARENT);
		lp.setMargins((int) density, 0, (int) density, 0);
		mThumbStrip.addView(iv, index, lp);
	}

	/** Shows or hides the edit range on the timeline and flips isEditVideo. */
	public void toggleEditVideoBar() {
		isEditVideo = !isEditVideo;
		mScalePanel.setEditMode(isEditVideo);
	}

	/** The edit range; seconds is 0 when edit mode is off. */
	public PlaybackTVideoFile getEditTime() {
		PlaybackTVideoFile file = new PlaybackTVideoFile();
		if (isEditVideo) {
			file.startTime = Calendar.getInstance();
			// The panel's edit ends are epoch seconds held as longs, so multiplying by 1000 stays
			// in long range.
			file.startTime.setTimeInMillis(mScalePanel.getEditStart() * 1000);
			file.endTime = Calendar.getInstance();
			file.endTime.setTimeInMillis(mScalePanel.getEditEnd() * 1000);
			// The length is end minus start. Dragging keeps it at least 1, while a newly enabled
			// range is 30 unless the recording is shorter; for example, start 1000 and end 1030
			// give 30.
			file.seconds = (int) (mScalePanel.getEditEnd() - mScalePanel.getEditStart());
		}
		return file;
	}

	/** "yyyy/MM/dd HH:mm:ss" */
	public String date2timeStr(Date date) {
		// Formats in the default locale and time zone. A new formatter per call means callers
		// share no SimpleDateFormat state.
		return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(date);
	}
}
