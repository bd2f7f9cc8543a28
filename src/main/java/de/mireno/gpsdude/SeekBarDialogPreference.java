/*
 * Keeps an integer setting inside a min–max range, edited in a dialog with a seek bar. The seek
 * bar always runs from zero, so each value is shifted by min on the way in and out. Every change
 * goes through setValue, which clamps the value, saves it and refreshes the preference. SavedState
 * carries min, max and value across instance-state saves, and restoring applies them through the
 * same setters.
 */
package de.mireno.gpsdude;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarDialogPreference extends DialogPreference {
	private int min,max,value;
	private SeekBar seekBar;
	private TextView progressText;
	private CharSequence unit;

	// constructors [public]
	public SeekBarDialogPreference(Context context) { this(context, null); }
	public SeekBarDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		// read parameters from attributes [XML]: index 1 = min, 0 = max, 2 = unit
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SeekBarDialogPreference, 0, 0);
		// The styleable indices are read by position, so they must match the attribute order in
		// R.styleable.SeekBarDialogPreference. setMin runs while max is still 0.
		try {
			setMin(a.getInteger(1, 0));
			setMax(a.getInteger(0, 100));
			setUnit(a.getString(2));
		} finally {
			a.recycle();
		}

		// set dialog layout []
		setDialogLayoutResource(R.layout.preference_seek_bar_dialog);
		setDialogIcon(null);
	}
	
	
	// [DialogPreference] >>
	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) { setValue(restore ? getPersistedInt(0) : (Integer) defaultValue); }

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) { return a.getInt(index, 0); }

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);

		TextView message = (TextView) view.findViewById(R.id.text_dialog_message);
		message.setText(getDialogMessage());

		progressText = (TextView) view.findViewById(R.id.text_progress);

		seekBar = (SeekBar) view.findViewById(R.id.seek_bar);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override public void onStopTrackingTouch(SeekBar seekBar) {}
			@Override public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				String progressString = String.valueOf(min + progress);
				progressText.setText(unit != null ? progressString.concat(unit.toString()) : progressString);
			}
		});

		// Shifts the range to start at zero. For example, min 50, max 300 and value 120 give a bar
		// maximum of 250 and a progress of 70.
		seekBar.setMax(max - min);
		seekBar.setProgress(value - min);
	}

	
	// [public] >>
	public int getMin() { return min; }
	/**
	 * Raising min or lowering max pulls the current value into the new range, which may save a new
	 * value.
	 */
	public void setMin(int min) { this.min = min; setValue(Math.max(value, this.min)); }

	public int getMax() { return max; }
	public void setMax(int max) { this.max = max; setValue(Math.min(value, this.max)); }

	public int getValue() { return value; }
	public void setValue(int value) {
		// Clamps with max first, then min. With a range of 10–100, 150 becomes 100 and 5 becomes
		// 10. If min is above max, the result is min. Only a real change is saved and reported.
		value = Math.max(Math.min(value, max), min);
		if (value != this.value) { this.value = value; persistInt(value); notifyChanged(); }
	}

	public void setUnit(CharSequence unit) { this.unit = unit; }


	// [DialogPreference] >>
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		// Adds min back to the bar position. A change listener returning false vetoes the new
		// value.
		if (positiveResult) { int newValue = seekBar.getProgress() + min; if (callChangeListener(newValue)) { setValue(newValue); } }
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();

		SavedState myState = new SavedState(superState);
		myState.savedMin = getMin();
		myState.savedMax = getMax();
		myState.savedValue = getValue();

		return myState;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Only an exact SavedState is unpacked. Min and max are set before value so the value is
		// clamped against the restored range.
		if ((state != null) && (state.getClass().equals(SavedState.class))) {
			SavedState myState = (SavedState) state;
			setMin(myState.savedMin);
			setMax(myState.savedMax);
			setValue(myState.savedValue);

			super.onRestoreInstanceState(myState.getSuperState());
		} else {
			super.onRestoreInstanceState(state);
		}
	}


	// [SavedState] >>
	private static class SavedState extends Preference.BaseSavedState {
	    int savedMin, savedMax, savedValue;	    
	    /**
	     * Reads the fields in the same order writeToParcel writes them: min, max, value.
	     */
	    public SavedState(Parcel source) { super(source); savedMin = source.readInt(); savedMax = source.readInt(); savedValue = source.readInt(); }
	    public SavedState(Parcelable superState) { super(superState); }


	    @Override
	    public void writeToParcel(Parcel dest, int flags) {
	        super.writeToParcel(dest, flags);
	        dest.writeInt(savedMin); dest.writeInt(savedMax); dest.writeInt(savedValue);
	    }

	    
	    @SuppressWarnings("unused")
	    public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			@Override public SavedState[] newArray(int size) { return newArrayOf(size); }
			@Override public SavedState createFromParcel(Parcel source) { return fromParcel(source); }
			
			public SavedState fromParcel(Parcel source) { return new SavedState(source); }
			public SavedState[] newArrayOf(int size) { return new SavedState[size]; }
	    };
	}
}
