/*
 * Sets up the beginner map: three lands at fixed map positions, a ten-entry promotion table, FREE
 * music and the map2 background. getBosatsuEvent gives BEGINNER_INTRO on its first call, and
 * BEGINNER_CLEAR when a finished match levels the player up to level 8.
 */
package com.obtatix.goku;

import android.graphics.drawable.Drawable;

class BeginnerMode extends GameMode {
	BeginnerMode(TenActivity game) {
		super(game);
		lands = new Land[3];
		lands[0] = new Land7(game, this);
		lands[1] = new Land8(game, this);
		lands[2] = new Land9(game, this);
	}

	@Override
	String getName() {
		return "beginner";
	}
	
	@Override
	boolean isBeginner() {
		return true;
	}
	
	@Override
	TenSound.MUSIC getMusic() {
		return TenSound.MUSIC.FREE;
	}

	@Override
	int getLandPosX(int n) {
		return posLand[n][0];
	}
	
	@Override
	int getLandPosY(int n) {
		// The stored Y is shifted down by 50, so land 1 is placed at y 540.
		return posLand[n][1]+50;
	}
	
	@Override
	int getPromotionPoint(int level) {
		return promotion_point[level];
	}

	@Override
	int getMaxLevel() {
		// The last index of the ten-entry table, so the top level is 9.
		return promotion_point.length - 1;
	}
	
	@Override
	Drawable getMap() {
		return game.getResources().getDrawable(R.drawable.map2);
	}

	@Override
	protected String getRankName(int level) {
		// Level 0 has no rank name, and beginner level n reads rank_name entry n-1, so level 3
		// uses index 2.
		return level == 0 ?
				""
			:	game.getResources().getStringArray(R.array.rank_name)
				[level - 1];
	}

	private static final int posLand[][] = {
		{364, 324},
		{642, 490},
		{934, 291},
	};
	
	private static final int promotion_point[] = {
		0,
		90,
		120,
		150,
		180,
		210,
		240,
		280,
		360,
		360,
	};

	@Override
	BOSATSU getBosatsuEvent() {
		BOSATSU evt = null;
		if (!notFirst) {
			notFirst = true;
			evt = BOSATSU.BEGINNER_INTRO;
		}
		else if (currentLand.isMatchOver() && isLevelUp() &&
				goku.getLevel() == getMaxLevel() - 1) {
			evt = BOSATSU.BEGINNER_CLEAR;
		}
		return evt;
	}
}
