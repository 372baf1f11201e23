package com.galvinia.pfrepdlg;

import android.content.Context;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galvinia.buf3d.LayoutIds;
import com.galvinia.buf3d.ViewIds;

/**
 * A settings row that edits a whole number in [min, max] with a bar (or the D-pad, adjust). The
 * number is stored as an int; the row shows it times factor, followed by suffix: iFps 80 with
 * factor 0.1 shows "8.0 fps".
 */
public class SettingItem extends Preference implements SeekBar.OnSeekBarChangeListener {

	public String suffix = "";
	final float factor;
	final int min, max;
	int value;
	TextView valueText;

	public SettingItem(Context context, float factor, int min, int max) {
		super(context);
		this.factor = factor;
		this.min = min;
		this.max = max;
		setLayoutResource(LayoutIds.bufseek_bar_preference);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// A Float default is in shown units (1.0 at factor 0.01 stores 100).
		int def = defaultValue instanceof Float ? Math.round((Float) defaultValue / factor)
				: defaultValue instanceof Number ? ((Number) defaultValue).intValue() : min;
		value = restorePersistedValue ? getPersistedInt(def) : def;
		if (!restorePersistedValue)
			persistInt(value);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		ViewGroup container = (ViewGroup) view.findViewById(ViewIds.seekBarPrefBarContainer);
		container.removeAllViews();
		SeekBar bar = new SeekBar(getContext());
		bar.setMax(max - min);
		bar.setProgress(value - min);
		bar.setOnSeekBarChangeListener(this);
		container.addView(bar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		valueText = (TextView) view.findViewById(ViewIds.seekBarPrefValue);
		((TextView) view.findViewById(ViewIds.seekBarPrefUnitsRight)).setText(suffix);
		showValue();
	}

	void showValue() {
		valueText.setText(factor == 1f ? Integer.toString(value) : Float.toString(Math.round(value * factor * 100) / 100f));
	}

	/** Moves the number by steps, within [min, max], stores it and shows it. */
	public void adjust(int steps) {
		int next = Math.max(min, Math.min(max, value + steps));
		if (next != value && callChangeListener(next)) {
			value = next;
			persistInt(value);
			notifyChanged();
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser) {
			value = progress + min;
			showValue();
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (callChangeListener(value))
			persistInt(value);
	}
}
