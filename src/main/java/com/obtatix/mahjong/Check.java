/*
 * Finds the waits of a concealed hand by adding one copy of each tile code in turn and testing
 * whether the hand completes, and notes whether it qualifies for thirteen orphans. isComplete
 * first checks seven pairs and thirteen orphans by counting, then takes out each possible pair and
 * lets isSets test the rest.
 */
package com.obtatix.mahjong;

import java.util.HashSet;
import java.util.Set;

/**
 * The waits of a concealed hand of 13 - 3 * melds tiles.
 */
public class Check {
  private final Set<Integer> waitFor = new HashSet<Integer>();
  private final boolean isKokushi;

  public Check(int[] hand) {
    int[] h = hand.clone();
    int cnt = 0, kinds = 0, yao = 0;
    for (int i = 1; i < 56; i++) {
      cnt += h[i];
      if (h[i] > 0 && isYao(i)) {
        kinds++;
        yao += h[i];
      }
    }
    // Thirteen orphans waits with twelve or thirteen kinds of terminals and honours only.
    isKokushi = cnt == 13 && yao == 13 && kinds >= 12;
    for (int i = 1; i < 56; i++) {
      // A fifth copy does not exist, so a code held four times is no wait.
      if (Table.cntBase[i] == 0 || h[i] >= 4) {
        continue;
      }
      h[i]++;
      if (isComplete(h)) {
        waitFor.add(i);
      }
      h[i]--;
    }
  }

  public Set<Integer> getWaitFor() {
    return waitFor;
  }

  public boolean isKokushi() {
    return isKokushi;
  }

  static boolean isYao(int i) {
    return (i & 7) == 1 || i > 48;
  }

  /**
   * Four sets and a pair (fewer sets with melds), seven different pairs, or thirteen orphans.
   */
  static boolean isComplete(int[] h) {
    int cnt = 0, pairs = 0, kinds = 0, yao = 0;
    for (int i = 1; i < 56; i++) {
      cnt += h[i];
      pairs += h[i] == 2 ? 1 : 0;
      if (h[i] > 0 && isYao(i)) {
        kinds++;
        yao += h[i];
      }
    }
    // Thirteen kinds with 14 terminals and honours means every kind once and one of them twice.
    if (cnt == 14 && (pairs == 7 || kinds == 13 && yao == 14)) {
      return true;
    }
    for (int p = 1; p < 56; p++) {
      if (h[p] >= 2) {
        h[p] -= 2;
        boolean ok = isSets(h);
        h[p] += 2;
        if (ok) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * From the lowest code up, three or four copies give a triplet and the rest must start runs.
   * Three equal runs hold the same tiles as three triplets, so this finds a split when one exists.
   */
  private static boolean isSets(int[] hand) {
    int[] h = hand.clone();
    for (int i = 1; i < 56; i++) {
      int r = h[i] % 3;
      if (r > 0) {
        // A remainder at a code above 47 cannot start a run, and a run needs r copies of both
        // following codes. For example, 1,1,2,2,3,3 gives r = 2 at code 1 and clears all six
        // tiles.
        if (i > 47 || h[i + 1] < r || h[i + 2] < r) {
          return false;
        }
        h[i + 1] -= r;
        h[i + 2] -= r;
      }
    }
    return true;
  }
}
