package com.bradetor.animgiflivewallpaper2;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * The playlist cycle interval in minutes: a GifSpeedPreference whose values run from min to max in
 * steps of step.
 */
public class RefreshRatePreference extends GifSpeedPreference {
	float min;
	float step;

	public RefreshRatePreference(Context context, AttributeSet attrs, float min, float max, float step) {
		super(context, attrs, steps(min, max, step));
		this.min = min;
		this.step = step;
	}

	private static float[] steps(float min, float max, float step) {
		float[] values = new float[Math.round((max - min) / step) + 1];
		for (int i = 0; i < values.length; i++)
			values[i] = min + i * step;
		return values;
	}

	@Override
	protected void UpdateSeekBar() {
		// The nearest step, so a stored value finds its step whatever its float rounding.
		if (sb != null) sb.setProgress(Math.round((getValue() - min) / step));
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (tw != null) tw.setText(String.format("%.1f minutes", transformedValue()));
	}
}
