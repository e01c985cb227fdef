package com.obtatix.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.obtatix.goku.R;

import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * ゲームのベースとなるクラス 継承して使用する
 */
public abstract class GameActivity extends Activity implements Game{
	/**
	 * A pending automatic touch for the DelayQueue. An entry with a null event carries no touch
	 * and only wakes the auto loop.
	 */
	private static class Robot implements Delayed{
		private final long time;
		private final GameTouchEvent event;

		private Robot(GameTouchEvent event,int delay){
			time = System.currentTimeMillis() + delay;
			this.event = event;
		}

		@Override
		public int compareTo(final Delayed o) {
			// Earlier due time sorts first, so the queue releases touches in the order they were
			// scheduled.
			return (int)(time - ((Robot)o).time);
		}

		@Override
		public long getDelay(final TimeUnit unit) {
			// Remaining milliseconds until due; zero or less lets take() return this entry.
			return unit.convert(time - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
		}
	}

	private static class GameTouchEvent{
		private TouchListner.Event event;
		private int x;
		private int y;

		GameTouchEvent(TouchListner.Event event, int x, int y){
			this.event = event;
			this.x = x;
			this.y = y;
		}
	}

	public static final String TAG = "Obtatix";

	protected boolean isAuto;

	private DisplayMetrics metrics = new DisplayMetrics();

	private boolean isDebuggable;
	private int versionCode;
	private String versionName;

	private FrameLayout frameLayout;
	protected GameAudio audio;
	private GameView view;
	private Bitmap buffer;
	private GameScreen currentScreen;
	protected Handler handler;

	private volatile boolean isRunning;
	public static final int VIEW_WIDTH = 1200;
	public static final int VIEW_HEIGHT = 720;
	protected float scale_x;
	protected float scale_y;

	private int adWidth;
	private int adHeight;

	private View adView;

	private View configView;
	private boolean isConfig;

	protected boolean isDebug;

	private DelayQueue<Robot> autoQueue = new DelayQueue<Robot>();
	private final ExecutorService autoExecutor = Executors.newSingleThreadExecutor();

	public boolean isDebug(){
		return isDebug;
	}

	public boolean isRelease() {
		return !isDebuggable;
	}

	/**
	 * ここではUI系の処理を行うようにして下さい
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isDebuggable = ( 0 != ( getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) );
		handler = new Handler();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		try {
			// If the package lookup fails, versionCode stays 0 and versionName stays null.
			PackageInfo pf = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
			versionCode = pf.versionCode;
			versionName = pf.versionName;
		} catch (NameNotFoundException e) {
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Window features must be requested before setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
        		WindowManager.LayoutParams.FLAG_FULLSCREEN,
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Screens always draw into this fixed 1200x720 buffer, and GameView stretches it over the
		// whole surface.
		buffer = Bitmap.createBitmap(VIEW_WIDTH, VIEW_HEIGHT, Bitmap.Config.RGB_565);
		audio = new GameAudio(this);
		currentScreen = getStartScreen();
		view = new GameView(this, buffer);
		// Converts display pixels to buffer coordinates for touches; an 800 px wide display gives
		// 1.5, so a touch at x 400 maps to 600.
		scale_x = (float)VIEW_WIDTH / getWindowManager().getDefaultDisplay().getWidth() ;
		scale_y = (float)VIEW_HEIGHT / getWindowManager().getDefaultDisplay().getHeight() ;
		view.setOnTouchListener(new TouchListner(this,scale_x,scale_y));
    	setContentView(R.layout.main);
    	frameLayout = (FrameLayout) findViewById(R.id.tenjiku);
    	frameLayout.addView(view);
		// The ad slot is 320x50 dp in pixels, e.g. 640x100 at density 2.
		adWidth = (int)( metrics.density * 320 );
		adHeight = (int)( metrics.density * 50 );
	}

	protected void setConfigView(View view){
		this.configView = view;
	}

	/**
	 * Requires setAd to have been called first. Runs on the UI thread and checks the parent, so
	 * repeated calls never add or remove the view twice.
	 */
	public void setAdVisible(final boolean flag){
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if(flag){
					if(adView.getParent() == null){
						frameLayout.addView(adView,new FrameLayout.LayoutParams(adWidth,adHeight,Gravity.TOP | Gravity.RIGHT));
					}
				}else if(adView.getParent() != null){
					frameLayout.removeView(adView);
				}
			}
		});
	}

	public int getVersionCode() {
		return versionCode;
	}

	public String getVersionName() {
		return versionName;
	}

	public float getDisplayDensity(){
		return metrics.density;
	}

	public void setAd(View view){
		this.adView = view;
	}

	abstract public GameScreen getStartScreen();

	@Override
	public void setScreen(final GameScreen screen) {
		// Pending automatic touches are dropped so none reach the new screen. The current screen
		// is disabled now; the swap itself runs later on the handler's thread.
		autoQueue.clear();
		currentScreen.disable();
		handler.post(new Runnable(){
			@Override
			public void run() {
				GameScreen old = currentScreen;
				old.onPause();
				// Blocks until the render thread has parked, so update() never runs on a screen
				// that is being replaced or disposed.
				view.waitDraw();
				currentScreen = screen;
				screen.onResume();
				// The old screen is disposed only after the new one is current.
				old.dispose();
			}
		});
	}

	@Override
	public GameScreen getCurrentScreen() {
		return currentScreen;
	}

	@Override
	public GameAudio getAudio() {
		return audio;
	}

	@Override
	public void doDraw() {
		view.doDraw();
	}

	/**
	 * Runs on a worker thread. Each due touch is posted to the UI thread and delivered to
	 * whichever screen is current at that moment. Interrupts are ignored and isRunning is checked
	 * again.
	 */
	private void autoLoop() {
		while(isRunning){
			try {
				final Robot robot = autoQueue.take();
				if(robot.event != null){
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							currentScreen.onTouch(robot.event.event, robot.event.x, robot.event.y);
						}
					});
				}
			} catch (InterruptedException e) {
			}
		}
	}

	public void setAutoMode(boolean flag){
		isAuto = flag;
		if(!flag)
			autoQueue.clear();
	}

	public boolean isAutoMode(){
		return isAuto;
	}

	/**
	 * Ignored unless auto mode is on; delay is in milliseconds from now.
	 */
	public void offerTouch(TouchListner.Event event,int x,int y,int delay){
		if(isAuto)
			autoQueue.offer(new Robot(new GameTouchEvent(event, x, y), delay));
	}

	@Override
	protected void onResume() {
		super.onResume();
		currentScreen.onResume();
		view.OnResume();
		audio.onResume();
		// Each resume runs the auto loop on the activity's one auto thread until the next pause.
		// The flag is set here, before the loop is queued, so a pause that comes first still
		// stops it; a loop queued behind one still running starts only when that one ends.
		isRunning = true;
		autoExecutor.execute(new Runnable(){
			@Override
			public void run() {
				autoLoop();
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		currentScreen.onPause();
		view.OnPause();
		audio.onPause();
		// The flag is cleared, the queue emptied and a null-event entry with no delay queued, so
		// the blocked take() returns and the loop sees isRunning false and ends.
		isRunning = false;
		autoQueue.clear();
		autoQueue.offer(new Robot(null, 0));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		autoExecutor.shutdown();
		audio.onDestroy();
		currentScreen.dispose();
		buffer.recycle();
		// Only for launcher starts with ERROR logging enabled for TAG; a nonzero count means
		// bitmaps from GameBitmap were never recycled or disposed.
		if(getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)){
			if(Log.isLoggable(TAG, Log.ERROR)){
				if(GameBitmap.bitmapCnt() != 0){
					Log.e(TAG, "Bitmap Memory Leak "+GameBitmap.bitmapCnt());
				}
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// MENU toggles the config view when one is set; isConfig tracks whether it is attached,
		// and the key is consumed.
		if(configView != null && keyCode == KeyEvent.KEYCODE_MENU){
			if(isConfig){
				frameLayout.removeView(configView);
				isConfig = false;
			}else{
				FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT,
						Gravity.TOP | Gravity.LEFT);
				frameLayout.addView(configView,fl);
				isConfig = true;
			}
			return true;
		}else{
			return super.onKeyUp(keyCode, event);
		}
	}

}
