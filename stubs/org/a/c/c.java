// Stands in for the chart library's series renderer (obfuscated org.a.c.c): colour and value labels.
package org.a.c;

import android.graphics.Color;
import android.graphics.Paint;

public class c {
	public int color = Color.BLUE;
	public boolean showValues;
	public Paint.Align valuesAlign = Paint.Align.CENTER;
	public float valuesTextSize = 10f;

	/** Series colour. */
	public void a(int color) {
		this.color = color;
	}

	/** Shows each value on the chart. */
	public void a(boolean show) {
		showValues = show;
	}

	public void a(Paint.Align align) {
		valuesAlign = align;
	}

	public void a(float size) {
		valuesTextSize = size;
	}
}
