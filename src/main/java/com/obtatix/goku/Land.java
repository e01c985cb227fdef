/*
 * Base for a tournament venue, holding four players, their per-match scores, a ranking in order
 * and per-member CareerStats. Member 0 is the mode's Goku, and the other three are Characters
 * numbered from the subclass's getMember(). After each match, updateMatch stores the scores and
 * calls the subclass's checkOver, which also re-sorts order; getStanding and the prize methods
 * read that order. read and write persist the match count, career stats and scores, and read
 * rebuilds order and isMatchOver from them.
 */
package com.obtatix.goku;

import android.graphics.Bitmap;

import com.obtatix.mahjong.MatchStats;
import com.obtatix.mahjong.Rule;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

abstract class Land {
	private final int id;
	private final GameMode mode;
	private final TenActivity game;
	private Character[] member;
	protected int matchCnt;
	private boolean isMatchOver;
	/**
	 * Member indexes ranked best first. It is not saved, so read rebuilds it through checkOver.
	 */
	protected int[] order;
	protected CareerStats[] careerStats;
	/**
	 * score[member][match] has 13 match slots; updateMatch writes at index matchCnt, so a
	 * fourteenth match would index past the end.
	 */
	protected int[][] score;
	
	Land(TenActivity game, GameMode mode, int id) {
		member = new Character[4];
		score = new int[4][13];
		order = new int[] {0,1,2,3};
		careerStats = new CareerStats[4];
		this.game = game;
		this.mode = mode;
		this.id = id;
		
		for (int i = 0; i < careerStats.length; ++i)
			careerStats[i] = new CareerStats();

		member[0] = mode.getGoku();
		for (int i = 1; i < 4; ++i) {
			// getMember() runs inside the superclass constructor before subclass fields are set,
			// so overrides must return a constant, as the shown subclasses do.
			member[i] = new Character(game, getMember() + i - 1);
		}
	}
	
	boolean clear() {
		boolean updated = false;
		// Only matchCnt and isMatchOver are reset. Old scores beyond matchCnt are ignored and
		// later overwritten, while order and career stats stay as they are.
		if (matchCnt !=0) {
			matchCnt = 0;
			isMatchOver = false;
			updated = true;
		}
		return updated;
	}
	
	void read(DataInputStream in) throws IOException {
		// Must match write's layout: a count byte, four CareerStats, then matchCnt shorts for each
		// member in turn.
		matchCnt = in.readByte();
		for (int i = 0; i < careerStats.length; ++i)
			careerStats[i] = new CareerStats(in);
		for (int i = 0; i < 4; ++i) {
			for (int j = 0; j < matchCnt; ++j)
				score[i][j] = in.readShort();
		}
		// checkOver also re-sorts order here. With Goku at level 0, any recorded match counts as
		// over.
		isMatchOver = checkOver() || (matchCnt!=0 && mode.getGoku().getLevel()==0);
	}
		
	void write(DataOutputStream out) throws IOException {
		out.writeByte(matchCnt);
		for (int i = 0; i < careerStats.length; ++i)
			careerStats[i].write(out);
		for (int i = 0; i < 4; ++i) {
			for (int j = 0; j < matchCnt; ++j)
				out.writeShort(score[i][j]);
		}
	}
	
	@Override
	public String toString() {
		return game.getResources().getStringArray(R.array.land_name)[id];
	}
	
	Bitmap getIcon() {
		return game.getTenBitmap().getLand(id);
	}

	String[] getTournamentFormat() {
		return game.getResources().getStringArray(R.array.tournament_format)[id].split("/");
	}

	String getLocalRule() {
		return game.getResources().getStringArray(R.array.local_rule_names)[id];
	}

	TenSound.MUSIC getMusic() {
		// Needs the MUSIC constants for the lands to follow LAND1 consecutively, in id order.
		return TenSound.MUSIC.values()[TenSound.MUSIC.LAND1.ordinal()+id];
	} 
	
	
	boolean isMatchOver() {
		return isMatchOver;
	}

	Character getMember(int n) {
		return member[n];
	}

