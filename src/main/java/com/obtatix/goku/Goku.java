/*
 * Player character tied to a GameMode. It holds the level and three faces and names itself by the
 * mode's rank.
 */
package com.obtatix.goku;

class Goku extends Character {
	private final GameMode mode;
	private int level;

	Goku(TenActivity game, GameMode mode) {
		super(game, 18);
		this.mode = mode;
		for (int i = 0; i < 3; i++)
			face[i] = game.getTenBitmap().getGoku(i);
	}

	void setLevel(int level) {
		this.level = level;
	}

	int getLevel() {
		return level;
	}

	void levelUP() {
		level++;
	}

	@Override
	public String toString() {
		// At level 12 only the rank name is returned.
		return level == 12 ? mode.getRankName(level) : super.toString() + mode.getRankName(level);
	}
}
