/*
 * Callbacks for each stage of a match: a new or replayed game, a seat's action, turns, discards,
 * and the end of a game and of the match.
 */
package com.obtatix.mahjong;

/**
 * What the table tells its screen while a match runs.
 */
public interface MahjongEvent {
  void newGame(boolean isReplay);

  void action(int player, int act);

  void startTurn(int player);

  void startDiscard(int disc, boolean toChan);

  void discarding(int player, int pos);

  void endGame(int result);

  void endMatch(int place);
}
