/*
 * Each test writes a saved hand as a byte stream, reads it into a Table and plays it with four
 * scripted users, so one seat's win, its scoring and the payments come out fixed. codes turns the
 * notation into tile codes, play lays out the wall and waits for endGame, and yaku formats a Hora
 * as its yaku names then fan, fu, mangan and points. result and kanSeat are fields because play's
 * callbacks write and read them while the tests set and check them.
 */
package com.obtatix.mahjong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class HoraTest {
  // 13 tiles that never call or wait and hold no pair; a drawn honour would make them
  // thirteen unconnected.
  private static final String JUNK = "m147p258s369z1234";
  private int result;
  private int kanSeat = -1;

  /**
   * Codes of tiles like "m123z5": m, p, s suits and z honours (1-4 winds, 5-7 dragons); '.' is 0.
   */
  static int[] codes(String s) {
    int[] r = new int[s.length()];
    int n = 0, b = 0;
    for (char c : s.toCharArray()) {
      int k = "mpsz".indexOf(c);
      if (k >= 0) {
        // The suit letter sets a base of k * 16, so m1 is 1, p1 17, s1 33 and z1 49; "m123z5"
        // gives 1, 2, 3, 53.
        b = k * 16;
      } else {
        r[n++] = c == '.' ? 0 : b + c - '0';
      }
    }
    // The array was sized for every character, so it is cut to the n tile codes actually read.
    return Arrays.copyOf(r, n);
  }

  /**
   * Plays one hand with seat 0 dealing: hands are the seats' 13 tiles, draws the wall from the
   * dealer's 14th tile on ('.' keeps a filler wind). Each seat wins and pons whenever offered,
   * kanSeat kans first, else passes and discards its drawn tile, or its lowest one after a call.
   * The table resumes a saved hand with no recorded action, so it deals this wall unshuffled.
   */
  private Table play(Rule rule, int bonus, int ante, String draws, String... hands)
      throws Exception {
    int[] wall = new int[136];
    for (int i = 0; i < 136; i++) {
      // Filler cycles z1 to z4, so any slot that no hand or draw sets holds a wind.
      wall[i] = 49 + (i & 3);
    }
    for (int s = 0; s < 4; s++) {
      int[] h = codes(hands[s]);
      for (int j = 0; j < 13; j++) {
        // Tiles are dealt one per seat in turn, so seat s's j-th tile sits at j * 4 + s and the 13
        // rounds fill slots 0 to 51.
        wall[j * 4 + s] = h[j];
      }
    }
    int[] d = codes(draws);
    for (int j = 0; j < d.length; j++) {
      // Draws start at slot 52, the dealer's 14th; a '.' reads as 0 and keeps the filler.
      wall[52 + j] = d[j] > 0 ? d[j] : wall[52 + j];
    }
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(b);
    out.writeByte(1);
    for (int i = 0; i < 4; i++) {
      out.writeShort(250);
    }
    // ante and bonus are the fourth and fifth of these header bytes, in the order Table.read takes
    // them.
    out.write(new byte[] {8, 15, 0, (byte)ante, (byte)bonus});
    out.write(new byte[6]);
    for (int w : wall) {
      out.writeByte(w);
    }
    for (int i = 0; i < 4; i++) {
      new MatchStats().write(out);
    }
    final Table t = new Table(rule);
    t.read(new DataInputStream(new ByteArrayInputStream(b.toByteArray())));
    for (int i = 0; i < 4; i++) {
      final int p = i;
      t.addUser(new MahjongUser() {
        public void turn(int f, int replay) {
          Player pl = t.getPlayer(p);
          // The kan seat closes a kan at the first index canKan accepts whenever (f & 0x14) is
          // exactly 0x10.
          if (p == kanSeat && (f & 0x14) == 0x10) {
            int k = 0;
            while (!pl.canKan(k)) {
              k++;
            }
            t.postAct(p, Table.ACT_ANKAN, k);
            return;
          }
          t.postAct(p, (f & 4) != 0 ? Table.ACT_TSUMO : Table.ACT_DISCARD,
              pl.isTsumo() ? pl.getHandCnt() - 1 : 0);
        }

        public void discard(int f, int disc, int replay) {
          t.postAct(p, (f & 0x40) != 0 ? Table.ACT_RON
              : p == kanSeat && (f & 0x100) != 0 ? Table.ACT_MINKAN
              : (f & 0x80) != 0 ? Table.ACT_PON : Table.ACT_PASS, 0);
        }
      }, i);
    }
    final CountDownLatch end = new CountDownLatch(1);
    t.setMahjongEvent(new MahjongEventAdapter() {
      public void endGame(int r) {
        result = r;
        end.countDown();
      }
    });
    // As a daemon, a table thread that never ends cannot keep the JVM alive after the await times
    // out.
    t.setDaemon(true);
    t.start();
    assertTrue(end.await(10, TimeUnit.SECONDS));
    return t;
  }

  private static int[] balance(Table t) {
    return new int[] {t.getBalance(0), t.getBalance(1), t.getBalance(2), t.getBalance(3)};
  }

  private static String yaku(Hora h) {
    String s = "";
    for (int j = 0; j < h.getYakuCnt(); j++) {
      s += h.getYakuName(j) + " ";
    }
    return s + h.getFan() + "/" + h.getFu() + "/" + h.getMangan() + "/" + h.getHoraPnt();
  }

  @Test
  public void pinfuTsumo() throws Exception {
    // With no calls, draw slot 5 is seat 1's second draw, the s8 that completes the pinfu.
    Table t = play(new Rule(), 0, 0, ".....s8", JUNK, "m234p56799s23467", JUNK, JUNK);
    assertEquals("TSUMO PINFU 2/20/0/15", yaku(t.getPlayer(1).getHora()));
    // The dealer pays 7 and the other two 4 each: 7 + 4 + 4 = 15 points.
    assertArrayEquals(new int[] {-7, 15, -4, -4}, balance(t));
    Rule r = new Rule();
    r.changeTsumopin();
    // With this rule pinfu is not counted on tsumo, leaving 1 fan 30 fu.
    t = play(r, 0, 0, ".....s8", JUNK, "m234p56799s23467", JUNK, JUNK);
    assertEquals("TSUMO 1/30/0/11", yaku(t.getPlayer(1).getHora()));
  }

  @Test
  public void openTanyao() throws Exception {
    Table t = play(new Rule(), 0, 0, "m2...p8", JUNK, "m122456p3458s678", JUNK, JUNK);
    assertEquals("TANYAO 1/30/0/11", yaku(t.getPlayer(1).getHora()));
    Rule r = new Rule();
    r.setKuitan(false);
    // With kuitan off, the open hand has no yaku, so the hand runs out undrawn.
    play(r, 0, 0, "m2...p8", JUNK, "m122456p3458s678", JUNK, JUNK);
    assertEquals(Table.RESULT_HOANPAI, result);
  }

  @Test
  public void manganByFuRon() throws Exception {
    // 20 fu, 10 for a closed ron and 2 for the closed wait make 40: 4 fan 40 fu is a mangan.
    Table t = play(new Rule(), 1, 0, "m8", JUNK, "m22334456779z33", JUNK, JUNK);
    assertEquals("HONITSU IIPEIKOU 4/40/1/80", yaku(t.getPlayer(1).getHora()));
    // With bonus 1 the discarder pays 80 + 3 = 83, while horaPoint records only the 80.
    assertArrayEquals(new int[] {-83, 83, 0, 0}, balance(t));
    MatchStats won = t.getStats(1), lost = t.getStats(0);
    assertArrayEquals(new int[] {1, 1, 0, 80, 1, 1, 0}, new int[] {won.gameCnt, won.hora,
        won.hoju, won.horaPoint, won.yaku[Hora.Yaku.HONITSU.code()],
        won.yaku[Hora.Yaku.IIPEIKOU.code()], won.yaku[Hora.Yaku.TANYAO.code()]});
    assertArrayEquals(new int[] {1, 0, 1, 0}, new int[] {lost.gameCnt, lost.hora, lost.hoju,
        lost.horaPoint});
  }

  @Test
  public void tripletsThatAlsoReadAsRunsScoreAsTriplets() throws Exception {
    // m55 as the pair would read 567 678 678 (iipeikou); m88 keeps four concealed triplets.
    Table t = play(new Rule(), 0, 0, "m8", JUNK, "m5556667778p111", JUNK, JUNK);
    assertEquals("SUUANKOU 0/60/5/320", yaku(t.getPlayer(1).getHora()));
    assertArrayEquals(new int[] {-320, 320, 0, 0}, balance(t));
    t = play(new Rule(), 0, 0, ".....p5", JUNK, "p5566677788s567", JUNK, JUNK);
    assertEquals("TSUMO SANANKOU TANYAO 4/40/1/80", yaku(t.getPlayer(1).getHora()));
    assertArrayEquals(new int[] {-40, 80, -20, -20}, balance(t));
  }

  @Test
  public void doubleYakumanDealerTsumo() throws Exception {
    Table t = play(new Rule(), 2, 1, "p9", "m123p9z555666777", JUNK, JUNK, JUNK);
    assertEquals("DAISANGEN TENHOU 0/50/5/480", yaku(t.getPlayer(0).getHora()));
    // Bonus 2 takes 1 more per counter from each; the ante stick gives the winner 10.
    assertArrayEquals(new int[] {496, -162, -162, -162}, balance(t));
    Rule r = new Rule();
    r.changeWyakuman();
    t = play(r, 0, 0, "p9", "m123p9z555666777", JUNK, JUNK, JUNK);
    // With this rule the two yakuman count double, 6 for mangan and 960 points.
    assertEquals("DAISANGEN TENHOU 0/50/6/960", yaku(t.getPlayer(0).getHora()));
  }

  @Test
  public void paoPaysTsumo() throws Exception {
    Table t = play(new Rule(), 0, 0, "z5..6..7...s9", JUNK, "m123p234s9z556677", JUNK, JUNK);
    assertEquals("DAISANGEN 0/40/5/320", yaku(t.getPlayer(1).getHora()));
    // Seat 0 alone pays the whole 320 of this win.
    assertArrayEquals(new int[] {-320, 320, 0, 0}, balance(t));
    assertEquals(1, t.getStats(1).furo);
  }

  @Test
  public void shisanOnFirstDrawWithRule() throws Exception {
    Rule r = new Rule();
    r.change13puta();
    Table t = play(r, 0, 0, "z5", "m147p258s369z1235", JUNK, JUNK, JUNK);
    assertEquals("Y13PU 0/0/5/480", yaku(t.getPlayer(0).getHora()));
    // Without the rule the same hand is no win and the hand runs out.
    play(new Rule(), 0, 0, "z5", "m147p258s369z1235", JUNK, JUNK, JUNK);
    assertEquals(Table.RESULT_HOANPAI, result);
    // Completed on the second draw only; the first draws keep every hand unconnected.
    play(r, 0, 0, "m2222.z5", JUNK, "m147p258s369z1235", JUNK, JUNK);
    assertEquals(Table.RESULT_HOANPAI, result);
  }

  @Test
  public void fourKansOfOnePlayerGoOn() throws Exception {
    // Seat 1 kans its fourth 2m and the replacements 3p and 4s, then seat 2's drawn 5z as the
    // fourth kan: only four kans of different players abort the hand.
    kanSeat = 1;
    // ".m2z5" reads as three codes, so with the 79 fillers s4 and p3 land in slots 134 and 135,
    // the last two of the wall.
    Table t = play(new Rule(), 0, 0, ".m2z5" + ".".repeat(79) + "s4p3", JUNK,
        "m222p333s444z5556", JUNK, JUNK);
    assertEquals(4, t.getPlayer(1).getKanCnt());
    assertEquals(Table.RESULT_HOANPAI, result);
  }
}
