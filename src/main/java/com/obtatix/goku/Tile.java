/*
 * A drawable tile or table marker fixed at one screen position, whose bitmap is taken from the
 * shared TileBitmap by kind and number, so setTileBitmap must come before any Tile is built. Hand
 * tiles (TILE_V, TILE_H) draw numbers from a static counter that resetUpTile sets back to zero.
 * The bit masks from setUpTile then decide, per hand index, whether a tile draws shaded, raised or
 * slightly lifted. compareTo orders tiles by x + 2y, then by x.
 */
package com.obtatix.goku;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public class Tile implements Comparable<Tile> {
	static final int TILE_N = 0;

	static final int TILE_V = 4;
	static final int TILE_H = 5;
	static final int TILE_W = 6;
	static final int TILE_B = 7;
	static final int MARK   = 8;
	static final int DICE   = 9;
	static final int BONE   = 10;

	private static TileBitmap tileBitmap;
	private static int upTile;
	private static int offTile;
	private static int replayTile;
	private static int handCnt;
	private static boolean indirectFlag;

	private final int x;
	private final int y;
	/**
	 * Hand index taken from handCnt, or -1 for every other kind.
	 */
	private final int hand;
	private final Bitmap bitmap;
	private boolean isIndirect;
	private Bitmap alpha;

	Tile(int tile, int number, int x, int y, boolean indirect) {
		isIndirect = indirect;

		int hand = -1;

		switch(tile) {
		case TILE_V:
		case TILE_H:
			int code = getCode(number);
			bitmap = tileBitmap.getTile(tile, code);
			alpha = tileBitmap.getMask(tile);
			// Post-increment: the first hand tile after resetUpTile gets 0, so bit 0 of each mask
			// refers to it.
			hand = handCnt++;
			break;
		case TILE_W:
			bitmap = tileBitmap.getWanpai();
			break;
		case TILE_B:
			final int POS[][] = new int[][] {
				{28, -17},
				{0, -20},
				{0, -17}
			};
			// number runs 1 to 3 and picks both the offset row and the back bitmap; number 1 moves
			// the tile 28 right and 17 up.
			x += POS[number - 1][0];
			y += POS[number - 1][1];
			bitmap = tileBitmap.getBack(number - 1);
			break;
		case MARK:
			bitmap = tileBitmap.getMark(number);
			break;
		case DICE:
			bitmap = tileBitmap.getDice(number);
			break;
		case BONE:
			bitmap = tileBitmap.getBone(number);
			break;
		// Kinds 0 to 3 land here and are drawn like hand tiles, but without a hand index.
		default:
			code = getCode(number);
			bitmap = tileBitmap.getTile(tile, code);
			alpha = tileBitmap.getMask(tile);
			break;
		}
		this.x = x;
		this.y = y;
		this.hand = hand;
	}
		
	static void setTileBitmap(TileBitmap bm) {
		tileBitmap = bm;
	}

	static void resetUpTile() {
		handCnt = 0;
	}

	static void setUpTile(int up, int off, int replay, boolean indirect) {
		upTile = up;
		offTile = off;
		replayTile = replay;
		indirectFlag = indirect;
	}

	static int getCode(int number) {
		// Tile numbers use one 0x10 block per group; the unused codes of each
		// block are squeezed out. Anything below the first code maps to 37.
		int index = number / 0x10;
		int offset = index * 7 + 1;
		int code = number - offset;
		return code < 0 ? 37 : code;
	}

	void draw(Canvas canvas) {
		Paint paint = new Paint();
		paint.setFilterBitmap(true);
		paint.setAntiAlias(true);

		// Shaded tiles draw normally, then the alpha mask painted in translucent black 0x38000000
		// darkens them.
		if(indirectFlag && isIndirect
		   || hand >= 0 && (offTile & (1 << hand)) != 0) {
			canvas.drawBitmap(bitmap, x, y, paint);
			paint.setColor(0x38000000);
			canvas.drawBitmap(alpha, x, y, paint);
		} else {
			// Raised tiles draw 60 pixels higher, replay-marked ones 10.
			int offsetY = hand >= 0 && (upTile & (1 << hand)) != 0
									? -60
									: (replayTile & (1 << hand)) != 0
									? -10 : 0;
			canvas.drawBitmap(bitmap, x, y + offsetY, paint);
		}
	}

	@Override
	public int compareTo(Tile other) {
		// Example: (10, 5) and (0, 10) both score 20, so x decides and the first sorts after the
		// second.
		return (x + y * 2 == other.x + other.y * 2)
			? (x - other.x)
			: (x + y * 2) - other.x - other.y * 2;
	}
}
