/*
 * Plays full hands through touches on seeded tables. Each test writes beginner.sav with a chosen
 * dealer, hand number and wall, restarts the app, and drives TableScreen by taps. It then checks
 * the table's state, the Hora score and drawn pixels. Covered: closed kan, riichi and tsumo ending
 * the match; a passed ron, then a ron on the same tile; the helper tools and replay; auto play;
 * resuming a hand after the app closes; and a new start when the save is gone. Waits key on
 * TableScreen's private phase field.
 */
package com.obtatix.goku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.widget.ToggleButton;

import com.obtatix.mahjong.Hora;
import com.obtatix.mahjong.MatchStats;
import com.obtatix.mahjong.Player;
import com.obtatix.mahjong.Table;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;

/**
 * Plays whole hands on TableScreen from saved tables with chosen walls. Tiles: 1-9 man, 17-25 pin,
 * 33-41 sou, 49-52 E S W N, 53-55 white green red.
 */
public class MatchTest extends AppHost {
	/**
	 * The last hand, the user dealing (chicha 1, gameCnt 7): 1s x4 234m 678p EE 9m, drawing N. Kan,
	 * the dead wall's 9m makes richi on N (waits E, 9m); seat 1, ready on W, richis throwing its
	 * drawn N; seats 2 and 3 hold singles; the user draws E.
	 */
	static final int[] WALL1 = wall(new int[][] {
			{33, 33, 33, 33, 2, 3, 4, 22, 23, 24, 49, 49, 9},
			{1, 2, 3, 21, 22, 23, 35, 36, 37, 39, 40, 41, 51},
			{1, 5, 8, 17, 20, 25, 34, 37, 41, 50, 53, 54, 55},
			{1, 5, 8, 17, 20, 25, 34, 37, 41, 50, 53, 54, 55}},
			new int[] {52, 52, 7, 7, 49}, 122, 5, 123, 19, 127, 38, 128, 18, 135, 9);
	/**
	 * Seat 1 deals (chicha 3, gameCnt 6) and richis throwing 5p, a wait of the user's 234567m 2345p
	 * 678s; the user draws 5s and later seat 1 draws and throws 5p again.
	 */
	static final int[] WALL2 = wall(new int[][] {
			{2, 3, 4, 5, 6, 7, 18, 19, 20, 21, 38, 39, 40},
			{1, 2, 3, 7, 8, 9, 33, 34, 35, 39, 40, 41, 21},
			{4, 8, 17, 25, 34, 36, 38, 49, 50, 52, 53, 54, 55},
			{9, 23, 24, 25, 33, 34, 35, 36, 49, 50, 52, 53, 55}},
			new int[] {51, 24, 23, 37, 21}, 122, 21);

	/** Deals hands[seat], then draws from wall[52] on, puts dead (position, tile) pairs, fills the rest. */
	static int[] wall(int[][] hands, int[] draws, int... dead) {
		// left counts the copies still free for each tile code; each of the 34 kinds starts with
		// 4.
		int[] w = new int[136], left = new int[56];
		for (int i = 0; i < 136; i++)
			left[i / 4 + i / 36 * 7 + 1]++;
		for (int i = 0; i < 52; i++)
			left[w[i] = hands[i % 4][i / 4]]--;
		for (int i = 0; i < draws.length; i++)
			left[w[52 + i] = draws[i]]--;
		for (int i = 0; i < dead.length; i += 2)
			left[w[dead[i]] = dead[i + 1]]--;
		for (int i = 0, t = 1; i < 136; i++) {
			// Each still-empty position takes the lowest code with copies left. t never moves back
			// because counts only fall. This assumes the chosen tiles use no code more than four
			// times.
			while (w[i] == 0 && left[t] == 0)
				t++;
			if (w[i] == 0) {
				w[i] = t;
				left[t]--;
			}
		}
		return w;
	}

