// Stands in for AChartEngine's bar chart (org.achartengine.chart.BarChart); only its type enum is used.
package org.achartengine.chart;

public final class BarChart {
	/** Bar chart type: DEFAULT = side by side, STACKED = stacked. */
	public enum Type { DEFAULT, STACKED }
}
