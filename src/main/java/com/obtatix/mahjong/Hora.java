/*
 * Scores a win in two calls. judge, or jShisan for thirteen unconnected, records the hand and
 * collects into base the yaku that need no split; eval then tries every form the hand takes, and
 * keep retains the one that pays most. calScore later runs eval again with dora and settles the
 * payments. Fan is stored per Yaku ordinal, with 13 for each yakuman.
 */
package com.obtatix.mahjong;

import java.util.Arrays;

/**
 * Judges one player's win and scores it. Points are in hundreds.
 */
public class Hora {
  public static enum Yaku {
    RICHI, IPPATSU, TSUMO, SANSHOKU, ITTSU, TOITOI, CHINITSU, HONITSU, CHIITOI, SANANKOU,
    SANKANTSU, SANDOUKOU, HONROUTOU, SHOUSANGEN, CHANTA, JUNCHAN, RYANPEIKOU, PINFU, IIPEIKOU,
    WRICHI, TANYAO, YAKUHAI, HAITEI, HOUTEI, RINSHAN, CHANKAN, DORA,
    KOKUSHI, SUUANKOU, DAISANGEN, SHOUSUUSHII, DAISUUSHII, TSUUIISOU, RYUUIISOU, CHINROUTOU,
    CHUUREN, SUUKANTSU, TENHOU, CHIIHOU, Y13PU;

    /**
     * Indexes the yaku_name strings.
     */
    public int code() {
      return ordinal();
    }

    public static int max() {
      return values().length;
    }

    /**
     * The first yakuman code.
     */
    public static int yakuman() {
      return KOKUSHI.ordinal();
    }
  }

  // Fan per code below Yaku.yakuman(); a negative one is one fan less in an open hand.
  private static final int[] FAN = {1, 1, 1, -2, -2, 2, -6, -3, 2, 2, 2, 2, 2, 2, -2, -3, 3, 1,
      1, 2, 1, 1, 1, 1, 1, 1, 1};
  private static final Yaku[] YAKU = Yaku.values();

  private final Table table;
  private final Player player;
  // What judge() or jShisan() saw: the concealed tiles with the winning one, and the situation.
  private int[] hand;
  private int tile;
  private boolean isRon;
  private boolean isKokushi;
  private boolean isShisan;
  private boolean menzen;
  // Bit 3 for honours, bits 0-2 for the suits in the whole hand.
  private int suits;
  // Fan per code of the yaku that need no split: the situation's and the tiles' own.
  private int[] base;
  // The best split: fan per code (13 for a yakuman), its fu, fan, yakuman count and basic points.
  private int[] yaku = new int[Yaku.max()];
  private int fu;
  private int fan;
  private int ym;
  private int basic;
  // The most fan without dora over all splits, 13 with a yakuman.
  private int maxFan;
  private int horaPnt;

  public Hora(Table table, Player player) {
    this.table = table;
    this.player = player;
  }

