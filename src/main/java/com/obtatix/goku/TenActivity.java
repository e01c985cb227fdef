/*
 * Hosts the game: it takes an identifier from the launching link or from a private file, opens a
 * browser sign-in page when there is none, and otherwise checks it with a server on a background
 * thread. It then builds the bitmaps, sound, config and save data that screens reach through the
 * getters here. Screens are switched by methods that stop the music before setting a new screen.
 * The registration flag is kept in the same file as the identifier, updated from the server's
 * reply, and a change refreshes the menu screen. A full wake lock is held from onResume to
 * onPause, and onPause also writes the save data.
 */
package com.obtatix.goku;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;

import com.obtatix.android.AdView;
import com.obtatix.android.GameActivity;
import com.obtatix.android.GameButton;
import com.obtatix.android.GameScreen;
import com.obtatix.android.TouchListner;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Executors;

public class TenActivity extends GameActivity {

	final static int  BACK_BUTTON_X = 40;
	final static int  BACK_BUTTON_Y = 605;

	final static int BUTTON_INTERVAL = 90;

	public static final String UPDATE = "http://app.example/docomo/tenjiku/update.html";
	public static final String CHECK = "http://app.example/docomo/check";
	public static final String REGISTER = "http://app.example/docomo/reg1.jsp";
	public static final String SUID = "https://app.example/docomo/openid/auth?relayinfo=goku";
	/**
	 * Set from the file or from the server check, and written back with the identifier by
	 * saveSuid.
	 */
	private boolean isRegistered;
	private String suid;

	private static final String file = "suid.sav";

	private Config config;
	private SaveData saveData;
	private GameMode gameMode;
	private TenBitmap tenBitmap;
	private TenSound sound;
	private PowerManager.WakeLock wakeLock;

	/**
	 * The first menu screen, kept so the background check can refresh it; it is cleared in
	 * onDestroy.
	 */
	private MenuScreen screen;

	private final static boolean noAd = true;

	Config getConfig() {
		return config;
	}

	/**
	 * Flips the inherited isDebug flag and copies the new value into config, so the two stay
	 * equal.
	 */
	void toggleDebugMode() {
		isDebug = !isDebug;
		config.setDebugMode(isDebug);
	}

	@Override
	public void setAdVisible(boolean isVisible) {
		// 広告は表示しない
	}

	@Override
	public GameScreen getStartScreen() {
		screen = new MenuScreen(this);
		return screen;
	}

	SaveData getSave() {
		return saveData;
	}

	GameMode getMode() {
		return gameMode;
	}

	/**
	 * Picks one of the two mode objects held by saveData, so saveData must be read first, as
	 * onCreate does.
	 */
	void setMode(boolean isBeginner) {
		gameMode = isBeginner ? saveData.getBeginnerMode() : saveData.getExpertMode();
	}

	TenBitmap getTenBitmap() {
		return tenBitmap;
	}

	TenSound getSound() {
		return sound;
	}

	/**
	 * Sends a down event and then an up event 50 ms later at the button's centre, as if it were
	 * tapped after the given delay.
	 */
	void offerTouch(GameButton button, int delay) {
		offerTouch(TouchListner.Event.DOWN, button.getRect().centerX(), button.getRect().centerY(), delay);
		offerTouch(TouchListner.Event.UP, button.getRect().centerX(), button.getRect().centerY(), delay + 50);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// An identifier in the launch link is saved first, then read back by loadSuid below.
		Uri uri = getIntent().getData();
		if (uri != null) {
			suid = uri.getQueryParameter("suid");
			if (suid != null) {
				saveSuid();
			}
		}

		loadSuid();

		// With no identifier the browser sign-in page is opened and the activity finishes; the
		// set-up below still runs, so onDestroy finds tenBitmap set.
		if (suid == null) {
			uri = Uri.parse(SUID);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
			finish();
		} else {
			check(suid);
		}

		tenBitmap = new TenBitmap(this);
		sound = new TenSound(audio);

		config = new Config(this);
		saveData = new SaveData(this);
		saveData.read();
		setMode(true);

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "TenWakeLock");

		setAd(new AdView(this));
		setAdVisible(true);
		setConfigView(config);
	}

	@Override
	protected void onResume() {
		wakeLock.acquire();
		super.onResume();
		// On a first run this behaves as if the menu key were released, passing a null event.
		if (saveData.isFirst()) {
			onKeyUp(KeyEvent.KEYCODE_MENU, null);
		}
	}

	@Override
	protected void onPause() {
		// Save data is written before the wake lock taken in onResume is released.
		saveData.write(true);
		wakeLock.release();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		screen = null;
		tenBitmap.dispose();
		super.onDestroy();
	}

	/**
	 * Each screen switch stops the current music before the new screen is set.
	 */
	void menuScreen() {
		audio.stopMusic();
		setScreen(new MenuScreen(this));
	}

	void statsScreen() {
		audio.stopMusic();
		setScreen(new StatsScreen(this));
	}

	void mapScreen() {
		audio.stopMusic();
		setScreen(new MapScreen(this));
	}

	void landScreen(Land land) {
		audio.stopMusic();
		setScreen(new LandScreen(this, land, false));
	}

	void startGame() {
		audio.stopMusic();
		setScreen(new TableScreen(this));
	}

	void ruleScreen() {
		audio.stopMusic();
		setScreen(new RuleScreen(this));
	}

	void simMatch() {
		audio.stopMusic();
		setScreen(new SimMatch(this));
	}

	boolean isRegisterd() {
		return isRegistered;
	}

	String getSuid() {
		return suid;
	}

	/**
	 * Opens the registration page in a browser with the identifier as a query parameter and ends
	 * this activity.
	 */
	void register() {
		Uri uri = Uri.parse(REGISTER + "?suid=" + suid);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
		finish();
	}

	/**
	 * Writes the identifier's bytes in the platform charset, then one boolean. Synchronized
	 * because the background check also calls it; any failure is ignored and the file may be left
	 * partial.
	 */
	private synchronized void saveSuid() {
		DataOutputStream dos = null;
		try {
			dos = new DataOutputStream(openFileOutput(file, MODE_PRIVATE));
			dos.write(suid.getBytes());
			dos.writeBoolean(isRegistered);
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} finally {
			if (dos != null) {
				try {
					dos.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Reads a fixed 29-byte block as the identifier, then the boolean; a missing file leaves suid
	 * and isRegistered unchanged.
	 */
	private void loadSuid() {
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(openFileInput(file));
			byte[] bs = new byte[29];
			dis.read(bs);
			suid = new String(bs);
			isRegistered = dis.readBoolean();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Each call starts a new single-thread executor; only the first line of the reply is used, and
	 * a network failure changes nothing.
	 */
	private void check(final String suid) {
		Executors.newSingleThreadExecutor().execute(new Runnable() {
			@Override
			public void run() {
				URL url = null;
				try {
					url = new URL(CHECK + "?suid=" + suid + "&ver=" + getVersionCode());
				} catch (MalformedURLException e) {
				}
				if (url != null) {
					String result = null;
					try {
						HttpURLConnection con = (HttpURLConnection) url.openConnection();
						BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
						result = reader.readLine();
						reader.close();
					} catch (IOException e) {
					}
					if (result != null) {
						if (result.equals("reg")) {
							// 更新ページへ飛ばす
							Uri uri = Uri.parse(UPDATE);
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
							finish();
						} else {
							// Only the exact line status=1 counts as registered; the file is
							// rewritten and the menu refreshed only when this value changes.
							boolean registered = result.equals("status=1");
							if (registered != isRegistered) {
								isRegistered = registered;
								saveSuid();
								if (screen != null) {
									screen.refresh();
								}
							}
						}
					}
				}
			}
		});
	}

}
