/*
 * A dialog preference that picks a float from a fixed array of values with a seek bar, one step
 * per array entry, and stores it as a float preference. The dialog shows the chosen entry followed
 * by "x". OK passes the entry to the change listener and persists it if the listener accepts it.
 * Instance state carries the value only when the preference is not persisted.
 */
package com.bradetor.animgiflivewallpaper2;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

public class GifSpeedPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
	/**
	 * Ordered choices; the seek bar position indexes into this array.
	 */
	float[] values;
	SeekBar sb;
	TextView tw;
	float value;

	public GifSpeedPreference(Context context, AttributeSet attrs, float[] values) {
		super(context, attrs); 

		setDialogLayoutResource(R.layout.refreshrate_preference);
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);

		this.values = values;
	}

	protected float transformedValue ()
	{
		// Needs sb, so it is only valid once the dialog view is bound.
		return values[sb.getProgress()];
	}

	protected void UpdateSeekBar() {
		int i;
		// Finds the entry equal to the current value by exact float comparison; with no match, i
		// ends at values.length, one past the last position.
		for (i = 0; ((i < values.length) && (values[i] != value)); i++);
		if (sb != null) sb.setProgress(i);
	}


	protected void setValue(float c) {
		value = c;

		// Dependents are notified only when this change flips the disabled state.
		boolean wasBlocking = shouldDisableDependents();

		persistFloat(getValue());

		boolean isBlocking = shouldDisableDependents();
		if (isBlocking != wasBlocking) {
			notifyDependencyChange(isBlocking);
		}
	}

	protected float getValue() {
		return value;
	}


	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);

		sb = (SeekBar) view.findViewById(R.id.SeekBar01);
		sb.setOnSeekBarChangeListener(this);
		// Positions run from 0 to length-1, one per value.
		sb.setMax(values.length-1);
		tw = (TextView) view.findViewById(R.id.TextView01);
		UpdateSeekBar();
	}

	@Override  
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		if (positiveResult) {
			float value = transformedValue();
			// A listener that returns false leaves the stored value unchanged.
			if (callChangeListener(value)) {
				setValue(value);
			}
		}
	}

	@Override protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// When restoring, the current field value is the fallback if nothing was persisted.
		setValue(restoreValue ? getPersistedFloat(getValue()) : (Float)defaultValue);
	}

	@Override protected Parcelable onSaveInstanceState() {

		final Parcelable superState = super.onSaveInstanceState();
		if (isPersistent()) {

			return superState;
		}

		final SavedState myState = new SavedState(superState);
		myState.value = getValue();
		return myState;
	}

	@Override protected void onRestoreInstanceState(Parcelable state) {
		// Any state other than this class's own SavedState goes to the superclass unchanged.
		if (state == null || !state.getClass().equals(SavedState.class)) {

			super.onRestoreInstanceState(state);
			return;
		}

		SavedState myState = (SavedState) state;
		super.onRestoreInstanceState(myState.getSuperState());
		setValue(myState.value);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (tw != null) {
			tw.setText(transformedValue() + "x");
		}

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	private static class SavedState extends Preference.BaseSavedState {
		float value;

		public SavedState(Parcel source) {
			super(source);

			value = source.readFloat();
		}

		@Override  
		public void writeToParcel(Parcel dest, int flags) {

			super.writeToParcel(dest, flags);

			dest.writeFloat(value);
		}

		public SavedState(Parcelable superState) {  
			super(superState);

		}

		public static final Parcelable.Creator<SavedState> CREATOR =
				new Parcelable.Creator<SavedState>() {

			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}

		};

	}


}
