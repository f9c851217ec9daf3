/*
 * Uses PelmetraLib.getCgiVal, which returns the rest of a key's line or "", and writes each value
 * found into the given LiveOO in place.
 */
package com.pelmetra.avtechdvr;

/**
 * Fills a device's LiveOO from the body of its Login.cgi ("Key=value" lines).
 */
public class LiveCacheInfoPrepare {

	/**
	 * Video-NbrOfSources= gives the channel count, Device-Type= (DVR, NVR, HYBRID, IPCAM) the kind
	 * of device, User-Level= whether the user is a guest. Keys that are missing leave o as it is.
	 * Returns o.
	 */
	public static LiveOO PrepareLoginCgiInfo(LiveOO o, String loginCgiBody) {
		String val = PelmetraLib.getCgiVal(loginCgiBody, "Video-NbrOfSources=");
		if (!val.equals(""))
			o.VideoChNum = Integer.parseInt(val.trim(), 10);

		val = PelmetraLib.getCgiVal(loginCgiBody, "Device-Type=").trim();
		if (!val.equals("")) {
			// A type that is none of the three, such as "DVR", sets all three flags false.
			o.IsNVR = val.equalsIgnoreCase("NVR");
			o.IsHybrid = val.equalsIgnoreCase("HYBRID");
			o.IsIPCam = val.equalsIgnoreCase("IPCAM");
		}

		val = PelmetraLib.getCgiVal(loginCgiBody, "User-Level=").trim();
		if (!val.equals(""))
			o.GuestFlag = val.equalsIgnoreCase("Guest");
		return o;
	}
}
