/*
 * Tests AI. A whole four-seat match is played through Seat wrappers that check each action the AI
 * posts against the offer flags before passing it to the table. The first hand is replayed once
 * and must end the same way. Small hands planted by reflection test single discard and call
 * choices, and recorded replay actions must be posted unchanged. Checks run on the table's thread
 * and collect failures in a synchronized list, which must be empty at the end.
 */
package com.obtatix.mahjong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

public class AITest {
  private final List<String> errors = new ArrayList<>();

  private synchronized void check(boolean ok, String what) {
    if (!ok) {
      errors.add(what);
    }
  }

  // Plays one seat through an AI, checking each answer before the table gets it.
  private class Seat implements MahjongUser, PostAct {
    final Table t;
    final int pos;
    final AI ai;
    /**
     * posts counts the AI's calls to postAct during one request; act and index keep the last one
     * posted.
     */
    int posts, act, index;

    Seat(Table t, int pos) {
      this.t = t;
      this.pos = pos;
      // Seats 0 and 1 pass 0 and seats 2 and 3 pass 200 as the fourth argument, so both settings
      // play in one match.
      ai = new AI(t, this, pos, pos < 2 ? 0 : 200, pos);
    }

    @Override
    public void postAct(int pl, int act, int index) {
      posts++;
      this.act = act;
      this.index = index;
    }

    @Override
    public void turn(int f, int replay) {
      Player p = t.getPlayer(pos);
      posts = 0;
      // The AI must post exactly once, during this call, before the answer is forwarded to the
      // table.
      ai.turn(f, replay);
      check(posts == 1, "turn posts " + posts);
      if (replay < 0) {
        // These checks apply only outside a replay (replay < 0). Flag 4 demands ACT_TSUMO. When (f
        // & 0x1c) is 8, the answer must be ACT_RICHI with an index that canRichi accepts.
        check((f & 4) == 0 || act == Table.ACT_TSUMO, "tsumo");
        check((f & 0x1c) != 8 || act == Table.ACT_RICHI && p.canRichi(index), "richi");
        // Once in riichi, unless a bit of 0x14 is offered, only discarding the drawn tile, the
        // last in hand, is accepted.
        check(p.getRichi() == 0 || (f & 0x14) != 0 ||
            act == Table.ACT_DISCARD && index == p.getHandCnt() - 1, "richi discard");
      }
      t.postAct(pos, act, index);
    }

    @Override
    public void discard(int f, int disc, int replay) {
      posts = 0;
      ai.discard(f, disc, replay);
      check(posts == 1, "discard posts " + posts);
      check(replay >= 0 || (f & 0x40) == 0 || act == Table.ACT_RON, "ron");
      t.postAct(pos, act, index);
    }
  }

  @Test
  public void playsWholeMatchAndReplaysAHand() throws Exception {
    final Table t = new Table(new Rule());
    final CountDownLatch end = new CountDownLatch(1);
    final int[] hands = new int[1];
    t.setMahjongEvent(new MahjongEventAdapter() {
      int phase, first;

      @Override
      public void endGame(int result) {
        check(result >= Table.RESULT_TSUMO && result <= Table.RESULT_4FONTSU, "result " + result);
        // phase 0 is the first hand: its result is kept and a replay starts. phase 1 is that
        // replay, which must be valid and end with the same result. Only hands outside the replay
        // are counted.
        if (phase == 1) {
          check(t.isReplayValid() && result == first, "replay");
        } else {
          hands[0]++;
        }
        // The first hand is replayed once.
        if (phase++ == 0) {
          first = result;
          t.startReplay();
        } else {
          t.nextGame();
        }
      }

      @Override
      public void endMatch(int place) {
        end.countDown();
      }
    });
    for (int i = 0; i < 4; i++) {
      t.addUser(new Seat(t, i), i);
    }
    t.start();
    assertTrue(end.await(300, TimeUnit.SECONDS));
    assertEquals("[]", errors.toString());
    int sum = 0;
    for (int i = 0; i < 4; i++) {
      sum += t.getStats(i).score;
      // Every seat's game count must equal the counted hands, so the replayed hand adds no games
      // to the stats.
      assertEquals(hands[0], t.getStats(i).gameCnt);
    }
    // Scores across the four seats must sum to zero.
    assertEquals(0, sum);
  }

  @Test
  public void postsTheRecordedAction() {
    final List<Integer> got = new ArrayList<>();
    AI ai = new AI(new Table(new Rule()), new PostAct() {
      @Override
      public void postAct(int pl, int act, int index) {
        got.addAll(Arrays.asList(pl, act, index));
      }
    }, 2, 0, 2);
    // Tsumo and ron are offered, yet the recorded discard and another seat's pass are posted.
    ai.turn(4, 7 << 6 | Table.ACT_DISCARD << 2 | 2);
    ai.discard(0x40, 5, 1);
    assertEquals(Arrays.asList(2, Table.ACT_DISCARD, 7, 2, Table.ACT_PASS, 0), got);
  }

  private int[] posted;

  // A table before its first hand with seat 0 holding tiles (the last one drawn).
  private Table deal(int... tiles) throws Exception {
    Table t = new Table(new Rule());
    // oldGame and the player array are set by reflection so a hand can be planted without dealing;
    // only seat 0 gets tiles.
    Field f = Table.class.getDeclaredField("oldGame");
    f.setAccessible(true);
    f.set(t, new GameData());
    f = Table.class.getDeclaredField("player");
    f.setAccessible(true);
    Player[] p = (Player[])f.get(t);
    for (int i = 0; i < 4; i++) {
      p[i] = new Player(t, i);
    }
    for (int i = 0; i < tiles.length - 1; i++) {
      p[0].deal(tiles[i]);
    }
    // The last tile is drawn rather than dealt, so seat 0 has 14 tiles and is at its turn.
    p[0].draw(tiles[tiles.length - 1]);
    return t;
  }

  private AI ai(Table t) {
    return new AI(t, new PostAct() {
      @Override
      public void postAct(int pl, int act, int index) {
        posted = new int[] {act, index};
      }
    }, 0, 0, 0);
  }

  @Test
  public void discardsTowardsReadyOrSafe() throws Exception {
    // 123456789m 55p 2s E, drawn 4s: the east (position 12) leaves it ready.
    Table t = deal(1, 2, 3, 4, 5, 6, 7, 8, 9, 21, 21, 34, 49, 36);
    ai(t).turn(8, -1);
    assertEquals("[3, 12]", Arrays.toString(posted));
    // Far from ready against a riichi: the only safe tile, the 2p at position 4, goes.
    t = deal(1, 2, 3, 5, 18, 19, 34, 35, 23, 38, 50, 52, 54, 55);
    t.getPlayer(1).addSafe(18);
    t.getPlayer(1).richi();
    ai(t).turn(0, -1);
    assertEquals("[1, 4]", Arrays.toString(posted));
  }

  @Test
  public void callsOnlyKeepingAYaku() throws Exception {
    Table t = deal(1, 2, 3, 5, 7, 18, 19, 36, 37, 50, 50, 53, 53);
    AI ai = ai(t);
    ai.discard(0x80, 53, -1);
    // 53 is z5, a dragon, so a pon of it keeps a yaku.
    assertEquals(Table.ACT_PON, posted[0]);
    // South is no value honour for seat 0 in the east round.
    ai.discard(0x80, 50, -1);
    assertEquals(Table.ACT_PASS, posted[0]);
  }
}
