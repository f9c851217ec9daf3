/*
 * Declares the playback callbacks, each with an empty body. A call that hands over a frame bitmap,
 * an audio buffer, a status text or an error notice changes nothing, and nothing is drawn or
 * played.
 */
package com.pelmetra.playback;

import android.app.Activity;
import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * The CGI playback screen, one of PBJNILib's parents. Nothing in this build starts it or makes a
 * PBJNILib for it: a type with the callbacks PBJNILib calls, which do nothing.
 */
public class PlaybackCgi extends Activity {
	public void _UpdateInitImageSize() {}
	public void _UpdateImage(Bitmap bmp, int imageMode) {}
	public void _UpdatePlayMode(int playMode) {}
	public void _UpdateTextView(String text) {}
	/**
	 * The two _UpdateAudio overloads differ only in the leading channel argument, and both drop
	 * the buffer.
	 */
	public void _UpdateAudio(int channel, int len, ByteBuffer buf) {}
	public void _UpdateAudio(int len, ByteBuffer buf) {}
	public void _PlayDownloadEnd() {}
	public void _ErrNoRecordData() {}
	public void _ErrDownloadFail() {}
	public void _ErrNoHddSize() {}
	public void _CanShowAudio() {}
	public void _PlayForwardEnd() {}
	public void _PlayRewindEnd() {}
}
