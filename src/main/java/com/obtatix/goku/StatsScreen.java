/*
 * Draws a statistics screen with four vertical tabs over a tiled background. Tab 0 shows career
 * totals. Tab 1 shows stats over the last 10, 30 or 100 matches, with a page button to cycle
 * through them, plus best records. Tab 2 shows counts for each yaku, and the last tab shows the
 * level history. onTouch updates page, subPage and isPushed and calls doDraw. update() renders
 * whatever those fields select. In expert mode above level 1, a scroll button shows a full-screen
 * scroll image and hides the ad until the next touch release.
 */
package com.obtatix.goku;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.obtatix.android.GameBitmap;
import com.obtatix.android.GameButton;
import com.obtatix.android.GameScreen;
import com.obtatix.android.TouchListner;
import com.obtatix.mahjong.Hora;

import java.text.DateFormat;
import java.util.Locale;

class StatsScreen extends GameScreen
{
    /**
     * Number of tabs. It also sets the tab hit area's height: 4 × 80 = 320 px, starting at y = 45.
     */
    private static final int MAX_PAGE = 4;
    
    /**
     * Match window sizes, indexed by subPage. subMax limits which of them can be reached.
     */
    private static final int[] recent = {10, 30, 100};
    
    /**
     * Column x is LEFT_MARGIN + column * 462. Column 0 draws its label at 270 and its value at 610;
     * column 1 draws at 732 and 1072.
     */
    private static final int COLUMN_SPACE = 122;
    
    /**
     * Gap between a row's label and its value. The divider lines run 2 × 340 + 122 = 802 px, from
     * x = 270 to 1072.
     */
    private static final int COLUMN_SIZE = 340;
    
    private static final int LINE_SPACE = 40;
    
    private static final int LEFT_MARGIN = 270;
    
    /**
     * Baseline of the first text row on each page.
     */
    private static final int TOP_MARGIN = 180;
    
    private static final int TAB_X = 40;
    
    private static final int TAB_Y = 45;
    
    private static final int TAB_W = 126;
    
    /**
     * Tab i covers y from 45 + 80i to 125 + 80i. For example, tab 3 covers 285 to 365.
     */
    private static final int TAB_H = 80;
    
    /**
     * Top-left corner of the page button on tab 1. It is the same size as a tab and lies to the
     * right of the tab column, so the two hit areas do not overlap.
     */
    private static final int SUB_X = 182;
    
    private static final int SUB_Y = 34;
    
    private final TenActivity game;
    
    private final GameMode mode;
    
    /**
     * Selected tab, 0 to MAX_PAGE - 1.
     */
    private int page;
    
    /**
     * Index into recent and into mode.getBest(). It stays below subMax.
     */
    private int subPage;
    
    /**
     * How many match windows can be cycled through, from 1 to 3. It is set once, in the
     * constructor.
     */
    private int subMax;
    
    /**
     * Draws the page button as pressed between the DOWN that cycled it and the next UP.
     */
    private boolean isPushed;
    
    /**
     * While true, update() draws only the scroll, and onTouch only waits for UP to close it.
     */
    private boolean showScroll;
    
    private Bitmap tile;
    
    private Bitmap illust;
    
    private Bitmap letter;
    
    /**
     * Loaded the first time the scroll is shown, and kept afterwards.
     */
    private Bitmap scroll;
    
    private final TenBitmap tenBitmap;
    
    /**
     * Owns the bitmaps loaded here, and dispose() releases them.
     */
    private final GameBitmap gameBitmap;
    
    StatsScreen(TenActivity game_)
    {
        super(game_);
        game = game_;
        tenBitmap = game.getTenBitmap();
        mode = game.getMode();
        gameBitmap = new GameBitmap(game);
        // Loaded at 120 × 120, which matches the 120 px step of the tiling loop in update().
        tile = gameBitmap.loadBitmap(R.drawable.landtile2, 120, 120, Bitmap.Config.RGB_565);
        illust = gameBitmap.loadBitmap(R.drawable.illust3, 155, 230, Bitmap.Config.ARGB_8888);
        
        // Back to MapScreen
        final GameButton backButton = new TenButton(game.getResources().getString(R.string.back), TAB_X, 605, 1);
        addButton(backButton);
        backButton.setOnPushedListner(new GameButton.OnPushedListner()
        {
            @Override
            public void onPushed(GameButton button)
            {
                isValid = false;
                game.mapScreen();
            }
        });
        
        // 巻物
        if((!mode.isBeginner()) && mode.getGoku().getLevel() > 1)
        {
            // Relies on the scroll drawables having consecutive ids: level 2 maps to scroll01,
            // level 3 to the next id. At max level the taller scroll11 is used.
            letter = (mode.getGoku().getLevel() < mode.getMaxLevel())
                ? gameBitmap.loadBitmap(R.drawable.scroll01 + mode.getGoku().getLevel() - 2, 62, 54, Bitmap.Config.ARGB_4444)
                : gameBitmap.loadBitmap(R.drawable.scroll11, 62, 112, Bitmap.Config.ARGB_4444);
            
            // Created only in expert mode above level 1, so letter is loaded whenever the scroll
            // can be shown.
            final GameButton scrollButton = new TenButton(game.getResources().getString(R.string.scroll), TAB_X, 510, 0);
            addButton(scrollButton);
            scrollButton.setOnPushedListner(new GameButton.OnPushedListner()
            {
                @Override
                public void onPushed(GameButton button)
                {
                    showScroll = true;
                    game.setAdVisible(false);
                }
            });
        }
        
        // A match count above 30 gives 3 windows, above 10 gives 2, and otherwise 1. For example,
        // 25 matches allows the 10- and 30-match windows.
        subMax = mode.getCareerStats().matchCnt() > recent[1] ? 3
               : mode.getCareerStats().matchCnt() > recent[0] ? 2
               : 1;
    }
    
    @Override
    public void dispose()
    {
        gameBitmap.dispose();
    }
    
    @Override
    public void onResume()
    {
        // Music starts only when isResume is false, checked before super.onResume() runs.
        if(!this.isResume)
        {
            game.getSound().playMusic(TenSound.MUSIC.STATS);
        }
        super.onResume();
    }
    
    @Override
    public boolean onTouch(TouchListner.Event eventType, int x, int y)
    {
        // While the scroll is shown, buttons and tabs get no events. Only UP does anything: it
        // closes the scroll, restores the ad and redraws.
        if(showScroll)
        {
            if(eventType == TouchListner.Event.UP)
            {
                showScroll = false;
                game.setAdVisible(true);
                doDraw();
            }
        }
        else if(super.onTouch(eventType, x, y));
        // page change
        else switch(eventType)
        {
        // Reached only when the scroll is hidden and no button took the touch.
        case DOWN:
            if(x >= TAB_X && x < TAB_X + TAB_W && y >= TAB_Y && y < TAB_Y + TAB_H * MAX_PAGE)
            {
                // Converts y into a tab index. For example, y = 200 gives (200 - 45) / 80 = 1. The
                // range check above keeps the result between 0 and 3.
                page = (y - TAB_Y) / TAB_H;
                doDraw();
                // A tab hit ends here, so the page button test below is skipped.
                break;
            }
            // sub page change
            if((page == 1) && x >= SUB_X && x < SUB_X + TAB_W && y >= SUB_Y && y < SUB_Y + TAB_H)
            {
                // Cycles through the windows. With subMax 3 it goes 0, 1, 2, 0. With subMax 1 the
                // button is not drawn, and subPage stays 0.
                subPage = (subPage + 1) % subMax;
                isPushed = true;
                doDraw();
            }
            break;
        case UP:
            if(isPushed)
            {
                isPushed = false;
                doDraw();
            }
            break;
        default:
            break;
        }
        // Every touch is reported as handled.
        return true;
    }
    
