/*
 * Venue id 4, against characters 12 to 14, with a top prize of 150, so 75 and 25 for second and
 * third. Its rule has kuitan on, point 250 and uma 20, and canWin is false.
 */
package com.obtatix.goku;

import com.obtatix.mahjong.Rule;

class Land5 extends Land {
	Land5(TenActivity game, GameMode mode) {
		super(game, mode, 4);
	}

	@Override
	protected int getMember() {
		return 12;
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
			// Ranked by total score first, then wins, then the last match; ends after five
			// matches.
			if (matchCnt >= 5)
				isOver = true;
		}
		return isOver;
	}

	@Override
	Rule getRule(Rule defaultRule) {
		Rule rule = defaultRule.clone();
		rule.setKuitan(true);
		rule.setPoint(250);
		rule.setUma(20);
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
