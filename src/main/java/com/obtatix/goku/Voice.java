/*
 * Runnable that plays voice v for speaker row c through TenSound.
 */
package com.obtatix.goku;

class Voice implements Runnable {
	private final TenSound sound;
	private final int c;
	private final TenSound.VOICE v;

	Voice(TenSound sound, int c, TenSound.VOICE v) {
		this.sound = sound;
		this.c = c;
		this.v = v;
	}

	public void run() {
		sound.play(c, v);
	}
}
