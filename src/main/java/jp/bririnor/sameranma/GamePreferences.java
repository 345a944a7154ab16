/*
 * onCreate loads a SettingManager of its own and copies its values into the views. Nothing is
 * written until onPause, which copies the views back and saves, so edits made here reach storage
 * only when the screen is left or covered.
 */
package jp.bririnor.sameranma;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

// 設定画面：SettingManager が保存する4項目を開くときに読み、離れるときに書く
public class GamePreferences extends Activity implements SeekBar.OnSeekBarChangeListener {

	/**
	 * This screen's own SettingManager: loaded in onCreate and saved in onPause.
	 */
	private SettingManager settings;
	private CheckBox bgmEnabled;
	private TextView bgmVolumeLabel;
	private SeekBar bgmVolume;
	private EditText apiKey;
	private EditText userName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game_preferences);

		settings = new SettingManager(this);
		settings.load();

		bgmEnabled = (CheckBox) findViewById(R.id.bgmEnabled);
		bgmVolumeLabel = (TextView) findViewById(R.id.bgmVolumeLabel);
		bgmVolume = (SeekBar) findViewById(R.id.bgmVolume);
		apiKey = (EditText) findViewById(R.id.apiKey);
		userName = (EditText) findViewById(R.id.userName);

		bgmEnabled.setChecked(settings.BGMEnabled);
		// The listener is set before setProgress, and onProgressChanged is then called directly.
		// This way the label shows the saved volume even when setProgress finds the value
		// unchanged and raises no event.
		bgmVolume.setOnSeekBarChangeListener(this);
		bgmVolume.setProgress(settings.BGMVolume);
		onProgressChanged(bgmVolume, settings.BGMVolume, false);
		apiKey.setText(settings.ApiKey);
		userName.setText(settings.LastUserName);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// MainActivity.onActivityResult loads what is saved here.
		settings.BGMEnabled = bgmEnabled.isChecked();
		settings.BGMVolume = bgmVolume.getProgress();
		settings.ApiKey = apiKey.getText().toString();
		settings.LastUserName = userName.getText().toString();
		// save runs after all four fields are copied, so one write stores a consistent set.
		settings.save();
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Runs for user drags and programmatic changes alike, because fromUser is not read. The
		// number is passed as the format argument of pref_bgm_volume.
		bgmVolumeLabel.setText(getString(R.string.pref_bgm_volume, progress));
	}

	/**
	 * Required by OnSeekBarChangeListener. The label is updated only in onProgressChanged.
	 */
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
