/*
 * Answers a launcher's request to create a shortcut. When started with ACTION_CREATE_SHORTCUT, it
 * returns RESULT_OK with an intent that carries the shortcut's name, its icon and an intent that
 * opens TenActivity. It then closes at once.
 */
package com.obtatix.shortcut;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.obtatix.goku.R;
import com.obtatix.goku.TenActivity;

public class ShortCutActivity extends Activity {
	
	/**
	 * Short Cut Activity
	 */
    @Override
    public void onCreate(Bundle icicle) {
    	super.onCreate(icicle);
    	
    	//アクションがCREATE_SHORTCUTでないなら無視
    	Intent intent = getIntent();
    	String action = intent.getAction();
		// Any other action, including a null one, skips setResult, so the caller gets the default
		// RESULT_CANCELED when finish runs.
		if( Intent.ACTION_CREATE_SHORTCUT.equals(action) ){
			//このアプリのTenActivityを起動するIntentを作成
			Intent shortcutIntent = new Intent(this, TenActivity.class);
			
			//Intentを使い、ショートカットアイコンを作成
			Intent shortcut = new Intent();
			// This intent is not started here; the launcher stores it and fires it when the
			// shortcut is tapped.
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
			
			//アイコンを設定
			Parcelable iconResource = Intent.ShortcutIconResource.fromContext( 
				this, R.drawable.ic_launcher);
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
			
			//アイコン作成に成功したことを設定して終わる
			setResult(RESULT_OK, shortcut);
		}

		//Activityを終了
		finish();
		
    }

}
