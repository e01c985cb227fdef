/*
 * Runs one mahjong match on its own thread: run() plays hands until isOver() holds, then ranks the
 * seats and reports the final scores. Each hand in game() deals from a shuffled wall and then
 * alternates two phases: a turn phase for the acting seat, and a response phase in which other
 * seats may call the discard. Decisions arrive as packed ints that other threads post through
 * postAct into a small blocking queue. Every action read is logged in history, and updateSaveData
 * stores the start-of-hand game, wall, dice and that log, so read() can rebuild a hand by feeding
 * the log back through getAct. A replay reruns the stored hand from oldGame and notes whether the
 * moves diverge.
 */
package com.obtatix.mahjong;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;

public class Table extends Thread implements PostAct {
    private static final int STATE_PLAY = 1;
    private static final int STATE_END = 2;
    private int state;

    public static final int RESULT_TSUMO = 1;
    public static final int RESULT_RON = 2;
    public static final int RESULT_HOANPAI = 3;
    public static final int RESULT_9PAI = 4;
    public static final int RESULT_3RON = 5;
    public static final int RESULT_4RICH = 6;
    public static final int RESULT_4KAN = 7;
    public static final int RESULT_4FONTSU = 8;

    public static final int ACT_PASS = 0;
    public static final int ACT_DISCARD = 1;
    public static final int ACT_TSUMO = 2;
    public static final int ACT_RICHI = 3;
    public static final int ACT_ANKAN = 4;
    public static final int ACT_TAOPAI = 5;
    public static final int ACT_RON = 6;
    public static final int ACT_PON = 7;
    public static final int ACT_MINKAN = 8;
    public static final int ACT_CHI = 9;

    /**
     * Starting count per tile code, cloned and reduced by getTileLeft; its 56 entries cover codes
     * 0 through 55, the range the constructor's wall formula produces.
     */
    static final int[] cntBase = {0, 4, 4, 4, 4, 4, 4, 4, 4, 4,
            0, 0, 0, 0, 0, 0, 0, 4, 4, 4,
            4, 4, 4, 4, 4, 4, 0, 0, 0, 0,
            0, 0, 0, 4, 4, 4, 4, 4, 4, 4,
            4, 4, 0, 0, 0, 0, 0, 0, 0, 4,
            4, 4, 4, 4, 4, 4};

    private MahjongUser[] user = new MahjongUser[4];
    private MatchStats[] stats = new MatchStats[4];

    private boolean isResume;
    private volatile boolean isReplay;
    private boolean isReplayChanged;
    /**
     * One entry per addReplay call in a live hand; replayCnt is the position both when recording
     * and when comparing during a replay.
     */
    private int[] replayData = new int[200];
    private int replayCnt;
    /**
     * Tile codes in wall order: 0..51 are dealt, 52 is the dealer's first draw, live draws run
     * upward from 53, dora indicators sit at 122..126, ura indicators at 127..131, and kan
     * replacements are taken downward from 135.
     */
    private int[] wall = new int[136];
    /**
     * Drawn by nextInt(36); getWareme splits it into dice / 6 and dice % 6, each 0..5.
     */
    private int dice;
    private int chicha;

    private final Random random = new Random();
    private final Rule rule;

    private final Player[] player = new Player[4];
    private GameData curGame = new GameData();
    /**
     * Snapshot taken by backup() at the start of each hand; getters such as getGameCnt read it, so
     * they keep start-of-hand values while end() changes curGame.
     */
    private GameData oldGame;
    /**
     * Copy of curGame made after a live hand ends; run() continues from it unless a replay was
     * chosen.
     */
    private GameData nextGame;
    private CountDownLatch nextLatch;
    private MahjongEvent event;

    private int dealer;
    private int drawLeft;
    private int richCnt;
    private int kanCnt;
    private boolean is1st;

