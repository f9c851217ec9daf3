/*
 * Receives the end of a run from Animation.ended(), together with the Animation that finished.
 */
package com.pelmetra.Animation;

public interface AnimationListener {
	/** Called once the animation has run to its end. */
	void onAnimationEnd(Animation animation);
}
