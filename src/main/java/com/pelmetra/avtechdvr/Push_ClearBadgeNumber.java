/*
 * Gives push-badge clearing a constructor that takes device address, login, channel and push
 * method, and keeps none of them.
 */
package com.pelmetra.avtechdvr;

import android.content.Context;

/**
 * Clears the push badge of a device's channel. Made only by the push starts of playback, which
 * this build never makes: the constructor does nothing.
 */
public class Push_ClearBadgeNumber {

	public Push_ClearBadgeNumber(Context ctx, String ipPort, String user, String pass, String ch, String newPushMethod) {
	}
}
