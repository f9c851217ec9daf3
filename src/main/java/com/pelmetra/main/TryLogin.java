/*
 * Runs a NAT-traversal login for a cloud device on its own thread and rewrites the given LiveOO so
 * it reaches the device through a local port. StartTry launches Try. Callers poll IsTrying until
 * it turns false, then read GetResponseCode and GetLiveOO. The code stays -1 when NATT fails or an
 * exception stops the thread.
 */
package com.pelmetra.main;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelmetra.NATT.NATTJNILib;
import com.pelmetra.avtechdvr.LiveOO;
import com.pelmetra.avtechdvr.PelmetraLib;
import com.pelmetra.avtechdvr.TypeDefine.LL;

/**
 * Logs a cloud or QR-code device in through NAT traversal: connects to the device's uuid through
 * NATT, points the LiveOO at the local virtual port the library gives, and sends Login.cgi there.
 * GetResponseCode() is the HTTP status of that Login.cgi (200 OK), or -1 when no NATT connection
 * was made.
 */
public class TryLogin {
	private static final String TAG = "TryLogin";

	/** Settings file and key that hold the NATT relay server's address (host[:port]). */
	public static final String PREF_NAME = "EAGLEEYES_LITE_PREF";
	public static final String PREF_NATT_SERVER = "PELMETRA_NATT_SERVER";

	private Context mContext;
	private LiveOO o;
	private volatile boolean trying = true;
	private volatile int responseCode = -1;

	/** 3: connected through NATT. */
	public int connMethod = 0;

	private static void LOG(LL level, String text) {
		PelmetraLib.LOG(level, TAG, text);
	}

	public TryLogin(Context context, LiveOO oo, Object ref) {
		mContext = context;
		o = oo;
	}

	public void StartTry() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Try();
				}
				catch(Exception e) {
					LOG(LL.E, "TryLogin failed: " + e);
				}
				finally {
					// This runs in finally so that a caller polling IsTrying is released even when
					// Try throws.
					trying = false;
				}
			}
		}).start();
	}

	private void Try() {
		NATTJNILib natt = NATTJNILib.getInstance(mContext);
		if(natt == null)
			return;
		SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		PelmetraLib.updatePref(pref);	// the saved cloud login, which hostNameConnect sends
		String server = pref.getString(PREF_NATT_SERVER, "");
		// A connection type saved on the device wins. A value of 0 falls back to trying both
		// connection paths.
		int tryType = o.NATT_TRY_CONNECTION_TYPE != 0 ? o.NATT_TRY_CONNECTION_TYPE : natt.TRY_BOTH_CONNECTION;
		int r = natt.hostNameConnect(o.co.uuid, Integer.parseInt(o.Port), "", tryType, server, 0, "", "", o.GuestFlag);
		LOG(LL.I, "hostNameConnect uuid=" + o.co.uuid + " r=" + r);
		// Only a UDT or relay success goes on. Any other result leaves o untouched and the
		// response code at -1.
		if(r != natt.NATT_CONNECTION_OK_UDT_CONNECT && r != natt.NATT_CONNECTION_OK_RELAY_CONNECT)
			return;

		int port = natt.GetVirtualServerPortForHostName();
		// From here on o is changed in place, so later requests through the same object go to the
		// virtual port on this phone.
		o.IP = "127.0.0.1";
		o.Port = "" + port;
		o.URI = o.IP + ":" + port;
		o.LoginMethod = 3;
		o.NATT_EN = true;
		o.NATT_CONNECT_OK_TYPE = r;
		connMethod = 3;

		PelmetraLib.GetHttpResponse("http://" + o.URI + "/Login.cgi?Oemname=PelmetraDVR", o.LoginAuth, o);
		// GetHttpResponse leaves the HTTP status in iCGIRetCode, which is copied once into the
		// volatile field that GetResponseCode reads.
		responseCode = o.iCGIRetCode;
		LOG(LL.I, "Login.cgi through NATT port " + port + ": " + responseCode);
	}

	public boolean IsTrying() {
		return trying;
	}

	public int GetResponseCode() {
		return responseCode;
	}

	public LiveOO GetLiveOO() {
		return o;
	}
}
