/*
 * Builds one seat's record in two steps. update() adds to the counters after each finished hand,
 * and endMatch() sets the final rank and score. write() and the stream constructor carry the whole
 * record as raw data: a byte for rank, ints for the seven counters, then one int per yaku code.
 */
package com.obtatix.mahjong;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One seat's record of a match: its final rank and score, and counts over its hands.
 */
public class MatchStats {
  public int rank;
  public int score;
  public int gameCnt;
  public int hora;
  public int hoju;
  public int richi;
  public int furo;
  public int horaPoint;
  // Wins per yaku code.
  public int[] yaku = new int[Hora.Yaku.max()];

  public MatchStats() {
  }

  /**
   * Reads the fields in the order write() emits them.
   */
  public MatchStats(DataInputStream in) throws IOException {
    // rank is one signed byte, so only ranks in -128..127 survive a write and read.
    rank = in.readByte();
    score = in.readInt();
    gameCnt = in.readInt();
    hora = in.readInt();
    hoju = in.readInt();
    richi = in.readInt();
    furo = in.readInt();
    horaPoint = in.readInt();
    // The count of ints read is the array's length, Hora.Yaku.max(), the same count write() emits.
    for (int i = 0; i < yaku.length; i++) {
      yaku[i] = in.readInt();
    }
  }

  public void write(DataOutputStream out) throws IOException {
    out.writeByte(rank);
    out.writeInt(score);
    out.writeInt(gameCnt);
    out.writeInt(hora);
    out.writeInt(hoju);
    out.writeInt(richi);
    out.writeInt(furo);
    out.writeInt(horaPoint);
    for (int i = 0; i < yaku.length; i++) {
      out.writeInt(yaku[i]);
    }
  }

  void endMatch(int rank, int score) {
    this.rank = rank;
    this.score = score;
  }

  /**
   * Counts a finished hand for this seat: its win (value and yaku), its deal-in, its riichi and
   * its calls.
   */
  void update(int result, Table table, int seat) {
    Player player = table.getPlayer(seat);
    gameCnt++;
    // A win is any result at or below Table.RESULT_RON whose winner, table.getHoraPlayer(), is
    // this seat. Each of its yaku adds one to the slot of that yaku's code.
    if (result <= Table.RESULT_RON && table.getHoraPlayer() == seat) {
      Hora h = player.getHora();
      hora++;
      horaPoint += h.getHoraPnt();
      for (int j = 0; j < h.getYakuCnt(); j++) {
        yaku[h.getYakuName(j).code()]++;
      }
    }
    // On a ron the seat holding the turn is the one whose discard was taken, so this counts a
    // deal-in.
    if (result == Table.RESULT_RON && table.getTurnPl() == seat) {
      hoju++;
    }
    if (player.getRichi() != 0) {
      richi++;
    }
    // One count per hand with any call, however many melds were exposed.
    if (player.isExposed()) {
      furo++;
    }
  }
}