    private int turnPl;
    private int lastDisc;
    /**
     * Seat that acts next: the following seat after a discard, the caller when a call wins, and
     * still turnPl after a concealed kan, so that seat draws its own replacement.
     */
    private int nextPl;
    private int hanePl;
    private int horaCnt;
    private boolean isRin;
    private boolean is4kan;
    private boolean[] beOpen;
    private int[] score = new int[4];
    /**
     * Point changes of the current hand, added to curGame.point by end().
     */
    private int[] balance;
    /**
     * Actions read in live play; hCnt is how many entries are committed, and hPtr is the read or
     * write position within them.
     */
    private int[] history = new int[200];
    private int hCnt;
    private int hPtr;
    private volatile boolean cancelFlag;
    private int[] rank = new int[4];

    /**
     * Capacity 4, and postAct uses offer, so a post made while four are already waiting is dropped
     * instead of blocking the poster.
     */
    private BlockingQueue<Integer> queue = new ArrayBlockingQueue<Integer>(4);
    /**
     * Starts at count zero, so checkPause returns at once; pauseGame swaps in a count-one latch
     * that resumeGame releases.
     */
    private CountDownLatch pauseLatch = new CountDownLatch(0);

    /**
     * Built outside the lock and swapped in under saveLock, so write() on another thread never
     * sees a half-built array.
     */
    private byte[] saveData;
    private Object saveLock = new Object();

    public Table(Rule rule) {
        this.rule = rule;

        for (int i = 0; i < wall.length; i++) {
            // Gives four copies of each code: i = 0..3 gives 1 and i = 35 gives 9; i = 36 jumps to
            // 17 because i / 36 adds 7 per block of 36; i = 135 gives 33 + 21 + 1 = 55.
            wall[i] = i / 4 + i / 36 * 7 + 1;
        }

        // & 3 keeps the low two bits, so chicha is 0..3 even when nextInt returns a negative
        // value.
        chicha = random.nextInt() & 3;
        for (int i = 0; i < 4; i++) {
            curGame.point[i] = rule.getPoint();
            stats[i] = new MatchStats();
        }
        curGame.maxGame = rule.isTonpu() ? 4 : 8;
        // 15 sets bits 0..3, one per seat; end() clears a seat's bit when that seat wins a hand.
        curGame.yakitori = 15;

        // Starting at maxGame - 1 leaves a single game before isOver's count check applies.
        if (rule.is1Game()) curGame.gameCnt = curGame.maxGame - 1;
        // state is still 0 here, so the snapshot writes curGame; oldGame has not been created yet.
        updateSaveData();
    }

    public void setMahjongEvent(MahjongEvent event) {
        this.event = event;
    }

    public Rule getRule() {
        return rule;
    }

    public void addUser(MahjongUser user, int pos) {
        this.user[pos] = user;
    }

    public void run() {
        while (!isOver()) {
            // A fresh latch for each hand; after game() the thread waits on it until startReplay
            // or nextGame counts it down.
            nextLatch = new CountDownLatch(1);
            cancelFlag = false;

            game();

            try {
                nextLatch.await();
            } catch (InterruptedException e) {
            }

            // A replay restarts from the start-of-hand snapshot; otherwise play continues from the
            // state end() stored.
            curGame = isReplay ? oldGame.clone() : nextGame;
        }

        // Seats are listed starting from chicha, and the sort below swaps only on strictly lower
        // points, so tied seats keep this order and the one nearer chicha ranks higher.
        int[] tmp = new int[4];
        for (int i = 0; i < 4; i++) {
            tmp[i] = (i + chicha) % 4;
        }
        for (int i = 3; i > 0; i--) {
            for (int j = 0; j < i; j++) {
                if (curGame.point[tmp[j]] < curGame.point[tmp[j + 1]]) {
                    int t = tmp[j];
                    tmp[j] = tmp[j + 1];
                    tmp[j + 1] = t;
                }
            }
        }
        for (int i = 1; i < 4; i++) {
            // Example: 250 points gives (250 + 10004) / 10 = 1025, plus uma, minus 1030, i.e. uma
            // - 5; integer division drops the remainder.
            score[tmp[i]] = (curGame.point[tmp[i]] + 10004) / 10 + rule
                    .getUma(i) - 1030;
            // The top seat's score is not computed from its points: it receives minus the sum of
            // the other three, so from a zeroed array the four scores total zero.
            score[tmp[0]] -= score[tmp[i]];
        }
        for (int i = 0; i < 4; i++) {
            rank[tmp[i]] = i;
        }

        for (int i = 0; i < stats.length; i++) {
            stats[i].endMatch(rank[i], score[i]);
        }
        updateSaveData();

        // The listener is told only seat 0's final rank.
        event.endMatch(rank[0]);
    }

