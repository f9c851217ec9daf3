/*
 * Mutable record with public fields and no logic. DeviceList.GetDeviceOO fills it from a saved
 * entry, LiveCacheInfoPrepare fills it from a login reply, and PelmetraLib's HTTP helpers write
 * iCGIRetCode into it on each call.
 */
package com.pelmetra.avtechdvr;

import android.graphics.Bitmap;

/**
 * One recorder (device) and its connection: what the saved device list holds and what the
 * playback screens read and set while they talk to it.
 */
public class LiveOO
{
	public String Title;
	public String uniqueId;
	public String MAC;
	public String OemName;
	/** yyyyMMdd */
	public String BuildDate;
	public String IP;
	/** decimal text */
	public String Port;
	/** host[:port] */
	public String URI;
	public String Username;
	public String Password;
	/** Base64 of "user:pass", sent as Basic auth */
	public String LoginAuth;

	/** 1-based */
	public String[] ChannelTitle;
	/** 0-based */
	public boolean[] IsNvrCh;

	public boolean IsCloud, IsQRCode, IsHybrid, IsHybridGotCapability, IsSupportRecordPath, NATT_EN, IsIPCam, IsNVR;
	public boolean isPelmetraLiteIPCFlag, GuestFlag, isWatermarkFlag, isWatermarkPbFlag, IsOEM_LOGO;

	public int VideoChNum;
	public int PbDownResWidth, PbDownResHeight;
	/** 48 = UDT, 50 = relay, as in NATTJNILib */
	public int NATT_TRY_CONNECTION_TYPE, NATT_CONNECT_OK_TYPE;
	/** 3 = through NATT */
	public int LoginMethod;
	/** HTTP status of the last CGI */
	public int iCGIRetCode;
	public int playSingleChFromPlayback;

	public Bitmap watermarkBitmap;

	public String WebServerID;
	public String ProductShortName;
	public String DvrNetIndep;
	public String NewPushMethod;

	/** The cloud side of the device. */
	public CloudOO co = new CloudOO();

	public static class CloudOO
	{
		public String uuid;
		public String dvr_net_indep;
	}
}
