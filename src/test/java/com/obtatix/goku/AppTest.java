/*
 * Drives TenActivity from a first launch. The tests cover the title with its settings panel,
 * settings kept across a restart, and a rule change saved and applied to a new tournament. They
 * also follow the touch path through the map, the land and both stats screens, and check the
 * launcher shortcut. Each test starts from AppHost's fresh state and checks the screen type,
 * reflected fields and drawn pixels.
 */
package com.obtatix.goku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import com.obtatix.android.GameScreen;
import com.obtatix.shortcut.ShortCutActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class AppTest extends AppHost {
	/**
	 * Depth-first walk, so matches come in tree order and get(0) is the first of that type in the
	 * tree.
	 */
	static <T extends View> List<T> views(View v, Class<T> type, List<T> found) {
		if (type.isInstance(v))
			found.add(type.cast(v));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				views(((ViewGroup) v).getChildAt(i), type, found);
		return found;
	}

	@Test
	public void startShowsTitleAndOpensSettingsOnFirstRun() throws Exception {
		start(SUID);
		assertTrue(game.getCurrentScreen() instanceof MenuScreen);
		assertTrue(game.getAudio().isPlaying());
		// Having a parent means the settings panel is shown, as it is on a first run.
		assertNotNull(game.getConfig().getParent());
		shot("title");
		// every voice plays, TAOPAI too, which has no file of its own
		waitFor(() -> ReflectionHelpers.<Boolean>getField(game.getSound(), "isReady"), 10);
		for (TenSound.VOICE v : TenSound.VOICE.values())
			game.getSound().play(0, v);
		// A point of plain title background; a different color at y 575 shows each of the three
		// menu buttons was drawn.
		int title = pixel(20, 400);
		for (int x : new int[] {342, 532, 722})
			assertNotEquals(title, pixel(x + 5, 575));
		// The menu key closes the panel opened on first run.
		game.onKeyUp(KeyEvent.KEYCODE_MENU, null);
		assertNull(game.getConfig().getParent());
	}

	@Test
	public void settingsSurviveRestart() {
		start(SUID);
		List<SeekBar> bars = views(game.getConfig(), SeekBar.class, new ArrayList<>());
		// The first two bars get values that a restart must keep.
		bars.get(0).setProgress(30);
		bars.get(1).setProgress(45);
		views(game.getConfig(), ToggleButton.class, new ArrayList<>()).get(0).setChecked(false);
		debugMode();
		assertTrue(game.isDebug());
		// Debug mode shows more toggles: three are present once it is on.
		assertEquals(3, views(game.getConfig(), ToggleButton.class, new ArrayList<>()).size());
		close();
		start(SUID);
		// The panel opens only on the first run, so it stays closed now.
		assertNull(game.getConfig().getParent());
		bars = views(game.getConfig(), SeekBar.class, new ArrayList<>());
		assertEquals(30, bars.get(0).getProgress());
		assertEquals(45, bars.get(1).getProgress());
		assertFalse(game.getConfig().isWarning());
	}

	@Test
	public void ruleChangedIsSavedAndIsTheDefaultOfANewTournament() throws Exception {
		start(SUID);
		game.onKeyUp(KeyEvent.KEYCODE_MENU, null);
		// On the title, (780, 600) opens the rule screen; on that screen, (450, 520) flips the
		// noten option.
		tap(780, 600);
		waitScreen(RuleScreen.class);
		boolean noten = game.getSave().getRule().isNoten();
		tap(450, 520);
		assertEquals(!noten, game.getSave().getRule().isNoten());
		shot("rule");
		// (100, 640) is the back button on this screen and on the land and stats screens below.
		tap(100, 640);
		waitScreen(MenuScreen.class);
		close();
		start(SUID);
		assertEquals(!noten, game.getSave().getRule().isNoten());
		game.onKeyUp(KeyEvent.KEYCODE_MENU, null);
		// The saved rule carries into the table of a new tournament.
		toTable(true);
		assertEquals(!noten, table().getRule().isNoten());
	}

	@Test
	public void touchesLeadFromTitleToMapLandStatsAndBack() throws Exception {
		start(SUID);
		game.onKeyUp(KeyEvent.KEYCODE_MENU, null);
		toMap(true);
		shot("map");
		GameScreen map = game.getCurrentScreen();
		tap(364, 300);
		waitScreen(LandScreen.class);
		// Leaving the map shuts down its timer executor.
		assertTrue(ReflectionHelpers.<ExecutorService>getField(map, "timer").isShutdown());
		shot("land");
		tap(100, 550);
		waitScreen(LandStatsScreen.class);
		tap(250, 70);
		shot("landstats");
		assertEquals(0xffffffff, pixel(1150, 660));
		// touches follow the drawn member tabs (120 px from y 116) and stats tabs (y 34 to 114)
		tap(100, 300);
		// The member tabs are 120 px tall from y 116: y 300 falls in the second (236 to 356) and y
		// 220 in the first (116 to 236).
		assertEquals(1, (int) ReflectionHelpers.<Integer>getField(game.getCurrentScreen(), "member"));
		tap(100, 220);
		assertEquals(0, (int) ReflectionHelpers.<Integer>getField(game.getCurrentScreen(), "member"));
		// y 100 lies in the stats tab strip (34 to 114), selecting page 0.
		tap(100, 100);
		assertEquals(0, (int) ReflectionHelpers.<Integer>getField(game.getCurrentScreen(), "page"));
		tap(100, 640);
		waitScreen(LandScreen.class);
		tap(100, 640);
		waitScreen(MapScreen.class);
		tap(100, 550);
		waitScreen(StatsScreen.class);
		for (int page = 0; page < 4; page++) {
			// Page tabs are 80 px apart: y 85, 165, 245 and 325.
			tap(100, 85 + page * 80);
			shot("stats" + page);
			assertEquals(0xffffffff, pixel(1150, 660));
		}
		tap(100, 640);
		waitScreen(MapScreen.class);
	}

	@Test
	public void shortcutOpensTheGame() {
		Activity shortcut = Robolectric.buildActivity(ShortCutActivity.class,
				new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
		assertEquals(Activity.RESULT_OK, shadowOf(shortcut).getResultCode());
		// The result intent is built inside the shortcut activity, with no user step.
		Intent open = shadowOf(shortcut).getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(TenActivity.class.getName(), open.getComponent().getClassName());
	}
}