    /**
     * Moves points from seat 0 with a zero sum: as dealer it pays 120, 40 to each other seat;
     * otherwise it pays 80, each other seat gets 20, and the dealer gets 20 more, 40 in total.
     */
    public void penalize() {
        if (getDealer() == 0) {
            curGame.point[0] += -120;
            for (int i = 1; i < 4; i++) {
                curGame.point[i] += 40;
            }
        } else {
            curGame.point[0] += -80;
            for (int i = 1; i < 4; i++) {
                curGame.point[i] += 20;
            }
            curGame.point[getDealer()] += 20;
        }
    }

    public void fixMatch(int topSeat) {
        curGame.gameCnt = 8;
        int point = 400;
        // Points go 400, 300, 200, 100 starting at topSeat and stepping pl + 3, i.e. backwards
        // through the seats. gameCnt 8 is set before the thread starts.
        for (int i = 0, pl = topSeat; i < 4; i++) {
            curGame.point[pl] = point;
            point -= 100;
            pl = (pl + 3) % 4;
        }
        start();
    }

    /**
     * Acts only while a replay runs or a hand has ended; it cancels any running replay, marks the
     * next hand as a replay and releases run() to restart from oldGame.
     */
    public void startReplay() {
        if (isReplay || state == STATE_END) {
            cancelReplay();
            isReplay = true;
            state = 0;
            nextLatch.countDown();
        }
    }

    /**
     * Same gate as startReplay, but releases run() to continue live from nextGame.
     */
    public void nextGame() {
        if (isReplay || state == STATE_END) {
            cancelReplay();
            isReplay = false;
            state = 0;
            nextLatch.countDown();
        }
    }

    public boolean isReplayValid() {
        return isReplay && !isReplayChanged;
    }

    private void cancelReplay() {
        if (isReplay) {
            cancelFlag = true;
            // Offering 0 wakes a getAct blocked in queue.take(); the isEmpty check avoids queuing
            // a second wake-up.
            if (queue.isEmpty()) queue.offer(0);
        }
    }

    /**
     * Live play records each action. During a replay each action is compared with the recorded
     * one; the first mismatch sets isReplayChanged, and nothing after it is compared.
     */
    private void addReplay(int act) {
        if (!isReplay) {
            replayData[replayCnt++] = act;
        } else if (!isReplayChanged) {
            if (replayData[replayCnt++] != act) isReplayChanged = true;
        }
    }

    private int getReplay() {
        // Peeks at the next recorded action without advancing; -1 means no hint, either outside a
        // replay or after it diverged.
        return isReplayValid() ? replayData[replayCnt] : -1;
    }

    @Override
    public void postAct(int pl, int act, int index) {
        // Packs the seat into bits 0-1, the action code into bits 2-5 and the index from bit 6 up:
        // seat 2, ACT_PON and index 3 give 192 + 28 + 2 = 222.
        queue.offer((index << 6) | (act << 2) | pl);
    }

    private void flush() {
        // Drops posts left from an earlier prompt so they are not read as answers to the next one.
        queue.clear();
    }

    /**
     * While resuming, actions come from the saved history. Otherwise it blocks on the queue and
     * stores what it takes at hPtr. A cancel or an interrupt returns 0 without touching history.
     */
    private int getAct() {
        int act;
        if (isResume) {
            act = history[hPtr++];
        } else {
            try {
                if (cancelFlag)
                    act = 0;
                else
                    return history[hPtr++] = queue.take();
            } catch (InterruptedException e) {
                act = 0;
            }
        }
        return act;
    }