  /**
   * Whether the concealed hand (without the winning tile) wins on tile: it needs a yaku, or two fan
   * without dora while table.is2Fan(). Keeps the judgement for calScore. flag is unused.
   */
  public boolean judge(int[] hand, int tile, boolean isKokushi, boolean isRon, boolean flag) {
    this.hand = hand.clone();
    // The winning tile is added to the copy, so hand holds every concealed tile from here on.
    this.hand[tile]++;
    this.tile = tile;
    this.isRon = isRon;
    this.isKokushi = isKokushi;
    isShisan = false;
    // menzen must be set before any add, because add lowers open-hand fan according to it.
    menzen = !player.isExposed();
    base = new int[Yaku.max()];

    int r = player.getRichi();
    if (r != 0) {
      add(base, (r & 2) != 0 ? Yaku.WRICHI : Yaku.RICHI);
    }
    if ((r & 4) != 0) {
      add(base, Yaku.IPPATSU);
    }
    if (isRon) {
      // A ron in the isRin state counts as robbing a kan, and a draw in that state as a
      // replacement-tile win; otherwise an empty wall gives the last-tile yaku.
      if (table.isRin()) {
        add(base, Yaku.CHANKAN);
      } else if (table.getDrawLeft() == 0) {
        add(base, Yaku.HOUTEI);
      }
    } else {
      if (menzen) {
        add(base, Yaku.TSUMO);
      }
      if (table.isRin()) {
        add(base, Yaku.RINSHAN);
      } else if (table.getDrawLeft() == 0) {
        add(base, Yaku.HAITEI);
      }
      // A win on the first go-around before the player has discarded: TENHOU for the dealer,
      // CHIIHOU for the others.
      if (table.is1st() && player.getDiscCnt() == 0) {
        add(base, player.getPos() == table.getDealer() ? Yaku.TENHOU : Yaku.CHIIHOU);
      }
    }
    if (isKokushi) {
      add(base, Yaku.KOKUSHI);
    }

    int[] all = all();
    boolean simple = true, yao = true, green = true;
    suits = 0;
    for (int i = 1; i < 56; i++) {
      if (all[i] > 0) {
        suits |= 1 << (i >> 4);
        if (Check.isYao(i)) {
          simple = false;
        } else {
          yao = false;
        }
        green &= i == 34 || i == 35 || i == 36 || i == 38 || i == 40 || i == 54;
      }
    }
    if (simple && (menzen || table.getRule().isKuitan())) {
      add(base, Yaku.TANYAO);
    }
    // suits == 8 means honours only, and a single bit means one suit; two bits including honours
    // give the half flush.
    if (suits == 8) {
      add(base, Yaku.TSUUIISOU);
    } else if (Integer.bitCount(suits) == 1) {
      add(base, Yaku.CHINITSU);
      // b is the suit block's first code, so b + k is that suit's number k; k % 8 == 1 selects 1
      // and 9.
      int b = Integer.numberOfTrailingZeros(suits) << 4, k = 1;
      // Nine gates: 1 and 9 three times, 2 to 8 once, with no meld.
      while (k <= 9 && all[b + k] >= (k % 8 == 1 ? 3 : 1)) {
        k++;
      }
      if (k > 9 && player.getMeldCnt() == 0) {
        add(base, Yaku.CHUUREN);
      }
    } else if (Integer.bitCount(suits) == 2 && suits > 8) {
      add(base, Yaku.HONITSU);
    }
    if (yao) {
      add(base, suits < 8 ? Yaku.CHINROUTOU : Yaku.HONROUTOU);
    }
    if (green) {
      add(base, Yaku.RYUUIISOU);
    }

    eval(0);
    // maxFan leaves dora out here, because eval(0) scored with none.
    return maxFan >= (table.is2Fan() ? 2 : 1);
  }

  /**
   * Thirteen unconnected over the 14 concealed tiles, on the first draw with no call made and only
   * with the 13puta rule: no two tiles of a suit within two of each other, exactly one pair, no
   * triplet. Keeps the judgement for calScore when true.
   */
  public boolean jShisan(int[] tile) {
    if (!table.getRule().is13puta() || !table.is1st() || player.getDiscCnt() != 0) {
      return false;
    }
    int pairs = 0;
    for (int i = 1, last = -9; i < 56; i++) {
      if (tile[i] > 0) {
        // More than two copies, or a suited code within two of the previous one, fails; honours
        // skip the distance test. For example, codes 1 and 4 pass, while 1 and 3 fail.
        if (tile[i] > 2 || i < 48 && i - last < 3) {
          return false;
        }
        pairs += tile[i] - 1;
        last = i;
      }
    }
    if (pairs != 1) {
      return false;
    }
    hand = tile.clone();
    isShisan = true;
    isRon = false;
    base = new int[Yaku.max()];
    add(base, Yaku.Y13PU);
    eval(0);
    return true;
  }

