/*
 * Tests Check's waits and kokushi detection and Mentsu's three splits, on count arrays built from
 * the tile notation that HoraTest.codes reads.
 */
package com.obtatix.mahjong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

public class CheckTest {
  /**
   * Counts from tiles like "m123z5": m, p, s suits and z honours (1-4 winds, 5-7 dragons).
   */
  static int[] hand(String s) {
    // z codes reach 48 + 7 = 55, so 56 slots hold every tile code.
    int[] h = new int[56];
    for (int c : HoraTest.codes(s)) {
      h[c]++;
    }
    return h;
  }

  private static Set<Integer> waits(String s) {
    return new TreeSet<Integer>(new Check(hand(s)).getWaitFor());
  }

  private static Set<Integer> set(Integer... codes) {
    return new TreeSet<Integer>(Arrays.asList(codes));
  }

  @Test
  public void waitsOfEachForm() {
    assertEquals(set(1, 2, 3, 4, 5, 6, 7, 8, 9), waits("m1112345678999"));
    // Seven pairs with a single s3 waits only on that tile, code 32 + 3 = 35.
    assertEquals(set(35), waits("m114477p225588s3"));
    assertEquals(set(1, 9, 17, 25, 33, 41, 49, 50, 51, 52, 53, 54, 55),
        waits("m19p19s19z1234567"));
    assertEquals(set(55), waits("m119p19s19z123456"));
    // The only completing tile would be a fifth 1m.
    assertTrue(waits("m1111p234567s999").isEmpty());
    assertTrue(new Check(hand("m19p19s19z1234567")).isKokushi());
    assertFalse(new Check(hand("m1112345678999")).isKokushi());
  }

  @Test
  public void splits() {
    int[] h = hand("m33344555666777");
    Mentsu m = new Mentsu(h);
    // The same counts split three ways give three arrays.
    assertArrayEquals(new int[] {0x43, 0x45, 0x46, 0x47, 4}, m.mntA(h));
    assertArrayEquals(new int[] {0x43, 5, 5, 5, 4}, m.mntB(h));
    assertArrayEquals(new int[] {0x43, 4, 4, 5, 7}, m.mntC(h));
  }
}
