// Stands in for AChartEngine's multi-series dataset (org.achartengine.model.XYMultipleSeriesDataset).
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesDataset {
	public final List<TimeSeries> series = new ArrayList<TimeSeries>();

	/**
	 * Accepts only TimeSeries here; AChartEngine takes any XYSeries.
	 */
	public void addSeries(TimeSeries s) {
		series.add(s);
	}
}
