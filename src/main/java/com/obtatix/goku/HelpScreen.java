/*
 * Draws a three-page help screen on a Canvas and turns touches into page changes or a request to
 * leave. A column of three tab buttons on the left sets page, and draw switches on it. Page 0
 * reuses RuleScreen.drawRule for the given rule, page 1 lists yaku with their fan values, and any
 * other page draws tile diagrams for discard, pon, kan and chi. A press in onTouch changes page or
 * isCatched and calls game.doDraw so the next draw shows the change. The release after pressing
 * the back button resets both fields and returns true to the caller.
 */
package com.obtatix.goku;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.obtatix.android.TouchListner;
import com.obtatix.mahjong.Hora;
import com.obtatix.mahjong.Rule;

class HelpScreen {
	/**
	 * Tab geometry in canvas pixels: tab i starts at y TAB_Y+i*TAB_H, so the three tabs cover x 40
	 * to 165 and y 40 to 279. onTouch hit-tests with the same constants, so the drawn tabs and
	 * their touch areas move together when these change.
	 */
	private static final int TAB_X = 40;
	private static final int TAB_Y = 40;
	private static final int TAB_W = 126;
	private static final int TAB_H = 80;
	/**
	 * Number of tabs and pages; both the tab loop in draw and the tab hit area in onTouch are
	 * sized by it.
	 */
	private static final int MAX_PAGE = 3;
	/**
	 * Fan value per yaku index for page 1: the absolute value is printed, and a negative entry
	 * also gets a red asterisk. draw reads indices 0 to Hora.Yaku.yakuman()-1, so the array must
	 * hold at least that many entries.
	 */
	private static final int[] fan = {1,1,1,-2,-2,2,-6,-3,2,2,2,2,2,2,-2,-3,3,1,1,2,1,1,1,1,1,1,1};

	/**
	 * True from a press on the back button until the next release; it highlights the back button
	 * and makes that release count as a tap.
	 */
	private boolean isCatched;
	private final TenActivity game;
	/**
	 * Selected tab, 0 to MAX_PAGE-1; it is reset to 0 on leaving, so the screen reopens on the
	 * first page.
	 */
	private int page;
	
	HelpScreen(TenActivity game) {
		this.game = game;
	}
	
