/*
 * Adds to GameButton a selected state that is drawn like a push and is reported through an
 * optional listener each time the base class signals a state change.
 */
package com.obtatix.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * A button that keeps its selection: each push flips it, and it is drawn pushed while selected.
 */
public class GameToggleButton extends GameButton {

	public interface OnStateChangedListner {
		void onStateChanged(GameToggleButton button);
	}

	private OnStateChangedListner stateListner;

	public GameToggleButton(int x, int y, int w, int h) {
		super(x, y, w, h);
	}

	public GameToggleButton(Bitmap[] bitmap) {
		super(bitmap);
	}

	public void setOnStateChangedListner(OnStateChangedListner listner) {
		this.stateListner = listner;
	}

	public boolean isSelected() {
		return isSelected;
	}

	/**
	 * Fires no listener.
	 */
	public void setSelected(boolean flag) {
		isSelected = flag;
	}

	@Override
	protected void stateChanged() {
		// The base class handles the change first, so the listener runs after it.
		super.stateChanged();
		if (stateListner != null)
			stateListner.onStateChanged(this);
	}

	@Override
	public void doDraw(Canvas c) {
		// Passes true while the finger is down or while the button is selected.
		draw(c, isPushed || isSelected);
	}
}
