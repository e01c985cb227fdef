/*
 * Toggle button that draws a fixed 126 by 80 text label through TenButton.drawTextButton, or, when
 * built from bitmaps, falls back to the base class drawing.
 */
package com.obtatix.goku;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.obtatix.android.GameToggleButton;

class TenToggleButton extends GameToggleButton  {
	private String text;
	private int color;

	TenToggleButton(String text, int x, int y, int color) {
		super(x, y, 126, 80);
		this.text = text;
		this.color = color;
	}

	TenToggleButton(Bitmap button[]) {
		super(button);
	}

	@Override
	protected void draw(Canvas canvas, boolean isClicked) {
		if(text != null) {
			TenButton.drawTextButton(canvas, text, x, y, w, h, color,
									 isDisabled, isClicked);
		} else {
			super.draw(canvas, isClicked);
		}
	}
}
