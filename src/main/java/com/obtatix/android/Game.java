/*
 * Lets a screen switch screens, reach the audio and request redraws.
 */
package com.obtatix.android;

/**
 * What a screen needs from the activity that shows it.
 */
public interface Game {
	void setScreen(GameScreen screen);

	GameScreen getCurrentScreen();

	GameAudio getAudio();

	void doDraw();
}
