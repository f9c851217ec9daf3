/*
 * GetCacheInfo ignores ctx, o and isCloud and returns null on every call, so every lookup misses.
 */
package com.pelmetra.avtechdvr;

import android.content.Context;

/**
 * The device information kept from an earlier login, which the live view takes over. Nothing in
 * this build stores any, so there is never an entry.
 */
public class LiveCacheInfo {

	/** The cached LiveOO of device o, or null when nothing is cached. */
	public static LiveOO GetCacheInfo(Context ctx, LiveOO o, boolean isCloud) {
		return null;
	}
}