	/**
	 * Rank 0 gets the full top prize, rank 1 half and rank 2 a sixth, using integer division. A
	 * top prize of 90 gives 90, 45 and 15, and 0 for rank 3 or any other value.
	 */
	int getPrize(int rank) {
		int prize = getTopPrize();
		switch (rank) {
		default:
			prize = 0;
			break;
		case 2:
			prize = prize/6;
			break;
		case 1:
			prize = prize/2;
			break;
		case 0:
		}
		return prize;
	}
	
	int getCareerPrize(int n) {
		int prize = 0;
		for (int i = 0; i < 3; ++i)
			prize += getPrize(i) * careerStats[n].standing[i];
		return prize;
	}

	int getPrize() {
		// Prize for member 0 only, paid only once the tournament is over.
		return isMatchOver ? getPrize(getStanding(0)) : 0;
	}

	CareerStats getStats(int n) {
		return careerStats[n];
	}
	
	int getMatchCnt() {
		return matchCnt;
	}

	int getScore(int c, int n) {
		return score[c][n];
	}
	
	int getScoreSum(int c) {
		int sum = 0;
		for (int i = 0; i < matchCnt; ++i)
			sum += score[c][i];
		return sum;
	}
	
	void updateMatch(MatchStats[] curMatchStats) {
		for (int i = 0; i < 4; ++i) {
			score[i][matchCnt] = curMatchStats[i].score;
			careerStats[i].addMatch(curMatchStats[i]);
		}
		++matchCnt;
		// At level 0 every match ends the tournament, but the return below then skips recording
		// standings in career stats.
		isMatchOver = checkOver() || mode.getGoku().getLevel()==0;
		if (!isMatchOver || mode.getGoku().getLevel()==0)
			return;
		for (int i = 0; i < 4; ++i)
			careerStats[i].updateStanding(getStanding(i));
	}
	
	/**
	 * Position of member n in order, 0 to 2, or 3 when it is not among the first three.
	 */
	int getStanding(int n) {
		for (int i = 0; i < 3; ++i)
			if (order[i] == n)
				return i;
		return 3;
	}

	int getWinner(int n) {
		int max = 0;
		for (int i = 1; i < 4; ++i) {
			// The strict comparison gives a tie to the lower member index.
			if (score[i][n] > score[max][n])
				max = i;
		}
		return max;
	}
	
	int getWinCnt(int c) {
		int cnt = 0;
		for (int i = 0; i < matchCnt; ++i) {
			if (getWinner(i) == c)
				++cnt;
		}
		return cnt;		
	}

	/**
	 * These bubble sorts are descending and swap only on strict less-than, so they are stable.
	 * Called in sequence, the last sort is the main key and the earlier ones break ties.
	 * sortByLastMatch needs matchCnt of at least 1.
	 */
	protected void sortByLastMatch() {
		for (int i = 3; i > 0; --i)
			for (int j = 0; j < i; ++j)
				if (score[order[j]][matchCnt-1] < score[order[j+1]][matchCnt-1]) {
					int tmp = order[j];
					order[j] = order[j+1];
					order[j+1] = tmp;
				}
	}

	protected void sortByScore() {
		for (int i = 3; i > 0; --i)
			for (int j = 0; j < i; ++j)
				if (getScoreSum(order[j]) < getScoreSum(order[j+1])) {
					int tmp = order[j];
					order[j] = order[j+1];
					order[j+1] = tmp;
				}
	}

	protected void sortByWin() {
		for (int i = 3; i > 0; --i)
			for (int j = 0; j < i; ++j)
				if (getWinCnt(order[j]) < getWinCnt(order[j+1])) {
					int tmp = order[j];
					order[j] = order[j+1];
					order[j+1] = tmp;
				}
	}

	protected abstract boolean checkOver();
	abstract boolean canWin(int c);
	abstract Rule getRule(Rule defaultRule);
	protected abstract int getMember();
	protected abstract int getTopPrize();
}
// Local Variables:
// mode: java
// coding: utf-8-dos
// End:
