/*
 * Runs the on-screen mahjong table for seat 0, the human player. Table sends game callbacks
 * through the MahjongEvent and MahjongUser methods. updateTable rebuilds a sorted set of Tile
 * sprites from Table state, and update paints that set with overlays such as balloons, results and
 * point panels. turn and discard set the phase and the action buttons, and touches are routed by
 * phase to turnUI or discardUI, which keep bitmasks of lifted hand tiles and answer with
 * table.postAct. Replay data and the teacher AI only mark suggested moves through setReplayAct,
 * while a single-thread timer toggles blinking and plays delayed voices, so the tile set is built
 * and drawn under the object's lock.
 */
package com.obtatix.goku;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.obtatix.android.GameButton;
import com.obtatix.android.GameScreen;
import com.obtatix.android.GameToggleButton;
import com.obtatix.android.TouchListner.Event;
import com.obtatix.mahjong.AI;
import com.obtatix.mahjong.Hora;
import com.obtatix.mahjong.MahjongEvent;
import com.obtatix.mahjong.MahjongUser;
import com.obtatix.mahjong.Player;
import com.obtatix.mahjong.PostAct;
import com.obtatix.mahjong.Table;

import java.util.Formatter;
import java.util.Random;
import java.util.TreeSet;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Implements both callback interfaces, so one object receives table events and is asked for seat
 * 0's decisions; the decisions made here go back through table.postAct(0, act, arg).
 */
public class TableScreen extends GameScreen implements MahjongEvent, MahjongUser
{
	/**
	 * Seat 0's hand starts at x 8, y 605.
	 */
	private static final int HAND_POS_X = 8;
	private static final int HAND_POS_Y = 605;
	/**
	 * Each hand tile is 75 px wide, which matches the 26 + 49 px step that updateTable uses for
	 * seat 0.
	 */
	private static final int HAND_SIZE_X = 75;
	/**
	 * Action buttons are laid out right to left from x 690, 110 px apart, on row y 470.
	 */
	private static final int ACTION_X = 690;
	private static final int ACTION_Y = 470;
	private static final int ACTION_INTERVAL = 110;
	/**
	 * Milliseconds passed to table.delay: 900 while a call balloon is shown, 120 for short pauses
	 * after discards and seat 0's own plain acts.
	 */
	private static final int ACTION_DELAY = 900;
	private static final int DELAY = 120;
	/**
	 * Top-left corner of each seat's panel, indexed by seat 0 to 3; balloon, voice and result
	 * windows are placed relative to these.
	 */
	private static final int[][] pos = {{410,480},{760,270},{410,60},{60,270}};
	/**
	 * INIT lasts until the first newGame; TURN and DISCARD wait for seat 0's input; IDLE follows
	 * initUI and every posted act; RESULT is set at the end of endGame and POSTMATCH in endMatch.
	 */
	private enum Phase{INIT,IDLE,TURN,DISCARD,RESULT,PREMATCH,POSTMATCH};
	private final Random rand = new Random();
	private final TileBitmap tileBitmap;
	private final TenBitmap tenBitmap;
	private final TenSound sound;
	private final TenActivity game;
	private final LandScreen landScreen;
	private final HelpScreen helpScreen;
	private final TenToggleButton pointButton;
	private final TenToggleButton landButton;
	private final TenToggleButton helpButton;
	private final TenToggleButton directButton;
	private final TenToggleButton teachButton;
	private final TenToggleButton autoButton;
	private final TenToggleButton openButton;
	private final TenToggleButton richiButton;
	private final TenToggleButton kanButton;
	private final TenButton replayButton;
	private final TenButton tsumoButton;
	private final TenButton taopaiButton;
	private final TenButton ronButton;
	private final TenButton nextButton;
	private final TenButton endButton;
	private final TenButton finishButton;
	private final TenButton passButton;
	private final TenButton playButton;
	/**
	 * One worker thread runs both the repeating blink task and the delayed hora voice.
	 */
	private final ScheduledThreadPoolExecutor timer;
	private Table table;
	private AI autoAI;
	private AI teacher;
	private Future<?> timerTask;
	private final GameMode mode;
	private Phase phase = Phase.INIT;
	/**
	 * The sprite that disappears on alternate blink ticks; updateTable chooses it on each rebuild.
	 */
	private Tile blinkTile;
	/**
	 * Replaced on each updateTable call and read by update, both inside synchronized(this).
	 */
	private TreeSet<Tile> tileSet;
	private int handCnt;
	/**
	 * Index of the hand tile under the finger, or -1 when none is held.
	 */
	private int selTile;
	/**
	 * Bitmask over hand indices of tiles drawn lifted; bit i is slot i.
	 */
	private int upTile;
	private int drawLeft;
	/**
	 * Bitmask of hand slots that cannot be chosen for the richi or kan being prepared.
	 */
	private int offTile;
	/**
	 * Bitmask of hand slots marked as the replay or teacher suggestion.
	 */
	private int replayTile;
	/**
	 * Chi shape 0 to 2 chosen in discardUI; it stays 0 for acts 7 and 8 and is posted as the act
	 * argument.
	 */
	private int sel;
	/**
	 * Call prepared in discardUI (7, 8 or 9) and posted when the finger lifts on the same tile; 0
	 * means nothing is prepared.
	 */
	private int act;
	/**
	 * Slot of an opponent's hand drawn as the leaving discard, or -1 outside discarding.
	 */
	private int discarding = -1;
	private boolean isAction;
	private boolean isBalance;
	/**
	 * True after a press in the pond area; the next lift acts on it.
	 */
	private boolean isHoCatched;
	private boolean isReplay;
	private boolean isFuriten;
	/**
	 * Written by the timer thread and read while drawing, hence volatile.
	 */
	private volatile boolean isBlink;
	private volatile boolean toBlink;
	/**
	 * endGame's code: 0 during play, 1 and 2 lead to the hora display, and 3 and above index
	 * nogame_name from 3.
	 */
	private int result;
	private int actAct;
	private int actPlayer;
	/**
	 * Option bits from Table: 0x4 tsumo, 0x8 richi, 0x10 kan, 0x20 taopai, 0x40 ron, 0x80 and
	 * 0x100 pon and discard kan, 0x200 chi, with 0x400, 0x800 and 0x1000 the three chi shapes.
	 */
	private int actFlag;
	/**
	 * Recorded move packed as arg<<6 | act<<2, or negative when there is none.
	 */
	private int replayAct;
	private boolean toChan;
	/**
	 * Value of the discard currently offered to seat 0, or the one just played.
	 */
	private int disc;
	/**
	 * Set in startTurn; discarding measures its minimum pause from it.
	 */
	private long turnStart;