  /**
   * Scores the judged win with dora and adds the payments to the table's balance: a ron from the
   * discarder, a tsumo from all three (the dealer's share double), each rounded up to 100. Adds 3
   * per bonus counter and ante x 10 to the winner. For a yakuman with a liable player, that player
   * pays a whole tsumo, or half of a ron with the discarder paying the other half.
   */
  public void calScore(int ante, int bonus) {
    int[] all = all();
    int dora = 0;
    for (int i = 0; i < table.getDoraCnt(); i++) {
      // Each indicator adds the number of its dora tile in the whole hand, melds included; ura
      // indicators below count only for a richi hand.
      dora += all[Table.getDora(table.getDoraInd(i))];
    }
    if (player.getRichi() != 0) {
      for (int i = 0; i < table.getUraCnt(); i++) {
        dora += all[Table.getDora(table.getUraInd(i))];
      }
    }
    eval(dora);

    int[] bal = table.getBalance();
    int me = player.getPos(), dealer = table.getDealer();
    int pao = ym > 0 ? player.getPao() : -1;
    if (isRon) {
      int from = table.getTurnPl();
      // Example: for a non-dealer with basic 2000, 8000 rounds to 80 hundreds.
      horaPnt = up(basic * (me == dealer ? 6 : 4));
      bal[from] -= horaPnt + 3 * bonus;
      if (pao >= 0) {
        bal[from] += horaPnt / 2;
        bal[pao] -= horaPnt / 2;
      }
    } else {
      horaPnt = 0;
      for (int i = 0; i < 4; i++) {
        if (i != me) {
          int p = up(basic * (me == dealer || i == dealer ? 2 : 1));
          horaPnt += p;
          // Each payer's share is rounded on its own, and a liable player pays every share. For
          // example, a non-dealer tsumo with basic 1000 takes 20 from the dealer and 10 from each
          // other player, 40 in all.
          bal[pao >= 0 ? pao : i] -= p + bonus;
        }
      }
    }
    bal[me] += horaPnt + 3 * bonus + 10 * ante;
  }

  public int getYakuCnt() {
    int n = 0;
    for (int f : yaku) {
      if (f != 0) {
        n++;
      }
    }
    return n;
  }

  public Yaku getYakuName(int j) {
    return YAKU[code(j)];
  }

  public int getYakuFan(int j) {
    return yaku[code(j)];
  }

  public int getFan() {
    return fan;
  }

  public int getFu() {
    return fu;
  }

  public boolean isYM() {
    return ym > 0;
  }

  /**
   * 0 none, 1 mangan, 2 haneman, 3 baiman, 4 sanbaiman, 5 yakuman (13 fan or more counts as one),
   * one more per further yakuman while they stack, at most 10.
   */
  public int getMangan() {
    // Example: basic 3000 gives 2, haneman; basic 16000, reached when yakuman stack, gives 4 + 2 =
    // 6.
    return basic < 2000 ? 0 : basic < 8000 ? Math.min(basic / 1000 - 1, 4)
        : Math.min(4 + basic / 8000, 10);
  }

  /**
   * The win's value in hundreds without bonus and ante; for a tsumo the three payments summed.
   */
  public int getHoraPnt() {
    return horaPnt;
  }

  private int code(int j) {
    // j counts down only on non-zero entries, so j selects the j-th yaku held in code order, and
    // it must be below getYakuCnt.
    for (int c = 0; ; c++) {
      if (yaku[c] != 0 && j-- == 0) {
        return c;
      }
    }
  }

  private static int up(int points) {
    return (points + 99) / 100;
  }

  private int[] all() {
    // Adds the concealed counts into the array getMeldTile returns, and returns that array.
    int[] a = player.getMeldTile();
    for (int i = 0; i < 56; i++) {
      a[i] += hand[i];
    }
    return a;
  }

  private void add(int[] y, Yaku k) {
    int c = k.ordinal();
    int f = c < FAN.length ? FAN[c] : 13;
    // A positive fan is always kept. A negative one gives its full value in a closed hand and one
    // less in an open hand, so -2 gives 2 closed and 1 open. Codes past FAN get 13.
    y[c] = f > 0 || menzen ? Math.abs(f) : -f - 1;
  }

