/*
 * The start (README: mvn -B -q test-compile exec:java), not a test: it starts the recorder stand-in
 * and, like a phone that already holds saved devices, saves a few device entries (the first one at
 * the stand-in, the last a cloud device that the NATT stand-in relays to the same recorder) and
 * multi-device groups, then starts the app's launcher (DeviceList) under
 * Robolectric, prints the texts on the screen and writes a PNG of the window to
 * target/screens/device-list.png.
 */
package com.pelmetra.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelmetra.avtechdvr.DeviceList;
import com.pelmetra.avtechdvr.MultiDevDB;
import com.pelmetra.main.TryLogin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
	@Test
	public void start() throws Exception
	{
		Context ctx = RuntimeEnvironment.getApplication();
		RecorderStandIn recorder = new RecorderStandIn(new RecorderStandIn.Settings()
				.user("admin", "admin", "SUPERVISOR").channels("Door", "Till", "Back", "Street")).start();
		try
		{
			saveDevice(ctx, "Shop front", "127.0.0.1", "" + recorder.port(), "DVR", "4", "SF0001");
			saveDevice(ctx, "Warehouse", "warehouse.lan", "80", "NVR", "8", "WH0002");
			saveDevice(ctx, "Gate camera", "gate-cam.lan", "88", "IP camera", "1", "GC0003");
			NattStandIn.register("SHOP-CLOUD-0004", recorder.port());
			ctx.getSharedPreferences("EAGLEEYES_LITE_PREF", 0).edit().putString(TryLogin.PREF_NATT_SERVER, "127.0.0.1").commit();
			saveCloudDevice(ctx, "Shop (cloud)", "SHOP-CLOUD-0004", "DVR", "4");
			saveGroup(ctx, 1, "Front and gate");
			saveGroup(ctx, 2, "All cameras");
			showDeviceList();
		}
		finally
		{
			NattStandIn.forget("SHOP-CLOUD-0004");
			recorder.stop();
		}
	}

	private static void showDeviceList() throws Exception
	{
		DeviceList screen = Robolectric.buildActivity(DeviceList.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		View window = screen.getWindow().getDecorView();
		printTexts(window);

		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		File png = new File("target/screens/device-list.png");
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("PNG: " + png.getAbsolutePath());
	}

	private static void printTexts(View v)
	{
		if(!v.isShown())
			return;
		if(v instanceof TextView)
		{
			TextView t = (TextView) v;
			System.out.println(t.getText().length() > 0 ? t.getText() : "[" + t.getHint() + "]");
		}
		if(v instanceof ViewGroup)
			for(int I=0; I<((ViewGroup) v).getChildCount(); I++)
				printTexts(((ViewGroup) v).getChildAt(I));
	}

	/** Adds a local device (or a folder, type "Folder") at the end of the saved list, in the saved form. */
	public static void saveDevice(Context ctx, String title, String ip, String port, String type, String channels, String uniqueId)
	{
		saveDevice(ctx, title, ip, port, "admin", "admin", type, channels, uniqueId);
	}

	public static void saveDevice(Context ctx, String title, String ip, String port, String user, String password, String type, String channels, String uniqueId)
	{
		android.content.SharedPreferences pref = ctx.getSharedPreferences("EAGLEEYES_LITE_PREF", 0);
		String order = pref.getString("PELMETRA_DEVICE_ORDER", "");
		boolean folder = type.equals("Folder");
		String index = folder ? "" + (order.isEmpty() ? 0 : order.split("###ITEM###").length) : "";
		String[] f = { title, ip, port, user, password, type, "false", "", "" + folder, channels, "", index, "", "", uniqueId };
		saveEntry(pref, f, uniqueId);
	}

	/** Adds a cloud device (reached through NATT by its uuid, login admin/admin) at the end of the saved list. */
	public static void saveCloudDevice(Context ctx, String title, String uuid, String type, String channels)
	{
		String[] f = { title, uuid, "80", "admin", "admin", type, "true", uuid, "false", channels, "", "", uuid, "", "" };
		saveEntry(ctx.getSharedPreferences("EAGLEEYES_LITE_PREF", 0), f, uuid);
	}

	/** Appends the entry's fields to the saved list and its key to the saved order. */
	private static void saveEntry(android.content.SharedPreferences pref, String[] f, String key)
	{
		String order = pref.getString("PELMETRA_DEVICE_ORDER", "");
		pref.edit().putString("PELMETRA_DEVICE_LIST", pref.getString("PELMETRA_DEVICE_LIST", "") + "###ITEM###" + String.join("###FIELD###", f))
				.putString("PELMETRA_DEVICE_ORDER", order.isEmpty() ? key : order + "###ITEM###" + key).commit();
	}

	public static void saveGroup(Context ctx, int id, String title)
	{
		MultiDevDB db = new MultiDevDB(ctx);
		db.getWritableDatabase().execSQL("INSERT INTO multi_dev_main (id, title) VALUES (?, ?)", new Object[] { id, title });
		db.closeDB();
	}
}
