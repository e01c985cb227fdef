/*
 * Draws a land's summary page over a tiled background, covering tournament format, prize cups,
 * members and their profiles before any score exists, and a per-match score grid after. The
 * constructor fixes which view is shown through isScore, loads every bitmap into gameBitmap, and
 * adds buttons only when not inPlay. onResume starts music and, for a finished land with a prize,
 * a 60 ms timer that bumps count and redraws. onPause stops that timer, and dispose frees the
 * bitmaps.
 */
package com.obtatix.goku;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.obtatix.android.GameBitmap;
import com.obtatix.android.GameButton;
import com.obtatix.android.GameScreen;
import com.obtatix.android.TouchListner;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class LandScreen extends GameScreen {
	private final TenActivity game;
	private final GameBitmap gameBitmap;
	private final TenBitmap tenBitmap;
	private final Resources resources;
	private final GameMode mode;
	private final Land land;
	private final boolean inPlay;
	private final Bitmap tile;
	private final Bitmap mountain;
	private GameButton backButton;
	private GameButton startButton;
	private ScheduledThreadPoolExecutor timer;
	private Future<?> timerTask;
	private Bitmap[][] cup;
	private final boolean isScore;
	private int count;

	public LandScreen(TenActivity game, Land land, boolean inPlay) {
		super(game);
		this.game = game;
		this.mode = game.getMode();
		this.tenBitmap = game.getTenBitmap();
		this.resources = game.getResources();
		this.gameBitmap = new GameBitmap(game);
		this.land = land;
		this.inPlay = inPlay;

		// The score view is chosen if this screen opens mid-play, if any match has been recorded,
		// or if this is the current land and play is under way; otherwise the member intro view is
		// shown.
		this.isScore = inPlay || land.getMatchCnt() != 0 || ((mode.getCurrentLand() == land) && mode.isInPlay());
		this.tile = gameBitmap.loadBitmap(isScore ? R.drawable.landtile1 : R.drawable.landtile2, 120, 120, Bitmap.Config.RGB_565);
		this.mountain = gameBitmap.loadBitmap(R.drawable.mountain, 330, 500, Bitmap.Config.ARGB_8888);
		this.cup = new Bitmap[3][];
		for (int i = 0; i < cup.length; i++) {
			// Each cup image holds the cup on top and its highlight below
			Bitmap b2 = gameBitmap.loadBitmap(R.drawable.cup1 + i, 100, 92, Bitmap.Config.ARGB_8888);
			cup[i] = new Bitmap[2];
			cup[i][0] = gameBitmap.createBitmap(b2, 0, 0, 100, 46);
			cup[i][1] = gameBitmap.createBitmap(b2, 0, 46, 100, 46);
			gameBitmap.recycle(b2);
		}

		// Faces are loaded for members 1 to 3 only, the same range the intro view draws.
		for (int i = 1; i < 4; i++) {
			land.getMember(i).loadFace(gameBitmap);
		}

		if (!inPlay) {
			// Back reads "finish" only on the current land after its tournament is over.
			backButton = new TenButton(resources.getString(land == mode.getCurrentLand() && land.isMatchOver() ? R.string.finish : R.string.back), 40, 605, 1);
			addButton(backButton);
			backButton.setOnPushedListner(new GameButton.OnPushedListner() {
				@Override
				public void onPushed(GameButton button) {
					LandScreen.this.game.mapScreen();
				}
			});

			GameButton statsButton = new TenButton(resources.getString(R.string.stats), 40, 510, 0);
			statsButton.setOnPushedListner(new GameButton.OnPushedListner() {
				@Override
				public void onPushed(GameButton button) {
					LandScreen.this.showStats();
				}
			});
			addButton(statsButton);

			if (land == mode.getCurrentLand()) {
				if (!land.isMatchOver()) {
					// The label is "start" only before the first match with nothing in play;
					// otherwise it is "next".
					startButton = new TenButton(resources.getString(land.getMatchCnt() == 0 && !mode.isInPlay() ? R.string.start_match : R.string.next_match), 1031, 605, 1);
					addButton(startButton);
					startButton.setOnPushedListner(new GameButton.OnPushedListner() {
						@Override
						public void onPushed(GameButton button) {
							LandScreen.this.game.startGame();
						}
					});

					if (!game.isRelease() && game.isDebug() && !mode.isInPlay()) {
						GameButton fixMatchButton = new TenButton(resources.getString(R.string.fix_match), 1031, 510, 1);
						addButton(fixMatchButton);
						fixMatchButton.setOnPushedListner(new GameButton.OnPushedListner() {
							@Override
							public void onPushed(GameButton button) {
								LandScreen.this.game.simMatch();
							}
						});
					}
				}
			}
		}
	}

	private void showStats() {
		game.setScreen(new LandStatsScreen(game, land));
	}

	@Override
	public void update(Bitmap buffer) {
		Canvas c = new Canvas(buffer);
		Paint paint = new Paint();

		// The tile is repeated in 120 px steps until it passes the buffer's width and height, so
		// edge tiles may be clipped.
		for (int x = 0; x < buffer.getWidth(); x += 120) {
			for (int y = 0; y < buffer.getHeight(); y += 120) {
				c.drawBitmap(tile, x, y, paint);
			}
		}
		c.drawBitmap(mountain, 870, 120, paint);
		c.drawBitmap(land.getIcon(), 43, 40, paint);
		tenBitmap.drawName(c, land.toString(), 22, 204, 40, true);

		paint.setAntiAlias(true);
		paint.setTypeface(tenBitmap.getKanji());

		if (mode.getGoku().getLevel() != 0) {
			// The format array is read as caption and value pairs, so it must have an even length.
			// Each pair sits 64 px below the one before, because i steps by 2 and the offset is i
			// * 32.
			String[] s = land.getTournamentFormat();
			for (int i = 0; i < s.length; i += 2) {
				paint.setColor(Color.BLACK);
				paint.setTextSize(22);
				c.drawText(s[i], 44, 240 + i * 32, paint);
				paint.setColor(Color.BLUE);
				paint.setTextSize(34);
				c.drawText(s[i + 1], 44, 276 + i * 32, paint);
			}

			paint.setFilterBitmap(true);
			for (int i = 0; i < 3; i++) {
				// Only the top half of each cup, 100x46, is drawn, scaled down to 50x23 with
				// filtering, at 70 px spacing.
				c.drawBitmap(cup[i][0], new Rect(0, 0, 100, 46), new Rect(240 + i * 70, 40, 240 + i * 70 + 50, 63), paint);
				tenBitmap.drawNumber(c, land.getPrize(i), 290 + i * 70, 95, false);
			}

			if (land == mode.getCurrentLand() && !land.isMatchOver()) {
				// The loop scans cups from index 2 down and shows the first whose prize covers the
				// points still needed, nextGoal minus pointSum. For example, with prizes 120, 60
				// and 30 and a gap of 50, index 2 fails (30 < 50) and index 1 passes, so cup 1 is
				// shown.
				for (int i = 2; i >= 0; i--) {
					if (land.getPrize(i) >= mode.getNextGoal() - mode.getPointSum()) {
						paint.setColor(Color.BLACK);
						paint.setTextSize(22);
						c.drawText(resources.getString(mode.isBeginner() ? R.string.promotion_condition1 : R.string.promotion_condition2), 44, 368, paint);
						c.drawBitmap(cup[i][0], new Rect(0, 0, 100, 46), new Rect(68, 390, 138, 420), paint);
						break;
					}
				}
			}
		}

		if (!isScore) {
			paint.setColor(Color.BLACK);

			if (!mode.isBeginner() || mode.getGoku().getLevel() != 0) {
				paint.setTextSize(22);
				c.drawText(resources.getString(R.string.local_rule), 240, 140, paint);
				paint.setTextSize(34);
				c.drawText(land.getLocalRule(), 240, 176, paint);
			}

			paint.setTextSize(26);
			for (int i = 0; i < 3; i++) {
				c.drawBitmap(land.getMember(i + 1).getFace(0), 240, 220 + 160 * i, null);
				game.getTenBitmap().drawName(c, land.getMember(i + 1).toString(), 230, 355 + 160 * i, 30, true);
				// The profile is split at character 18 across two lines, so every profile must be
				// at least 18 characters long or substring throws.
				c.drawText(land.getMember(i + 1).getProfile().substring(0, 18), 360, 240 + 160 * i, paint);
				c.drawText(land.getMember(i + 1).getProfile().substring(18), 360, 270 + 160 * i, paint);
			}

		} else {
			final int w = 174, h = 40, x0 = 240, y0 = 136;
			for (int i = 0; i < 4; i++) {
				// Each member's column is placed by standing rather than by member index, so the
				// grid reads left to right in standing order with 180 px per column.
				int x1 = x0 + 180 * land.getStanding(i);
				int y1 = y0;
				// Face 0 is used unless the tournament is over. After it ends, standing 0 shows
				// face 1, standing 1 or 2 shows face 0, and any other standing shows face 2.
				c.drawBitmap(land.getMember(i).getFace((land.isMatchOver() && land.getStanding(i) != 1 && land.getStanding(i) != 2) ? (land.getStanding(i) == 0 ? 1 : 2) : 0), x1 + 37, y1, null);
				game.getTenBitmap().drawName(c, land.getMember(i).toString(), x1 + 27, 266, 30, true);
				y1 = y0 + 180;

				// One row is drawn per recorded match, 40 px apart, with the medal marking that
				// match's winner. The summed total follows 4 px further down on a pale yellow box.
				for (int j = 0; j < land.getMatchCnt(); j++) {
					paint.setColor(Color.WHITE);
					c.drawRect(new Rect(x1, y1 - 30, x1 + w, y1 + 6), paint);

					tenBitmap.drawNumber(c, land.getScore(i, j), x1 + (w - 38), y1 - 2, true);

					if (i == land.getWinner(j)) {
						c.drawBitmap(tenBitmap.getMedal(), x1 + 38, y1 - 25, paint);
					}

					y1 += h;
				}

				y1 += 4;
				paint.setColor(0xFFFFFFC0);
				c.drawRect(new Rect(x1, y1 - 30, x1 + w, y1 + 6), paint);
				tenBitmap.drawNumber(c, land.getScoreSum(i), x1 + (w - 38), y1 - 2, true);
			}

			if (!inPlay) {
				if (land.isMatchOver()) {
					if (land.getPrize() > 0) {
						c.drawBitmap(cup[land.getStanding(0)][0], 53, 390, paint);
						// Highlight fades in and out with the animation counter
						paint.setColor(0x11000000 * Math.abs(count - 15));
						c.drawBitmap(cup[land.getStanding(0)][1], 53, 390, paint);
					}
				} else if (land == mode.getCurrentLand() && mode.isInPlay()) {
					paint.setColor(Color.RED);
					paint.setTextSize(30);
					c.drawText(resources.getString(R.string.in_play), 1045, 560, paint);
					paint.setColor(Color.BLACK);
					// The wind name comes from gameCnt / 4 mod 4, and the round number from
					// gameCnt mod 4 plus 1. For example, gameCnt 5 gives wind entry 1 and round 2.
					c.drawText(resources.getStringArray(R.array.wind)[(mode.getGameCnt() / 4) % 4] + String.valueOf((mode.getGameCnt() % 4) + 1) + resources.getString(R.string.round), 1053, 592, paint);
				}
			}
		}

		super.update(buffer);
	}

	public void dispose() {
		gameBitmap.dispose();
	}

	public void onResume() {
		game.setAdVisible(true);
		// A new single-thread executor is made on every resume because onPause shuts the old one
		// down.
		timer = new ScheduledThreadPoolExecutor(1);
		if (!isResume && !inPlay) {
			if (land == mode.getCurrentLand() && land.isMatchOver()) {
				// On a finished current land, the music is picked by offsetting from T1 by member
				// 0's standing, so the MUSIC constants must follow T1 in standing order.
				game.getSound().playMusic(TenSound.MUSIC.values()[TenSound.MUSIC.T1.ordinal() + land.getStanding(0)]);
			} else {
				game.getSound().playMusic(land.getMusic());
			}

			if (land.isMatchOver() && land.getPrize() > 0) {
				// The first frame comes after 200 ms, then one every 60 ms, so a full 30-step fade
				// cycle takes 1.8 s.
				timerTask = timer.scheduleAtFixedRate(new Runnable() {
					@Override
					public void run() {
						LandScreen.this.animation();
					}
				}, 200, 60, TimeUnit.MILLISECONDS);
			}
		}
		game.offerTouch(startButton != null ? startButton : backButton, 5000);
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (timerTask != null) timerTask.cancel(true);
		// onResume makes a new timer, so this one's thread is let go.
		timer.shutdown();
	}

	private void animation() {
		// The pre-increment happens before the modulo, so count wraps from 29 back to 0.
		count = ++count % 30;
		doDraw();
	}

	/**
	 * Touches always return true, whether or not a button took them.
	 */
	public boolean onTouch(TouchListner.Event event, int x, int y) {
		if (super.onTouch(event, x, y)) {
		}
		return true;
	}
}