  /**
   * Keeps the best of the forms the hand takes: thirteen unconnected or orphans, seven pairs, and
   * each split with the winning tile in each place it fits.
   */
  private void eval(int dora) {
    basic = -1;
    maxFan = 0;
    if (isShisan || isKokushi) {
      // These forms have no split: base already holds their yakuman, and a yakuman's points do not
      // use fu.
      keep(base.clone(), 0, dora);
      return;
    }
    int pairs = 0;
    for (int i = 1; i < 56; i++) {
      pairs += hand[i] == 2 ? 1 : 0;
    }
    if (pairs == 7) {
      int[] y = base.clone();
      add(y, Yaku.CHIITOI);
      // Seven pairs is scored at a fixed 25 fu; a hand that also splits into sets is compared
      // through keep.
      keep(y, 25, dora);
    }
    Mentsu m = new Mentsu(hand);
    int n = 4 - player.getMeldCnt();
    // Each of mntA, mntB and mntC gives a split or null; entry 4 of a split is the pair.
    for (int[] d : new int[][] {m.mntA(hand), m.mntB(hand), m.mntC(hand)}) {
      for (int w = -1; d != null && w < n; w++) {
        int s = d[w < 0 ? 4 : w];
        // The winning tile finishes the pair or a triplet only when it is that code, and a run
        // when it is one of the run's three codes. For example, a run starting at 17 takes 17, 18
        // or 19.
        if (w < 0 || s >= 0x40 ? (s & 0x3F) == tile : s <= tile && tile <= s + 2) {
          score(d, w, dora);
        }
      }
    }
  }

  /**
   * Scores split d with the winning tile in set w (-1: the pair).
   */
  private void score(int[] d, int w, int dora) {
    int[] y = base.clone();
    int[] runs = new int[56], trips = new int[56];
    int n = 4 - player.getMeldCnt(), pair = d[4];
    int fu = 20, nRun = 0, anko = 0, kans = 0, fanpai = 0;
    boolean chanta = Check.isYao(pair);
    for (int k = 0; k < 4; k++) {
      int s;
      if (k < n) {
        // 0x100 marks a concealed set; a triplet finished by a ron counts as open.
        s = k == w && isRon ? d[k] : d[k] | 0x100;
      } else {
        // A closed kan 0x80 | code becomes a concealed 0xC0 | code.
        s = player.getMeld(k - n) & 0xFF;
        s = s >= 0x80 && s < 0xC0 ? s | 0x140 : s;
      }
      int c = s & 0x3F;
      if ((s & 0x40) == 0) {
        runs[c]++;
        nRun++;
        // A run keeps chanta only when it starts at 1 or 7 of its suit, so that it holds a 1 or a
        // 9.
        chanta &= (c & 15) == 1 || (c & 15) == 7;
      } else {
        trips[c]++;
        chanta &= Check.isYao(c);
        boolean closed = (s & 0x100) != 0, kan = (s & 0x80) != 0;
        // 2 fu for an open simple triplet, doubled when concealed, for a terminal or honour, and
        // twice more for a kan.
        fu += 2 << ((closed ? 1 : 0) + (Check.isYao(c) ? 1 : 0) + (kan ? 2 : 0));
        anko += closed ? 1 : 0;
        kans += kan ? 1 : 0;
        fanpai += player.getFanpai(c);
      }
    }

    int ws = w < 0 ? 0x40 : d[w];
    // Two-sided only when the tile is the low end of a run not starting at 7, or the high end of
    // one not starting at 1; a middle tile never is.
    boolean ryanmen = ws < 0x40 && (tile == ws && (ws & 15) != 7 || tile == ws + 2 && (ws & 15) != 1);
    // Single, closed and edge waits.
    if (!ryanmen && (w < 0 || ws < 0x40)) {
      fu += 2;
    }
    fu += 2 * player.getFanpai(pair);
    if (menzen && nRun == 4 && ryanmen && player.getFanpai(pair) == 0 &&
        (isRon || table.getRule().isTsumopin())) {
      add(y, Yaku.PINFU);
      fu = isRon ? 30 : 20;
    } else {
      // A concealed ron adds 10 and a tsumo 2, then fu rounds up to a ten, so 32 becomes 40.
      fu += isRon ? (menzen ? 10 : 0) : 2;
      fu = (fu + 9) / 10 * 10;
      // Only an open ron has nothing to add.
      if (fu == 20 && table.getRule().isFuro()) {
        fu = 30;
      }
    }

    int peiko = 0;
    for (int i = 1; i < 56; i++) {
      // Each two identical runs count one, so two doubled runs, or four alike, give RYANPEIKOU.
      peiko += runs[i] / 2;
      // i, i + 16 and i + 32 are the same number in the three suit blocks.
      if (i <= 9 && trips[i] + trips[i + 16] + trips[i + 32] == 3) {
        add(y, Yaku.SANDOUKOU);
      }
      if (i <= 7 && runs[i] > 0 && runs[i + 16] > 0 && runs[i + 32] > 0) {
        add(y, Yaku.SANSHOKU);
      }
      // For each suit's 1, runs starting at 1, 4 and 7 make the straight.
      if (i % 16 == 1 && i < 48 && runs[i] > 0 && runs[i + 3] > 0 && runs[i + 6] > 0) {
        add(y, Yaku.ITTSU);
      }
    }
    if (menzen && peiko > 0) {
      add(y, peiko == 2 ? Yaku.RYANPEIKOU : Yaku.IIPEIKOU);
    }
    if (nRun == 0) {
      add(y, Yaku.TOITOI);
    }
    if (anko >= 3) {
      add(y, anko == 4 ? Yaku.SUUANKOU : Yaku.SANANKOU);
    }
    if (kans >= 3) {
      add(y, kans == 4 ? Yaku.SUUKANTSU : Yaku.SANKANTSU);
    }
    int dragons = trips[53] + trips[54] + trips[55];
    if (dragons == 3) {
      add(y, Yaku.DAISANGEN);
    } else if (dragons == 2 && pair >= 53) {
      add(y, Yaku.SHOUSANGEN);
    }
    int winds = trips[49] + trips[50] + trips[51] + trips[52];
    if (winds == 4) {
      add(y, Yaku.DAISUUSHII);
    } else if (winds == 3 && pair >= 49 && pair <= 52) {
      add(y, Yaku.SHOUSUUSHII);
    }
    // Value honour fan is the sum getFanpai gives per triplet, not an entry of FAN.
    y[Yaku.YAKUHAI.ordinal()] = fanpai;
    if (chanta && nRun > 0) {
      // With honours in the hand (suits 8 or more) the outside hand is CHANTA, otherwise JUNCHAN.
      add(y, suits >= 8 ? Yaku.CHANTA : Yaku.JUNCHAN);
    }
    keep(y, fu, dora);
  }

