/*
 * Fetches ad information from the getinfo API on a background thread and passes the parsed result
 * and an error code to a listener. doInBackground skips the network when airplane mode is on;
 * otherwise it calls ApiAccessUtil.getInfo with the stored device id. An "ok" JSON reply is saved:
 * a timestamp goes into shared preferences and the raw body into a cache file. That body then
 * becomes the string that ApiAccessUtil.stringToInfo converts. mErr is written in the background
 * step and read in onPostExecute, which hands it and the result to the listener.
 */
package jp.tjkapp.adfurikunsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.provider.Settings;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本SDKが内部的に使用するクラス<br>
 * getinfo APIへアクセスする<br>
 */
public class AdfuriGetInfoTask extends AsyncTask<Void, Void, AdfurikunInfo> implements Constants {
    private OnLoadListener mLoadListener;
    private Context mContext;
    private String mAppKey;
    private String mLocale;
    private LogUtil mLog;
    private String mUserAgent;
    /**
     * Error code given to the listener: 0 after an ok reply, -1 in airplane mode, otherwise the
     * HTTP status of the reply.
     */
    private int mErr;

    /**
     * 結果を受け取るメンバ
     * @see onLoadFinish
     */
    public interface OnLoadListener {
        abstract public void onLoadFinish(int err, AdfurikunInfo result);
    }

    /**
     * コンストラクタ
     */
    public AdfuriGetInfoTask(OnLoadListener listener, Context c, String app_key, String locale, LogUtil log, String useragent) {
        mLoadListener = listener;
        mContext = c;
        mAppKey = app_key;
        mLocale = locale;
        mLog = log;
        mUserAgent = useragent;

        // 初期化
        mErr = 0;
    }

    /**
     * 非同期処理の本体。<br>
     * 別スレッドを作成し、バックグラウンド処理を行う<br>
     * AsyncTask クラスのメソッド。
     */
    @Override
    protected AdfurikunInfo doInBackground(Void... params) {
        // プログレス処理の開始
        publishProgress();

        String get_info = "";
        ApiAccessUtil.WebAPIResult result;
        // Reads the system setting with a default of 0, so a missing setting counts as airplane
        // mode off.
        boolean isAirplaneMode = (Settings.System.getInt(mContext.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1);
        if ( isAirplaneMode != true ) {
            SharedPreferences data = mContext.getSharedPreferences("adfurikun_adpref.dat", Context.MODE_PRIVATE);
            // An empty string is passed when no device id has been stored yet.
            String device_id = data.getString("device_id", "");
            result = ApiAccessUtil.getInfo(mAppKey, device_id, mLocale, mLog, mUserAgent);
            // Only HTTP 200 bodies are parsed; any other status goes into mErr, apart from the -1
            // of airplane mode. A 200 body that is not an ok answer (an error, no result, not
            // JSON) leaves its status, 200, in mErr.
            if ( result.return_code == 200 ) {
                mErr = result.return_code;
                String api_result = "";
                JSONObject json;
                try {
                    json = new JSONObject(result.message);
                    if ( json.has("result") ) {
                        api_result = json.getString("result");
                    }
                    // A body without "result" leaves api_result empty, so neither branch runs,
                    // get_info stays empty and mErr keeps 200.
                    if ( api_result.equals("ok") ) {
                        // 正常に結果が返ってきた場合はキャッシュを保存して終了
                        // 結果とキャッシュの保存
                        saveData(result.message);

                        // 成功なのでget_infoが正
                        mErr = 0;
                        get_info = result.message;

                    } else if ( api_result.equals("error") ) {
                        if ( json.has("values") ) {
                            // "values" is read as a string and parsed again; a JSONException here
                            // is caught below, with mErr left at 200.
                            JSONObject json_err = new JSONObject(json.getString("values"));
                            if ( json_err.has("message") ) {
                                mLog.debug_e("adfurikun", "error=" + json_err.getString("message"));
                            }
                        }
                    }

                } catch ( JSONException e ) {
                    // JSONObjectの作成に失敗した場合はERROR
                }

            } else {
                // アクセス失敗の場合、errにレスポンスコードを設定する。
                mErr = result.return_code;
            }

        } else {
            // airplane mode onなのでerr=-1を設定する。
            mErr = -1;
        }

        // プログレス処理の終了
        publishProgress();

        // get_info is still empty unless the reply was ok, so on every failure path stringToInfo
        // receives "".
        return ApiAccessUtil.stringToInfo(mContext, get_info, mLog, false);
    }

    /**
     * 非同期処理後の処理。<br>
     * 結果をリスナにわたす
     * AsyncTask クラスのメソッド。
     */
    @Override
    protected void onPostExecute(AdfurikunInfo result) {
        super.onPostExecute(result);

        // リスナに伝達する
        if (mLoadListener != null) {
            // AsyncTask runs this on the main thread after doInBackground returns, so the mErr
            // written there is visible here; with a null listener the result is dropped.
            mLoadListener.onLoadFinish(mErr, result);
        }
    }

    /**
     * Called only from the ok branch of doInBackground, so it runs on the background thread.
     */
    private void saveData( String info ) {
        // 最終成功時刻を更新する
        long now_time = new Date().getTime();
        SharedPreferences data = mContext.getSharedPreferences("adfurikun_adpref.dat", Context.MODE_PRIVATE);
        SharedPreferences.Editor sp = data.edit();
        sp.putLong("ad_last_time", now_time);
        // commit writes synchronously and blocks this background thread until the value is stored.
        sp.commit();

        String cacheDir = mContext.getApplicationContext().getCacheDir().getPath()+"/"+"adfurikun/";
        String cache_file = cacheDir + "adfurikun_getinfo.dat";
        // The cache path is the application cache directory plus adfurikun/adfurikun_getinfo.dat,
        // and the saved content is the raw JSON text of the reply.
        ApiAccessUtil.saveStringFile(cache_file, info);
    }
}
