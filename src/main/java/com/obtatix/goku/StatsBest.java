/*
 * Holds the best four ratios taken from career stats. Balance and top rate are per match, hora is
 * per game and is kept at its maximum, and hoju is per game and is kept at its minimum. The
 * reading constructor and write() must handle the four ratios in the same order: balance, top,
 * hora, hoju.
 */
package com.obtatix.goku;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class StatsBest
{
    private Ratio balance = new Ratio();
    
    private Ratio top = new Ratio();
    
    private Ratio hora = new Ratio();
    
    private Ratio hoju = new Ratio();
    
    StatsBest()
    {
        
    }
    
    StatsBest(DataInputStream in)
        throws IOException
    {
        balance.read(in);
        top.read(in);
        hora.read(in);
        hoju.read(in);
    }
    
    void write(DataOutputStream out)
        throws IOException
    {
        balance.write(out);
        top.write(out);
        hora.write(out);
        hoju.write(out);
    }
    
    /**
     * Each call offers the current counts as a numerator and denominator. Balance and top are
     * divided by match count, hora and hoju by game count.
     */
    void update(CareerStats care)
    {
        balance.updateMax(care.score, care.matchCnt());
        top.updateMax(care.rank[0], care.matchCnt());
        hora.updateMax(care.hora, care.gameCnt);
        // Hoju keeps the lowest rate seen, unlike the other three.
        hoju.updateMin(care.hoju, care.gameCnt);
    }
    
    Ratio getBalance()
    {
        return balance;
    }
    
    Ratio getTop()
    {
        return top;
    }
    
    Ratio getHora()
    {
        return hora;
    }
    
    Ratio getHoju()
    {
        return hoju;
    }
}
