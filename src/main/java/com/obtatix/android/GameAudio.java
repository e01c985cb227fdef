/*
 * Plays short effects through a SoundPool of eight streams, and one music track at a time through
 * a MediaPlayer, both read from the app's assets. The music state (player, path, playing and
 * paused flags) is guarded by the object's monitor. Every change that can end playback calls
 * notifyAll, so a thread blocked in waitMusic wakes and checks again. onPause and onResume follow
 * the activity's lifecycle, and onDestroy releases both players.
 */
package com.obtatix.android;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.io.IOException;

/**
 * 効果音(SoundPool)と音楽(MediaPlayer)をassetsから再生する．
 */
public class GameAudio implements MediaPlayer.OnCompletionListener {
	private final Context context;
	private final SoundPool soundPool;
	private MediaPlayer player;
	private String musicPath;
	private boolean isPlaying;
	private boolean isPaused;
	private boolean isCanceled;

	public GameAudio(Context context) {
		this.context = context;
		soundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
	}

	/**
	 * @return the sound id, or 0 when the asset cannot be read
	 */
	public int loadSound(String path) {
		try {
			AssetFileDescriptor fd = context.getAssets().openFd(path);
			int id = soundPool.load(fd, 1);
			fd.close();
			return id;
		} catch (IOException e) {
			return 0;
		}
	}

	public void unloadSound(int id) {
		soundPool.unload(id);
	}

	public void playSound(int id, float volume) {
		soundPool.play(id, volume, volume, 1, 0, 1f);
	}

	/**
	 * Plays the music once. A call for the music already playing leaves it playing.
	 */
	public synchronized void playMusic(String path, float volume) {
		// A paused track with the same path also returns here, because pause leaves isPlaying set.
		if (isPlaying && path.equals(musicPath))
			return;
		// Releases any earlier player first, so at most one MediaPlayer exists at a time.
		stopMusic();
		try {
			AssetFileDescriptor fd = context.getAssets().openFd(path);
			player = new MediaPlayer();
			player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			fd.close();
			player.setOnCompletionListener(this);
			player.prepare();
			player.setVolume(volume, volume);
			player.start();
			musicPath = path;
			isPlaying = true;
			isPaused = false;
		} catch (IOException e) {
			// When the asset or prepare fails, stopMusic releases the half-built player and leaves
			// the not-playing state.
			stopMusic();
		}
	}

	@Override
	public synchronized void onCompletion(MediaPlayer mp) {
		// Ignores completion from a player that a newer playMusic has already replaced.
		if (mp == player) {
			isPlaying = false;
			notifyAll();
		}
	}

	public synchronized void stopMusic() {
		if (player != null) {
			player.release();
			player = null;
		}
		musicPath = null;
		isPlaying = false;
		notifyAll();
	}

	public synchronized void setVolume(float volume) {
		if (player != null)
			player.setVolume(volume, volume);
	}

	public synchronized boolean isPlaying() {
		return isPlaying;
	}

	/**
	 * Blocks until the music ends, is stopped or cancelWait is called; returns at once when
	 * nothing plays.
	 */
	public synchronized void waitMusic() {
		// The cancel flag is reset on entry, so a cancelWait made before this call has no effect
		// on it.
		isCanceled = false;
		while (isPlaying && !isCanceled) {
			try {
				wait();
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	public synchronized void cancelWait() {
		isCanceled = true;
		notifyAll();
	}

	public synchronized void onResume() {
		if (isPaused && player != null) {
			player.start();
			isPaused = false;
		}
	}

	public synchronized void onPause() {
		// Only a playing track is paused, and isPlaying stays true, so waitMusic keeps blocking
		// through the pause.
		if (isPlaying && player != null) {
			player.pause();
			isPaused = true;
		}
	}

	public synchronized void onDestroy() {
		stopMusic();
		soundPool.release();
	}
}
