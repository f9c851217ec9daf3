/*
 * Stateless helpers apart from a few statics: the pref_* settings that updatePref fills, the
 * display scale, liveOO for the live view, and the last root folder that getStorageInfos measures.
 * Every path comes from getRootDir through getFolderPath, so the export, backup and thumbnail
 * folders share one root. All HTTP helpers go through httpGet, which records the status in the
 * LiveOO. The saved-device helpers read and rewrite PELMETRA_DEVICE_LIST in the same file and
 * format that DeviceList uses.
 */
package com.pelmetra.avtechdvr;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The static library the screens share: settings, logging, dialogs, time text, files, watermark
 * drawing, the saved device list and the recorder's CGI requests.
 */
public class PelmetraLib implements TypeDefine
{
	// ================================ Settings ================================

	/*
	 * Filled by updatePref(SharedPreferences) from the keys "pref_cloud_username",
	 * "pref_cloud_password" and "pref_playback_duration" of the preferences it is given.
	 */
	public static String pref_cloud_username = "";
	public static String pref_cloud_password = "";
	/** Length of a push-started playback clip, in seconds (decimal text). */
	public static String pref_playback_duration = "180";

	/** Display density: sc() multiplies base sizes by it. 1 until the system's value is read. */
	public static float scale = 1f;
	/**
	 * Read once at class load. If the system resources cannot be reached the value stays 1, so
	 * sizes come out unscaled instead of the class failing to load.
	 */
	static
	{
		try
		{
			scale = Resources.getSystem().getDisplayMetrics().density;
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Read once at class load from the running platform's API level.
	 */
	public static boolean SDK_API_24 = Build.VERSION.SDK_INT >= 24;
	public static boolean SDK_API_35 = Build.VERSION.SDK_INT >= 35;

	/** The screen that takes over a push notification while it is open (PlaybackDownload sets it). */
	public static Activity canHandlePushActivity = null;

	/** The device that the live view is to show, handed on by setLiveOO. */
	static LiveOO liveOO = null;

	private static final String TIME_FORMAT = "yyyy/MM/dd HH:mm:ss";
	/**
	 * Same file and separators as DeviceList, so both classes read and write one stored list.
	 */
	private static final String PREF_FILE = "EAGLEEYES_LITE_PREF";
	private static final String ITEM_SEP = "###ITEM###";
	private static final String FIELD_SEP = "###FIELD###";

	// ================================ Logging ================================

	public static void LOG(LL level, String tag, String msg)
	{
		if (level == null)
			level = LL.D;
		switch (level)
		{
			case V: Log.v(tag, msg); break;
			case D: Log.d(tag, msg); break;
			case I: Log.i(tag, msg); break;
			case W: Log.w(tag, msg); break;
			default: Log.e(tag, msg); break;
		}
	}

	/** The life-cycle trace (the GRACE tags); written to the same log. */
	public static void LOGBYGRACE(LL level, String tag, String msg)
	{
		LOG(level, tag, msg);
	}

	public static void ELog(Context ctx, String where, Exception e)
	{
		// The entry is tagged with ctx's simple class name, or "PelmetraLib" without one. The
		// exception is passed along so its stack trace is logged.
		String tag = (ctx == null) ? "PelmetraLib" : ctx.getClass().getSimpleName();
		Log.e(tag, where + " " + e, e);
	}

	// ================================ UI ================================

	/** A base size in pixels at density 1, scaled to this display (rounded half up). */
	public static int sc(int size)
	{
		// Example: sc(10) at density 2.625 gives (int)(26.25 + 0.5) = 26; at density 1.5 it gives
		// 15.
		return (int) (size * scale + 0.5f);
	}

	/** Sets the margins of an ImageView that sits in a RelativeLayout (any margin layout works). */
	public static void setImageViewMargins_R(ImageView iv, int left, int top, int right, int bottom)
	{
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) iv.getLayoutParams();
		lp.setMargins(left, top, right, bottom);
		// Setting the params again is what makes the view lay out with the new margins.
		iv.setLayoutParams(lp);
	}

	public static void showToast(Context ctx, int resId)
	{
		Toast.makeText(ctx, resId, Toast.LENGTH_SHORT).show();
	}

	public static void showToast(Context ctx, String msg)
	{
		Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
	}

	/** A toast naming the HTTP status the device answered with; ref is not used (callers pass null). */
	public static void showToastHttpErrCode(Context ctx, Object ref, int code)
	{
		// The string resource takes the code as its format argument.
		showToast(ctx, ctx.getString(R.string.lib_http_err_code, code));
	}

	public static void showAlarmDialog(Context ctx, int titleId, int msgId)
	{
		showAlarmDialog(ctx, ctx.getString(titleId), ctx.getString(msgId));
	}

	public static void showAlarmDialog(Context ctx, String title, String msg)
	{
		// The OK button has no listener; it only closes the dialog.
		NewAlertDialogBuilder(ctx).setTitle(title).setMessage(msg)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	public static AlertDialog.Builder NewAlertDialogBuilder(Context ctx)
	{
		return new AlertDialog.Builder(ctx);
	}

	public static ProgressDialog NewProgressDialog(Context ctx)
	{
		return new ProgressDialog(ctx);
	}

	/** A determinate progress dialog counting 0 to 100 percent, closed only by its own buttons. */
	public static ProgressDialog NewTransProgressDialog(Context ctx, String msg)
	{
		ProgressDialog dialog = new ProgressDialog(ctx);
		// Horizontal style, so setProgress shows as a bar against the maximum of 100.
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setMessage(msg);
		dialog.setMax(100);
		dialog.setProgress(0);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	/** The screen transition: an opening screen slides in, a closing one slides out. */
	public static void TranslateAnimation(Activity act, boolean open)
	{
		// This takes effect only when called right after startActivity or finish, as
		// overridePendingTransition requires.
		if (open)
			act.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
		else
			act.overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right);
	}

	/** Paints the status bar area black (from API 35 the window draws behind the status bar). */
	public static void SetStatusBarBgColor(Activity act)
	{
		act.getWindow().setStatusBarColor(Color.BLACK);
		act.getWindow().getDecorView().setBackgroundColor(Color.BLACK);
	}

	/**
	 * The title of channel ch (1-based). A channel without a title gives "CH<ch>" when
	 * withDefault is set, "" otherwise.
	 */
	public static String GetChTitle(LiveOO o, boolean withDefault, int ch)
	{
		// Any missing piece falls to the default. With ChannelTitle {null, "Gate", ""}, ch 1 gives
		// "Gate", ch 2 (empty) gives "CH2" and ch 5 (out of range) gives "CH5", or "" each time
		// without withDefault.
		if (o != null && o.ChannelTitle != null && ch >= 0 && ch < o.ChannelTitle.length
				&& o.ChannelTitle[ch] != null && !o.ChannelTitle[ch].isEmpty())
			return o.ChannelTitle[ch];
		return withDefault ? "CH" + ch : "";
	}

	// ================================ Time ================================
	/*
	 * Times are text "yyyy/MM/dd HH:mm:ss". The recorder's times are its wall clock: arithmetic
	 * on them runs in UTC (no daylight-saving jumps), and the recorder's "seconds since 1970"
	 * count that wall clock as UTC. The "Real" forms are true epoch times, shown in the phone's
	 * time zone (the timeline's Calendars).
	 */

	private static SimpleDateFormat utcFormat()
	{
		// A new formatter on every call, since SimpleDateFormat keeps parse state and is not
		// thread-safe. Locale.US keeps the digits plain ASCII.
		SimpleDateFormat f = new SimpleDateFormat(TIME_FORMAT, Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f;
	}

	private static SimpleDateFormat localFormat()
	{
		// Uses the phone's default time zone.
		return new SimpleDateFormat(TIME_FORMAT, Locale.US);
	}

	/** time plus sec seconds; time itself when it cannot be read. */
	public static String addSecond(String time, int sec)
	{
		try
		{
			SimpleDateFormat f = utcFormat();
			// Parsing and formatting both in UTC means no daylight-saving gaps: 12:00:00 plus 90
			// always gives 12:01:30 on the same date. sec * 1000L is multiplied as a long, so
			// large offsets do not overflow int.
			return f.format(new Date(f.parse(time).getTime() + sec * 1000L));
		}
		catch (Exception e)
		{
			return time;
		}
	}

	public static String addMinute(String time, int min)
	{
		return addSecond(time, min * 60);
	}

	/** 0 when end comes after start; 1 (refused) when it does not or either cannot be read. */
	public static int isStartEndRange(String start, String end)
	{
		try
		{
			SimpleDateFormat f = utcFormat();
			// Equal times are refused as well: the same start and end give 1.
			return f.parse(end).getTime() > f.parse(start).getTime() ? 0 : 1;
		}
		catch (Exception e)
		{
			return 1;
		}
	}

	/** The recorder's seconds since 1970 as time text; "" when secs is not a number. */
	public static String getTimeFrom1970Secs(String secs)
	{
		try
		{
			// Formatted in UTC, so the count is shown as the recorder's wall clock and not shifted
			// by the phone's zone: 90 gives a time ending 00:01:30.
			return utcFormat().format(new Date(Long.parseLong(secs.trim()) * 1000L));
		}
		catch (Exception e)
		{
			return "";
		}
	}

	/** True epoch seconds as time text in the phone's time zone; "" on failure. */
	public static String getTimeFrom1970SecsReal(long secs)
	{
		try
		{
			// Shifted into the phone's zone, unlike getTimeFrom1970Secs.
			return localFormat().format(new Date(secs * 1000L));
		}
		catch (Exception e)
		{
			return "";
		}
	}

	/** The recorder's seconds since 1970 as the true epoch milliseconds of that wall-clock time. */
	public static long getTimeInMillisReal(long secs)
	{
		try
		{
			// The value is formatted in UTC to get the recorder's wall-clock text, and that text
			// is then parsed in the phone's zone. In a zone 2 hours ahead of UTC, 3600 recorder
			// seconds (01:00 wall clock) give the epoch millis of 01:00 local time, -3600000.
			return localFormat().parse(utcFormat().format(new Date(secs * 1000L))).getTime();
		}
		catch (Exception e)
		{
			// If the round trip fails, the value is used unshifted.
			return secs * 1000L;
		}
	}

	/** The time text as a Calendar in the phone's time zone; now when it cannot be read. */
	public static Calendar getCalendar(String time)
	{
		// The Calendar is in the phone's zone and locale; a successful parse replaces only its
		// time.
		Calendar c = Calendar.getInstance();
		try
		{
			c.setTime(localFormat().parse(time));
		}
		catch (Exception e)
		{
		}
		return c;
	}

	// ================================ Files ================================

	/** Last root handed out, so getStorageInfos measures the filesystem the files go to. */
	private static String lastRootDir = null;

	/** The app's external files folder, or its files folder when there is no external storage. */
	public static String getRootDir(Context ctx)
	{
		File dir = ctx.getExternalFilesDir(null);
		// getExternalFilesDir gives null when shared storage is not available, and the internal
		// files folder takes its place.
		if (dir == null)
			dir = ctx.getFilesDir();
		lastRootDir = dir.getAbsolutePath();
		return lastRootDir;
	}

	/**
	 * A folder under getRootDir from a query: "action=<name>" gives <root>/<name> (backup,
	 * export, .thumbnail, .logo), "&uniqueId=<id>" adds /<id>, "&createFolder=true" also
	 * creates it.
	 */
	public static String getFolderPath(Context ctx, String query)
	{
		// Example: "action=export&uniqueId=42&createFolder=true" gives <root>/export/42 and
		// creates it. A pair without "=" counts as a key with value "", unknown keys are ignored,
		// and without action the result is <root>/.
		String action = "", uniqueId = null;
		boolean create = false;
		for (String pair : query.split("&"))
		{
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String val = eq < 0 ? "" : pair.substring(eq + 1);
			if (key.equals("action"))
				action = val;
			else if (key.equals("uniqueId"))
				uniqueId = val;
			else if (key.equals("createFolder"))
				create = val.equals("true");
		}
		String path = getRootDir(ctx) + "/" + action;
		if (uniqueId != null)
			path += "/" + uniqueId;
		if (create)
			new File(path).mkdirs();
		return path;
	}

	/** Deletes the downloaded .avc files that the backup folder holds. */
	public static void deleteBackupAVCFile(Context ctx)
	{
		// listFiles gives null when the folder is missing or unreadable, and then there is nothing
		// to delete.
		File[] files = new File(getFolderPath(ctx, "action=backup")).listFiles();
		if (files == null)
			return;
		for (File f : files)
		{
			// Only files whose names end in ".avc" in exactly that case; subfolders and other
			// files stay.
			if (f.isFile() && f.getName().endsWith(".avc"))
				f.delete();
		}
	}

	/** A file index as two digits (3 gives "03"), so the names sort in number order. */
	public static String getOneStr(int n)
	{
		// Numbers of three or more digits are not cut: 123 gives "123".
		return String.format(Locale.US, "%02d", n);
	}

	/** Makes the thumbnail folder and empties it; true when it is there. */
	public static boolean PrepareThumbnailFolder(Context ctx)
	{
		File dir = new File(getFolderPath(ctx, "action=.thumbnail"));
		// mkdirs returns false when the folder already exists, so the result is judged by
		// isDirectory instead.
		dir.mkdirs();
		deleteFiles(dir);
		return dir.isDirectory();
	}

	/**
	 * The MP4 path for an .avc file: same name, in the export folder, which is made and emptied
	 * so that it holds only this export. null when avcPath is null or the folder cannot be made.
	 */
	public static String GetMp4File(Context ctx, String avcPath)
	{
		if (avcPath == null)
			return null;
		File dir = new File(getFolderPath(ctx, "action=export"));
		dir.mkdirs();
		if (!dir.isDirectory())
			return null;
		deleteFiles(dir);
		String name = new File(avcPath).getName();
		// Example: "/x/backup/CH01.AVC" gives <root>/export/CH01.mp4. A name without .avc keeps
		// its whole name and gains .mp4.
		if (name.toLowerCase(Locale.US).endsWith(".avc"))
			name = name.substring(0, name.length() - 4);
		return dir.getAbsolutePath() + "/" + name + ".mp4";
	}

	/** The app's media folder, which the gallery indexes (its files folder's "media" when absent). */
	public static String getMediaFilesDirPath(Context ctx)
	{
		File[] dirs = ctx.getExternalMediaDirs();
		// getExternalMediaDirs lists one folder per storage volume, with null for a volume that is
		// not available; only the first is used.
		File dir = (dirs != null && dirs.length > 0 && dirs[0] != null) ? dirs[0]
				: new File(getRootDir(ctx), "media");
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	/** Writes bmp as a PNG file at path and lets the gallery know; true on success. */
	public static boolean SaveImageToDeviceAsPng(Context ctx, Bitmap bmp, String path)
	{
		if (bmp == null || path == null)
			return false;
		try (FileOutputStream out = new FileOutputStream(path))
		{
			// PNG is lossless, so the quality of 100 has no effect. compress returning false
			// counts as failure, and then no gallery scan runs.
			if (!bmp.compress(Bitmap.CompressFormat.PNG, 100, out))
				return false;
		}
		catch (Exception e)
		{
			ELog(ctx, "SaveImageToDeviceAsPng()", e);
			return false;
		}
		// The scan runs only after try-with-resources has closed the file, so the gallery indexes
		// the complete file.
		MediaScannerConnection.scanFile(ctx, new String[] { path }, null, null);
		return true;
	}

	/** Copies src to dst (replacing it); true on success. */
	public static boolean copyFile(File src, File dst)
	{
		try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst))
		{
			// The copy goes in 64 KiB chunks; read returns -1 at the end of the file, which ends
			// the loop.
			byte[] buf = new byte[64 * 1024];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			return true;
		}
		catch (Exception e)
		{
			Log.e("PelmetraLib", "copyFile() " + src + " -> " + dst + " " + e);
			return false;
		}
	}

	/** Copies the export folder's MP4 files into the media folder (the album); false when none or a copy fails. */
	public static boolean SaveExportMp4ToMedia(Context ctx)
	{
		File[] mp4s = getExportMp4s(ctx);
		// With no exported MP4 the result is false and the media folder is never created.
		if (mp4s.length == 0)
			return false;
		return copyAndScan(ctx, mp4s, new File(getMediaFilesDirPath(ctx)));
	}

	/**
	 * Copies the export folder's MP4 files into the device's Download/<app name> folder. false
	 * without write permission, when there is nothing to copy or a copy fails.
	 */
	public static boolean SaveExportMp4ToDevice(Context ctx)
	{
		// Write access is checked at run time; without it the method returns false before any file
		// is listed.
		if (ctx.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
			return false;
		File[] mp4s = getExportMp4s(ctx);
		if (mp4s.length == 0)
			return false;
		// Download/<app name> in shared storage, created if missing. If it cannot be created, the
		// first copy fails and the result is false.
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
				ctx.getString(R.string.app_name));
		dir.mkdirs();
		return copyAndScan(ctx, mp4s, dir);
	}

	public static String ReplaceString(String s, String from, String to)
	{
		// Replaces every occurrence literally, with no regular expression.
		return s.replace(from, to);
	}

	/** An e-mail with the export folder's MP4 files attached; null when there are none. */
	public static Intent GetSendEmailIntentSendMultiple(Context ctx, String startTime)
	{
		Intent intent = newSendMultiple(ctx);
		if (intent == null)
			return null;
		// The rfc822 type narrows the chooser to mail apps.
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_SUBJECT, ctx.getString(R.string.app_name) + " " + startTime);
		return intent;
	}

	/** The export folder's MP4 files for another app; null when there are none. */
	public static Intent GetExportIntentSendMultiple(Context ctx)
	{
		Intent intent = newSendMultiple(ctx);
		if (intent == null)
			return null;
		intent.setType("video/mp4");
		return intent;
	}

	private static Intent newSendMultiple(Context ctx)
	{
		File[] mp4s = getExportMp4s(ctx);
		// An empty export gives null before the VM policy below is changed.
		if (mp4s.length == 0)
			return null;
		ArrayList<Uri> uris = new ArrayList<>();
		for (File f : mp4s)
			uris.add(Uri.fromFile(f));
		// The files go out as file:// Uris (there is no FileProvider here), which the default
		// policy of targetSdk >= 24 would stop with an exception when the chooser starts.
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		// All files go in one EXTRA_STREAM list, as ACTION_SEND_MULTIPLE expects.
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		return intent;
	}

	/** The .mp4 files of the export folder, by name; empty when none. */
	private static File[] getExportMp4s(Context ctx)
	{
		File[] files = new File(getFolderPath(ctx, "action=export"))
				.listFiles((dir, name) -> name.toLowerCase(Locale.US).endsWith(".mp4"));
		if (files == null)
			return new File[0];
		// File sorts by path, so with getOneStr's two-digit indexes the files come out in number
		// order.
		Arrays.sort(files);
		return files;
	}

	private static boolean copyAndScan(Context ctx, File[] files, File dir)
	{
		String[] paths = new String[files.length];
		for (int i = 0; i < files.length; i++)
		{
			File dst = new File(dir, files[i].getName());
			// Stops at the first failed copy. Earlier copies stay in place and are not scanned.
			if (!copyFile(files[i], dst))
				return false;
			paths[i] = dst.getAbsolutePath();
		}
		// One scan covers all copied paths, and it runs only after every copy has succeeded.
		MediaScannerConnection.scanFile(ctx, paths, null, null);
		return true;
	}

	/**
	 * Files only: subfolders and their contents stay, and a missing folder does nothing.
	 */
	private static void deleteFiles(File dir)
	{
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File f : files)
		{
			if (f.isFile())
				f.delete();
		}
	}

