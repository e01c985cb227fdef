/*
 * Shows the title screen with beginner, expert and rule buttons. Each button drops the title
 * bitmap and switches screens; beginner and expert first set the game mode. Touches the buttons
 * don't take feed a hidden debug toggle: press in the top-left corner and release in the
 * top-right.
 */
package com.obtatix.goku;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.obtatix.android.GameBitmap;
import com.obtatix.android.GameButton;
import com.obtatix.android.GameScreen;
import com.obtatix.android.TouchListner.Event;

public class MenuScreen extends GameScreen {
	private final TenActivity game;
	private Bitmap title;
	private final TenButton	expertButton;
	private final TenButton beginnerButton;
	private final TenButton ruleButton;
	private final GameBitmap gameBitmap;
	private boolean isTouched;

	MenuScreen(TenActivity g) {
		super(g);
		this.game = g;
		gameBitmap = new GameBitmap(g);
		title = gameBitmap.loadBitmap(R.drawable.title, 1200, 720, Config.RGB_565);
		beginnerButton = new TenButton(g.getResources().getString(R.string.beginner), 342, 570, 1);
		beginnerButton.setOnPushedListner(new GameButton.OnPushedListner() {
			@Override
			public void onPushed(GameButton button) {
				// Nulling title makes update() draw nothing after the bitmaps are disposed.
				title = null;
				gameBitmap.dispose();
				// true selects beginner mode, and expertButton passes false.
				game.setMode(true);
				game.mapScreen();
			}
		});
		addButton(beginnerButton);
		expertButton = new TenButton(g.getResources().getString(R.string.expert), 532, 570, 1);
		expertButton.setOnPushedListner(new GameButton.OnPushedListner() {
			@Override
			public void onPushed(GameButton button) {
				title = null;
				gameBitmap.dispose();
				game.setMode(false);
				game.mapScreen();
			}
		});
		addButton(expertButton);
		ruleButton = new TenButton(g.getResources().getString(R.string.rule), 722, 570, 1);
		ruleButton.setOnPushedListner(new GameButton.OnPushedListner() {
			@Override
			public void onPushed(GameButton button) {
				title = null;
				gameBitmap.dispose();
				game.ruleScreen();
			}
		});
		addButton(ruleButton);
	}

	public void dispose() {
		gameBitmap.dispose();
	}

	public void onResume() {
		game.getSound().playMusic(TenSound.MUSIC.OPENING);
		super.onResume();
	}

	public synchronized void update(Bitmap b) {
		// After a button has disposed the bitmaps, title is null and no frame is drawn.
		if (title != null) {
			Canvas c = new Canvas(b);
			Paint paint = new Paint();
			c.drawBitmap(title, 0, 0, paint);
			paint.setAntiAlias(true);
			paint.setTextSize(25);
			c.drawText(game.getResources().getString(R.string.copyright), 455, 600 + 18 + 88, paint);
			if (game.isDebug()) {
				paint.setTextSize(20);
				c.drawText("Ver " + game.getVersionName(), 1110, 600 + 111, paint);
				c.drawText(game.getSuid() + ":" + game.isRegisterd(), 10, 600 + 111, paint);
			}
			super.update(b);
		}
	}

	public synchronized boolean onTouch(Event e, int x, int y) {
		// Only touches that no button handled reach the debug toggle; this method always reports
		// the touch as handled.
		if (!super.onTouch(e, x, y)) {
			switch (e) {
			case DOWN:
				if (x < 100 && y < 100)
					isTouched = true;
				break;
			case UP:
				// The toggle fires only when a DOWN within 100 px of the top-left corner is
				// followed by an UP at x > 1100 and y < 100; any UP clears the flag.
				if (isTouched && x > 1100 && y < 100) {
					game.toggleDebugMode();
					doDraw();
				}
				isTouched = false;
				break;
			default:
				break;
			}
		}
		return true;
	}

	void refresh() {
		doDraw();
	}
}
