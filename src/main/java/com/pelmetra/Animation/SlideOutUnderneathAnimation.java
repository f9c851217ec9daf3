/*
 * Exit run: one ObjectAnimator drives property() from 0 to outside(). Its end callback hides the
 * view, puts the translation back to 0 and only then calls ended(), so a listener finds the view
 * already settled.
 */
package com.pelmetra.Animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Slides the view out of its place towards the side given by the direction; at the end it is
 * invisible and back in its place.
 */
public class SlideOutUnderneathAnimation extends Animation {

	public SlideOutUnderneathAnimation(View view) {
		super(view);
	}

	@Override
	public void animate() {
		// Kept in a final local so that the end callback resets the same axis that was animated.
		final String property = property();
		ObjectAnimator a = ObjectAnimator.ofFloat(view, property, 0f, outside());
		a.setDuration(duration);
		a.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animator) {
				view.setVisibility(View.INVISIBLE);
				if (property.equals("translationX"))
					view.setTranslationX(0f);
				else
					view.setTranslationY(0f);
				ended();
			}
		});
		a.start();
	}
}
