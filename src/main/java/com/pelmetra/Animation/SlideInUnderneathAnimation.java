/*
 * Entrance run: one ObjectAnimator drives property() from outside() to 0, and its end callback
 * calls ended().
 */
package com.pelmetra.Animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;

/** Shows the view, sliding it into its place from the side given by the direction. */
public class SlideInUnderneathAnimation extends Animation {

	public SlideInUnderneathAnimation(View view) {
		super(view);
	}

	@Override
	public void animate() {
		// Made visible first, so a hidden view is seen from the slide's first frame.
		view.setVisibility(View.VISIBLE);
		ObjectAnimator a = ObjectAnimator.ofFloat(view, property(), outside(), 0f);
		a.setDuration(duration);
		a.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animator) {
				ended();
			}
		});
		a.start();
	}
}
