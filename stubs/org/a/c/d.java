// Stands in for the chart library's multi-series renderer (obfuscated org.a.c.d): ranges, labels, sizes, series renderers.
package org.a.c;

import java.util.ArrayList;
import java.util.List;

public class d {
	public final List<c> renderers = new ArrayList<c>();
	public final List<Double> xLabelAt = new ArrayList<Double>();
	public final List<String> xLabels = new ArrayList<String>();
	public double xMin = Double.NaN, xMax = Double.NaN, yMin = Double.NaN, yMax = Double.NaN;
	public double barSpacing;
	public String title = "";
	public float titleSize = 15f, labelsSize = 10f, pointSize = 3f;
	public int marginsColor;
	public boolean showGrid;

	public void a(c r) {
		renderers.add(r);
	}

	/** Adds an X-axis text label at x. */
	public void a(double x, String text) {
		xLabelAt.add(x);
		xLabels.add(text);
	}

	public void a(double v) {
		xMin = v;
	}

	public void b(double v) {
		xMax = v;
	}

	public void c(double v) {
		yMin = v;
	}

	public void d(double v) {
		yMax = v;
	}

	public void e(double v) {
		barSpacing = v;
	}

	public void a(String t) {
		title = t;
	}

	public void a(float v) {
		titleSize = v;
	}

	public void b(float v) {
		labelsSize = v;
	}

	/** Legend text size; the stand-in view draws no legend. */
	public void c(float v) {
	}

	/** Zoom rate; the stand-in view does not zoom. */
	public void e(float v) {
	}

	/** Axis title text size; the stand-in view draws no axis titles. */
	public void f(float v) {
	}

	public void g(float v) {
		pointSize = v;
	}

	/** Pan enabled on x and y; the stand-in view does not pan. */
	public void a(boolean x, boolean y) {
	}

	/** Zoom enabled; the stand-in view does not zoom. */
	public void b(boolean v) {
	}

	/** Shows the grid. */
	public void a(boolean v) {
		showGrid = v;
	}

	public void k(int color) {
		marginsColor = color;
	}
}
