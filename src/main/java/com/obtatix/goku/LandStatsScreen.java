/*
 * Shows one land's career statistics for a chosen member, with two tabbed pages. Page 0 lists
 * match and game ratios, and page 1 lists yaku rates and yakuman counts. onTouch changes the
 * member and page fields and redraws, and update reads them to choose which CareerStats and which
 * layout to draw. The back button clears isValid before handing control back to the land screen.
 */
package com.obtatix.goku;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.obtatix.android.GameBitmap;
import com.obtatix.android.GameButton;
import com.obtatix.android.GameScreen;
import com.obtatix.android.TouchListner;
import com.obtatix.mahjong.Hora;

class LandStatsScreen extends GameScreen {
	private final TenActivity game;
	private final GameBitmap gameBitmap;
	private final Land land;
	private final TenBitmap tenBitmap;
	private int page;
	private int member;

	LandStatsScreen(TenActivity game, Land land) {
		super(game);
		this.game = game;
		this.tenBitmap = game.getTenBitmap();
		this.land = land;
		gameBitmap = new GameBitmap(game);

		// Faces for members 1 to 3 are loaded here, while member 0's face is drawn without being
		// loaded on this screen.
		for (int i = 1; i < 4; i++) land.getMember(i).loadFace(gameBitmap);

		GameButton button = new TenButton(game.getResources().getString(R.string.back), 40, 605, 1);
		addButton(button);
		button.setOnPushedListner(new GameButton.OnPushedListner() {
			@Override
			public void onPushed(GameButton button) {
				back();
			}
		});
	}

	private void back() {
		// isValid is cleared before the land screen is set, so this screen is marked invalid
		// before it is replaced.
		isValid = false;
		game.landScreen(land);
	}

	@Override
	public void dispose() {
		gameBitmap.dispose();
	}

	public void onResume() {
		if (!isResume) {
			game.getSound().playMusic(TenSound.MUSIC.STATS);
		}
		super.onResume();
	}

	/**
	 * These are layout constants for the tabs and the two-column text grid. A row is LINE_SPACE
	 * apart, and the right column starts COLUMN_SIZE + COLUMN_SPACE to the right of LEFT_MARGIN.
	 */
	private static final int TAB_X = 40;
	private static final int TAB_Y = 34;
	private static final int TAB_W = 126;
	private static final int TAB_H = 80;
	private static final int TOP_MARGIN = 180;
	private static final int COLUMN_SPACE = 122;
	private static final int COLUMN_SIZE = 340;
	private static final int LEFT_MARGIN = 270;
	private static final int LINE_SPACE = 40;
	private static final int MAX_PAGE = 2;

	@Override
	public void update(Bitmap buffer) {
		// The stats shown belong to the member picked in the left column; member runs 0 to 3.
		CareerStats cs = land.getStats(member);
		Resources resources = game.getResources();

		Canvas c = new Canvas(buffer);

		Drawable d = resources.getDrawable(R.drawable.landtile2);
		// The background drawable is re-bounded per 120 px cell so one Drawable instance tiles the
		// whole buffer.
		for (int x = 0; x < buffer.getWidth(); x += 120) {
			for (int y = 0; y < buffer.getHeight(); y += 120) {
				d.setBounds(new Rect(x, y, x + 120, y + 120));
				d.draw(c);
			}
		}
		d.draw(c);

		Paint paint = new Paint();
		paint.setTypeface(tenBitmap.getKanji());
		paint.setTextSize(TAB_H - 45);
		paint.setAntiAlias(true);
		for (int i = 0; i < MAX_PAGE; i++) {
			TenButton.drawTextButton(c, resources.getStringArray(R.array.land_stats_page)[i], TAB_X + 1 + (TAB_W * i), TAB_Y, TAB_W - 2, TAB_H, 2, false, i == page);
		}

		// The selected member's tab is white with a clear face. The others are grey with a
		// translucent white wash over the 100x100 face.
		for (int i = 0; i < 4; i++) {
			paint.setColor(member != i ? 0xFFC0C0C0 : 0xFFFFFFFF);
			c.drawRoundRect(new RectF(TAB_X, 116 + 120 * i, TAB_X + 140, 116 + 120 * i + 118), 3, 3, paint);
			Character character = land.getMember(i);
			c.drawBitmap(character.getFace(0), 60, 125 + 120 * i, null);
			if (i != member) {
				paint.setColor(0x60FFFFFF);
				c.drawRect(60, 125 + 120 * i, 60 + 100, 125 + 120 * i + 100, paint);
			}
		}

		paint.setColor(Color.WHITE);
		c.drawRoundRect(new RectF(40 + 142, 116, 40 + 1120, 685), 3, 3, paint);

		paint.setColor(Color.BLACK);
		switch (page) {
			case 1:
				String[] sa = resources.getStringArray(R.array.yaku_name);
				for (int i = 0; i < Hora.Yaku.yakuman(); i++) {
					// Regular yaku fill 14 rows per 312 px column. For example, i = 15 gives
					// column 1, row 1, so x = 537 and y = 216. Each value is the yaku count drawn
					// against the hora count.
					c.drawText(sa[i], 225 + 312 * (i / 14), 180 + (i % 14) * 36, paint);
					tenBitmap.drawAverage(c, cs.yaku[i], cs.hora, 565 + 312 * (i / 14) - 70, 180 + (i % 14) * 36 - 1);
				}
				// Yakuman are listed after one blank line and shown as counts
				for (int i = Hora.Yaku.yakuman(); i < Hora.Yaku.max(); i++) {
					// Using i + 1 shifts each yakuman down one slot. For example, if yakuman() is
					// 30, the first yakuman sits at slot 31, which is column 2, row 3.
					c.drawText(sa[i], 225 + 312 * ((i + 1) / 14), 180 + ((i + 1) % 14) * 36, paint);
					tenBitmap.drawNumber(c, cs.yaku[i], 565 + 312 * ((i + 1) / 14) - 70, 180 + ((i + 1) % 14) * 36 - 1, false);
				}
				break;
			default:
				int x = LEFT_MARGIN, y = TOP_MARGIN;
				c.drawText(resources.getString(R.string.match_count), x, y, paint);
				// The left column pairs match and tournament totals on one line. The balance, rank
				// rates and top streak follow beneath, each one LINE_SPACE lower.
				tenBitmap.drawNumber(c, cs.matchCnt(), x + COLUMN_SIZE, y, false);
				c.drawText(resources.getString(R.string.tournament_count), x + COLUMN_SIZE + COLUMN_SPACE, y, paint);
				tenBitmap.drawNumber(c, cs.landCnt(), x + COLUMN_SIZE + COLUMN_SPACE + COLUMN_SIZE, y, false);

				paint.setColor(Color.GRAY);
				y += LINE_SPACE / 2;
				c.drawLine(LEFT_MARGIN, y, LEFT_MARGIN + COLUMN_SIZE + COLUMN_SPACE + COLUMN_SIZE, y, paint);
				paint.setColor(Color.BLACK);

				final String balance = resources.getString(R.string.balance);
				y += LINE_SPACE;
				c.drawText(balance, x, y, paint);
				tenBitmap.drawAverageNumber(c, cs.score, cs.matchCnt(), x + COLUMN_SIZE, y, true);

				sa = resources.getStringArray(R.array.match_result);
				for (int i = 0; i < sa.length; i++) {
					final String s = sa[i];
					y += LINE_SPACE;
					c.drawText(s, x, y, paint);
					// Each match_result entry i is drawn as rank[i] against the match count, so
					// rank must have at least as many entries as the array.
					tenBitmap.drawAverage(c, cs.rank[i], cs.matchCnt(), x + COLUMN_SIZE, y);
				}

				final String topStreak = resources.getString(R.string.top_streak);
				y += LINE_SPACE;
				c.drawText(topStreak, x, y, paint);
				tenBitmap.drawNumber(c, cs.maxTopStreak, x + COLUMN_SIZE, y, false);

				x += COLUMN_SIZE + COLUMN_SPACE;
				// The right column restarts at y 200 and holds per-game ratios, which all use
				// gameCnt as the base.
				y = 200;

				final String hora = resources.getString(R.string.hora);
				y += LINE_SPACE;
				c.drawText(hora, x, y, paint);
				tenBitmap.drawAverage(c, cs.hora, cs.gameCnt, x + COLUMN_SIZE, y);

				final String hoju = resources.getString(R.string.hoju);
				y += LINE_SPACE;
				c.drawText(hoju, x, y, paint);
				tenBitmap.drawAverage(c, cs.hoju, cs.gameCnt, x + COLUMN_SIZE, y);

				final String horaHoju = resources.getString(R.string.hora_hoju);
				y += LINE_SPACE;
				c.drawText(horaHoju, x, y, paint);
				// This row uses hoju against hora, not against games.
				tenBitmap.drawAverage(c, cs.hoju, cs.hora, x + COLUMN_SIZE, y);

				final String richi = resources.getString(R.string.richi);
				y += LINE_SPACE;
				c.drawText(richi, x, y, paint);
				tenBitmap.drawAverage(c, cs.richi, cs.gameCnt, x + COLUMN_SIZE, y);

				final String furo = resources.getString(R.string.furo);
				y += LINE_SPACE;
				c.drawText(furo, x, y, paint);
				tenBitmap.drawAverage(c, cs.furo, cs.gameCnt, x + COLUMN_SIZE, y);

				final String horaPoint = resources.getString(R.string.horapoint);
				y += LINE_SPACE;
				c.drawText(horaPoint, x, y, paint);
				// The hora guard prevents division by zero for a member with no hora. With
				// horaPoint 50 and hora 4, it draws 50 * 100 / 4 = 1250.
				if (cs.hora != 0) {
					tenBitmap.drawNumber(c, cs.horaPoint * 100 / cs.hora, x + COLUMN_SIZE, y, false);
				}

				paint.setColor(Color.GRAY);
				y += LINE_SPACE / 2;
				c.drawLine(LEFT_MARGIN, y, x + COLUMN_SIZE, y, paint);
				paint.setColor(Color.BLACK);

				// savedY marks the row under the divider, so that tournament results on the right
				// and the win streak on the left start level.
				final int savedY = y;
				sa = resources.getStringArray(R.array.tournament_result);
				for (int i = 0; i < sa.length; i++) {
					final String s = sa[i];
					y += LINE_SPACE;
					c.drawText(s, x, y, paint);
					// Tournament results use the land count as the base, and standing[i] must
					// exist for each tournament_result entry.
					tenBitmap.drawAverage(c, cs.standing[i], cs.landCnt(), x + COLUMN_SIZE, y);
				}

				x = LEFT_MARGIN;
				y = savedY;

				final String winStreak = resources.getString(R.string.win_streak);
				y += LINE_SPACE;
				c.drawText(winStreak, x, y, paint);
				tenBitmap.drawNumber(c, cs.maxWinStreak, x + COLUMN_SIZE, y, false);

				break;
		}

		super.update(buffer);
	}

	@Override
	public boolean onTouch(TouchListner.Event event, int x, int y) {
		if (super.onTouch(event, x, y)) {
		} else switch (event) {
			case DOWN:
				if ((x >= TAB_X) && (x < TAB_X + 140) && (y >= 116) && (y < 116 + 4 * 120)) {
					// Bands are the drawn member tabs, 120 px from y 116, giving members 0 to 3.
					// Example: y 300 gives member 1.
					member = (y - 116) / 120;
					doDraw();
				} else if ((x >= TAB_X) && (x < TAB_X + MAX_PAGE * TAB_W) && (y >= TAB_Y) && (y < TAB_Y + TAB_H)) {
					// x spans two tabs, so page is only ever 0 or 1.
					page = (x - TAB_X) / TAB_W;
					doDraw();
				}
		}
		// Touches always return true, and a DOWN outside both tab areas changes nothing.
		return true;
	}
}
