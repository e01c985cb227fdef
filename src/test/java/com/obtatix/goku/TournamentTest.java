/*
 * Tests tournament rules at three depths. play feeds hand-made scores straight into a Land. sim
 * runs real Tables with fixed finishing ranks through GameMode.updateTournament. The last test
 * drives the map screen by taps and reads its private state field and its pixels. Lands end after
 * their own number of matches, rank players by their own rule and pay a prize by place. The prizes
 * add up to the goal that levels Goku up. Within a test each call builds on the land, position and
 * level that the calls before it left behind.
 */
package com.obtatix.goku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.KeyEvent;

import com.obtatix.mahjong.MahjongEventAdapter;
import com.obtatix.mahjong.MatchStats;
import com.obtatix.mahjong.Rule;
import com.obtatix.mahjong.Table;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class TournamentTest extends AppHost {
	/**
	 * Feeds the land matches of four scores each: it is over after the last one only, with the
	 * players in order (first to last) and the user's prize; canWin holds per match and player
	 * ("0" for never).
	 */
	static void play(Land land, int prize, String order, String canWin, int... scores) {
		// Each group of four scores is one match, so 12 scores make three matches; the land must
		// stay open with no prize until the last group.
		for (int m = 0; m < scores.length / 4; m++) {
			String at = land + " match " + m;
			assertFalse(at, land.isMatchOver());
			assertEquals(at, 0, land.getPrize());
			MatchStats[] stats = new MatchStats[4];
			for (int i = 0; i < 4; i++) {
				stats[i] = new MatchStats();
				stats[i].score = scores[m * 4 + i];
			}
			land.updateMatch(stats);
			for (int i = 0; i < 4; i++)
				assertEquals(at + " canWin " + i, canWin.charAt((m * 4 + i) % canWin.length()) == '1', land.canWin(i));
		}
		assertTrue(land + "", land.isMatchOver());
		for (int i = 0; i < 4; i++)
			assertEquals(land + " order", i, land.getStanding(order.charAt(i) - '0'));
		assertEquals(land + "", prize, land.getPrize());
		assertEquals(land + "", prize, land.getCareerPrize(0));
	}

	@Test
	public void eachLandEndsRanksAndPaysByItsOwnRule() {
		start(SUID);
		GameMode e = game.getSave().getExpertMode(), b = game.getSave().getBeginnerMode();
		// Totals here are 60, 0, 30 and -90, so the plain point order 0, 2, 1, 3 holds and the
		// user's first place pays 90.
		play(e.getLand(0), 90, "0213", "0", 10, 30, -10, -30, 30, -10, 10, -30, 20, -20, 30, -30);
		// Player 0 has the larger total, 45 against 25, yet player 1 ranks first after winning
		// matches 0 and 2, so this land ranks by match wins before points.
		play(e.getLand(1), 45, "1023", "010011001100", -10, 40, -20, -10, 60, -40, 0, -20, -5, 25, -5, -15);
		play(e.getLand(2), 20, "1203", "0", -10, 40, 0, -30, 0, 20, 10, -30, 0, 10, 0, -10);
		// two wins in a row end it; the final winner moves to the top past a leader with as many
		// wins and more points
		play(e.getLand(3), 20, "3102", "01001000010001010101", -10, 60, -20, -30, 30, -20, -10, 0,
				-10, 50, -20, -20, -10, -10, -20, 40, -10, 0, -20, 30);
		// or three wins
		play(new Land4(game, e), 120, "0213", "10000100100010101000", 30, 0, -10, -20, 0, 30, -10, -20,
				30, 0, -10, -20, 0, -20, 70, -50, 30, 0, -10, -20);
		// The user loses all five matches for -150 and comes last, which pays 0.
		play(e.getLand(4), 0, "2130", "0", -30, 20, 10, 0, -30, 20, 10, 0, -30, 20, 10, 0,
				-30, 20, 10, 0, -30, -40, 70, 0);
		play(e.getLand(5), 75, "2013", "00000000001000100010", 0, 30, -10, -20, 10, -20, 30, -20,
				10, -20, 30, -20, 20, -10, -10, 0, -20, -20, 50, -10);
		play(b.getLand(0), 45, "2013", "0", 10, 20, -10, -20, 10, -30, 30, -10);
		play(b.getLand(1), 20, "3102", "0", -10, 10, -30, 30, 0, 0, -20, 20);
		play(b.getLand(2), 75, "1023", "100011001100", 20, -20, 10, -10, -10, 30, 0, -20, -20, 40, 0, -20);
	}

	/** Plays fixed matches through a table, as SimMatch does: the user takes each rank given. */
	static void sim(GameMode mode, int... ranks) throws InterruptedException {
		for (int rank : ranks) {
			Table t = new Table(new Rule());
			t.setMahjongEvent(new MahjongEventAdapter() {
				@Override
				public void endMatch(int gameCount) {
					mode.updateTournament(t);
				}
			});
			t.fixMatch(rank);
			t.join();
		}
	}

	@Test
	public void prizesAddUpToLevelsLandByLandAndRecentMatchesKeepBests() throws Exception {
		start(SUID);
		GameMode m = game.getSave().getExpertMode();
		// These are three wins at rank 0.
		sim(m, 0, 0, 0); // Land1 won: 90 of the 180 level 1 needs
		assertEquals(90, m.getPointSum());
		assertFalse(m.isLevelUp());
		assertFalse(m.nextLand());
		assertEquals(1, m.getCurrentPosition());
		sim(m, 0, 0); // Land2 won: 180
		assertEquals(180, m.getPointSum());
		assertTrue(m.isLevelUp());
		assertTrue(m.nextLand());
		assertEquals(2, m.getGoku().getLevel());
		// The level's stats count the five matches played during it (3 on Land1 plus 2 on Land2);
		// the sum then restarts from 0 toward the next goal of 230.
		assertEquals(5, m.getLevelStats(1).matchCnt);
		assertEquals(0, m.getPointSum());
		assertEquals(230, m.getNextGoal());
		sim(m, 3, 3); // Land3 lost: the last goes on all the same
		assertEquals(0, m.getPointSum());
		assertTrue(m.canProceed());
		assertFalse(m.nextLand());
		assertEquals(3, m.getCurrentPosition());
		assertEquals(3, m.getCareerStats().landCnt());
		assertEquals(1, m.getCareerStats().standing[3]);
		assertEquals(2, m.getCareerStats().maxWinStreak);
		// the recent windows: 7 matches are all there are; bests come at 10
		assertEquals(7, m.getStats100(10).matchCnt());
		assertNull(m.getBest(0));
		// This brings the window to 10 matches, with ranks 0,0,0,0,0,3,3,1,0,0, so the best entry
		// records 7 tops.
		sim(m, 1, 0, 0); // Land4 won
		assertEquals(2, m.getCareerStats().maxWinStreak);
		assertEquals(280, m.getStats100(10).score);
		assertEquals(280, m.getBest(0).getBalance().numerator);
		assertEquals(7, m.getBest(0).getTop().numerator);
		assertNull(m.getBest(1));
		m.nextLand();
		sim(m, 3); // the first match falls out of the window; the bests stay
		// The added match is a last place while a win drops out, so the window's tops fall from 7
		// to 6 and its score from 280 to 190; best 0 keeps 280 and 7.
		assertEquals(190, m.getStats100(10).score);
		assertEquals(6, m.getStats100(10).rank[0]);
		assertEquals(280, m.getBest(0).getBalance().numerator);
		assertEquals(7, m.getBest(0).getTop().numerator);
		assertEquals(11, m.getStats100(100).matchCnt());

		// level 0: later lands locked, one match a land, only a win goes on, the last one levels up
		GameMode b = game.getSave().getBeginnerMode();
		b.getGoku().setLevel(0);
		assertTrue(b.isLandLocked(1));
		// A second place ends the one-match land without going on; nextLand returns true yet keeps
		// position 0 and clears the land's match count.
		sim(b, 1);
		assertFalse(b.canProceed());
		assertTrue(b.nextLand());
		assertEquals(0, b.getCurrentPosition());
		assertEquals(0, b.getCurrentLand().getMatchCnt());
		sim(b, 0);
		assertTrue(b.canProceed());
		assertFalse(b.isLevelUp());
		assertFalse(b.nextLand());
		assertFalse(b.isLandLocked(1));
		assertTrue(b.isLandLocked(2));
		sim(b, 0);
		// After the wins on lands 0 and 1, this moves on to land 2. Its win is the last land's, so
		// level 1 is reached after four matches of level 0.
		b.nextLand();
		sim(b, 0);
		assertTrue(b.isLevelUp());
		assertTrue(b.nextLand());
		assertEquals(1, b.getGoku().getLevel());
		assertEquals(0, b.getCurrentPosition());
		assertEquals(4, b.getLevelStats(0).matchCnt);
		assertEquals(0, b.getCareerStats().landCnt());
	}

	String state() {
		// Reads the current screen's private state field by reflection; the map uses names such as
		// IDLE, ADD, LEVELUP, MOVE and SCROLL.
		return ReflectionHelpers.getField(game.getCurrentScreen(), "state").toString();
	}

	void waitState(String state) {
		waitFor(() -> game.getCurrentScreen() instanceof MapScreen && state.equals(state()), 30);
	}

	/** Whether the map's points bar shows the goal reached. */
	boolean barFull() {
		// One pixel of the bar is sampled; a green channel below 0xc0 counts as full.
		return Color.green(pixel(280, 128)) < 0xc0;
	}

	/** Whether the redrawn screen has dark (text) pixels in the box. */
	boolean ink(int x0, int y0, int x1, int y1) {
		// Called only for the redraw that the loop then reads through screen; its value is
		// dropped.
		pixel(0, 0);
		for (int x = x0; x < x1; x++)
			for (int y = y0; y < y1; y++)
				if (Color.green(screen.getPixel(x, y)) < 0x60)
					return true;
		return false;
	}

	@Test
	public void simMatchesEndLandsAndTheMapLevelsGokuUp() throws Exception {
		server.setCheck("status=1");
		start(SUID);
		waitFor(game::isRegisterd, 10);
		game.onKeyUp(KeyEvent.KEYCODE_MENU, null);
		debugMode();
		toMap(true);
		waitState("IDLE");
		// Goku's pixel at the start position; after the move it must show at the next land and no
		// longer here.
		int goku = pixel(364, 330);
		playLand(364, 300, 0, 0);
		shot("land7-over");
		tap(100, 640); // 終了
		waitScreen(MapScreen.class);
		// Right after the land the bar is still filling (ADD); it only reads full once LEVELUP
		// gives way to MOVE.
		assertEquals("ADD", state());
		assertFalse(barFull());
		waitState("LEVELUP");
		sleep(600); // the music goes on until the looper's clock moves
		assertEquals("LEVELUP", state());
		shot("map-levelup");
		waitState("MOVE");
		assertTrue(barFull());
		waitFor(() -> ReflectionHelpers.<Integer>getField(game.getCurrentScreen(), "gokuX") > 500, 5);
		assertEquals("MOVE", state());
		shot("map-move");
		waitState("IDLE");
		shot("map-nextland");
		GameMode mode = game.getMode();
		assertEquals(2, mode.getGoku().getLevel());
		assertEquals(1, mode.getCurrentPosition());
		assertFalse(barFull());
		assertEquals(goku, pixel(642, 500));
		assertNotEquals(goku, pixel(364, 330));

		tap(100, 640);
		waitScreen(MenuScreen.class);
		tap(590, 600); // expert
		waitScreen(MapScreen.class);
		sleep(300);
		tap(600, 360);
		waitState("IDLE");
		mode = game.getMode();
		playLand(992, 199, 0, 0, 0);
		tap(100, 640);
		waitState("IDLE"); // 90 of 180: no level-up
		assertEquals(1, mode.getGoku().getLevel());
		assertEquals(1, mode.getCurrentPosition());
		playLand(725, 214, 0, 0);
		tap(100, 640);
		waitState("SCROLL");
		shot("map-scroll");
		assertNotEquals(pixel(200, 400), pixel(469, 182));
		// The tap cuts SCROLL short, so MOVE is already the state when the tap returns.
		tap(600, 360);
		assertEquals("MOVE", state());
		waitState("IDLE");
		assertEquals(2, mode.getGoku().getLevel());
		assertEquals(2, mode.getCurrentPosition());
		// registered, so the level-2 player enters the land
		playLand(500, 219, 0, 1, 2, 3, 0);
		assertFalse(mode.getCurrentLand().isMatchOver());
		tap(100, 640);
		waitState("IDLE");
		tap(100, 550);
		waitScreen(StatsScreen.class);
		tap(100, 325); // level history
		shot("stats-levels");
		// The level history must show one row of text for the one finished level, and the next row
		// must be empty.
		assertTrue(ink(270, 195, 1000, 225));
		assertFalse(ink(270, 235, 1000, 265));
		assertEquals(5, mode.getLevelStats(1).matchCnt);
		tap(100, 165); // the last 10 matches and their bests
		shot("stats-recent");
		assertTrue(ink(270, 495, 1100, 630));

		// all six lands won make the 720 each level up to the top needs; on the last level-up the
		// scroll's letter is the tall red scroll11, not the cream title picture
		MatchStats[] win = new MatchStats[4];
		for (int i = 0; i < 4; i++) {
			win[i] = new MatchStats();
			// Player 0 takes 30 and the others -10, so player 0 wins every match.
			win[i].score = i == 0 ? 30 : -10;
		}
		// Each pass wins every land of the level, then nextLand must level Goku up; ten passes
		// take him from 2 to 12. The level-12 pass breaks before nextLand, so the won lands are
		// left for the map to handle on the next tap.
		for (int level = 2; ; level++) {
			for (int l = 0; l < mode.getLandCnt(); l++) {
				mode.getLand(l).clear();
				while (!mode.getLand(l).isMatchOver())
					mode.getLand(l).updateMatch(win);
			}
			if (level == 12)
				break;
			assertTrue(mode.nextLand());
		}
		assertEquals(12, mode.getGoku().getLevel());
		tap(100, 640);
		waitState("SCROLL");
		shot("map-scroll11");
		int letter = pixel(469, 240);
		// A red channel more than 0x40 above the green is read as red ink; the pixel's hex is the
		// failure message.
		assertTrue(Integer.toHexString(letter), Color.red(letter) - Color.green(letter) > 0x40);
	}
}
