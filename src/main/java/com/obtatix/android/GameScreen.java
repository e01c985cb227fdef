/*
 * Holds a screen's buttons, draws them onto the shared buffer and offers each touch to them in the
 * order they were added. Because the list is copy-on-write, buttons may be added or removed while
 * another thread loops over it, and each loop sees a snapshot. Subclasses extend onResume and must
 * supply dispose.
 */
package com.obtatix.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.obtatix.android.TouchListner.Event;
import com.obtatix.android.TouchListner.GameTouchListner;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 画面の基底クラス．ボタンを保持し，描画とタッチを振り分ける．
 * The button list may change on the table thread while the render thread draws it.
 */
public abstract class GameScreen implements GameTouchListner {
	private final Game game;
	private final CopyOnWriteArrayList<GameButton> buttons = new CopyOnWriteArrayList<GameButton>();
	/**
	 * True from onResume until disable().
	 */
	protected volatile boolean isValid;
	/**
	 * True once onResume has run.
	 */
	protected boolean isResume;

	public GameScreen(Game game) {
		this.game = game;
	}

	/**
	 * A button already held is not added twice.
	 */
	public void addButton(GameButton button) {
		buttons.addIfAbsent(button);
	}

	public void removeButton(GameButton button) {
		buttons.remove(button);
	}

	public void clearButtons() {
		buttons.clear();
	}

	public void update(Bitmap buffer) {
		// Each call wraps the given buffer in a new Canvas, and buttons draw in insertion order,
		// so later ones paint over earlier ones.
		Canvas c = new Canvas(buffer);
		for (GameButton button : buttons) {
			button.doDraw(c);
		}
	}

	/**
	 * Offers the touch to the buttons until one takes it.
	 */
	@Override
	public boolean onTouch(Event event, int x, int y) {
		for (GameButton button : buttons) {
			if (button.onTouch(event, x, y)) {
				return true;
			}
		}
		return false;
	}

	public void doDraw() {
		game.doDraw();
	}

	public void onResume() {
		isValid = true;
		isResume = true;
		// Asks the game to draw at once, so the screen appears as soon as it resumes.
		doDraw();
	}

	protected void onPause() {
	}

	public void disable() {
		isValid = false;
	}

	public abstract void dispose();
}
