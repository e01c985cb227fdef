/*
 * Shows the rule settings as eighteen boxes in two columns of nine over a tiled background and an
 * illustration, with a back button to the menu. Pressing a box changes that setting on the Rule
 * object at once, highlights the box while the finger stays inside it, and redraws. The static
 * drawRule also serves a play-time view, where it draws text only and marks settings that differ
 * from the saved rule in red. drawRule writes the shared static offsets that getX and getY read,
 * so hit-testing uses the layout that was drawn last.
 */
package com.obtatix.goku;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.obtatix.android.GameBitmap;
import com.obtatix.android.GameButton;
import com.obtatix.android.GameScreen;
import com.obtatix.android.TouchListner;
import com.obtatix.mahjong.Rule;

import java.util.Formatter;

public class RuleScreen extends GameScreen
{
	/**
	 * Size of one item box in pixels; columns are WIDTH+50 apart and rows HEIGHT+1 apart.
	 */
	private final static int WIDTH = 400, HEIGHT = 61;

	private final TenActivity game;
	private final GameBitmap gameBitmap;
	private final Rule rule;
	private final Bitmap illust;

	/**
	 * Index of the pressed item, or -1 when none; drawRule uses it to pick the highlight gradient.
	 */
	private int select = -1;
	/**
	 * Set by each drawRule call before getX and getY are used for drawing or touch tests.
	 */
	private static int offX, offY;
	
	RuleScreen(TenActivity game)
	{
		super(game);
		
		this.game = game;
		
		gameBitmap = new GameBitmap(game);

		// changeRule edits the object obtained here.
		rule = game.getSave().getRule();

		illust = gameBitmap.loadBitmap(R.drawable.illust1, 200, 400, Bitmap.Config.ARGB_8888);
		
		GameButton button = new TenButton(game.getResources().getString(R.string.back), 40, 605, 1);
		addButton(button);
		
		button.setOnPushedListner(new GameButton.OnPushedListner() {
			public void onPushed(GameButton button)
			{
				RuleScreen.this.game.menuScreen();
			}});
	}

	public void dispose()
	{
		gameBitmap.dispose();
	}
	
	// Items are laid out in two columns of nine
	private static int getX(int n)
	{
		// Example for item 12: 12/9 gives column 1, so x is 450+250=700; getY gives row 12%9=3, so
		// y is 3*62+offY.
		return n/9*(WIDTH+50) + offX;
	}

	private static int getY(int n)
	{
		return (n%9)*(HEIGHT+1) + offY;
	}
	
	@Override
	public void update(Bitmap b)
	{
		Canvas c = new Canvas(b);

		// Repeats the tile in 143 by 132 steps until a 1200 by 720 area is covered.
		for(int x = 0; x < 1200; x += 143)
			for(int y = 0; y < 720; y += 132)
				c.drawBitmap(game.getTenBitmap().getRuleTile(), x, y, null);

		c.drawBitmap(illust, 25, 180, null);
		
		drawRule(c, game, rule, select, false);
		
		super.update(b);
	}

	/**
	 * Outside play, boxes get a gradient fill and white text; in play, only text is drawn,
	 * coloured by comparison with the saved rule.
	 */
	static void drawRule(Canvas c, TenActivity game, Rule rule, int select, boolean isPlay)
	{
		if(isPlay)
		{
			offX = 250;
			offY = 81;
		}
		else
		{
			offX = 250;
			offY = 128;
		}

		Rule defRule = game.getSave().getRule();
		Resources res = game.getResources();
		
		Paint paint = new Paint();
		paint.setTypeface(game.getTenBitmap().getKanji());
		paint.setAntiAlias(true);
		paint.setTextSize(34);
		
		for(int i = 0; i < 18; i++)
		{
			if(!isPlay)
			{
				int[] color = {
						Color.rgb(179, 106, 35), Color.rgb(200, 154, 61),
						Color.rgb(225, 173, 69), Color.rgb(201, 117, 37)
				};
				 
				// The gradient spans the top half of the box, and CLAMP extends the end colour
				// downward; a selected box uses colours 0 to 1, others use 2 to 3.
				LinearGradient gradient = new LinearGradient(0, getY(i), 0, getY(i)+HEIGHT/2,
						color[(i==select) ? 0 : 2], color[(i==select) ? 1 : 3], Shader.TileMode.CLAMP);
				paint.setShader(gradient);
				
				c.drawRoundRect(new RectF(getX(i), getY(i), getX(i)+WIDTH, getY(i)+HEIGHT), 3, 3, paint);
				// Cleared so the text is drawn in the plain colour set next.
				paint.setShader(null);
				
				paint.setColor(Color.WHITE);
			}
			else
			{
				// Settings that differ from the saved rule are shown in red
				paint.setColor(checkDefault(rule, defRule, i) ? Color.BLACK : Color.RED);
			}
			
			paint.setTextAlign(Paint.Align.LEFT);
			// The label array is read by index, so it needs at least eighteen entries in this item
			// order.
			c.drawText(res.getStringArray(R.array.rule_item)[i], getX(i)+22, getY(i)+43, paint);
			
			paint.setTextAlign(Paint.Align.RIGHT);
			// Items 13 to 17 show values; items 0 to 12 show yes or no through getValue.
			switch(i)
			{
				case 13:
					c.drawText((rule.isFuro() ? "30" : "20") + res.getString(R.string.fu), getX(i)+WIDTH-26, getY(i)+43, paint);
					break;
				case 14:
					c.drawText(res.getString(rule.isNanba() ? R.string.rinchan : R.string.renchan), getX(i)+WIDTH-26, getY(i)+43, paint);
					break;
				case 15:
					// The point is stored in hundreds, so 250 displays as 25,000 with the locale's
					// grouping.
					c.drawText(new Formatter().format("%,d", rule.getPoint()*100).toString(), getX(i)+WIDTH-26, getY(i)+43, paint);
					break;
				case 16:
					c.drawText((rule.getThreshold()==0) ? res.getString(R.string.no) :
						new Formatter().format("%,d", rule.getThreshold()*100).toString(), getX(i)+WIDTH-26, getY(i)+43, paint);
					break;
				case 17:
					// For example, uma(1)=10 and uma(0)=20 display as "10-20".
					c.drawText(rule.getUma(0)==0 ? res.getString(R.string.no) : rule.getUma(1)+"-"+rule.getUma(0),
							getX(i)+WIDTH-26, getY(i)+43, paint);
					break;
				default:
					c.drawText(res.getString(getValue(rule, i) ? R.string.yes : R.string.no), getX(i)+WIDTH-26, getY(i)+43, paint);
			}
		}
	}

