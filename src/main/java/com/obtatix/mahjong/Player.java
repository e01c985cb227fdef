/*
 * Tracks one mahjong seat's hand as per-code tile counts, with a drawn-tile marker, bit-packed
 * melds and discards, richi flags, furiten and pao. The Table changes this state through deal,
 * draw, discard, expose and ankan, and asks actTurn and actDisc for bitmasks of allowed actions.
 * Those methods use Check for waiting tiles and Hora to judge wins. Positions come from getHand,
 * which places the drawn tile last, and discard, ankan, canKan and canRichi all take such
 * positions.
 */
package com.obtatix.mahjong;

import java.util.Set;

public class Player implements Cloneable {
  private final int myPos;
  private final Table table;
  private Hora hora;
  /**
   * Count of held copies per tile code; the index is the code, so index 0 stays unused by getHand.
   */
  private int[] tile;
  /**
   * Code of the freshly drawn tile, or 0 when none; discard and ankan reset it.
   */
  private int draw;
  /**
   * Low 6 bits hold the tile code, 0x40 marks pon, 0x80 kan, bits 8-9 the source seat or chi slot,
   * and 0x400/0x800 flag indirect calls and kans.
   */
  private int[] meld;
  private int mCnt;
  private int kanCnt;
  private int kanFrom;
  /**
   * Low 6 bits hold the code; 0x80 marks a richi discard, 0x100 a claimed tile, 0x200 a discard
   * that was not the just-drawn tile.
   */
  private int[] disc;
  private int dCnt;
  /**
   * Bit 1 is richi, bit 2 a first-turn richi, bit 4 an open ippatsu chance.
   */
  private int richi;
  private boolean[] safe;
  private boolean isFuriten;
  private boolean isExposed;
  private int pao;

  Player(Table t, int n) {
    meld = new int[4];
    disc = new int[24];
    hora = new Hora(t, this);
    tile = new int[56];
    safe = new boolean[56];
    table = t;
    myPos = n;
    kanFrom = -1;
    pao = -1;
  }

  @Override
  public Player clone() {
    try {
      Player player = (Player)super.clone();
      player.tile = tile.clone();
      player.meld = meld.clone();
      player.disc = disc.clone();
      player.safe = safe.clone();
      // Hora holds its player, so the copy needs its own; table stays shared.
      player.hora = new Hora(table, player);
      return player;
    } catch (CloneNotSupportedException e) {
      throw new InternalError();
    }
  }

  public int getPos() {
    return myPos;
  }

  public Hora getHora() {
    return hora;
  }

  public boolean isTsumo() {
    return draw != 0;
  }

  public int getHandCnt() {
    int cnt = 0;
    for (int i = 0; i < 56; i++) {
      cnt += tile[i];
    }
    return cnt;
  }

  /**
   * Skips one copy of the drawn tile, so it sorts last. With tile[3]=2, tile[5]=1 and draw=3, pos
   * 0 gives 3, pos 1 gives 5, and pos 2 falls through to draw.
   */
  public int getHand(int pos) {
    int i;
    for (i = 1; i < 56; i++) {
      if (i == draw) {
        pos++;
      }
      pos -= tile[i];
      if (pos < 0) {
        return i;
      }
    }
    return draw;
  }

  public int getDiscCnt() {
    return dCnt;
  }

  public int getDisc(int n) {
    return disc[n];
  }

  public int getMeldCnt() {
    return mCnt;
  }

  public int getMeld(int n) {
    return meld[n];
  }

  public int getRichi() {
    return richi;
  }

  public boolean isCheck() {
    return !(new Check(hand())).getWaitFor().isEmpty();
  }

  public boolean canRichi(int pos) {
    int[] h = hand();
    h[getHand(pos)]--;
    return !(new Check(h)).getWaitFor().isEmpty();
  }

