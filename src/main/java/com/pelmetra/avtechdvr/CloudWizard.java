/*
 * Plain Activity whose public fields NATT's callbacks overwrite. _NattInfoCB replaces every figure
 * of the last report in one call, and _NattLineDropCB keeps only the host name of the latest
 * dropped line.
 */
package com.pelmetra.avtechdvr;

import android.app.Activity;

/**
 * The cloud wizard screen as NATTJNILib sees it (wizard mode, attached by setCloudWizard): it
 * keeps what NATT's callbacks last reported.
 */
public class CloudWizard extends Activity {
	public String nattHostName;
	public String nattQoA;
	public long nattCurrentRemainingTime;
	public long nattCurrentRemainingQuota;
	public long nattMyRemainingQuota;
	public int nattEvent;
	public String nattLineDrop;

	/**
	 * RT, RQ and MRQ go, in that order, to the remaining time, the remaining quota and the own
	 * remaining quota.
	 */
	public void _NattInfoCB(String HostName, String QoA, long RT, long RQ, long MRQ, int EV) {
		nattHostName = HostName;
		nattQoA = QoA;
		nattCurrentRemainingTime = RT;
		nattCurrentRemainingQuota = RQ;
		nattMyRemainingQuota = MRQ;
		nattEvent = EV;
	}

	public void _NattLineDropCB(String HostName) {
		nattLineDrop = HostName;
	}
}