    public void delay(int n) {
        if (n > 0) {
            try {
                sleep(n);
            } catch (InterruptedException e) {
            }
        }
    }

    public void pauseGame() {
        pauseLatch = new CountDownLatch(1);
    }

    public void resumeGame() {
        pauseLatch.countDown();
    }

    private void checkPause() {
        try {
            pauseLatch.await();
        } catch (InterruptedException e) {
        }
    }

    /**
     * Reads fields in exactly the order updateSaveData writes them. backup() makes the loaded game
     * oldGame, and a saved mid-hand state sets isResume, so the next game() replays the history
     * silently before switching to live input.
     */
    public void read(DataInputStream in) throws IOException {
        state = in.readByte();
        curGame.read(in);
        chicha = in.readShort();
        dice = in.readShort();
        hCnt = in.readShort();
        for (int i = 0; i < 136; i++) {
            wall[i] = in.readByte();
        }
        for (int i = 0; i < hCnt; i++) {
            history[i] = in.readShort();
        }
        for (int i = 0; i < 4; i++) {
            stats[i] = new MatchStats(in);
        }

        backup();
        // isResume is set only after this call, so this rebuilds the snapshot from what was just
        // read.
        updateSaveData();
        if (state == STATE_PLAY) isResume = true;
    }

    public void write(DataOutputStream out) throws IOException {
        synchronized (saveLock) {
            if (saveData != null) out.write(saveData);
        }
    }

    private void updateSaveData() {
        // Skipped while resuming or replaying, so the stored snapshot stays at the last live
        // point.
        if (isResume || isReplay) return;

        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(data);
        try {
            out.writeByte(state);
            // Mid-hand it writes the start-of-hand oldGame, because the hand is rebuilt by
            // replaying history from that point; between hands curGame already holds the result.
            if (state == STATE_PLAY) {
                oldGame.write(out);
            } else {
                curGame.write(out);
            }
            out.writeShort(chicha);
            out.writeShort(dice);
            out.writeShort(hCnt);

            for (int i = 0; i < 136; i++) {
                out.writeByte(wall[i]);
            }
            for (int i = 0; i < hCnt; i++) {
                out.writeShort(history[i]);
            }
            for (int i = 0; i < 4; i++) {
                stats[i].write(out);
            }

            out.close();
        } catch (IOException e) {
        }

        synchronized (saveLock) {
            saveData = data.toByteArray();
        }
    }

    private void backup() {
        oldGame = curGame.clone();
    }

    public boolean is2Fan() {
        return rule.is2fan() && getBonusCnt() >= 5;
    }

    public Player getPlayer(int n) {
        return player[n];
    }

    public int getWareme() {
        // Example: dice 7 gives 1 + 1 + 1 = 3 added to dealer, then reduced mod 4 by & 3.
        return (dealer + (dice / 6) + (dice % 6) + 1) & 3;
    }

    public int getTurnPl() {
        return turnPl;
    }

    public int getGameCnt() {
        return oldGame.gameCnt;
    }

    public int getAnteCnt() {
        return oldGame.anteCnt;
    }

    public int getBonusCnt() {
        return oldGame.bonusCnt;
    }

    public int getDealer() {
        return dealer;
    }

    public int getDice() {
        return dice;
    }

    public int getChicha() {
        return chicha;
    }

    public int getDrawLeft() {
        return drawLeft;
    }

    public int getDoraCnt() {
        return rule.isKandora() ? kanCnt + 1 : 1;
    }

    public int getUraCnt() {
        return !rule.isUradora() ? 0
                : rule.isKanura() ? kanCnt + 1 : 1;
    }

    public int getDoraInd(int n) {
        return wall[n + 122];
    }

    public int getUraInd(int n) {
        return wall[n + 127];
    }

    public int getPoint(int pl) {
        return curGame.point[pl];
    }

    public int getBalance(int pl) {
        return balance[pl];
    }

