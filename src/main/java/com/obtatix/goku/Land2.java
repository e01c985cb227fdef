/*
 * Venue id 1, against characters 3 to 5, with a top prize of 90. Its rule turns kuitan on and
 * ippatsu and uradora off, and canWin holds for a member with at least one match win.
 */
package com.obtatix.goku;

import com.obtatix.mahjong.Rule;

class Land2 extends Land {
	Land2(TenActivity game, GameMode mode) {
		super(game, mode, 1);
	}

	@Override
	protected int getMember() {
		return 3;
	}

	@Override
	boolean canWin(int c) {
		return getWinCnt(c) >= 1;
	}

	@Override
	protected boolean checkOver() {
		boolean isOver = false;
		if (matchCnt!=0) {
			// Order ends up ranked by wins, then total score, then the last match; the tournament
			// ends once the leader has two wins.
			sortByLastMatch();
			sortByScore();
			sortByWin();
			if (getWinCnt(order[0])>=2)
				isOver = true;
		}
		return isOver;
	}

	@Override
	Rule getRule(Rule defaultRule) {
		Rule rule = defaultRule.clone();
		rule.setKuitan(true);
		rule.setIppatsu(false);
		rule.setUradora(false);
		return rule;
	}

	@Override
	protected int getTopPrize() {
		return 90;
	}
}
// Local Variables:
// mode: java
// coding: utf-8-dos
// End:
