/*
 * Robolectric tests of the sign-in flow, run through AppHost's start and close helpers and its
 * fake server. A start without a suid finishes the game and opens TenActivity.SUID. A suid given
 * once is stored for later starts. An unregistered level-2 player is sent to the register page,
 * and the server's check reply either marks the player registered or opens the update page.
 */
package com.obtatix.goku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;

import org.junit.Test;

public class SignInTest extends AppHost {

	@Test
	public void startWithoutSuidOpensSignInAndASuidGivenIsKept() {
		start(null);
		assertTrue(game.isFinishing());
		assertEquals(TenActivity.SUID, shadowOf(game).getNextStartedActivity().getDataString());
		close();
		start(SUID);
		assertFalse(game.isFinishing());
		close();
		// No suid is passed here, so staying open and reporting SUID shows the earlier one was
		// kept.
		start(null);
		assertFalse(game.isFinishing());
		assertEquals(SUID, game.getSuid());
	}

	@Test
	public void unregisteredPlayerAtLevelTwoIsSentToRegistration() throws Exception {
		start(SUID);
		game.onKeyUp(KeyEvent.KEYCODE_MENU, null);
		debugMode();
		toMap(true);
		playLand(364, 300, 0, 0);
		tap(100, 640);
		waitScreen(MapScreen.class);
		waitFor(() -> game.getMode().getGoku().getLevel() == 2 && game.getMode().getCurrentPosition() == 1, 30);
		sleep(300);
		tap(642, 480);
		assertFalse(game.isRegisterd());
		assertTrue(game.isFinishing());
		assertEquals(TenActivity.REGISTER + "?suid=" + SUID,
				shadowOf(game).getNextStartedActivity().getDataString());
	}

	@Test
	public void checkMarksThePlayerRegisteredOrSendsToTheUpdate() throws Exception {
		server.setCheck("status=1");
		start(SUID);
		waitFor(() -> game.isRegisterd(), 10);
		close();
		server.stop();
		// With the server stopped, the registered flag can only come from what the previous start
		// stored.
		start(null);
		assertTrue(game.isRegisterd());
		close();
		startServer();
		server.setCheck("reg");
		start(SUID);
		waitFor(() -> game.isFinishing(), 10);
		assertEquals(TenActivity.UPDATE, shadowOf(game).getNextStartedActivity().getDataString());
	}
}
