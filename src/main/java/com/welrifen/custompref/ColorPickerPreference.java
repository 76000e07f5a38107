/*
 * Holds one ARGB int: onSetInitialValue loads it, onBindView paints it as a swatch, and
 * onCreateDialogView splits it into four channel bars that picked() joins back together. The
 * preview follows every bar move through onProgressChanged. The value itself changes only when the
 * dialog closes with a positive result that the change listener accepts; it is then persisted and
 * the row is rebound.
 */
package com.welrifen.custompref;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * A preference whose dialog picks an ARGB colour with one seek bar per channel (alpha only when
 * enabled) over a preview; persists the colour as an int and shows it as a swatch beside the title.
 */
public class ColorPickerPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
	/**
	 * Starts as white, so when nothing is persisted, getPersistedInt(value) falls back to white.
	 */
	private int value = Color.WHITE;
	private boolean alphaEnabled;
	/**
	 * Indexed alpha, red, green, blue, and filled by onCreateDialogView, so picked() and
	 * onProgressChanged must not run before the dialog view exists. The alpha bar is always
	 * created, even when it is not added to the layout.
	 */
	private final SeekBar[] bars = new SeekBar[4];
	private View preview;

	public ColorPickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Shows the alpha seek bar; without it a picked colour is opaque. */
	public void setAlphaEnabled(boolean enabled) {
		alphaEnabled = enabled;
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, Color.WHITE);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		value = restorePersistedValue ? getPersistedInt(value) : (Integer) defaultValue;
		if (!restorePersistedValue) persistInt(value);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		ViewGroup frame = (ViewGroup) view.findViewById(android.R.id.widget_frame);
		if (frame != null) {
			View swatch = new View(getContext());
			swatch.setBackgroundColor(value);
			frame.removeAllViews();
			frame.addView(swatch, new ViewGroup.LayoutParams(48, 48));
			frame.setVisibility(View.VISIBLE);
		}
	}

	private int picked() {
		// Example: with alpha disabled and bars at 200, 100 and 50 this gives 0xFFC86432; with
		// alpha enabled at 128 the same bars give 0x80C86432.
		return Color.argb(alphaEnabled ? bars[0].getProgress() : 255, bars[1].getProgress(), bars[2].getProgress(), bars[3].getProgress());
	}

	@Override
	protected View onCreateDialogView() {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(20, 20, 20, 20);
		preview = new View(getContext());
		preview.setBackgroundColor(value);
		layout.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 96));
		int[] channels = { Color.alpha(value), Color.red(value), Color.green(value), Color.blue(value) };
		for (int i = 0; i < 4; i++) {
			bars[i] = new SeekBar(getContext());
			bars[i].setMax(255);
			bars[i].setProgress(channels[i]);
			// The listener is attached only after setProgress, so filling bar i never calls
			// picked() while the later bars are still null.
			bars[i].setOnSeekBarChangeListener(this);
			if (i > 0 || alphaEnabled) layout.addView(bars[i]);
		}
		return layout;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult && callChangeListener(picked())) {
			value = picked();
			persistInt(value);
			// notifyChanged rebinds the row, so onBindView draws the swatch in the new colour.
			notifyChanged();
		}
	}

	public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
		preview.setBackgroundColor(picked());
	}

	public void onStartTrackingTouch(SeekBar bar) {
	}

	public void onStopTrackingTouch(SeekBar bar) {
	}
}