    /**
     * Creates each button once; later phases only add and remove them from the screen.
     */
    public TableScreen(final TenActivity game)
	{
        super(game);
        this.game = game;
        mode = game.getMode();
        tenBitmap = game.getTenBitmap();
        sound = game.getSound();
        tileBitmap = new TileBitmap(game);
        // Static hook: every Tile drawn afterwards takes its images from this bitmap.
        Tile.setTileBitmap(tileBitmap);
        helpScreen = new HelpScreen(game);
        landScreen = new LandScreen(game, mode.getCurrentLand(), true);
        pointButton = new TenToggleButton(
        		game.getResources().getString(R.string.point), 1071, 5, 0);
        landButton = new TenToggleButton(
        		game.getResources().getString(R.string.score), 1071, 95, 0);
        helpButton = new TenToggleButton(
        		game.getResources().getString(R.string.help), 1071, 185, 0);
        directButton = new TenToggleButton(
        		game.getResources().getString(R.string.direct), 1071, 275, 2);
        // The direct toggle only needs a redraw, because update passes its state to
        // Tile.setUpTile.
        directButton.setOnStateChangedListner(new GameToggleButton.OnStateChangedListner()
		{
			@Override
			public void onStateChanged(GameToggleButton button)
			{
				doDraw();
			}
		});
        teachButton = new TenToggleButton(
        		game.getResources().getString(R.string.teach),1072, 365, 2);
        teachButton.setOnStateChangedListner(new GameToggleButton.OnStateChangedListner()
		{
			@Override
			public void onStateChanged(GameToggleButton button)
			{
				doTeach();
			}
		});
        autoButton = new TenToggleButton(
        		game.getResources().getString(R.string.auto), 1072, 455, 2);
        autoButton.setOnStateChangedListner(new GameToggleButton.OnStateChangedListner()
		{
			@Override
			public void onStateChanged(GameToggleButton button)
			{
				doAuto();
			}
		});
        // The open toggle needs a rebuild, because updateTable reads it to reveal opponents' hands
        // and ura indicators.
        openButton = new TenToggleButton(
        		game.getResources().getString(R.string.open), 1072, 455, 2);
        openButton.setOnStateChangedListner(new GameToggleButton.OnStateChangedListner()
		{
			@Override
			public void onStateChanged(GameToggleButton button)
			{
				updateTable();
				doDraw();
			}
		});
        replayButton = new TenButton(game.getResources().getString(R.string.replay), 1072, 545,
        		1);
        replayButton.setOnPushedListner(new GameButton.OnPushedListner()
		{
			@Override
			public void onPushed(GameButton button)
			{
				doReplay();
			}
		});
        tsumoButton = new TenButton(tileBitmap.getAction(0));
        tsumoButton.setOnPushedListner(new GameButton.OnPushedListner()
		{
			@Override
			public void onPushed(GameButton button)
			{
				doTsumo();
			}
		});
        // Richi and kan are toggles with push listeners, so doRichi and doKan read the state the
        // push has just set.
        richiButton = new TenToggleButton(tileBitmap.getAction(1));
        richiButton.setOnPushedListner(new GameButton.OnPushedListner()
		{
			@Override
			public void onPushed(GameButton button)
			{
				doRichi();
			}
		});
        kanButton = new TenToggleButton(tileBitmap.getAction(2));
        kanButton.setOnPushedListner(new GameButton.OnPushedListner()
		{
			@Override
			public void onPushed(GameButton button)
			{
				doKan(true);
			}
		});
        taopaiButton = new TenButton(tileBitmap.getAction(3));
        taopaiButton.setOnPushedListner(new GameButton.OnPushedListner()
		{
			@Override
			public void onPushed(GameButton button)
			{
				doTaopai();
			}
		});
        ronButton = new TenButton(tileBitmap.getAction(4), ACTION_X, ACTION_Y);
        ronButton.setOnPushedListner(new GameButton.OnPushedListner()
		{
			@Override
			public void onPushed(GameButton button)
			{
				doRon();
			}
		});
        passButton = new TenButton(tileBitmap.getAction(5), ACTION_X - ACTION_INTERVAL, ACTION_Y);
        passButton.setOnPushedListner(new GameButton.OnPushedListner()
		{
			@Override
			public void onPushed(GameButton button)
			{
				doPass();
			}
		});
        nextButton = new TenButton(game.getResources().getString(R.string.next_game),
        		1072, 635, 1);
        nextButton.setOnPushedListner(new GameButton.OnPushedListner()
		{
			@Override
			public void onPushed(GameButton button)
			{
				doNext();
			}
		});
        endButton = new TenButton(game.getResources().getString(R.string.checkout),
        		1072, 635, 1);
        endButton.setOnPushedListner(new GameButton.OnPushedListner()
		{
			@Override
			public void onPushed(GameButton button)
			{
				doEnd();
			}
		});
        finishButton = new TenButton(game.getResources().getString(R.string.advance),
        		1072, 635, 1);
        finishButton.setOnPushedListner(new GameButton.OnPushedListner()
		{
			@Override
			public void onPushed(GameButton button)
			{
				doFinish();
			}
		});
        playButton = new TenButton(tileBitmap.getPlay(), 800, 470);
        playButton.setOnPushedListner(new GameButton.OnPushedListner()
		{
			@Override
			public void onPushed(GameButton button)
			{
				doPlay();
			}
		});
        timer = new ScheduledThreadPoolExecutor(1);
    }

	private void doNext()
	{
		table.nextGame();
	}

	private void doFinish()
	{
		game.landScreen(mode.getCurrentLand());
	}

	/**
	 * Unlike doNext, the buttons are cleared first, because this path follows a finished table.
	 */
	private void doEnd()
	{
		clearButtons();
		table.nextGame();
	}

	private void doReplay()
	{
		table.startReplay();
	}

	/**
	 * Plays the recorded move with the same decoding as setReplayAct: 324 gives act 324/4%16 = 1
	 * and arg 324/64 = 5.
	 */
	private void doPlay()
	{
		if (phase == Phase.TURN || phase == Phase.DISCARD)
		{
			phase = Phase.IDLE;
			table.postAct(0,(replayAct/4)%16,replayAct/64);
		}
	}

	/**
	 * Turning teaching on asks the teacher about the pending decision, and its answer arrives in
	 * setReplayAct as hints. Turning it off clears the finger markers and the hint bitmasks.
	 */
	private void doTeach()
	{
		if(teachButton.isSelected())
		{
			switch(phase)
			{
			case TURN:
				teacher.turn(actFlag, -1);
				break;
			case DISCARD:
				teacher.discard(actFlag, disc, -1);
				break;
			}
		}
		else
		{
			switch (phase)
			{
			case TURN:
				richiButton.reset();
				kanButton.reset();
				taopaiButton.reset();
				tsumoButton.reset();
				offTile = 0;
				replayTile = 0;
				doDraw();
				break;
			case DISCARD:
				ronButton.setFinger(null);
				passButton.setFinger(null);
				replayTile = 0;
				doDraw();
				break;
			}
		}
	}

	/**
	 * Lets autoAI answer the pending decision at once; switching it off needs no undo, because
	 * turn and discard test the button on each call.
	 */
	private void doAuto()
	{
		if(!isReplay && autoButton.isSelected())
		{
			switch(phase)
			{
			case TURN:
				autoAI.turn(actFlag, -1);
				break;
			case DISCARD:
				autoAI.discard(actFlag, disc, -1);
				break;
			}
		}
	}

	@Override
	public void onResume()
	{
		game.setAdVisible(false);
		// Blink ticks start 1000 ms after resuming and repeat every 275 ms; onPause cancels the
		// task.
		timerTask = timer.scheduleAtFixedRate(new Runnable(){
			@Override
			public void run()
			{
				blink();
			}}, 1000, 275, TimeUnit.MILLISECONDS);
		// The table is null only on the first resume; later resumes continue the paused game.
		if(table == null)
		{
			table = mode.getNewTable(this);
			autoAI = new AI(table, table, 0, 0, 18);
    		// The teacher's PostAct packs its choice like a replay move, e.g. act 1 with arg 5
    		// becomes 5<<6 | 1<<2 = 324, so the advice is shown and not played.
    		teacher = new AI(table, new PostAct()
			{
				@Override
				public void postAct(int n, int act, int arg)
				{
					setReplayAct(arg<<6|act<<2);
				}
			}, 0, 0, 18);
    		table.start();
		}
		else
		{
			table.resumeGame();
		}
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The blink task is cancelled before the game is paused, so no tick redraws a paused
		// table.
		timerTask.cancel(true);
		table.pauseGame();
	}

	@Override
	public void dispose()
	{
		tileBitmap.dispose();
		landScreen.dispose();
		timer.shutdown();
	}

	/**
	 * The land and help overlays replace the table view entirely; the point overlay is drawn over
	 * it.
	 */
	@Override
	public void update(Bitmap buffer)
	{
		if(isValid)
		{
			Canvas c = new Canvas(buffer);
			if(landButton.isSelected())
			{
				landScreen.update(buffer);
			}
			else if(helpButton.isSelected())
			{
				helpScreen.draw(c,tileBitmap,table.getRule());
			}
			else
			{
				Paint paint = new Paint();
				c.drawBitmap(tileBitmap.getMat(), 0, 0, paint);
				switch(phase)
				{
				case INIT:
					break;
				case PREMATCH:
					drawPoint(c);
					break;
				case POSTMATCH:
					drawMatch(c);
					break;
				default:
				    // Holds the lock that updateTable takes, so the iteration never sees a tile
				    // set half rebuilt by a table callback.
				    synchronized (this)
					{
						drawLeft(c);
						if(tileSet != null)
						{
							Tile.setUpTile(upTile, offTile, replayTile, directButton.isSelected());
							for(Tile t : tileSet)
							{
								// The blinking sprite is skipped on alternate ticks, which makes
								// it flash.
								if(isBlink && t == blinkTile)
								{
									continue;
								}
								t.draw(c);
							}
						}
						if(!isReplay)
						{
							paint = new Paint();
							paint.setAntiAlias(true);
							if(isFuriten)
							{
								c.drawBitmap(tileBitmap.getWarning(0), 1090f,635f,paint);
							}
							else if(table.is2Fan() && table.getDrawLeft() >= 66)
							{
								c.drawBitmap(tileBitmap.getWarning(1), 1090f,635f,paint);
							}
						}
						if(isAction)
						{
							drawAction(c);
						}
						else if(phase == Phase.RESULT && !isHoCatched)
						{
							if(isBalance)
							{
								drawBalance(c);
							}
							else
							{
								drawResult(c);
							}
						}
					}
				}
				// Fills the strip right of x 1070, where the side buttons sit, in dark gray.
				paint.setColor(0xff505050); //dark gray
				c.drawRect(new Rect(1070,0,buffer.getWidth(),buffer.getHeight()), paint);
				super.update(buffer);
				// Drawn after the buttons, so the point panels cover the whole screen.
				if(pointButton.isSelected())
				{
					drawPoint(c);
				}
			}
		}
	}

