/*
 * Keeps a career mode's saved progress: the player's level, the current land, the seat order,
 * career and per-level stats, the last 100 match results and the best records over the last 10, 30
 * and 100 matches. Subclasses supply the lands, the map, rank names and level thresholds.
 * getNewTable starts a match or resumes one, updateTournament records its result, and nextLand
 * moves to the next land or raises the level. Each of these writes the save. read and write must
 * handle fields in the same order, and an unfinished table goes to a separate file named after the
 * mode.
 */
package com.obtatix.goku;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.obtatix.mahjong.AI;
import com.obtatix.mahjong.MatchStats;
import com.obtatix.mahjong.Rule;
import com.obtatix.mahjong.Table;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

abstract class GameMode {
	enum BOSATSU {
		NOVICE_INTRO, BEGINNER_INTRO, BEGINNER_CLEAR, EXPERT_INTRO, EXPERT_CLEAR,
	}

	protected final TenActivity game;
	protected final Goku goku;

	protected Land[] lands;

	/**
	 * getMaxLevel() runs while fields are initialised, before the subclass constructor, so
	 * subclass versions must not rely on subclass fields.
	 */
	private LevelStats[] levelStats = new LevelStats[getMaxLevel()];
	/**
	 * Maps each table position to a participant index. updateTournament uses it to reorder the
	 * table's stats, and participant 0's stats go into the career.
	 */
	private int[] seat = new int[] { 0, 1, 2, 3 };
	private CareerStats careerStats;
	/**
	 * Newest result is at index 0. statsCnt counts the valid entries, up to 100.
	 */
	private MatchStats[] stats100 = new MatchStats[100];
	private StatsBest best10, best30, best100;
	private Table table;
	private Rule currentRule;
	protected Land currentLand;
	protected int currentPosition;
	private int statsCnt;
	private boolean isInPlay;
	protected boolean notFirst, isWritten;

	GameMode(TenActivity game) {
		this.game = game;
		goku = new Goku(game, this);
	}

	/**
	 * checkLevelZero calls this at level 0, so a new career records levelStats[0] with zero
	 * matches and then moves to level 1.
	 */
	void newData() {
		careerStats = new CareerStats();
		currentRule = game.getSave().getRule();
		currentLand = lands[currentPosition];
		best10 = new StatsBest();
		best30 = new StatsBest();
		best100 = new StatsBest();
		levelStats[goku.getLevel()] = new LevelStats(0);
		goku.levelUP();
	}

	/**
	 * The number of stats100 and levelStats entries read depends on statsCnt and the level read
	 * just before, so the order must match write exactly.
	 */
	synchronized void read(DataInputStream in) throws IOException {
		goku.setLevel(in.readByte());
		currentPosition = in.readByte();
		statsCnt = in.readByte();
		isInPlay = in.readBoolean();
		currentRule = new Rule(in);
		careerStats = new CareerStats(in);
		int i;
		for (i = 0; i < lands.length; i++)
			lands[i].read(in);
		for (i = 0; i < seat.length; i++)
			seat[i] = in.readByte();
		for (i = 0; i < statsCnt; i++)
			stats100[i] = new MatchStats(in);
		for (i = 0; i < goku.getLevel(); i++)
			levelStats[i] = new LevelStats(in);
		best10 = new StatsBest(in);
		best30 = new StatsBest(in);
		best100 = new StatsBest(in);
		// Can clear isInPlay if the table file cannot be read.
		if (isInPlay)
			readTable();
		currentLand = lands[currentPosition];
		checkLevelZero();
		// notFirst becomes true once a match is in play or any game or match has been counted.
		notFirst = (isInPlay || careerStats.gameCnt != 0 || careerStats.matchCnt() != 0);
	}

