/*
 * Builds the blue settings panel: music and sound sliders, a warning toggle and a close button. In
 * debug mode it also shows an auto-play toggle, plus a short-game toggle outside release builds.
 * Slider moves send volumes straight to the game's sound object, and the auto toggle calls
 * game.setAutoMode. read and write store only the two volumes and the warning flag, as two bytes
 * and then a boolean. init supplies the defaults instead.
 */
package com.obtatix.goku;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * ゲーム設定を変更するViewGroup
 *
 */
@SuppressLint("ViewConstructor")
class Config extends LinearLayout {
	private SeekBar musicBar, soundBar;
	private ToggleButton warningButton;
	private ToggleButton autoButton, shortButton;
	private ViewGroup autoView;
	
	private final TenActivity game;
	
	Config(final TenActivity game) {
		super(game);
		this.game = game;
		musicBar = new SeekBar(game);
		musicBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// SeekBar also reports setProgress calls that change the value, so values set by
				// read and init reach the sound object through here.
				setMusicVolume();
			}
		});
		soundBar = new SeekBar(game);
		soundBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				setSoundVolume();
			}
		});
		warningButton = new ToggleButton(game);
		autoButton = new ToggleButton(game);
		autoButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				game.setAutoMode(isChecked);
			}
		});
		autoButton.setChecked(false);
		shortButton = new ToggleButton(game);

		// Spacing is scaled by display density: 8 times 2.0 gives 16.
		int margin = (int)(8*game.getDisplayDensity());
		TextView t = new TextView(game);
		t.setText(R.string.config1);
		t.setTextColor(Color.WHITE);
		t.setTextSize(20.0f);
		LinearLayout ll = new LinearLayout(game);
		// This label layout is reused for the sound row, and the right margin keeps each label
		// apart from its slider.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
				);
		lp.setMargins(0, 0, margin, 0);
		ll.addView(t, lp);
		// The sliders are a fixed 140 times density wide, for example 280 at density 2.0.
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
				(int)(140*game.getDisplayDensity()),
				ViewGroup.LayoutParams.WRAP_CONTENT
				);		
		ll.addView(musicBar, lp2);
		setOrientation(LinearLayout.VERTICAL);
		// The two volume rows share these params, which set no bottom margin.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
				);
		params.setMargins(margin, margin, margin, 0);
		addView(ll, params);

		TextView t1 = new TextView(game);
		t1.setText(R.string.config2);
		t1.setTextColor(Color.WHITE);
		t1.setTextSize(20.0f);
		LinearLayout ll1 = new LinearLayout(game);
		ll1.addView(t1, lp);
		ll1.addView(soundBar, lp2);
		addView(ll1, params);

		TextView t2 = new TextView(game);
		t2.setText(R.string.config3);
		t2.setTextColor(Color.WHITE);
		t2.setTextSize(20.0f);
		FrameLayout fl = new FrameLayout(game);
		fl.addView(t2, lp);
		// In the FrameLayout, the toggle is placed at the right edge over the label's row.
		fl.addView(warningButton, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				Gravity.RIGHT
			));
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
				);
		params1.setMargins(margin, margin, margin, 0);
		addView(fl, params1);
		
		FrameLayout fl1 = new FrameLayout(game);
		Button closeButton = new Button(game);
		closeButton.setText(R.string.close);
		fl1.addView(closeButton, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				Gravity.LEFT
			));
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
				);
		params2.setMargins(margin, margin, margin, margin);
		addView(fl1, params2);

		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing goes through the activity's menu-key handler with a null event, so that
				// path must not read the event.
				game.onKeyUp(KeyEvent.KEYCODE_MENU, null);
			}
		});
		
		TextView t3 = new TextView(game);
		t3.setText(R.string.config4);
		t3.setTextColor(Color.WHITE);
		t3.setTextSize(20.0f);
		// autoView is only built here. setDebugMode adds it to or removes it from the panel.
		autoView = new LinearLayout(game);
		autoView.addView(t3);
		autoView.addView(autoButton);
		// In release builds the short-game toggle is never shown, so isShortGame can only become
		// true outside them.
		if (!game.isRelease()) {
			TextView t4 = new TextView(game);
			t4.setText(R.string.config5);
			t4.setTextColor(Color.WHITE);
			t4.setTextSize(20.0f);
			autoView.addView(t4);
			autoView.addView(shortButton);
		}
		setDebugMode(game.isDebug());

		setBackgroundColor(Color.BLUE);
	}
	
	// 設定を復元する．
	void read(DataInputStream in) throws IOException{
		// The order must match write. The progress values fit in a byte because SeekBar's default
		// maximum is 100.
		musicBar.setProgress(in.readByte());
		soundBar.setProgress(in.readByte());
		warningButton.setChecked(in.readBoolean());
	}
	
	/**
	 * 設定をストリームに書き込む．
	 * @param out OutputStream
	 * @throws IOException 書き込みに失敗
	 */
	void write(DataOutputStream out) throws IOException {
		out.writeByte(musicBar.getProgress());
		out.writeByte(soundBar.getProgress());
		out.writeBoolean(warningButton.isChecked());
	}

	/**
	 * 設定を初期化する．
	 */
	void init() {
		// The listeners pick up these changes, so the defaults take effect in the sound object
		// immediately.
		musicBar.setProgress(65);
		soundBar.setProgress(80);
		warningButton.setChecked(true);
	}

	void setDebugMode(boolean isDebug) {
		// autoView must not already be attached when true is passed, because adding a view that
		// already has a parent throws.
		if (isDebug) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT
					);
			int margin = (int)(10*game.getDisplayDensity());
			params.setMargins(margin, 0, margin, margin);
			addView(autoView, params);
		}
		else {
			removeView(autoView);
			// Unchecking fires the auto listener, so the game leaves auto mode when debug is
			// switched off.
			autoButton.setChecked(false);
			shortButton.setChecked(false);
		}
	}
	
	private void setMusicVolume() {
		// Passes the slider progress, 0 to 100, as the volume.
		game.getSound().setMusicVolume(musicBar.getProgress());
	}

	private void setSoundVolume() {
		game.getSound().setSoundVolume(soundBar.getProgress());
	}
	
	boolean isAuto() {
		return autoButton.isChecked();
	}
	
	boolean isWarning() {
		return warningButton.isChecked();
	}
	
	boolean isShortGame() {
		return shortButton.isChecked();
	}
}