	/** Reaches a match once, replaces its table by one in play with the wall, and starts again. */
	void prepare(int chicha, int gameCnt, int[] wall) throws IOException {
		start(SUID);
		game.onKeyUp(KeyEvent.KEYCODE_MENU, null);
		toTable(true);
		close();
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(game.getFileStreamPath("beginner.sav")))) {
			// Only gameCnt, chicha and the wall change between tests. Every other byte is the same
			// fixed table state, and four empty MatchStats follow in write() order.
			out.writeByte(1);
			for (int i = 0; i < 4; i++)
				out.writeShort(250);
			out.write(new byte[] {8, 15, (byte) gameCnt, 0, 0});
			out.writeShort(chicha);
			out.writeShort(0);
			out.writeShort(0);
			// One byte per tile, all 136 of them.
			for (int t : wall)
				out.writeByte(t);
			for (int i = 0; i < 4; i++)
				new MatchStats().write(out);
		}
		start(SUID);
	}

	Player me() {
		return table().getPlayer(0);
	}

	void waitPhase(String phase, BooleanSupplier condition) {
		// String.valueOf turns the field's value, or null, into text. The condition is checked
		// only once the named phase is reached.
		waitFor(() -> phase.equals(String.valueOf(field("phase"))) && condition.getAsBoolean(), 30);
		settle();
	}

	/** Touches hand slot n (the drawn tile is the last). */
	void slot(int n) {
		// Slots are 75 px apart from x 45: slot 7 at 570, slot 9 at 720, slot 12 at 945.
		tap(45 + 75 * n, 650);
	}

	/** Touches the n-th button of the right column: point, score, help, direct, teach, auto/open, replay, next. */
	void side(int n) {
		// Buttons are 90 px apart from y 45, so button 7 is at y 675.
		tap(1134, 45 + 90 * n);
	}

	/** Kan and richi on WALL1 with the action buttons, up to the user's next draw. */
	void kanAndRichi() {
		waitPhase("TURN", () -> true);
		tap(740, 520); // kan, the only action offered
		// The phase is TURN both before and after the kan, so the wait keys on the meld count as
		// well.
		waitPhase("TURN", () -> me().getMeldCnt() == 1);
		tap(740, 520); // richi
		slot(9); // N
		// The richi flag tells the user's next turn apart from the one before it.
		waitPhase("TURN", () -> me().getRichi() != 0);
	}

	void assertHora(int fu, int fan, int points, Hora.Yaku... yaku) {
		Hora h = me().getHora();
		// Yaku must match in number and in order.
		assertEquals(yaku.length, h.getYakuCnt());
		for (int i = 0; i < yaku.length; i++)
			assertEquals(yaku[i], h.getYakuName(i));
		assertEquals(fu, h.getFu());
		assertEquals(fan, h.getFan());
		assertEquals(points, h.getHoraPnt());
	}

	String state() {
		// Puts every seat's richi, points, hand, discards and melds, plus the tiles left, into one
		// string, so two table states compare with one equals.
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < 4; i++) {
			Player p = table().getPlayer(i);
			s.append(" richi ").append(p.getRichi()).append(" point ").append(table().getPoint(i)).append(" hand");
			for (int j = 0; j < p.getHandCnt(); j++)
				s.append(' ').append(p.getHand(j));
			s.append(" discards");
			for (int j = 0; j < p.getDiscCnt(); j++)
				s.append(' ').append(p.getDisc(j));
			s.append(" melds");
			for (int j = 0; j < p.getMeldCnt(); j++)
				s.append(' ').append(p.getMeld(j));
		}
		return s.append(" left ").append(table().getDrawLeft()).toString();
	}

	@Test
	public void touchesPlayKanRichiTsumoAndEndTheMatch() throws Exception {
		prepare(1, 7, WALL1);
		toTable(false);
		kanAndRichi();
		assertEquals(52 | 0x280, me().getDisc(0)); // N, richi, from the hand
		int mat = pixel(420, 203);
		tap(740, 520); // tsumo
		waitPhase("RESULT", () -> true);
		shot("result");
		assertHora(70, 4, 120, Hora.Yaku.RICHI, Hora.Yaku.IPPATSU, Hora.Yaku.TSUMO, Hora.Yaku.YAKUHAI);
		// the plate rises 17 px for each yaku: four reach y 200
		assertNotEquals(mat, pixel(420, 203));
		// Just above the plate's top edge, the mat shows through unchanged.
		assertEquals(mat, pixel(420, 185));
		tap(300, 300);
		assertNotEquals(mat, pixel(415, 150)); // the balance windows
		shot("balance");
		assertEquals(140, table().getBalance(0)); // 12000 and both richi sticks
		side(7); // 精算: the dealer is top over 300, so the match is over
		waitPhase("POSTMATCH", () -> true);
		shot("match");
		// Ranks 0 to 3; the scores sum to zero: 48 - 30 + 1 - 19.
		int[] rank = {0, 3, 1, 2}, score = {48, -30, 1, -19};
		for (int i = 0; i < 4; i++) {
			assertEquals(rank[i], table().getStats(i).rank);
			assertEquals(score[i], table().getStats(i).score);
		}
		side(7); // 進む
		waitScreen(LandScreen.class);
		Land land = game.getMode().getCurrentLand();
		// The match counts once in the land, with 48 as the user's score.
		assertEquals(1, land.getMatchCnt());
		assertEquals(48, land.getScore(0, 0));
		CareerStats career = game.getMode().getCareerStats();
		// rank[0] counts the career's first places, one so far.
		assertEquals(1, career.rank[0]);
		assertEquals(1, career.hora);
		assertEquals(1, career.richi);
	}

	@Test
	public void touchesPassRonAndStartTheNextHand() throws Exception {
		prepare(3, 6, WALL2);
		toTable(false);
		// The first stop is seat 1's discard, which offers the user a ron.
		waitPhase("DISCARD", () -> true); // seat 1's richi 5p
		tap(630, 520); // pass
		waitPhase("TURN", () -> true);
		assertNotEquals(0, table().getPlayer(1).getRichi());
		// Slot 12 is 8s, the last sorted hand tile; the drawn 5s in slot 13 makes 567s with 6s and
		// 7s.
		slot(12); // 8s
		waitPhase("DISCARD", () -> true); // 5p again
		// The 8s is code 40; it has 0x200 but lacks the 0x80 that the richi N carries in 52 |
		// 0x280.
		assertEquals(40 | 0x200, me().getDisc(0));
		int mat = pixel(420, 254);
		tap(740, 520); // ron
		waitPhase("RESULT", () -> true);
		shot("ron");
		assertHora(40, 1, 13, Hora.Yaku.TANYAO);
		assertNotEquals(mat, pixel(420, 254)); // one yaku: the plate reaches y 251
		// 250 at the start, plus 13 for the ron, plus 10 for seat 1's richi stick.
		assertEquals(273, table().getPoint(0));
		side(7); // 次局
		// The next hand is hand 7, with no discards yet and a full hand dealt.
		waitFor(() -> table().getGameCnt() == 7 && me().getDiscCnt() == 0 && me().getHandCnt() >= 13, 30);
	}

	@Test
	public void toolsShowPointsScoresHelpHintsDirectHitsOpenHandsAndReplay() throws Exception {
		prepare(1, 7, WALL1);
		toTable(false);
		waitPhase("TURN", () -> true);
		// A mat pixel with nothing over it, used to see each panel open and close.
		int mat = pixel(600, 420);
		for (int n = 0; n < 2; n++) {
			side(n); // point, then score
			assertNotEquals(mat, pixel(600, 420));
			shot(n == 0 ? "point" : "score");
			// Touching the panel closes it again.
			tap(600, 420);
			assertEquals(mat, pixel(600, 420));
		}
		side(2); // help
		for (int page = 0; page < 3; page++) {
			tap(100, 80 + page * 80);
			shot("help" + page);
			int[] tab = new int[3];
			for (int i = 0; i < 3; i++)
				tab[i] = pixel(100, 47 + i * 80);
			// The chosen tab differs from the next one, and the two others match each other.
			assertNotEquals(tab[page], tab[(page + 1) % 3]);
			assertEquals(tab[(page + 1) % 3], tab[(page + 2) % 3]);
		}
		tap(100, 640); // back
		assertEquals(mat, pixel(600, 420));
		side(4); // teach: kan, the 1s raised 10 px
		// Slot 7 starts at x 570, under the raised 1s at 573.
		assertNotEquals(mat, pixel(573, 600));
		slot(7); // the kan button is already down
		waitPhase("TURN", () -> me().getMeldCnt() == 1);
		// Slot 9 starts at x 720, under the N at 723.
		assertNotEquals(mat, pixel(723, 600)); // richi on N
		slot(9);
		waitPhase("TURN", () -> me().getRichi() != 0);
		assertNotEquals(mat, pixel(735, 590)); // the finger under tsumo
		tap(740, 520);
		waitPhase("RESULT", () -> true);
		int drawn = pixel(750, 394), mine = pixel(385, 440);
		side(3); // direct: seat 1's richi tile came from its draw
		assertNotEquals(drawn, pixel(750, 394));
		assertEquals(mine, pixel(385, 440));
		int back = pixel(873, 5);
		side(5); // open
		assertNotEquals(back, pixel(873, 5));
		shot("open");
		side(6); // replay: the same hand, each recorded move marked
		// The wait ends once replay is running and back in TURN.
		waitPhase("TURN", () -> (Boolean) field("isReplay"));
		assertNotEquals(mat, pixel(573, 600));
		// (850, 520) plays the next recorded move; each wait checks its effect, as in live play.
		tap(850, 520); // play
		waitPhase("TURN", () -> me().getMeldCnt() == 1);
		assertNotEquals(mat, pixel(723, 600));
		tap(850, 520);
		waitPhase("TURN", () -> me().getRichi() != 0);
		assertNotEquals(mat, pixel(735, 590));
		tap(850, 520);
		waitPhase("RESULT", () -> true);
		assertHora(70, 4, 120, Hora.Yaku.RICHI, Hora.Yaku.IPPATSU, Hora.Yaku.TSUMO, Hora.Yaku.YAKUHAI);
	}

	@Test
	public void autoPlaysAWholeMatchBackToTheLand() throws Exception {
		prepare(1, 7, WALL1);
		debugMode();
		// Toggle 1 of the settings panel turns auto mode on.
		AppTest.views(game.getConfig(), ToggleButton.class, new ArrayList<>()).get(1).performClick();
		assertTrue(game.isAutoMode());
		toTable(false);
		// In auto mode the table plays itself out and returns to the land with no touches.
		waitScreen(LandScreen.class);
		assertEquals(1, game.getMode().getCurrentLand().getMatchCnt());
		assertEquals(1, game.getMode().getCareerStats().hora);
		assertEquals(1, game.getMode().getCareerStats().richi);
	}

	@Test
	public void handLeftByClosingTheAppResumesFromItsRecordedActions() throws Exception {
		prepare(1, 7, WALL1);
		toTable(false);
		kanAndRichi();
		// A snapshot taken after kan and richi, to compare with the table after it resumes.
		String before = state();
		close();
		start(SUID);
		toTable(false);
		waitPhase("TURN", () -> true);
		// The resumed hand matches tile for tile, points and richi included.
		assertEquals(before, state());
		tap(740, 520); // tsumo
		waitPhase("RESULT", () -> true);
		assertEquals(Table.RESULT_TSUMO, field("result"));
	}

	@Test
	public void matchWhoseTableFileIsLostStartsAgain() {
		start(SUID);
		game.onKeyUp(KeyEvent.KEYCODE_MENU, null);
		toTable(true);
		close();
		// delete() must succeed, so the first visit did write the file.
		assertTrue(game.getFileStreamPath("beginner.sav").delete());
		start(SUID);
		toTable(true); // nothing played yet: the welcome again
		waitFor(() -> table().getPlayer(0) != null && me().getHandCnt() >= 13, 30);
		// The new match starts at hand 0 with no discards.
		assertEquals(0, table().getGameCnt());
		assertEquals(0, me().getDiscCnt());
	}

	@Test
	public void laidDownHandTilesDimmed() {
		start(SUID);
		// Tile drawing uses a static bitmap source, which must be set before any draw.
		Tile.setTileBitmap(new TileBitmap(game));
		Bitmap[] b = new Bitmap[2];
		for (int off = 0; off < 2; off++) {
			b[off] = Bitmap.createBitmap(83, 116, Bitmap.Config.ARGB_8888);
			// Up-tile state is static; it is reset each round so the second drawing does not
			// inherit the first.
			Tile.resetUpTile();
			Tile tile = new Tile(Tile.TILE_H, 1, 0, 0, false);
			Tile.setUpTile(0, off, 0, false);
			tile.draw(new Canvas(b[off]));
		}
		assertNotEquals(b[0].getPixel(5, 5), b[1].getPixel(5, 5));
	}
}
