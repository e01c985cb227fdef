/*
 * Every MahjongEvent method here has an empty body and keeps no state. A listener that extends it
 * compiles against the whole interface, and any callback it does not override is dropped.
 */
package com.obtatix.mahjong;

/**
 * Ignores every event; override the ones needed.
 */
public class MahjongEventAdapter implements MahjongEvent {
  @Override
  public void newGame(boolean isReplay) {
  }

  @Override
  public void action(int player, int act) {
  }

  @Override
  public void startTurn(int player) {
  }

  @Override
  public void startDiscard(int disc, boolean toChan) {
  }

  @Override
  public void discarding(int player, int pos) {
  }

  @Override
  public void endGame(int result) {
  }

  @Override
  public void endMatch(int place) {
  }
}
