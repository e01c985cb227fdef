/*
 * Wraps GameAudio to play sound effects, per-speaker voice clips and MIDI background music. The
 * constructor loads the five effect files and starts a background load of voice row 0, while
 * load(Land) fills rows 1 to 3 from the land's members and reloads them only when a different Land
 * arrives. Effects are looked up by SOUND ordinal, voices by speaker row and VOICE ordinal, and
 * music file names by MUSIC ordinal in the music array. Volumes are kept as 0 to 1 fractions: the
 * sound volume goes with each play call, and the music volume is also pushed to GameAudio at once.
 */
package com.obtatix.goku;

import com.obtatix.android.GameAudio;

import java.util.Formatter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class TenSound {
	/**
	 * Indexed by MUSIC ordinal, so each name must sit at the same position as its constant.
	 */
	private static final String music[] = {
		"add",
		"bad",
		"chime",
		"comhoju",
		"comhora",
		"comrichi",
		"dobon",
		"ending",
		"good",
		"hoanpai",
		"land1",
		"land2",
		"land3",
		"land4",
		"land5",
		"land6",
		"land7",
		"land8",
		"land9",
		"free",
		"levelup",
		"map",
		"match1",
		"match23",
		"match4",
		"normal",
		"opening",
		"pinch",
		"quit",
		"replay",
		"richi2",
		"richi3",
		"scroll",
		"stats",
		"t1",
		"t2",
		"t3",
		"t4",
		"userhoju",
		"userhora",
		"userrichi",
		"yakuman",
	};
	static enum MUSIC {
		ADD,
		BAD,
		CHIME,
		COMHOJU,
		COMHORA,
		COMRICHI,
		DOBON,
		ENDING,
		GOOD,
		HOANPAI,
		LAND1,
		LAND2,
		LAND3,
		LAND4,
		LAND5,
		LAND6,
		LAND7,
		LAND8,
		LAND9,
		FREE,
		LEVELUP,
		MAP,
		MATCH1,
		MATCH23,
		MATCH4,
		NORMAL,
		OPENING,
		PINCH,
		QUIT,
		REPLAY,
		RICHI2,
		RICHI3,
		SCROLL,
		STATS,
		T1,
		T2,
		T3,
		T4,
		USERHOJU,
		USERHORA,
		USERRICHI,
		YAKUMAN,
	};
	/**
	 * Ordinals index id[], one constant for each of the five effect files.
	 */
	static enum SOUND {
		FURO,
		TAPAI,
		DORA,
		CLICK,
		FLUSH,
	};
	static enum VOICE {
		RON,
		RON_IPPATSU,
		RON_DORA,
		TSUMO,
		TSUMO_DORA,
		TSUMO_IPPATSU,
		PON,
		CHI,
		DORA,
		KAN,
		RICHI,
		HORA,
		HOJU,
		MANGAN,
		DOBON,
		TAOPAI,
	};

	private final GameAudio audio;
	private int id[] = new int[5];
	private Land land;
	/**
	 * Row 0 comes from the background loader, rows 1 to 3 from load(Land).
	 */
	private int voice[][] = new int[4][];
	/**
	 * volatile so the loader thread's write is seen by callers of play(int, VOICE).
	 */
	private volatile boolean isReady;
	private float musicVolume = 0.8f;
	private float soundVolume = 1;

	TenSound(GameAudio audio) {
		this.audio = audio;
		for(int i = 0; i < id.length; i++) {
			// i=0 reads sound/VOICE330.ogg and i=4 reads sound/VOICE334.ogg; the index matches the
			// SOUND ordinal.
			id[i] = audio.loadSound("sound/VOICE33" + i + ".ogg");
		}
		// Slot 0 loads off the calling thread; play(int, VOICE) ignores requests until isReady is
		// set. The executor's thread ends once the load is done.
		ExecutorService loader = Executors.newSingleThreadExecutor();
		loader.execute(new Runnable()  {
			public void run() {
				loadVoice(0, 18);
				isReady = true;
			}
		});
		loader.shutdown();
	}

	void setSoundVolume(int percent) {
		// The float literal keeps the division exact: 80 gives 0.8.
		soundVolume = percent / 100.f;
	}

	void setMusicVolume(int percent) {
		musicVolume = percent / 100.f;
		audio.setVolume(musicVolume);
	}

	void play(SOUND s) {
		audio.playSound(id[s.ordinal()], soundVolume);
	}

	/**
	 * Returns true only after rows 1 to 3 were rebuilt for a new land; passing the current land
	 * does nothing and returns false.
	 */
	boolean load(Land land) {
		if(this.land != land) {
			if(this.land != null) {
				unload();
			}
			for(int i = 1; i < voice.length; i++) {
				loadVoice(i, land.getMember(i).getId());
			}
			this.land = land;
			return true;
		}
		return false;
	}

	/**
	 * Each speaker owns 15 consecutive files: id 18 reads VOICE270 to VOICE284. The array has a
	 * slot for every VOICE; TAOPAI, the sixteenth, has no file and keeps sound id 0, which plays
	 * nothing.
	 */
	private void loadVoice(int index, int id) {
		final int BASE = 15;
		id *= BASE;
		voice[index] = new int[VOICE.values().length];
		for(int i = 0; i < BASE; i++) {
			// %03d pads to three digits, so id 0 reads VOICE000 to VOICE014.
			voice[index][i] = audio.loadSound(new Formatter().format("sound/VOICE%03d.ogg",
																     id + i).toString());
		}
	}

	private void unload() {
		for(int i = 1; i < voice.length; i++) {
			for(int j = 0; j < voice[i].length; j++) {
				audio.unloadSound(voice[i][j]);
			}
		}
	}

	void play(int index, TenSound.VOICE v) {
		if(isReady) {
			audio.playSound(voice[index][v.ordinal()], soundVolume);
		}
	}

	void playMusic(MUSIC bgm) {
		float volume = musicVolume;
		switch(bgm) {
		case BAD:
		case COMRICHI:
		case GOOD:
		case NORMAL:
		case RICHI2:
		case RICHI3:
		case USERRICHI:
			// These seven tracks play at 80 percent of the music volume, so 0.8 becomes 0.64.
			volume *= 0.8f;
			break;
		}
		// MUSIC.LAND3, for example, reads music/land3.mid.
		audio.playMusic("music/" + music[bgm.ordinal()] + ".mid", volume);
	}

	void stopMusic() {
		audio.stopMusic();
	}

	boolean isPlaying() {
		return audio.isPlaying();
	}

	void waitMusic() {
		audio.waitMusic();
	}

	void cancelWait() {
		audio.cancelWait();
	}
}
