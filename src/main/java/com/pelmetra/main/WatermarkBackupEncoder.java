/*
 * Appends one PNG copy of a bitmap to each listed file on a named background thread. It checks the
 * listener before each file and reports progress after it. start runs encode and hands its result
 * to onDone on that same thread.
 */
package com.pelmetra.main;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stamps the watermark onto exported files on a background thread: each file gets the watermark
 * image (PNG) appended to its end. Reports the percent of files done, then onDone: 1 when every
 * file was stamped, -1 on a failure, 0 when stopped by the listener.
 */
public class WatermarkBackupEncoder {

	public interface Listener {
		/** polled before each file; true stops the work */
		boolean isStopped();
		void onProgress(int percent);
		/** 1 ok, -1 failed, 0 stopped; called on the encoder's thread */
		void onDone(int result);
	}

	public static void start(final File[] mp4s, final Bitmap watermark, final Listener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				listener.onDone(encode(mp4s, watermark, listener));
			}
		}, "WatermarkBackupEncoder").start();
	}

	private static int encode(File[] mp4s, Bitmap watermark, Listener listener) {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// The PNG is encoded once, before the loop. A failed encode returns -1 before any file is
		// touched.
		if (!watermark.compress(Bitmap.CompressFormat.PNG, 100, png))
			return -1;
		for (int i = 0; i < mp4s.length; i++) {
			if (listener.isStopped())
				return 0;
			// The file is opened in append mode, so its existing bytes stay and the PNG goes after
			// them.
			try (FileOutputStream out = new FileOutputStream(mp4s[i], true)) {
				png.writeTo(out);
			} catch (IOException e) {
				return -1;
			}
			// With three files this reports 33, 66 and 100. An empty array reports nothing and
			// returns 1.
			listener.onProgress((i + 1) * 100 / mp4s.length);
		}
		return 1;
	}
}