	/**
	 * Runs on the timer thread; toBlink gates it so the flashing happens only after discard or
	 * endGame enable it.
	 */
	private void blink()
	{
    	if(toBlink)
    	{
			isBlink = !isBlink;
			doDraw();
    	}
	}

	/**
	 * Above 12 tiles it draws one bar per two tiles around a frame plus the count; at 12 or fewer
	 * it draws each tile.
	 */
	private void drawLeft(Canvas c)
	{
		int pos_x = 222, pos_y = 130;
		c.drawBitmap(tileBitmap.getLeftFrame(),pos_x,pos_y,null);
		if(drawLeft > 12)
		{
			Paint paint = new Paint();
			paint.setARGB(255, 0xe3, 0xa1, 0x51);
			int wpos = table.getWareme();
			for(int i = 0; i < drawLeft; i += 2)
			{
				// Each frame side holds 12 bars 3 px apart, starting from the wareme side: i = 0
				// gives j = 18 on side wpos, and i = 12 gives j = 0 on side wpos + 1.
				int j = ((i+12)%24/2)*3;
				switch(((i+12)/24+wpos)%4)
				{
				case 0:
					c.drawRect(pos_x+12+j,pos_y+49,pos_x+15+j,pos_y+54,paint);
					break;
				case 1:
					c.drawRect(pos_x+50,pos_y+45-j,pos_x+55,pos_y+48-j,paint);
					break;
				case 2:
					c.drawRect(pos_x+46-j,pos_y+6,pos_x+49-j,pos_y+11,paint);
					break;
				case 3:
					c.drawRect(pos_x+6,pos_y+12+j,pos_x+11,pos_y+15+j,paint);
					break;
				}
			}
	    	// draw number of tiles left
			paint.setColor(0xffc0c0c0);
			paint.setTypeface(Typeface.MONOSPACE);
			paint.setTextSize(24);
			paint.setAntiAlias(true);
			// %2d pads the count to two characters, so 9 draws as " 9" in the same place.
			Formatter f = new Formatter();
			c.drawText(f.format("%2d",drawLeft).toString(), pos_x+16, pos_y+38, paint);
			f.close();
		}
		else
		{
			for(int i = 0; i < drawLeft; i++)
			{
				// Tiles pair up in columns 9 px apart, with odd indices 8 px higher.
				c.drawBitmap(tileBitmap.getLeftTile(),pos_x+4+i/2*9,pos_y+31-i%2*8,null);
			}
		}
	}

	private void drawAction(Canvas c)
	{
		int[][] balloonPos = {{35, -104}, {-134, 22}, {35, 124}, {190, 22}};
		int[][] voicePos = {{35, -104}, {-134, 22}, {35, 144}, {210, 22}};
		// Maps act codes 2 to 9, indexed by actAct - 2, to voice images; acts 4 and 8 share image
		// 3.
		int[] voice = {0, 1, 3, 4, 6, 2, 3, 5};

		// draw panel of the acting player
		tenBitmap.drawWindow(c, pos[actPlayer][0]+66, pos[actPlayer][1], 124, 124);
		c.drawBitmap(getMember(actPlayer).getFace(0),
				pos[actPlayer][0]+78,pos[actPlayer][1]+12, new Paint());
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		//draw talking balloon
		c.drawBitmap(tileBitmap.getBalloon(actPlayer),
				pos[actPlayer][0]+balloonPos[actPlayer][0],pos[actPlayer][1]+balloonPos[actPlayer][1],
				paint);
		// draw action
		c.drawBitmap(tileBitmap.getVoice(voice[actAct-2]),
				pos[actPlayer][0]+voicePos[actPlayer][0],pos[actPlayer][1]+voicePos[actPlayer][1],
				paint);
	}

	/**
	 * Turns a table seat into the land member who sits there in the current mode.
	 */
	private Character getMember(int pos)
	{
		return mode.getCurrentLand().getMember(mode.getSeat(pos));
	}

	/**
	 * Dims everything drawn so far with translucent black.
	 */
	private void darken(Canvas c)
	{
		Paint paint = new Paint();
		paint.setColor(0x60000000); //transparent black
		c.drawRect(c.getClipBounds(), paint);
	}

	private void drawPoint(Canvas c)
	{
		darken(c);
    	Paint paint = new Paint();
    	paint.setAntiAlias(true);
		for(int i = 0; i < 4; i++)
		{
	    	tenBitmap.drawWindow(c, pos[i][0], pos[i][1], 250, 124);
	    	c.drawBitmap(getMember(i).getFace(0), pos[i][0] + 12, pos[i][1] + 12, null);
	    	tenBitmap.drawName(c,getMember(i).toString(),pos[i][0] + 120, pos[i][1] + 42,
	    			30, false);
	    	tenBitmap.drawNumber(c,
	    			mode.getCurrentLand().getScoreSum(mode.getSeat(i)),
	    			pos[i][0] + 239, pos[i][1] + 80, true);
	    	// Table points are kept in hundreds, hence the factor 100; e.g. 250 draws as 25000.
	    	tenBitmap.drawNumber(c, table.getPoint(i) * 100,
	    			pos[i][0] + 239, pos[i][1] + 110, false);
	    	// A medal marks each seat whose member can still win the land.
	    	if(mode.getCurrentLand().canWin(mode.getSeat(i)))
			{
	    		c.drawBitmap(tenBitmap.getMedal(), pos[i][0]+123, pos[i][1]+57, paint);
			}
		}
	}

	private void drawBalance(Canvas c)
	{
		for(int i = 0; i < 4; i++)
		{
	    	tenBitmap.drawWindow(c, pos[i][0], pos[i][1], 250, 124);
	    	// Face 1 for a gain, 2 for a loss, 0 for no change.
	    	c.drawBitmap(getMember(i).getFace((table.getBalance(i) > 0)?1:(table.getBalance(i) < 0)?2:0),
	    			pos[i][0] + 12, pos[i][1] + 12, null);
	    	tenBitmap.drawName(c,getMember(i).toString(),pos[i][0] + 120, pos[i][1] + 42,
	    			30, false);
	    	tenBitmap.drawNumber(c, table.getBalance(i) * 100,
	    			pos[i][0] + 239, pos[i][1] + 80, true);
	    	tenBitmap.drawNumber(c, table.getPoint(i) * 100,
	    			pos[i][0] + 239, pos[i][1] + 110, false);
		}
	}

	private void drawMatch(Canvas c)
	{
		for(int i = 0; i < 4; i++)
		{
	    	tenBitmap.drawWindow(c, pos[i][0], pos[i][1], 250, 124);
	    	// Face 1 for first rank, 0 for a non-negative score, 2 otherwise.
	    	c.drawBitmap(getMember(i).getFace((table.getStats(i).rank == 0)?1:(table.getStats(i).score >= 0)?0:2),
	    			pos[i][0] + 12, pos[i][1] + 12, null);
	    	tenBitmap.drawName(c,getMember(i).toString(),pos[i][0] + 120, pos[i][1] + 42,
	    			30, false);
	    	tenBitmap.drawNumber(c, table.getPoint(i) * 100,
	    			pos[i][0] + 239, pos[i][1] + 80, false);
	    	tenBitmap.drawNumber(c, table.getStats(i).score,
	    			pos[i][0] + 239, pos[i][1] + 110, true);
		}
	}

