/*
 * Lets the user pick a channel and a time span for one saved device, then plays that span back or
 * backs it up. Both actions pass their inputs through static fields of the next screen before
 * starting it, so those fields must be set first. Backup happens in two phases: the download
 * screen is started, and only this screen's onStop releases it through startDownload. A static
 * flag lets the playback screen close this one when it next resumes.
 */
package com.pelmetra.avtechdvr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelmetra.playback.PlaybackCgiDownload;
import com.pelmetra.playback.PlaybackDownload;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The screen beneath PlaybackDownload: one saved device, its channel and the span to play back.
 * DeviceList opens it with the device's index in EXTRA_DEVICE_INDEX.
 */
public class PlaybackList extends Activity implements TypeDefine
{
	public static final String EXTRA_DEVICE_INDEX = "DeviceIndex";

	/** Set by PlaybackDownload when the home key ends playback: this screen closes too. */
	public static boolean closePBListFlag = false;
	public static boolean isLiveOONATTConnected = false;

	LiveOO o;
	private Spinner spChannel;
	private EditText etStart, etEnd;
	private boolean backupStarted = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The index is -1 when the extra is missing. A null device ends the screen before any
		// layout is set.
		o = DeviceList.GetDeviceOO(this, getIntent().getIntExtra(EXTRA_DEVICE_INDEX, -1));
		if (o == null)
		{
			finish();
			return;
		}
		setContentView(R.layout.playback_list);
		((TextView) findViewById(R.id.tvPlDevice)).setText(o.Title);

		// The list always has at least one entry, so the spinner is never empty even when
		// VideoChNum is 0. Entry k holds channel k+1, which play and startBackup get back by
		// adding one to the selected position.
		String[] channels = new String[Math.max(o.VideoChNum, 1)];
		for (int ch = 1; ch <= channels.length; ch++)
			channels[ch - 1] = PelmetraLib.GetChTitle(o, true, ch);
		spChannel = (Spinner) findViewById(R.id.spPlChannel);
		spChannel.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, channels));

		// the last pref_playback_duration seconds up to now, as the phone's clock tells
		String now = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(new Date());
		// The preference must hold whole seconds as decimal text. With 600, the start field reads
		// ten minutes before the end field.
		int duration = Integer.parseInt(PelmetraLib.pref_playback_duration);
		etStart = (EditText) findViewById(R.id.etPlStart);
		etEnd = (EditText) findViewById(R.id.etPlEnd);
		etStart.setText(PelmetraLib.addSecond(now, -duration));
		etEnd.setText(now);

		findViewById(R.id.btnPlPlay).setOnClickListener(v -> play());
		findViewById(R.id.btnPlBackup).setOnClickListener(v -> backup());
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The flag is cleared before finishing, so it closes only this instance and not the next
		// list that opens.
		if (closePBListFlag)
		{
			closePBListFlag = false;
			finish();
		}
	}

	private void play()
	{
		// a fresh copy of the saved device: a cloud login points the one it is given at its NATT port
		PlaybackDownload.o = DeviceList.GetDeviceOO(this, getIntent().getIntExtra(EXTRA_DEVICE_INDEX, -1));
		PlaybackDownload.StartTime = etStart.getText().toString().trim();
		PlaybackDownload.EndTime = etEnd.getText().toString().trim();
		PlaybackDownload.VideoChannel = spChannel.getSelectedItemPosition() + 1;
		startActivity(new Intent(this, PlaybackDownload.class));
	}

	/** Asks where to export, with PlaybackDownload's export choices, and backs the span up there. */
	private void backup()
	{
		// Maps dialog positions to export indexes. Tapping the second row, device, passes 1. The
		// fifth row, cancel, is position 4, which is past the array's end, so nothing starts.
		final int[] exportIndex = { 4, 1, 2, 3 };	// media, device, e-mail, other app
		String[] choices = { getString(R.string.media), getString(R.string.device), getString(R.string.Email),
				getString(R.string.other_app), getString(R.string.cancel) };
		PelmetraLib.NewAlertDialogBuilder(this).setTitle(R.string.backupt).setItems(choices, (dialog, which) -> {
			if (which < exportIndex.length)
				startBackup(exportIndex[which]);
		}).show();
	}

	private void startBackup(int exportIndex)
	{
		// Builds the username:password pair in Base64 for the download screen's requests.
		o.LoginAuth = Base64Coder.encodeString(o.Username + ":" + o.Password);
		PlaybackCgiDownload.o = o;
		PlaybackCgiDownload.StartTime = etStart.getText().toString().trim();
		PlaybackCgiDownload.EndTime = etEnd.getText().toString().trim();
		PlaybackCgiDownload.VideoChannel = spChannel.getSelectedItemPosition() + 1;
		PlaybackCgiDownload.ExportIndex = exportIndex;
		PlaybackCgiDownload.selectedWatermark = false;
		PlaybackCgiDownload.startDownload = false;
		startActivity(new Intent(this, PlaybackCgiDownload.class));
		backupStarted = true;
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// PlaybackCgiDownload waits in onCreate for startDownload to turn true: this screen stops
		// once it shows, so its onCreate has run (set before, nothing would start the download)
		if (backupStarted)
		{
			backupStarted = false;
			PlaybackCgiDownload.startDownload = true;
		}
	}
}
