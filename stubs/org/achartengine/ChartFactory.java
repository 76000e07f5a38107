// Stands in for AChartEngine's chart factory (org.achartengine.ChartFactory).
package org.achartengine;

import android.content.Context;

import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {
	/** A bar chart view of the dataset (bars side by side). */
	public static GraphicalView getBarChartView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, BarChart.Type type) {
		// The type is ignored, so STACKED bars still stand side by side, unlike in AChartEngine.
		return new GraphicalView(context, dataset, renderer, null);
	}

	/** A time chart view of the dataset; dateFormat formats the X-axis dates. */
	public static GraphicalView getTimeChartView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, String dateFormat) {
		return new GraphicalView(context, dataset, renderer, dateFormat);
	}
}