    public boolean isYakitori(int pl) {
        return (curGame.yakitori & (1 << pl)) != 0;
    }

    /**
     * Has a side effect: past the last game with no seat at the threshold, it extends maxGame by 4
     * and returns false, so run() plays on until a seat reaches the threshold or isDobon holds.
     */
    public boolean isOver() {
        if (isDobon()) return true;

        if (curGame.gameCnt >= curGame.maxGame) {
            for (int i = 0; i < 4; i++) {
                if (curGame.point[i] >= rule.getThreshold()) {
                    return true;
                }
            }
            curGame.maxGame += 4;
            return false;
        } else
            return false;
    }

    public boolean isDobon() {
        if (rule.isDobon()) {
            for (int i = 0; i < 4; i++) {
                if (curGame.point[i] < 0) return true;
            }
        }

        return false;
    }

    public MatchStats getStats(int seat) {
        return stats[seat];
    }

    public int getHoraPlayer() {
        return nextPl;
    }

    public int getHanePlayer() {
        return hanePl;
    }

    public int getHoraCnt() {
        return horaCnt;
    }

    public boolean beOpen(int n) {
        return beOpen[n];
    }

    public boolean isDora(int n) {
        for (int i = 0; i < getDoraCnt(); i++) {
            if (n == getDora(getDoraInd(i))) return true;
        }

        return false;
    }

    static int getDora(int n) {
        // Codes 55 and 52 wrap to 53 and 49. Other codes keep their high bits and step the low
        // four bits, wrapping after 9: 9 becomes 0 + 0 + 1 = 1, and 17 becomes 16 + 1 + 1 = 18.
        return n == 55 ? 53 : n == 52 ? 49 :
                (n & 0x30) + ((n & 0xf) % 9) + 1;
    }

    int[] getTileLeft() {
        // Subtracts every shown dora indicator (kanCnt + 1 of them), then lets each player
        // subtract the tiles it can see.
        int[] cnt = cntBase.clone();
        for (int i = 0; i <= kanCnt; i++) {
            cnt[getDoraInd(i)]--;
        }
        for (Player p : player) {
            p.count(cnt);
        }

        return cnt;
    }

    boolean isRin() {
        return isRin;
    }

    boolean is1st() {
        return is1st;
    }

    boolean canKan() {
        // Allows a kan while live draws remain and fewer than four kans exist, or a fifth when one
        // seat owns all four.
        return drawLeft > 0 && (kanCnt < 4 || is4kan && kanCnt == 4);
    }

    int getRichiCnt() {
        return richCnt;
    }

    int[] getBalance() {
        return balance;
    }

    int pinch() {
        // Checks the drawn-hand cases in priority order and returns 0 when none applies.
        int res = 0;
        if (drawLeft == 0) {
            res = RESULT_HOANPAI;
        } else if (kanCnt == 4 && !is4kan) {
            res = RESULT_4KAN;
        } else if (richCnt == 4) {
            res = RESULT_4RICH;
        } else if (is1st && drawLeft == 66 && (lastDisc >= 49 && lastDisc <= 52)) {
            for (int p = 0; p < 4; p++)
                if (lastDisc != (player[p].getDisc(0) & 0x3f)) return res;

            return RESULT_4FONTSU;
        }

        return res;
    }

