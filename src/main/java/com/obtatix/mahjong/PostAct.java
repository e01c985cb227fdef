/*
 * A one-method callback, so an answer can be written as a lambda.
 */
package com.obtatix.mahjong;

/**
 * Receives a player's answer: the seat, the action kind (Table.ACT_*) and its index.
 */
public interface PostAct {
  void postAct(int pl, int act, int index);
}
