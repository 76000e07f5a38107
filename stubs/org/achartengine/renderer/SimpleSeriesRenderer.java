// Stands in for AChartEngine's series renderer (org.achartengine.renderer.SimpleSeriesRenderer): colour and value labels.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

public class SimpleSeriesRenderer {
	public int color = Color.BLUE;
	public boolean showValues;
	public Paint.Align valuesAlign = Paint.Align.CENTER;
	public float valuesTextSize = 10f;

	/** Series colour. */
	public void setColor(int color) {
		this.color = color;
	}

	/** Shows each value on the chart. */
	public void setDisplayChartValues(boolean show) {
		showValues = show;
	}

	public void setChartValuesTextAlign(Paint.Align align) {
		valuesAlign = align;
	}

	public void setChartValuesTextSize(float size) {
		valuesTextSize = size;
	}
}