	private void drawResult(Canvas c)
	{
    	int topx = 405;
    	int topy = 268;
		Paint paint = new Paint();
		paint.setAntiAlias(true);
    	paint.setTypeface(tenBitmap.getKanji());
    	paint.setTextSize(30);
    	// Codes from 3 up show a no-game name on a plate centred near x 540.
    	if(result >= 3)
		{
    		paint.setTextSize(40);
			String s = game.getResources().getStringArray(R.array.nogame_name)[result - 3];
			// A 4-character name gives topx1 = 540 - 100 = 440 and a plate from 415 that is 210
			// wide.
			int topx1 = 540-s.length()*25;
			tenBitmap.drawPlate(c, topx1-25, 288, s.length()*40 + 50, 60);
			c.drawText(s, topx1, 332, paint);
		}
		else
		{
			String[] yaku = game.getResources().getStringArray(R.array.yaku_name);
	    	Player player = table.getPlayer(table.getHoraPlayer());
	    	Hora hora = player.getHora();
	    	// Each yaku raises the plate 17 px and makes it 38 px taller, e.g. 3 yaku give topy1 =
	    	// 217 and height 216.
	    	int topy1 = topy - hora.getYakuCnt() * 17;
	    	tenBitmap.drawPlate(c, topx, topy1, 270, 102 + hora.getYakuCnt() * 38);
	    	// Fu are shown only below 5 fan without yakuman; otherwise the mangan_name entry at
	    	// getMangan() - 1 takes their place.
	    	if(!hora.isYM() && hora.getFan() < 5)
			{
		    	tenBitmap.drawNumber(c,hora.getFu(),topx+122,topy1+38,false);
		    	c.drawText(game.getResources().getString(R.string.fu), topx+122, topy1+38, paint);
			}
			else
			{
				c.drawText(
				game.getResources().getStringArray(R.array.mangan_name)[hora.getMangan()-1],
				topx+150,topy1+38, paint);
			}
	    	if(!hora.isYM())
			{
		    	// Below 5 fan the fan count sits at the right; otherwise it moves left of the
		    	// mangan name at x + 150.
		    	tenBitmap.drawNumber(c,hora.getFan(),topx+((hora.getFan() < 5)?218:102),
		    			topy1+38,false);
		    	c.drawText(game.getResources().getString(R.string.fan), topx + ((hora.getFan() < 5)?222:106),
		    			topy1+38,paint);
			}
	    	tenBitmap.drawNumber(c,hora.getHoraPnt()*100,topx+218,topy1+76,false);
	    	c.drawText(game.getResources().getString(R.string.ten), topx+222, topy1+76, paint);
			for(int j = 0; j < hora.getYakuCnt(); j++)
			{
		    	// Each yaku's code() indexes the yaku_name array, and its fan is printed on the
		    	// same row unless the hand is yakuman.
		    	c.drawText(yaku[hora.getYakuName(j).code()], topx + 12, topy1+124 + j*38, paint);
		    	if(!hora.isYM())
				{
			    	tenBitmap.drawNumber(c,hora.getYakuFan(j),topx+218,topy1+124+j*38,false);
			    	c.drawText(game.getResources().getString(R.string.fan), topx + 222, topy1+124+j*38, paint);
				}
			}
		}
	}

	@Override
	public void newGame(boolean isReplay)
	{
		this.isReplay = isReplay;
		sound.stopMusic();
		// Only the first game shows the PREMATCH point screen while the sounds load.
		if(phase == Phase.INIT)
		{
			phase = Phase.PREMATCH;
			doDraw();
			// The load is padded to at least 1800 ms: a load of 500 ms leaves t = 1300, which
			// table.delay then waits out.
			long t = System.currentTimeMillis() + 1800;
			sound.load(mode.getCurrentLand());
			t -= System.currentTimeMillis();
			if(t > 0)
			{
				table.delay((int)t);
			}
		}
		teachButton.setSelected(false);
		if(!isReplay)
		{
			clearButtons();
			addButton(pointButton);
			addButton(landButton);
			addButton(helpButton);
			addButton(directButton);
			// The teach button appears for beginners or goku level 0 when the level is at most 1
			// or the music would be BAD. The auto button needs the same beginner test with BAD
			// music, and it is deselected when not offered.
			if((mode.isBeginner() || mode.getGoku().getLevel() == 0) &&
			(mode.getGoku().getLevel() <= 1 || getBGM() == TenSound.MUSIC.BAD))
			{
				addButton(teachButton);
			}
			if((mode.isBeginner() || mode.getGoku().getLevel() == 0) &&
			getBGM() == TenSound.MUSIC.BAD)
			{
				addButton(autoButton);
			}
			else
			{
				autoButton.setSelected(false);
			}
			openButton.setSelected(false);
		}
		else
		{
			// A replay shows only the play button, on top of the existing buttons.
			addButton(playButton);
		}
		initUI();
		result = 0;
		updateTable();
		doDraw();
	}

	@Override
	public void action(int player, int act)
	{
		// Seat 0's own act ends its input, so its buttons and highlights are cleared first.
		if(player == 0)
		{
			initUI();
		}
		actAct = act;
		TenSound.VOICE v = null;
		switch(act)
		{
		case 3:
			v = TenSound.VOICE.RICHI;
			break;
		case 6:
			if(table.isDora(disc))
	    	{
				v = TenSound.VOICE.RON_DORA;
	    	}
	    	else if((table.getPlayer(player).getRichi()&4) != 0)
	    	{
				v = TenSound.VOICE.RON_IPPATSU;
	    	}
	    	else
	    	{
				v = TenSound.VOICE.RON;
	    	}
			sound.stopMusic();
			break;
		case 4:
		case 8:
			v = TenSound.VOICE.KAN;
			break;
		case 2:
	    	// Slot 13 holds the drawn tile, which is checked for dora.
	    	if(table.isDora(table.getPlayer(player).getHand(13)))
	    	{
				v = TenSound.VOICE.TSUMO_DORA;
	    	}
	    	else if((table.getPlayer(player).getRichi()&4) != 0)
	    	{
				v = TenSound.VOICE.TSUMO_IPPATSU;
	    	}
	    	else
	    	{
				v = TenSound.VOICE.TSUMO;
	    	}
			sound.stopMusic();
			break;
		case 7:
			if(table.isDora(disc))
	    	{
				v = TenSound.VOICE.DORA;
	    	}
			else
			{
				v = TenSound.VOICE.PON;
			}
			break;
		case 9:
			if(table.isDora(disc))
	    	{
				v = TenSound.VOICE.DORA;
	    	}
			else
			{
				v = TenSound.VOICE.CHI;
			}
			break;
		}
		if(v != null)
		{
			sound.play(mode.getSeat(player), v);
		}
		// Other seats' acts, and all acts in auto mode, show the balloon drawn by drawAction.
		if((player != 0 || game.isAutoMode()))
		{
			isAction = true;
			actPlayer = player;
			doDraw();
		}
		// Seat 0's plain acts pause 120 ms; its tsumo, richi and ron, and every other seat's act,
		// pause 900 ms.
		if(!game.isAutoMode() && player == 0 && act != 2 && act != 3 && act != 6)
		{
			table.delay(DELAY);
		}
		else
		{
			table.delay(ACTION_DELAY);
		}
		// Cleared after the delay, so the balloon stays up for the whole pause.
		isAction = false;
		// Kan (4) and calls from discards (7 and up) add the meld sound.
		if(act == 4 || act >= 7)
		{
			sound.play(TenSound.SOUND.FURO);
		}
	}

	@Override
	public void startTurn(int player)
	{
		initUI();
		updateTable();
		playBGM();
		// Furiten is never shown during a replay.
		isFuriten = !isReplay && table.getPlayer(0).isFuriten();
		doDraw();
		turnStart = System.currentTimeMillis();
	}

	@Override
	public void startDiscard(int disc, boolean toChan)
	{
		this.disc = disc;
		this.toChan = toChan;
		initUI();
		updateTable();
		doDraw();
		// A robbed-kan offer (toChan) skips the discard sound and pause.
		if(!toChan)
		{
			sound.play(table.isDora(disc)?TenSound.SOUND.DORA:TenSound.SOUND.TAPAI);
			table.delay(DELAY);
		}
	}

	@Override
	public void  discarding(int player, int pos)
	{
		System.gc();
		// Pads the turn to 150 ms: with turnStart 1000 and now 1100 it delays 50.
		table.delay((int)(150 + turnStart - System.currentTimeMillis()));
		int cnt = table.getPlayer(player).getHandCnt();
		// Unless the last slot was played or hands are open, a random slot among the first cnt - 1
		// is drawn leaving; e.g. cnt 14 picks 0 to 12.
		discarding = (pos==cnt-1 || openButton.isSelected())?pos:rand.nextInt(cnt-1);
		disc = table.getPlayer(player).getHand(pos);
		updateTable();
		doDraw();
		table.delay(DELAY);
		// Reset after the 120 ms pause; the next rebuild then shows the hand normally.
		discarding = -1;
	}