    /**
     * Returns false when a replay is cancelled mid-hand, otherwise end()'s result; resumed and
     * replayed hands reuse the stored dice and wall.
     */
    private boolean game() {
        backup();

        hPtr = 0;
        replayCnt = 0;
        isReplayChanged = false;

        if (!isResume && !isReplay) {
            hCnt = 0;
            dice = random.nextInt(36);
            // Each position i swaps with a random one from i to 135, a Fisher-Yates shuffle.
            for (int i = 0; i < 136; i++) {
                int j = i + random.nextInt(136 - i);
                int k = wall[i];
                wall[i] = wall[j];
                wall[j] = k;
            }
        }

        for (int i = 0; i < 4; i++) {
            player[i] = new Player(this, i);
            for (int j = 0; j < 13; j++) {
                // Deals round-robin from wall 0..51: seat i gets every fourth tile starting at
                // index i.
                player[i].deal(wall[j * 4 + i]);
            }
        }
        richCnt = 0;
        kanCnt = 0;
        is1st = true;
        isRin = false;
        is4kan = false;

        beOpen = new boolean[4];
        balance = new int[4];
        nextPl = dealer = (chicha + curGame.gameCnt) % 4;
        player[dealer].draw(wall[52]);
        // 69 live draws remain after the dealer's first tile at index 52.
        drawLeft = 69;
        int result = 0;
        state = STATE_PLAY;

        if (!isResume) event.newGame(isReplay);
        loop:
        for (; ; ) {
            updateSaveData();
            turnPl = nextPl;
            flush();

            // Once the saved history is used up, play switches to live input, and listeners get
            // the hand start they were not sent while resuming.
            if (isResume && (hPtr == hCnt)) {
                isResume = false;
                event.newGame(isReplay);
            }

            if (!isResume) {
                checkPause();
                event.startTurn(turnPl);
                user[turnPl].turn(player[turnPl].actTurn(), getReplay());
            }

            int lastAct = 0;
            boolean toRichi = false;
            boolean toChan = false;
            int act = getAct();
            if (cancelFlag) return false;
            if (!isResume) {
                checkPause();
                // Marks every action read so far as committed history.
                hCnt = hPtr;
            }
            addReplay(act);

            switch ((act >> 2) & 0xf) {
                case ACT_TSUMO:
                    result = RESULT_TSUMO;
                    action(act);
                    break loop;
                // No break: a riichi falls through into the discard code with toRichi set.
                case ACT_RICHI:
                    toRichi = true;
                    action(act);
                default:
                    // Pass, discard and any other code discard the tile at the index in bits 6 up,
                    // and every seat records it through addSafe.
                    if (!isResume) event.discarding(turnPl, act >> 6);
                    lastDisc = player[turnPl].discard(act >> 6, toRichi);
                    for (int i = 0; i < 4; i++) {
                        player[i].addSafe(lastDisc);
                    }
                    isRin = false;
                    nextPl = (turnPl + 1) % 4;
                    break;
                case ACT_ANKAN:
                    action(act);
                    isRin = true;
                    quench();
                    lastDisc = player[turnPl].getHand(act >> 6);
                    // toChan reports whether the concealed kan can be robbed, which decides
                    // whether the response phase runs.
                    toChan = player[turnPl].ankan(act >> 6);
                    break;
                case ACT_TAOPAI:
                    result = RESULT_9PAI;
                    action(act);
                    break loop;
            }

            int max = 0;
            // a concealed kan that nobody can rob goes straight to the replacement draw
            if (!isRin || toChan) {
                updateSaveData();
                if (isResume && (hPtr == hCnt)) {
                    isResume = false;
                    event.newGame(isReplay);
                }

                // rc counts seats whose offer carries bit 0x40, the flag the ron handling below
                // keeps.
                int[] lstAct = new int[4];
                int rc = 0;
                horaCnt = 0;
                flush();
                if (!isResume) {
                    checkPause();
                    event.startDiscard(lastDisc, toChan);
                }
                for (int i = 0; i < 4; i++) {
                    lstAct[i] = player[i].actDisc(turnPl, lastDisc, toChan);
                    if (!isResume && lstAct[i] != 0) {
                        int replay = getReplay();
                        user[i].discard(lstAct[i], lastDisc,
                                replay == -1 || i == (replay & 3) ? replay : i);
                    }
                    if ((lstAct[i] & 0x40) != 0) rc++;
                }

                while ((lstAct[0] | lstAct[1] | lstAct[2] | lstAct[3]) != 0) {
                    act = getAct();
                    if (cancelFlag) return false;
                    // Clears the answering seat's offer; the loop ends when no seat has an offer
                    // left.
                    lstAct[act & 3] = 0;

                    if ((act & 0x3c) == ACT_RON << 2) {
                        action(act);
                        result = RESULT_RON;

                        hanePl = act & 3;
                        // A third ron ends the hand as RESULT_3RON. On a second ron, hanePl ends
                        // as the winner farther after turnPl, since nextPl holds the first winner
                        // and the priority check below moves nextPl to the nearer one.
                        if (++horaCnt == 3) result = RESULT_3RON;
                        else if (horaCnt == 2 && (hanePl + 4 - turnPl) % 4 < (nextPl + 4 - turnPl) % 4)
                            hanePl = nextPl;
                    } else {
                        // Any answer other than ron, a pass included, resets rc.
                        rc = 0;
                    }
                    // A pass cannot become the chosen call.
                    if ((act & 0x3c) == 0) continue;

                    // A lower action code wins, so ron beats pon, minkan and chi. Equal codes go
                    // to the seat nearer after turnPl: with turnPl 1, seat 2 at distance 1 beats
                    // seat 0 at distance 3.
                    if (lastAct == 0 ||
                            (act & 0x3c) < (lastAct & 0x3c) ||
                            ((act & 0x3c) == (lastAct & 0x3c) &&
                                    ((act & 3) + 4 - turnPl) % 4 < ((lastAct & 3) + 4 - turnPl) % 4)) {
                        lastAct = act;
                        nextPl = lastAct & 3;
                    }
                    for (int i = 0; i < 4; i++) {
                        lstAct[i] &= ~0x1e00;
                        // Once a ron is chosen, seats without the ron flag are cleared. Without
                        // double ron, unless rc is still 3, seats farther after turnPl than the
                        // chosen winner are cleared too.
                        if ((lastAct & 0x3c) == ACT_RON << 2 &&
                                (((lstAct[i] & 0x40) == 0) ||
                                        (!rule.isWron() && rc != 3 &&
                                                (((lastAct & 3) + 4 - turnPl) % 4 < (i + 4 - turnPl) % 4))))
                            lstAct[i] = 0;
                    }
                }
                if (!isResume) {
                    checkPause();
                    hCnt = hPtr;
                }
                addReplay(lastAct);

                // A ron ends the hand before the riichi takes effect, so a riichi discard that is
                // won off stakes no bet.
                if (result > 0) {
                    break;
                }
                if (toRichi) {
                    player[turnPl].richi();
                    curGame.point[turnPl] -= 10; //riichi bet
                    richCnt++;
                    curGame.anteCnt++;
                }
                max = lastAct;

                if (max > 0) {
                    if ((max & 0x3c) == ACT_MINKAN << 2) isRin = true;
                    quench();
                    // The caller takes the discard from the discarder's pond and exposes it with
                    // the tiles at the index in bits 6 up.
                    player[nextPl].expose(max >> 2 & 0xf, lastDisc, max >> 6,
                            player[turnPl].removeDisc());
                    action(max);
                }

                // The drawn-hand checks run only after a discard or call has settled.
                if ((result = pinch()) != 0) break;
                if (drawLeft == 66) is1st = false;
            }

            // After a pon or chi the caller discards next without drawing; every other case draws
            // a tile.
            if ((max & 0x3c) != ACT_PON << 2 && (max & 0x3c) != ACT_CHI << 2) {
                if (isRin) {
                    if (kanCnt == 4) {
                        result = RESULT_4KAN;
                        break;
                    }

                    // is4kan is set only when one player owns all four kans; the kan's owner is
                    // nextPl, who on an open kan is not the discarder turnPl. canKan then still
                    // allows one more, and a fifth kan call ends the hand as RESULT_4KAN.
                    if (++kanCnt == 4 && player[nextPl].getKanCnt() == 4) {
                        is4kan = true;
                    }
                    // Replacements come from the wall end: the first kan draws wall[135], the
                    // fourth wall[132].
                    player[nextPl].draw(wall[136 - kanCnt]);
                } else {
                    // Live draws run upward: with kanCnt 0 and drawLeft 69 this is wall[53]. A kan
                    // raises kanCnt and lowers drawLeft by one each, so the next live index stays
                    // the same.
                    player[nextPl].draw(wall[122 - kanCnt - drawLeft]);
                }

                drawLeft--;
            }
        }
        // A resumed hand whose saved history ran to its very end switches to live here, so the
        // listener still gets newGame.
        if (isResume) {
            isResume = false;
            event.newGame(isReplay);
        }

        return end(result);
    }