	// ================================ Watermark ================================

	/** dst when it is a usable mutable bitmap of src's size, else a new one. */
	public static Bitmap ensureDisplayBmp(Bitmap dst, Bitmap src)
	{
		if (dst != null && !dst.isRecycled() && dst.isMutable()
				&& dst.getWidth() == src.getWidth() && dst.getHeight() == src.getHeight())
			return dst;
		// A 1280x720 dst for a 1920x1080 src gets a new 1920x1080 bitmap; the old dst is left as
		// it is.
		return Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
	}

	/** Draws src into dst and returns dst; returns src itself when dst cannot take it. */
	public static Bitmap copyToDisplayBmp(Bitmap dst, Bitmap src)
	{
		// When dst is src, src is returned, since the pixels are already there.
		if (dst == null || src == null || dst == src || dst.isRecycled() || !dst.isMutable()
				|| dst.getWidth() != src.getWidth() || dst.getHeight() != src.getHeight())
			return src;
		new Canvas(dst).drawBitmap(src, 0, 0, null);
		return dst;
	}

	/**
	 * Draws the watermark wm stretched over the whole of bmp (mutable) when draw is set and wm
	 * is there; filter smooths the scaling.
	 */
	public static void drawWatermarkOnBitmap(Bitmap bmp, Bitmap wm, boolean draw, boolean filter)
	{
		if (!draw || wm == null || bmp == null)
			return;
		Paint paint = new Paint();
		paint.setFilterBitmap(filter);
		// A null source rect takes the whole watermark and the destination rect is the whole
		// bitmap. A 200x50 watermark on a 1920x1080 frame is therefore stretched in both
		// directions, without keeping its aspect ratio.
		new Canvas(bmp).drawBitmap(wm, null, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), paint);
	}

	/** A copy of src with the watermark drawn on it; null when it cannot be made. */
	public static Bitmap applyWatermarkCopy(Bitmap src, Bitmap wm, boolean draw, boolean filter)
	{
		try
		{
			// The copy is mutable, which Canvas needs. Throwable is caught, so an OutOfMemoryError
			// on a large frame gives null instead of reaching the caller.
			Bitmap copy = src.copy(Bitmap.Config.ARGB_8888, true);
			if (copy == null)
				return null;
			drawWatermarkOnBitmap(copy, wm, draw, filter);
			return copy;
		}
		catch (Throwable e)
		{
			return null;
		}
	}

	// ================================ Device and network ================================

	/**
	 * The fields of the saved device whose MAC (field 10) is mac and whose cloud flag (field 6)
	 * is isCloud; an empty array when there is none. n is not used by the lookup.
	 */
	public static String[] getDeviceInfoFromPref(Context ctx, String mac, int n, boolean isCloud)
	{
		// Element 0 is the empty text before the first separator, so the search starts at 1.
		String[] items = ctx.getSharedPreferences(PREF_FILE, 0).getString("PELMETRA_DEVICE_LIST", "").split(ITEM_SEP);
		for (int i = 1; i < items.length; i++)
		{
			String[] f = items[i].split(FIELD_SEP, -1);
			// Entries of ten fields or fewer are skipped; the cloud flag is compared as the text
			// "true" or "false".
			if (f.length > 10 && f[10].equals(mac) && f[6].equals(String.valueOf(isCloud)))
				return f;
		}
		return new String[0];
	}

	/** Reads the cloud account and the push clip length (keys named at the top of this class). */
	public static void updatePref(SharedPreferences pref)
	{
		// Each key falls back to the current value, so a missing key keeps what was there,
		// initially "", "" and "180".
		pref_cloud_username = pref.getString("pref_cloud_username", pref_cloud_username);
		pref_cloud_password = pref.getString("pref_cloud_password", pref_cloud_password);
		pref_playback_duration = pref.getString("pref_playback_duration", pref_playback_duration);
	}

	/** Hands o on as the device that the live view is to show. */
	public static void setLiveOO(LiveOO o)
	{
		liveOO = o;
	}

	/**
	 * Saves o.ChannelTitle[1..] joined by "," as field 13 of o's saved entry: the one with o's
	 * uniqueId (field 12 for a cloud device, 14 otherwise), or with o's MAC when o has no
	 * uniqueId, and o's cloud flag. Nothing happens when there is no such entry.
	 */
	public static void updateChannelTitlePref(Context ctx, LiveOO o)
	{
		SharedPreferences pref = ctx.getSharedPreferences(PREF_FILE, 0);
		String[] items = pref.getString("PELMETRA_DEVICE_LIST", "").split(ITEM_SEP);
		boolean byId = o.uniqueId != null && !o.uniqueId.isEmpty();
		for (int i = 1; i < items.length; i++)
		{
			String[] f = items[i].split(FIELD_SEP, -1);
			// Entries shorter than 15 fields cannot hold fields 12 to 14 and are passed over.
			if (f.length < 15 || !f[6].equals(String.valueOf(o.IsCloud)))
				continue;
			String key = byId ? f[o.IsCloud ? 12 : 14] : f[10];
			if (!key.equals(byId ? o.uniqueId : o.MAC))
				continue;
			StringBuilder titles = new StringBuilder();
			// Slot 0 is not saved, and a null title is saved as empty. {null, "A", null, "C"}
			// gives "A,,C", so every title keeps its position.
			for (int ch = 1; o.ChannelTitle != null && ch < o.ChannelTitle.length; ch++)
			{
				if (ch > 1)
					titles.append(",");
				titles.append(o.ChannelTitle[ch] == null ? "" : o.ChannelTitle[ch]);
			}
			f[13] = titles.toString();
			items[i] = String.join(FIELD_SEP, f);
			// The list is rebuilt with ITEM before every entry, the form DeviceList reads back;
			// apply writes to disk in the background.
			StringBuilder list = new StringBuilder();
			for (int j = 1; j < items.length; j++)
				list.append(ITEM_SEP).append(items[j]);
			pref.edit().putString("PELMETRA_DEVICE_LIST", list.toString()).apply();
			// Only the first matching entry is changed.
			return;
		}
	}

	/** The playback library's debug switch: 0, off. */
	public static int showLibDebug()
	{
		return 0;
	}

	public static int getNumCores()
	{
		// Counts the processors available to the VM at the time of the call.
		return Runtime.getRuntime().availableProcessors();
	}

	/**
	 * The hardware address of the phone's first network interface that has one, as
	 * "AA:BB:CC:DD:EE:FF"; "02:00:00:00:00:00" (Android's stand-in) when none is readable.
	 */
	public static String getPhoneMac(Context ctx)
	{
		try
		{
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
			{
				byte[] hw = ni.getHardwareAddress();
				// Interfaces without a 6-byte address, and loopback ones, are skipped; the first
				// match in enumeration order wins.
				if (hw == null || hw.length != 6 || ni.isLoopback())
					continue;
				StringBuilder sb = new StringBuilder();
				for (byte b : hw)
				{
					if (sb.length() > 0)
						sb.append(":");
					// %02X keeps a leading zero and upper case, so byte 0x0A gives "0A". A
					// negative byte prints its unsigned value, so -1 gives "FF".
					sb.append(String.format("%02X", b));
				}
				return sb.toString();
			}
		}
		catch (Exception e)
		{
		}
		return "02:00:00:00:00:00";
	}

	/** The part of a Video.cgi JPEG query that picks channel ch. */
	public static String getSnapshotParam(LiveOO o, int ch)
	{
		return "&channel=" + ch;
	}

	/** Channels 1 to n separated by spaces ("1 2 3 4" for 4). */
	public static String GetChannelSpaceStr(int n)
	{
		StringBuilder sb = new StringBuilder();
		// n of 0 or less gives "".
		for (int ch = 1; ch <= n; ch++)
		{
			if (ch > 1)
				sb.append(" ");
			sb.append(ch);
		}
		return sb.toString();
	}

	/**
	 * Milliseconds, used for both the connect timeout and the read timeout.
	 */
	private static final int HTTP_TIMEOUT = 10000;
	private static final int HTTP_TIMEOUT_QUICK = 3000;

	/**
	 * GET url with "Authorization: Basic <auth>" (when auth is given). Sets o.iCGIRetCode to the
	 * HTTP status, -1 when there is no reply. Returns the body of a 200 reply, else null.
	 * Spaces in url are sent as %20.
	 */
	public static String GetHttpResponseUTF8(String url, String auth, LiveOO o)
	{
		return httpGetText(url, auth, o, HTTP_TIMEOUT, StandardCharsets.UTF_8);
	}

	/** As GetHttpResponseUTF8, with short timeouts. */
	public static String GetHttpResponseQuick(String url, String auth, LiveOO o)
	{
		// The quick form also decodes in the platform charset, not UTF-8.
		return httpGetText(url, auth, o, HTTP_TIMEOUT_QUICK, Charset.defaultCharset());
	}

	/** As GetHttpResponseUTF8, read in the platform's charset. */
	public static String GetHttpResponse(String url, String auth, LiveOO o)
	{
		return httpGetText(url, auth, o, HTTP_TIMEOUT, Charset.defaultCharset());
	}

	/** GET without authorisation (the account server); the body of a 200 reply, else null. */
	public static String GetHttpsResponse(String url)
	{
		// No LiveOO is passed, so no status is recorded.
		byte[] body = httpGet(url, null, null, HTTP_TIMEOUT);
		return body == null ? null : new String(body, StandardCharsets.UTF_8);
	}

	/** GET with Basic auth; the body bytes of a 200 reply (a JPEG), else null. */
	public static byte[] GetHttpBitmap(String url, String auth)
	{
		return httpGet(url, auth, null, HTTP_TIMEOUT);
	}

	public static String ByteToString(byte[] b)
	{
		// Decodes with the platform's default charset.
		return new String(b);
	}

	private static String httpGetText(String url, String auth, LiveOO o, int timeout, Charset cs)
	{
		byte[] body = httpGet(url, auth, o, timeout);
		return body == null ? null : new String(body, cs);
	}

	private static byte[] httpGet(String url, String auth, LiveOO o, int timeout)
	{
		HttpURLConnection conn = null;
		// Set to -1 first, so a failure before any reply leaves -1 rather than the previous call's
		// status.
		if (o != null)
			o.iCGIRetCode = -1;
		try
		{
			// Only spaces are escaped; every other character goes out as it is.
			conn = (HttpURLConnection) new URL(url.replace(" ", "%20")).openConnection();
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			// auth must already be the Base64 of "user:pass"; it is sent after "Basic ".
			if (auth != null && !auth.isEmpty())
				conn.setRequestProperty("Authorization", "Basic " + auth);
			int code = conn.getResponseCode();
			if (o != null)
				o.iCGIRetCode = code;
			// Any status other than 200, 204 included, gives null with the code already recorded.
			if (code != HttpURLConnection.HTTP_OK)
				return null;
			try (InputStream in = conn.getInputStream())
			{
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				int n;
				// The whole body is held in memory.
				while ((n = in.read(buf)) > 0)
					out.write(buf, 0, n);
				return out.toByteArray();
			}
		}
		catch (Exception e)
		{
			// Password query values are masked in the log line: "...&password=abc&x=1" is logged
			// as "...&password=***&x=1".
			Log.w("PelmetraLib", "GET " + url.replaceAll("password=[^&]*", "password=***") + " " + e);
			return null;
		}
		finally
		{
			// disconnect runs on every path, success or failure.
			if (conn != null)
				conn.disconnect();
		}
	}

	/** The text after key up to the end of its line; "" when key is absent. */
	public static String getCgiVal(String body, String key)
	{
		return getCgiValWithDefault(body, key, "");
	}

	/** As getCgiVal, with def when key is absent. */
	public static String getCgiValWithDefault(String body, String key, String def)
	{
		if (body == null)
			return def;
		// The first occurrence wins, and the key can match anywhere, not only at a line start: key
		// "Type=" also matches inside "Device-Type=".
		int p = body.indexOf(key);
		if (p < 0)
			return def;
		p += key.length();
		int end = p;
		// The value stops at CR or LF, so both line endings work: "A=1\r\nB=2" with key "A=" gives
		// "1". The value is not trimmed.
		while (end < body.length() && body.charAt(end) != '\n' && body.charAt(end) != '\r')
			end++;
		return body.substring(p, end);
	}

	/** true when the request failed: a status other than 200, no body, or an error body. ref is not used. */
	public static boolean isCgiErr(Object ref, int httpCode, String body)
	{
		// A 200 reply whose body is "ERROR: ..." still counts as an error.
		return httpCode != HttpURLConnection.HTTP_OK || isErrNoToast(body);
	}

	/** true when body is missing or is the recorder's error reply ("ERROR:"). */
	public static boolean isErrNoToast(String body)
	{
		// "ERROR:" anywhere in the body counts, not only at its start.
		return body == null || body.contains("ERROR:");
	}

	/**
	 * Size of the filesystem that holds the app's files (the last getRootDir, else the external
	 * storage): {"total": ..., "free": ...} as text, in MB for unit "mb", else in bytes.
	 */
	public static JSONObject getStorageInfos(String unit)
	{
		// Before any root has been read, the external storage root is measured.
		File dir = new File(lastRootDir != null ? lastRootDir : Environment.getExternalStorageDirectory().getAbsolutePath());
		// Values are whole units by integer division: 1,572,864 free bytes give "1" in mb.
		long div = "mb".equalsIgnoreCase(unit) ? 1024L * 1024L : 1L;
		JSONObject json = new JSONObject();
		try
		{
			json.put("total", String.valueOf(dir.getTotalSpace() / div));
			json.put("free", String.valueOf(dir.getUsableSpace() / div));
		}
		catch (JSONException e)
		{
		}
		return json;
	}

	/** Runs the task on the thread pool, so several tasks run side by side. */
	@SafeVarargs
	public static <P> void executeAsyncTask(AsyncTask<P, ?, ?> task, P... params)
	{
		// AsyncTask requires this call on the main thread; params go to doInBackground.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}
}
