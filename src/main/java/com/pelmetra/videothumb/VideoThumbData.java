/*
 * Looks up a thumbnail file for a timeline time by listing the thumbnail folder on every call;
 * nothing is cached. The Context comes from the running application by reflection, so callers pass
 * only the time.
 */
package com.pelmetra.videothumb;

import android.content.Context;

import com.pelmetra.avtechdvr.PelmetraLib;

import java.io.File;

/**
 * The thumbnails that the playback library writes into the thumbnail folder
 * (PelmetraLib.getFolderPath(ctx, "action=.thumbnail")), named "GT_<seconds>_<channel>.jpg" with the
 * recorder's seconds, which PlaybackDownload._SetThumbnail turns into the strip's time with
 * PelmetraLib.getTimeInMillisReal.
 */
public class VideoThumbData {

	private static final String TAG = "GT_";

	/**
	 * Path of the thumbnail of epochSec (a time as the thumbnail strip counts it): the latest one
	 * at or before it; null when there is none.
	 */
	public static String getVideoThumbPath(int epochSec) {
		Context ctx = currentApplication();
		if (ctx == null)
			return null;
		// listFiles gives null when the folder is missing or cannot be listed, and that becomes a
		// null result.
		File[] files = new File(PelmetraLib.getFolderPath(ctx, "action=.thumbnail")).listFiles();
		if (files == null)
			return null;
		String path = null;
		long best = Long.MIN_VALUE;
		for (File f : files) {
			String name = f.getName();
			if (!name.startsWith(TAG))
				continue;
			long sec;
			try {
				// For "GT_123_4.jpg" the text after the prefix is "123_4.jpg", whose first piece
				// is "123". A name such as "GT_123.jpg" leaves "123.jpg", which fails to parse,
				// and that file is skipped.
				sec = Long.parseLong(name.substring(TAG.length()).split("_")[0]);
			} catch (NumberFormatException e) {
				continue;
			}
			long t = PelmetraLib.getTimeInMillisReal(sec) / 1000;
			// Keeps the latest time that is not after epochSec. With thumbnails at 100, 200 and
			// 300, asking for 250 picks 200 and asking for 50 finds none.
			if (t <= epochSec && t > best) {
				best = t;
				path = f.getAbsolutePath();
			}
		}
		return path;
	}

	/** The app's Application; the callers hand over no context. */
	private static Context currentApplication() {
		try {
			// Reflection on a framework class. Any failure gives null, and getVideoThumbPath
			// passes that on as a null path.
			return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
		} catch (Exception e) {
			return null;
		}
	}
}
