/*
 * Searches a tile-count array indexed by tile code, which must have at least 56 slots; codes 1..55
 * are read and slot 0 is ignored. Each split picks a pair, then peels sets off the lowest
 * remaining code by backtracking, undoing every choice that leads nowhere. The three public splits
 * differ only in which set kind is tried first and in the order pair codes are tried.
 */
package com.obtatix.mahjong;

/**
 * Splits a complete concealed hand of 14 - 3 * melds tiles into sets and a pair. Each split is an
 * int[5]: the sets from slot 0 (a run as its first code, a triplet as 0x40 | code), slots past
 * the sets left 0, and the pair in slot 4. Every split searches fully, so each finds one whenever
 * the hand has one (null when it has none): the most triplets, or runs first with the lowest or
 * the highest pair.
 */
public class Mentsu {
  /**
   * Keeps nothing: each split takes the hand itself.
   */
  public Mentsu(int[] hand) {
  }

  /**
   * Triplets before runs, over every pair: the split with the most triplets, the lowest pair on a
   * tie.
   */
  public int[] mntA(int[] hand) {
    return split(hand, false, false);
  }

  /**
   * Runs before triplets, pairs from the lowest code.
   */
  public int[] mntB(int[] hand) {
    return split(hand, true, false);
  }

  /**
   * Runs before triplets, pairs from the highest code.
   */
  public int[] mntC(int[] hand) {
    return split(hand, true, true);
  }

  private static int[] split(int[] hand, boolean runFirst, boolean highPair) {
    // The search edits a clone and restores every change, so the caller's array is left as passed.
    int[] h = hand.clone(), best = null;
    for (int i = 1; i < 56; i++) {
      // With highPair, p runs from 55 down to 1; otherwise it runs from 1 up to 55.
      int p = highPair ? 56 - i : i;
      if (h[p] >= 2) {
        int[] r = new int[5];
        h[p] -= 2;
        r[4] = p;
        // trips(null) is -1, so the first split found always replaces null. Later splits need
        // strictly more triplets, which keeps the earliest pair on a tie.
        if (fill(h, r, 0, runFirst) && trips(r) > trips(best)) {
          best = r;
        }
        h[p] += 2;
        // Runs-first splits stop at the first pair that completes.
        if (runFirst && best != null) {
          return best;
        }
      }
    }
    return best;
  }

  private static int trips(int[] r) {
    int n = r == null ? -1 : 0;
    for (int k = 0; r != null && k < 4; k++) {
      n += r[k] >= 0x40 ? 1 : 0;
    }
    return n;
  }

  private static boolean fill(int[] h, int[] r, int k, boolean runFirst) {
    int i = 1;
    // Sets always start at the lowest code still held: no lower tile is left to run through it, so
    // it can only head a run or a triplet.
    while (i < 56 && h[i] == 0) {
      i++;
    }
    if (i == 56) {
      return true;
    }
    for (int j = 0; j < 2; j++) {
      boolean run = (j == 0) == runFirst;
      // A run needs i below 48, so honors never start one. Codes 10..16, 26..32 and 42..48 hold no
      // tiles, so a run never crosses a suit. Example: with 111222333m beside other sets, mntA
      // records 0x41, 0x42, 0x43 and mntB records three runs of 1.
      if (run ? i < 48 && h[i + 1] > 0 && h[i + 2] > 0 : h[i] >= 3) {
        take(h, i, run, -1);
        // 0x40 lies above every tile code, which is how trips() tells triplets from runs.
        r[k] = run ? i : 0x40 | i;
        boolean ok = fill(h, r, k + 1, runFirst);
        // The tiles go back before the result is checked, so h is whole again on both the success
        // and the failure path.
        take(h, i, run, 1);
        if (ok) {
          return true;
        }
      }
    }
    return false;
  }

  private static void take(int[] h, int i, boolean run, int d) {
    if (run) {
      h[i] += d;
      h[i + 1] += d;
      h[i + 2] += d;
    } else {
      h[i] += 3 * d;
    }
  }
}
