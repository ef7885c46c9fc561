/*
 * A dialog preference that edits an RGB color with three seek bars, showing the result as the
 * dialog's background and storing it as an int. onBindDialogView looks up the views and moves the
 * bars to the stored color. Each bar change rebuilds the color from all three bars and repaints
 * the preview. On OK, the bar color passes through the change listener and then setColor, which
 * persists it and tells dependents if their disabled state changes. Instance state carries the
 * color only when the preference is not persistent.
 */
package com.bradetor.animgiflivewallpaper2;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class ColorPreference extends DialogPreference implements
		SeekBar.OnSeekBarChangeListener {
    SeekBar sbRed, sbGreen, sbBlue;
    TextView twRed, twGreen, twBlue;
    LinearLayout main;
    
    public ColorPreference(Context context, AttributeSet attrs) {
            super(context, attrs);
            
            setDialogLayoutResource(R.layout.color_preference);
            setPositiveButtonText(android.R.string.ok);
            setNegativeButtonText(android.R.string.cancel);
    }
   
    /**
     * Current value; colors built from the bars are always opaque, because getSeekBarColor uses
     * Color.rgb.
     */
    int color;

    /**
     * Scales each 0–255 channel to the bar's range with integer division: with a max of 100, red
     * 128 gives 100*128/255 = 50. The null checks let it run before any dialog has been bound.
     */
    protected void UpdateSeekBars() {
            int r = Color.red(this.color);
            int g = Color.green(this.color);
            int b = Color.blue(this.color);

            if (sbRed != null)
				sbRed.setProgress(sbRed.getMax() * r / 255);

            if (sbGreen != null)
            	sbGreen.setProgress(sbGreen.getMax() * g / 255);

            if (sbBlue != null)
            	sbBlue.setProgress(sbBlue.getMax() * b / 255);
    }

    /**
     * The reverse scaling also truncates: progress 50 of 100 gives 127, so a round trip can lose a
     * step. Needs the bars and labels set in onBindDialogView.
     */
    protected int getSeekBarColor() {
            int r = sbRed.getProgress() * 255 / sbRed.getMax();
            int g = sbGreen.getProgress() * 255 / sbGreen.getMax();
            int b = sbBlue.getProgress() * 255 / sbBlue.getMax();

            twRed.setText(String.valueOf(r));
            twGreen.setText(String.valueOf(g));
            twBlue.setText(String.valueOf(b));

            return Color.rgb(r, g, b);
    }

    protected void setColor(int c) {
            this.color = c;
            // Dependents' disabled state is checked before and after persisting, so
            // notifyDependencyChange fires only when that state changes.
            boolean wasBlocking = shouldDisableDependents();
            persistInt(getColor());
            boolean isBlocking = shouldDisableDependents();
            if (isBlocking != wasBlocking) {
                    notifyDependencyChange(isBlocking);
            }
    }

    protected int getColor() {
            return color;
    }
	
	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);

		sbRed = (SeekBar) view.findViewById(R.id.SeekBar01);
		sbGreen = (SeekBar) view.findViewById(R.id.SeekBar02);
		sbBlue = (SeekBar) view.findViewById(R.id.SeekBar03);
		
		sbRed.setOnSeekBarChangeListener(this);
		sbGreen.setOnSeekBarChangeListener(this);
		sbBlue.setOnSeekBarChangeListener(this);
		
		twRed = (TextView) view.findViewById(R.id.TextView01);
		twGreen = (TextView) view.findViewById(R.id.TextView02);
		twBlue = (TextView) view.findViewById(R.id.TextView03);
		
		main = (LinearLayout) view.findViewById(R.id.LinearLayoutMain);
		
		// The listeners are attached first, so any progress change made by UpdateSeekBars also
		// repaints the preview through onProgressChanged.
		main.setBackgroundColor(getSeekBarColor());
		
		UpdateSeekBars();
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		
		if (positiveResult) {
			int value = getSeekBarColor();
			
			// A listener returning false vetoes the change, and the color is then neither stored
			// nor persisted.
			if (callChangeListener(value)) {
				setColor(value);
			}
		}
	}
	
	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue)
	{
		// When restoring, the current field is the fallback if nothing is persisted yet; otherwise
		// the default must be an Integer or the cast fails.
		setColor(
			restore
				? getPersistedInt(getColor())
				: ((Integer)defaultValue).intValue());
	}
	
	@Override
	protected Parcelable onSaveInstanceState() {
	    final Parcelable superState = super.onSaveInstanceState();
	    if (isPersistent()) {
	        // No need to save instance state since it's persistent.
	        return superState;
	    }
	 
	    final SavedState myState = new SavedState(superState);
	    myState.color = getColor();
	    return myState;
	}
	 
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
	    if (state == null || !state.getClass().equals(SavedState.class)) {
	        // Didn't save state for us in onSaveInstanceState.
	        super.onRestoreInstanceState(state);
	        return;
	    }
	 
	    SavedState myState = (SavedState)state;
	    super.onRestoreInstanceState(myState.getSuperState());
	    setColor(myState.color);
	}
	 
	/**
	 * The Parcel constructor must read the color in the same order that writeToParcel writes it,
	 * after the superclass state.
	 */
	private static class SavedState extends Preference.BaseSavedState {
	    int color;
	 
	    public SavedState(Parcel source) {
	        super(source);
	        color = source.readInt();
	    }
	 
	    @Override
	    public void writeToParcel(Parcel dest, int flags) {
	        super.writeToParcel(dest, flags);
	        dest.writeInt(color);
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

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Runs for user drags and for programmatic progress changes alike, and also refreshes the
		// three number labels through getSeekBarColor.
		this.main.setBackgroundColor(getSeekBarColor());
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
