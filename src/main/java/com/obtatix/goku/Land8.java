/*
 * A three-member land whose rule copy allows kuitan, sets threshold 0 and turns dobon off. The
 * tournament ends after five matches or once the member first in order has a score sum of 50.
 */
package com.obtatix.goku;

import com.obtatix.mahjong.Rule;

class Land8 extends Land {
	Land8(TenActivity game, GameMode mode) {
		super(game, mode, 7);
	}

	Rule getRule(Rule rule) {
		Rule r = rule.clone();
		r.setKuitan(true);
		r.setThreshold(0);
		r.setDobon(false);
		return r;
	}

	protected int getMember() {
		return 3;
	}

	boolean canWin(int member) {
		return false;
	}

	protected boolean checkOver() {
		if (matchCnt != 0) {
			sortByLastMatch();
			sortByWin();
			sortByScore();
			return matchCnt >= 5 || getScoreSum(order[0]) >= 50;
		}
		return false;
	}

	protected int getTopPrize() {
		return 120;
	}
}