	synchronized void write(DataOutputStream out, boolean isOnPause) throws IOException {
		out.writeByte(goku.getLevel());
		out.writeByte(currentPosition);
		out.writeByte(statsCnt);
		out.writeBoolean(isInPlay);
		currentRule.write(out);
		careerStats.write(out);
		int i;
		for (i = 0; i < lands.length; i++)
			lands[i].write(out);
		for (i = 0; i < seat.length; i++)
			out.writeByte(seat[i]);
		for (i = 0; i < statsCnt; i++)
			stats100[i].write(out);
		for (i = 0; i < goku.getLevel(); i++)
			levelStats[i].write(out);
		best10.write(out);
		best30.write(out);
		best100.write(out);
		if (isInPlay)
			writeTable();
		// Set only after writeTable has run, so this call still writes the table. After a write on
		// pause, later writeTable calls are skipped until a write with isOnPause false.
		isWritten = isOnPause;
	}

	private synchronized void readTable() {
		DataInputStream in = null;
		try {
			in = new DataInputStream(game.openFileInput(getName() + ".sav"));
			table = new Table(currentRule);
			table.read(in);
		} catch (Exception e) {
			// A missing or broken table cannot be resumed: the match is dropped and the next
			// getNewTable starts a new one.
			e.printStackTrace();
			table = null;
			isInPlay = false;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Does nothing while isWritten is set. IO errors are only printed.
	 */
	synchronized void writeTable() {
		if (!isWritten) {
			DataOutputStream out = null;
			try {
				out = new DataOutputStream(game.openFileOutput(getName() + ".sav", Context.MODE_PRIVATE));
				table.write(out);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}

	int getLandCnt() {
		return lands.length;
	}

	Goku getGoku() {
		return goku;
	}

	Table getNewTable(TableScreen tableScreen) {
		synchronized (this) {
			// If a match is already in play, the existing table is returned so it resumes.
			if (!isInPlay) {
				// The rule is chosen only when a land starts (match count 0); later matches on
				// that land keep the previous rule.
				if (currentLand.getMatchCnt() == 0) {
					if (isBeginner() && goku.getLevel() == 0)
						currentRule = game.getSave().getRule().clone();
					else
						currentRule = currentLand.getRule(game.getSave().getRule());
				}
				currentRule.set1Game(game.getConfig().isShortGame());
				table = new Table(currentRule);
				shuffleSeat();
				isInPlay = true;
				// Saving with isInPlay true lets the match resume after a restart.
				game.getSave().write(false);
			}
		}
		table.setMahjongEvent(tableScreen);
		table.addUser(tableScreen, 0);
		for (int i = 1; i < 4; i++)
			table.addUser(new AI(table, table, i, isBeginner() ? 200 : 0, currentLand.getMember(i).getId()), i);
		return table;
	}

	boolean isInPlay() {
		return isInPlay;
	}

	int getGameCnt() {
		// Once the table is over, the game count is one lower.
		return table.isOver() ? table.getGameCnt() - 1 : table.getGameCnt();
	}

	// Resets the seats when they are not a permutation of 0..3
	private void checkSeat() {
		// Each seat sets one bit. For example, {0,1,1,3} gives 0b1011 (0xb), not 0xf, so the seats
		// are reset.
		int flag = 0, i;
		for (i = 0; i < seat.length; i++)
			flag |= 1 << seat[i];
		if (flag == 0xf)
			return;
		for (i = 0; i < 4; i++)
			seat[i] = i;
	}

	private void shuffleSeat() {
		checkSeat();
		Random rand = new Random();
		int i, j, x;
		// Position 0 never moves, because j is always between 1 and 3.
		for (i = 1; i < 4; i++) {
			j = rand.nextInt(3) + 1;
			x = seat[i];
			seat[i] = seat[j];
			seat[j] = x;
		}
	}

	Land getCurrentLand() {
		return currentLand;
	}

	int getCurrentPosition() {
		return currentPosition;
	}

	Land getLand(int land) {
		return lands[land];
	}

	abstract Drawable getMap();

	abstract int getLandPosX(int pos);

	abstract int getLandPosY(int pos);

	int getNextGoal() {
		return getPromotionPoint(goku.getLevel());
	}

	int getPointSum() {
		int sum = 0;
		for (int i = 0; i < lands.length; i++)
			sum += lands[i].getPrize();
		return sum;
	}

	abstract int getPromotionPoint(int level);

	protected abstract String getRankName(int level);

	int getSeat(int pos) {
		return seat[pos];
	}

	boolean isLevelUp() {
		// At level 0 the level rises only after the last land is won. Above that, the sum of land
		// prizes must reach the goal while the level is still below the maximum.
		if (goku.getLevel() == 0)
			return currentPosition == lands.length - 1 && canProceed();
		return goku.getLevel() < getMaxLevel() && getPointSum() >= getNextGoal();
	}

	boolean isMaxLevel() {
		return goku.getLevel() >= getMaxLevel();
	}

	abstract String getName();

	abstract int getMaxLevel();

	abstract boolean isBeginner();

	abstract TenSound.MUSIC getMusic();

	CareerStats getStats100(int num) {
		CareerStats sum = new CareerStats();
		// The count is capped at statsCnt, so a request for 30 with 12 results sums 12.
		if (num > statsCnt)
			num = statsCnt;
		for (int i = 0; i < num; i++)
			sum.addMatch(stats100[i]);
		return sum;
	}

	CareerStats getCareerStats() {
		return careerStats;
	}

	LevelStats getLevelStats(int level) {
		return levelStats[level];
	}

	StatsBest getBest(int num) {
		// 0 selects 10 matches, 1 selects 30, and any other value selects 100. It returns null
		// until that many results exist.
		switch (num) {
		case 0:
			if (statsCnt >= 10)
				return best10;
			break;
		case 1:
			if (statsCnt >= 30)
				return best30;
			break;
		default:
			if (statsCnt >= 100)
				return best100;
		}
		return null;
	}

	abstract BOSATSU getBosatsuEvent();

	void updateTournament(Table table) {
		synchronized (this) {
			MatchStats[] stats = new MatchStats[4];
			int i;
			for (i = 0; i < stats.length; i++)
				stats[seat[i]] = table.getStats(i);
			// Only participant 0 goes into the career stats, but the land gets all four.
			careerStats.addMatch(stats[0]);
			currentLand.updateMatch(stats);
			// Standings are recorded only when the land's matches are over and the level is not 0.
			if (currentLand.isMatchOver() && goku.getLevel() != 0)
				careerStats.updateStanding(currentLand.getStanding(0));
			// Shifting right drops index 99, so after 100 results the oldest is lost.
			for (i = 99; i > 0; i--)
				stats100[i] = stats100[i - 1];
			if (statsCnt < 100)
				statsCnt++;
			stats100[0] = stats[0];
			if (statsCnt >= 10) {
				best10.update(getStats100(10));
				if (statsCnt >= 30) {
					best30.update(getStats100(30));
					if (statsCnt >= 100)
						best100.update(getStats100(100));
				}
			}
			isInPlay = false;
		}
		// Written outside the lock, after isInPlay has been cleared.
		game.getSave().write(false);
	}

	boolean canProceed() {
		if (goku.getLevel() == 0)
			return currentLand.getStanding(0) == 0;
		return true;
	}

	boolean isLandLocked(int pos) {
		return goku.getLevel() == 0 && pos > currentPosition;
	}

	/**
	 * Returns false until the land's matches are over. Returns true after a level rise, or when
	 * clearing the land reports true.
	 */
	boolean nextLand() {
		if (!currentLand.isMatchOver())
			return false;
		boolean result = false;
		synchronized (this) {
			if (canProceed()) {
				// The level is checked before moving. A rise clears every land, then the position
				// wraps; with 5 lands, position 4 goes to 0.
				if (isLevelUp()) {
					result = true;
					levelStats[goku.getLevel()] = new LevelStats(careerStats.matchCnt());
					goku.levelUP();
					for (int i = 0; i < lands.length; i++)
						lands[i].clear();
				}
				currentPosition = (currentPosition + 1) % lands.length;
				currentLand = lands[currentPosition];
			}
			// If the player cannot proceed, the same land is cleared for another try.
			if (currentLand.clear())
				result = true;
		}
		game.getSave().write(false);
		return result;
	}

	/**
	 * A save at level 0 counts as no career: results, position and the match in play are dropped,
	 * and newData raises the level.
	 */
	void checkLevelZero() {
		if (goku.getLevel() == 0) {
			statsCnt = 0;
			currentPosition = 0;
			isInPlay = false;
			newData();
			for (int i = 0; i < lands.length; i++)
				lands[i].clear();
			currentLand = lands[currentPosition];
		}
	}
}
