// Stand-in for the ad SDK's ApiAccessUtil: the getinfo request, its parsing and the cache file.
package jp.tjkapp.adfurikunsdk;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiAccessUtil implements Constants {
    public static class WebAPIResult {
        public int return_code;
        public String message;
    }

    /**
     * getinfo APIへGETする<br>
     * 接続できなかった場合のreturn_codeは-1
     */
    public static WebAPIResult getInfo(String appKey, String deviceId, String locale, LogUtil log, String userAgent) {
        WebAPIResult result = new WebAPIResult();
        try {
            URL url = new URL(GETINFO_URL + "?app_id=" + enc(appKey) + "&device_id=" + enc(deviceId) + "&locale=" + enc(locale));
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestProperty("User-Agent", userAgent);
            result.return_code = con.getResponseCode();
            InputStream in = result.return_code < 400 ? con.getInputStream() : con.getErrorStream();
            if ( in != null ) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for ( int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                in.close();
                result.message = new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
            con.disconnect();
        } catch ( IOException e ) {
            log.debug_e("adfurikun", "getinfo failed: " + e);
            result.return_code = -1;
        }
        return result;
    }

    /**
     * getinfo APIの回答からAdfurikunInfoを作る<br>
     * 空か不正な回答ならnull
     */
    public static AdfurikunInfo stringToInfo(Context context, String info, LogUtil log, boolean flag) {
        if ( info == null || info.length() == 0 ) {
            return null;
        }
        try {
            AdfurikunInfo result = new AdfurikunInfo();
            result.json = new JSONObject(info);
            return result;
        } catch ( JSONException e ) {
            log.debug_e("adfurikun", "bad info: " + e.getMessage());
            return null;
        }
    }

    /**
     * テキストをファイルに保存する(フォルダも作る)
     */
    public static void saveStringFile(String path, String text) {
        File file = new File(path);
        file.getParentFile().mkdirs();
        try ( FileOutputStream out = new FileOutputStream(file) ) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch ( IOException e ) {
        }
    }

    private static String enc(String s) throws IOException {
        return URLEncoder.encode(s, "UTF-8");
    }
}
