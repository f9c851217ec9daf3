package com.pelmetra.widget;

import android.app.Activity;

/**
 * Base of the screens that DeviceListEdit builds on (DeviceListEdit, DeviceList).
 * Nothing of its own is called: it is a plain Activity.
 */
public class PlaybackBroadcastReceiveActivity extends Activity
{
}
