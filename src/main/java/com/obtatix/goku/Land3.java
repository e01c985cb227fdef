/*
 * Venue id 2, against characters 6 to 8, with a top prize of 120. Its rule sets threshold 0 and
 * dobon off, and canWin is false for every member.
 */
package com.obtatix.goku;

import com.obtatix.mahjong.Rule;

class Land3 extends Land {
	Land3(TenActivity game, GameMode mode) {
		super(game, mode, 2);
	}

	@Override
	protected int getMember() {
		return 6;
	}

	@Override
	boolean canWin(int c) {
		return false;
	}

	@Override
	protected boolean checkOver() {
		boolean isOver = false;
		if (matchCnt!=0) {
			sortByLastMatch();
			sortByWin();
			sortByScore();
			// Ranked by total score first; ends after eight matches, or as soon as the leader's
			// total reaches 70.
			if (matchCnt >= 8 || getScoreSum(order[0])>=70)
				isOver = true;
		}
		return isOver;
	}

	@Override
	Rule getRule(Rule defaultRule) {
		Rule rule = defaultRule.clone();
		rule.setThreshold(0);
		rule.setDobon(false);
		return rule;
	}

	@Override
	protected int getTopPrize() {
		return 120;
	}
}
// Local Variables:
// mode: java
// coding: utf-8-dos
// End:
