/*
 * Base class for the Robolectric tests of TenActivity. Each test gets a fresh 1200x720 bitmap and
 * a local HTTP server the JVM proxies through. Helpers start, settle, touch, read and close the
 * activity. ShadowGameView hands the app a canvas over that bitmap and counts each posted frame in
 * frames, and pixel() uses the count to know a redraw was posted. Waiting idles the paused main
 * looper and sleeps briefly so background threads can post their results.
 */
package com.obtatix.goku;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.obtatix.android.GameScreen;
import com.obtatix.mahjong.Table;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import standin.StandInServer;

/**
 * The host's part: runs TenActivity under Robolectric as a device would. GameView draws into
 * {@link #screen}; music lasts MUSIC_MS on the main looper's clock; the check server and the ad
 * API are the stand-in, reached as the JVM's HTTP proxy.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ShadowGameView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppHost {
	/**
	 * Passed by start() as the suid of the sign-in return URI.
	 */
	static final String SUID = "goku0123456789abcdefghijklmno";
	/**
	 * Every MediaPlayer source reports this length, in milliseconds of looper time.
	 */
	static final int MUSIC_MS = 400;
	/**
	 * Static so the shadow, which Robolectric creates, can reach the bitmap the test reads.
	 */
	static Bitmap screen;
	/**
	 * Incremented by whatever thread posts a frame and polled by the test thread; volatile makes
	 * each new count visible.
	 */
	static volatile int frames;

	/** Gives GameView a valid surface whose canvas is the screen bitmap. */
	@Implements(SurfaceView.class)
	public static class ShadowGameView extends ShadowSurfaceView {
		/**
		 * One holder per shadowed view, returned by every getHolder call.
		 */
		private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
			private final Surface surface = new Surface() {
				@Override
				public boolean isValid() {
					// Reports valid at all times, so code that checks the surface goes on to lock
					// a canvas.
					return true;
				}
			};

			@Override
			public Surface getSurface() {
				return surface;
			}

			@Override
			public Canvas lockCanvas(Rect dirty) {
				// The dirty rectangle is ignored: each frame gets a new Canvas over the whole
				// screen bitmap.
				return new Canvas(screen);
			}

			@Override
			public void unlockCanvasAndPost(Canvas canvas) {
				// The pixels are already in screen, so posting only bumps the frame count.
				frames++;
			}
		};

		@Implementation
		protected SurfaceHolder getHolder() {
			return holder;
		}
	}

	protected StandInServer server;
	protected ActivityController<TenActivity> controller;
	protected TenActivity game;

	@Before
	public void setUpHost() throws IOException {
		// Installed as a debug build, as BuildConfig.DEBUG says.
		RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		// A new bitmap per test, so no pixel from an earlier test can be read.
		screen = Bitmap.createBitmap(1200, 720, Bitmap.Config.ARGB_8888);
		// Duration MUSIC_MS and no preparation delay for every source, so music ends after 400 ms
		// of looper time.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MUSIC_MS, 0));
		startServer();
	}

	/** Starts the stand-in and points the JVM's HTTP proxy at it. */
	void startServer() throws IOException {
		server = StandInServer.start(0);
		// These properties are JVM-wide, so the app's HTTP connections go to the server;
		// tearDownHost clears them.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getPort());
	}

	@After
	public void tearDownHost() {
		// The activity closes first, while its server is still reachable.
		close();
		server.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** Starts TenActivity as the sign-in returns to it, or as the launcher does when suid is null. */
	TenActivity start(String suid) {
		// A null data URI gives a plain launch with no suid.
		Intent intent = new Intent(Intent.ACTION_VIEW, suid == null ? null : Uri.parse("goku://auth?suid=" + suid));
		// setup() drives create, start, resume and visible in one call.
		controller = Robolectric.buildActivity(TenActivity.class, intent).setup();
		game = controller.get();
		settle();
		return game;
	}

	/** Closes the app as a user leaving it does: pause, stop and destroy. */
	void close() {
		// Skipped when no activity was started or one is already destroyed. A test may therefore
		// call close() itself before tearDownHost calls it again.
		if (controller != null && !game.isDestroyed()) {
			controller.pause().stop().destroy();
			settle();
		}
	}

	/** Lets posted work and background threads run. */
	void settle() {
		// Five rounds, each idling the main looper and then giving other threads 20 ms to post;
		// about 100 ms in all.
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			sleep(20);
		}
	}

	/** Advances the main looper's clock until the condition holds. */
	void waitFor(BooleanSupplier condition, int seconds) {
		// The timeout is wall-clock time. Each round advances the looper clock by 100 ms, so
		// delayed main-thread work comes due faster than in real time.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			sleep(10);
		}
	}

	void waitScreen(Class<? extends GameScreen> type) {
		// isInstance also matches a subclass of the wanted screen.
		waitFor(() -> type.isInstance(game.getCurrentScreen()), 60);
		settle();
	}

	static void sleep(int ms) {
		try {
			// An interrupt is swallowed; the wait just ends early.
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/** From the title into the beginner map; first: dismiss the Bosatsu's welcome. */
	void toMap(boolean first) {
		tap(400, 600);
		waitScreen(MapScreen.class);
		sleep(300);
		if (first) {
			tap(600, 360);
			sleep(300);
		}
	}

	/** From the title, through the map and land 0, into a match; first: dismiss the welcome. */
	void toTable(boolean first) {
		toMap(first);
		tap(364, 300);
		waitScreen(LandScreen.class);
		tap(1090, 640);
		waitScreen(TableScreen.class);
	}

	Object field(String name) {
		try {
			Field f = TableScreen.class.getDeclaredField(name);
			f.setAccessible(true);
			// Reads a private TableScreen field from whatever screen is current.
			// IllegalArgumentException from Field.get, raised when the current screen is not a
			// TableScreen, is not caught here.
			return f.get(game.getCurrentScreen());
		} catch (ReflectiveOperationException e) {
			// A missing field or failed access fails the test, so callers need no throws clause.
			throw new AssertionError(e);
		}
	}

	Table table() {
		return (Table) field("table");
	}

	/** The title's hidden gesture for debug mode: press the top-left corner, release top-right. */
	void debugMode() {
		touch(MotionEvent.ACTION_DOWN, 50, 50);
		touch(MotionEvent.ACTION_UP, 1150, 50);
	}

	/** From the map, enters the land at x, y and plays fixed matches with the user's ranks. */
	void playLand(int x, int y, int... ranks) {
		tap(x, y);
		waitScreen(LandScreen.class);
		for (int rank : ranks) {
			tap(1094, 550);
			waitScreen(SimMatch.class);
			// Rank r is at x = 163 + 200r: 163 for first, 763 for last.
			tap(163 + 200 * rank, 340);
			waitScreen(LandScreen.class);
		}
	}

	/** Touches and releases the screen at a point of the 1200x720 buffer. */
	void tap(int x, int y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		// Down and up at the same point make a tap; settling lets the screen react before the next
		// step.
		touch(MotionEvent.ACTION_UP, x, y);
		settle();
	}

	void touch(int action, int x, int y) {
		// Events go straight to the first child of the tenjiku frame, not through the activity.
		View view = ((FrameLayout) game.findViewById(R.id.tenjiku)).getChildAt(0);
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	/** Redraws the current screen and returns the pixel the player sees at x, y. */
	int pixel(int x, int y) {
		// The count before redrawing; waiting for it to grow shows that doDraw's frame was posted.
		int n = frames;
		game.doDraw();
		waitFor(() -> frames > n, 10);
		sleep(50);
		return screen.getPixel(x, y);
	}

	/** Writes what the screen shows to target/screens/name.png. */
	void shot(String name) throws IOException {
		// Forces a fresh frame, so the file shows the current state.
		pixel(0, 0);
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			// PNG is lossless, so the quality argument has no effect.
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
