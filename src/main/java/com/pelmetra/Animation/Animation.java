/*
 * Chained setters configure one run, each returning this, and animate() starts it. Subclasses
 * build their animator from property() and outside(), then call ended() when it finishes, which
 * passes the end to the listener if one is set.
 */
package com.pelmetra.Animation;

import android.view.View;

/**
 * One animation of a view, set up by chained calls and run by animate().
 */
public abstract class Animation {

	/** the side of the view's place that it slides from or to */
	public static final int DIRECTION_LEFT = 1;
	public static final int DIRECTION_RIGHT = 2;
	public static final int DIRECTION_UP = 3;
	public static final int DIRECTION_DOWN = 4;

	protected final View view;
	/**
	 * Milliseconds, handed to the ObjectAnimator; it stays 500 unless setDuration is called before
	 * animate().
	 */
	protected long duration = 500;
	protected int direction = DIRECTION_LEFT;
	protected AnimationListener listener;

	protected Animation(View view) {
		this.view = view;
	}

	public Animation setDuration(long duration) {
		this.duration = duration;
		return this;
	}

	public Animation setDirection(int direction) {
		this.direction = direction;
		return this;
	}

	public Animation setListener(AnimationListener listener) {
		this.listener = listener;
		return this;
	}

	public abstract void animate();

	/** The property that moves the view along direction, and the distance to its place outside. */
	protected String property() {
		return (direction == DIRECTION_LEFT || direction == DIRECTION_RIGHT) ? "translationX" : "translationY";
	}

	/**
	 * The size is read when animate() runs, so a view not yet laid out gives 0. A 300-px-wide view
	 * going LEFT gives -300, and a direction other than the first three falls to the default,
	 * +height.
	 */
	protected float outside() {
		switch (direction) {
		case DIRECTION_LEFT:
			return -view.getWidth();
		case DIRECTION_RIGHT:
			return view.getWidth();
		case DIRECTION_UP:
			return -view.getHeight();
		default:
			return view.getHeight();
		}
	}

	protected void ended() {
		if (listener != null)
			listener.onAnimationEnd(this);
	}
}
