/*
 * Holds the match numbers that outlast a single hand and saves or restores them as a fixed 13-byte
 * record: the four points as shorts, then five counters as bytes. clone gives a copy with its own
 * point array.
 */
package com.obtatix.mahjong;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The state of a match between hands: points, hand counters and sticks on the table.
 */
class GameData implements Cloneable {
  int[] point = new int[4];
  int maxGame;
  int yakitori;
  int gameCnt;
  int anteCnt;
  int bonusCnt;

  @Override
  public GameData clone() {
    try {
      GameData data = (GameData)super.clone();
      data.point = point.clone();
      return data;
    } catch (CloneNotSupportedException e) {
      throw new InternalError();
    }
  }

  /**
   * Must read the fields in the order write() emits them.
   */
  void read(DataInputStream in) throws IOException {
    for (int i = 0; i < 4; i++) {
      // readShort and readByte are signed, so points must stay within -32768 to 32767 and counters
      // within -128 to 127 to read back unchanged.
      point[i] = in.readShort();
    }
    maxGame = in.readByte();
    yakitori = in.readByte();
    gameCnt = in.readByte();
    anteCnt = in.readByte();
    bonusCnt = in.readByte();
  }

  void write(DataOutputStream out) throws IOException {
    for (int i = 0; i < 4; i++) {
      out.writeShort(point[i]);
    }
    out.writeByte(maxGame);
    out.writeByte(yakitori);
    out.writeByte(gameCnt);
    out.writeByte(anteCnt);
    out.writeByte(bonusCnt);
  }
}