    @Override
    public void update(Bitmap buffer)
    {
        Resources resource = game.getResources();
        Canvas c = new Canvas(buffer);
        Paint pnt = new Paint();
        pnt.setAntiAlias(true);
        if(!showScroll)
        {
            // Covers the whole buffer with the tile. The last row and column may run past the
            // edges.
            for(int x = 0; x < buffer.getWidth(); x += 120)
            {
                for(int y = 0; y < buffer.getHeight(); y += 120)
                {
                    c.drawBitmap(tile, x, y, pnt);
                }
            }
            c.drawBitmap(illust, 20, 370, pnt);
            
            // Page Tabs
            pnt.setColor(Color.WHITE);
            // In beginner mode the last tab takes label index MAX_PAGE (4) instead of 3, so
            // stats_page needs five entries. Each tab is drawn 1 px in from its slot, leaving a 2
            // px gap between tabs.
            for(int i = 0; i < MAX_PAGE; ++i)
            {
                TenButton.drawTextButton(c, resource.getStringArray(R.array.stats_page)
                    [(mode.isBeginner() && i == MAX_PAGE - 1) ? MAX_PAGE : i],
                    TAB_X, TAB_Y + i * TAB_H + 1, TAB_W, TAB_H - 2,
                    2, false, i == page);
            }
            
            // Sub Tab
            if((page == 1) && subMax > 1)
            {
                // Drawn pressed while isPushed, that is, until the UP after a cycle.
                TenButton.drawTextButton(c, resource.getString(R.string.page),
                    SUB_X, SUB_Y, TAB_W, TAB_H, 0, false, isPushed);
            }
            
            // CareerStats
            pnt.setColor(Color.WHITE);
            c.drawRoundRect(new RectF(182, 116, 1160, 685), 3, 3, pnt);
            pnt.setTypeface(game.getTenBitmap().getKanji());
            pnt.setTextSize(35);
            pnt.setColor(Color.BLACK);
            // Career totals by default. On tab 1 they are replaced by the window chosen through
            // subPage; for example, subPage 1 gives the last 30 matches.
            CareerStats st = mode.getCareerStats();
            switch(page)
            {
            case 0:
            case 1:
                if(page == 1)
                {
                    st = mode.getStats100(recent[subPage]);
                }
                int y = TOP_MARGIN;
                int column = 0;
                
                // match : tournament count
                String str = resource.getString(R.string.match_count);
                // Column x is LEFT_MARGIN + column × 462, and the value is drawn COLUMN_SIZE
                // further right.
                c.drawText(str, LEFT_MARGIN + column * (COLUMN_SIZE + COLUMN_SPACE), y, pnt);
                tenBitmap.drawNumber(c, st.matchCnt(), LEFT_MARGIN + column * (COLUMN_SIZE + COLUMN_SPACE) + COLUMN_SIZE, y, false);
                // The tournament count appears only on the career page, since the window pages
                // count matches only.
                if(page == 0)
                {
                    ++column;
                    str = resource.getString(R.string.tournament_count);
                    c.drawText(str, LEFT_MARGIN + column * (COLUMN_SIZE + COLUMN_SPACE), y, pnt);
                    tenBitmap.drawNumber(c, st.landCnt(), LEFT_MARGIN + column * (COLUMN_SIZE + COLUMN_SPACE) + COLUMN_SIZE, y, false);
                }
                
                // match : balance
                column = 0;
                // The divider sits 20 px below the first row, and the balance row comes one line
                // below it.
                y += 20;
                pnt.setColor(Color.GRAY);
                c.drawLine(LEFT_MARGIN, y, LEFT_MARGIN + 2 * COLUMN_SIZE + COLUMN_SPACE, y, pnt);
                pnt.setColor(Color.BLACK);
                str = resource.getString(R.string.balance);
                y += LINE_SPACE;
                c.drawText(str, LEFT_MARGIN + column * (COLUMN_SIZE + COLUMN_SPACE), y, pnt);
                tenBitmap.drawAverageNumber(c, st.score, st.matchCnt(), LEFT_MARGIN + column * (COLUMN_SIZE + COLUMN_SPACE) + COLUMN_SIZE, y, true);
                
                // match : rank
                String[] strs = resource.getStringArray(R.array.match_result);
                // One row per match_result entry, each reading rank[i]. rank must have at least as
                // many entries as that array.
                for(int i = 0; i < strs.length; ++i)
                {
                    str = strs[i];
                    y += LINE_SPACE;
                    c.drawText(str, LEFT_MARGIN + column * (COLUMN_SIZE + COLUMN_SPACE), y, pnt);
                    tenBitmap.drawAverage(c, st.rank[i], st.matchCnt(), LEFT_MARGIN + column * (COLUMN_SIZE + COLUMN_SPACE) + COLUMN_SIZE, y);
                }
                
                // match : top streak
                str = resource.getString(R.string.top_streak);
                y += LINE_SPACE;
                c.drawText(str, LEFT_MARGIN + column * (COLUMN_SIZE + COLUMN_SPACE), y, pnt);
                tenBitmap.drawNumber(c, st.maxTopStreak, LEFT_MARGIN + column * (COLUMN_SIZE + COLUMN_SPACE) + COLUMN_SIZE, y, false);
                
                // game : hora
                column = 1;
                // Column 1 restarts at the divider, so the hora row at y = 240 lines up with the
                // balance row in column 0.
                y = TOP_MARGIN + 20;
                str = resource.getString(R.string.hora);
                y += LINE_SPACE;
                c.drawText(str, LEFT_MARGIN + column * (COLUMN_SIZE + COLUMN_SPACE), y, pnt);
                tenBitmap.drawAverage(c, st.hora, st.gameCnt, LEFT_MARGIN + column * (COLUMN_SIZE + COLUMN_SPACE) + COLUMN_SIZE, y);
                
                // game : hoju
                str = resource.getString(R.string.hoju);
                y += LINE_SPACE;
                c.drawText(str, LEFT_MARGIN + column * (COLUMN_SIZE + COLUMN_SPACE), y, pnt);
                tenBitmap.drawAverage(c, st.hoju, st.gameCnt, LEFT_MARGIN + column * (COLUMN_SIZE + COLUMN_SPACE) + COLUMN_SIZE, y);
                
                // game : hora/hoju
                str = resource.getString(R.string.hora_hoju);
                y += LINE_SPACE;
                c.drawText(str, LEFT_MARGIN + column * (COLUMN_SIZE + COLUMN_SPACE), y, pnt);
                // Passes hoju as the numerator and hora as the denominator.
                tenBitmap.drawAverage(c, st.hoju, st.hora, LEFT_MARGIN + column * (COLUMN_SIZE + COLUMN_SPACE) + COLUMN_SIZE, y);
                
                // game : richi
                str = resource.getString(R.string.richi);
                y += LINE_SPACE;
                c.drawText(str, LEFT_MARGIN + column * (COLUMN_SIZE + COLUMN_SPACE), y, pnt);
                tenBitmap.drawAverage(c, st.richi, st.gameCnt, LEFT_MARGIN + column * (COLUMN_SIZE + COLUMN_SPACE) + COLUMN_SIZE, y);
                
                // game : furo
                str = resource.getString(R.string.furo);
                y += LINE_SPACE;
                c.drawText(str, LEFT_MARGIN + column * (COLUMN_SIZE + COLUMN_SPACE), y, pnt);
                tenBitmap.drawAverage(c, st.furo, st.gameCnt, LEFT_MARGIN + column * (COLUMN_SIZE + COLUMN_SPACE) + COLUMN_SIZE, y);
                
                // game : hora point
                str = resource.getString(R.string.horapoint);
                y += LINE_SPACE;
                c.drawText(str, LEFT_MARGIN + column * (COLUMN_SIZE + COLUMN_SPACE), y, pnt);
                // Left blank when there are no hora, which avoids division by zero. For example, a
                // horaPoint of 250 over 10 hora shows 2500, using integer division.
                if(st.hora != 0)
                {
                    tenBitmap.drawNumber(c, st.horaPoint * 100 / st.hora, LEFT_MARGIN + column * (COLUMN_SIZE + COLUMN_SPACE) + COLUMN_SIZE, y, false);
                }
                
                // y now holds the hora point row, 440. The tournament block starts with a divider
                // at 460, and its rows run from 500 in column 1, with the win streak beside them
                // in column 0.
                if(page == 0)
                {
                    // tournament
                    column = 1;
                    y += 20;
                    pnt.setColor(Color.GRAY);
                    c.drawLine(LEFT_MARGIN, y, LEFT_MARGIN + 2 * COLUMN_SIZE + COLUMN_SPACE, y, pnt);
                    pnt.setColor(Color.BLACK);
                    int lineY = y;
                    strs = resource.getStringArray(R.array.tournament_result);
                    for(int i = 0; i < strs.length; ++i)
                    {
                        str = strs[i];
                        y += LINE_SPACE;
                        c.drawText(str, LEFT_MARGIN + column * (COLUMN_SIZE + COLUMN_SPACE), y, pnt);
                        tenBitmap.drawAverage(c, st.standing[i], st.landCnt(), LEFT_MARGIN + column * (COLUMN_SIZE + COLUMN_SPACE) + COLUMN_SIZE, y);
                    }
                    // tournament : win streak
                    column = 0;
                    y = lineY;
                    str = resource.getString(R.string.win_streak);
                    y += LINE_SPACE;
                    c.drawText(str, LEFT_MARGIN + column * (COLUMN_SIZE + COLUMN_SPACE), y, pnt);
                    tenBitmap.drawNumber(c, st.maxWinStreak, LEFT_MARGIN + column * (COLUMN_SIZE + COLUMN_SPACE) + COLUMN_SIZE, y, false);
                }
                else
                {
                    // May return null, and then the best block is skipped. Otherwise it takes two
                    // rows: balance and hora, then top and hoju. Both fit inside the panel, which
                    // ends at y = 685.
                    StatsBest best = mode.getBest(subPage);
                    if(null != best)
                    {
                        // best
                        column = 0;
                        str = resource.getString(R.string.stats_best);
                        y += LINE_SPACE * 2;
                        c.drawText(str, LEFT_MARGIN + column * (COLUMN_SIZE + COLUMN_SPACE), y, pnt);
                        y += 20;
                        pnt.setColor(Color.GRAY);
                        c.drawLine(LEFT_MARGIN, y, LEFT_MARGIN + 2 * COLUMN_SIZE + COLUMN_SPACE, y, pnt);
                        pnt.setColor(Color.BLACK);
                        
                        // best : balance
                        str = resource.getString(R.string.balance);
                        y += LINE_SPACE;
                        c.drawText(str, LEFT_MARGIN + column * (COLUMN_SIZE + COLUMN_SPACE), y, pnt);
                        tenBitmap.drawAverageNumber(c, best.getBalance().numerator, best.getBalance().denominator,
                            LEFT_MARGIN + column * (COLUMN_SIZE + COLUMN_SPACE) + COLUMN_SIZE, y, true);
                        
                        // best : hora
                        ++column;
                        str = resource.getString(R.string.hora);
                        c.drawText(str, LEFT_MARGIN + column * (COLUMN_SIZE + COLUMN_SPACE), y, pnt);
                        tenBitmap.drawAverage(c, best.getHora().numerator, best.getHora().denominator,
                            LEFT_MARGIN + column * (COLUMN_SIZE + COLUMN_SPACE) + COLUMN_SIZE, y);
                        
                        // best : top
                        column = 0;
                        // The top rate reuses the first match_result label.
                        str = resource.getStringArray(R.array.match_result)[0];
                        y += LINE_SPACE;
                        c.drawText(str, LEFT_MARGIN + column * (COLUMN_SIZE + COLUMN_SPACE), y, pnt);
                        tenBitmap.drawAverage(c, best.getTop().numerator, best.getTop().denominator,
                            LEFT_MARGIN + column * (COLUMN_SIZE + COLUMN_SPACE) + COLUMN_SIZE, y);
                        ++column;
                        str = resource.getString(R.string.hoju);
                        c.drawText(str, LEFT_MARGIN + column * (COLUMN_SIZE + COLUMN_SPACE), y, pnt);
                        tenBitmap.drawAverage(c, best.getHoju().numerator, best.getHoju().denominator,
                            LEFT_MARGIN + column * (COLUMN_SIZE + COLUMN_SPACE) + COLUMN_SIZE, y);
                    }
                }
                break;
            // Regular yaku are laid out 14 to a column, with columns 312 px apart. Index i goes in
            // column i / 14 and row i % 14. For example, i = 15 is drawn at x = 537 and y = 216,
            // with its rate over hora 1 px higher at x = 807.
            case 2: // Yakus
                String[] yakuName = resource.getStringArray(R.array.yaku_name);
                for(int i = 0; i < Hora.Yaku.yakuman(); ++i)
                {
                    c.drawText(yakuName[i], 225 + 312 * (i / 14), TOP_MARGIN + (i % 14) * 36, pnt);
                    tenBitmap.drawAverage(c, st.yaku[i], st.hora,
                        495 + 312 * (i / 14),
                        TOP_MARGIN + (i % 14) * 36 - 1);
                }
                // yakuman are listed after one blank row
                for(int i = Hora.Yaku.yakuman(); i < Hora.Yaku.max(); ++i)
                {
                    // Yakuman are shifted one index along, which leaves a blank row before them.
                    // They show plain counts instead of rates.
                    c.drawText(yakuName[i], 225 + 312 * ((i + 1) / 14), TOP_MARGIN + ((i + 1) % 14) * 36, pnt);
                    tenBitmap.drawNumber(c, st.yaku[i],
                        495 + 312 * ((i + 1) / 14),
                        TOP_MARGIN + ((i + 1) % 14) * 36 - 1, false);
                }
                break;
            default: // Go Ku Levels
                String[] rankName = resource.getStringArray(R.array.rank_name);
                // Dates and times are formatted with the Japanese long date and short time styles.
                Locale.setDefault(Locale.JAPAN);
                DateFormat df = DateFormat.getDateInstance(DateFormat.LONG, Locale.JAPAN);
                DateFormat tf = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.JAPAN);
                int prevCnt = 0;
                // One row per level reached, each 40 px below the previous one.
                for(int i = 0; i < mode.getGoku().getLevel(); ++i)
                {
                    LevelStats level = mode.getLevelStats(i);
                    // Expert mode takes rank names from index 8 onward.
                    c.drawText(rankName[mode.isBeginner() ? i : i + 8], LEFT_MARGIN, TOP_MARGIN + LINE_SPACE * i, pnt);
                    c.drawText(df.format(level.date) + " " + tf.format(level.date), 400, TOP_MARGIN + LINE_SPACE * i, pnt);
                    c.drawText(resource.getString(R.string.match_count), 800, TOP_MARGIN + LINE_SPACE * i, pnt);
                    // Shows each level's match count minus the previous level's. For example,
                    // stored counts of 12 then 30 are shown as 12 and 18.
                    tenBitmap.drawNumber(c, level.matchCnt - prevCnt, 1020, TOP_MARGIN + LINE_SPACE * i, false);
                    prevCnt = level.matchCnt;
                }
                break;
            }
            // Buttons are drawn over the page content. They are not drawn while the scroll is
            // shown.
            super.update(buffer);
        }
        else
        {
            if(scroll == null)
            {
                scroll = gameBitmap.loadBitmap(R.drawable.scroll, 1200, 720, Bitmap.Config.RGB_565);
            }
            c.drawBitmap(scroll, 0, 0, pnt);
            // The letter bitmap is drawn onto the scroll at (438, 155).
            c.drawBitmap(letter, 438, 155, pnt);
        }
    }
}
