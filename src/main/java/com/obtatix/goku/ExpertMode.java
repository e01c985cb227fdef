/*
 * Sets up the expert map: six lands at fixed positions, a fourteen-entry promotion table, MAP
 * music and the map1 background. getBosatsuEvent gives EXPERT_INTRO on its first call, and
 * EXPERT_CLEAR when a finished match levels the player up to level 12.
 */
package com.obtatix.goku;

import android.graphics.drawable.Drawable;

class ExpertMode extends GameMode {
	ExpertMode(TenActivity game) {
		super(game);
		lands = new Land[6];
		lands[0] = new Land1(game, this);
		lands[1] = new Land2(game, this);
		lands[2] = new Land3(game, this);
		lands[3] = new Land4(game, this);
		lands[4] = new Land5(game, this);
		lands[5] = new Land6(game, this);
	}

	@Override
	String getName() {
		return "expert";
	}
	
	@Override
	boolean isBeginner() {
		return false;
	}

	@Override
	TenSound.MUSIC getMusic() {
		return TenSound.MUSIC.MAP;
	}
	
	@Override
	int getLandPosX(int n) {
		return posLand[n][0];
	}
	
	@Override
	int getLandPosY(int n) {
		// The stored Y is shifted down by 80, so land 0 is placed at y 273.
		return posLand[n][1]+80;
	}

	@Override
	int getPromotionPoint(int level) {
		return promotion_point[level];
	}
	
	@Override
	int getMaxLevel() {
		// The table has fourteen entries, so the top level is 13.
		return promotion_point.length - 1;
	}
	
	@Override
	Drawable getMap() {
		return game.getResources().getDrawable(R.drawable.map1);
	}

	@Override
	protected String getRankName(int level) {
		// Expert level n reads rank_name entry n+7, so level 1 uses index 8 and level 13 uses
		// index 20.
		return level == 0 ?
				""
			:	game.getResources().getStringArray(R.array.rank_name)
				[level + 7];
	}

	private static final int posLand[][] = {
		{992, 193},
		{725, 208},
		{500, 213},
		{225, 277},
		{354, 432},
		{561, 533},
	};

	private static final int promotion_point[] = {
		0,
		180,
		230,
		280,
		330,
		380,
		430,
		480,
		530,
		580,
		640,
		720,
		720,
		720
	};

	@Override
	BOSATSU getBosatsuEvent() {
		BOSATSU evt = null;
		if (!notFirst) {
			notFirst = true;
			evt = BOSATSU.EXPERT_INTRO;
		}
		else if (currentLand.isMatchOver() && isLevelUp() &&
				goku.getLevel() == getMaxLevel()-1) {
			evt = BOSATSU.EXPERT_CLEAR;
		}
		return evt;
	}
}