    /**
     * Results from RESULT_HOANPAI up are draws: they open hands and add a bonus count. Lower
     * results are wins: they score the winner and move the game on unless the dealer won.
     */
    private boolean end(int result) {
        if (result >= RESULT_HOANPAI) {
            int c = 0;
            switch (result) {
                case RESULT_HOANPAI:
                    for (int i = 0; i < 4; i++) {
                        if (player[i].isCheck()) {
                            c++;
                            beOpen[i] = true;
                        } else if (i == dealer && (curGame.gameCnt < 4 || rule.isNanba())) curGame.gameCnt++;
                    }
                    if (rule.isNoten() && c >= 1 && c <= 3) {
                        for (int i = 0; i < 4; i++) {
                            // 30 is split between the two groups: c = 1 gives +30 and -10 for each
                            // of three, c = 2 gives ±15, and c = 3 gives +10 and -30.
                            balance[i] += player[i].isCheck() ? 30 / c : -30 / (4 - c);
                        }
                    }
                    break;
                case RESULT_9PAI:
                    beOpen[turnPl] = true;
                    break;
                case RESULT_3RON:
                    for (int i = 0; i < 4; i++) {
                        if (i == turnPl) continue;
                        beOpen[i] = true;
                    }
                    break;
                case RESULT_4RICH:
                    for (int i = 0; i < 4; i++) {
                        beOpen[i] = true;
                    }
                    break;
                default:
                    break;
            }
            curGame.bonusCnt++;
        } else {
            beOpen[nextPl] = true;
            // The first winner collects the ante and bonus counts; with double ron the second
            // winner is scored with neither.
            player[nextPl].getHora().calScore(curGame.anteCnt, curGame.bonusCnt);
            curGame.yakitori &= ~(1 << nextPl);
            curGame.anteCnt = 0;
            if (result == RESULT_RON && rule.isWron() &&
                    horaCnt == 2) player[hanePl].getHora().calScore(0, 0);

            if (nextPl == dealer) {
                curGame.bonusCnt++;
                // A dealer win keeps the deal unless isSuddenDeath ends the match on it.
                if (isSuddenDeath()) curGame.gameCnt++;
            } else {
                curGame.bonusCnt = 0;
                curGame.gameCnt++;
            }
        }
        for (int i = 0; i < 4; i++) {
            curGame.point[i] += balance[i];
        }
        state = STATE_END;
        // A replay leaves stats, the save and nextGame untouched, so the match later continues
        // from the live result.
        if (!isReplay) {
            for (int i = 0; i < stats.length; i++) {
                stats[i].update(result, this, i);
            }
            updateSaveData();
            nextGame = curGame.clone();
        }
        event.endGame(result);

        return true;
    }

    /**
     * True only in the last scheduled game, when the winner's new total reaches the threshold and
     * is strictly above every other seat's.
     */
    private boolean isSuddenDeath() {
        boolean sudden = false;
        int topPoint = curGame.point[nextPl] + balance[nextPl];

        if (rule.isSudden() && curGame.gameCnt == curGame.maxGame - 1 &&
                topPoint >= rule.getThreshold()) {
            for (int i = 0; i < 4; i++) {
                if (i == nextPl) continue;
                if (curGame.point[i] + balance[i] >= topPoint) return sudden;
            }
            sudden = true;
        }

        return sudden;
    }

    private void quench() {
        // Any call or kan ends the uninterrupted first round, and each player clears its own
        // first-round state.
        is1st = false;
        for (int i = 0; i < 4; i++) {
            player[i].quench();
        }
    }

    private void action(int act) {
        if (!isResume) event.action(act & 3, act >> 2 & 0xf);
    }
}
