// Stands in for AChartEngine's multi-series renderer (org.achartengine.renderer.XYMultipleSeriesRenderer): ranges, labels, sizes, series renderers.
package org.achartengine.renderer;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesRenderer {
	public final List<SimpleSeriesRenderer> renderers = new ArrayList<SimpleSeriesRenderer>();
	public final List<Double> xLabelAt = new ArrayList<Double>();
	public final List<String> xLabels = new ArrayList<String>();
	public double xMin = Double.NaN, xMax = Double.NaN, yMin = Double.NaN, yMax = Double.NaN;
	public double barSpacing;
	public String title = "";
	public float titleSize = 15f, labelsSize = 10f, pointSize = 3f;
	public int marginsColor;
	public boolean showGrid;

	public void addSeriesRenderer(SimpleSeriesRenderer r) {
		renderers.add(r);
	}

	/** Adds an X-axis text label at x. */
	public void addXTextLabel(double x, String text) {
		// A repeated x adds a second label here, whereas AChartEngine keeps one label per x, the
		// last one given.
		xLabelAt.add(x);
		xLabels.add(text);
	}

	public void setXAxisMin(double v) {
		xMin = v;
	}

	public void setXAxisMax(double v) {
		xMax = v;
	}

	public void setYAxisMin(double v) {
		yMin = v;
	}

	public void setYAxisMax(double v) {
		yMax = v;
	}

	public void setBarSpacing(double v) {
		barSpacing = v;
	}

	public void setChartTitle(String t) {
		title = t;
	}

	public void setChartTitleTextSize(float v) {
		titleSize = v;
	}

	public void setLabelsTextSize(float v) {
		labelsSize = v;
	}

	/** Legend text size; the stand-in view draws no legend. */
	public void setLegendTextSize(float v) {
	}

	/** Zoom rate; the stand-in view does not zoom. */
	public void setZoomRate(float v) {
	}

	/** Axis title text size; the stand-in view draws no axis titles. */
	public void setAxisTitleTextSize(float v) {
	}

	public void setPointSize(float v) {
		pointSize = v;
	}

	/** Pan enabled on x and y; the stand-in view does not pan. */
	public void setPanEnabled(boolean x, boolean y) {
	}

	/** Zoom enabled; the stand-in view does not zoom. */
	public void setZoomEnabled(boolean v) {
	}

	/** Shows the grid. */
	public void setShowGrid(boolean v) {
		showGrid = v;
	}

	public void setMarginsColor(int color) {
		marginsColor = color;
	}
}
