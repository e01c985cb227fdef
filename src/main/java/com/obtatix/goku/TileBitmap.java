/*
 * Loads every table, tile and button image once in the constructor, cuts sprite sheets into cells
 * with GameBitmap, and serves the pieces through index getters. Tile faces come from six sheets
 * laid out ten cells to a row, one per kind, and px is indexed by kind and by the code from
 * Tile.getCode. Each temporary sheet is recycled as soon as its cells are cut. The masks are
 * alpha-only copies of each sheet's last cell, which Tile uses to shade a tile.
 */
package com.obtatix.goku;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;

import com.obtatix.android.GameBitmap;

class TileBitmap {
	private final GameBitmap gameBitmap;
	private Bitmap mat;
	private Bitmap leftFrame;
	private Bitmap leftTile;
	private Bitmap warning1;
	private Bitmap warning2;
	private Bitmap finger;
	private Bitmap illust;
	/**
	 * px[kind][code]: kinds 0 to 3 hold 39 cells, kinds 4 and 5 hold 38.
	 */
	private Bitmap px[][];
	private Bitmap mask[];
	private Bitmap mark[];
	private Bitmap dice[];
	private Bitmap bone[];
	private Bitmap back[];
	private Bitmap balloon[];
	private Bitmap action[][];
	private Bitmap voice[];
	private Bitmap play[];
	private Bitmap wanpai;
	
	TileBitmap(TenActivity game) {
		gameBitmap = new GameBitmap(game);
		mat = gameBitmap.loadBitmap(R.drawable.mat, 1070, 720,
									Config.RGB_565);
		leftFrame = gameBitmap.loadBitmap(R.drawable.leftframe, 60, 60, Config.RGB_565);
		leftTile = gameBitmap.loadBitmap(R.drawable.lefttile, 8, 7, Config.RGB_565);
		warning1 = gameBitmap.loadBitmap(R.drawable.warning1, 90, 80, Config.ARGB_4444);
		warning2 = gameBitmap.loadBitmap(R.drawable.warning2, 90, 80, Config.ARGB_4444);
		finger = gameBitmap.loadBitmap(R.drawable.finger, 46, 62, Config.ARGB_4444);
		illust = gameBitmap.loadBitmap(R.drawable.illust2, 170, 400, Config.ARGB_8888);

		px = new Bitmap[6][];
		int tileId[] = {R.drawable.pa, R.drawable.pb, R.drawable.pc,
						R.drawable.pd, R.drawable.ppv, R.drawable.pph};
		final int SIZE[][] = {
			{55, 78},
			{75, 67},
			{55, 78},
			{75, 67},
			{83, 115},
			{83, 116},
		};

		for(int i = 0; i < px.length; i++) {
			// Sheets are 10 cells wide and 4 high, so kind 0 loads at 550 by 312.
			Bitmap all = gameBitmap.loadBitmap(tileId[i], SIZE[i][0] * 10, SIZE[i][1] * 4,
											   Config.ARGB_8888);
			px[i] = new Bitmap[i < 4 ? 39 : 38];
			for(int j = 0; j < px[i].length; ++j) {
				// Cell j sits at column j % 10 and row j / 10: j=23 starts three widths across and
				// two heights down.
				px[i][j] = gameBitmap.createBitmap(all, j % 10 * SIZE[i][0], j / 10 * SIZE[i][1],
												   SIZE[i][0], SIZE[i][1]);
			}
			if(i == 0) {
				// Kind 0's sheet also holds the wanpai image, a 55 by 38 cut at 385, 274.
				wanpai = gameBitmap.createBitmap(all, 385, 274, 55, 38);
			}
			gameBitmap.recycle(all);
		}

		mask = new Bitmap[6];
		for(int i = 0; i < mask.length; i++) {
			// Index 38 for kinds 0 to 3 and 37 for kinds 4 and 5 is the last cell cut from each
			// sheet.
			mask[i] = px[i][i < 4 ? 38 : 37].extractAlpha();
		}

		Bitmap etc = gameBitmap.loadBitmap(R.drawable.etc, 399, 297, Config.ARGB_8888);

		mark = new Bitmap[16];
		for(int i = 0; i < mark.length; i++) {
			// Four columns of four marks each: i=5 uses column 144 with 63 by 54 cells, at y 54.
			final int MARK_POS[] = {0, 144, 72, 207};
			int x = MARK_POS[i / 4];
			int w, h;
			if(i / 4 % 2 == 0) {
				w = 72;
				h = 45;
			} else {
				w = 63;
				h = 54;
			}
			mark[i] = gameBitmap.createBitmap(etc, x, i % 4 * h, w, h);
		}

		dice = new Bitmap[6];
		for(int i = 0; i < dice.length; i++) {
			int x = 318;
			int y = 0;
			// Dice form a 3 by 2 grid of 27 by 33 cells starting at x 318: i=4 lands at 345, 33.
			for(int j = 0; j < i % 3; j++) {
				x += 27;
			}
			for(int j = 0; j < i / 3; j++) {
				y += 33;
			}
			dice[i] = gameBitmap.createBitmap(etc, x, y, 27, 33);
		}

		// Rows are x, y, width, height in the etc sheet, as in BACK_RECT below.
		final int BONE_RECT[][] = {
			{150, 216, 165, 18},
			{270, 0, 18, 129},
			{288, 0, 15, 63},
			{303, 0, 15, 63}};
		bone = new Bitmap[BONE_RECT.length];
		for(int i = 0; i < bone.length; i++) {
			bone[i] = gameBitmap.createBitmap(etc, BONE_RECT[i][0], BONE_RECT[i][1], BONE_RECT[i][2], BONE_RECT[i][3]);
		}

		final int BACK_RECT[][] = {
			{48,   213, 48, 84},
			{96,   216, 54, 81},
			{0,    213, 48, 84}};
		back = new Bitmap[BACK_RECT.length];
		for(int i = 0; i < back.length; i++) {
			back[i] = gameBitmap.createBitmap(etc, BACK_RECT[i][0], BACK_RECT[i][1], BACK_RECT[i][2], BACK_RECT[i][3]);
		}
		// etc is freed only after mark, dice, bone and back have all been cut from it.
		gameBitmap.recycle(etc);

		// balloon resources are consecutive drawable ids
		balloon = new Bitmap[4];
		// Steps by 2: i=0 fills slots 0 and 1 from balloon1 and balloon2, and i=2 fills slots 2
		// and 3 from the ids two past them.
		for(int i = 0; i < balloon.length; i += 2) {
			balloon[i] = gameBitmap.loadBitmap(R.drawable.balloon1 + i, 180, 104, Config.ARGB_4444);
			balloon[i + 1] = gameBitmap.loadBitmap(R.drawable.balloon2 + i, 200, 83,
												   Config.ARGB_4444);
		}

		// action button resources are consecutive drawable ids
		action = new Bitmap[6][];
		for(int i = 0; i < action.length; i++) {
			action[i] = loadButtonBitmap(R.drawable.action1 + i, 100, 100);
		}

		// Seven voice strips stacked in one sheet, 7 * 84 = 588 pixels high.
		Bitmap all = gameBitmap.loadBitmap(R.drawable.action, 180, 588, Config.ARGB_4444);
		voice = new Bitmap[7];
		for(int i = 0; i < voice.length; i++) {
			voice[i] = gameBitmap.createBitmap(all, 0, i * 84, 180, 84);
		}
		gameBitmap.recycle(all);
		play = loadButtonBitmap(R.drawable.play, 100, 100);
	}

