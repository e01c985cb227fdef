package com.obtatix.mahjong;

/**
 * A seat at the table. Each call is answered once through the table's PostAct.
 */
public interface MahjongUser {
  /**
   * @param actFlag what Player.actTurn offers
   * @param replayAct the recorded action of the replayed hand, or -1
   */
  void turn(int actFlag, int replayAct);

  /**
   * @param actFlag what Player.actDisc offers
   * @param disc the discarded tile
   * @param replayAct the recorded action of the replayed hand, or -1
   */
  void discard(int actFlag, int disc, int replayAct);
}
