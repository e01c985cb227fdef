// Stand-in for the ad SDK's Constants: the ad API's address (a made-up host).
package jp.tjkapp.adfurikunsdk;

public interface Constants {
    String GETINFO_URL = "http://api.example/adfurikun/getinfo";
}
