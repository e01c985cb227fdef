/*
 * Chooses a computer player's moves by counting steps to a ready hand (shanten) over an array of
 * 56 tile counts indexed by tile code. turn chooses on the player's own draw and discard calls on
 * another player's discard, and both decode the packed answer before post. think and call compare
 * shanten before and after each option, pick ranks discards by how many unseen tiles would improve
 * the hand, and sets recursively splits tiles into sets and partial sets.
 */
package com.obtatix.mahjong;

import java.util.Arrays;
import java.util.Random;

/**
 * A computer player. It reads its own hand from the table and answers each call exactly once
 * through post, changing nothing else.
 */
public class AI implements MahjongUser {
  private final Table table;
  private final PostAct post;
  private final int myPos;
  private final int weakness;
  // Characters with charId % 3 == 1 call only for a value honour; the others also for all simples.
  private final boolean isCaller;
  private final Random random = new Random();

  public AI(Table table, PostAct post, int pos, int weakness, int charId) {
    this.table = table;
    this.post = post;
    myPos = pos;
    this.weakness = weakness;
    isCaller = charId % 3 != 1;
  }

  @Override
  public void turn(int actFlag, int replayAct) {
    int a = replayAct >= 0 ? replayAct : think(actFlag);
    // (a >> 2) & 0xf recovers the kind and a >> 6 the index; a replayed answer is decoded the same
    // way, so it must use act's layout.
    post.postAct(myPos, (a >> 2) & 0xf, a >> 6);
  }

  @Override
  public void discard(int actFlag, int disc, int replayAct) {
    int a = replayAct >= 0 ? replayAct : call(actFlag, disc & 0x3F);
    post.postAct(myPos, (a >> 2) & 0xf, a >> 6);
  }

  // Packs an answer the way Table records it: the kind in bits 2-5, the index from bit 6.
  private static int act(int kind, int index) {
    return index << 6 | kind << 2;
  }

  private int think(int actFlag) {
    if ((actFlag & 4) != 0) {
      return act(Table.ACT_TSUMO, 0);
    }
    Player pl = table.getPlayer(myPos);
    int n = pl.getHandCnt();
    int m = pl.getMeldCnt();
    int[] h = pl.hand();
    boolean richi = pl.getRichi() != 0;
    // In richi s is not worked out: the kan check does not use it and the drawn tile is discarded.
    int s = richi ? 0 : best(h, m, false);
    if ((actFlag & 0x10) != 0) {
      // In richi canKan already keeps the waits; otherwise the kan must not add a step.
      for (int i = n - 1; i >= 0; i--) {
        if (pl.canKan(i) && (richi || kanShanten(h, m, pl.getHand(i)) <= s)) {
          return act(Table.ACT_ANKAN, i);
        }
      }
    }
    if (richi) {
      return act(Table.ACT_DISCARD, n - 1);
    }
    // ACT_TAOPAI is taken when flag 0x20 offers it and the hand is four or more steps from ready.
    if ((actFlag & 0x20) != 0 && s >= 4) {
      return act(Table.ACT_TAOPAI, 0);
    }
    boolean[] use = new boolean[56];
    if ((actFlag & 8) != 0) {
      for (int i = 0; i < n; i++) {
        use[pl.getHand(i)] |= pl.canRichi(i);
      }
      return act(Table.ACT_RICHI, posOf(pl, pick(h, m, use, false)));
    }
    Arrays.fill(use, true);
    // The fourth constructor argument is the chance, in thousandths, of a plain move, which skips
    // defence and picks a discard by steps alone. For example, 250 makes a quarter of the moves
    // plain.
    boolean plain = random.nextInt(1000) < weakness;
    // Two or more steps from ready, the candidates are narrowed to each richi opponent's safe
    // tiles in turn.
    if (!plain && s >= 2) {
      for (int i = 0; i < 4; i++) {
        Player p = table.getPlayer(i);
        if (i != myPos && p.getRichi() != 0) {
          narrow(h, use, p.getSafe());
        }
      }
    }
    if (pl.isExposed() && !hasValue(pl, h)) {
      // An open hand without a value honour keeps its all simples: terminals and honours go first.
      boolean[] yao = new boolean[56];
      for (int i = 1; i < 56; i++) {
        yao[i] = isYao(i);
      }
      narrow(h, use, yao);
    }
    return act(Table.ACT_DISCARD, posOf(pl, pick(h, m, use, plain)));
  }

