/*
 * A screen with no layout that returns a storage-write permission answer as an activity result. It
 * either finishes at once when the permission is already held, or finishes when the system's
 * permission reply arrives.
 */
package com.pelmetra.widget;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Started for a result: asks for permission to write to external storage and finishes with
 * RESULT_OK when it is granted, RESULT_CANCELED otherwise.
 */
public class WriteStoragePermission extends Activity {

	/**
	 * Ties the reply in onRequestPermissionsResult to this request; replies with any other code
	 * are passed to super and otherwise ignored.
	 */
	private static final int REQUEST_WRITE_STORAGE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the permission is already granted, the screen finishes without showing any prompt.
		if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
			finishWith(true);
		else
			requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUEST_WRITE_STORAGE);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == REQUEST_WRITE_STORAGE)
			finishWith(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
	}

	private void finishWith(boolean granted) {
		// The result is set before finish so the caller receives it.
		setResult(granted ? RESULT_OK : RESULT_CANCELED);
		finish();
	}
}
