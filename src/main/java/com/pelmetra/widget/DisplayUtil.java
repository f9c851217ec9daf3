/*
 * Gives the window size that is left once system bars and the display cutout are taken off, using
 * WindowMetrics from API 30 on.
 */
package com.pelmetra.widget;

import android.content.Context;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;

public class DisplayUtil {

	/**
	 * The size of the window's area that the system bars and the display cutout leave free, as a
	 * Rect from (0, 0); the display metrics' size before API 30.
	 */
	public static Rect getUsableScreenSize(Context context) {
		if (Build.VERSION.SDK_INT >= 30) {
			WindowMetrics m = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getCurrentWindowMetrics();
			// The two inset types are combined into one union, so a bar and a cutout on the same
			// edge count once, at the larger extent.
			Insets in = m.getWindowInsets().getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
			Rect b = m.getBounds();
			// Each edge inset is subtracted from the window bounds. For example, 1080×2400 with a
			// top inset of 100 and a bottom inset of 60 gives 1080×2240.
			return new Rect(0, 0, b.width() - in.left - in.right, b.height() - in.top - in.bottom);
		}
		// On this path no insets are subtracted; the display metrics are returned as they are.
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return new Rect(0, 0, dm.widthPixels, dm.heightPixels);
	}
}