  private int call(int actFlag, int c) {
    if ((actFlag & 0x40) != 0) {
      return act(Table.ACT_RON, 0);
    }
    Player pl = table.getPlayer(myPos);
    int m = pl.getMeldCnt();
    int[] h = pl.hand();
    boolean val = hasValue(pl, h);
    // All simples can serve as the yaku when this character calls for it, the rule allows it in an
    // open hand, and no called tile is a terminal or honour.
    boolean tan = isCaller && table.getRule().isKuitan() && yaoCnt(pl.getMeldTile()) == 0;
    // fan holds when a value honour triplet is already held or when c is itself a value honour.
    boolean fan = val || pl.getFanpai(c) > 0;
    // A call must keep a yaku and take a step towards ready; an open kan must only not lose one.
    int s = shanten(h, m), r = 0;
    if (fan || tan && !isYao(c)) {
      if ((actFlag & 0x80) != 0) {
        h[c] -= 2;
        int p = afterCall(h, m, !fan);
        h[c] += 2;
        if (p < s) {
          s = p;
          r = act(Table.ACT_PON, 0);
        }
      }
      if ((actFlag & 0x100) != 0 && pl.isExposed()) {
        h[c] -= 3;
        // An open kan only has to keep the step count, hence p <= s. When all simples is the only
        // yaku, more than one terminal or honour left rules it out with 9.
        int p = !fan && yaoCnt(h) > 1 ? 9 : shanten(h, m + 1);
        h[c] += 3;
        if (p <= s) {
          s = p;
          r = act(Table.ACT_MINKAN, 0);
        }
      }
    }
    for (int y = 0; y < 3; y++) {
      // y sets where c sits in the run t..t+2: as the third, second or first tile. Flag 0x400 << y
      // offers that chi.
      int t = c + y - 2;
      if ((actFlag & 0x400 << y) != 0 && (val || tan && !isYao(t) && !isYao(t + 2))) {
        h[c]++;
        h[t]--;
        h[t + 1]--;
        h[t + 2]--;
        int p = afterCall(h, m, !val);
        // The strict < means a later option must beat, not tie, the best so far. For example, with
        // s = 2, a pon giving 1 is kept even if a chi also gives 1. r stays 0 when nothing
        // improves.
        if (p < s) {
          s = p;
          r = act(Table.ACT_CHI, y);
        }
        h[c]--;
        h[t]++;
        h[t + 1]++;
        h[t + 2]++;
      }
    }
    return r;
  }

  // Steps to ready after a call and the discard that follows it; all simples allows one terminal
  // or honour left, to go first.
  private static int afterCall(int[] h, int m, boolean tanyao) {
    // 9 means no way forward, since more than one terminal or honour cannot all leave in one
    // discard.
    return tanyao && yaoCnt(h) > 1 ? 9 : best(h, m + 1, tanyao);
  }

  // Fewest steps to ready after one discard; with tanyao, terminals and honours go first.
  private static int best(int[] h, int m, boolean tanyao) {
    boolean yao = false;
    for (int c = 1; c < 56; c++) {
      yao |= tanyao && h[c] > 0 && isYao(c);
    }
    int s = 9;
    for (int c = 1; c < 56; c++) {
      if (h[c] > 0 && (!yao || isYao(c))) {
        h[c]--;
        s = Math.min(s, shanten(h, m));
        h[c]++;
      }
    }
    return s;
  }

  // Steps to ready after a closed kan (four held) or an added kan (one held) of c.
  private static int kanShanten(int[] h, int m, int c) {
    int[] k = h.clone();
    // Four copies make a closed kan, which becomes a new meld. One copy completes an added kan on
    // an existing meld, so the meld count stays the same.
    boolean closed = k[c] == 4;
    k[c] = 0;
    return shanten(k, closed ? m + 1 : m);
  }

  /**
   * The code to discard among use: fewest steps to ready, then most unseen tiles that take a step,
   * then not a dora; ties at random. A plain choice looks at the steps alone.
   */
  private int pick(int[] h, int m, boolean[] use, boolean plain) {
    int[] left = table.getTileLeft();
    for (int i = 1; i < 56; i++) {
      left[i] -= h[i];
    }
    int best = 99, bestV = 0, res = 0, ties = 0;
    for (int c = 1; c < 56; c++) {
      if (h[c] == 0 || !use[c]) {
        continue;
      }
      h[c]--;
      int s = shanten(h, m), v = 0;
      // The value is worked out only when this discard could tie or beat the best; a plain pick
      // keeps v at 0, so ties go at random.
      if (s <= best && !plain) {
        v = table.isDora(c) ? 0 : 1;
        for (int x = 1; x < 56; x++) {
          if (left[x] > 0) {
            h[x]++;
            if (shanten(h, m) < s) {
              // Each unseen copy that lowers the steps counts 2, so it outweighs the 1 for a
              // non-dora. For example, 3 helpful copies and no dora give 7.
              v += left[x] * 2;
            }
            h[x]--;
          }
        }
      }
      h[c]++;
      if (s < best || s == best && v > bestV) {
        best = s;
        bestV = v;
        res = c;
        ties = 1;
      } else if (s == best && v == bestV && random.nextInt(++ties) == 0) {
        res = c;
      }
    }
    return res;
  }

