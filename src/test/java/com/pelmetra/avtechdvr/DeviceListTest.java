/*
 * Drives the DeviceList screen under Robolectric with three saved devices. It checks listing, drag
 * reordering (numbered backup folders follow their devices), deletion, the detail form, search,
 * groups and folders. Helpers idle the main looper after each action so posted UI work finishes
 * before assertions run. Rows are addressed by position in dragListView, and drags are built from
 * down, move and up events at row centres. Results are checked on screen and in the
 * EAGLEEYES_LITE_PREF shared preferences, whose order string joins device ids with "###ITEM###".
 */
package com.pelmetra.avtechdvr;

import static com.pelmetra.host.AppStart.saveDevice;
import static com.pelmetra.host.AppStart.saveGroup;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")	// room for every row
public class DeviceListTest
{
	private final Context ctx = RuntimeEnvironment.getApplication();
	private DeviceList screen;

	@Before
	public void setUp()
	{
		// The last argument is the id that shows up in PELMETRA_DEVICE_ORDER (SF, WH, GC).
		saveDevice(ctx, "Shop front", "127.0.0.1", "8080", "DVR", "4", "SF");
		saveDevice(ctx, "Warehouse", "warehouse.lan", "80", "NVR", "8", "WH");
		saveDevice(ctx, "Gate camera", "gate-cam.lan", "88", "IP camera", "1", "GC");
	}

	private DeviceList start()
	{
		// setup() takes the activity through to visible. Calling start() again builds a fresh
		// screen, so anything it shows must come from storage.
		screen = Robolectric.buildActivity(DeviceList.class).setup().get();
		idle();
		return screen;
	}

