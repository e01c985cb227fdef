/*
 * Venue id 6. It reuses characters 0 to 2, the same rule changes and the same top prize of 90 as
 * Land1, but ends after two matches; canWin is false.
 */
package com.obtatix.goku;

import com.obtatix.mahjong.Rule;

class Land7 extends Land {
	Land7(TenActivity game, GameMode mode) {
		super(game, mode, 6);
	}

	@Override
	protected int getMember() {
		return 0;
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
			// Ranking puts total score first, then wins, then the last match score.
			if (matchCnt >= 2)
				isOver = true;
		}
		return isOver;
	}

	@Override
	Rule getRule(Rule defaultRule) {
		Rule rule = defaultRule.clone();
		rule.setIppatsu(true);
		rule.setKandora(true);
		rule.setUradora(true);
		rule.setKanura(true);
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
