/*
 * Saves and restores the app's settings, rule and the beginner and expert game modes in one
 * private file. read() and write() handle the same sequence: a version byte, a reserved block,
 * then each section in a fixed order, and finally a marker string. When the file cannot be opened,
 * has another version or fails partway through, read() swaps in fresh defaults and records a first
 * run. isFirst() reports that first run once, so it should be called after read().
 */
package com.obtatix.goku;

import android.content.Context;
import android.util.Log;

import com.obtatix.mahjong.Rule;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class SaveData
{
    /**
     * Written as a single byte. A file whose first byte differs is not loaded, and defaults are
     * used instead.
     */
    private static final short SAVE_VERSION = 1;
    
    private static final String filename = "tenjiku.sav";
    
    private static final String intact = "Intact";
    
    private TenActivity game;
    
    private Rule rule;
    
    private boolean isFirst;
    
    private GameMode beginnerMode;
    
    private GameMode expertMode;
    
    /**
     * Twenty bytes written right after the version byte. read() reads them back so that the
     * sections after them stay aligned.
     */
    private byte[] reserve = new byte[20]; // 将来のために確保
    
    SaveData(TenActivity game_)
    {
        game = game_;
        // Both modes exist from the start, so read() can fill them from the file or reset them
        // with newData().
        beginnerMode = new BeginnerMode(game);
        expertMode = new ExpertMode(game);
    }
    
    synchronized void read()
    {
        DataInputStream in = null; 
        boolean isNoData = true;
        try
        {
            in = new DataInputStream(game.openFileInput(filename));
            if(SAVE_VERSION == in.readByte())
            {
                // Reads over the reserved block so that the config section starts where write()
                // put it.
                in.read(reserve);
                game.getConfig().read(in);
                rule = new Rule(in);
                beginnerMode.read(in);
                expertMode.read(in);
                // The trailing marker is checked only when error logging is enabled. A mismatch is
                // logged and nothing more, and the loaded data is kept.
                if(Log.isLoggable("Obtatix", Log.ERROR))
                {
                    if(!intact.equals(in.readUTF()))
                    {
                        Log.e("Obtatix", "Save file is corrupted.");
                    }
                }
                // Set only after every section has been read without an exception. An IOException
                // in any section therefore leads to the defaults below.
                isNoData = false;
            }
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if(null != in)
            {
                try
                {
                    in.close();
                }
                catch(IOException e_) {}
            }
        }
        // Also covers a partial read, because init() and newData() reset whatever was loaded
        // before the failure.
        if(isNoData)
        {
            game.getConfig().init();
            rule = new Rule();
            beginnerMode.newData();
            expertMode.newData();
            isFirst = true;
        }
    }
    
    /**
     * Must write the same sections in the same order that read() expects. The file is written
     * under a temporary name and takes the place of the old one only when complete, so a failed
     * write leaves the last save as it was.
     */
    synchronized void write(boolean isOnPause)
    {
        DataOutputStream out = null;
        try
        {
            out = new DataOutputStream(game.openFileOutput(filename + ".tmp", Context.MODE_PRIVATE));
            out.writeByte(SAVE_VERSION);
            out.write(reserve);
            game.getConfig().write(out);
            rule.write(out);
            beginnerMode.write(out, isOnPause);
            expertMode.write(out, isOnPause);
            out.writeUTF(intact);
            out.close();
            game.getFileStreamPath(filename + ".tmp").renameTo(game.getFileStreamPath(filename));
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if(null != out)
            {
                try
                {
                    out.close();
                }
                catch(IOException e_) {}
            }
        }
    }
    
    /**
     * Returns true at most once after read() fell back to defaults, then clears the flag.
     */
    boolean isFirst()
    {
        boolean f = isFirst;
        isFirst = false;
        return f;
    }
    
    Rule getRule()
    {
        return rule;
    }
    
    GameMode getBeginnerMode()
    {
        return beginnerMode;
    }
    
    GameMode getExpertMode()
    {
        return expertMode;
    }
}
