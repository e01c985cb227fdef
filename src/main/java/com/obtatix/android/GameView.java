package com.obtatix.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.concurrent.CountDownLatch;

public class GameView extends SurfaceView implements
SurfaceHolder.Callback, Runnable {
	private volatile boolean toUpdate;
	private volatile boolean isRunning;
	private final Game game;
	private Bitmap buffer;
	private SurfaceHolder holder;
	private Thread thread;
	/**
	 * Counted down each time the render thread parks; waitDraw blocks on it.
	 */
	private CountDownLatch latch = new CountDownLatch(1);

	public GameView(GameActivity game, Bitmap buffer) {
		super(game);
		this.game = game;
		this.buffer = buffer;
		holder = getHolder();
		holder.addCallback(this);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// Redraw for the new surface size.
		doDraw();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	public void OnResume() {
		thread = new Thread(this);
		isRunning = true;
		thread.start();
	}

	/**
	 * Clearing isRunning and then waking the thread lets the loop end; join is retried until it
	 * succeeds.
	 */
	public void OnPause() {
		if (isRunning) {
			isRunning = false;
			doDraw();
			while (true) {
				try {
					thread.join();
					break;
				} catch (InterruptedException e) {
				}
			}
		}
	}

	public synchronized void doDraw() {
		toUpdate = true;
		notifyAll();
	}

	/**
	 * Draw待ちの状態を遷移する
	 * 画面遷移などでSurfaceViewの更新を止めるために使用する
	 */
	public void waitDraw(){
		// Returns at once when not rendering. Otherwise replaces the latch and drops any pending
		// request, then blocks until the render thread reaches its wait again.
		if(isRunning){
			synchronized (this) {
				latch = new CountDownLatch(1);
				toUpdate = false;
				notifyAll();
			}
			try{
				latch.await();
			}catch (InterruptedException e) {
			}
		}
	}

	public void run() {
		while (isRunning) {
			if (holder.getSurface().isValid()) {
				// Cleared before rendering, so a doDraw arriving mid-frame triggers another pass.
				toUpdate = false;
				game.getCurrentScreen().update(buffer);
				draw();
			}
			synchronized (this) {
				// Interrupted waits retry; any notify ends the wait, even without a request, and
				// the loop renders once more.
				while (!toUpdate) {
					latch.countDown();
					try {
						wait();
					} catch (InterruptedException e) {
						continue;
					}
					break;
				}
			}
		}
	}

	private void draw() {
		Rect rect = new Rect();
		Paint paint = new Paint();
		paint.setFilterBitmap(true);
		Canvas c = null;
		try {
			c = holder.lockCanvas(null);
			if (c != null) {
				c.getClipBounds(rect);
				// Stretches the buffer over the whole clip area with filtering; the canvas is
				// posted only if locking succeeded.
				c.drawBitmap(buffer, null, rect, paint);
			}
		} finally {
			if (c != null) {
				holder.unlockCanvasAndPost(c);
			}
		}
	}

}