  public boolean canKan(int pos) {
    if (draw == 0) {
      return false;
    }

    int num = tile[getHand(pos)];
    if (richi == 0) {
      if (num == 1) {
        for (int i = 0; i < mCnt; i++) {
          // Single copy: an added kan needs a pon of this tile that is not yet a kan.
          if ((meld[i] & 0xFF) == (getHand(pos) | 0x40)) {
            return true;
          }
        }
      } else {
        return num == 4;
      }
    } else {
      if (num != 4 || getHand(pos) != draw) {
        return false;
      }

      if (draw >= 0x30) {
        return true;
      }

      int[] hand = hand();
      // Zero copies stand for the tiles set aside as the kan; three copies is the pre-draw hand.
      hand[draw] = 0;
      Set<Integer> w1 = (new Check(hand)).getWaitFor();
      if (w1.isEmpty()) {
        return false;
      }

      hand[draw] = 3;
      Set<Integer> w2 = (new Check(hand)).getWaitFor();
      if (w1.size() != w2.size()) {
        return false;
      }

      for (int x : w1) {
        if (!w2.contains(x)) {
          return false;
        }
        // Each wait is completed and decomposed three ways; the drawn tile must be a triplet in
        // every one. The hand array is a local copy.
        hand[x]++;
        Mentsu mentsu = new Mentsu(hand);
        if (isNotTripplet(mentsu.mntA(hand), draw) ||
            isNotTripplet(mentsu.mntB(hand), draw) ||
            isNotTripplet(mentsu.mntC(hand), draw)) {
          return false;
        }
        hand[x]--;
      }
      return true;
    }

    return false;
  }

  /**
   * True when slot 4 equals the code, or the code lies within start..start+2 of any of the first 4
   * - mCnt slots.
   */
  private boolean isNotTripplet(int[] mnt, int draw) {
    if (mnt[4] == draw) {
      return true;
    }

    for (int i = 0; i < 4 - mCnt; i++) {
      if (mnt[i] <= draw && draw <= mnt[i] + 2) {
        return true;
      }
    }

    return false;
  }

  public boolean isFuriten() {
    return isFuriten;
  }

  /**
   * Furiten when any own discard, claimed or not, is among the current waits.
   */
  private boolean checkFuriten() {
    int[] h = hand();
    Set<Integer> waitFor = (new Check(h)).getWaitFor();
    for (int i = 0; i < dCnt; i++) {
      if (waitFor.contains(disc[i] & 0x3F)) {
        return true;
      }
    }
    return false;
  }

  public boolean isExposed() {
    return isExposed;
  }

  /**
   * Removes tiles this seat shows from the caller's remaining counts; claimed discards are skipped
   * because the claimer's meld covers them.
   */
  void count(int[] cnt) {
    for (int i = 0; i < dCnt; i++) {
      if ((disc[i] & 0x100) == 0) {
        cnt[disc[i] & 0x3F]--;
      }
    }
    for (int i = 0; i < mCnt; i++) {
      int t = meld[i] & 0xFF;
      // Any kan byte exceeds 0x80, so that code's count drops to zero; pon bytes lie in
      // 0x41..0x7F.
      if (t > 0x80) {
        cnt[t & 0x3F] = 0;
      } else if (t > 0x40) {
        cnt[t & 0x3F] -= 3;
      } else {
        t &= 0x3F;
        cnt[t + 0]--;
        cnt[t + 1]--;
        cnt[t + 2]--;
      }
    }
  }

  int[] hand() {
    return tile.clone();
  }

  int getKanCnt() {
    return kanCnt;
  }

  int getPao() {
    return pao;
  }

  int getKanFrom() {
    return kanFrom;
  }

  int[] getMeldTile() {
    int[] h = new int[56];
    for (int i = 0; i < mCnt; i++) {
      int t = meld[i] & 0xFF;
      if (t > 0x80) {
        h[t & 0x3F] += 4;
      } else if (t > 0x40) {
        h[t & 0x3F] += 3;
      } else {
        h[t + 0]++;
        h[t + 1]++;
        h[t + 2]++;
      }
    }
    return h;
  }

  public int getMeldDoraCnt() {
    int[] h = getMeldTile();
    int d = 0;
    for (int i = 0; i < table.getDoraCnt(); i++) {
      d += h[Table.getDora(table.getDoraInd(i))];
    }
    return d;
  }

