/*
 * Venue id 5, against characters 15 to 17, with a top prize of 150 and ippatsu and uradora on.
 * canWin holds for a member with at least two match wins.
 */
package com.obtatix.goku;

import com.obtatix.mahjong.Rule;

class Land6 extends Land {
	Land6(TenActivity game, GameMode mode) {
		super(game, mode, 5);
	}

	@Override
	protected int getMember() {
		return 15;
	}

	@Override
	boolean canWin(int c) {
		return getWinCnt(c) >= 2;
	}

	@Override
	protected boolean checkOver() {
		boolean isOver = false;
		if (matchCnt!=0) {
			sortByLastMatch();
			sortByScore();
			sortByWin();
			// Ranked by wins, then total score, then the last match; ends when the leader reaches
			// three wins.
			if (getWinCnt(order[0])>=3)
				isOver = true;
		}
		return isOver;
	}

	@Override
	Rule getRule(Rule defaultRule) {
		Rule rule = defaultRule.clone();
		rule.setIppatsu(true);
		rule.setUradora(true);
		return rule;
	}

	@Override
	protected int getTopPrize() {
		return 150;
	}
}
// Local Variables:
// mode: java
// coding: utf-8-dos
// End:
