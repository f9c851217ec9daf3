/*
 * Shows one of three lists in DeviceListEdit's drag list. showList leaves edit mode, sets
 * typeDevices and calls reload. reload reads either the saved device text, which loadDevices
 * spreads into DeviceListEdit's parallel arrays, or MultiDevDB's groups, and rebuilds the view
 * with SetCreate. Each edit callback writes the preferences or the database first and then
 * reloads, so the arrays mirror storage. The static helpers read and rewrite PELMETRA_DEVICE_LIST
 * without needing this screen.
 */
package com.pelmetra.avtechdvr;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;

/**
 * The app's start: the saved devices (see DeviceListEdit for the saved form), the folder list and the
 * multi-device groups, each with an edit mode (drag to reorder, delete, device detail form).
 */
public class DeviceList extends DeviceListEdit implements DeviceListEdit.DeviceListEditCallback
{
	public static boolean isGestureOperation = false;
	public static boolean HD_MODE = false;
	public static boolean ListReloadFlag = false;
	public static boolean HdPushGoLiveFlag = false;
	public static boolean RUNING = false;
	/**
	 * Groups read at the last reload of the group list. deleteMultiDev looks up the database id
	 * here by row index, so this array must match the rows shown.
	 */
	public static MultiDevItemOO[] moo;
	public static int windowInsetsLeft = 0;
	public static int windowInsetsRight = 0;
	public static long nattRemainingTime = 0;
	public static String nattLineDrop = "";

	/**
	 * Stored entry layout by field index, as read here: 0 title, 1 address, 2 port, 3 user, 4
	 * password, 5 type, 6 cloud flag, 7 uuid, 8 folder flag, 9 channel count, 10 MAC, 12 and 14
	 * unique id for cloud and other devices, 13 channel titles.
	 */
	static final String ITEM = "###ITEM###";
	static final String FIELD = "###FIELD###";

	private int typeDevices = 0;	// 0 devices, 1 folders, 3 multi-device groups
	private boolean isEditMode = false;
	private Button btnEdit;

	private void LOG(LL lv, String str)
	{
		PelmetraLib.LOG(lv, "DeviceList", str);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		RUNING = true;
		setContentView(R.layout.device_list);
		// Registered before any list is built, so the drag list's delete, move and detail requests
		// reach this class.
		setDeviceListEditCallback(this);

		findViewById(R.id.btnDevices).setOnClickListener(v -> showList(0));
		findViewById(R.id.btnFolders).setOnClickListener(v -> showList(1));
		findViewById(R.id.btnGroups).setOnClickListener(v -> showList(3));
		btnEdit = (Button) findViewById(R.id.btnEdit);
		btnEdit.setOnClickListener(v -> setEditMode(!isEditMode));

		((EditText) findViewById(R.id.etSearch)).addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// Search is on only while the box is non-empty. Each change stores the text and
				// has DeviceListEdit refilter the rows shown.
				searchBarText = s.toString();
				isSearchBarShow = !searchBarText.isEmpty();
				setSupportDeviceListSearch();
				updateDragListViewData();
			}
		});

		showList(0);
	}

	@Override
	protected void onDestroy()
	{
		RUNING = false;
		super.onDestroy();
	}

	private void showList(int type)
	{
		// Edit mode is left while typeDevices still holds the old type, so a changed group order
		// is settled and reloaded before the switch.
		setEditMode(false);
		typeDevices = type;
		findViewById(R.id.btnDevices).setEnabled(type != 0);
		findViewById(R.id.btnFolders).setEnabled(type != 1);
		findViewById(R.id.btnGroups).setEnabled(type != 3);
		reload();
	}

	private void reload()
	{
		if(typeDevices == 3)
			moo = myDB.GetMultiDevList();
		else
			loadDevices();
		SetCreate(false, typeDevices, 0);
		setSupportDeviceListSearch();
		dragListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				if(typeDevices != 3)
					openDevice(rowDeviceIndex(position - 1/*header*/));
			}
		});
	}

	private void setEditMode(boolean edit)
	{
		isEditMode = edit;
		btnEdit.setText(edit ? R.string.dl_done : R.string.dl_edit);
		// showList runs this from onCreate before any list exists, so at that point only the
		// button text changes.
		if(dragListView == null)
			return;

		dragListView.setEditMode(edit);
		// Leaving edit mode on the group list reloads when the database changed, so moo holds the
		// renumbered ids.
		if(!edit && typeDevices == 3 && hasDBChanged)
		{
			hasDBChanged = false;
			reload();
		}
	}

	// the saved entry shown at this row (the device list leaves folders out)
	private int rowDeviceIndex(int row)
	{
		// Example with entries [device, folder, device] and row 1 on the device list: the folder
		// is skipped without counting, so 2 is returned. On the folder list every entry counts and
		// row 1 gives 1. A row past the last counted entry gives -1.
		for(int I=0; I<arrTitle.length; I++)
			if((typeDevices == 1 || !arrIsFolder[I]) && row-- == 0)
				return I;
		return -1;
	}

	/** Outside edit mode a tap on a device opens it here (the playback list). */
	void openDevice(int idx)
	{
		LOG(LL.I, "openDevice(" + idx + ")");
		startActivity(new Intent(this, PlaybackList.class).putExtra(PlaybackList.EXTRA_DEVICE_INDEX, idx));
	}

	private void loadDevices()
	{
		String[] items = getDeviceItems(this);
		// With nothing saved the split is a single empty element, so n is 0 and the arrays are
		// empty.
		int n = items.length - 1;
		arrTitle = new String[n];
		arrIpPort = new String[n];
		arrIsFolder = new boolean[n];
		arrItemIndex = new int[n];
		arrDevImg = new int[n];
		arrDevType = new String[n];
		arrIsCloud = new String[n];
		arrUuid = new String[n];
		for(int I=0; I<n; I++)
		{
			String[] f = items[I+1].split(FIELD, -1);
			arrTitle[I] = f[0];
			// Fields are read by fixed index, so every stored entry needs at least nine fields or
			// this throws.
			arrIpPort[I] = f[1] + ":" + f[2];
			arrDevType[I] = f[5];
			arrIsCloud[I] = f[6];
			arrUuid[I] = f[7];
			arrIsFolder[I] = f[8].equals("true");
			arrItemIndex[I] = I;	// savePref takes it as the entry's index
			arrDevImg[I] = f[5].equals("DVR") ? R.drawable.type_dvr : f[5].equals("NVR") ? R.drawable.type_nvr
					: f[5].equals("IP camera") ? R.drawable.type_ipcam : f[5].equals("Folder") ? R.drawable.type_folder : 0;
		}
	}

	private static SharedPreferences getPref(Context ctx)
	{
		return ctx.getSharedPreferences("EAGLEEYES_LITE_PREF", 0);
	}

	/** PELMETRA_DEVICE_LIST split by ###ITEM###: [0] is "", [n+1] is device n. */
	static String[] getDeviceItems(Context ctx)
	{
		return getPref(ctx).getString("PELMETRA_DEVICE_LIST", "").split(ITEM, -1);
	}

	/** Saved device idx as a LiveOO, or null when there is none. */
	public static LiveOO GetDeviceOO(Context ctx, int idx)
	{
		String[] items = getDeviceItems(ctx);
		// Example: two saved devices give three items, so idx 0 and 1 are found and idx 2 gives
		// null.
		if(idx < 0 || idx + 1 >= items.length)
			return null;

		String[] f = items[idx+1].split(FIELD, -1);
		LiveOO o = new LiveOO();
		o.Title = f[0];
		o.IP = f[1];
		o.Port = f[2];
		o.URI = f[1] + ":" + f[2];
		o.Username = f[3];
		o.Password = f[4];
		o.IsNVR = f[5].equals("NVR");
		o.IsCloud = f[6].equals("true");
		o.co.uuid = f[7];
		o.VideoChNum = f[9].isEmpty() ? 0 : Integer.parseInt(f[9]);
		String[] titles = f[13].isEmpty() ? new String[0] : f[13].split(",", -1);
		// Slot 0 stays unused because channels start at 1. VideoChNum 4 with saved titles "A,B"
		// gives length 5, with slots 1 and 2 filled.
		o.ChannelTitle = new String[Math.max(o.VideoChNum, titles.length) + 1];
		// titles not saved yet stay null: the playback screen then asks the recorder for them
		for(int I=1; I<=titles.length; I++)
			o.ChannelTitle[I] = titles[I-1];
		o.MAC = f[10];
		// Same field choice as PelmetraLib.updateChannelTitlePref, which finds this entry again by
		// uniqueId when it saves channel titles.
		o.uniqueId = o.IsCloud ? f[12] : f[14];
		return o;
	}

	/** Puts the fields of device idx back into PELMETRA_DEVICE_LIST. */
	static void SaveDeviceEntry(Context ctx, int idx, String[] fields)
	{
		String[] items = getDeviceItems(ctx);
		// items[0] is empty, so String.join still puts ITEM before the first entry and keeps the
		// stored form. idx must name an existing entry.
		items[idx+1] = String.join(FIELD, fields);
		getPref(ctx).edit().putString("PELMETRA_DEVICE_LIST", String.join(ITEM, items)).commit();
	}

	@Override
	public void deleteDeviceList(int idx, int dragPosition)
	{
		LOG(LL.I, "deleteDeviceList(" + idx + ", " + dragPosition + ")");
		SharedPreferences pref = getPref(this);
		String[] items = getDeviceItems(this);
		String list = "";
		// Each kept entry is prefixed with ITEM, as stored. PELMETRA_DEVICE_ORDER has no leading
		// separator, so its element idx, not idx + 1, is the one dropped.
		for(int I=1; I<items.length; I++)
			if(I != idx + 1)
				list += ITEM + items[I];

		String order = "";
		String[] keys = pref.getString("PELMETRA_DEVICE_ORDER", "").split(ITEM, -1);
		for(int I=0; I<keys.length; I++)
			if(I != idx)
				order += (order.isEmpty() ? "" : ITEM) + keys[I];

		pref.edit().putString("PELMETRA_DEVICE_LIST", list).putString("PELMETRA_DEVICE_ORDER", order).commit();
		reload();
	}

	@Override
	public void deleteMultiDev(int idx, int dragPosition)
	{
		LOG(LL.I, "deleteMultiDev(" + idx + ", " + dragPosition + ")");
		// The row index picks the group from moo, and that group's database id names the row to
		// delete.
		myDB.DeleteMultiDev(moo[idx].id);
		reload();
	}

	@Override
	public void movedDeviceList()
	{
		reload();
	}

	@Override
	public void gotoDeviceDetailForm(final int idx)
	{
		if(typeDevices == 3)	// groups have no device detail
			return;

		// Fields 0 to 3 fill the form. The same array f, with those four edited, is later saved
		// whole, so the other fields keep the values read here.
		final String[] f = getDeviceItems(this)[idx+1].split(FIELD, -1);
		final View form = View.inflate(this, R.layout.device_detail, null);
		final int[] ids = { R.id.etTitle, R.id.etAddress, R.id.etPort, R.id.etUser };	// fields 0 - 3
		for(int I=0; I<ids.length; I++)
			((EditText) form.findViewById(ids[I])).setText(f[I]);

		PelmetraLib.NewAlertDialogBuilder(this).setTitle(R.string.dl_detail).setView(form)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(R.string.dl_save, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						for(int I=0; I<ids.length; I++)
							f[I] = ((EditText) form.findViewById(ids[I])).getText().toString();
						SaveDeviceEntry(DeviceList.this, idx, f);
						reload();
					}
				}).show();
	}

	/** NATT transfer figures in HD mode. */
	public void SetNattTransferInfo(String QoA, long RT, long RQ, long MRQ, int EV)
	{
		LOG(LL.V, "SetNattTransferInfo QoA=" + QoA + ", RT=" + RT + ", RQ=" + RQ + ", MRQ=" + MRQ + ", EV=" + EV);
		// Only the remaining time is kept; the other figures go only to the verbose log.
		nattRemainingTime = RT;
	}
}