  boolean isAnkan(int t) {
    return tile[t] == 4;
  }

  void deal(int t) {
    tile[t]++;
  }

  void draw(int t) {
    // Temporary furiten ends on one's own draw but lasts for a richi hand.
    tile[draw = t]++;
    if (richi == 0) {
      isFuriten = false;
    }
  }

  int discard(int pos, boolean toRichi) {
    int t = getHand(pos);
    if (richi == 0) {
      // Safe tiles are reset each turn until richi, then they accumulate.
      safe = new boolean[56];
    }
    quench();
    tile[t]--;
    if (toRichi) {
      t |= 0x80;
    }
    // After the decrement, pos below the new count means the last slot, the drawn tile, was not
    // chosen.
    if (draw == 0 || pos < getHandCnt() || table.getDrawLeft() == 69) {
      t |= 0x200;
    }
    disc[dCnt++] = t;
    draw = 0;
    kanFrom = -1;
    if (checkFuriten()) {
      isFuriten = true;
    }
    // Strips 0x200 and the richi bit 0x80, so callers get the tile code; disc[] keeps both.
    return t & 0x7F;
  }

  void addSafe(int t) {
    safe[t & 0x3F] = true;
  }

  boolean[] getSafe() {
    boolean[] copy = safe.clone();
    for (int i = 0; i < dCnt; i++) {
      copy[disc[i] & 0x3F] = true;
    }
    return copy;
  }

  boolean removeDisc() {
    // Marks the last discard as claimed and tells whether it was not the drawn tile.
    disc[dCnt - 1] |= 0x100;
    return (disc[dCnt - 1] & 0x200) != 0;
  }

  void richi() {
    richi = 1;
    if (table.is1st()) {
      richi |= 2;
    }
    if (table.getRule().isIppatsu()) {
      richi |= 4;
    }
  }

  void quench() {  // Ippatsu cancel
    richi &= ~4;
  }

  boolean ankan(int pos) {
    int t = getHand(pos);

    // The drawn tile sits at handCnt - 1, so a lower position means another copy was used.
    boolean isIndirect = pos < getHandCnt() - 1;
    kanCnt++;
    if (tile[t] == 1) {
      tile[t] = 0;
      int i;
      // Needs a meld with code t, as canKan's single-copy branch checks.
      for (i = 0; (meld[i] & 0x3F) != t; i++) {
      }
      meld[i] |= 0x80;
      if (isIndirect) {
        meld[i] |= 0x800;
      }
      draw = 0;
      return true;
    }

    tile[t] = 0;
    if (draw == t) {
      // For a closed kan 0x800 marks that the drawn tile made it.
      t |= 0x800;
    }
    meld[mCnt++] = t | 0x80;
    draw = 0;
    kanFrom = -1;
    return false;
  }

  void expose(int kind, int x, int y, boolean isIndirect) {
    isFuriten = false;
    isExposed = true;
    // Relative seat of the discarder: myPos 2 with turnPl 1 gives 0, turnPl 0 gives 1, turnPl 3
    // gives 2.
    int p = (myPos + 3 - table.getTurnPl()) % 4;

    int flag = isIndirect ? 0x400 : 0;
    switch (kind) {
      case Table.ACT_PON:
        tile[x] -= 2;
        meld[mCnt++] = 0x40 | x | p << 8 | flag;
        checkPao(x);
        return;
      case Table.ACT_MINKAN:
        kanFrom = table.getTurnPl();
        if (++kanCnt == 4 && table.getRule().isPao()) {
          pao = kanFrom;
        }
        tile[x] = 0;
        meld[mCnt++] = 0xC0 | x | p << 8 | flag;
        return;
      default:
        // Adds the claimed tile, then removes the run starting at x + y - 2; y=0 takes x as the
        // highest tile, y=2 as the lowest.
        tile[x]++;
        int i = x + (y - 2);
        tile[i + 0]--;
        tile[i + 1]--;
        tile[i + 2]--;
        meld[mCnt++] = i | y << 8 | flag;
        return;
    }
  }