	@Override
	public void endGame(int result)
	{
		this.result = result;
		removeButton(playButton);
		removeButton(autoButton);
		initUI();
		isFuriten = false;
		isBalance = false;
		sound.stopMusic();
		// Table state is saved only for real games, not replays.
		if (!isReplay) mode.writeTable();
		updateTable();
		doDraw();
		if(result <= 2)
		{
			if(!isReplay && result == 2)
			{
				// When isWron is false and two players won, the HOJU voice uses getHanePlayer's
				// seat, otherwise the turn player's. Seat 0's voice plays only in auto mode.
				if(!table.getRule().isWron() && table.getHoraCnt() == 2 &&
				(game.isAutoMode() || table.getHanePlayer() != 0))
				{
					sound.play(mode.getSeat(table.getHanePlayer()), TenSound.VOICE.HOJU);
				}
				else if(game.isAutoMode() || table.getTurnPl() != 0)
				{
					sound.play(mode.getSeat(table.getTurnPl()), TenSound.VOICE.HOJU);
				}
			}
    		toBlink = true;
			if(!isReplay)
			{
				// Seat 0's win picks YAKUMAN or USERHORA; otherwise code 1 gives COMHORA, and the
				// rest give USERHOJU or COMHOJU by whose turn it was.
				sound.playMusic(table.getHoraPlayer() == 0 ?
					(table.getPlayer(0).getHora().isYM() ?
					TenSound.MUSIC.YAKUMAN : TenSound.MUSIC.USERHORA) :
					(result == 1) ? TenSound.MUSIC.COMHORA :
					(table.getTurnPl() == 0 ? TenSound.MUSIC.USERHOJU :
					TenSound.MUSIC.COMHOJU));
				if(game.isAutoMode() || table.getHoraPlayer() != 0)
				{
					actPlayer = table.getHoraPlayer();
					// 1200 ms later the winner says MANGAN if the hand is worth at least 116
					// (dealer) or 77 (others) in hundreds, else HORA.
					timer.schedule(new Voice(sound,
							mode.getSeat(actPlayer),
							table.getPlayer(table.getHoraPlayer()).getHora().getHoraPnt() >=
							(table.getHoraPlayer() == table.getDealer() ? 116 : 77) ?
									TenSound.VOICE.MANGAN : TenSound.VOICE.HORA),
						1200, TimeUnit.MILLISECONDS);
				}
			}
		}
		else
		{
			if(!isReplay)
    		sound.playMusic((result == 3) ? TenSound.MUSIC.HOANPAI : TenSound.MUSIC.PINCH);
		}
		game.offerTouch(Event.UP, 0, 0, 1500);
		// Blocks until the music ends; a touch in the IDLE phase set by initUI calls
		// sound.cancelWait and ends it early.
		sound.waitMusic();
		toBlink = false;
		isBlink = false;
		// Only seats 1 to 3 with negative points say the DOBON voice.
		if(!isReplay && table.isDobon())
		{
			sound.playMusic(TenSound.MUSIC.DOBON);
			sound.waitMusic();
			for(int i = 1 ; i < 4; i++)
			{
				if(table.getPoint(i) < 0)
				{
					sound.play(mode.getSeat(i), TenSound.VOICE.DOBON);
				}
			}
		}
		if(!isReplay)
		{
			addButton(teachButton);
			addButton(openButton);
			addButton(replayButton);
			// The checkout button replaces next game once the table is over.
			addButton(table.isOver()?endButton:nextButton);
			game.offerTouch(Event.DOWN, 0, 0, 1500);
			game.offerTouch(Event.UP, 0, 0, 2000);
			game.offerTouch(nextButton, 4000);
		}
		// RESULT is set only after the waits, so touches meanwhile are handled as IDLE.
		phase = Phase.RESULT;
		updateTable();
		doDraw();
	}

	@Override
	public void endMatch(int place)
	{
		phase = Phase.POSTMATCH;
		sound.stopMusic();
		mode.updateTournament(table);
		addButton(finishButton);
		game.offerTouch(finishButton, 4000);
		// First place plays MATCH1, last place MATCH4, second and third MATCH23.
		sound.playMusic((place == 0) ?
		TenSound.MUSIC.MATCH1 : (place == 3) ?
		TenSound.MUSIC.MATCH4 : TenSound.MUSIC.MATCH23);
		doDraw();
	}

	@Override
	public void turn(int actFlag, int replayAct)
	{
		// Auto play hands the decision to autoAI, which posts straight to the table.
		if(!isReplay && (game.isAutoMode() || autoButton.isSelected()))
		{
			autoAI.turn(actFlag, -1);
		}
		else
		{
			// Under richi with no options, the last slot, the draw, is discarded without waiting.
			if(table.getPlayer(0).getRichi() > 0 && actFlag == 0)
			{
				table.postAct(0, 1, handCnt-1);
			}
			else
			{
				phase = Phase.TURN;
				this.actFlag = actFlag;
				this.replayAct = replayAct;
				richiButton.reset();
				kanButton.reset();
				if(actFlag != 0)
				{
					// Buttons fill leftward from x 690, e.g. tsumo and richi flags put tsumo at
					// 690 and richi at 580.
					int pos = ACTION_X;
					if((actFlag & 0x4) != 0)
					{
						tsumoButton.reset();
						tsumoButton.setPosition(pos, ACTION_Y);
						addButton(tsumoButton);
						pos -= ACTION_INTERVAL;
					}
					if((actFlag & 0x8) != 0)
					{
						richiButton.setPosition(pos, ACTION_Y);
						addButton(richiButton);
						pos -= ACTION_INTERVAL;
					}
					if((actFlag & 0x10) != 0)
					{
						kanButton.setPosition(pos, ACTION_Y);
						addButton(kanButton);
						pos -= ACTION_INTERVAL;
					}
					if((actFlag & 0x20) != 0)
					{
						taopaiButton.reset();
						taopaiButton.setPosition(pos, ACTION_Y);
						addButton(taopaiButton);
					}
				}
				// The teacher's advice wins over a recorded replay move as the hint.
				if(teachButton.isSelected())
				{
					teacher.turn(actFlag, -1);
				}
				else if(replayAct >= 0)
				{
					setReplayAct(replayAct);
				}
			} // end if-else
			doDraw();
		} // end if-else
	} // end method

	@Override
	public void discard(int actFlag, int disc, int replayAct)
	{
		if(!isReplay && (game.isAutoMode() || autoButton.isSelected()))
		{
			autoAI.discard(actFlag, disc, -1);
		}
		else
		{
			// With no options set, nothing is offered and the screen is only redrawn.
			if(actFlag != 0)
			{
				phase = Phase.DISCARD;
				this.actFlag = actFlag;
				this.replayAct = replayAct;
				toBlink = true;
				// Ron offers are answered with ron or pass buttons; without bit 0x40 a pass comes
				// from the pond gesture in discardUI.
				if((actFlag & 0x40) != 0)
				{
					ronButton.reset();
					passButton.reset();
					addButton(ronButton);
					addButton(passButton);
				}
				if(teachButton.isSelected())
				{
					teacher.discard(actFlag, disc, -1);
				}
				else if(replayAct >= 0)
				{
					setReplayAct(replayAct);
				}
			} // end if
			doDraw();
		} // end if-else
	}

	/**
	 * Decodes act = replayAct/4%16 and arg = replayAct/64 into hints: bitmasks, finger markers and
	 * preselected toggles.
	 */
	private void setReplayAct(int replayAct)
	{
		int param = replayAct / 64;
		switch(replayAct/4%16)
		{
		// Richi falls through to case 1, so it also marks the tile at slot param; 1 << param marks
		// slot param.
		case 3:
			richiButton.setSelected(true);
			doRichi();
		case 1:
			replayTile = 1 << param;
			break;
		case 2:
			tsumoButton.setFinger(tileBitmap.getFinger());
			break;
		case 6:
			ronButton.setFinger(tileBitmap.getFinger());
			break;
		// Kan marks every slot holding the same value as slot param.
		case 4:
			kanButton.setSelected(true);
			doKan(false);
			int t = table.getPlayer(0).getHand(param);
			for(int i = 0; i < handCnt; i++)
			{
				if(t == table.getPlayer(0).getHand(i))
				{
					replayTile |= 1 << i;
				}
			}
			break;
		case 5:
			taopaiButton.setFinger(tileBitmap.getFinger());
			break;
		case 7:
			setReplayTile(disc);
			break;
		// Marks the slot after the first copy of disc: a first copy at slot 3 gives mask 8,
		// shifted to 16.
		case 8:
			setReplayTile(disc);
			replayTile <<= 1;
			break;
		// Chi shape 0 marks disc-2, shape 1 marks disc-1 and disc+1, shape 2 marks disc+2.
		case 9:
			switch(param)
			{
			case 0:
				setReplayTile(disc - 2);
				return;
			case 1:
				setReplayTile(disc - 1);
				setReplayTile(disc + 1);
				return;
			case 2:
				setReplayTile(disc + 2);
				return;
			}
			break;
		// Any other act counts as a pass, which is marked only when a ron offer is showing.
		default:
			if((actFlag & 0x40) != 0)
			{
				passButton.setFinger(tileBitmap.getFinger());
			}
		}
	}

	/**
	 * Adds the first slot holding t to replayTile; t must be in the hand, as the loop has no other
	 * stop.
	 */
	private void setReplayTile(int t)
	{
		int n = 0;
		while(table.getPlayer(0).getHand(n) != t)
		{
			n++;
		}
		replayTile |= 1 << n;
	}
	
