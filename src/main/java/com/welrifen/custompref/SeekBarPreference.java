/*
 * Keeps one int. The constructor reads the bar's range from android:max, using 100 when it is
 * absent; onSetInitialValue loads or seeds the value, and onBindView shows it as text in the
 * widget frame. The dialog's label follows the bar live, but the value changes and is persisted
 * only on a positive close that the change listener accepts.
 */
package com.welrifen.custompref;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A preference whose dialog holds a seek bar from 0 to android:max; persists the chosen int
 * (a number of seconds) and shows it beside the title.
 */
public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
	private int max;
	private int value;
	private SeekBar seekBar;
	private TextView valueText;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.max });
		max = a.getInt(0, 100);
		a.recycle();
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// With nothing persisted, the fallback is the field's current value, 0.
		value = restorePersistedValue ? getPersistedInt(value) : (Integer) defaultValue;
		if (!restorePersistedValue) persistInt(value);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		ViewGroup frame = (ViewGroup) view.findViewById(android.R.id.widget_frame);
		if (frame != null) {
			TextView t = new TextView(getContext());
			t.setText(String.valueOf(value));
			frame.removeAllViews();
			frame.addView(t);
			frame.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected View onCreateDialogView() {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(20, 20, 20, 20);
		valueText = new TextView(getContext());
		valueText.setGravity(Gravity.CENTER_HORIZONTAL);
		valueText.setTextSize(24);
		valueText.setText(String.valueOf(value));
		seekBar = new SeekBar(getContext());
		seekBar.setMax(max);
		// A stored value above max shows as max, because the bar clamps its progress, and
		// confirming then saves max.
		seekBar.setProgress(value);
		// The listener is set after setProgress, so the label is written only here until the user
		// moves the bar.
		seekBar.setOnSeekBarChangeListener(this);
		layout.addView(valueText);
		layout.addView(seekBar);
		return layout;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult && callChangeListener(seekBar.getProgress())) {
			value = seekBar.getProgress();
			persistInt(value);
			// notifyChanged rebinds the row, so onBindView shows the new number.
			notifyChanged();
		}
	}

	public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
		valueText.setText(String.valueOf(progress));
	}

	public void onStartTrackingTouch(SeekBar bar) {
	}

	public void onStopTrackingTouch(SeekBar bar) {
	}
}
