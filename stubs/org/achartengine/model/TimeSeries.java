// Stands in for AChartEngine's time series (org.achartengine.model.TimeSeries): a title and (date, value) points.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Not an XYSeries subclass here, unlike AChartEngine's TimeSeries.
 */
public class TimeSeries {
	public final String title;
	public final List<double[]> points = new ArrayList<double[]>();

	public TimeSeries(String title) {
		this.title = title;
	}

	/** Adds the point (x = date in ms, y). */
	public void add(Date x, double y) {
		points.add(new double[] { x.getTime(), y });
	}
}
