package com.obtatix.android;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.obtatix.goku.TenActivity;

/**
 * ゲーム用の広告領域View
 */
public class AdView extends View{
	private final TenActivity game;
	private Paint paint;

	public AdView(TenActivity game) {
		super(game);
		this.game = game;
		this.setBackgroundColor(Color.WHITE);
		paint = new Paint();
		// Sizes are multiplied by display density so the label keeps the same physical size; at
		// density 2 the text is 60 px.
		paint.setTextSize(30 * game.getDisplayDensity());
		paint.setColor(Color.RED);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawText("ADVERTISEMENT", 10 * game.getDisplayDensity(), 28 * game.getDisplayDensity(), paint);
	}
}
