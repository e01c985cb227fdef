// Stand-in for the ad SDK's LogUtil: debug logging.
package jp.tjkapp.adfurikunsdk;

import android.util.Log;

public class LogUtil {
    public void debug_e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