	private static void idle()
	{
		// Runs the tasks queued on the main looper so the adapter and views settle.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void click(int id)
	{
		screen.findViewById(id).performClick();
		idle();
	}

	private View row(int position)
	{
		// Converts a list position into a child index. The first device is at position 1, since
		// row(2) is the second device in the assertions.
		return screen.dragListView.getChildAt(position - screen.dragListView.getFirstVisiblePosition());
	}

	private void touch(int action, float y)
	{
		long t = SystemClock.uptimeMillis();
		// The down time and event time are the same, and x is the list's horizontal centre.
		screen.dragListView.dispatchTouchEvent(MotionEvent.obtain(t, t, action, screen.dragListView.getWidth() / 2f, y, 0));
	}

	private void drag(int from, int to)
	{
		// Presses the centre of the source row, moves once to the centre of the target row and
		// lifts there. drag(3, 1) therefore moves the third device to the top.
		touch(MotionEvent.ACTION_DOWN, row(from).getTop() + row(from).getHeight() / 2f);
		touch(MotionEvent.ACTION_MOVE, row(to).getTop() + row(to).getHeight() / 2f);
		touch(MotionEvent.ACTION_UP, row(to).getTop() + row(to).getHeight() / 2f);
		idle();
	}

	private List<String> shownTitles()
	{
		List<String> titles = new ArrayList<>();
		for(int I=0; I<screen.dragListView.getChildCount(); I++)
		{
			View row = screen.dragListView.getChildAt(I);
			TextView title = row.findViewById(R.id.drag_item_title);
			// Only visible rows that have a title view are counted, so rows without a title are
			// left out.
			if(title != null && row.getVisibility() == View.VISIBLE)
				titles.add(title.getText().toString().trim());
		}
		return titles;
	}

	private String pref(String key)
	{
		// Mode 0 is private. A key that is missing gives null.
		return ctx.getSharedPreferences("EAGLEEYES_LITE_PREF", 0).getString(key, null);
	}

	@Test
	public void listShowsEachSavedDevice()
	{
		start();
		assertEquals(List.of("Shop front", "Warehouse", "Gate camera"), shownTitles());
		assertEquals("warehouse.lan:80", ((TextView) row(2).findViewById(R.id.drag_item_ipadd)).getText().toString());
		// The NVR type must show the type_nvr drawable.
		assertEquals(R.drawable.type_nvr, shadowOf(((ImageView) row(2).findViewById(R.id.drag_item_devtype_image)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void dragMovesDeviceWithItsBackupFolder() throws Exception
	{
		// Folders 0 to 2 each hold a marker naming their device. After the drag, folder order must
		// follow the new device order: GC, SF, WH.
		File root = new File(PelmetraLib.getRootDir(ctx), "AVTECHDVR");
		for(String[] d : new String[][] { { "0", "SF" }, { "1", "WH" }, { "2", "GC" } })
		{
			new File(root, d[0]).mkdirs();
			Files.writeString(new File(root, d[0] + "/marker").toPath(), d[1]);
		}
		start();
		click(R.id.btnEdit);
		drag(3, 1);

		assertEquals(List.of("Gate camera", "Shop front", "Warehouse"), shownTitles());
		assertEquals("GC###ITEM###SF###ITEM###WH", pref("PELMETRA_DEVICE_ORDER"));
		String[] owners = new String[3];
		for(int I=0; I<3; I++)
			owners[I] = Files.readString(new File(root, I + "/marker").toPath());
		assertEquals("[GC, SF, WH]", java.util.Arrays.toString(owners));
		// A second start confirms the new order was stored, not just shown.
		start();
		assertEquals(List.of("Gate camera", "Shop front", "Warehouse"), shownTitles());
	}

	@Test
	public void deleteToggleDeletesDevice()
	{
		start();
		click(R.id.btnEdit);
		row(2).findViewById(R.id.drag_item_delete).performClick();
		idle();

		assertEquals(List.of("Shop front", "Gate camera"), shownTitles());
		assertEquals("SF###ITEM###GC", pref("PELMETRA_DEVICE_ORDER"));
		// The list string must hold the separator twice once one device is removed.
		assertEquals(2, pref("PELMETRA_DEVICE_LIST").split("###ITEM###").length - 1);
	}

	@Test
	public void tapInEditModeOpensDetailFormThatSaves()
	{
		start();
		click(R.id.btnEdit);
		// Down and up at the same point with no move make a tap, not a drag, so the form opens.
		touch(MotionEvent.ACTION_DOWN, row(2).getTop() + 5);
		touch(MotionEvent.ACTION_UP, row(2).getTop() + 5);
		AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
		String[] shown = new String[4];
		int[] ids = { R.id.etTitle, R.id.etAddress, R.id.etPort, R.id.etUser };
		for(int I=0; I<4; I++)
			shown[I] = ((EditText) form.findViewById(ids[I])).getText().toString();
		// The user field shows "admin", which none of the setUp arguments supplied.
		assertArrayEquals(new String[] { "Warehouse", "warehouse.lan", "80", "admin" }, shown);

		((EditText) form.findViewById(R.id.etPort)).setText("8000");
		form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// GetDeviceOO counts devices from 0, so index 1 is Warehouse, while its row is at position
		// 2.
		assertEquals("warehouse.lan:8000", DeviceList.GetDeviceOO(ctx, 1).URI);
		assertEquals("warehouse.lan:8000", ((TextView) row(2).findViewById(R.id.drag_item_ipadd)).getText().toString());
	}

	@Test
	public void searchShowsOnlyMatchingTitles()
	{
		start();
		((EditText) screen.findViewById(R.id.etSearch)).setText("CAM");
		idle();
		assertEquals(List.of("Gate camera"), shownTitles());
	}

	@Test
	public void groupsKeepDraggedOrderAndDeleteOne()
	{
		saveGroup(ctx, 1, "Front");
		saveGroup(ctx, 2, "Back");
		saveGroup(ctx, 3, "All");
		start();
		click(R.id.btnGroups);
		click(R.id.btnEdit);
		// Moves All to the top of the three groups, giving the order All, Front, Back.
		drag(3, 1);
		click(R.id.btnEdit);	// done: the new order goes into MultiDevDB

		MultiDevDB db = new MultiDevDB(ctx);
		assertEquals("All Front Back", titles(db.GetMultiDevList()));
		// The static moo must match what MultiDevDB stores.
		assertEquals("All Front Back", titles(DeviceList.moo));
		click(R.id.btnEdit);
		// After the reorder, row 2 is Front, so deleting it leaves All and Back.
		row(2).findViewById(R.id.drag_item_delete).performClick();
		idle();
		assertEquals("All Back", titles(db.GetMultiDevList()));
		assertEquals(List.of("All", "Back"), shownTitles());
	}

	private static String titles(MultiDevItemOO[] moo)
	{
		String s = "";
		for(MultiDevItemOO o : moo)
			s += (s.isEmpty() ? "" : " ") + o.Title;
		return s;
	}

	@Test
	public void folderListOpensAndReorders()
	{
		// A "Folder" entry with an empty address and port, shown only in the folder view.
		saveDevice(ctx, "Cameras", "", "", "Folder", "0", "F1");
		start();
		assertEquals(List.of("Shop front", "Warehouse", "Gate camera"), shownTitles());
		click(R.id.btnFolders);
		assertEquals(List.of("Shop front", "Warehouse", "Gate camera", "Cameras"), shownTitles());
		click(R.id.btnEdit);
		// Moves Cameras to the top, so the stored order starts with F1.
		drag(4, 1);

		assertEquals(List.of("Cameras", "Shop front", "Warehouse", "Gate camera"), shownTitles());
		assertEquals("F1###ITEM###SF###ITEM###WH###ITEM###GC", pref("PELMETRA_DEVICE_ORDER"));
		click(R.id.btnDevices);
		// The device view still leaves the folder out, even though the stored order puts F1 first.
		assertEquals(List.of("Shop front", "Warehouse", "Gate camera"), shownTitles());
	}
}