	void dispose() {
		// The masks are made by extractAlpha rather than by gameBitmap, and are recycled one by
		// one here.
		for(Bitmap b: mask) {
			b.recycle();
		}
		gameBitmap.dispose();
		mat = null;
		System.gc();
	}

	/**
	 * Loads a sheet twice the button height and splits it into top half [0] and bottom half [1];
	 * at 100 by 100 the sheet is 100 by 200.
	 */
	private Bitmap[] loadButtonBitmap(int id, int w, int h) {
		Bitmap button[] = new Bitmap[2];
		Bitmap b = gameBitmap.loadBitmap(id, w, h * 2, Config.ARGB_8888);
		for(int i = 0; i < button.length; i++) {
			button[i] = gameBitmap.createBitmap(b, 0, h * i, w, h);
		}
		b.recycle();
		return button;
	}

	Bitmap getMat() {
		return mat;
	}

	Bitmap getLeftFrame() {
		return leftFrame;
	}

	Bitmap getLeftTile() {
		return leftTile;
	}

	Bitmap[] getAction(int index) {
		return action[index];
	}

	Bitmap getTile(int index, int code) {
		return px[index][code];
	}

	Bitmap getMask(int index) {
		return mask[index];
	}

	Bitmap getWanpai() {
		return wanpai;
	}

	Bitmap getWarning(int i) {
		// Any index other than 0 returns warning2.
		return i == 0 ? warning1 : warning2;
	}

	Bitmap getFinger() {
		return finger;
	}

	Bitmap getIllust() {
		return illust;
	}

	Bitmap[] getPlay() {
		return play;
	}

	Bitmap getMark(int index) {
		return mark[index];
	}

	Bitmap getDice(int index) {
		return dice[index];
	}

	Bitmap getBone(int index) {
		return bone[index];
	}

	Bitmap getBack(int index) {
		return back[index];
	}

	Bitmap getBalloon(int index) {
		return balloon[index];
	}

	Bitmap getVoice(int index) {
		return voice[index];
	}
}
