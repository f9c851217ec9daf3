/*
 * Activity shell that carries PlateLogBaseOO, one plate-log row with every field held as text.
 */
package com.pelmetra.avtechdvr;

import android.app.Activity;

/**
 * Plate-log screen that LPR_EventLog_Dialog is built for. Nothing else in the program mentions
 * plate logs, so no screen opens it (see README).
 */
public class LPR_EventLog extends Activity
{
	public static class PlateLogBaseOO
	{
		public String Timestamp;	// epoch seconds
		public String Name;
		public String Plate;
		public String List;		// "WHITE", "BLACK" or other
	}
}
