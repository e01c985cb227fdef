/*
 * Loads the game's bitmaps and typefaces once and offers drawing helpers for numbers, percentages,
 * averages, shaded panels and names, all using these typefaces. The constructor also hands the
 * button typeface and lock image to TenButton's static fields, so it must run before text buttons
 * are drawn. dispose releases what the GameBitmap loader holds and is called when the activity is
 * destroyed.
 */
package com.obtatix.goku;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

import com.obtatix.android.GameBitmap;

import java.util.Formatter;

public class TenBitmap {

	private final GameBitmap gameBitmap;

	private Bitmap[] goku;
	private Bitmap[] land;
	private Bitmap medal;
	private Bitmap ruleTile;
	private Typeface alpha;
	private Typeface gothic;
	private Typeface kanji;

	private final static float NUMBER_SIZE = 35f;

	TenBitmap(Context context) {
		gameBitmap = new GameBitmap(context);

		medal = gameBitmap.loadBitmap(R.drawable.medal, 20, 27, Bitmap.Config.ARGB_8888);

		ruleTile = gameBitmap.loadBitmap(R.drawable.ruletile, 143, 132, Bitmap.Config.RGB_565);

		// Drawable ids are computed as face19a plus i and land01 plus i, so those resources must
		// have consecutive generated ids.
		goku = new Bitmap[3];
		for (int i = 0; i < goku.length; i ++) {
			goku[i] = gameBitmap.loadBitmap(R.drawable.face19a + i, 100, 100, Bitmap.Config.RGB_565);
		}
		land = new Bitmap[9];
		for (int i = 0; i < land.length; i ++) {
			land[i] = gameBitmap.loadBitmap(R.drawable.land01 + i, 120, 120, Bitmap.Config.RGB_565);
		}
		// A font that fails to load leaves its field null, and Paint then draws with the default
		// typeface.
		try {
			alpha = Typeface.createFromAsset(context.getAssets(), "font/ArnoPro-Regular.otf");
		} catch (RuntimeException e) {
		}
		try {
			gothic = Typeface.createFromAsset(context.getAssets(), "font/DF-ChuButoMaruGothic-W7.ttc");
		} catch (RuntimeException e) {
		}
		try {
			kanji = Typeface.createFromAsset(context.getAssets(), "font/DF-GiHi-W7.ttc");
		} catch (RuntimeException e) {
		}
		// When the first name font is missing, a second asset is tried.
		if (kanji == null) {
			try {
				kanji = Typeface.createFromAsset(context.getAssets(), "font/DF-PopMix-W4.ttc");
			} catch (RuntimeException e) {
			}
		}

		TenButton.setTypeface(gothic);
		TenButton.setLock(gameBitmap.loadBitmap(R.drawable.lock, 42, 50, Bitmap.Config.ARGB_8888));

	}

	void dispose() {
		gameBitmap.dispose();
	}

	Typeface getKanji() {
		return kanji;
	}

	Typeface getNumber() {
		return alpha;
	}

	Typeface getGothic() {
		return gothic;
	}

	/**
	 * Draws digits right to left, ending at x, 18 px per digit, with a comma before the fourth
	 * digit only; for example 12345 is drawn as 12,345. The sign goes 18 px left of the last
	 * digit, and plus is shown only for positive n when showPlus is set.
	 */
	void drawNumber(Canvas c, int n, int x, int y, boolean showPlus) {
		int sign = n;

		int cnt = 0;
		Paint paint = new Paint();
		paint.setTypeface(alpha);
		paint.setAntiAlias(true);
		paint.setTextSize(NUMBER_SIZE);

		if (n < 0) {
			n = -n;
		}
		do {
			cnt ++;
			if (cnt == 4) {
				x -= 10;
				c.drawText(",", x, y, paint);
			}
			String s = "" + n % 10;
			x -= 18;
			c.drawText(s, x, y, paint);
			n /= 10;
		} while (n > 0);

		if (sign < 0) {
			c.drawText("-", x - 18, y, paint);
		} else if (showPlus && sign > 0) {
			c.drawText("+", x - 18, y, paint);
		}
	}

	/**
	 * Draws n1 as a percentage of n2, right-aligned at x; 3 and 8 give 37.5%. Nothing is drawn
	 * when n2 is zero.
	 */
	void drawAverage(Canvas c, int n1, int n2, int x, int y) {
		if (n2 != 0) {
			Formatter formatter = new Formatter();
			drawNumberText(c, formatter.format("%.1f%%", n1 * 100f / n2).toString(), x, y);
			formatter.close();
		}
	}

	/**
	 * Draws n1/n2 right-aligned; for 3 and 2 this is +1.50 with isSign, otherwise 1.5. Nothing is
	 * drawn when n2 is zero.
	 */
	void drawAverageNumber(Canvas c, int n1, int n2, int x, int y, boolean isSign) {
		if (n2 != 0) {
			Formatter formatter = new Formatter();
			drawNumberText(c, formatter.format(isSign ? "%+.2f" : "%.1f", (float) n1 / n2).toString(), x, y);
			formatter.close();
		}
	}

	private void drawNumberText(Canvas c, String text, int x, int y) {
		Paint paint = new Paint();
		paint.setTypeface(alpha);
		paint.setAntiAlias(true);
		paint.setTextSize(NUMBER_SIZE);
		paint.setTextAlign(Paint.Align.RIGHT);
		c.drawText(text, x, y, paint);
	}

	void drawWindow(Canvas c, int x, int y, int w, int h) {
		drawPlate(c, x, y, w, h, 0xffffe0c0, 0xffe8b090);
	}

	void drawPlate(Canvas c, int x, int y, int w, int h) {
		drawPlate(c, x, y, w, h, 0xffffe8b4, 0xffffd25f);
	}

	/**
	 * The first fill draws only the shadow; it is then covered by the same rectangle filled with a
	 * top-to-bottom gradient and no shadow.
	 */
	private void drawPlate(Canvas c, int x, int y, int w, int h, int color1, int color2) {
		Paint paint = new Paint();
		paint.setShadowLayer(4f, 4f, 4f, 0xff000000);
		c.drawRect(new RectF(x, y, x + w, y + h), paint);
		paint.setShadowLayer(0f, 0f, 0f, 0);
		LinearGradient lg = new LinearGradient(0, y, 0, y + h, color1, color2, Shader.TileMode.CLAMP);
		paint.setShader(lg);
		c.drawRect(new RectF(x, y, x + w, y + h), paint);
	}

	Bitmap getMedal() {
		return medal;
	}

	Bitmap getRuleTile() {
		return ruleTile;
	}

	Bitmap getGoku(int index) {
		return goku[index];
	}

	Bitmap getLand(int index) {
		return land[index];
	}

	void drawName(Canvas c, String name, int x, int y, int size, boolean align) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize(size);
		paint.setTypeface(kanji);
		// With align set the name is shifted right by half a character width per missing character
		// below four; a two-character name at size 30 starts at x + 30.
		c.drawText(name, align ? x + (4 - name.length()) * size / 2 : x, y, paint);
	}

}