	private static boolean getValue(Rule rule, int i)
	{
		switch(i)
		{
		case 0:
			return rule.isIppatsu();
		case 1:
			return rule.isKandora();
		case 2:
			return rule.isUradora();
		case 3:
			return rule.isKanura();
		case 4:
			return rule.isKuitan();
		case 5:
			return rule.isDobon();
		case 6:
			return rule.isNoten();
		case 7:
			return rule.is2fan();
		case 8:
			return rule.isPao();
		case 9:
			return rule.isWyakuman();
		case 10:
			return rule.is13puta();
		case 11:
			return rule.isTsumopin();
		default:
			// Covers item 12 and any larger index.
			return rule.isSudden();
		}
	}
	
	private static boolean checkDefault(Rule rule, Rule defRule, int i)
	{
		switch(i)
		{
		case 0:
			return rule.isIppatsu() == defRule.isIppatsu();
		case 1:
			return rule.isKandora() == defRule.isKandora();
		case 2:
			return rule.isUradora() == defRule.isUradora();
		case 3:
			return rule.isKanura() == defRule.isKanura();
		case 4:
			return rule.isKuitan() == defRule.isKuitan();
		case 5:
			return rule.isDobon() == defRule.isDobon();
		case 6:
			return rule.isNoten() == defRule.isNoten();
		case 7:
			return rule.is2fan() == defRule.is2fan();
		case 8:
			return rule.isPao() == defRule.isPao();
		case 9:
			return rule.isWyakuman() == defRule.isWyakuman();
		case 10:
			return rule.is13puta() == defRule.is13puta();
		case 11:
			return rule.isTsumopin() == defRule.isTsumopin();
		case 12:
			return rule.isSudden() == defRule.isSudden();
		case 13:
			return rule.isFuro() == defRule.isFuro();
		case 14:
			return rule.isNanba() == defRule.isNanba();
		case 15:
			return rule.getPoint() == defRule.getPoint();
		case 16:
			return rule.getThreshold() == defRule.getThreshold();
		default:
			// Item 17 compares only uma(0).
			return rule.getUma(0) == defRule.getUma(0);
		}
	}
	
	@Override
	public void onResume()
	{
		game.getSound().playMusic(TenSound.MUSIC.STATS);
		
		super.onResume();
	}
	
	@Override
	public boolean onTouch(TouchListner.Event event, int x, int y)
	{
		// Buttons get the event first; this screen handles only events they did not consume, and
		// it always reports the event as handled.
		if(!super.onTouch(event, x, y))
		{
			switch(event)
			{
			case UP:
				if(select >= 0){
					select = -1;
					doDraw();
				}
				break;
			case MOVE:
				// Dragging out of the pressed box clears the highlight but leaves the rule change
				// in place.
				if(select >= 0 && (x < getX(select) || x > getX(select)+WIDTH || y < getY(select) || y > getY(select)+HEIGHT))
				{
					select = -1;
					doDraw();
				}
				break;
			case DOWN:
				// The rule changes on press, not on release; the boxes do not overlap, so at most
				// one item matches.
				for(int i = 0; i < 18; i++)
				{
					if(x >= getX(i) && x <= getX(i)+WIDTH && y >= getY(i) && y <= getY(i)+HEIGHT){
						select = i;
						changeRule(i);
						doDraw();
					}
				}
				break;
			}
		}
		
		return true;
	}

	/**
	 * Each call advances exactly one setting, chosen by the same index order used by drawRule.
	 */
	private void changeRule(int i)
	{
		switch(i)
		{
		case 0:
			rule.changeIppatsu();
			break;
		case 1:
			rule.changeKandora();
			break;
		case 2:
			rule.changeUradora();
			break;
		case 3:
			rule.changeKanura();
			break;
		case 4:
			rule.changeKuitan();
			break;
		case 5:
			rule.changeDobon();
			break;
		case 6:
			rule.changeNoten();
			break;
		case 7:
			rule.change2fan();
			break;
		case 8:
			rule.changePao();
			break;
		case 9:
			rule.changeWyakuman();
			break;
		case 10:
			rule.change13puta();
			break;
		case 11:
			rule.changeTsumopin();
			break;
		case 12:
			rule.changeSudden();
			break;
		case 13:
			rule.changeFuro();
			break;
		case 14:
			rule.changeNanba();
			break;
		case 15:
			rule.changePoint();
			break;
		case 16:
			rule.changeThreshold();
			break;
		default:
			rule.changeUma();
			break;
		}
	}
}
