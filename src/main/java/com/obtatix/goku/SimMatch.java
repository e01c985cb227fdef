/*
 * Shows a screen with four buttons, each of which starts a simulated match. The match uses a new
 * Table with a default Rule, and fixMatch gets the button's index. When the match ends, the
 * listener hands the table to the current mode's tournament update and switches to the current
 * land screen. All touches are consumed, and drawing is a white background with a title, with the
 * buttons drawn over it.
 */
package com.obtatix.goku;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.obtatix.android.GameButton;
import com.obtatix.android.GameScreen;
import com.obtatix.android.TouchListner;
import com.obtatix.mahjong.MahjongEventAdapter;
import com.obtatix.mahjong.Rule;
import com.obtatix.mahjong.Table;

public class SimMatch extends GameScreen
{    
    private final TenActivity game;
    
    private Table table;
    
    SimMatch(TenActivity game_)
    {
        super(game_);
        game = game_;
        
        final int n = 4;
        for(int i = 0; i < n; ++i)
        {
            // Labels come from index i of sim_match, so that array needs at least four entries.
            // The buttons are 200 px apart, for example i = 3 is at x = 700.
            GameButton button = new TenButton(game.getResources().getStringArray(R.array.sim_match)[i], 100 + i * 200, 300, 1);
            addButton(button);
            // Copies the loop index so the anonymous listener can capture a fixed value for each
            // button.
            final int _i = i;
            button.setOnPushedListner(new GameButton.OnPushedListner()
            {
                @Override
                public void onPushed(GameButton button)
                {
                    makeMatch(_i);
                }
            });
        }
    }
    
    private void makeMatch(int gokuLevel)
    {
        Rule rule = new Rule();
        
        // Each push replaces the table field. The end-of-match listener reads the field when it
        // runs, not a captured copy.
        table = new Table(rule);
        table.setMahjongEvent(new MahjongEventAdapter()
        {
            @Override
            public void endMatch(int gameCount)
            {
                game.getMode().updateTournament(table);
                game.landScreen(game.getMode().getCurrentLand());
            }
        });
        table.fixMatch(gokuLevel);
    }
    
    @Override
    public void dispose()
    {
    }
    
    /**
     * Returns true whether or not a button took the touch, so no touch passes beyond this screen.
     */
    @Override
    public boolean onTouch(TouchListner.Event ev, int x, int y)
    {
        if(super.onTouch(ev, x, y))
        {
            return true;
        }
        else
        {
            return true;
        }
    }
    
    @Override
    public void update(Bitmap buffer)
    {
        Canvas c = new Canvas(buffer);
        c.drawRGB(255, 255, 255);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(35);
        paint.setColor(Color.BLACK);
        c.drawText("Sim Match", 70, 220, paint);
        // Called after the background and title are drawn so the buttons appear on top.
        super.update(buffer);
    }
}