	/**
	 * Repaints everything on each call: white fill, illustration, the tabs with the selected one
	 * highlighted, the back button, then the current page's content. currentRule is only read by
	 * page 0.
	 */
	void draw(Canvas canvas, TileBitmap tileBitmap, Rule currentRule) {
		Resources res = game.getResources();
		canvas.drawRGB(0xFF, 0xFF, 0xFF);
		canvas.drawBitmap(tileBitmap.getIllust(), 20.0F, 280.0F, null);

		// Labels come from help_button, which needs at least MAX_PAGE entries; the height TAB_H-2
		// with the +1 offset leaves a 1 px gap above and below each tab.
		for (int i = 0; i < MAX_PAGE; ++i)
			TenButton.drawTextButton(canvas, res.getStringArray(R.array.help_button)[i], TAB_X, TAB_Y+i*TAB_H+1, TAB_W, TAB_H-2, 2, false, i==page);
		TenButton.drawTextButton(canvas, res.getString(R.string.back), TAB_X, 605, TAB_W, TAB_H-2, 1, false, isCatched);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		
		switch (page) {
		case 0:
			RuleScreen.drawRule(canvas, game, currentRule, -1, true);
			break;
			
		case 1:
			paint.setTextSize(35.0F);		
			paint.setTypeface(game.getTenBitmap().getKanji());
			canvas.drawText(res.getString(R.string.help_yaku), 272, 85, paint);
			canvas.drawText(res.getString(R.string.help_yakuman), 932, 85, paint);
			// Yaku go in columns of 14 rows, 330 px apart, with rows 39 px apart. For i = 15 this
			// gives column 1, row 1: the name at x 602, y 163, the number at 808, the fan label at
			// 832 and any asterisk at 870.
			for (int i = 0; i < Hora.Yaku.yakuman(); ++i) {
				// The typeface is set again on each pass because the number below switches it to
				// the number font.
				paint.setTypeface(game.getTenBitmap().getKanji());
				canvas.drawText(res.getStringArray(R.array.yaku_name)[i], (i/14)*330+272, (i%14)*39+124, paint);
				canvas.drawText(res.getString(R.string.fan),              (i/14)*330+502, (i%14)*39+124, paint);
				paint.setTypeface(game.getTenBitmap().getNumber());
				canvas.drawText(""+Math.abs(fan[i]),                      (i/14)*330+478, (i%14)*39+124, paint);
				if (fan[i]<0) {
					// The asterisk is drawn in red, then the paint goes back to black so the
					// following text stays black.
					paint.setColor(0xFFFF0000);
					canvas.drawText("*",(i/14)*330+540,               (i%14)*39+124, paint);
					paint.setColor(0xFF000000);
				}
			}
			paint.setColor(0xFFFF0000);
			// Legend asterisk for the help_2 note at the bottom of the page.
			canvas.drawText("*",                  676, 670,                 paint);
			paint.setColor(0xFF000000);
			paint.setTypeface(game.getTenBitmap().getKanji());			
			canvas.drawText(res.getString(R.string.help_2),  696, 670,                 paint);
			// Remaining indices, from yakuman() to max()-1, form one column at x 932 using the
			// same 39 px rows.
			for (int i = Hora.Yaku.yakuman(); i < Hora.Yaku.max(); ++i) {
				// This reads the saved rule, not currentRule; at the Y13PU entry with is13puta
				// off, the paint turns gray and keeps that colour for the rest of the loop.
				if (!game.getSave().getRule().is13puta() && i==Hora.Yaku.Y13PU.code()) {
					paint.setColor(Color.GRAY);
				}
				canvas.drawText(res.getStringArray(R.array.yaku_name)[i],                  932, (i-Hora.Yaku.yakuman())*39+124, paint);
			}
			break;
		
		default:
			// Gray lines split the page into three rows and two columns. The left column holds the
			// discard, pon and kan diagrams, and the right column holds three diagrams under a
			// single chi label, with each label drawn in blue.
			paint.setColor(Color.GRAY);
			canvas.drawLine(195,  283,  1184,  283,  paint);
			canvas.drawLine(195,  503,  1184,  503,  paint);
			canvas.drawLine(615,   80,   615,  704,  paint);
			
			paint.setColor(Color.BLACK);
			paint.setTypeface(game.getTenBitmap().getGothic());
			paint.setTextSize(28.0F);
			canvas.drawText(res.getString(R.string.help_1),                    195, 44,                       paint);
			paint.setColor(Color.BLUE);
			canvas.drawText(res.getString(R.string.help_discard),      525, 110,                       paint);
			
			// Tiles in a row sit 74 px apart, and raised tiles sit 60 px above the row. Each
			// finger is drawn 14 px right of and 115 px below the top corner of a tile, for
			// example the tile at (269, 80) and the finger at (283, 195).
			canvas.drawBitmap(tileBitmap.getTile(4, 22),   195, 140,       null);
			canvas.drawBitmap(tileBitmap.getTile(4, 23),   269,  80,       null);
			canvas.drawBitmap(tileBitmap.getFinger(),      283, 195,       null);
			canvas.drawBitmap(tileBitmap.getTile(4, 24),   343, 140,       null);
			canvas.drawBitmap(tileBitmap.getTile(4, 22),   438, 140,       null);
			canvas.drawBitmap(tileBitmap.getTile(4, 24),   512, 140,       null);
			canvas.drawText(res.getString(R.string.help_pon),          525, 330,                       paint);
			
			canvas.drawBitmap(tileBitmap.getTile(4, 27),   195, 300,       null);
			canvas.drawBitmap(tileBitmap.getFinger(),      209, 415,       null);
			canvas.drawBitmap(tileBitmap.getTile(4, 27),   269, 300,       null);
			canvas.drawBitmap(tileBitmap.getTile(4, 27),   343, 360,       null);
			
			canvas.drawBitmap(tileBitmap.getTile(0, 27),   438, 405,       null);
			canvas.drawBitmap(tileBitmap.getTile(1, 27),   487, 416,       null);
			canvas.drawBitmap(tileBitmap.getTile(0, 27),   556, 405,       null);
			canvas.drawText(res.getString(R.string.help_kan),          525, 550,                       paint);
			
			canvas.drawBitmap(tileBitmap.getTile(4, 27),   195, 520,       null);
			canvas.drawBitmap(tileBitmap.getTile(4, 27),   269, 520,       null);
			canvas.drawBitmap(tileBitmap.getFinger(),      283, 635,       null);
			canvas.drawBitmap(tileBitmap.getTile(4, 27),   343, 520,       null);
			
			canvas.drawBitmap(tileBitmap.getTile(0, 27),   438, 625,       null);
			canvas.drawBitmap(tileBitmap.getTile(1, 27),   487, 602,       null);
			canvas.drawBitmap(tileBitmap.getTile(1, 27),   487, 636,       null);
			canvas.drawBitmap(tileBitmap.getTile(0, 27),   556, 625,       null);
			
			canvas.drawText(res.getString(R.string.help_chi),          1125, 110,                       paint);
			
			canvas.drawBitmap(tileBitmap.getTile(4, 9),    625,  80,       null);
			canvas.drawBitmap(tileBitmap.getFinger(),      639, 195,       null);
			canvas.drawBitmap(tileBitmap.getTile(4, 10),   699,  80,       null);
			canvas.drawBitmap(tileBitmap.getTile(4, 11),   773, 140,       null);
			canvas.drawBitmap(tileBitmap.getTile(4, 12),   847, 140,       null);

			canvas.drawBitmap(tileBitmap.getTile(4, 13),   921, 140,       null);
			
			canvas.drawBitmap(tileBitmap.getTile(1, 11),  1016, 196,       null);
			canvas.drawBitmap(tileBitmap.getTile(0, 9),   1085, 185,       null);
			canvas.drawBitmap(tileBitmap.getTile(0, 10),  1134, 185,       null);
			
			canvas.drawBitmap(tileBitmap.getTile(4, 9),    625, 360,       null);
			canvas.drawBitmap(tileBitmap.getTile(4, 10),   699, 300,       null);
			canvas.drawBitmap(tileBitmap.getFinger(),      713, 415,       null);
			canvas.drawBitmap(tileBitmap.getTile(4, 11),   773, 360,       null);
			canvas.drawBitmap(tileBitmap.getTile(4, 12),   847, 300,       null);

			canvas.drawBitmap(tileBitmap.getTile(4, 13),   921, 360,       null);
			
			canvas.drawBitmap(tileBitmap.getTile(1, 11),  1016, 416,       null);
			canvas.drawBitmap(tileBitmap.getTile(0, 10),  1085, 405,       null);
			canvas.drawBitmap(tileBitmap.getTile(0, 12),  1134, 405,       null);
			
			canvas.drawBitmap(tileBitmap.getTile(4, 9),    625, 580,       null);
			canvas.drawBitmap(tileBitmap.getTile(4, 10),   699, 580,       null);
			canvas.drawBitmap(tileBitmap.getTile(4, 11),   773, 580,       null);
			canvas.drawBitmap(tileBitmap.getTile(4, 12),   847, 520,       null);

			canvas.drawBitmap(tileBitmap.getTile(4, 13),   921, 520,       null);
			canvas.drawBitmap(tileBitmap.getFinger(),      935, 635,       null);
			
			canvas.drawBitmap(tileBitmap.getTile(1, 11),  1016, 636,       null);
			canvas.drawBitmap(tileBitmap.getTile(0, 12),  1085, 625,       null);
			canvas.drawBitmap(tileBitmap.getTile(0, 13),  1134, 625,       null);
			break;
		}
	}

	/**
	 * Handles one event in canvas coordinates. It returns true only for the release that follows a
	 * press on the back button; pressing a tab just changes page and redraws, and other event
	 * types fall through unchanged.
	 */
	boolean onTouch(TouchListner.Event event,int x, int y) {
		boolean isTapped = false;
		switch (event) {
		case UP:
			// releasing the back button leaves the help screen
			if (isCatched) {
				// The release position is not checked, so lifting the finger anywhere after
				// pressing back counts.
				isCatched = false;
				page = 0;
				isTapped = true;
			}
			break;
		case DOWN:
			// Tab hit area is y 40 to 279, and page = (y-40)/80, so y = 200 gives page 2.
			if (x >= TAB_X && x < TAB_X + TAB_W &&
					y >= TAB_Y && y < TAB_Y + TAB_H*MAX_PAGE) {
				page = (y - TAB_Y) / TAB_H;
				game.doDraw();
			
			} else if (x >= TAB_X && x < TAB_X + TAB_W &&
					y >= 605 && y < 605 + TAB_H) {
				isCatched = true;
				game.doDraw();
			}
			break;
		}
		return isTapped;
    }

}
// Local Variables:
// mode: java
// coding: utf-8-dos
// End:
