/*
 * Keeps one receiver for close-system-dialogs broadcasts and routes it to a listener that can be
 * replaced at any time. startWatch and stopWatch must be paired. Unregistering a receiver that was
 * never registered makes unregisterReceiver throw IllegalArgumentException.
 */
package com.pelmetra.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells its listener when the home key is pressed (reason "homekey") or held for the recent apps
 * (reason "recentapps"), from the system's close-system-dialogs broadcast, between startWatch and
 * stopWatch.
 */
public class HomeWatcher {

	public interface OnHomePressedListener {
		void onHomePressed();
		void onHomeLongPressed();
	}

	private final Context mContext;
	private final IntentFilter mFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
	private OnHomePressedListener mListener;
	/**
	 * There is one receiver per watcher, so stopWatch removes exactly the receiver that startWatch
	 * added.
	 */
	private final InnerReceiver mReceiver = new InnerReceiver();

	public HomeWatcher(Context context) {
		mContext = context;
	}

	/**
	 * The receiver reads this field on each broadcast, so a new listener takes effect on the next
	 * one.
	 */
	public void setOnHomePressedListener(OnHomePressedListener listener) {
		mListener = listener;
	}

	public void startWatch() {
		mContext.registerReceiver(mReceiver, mFilter);
	}

	public void stopWatch() {
		mContext.unregisterReceiver(mReceiver);
	}

	private class InnerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String reason = intent.getStringExtra("reason");
			// A broadcast with no reason is dropped. Any reason other than the two matched ones,
			// or a broadcast with no listener set, is also ignored.
			if (reason == null || mListener == null)
				return;
			if (reason.equals("homekey"))
				mListener.onHomePressed();
			else if (reason.equals("recentapps"))
				mListener.onHomeLongPressed();
		}
	}
}