  private void checkPao(int x) {
    if (!table.getRule().isPao()) {
      return;
    }

    int cnt = 0;
    // mCnt already includes the new pon, so cnt counts it too.
    if (x >= 49 && x <= 52) {
      for (int i = 0; i < mCnt; i++) {
        int y = meld[i] & 0x3F;
        if (y >= 49 && y <= 52) {
          cnt++;
        }
      }
      if (cnt == 4) {
        pao = table.getTurnPl();
      }
      return;
    }

    if (x >= 53 && x <= 55) {
      for (int i = 0; i < mCnt; i++) {
        int y = meld[i] & 0x3F;
        if (y >= 53 && y <= 55) {
          cnt++;
        }
      }
      if (cnt == 3) {
        pao = table.getTurnPl();
      }
    }
  }

  /**
   * Bit 4 marks a tsumo win, 0x10 a kan, 8 richi, 0x20 a nine-kind abort on the first turn.
   */
  int actTurn() {  // Judge what you can do
    int r = 0;
    if (draw == 0) {
      return r;
    }

    int[] hand = hand();
    hand[draw]--;
    Check check = new Check(hand);
    Set<Integer> waitFor = check.getWaitFor();
    // Thirteen unconnected never completes a standard hand, so it is checked on its own.
    if ((waitFor.contains(draw) && hora.judge(hand, draw, check.isKokushi(), false, false)) ||
        hora.jShisan(tile)) {
      r |= 4;
    }

    if (table.canKan()) {
      for (int i = 0; i < getHandCnt(); i++) {
        if (canKan(i)) {
          r |= 0x10;
          break;
        }
      }
    }

    // Richi needs a closed hand, no richi yet, and at least 4 draws left.
    if (richi != 0 || isExposed || table.getDrawLeft() < 4) {
      return r;
    }

    if (table.getPoint(myPos) >= 10 || !table.getRule().isDobon()) {
      for (int i = 0; i < getHandCnt(); i++) {
        if (canRichi(i)) {
          r |= 8;
          break;
        }
      }
    }

    // Counts distinct held codes with (i & 7) == 1 or above 48; nine or more set 0x20.
    if (table.is1st()) {
      for (int i = 0, j = 0; i < 56; i++) {
        if ((i & 7) == 1 || i > 48) {
          if (tile[i] != 0 && ++j >= 9) {
            r |= 0x20;
            break;
          }
        }
      }
    }

    return r;
  }

  int actDisc(int p, int d, boolean isChan) {
    int r = 0;
    if (p == myPos) {
      return r;
    }

    int i = d & 0x3F;
    int[] hand = hand();
    Check check = new Check(hand);
    Set<Integer> waitFor = check.getWaitFor();
    // A passed winning tile also sets furiten, even when ron is offered.
    if (!isFuriten && waitFor.contains(i)) {
      isFuriten = true;
      if (hora.judge(hand, i, check.isKokushi(), true, false)) {
        r |= 0x40;
      }
    }

    if (isChan || richi != 0 || table.pinch() != 0) {
      return r;
    }

    if (tile[i] >= 2) {
      r |= 0x80;
      if (table.canKan() && tile[i] == 3) {
        r |= 0x100;
      }
    }

    // Chi is only offered from the seat before this one and for codes below 48.
    if ((p + 1) % 4 != myPos || i >= 48) {
      return r;
    }

    if (i > 2 && tile[i - 1] > 0 && tile[i - 2] > 0) {
      r |= 0x600;
    }

    if (tile[i - 1] > 0 && tile[i + 1] > 0) {
      r |= 0xA00;
    }

    if (tile[i + 1] > 0 && tile[i + 2] > 0) {
      r |= 0x1200;
    }

    return r;
  }

  int getFanpai(int t) {
    int i = 0;
    if (t >= 53) {
      i++;
    }
    // Each of dragon, round wind and seat wind adds one, so one code can score several times.
    if (t == (table.getGameCnt() / 4) % 4 + 49) {
      i++;
    }
    if (t == (myPos + 4 - table.getDealer()) % 4 + 49) {
      i++;
    }
    return i;
  }
}