    @Override
    public boolean onTouch(Event event, int x, int y)
    {
        // While an overlay is open it takes every touch and closes on a press; help closes when
        // helpScreen.onTouch returns true.
        if(landButton.isSelected())
        {
        	if (event == Event.DOWN)
        	{
        		landButton.setSelected(false);
        		doDraw();
        	}
        }
        else if(helpButton.isSelected())
        {
        	if(helpScreen.onTouch(event, x, y))
        	{
        		helpButton.setSelected(false);
        		doDraw();
        	}
        }
        else if(pointButton.isSelected())
        {
        	if(event == Event.DOWN)
        	{
        		pointButton.setSelected(false);
        		doDraw();
        	}
        }
        else if(!super.onTouch(event, x, y))
        {
            // Touches that no button took are routed by the current phase.
            if(phase == null) return true;
            switch(phase)
            {
            case IDLE:
            	if(result > 0)
            	{
            		// A touch during the end-of-hand wait cuts the music wait short.
            		sound.cancelWait();
            	}
                break;
            case TURN:
            	turnUI(x, y, event);
                break;
            case DISCARD:
            	discardUI(x, y, event);
                break;
            case RESULT:
            	switch(event)
    			{
    			case UP:
    				if(isHoCatched)
    				{
    					isHoCatched = false;
    					// A press then lift in the pond flips between the hora display and the
    					// balance panels.
    					isBalance = isBalance?false:true;
    					doDraw();
    				}
    				break;
    			case DOWN:
    				if(isInsideHo(x, y))
    				{
    					isHoCatched = true;
    					doDraw();
    				}
    				break;
    			}
        		break;
            }
        }
        return true;
    }

    /**
     * Maps a touch to a hand slot, or -1 when it misses.
     */
    private int getSelectedHand(int x, int y)
    {
		// Touches left of x 8 are moved 4 px right, so a touch just left of the first tile can
		// still hit it.
		if(x < HAND_POS_X)
		{
			x += 4;
		}
		// With a drawn tile, the last slot's zone reaches 20 px past the hand, which covers the 10
		// px gap before the drawn tile.
		if(table.getPlayer(0).isTsumo() &&
				x >= HAND_POS_X + (handCnt-1)*HAND_SIZE_X &&
				x < HAND_POS_X + handCnt*HAND_SIZE_X + 20 &&
				y >= HAND_POS_Y-20 && y < HAND_POS_Y+113)
		{
			return (handCnt - 1);
		}
	    else if (x >= HAND_POS_X && x < HAND_POS_X + handCnt*HAND_SIZE_X &&
				 y >= HAND_POS_Y-20  && y < HAND_POS_Y + 113)
        {
            // x = 158 gives (158 - 8) / 75 = slot 2.
            return (x - HAND_POS_X)/HAND_SIZE_X;
        }
    	else
    	{
    		return -1;
    	}
    }

    private boolean isInsideHo(int x, int y)
    {
    	// The pond area is everything left of the button strip and above y 545.
    	return x < 1070 && y < 545;
    }

    /**
     * Resets per-decision state and returns to IDLE; the table callbacks run it before offering
     * new choices.
     */
    private void initUI()
    {
    	removeButton(kanButton);
    	removeButton(ronButton);
    	removeButton(tsumoButton);
    	removeButton(richiButton);
    	removeButton(taopaiButton);
    	removeButton(passButton);
    	// The play button is dropped once the replay can no longer be followed.
    	if(isReplay && !table.isReplayValid())
    	{
    		removeButton(playButton);
    	}
        phase = Phase.IDLE;
    	selTile = -1;
    	upTile = 0;
    	offTile = 0;
    	replayTile = 0;
    	act = 0;
    	discarding = -1;
    	isAction = false;
    	isBlink = false;
    	toBlink = false;
    	isHoCatched = false;
    }

    /**
     * A press picks a slot, moving off it cancels, and lifting on the same slot commits a discard,
     * richi or kan; the lifted mask is then recomputed.
     */
    private void turnUI(int x, int y, Event event)
    {
    	int tile = 0;
        Player p = table.getPlayer(0);
        int oldUpTile = upTile;

        int selectedHand = getSelectedHand(x, y);
        switch(event)
        {
        case UP:
        	// A lift in richi or kan mode on a tile that fails canRichi or canKan clears the
        	// selection and posts nothing.
        	if(selTile == selectedHand && selTile >= 0)
        	{
                if(richiButton.isSelected())
                {
                	if (p.canRichi(selTile))
                	{
                		phase = Phase.IDLE;
                		table.postAct(0, 3, selTile);
                		return;
                	}
                }
                else if(kanButton.isSelected())
                {
                	if (p.canKan(selTile))
                	{
                		phase = Phase.IDLE;
                		table.postAct(0, 4, selTile);
                		return;
                	}
                }
                else
                {
            		phase = Phase.IDLE;
                    table.postAct(0, 1, selTile);
                    return;
                }
        	}
        	selTile = -1;
            break;
        case MOVE:
        	if(selTile != selectedHand)
        	{
    			selTile = -1;
        	}
        	break;
        case DOWN:
        	if(selectedHand < 0)
        	{
        		break;
        	}
    		selTile = selectedHand;
        	break;
        }
        upTile = 0;
        if(selTile >= 0)
        {
            // In richi mode a slot lifts only if it can be discarded for richi.
            if(richiButton.isSelected())
        	{
            	if(p.canRichi(selTile))
            	{
            		upTile = 1 << selTile;
            	}
        	}
        	else if(kanButton.isSelected())
        	{
            	// In kan mode each slot holding the same value lifts, so the whole set shows.
            	if (p.canKan(selTile))
            	{
            		tile = p.getHand(selTile);
            		for(int i = 0; i < handCnt; i++)
            		{
            			if(tile == p.getHand(i))
            			{
                    		upTile |= 1 << i;
            			}
            		}
            	}
        	}
            else if(selectedHand == (handCnt -1) ||
                    p.getRichi() == 0)
            {
            	// Otherwise a slot lifts only if it is the draw or seat 0 is not in richi, so a
            	// richi hand can only discard its draw.
            	upTile = 1 << selTile;
            }
        }
        // Redraws only when the lifted mask changed, which keeps MOVE events cheap.
        if(oldUpTile != upTile)
        {
        	doDraw();
        }
    }

