/*
 * Keeps every on/off option as one bit of an int and three numeric settings beside it. Each option
 * can be read, set or toggled, and the numbers step through fixed cycles. The stream form is four
 * fields: flags as an int, then point, threshold and uma as shorts. is1Game is not part of it, so
 * a rule read from a stream has it false.
 */
package com.obtatix.mahjong;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The rule of a match. Points are in hundreds.
 */
public class Rule implements Cloneable {
  private static final int IPPATSU = 1, KANDORA = 2, URADORA = 4, KANURA = 8, KUITAN = 0x10,
      DOBON = 0x20, NOTEN = 0x40, FAN2 = 0x80, PAO = 0x100, WYAKUMAN = 0x200, PUTA13 = 0x400,
      TSUMOPIN = 0x800, SUDDEN = 0x1000, FURO = 0x2000, NANBA = 0x4000;
  // The values each changer steps through; a value outside its cycle goes to the first.
  private static final int[] POINTS = {250, 270, 300};
  /**
   * Steps 300, 0, 250, 270, then back to 300.
   */
  private static final int[] THRESHOLDS = {300, 0, 250, 270};
  private static final int[] UMAS = {0, 10, 20, 30};

  /**
   * Off by default: FAN2, WYAKUMAN, PUTA13 and NANBA.
   */
  private int flags = IPPATSU | KANDORA | URADORA | KANURA | KUITAN | DOBON | NOTEN | PAO
      | TSUMOPIN | SUDDEN | FURO;
  /**
   * In hundreds, so 250 is 25000 points.
   */
  private int point = 250;
  private int threshold = 300;
  private int uma = 20;
  private boolean is1Game;

  public Rule() {
  }

  /**
   * Reads the fields in the order write() emits them.
   */
  public Rule(DataInputStream in) throws IOException {
    flags = in.readInt();
    // Read as shorts into ints; write() emits only the low 16 bits of each.
    point = in.readShort();
    threshold = in.readShort();
    uma = in.readShort();
  }

  public void write(DataOutputStream out) throws IOException {
    out.writeInt(flags);
    out.writeShort(point);
    out.writeShort(threshold);
    out.writeShort(uma);
  }

  @Override
  public Rule clone() {
    try {
      // Every field is a primitive, so the shallow copy shares nothing with the original.
      return (Rule)super.clone();
    } catch (CloneNotSupportedException e) {
      // Rule implements Cloneable, so super.clone() does not throw here.
      throw new InternalError();
    }
  }

  private boolean is(int f) {
    return (flags & f) != 0;
  }

  private void set(int f, boolean b) {
    // true ORs the bit in and false masks it out; all other bits stay as they were.
    flags = b ? flags | f : flags & ~f;
  }

  private static int next(int[] cycle, int v) {
    // The loop stops before the last entry, so the last value and any value not in the cycle both
    // go to cycle[0]. For POINTS: 250 to 270, 300 to 250, and 260 to 250.
    for (int i = 0; i < cycle.length - 1; i++) {
      if (cycle[i] == v) {
        return cycle[i + 1];
      }
    }
    return cycle[0];
  }

  public boolean isIppatsu() {
    return is(IPPATSU);
  }

  public boolean isKandora() {
    return is(KANDORA);
  }

  public boolean isUradora() {
    return is(URADORA);
  }

  public boolean isKanura() {
    return is(KANURA);
  }

  public boolean isKuitan() {
    return is(KUITAN);
  }

  public boolean isDobon() {
    return is(DOBON);
  }

  public boolean isNoten() {
    return is(NOTEN);
  }

  public boolean is2fan() {
    return is(FAN2);
  }

  public boolean isPao() {
    return is(PAO);
  }

  public boolean isWyakuman() {
    return is(WYAKUMAN);
  }

  public boolean is13puta() {
    return is(PUTA13);
  }

  public boolean isTsumopin() {
    return is(TSUMOPIN);
  }

  public boolean isSudden() {
    return is(SUDDEN);
  }

  public boolean isFuro() {
    return is(FURO);
  }

  public boolean isNanba() {
    return is(NANBA);
  }

  /**
   * A half game of eight hands.
   */
  public boolean isTonpu() {
    // Fixed at false for every Rule; no flag or field backs it.
    return false;
  }

  /**
   * Only the discarder's nearest winner takes a ron.
   */
  public boolean isWron() {
    // Likewise fixed at false, independent of flags.
    return false;
  }

  public boolean is1Game() {
    return is1Game;
  }

  public void set1Game(boolean b) {
    is1Game = b;
  }

  public int getPoint() {
    return point;
  }

  /**
   * 0 means none.
   */
  public int getThreshold() {
    return threshold;
  }

  /**
   * For final rank n: 0 the big uma, 1 the small one, 2 minus the small one, 3 minus the big one.
   */
  public int getUma(int n) {
    // Half the big uma, capped at 10. uma 30 gives 30, 10, -10, -30; uma 20 gives 20, 10, -10,
    // -20; uma 10 gives 10, 5, -5, -10.
    int small = Math.min(uma / 2, 10);
    // Any n other than 0, 1 and 2 yields the last rank's value.
    return n == 0 ? uma : n == 1 ? small : n == 2 ? -small : -uma;
  }

  public void changeIppatsu() {
    // XOR flips only this bit, so two calls restore the rule.
    flags ^= IPPATSU;
  }

  public void changeKandora() {
    flags ^= KANDORA;
  }

  public void changeUradora() {
    flags ^= URADORA;
  }

  public void changeKanura() {
    flags ^= KANURA;
  }

  public void changeKuitan() {
    flags ^= KUITAN;
  }

  public void changeDobon() {
    flags ^= DOBON;
  }

  public void changeNoten() {
    flags ^= NOTEN;
  }

  public void change2fan() {
    flags ^= FAN2;
  }

  public void changePao() {
    flags ^= PAO;
  }

  public void changeWyakuman() {
    flags ^= WYAKUMAN;
  }

  public void change13puta() {
    flags ^= PUTA13;
  }

  public void changeTsumopin() {
    flags ^= TSUMOPIN;
  }

  public void changeSudden() {
    flags ^= SUDDEN;
  }

  public void changeFuro() {
    flags ^= FURO;
  }

  public void changeNanba() {
    flags ^= NANBA;
  }

  public void changePoint() {
    point = next(POINTS, point);
  }

  public void changeThreshold() {
    threshold = next(THRESHOLDS, threshold);
  }

  /**
   * The big uma steps 0, 10, 20, 30; the small one follows as 0, 5, 10, 10.
   */
  public void changeUma() {
    uma = next(UMAS, uma);
  }

  public void setIppatsu(boolean b) {
    set(IPPATSU, b);
  }

  public void setKandora(boolean b) {
    set(KANDORA, b);
  }

  public void setUradora(boolean b) {
    set(URADORA, b);
  }

  public void setKanura(boolean b) {
    set(KANURA, b);
  }

  public void setKuitan(boolean b) {
    set(KUITAN, b);
  }

  public void setDobon(boolean b) {
    set(DOBON, b);
  }

  public void setThreshold(int n) {
    // Takes any value. A later changeThreshold from a value outside the cycle jumps to 300.
    threshold = n;
  }

  public void setPoint(int n) {
    // Unchecked. A later changePoint from a value outside 250, 270, 300 jumps to 250.
    point = n;
  }

  /**
   * Sets the big uma; the small one follows from it.
   */
  public void setUma(int big) {
    // Any big value of 20 or more caps the small uma at 10.
    uma = big;
  }
}
