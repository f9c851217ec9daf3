/*
 * Builds its view in code: a centred 20 sp TextView showing PelmetraLib.liveOO's title above the
 * live label. setLiveOO must have set liveOO before this screen starts, or onCreate throws on
 * null.
 */
package com.pelmetra.avtechdvr;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The live screen that playback's "live" opens for the device handed on by PelmetraLib.setLiveOO.
 * The live view itself is not in this code: the screen shows the device's title and "Live".
 * NATTJNILib keeps the relay's transfer figures here.
 */
public class LiveViewMobile extends Activity {
	/**
	 * These fields are static, so they can be written while no such screen exists.
	 */
	public static long nattCurrentRemainingTime = 0;
	public static long nattCurrentRemainingQuota = 0;
	public static long nattMyRemainingQuota = 0;
	public static int nattEvent = 0;
	public static boolean directLiveFlag = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView tv = new TextView(this);
		tv.setGravity(Gravity.CENTER);
		tv.setTextSize(20);
		tv.setText(PelmetraLib.liveOO.Title + "\n" + getString(R.string.pb_live));
		setContentView(tv);
	}
}