    /**
     * Lets seat 0 call the offered discard by pressing a matching hand tile and lifting on it, or
     * pass with a press and lift in the pond.
     */
    private void discardUI(int x, int y, Event event)
    {
        Player p = table.getPlayer(0);

        int selectedHand = getSelectedHand(x, y);
        switch(event)
        {
        case UP:
        	// A prepared call is posted with its chi shape; a pond gesture that stayed inside the
        	// pond posts act 0, a pass.
        	if(selTile == selectedHand && act != 0)
        	{
            	table.postAct(0, act, sel);
            	return;
        	}
        	else if(isHoCatched && isInsideHo(x, y))
        	{
        		table.postAct(0, 0, 0);
        		return;
        	}
        	isHoCatched = false;
        	selTile = -1;
        	break;
        case MOVE:
        	// While dragging with a call prepared, the selection follows to another slot only if
        	// that slot fits the call; otherwise it is dropped.
        	if(act != 0 && selTile != selectedHand)
        	{
            	selTile = selectedHand;
            	int tile = p.getHand(selTile);
            	switch(act)
            	{
            	// For pon the new slot must hold the discard and the discard-kan bit must be
            	// clear.
            	case 7:
            		if((actFlag & 0x100) == 0 && tile == disc)
            		{
            			break;
            		}
        			selTile = -1;
            		break;
            	// For chi the slot must fit the prepared shape; with the middle shape also
            	// offered, shapes 0 and 2 accept only the outer tiles.
            	case 9:
            		switch(sel)
            		{
            		case 0:
            			if((actFlag & 0x800) != 0)
            			{
                			if(tile != disc - 2)
                			{
                				selTile = -1;
                			}
                			break;
            			}
            			if(tile != disc - 2 && tile != disc - 1)
            			{
                			selTile = -1;
            			}
            			break;
            		case 2:
            			if((actFlag & 0x800) != 0)
            			{
                			if(tile != disc + 2)
                			{
                				selTile = -1;
                			}
                			break;
            			}
            			if(tile != disc + 2 && tile != disc + 1)
            			{
                			selTile = -1;
            			}
        				break;
            		default:
            			if(tile != disc - 1 && tile != disc + 1)
    					{
	            			selTile = -1;
    					}
            			break;
            		}
        			break;
        		default:
        			selTile = -1;
        			break;
            	}
        	}
        	if(!isInsideHo(x, y))
        	{
        		isHoCatched = false;
        	}
        	break;
        case DOWN:
        	if(selectedHand >= 0)
        	{
        		selTile = selectedHand;
        		break;
        	}
        	if(isInsideHo(x, y))
        	{
        		// The pond press is ignored while a ron offer is showing.
        		if((actFlag & 0x40) == 0)
            	{
            		isHoCatched = true;
            	}
        	}
        	break;
        }
        // act and sel are rebuilt from the held slot on every event.
        int oldUpTile = upTile;
    	upTile = 0;
    	sel = 0;
    	act = 0;
        if(selTile >= 0)
        {
        	int tile = p.getHand(selTile);
        	if(tile == disc)
        	{
        		// For pon the local sel is the first copy of the discard. With copies at slots 3
        		// to 5, a press on 4 with bit 0x100 gives act 8 and mask 7<<3; a press on 5 gives
        		// act 7 and mask 3<<4; a press on 3 gives 3<<3.
        		if((actFlag & 0x80) != 0)
        		{
        			// This local sel shadows the field, so the field stays 0 for acts 7 and 8.
        			int sel = 0;
        			while(p.getHand(sel) != tile) sel++;
        			
        			if((actFlag & 0x100) != 0 &&
        			selTile == sel + 1)
        			{
               			act = 8;
               			upTile = 7 << sel;
        			}
        			else
        			{
        				if(sel + 2 == selTile)
        				{
        					sel++;
        				}
                		act = 7;
                		upTile = 3 << sel;
        			}
        		}
        	}
        	else if((actFlag & 0x200) != 0)
        	{
        		// Chi by tile minus discard, e.g. with discard 5: a press on 3 needs 0x400 and
        		// lifts 3 and 4 (shape 0); a press on 4 prefers shape 1 (4 and 6) over shape 0 (3
        		// and 4).
        		switch(tile - disc)
        		{
        		case -2:
    				if((actFlag & 0x400) != 0)
    				{
   						upTile = 1 << selTile;
        				up(tile+1);
        				sel = 0;
    				}
    				break;
        		case -1:
        			if((actFlag & 0x800) != 0)
    				{
    					upTile = 1 << selTile;
        				up(tile+2);
    					sel = 1;
    					break;
    				}
    				if((actFlag & 0x400) != 0)
    				{
    					upTile = 1 << selTile;
        				up(tile-1);
    					sel = 0;
    				}
    				break;
        		case 1:
        			if((actFlag & 0x800) != 0)
    				{
    					upTile = 1 << selTile;
        				up(tile-2);
    					sel = 1;
    					break;
    				}
        			if((actFlag & 0x1000) != 0)
    				{
    					upTile = 1 << selTile;
        				up(tile+1);
    					sel = 2;
    				}
        			break;
        		case 2:
    				if((actFlag & 0x1000) != 0)
    				{
    					upTile = 1 << selTile;
        				up(tile-1);
    					sel = 2;
    				}
    				break;
        		}
        		// Only a fitting chi shape leaves a lifted mask, so act 9 is prepared only then.
        		if(upTile != 0)
        		{
        			act = 9;
        		}
        	}
        }
        if(oldUpTile != upTile)
        {
        	doDraw();
        }
    }

    /**
     * Adds the first slot holding t to upTile; t must be in the hand.
     */
    private void up(int t)
    {
    	int i = 0;
    	while(table.getPlayer(0).getHand(i) != t) i++;
    	upTile |= 1 << i;
    }

    private void doTsumo()
    {
    	// Buttons fire only during TURN, and the phase drops to IDLE before posting, so a second
    	// push posts nothing.
    	if(phase == Phase.TURN)
    	{
    		phase = Phase.IDLE;
    		table.postAct(0, 2, 0);
    	}
    }

    private void doTaopai()
    {
    	if(phase == Phase.TURN)
    	{
    		phase = Phase.IDLE;
    		table.postAct(0, 5, 0);
    	}
    }

    /**
     * Marks the slots that cannot be discarded for richi and turns kan mode off; deselecting richi
     * just clears the marks.
     */
    private void doRichi()
    {
    	offTile = 0;
		replayTile = 0;
		if(richiButton.isSelected())
    	{
    		kanButton.setSelected(false);
    		int i;
    		offTile = 0;
    		Player p = table.getPlayer(0);
    		for(i = 0; i < handCnt; i++)
        	{
        		if(!p.canRichi(i))
        		{
        			offTile |= 1 << i;
        		}
        	}
    	}
    }

    /**
     * Marks the slots that cannot form a kan. tile starts at 0 and is set by the first kan
     * candidate; a second value there means a choice. With one kan value, a push during TURN posts
     * it with the first matching slot.
     */
    private void doKan(boolean isExec)
    {
    	offTile = 0;
    	replayTile = 0;
    	if(kanButton.isSelected())
    	{
    		richiButton.setSelected(false);
    		boolean isChoice = false;
        	int sel = 0;
        	int tile = 0;
    		Player p = table.getPlayer(0);
    		for(int i = 0; i < handCnt; i++)
        	{
        		if(p.canKan(i))
        		{
        			if(tile == 0)
        			{
        				tile = p.getHand(i);
        				sel = i;
        			}
        			else if(tile != p.getHand(i))
        			{
        				isChoice = true;
        			}
        		}
        		else
        		{
        			offTile |= 1 << i;
        		}
        	}
    		if(isExec && !isChoice && phase == Phase.TURN)
    		{
    			phase = Phase.IDLE;
    			table.postAct(0, 4, sel);
    		}
    	}
    }

    private void doRon()
    {
    	// Like doTsumo, it acts only in its own phase and moves to IDLE first.
    	if(phase == Phase.DISCARD)
    	{
    		phase = Phase.IDLE;
    		table.postAct(0, 6, 0);
    	}
    }

    private void doPass()
    {
    	if(phase == Phase.DISCARD)
    	{
    		phase = Phase.IDLE;
    		table.postAct(0, 0, 0);
    	}
    }

