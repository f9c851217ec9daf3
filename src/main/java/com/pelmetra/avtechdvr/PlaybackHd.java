/*
 * Holds two playback objects, mCgi and mDown, as public fields on an Activity with no lifecycle
 * code of its own.
 */
package com.pelmetra.avtechdvr;

import android.app.Activity;

import com.pelmetra.playback.PlaybackCgi;
import com.pelmetra.playback.PlaybackDownload;

/**
 * The HD playback screen that holds a CGI playback or a download playback, which PBJNILib reaches
 * through mCgi and mDown. Nothing in this build starts it: a type only.
 */
public class PlaybackHd extends Activity {
	public PlaybackCgi mCgi;
	public PlaybackDownload mDown;
}
