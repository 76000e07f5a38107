// Stands in for the chart library's time series (obfuscated org.a.b.b): a title and (date, value) points.
package org.a.b;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class b {
	public final String title;
	public final List<double[]> points = new ArrayList<double[]>();

	public b(String title) {
		this.title = title;
	}

	/** Adds the point (x = date in ms, y). */
	public void a(Date x, double y) {
		points.add(new double[] { x.getTime(), y });
	}
}
