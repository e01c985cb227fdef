// Stand-in for the ad SDK's AdfurikunInfo: the info built from a getinfo answer.
package jp.tjkapp.adfurikunsdk;

import org.json.JSONObject;

public class AdfurikunInfo {
    /** getinfo APIの回答 */
    public JSONObject json;
}
