/*
 * A six-member land whose rule copy sets threshold 301 and dobon on. A member needs one match win
 * to be able to win, and the tournament ends when the member first in order after the sorts has
 * two wins.
 */
package com.obtatix.goku;

import com.obtatix.mahjong.Rule;

class Land9 extends Land {
	Land9(TenActivity game, GameMode mode) {
		super(game, mode, 8);
	}

	Rule getRule(Rule rule) {
		Rule r = rule.clone();
		r.setThreshold(301);
		r.setDobon(true);
		return r;
	}

	protected int getMember() {
		return 6;
	}

	boolean canWin(int member) {
		return getWinCnt(member) >= 1;
	}

	protected boolean checkOver() {
		if (matchCnt != 0) {
			sortByLastMatch();
			sortByScore();
			sortByWin();
			return getWinCnt(order[0]) >= 2;
		}
		return false;
	}

	protected int getTopPrize() {
		return 150;
	}
}
