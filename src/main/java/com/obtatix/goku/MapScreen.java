/*
 * Shows the world map between matches and animates Goku's progress across its lands. The
 * constructor picks a starting state from the current land's match result and any pending bosatsu
 * event. From then on, a 40 ms timer drives animation(), which steps a state machine: event
 * message, prize bar fill, level-up blink, scroll or arrival screen, travel to the next land, then
 * idle. update() draws the frame for whatever state is current. onTouch() moves the states that
 * wait for the player, and in IDLE it passes touches on to the buttons.
 */
package com.obtatix.goku;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.RectF;
import android.graphics.Shader;

import com.obtatix.android.GameBitmap;
import com.obtatix.android.GameButton;
import com.obtatix.android.GameScreen;
import com.obtatix.android.TouchListner.Event;
import com.obtatix.goku.GameMode.BOSATSU;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MapScreen extends GameScreen {
	private enum STATE {EVENTSTART, EVENT, START, IDLE, ADD, LEVELUP, SCROLL, MOVE, NEXTLAND};

	private final TenActivity game;
	private final GameBitmap gameBitmap;
	private final GameMode mode;
	private Bitmap map, goku, scroll, letter;
	private Bitmap bosatsu;
	private final TenButton[] landButton;
	private final GameButton backButton;
	private final GameButton statsButton;
	private final ScheduledThreadPoolExecutor timer;
	private Future<?> timerTask;
	private GameMode.BOSATSU bosatsuEvent;

	private STATE state;
	private STATE nextState;
	private int progress;
	/**
	 * Counts 0..19 and offsets Goku's y by abs(bobPhase - 10) / 2. That gives 5 px at phase 0, 0
	 * at phase 10 and 4 at phase 19, so he bobs through a full cycle every 20 ticks.
	 */
	private int bobPhase;
	private int barLen;
	private int gokuX, gokuY;

	static final int GOKU_SPEED = 50;

	MapScreen(TenActivity g) {
		super(g);
		this.game = g;
		mode = g.getMode();
		gameBitmap = new GameBitmap(g);
		map = gameBitmap.loadBitmap(mode.isBeginner() ? R.drawable.map2 : R.drawable.map1, 1200, 720, Config.RGB_565);
		goku = gameBitmap.loadBitmap(R.drawable.goku, 90, 120, Config.ARGB_8888);
		timer = new ScheduledThreadPoolExecutor(1);
		landButton = new TenButton[mode.getLandCnt()];
		for (int i = 0; i < landButton.length; ++i) {
			// Each button is placed 60 px left of and 120 px above its land's map position, which
			// is also Goku's anchor point.
			landButton[i] = new TenButton(mode.getLand(i).getIcon(), mode.getLandPosX(i) - 60, mode.getLandPosY(i) - 120);
			if (mode.isLandLocked(i))
				landButton[i].setEnabled(false);
			addButton(landButton[i]);
			final Land land = mode.getLand(i);
			landButton[i].setOnPushedListner(new GameButton.OnPushedListner() {
				@Override
				public void onPushed(GameButton button) {
					// Once Goku is level 2 or higher, an unregistered game goes to registration
					// instead of entering the land.
					if (!game.isRegisterd() && mode.getGoku().getLevel() >= 2)
						game.register();
					else
						game.landScreen(land);
				}
			});
		}
		backButton = new TenButton(game.getResources().getString(R.string.back), 40, 605, 1);
		backButton.setOnPushedListner(new GameButton.OnPushedListner() {
			@Override
			public void onPushed(GameButton button) {
				game.menuScreen();
			}
		});
		statsButton = new TenButton(game.getResources().getString(R.string.stats), 40, 510, 0);
		statsButton.setOnPushedListner(new GameButton.OnPushedListner() {
			@Override
			public void onPushed(GameButton button) {
				game.statsScreen();
			}
		});
		gokuX = mode.getLandPosX(mode.getCurrentPosition());
		gokuY = mode.getLandPosY(mode.getCurrentPosition());
		state = STATE.START;
		bosatsuEvent = mode.getBosatsuEvent();
		// An unfinished match leaves the map idle, after any event message. A finished match with
		// a level above zero first counts its prize into the bar. At level 0 it either shows a
		// level-up or moves straight on.
		if (!mode.getCurrentLand().isMatchOver()) {
			if (bosatsuEvent==null) {
				addButton(backButton);
				addButton(statsButton);
			}
			else {
				state = STATE.EVENTSTART;
				// Once the event message is dismissed, onTouch switches to nextState.
				nextState = STATE.START;
			}
		}
		else {
			if (mode.getGoku().getLevel() != 0) {
				state = STATE.ADD;
				// barLen starts negative by the prize. ADD then raises it by 2 per tick until it
				// reaches 0, so a prize of 30 counts up over 15 ticks, or 0.6 s.
				barLen = -mode.getCurrentLand().getPrize();
			}
			else if (mode.isLevelUp()) {
				state = STATE.ADD;
				barLen = 0;
			}
			else {
				if (bosatsuEvent!=null) {
					state = STATE.EVENTSTART;
					nextState = mode.canProceed() ? STATE.MOVE : STATE.NEXTLAND;
				}
				else
					state = mode.canProceed() ? STATE.MOVE : STATE.NEXTLAND;
			}
		}
	}

	@Override
	public void update(Bitmap b) {
		Resources r = game.getResources();
		Canvas c = new Canvas(b);
		// In SCROLL the map is not drawn; only the full-screen scroll image appears, with the
		// letter on it when one was loaded.
		if (state != STATE.SCROLL) {
			Paint paint = new Paint();
			c.drawBitmap(map, 0, 0, paint);
			for (int i = 0; i < mode.getLandCnt(); i++) {
				if (!mode.isLandLocked(i)) {
					Land land = mode.getLand(i);
					game.getTenBitmap().drawName(c, mode.getLand(i).toString(), mode.getLandPosX(i) - 52, mode.getLandPosY(i) + 35, 35, false);
					if (mode.getGoku().getLevel() != 0) {
						// Only the current land's bar subtracts barLen, so that bar alone grows
						// during ADD. drawBar clamps it to the land's getPrize(0) width.
						drawBar(c, mode.getLandPosX(i), mode.getLandPosY(i) + 43, land.getPrize(0), (i == mode.getCurrentPosition()) ? (land.getPrize() + barLen) : land.getPrize());
					}
				}
			}
			if (mode.getGoku().getLevel() != 0) {
				int x = 40;
				int y = 35;
				game.getTenBitmap().drawWindow(c, x, y, 275, 118);
				game.getTenBitmap().drawName(c, mode.getGoku().toString(), x + 16, y + 40, 35, false);
				paint.setAntiAlias(true);
				paint.setTextSize(24);
				if (!mode.isMaxLevel()) {
					paint.setTypeface(game.getTenBitmap().getKanji());
					c.drawText(r.getString(mode.isBeginner() ? R.string.promotion_condition1 : R.string.promotion_condition2), x + 17, y + 75, paint);
				}
				paint.setTypeface(game.getTenBitmap().getNumber());
				paint.setTextAlign(Align.RIGHT);
				c.drawText((mode.getPointSum() + barLen) + "/" + mode.getNextGoal(), x + 257, y + 75, paint);
				// During LEVELUP the bar is hidden whenever progress / 5 % 4 == 0. With progress
				// at 0-4 or 20-24 it is off, and at 5-19 it is on, so it blinks off for 200 ms out
				// of every 800 ms.
				if (state != STATE.LEVELUP || progress / 5 % 4 != 0)
					drawBar(c, x + 137, y + 83, 240, (mode.getPointSum() + barLen) * 240 / mode.getNextGoal());
			}
			super.update(b);
			// 悟空の描画
			c.drawBitmap(goku, gokuX - 44, gokuY - 100 + (Math.abs(bobPhase - 10) / 2), null);
			if (state==STATE.EVENT)
				showMessage(c);
		}
		else {
			Paint paint = new Paint();
			c.drawBitmap(scroll, 0, 0, paint);
			if (letter!=null) {
				paint.setAntiAlias(true);
				c.drawBitmap(letter, 438, 155, null);
			}
		}
	}

	private void showMessage(Canvas c) {
		if (bosatsu==null)
			bosatsu = gameBitmap.loadBitmap((bosatsuEvent==BOSATSU.BEGINNER_INTRO || bosatsuEvent==BOSATSU.EXPERT_INTRO) ? R.drawable.bosatsu1 : R.drawable.bosatsu2, 755, 360, Config.ARGB_8888);
		Paint paint = new Paint();
		c.drawBitmap(bosatsu, 222, 182, paint);
		paint.setTypeface(game.getTenBitmap().getKanji());
		paint.setTextSize(26);
		paint.setColor(Color.BLACK);
		paint.setAntiAlias(true);
		paint.setTextScaleX(0.9f);
		// Each event's text is the event_message entry at its enum ordinal. Splitting on "/" gives
		// the lines, which are drawn 34 px apart.
		String[] text = game.getResources().getStringArray(R.array.event_message)[bosatsuEvent.ordinal()].split("/");
		for (int i=0; i<text.length; ++i) {
			c.drawText(text[i], 528, 264 +i*34, paint);
		}

	}

	/**
	 * Draws a bar max px wide centered on x and 20 px tall, with a pale border, then fills val px
	 * from the left with a red gradient. For example, x = 177 and max = 240 give a border from 56
	 * to 298 and a fill from 57 to 57 + val.
	 */
	private void drawBar(Canvas c, int x, int y, int max, int val) {
		if (val > max)
			val = max;
		Paint paint = new Paint();
		paint.setShadowLayer(2, 2, 2, Color.BLACK);
		RectF rect = new RectF(x - max / 2 - 1, y, x + max / 2 + 1, y + 20);
		c.drawRoundRect(rect, 3, 3, paint);
		paint.setColor(0xFFFFFF80);
		c.drawRoundRect(rect, 4, 4, paint);
		paint = new Paint();
		LinearGradient lg = new LinearGradient(0, y + 1, 0, y + 19, 0xFFFFE0E0, 0xFFFF0000, Shader.TileMode.CLAMP);
		paint.setShader(lg);
		c.drawRoundRect(new RectF(x - max / 2, y + 1, x - max / 2 + val, y + 19), 3, 3, paint);
	}

	public void onResume() {
		super.onResume();
		// The first tick runs after 1 ms and then every 40 ms, about 25 frames per second; onPause
		// cancels it with interruption.
		timerTask = timer.scheduleAtFixedRate(new Runnable() {
			public void run() {
				animation();
			}
		}, 1, 40, TimeUnit.MILLISECONDS);
	}

	public void onPause() {
		super.onPause();
		timerTask.cancel(true);
	}

	public void dispose() {
		gameBitmap.dispose();
		timer.shutdown();
	}

	/**
	 * This and animation() both lock this screen, so touch handling and timer ticks change state
	 * one at a time.
	 */
	public synchronized boolean onTouch(Event e, int x, int y) {
		boolean ret = true;
		switch (state) {
		case SCROLL:
			if (e == Event.UP) {
				state = STATE.MOVE;
				progress = 0;
				game.getSound().stopMusic();
				gameBitmap.recycle(scroll);
				game.setAdVisible(true);
			}
			break;
		case IDLE:
			// Only IDLE forwards touches to the buttons, so land, back and stats pushes are
			// ignored while anything is animating.
			ret = super.onTouch(e, x, y);
			break;
		case LEVELUP:
			if (e == Event.UP) {
				game.getSound().stopMusic();
			}
			break;
		case EVENT:
			if (e == Event.UP) {
				game.getSound().stopMusic();
				gameBitmap.recycle(bosatsu);
				// Dismissing the message also clears bosatsuEvent, so NEXTLAND does not start the
				// same event again.
				state = nextState;
				progress = 0;
				bosatsuEvent = null;
			}
			break;
		default:
			break;
		}
		return ret;

	}

	private synchronized void animation() {
		switch (state) {
		case EVENTSTART:
			game.getSound().playMusic(TenSound.MUSIC.ENDING);
			game.offerTouch(Event.UP, 0, 0, 10000);
			state = STATE.EVENT;
			doDraw();
			return;
		// These states wait for a touch, returning before bobPhase advances or a redraw happens,
		// so the picture holds still.
		case EVENT:
		case SCROLL:
			return;
		case START:
			game.getSound().playMusic(mode.getMusic());
			// This adds the back and stats buttons on the paths where the constructor did not.
			addButton(backButton);
			addButton(statsButton);
			game.offerTouch(landButton[mode.getCurrentPosition()], 5000);
			state = STATE.IDLE;
			break;
		case ADD:
			barLen += 2;
			if (barLen >= 0) {
				barLen = 0;
				if (mode.isLevelUp()) {
					game.getSound().playMusic(TenSound.MUSIC.LEVELUP);
					state = STATE.LEVELUP;
				}
				else {
					game.getSound().stopMusic();
					state = STATE.MOVE;
				}
			}
			else
				game.getSound().playMusic(TenSound.MUSIC.ADD);
			break;
		case LEVELUP:
			progress++;
			if (!game.getSound().isPlaying()) {
				// Beginner mode and the top level skip the scroll and go straight to travel once
				// the level-up music ends.
				if (mode.isBeginner() || mode.getGoku().getLevel() >= mode.getMaxLevel()) {
					state = STATE.MOVE;
					progress = 0;
				}
				else {
					if (mode.getGoku().getLevel()==0)
						scroll = gameBitmap.loadBitmap(R.drawable.arrival, 1200, 720, Config.RGB_565);
					else {
						scroll = gameBitmap.loadBitmap(R.drawable.scroll, 1200, 720, Config.RGB_565);
						// The resource id is scroll01 + level - 1, so the letter drawables need
						// consecutive ids in level order. The last level-up uses the taller 112
						// px scroll11, as StatsScreen does for the top level.
						letter = mode.getGoku().getLevel() < mode.getMaxLevel() - 1 ? gameBitmap.loadBitmap(R.drawable.scroll01 + mode.getGoku().getLevel() - 1, 62, 54, Config.ARGB_4444) : gameBitmap.loadBitmap(R.drawable.scroll11, 62, 112, Config.ARGB_4444);
					}
					state = STATE.SCROLL;
					game.getSound().playMusic(TenSound.MUSIC.SCROLL);
					game.setAdVisible(false);
					game.offerTouch(Event.UP, 0, 0, 10000);
				}
			}
			break;
		case MOVE:
			// 悟空の移動
			progress++;
			// Travel lasts GOKU_SPEED ticks, 50 × 40 ms = 2 s.
			if (progress >= GOKU_SPEED) {
				state = STATE.NEXTLAND;
			}
			else {
				int cur = mode.getCurrentPosition();
				// The modulo wraps travel from the last land back to land 0.
				int next = (cur + 1) % mode.getLandCnt();
				// Linear interpolation between lands. At progress 25 of 50, going from (100, 200)
				// to (300, 400) puts Goku at (200, 300).
				gokuX = (mode.getLandPosX(cur) * (GOKU_SPEED - progress) + mode.getLandPosX(next) * progress) / GOKU_SPEED;
				gokuY = (mode.getLandPosY(cur) * (GOKU_SPEED - progress) + mode.getLandPosY(next) * progress) / GOKU_SPEED;
			}
			break;
		case NEXTLAND:
			if (mode.nextLand())
				game.getSound().play(TenSound.SOUND.FLUSH);
			gokuX = mode.getLandPosX(mode.getCurrentPosition());
			gokuY = mode.getLandPosY(mode.getCurrentPosition());
			// This enables the reached land's button if it is now unlocked, since the constructor
			// disabled the locked ones.
			if (!mode.isLandLocked(mode.getCurrentPosition()))
				landButton[mode.getCurrentPosition()].setEnabled(true);
			if (bosatsuEvent!=null) {
				state = STATE.EVENTSTART;
				nextState = STATE.START;
			}
			else
				state = STATE.START;
			break;
		default:
			break;
		}
		// 悟空の浮き沈み
		bobPhase = (bobPhase + 1) % 20;
		doDraw();
	}

}
