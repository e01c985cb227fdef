/*
 * Holds one character's id, its name from the char_name array, its profile text, and three face
 * bitmaps filled by loadFace.
 */
package com.obtatix.goku;

import android.graphics.Bitmap;

import com.obtatix.android.GameBitmap;
import com.obtatix.mahjong.AI;

/**
 * 固有キャラクタ．LandごとにCharacter固有の情報（顔グラフィックなど）を保持する．
 *
 */
class Character {
	Character(TenActivity game, int id) {
		this.id = id;
		name = game.getResources().getStringArray(R.array.char_name)[id];
		// Only ids below 18 read the profile array. Higher ids get an empty profile.
		profile = id < 18 ?
					game.getResources().getStringArray(R.array.profile)[id]
					: "";
	}
	
	int getId() {
		return id;
	}
	
	
	@Override
	public String toString() {
		return name;
	}

	String getProfile() {
		return profile;
	}

	void loadFace(GameBitmap gameBitmap) {
		for (int i = 0; i < face.length; ++i) {
			// Each character has three consecutive face resources. For example, id 2 uses face01a
			// offsets 6, 7 and 8.
			face[i] = gameBitmap.loadBitmap(
					R.drawable.face01a+id*3+i,
					100, 100, Bitmap.Config.RGB_565);
		}
	}

	/**
	 * n ranges from 0 to 2. The entry is null until loadFace has run.
	 */
	Bitmap getFace(int n) {
		return face[n];
	}
	
	AI getAI() {
		return ai;
	}
	
	private AI ai;

	private final int id;
	private final String name;
	private final String profile;
	protected final Bitmap face[] = new Bitmap[3];
}