  // The last hand position holding c, so the drawn tile goes when it is c.
  private static int posOf(Player pl, int c) {
    int i = pl.getHandCnt() - 1;
    while (pl.getHand(i) != c) {
      i--;
    }
    return i;
  }

  // Keeps only the candidates in ok, unless no tile of the hand would be left.
  private static void narrow(int[] h, boolean[] use, boolean[] ok) {
    boolean any = false;
    for (int c = 1; c < 56; c++) {
      any |= h[c] > 0 && use[c] && ok[c];
    }
    for (int c = 0; c < 56 && any; c++) {
      use[c] &= ok[c];
    }
  }

  // A value honour triplet, concealed or called.
  private static boolean hasValue(Player pl, int[] h) {
    int[] t = pl.getMeldTile();
    for (int i = 49; i < 56; i++) {
      if (h[i] + t[i] >= 3 && pl.getFanpai(i) > 0) {
        return true;
      }
    }
    return false;
  }

  private static boolean isYao(int c) {
    // Codes with (c & 7) == 1, the 1 and 9 of each 16-wide suit block, and all codes above 48 are
    // terminals and honours.
    return (c & 7) == 1 || c > 48;
  }

  private static int yaoCnt(int[] h) {
    int n = 0;
    for (int c = 1; c < 56; c++) {
      n += isYao(c) ? h[c] : 0;
    }
    return n;
  }

  /**
   * Steps to ready (shanten) of the concealed tiles h beside m melds: 0 is ready, -1 complete.
   * Seven pairs and thirteen orphans count only with no meld.
   */
  static int shanten(int[] h, int m) {
    int s = sets(h, 1, 4 - m, 0, 0);
    for (int i = 1; i < 56; i++) {
      if (h[i] >= 2) {
        h[i] -= 2;
        s = Math.min(s, sets(h, 1, 4 - m, 0, 0) - 1);
        h[i] += 2;
      }
    }
    if (m == 0) {
      int kinds = 0, pairs = 0, yao = 0, yp = 0;
      for (int i = 1; i < 56; i++) {
        if (h[i] > 0) {
          kinds++;
          pairs += h[i] >= 2 ? 1 : 0;
          if (isYao(i)) {
            yao++;
            yp |= h[i] >= 2 ? 1 : 0;
          }
        }
      }
      // Seven pairs needs six pairs more than are held, plus one for each kind missing below
      // seven; for example, 5 pairs in 9 kinds gives 1. Thirteen orphans is 13, less the terminal
      // and honour kinds held, less one if any of them is paired.
      s = Math.min(s, Math.min(6 - pairs + Math.max(0, 7 - kinds), 13 - yao - yp));
    }
    return s;
  }

  // Searches sets (m) and partial sets (t) from code i on; need sets make a hand.
  private static int sets(int[] h, int i, int need, int m, int t) {
    while (i < 56 && h[i] == 0) {
      i++;
    }
    if (i == 56) {
      // Each missing set costs two steps, and each partial set saves one, up to the number of sets
      // still missing. For example, need 4, m 2 and t 3 give 4 - 2 = 2.
      return 2 * (need - m) - Math.min(t, need - m);
    }
    int c = h[i];
    h[i] = 0;
    int s = sets(h, i + 1, need, m, t);
    h[i] = c;
    if (c >= 3) {
      h[i] -= 3;
      s = Math.min(s, sets(h, i, need, m + 1, t));
      h[i] += 3;
    }
    for (int j = 1; j <= 2 && i < 48; j++) {
      if (h[i + j] > 0) {
        if (j == 1 && h[i + 2] > 0) {
          h[i]--;
          h[i + 1]--;
          h[i + 2]--;
          s = Math.min(s, sets(h, i, need, m + 1, t));
          h[i]++;
          h[i + 1]++;
          h[i + 2]++;
        }
        if (m + t < need) {
          h[i]--;
          h[i + j]--;
          s = Math.min(s, sets(h, i, need, m, t + 1));
          h[i]++;
          h[i + j]++;
        }
      }
    }
    if (c >= 2 && m + t < need) {
      h[i] -= 2;
      s = Math.min(s, sets(h, i, need, m, t + 1));
      h[i] += 2;
    }
    return s;
  }
}
