/*
 * Venue id 3, against characters 9 to 11, with a top prize of 120. Its rule sets threshold 351
 * with dobon on. canWin holds for a member with two match wins or for the winner of the latest
 * match.
 */
package com.obtatix.goku;

import com.obtatix.mahjong.Rule;

class Land4 extends Land {
	Land4(TenActivity game, GameMode mode) {
		super(game, mode, 3);
	}

	@Override
	protected int getMember() {
		return 9;
	}

	@Override
	boolean canWin(int c) {
		return getWinCnt(c) >= 2 || (matchCnt > 0 && getWinner(matchCnt-1) == c);
	}

	@Override
	protected boolean checkOver() {
		boolean isOver = false;
		if (matchCnt!=0) {
			sortByLastMatch();
			sortByScore();
			sortByWin();
			int winner = getWinner(matchCnt-1);
			// Needs at least two matches; ends when the last two share a winner or the last winner
			// has three wins.
			if (matchCnt >= 2 && (winner == getWinner(matchCnt-2) || getWinCnt(winner)>=3)) {
				isOver = true;
				// move the final winner to the top of the order
				int winnerIndex = 0;
				// order is a permutation of 0 to 3, so this search finds the winner, and everyone
				// ranked above it moves down one place. For example, order {2,0,3,1} with winner 3
				// becomes {3,2,0,1}.
				while (true) {
					if (winner == order[winnerIndex])
						break;
					++winnerIndex;
				}
				--winnerIndex;
				while (winnerIndex >= 0) {
					order[winnerIndex+1] = order[winnerIndex];
					--winnerIndex;
				}
				order[0] = winner;
			}
		}
		return isOver;
	}

	@Override
	Rule getRule(Rule defaultRule) {
		Rule rule = defaultRule.clone();
		rule.setThreshold(351);
		rule.setDobon(true);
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