	/**
	 * Rebuilds every sprite from Table state: dora row, markers, dice, sticks, then each seat's
	 * hand, melds, discards and richi stick. It also picks blinkTile and caches handCnt and
	 * drawLeft.
	 */
	private void updateTable()
	{
		final int posHand[][] = {{HAND_POS_X,HAND_POS_Y},{985,532},{870,0},{15,18}};
		final int movHand[][] = {{49,0},{0,-35},{-49,0},{0,35}};
		final int posDisc[][] = {{381,424},{725,400},{645,185},{275,213}};
		final int movDisc[][] = {{0,47},{69,0},{0,-47},{-69,0}};
		final int posMark[][] = {{237,546},{875,537},{767,111},{138,102}};
		final int posDice1[][] = {{316,559},{909,481},{707,104},{138,147}};
		final int posDice2[][] = {{344,559},{909,502},{735,104},{138,168}};
		final int posBone[][] = {{453,406},{680,280},{453,264},{379,280}};
		final int[][] offRich = {{0,10},{20,-11},{-20,0},{0,0}};
		final int[][] movRich = {{20,0},{0,-12},{-20,0},{0,12}};
		final int posMeld[][] = {{900,643},{985,82},{239,0},{15,468}};
		final int[][] offMeld = {{-167,0},{0,117},{167,0},{0,-117}};
		int[] rich = null, meld = null;
		Tile tt;
		// Holds the same lock that update holds while drawing tileSet.
		synchronized(this)
		{
			handCnt = table.getPlayer(0).getHandCnt();
			Tile.resetUpTile();
			tileSet = new TreeSet<Tile>();
			int i;
			for(i = 0; i < table.getDoraCnt(); i++)
			{
				tileSet.add(new Tile(0, table.getDoraInd(i),
					i*movHand[0][0]+415, 282, false));
		    	// Outside an open RESULT view, a lower-row slot shows the ura indicator only after
		    	// result 1 or 2, when the winner is in richi and i is below getUraCnt; otherwise
		    	// it gets a placeholder.
		    	if(phase != Phase.RESULT || !openButton.isSelected())
				{
			    	if((result != 1 && result != 2) ||
			    			table.getPlayer(
			    				table.getHoraPlayer()).getRichi() == 0 ||
			    			i >= table.getUraCnt())
			    	{
						tileSet.add(new Tile(6,
							0, i*movHand[0][0]+415, 356,false));
			    		continue;
			    	}
				}
				tileSet.add(new Tile(
						0, table.getUraInd(i),
						i*movHand[0][0]+415, movDisc[0][1]+282,false));
			}
			// Slots up to 5 without a dora indicator get placeholder tiles in both rows.
			for(i = table.getDoraCnt(); i < 5; i++)
			{
		    	tileSet.add(new Tile(
		    			0, 0, i*movHand[0][0]+415, 282,false));
		    	tileSet.add(new Tile(
		    			6, 0, i*movHand[0][0]+415, 356,false));
			}
			i = table.getChicha();
			// The marker value is chicha*4 + gameCnt/4%4, e.g. chicha 2 and gameCnt 5 give 9.
			tileSet.add(new Tile(
					8, i*4+table.getGameCnt()/4%4,
					posMark[i][0], posMark[i][1],false));
			i = table.getDealer();
			// The two dice faces come from getDice()/6 and getDice()%6, e.g. 17 gives 2 and 5,
			// placed by the dealer's seat.
			tileSet.add(new Tile(
					9, table.getDice()/6,
					posDice1[i][0], posDice1[i][1],false));
			tileSet.add(new Tile(
					9, table.getDice()%6,
					posDice2[i][0], posDice2[i][1],false));

			int pos_x = 224;
			// At most 10 bonus and 10 ante sticks are drawn, 14 px apart.
			for(i = 0; i < 10 && i < table.getBonusCnt(); i++)
			{
				tileSet.add(new Tile(10, 3, pos_x, 477,false));
				pos_x += 14;
			}
			pos_x = 730;
			for(i = 0; i < 10 && i < table.getAnteCnt(); i++)
			{
				tileSet.add(new Tile(10, 2, pos_x, 157,false));
				pos_x += 14;
			}

			for(i = 0; i < 4; i++)
			{
				Player player = table.getPlayer(i);
				int x = posHand[i][0];
				int y = posHand[i][1];
				for(int j = 0; j < player.getHandCnt(); j++)
				{
					if(i == 0)
					{
						// Seat 0 steps 26 + 49 = 75 px per tile, matching HAND_SIZE_X for touches.
						tt = new Tile((result > 0 && table.beOpen(i))?5:4,
								player.getHand(j),x,y,false);
						x += 26;
					}
					else if(openButton.isSelected() ||
					(result > 0 && table.beOpen(i)))
					{
						tt = new Tile(i,
								player.getHand(j),x,y,false);
					}
					else if(discarding == j && i == table.getTurnPl())
					{
						// The leaving slot shows the discard value and becomes the blinking
						// sprite.
						tt = new Tile(i, disc, x, y, false);
						blinkTile = tt;
					}
					else if(player.getRichi() != 0)
					{
						tt = new Tile(i, 0,x,y,false);
					}
					else
					{
						tt = new Tile(7, i,x,y,false);
					}
					tileSet.add(tt);
					x += movHand[i][0];
					y += movHand[i][1];
					// The drawn tile gets a gap: 10 px for seat 0, a fifth of a step for others.
					if(j == player.getHandCnt()-2 && player.isTsumo())
					{
						if(i == 0)
						{
							x += 10;
						}
						else
						{
							x += movHand[i][0]/5;
							y += movHand[i][1]/5;
						}
					}
					// After result 1 the winner's last hand tile blinks.
					if(result == 1 && i == table.getHoraPlayer() &&
							j == player.getHandCnt()-1)
					{
						blinkTile = tt;
					}
				}

				for(int j = 0; j < player.getMeldCnt(); j++)
				{
					// Each meld packs a value base in bits 0-5, a type in bits 6-7, the called
					// position in bits 8-9, and bits 0x400 and 0x800 for the flag passed to Tile.
					int m = player.getMeld(j);
					x = posMeld[i][0]+offMeld[i][0]*j;
					y = posMeld[i][1]+offMeld[i][1]*j;
					for(int k = 0; k < 3; k++)
					{
						boolean f = k == (m>>8 & 3);
						int t = (m >> 6) & 3;
						int z = (m & 0x3f);
						// Type 0 lays out the called tile first. Base 10 with position 1 gives 11
						// rotated, then 10 and 12; position 0 gives 12, 10, 11.
						if(t == 0)
						{
							f = (k == 0);
							if(f)
							{
								z += 2-(m>>8 & 3);
							}
							else
							{
								z += k;
								if(k <= 2-(m>>8 & 3))
								{
									z--;
								}
							}
						}
						else if(t == 2)
						{
							// Type 2 rotates the middle tile and shows the other two with value 0.
							f = (k == 1);
							if(!f)
							{
								z = 0;
							}
						}
						if(f)
						{
							rich = offRich[i];
							meld = movRich[i];
							tileSet.add(new Tile((i+1)%4,z,x+rich[0],
									y+rich[1],(m & 0x400) == 0));
							// Types 2 and 3 stack a second rotated tile one step along the next
							// seat's direction; it blinks when a robbed-kan offer matches it.
							if(t > 1)
							{
								tt = new Tile((i+1)%4,z,
										rich[0]+x+movHand[(i+1)%4][0],
										rich[1]+y+movHand[(i+1)%4][1],
										(m & 0x800) == 0);
								tileSet.add(tt);
								if(result != 1 && toChan && z == disc)
								{
									blinkTile = tt;
								}
							}
							x += meld[0];
							y += meld[1];
						}
						else
						{
							tileSet.add(new Tile(i, z, x,y, false));
						}
						x += movHand[i][0];
						y += movHand[i][1];
					}
				}
				x = posDisc[i][0];
				y = posDisc[i][1];
				boolean f = false;
				// Each discard packs the value in bits 0-6, 0x80 to rotate it, 0x100 to skip it,
				// and 0x200 for the Tile flag.
				for(int j = 0, k = 0; j < player.getDiscCnt(); j++)
				{
					int z = player.getDisc(j);
					// The rotation carries over skipped entries, so the next shown tile is drawn
					// sideways.
					if((z & 0x80) != 0)
					{
						f = true;
					}
					if((z & 0x100) != 0)
					{
						continue;
					}
					rich = offRich[i];
					if(f)
					{
						tt = new Tile((i+1)%4, z & 0x7f,
								x+rich[0],y+rich[1],(z & 0x200) == 0);
						f = false;
						x += movRich[i][0];
						y += movRich[i][1];
					}
					else
					{
						tt = new Tile(i, z & 0x7f,x,y,(z & 0x200) == 0);
					}
					tileSet.add(tt);
					// The loop overwrites blinkTile, so the turn player's newest discard is the
					// one that blinks.
					if(result != 1 && !toChan && table.getTurnPl() == i)
					{
						blinkTile = tt;
					}
					// Rows hold 6 tiles: the 6th and 12th start the second and third rows, and
					// later tiles keep extending the third.
					if(++k == 6)
					{
						x = posDisc[i][0]+movDisc[i][0];
						y = posDisc[i][1]+movDisc[i][1];
					}
					else if(k == 12)
					{
						x = posDisc[i][0]+movDisc[i][0]*2;
						y = posDisc[i][1]+movDisc[i][1]*2;
					}
					else
					{
						x += movHand[i][0];
						y += movHand[i][1];
					}
				}
				// A seat in richi gets the stick sprite at the centre.
				if(player.getRichi() != 0)
				{
					tileSet.add(new Tile(10, i%2, posBone[i][0],posBone[i][1],false));
				}
			}
			drawLeft = table.getDrawLeft();
		}
	}

	/**
	 * Replays stay silent; getBGM also drives the newGame button rules.
	 */
	private void playBGM()
	{
		if(!isReplay) sound.playMusic(getBGM());
	}

	/**
	 * Seats in richi or with at least 3 meld dora count as offensive. With none, the mood comes
	 * from seat 0's lead: GOOD if out of reach of all, BAD if all are out of reach of it, else
	 * NORMAL; otherwise the count picks a richi track.
	 */
	private TenSound.MUSIC getBGM()
	{
		int cnt = 0;
		for(int i = 0; i < 4; i++)
		{
			if(isOffensive(i)) cnt++;
		}
		if(cnt == 0)
		{
			boolean top = true;
			boolean last = true;
			for(int i = 1; i < 4; i++)
			{
				if(!outOfReach(i, 0)) last = false;
				if(!outOfReach(0, i)) top = false;
			}
			return top ? TenSound.MUSIC.GOOD : last ? TenSound.MUSIC.BAD : TenSound.MUSIC.NORMAL;
		}
		return (cnt > 2) ? TenSound.MUSIC.RICHI3 : (cnt > 1) ? TenSound.MUSIC.RICHI2 :
			(isOffensive(0)) ?
					TenSound.MUSIC.USERRICHI : TenSound.MUSIC.COMRICHI;
	}

	/**
	 * Seats with getRichi() above zero or at least 3 meld dora count as offensive.
	 */
	private boolean isOffensive(int n)
	{
		Player p = table.getPlayer(n);
		return p.getRichi() > 0 || 
		p.getMeldDoraCnt() >= 3;
	}

	// true if the lead of x over y exceeds what y can make up with one hand
	private boolean outOfReach(int x, int y)
	{
		// With x at 300, y at 200, ante 1, bonus 2 and y not dealer, the bar is 200 + 10 + 6 + 80
		// = 296, so x is out of reach.
		return table.getPoint(x) > table.getPoint(y) + table.getAnteCnt()*10 +
			table.getBonusCnt()*3 + (table.getDealer() == y ? 120 : 80);
	}
}
