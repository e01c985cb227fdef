/*
 * Tests Rule's settings: each change method flips or steps one setting, and all of them must
 * survive write and the stream constructor. A cycle test records five steps of point, threshold
 * and uma.
 */
package com.obtatix.mahjong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class RuleTest {
  @Test
  public void changesSurviveStream() throws Exception {
    Rule r = new Rule();
    r.changeIppatsu();
    r.changeKandora();
    r.changeUradora();
    r.changeKanura();
    r.changeKuitan();
    r.changeDobon();
    r.changeNoten();
    r.change2fan();
    r.changePao();
    r.changeWyakuman();
    r.change13puta();
    r.changeTsumopin();
    r.changeSudden();
    r.changeFuro();
    r.changeNanba();
    r.changePoint();
    r.changeThreshold();
    r.changeUma();
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    r.write(new DataOutputStream(b));
    Rule s = new Rule(new DataInputStream(new ByteArrayInputStream(b.toByteArray())));
    // Every toggle was flipped once, so these expected values are the opposites of the defaults.
    assertArrayEquals(new boolean[] {false, false, false, false, false, false, false, true, false,
        true, true, false, false, false, true}, new boolean[] {s.isIppatsu(), s.isKandora(),
        s.isUradora(), s.isKanura(), s.isKuitan(), s.isDobon(), s.isNoten(), s.is2fan(),
        s.isPao(), s.isWyakuman(), s.is13puta(), s.isTsumopin(), s.isSudden(), s.isFuro(),
        s.isNanba()});
    // One step each from the defaults: point 250 becomes 270, threshold moves off its cycle start
    // to 0, and uma becomes 30, 10, -10, -30.
    assertArrayEquals(new int[] {270, 0, 30, 10, -10, -30}, new int[] {s.getPoint(),
        s.getThreshold(), s.getUma(0), s.getUma(1), s.getUma(2), s.getUma(3)});
  }

  @Test
  public void cycles() {
    Rule r = new Rule();
    int[] got = new int[15];
    for (int i = 0; i < 5; i++) {
      got[i] = r.getPoint();
      got[i + 5] = r.getThreshold();
      // Uma 0 and 1 are packed as hundreds and units, so 2010 means 20 and 10 and 0 means no uma.
      got[i + 10] = r.getUma(0) * 100 + r.getUma(1);
      r.changePoint();
      r.changeThreshold();
      r.changeUma();
    }
    assertArrayEquals(new int[] {250, 270, 300, 250, 270, 300, 0, 250, 270, 300,
        2010, 3010, 0, 1005, 2010}, got);
    r.setThreshold(351);
    r.changeThreshold();
    // A threshold of 351, outside the cycle, steps to 300.
    assertEquals(300, r.getThreshold());
  }
}
