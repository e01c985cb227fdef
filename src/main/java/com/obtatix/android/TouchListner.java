/*
 * Turns Android touch actions into DOWN, UP or MOVE, multiplies the coordinates by the given scale
 * factors, and hands the result to whichever screen is current when the event arrives.
 */
package com.obtatix.android;

import android.view.MotionEvent;
import android.view.View;

/**
 * Scales a touch on the view into the 1200x720 buffer and hands it to the current screen.
 */
public class TouchListner implements View.OnTouchListener {
	public enum Event {
		DOWN, UP, MOVE
	}

	public interface GameTouchListner {
		boolean onTouch(Event event, int x, int y);
	}

	private final Game game;
	private final float scaleX;
	private final float scaleY;

	public TouchListner(Game game, float scaleX, float scaleY) {
		this.game = game;
		this.scaleX = scaleX;
		this.scaleY = scaleY;
	}

	@Override
	public boolean onTouch(View v, MotionEvent e) {
		Event event;
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			event = Event.DOWN;
			break;
		case MotionEvent.ACTION_UP:
			event = Event.UP;
			break;
		case MotionEvent.ACTION_MOVE:
			event = Event.MOVE;
			break;
		default:
			// Other actions, such as cancel or a second finger, are consumed without reaching the
			// screen.
			return true;
		}
		game.getCurrentScreen().onTouch(event, (int) (e.getX() * scaleX), (int) (e.getY() * scaleY));
		// The event is reported as handled whatever the screen returned.
		return true;
	}
}