  /**
   * Takes y (fan per code) and fu as the best so far when it scores more.
   */
  private void keep(int[] y, int fu, int dora) {
    int f = 0, n = 0;
    for (int c = 0; c < y.length; c++) {
      if (c < FAN.length) {
        f += y[c];
      } else if (y[c] > 0) {
        n++;
      }
    }
    if (n > 0) {
      // A yakuman drops the other yaku and the dora.
      Arrays.fill(y, 0, FAN.length, 0);
      f = 0;
    } else if (f == 0) {
      // A form with no fan is no win and is dropped.
      return;
    }
    // maxFan is taken before dora are added, so dora alone never make a hand win.
    maxFan = Math.max(maxFan, n > 0 ? 13 : f);
    if (n == 0 && dora > 0) {
      y[Yaku.DORA.ordinal()] = dora;
      f += dora;
    }
    // Basic points are 8000 per yakuman (several count only under isWyakuman), fixed limits from 6
    // fan up, and otherwise fu << (fan + 2) capped at 2000. For example, 30 fu gives 960 at 3 fan
    // and 1920 at 4 fan, and is capped to 2000 at 5 fan.
    int b = n > 0 ? 8000 * (table.getRule().isWyakuman() ? n : 1) : f >= 13 ? 8000
        : f >= 11 ? 6000 : f >= 8 ? 4000 : f >= 6 ? 3000 : Math.min(2000, fu << f + 2);
    // On equal basic points, the form with more fan is kept.
    if (b > basic || b == basic && f > fan) {
      yaku = y;
      this.fu = fu;
      fan = f;
      ym = n;
      basic = b;
    }
  }
}
