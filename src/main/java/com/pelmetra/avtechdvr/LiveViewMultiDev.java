/*
 * SetNattTransferInfo overwrites all five statics in one call, so together they always describe
 * one report. Before the first call they hold Java defaults, null and 0.
 */
package com.pelmetra.avtechdvr;

/**
 * The multi-device live view as NATTJNILib sees it (multiple mode): it keeps the transfer info
 * NATT last reported.
 */
public class LiveViewMultiDev {
	public static String nattQoA;
	public static long nattCurrentRemainingTime;
	public static long nattCurrentRemainingQuota;
	public static long nattMyRemainingQuota;
	public static int nattEvent;

	public static void SetNattTransferInfo(String QoA, long RT, long RQ, long MRQ, int EV) {
		nattQoA = QoA;
		nattCurrentRemainingTime = RT;
		nattCurrentRemainingQuota = RQ;
		nattMyRemainingQuota = MRQ;
		nattEvent = EV;
	}
}
