/*
 * A game button drawn in one of three styles: a fixed-size gradient box with a text label, a frame
 * array handled by GameButton, or a single bitmap with a drop shadow. Disabled buttons show the
 * lock image shared by all buttons, and an optional finger image can be laid over any style until
 * reset clears it. The static typeface and lock are supplied once by TenBitmap and are null before
 * that.
 */
package com.obtatix.goku;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

import com.obtatix.android.GameButton;

class TenButton extends GameButton {

	private static Typeface typeface;
	private static Bitmap lock;

	static void setTypeface(Typeface typeface) {
		TenButton.typeface = typeface;
	}

	static void setLock(Bitmap bitmap) {
		lock = bitmap;
	}

	private Bitmap bitmap;

	private String text;
	private int color;
	private Bitmap finger;

	TenButton(String text, int x, int y, int color) {
		// Text buttons always have a fixed size of 126 by 80; color is a row index into the
		// palette in drawTextButton and must be 0, 1 or 2.
		super(x, y, 126, 80);
		this.text = text;
		this.color = color;

	}

	TenButton(Bitmap[] bitmap) {
		super(bitmap);
	}

	TenButton(Bitmap[] bitmap, int x, int y) {
		super(bitmap, x, y);
	}

	TenButton(Bitmap bitmap, int x, int y) {
		super(x, y, bitmap.getWidth(), bitmap.getHeight());
		this.bitmap = bitmap;
	}

	void setFinger(Bitmap finger) {
		this.finger = finger;
	}

	@Override
	public void reset() {
		finger = null;
		super.reset();
	}

	@Override
	protected void draw(Canvas c, boolean pushed) {
		if (text != null) {
			drawTextButton(c, text, x, y, w, h, color, isDisabled, pushed);
			if (isDisabled) {
				if (lock != null) {
					c.drawBitmap(lock, x + 47, y + 15, null);
				}
			}
		} else if (bitmap == null) {
			super.draw(c, pushed);
		} else {
			// A pushed bitmap button is drawn 3 px down and right without its shadow; a disabled
			// one shows only the lock in place of its image.
			if (!pushed) {
				if (isDisabled && lock != null) {
					c.drawBitmap(lock, x + 37, y + 35, null);
				} else {
					Paint paint = new Paint();
					paint.setShadowLayer(4f, 4f, 4f, 0xff000000);
					c.drawRect(x, y, x + w, y + h, paint);
					c.drawBitmap(bitmap, x, y, null);
				}
			} else {
				Paint paint = new Paint();
				c.drawBitmap(bitmap, x + 3, y + 3, paint);
			}
		}
		if (finger != null) {
			c.drawBitmap(finger, x + 22, y + 70, null);
		}
	}

	static void drawTextButton(Canvas c, String text, int x, int y, int w, int h, int color, boolean disabled, boolean pushed) {
		final int colors[][] = new int[][] {
				{Color.rgb(162, 189, 107), Color.rgb(102, 144, 42), Color.rgb(67, 99, 21), Color.rgb(101, 123, 58),},
				{Color.rgb(211, 132, 60), Color.rgb(163, 102, 33), Color.rgb(112, 70, 23), Color.rgb(141, 89, 41),},
				{Color.rgb(80, 198, 197), Color.rgb(49, 149, 155), Color.rgb(35, 106, 110), Color.rgb(56, 139, 138),},
		};
		LinearGradient lg;
		if (!pushed) {
			int color1 = colors[color][0];
			int color2 = colors[color][1];
			// Unpushed buttons get a gradient over the top half and pushed ones over the bottom
			// half, using the darker pair of their row; CLAMP extends the end colours over the
			// rest.
			lg = new LinearGradient(0, y, 0, h / 2 + y, color1, color2, Shader.TileMode.CLAMP);
		} else {
			int color1 = colors[color][2];
			int color2 = colors[color][3];
			lg = new LinearGradient(0, h / 2 + y, 0, y + h, color1, color2, Shader.TileMode.CLAMP);
		}

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setShader(lg);
		c.drawRoundRect(new RectF(x, y, x + w, y + h), 3, 3, paint);

		if (!disabled) {
			paint.reset();
			paint.setTextSize(36f);
			paint.setColor(0xffffffff);
			paint.setAntiAlias(true);
			paint.setTypeface(typeface);
			int len = text.length();
			// Four-character labels are squeezed to 75% width and centred as if three characters
			// long.
			if (len == 4) {
				paint.setTextScaleX(0.75f);
				len = 3;
			}
			// Centres the text assuming each character is 18 px wide, half the 36 px size; for
			// three characters on a 126 px button it starts at x + 9.
			c.drawText(text, w / 2 + x - len * 18, h / 2 + y + 12, paint);
		}
	}

}
